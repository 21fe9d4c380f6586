// Stand-in for the platform's print service: nothing is rendered; each task gets a fresh attachment
// id, and the print is journalled as "print".
package kd.bos.print.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import standin.Journal;
import standin.Store;

public class BosPrintServiceHelper {

    /**
     * The task id is drawn from the sequence before any attachment id. A null task list still
     * journals a print with no tasks and returns no attachments.
     */
    public static PrtAttach execPrint(PrintWork work) {
        String taskId = String.valueOf(Store.nextId());
        List<PrtAttach.AttachDetail> details = new ArrayList<>();
        List<Map<String, Object>> tasks = new ArrayList<>();
        if (work.getTaskList() != null) {
            for (PrintTask task : work.getTaskList()) {
                String attachId = String.valueOf(Store.nextId());
                details.add(new PrtAttach.AttachDetail(attachId));
                Map<String, Object> printed = new LinkedHashMap<>();
                printed.put("tplId", task.getTplId());
                printed.put("pkIds", task.getPkIds());
                printed.put("attachId", attachId);
                tasks.add(printed);
            }
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("taskId", taskId);
        entry.put("printLang", work.getPrintLang());
        entry.put("expType", work.getExpType());
        entry.put("tasks", tasks);
        Journal.record("print", entry);
        return new PrtAttach(taskId, details);
    }
}
