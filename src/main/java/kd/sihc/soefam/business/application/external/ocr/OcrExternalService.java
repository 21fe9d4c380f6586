/*
 * Reads an image from the platform image file service and encodes it as Base64. It sends the image
 * to the remote ai/cvp OcrService.distinguishOcrImage call, along with the form id and a fixed
 * template number. It then returns the recognised area from the JSON reply. Callers get null
 * instead of an exception for any failure or unsuccessful reply.
 */
package kd.sihc.soefam.business.application.external.ocr;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.common.constants.ocr.OcrParamConstants;
import kd.sihc.soefam.common.utils.FileServiceUtils;

public class OcrExternalService implements OcrParamConstants {

    private static final Log LOG = LogFactory.getLog(OcrExternalService.class);

    /**
     * 调用OCR服务，识别证照
     */
    public JSONObject identifyDocument(String formId, String imgPath) {
        String businessObject = formId;
        String templateNumber = "OCRTEMPLATE-GATPass";
        InputStream inputStream = null;
        String imageData;
        try {
            //调服务取文件
            FileService fileService = FileServiceFactory.getImageFileService();
            // The stream opened here is closed in the finally block, whether reading, the remote
            // call or parsing fails.
            inputStream = fileService.getInputStream(imgPath);
            imageData = FileServiceUtils.getImageBase64ByIO(inputStream);
            Object[] reqParams = {businessObject, templateNumber, imageData};
            // Only the size of the Base64 image is logged, not the image itself.
            LOG.info("OcrExternalService.distinguishOcrImage imageData length : {}", imageData.length());
            String result =  (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "distinguishOcrImage", reqParams);
            LOG.info("OcrExternalService.distinguishOcrImage : {}", result);
            JSONObject resParams = JSONObject.parseObject(result);
            // A missing errorCode, a null or unparsable reply, or a missing data object throws
            // inside the try, and ends as a logged error and a null return.
            int code = resParams.getInteger("errorCode");
            String desc = resParams.getString("description");
            // Only errorCode 0 with a description of exactly "success" yields
            // data.recognitionArea, which may itself be null; any other reply falls through to the
            // final null.
            if (code == 0 && HRStringUtils.equals(desc, "success")) {
                JSONObject data = resParams.getJSONObject("data");
                return data.getJSONObject("recognitionArea");
            }
        } catch (Exception e) {
            LOG.error("OcrExternalService.distinguishOcrImage fail : ", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.error("OcrExternalService.distinguishOcrImage io error", e);
                }
            }
        }
        return null;
    }
}
