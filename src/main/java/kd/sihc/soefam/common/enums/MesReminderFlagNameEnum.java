/*
 * Links each reminder kind, identified by the key passed as a page parameter, to a display name.
 * The display name is obtained by passing the built-in Chinese text and its resource key to the
 * resource manager. valueByKey resolves a key to its constant, and getDesc fetches the name anew
 * on each call.
 */
package kd.sihc.soefam.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 消息提醒类型（页面参数 parameteroptype）与提醒名称
 */
public enum MesReminderFlagNameEnum {

    /**
     * 入库提醒
     */
    IN_STORE_REMIND("instoreremin", "待入库证照", "MesReminderFlagNameEnum_0"),

    /**
     * 领用提醒
     */
    RECEIVE_REMIND("recremain", "待领用证照", "MesReminderFlagNameEnum_1"),

    /**
     * 归还提醒
     */
    RETURN_REMIND("returnremain", "待归还证照", "MesReminderFlagNameEnum_2"),

    /**
     * 换证提醒
     */
    REPLACE_REMIND("repremain", "待换证证照", "MesReminderFlagNameEnum_3"),

    /**
     * 出库提醒
     */
    OUT_REMIND("outremain", "待出库证照", "MesReminderFlagNameEnum_4");

    private final String key;

    private final String desc;

    private final String resKey;

    MesReminderFlagNameEnum(String key, String desc, String resKey) {
        this.key = key;
        this.desc = desc;
        this.resKey = resKey;
    }

    /**
     * 根据提醒类型标识获取枚举
     *
     * @param key 提醒类型标识
     * @return 对应的枚举，无匹配时返回null
     */
    public static MesReminderFlagNameEnum valueByKey(String key) {
        // Scans all five constants in declaration order. The stored key is the receiver of equals,
        // so a null or unknown argument matches nothing and returns null instead of throwing.
        for (MesReminderFlagNameEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    /**
     * Nothing is cached at construction, so each call returns whatever the resource manager yields
     * for the current request.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "sihc-soefam-common");
    }
}
