package kd.sihc.soefam.common.constants.ocr;

/**
 * OCR识别参数常量
 */
public interface OcrParamConstants {
}
