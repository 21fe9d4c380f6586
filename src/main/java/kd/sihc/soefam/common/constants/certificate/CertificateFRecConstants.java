package kd.sihc.soefam.common.constants.certificate;

/**
 * 证照登记常量
 */
public interface CertificateFRecConstants {
}
