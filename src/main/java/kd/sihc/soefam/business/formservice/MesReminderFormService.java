/*
 * Builds show parameters for opening the message-reminder page, and clears the reminder fields on
 * the current view. Both builders pass the operation type and the selected ids as the custom
 * parameters "parameteroptype" and "id", and attach the caller's close callback. One opens the
 * fixed reminder form in a new main tab; the other opens a given page inside a container of the
 * parent view.
 */
package kd.sihc.soefam.business.formservice;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.FieldEdit;
import kd.sihc.soebs.business.formservice.MsgTemplateFormService;

/**
 * 消息提醒公共方法（出境申请）
 */
public class MesReminderFormService {

    /** 提醒类型标识与对应编号的映射 */
    public static Map<String, Long> STATUS_NUMBER_MAPPING = Maps.newHashMapWithExpectedSize(5);

    static {
        STATUS_NUMBER_MAPPING.put("instoreremin", 2010L);
        STATUS_NUMBER_MAPPING.put("recremain", 2020L);
        STATUS_NUMBER_MAPPING.put("returnremain", 2030L);
        STATUS_NUMBER_MAPPING.put("repremain", 2040L);
        STATUS_NUMBER_MAPPING.put("outremain", 2050L);
    }

    /**
     * 调用消息提醒页面
     *
     * @param closeCallBack 关闭回传参数
     * @param opType        操作类型
     * @param selectIds     选定参数
     *
     * @return FormShowParameter
     */
    public FormShowParameter getMesRemFormShowPara(final CloseCallBack closeCallBack, final String opType, final List<Long> selectIds) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soefam_mesreminder");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("parameteroptype", opType);
        showParameter.setCustomParam("id", selectIds);
        return showParameter;
    }

    /**
     * 调用消息提醒页面
     *
     * @param pageNum       待转跳页面
     * @param targetKey     父页面容器
     * @param closeCallBack 关闭回调
     * @param opType        操作类型
     * @param selectIds     选定参数
     * @return FormShowParameter
     */
    public FormShowParameter getFormShowParameter(IFormView view, String opType, String pageNum, String targetKey, final CloseCallBack closeCallBack, final List<Long> selectIds) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(pageNum);
        // The page id joins the parent page id with the current user id, so the same parent page
        // and user always produce the same child page id.
        showParameter.setPageId(view.getPageId() + RequestContext.get().getCurrUserId());
        showParameter.setCloseCallBack(closeCallBack);
        // InContainer together with targetKey embeds the page in the named container of the parent
        // view instead of opening a tab.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCustomParam("id", selectIds);
        showParameter.setCustomParam("parameteroptype", opType);
        return showParameter;
    }

    /**
     * 清除消息通知中赋值数据
     *
     * @param view 当前界面
     */
    public void cleanMessageInfo(IFormView view) {
        view.getModel().setValue("email", Boolean.FALSE);
        view.getModel().setValue("sms", Boolean.FALSE);
        view.getModel().setValue("sys", Boolean.FALSE);
        view.getModel().setValue("emailtheme", null);
        // The casts assume these controls are a rich-text editor and a field editor; the email
        // body is cleared through the control rather than through the model.
        RichTextEditor emailRichText = (RichTextEditor) view.getControl("emailtemplate");
        emailRichText.setText(null);
        view.getModel().setValue("smstemplate", null);
        view.getModel().setValue("systemplate", null);

        // Template variable label data is cleared as well, so no leftover variables remain after
        // the channels and templates are reset.
        MsgTemplateFormService.clearMsgTempVariablesLabelData(view);

        FieldEdit control = (FieldEdit) view.getControl("emailtheme");
        // With the email channel unticked, the email subject is no longer required, so a save
        // without a subject is not rejected.
        control.setMustInput(false);

    }
}
