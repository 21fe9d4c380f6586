/*
 * Checks license certificates for one fixed business app ID through a shared certificate
 * application service, and turns the responses into form notifications. isOverLicenseNum and
 * checkLicenseNum verify the license count for a form key. isValidateSecurity first narrows a
 * person list to effective cadres, then verifies their person index IDs. A failed response shows
 * an error, while a WARNING or EXCEED result still passes and only shows a tip.
 */
package kd.sihc.soefam.business.domain.license;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.message.apiconsumer.helper.CadreInfoConsumerHelper;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.enums.cert.HRCertPromptInfoTypeEnum;

public class LicenseService {
    private static final SIHCCertApplicationServiceImpl CERT_APPLICATION_SERVICE = new SIHCCertApplicationServiceImpl();
    private static final String BIZ_APP_ID = "3IJ2R/+5/Q2+";
    private static final Log LOG = LogFactory.getLog(LicenseService.class);

    /**
     * 检查对应功能许可证，并提示结果
     */
    public boolean isOverLicenseNum(IFormView formView, String formKey) {
        CertResDTO<String> responseDto = CERT_APPLICATION_SERVICE.verifyCertCount(BIZ_APP_ID, formKey);
        LOG.info("LicenseService#checkLicenseNum responseDto : {}", responseDto);

        // A true return means the check failed and the caller should stop, which is the opposite
        // sense from isValidateSecurity. A successful response returns false even when the result
        // is WARNING or EXCEED.
        if (!responseDto.getSuccess()) {
            formView.showErrorNotification(responseDto.getMessage());
            return true;
        } else {
            if (HRCertPromptInfoTypeEnum.WARNING.getName().equals(responseDto.getResult())
                    || HRCertPromptInfoTypeEnum.EXCEED.getName().equals(responseDto.getResult())) {
                formView.showTipNotification(responseDto.getMessage());
            }
            return false;
        }

    }

    /**
     * Runs the same count verification as isOverLicenseNum without any UI, so the caller inspects
     * the returned DTO itself.
     */
    public CertResDTO<String> checkLicenseNum(String formKey) {
        CertResDTO<String> responseDto = CERT_APPLICATION_SERVICE.verifyCertCount(BIZ_APP_ID, formKey);
        LOG.info("LicenseService#checkLicenseNum responseDto : {}", responseDto);
        return responseDto;
    }


    public boolean isValidateSecurity(IFormView formView, List<Long> personIdList, String formKey, String operateName) {
        List<Long> pidList;
        // 过滤有效干部
        final DynamicObject[] effectCadres = CadreInfoConsumerHelper.getCadreByPersonIdsEffect(personIdList);
        // An empty set of effective cadres counts as passing, so no certificate check runs for
        // persons who are not effective cadres.
        if (effectCadres.length == 0) {
            LOG.info("LicenseService.isValidateSecurity no effect cadres personIdList : {}", personIdList);
            return true;
        }
        // Duplicates are dropped because several cadre records can carry the same person index ID.
        pidList = Arrays.stream(effectCadres).map(dy -> dy.getLong("person.personindexid")).distinct().collect(Collectors.toList());

        CertResDTO<String> responseDto = CERT_APPLICATION_SERVICE.verifyCertByPid(BIZ_APP_ID, formKey, pidList, operateName);
        LOG.info("LicenseService.isValidateSecurity responseDto : {} pidList : {}", responseDto, pidList);

        if (!responseDto.getSuccess()) {
            formView.showErrorNotification(responseDto.getMessage());
            return false;
        } else {
            if (HRCertPromptInfoTypeEnum.WARNING.getName().equals(responseDto.getResult())
                    || HRCertPromptInfoTypeEnum.EXCEED.getName().equals(responseDto.getResult())) {
                // The tip goes to the parent view, and sendFormAction then sends the parent view's
                // actions along with this view's response.
                formView.getParentView().showTipNotification(responseDto.getMessage());
                formView.sendFormAction(formView.getParentView());
            }
            return true;
        }
    }

}
