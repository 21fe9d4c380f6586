/*
 * Mutable holder for one person's employment snapshot during foreign-affairs scope rule matching:
 * the person, employee, assignment, administrative org, cadre data, position data, job level and
 * grade, plus the matched management-org range and the filing person type. It has no logic. Every
 * field starts null, and each getter returns exactly what its setter last stored, without copying
 * or validation. The DynamicObject instances are therefore shared with whoever set them, and a
 * change made through one reference shows in the other. Nothing here synchronizes access, so one
 * instance should stay with a single thread.
 */
package kd.sihc.soefam.common.constants.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 外事管理范围规则匹配时的人员任职信息
 */
public class EmployeeMatchDTO {

    /**
     * 人员
     */
    private DynamicObject person;

    /**
     * 企业人
     */
    private DynamicObject employee;

    /**
     * 任职经历
     */
    private DynamicObject depEmp;

    /**
     * 行政组织
     */
    private DynamicObject adminOrg;

    /**
     * 干部类型
     */
    private DynamicObject cadreType;

    /**
     * 是否干部（"true"/"false"）
     */
    private String isCadre;

    /**
     * 任职类型（0-标准岗位，1-岗位，2-职位）
     */
    private String positionType;

    /**
     * 职位
     */
    private DynamicObject job;

    /**
     * 岗位
     */
    private DynamicObject position;

    /**
     * 标准岗位
     */
    private DynamicObject stdPosition;

    /**
     * 职级
     */
    private DynamicObject jobLevel;

    /**
     * 职等
     */
    private DynamicObject jobGrade;

    /**
     * 匹配到的管理机构范围（soefam_manorgrange）
     */
    private DynamicObject manOrgRange;

    /**
     * 备案人员类型ID（1010-干部，1020-非干部）
     */
    private Long recPersonType;

    public DynamicObject getPerson() {
        return person;
    }

    public void setPerson(DynamicObject person) {
        this.person = person;
    }

    public DynamicObject getEmployee() {
        return employee;
    }

    public void setEmployee(DynamicObject employee) {
        this.employee = employee;
    }

    public DynamicObject getDepEmp() {
        return depEmp;
    }

    public void setDepEmp(DynamicObject depEmp) {
        this.depEmp = depEmp;
    }

    public DynamicObject getAdminOrg() {
        return adminOrg;
    }

    public void setAdminOrg(DynamicObject adminOrg) {
        this.adminOrg = adminOrg;
    }

    public DynamicObject getCadreType() {
        return cadreType;
    }

    public void setCadreType(DynamicObject cadreType) {
        this.cadreType = cadreType;
    }

    public String getIsCadre() {
        return isCadre;
    }

    /**
     * Kept as a raw string with no parsing, so any text is accepted and callers must compare it as
     * a string rather than as a boolean.
     */
    public void setIsCadre(String isCadre) {
        this.isCadre = isCadre;
    }

    public String getPositionType() {
        return positionType;
    }

    /**
     * Nothing in this class links this code to which of job, position or stdPosition is filled, so
     * callers must keep the three consistent themselves.
     */
    public void setPositionType(String positionType) {
        this.positionType = positionType;
    }

    public DynamicObject getJob() {
        return job;
    }

    public void setJob(DynamicObject job) {
        this.job = job;
    }

    public DynamicObject getPosition() {
        return position;
    }

    public void setPosition(DynamicObject position) {
        this.position = position;
    }

    public DynamicObject getStdPosition() {
        return stdPosition;
    }

    public void setStdPosition(DynamicObject stdPosition) {
        this.stdPosition = stdPosition;
    }

    public DynamicObject getJobLevel() {
        return jobLevel;
    }

    public void setJobLevel(DynamicObject jobLevel) {
        this.jobLevel = jobLevel;
    }

    public DynamicObject getJobGrade() {
        return jobGrade;
    }

    public void setJobGrade(DynamicObject jobGrade) {
        this.jobGrade = jobGrade;
    }

    public DynamicObject getManOrgRange() {
        return manOrgRange;
    }

    /**
     * Stays null until a matcher sets it, so a null value here means no range has been matched
     * yet.
     */
    public void setManOrgRange(DynamicObject manOrgRange) {
        this.manOrgRange = manOrgRange;
    }

    public Long getRecPersonType() {
        return recPersonType;
    }

    /**
     * Boxed and nullable, so a caller that unboxes an unset value into a long gets a
     * NullPointerException.
     */
    public void setRecPersonType(Long recPersonType) {
        this.recPersonType = recPersonType;
    }
}
