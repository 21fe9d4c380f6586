/*
 * Static helpers that form and list plugins call to fill and maintain overseas-certificate
 * application bills. Person, organisation, contact and base data come from the external HR
 * service. Material template rows and their download labels come from the template domain service.
 * Tab and button visibility follows the workflow flag, the bill status and the certificate
 * lend-out and return registrations. Attachments are mirrored between an entity and its "_self"
 * counterpart by toggling a "-other" uid suffix, and synAttachment and afterRemoveHandle must
 * apply the same uid rule so that a removal finds its mirrored copy.
 */
package kd.sihc.soefam.business.formservice.faapplication;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soebs.common.constants.rpc.HRCSRpcConstants;
import kd.sihc.soefam.business.application.external.PrintTemplateExternalService;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.domain.famaterialtpl.FAMaterialTplDomainService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.formservice.CodeRuleService;
import kd.sihc.soefam.business.formservice.OnBusAbroadFormService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.queryservice.NotGACApplyDomainService;
import kd.sihc.soefam.business.queryservice.PROutBApplyDomainService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;
import kd.sihc.soefam.common.enums.CertStockStatusEnum;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;

/**
 * 因私出国（境）证件业务申请单的下推基础方法
 */
public class FAApplicationService {
    /** 出国（境）证件的申请的查询服务 */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);
    /** 证件的查询服务 */
    public static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);
    /** 申请人因私相关的服务 */
    private static final FilPersonMgDomainService FILPERSONMG_DOMAIN_SERVICE = FilPersonMgDomainService.init();
    /** 证件待领用、待归还状态映射 */
    private static final Map<String, String> CERT_LEND_OUT_MAP = Maps.newHashMapWithExpectedSize(4);
    static {
        // Each key maps to itself and the map is only read through containsKey in isShowSightTab,
        // so it works as a set of the STATUS_TOLENTOUT and STATUS_TORETURN manage-status keys.
        CERT_LEND_OUT_MAP.put(CertManageStatusEnum.STATUS_TOLENTOUT.getKey(), CertManageStatusEnum.STATUS_TOLENTOUT.getKey());
        CERT_LEND_OUT_MAP.put(CertManageStatusEnum.STATUS_TORETURN.getKey(), CertManageStatusEnum.STATUS_TORETURN.getKey());
    }

    /**
     * Only written to when rewriting attachment metadata fails in synAttachment; that failure is
     * logged instead of being rethrown.
     */
    private static final Log LOGGER = LogFactory.getLog(FAApplicationService.class);

    /**
     * 配置查看跳转页面
     * @param billId bill id
     * @return 页面配置参数
     */
    public static BillShowParameter getBillShowParameter(Long billId){
        // 创建一个showParameter,并设置FormId以及PkId
        BillShowParameter showParameter = new BillShowParameter();
        // The primary key is set before the lookup; the form id is then chosen from the stored
        // bill's applyformtype.
        showParameter.setPkId(billId);
        // 根据下推的单据的id,查询申请单据的类型
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE.getFaBillById(billId);
        // The bill is loaded by id only to read applyformtype; no other field of it is used here.
        String applyFormType = faBill.getString("applyformtype");
        // "A" opens soefam_notgacapply, "B" opens soefam_proutbapply and "C" opens
        // soefam_onbusabroad; any other value leaves the form id unset on the returned parameter.
        if ("A".equals(applyFormType)) {
            showParameter.setFormId("soefam_notgacapply");
        } else if ("B".equals(applyFormType)) {
            showParameter.setFormId("soefam_proutbapply");
        } else if("C".equals(applyFormType)){
            showParameter.setFormId("soefam_onbusabroad");
        }
        // The bill opens in a new main tab in VIEW status, so the target bill is shown read-only.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillStatus(BillOperationStatus.VIEW);
        return showParameter;
    }

    /**
     * 赋值人员信息相关
     * @param depemp 任职经历
     * @param view 表单基类
     */
    public static void personInfoAssignment(DynamicObject depemp, IFormView view){
        // 设置人员
        DynamicObject person = depemp.getDynamicObject("person");
        // The person id comes straight from the depemp record, while organisation, company,
        // position and the filing-person lookup below use the person_id returned by the external
        // relation query keyed on the depemp id.
        view.getModel().setValue("person", person.getLong("id"));
        // 获取单据的行政组织，管理岗位，员工任职经历
        Map<String, Object> empposorgrel = HrmpExternalService.getEmpOrgrel(depemp.getLong("id"));
        // 设置申请人因私
        Long personId = (Long) empposorgrel.get("person_id");
        // Looks up the filing-person record for the person id taken from the relation map, not for
        // the person object read above.
        DynamicObject filPerson = FILPERSONMG_DOMAIN_SERVICE.getFilPersonByPerson(personId);
        // The header fields and row 0 of the entry holding the vis* fields are written as pairs,
        // so the header and the first visitor row always carry the same filing person and person
        // type.
        if (filPerson != null) {
            view.getModel().setValue("filpermanage", filPerson.getLong("id"));
            view.getModel().setValue("visfilpermanage", filPerson.getLong("id"), 0);
            view.getModel().setValue("recpersontype", filPerson.getLong("recpersontype.id"));
            view.getModel().setValue("visrecpersontype", filPerson.getLong("recpersontype.id"), 0);
        } else {
            // Clears all four fields when no filing record exists, so values from a previously
            // selected person do not survive a change of person.
            view.getModel().setValue("filpermanage",null);
            view.getModel().setValue("visfilpermanage", null, 0);
            view.getModel().setValue("recpersontype",null);
            view.getModel().setValue("visrecpersontype", null, 0);
        }
        // 任务人员相关信息
        view.getModel().setValue("visperson", person.getLong("id"), 0);
        // Row index 0 is used for both vis* fields, so this method only fills the first visitor
        // row.
        view.getModel().setValue("visdepemp", depemp.getLong("id"), 0);
        // 组织 岗位信息
        Long adminOrgId = (Long) empposorgrel.get("adminorg_id");
        // The same administrative-organisation id is written to both adminorg and admorg.
        view.getModel().setValue("adminorg", adminOrgId);
        view.getModel().setValue("admorg", adminOrgId);
        Long companyId = (Long) empposorgrel.get("company_id");
        view.getModel().setValue("company", companyId);
        Long positionId = (Long) empposorgrel.get("position_id");
        view.getModel().setValue("position", positionId);
    }

    /**
     * 设置联系方式
     * @param person 人员信息
     */
    public static void setContactInfo(IFormView view, DynamicObject person) {
        // 设置收件人，电话号码
        view.getModel().setValue("recipient", person.getString("name"));
        // 查询人员的联系方式
        List<Map<String, Object>> contactInfos = getContactInfoMap(Collections.singletonList(person.getString("id")));
        // getContactInfoMap queries the employee service with search type "003" and identity type
        // PERID, then returns the hrpi_percontact list of the first id only. A null or empty list
        // leaves telephone untouched; otherwise the phone of the first entry is used.
        if (contactInfos != null && contactInfos.size() != 0) {
            Map<String, Object> map = contactInfos.get(0);
            view.getModel().setValue("telephone", map.get("phone"));
        }
    }

    /**
     * 查询人员的联系方式
     * @param perIdList 查询条件
     * @return 电话号码
     */
    public static List<Map<String, Object>> getContactInfoMap(List<String> perIdList) {
        // 查询条件
        Map<String, Object> param = new HashMap<>(3);
        // 入参查询类型
        param.put("searchType", Lists.newArrayList("003"));
        // 入参查询的人员的身份类型
        param.put("identifyIdType", "PERID");
        // 入参查询的人员的id
        param.put("identifyId", perIdList);
        // 调用服务
        Map<String, Map<String, Object>> employeeInfo = HrmpExternalService.queryEmployeeInfo(param);
        // 转换结果
        Map<Long, List<Map<String, Object>>> perContact = PrintTemplateExternalService.getTargetResult(employeeInfo, "hrpi_percontact");
        // 返回结果
        return perContact.get(Long.parseLong(perIdList.get(0)));
    }

    /**
     * 赋值基本信息
     * @param view 表单基类
     * @param person 人员信息
     */
    public static void personBaseInfoAssignment(IFormView view,DynamicObject person) {
        // Name and number are copied before any remote call, so they are set even if the later
        // lookups return nothing.
        view.getModel().setValue("name", person.getString("name"));
        view.getModel().setValue("number", person.getString("number"));
        // When the base-info map is null, gender and birthday keep their current values.
        Map<String, Object> personBaseInfo = HrmpExternalService.getPersonBaseInfo(person.getLong("id"));
        if (personBaseInfo != null) {
            Long genderId = (Long) personBaseInfo.get("gender_id");
            view.getModel().setValue("gender", genderId);
            // 生日
            Object birthdayObject = personBaseInfo.get("birthday");
            if (null != birthdayObject){
                // The value is parsed from its string form with the pattern yyyy-MM-dd; for
                // example "1990-05-01" becomes that date at midnight.
                Date birthday = DateUtils.parseDateTime(birthdayObject.toString(), "yyyy-MM-dd");
                view.getModel().setValue("birthday", birthday);
            }
        }
        // 其他信息
        List<Map<String, Object>> perRegions = HrmpExternalService.listPersonAttachs(person.getLong("id"), "hrpi_perregion");
        // Only the first hrpi_perregion record supplies political status and native place; an
        // empty list leaves both fields as they are.
        if (perRegions.size() != 0) {
            Long politicalStatusId = (Long) perRegions.get(0).get("politicalstatus_id");
            view.getModel().setValue("politicalstatus", politicalStatusId);
            String nativePlace = (String) perRegions.get(0).get("nativeplace");
            view.getModel().setValue("nativeplace", nativePlace);
        }
    }

    /**
     * 人员任职经历改变时, 重新带出申请材料
     * @param view 表单基类
     * @param assApply 申请类型
     */
    public static void faMaterialAssignment(IFormView view,String assApply) {
        // Existing material rows are deleted first, so refilling after a person or org change does
        // not append duplicates.
        DynamicObjectCollection faMaterialEntity = view.getModel().getEntryEntity("famaterialentity");
        if (faMaterialEntity.size()>0) {
            view.getModel().deleteEntryData("famaterialentity");
        }
        // Without an org the method returns with the entry already emptied and the panel
        // visibility unchanged.
        if (view.getModel().getValue("org") == null) {
            return;
        }
        // Templates are selected by the org's id together with the apply type passed in.
        List<DynamicObject> fAMaterialTpls = FAMaterialTplDomainService.getFAMaterialTplByOrgAndType(((DynamicObject) view.getModel().getValue("org")).
                getLong("id"), assApply);
        // With no templates the material panel is hidden; otherwise it is shown and one row is
        // added per template.
        if (fAMaterialTpls.size() == 0) {
            view.setVisible(Boolean.FALSE, new String[]{"famaterialentityflex"});
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"famaterialentityflex"});
            for (DynamicObject fAMaterialTpl : fAMaterialTpls) {
                // Each template gets its own new row, and that row index receives both the
                // template id and its download label.
                int newEntryRow = view.getModel().createNewEntryRow("famaterialentity");
                view.getModel().setValue("famaterialtpl", fAMaterialTpl.getLong("id"), newEntryRow);
                // 设置下载可用
                List<Map<String, Object>> materialAttachments = AttachmentServiceHelper.getAttachments("soefam_famaterialtpl", fAMaterialTpl.getLong("id"), "materialattachment");
                if (materialAttachments.size() != 0) {
                    Map<String, Object> materialAttachment = materialAttachments.get(0);
                    String attachmentName = (String) materialAttachment.get("name");
                    view.getModel().setValue("materialdownload", attachmentName, newEntryRow);
                }
            }
        }
    }

    /**
     * 移动端带出申请材料，无必传材料时隐藏申请材料
     * @param view 表单基类
     * @param assApply 申请类型
     */
    public static void faMaterialAssignmentMob(IFormView view,String assApply) {
        // Unlike faMaterialAssignment, existing rows are not deleted here, so the new rows are
        // appended to whatever the entry already holds.
        if (view.getModel().getValue("org") == null) {
            return;
        }
        List<DynamicObject> fAMaterialTpls = FAMaterialTplDomainService.getFAMaterialTplByOrgAndType(((DynamicObject) view.getModel().getValue("org")).
                getLong("id"), assApply);

        // Rows are created for every template, whether or not its upload is mandatory.
        if (fAMaterialTpls.size()>0) {
            for (DynamicObject fAMaterialTpl : fAMaterialTpls) {
                int newEntryRow = view.getModel().createNewEntryRow("famaterialentity");
                view.getModel().setValue("famaterialtpl", fAMaterialTpl.getLong("id"), newEntryRow);
            }
        }

        // A template counts as mandatory only when ismustupload reads exactly "1".
        List<DynamicObject> mustUploadFAMaterialTpls = fAMaterialTpls.stream().filter(fAMaterialTpl -> "1".equals(fAMaterialTpl.getString("ismustupload")))
                .collect(Collectors.toList());
        // The panel is hidden when no template is mandatory; for example, three templates all
        // marked "0" still produce three rows, but the panel is hidden. This method never sets the
        // panel visible.
        if (mustUploadFAMaterialTpls.size() == 0) {
            view.setVisible(Boolean.FALSE, new String[]{"famaterialentityflex"});
        }
    }

    /**
     * 插入单据提示信息  申请材料-添加下载附件链接
     * @param view 表单基类
     */
    public static void faMaterialDownload(IFormView view) {
        // 获取申请材料分录
        DynamicObjectCollection faMaterialEntity = view.getModel().getEntryEntity("famaterialentity");

        // Rebuilds the download labels for rows already in the entry, for example when a saved
        // bill is displayed; an empty entry hides the panel.
        if (faMaterialEntity.size() == 0) {
            view.setVisible(Boolean.FALSE, new String[]{"famaterialentityflex"});
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"famaterialentityflex"});
            for (int index = 0; index < faMaterialEntity.size(); index++) {
                // 设置下载可用
                List<Map<String, Object>> materialAttachments = AttachmentServiceHelper.getAttachments("soefam_famaterialtpl", faMaterialEntity.get(index).getLong("famaterialtpl.id"), "materialattachment");
                if (materialAttachments.size() != 0) {
                    Map<String, Object> materialAttachment = materialAttachments.get(0);
                    String attachmentName = (String) materialAttachment.get("name");
                    view.getModel().setValue("materialdownload", attachmentName, index);
                }
            }
        }
    }

    /**
     * 根据工作流的情况判断流程记录和审批流程显示与否
     * @param view 表单基类
     */
    public static void setTabVisible(IFormView view) {
        // 审批记录
        boolean isApprovalTabVisible = false;
        // 出国洞察
        boolean isInsightTabVisible = false;
        // 单据状态
        String billStatus = (String) view.getModel().getValue("billstatus");
        // 是否存在工作流
        Boolean isExistsWorkFlow = (Boolean) view.getModel().getValue("isexistsworkflow");
        // A workflow makes the approval tab visible and hides the submit-effect button. Without
        // one, the button is shown only when billstatus is "A"; any other status leaves the button
        // as it was.
        if (isExistsWorkFlow) {
           isApprovalTabVisible = true;
           // 隐藏按钮
            view.setVisible(Boolean.FALSE, new String[]{"bar_submiteffect"});
        } else if ("A".equals(billStatus)){
            // 显示按钮
            view.setVisible(Boolean.TRUE, new String[]{"bar_submiteffect"});
        }
        // 流程跟踪
        view.setVisible(isExistsWorkFlow, new String[]{"bar_viewflowchart"});
        // 申请人员因私
        Object filPerManage = view.getModel().getValue("filpermanage");
        // The insight tab needs both a filing person and billstatus "C"; isShowInsightTab can
        // still veto it based on certificate registrations.
        if (filPerManage != null && "C".equals(billStatus)) {
            isInsightTabVisible = true;
            // 判断是否需要展示 已完结单据的出国洞察
            if(!isShowInsightTab((Long) view.getModel().getValue("id"))){
                isInsightTabVisible = false;
            }
        }

        // The otherflex container is shown only when at least one of its two tabs is visible.
        view.setVisible(isApprovalTabVisible, new String[]{"approvaltab"});
        view.setVisible(isInsightTabVisible, new String[]{"insighttab"});
        view.setVisible(isApprovalTabVisible || isInsightTabVisible, new String[]{"otherflex"});

        // When only the insight tab is visible it is activated, so the container does not open on
        // the hidden approval tab.
        if (!isApprovalTabVisible && isInsightTabVisible){
            // Switches the tab container tabap to the insight page.
            Tab tab =  view.getControl("tabap");
            tab.activeTab("insighttab");
        }

        // 工作流信息
        String bizKey = (String) view.getFormShowParameter().getCustomParam("businessKey");
        // 如果是工作流场景，移除 填写说明按钮
        if (bizKey != null) {
            // A businessKey custom parameter overrides the earlier visibility decisions and hides
            // both otherflex and viewinstruction.
            view.setVisible(Boolean.FALSE, new String[]{"otherflex", "viewinstruction"});
        }
    }

    /**
     * 针对已完结单据是否显示出国洞察页签的判断
     * @return 是否显示出国洞察页签
     * @param billId 申请单id
     */
    public static boolean isShowInsightTab(Long billId){
        // The accepted statuses mix one stock status (STATUS_IN) with two manage statuses, and all
        // are compared against certificate.managestatus.
        List<String> manageStatusList = new ArrayList<>(10);
        manageStatusList.add(CertStockStatusEnum.STATUS_IN.getKey());
        manageStatusList.add(CertManageStatusEnum.STATUS_TOLENTOUT.getKey());
        manageStatusList.add(CertManageStatusEnum.STATUS_TORETURN.getKey());
        // 证件保管登记领用
        DynamicObject[] certLentOutRegs = CERTIFICATE_QUERY_SERVICE.queryLentOutRegByFaIds(billId);
        // A lend-out registration counts when its registerstate is not "0", or when it is "0" and
        // the certificate's manage status is in the list above.
        List<DynamicObject> certLentOutRegList = Arrays.stream(certLentOutRegs)
                .filter(certLentOutReg -> !"0".equals(certLentOutReg.getString("registerstate")) || manageStatusList.contains(certLentOutReg.getString("certificate.managestatus")))
                .collect(Collectors.toList());
        // 证件保管登记归还
        DynamicObject[] certReturnRegs = CERTIFICATE_QUERY_SERVICE.queryReturnRegByFaIds(billId);
        // Return registrations with registerstate "2" are dropped first; the rest pass only under
        // the same rule as lend-outs.
        List<DynamicObject> certReturnRegList = Arrays.stream(certReturnRegs)
                .filter(certReturnReg -> !certReturnReg.getString("registerstate").equals("2"))
                .filter(certReturnReg -> !"0".equals(certReturnReg.getString("registerstate")) || manageStatusList.contains(certReturnReg.getString("certificate.managestatus")))
                .collect(Collectors.toList());

        // Any single counted registration of either kind is enough; for example, one lend-out with
        // state "0" and manage status STATUS_TORETURN returns true.
        return certLentOutRegList.size() != 0 || certReturnRegList.size() != 0;
    }

    /**
     * 根据工作流的情况判断流程记录和审批流程显示与否
     * @param view 表单基类
     */
    public static void setOnBusTabVisible(IFormView view) {
        // 审批记录
        boolean isApprovalTabVisible = false;
        // 出国洞察
        boolean isInsightTabVisible = false;
        // 单据状态
        String billStatus = (String) view.getModel().getValue("billstatus");
        // 是否存在工作流
        Boolean isExistsWorkFlow = (Boolean) view.getModel().getValue("isexistsworkflow");

        // Button and approval-tab handling match setTabVisible; only the filing-person check and
        // the loading of the insight page differ.
        if (isExistsWorkFlow) {
           isApprovalTabVisible = true;
           // 隐藏按钮
            view.setVisible(Boolean.FALSE, new String[]{"bar_submiteffect"});
        } else if ("A".equals(billStatus)){
            // 显示按钮
            view.setVisible(Boolean.TRUE, new String[]{"bar_submiteffect"});
        }
        // 流程跟踪
        view.setVisible(isExistsWorkFlow, new String[]{"bar_viewflowchart"});
        // 申请人员因私
        DynamicObjectCollection dyObjColl = view.getModel().getDataEntity().getDynamicObjectCollection("vispersonentity");
        // Set to true if any row of vispersonentity has a visfilpermanage; the loop keeps scanning
        // after a match, which does not change the result.
        boolean hasFilPerson = false;
        // 判断是否因私申请 ，只要有一个层都返回存在
        for (DynamicObject dynObj : dyObjColl) {
            if (dynObj.getDynamicObject("visfilpermanage") != null) {
                hasFilPerson = true;
            }
        }
        if (hasFilPerson && "C".equals(billStatus)) {
            isInsightTabVisible = true;
            // 判断是否需要展示 已完结单据的出国洞察

            Object billId = view.getModel().getDataEntity().get("id");
            // The id is converted through its string form, so any numeric id type from the data
            // entity is accepted.
            if(!isShowSightTab(Long.parseLong(billId.toString()))){
                isInsightTabVisible = false;
            }
        }
        view.setVisible(isApprovalTabVisible, new String[]{"approvaltab"});
        view.setVisible(isInsightTabVisible, new String[]{"insighttab"});
        view.setVisible(isApprovalTabVisible || isInsightTabVisible, new String[]{"otherflex"});

        // The on-business insight layout is shown as soon as the tab is judged visible, instead of
        // waiting for a tab selection as tabSelectedHandle does.
        if (isInsightTabVisible){
            Object billId = view.getModel().getDataEntity().get("id");
            OnBusAbroadFormService onBusAbroadFormService = new OnBusAbroadFormService();
            FormShowParameter formShowParameter = onBusAbroadFormService.buildOnBusLayout("insighttab", Long.parseLong(billId.toString()));
            view.showForm(formShowParameter);
        }

        // 工作流信息
        String bizKey = (String) view.getFormShowParameter().getCustomParam("businessKey");
        // 如果是工作流场景，移除 填写说明按钮
        if (bizKey != null) {
            // As in setTabVisible, a workflow context hides otherflex and viewinstruction last,
            // whatever was decided above.
            view.setVisible(Boolean.FALSE, new String[]{"otherflex", "viewinstruction"});
        }
    }

    /**
     * 针对已完结单据是否显示出国洞察页签的判断
     * @return 是否显示出国洞察页签
     * @param billId 申请单id
     */
    public static boolean isShowSightTab(Long billId){
        // Differs from isShowInsightTab. Lend-outs are checked against CERT_LEND_OUT_MAP, which
        // lacks the stock status, and return registrations count only for registerstate "0" or
        // "1", with no manage-status check.
        boolean isShowSightTab = false;
        // 证件保管登记领用
        DynamicObject[] lendOutObjList = CERTIFICATE_QUERY_SERVICE.queryLentOutRegByFaIds(billId);
        for (DynamicObject certLendOutReg : lendOutObjList) {
            String registerState = certLendOutReg.getString("registerstate");
            // Counts when the registration state is not "0", or when the certificate is waiting to
            // be lent out or returned.
            if (!"0".equals(registerState) || CERT_LEND_OUT_MAP.containsKey(certLendOutReg.getString("certificate.managestatus"))) {
                isShowSightTab = true;
            }
        }

        // 证件保管登记归还
        DynamicObject[] returnRegList = CERTIFICATE_QUERY_SERVICE.queryReturnRegByFaIds(billId);
        for (DynamicObject certReturnReg : returnRegList) {
            String registerState = certReturnReg.getString("registerstate");
            // For example, a single return registration in state "1" makes the method return true
            // even if no lend-out counted.
            if ("0".equals(registerState) || "1".equals(registerState)) {
                isShowSightTab = true;
            }
        }
        return isShowSightTab;
    }

    /**
     * 下载申请材料
     * @param cellClickEvent 点击单元格事件
     * @param view 表单基类
     */
    public static void downFAMaterial(CellClickEvent cellClickEvent, IFormView view) {
        // 获取当前点击单元格
        String fieldKey = cellClickEvent.getFieldKey();
        // The row comes from the entry's current row index, not from the clicked event; it is
        // fetched before the field key is checked.
        int entryCurrentRowIndex = view.getModel().getEntryCurrentRowIndex("famaterialentity");
        // 获取行数据
        DynamicObject materialDy = view.getModel().getEntryRowEntity("famaterialentity", entryCurrentRowIndex);
        if ("materialdownload".equals(fieldKey)) {
            // 判断是否有申请模板
            if("".equals(view.getModel().getValue("materialdownload", entryCurrentRowIndex))) {
                return;
            }
            // Attachments are queried again at click time; the first one's url is downloaded, and
            // if none remain an error tells the user to refresh.
            List<Map<String, Object>> materialAttachments = AttachmentServiceHelper.getAttachments("soefam_famaterialtpl", materialDy.getLong("famaterialtpl.id"), "materialattachment");
            if (materialAttachments.size() != 0) {
                String url = materialAttachments.get(0).get("url").toString();
                view.download(url);
            } else {
                view.showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                        "FAMaterialTplListPlugin_0", "sihc-soefam-formplugin"));
            }
        }
    }

    /**
     * 标准按钮执行完操作后的提示信息
     * @param afterDoOperationEventArgs 操作后事件
     * @param view 表单基类
     * @param plugin 表单插件
     */
    public static void afterDoOperationFormHandle(AfterDoOperationEventArgs afterDoOperationEventArgs, IFormView view, AbstractFormPlugin plugin) {
        // 获取操作项
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 获取操作结果
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Every successful operation triggers a refresh before the key-specific handling below
        // runs.
        if (operationResult != null && operationResult.isSuccess()) {
            view.invokeOperation("refresh");
        }
        if (operationResult != null) {
            // Termination opens the dialog only when processstatus is non-null and is neither
            // STATUS_COMP nor STATUS_TERM; otherwise a tip notification is shown.
            if (operationResult.isSuccess() && "donothing_termination".equals(operateKey)) {
                String processStatus = view.getModel().getDataEntity().getString("processstatus");
                if (processStatus != null && !ForAffProcessStatusEnum.STATUS_COMP.getKey().equals(processStatus) && !ForAffProcessStatusEnum.STATUS_TERM.getKey().equals(processStatus)) {
                    // 提前结束流程
                    showTerFAProcessPage(view, plugin);
                } else {
                    view.showTipNotification(ResManager.loadKDString("只可终止流程状态=待提交申请/申请审批中的单据。",
                            "NotGACApplyListPlugin_1", "sihc-soefam-formplugin"));
                }
            } else if (operationResult.isSuccess() && "donothing_viewflowchart".equals(operateKey)) {
                // 流程图
                WorkflowServiceHelper.viewFlowchart(view.getPageId(), view.getModel().getValue("id"));
            } else if (operationResult.isSuccess() && ( "save".equals(operateKey) || "submit".equals(operateKey))) {
                // After a successful save or submit, the header attachments are copied to the
                // paired entity.
                synAttachment(view);
            }
        }
    }

    /**
     * 复制处理附件（self/other)
     * @param view 表单
     */
    public static void synAttachment(IFormView view){
        // 获取下推时的单据实体
        String currentEntityId = view.getEntityId();
        // 获取当前台头单据id
        Object billId = view.getModel().getValue("id");
        // 获取当前台头附件
        List<Map<String, Object>> currentAttachment = AttachmentServiceHelper.getAttachments(currentEntityId, billId, "attachmentpanel");
        // modifyAttachment changes the attachment maps in place. If it throws, the exception is
        // logged and the upload below still runs with the maps in whatever state they reached.
        try {
            // 修改附件对象
            modifyAttachment(currentAttachment);
        } catch (Exception ex){
            // 不对逻辑产生影响
            LOGGER.info("FAApplicationService.afterDoOperationFormHandle.ex:{}", ex);
        }
        // 保存当前页面的附件到 Other/Self上面
        if (currentEntityId.contains("_self")) {
            // The pair is formed by name: an id containing "_self" has every "_self" removed, and
            // any other id gets "_self" appended, so both entities store the attachment under the
            // same bill id.
            AttachmentServiceHelper.upload(currentEntityId.replaceAll("_self", ""), billId,
                    "attachmentpanel", currentAttachment);
        } else {
            AttachmentServiceHelper.upload(currentEntityId + "_self", billId,
                    "attachmentpanel", currentAttachment);
        }
    }

    /**
     * 弹出提前终止流程页面
     * @param view 表单基类
     * @param plugin 表单插件
     */
    public static void showTerFAProcessPage(IFormView view, AbstractFormPlugin plugin) {
        // 弹出页面参数
        FormShowParameter formShowParameter = new FormShowParameter();
        // 提前终止流程表单id
        formShowParameter.setFormId("soefam_terfaprocess");
        // The callback id "terProcess" routes the dialog's close back to the given plugin's
        // close-callback handling.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "terProcess"));
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        // The modal show type is applied only when the parameter supplies an open style.
        Optional.ofNullable(openStyle).ifPresent(style -> style.setShowType(ShowType.Modal));
        view.showForm(formShowParameter);
    }

    /**
     * 当为 附件增加/删除事件  other/self切换
     * @param currentAttachment 当前附件
     * @throws IOException io异常
     */
    public static void modifyAttachment(List<Map<String, Object>> currentAttachment) throws IOException{
        // Each attachment map is rewritten in place. Its lastModified is cleared, its url becomes
        // a storage path, and its uid is toggled so that the copy uploaded to the paired entity
        // differs from the source.
        for (Map<String, Object> attachment : currentAttachment) {
            // 字段值置空
            attachment.put("lastModified", null);
            // The url is URL-decoded once here, and getPathfromDownloadUrl decodes the extracted
            // path= value again before normalising it with FilePathUtil under "attach".
            attachment.put("url", getPathfromDownloadUrl(URLDecoder.decode(String.valueOf(attachment.get("url")), "UTF-8")));
            String uid = attachment.get("uid").toString();
            // 修改附件uid
            if (uid.contains("-other")) {
                attachment.put("uid", uid.replaceAll("-other", ""));
            } else {
                attachment.put("uid", uid + "-other");
            }
        }
    }

    /**
     * 加载出国洞察页签
     * @param tabSelectEvent tab切换事件
     * @param view 表单基类
     */
    public static void tabSelectedHandle(TabSelectEvent tabSelectEvent, IFormView view) {
        // 获取选择的页签key
        String tabKey = tabSelectEvent.getTabKey();
        // Each selection of the insight tab loads soefam_handleinsight again inside the insighttab
        // container, passing the bill id; the approval tab is only refreshed.
        if ("insighttab".equals(tabKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("soefam_handleinsight");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("insighttab");
            showParameter.setCustomParam("id", view.getModel().getValue("id"));
            view.showForm(showParameter);
        } else if ("approvaltab".equals(tabKey)) {
            // 流程记录
            view.updateView("approvaltab");
        }
    }

    /**
     * 将分录各属性标记为业务未改变
     * @param dataEntity 单据数据包
     * @param entryName entryName
     */
    public static void setEntryNotChanged(DynamicObject dataEntity, String entryName) {
        // Walks every row of the named entry collection on the data entity.
        DynamicObjectCollection entryRows = dataEntity.
                getDynamicObjectCollection(entryName);
        for (DynamicObject entry : entryRows) {
            DataEntityState entryState = entry.getDataEntityState();
            DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
            for (IDataEntityProperty iDataEntityProperty : properties) {
                // For each non-empty property the business-changed flag is cleared by ordinal, so
                // the framework no longer reports these row values as business changes.
                if (!HRObjectUtils.isEmpty(iDataEntityProperty)) {
                    // 设置业务未改变
                    entryState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
                }
            }
        }
    }

    /**
     * 新增时带出当前人员的主任职经历、所属组织及单据编号
     * @param view 表单基类
     * @param metaNumber 表单id
     */
    public static void selfBeforeBindDataHandle(IFormView view,String metaNumber) {
        // Defaults are applied only for a form opened in ADDNEW status; viewing or editing leaves
        // the bill untouched.
        OperationStatus status = view.getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
            // When the current-person lookup reports failure, org and depemp stay empty but a bill
            // number is still generated.
            boolean isSuccess = (Boolean) personModel.get("success");
            if (isSuccess) {
                Map<String, Long> data = (Map<String, Long>) personModel.get("data");
                Long personId = data.get("person");
                // 查询主任职经历
                Map<String, Object> primaryEmpposorgrel = HrmpExternalService.getPrimaryEmpposorgrel(personId);
                // 根据行政组织，查询组织信息服务
                Map<Long, Set<Long>> paramMap = new HashMap<>(16);
                // A single request maps the person's primary administrative organisation to the HR
                // business type to resolve its HR business unit.
                paramMap.put((Long) primaryEmpposorgrel.get("adminorg_id"), Collections.singleton(HRCSRpcConstants.BIZ_TYPE));
                List<Map<String, Long>> resultList = HrmpExternalService.getHrBuByBusinessType(paramMap, HRCSRpcConstants.BIZ_OBJ_TYPE);
                // Each result overwrites org, so with two results the second unit's id is the one
                // kept.
                for (Map<String, Long> result : resultList) {
                    Long hrBuId = result.get("hrBuId");
                    view.getModel().setValue("org", hrBuId);
                }
                // org is written before depemp, so any handler of the depemp change that reads
                // org, as faMaterialAssignment does, already sees the new unit.
                view.getModel().setValue("depemp", primaryEmpposorgrel.get("depemp_id"));
            }
            // 申请单据编号赋值
            view.getModel().setValue("billno", CodeRuleService.generateNumber(metaNumber));
        }
    }

    /**
     * 保存或提交时单据编号已被其他单据占用则重新生成编号
     * @param args 操作参数
     * @param view 表单基类
     */
    public static void prSelfBeforeDoOperationFormHandle(BeforeDoOperationEventArgs args, IFormView view) {
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Checked only for save and submit; other operations keep the current number.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // 根据单号查询单据是否存在
            DynamicObject prOutBApplyBill = PROutBApplyDomainService.getPROutboundApplyBillByBillNo((String) view.getModel().getValue("billno"));
            Long billId = (Long) view.getModel().getValue("id");
            // The number is regenerated only when another bill with a different id already holds
            // it; a bill found with its own id keeps the number.
            if (prOutBApplyBill != null && billId != prOutBApplyBill.getLong("id")){
                // 申请单据编号赋值
                view.getModel().setValue("billno", CodeRuleService.generateNumber("soefam_proutbapply"));
            }
        }
    }

    /**
     * 保存或提交时单据编号已被其他单据占用则重新生成编号
     * @param args 操作参数
     * @param view 表单基类
     */
    public static void notGacSelfBeforeDoOperationFormHandle(BeforeDoOperationEventArgs args, IFormView view) {
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // 根据单号查询单据是否存在
            DynamicObject notGACApplyBill = NotGACApplyDomainService.getNotGACApplyBillByBillNo((String) view.getModel().getValue("billno"));
            Long billId = (Long) view.getModel().getValue("id");
            // Same rule as for the outbound bill, but the lookup and the new number use
            // soefam_notgacapply.
            if (notGACApplyBill != null && billId != notGACApplyBill.getLong("id")){
                // 申请单据编号赋值
                view.getModel().setValue("billno", CodeRuleService.generateNumber("soefam_notgacapply"));
            }
        }
    }

    /**
     * 设置过滤加人员条件
     * @param evt set filter事件
     */
    public static void selfSetFilterHandle(SetFilterEvent evt) {
        Map<String, Object> personModel = HrmpExternalService.getPersonModelId();
        boolean isSuccess = (Boolean) personModel.get("success");
        // If the current person cannot be resolved, the list is restricted with an id-equals-null
        // condition instead of a person condition.
        if (!isSuccess) {
            evt.addCustomQFilter(new QFilter("id", "=", null));
        } else {
            Map<String, Long> data = (Map<String, Long>) personModel.get("data");
            Long personId = data.get("person");
            // Shows only bills where some vispersonentity row's visperson equals the current
            // person.
            evt.addCustomQFilter(new QFilter("vispersonentity.visperson", "=", personId));
        }
    }

    /**
     * 点击 填写说明按钮
     * @param evt 事件
     * @param view 表单基类
     */
    public static void clickHandle(EventObject evt, IFormView view) {
        // 获取绑定事件控件
        Control source = (Control) evt.getSource();
        // 获取绑定事件控件的key
        String key = source.getKey();
        // Only the viewinstruction control opens the instruction dialog; clicks on other controls
        // are ignored.
        if ("viewinstruction".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("soefam_instruction");
            // The bill's applyformtype is passed to soefam_instruction as a custom parameter.
            formShowParameter.setCustomParam("applyformtype", view.getModel().getValue("applyformtype"));
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            Optional.ofNullable(openStyle).ifPresent(style -> style.setShowType(ShowType.Modal));
            view.showForm(formShowParameter);
        }
    }

    /**
     * 附件移除事件后, 远程另一个附件也调用删除的方法
     * @param evt 上传事件
     * @param view 表单基类
     */
    public static void afterRemoveHandle(UploadEvent evt, IFormView view) {
        // 移除的附件
        Object[] urls = evt.getUrls();
        // Only the first removed entry is mirrored; its uid is toggled with the same "-other" rule
        // as modifyAttachment, so it names the copy held by the paired entity.
        if (urls.length > 0) {
            String uid = ((HashMap<String, Object>) urls[0]).get("uid").toString();
            if (uid.contains("-other")) {
                uid = uid.replaceAll("-other", "");
            } else {
                uid += "-other";
            }
            // 获取下推时的单据实体
            String currentEntityId = view.getEntityId();
            // 获取当前台头单据id
            Object billId = view.getModel().getValue("id");
            // 将uid相同的附件移除 other/self
            if (currentEntityId.contains("_self")) {
                // Removes the mirrored copy from the paired entity, which is named by the same
                // "_self" rule used in synAttachment.
                AttachmentServiceHelper.remove(currentEntityId.replaceAll("_self", ""), billId, uid);
            } else {
                AttachmentServiceHelper.remove(currentEntityId + "_self", billId, uid);
            }
        }
    }

    /**
     * 适用于显示路径的正常化处理
     * @param url 文件地址
     * @return 正常化文件地址
     */
    public static String getPathfromDownloadUrl(String url) throws IOException {
        // Keeps the text after "path=" and decodes it; for example "...?path=%2Fa%2Fb.pdf" yields
        // "/a/b.pdf" before FilePathUtil normalises it.
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path , "UTF-8");
        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * 因私出国（境）证件业务申请列表跳转到详情页前置校验
     * @param args 超链接点击参数
     * @param view 表单基类
     */
    public static void isCanBeViewed(HyperLinkClickArgs args, ListView view) {
        // 查询当前选中单据
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE.getFaBillById((Long) view.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        // When no bill is found the click goes ahead; the check applies only to an existing bill.
        if (faBill != null) {
            long creatorId = faBill.getLong("creator.id");
            String auditStatus = faBill.getString("auditstatus");
            // 判断是否是暂存单据，并且非创建人
            if ("A".equals(auditStatus) && creatorId != UserServiceHelper.getCurrentUserId()) {
                view.showErrorNotification(ResManager.loadKDString("只能查看本人创建的暂存单据。",
                        "FAApplicationService_0", "sihc-soefam-business"));
                args.setCancel(true);
            }
        }
    }

    /**
     * 根据申请类型清空申请单上的字段值
     * @param view 表单基类
     * @param applyFormType 申请类型
     */
    public static void clearFieldValue(IFormView view, String applyFormType) {
        // "A" resets businesstype to "0" and clears the id number and planned lend and return
        // dates; "B" clears the route, abroad phone, planned travel dates and destination.
        if ("A".equals(applyFormType)) {
            view.getModel().setValue("businesstype", "0");
            view.getModel().setValue("idno", null);
            view.getModel().setValue("planlenddate", null);
            view.getModel().setValue("planreturndate", null);
        } else if ("B".equals(applyFormType)) {
            view.getModel().setValue("roadcountry", null);
            view.getModel().setValue("abroadphone", null);
            view.getModel().setValue("planleavedate", null);
            view.getModel().setValue("planbackdate", null);
            view.getModel().setValue("gotocountry", null);
        }
        // These fields are reset for every apply type, with certrecmethod set back to "0" rather
        // than cleared.
        view.getModel().setValue("abrreasonprivate", null);
        view.getModel().setValue("concerttype", null);
        view.getModel().setValue("certrecmethod", "0");
        view.getModel().setValue("country", null);
        view.getModel().setValue("mailaddress", null);
        view.getModel().setValue("telephone", null);
        view.getModel().setValue("applyreason", null);
        view.getModel().setValue("recipient", null);
        // Every attachment currently shown in attachmentpanel is removed one by one.
        AttachmentPanel attachmentpanel = view.getControl("attachmentpanel");
        List<Map<String, Object>> attachmentData = attachmentpanel.getAttachmentData();
        for (Map<String, Object> attachmentDatum : attachmentData) {
            attachmentpanel.remove(attachmentDatum);
        }
    }

    /**
     * 移动端显示人员信息
     *
     * @param view 表单基类
     *
     */
    public static void showMobPersonInfoPage(IFormView view) {
        // 查询当前单据
        DynamicObject faBill = FA_APPLY_QUERY_SERVICE.getFaBillById((Long) view.getModel().getValue("id"));
        // A bill missing from storage stops the method with an error, and the person-info form is
        // not opened.
        if (faBill == null) {
            view.showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
                    "FAApplicationService_1", "sihc-soefam-business"));
            return;
        }
        MobileFormShowParameter showParameter = new  MobileFormShowParameter();
        // 人员信息表单标识
        showParameter.setFormId("soefam_personinfo_m");
        // Opens soefam_personinfo_m as a modal, passing the bill id so the page can load the
        // person from it.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("id", view.getModel().getValue("id"));

        // The custom open-style parameter position=center asks the mobile client to centre the
        // modal.
        Map<String, String> map = new HashMap<>(16);
        map.put("position", "center");
        showParameter.getOpenStyle().setCustParam(map);
        view.showForm(showParameter);
    }
}
