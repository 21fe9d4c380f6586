// Stand-in for the platform's running-task status; a test can set the end flag.
package kd.bos.schedule.api;

public class TaskInfo {

    private boolean taskEnd;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
