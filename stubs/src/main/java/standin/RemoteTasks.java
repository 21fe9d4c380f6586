// Stand-in (not platform code): replacement for the shared-service-centre task service. Tasks are
// rows of task_task (billlongid, billtype -> task_billtype.bindbill -> bos_entityobject.number,
// pooltype "0" to be allocated / "1" in process / "2" finished, personid, state, handler).
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import static standin.RemoteServices.arg;
import static standin.RemoteServices.eq;
import static standin.RemoteServices.first;
import static standin.RemoteServices.helper;
import static standin.RemoteServices.longs;
import static standin.RemoteServices.text;
import static standin.Values.toLong;

public final class RemoteTasks {

    private static final String TASK = "task_task";

    private RemoteTasks() {
    }

    static void registerAll() {
        Remote.register("task/ITaskService.createTask4HRNotActivity", p -> create(param(p)));
        Remote.register("task/ITaskService.taskQueryByBillId", p -> queryByBill(param(p)));
        Remote.register("task/ITaskService.taskApproveByComplete", p -> finish(param(p), "complete"));
        Remote.register("task/ITaskService.taskApproveByTerminate", p -> finish(param(p), "terminate"));
        Remote.register("task/ITaskService.taskDeleteByTaskId", p -> delete(param(p)));
    }

    /** {entityNumber, billId, taskLevel, sourceType}: a new task to be allocated for the bill. */
    private static Map<String, Object> create(Map<?, ?> p) {
        Long billId = toLong(p.get("billId"));
        String entityNumber = text(p.get("entityNumber"));
        if (billId == null || entityNumber == null) {
            return answer(false, "billId and entityNumber are required", null);
        }
        HRBaseServiceHelper helper = helper(TASK);
        DynamicObject task = helper.generateEmptyDynamicObject();
        long taskId = ORM.create().genLongId(TASK);
        task.set("id", taskId);
        task.set("billlongid", billId);
        task.set("billtype", billType(entityNumber));
        task.set("pooltype", "0");
        task.set("state", "0");
        task.set("tasklevel", p.get("taskLevel"));
        task.set("sourcetype", text(p.get("sourceType")));
        task.set("createtime", new Date());
        helper.save(new DynamicObject[]{task});
        return answer(true, "", taskId);
    }

    /** {billId (or billIds), entityNumber}: the bill's tasks as {taskId, billId, pooltype, personId, state}. */
    private static Map<String, Object> queryByBill(Map<?, ?> p) {
        List<Long> billIds = longs(p.get("billIds") != null ? p.get("billIds") : p.get("billId"));
        List<Map<String, Object>> tasks = new ArrayList<>();
        if (!billIds.isEmpty()) {
            QFilter filter = new QFilter("billlongid", "in", billIds);
            if (p.get("entityNumber") != null) {
                filter.and("billtype.bindbill.number", "=", text(p.get("entityNumber")));
            }
            for (DynamicObject row : helper(TASK).query("billlongid,pooltype,personid,state", filter.toArray(), "id asc")) {
                Map<String, Object> task = new LinkedHashMap<>();
                task.put("taskId", row.getLong("id"));
                task.put("billId", row.getLong("billlongid"));
                task.put("pooltype", row.getString("pooltype"));
                task.put("personId", RemoteServices.id(row, "personid"));
                task.put("state", row.getString("state"));
                tasks.add(task);
            }
        }
        return answer(true, "", tasks);
    }

    /** {list: [{taskId, currentPersonId[, operatorId]}]}: each task is finished (pooltype "2") with the given state. */
    private static Map<String, Object> finish(Map<?, ?> p, String state) {
        HRBaseServiceHelper helper = helper(TASK);
        List<Map<String, Object>> results = new ArrayList<>();
        boolean allDone = true;
        for (Map<?, ?> item : items(p)) {
            Long taskId = toLong(item.get("taskId"));
            DynamicObject task = taskId == null ? null
                    : first(helper.query("pooltype,state,handler,finishtime", eq("id", taskId)));
            if (task == null) {
                allDone = false;
                results.add(itemResult(taskId, false, "task not found"));
                continue;
            }
            Object handler = item.get("operatorId") != null ? item.get("operatorId") : item.get("currentPersonId");
            task.set("pooltype", "2");
            task.set("state", state);
            task.set("handler", toLong(handler));
            task.set("finishtime", new Date());
            helper.update(new DynamicObject[]{task});
            results.add(itemResult(taskId, true, ""));
        }
        return answer(allDone, allDone ? "" : "some tasks were not found", results);
    }

    /** {list: [{taskId, currentPersonId}]}: the tasks are removed. */
    private static Map<String, Object> delete(Map<?, ?> p) {
        HRBaseServiceHelper helper = helper(TASK);
        List<Map<String, Object>> results = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        boolean allFound = true;
        for (Map<?, ?> item : items(p)) {
            Long taskId = toLong(item.get("taskId"));
            boolean found = taskId != null && first(helper.query("id", eq("id", taskId))) != null;
            if (found) {
                ids.add(taskId);
            }
            allFound &= found;
            results.add(itemResult(taskId, found, found ? "" : "task not found"));
        }
        if (!ids.isEmpty()) {
            helper.delete(ids.toArray());
        }
        return answer(allFound, allFound ? "" : "some tasks were not found", results);
    }

    /** The task bill type bound to the entity (task_billtype.bindbill -> bos_entityobject), created when missing. */
    private static long billType(String entityNumber) {
        HRBaseServiceHelper entities = helper("bos_entityobject");
        DynamicObject entity = first(entities.query("number", eq("number", entityNumber)));
        long entityId;
        if (entity == null) {
            entity = entities.generateEmptyDynamicObject();
            entityId = ORM.create().genLongId("bos_entityobject");
            entity.set("id", entityId);
            entity.set("number", entityNumber);
            entity.set("name", entityNumber);
            entities.save(new DynamicObject[]{entity});
        } else {
            entityId = entity.getLong("id");
        }
        HRBaseServiceHelper types = helper("task_billtype");
        DynamicObject type = first(types.query("bindbill", eq("bindbill", entityId)));
        if (type != null) {
            return type.getLong("id");
        }
        type = types.generateEmptyDynamicObject();
        long typeId = ORM.create().genLongId("task_billtype");
        type.set("id", typeId);
        type.set("bindbill", entityId);
        type.set("name", entityNumber);
        types.save(new DynamicObject[]{type});
        return typeId;
    }

    private static Map<?, ?> param(Object[] p) {
        Object first = arg(p, 0);
        return first instanceof Map ? (Map<?, ?>) first : new LinkedHashMap<>();
    }

    private static List<Map<?, ?>> items(Map<?, ?> p) {
        List<Map<?, ?>> out = new ArrayList<>();
        Object list = p.get("list");
        if (list instanceof List) {
            for (Object item : (List<?>) list) {
                if (item instanceof Map) {
                    out.add((Map<?, ?>) item);
                }
            }
        }
        return out;
    }

    private static Map<String, Object> itemResult(Long taskId, boolean success, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("taskId", taskId);
        out.put("success", success);
        out.put("message", message);
        return out;
    }

    private static Map<String, Object> answer(boolean success, String message, Object data) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", success);
        out.put("message", message);
        out.put("data", data);
        return out;
    }
}
