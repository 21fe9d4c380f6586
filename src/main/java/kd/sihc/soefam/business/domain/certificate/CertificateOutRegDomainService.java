/*
 * Supports lending-out registration of certificates. It loads the certificates chosen on a page,
 * including their storage place and on-file number, and rewrites the lending date and remark of
 * one soefam_certoutreg row. updateOutReg works through the static certOutRegHelper, which only
 * init sets. An instance built with the public constructor therefore does not fill that field, and
 * init must have run before updateOutReg is used.
 */
package kd.sihc.soefam.business.domain.certificate;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class CertificateOutRegDomainService extends HRBaseServiceHelper {

    static CertificateOutRegDomainService certOutRegHelper;

    public CertificateOutRegDomainService(final String entityName) {
        super(entityName);
    }

    /**
     * 初始化方法
     *
     * @return CertificateOutRegDomainService
     */
    public synchronized static CertificateOutRegDomainService init() {
        certOutRegHelper = new CertificateOutRegDomainService("soefam_certoutreg");
        return certOutRegHelper;
    }

    private static final CertificateQueryService CERTIFICATEQUERYSERVICE = ServiceFactory.getService(CertificateQueryService.class);

    /**
     * @Description 根据页面上传递过来的主键id集合获取数据行
     */
    public DynamicObject[] getCertificateArray(IFormView formView) {

        // idList must be JSON array text of ids such as [5,9]; without it, toString throws a
        // NullPointerException.
        Object idList = formView.getFormShowParameter().getCustomParams().get("idList");
        List<Long> selectIdList = JSON.parseArray(idList.toString(), Long.class);
        // 需要查询的对象属性
        List<String> propList = Arrays.asList("filperson", "concerttype", "storageplace", "certinfo", "onfilenum");
        String properties = String.join(",", propList);

        // The sort runs through the person's cadrefile sort numbers, recpersontype number,
        // iregscopedate descending, then filperson.
        return CERTIFICATEQUERYSERVICE
                .queryById(properties, selectIdList, null, "filperson.cadrefile.rulesortnum asc,filperson.cadrefile.usersortnum asc,filperson.recpersontype.number asc,filperson.iregscopedate desc,filperson asc");
    }

    /**
     * @Description 拖明细登记功能：更新外借登记表
     */
    public void updateOutReg(Object regId, Date regDate, String remark) {
        // 修改登记日期和备注
        DynamicObject regDo = certOutRegHelper.queryOne(regId);
        // The row is reloaded by its primary key, and only outdate and remark change before the
        // whole row is saved.
        regDo.set("outdate", regDate);
        regDo.set("remark", remark);
        certOutRegHelper.updateOne(regDo);
    }
}
