// Stand-in for the platform's scheduled task base: progress is journalled as "progress" and a task
// is never asked to stop.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import standin.Journal;

public abstract class AbstractTask {

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("task", getClass().getName());
        entry.put("percent", percent);
        entry.put("desc", desc);
        Journal.record("progress", entry);
    }

    public boolean checkIsStop() {
        return false;
    }
}
