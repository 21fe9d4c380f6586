package kd.sihc.soefam.business.application.external.constants;

/**
 * <br/>
 *
 *  hr通用页面标识
 *
 */
public interface HrCommonPageConstants {

    /**
     * 干部类别列表页面标识
     */
    public static final String PAGE_HBSS_CADRECATEGORY = "hbss_cadrecategory";

    /**
     * 行政组织列表页面标识
     */
    public static final String PAGE_HAOS_ADMINORGHR = "haos_adminorghr";

    /**
     * 职位职等列表页面标识
     */
    public static final String PAGE_HBJM_JOBGRADEHR = "hbjm_jobgradehr";

    /**
     * 职位职级列表页面标识
     */
    public static final String PAGE_HBJM_JOBLEVELHR = "hbjm_joblevelhr";

    /**
     * 岗位列表页面标识
     */
    public static final String PAGE_HBPM_STPOSITION = "hbpm_stposition";

    /**
     * 岗位列表页面标识
     */
    public static final String PAGE_HBPM_POSITIONHR = "hbpm_positionhr";

    /**
     * 职位列表页面标识
     */
    public static final String PAGE_HBJM_JOBHR = "hbjm_jobhr";

}
