/*
 * Loads the task records for the given bill ids whose bill type is bound to the given entity and
 * splits them by pool type. Pool type "0" goes into the first map and "1" into the second, each
 * mapping task id to person id. Tasks of any other pool type are dropped.
 */
package kd.sihc.soefam.business.application.external.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SscTaskQueryServiceHelper {

    public static final HRBaseServiceHelper TASKBASESERVICEHELPER= new HRBaseServiceHelper("task_task");

    public static Pair<Map<Long, Long>,Map<Long, Long>> getTasksByBillId(List<Long> billIds, String entityNumber){

        QFilter filter = new QFilter("billlongid","in",billIds);
        filter.and(new QFilter("billtype.bindbill.number", "=", entityNumber));
        // Each row is a separate task, so task ids are unique and the toMap calls below never meet
        // a repeated key.
        DynamicObject[] tasks = TASKBASESERVICEHELPER.query("id,billlongid,pooltype,personid", filter.toArray());

        // 待分配的任务
        Map<Long, Long> toAllocationTaskMap = Arrays.stream(tasks).filter(task -> "0".equals(task.getString("pooltype"))).collect(Collectors.toMap(task -> task.getLong("id"),task -> task.getLong("personid.id")));
        // 处理中的任务
        Map<Long, Long> processTaskMap = Arrays.stream(tasks).filter(task -> "1".equals(task.getString("pooltype"))).collect(Collectors.toMap(task -> task.getLong("id"),task -> task.getLong("personid.id")));

        return new Pair<>(toAllocationTaskMap, processTaskMap);

    }
}
