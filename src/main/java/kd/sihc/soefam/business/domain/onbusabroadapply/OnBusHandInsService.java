/*
 * Builds read-only previews of the certificate lent-out and return registrations for one business
 * abroad application, opened inside containers of a host form. showOnBusInsSightForm looks up both
 * registration kinds by the application id "faid". For each kind that has records, it adds a flex
 * panel and opens "soefam_onbusinsight" in it with showType "0" (lent out) or "1" (return).
 * showOnBusInsCarForm opens one "soefam_onbusinscar" card per certificate type of the application.
 * initCardContent, run inside each card, reads the card's custom parameters back and fills one
 * entry row per applicant who has a matching registration. The helpers are static and shared by
 * all callers, and the date formatter is held per thread.
 */
package kd.sihc.soefam.business.domain.onbusabroadapply;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.AnimationType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertlentoutregHelper;
import kd.sihc.soefam.business.domain.certificate.helper.CertreturnregHelper;
import kd.sihc.soefam.business.domain.filingspersonmg.helper.FilPersonMgHelper;
import kd.sihc.soefam.business.queryservice.ConCertTypeQueryService;
import kd.sihc.soefam.common.enums.CertManageStatusEnum;

public class OnBusHandInsService {

    /**
     * Shared helper for certificate lent-out registrations; its query and loadDynamicObjectArray
     * are filtered by the application id "faid".
     */
    private static final CertlentoutregHelper CERT_LENT_OUT_REG_HELPER = CertlentoutregHelper.init();

    /**
     * Shared helper for certificate return registrations, used the same way as the lent-out
     * helper.
     */
    private static final CertreturnregHelper CERT_RETURN_REG_HELPER = CertreturnregHelper.init();

    /**
     * Shared helper for filing person records; it resolves a record id to its person id and a
     * person id to the person's name.
     */
    private static final FilPersonMgHelper FIL_PERSON_MG_HELPER = FilPersonMgHelper.init();

    /**
     * Loads the application bill ("soefam_onbusabroad") by primary key to read its certificate
     * types and its applicant rows.
     */
    private static final HRBaseServiceHelper ON_BUS_ABROAD_HELPER = new HRBaseServiceHelper("soefam_onbusabroad");

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance; the pattern
     * gives minute precision for the "{0}" placeholder in the remarks.
     */
    private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm"));

    private static final Log LOG = LogFactory.getLog(OnBusHandInsService.class);

    /**
     * Used as a set of certificate manage-status keys, each mapped to itself. A lent-out
     * registration still in state "0" is shown only when its certificate's manage status is one of
     * these keys.
     */
    private static Map<String, String> certLentOutStatusMap = Maps.newHashMapWithExpectedSize(4);

    static {
        // Filled once at class load with the two statuses, to lend out and to return, before any
        // instance method can read the map.
        certLentOutStatusMap.put(CertManageStatusEnum.STATUS_TOLENTOUT.getKey(), CertManageStatusEnum.STATUS_TOLENTOUT.getKey());
        certLentOutStatusMap.put(CertManageStatusEnum.STATUS_TORETURN.getKey(), CertManageStatusEnum.STATUS_TORETURN.getKey());

    }
    /**
     * 查询证照领取登记记录
     * @param applyId 因公因私出国（境）证件申请单Id
     * @param props 查询字段
     * @param qFilter 过滤条件
     * @return 证照领取登记记录
     */
    public DynamicObject[] queryLentOutReg(Object applyId, String props, QFilter qFilter) {
        // The application id condition is combined with the caller's filter; with no filter, this
        // condition alone limits the query.
        if (qFilter != null) {
            qFilter.and("faid", "=", applyId);
        } else {
            qFilter = new QFilter("faid", "=", applyId);
        }
        // A null or empty field list falls back to "id", which is all showOnBusInsSightForm needs:
        // a length check and the first record's id.
        if (StringUtils.isEmpty(props)) {
            props = "id";
        }
        return CERT_LENT_OUT_REG_HELPER.query(props, qFilter.toArray());
    }

    /**
     * 查询证照归还登记记录
     * @param applyId 因公因私出国（境）证件申请单Id
     * @param props 查询字段
     * @param qFilter 过滤条件
     * @return 证照归还登记记录
     */
    public DynamicObject[] queryReturnReg(Object applyId, String props, QFilter qFilter) {
        // Same filter merge as queryLentOutReg, but against the return registrations.
        if (qFilter != null) {
            qFilter.and("faid", "=", applyId);
        } else {
            qFilter = new QFilter("faid", "=", applyId);
        }
        // Null or empty props load only the id field.
        if (StringUtils.isEmpty(props)) {
            props = "id";
        }
        return CERT_RETURN_REG_HELPER.query(props, qFilter.toArray());
    }
    /**
     * 右侧容器加载证照预览
     * @param pkId 申请单Id
     * @param formView formView
     */
    public void showOnBusInsSightForm(Object pkId, IFormView formView) {
        //查询申请人相关证照领取登记记录
        DynamicObject[] lentOutRegs = this.queryLentOutReg(pkId, null, null);
        //查询申请人相关证照归还登记记录
        DynamicObject[] returnRegs = this.queryReturnReg(pkId, null, null);
        //自定义容器
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        // Only the first record's id is used, and only to make the panel key unique. Any non-zero
        // count of lent-out records gives exactly one preview with showType "0".
        if (lentOutRegs.length > 0) {
            this.buildContainer("flex_onbusinsight", formView, lentOutRegs[0].getString("id"), flexPanelAp);
            HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(4);
            paramMap.put("showType", "0");
            paramMap.put("faid", pkId);
            this.showOnBusHandInsForm("soefam_onbusinsight", formView, flexPanelAp, paramMap);
        }
        // The same FlexPanelAp is reused. buildContainer sets a new key before adding a second
        // control, and each showForm targets the key set just before it, so both previews get
        // their own container.
        if (returnRegs.length > 0) {
            this.buildContainer("flex_onbusinsight", formView, returnRegs[0].getString("id"), flexPanelAp);
            HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(4);
            paramMap.put("showType", "1");
            paramMap.put("faid", pkId);
            this.showOnBusHandInsForm("soefam_onbusinsight", formView, flexPanelAp, paramMap);
        }
    }
    /**
     *  弹出单据视图
     * @param formId 表单Id
     * @param formView formView
     * @param flexPanelAp 目标容器
     * @param paramMap 自定义参数
     */
    public void showOnBusHandInsForm(String formId, IFormView formView, FlexPanelAp flexPanelAp, Map<String, Object> paramMap) {
        // The target container must already exist, so buildContainer has to run first with the
        // same FlexPanelAp. The form opens in VIEW status with no animation, and paramMap reaches
        // the child form as its custom parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setTargetKey(flexPanelAp.getKey());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParams(paramMap);
        showParameter.setAnimationType(AnimationType.none);
        formView.showForm(showParameter);
    }

    /**
     * 构建缓存弹出的容器
     * @param controlKey 父容器标识
     * @param formView formView
     * @param idStr 拼接到容器标识后的id
     * @param flexPanelAp 待构建的容器
     */
    public void buildContainer(String controlKey, IFormView formView, String idStr, FlexPanelAp flexPanelAp) {
        // The panel key is the parent container key with idStr appended, for example
        // "flex_onbusinsight" plus "123" gives "flex_onbusinsight123". This keeps sibling panels
        // from colliding.
        Container container = formView.getControl(controlKey);
        flexPanelAp.setKey(container.getKey().concat(idStr));
        // Grow 0 stops the new panel from stretching to fill the parent container.
        flexPanelAp.setGrow(0);
        container.addControls(Collections.singletonList(flexPanelAp.createControl()));
    }

    /**
     * 加载涉及对象来源的单据视图
     * @param showType 区分是证照领取登记还是证照归还登记
     * @param pkId 因公因私境外就业申请单Id
     * @param view formView
     */
    public void showOnBusInsCarForm(Object showType, Object pkId, IFormView view) {

        // showType is written to "lab_datatype" so the form knows whether it shows lent-out ("0")
        // or return ("1") data. The "certdown" control is then hidden.
        Assert.notNull(showType);
        view.getModel().setValue("lab_datatype", showType);
        view.setVisible(Boolean.FALSE, "certdown");

        // "concerttype" is a multi-value base data collection. The id of each element's
        // "fbasedataid" is a certificate type id.
        DynamicObject onBusAbroadObj = ON_BUS_ABROAD_HELPER.loadSingle(pkId);
        DynamicObjectCollection conCertTypeColl = onBusAbroadObj.getDynamicObjectCollection("concerttype");
        List<Long> conCertTypeIds = conCertTypeColl.stream().map(conCertType -> conCertType.getLong("fbasedataid.id")).collect(Collectors.toList());
        // The query service returns the types already ordered, so the cards are added in that
        // order.
        DynamicObject[] sortedConCertTypes = ConCertTypeQueryService.getSortedConCertTypesByIds(conCertTypeIds);

        // One panel descriptor is shared by all types; the private overload gives it a new key for
        // each type before opening the card.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        for (DynamicObject sortedConCertType : sortedConCertTypes) {
            this.showOnBusHandInsForm(showType, pkId, view, flexPanelAp, sortedConCertType);
        }
    }
    /**
     * 弹出证件详细信息
     * @param showType 区分是证照领取登记还是证照归还登记
     * @param pkId 因公因私境外就业申请单Id
     * @param view formView
     * @param flexPanelAp 目标容器
     * @param dynamicObject 证件对象
     */
    private void showOnBusHandInsForm(Object showType, Object pkId, IFormView view, FlexPanelAp flexPanelAp, DynamicObject dynamicObject) {
        // The panel key is suffixed with the certificate type id, so each type gets its own
        // container under "flex_certinfo". The four parameters put here are the ones
        // initCardContent reads back: faid, certTypeId, name and showType.
        Object certTypeName = dynamicObject.getString("name");
        long certTypeId = dynamicObject.getLong("id");
        this.buildContainer("flex_certinfo", view, dynamicObject.getString("id"), flexPanelAp);
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(4);
        paramMap.put("faid", pkId);
        paramMap.put("certTypeId", certTypeId);
        paramMap.put("name", certTypeName);
        paramMap.put("showType", showType);
        this.showOnBusHandInsForm("soefam_onbusinscar", view, flexPanelAp, paramMap);
    }

    /**
     * 加载领取、归还证件登记记录，其他证件不显示
     * @param view formView
     */
    public void initCardContent(IFormView view) {
        //自定义参数
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // These values come from the parameters that the private showOnBusHandInsForm overload
        // puts on each card.
        Object pkId = customParams.get("faid");
        Object showType = customParams.get("showType");
        // showType must be present, because it picks the lent-out or return branch below.
        Assert.notNull(showType);
        //证件名称获取display
        Label labCarName = view.getControl("lab_crename");
        //证件名称
        labCarName.setText(customParams.get("name").toString());

        //通过申请单id查询对象来源
        DynamicObject onBusAbroadObj = ON_BUS_ABROAD_HELPER.loadSingle(pkId);

        //拿到对象来源中的 份人档案记录id
        DynamicObjectCollection personCollection = onBusAbroadObj.getDynamicObjectCollection("vispersonentity");

        //份人档案记录id
        List<Long> filPerIdList = personCollection.stream().map(dynamicObject -> dynamicObject.getLong("visfilpermanage.id")).collect(Collectors.toList());

        //需要完成登记的记录数
        AtomicInteger handCount = new AtomicInteger(0);
        // allCount becomes the number of distinct persons that have a registration to show. Any
        // showType other than "0" or "1" leaves it at 0.
        int allCount = 0;
        switch (showType.toString()) {
            case "0":
                allCount = this.initLendOutCar(view, customParams, pkId, personCollection, handCount);
                break;
            case "1":
                allCount = this.initReturnCar(view, customParams, pkId, personCollection, handCount);
                break;
            default:
                break;
        }
        // A card with nothing to show closes itself, so certificate types without registrations
        // leave no empty card behind.
        if (allCount == 0) {
            view.close();
            return;
        }
        //当有任一证件领取或归还记录时展示登记依赖面板
        if (view.getParentView() != null) {
            // The card runs inside a parent view. The parent's "panel_content" is made visible,
            // and sendFormAction pushes that change to the parent's client.
            view.getParentView().setVisible(Boolean.TRUE, "panel_content");
            view.sendFormAction(view.getParentView());
        }
        //需要完成登记的记录数大于0
        if (handCount.get() > 0) {
            // handCount counts rows still in state "0". For example, three rows with two pending
            // show "2" and hide "lab_complete"; with no pending rows, the count and its
            // description are hidden instead.
            Label labSeveral = view.getControl("lab_several");
            labSeveral.setText(handCount.get() + "");
            view.setVisible(Boolean.FALSE, "lab_complete");
        } else {
            view.setVisible(Boolean.FALSE, "lab_several", "lab_desc");
        }
    }

    /**
     * 加载证照归还登记记录
     * @param view formView
     * @param customParams 自定义参数
     * @param pkId 单据pkId
     * @param personCollection 对象来源集合
     * @param handCount  需要完成登记的记录数
     * @return 归还登记记录数
     */
    private int initReturnCar(IFormView view, Map<String, Object> customParams, Object pkId, DynamicObjectCollection personCollection, AtomicInteger handCount) {
        // Restricts the return registrations to this application and to the certificate type of
        // this card.
        QFilter qFilter = new QFilter("faid", "=", pkId);
        qFilter.and(new QFilter("certificate.concerttype", "=", customParams.get("certTypeId")));
        //归还登记记录
        DynamicObject[] certReturnRegs = CERT_RETURN_REG_HELPER.loadDynamicObjectArray(qFilter.toArray());
        Map<Long, DynamicObject> certReturnRegMap = new HashMap<>(certReturnRegs.length);
        List<Long> personIdList = new ArrayList<>(certReturnRegs.length);
        // Each registration's certificate points to a filing person record; those record ids are
        // gathered to resolve them to person ids.
        for (DynamicObject certReturnReg : certReturnRegs) {
            personIdList.add(certReturnReg.getLong("certificate.filperson.id"));
        }
        // idMap maps a filing person record id to the person id in that record.
        Map<Long, Long> idMap = new HashMap<>(personIdList.size());
        //获取证件份人档案
        DynamicObject[] dynamicObjects = FIL_PERSON_MG_HELPER.loadDynamicObjectArray(new QFilter("id", "in", personIdList).toArray());
        //id与 人员信息
        for (DynamicObject dynamicObject : dynamicObjects) {
            idMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("person.id"));
        }
        // Logs the number of registrations and the resolved id mapping.
        LOG.info("OnBusHandInsService.initLendOutCar certReturnRegs : {} idMap : {}", certReturnRegs.length, idMap);
        // Only states "0" (pending return) and "1" (returned) are kept. The map is keyed by person
        // id, so if one person has several registrations, the last one in array order wins.
        for (DynamicObject certReturnReg : certReturnRegs) {
            String registerState = certReturnReg.getString("registerstate");
            //待归还，已归还
            if ("0".equals(registerState) || "1".equals(registerState)) {
                //     证件归还登记中人员     对应到对象来源的 person 上面
                certReturnRegMap.put(idMap.get(certReturnReg.getLong("certificate.filperson.id")), certReturnReg);
                // The resolved person ids are added to the list used below for the name lookup by
                // person.
                personIdList.add(idMap.get(certReturnReg.getLong("certificate.filperson.id")));
            }
        }
        //人员名称对应的map
        Map<Long, String> personMap = Maps.newHashMapWithExpectedSize(personIdList.size());
        if (personIdList.size() > 0) {
            // 证件份人档案获取的人员信息
            DynamicObject[] dynamicObjectList = FIL_PERSON_MG_HELPER.loadDynamicObjectArray(new QFilter("person", "in", personIdList).toArray());
            // The merge function keeps the first name when several filing records belong to the
            // same person.
            personMap = Arrays.stream(dynamicObjectList).collect(Collectors.toMap(obj -> obj.getLong("person.id"), obj -> obj.getString("person.name"),(v1, v2)->v1));
        }
        // 0 tells initCardContent to close the card.
        if (certReturnRegMap.size()==0){
            return 0;
        }
        this.initNewReturnCar(view, personCollection, handCount, certReturnRegMap, personMap);
        return certReturnRegMap.size();
    }

    /**
     * Walks the application's applicant rows in their own order, so the entry rows follow that
     * order. Applicants without a kept registration get no row.
     */
    private void initNewReturnCar(IFormView view, DynamicObjectCollection personCollection, AtomicInteger handCount, Map<Long, DynamicObject> certReturnRegMap, Map<Long, String> personMap) {
        int newEntryRow = 0;
        try {
            for (DynamicObject entity : personCollection) {
                Long visPersonId = entity.getLong("visperson.id");
                if (certReturnRegMap.containsKey(visPersonId)) {
                    //创建一行
                    newEntryRow = view.getModel().createNewEntryRow("entryentity");
                    this.initReturnCarEntityValue(view, handCount, certReturnRegMap, personMap, newEntryRow, visPersonId);
                }
            }
        } catch (Exception ex) {
            LOG.error("OnBusHandInsService.initNewReturnCar initCar error ", ex);
            // On any failure, the row whose index is held in newEntryRow is removed. That is the
            // most recently created row, or index 0 if no row was created yet.
            view.getModel().deleteEntryRow("entryentity", newEntryRow);
        }
    }

    /**
     * Sets the person name and a remark on the row. State "0" counts toward handCount; state "1"
     * puts the registration's modifytime into the message. Any other state leaves the remark
     * unset.
     */
    private void initReturnCarEntityValue(IFormView view, AtomicInteger handCount, Map<Long, DynamicObject> certReturnRegMap, Map<Long, String> personMap, int newEntryRow, Long visPersonId) {
        DynamicObject certReturnRegObj = certReturnRegMap.get(visPersonId);
        //获取份人档案里面的 的姓名
        view.getModel().setValue("text_certname", personMap.get(visPersonId), newEntryRow);
        String registerState = certReturnRegObj.getString("registerstate");
        Date opDate = certReturnRegObj.getDate("modifytime");
        String remark;
        // Only the pending-return state counts as a registration that still needs to be completed.
        if ("0".equals(registerState)) {
            //待归还
            remark = ResManager.loadKDString("证照待归还", "OnBusHandInsService_3", "sihc-soefam-business", new Object[0]);
            view.getModel().setValue("text_remark", remark, newEntryRow);
            handCount.getAndAdd(1);
        } else if ("1".equals(registerState)) {
            //已归还
            remark = ResManager.loadKDString("证照于 {0} 归还。", "OnBusHandInsService_4", "sihc-soefam-business", new Object[0]);
            String remarkFormat = MessageFormat.format(remark, SIMPLE_DATE_FORMAT.get().format(opDate));
            view.getModel().setValue("text_remark", remarkFormat, newEntryRow);
        }
    }


    /**
     * 加载证照领取登记记录
     * @param view formView
     * @param customParams 自定义参数
     * @param pkId 因公因私境外就业申请单Id
     * @param personCollection 对象来源集合
     * @param handCount 需要完成登记的记录数
     * @return  int
     */
    private int initLendOutCar(IFormView view, Map<String, Object> customParams, Object pkId, DynamicObjectCollection personCollection, AtomicInteger handCount) {
        // The application id is parsed to a long here, so pkId's text must be numeric.
        QFilter qFilter = new QFilter("faid", "=", Long.parseLong(pkId.toString()));
        qFilter.and(new QFilter("certificate.concerttype", "=", customParams.get("certTypeId")));
        //获取领取登记记录
        DynamicObject[] certLendOutRegs = CERT_LENT_OUT_REG_HELPER.loadDynamicObjectArray(qFilter.toArray());
        Map<Long, DynamicObject> certLendOutRegMap = new HashMap<>(certLendOutRegs.length);
        List<Long> personIdList = new ArrayList<>(certLendOutRegs.length);
        for (DynamicObject certLendOutReg : certLendOutRegs) {
            // Collects the filing person record id of each registration's certificate, to be
            // resolved to person ids below.
            personIdList.add(certLendOutReg.getLong("certificate.filperson.id"));
        }
        Map<Long, Long> idMap = new HashMap<>(personIdList.size());
        //获取证件份人档案
        DynamicObject[] personMgs = FIL_PERSON_MG_HELPER.loadDynamicObjectArray(new QFilter("id", "in", personIdList).toArray());
        //id与 人员信息
        for (DynamicObject personMg : personMgs) {
            // Fills idMap from filing record id to person id, the same way as the return path.
            idMap.put(personMg.getLong("id"), personMg.getLong("person.id"));
        }
        LOG.info("OnBusHandInsService.initLendOutCar certLendOutRegs : {} idMap : {}", certLendOutRegs.length, idMap);
        for (DynamicObject certLendOutReg : certLendOutRegs) {
            String registerState = certLendOutReg.getString("registerstate");
            // Every state other than "0" is kept. State "0" is kept only when the certificate's
            // manage status is a key in certLentOutStatusMap. For example, "0" with the
            // to-lend-out status is shown, "0" with any other status is skipped, and "2" is always
            // shown.
            if (!"0".equals(registerState) || certLentOutStatusMap.containsKey(certLendOutReg.getString("certificate.managestatus"))) {
                //证件领取登记中人员     对应到对象来源的 person 上面
                certLendOutRegMap.put(idMap.get(certLendOutReg.getLong("certificate.filperson.id")), certLendOutReg);
                personIdList.add(idMap.get(certLendOutReg.getLong("certificate.filperson.id")));
            }
        }
        //人员名称对应的map
        Map<Long, String> personMap = Maps.newHashMapWithExpectedSize(personIdList.size());
        if (personIdList.size() > 0) {
            // 证件份人档案获取的人员信息
            DynamicObject[] dynamicObjectList = FIL_PERSON_MG_HELPER.loadDynamicObjectArray(new QFilter("person", "in", personIdList).toArray());
            // Builds the person id to name map; duplicates keep the first name.
            personMap = Arrays.stream(dynamicObjectList).collect(Collectors.toMap(obj -> obj.getLong("person.id"), obj -> obj.getString("person.name"),(v1, v2)->v1));
        }
        // No kept registration means nothing to show, so 0 makes initCardContent close the card.
        if (certLendOutRegMap.size()==0){
            return 0;
        }
        this.initNewEntry(view, personCollection, handCount, certLendOutRegMap, personMap);
        return certLendOutRegMap.size();
    }

    /**
     * One row is created for each applicant whose person id has a kept lent-out registration, in
     * the applicant order of the application.
     */
    private void initNewEntry(IFormView view, DynamicObjectCollection personCollection, AtomicInteger handCount, Map<Long, DynamicObject> certLendOutRegMap, Map<Long, String> personMap) {
        LOG.info("OnBusHandInsService.initNewEntry  personMap : {}", personMap);
        int newEntryRow = 0;
        try {
            for (DynamicObject entity : personCollection) {
                Long visPersonId = entity.getLong("visperson.id");
                LOG.info("OnBusHandInsService.initNewEntry visPersonIndexId : {}", visPersonId);
                if (certLendOutRegMap.containsKey(visPersonId)) {
                    //创建一行
                    newEntryRow = view.getModel().createNewEntryRow("entryentity");
                    this.initEntityValue(view, handCount, certLendOutRegMap, personMap, newEntryRow, visPersonId);
                }
            }
        } catch (Exception ex) {
            LOG.error("OnBusHandInsService.initNewEntry initCar error ", ex);
            // Removes only the most recently created row, or index 0 if none was created.
            view.getModel().deleteEntryRow("entryentity", newEntryRow);
        }
    }
    /**
     * The remark depends on registerstate: "0" is still to be collected and adds 1 to handCount,
     * "1" was lent out at modifytime, and "2" had its lending ended at modifytime. Other states
     * set only the name.
     */
    private void initEntityValue(IFormView view, AtomicInteger handCount, Map<Long, DynamicObject> certLendOutRegMap, Map<Long, String> personMap, int newEntryRow, Long visPersonId) {
        DynamicObject certLentOutRegObj = certLendOutRegMap.get(visPersonId);
        //获取份人档案里面的 的姓名
        view.getModel().setValue("text_certname", personMap.get(visPersonId), newEntryRow);
        String registerState = certLentOutRegObj.getString("registerstate");
        Date opDate = certLentOutRegObj.getDate("modifytime");
        String remark;
        // Only this state increments handCount, so the pending count on the card reflects
        // registrations not yet collected.
        if ("0".equals(registerState)) {
            //待领取
            remark = ResManager.loadKDString("证照待领取", "OnBusHandInsService_0", "sihc-soefam-business", new Object[0]);
            view.getModel().setValue("text_remark", remark, newEntryRow);
            handCount.getAndAdd(1);
        } else if ("1".equals(registerState)) {
            //已借出
            remark = ResManager.loadKDString("证照于 {0} 借出。", "OnBusHandInsService_1", "sihc-soefam-business", new Object[0]);
            String remarkFormat = MessageFormat.format(remark, SIMPLE_DATE_FORMAT.get().format(opDate));
            view.getModel().setValue("text_remark", remarkFormat, newEntryRow);
        } else if ("2".equals(registerState)) {
            //已终止借出
            remark = ResManager.loadKDString("证照于 {0} 终止借出。", "OnBusHandInsService_5", "sihc-soefam-business", new Object[0]);
            String remarkFormat = MessageFormat.format(remark, SIMPLE_DATE_FORMAT.get().format(opDate));
            view.getModel().setValue("text_remark", remarkFormat, newEntryRow);
        }
    }
}
