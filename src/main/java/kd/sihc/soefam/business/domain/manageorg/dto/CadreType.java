/*
 * Holds one cadre group's matched range: the group name, the name of its administrative
 * organization, and lists of organization, cadre category, job level and job grade ids. It also
 * carries a duplicate group name and an error type code, which defaults to 1 (duplicate range in
 * the field comment). The getters and setters hand over and keep the list references themselves,
 * without copying, so a change made through one reference shows in the other.
 */
package kd.sihc.soefam.business.domain.manageorg.dto;

import java.util.Collections;
import java.util.List;

/**
 * @Description 干部分组-基础数据-范围匹配
 */
public class CadreType {

    //干部分组名称
    private String groupName;
    //重复的分组名称
    private String repeatGroupName;
    //范围对应行政组织
    private String admOrgName;
    //正确行政组织
    private List<Long> admOrgId;
    //范围对应的干部类别
    private List<Long> cadreCategoryId;

    //异常情况类型，重复范围：1；不符合异常干部类别：2；不符合异常行政组织：3
    private int errorType = 1;
    //对应岗级
    private List<Long> jobLevelIdList;

    //对应职等
    private List<Long> jobGradeIdList;


    /**
     * Stores the caller's lists as they are, with no copy or null check. repeatGroupName stays
     * null and errorType keeps its default of 1.
     */
    public CadreType(String groupName, String admOrgName, List<Long> admOrgId, List<Long> cadreCategoryId,
                     List<Long> jobLevelIdList, List<Long> jobGradeIdList) {
        this.groupName = groupName;
        this.admOrgName = admOrgName;
        this.admOrgId = admOrgId;
        this.cadreCategoryId = cadreCategoryId;
        this.jobLevelIdList = jobLevelIdList;
        this.jobGradeIdList = jobGradeIdList;
    }

    /**
     * Builds a key for a single organization and category pair with empty names. The singleton
     * lists are immutable, so adding to what getAdmOrgId or getCadreCategoryId return throws
     * UnsupportedOperationException. A null argument gives a one-element list holding null. The
     * job level and grade lists stay null.
     */
    public CadreType(Long admOrgId, Long cadreCategoryId) {
        this.groupName = "";
        this.admOrgName = "";
        this.admOrgId = Collections.singletonList(admOrgId);
        this.cadreCategoryId = Collections.singletonList(cadreCategoryId);
    }

    /**
     * Leaves every field null except errorType, which starts at 1. Callers must set the lists
     * before reading them.
     */
    public CadreType() {

    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getAdmOrgName() {
        return admOrgName;
    }

    public void setAdmOrgName(String admOrgName) {
        this.admOrgName = admOrgName;
    }

    public List<Long> getAdmOrgId() {
        return admOrgId;
    }

    public void setAdmOrgId(List<Long> admOrgId) {
        this.admOrgId = admOrgId;
    }

    public List<Long> getCadreCategoryId() {
        return cadreCategoryId;
    }

    public void setCadreCategoryId(List<Long> cadreCategoryId) {
        this.cadreCategoryId = cadreCategoryId;
    }

    public String getRepeatGroupName() {
        return repeatGroupName;
    }

    public void setRepeatGroupName(String repeatGroupName) {
        this.repeatGroupName = repeatGroupName;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public List<Long> getJobLevelIdList() {
        return jobLevelIdList;
    }

    public void setJobLevelIdList(List<Long> jobLevelIdList) {
        this.jobLevelIdList = jobLevelIdList;
    }

    public List<Long> getJobGradeIdList() {
        return jobGradeIdList;
    }

    public void setJobGradeIdList(List<Long> jobGradeIdList) {
        this.jobGradeIdList = jobGradeIdList;
    }
}
