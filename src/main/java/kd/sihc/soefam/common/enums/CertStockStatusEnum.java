/*
 * Maps the four certificate stock states, from not stored through to shipped out, to the codes A
 * to D stored in stockstatus, and getKey returns the code.
 */
package kd.sihc.soefam.common.enums;

/**
 * 证照库存状态（soefam_certificate.stockstatus）
 */
public enum CertStockStatusEnum {

    /**
     * 未入库
     */
    STATUS_NOTIN("A"),

    /**
     * 已入库
     */
    STATUS_IN("B"),

    /**
     * 待出库
     */
    STATUS_TOOUT("C"),

    /**
     * 已出库
     */
    STATUS_OUT("D");

    private final String key;

    CertStockStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
