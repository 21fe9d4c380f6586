/*
 * Provides list and form support for the certificate entity. It reads records from several
 * register entities through a name-keyed helper map and fills list cells with dates or application
 * form types. It also opens the latest application bill, prefixes operation messages with a
 * certificate identifier, fixes list columns, opens modal child forms, toggles filing sections by
 * person type, and handles OCR and expiry status on property changes. The class extends
 * HRBaseServiceHelper bound to "soefam_certificate", so its inherited query works on certificates,
 * while other entities go through HELPER_MAP. Instances come only from init().
 */
package kd.sihc.soefam.business.domain.certificate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.domain.certificate.helper.CertlentoutregHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertreturnregHelper;
import kd.sihc.soefam.business.formservice.faapplication.FAApplicationService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * The constructor is private, so instances are created only through init(), always bound to the
 * certificate entity.
 */
public class CertificateMgDomainService extends HRBaseServiceHelper {
    private static final CertificateApplicationService CERTIFICATE_APPLICATION_SERVICE =
            ServiceFactory.getService(CertificateApplicationService.class);

    private static final CertificateInRegDomainService CERTIFICATEINREGDOMAINSERVICE =
            CertificateInRegDomainService.init();
    private static final CertificateQueryService CERTIFICATEQUERYSERVICE = new CertificateQueryService();
    private static final CertlentoutregHelper CERTLENTOUTREGHELPER = CertlentoutregHelper.init();
    private static final CertreturnregHelper CERTRETURNREGHELPER = CertreturnregHelper.init();
    /**
     * A plain helper for the outbound register entity, which has no dedicated helper class here.
     */
    private static final HRBaseServiceHelper CERT_OUT_REG_HELPER =
            new HRBaseServiceHelper("soefam_certoutreg");

    /**
     * Maps an entity name to the helper that queries it. It is filled once in the static block,
     * and queryValidData looks the helper up by pageKey.
     */
    private static final Map<String, HRBaseServiceHelper> HELPER_MAP = new HashMap<>(8);

    // 证件管理排序规则
    public static final String ORDER_FILTER =
            "filperson.cadrefile.rulesortnum asc,"
                    + "filperson.cadrefile.usersortnum asc,"
                    + "filperson.recpersontype.number asc,"
                    + "filperson.iregscopedate desc,"
                    + "filperson asc";
    private static final Log LOG = LogFactory.getLog(CertificateMgDomainService.class);

    static {
        // CertificateInRegDomainService can sit in this map only because it is itself an
        // HRBaseServiceHelper.
        HELPER_MAP.put("soefam_certinreg", CERTIFICATEINREGDOMAINSERVICE);
        HELPER_MAP.put("soefam_certlentoutreg", CERTLENTOUTREGHELPER);
        HELPER_MAP.put("soefam_certreturnreg", CERTRETURNREGHELPER);
        HELPER_MAP.put("soefam_certoutreg", CERT_OUT_REG_HELPER);
    }

    private CertificateMgDomainService(String entityName) {
        super(entityName);
    }

    static CertificateMgDomainService certificateMgService;

    /**
     * Each call builds a new instance and overwrites the static field. Callers get a fresh object,
     * not a cached one.
     */
    public static synchronized CertificateMgDomainService init() {
        certificateMgService = new CertificateMgDomainService("soefam_certificate");
        return certificateMgService;
    }

    /**
     * pageKey must be one of the four entity names registered in HELPER_MAP. The result maps the
     * long value of the mapKey field to the record, and when several records share a key the first
     * one returned is kept.
     */
    public Map<Object, DynamicObject> queryValidData(
            String pageKey, QFilter qFilter, String selectProperties, String mapKey) {
        DynamicObject[] recordObjList = HELPER_MAP.get(pageKey).query(selectProperties, qFilter.toArray());
        // 重复数据取第一条
        return Arrays.stream(recordObjList)
                .collect(
                        Collectors.toMap(
                                dynamicObject -> dynamicObject.getLong(mapKey), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * Without a filter, it queries only by id. With one, the id condition is added onto the given
     * filter, so the caller's filter object carries it afterwards.
     */
    public DynamicObject[] queryDynamicObjById(
            String selectProperties, List<Object> idList, QFilter qFilter) {
        if (qFilter != null) {
            qFilter.and(new QFilter("id", QCP.in, idList));
        } else {
            qFilter = new QFilter("id", QCP.in, idList);
        }

        // Uses the inherited query, so ids are looked up in "soefam_certificate".
        return query(selectProperties, qFilter.toArray());
    }

    /**
     * Sets the cell's display text to the outbound record's outdate in the given format. When the
     * record or its date is missing, the cell is left as it was. The three methods below follow
     * the same pattern for return, lend and storage dates.
     */
    public void setOutBoundDateData(
            PackageDataEvent pkd,
            Object pkValue,
            Map<Object, DynamicObject> outRecordMap,
            SimpleDateFormat simpleDateFormat) {
        DynamicObject outRecordObj = outRecordMap.get(pkValue);
        Optional.ofNullable(outRecordObj)
                .ifPresent(
                        dynamicObject -> {
                            if (outRecordObj.get("outdate") != null) {
                                pkd.setFormatValue(simpleDateFormat.format(outRecordObj.get("outdate")));
                            }
                        });
    }

    public void setReturnDataData(
            PackageDataEvent pkd,
            Object pkValue,
            Map<Object, DynamicObject> returnRecordMap,
            SimpleDateFormat simpleDateFormat) {
        DynamicObject returnRecordObj = returnRecordMap.get(pkValue);
        Optional.ofNullable(returnRecordObj)
                .ifPresent(
                        dynamicObject -> {
                            if (returnRecordObj.get("returndate") != null) {
                                pkd.setFormatValue(simpleDateFormat.format(returnRecordObj.get("returndate")));
                            }
                        });
    }

    public void setReceiveDateData(
            PackageDataEvent pkd,
            Object pkValue,
            Map<Object, DynamicObject> lendRecordMap,
            SimpleDateFormat simpleDateFormat) {
        DynamicObject lendRecordObj = lendRecordMap.get(pkValue);
        Optional.ofNullable(lendRecordObj)
                .ifPresent(
                        dynamicObject -> {
                            if (lendRecordObj.get("lenddate") != null) {
                                pkd.setFormatValue(simpleDateFormat.format(lendRecordObj.get("lenddate")));
                            }
                        });
    }

    public void setWareHousingDateData(
            PackageDataEvent pkd,
            Object pkValue,
            Map<Object, DynamicObject> inStoreRecordMap,
            SimpleDateFormat simpleDateFormat) {
        DynamicObject inStoreRecordObj = inStoreRecordMap.get(pkValue);
        Optional.ofNullable(inStoreRecordObj)
                .ifPresent(
                        dynamicObject -> {
                            if (inStoreRecordObj.get("storagedate") != null) {
                                pkd.setFormatValue(simpleDateFormat.format(inStoreRecordObj.get("storagedate")));
                            }
                        });
    }

    /**
     * 设置最新因私申请单表单类型，如果没有 则不显示
     *
     * @param pkd         pkd
     * @param pkValue     证件id
     * @param certAndApplyMap 证件、最新因私申请单 map
     * @param applyFormTypeMap 最新因私申请单 、因私申请单表单类型 map
     */
    public void setForeignApplicationData(
        PackageDataEvent pkd, Object pkValue, Map<Object, Long> certAndApplyMap,
        Map<Long, String> applyFormTypeMap) {
        // Nothing is set when the certificate has no latest application. When it has one but
        // applyFormTypeMap lacks that id, the format value is set to null.
        Long applyId = certAndApplyMap.get(pkValue);
        Optional.ofNullable(applyId)
            .ifPresent(
                id -> pkd.setFormatValue(applyFormTypeMap.get(id)));
    }

    /**
     * Works only when the form is a list view. It reads the certificate's recentfaid for the
     * selected row and returns quietly if the certificate is not found.
     */
    public void showForeignApplicationForm(IFormView formView) {
        IListView listView = (IListView) formView;
        ListSelectedRow listSelectedRow = listView.getCurrentSelectedRowInfo();
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        DynamicObject[] certificateObjList =
                queryDynamicObjById("recentfaid", Collections.singletonList(primaryKeyValue), null);
        if (certificateObjList == null || certificateObjList.length == 0) {
            return;
        }
        BillShowParameter billShowParameter =
                FAApplicationService.getBillShowParameter(certificateObjList[0].getLong("recentfaid"));
        billShowParameter.setStatus(OperationStatus.VIEW);
        // The page id joins the list's page id with recentfaid, so each application bill opened
        // from this list gets its own page id.
        billShowParameter.setPageId(formView.getPageId() + certificateObjList[0].getLong("recentfaid"));
        formView.showForm(billShowParameter);
    }

    /**
     * Every primary key must be a Long, or the cast fails.
     */
    public void updateOperationResult(OperationResult operationResult, Object[] primaryKeyValue) {
        List<Long> selectIdList = new ArrayList<>(primaryKeyValue.length);
        for (Object id : primaryKeyValue) {
            selectIdList.add((Long) id);
        }
        LOG.info(
                "CertificateMgDomainService.updateOperationResult operationResult : {} primaryKeyValue : {}",
                operationResult,
                primaryKeyValue.length);
        // Maps each certificate id to a prefix. The prefix is the certinfo number when one exists;
        // otherwise it is "person name-certificate type name".
        Map<Object, String> certNumberMap = Maps.newHashMapWithExpectedSize(8);
        DynamicObject[] certificateObjList =
                CERTIFICATEQUERYSERVICE.queryById("certinfo,filperson,concerttype", selectIdList);
        for (DynamicObject certificateObj : certificateObjList) {
            if (certificateObj.getDynamicObject("certinfo") != null
                    && StringUtils.isNotEmpty(certificateObj.getString("certinfo.certnumber"))) {
                certNumberMap.put(
                        certificateObj.getLong("id"), certificateObj.getString("certinfo.certnumber"));
            } else {
                String preMsg =
                        certificateObj.getString("filperson.person.name")
                                + "-"
                                + certificateObj.getString("concerttype.name");
                certNumberMap.put(certificateObj.getLong("id"), preMsg);
            }
        }
        Optional.ofNullable(operationResult.getAllErrorOrValidateInfo())
                .ifPresent(
                        errorValidate ->
                                errorValidate.forEach(
                                        operateInfo -> {
                                            Object pkValue = operateInfo.getPkValue();
                                            LOG.info(
                                                    "CertificateMgDomainService.updateOperationResult pkValue : {}", pkValue);
                                            // Messages whose pkValue has no prefix are left
                                            // unchanged. Example: certificate number E123 and
                                            // message "failed" become "E123: failed".
                                            String numberStr = certNumberMap.get(pkValue);
                                            if (numberStr != null) {
                                                operateInfo.setMessage(numberStr + ": " + operateInfo.getMessage());
                                            }
                                        }));
    }

    /**
     * Fixes the staff code, filing status, name and certificate type columns of the list.
     */
    public void lockListField(BeforeCreateListColumnsArgs args) {
        // 职工代码
        IListColumn personNumber = args.getListColumn("filperson.person.number");
        personNumber.setFixed(true);
        // 档案状态
        IListColumn filingStatus = args.getListColumn("filperson.filingstatus");
        filingStatus.setFixed(true);
        // 姓名
        IListColumn personName = args.getListColumn("filperson.person.name");
        personName.setFixed(true);
        // 证件类型
        IListColumn concertType = args.getListColumn("concerttype.name");
        concertType.setFixed(true);
    }

    /**
     * Opens pageKey as a modal form and passes the successful ids as the "idList" custom
     * parameter. On close, the plugin receives the "CALLBACK_REFRESH" action id.
     */
    public void buildParameter(
            FormShowParameter parameter,
            String pageKey,
            IListView listView,
            IFormPlugin formPlugin,
            List<Object> successPkIds) {
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("idList", successPkIds);
        parameter.setFormId(pageKey);
        parameter.setCloseCallBack(new CloseCallBack(formPlugin, "CALLBACK_REFRESH"));
        listView.showForm(parameter);
    }

    /**
     * 检查“档案信息”的人员档案库类型，如果“领导干部备案”显示干部备案相关字段，如果“特殊身份备案”则不显示。
     *
     * @param dynamicObject 证件
     */
    public void modifyRecPersonType(DynamicObject dynamicObject, IFormView view) {
        // Compares the localized person-type name with localized resource texts. A name matching
        // neither text leaves both sections' visibility unchanged.
        ILocaleString recPersonType = dynamicObject
                .getDynamicObject("filperson").getLocaleString("recpersontype.name");
        if (null != recPersonType) {
            if (recPersonType.getLocaleValue().equals(ResManager.loadKDString("特殊身份备案", "CertificateMgDomainService_0", "sihc-soefam-business"))) {
                // 1.特殊身份备案
                view.setVisible(Boolean.TRUE, "specialfiling");
                view.setVisible(Boolean.FALSE, "cadrefiling");
            } else if (recPersonType.getLocaleValue().equals(ResManager.loadKDString("领导干部备案", "CertificateMgDomainService_1", "sihc-soefam-business"))) {
                // 2.领导干部备案
                view.setVisible(Boolean.FALSE, "specialfiling");
                view.setVisible(Boolean.TRUE, "cadrefiling");
            }
        } else {
            // 3.默认为空
            view.setVisible(Boolean.FALSE, "specialfiling");
            view.setVisible(Boolean.FALSE, "cadrefiling");
        }
    }

    /**
     * OCR 识别
     *
     * @param args 证件属性变化事件对象
     * @param view 表单
     */
    public void OCRIdentify(PropertyChangedArgs args, IFormView view) {
        // Only the first change in the change set is read for the new image path.
        String name = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        Object imgPath = changeData.getNewValue();
        // OCR runs only when faceimage changed, has a value, and the page cache does not hold
        // "noChange" = "true". That flag lets code suppress recognition for programmatic changes.
        if (StringUtils.equals("faceimage", name) && null != view.getModel().getValue("faceimage")
                && !"true".equals(view.getPageCache().get("noChange"))) {
            // 当cvp识别证照拆包点资源查询到license时，调用cvp进行证照内容识别
            Boolean result =
                    (Boolean)
                            DispatchServiceHelper.invokeBizService(
                                    "ai", "cvp", "OcrService", "checkCVPLicense");
            // Recognition runs only when the service reports a license.
            if (result) {
                // 识别期间显示加载提示
                view.showLoading(
                        new LocaleString(
                                ResManager.loadKDString(
                                        "证照内容识别中，请稍候。",
                                        "CertificateSerPlugin_2",
                                        "sihc-soefam-formplugin",
                                        new Object[0])));
                try {
                    JSONObject jsonObject =
                            CERTIFICATE_APPLICATION_SERVICE.getCertificateInfoByOCR(
                                    "soefam_certificate", String.valueOf(imgPath));
                    if (jsonObject == null) {
                        view.showErrorNotification(
                                ResManager.loadKDString(
                                        "未识别到卡证信息，请确认文件中包含对应卡证。",
                                        "CertificateSerPlugin_3",
                                        "sihc-soefam-formplugin",
                                        new Object[0]));
                    } else {
                        // term must hold two "-"-separated parts in yyyy.MM.dd form to fill the
                        // issue and validity dates. Any other split leaves those two fields
                        // untouched, while the number, issuing org and place are still set.
                        String term = jsonObject.getString("term");
                        String[] split = term.split("-");
                        view.getModel().setValue("certnumberreg", jsonObject.getString("number"));
                        if (2 == split.length) {
                            view.getModel().setValue("signdatereg", HRDateTimeUtils.parseDate(split[0], "yyyy.MM.dd"));
                            view.getModel().setValue("pervaldatereg", HRDateTimeUtils.parseDate(split[1], "yyyy.MM.dd"));
                        }
                        view.getModel().setValue("signorgreg", jsonObject.getString("signorg"));
                        view.getModel().setValue("signplacereg", jsonObject.getString("signplace"));
                    }
                } catch (Exception exception) {
                    view.showErrorNotification(
                            ResManager.loadKDString(
                                    "未识别到卡证信息，请确认文件中包含对应卡证。",
                                    "CertificateSerPlugin_3",
                                    "sihc-soefam-formplugin",
                                    new Object[0]));
                    // Any failure, including a missing term, shows the same "not recognized"
                    // message. The finally block always removes the loading indicator.
                    LOG.error("CertificateMgDomainService.OCRIdentify error ", exception);
                } finally {
                    view.hideLoading();
                }
            }
        } else if (StringUtils.equals("pervaldatereg", name)) {
            Object perValDate = view.getModel().getDataEntity().get("pervaldatereg");
            if (!ObjectUtils.isEmpty(perValDate)) {
                // Both dates are formatted as yyyy-MM-dd, so string comparison matches calendar
                // order. A result of 1 or more means today is after the validity date, giving
                // effectivestatus "0". The same day or later gives "1".
                String currentDate = HRDateTimeUtils.format(new Date(), "yyyy-MM-dd");
                String perVal =
                        HRDateTimeUtils.format(
                                view.getModel().getDataEntity().getDate("pervaldatereg"), "yyyy-MM-dd");
                if (currentDate.compareTo(perVal) >= 1) {
                    view.getModel().setValue("effectivestatus", "0");
                } else {
                    view.getModel().setValue("effectivestatus", "1");
                }
            } else {
                // An empty validity date clears the effective status.
                view.getModel().setValue("effectivestatus", "");
            }
        }
    }
}
