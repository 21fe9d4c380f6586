package kd.sihc.soefam.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 出入境申报单流程状态（processstatus）
 */
public enum ForAffProcessStatusEnum {

    /**
     * 待提交申请
     */
    STATUS_WAITSUB("A", "待提交申请", "ForAffProcessStatusEnum_0"),

    /**
     * 申请审批中
     */
    STATUS_INPRO("B", "申请审批中", "ForAffProcessStatusEnum_1"),

    /**
     * 已完成
     */
    STATUS_COMP("C", "已完成", "ForAffProcessStatusEnum_2"),

    /**
     * 已终止
     */
    STATUS_TERM("D", "已终止", "ForAffProcessStatusEnum_3");

    private final String key;

    private final String name;

    private final String resKey;

    ForAffProcessStatusEnum(String key, String name, String resKey) {
        this.key = key;
        this.name = name;
        this.resKey = resKey;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "sihc-soefam-common");
    }
}
