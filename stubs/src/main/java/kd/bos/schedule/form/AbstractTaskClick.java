// Stand-in for the platform's task-progress click handler base. The job form info, task id, task
// status and the parent and main views are set by whoever plays the scheduler (setters below).
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {

    private JobFormInfo jobFormInfo;
    private String taskId;
    private TaskInfo taskInfo = new TaskInfo();
    private IFormView parentView;
    private IFormView mainView;
    private String progressPageId;

    public abstract void click(ClickEventArgs evt);

    public TaskInfo queryTask() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public void setJobFormInfo(JobFormInfo jobFormInfo) {
        this.jobFormInfo = jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    /** True once a progress form page id was stored. */
    public boolean isExistProgressForm() {
        return progressPageId != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
