package kd.sihc.soefam.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 备案状态（备案人员 filingstatus）
 */
public enum FilingStatusEnum {

    /**
     * 未备案
     */
    UNREGISTERED("A", "未备案", "FilingStatusEnum_0"),

    /**
     * 已备案
     */
    RECORDED("B", "已备案", "FilingStatusEnum_1"),

    /**
     * 待撤销备案
     */
    PEND_TERM_FILING("C", "待撤销备案", "FilingStatusEnum_2"),

    /**
     * 已撤销备案
     */
    CANCEL_FILING("D", "已撤销备案", "FilingStatusEnum_3");

    /**
     * 备案状态编码
     */
    public final String code;

    private final String name;

    private final String resKey;

    FilingStatusEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "sihc-soefam-common");
    }
}
