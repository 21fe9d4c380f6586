// Stand-in for the platform's scheduler: the job is journalled as "dispatch", then its task class
// is made by its no-arg constructor and executed at once, in this thread, with the job's params.
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import standin.Journal;

public class ScheduleServiceHelper {

    public static void dispatch(JobInfo jobInfo) {
        String className = jobInfo.getTaskClassname();
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<String, Object>() : jobInfo.getParams();
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", jobInfo.getId());
        entry.put("name", jobInfo.getName());
        entry.put("taskClassname", className);
        entry.put("params", params);
        Journal.record("dispatch", entry);
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDException("cannot create the task " + className, e);
        }
        task.execute(RequestContext.get(), params);
    }
}
