package kd.sihc.soefam.common.constants.certificate;

/**
 * 证照常量
 */
public interface CertificateConstants {
}
