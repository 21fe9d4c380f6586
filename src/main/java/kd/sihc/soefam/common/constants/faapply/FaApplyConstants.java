package kd.sihc.soefam.common.constants.faapply;

/**
 * 出入境申报常量
 */
public interface FaApplyConstants {
}
