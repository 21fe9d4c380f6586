// Stand-in for the platform's job description: a setter bag with getters.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {

    private String id;
    private String name;
    private String appId;
    private String taskClassname;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The platform's job description keeps the job type, run-by language and run-by user for the
     * scheduler, but this stub drops all three.
     */
    public void setJobType(JobType jobType) {
    }

    public void setRunByLang(Lang runByLang) {
    }

    public void setRunByUserId(long runByUserId) {
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
