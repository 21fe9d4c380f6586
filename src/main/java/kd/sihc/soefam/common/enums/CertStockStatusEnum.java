package kd.sihc.soefam.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 证照库存状态（soefam_certificate.stockstatus）
 */
public enum CertStockStatusEnum {

    /**
     * 未入库
     */
    STATUS_NOTIN("A", "未入库", "CertStockStatusEnum_0"),

    /**
     * 已入库
     */
    STATUS_IN("B", "已入库", "CertStockStatusEnum_1"),

    /**
     * 待出库
     */
    STATUS_TOOUT("C", "待出库", "CertStockStatusEnum_2"),

    /**
     * 已出库
     */
    STATUS_OUT("D", "已出库", "CertStockStatusEnum_3");

    private final String key;

    private final String name;

    private final String resKey;

    CertStockStatusEnum(String key, String name, String resKey) {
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
