/*
 * Closes out shared-service-center tasks linked to application bills. When the HR SSC switch is
 * off it does nothing and returns an empty list. Otherwise it fetches the bills' unassigned and
 * assigned tasks. It then either completes the assigned tasks, or deletes the unassigned ones and
 * terminates the assigned ones, each through one batched external call whose result is only
 * logged.
 */
package kd.sihc.soefam.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.Pair;
import kd.sihc.soefam.business.application.external.task.SscTaskExternalService;
import kd.sihc.soefam.business.application.external.task.SscTaskQueryServiceHelper;
import kd.sihc.soefam.common.utils.BaseDataConfigUtil;

/**
 * 共享中心任务处理服务
 *
 */
public class SscTaskService {
    private static final Log LOG = LogFactory.getLog(SscTaskService.class);

    /**
     *  处理共享中心任务逻辑
     * @param billIds  申请单id
     * @param pageSource 1-完成已分配任务，其他-删除待分配任务并终止已分配任务
     * @param entityNumber 单据编码
     * @return 已分配待处理任务id
     */
    public static List<Long> shareTaskHandle(List<Long> billIds,String pageSource,String entityNumber){
        boolean openHrSsc = BaseDataConfigUtil.getOpenHrSsc();
        if(!openHrSsc){
            return Lists.newArrayListWithExpectedSize(2);
        }
        LOG.info("SscTaskService.shareTaskHandle.billIds:{}",billIds);
        // key-待分配任务id；key-已分配待处理任务id，value-办理人
        Pair<Map<Long,Long>,Map<Long,Long>> tasks = SscTaskQueryServiceHelper.getTasksByBillId(billIds,entityNumber);
        Map<Long, Long> toAllocationTaskMap = tasks.getKey();
        Map<Long, Long> processTaskMap = tasks.getValue();
        LOG.info("SscTaskService.shareTaskHandle.toAllocationTaskMap:{}",toAllocationTaskMap);
        LOG.info("SscTaskService.shareTaskHandle.processTaskMap:{}",processTaskMap);
        Map<String,Object> paramMap = new HashMap<>(16);
        List<Map<String,Object>> paramList = new ArrayList<>(10);
        if("1".equals(pageSource)){
            // 完成已分配待处理任务
            processTaskMap.forEach((taskId,personId)->{
                Map<String,Object> taskParam = new HashMap<>(16);
                taskParam.put("taskId",taskId);
                taskParam.put("currentPersonId",personId);
                paramList.add(taskParam);
            });
            paramMap.put("list",paramList);
            LOG.info("SscTaskService.shareTaskHandle.complete.paramMap:{}",paramMap);
            Map<String, Object> completeResultMap = SscTaskExternalService.taskApproveByComplete(paramMap);
            LOG.info("SscTaskService.shareTaskHandle.complete.completeResultMap:{}",completeResultMap);
        }else{
            // 调用删除待分配任务接口
            toAllocationTaskMap.forEach((taskId,personId)->{
                Map<String,Object> taskParam = new HashMap<>(16);
                taskParam.put("taskId",taskId);
                // Deletion is requested as the current user, not as the person stored for the
                // task.
                taskParam.put("currentPersonId",UserServiceHelper.getCurrentUserId());
                paramList.add(taskParam);
            });
            paramMap.put("list",paramList);
            LOG.info("SscTaskService.shareTaskHandle.delete.paramMap:{}",paramMap);
            Map<String, Object> deleteResultMap = SscTaskExternalService.taskDeleteByTaskId(paramMap);
            LOG.info("SscTaskService.shareTaskHandle.delete.deleteResultMap:{}",deleteResultMap);
            // paramMap still holds paramList by reference, so both are emptied before the
            // terminate batch is built. Otherwise the delete entries would be sent again with it.
            paramMap.clear();
            paramList.clear();
            // 终止已分配待处理任务
            processTaskMap.forEach((taskId,personId)->{
                Map<String,Object> taskParam = new HashMap<>(16);
                taskParam.put("taskId",taskId);
                taskParam.put("currentPersonId",personId);
                // Termination keeps the handler as the current person and records the current user
                // as the operator.
                taskParam.put("operatorId",UserServiceHelper.getCurrentUserId());
                paramList.add(taskParam);
            });
            paramMap.put("list",paramList);
            LOG.info("SscTaskService.shareTaskHandle.terminate.paramMap:{}",paramMap);
            Map<String, Object> terminateResultMap = SscTaskExternalService.taskApproveByTerminate(paramMap);
            LOG.info("SscTaskService.shareTaskHandle.terminate.terminateResultMap:{}",terminateResultMap);
        }

        // Both branches return the assigned task ids, whichever action was taken on them.
        return new ArrayList<>(processTaskMap.keySet());
    }
}
