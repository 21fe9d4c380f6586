/*
 * Builds the parameters that open the certificate form as a modal dialog, and the parameters that
 * open a batch certificate list. The form can be opened in two ways: on a preselected record with
 * a flag, or with a caller-supplied map of custom parameters. The list variant takes the caller's
 * filter, adds the user's permitted-organization condition and the data rule for the certificate
 * entity, and then attaches it. The filter passed in must not be null, because conditions are
 * added to it directly.
 */
package kd.sihc.soefam.business.formservice;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.common.constants.certificate.CertificateConstants;
import kd.sihc.soefam.common.utils.PermissionUtils;

public class CertificateserFormService implements CertificateConstants {
    /**
     * 描述: 获取表单显示参数
     *
     * @param closeCallBack 窗口关闭回调参数
     * @param selectId      默认选中选项的id
     * @param saveOrConFlag saveOrConFlag
     * @return BaseShowParameter
     */
    public BaseShowParameter getFormShowParameter(final CloseCallBack closeCallBack, final Long selectId, final String saveOrConFlag) {
        final BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("soefam_certificateser");
        baseShowParameter.setCloseCallBack(closeCallBack);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The primary key makes the form open on the selected record rather than a blank one.
        baseShowParameter.setPkId(selectId);
        // The flag travels as a custom parameter under the key "saveOrConFlag", so the opened form
        // reads it from its parameters and not from the record.
        baseShowParameter.setCustomParam("saveOrConFlag", saveOrConFlag);
        return baseShowParameter;
    }

    /**
     * 描述: 获取表单显示参数
     *
     * @param closeCallBack 窗口关闭回调参数
     * @param paramMap      paramMap
     * @return BaseShowParameter
     */
    public BaseShowParameter getFormShowParameter(final CloseCallBack closeCallBack, final Map<String, Object> paramMap) {
        final BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("soefam_certificateser");
        baseShowParameter.setCloseCallBack(closeCallBack);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // No primary key is set in this variant, so anything the form needs must come from the
        // map's entries.
        baseShowParameter.setCustomParams(paramMap);
        return baseShowParameter;
    }

    /**
     * 描述: 获取列表显示参数
     *
     * @param closeCallBack 窗口关闭回调参数
     * @param caption       标题
     * @param filter        过滤条件
     * @return ListShowParameter
     */
    public ListShowParameter getCertificateListShowParameter(final CloseCallBack closeCallBack, final String caption, final QFilter filter) {
        final ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soefam_certificate_batch", true);
        listShowParameter.setCloseCallBack(closeCallBack);
        listShowParameter.setCaption(caption);
        // 添加用户组织数据范围权限
        QFilter userOrgFilter = PermissionUtils.getUserHasPermOrgs("soefam_certificate", "org");
        // A null result adds no organization condition, and the caller's filter is kept as it was.
        if (userOrgFilter != null) {
            filter.and(userOrgFilter);
        }

        final QFilter dataRuleQFilter = HrmpExternalService.getDataRule("soefam_certificate");
        filter.and(dataRuleQFilter);
        // The filter is attached only after both conditions have been added, so the list opens
        // already restricted.
        listShowParameter.getListFilterParameter().setFilter(filter);
        // The form id is replaced after the list parameter is created, so the list opens in this
        // layout.
        listShowParameter.setFormId("soefam_listf7_noselected");
        return listShowParameter;
    }

}
