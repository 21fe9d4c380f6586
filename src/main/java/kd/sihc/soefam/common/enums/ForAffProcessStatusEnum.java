/*
 * Maps the states of an entry-exit declaration, from awaiting submission to terminated, to the
 * codes A to D, and getKey returns the code.
 */
package kd.sihc.soefam.common.enums;

/**
 * 出入境申报单流程状态（processstatus）
 */
public enum ForAffProcessStatusEnum {

    /**
     * 待提交申请
     */
    STATUS_WAITSUB("A"),

    /**
     * 申请审批中
     */
    STATUS_INPRO("B"),

    /**
     * 已完成
     */
    STATUS_COMP("C"),

    /**
     * 已终止
     */
    STATUS_TERM("D");

    private final String key;

    ForAffProcessStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
