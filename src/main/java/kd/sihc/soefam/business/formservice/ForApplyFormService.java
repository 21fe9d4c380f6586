/*
 * Shared helpers for the outbound-travel application forms, called from form plugins. The
 * show-parameter builders register the calling plugin for the "childViewClose" close callback and
 * flag requestBeforeClose, so the parent is notified when a child page or the feedback pop-up
 * closes. The visibility helpers read field values from the view's model and show or hide flex
 * panels and card-entry rows. dealIdNo and dealVisaEntity write into the model: the first fills
 * the ID number from the person's credential records, and the second rebuilds the visa processing
 * entry while keeping rows the user had ticked.
 */
package kd.sihc.soefam.business.formservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soebs.business.cadre.file.HspmIdentityServiceImpl;
import kd.sihc.soefam.business.application.external.PrintTemplateExternalService;
import kd.sihc.soefam.business.application.service.faapply.FaapplyApplicationService;
import kd.sihc.soefam.business.queryservice.ConCertTypeQueryService;
import kd.sihc.soefam.common.constants.faapply.FaApplyConstants;

/**
 * 申请单据公用方法（出境申请）
 */
public class ForApplyFormService implements FaApplyConstants {

    /**
     * 权限判断
     *
     * @param pageNum   页面编码
     * @param pageName  页面名称
     */
    public void queryPermission(PreOpenFormEventArgs args, String pageNum, String pageName) {
        // Checks the current user against the "hssc" app, the given page code and a fixed
        // permission item; the outcome decides whether the page may open at all.
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "hssc", pageNum, "47150e89000000ac");
        if (!hasPerm) {
            // The page name is put into the %s slot, so the user sees which page lacks query
            // permission.
            String message = ResManager.loadKDString("无“%s”的“查询”权限，请联系管理员。", "ForApplyFormService_8",
                    "sihc-soefam-business", new Object[]{pageName});
            // Setting both the message and the cancel flag on the pre-open event stops the form
            // from opening and shows the text instead.
            args.setCancelMessage(message);
            args.setCancel(true);
        }
    }

    /**
     * 跳转子页面
     *
     * @param pageNumber   页面编码
     * @param pkId         待跳转ID
     * @param showType     窗口类型
     * @param iFormPlugin  当前插件
     *
     * @return 显示参数
     */
    public MobileBillShowParameter getMobileShowParameter(String pageNumber, Long pkId, ShowType showType, AbstractFormPlugin iFormPlugin) {
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(pageNumber);
        // A null pkId leaves the primary key unset, so the bill opens without loading an existing
        // record.
        if (pkId != null) {
            showParameter.setPkId(pkId);
        }
        showParameter.getOpenStyle().setShowType(showType);
        // The "childViewClose" action id is what the calling plugin receives in its close callback
        // when the child page closes.
        showParameter.setCloseCallBack(new CloseCallBack(iFormPlugin, "childViewClose"));
        /* 设置弹窗默认关闭前回调事件记录 */
        showParameter.setClientParam("requestBeforeClose", Boolean.TRUE);
        return showParameter;
    }

    /**
     * 跳转结果回复提醒
     *
     * @param pkId         待跳转ID
     * @param pageType     页面类型
     * @param pageNumber   待跳转页面编码
     * @param prompt       弹出提醒文字
     * @param child        当前插件
     * @return 目标对象
     */
    public MobileFormShowParameter getApplyFeedbackShowParam(Long pkId, String pageType, String pageNumber,
                                                             String prompt, AbstractFormPlugin child) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("soefam_applyfeedback");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("id", pkId);
        showParameter.setCustomParam("pageType", pageType);
        showParameter.setCustomParam("pageNumber", pageNumber);
        showParameter.setCustomParam("prompt", prompt);
        showParameter.setCloseCallBack(new CloseCallBack(child, "childViewClose"));
        /* 设置弹窗默认关闭前回调事件记录 */
        showParameter.setClientParam("requestBeforeClose", Boolean.TRUE);
        // The caption depends on which application form is calling, with self-service and admin
        // variants treated alike; any other entity keeps the form's default caption.
        String entityId = child.getView().getEntityId();
        if ("soefam_proutbapply_self".equals(entityId) || "soefam_proutbapply".equals(entityId)) {
            showParameter.setCaption(ResManager.loadKDString("因私出国（境）申请", "ForApplyFormService_6", "sihc-soefam-business", new Object[0]));
        } else if ("soefam_notgacapply_self".equals(entityId) || "soefam_notgacapply".equals(entityId)) {
            showParameter.setCaption(ResManager.loadKDString("不出国（境）申请", "ForApplyFormService_7", "sihc-soefam-business", new Object[0]));
        }
        return showParameter;
    }

    /**
     * 控制申请事由可见性
     *
     * @param view 当前界面
     */
    public void setBusFieldVisData(IFormView view) {
        String businesstype = (String) view.getModel().getValue("businesstype");
        // Only the value "0" shows the borrowing and reason panels and hides the ID-number panels;
        // any other value, including null, gives the reverse.
        if (businesstype != null && businesstype.equals("0")) {
            view.setVisible(Boolean.TRUE, "borrowflex", "abrreasonprflex", "applyreasonflex");
            view.setVisible(Boolean.FALSE, "idno", "idnoflex", "handleflex");
        } else {
            view.setVisible(Boolean.FALSE, "borrowflex", "abrreasonprflex", "applyreasonflex");
            view.setVisible(Boolean.TRUE, "idno", "idnoflex", "handleflex");
        }
        // The delivery-method panel is refreshed as well, so a change of business type never
        // leaves it out of step with certrecmethod.
        setCertMetVis(view);
    }

    /**
     * 设置递送方式可见
     *
     * @param view 当前界面
     */
    public void setCertMetVis(IFormView view) {
        String certmethod = (String) view.getModel().getValue("certrecmethod");
        // Only the value "1" shows the postal-delivery panel; null or any other value hides it.
        if (certmethod != null && certmethod.equals("1")) {
            view.setVisible(Boolean.TRUE, "posdelflex");
        } else {
            view.setVisible(Boolean.FALSE, "posdelflex");
        }
    }

    /**
     * 控制材料模板的可见性
     *
     * @param view 当前界面
     */
    public void setFaMaterialVis(IFormView view) {
        DynamicObjectCollection famaterialentity = view.getModel().getEntryEntity("famaterialentity");
        // flag stays true until some row's template is marked must-upload; rowInt collects those
        // row indexes in order.
        boolean flag = true;
        List<Integer> rowInt = new ArrayList<>(famaterialentity.size());
        for (int i = 0; i < famaterialentity.size(); i++) {
            String ismustupload = famaterialentity.get(i).getString("famaterialtpl.ismustupload");
            Control control = view.getControl("famaterialentity");
            if (control instanceof CardEntry) {
                CardEntry materialCardEntry = (CardEntry) control;
                // Rows whose template is not must-upload have their line, content and attachment
                // parts hidden, so only required materials stay visible.
                if (!"1".equals(ismustupload)) {
                    materialCardEntry.setChildVisible(false, i, "cardentrylineflex", "cardentrycontentflex", "famaterialatt");
                } else {
                    flag = false;
                    rowInt.add(i);
                }
            }
        }
        // If the entry is empty or no row is must-upload, the whole materials panel is hidden. If
        // the control is not a CardEntry, flag also stays true and the panel is hidden.
        if (0 == famaterialentity.size() || flag) {
            view.setVisible(Boolean.FALSE, "famaterialentityflex");
        }
        // Only the first visible row loses its separator line. Example: ismustupload values
        // "0","1","1" hide row 0 completely, give rowInt [1,2], and then hide just the line of row
        // 1.
        if (rowInt.size() > 0) {
            Control control = view.getControl("famaterialentity");
            if (control instanceof CardEntry) {
                CardEntry materialCardEntry = (CardEntry) control;
                materialCardEntry.setChildVisible(false, rowInt.get(0), "cardentrylineflex");
            }
        }
    }

    /**
     * 处理证件号码回填
     *
     * @param view 当前界面
     */
    public void dealIdNo(IFormView view) {
        DynamicObject personInfo = view.getModel().getDataEntity().getDynamicObject("person");
        if (personInfo != null) {
            String personId = personInfo.getString("id");
            // Contact info is looked up for this one person, and the "hrpi_percre" records are
            // then grouped by person id, which is why the id string is parsed to a Long for the
            // lookup.
            Map<String, Map<String, Object>> employeeInfo = PrintTemplateExternalService.getContactInfoMap(Collections.singletonList(personId));
            Map<Long, List<Map<String, Object>>> perContact = PrintTemplateExternalService.getTargetResult(employeeInfo, "hrpi_percre");
            List<Map<String, Object>> personBaseInfo = perContact.get(Long.parseLong(personId));
            if (personBaseInfo != null) {
                // The literal is the fallback: if the credential-type query returns a record, its
                // number replaces it.
                String certNumber = "1010_S";
                DynamicObject[] credTypes = FaapplyApplicationService.queryCredentialsType(certNumber);
                if (credTypes.length > 0)
                    certNumber = credTypes[0].getString("number");
                // The first credential record whose type number matches fills idno and the method
                // returns. If none match, or the person has no records, idno is left unchanged.
                for (Map<String, Object> map : personBaseInfo) {
                    if (certNumber.equals(map.get("credentialstype_number"))) {
                        view.getModel().setValue("idno", map.get("number"));
                        return;
                    }
                }
            }
        }
    }

    /**
     * 因公获取签证处理单据体信息
     *
     * @param view 页面视图
     */
    public void dealVisaEntity(IFormView view) {
        // When no certificate types are returned, the visa entry is left exactly as it is.
        DynamicObject[] certTypes = ConCertTypeQueryService.getEnaPriConCertTypes();
        if (certTypes.length > 0) {
            DynamicObjectCollection visaEntity = (DynamicObjectCollection) view.getModel().getValue("visaprocessentity");
            // 拿到已经打过勾的单据
            visaEntity = visaEntity.stream()
                    .filter(entry -> entry.get("ischecked").equals(true))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            // The ticked rows were copied out above before the entry is cleared, so their name and
            // matter can be matched again after the rebuild.
            view.getModel().deleteEntryData("visaprocessentity");
            // Exactly three rows are created per certificate type, so indexes 0 to 3n-1 match the
            // num counter below. Example: two types give six rows, with num running from 0 to 5.
            view.getModel().batchCreateNewEntryRow("visaprocessentity", certTypes.length * 3);
            int num = 0;
            for (DynamicObject certType : certTypes) {
                // Certificate types with credential type "1020_S" get the new / new-and-visa /
                // visa matters; every other type gets the new / new-and-endorsement / endorsement
                // matters.
                if ("1020_S".equals(certType.getDynamicObject("credentialstype").getString("orinumber"))) {
                    view.getModel().setValue("certname", certType.getString("name"), num);
                    view.getModel().setValue("certpromatter", ResManager.loadKDString("新办", "ForApplyFormService_1", "sihc-soefam-business", new Object[0]), num);
                    num++;
                    view.getModel().setValue("certname", certType.getString("name"), num);
                    view.getModel().setValue("certpromatter", ResManager.loadKDString("新办及签证", "ForApplyFormService_2", "sihc-soefam-business", new Object[0]), num);
                    num++;
                    view.getModel().setValue("certname", certType.getString("name"), num);
                    view.getModel().setValue("certpromatter", ResManager.loadKDString("签证", "ForApplyFormService_3", "sihc-soefam-business", new Object[0]), num);
                    num++;
                } else {
                    view.getModel().setValue("certname", certType.getString("name"), num);
                    view.getModel().setValue("certpromatter", ResManager.loadKDString("新办", "ForApplyFormService_1", "sihc-soefam-business", new Object[0]), num);
                    num++;
                    view.getModel().setValue("certname", certType.getString("name"), num);
                    view.getModel().setValue("certpromatter", ResManager.loadKDString("新办及签注", "ForApplyFormService_4", "sihc-soefam-business", new Object[0]), num);
                    num++;
                    view.getModel().setValue("certname", certType.getString("name"), num);
                    view.getModel().setValue("certpromatter", ResManager.loadKDString("签注", "ForApplyFormService_5", "sihc-soefam-business", new Object[0]), num);
                    num++;
                }
            }
            if (visaEntity.size() > 0) {
                DynamicObjectCollection newVisaEntity = (DynamicObjectCollection) view.getModel().getValue("visaprocessentity");
                for (int i = 0; i < newVisaEntity.size(); i++) {
                    String newCertName = (String) newVisaEntity.get(i).get("certname");
                    String newCertProMatter = (String) newVisaEntity.get(i).get("certpromatter");
                    for (DynamicObject checkedRow : visaEntity) {
                        String certName = (String) checkedRow.get("certname");
                        String certProMatter = (String) checkedRow.get("certpromatter");
                        // A new row is ticked again when both the certificate name and the matter
                        // text equal those of a previously ticked row. The matter is a localized
                        // string, so it is compared in the current language.
                        if (certName.equals(newCertName) && certProMatter.equals(newCertProMatter)) {
                            view.getModel().getEntryEntity("visaprocessentity").get(i).set("ischecked", true);
                        }
                    }
                }
            }

        }
    }

    /**
     * 校验证号号码
     *
     * @param view   视图
     * @param number 证件号码
     */
    public void validNumber(IFormView view, String number) {
        HspmIdentityServiceImpl hspmIdentityService = new HspmIdentityServiceImpl();
        // The number is checked with the "CN01" rule of the identity service.
        Boolean isValid = hspmIdentityService.validIdentityCardNo(null, "CN01", number);
        // Only an explicit false result shows the error; a null result shows nothing. Either way
        // the method only notifies and does not block the caller.
        if (isValid != null && !isValid) {
            view.showErrorNotification(ResManager.loadKDString("证件号码格式有误，请重新填写。", "ForApplyFormService_0", "sihc-soefam-business", new Object[0]));
        }
    }
}
