/*
 * Calls the shared-service task service (ssc app, task module, ITaskService) through remote
 * dispatch. One method creates tasks for a list of bills. The others pass a caller-built parameter
 * map straight to the query, complete, terminate and delete operations, and return the reply cast
 * to a map.
 */
package kd.sihc.soefam.business.application.external.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sihc.soefam.common.utils.BaseDataConfigUtil;

public class SscTaskExternalService {


    /**
     * 创建任务
     */
    public static void createTask4HRNotActivity(String entityNumber, List<Long> billIds) {
        // When the HR shared-service switch is off, no task is created and the method returns at
        // once.
        boolean openHrSsc = BaseDataConfigUtil.getOpenHrSsc();
        if(!openHrSsc){
            return ;
        }
        // Makes one remote call per bill id, each with the same entity number, task level 1 and
        // source type "1". An empty list makes no call. A call that throws stops the loop, and
        // tasks already created for earlier ids stay in place.
        for (Long billId : billIds) {
            Map<Object, Object> paramMap = new HashMap<>(16);
            paramMap.put("entityNumber", entityNumber);
            paramMap.put("billId", billId);
            paramMap.put("taskLevel", 1);
            paramMap.put("sourceType", "1");
            DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                    "createTask4HRNotActivity", new Object[]{paramMap});
        }
    }

    /**
     * 根据单据id,单据实体标识查询任务信息
     */
    public static Map<String, Object> taskQueryByBillId(Map<String, Object> paramMap) {
        // The caller's map is sent unchanged as the only argument, and the reply is returned
        // without checks, null included.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                "taskQueryByBillId", new Object[]{paramMap});
    }

    /**
     * 任务办理完成
     */
    public static Map<String, Object> taskApproveByComplete(Map<String, Object> paramMap) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                "taskApproveByComplete", new Object[]{paramMap});
    }

    /**
     * 任务终止
     */
    public static Map<String, Object> taskApproveByTerminate(Map<String, Object> paramMap) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                "taskApproveByTerminate", new Object[]{paramMap});
    }

    /**
     * 根据任务id删除任务
     */
    public static Map<String, Object> taskDeleteByTaskId(Map<String, Object> paramMap) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                "taskDeleteByTaskId", new Object[]{paramMap});
    }
}
