/*
 * Groups, under one range name, the cadre groups and special cases matched to that range, along
 * with a name recorded for a repeated range. The list getters never return null: an unset list
 * reads as an immutable empty list.
 */
package kd.sihc.soefam.business.domain.manageorg.dto;

import java.util.Collections;
import java.util.List;

/**
 * @Description 可调干部管理机构-基础数据-范围匹配
 */
public  class ManageOrgMatch {

    //可调干部管理机构范围名称
    private String mgRangName;
    //重复的范围名称
    private String repeatMgRangName;
    //干部分组集合
    private List<CadreType> cadreTypes;

    //特殊情况列表
    private List<SpecialType> specialTypes;


    public ManageOrgMatch() {
    }

    /**
     * Sets only the name. Both lists stay null until set, and their getters return empty lists
     * meanwhile.
     */
    public ManageOrgMatch(String mgRangName) {
        this.mgRangName = mgRangName;
    }

    public String getMgRangName() {
        return mgRangName;
    }

    public void setMgRangName(String mgRangName) {
        this.mgRangName = mgRangName;
    }

    public List<CadreType> getCadreTypes() {
        // The empty list returned here is immutable, so adding to it throws. To fill this
        // instance, call setCadreTypes with a list of your own.
        return cadreTypes == null ?Collections.emptyList() :cadreTypes;
    }

    public void setCadreTypes(List<CadreType> cadreTypes) {
        this.cadreTypes = cadreTypes;
    }

    public List<SpecialType> getSpecialTypes() {
        // Same null rule as getCadreTypes: iteration works without a null check, but adding to the
        // returned list does not.
        return specialTypes == null ?Collections.emptyList() :specialTypes;
    }

    public void setSpecialTypes(List<SpecialType> specialTypes) {
        this.specialTypes = specialTypes;
    }

    public String getRepeatMgRangName() {
        return repeatMgRangName;
    }

    public void setRepeatMgRangName(String repeatMgRangName) {
        this.repeatMgRangName = repeatMgRangName;
    }
}
