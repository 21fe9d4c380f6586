/*
 * Supports batch not-in-storage registration of certificates. It loads the certificates whose ids
 * a page passes in, then saves a reason and remark on one soefam_certnotinreg row. When that row
 * is flagged as the latest record, the same reason is copied onto its certificate through the
 * certificate management service. updateNotInReg reads and writes through the static
 * certNotInRegHelper that init sets, so init must run first, and each init call replaces that
 * shared instance.
 */
package kd.sihc.soefam.business.domain.certificate;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class CertificateNotInRegDomainService extends HRBaseServiceHelper {

    private static final CertificateQueryService CERTIFICATEQUERYSERVICE = ServiceFactory.getService(CertificateQueryService.class);

    private static final CertificateMgDomainService CERTIFICATEMGDOMAINSERVICE = CertificateMgDomainService.init();

    static CertificateNotInRegDomainService certNotInRegHelper;

    private CertificateNotInRegDomainService(final String entityName) {
        super(entityName);
    }

    /**
     * 初始化方法
     *
     * @return CertificateNotInRegDomainService
     */
    public synchronized static CertificateNotInRegDomainService init() {
        certNotInRegHelper = new CertificateNotInRegDomainService("soefam_certnotinreg");
        return certNotInRegHelper;
    }

    /**
     * @Description 根据页面上传递过来的主键id集合获取数据行
     */
    public DynamicObject[] getCertificateArray(IFormView formView) {

        // The page must pass idList as JSON array text such as [101,102], which is parsed into
        // Long ids; if the parameter is absent, toString throws a NullPointerException.
        Object idList = formView.getFormShowParameter().getCustomParams().get("idList");
        List<Long> selectIdList = JSON.parseArray(idList.toString(), Long.class);
        // 需要查询的对象属性
        List<String> propList = Arrays.asList("filperson", "concerttype", "certinfo");
        String properties = String.join(",", propList);

        // Rows are ordered by the person's cadrefile rulesortnum, then usersortnum, then
        // recpersontype number, all ascending, then iregscopedate descending, with filperson
        // breaking ties.
        return CERTIFICATEQUERYSERVICE.queryById(properties, selectIdList, null,
                "filperson.cadrefile.rulesortnum asc,filperson.cadrefile.usersortnum asc,filperson.recpersontype.number asc,filperson.iregscopedate desc,filperson asc");
    }

    /**
     * @Description 批量不入库登记功能：更新不入库登记表
     */
    public void updateNotInReg(Object regId, String reason, String remark) {

        DynamicObject regDo = certNotInRegHelper.queryOne(regId);
        regDo.set("nostorereason", reason);
        regDo.set("remark", remark);
        certNotInRegHelper.updateOne(regDo);

        // 为最新记录时，同步更新证书表的不入库原因
        String latestrecord = regDo.getString("latestrecord");
        Long certId = regDo.getLong("certificate.id");
        // The certificate is touched only when latestrecord reads exactly "true"; for any other
        // value the certificate keeps its old reason.
        if ("true".equals(latestrecord)) {
            // Only the nostorereason field of the certificate with this id is loaded before it is
            // overwritten and saved.
            DynamicObject certificateObj = CERTIFICATEMGDOMAINSERVICE.queryOne("nostorereason", new QFilter("id", "=", certId));
            certificateObj.set("nostorereason", reason);
            CERTIFICATEMGDOMAINSERVICE.updateOne(certificateObj);
        }
    }
}
