package kd.sihc.soefam.common.constants;

/**
 * 消息提醒记录常量
 */
public interface MsgRecordConstant {
}
