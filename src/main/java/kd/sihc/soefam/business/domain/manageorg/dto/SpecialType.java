/*
 * Describes one special cadre group's range. It holds the group and organization names,
 * organization ids, a position type string, two position id lists, and job, job level and job
 * grade id lists, plus an error code. Unlike ManageOrgMatch, every list getter here returns null
 * when the list was never set. Unlike CadreType, errorType starts at 0.
 */
package kd.sihc.soefam.business.domain.manageorg.dto;

import java.util.List;

/**
 * @Description 可调干部管理机构-基础数据-范围匹配
 */
public class SpecialType {

    //特殊干部分组名称
    private String groupName;
    //范围对应行政组织
    private String admOrgName;
    //正确行政组织
    private List<Long> admOrgId;
    //岗位性质
    private String positiontype;
    //范围对应岗位
    private List<Long> positionIdList;
    //任职岗位
    private List<Long> stPositionIdList;
    //范围对应职务
    private List<Long> jobIdList;
    //范围对应岗级
    private List<Long> jobLevelIdList;
    //范围对应职等
    private List<Long> jobGradeIdList;
    //异常情况类型，重复范围：1；不符合异常干部类别：2；不符合异常行政组织：3
    private int errorType = 0;


    /**
     * All lists start null and errorType starts at 0, which is none of the codes 1, 2 and 3 in the
     * field comment. A fresh instance therefore records no error until one is set.
     */
    public SpecialType() {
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

    public String getPositiontype() {
        return positiontype;
    }

    public void setPositiontype(String positiontype) {
        this.positiontype = positiontype;
    }

    public List<Long> getPositionIdList() {
        return positionIdList;
    }

    public void setPositionIdList(List<Long> positionIdList) {
        this.positionIdList = positionIdList;
    }

    public List<Long> getStPositionIdList() {
        return stPositionIdList;
    }

    public void setStPositionIdList(List<Long> stPositionIdList) {
        this.stPositionIdList = stPositionIdList;
    }

    public List<Long> getJobIdList() {
        return jobIdList;
    }

    public void setJobIdList(List<Long> jobIdList) {
        this.jobIdList = jobIdList;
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

    public int getErrorType() {
        return errorType;
    }

    /**
     * Stores any int as given. Nothing here checks it against the codes 1, 2 and 3 listed on the
     * field.
     */
    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }
}
