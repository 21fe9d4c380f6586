/*
 * Maps each certificate management state to the one-letter code stored in managestatus, and getKey
 * returns that code. There is no lookup from a code back to its constant.
 */
package kd.sihc.soefam.common.enums;

/**
 * 证照管理状态（soefam_certificate.managestatus）
 */
public enum CertManageStatusEnum {

    /**
     * 正常（初始状态：入库、归还、出入境结束后回到此状态）
     */
    STATUS_SAVE("A"),

    /**
     * 待借出
     */
    STATUS_TOLENTOUT("B"),

    /**
     * 待归还
     */
    STATUS_TORETURN("C");

    private final String key;

    CertManageStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
