/*
 * Supports certificate reissue registration. It opens a certificate-issuing form prefilled from
 * the focused entry row, loads the certificates whose ids a page passes, and rewrites the reissue
 * date and remark of one soefam_certreplacereg row. The issuing form is tied back to the calling
 * plugin by a close callback, so the plugin can react when that form closes. updateReplaceReg goes
 * through the static certRepRegHelper, which init sets and each init call replaces.
 */
package kd.sihc.soefam.business.domain.certificate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.formservice.CertificateserFormService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;

public class CertificateRepRegDomainService extends HRBaseServiceHelper {

    private static final CertificateQueryService CERTIFICATEQUERYSERVICE = new CertificateQueryService();

    private static final CertificateserFormService CERTIFICATESERFORMSERVICE = new CertificateserFormService();

    static CertificateRepRegDomainService certRepRegHelper;

    private CertificateRepRegDomainService(final String entityName) {
        super(entityName);
    }

    /**
     * 初始化方法
     *
     * @return CertificateRepRegDomainService
     */
    public synchronized static CertificateRepRegDomainService init() {
        certRepRegHelper = new CertificateRepRegDomainService("soefam_certreplacereg");
        return certRepRegHelper;
    }

    /***
     * @Description 证书补发登记功能：逐条登记-->发证调用页面
     */
    public void showCertificateInfo(IFormView formView, IFormPlugin formPlugin) {

        // The focused row of entryentity drives every value read below, so the opened form always
        // reflects that single row.
        int currentRowIndex = formView.getModel().getEntryCurrentRowIndex("entryentity");
        // The primary key comes from the certificate the row references, not from the row itself.
        Long pkValue = formView.getModel().getEntryEntity("entryentity").get(currentRowIndex).getDynamicObject("certificateentity").getLong("id");

        // 打开率意补发功能页面
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
        // The opened form receives eight parameters, and some are renamed on the way: for example,
        // the row's newcertnumber is passed as certnumber.
        paramMap.put("saveOrConFlag", "confirm");
        paramMap.put("certnumber", formView.getModel().getValue("newcertnumber", currentRowIndex));
        paramMap.put("signdate", formView.getModel().getValue("signdate", currentRowIndex));
        paramMap.put("pervaldate", formView.getModel().getValue("pervaldate", currentRowIndex));
        paramMap.put("signorg", formView.getModel().getValue("signorg", currentRowIndex));
        paramMap.put("signplace", formView.getModel().getValue("signplace", currentRowIndex));
        paramMap.put("remarks", formView.getModel().getValue("remarks", currentRowIndex));
        paramMap.put("id", pkValue);
        // The callback's action id CLOSE_CERTIFICATESER_PAGE is what formPlugin sees when the
        // issuing form closes, letting it tell this close apart from others.
        BaseShowParameter formShowParameter = CERTIFICATESERFORMSERVICE.getFormShowParameter(new CloseCallBack(formPlugin, "CLOSE_CERTIFICATESER_PAGE"), paramMap);
        formView.showForm(formShowParameter);
    }


    /**
     * @Description 根据页面上传递过来的主键id集合获取数据行
     */
    public DynamicObject[] getCertificateArray(IFormView formView) {

        // idList must be JSON array text such as [12,34]; a missing parameter makes toString throw
        // a NullPointerException.
        Object idList = formView.getFormShowParameter().getCustomParams().get("idList");
        List<Long> selectIdList = JSON.parseArray(idList.toString(), Long.class);
        // 需要查询的对象属性
        List<String> propList = Arrays.asList("filperson", "concerttype", "certinfo", "onfilenum");
        String properties = String.join(",", propList);

        // Unlike the lending query, storageplace is not loaded here; the ordering matches the
        // other registration queries.
        return CERTIFICATEQUERYSERVICE.queryById(properties, selectIdList, null,
                "filperson.cadrefile.rulesortnum asc,filperson.cadrefile.usersortnum asc,filperson.recpersontype.number asc,filperson.iregscopedate desc,filperson asc");
    }

    /**
     * @Description 拖明细登记功能：更新证书补发登记表
     */
    public void updateReplaceReg(Object regId, Date regDate, String remark) {
        // 修改登记日期和备注
        DynamicObject regDo = certRepRegHelper.queryOne(regId);
        // Only replacedate and remark change on the reloaded row before it is saved back.
        regDo.set("replacedate", regDate);
        regDo.set("remark", remark);
        certRepRegHelper.updateOne(regDo);
    }

}
