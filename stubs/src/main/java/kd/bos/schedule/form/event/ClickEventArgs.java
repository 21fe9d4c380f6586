// Stand-in for the platform's task-progress click event.
package kd.bos.schedule.form.event;

public class ClickEventArgs {

    private boolean clearTask;

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
