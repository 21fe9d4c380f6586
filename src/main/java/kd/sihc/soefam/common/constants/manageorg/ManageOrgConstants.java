package kd.sihc.soefam.common.constants.manageorg;

/**
 * 管理机构范围常量
 */
public interface ManageOrgConstants {
}
