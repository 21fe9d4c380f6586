/*
 * Reads application switches from JVM system properties. The only switch here decides whether the
 * HR shared-service flow is enabled.
 */
package kd.sihc.soefam.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 外事管理应用的基础配置读取
 */
public class BaseDataConfigUtil {

    private static final Log LOG = LogFactory.getLog(BaseDataConfigUtil.class);

    /**
     * 是否启用HR共享服务中心的配置项
     */
    private static final String OPEN_HR_SSC_KEY = "soefam.openHrSsc";

    private BaseDataConfigUtil() {
    }

    /**
     * 是否启用HR共享服务中心（启用后证照借出等状态变化会生成共享任务）。
     * 未配置时不启用，配置为 "true" 时启用。
     *
     * @return true-启用，false-不启用
     */
    public static boolean getOpenHrSsc() {
        // parseBoolean ignores case and returns false for null, so an unset property or any value
        // other than "true" gives false. The property is read on every call, which lets tests set
        // it and clear it around a single call.
        boolean openHrSsc = Boolean.parseBoolean(System.getProperty(OPEN_HR_SSC_KEY));
        LOG.info("BaseDataConfigUtil.getOpenHrSsc:{}", openHrSsc);
        return openHrSsc;
    }
}
