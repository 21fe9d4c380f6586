// Stand-in for the platform's approval record group (one step of an approval history).
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {

    List<IApprovalRecordItem> getChildren();
}
