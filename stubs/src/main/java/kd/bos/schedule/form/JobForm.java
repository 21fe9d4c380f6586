// Stand-in for the platform's job form: the progress form it would open on the view is journalled as
// "jobForm" (caption, background and stop allowed, click class, the launching page), then the job runs
// at once in this thread (see ScheduleServiceHelper).
package kd.bos.schedule.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import standin.Journal;

public class JobForm {

    public static void dispatch(JobFormInfo info, IFormView view) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("caption", info.getCaption());
        entry.put("canBackground", info.isCanBackground());
        entry.put("canStop", info.isCanStop());
        entry.put("clickClassName", info.getClickClassName());
        entry.put("pageId", view == null ? null : view.getPageId());
        Journal.record("jobForm", entry);
        ScheduleServiceHelper.dispatch(info.getJobInfo());
    }
}
