/*
 * Maps the four filing states to the codes A to D. The code is read through the public final
 * field, because there is no getter.
 */
package kd.sihc.soefam.common.enums;

/**
 * 备案状态（备案人员 filingstatus）
 */
public enum FilingStatusEnum {

    /**
     * 未备案
     */
    UNREGISTERED("A"),

    /**
     * 已备案
     */
    RECORDED("B"),

    /**
     * 待撤销备案
     */
    PEND_TERM_FILING("C"),

    /**
     * 已撤销备案
     */
    CANCEL_FILING("D");

    /**
     * 备案状态编码
     */
    public final String code;

    FilingStatusEnum(String code) {
        this.code = code;
    }
}
