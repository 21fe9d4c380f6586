package kd.sihc.soefam.common.constants;

/**
 * 通用操作标识常量
 */
public interface CommonOperationKeyConstants {
}
