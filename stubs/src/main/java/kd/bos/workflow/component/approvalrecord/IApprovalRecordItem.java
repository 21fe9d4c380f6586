// Stand-in for the platform's approval record item.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {

    String getBizIdentifyKey();

    String getHandleState();

    String getActivityName();

    String getMessage();

    String getAssignee();

    String getTime();
}
