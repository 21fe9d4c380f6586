package kd.sihc.soefam.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 证照管理状态（soefam_certificate.managestatus）
 */
public enum CertManageStatusEnum {

    /**
     * 正常（初始状态：入库、归还、出入境结束后回到此状态）
     */
    STATUS_SAVE("A", "正常", "CertManageStatusEnum_0"),

    /**
     * 待借出
     */
    STATUS_TOLENTOUT("B", "待借出", "CertManageStatusEnum_1"),

    /**
     * 待归还
     */
    STATUS_TORETURN("C", "待归还", "CertManageStatusEnum_2");

    private final String key;

    private final String name;

    private final String resKey;

    CertManageStatusEnum(String key, String name, String resKey) {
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
