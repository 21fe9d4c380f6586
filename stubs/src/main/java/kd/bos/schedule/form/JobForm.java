// Stand-in for the platform's job form: the job runs at once in this thread (see ScheduleServiceHelper).
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobForm {

    public static void dispatch(JobFormInfo info, IFormView view) {
        ScheduleServiceHelper.dispatch(info.getJobInfo());
    }
}
