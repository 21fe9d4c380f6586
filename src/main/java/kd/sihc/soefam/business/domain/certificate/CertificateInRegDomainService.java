/*
 * Helper bound to soefam_certinreg that loads the certificates chosen for in-storage registration
 * and reads back their latest in-storage rows. init replaces the shared static certInRegHelper on
 * each call, and updateInReg works through that static instance, so init must run before
 * updateInReg. getEffectiveData wraps queryEffectiveData to index the latest rows by certificate
 * id.
 */
package kd.sihc.soefam.business.domain.certificate;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * @Description 证件入库登记服务
 */
public class CertificateInRegDomainService extends HRBaseServiceHelper {

    private static final CertificateserFormService CERTIFICATESERFORMSERVICE = ServiceFactory.getService(CertificateserFormService.class);
    private static final CertificateQueryService CERTIFICATEQUERYSERVICE = ServiceFactory.getService(CertificateQueryService.class);
    public static final HRBaseServiceHelper CERT_INFO_HELPER = new HRBaseServiceHelper("soefam_certinfo");

    private CertificateInRegDomainService(String entityName) {
        super(entityName);
    }

    /**
     * Shared across threads and overwritten by each init call; updateInReg relies on it.
     */
    static CertificateInRegDomainService certInRegHelper;

    public static synchronized CertificateInRegDomainService init() {
        certInRegHelper =  new CertificateInRegDomainService("soefam_certinreg");
        return certInRegHelper;
    }
    public DynamicObject[] getCertificateArray(IFormView formView) {
        // idList is a JSON array of certificate ids passed in the form's custom parameters. If it
        // is missing, toString throws.
        Object idList = formView.getFormShowParameter().getCustomParams().get("idList");
        List<Long> selectIdList = JSON.parseArray(idList.toString(), Long.class);
        List<String> propList = Arrays.asList("filperson", "concerttype", "storageplace","certinfo","onfilenum");
        String properties = String.join(",", propList);
        // Rows are ordered by rule sort number, user sort number and person type number, all
        // ascending, then newest iregscopedate first, with the archive as the final tie-break.
        return CERTIFICATEQUERYSERVICE.queryById(properties, selectIdList, null,"filperson.cadrefile.rulesortnum asc,filperson.cadrefile.usersortnum asc,filperson.recpersontype.number asc,"
            + "filperson.iregscopedate desc,filperson asc");
    }


    public Map<Long,DynamicObject> getEffectiveData(DynamicObject[] certificateArray) {
        //获取历史数据
        DynamicObject[] historyRecords = queryEffectiveData(certificateArray);

        // The certificate count is only the initial capacity.
        Map<Long, DynamicObject> historyRecordMap = new HashMap<>(certificateArray.length);
        if (historyRecords != null && historyRecords.length > 0) {
            // Keyed by certificate id; duplicate ids keep the first row. With no rows, the empty map is returned.
            historyRecordMap = Arrays.stream(historyRecords).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("certificate.id"), Function.identity(), (v1, v2) -> v1));
        }
        return historyRecordMap;
    }

    public DynamicObject[] queryEffectiveData(DynamicObject[] certificateArray) {
        List<Long> certificateIdList = Arrays.stream(certificateArray).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        //获取历史数据
        QFilter qFilter = new QFilter("certificate", "in", certificateIdList);
        // Only rows flagged latestrecord 1 are read, so each certificate normally yields at most
        // one history row.
        qFilter.and(new QFilter("latestrecord", "=", "1"));

        // query is inherited, so it reads this instance's entity, soefam_certinreg.
        return query("certificate,storagedate,onfilenum,remark", qFilter.toArray());
    }

    public void updateInReg(Object regId, Date storageDate, String remark) {
        // Loads and saves through the static certInRegHelper, not through this instance, and
        // changes only storagedate and remark.
        DynamicObject regDo = certInRegHelper.queryOne(regId);
        regDo.set("storagedate",storageDate);
        regDo.set("remark",remark);
        certInRegHelper.updateOne(regDo);
    }
}
