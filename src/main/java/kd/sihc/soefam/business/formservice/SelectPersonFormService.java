/*
 * Fills a card entry of filing persons from a set of selected certificate ids, and lets a person
 * be removed from it. The selected ids are kept as a JSON list in the page cache under "filperid".
 * When the cache is empty they come from the "id" custom parameter instead. initFilPerInfo reads
 * the ids, writes them back to the cache, loads the certificates, groups them by filing person and
 * creates one card row per person. deleteFilPers deletes the selected row and removes all of that
 * person's certificate ids from the cached list, so it relies on the cache that initFilPerInfo has
 * written.
 */
package kd.sihc.soefam.business.formservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.enums.MesReminderFlagNameEnum;

import org.apache.commons.collections4.MapUtils;

/**
 * 选人界面表单服务类
 */
public class SelectPersonFormService {

    /**
     * Shared certificate query service, created once when the class loads.
     */
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);

    /**
     * 数据预初始化
     *
     * @param formView 表单界面
     */
    public void initFilPerInfo(IFormView formView) {
        List<Long> certIds = getSelectedCertIds(formView);
        // Writing the ids back to the cache means later reads, including the one in deleteFilPers,
        // use the cache and not the custom parameter.
        updateFilPerInfo(formView, SerializationUtils.toJsonString(certIds));
        DynamicObject[] certDynObj = CERTIFICATE_QUERY_SERVICE.queryOrderNumById("id,filperson,managestatus", certIds, null);
        // With no certificates, no rows are created and the view is not refreshed.
        if (certDynObj == null || certDynObj.length == 0) {
            return;
        }
        Map<Long, List<DynamicObject>> certMap = getPerInfoMap(certDynObj);
        if (MapUtils.isEmpty(certMap)) {
            return;
        }
        // showNumber starts as the number of distinct filing persons, so forms other than
        // "soefam_selectperson" show every person.
        int showNumber = certMap.size();
        // 只有一个人的情况
        if (showNumber == 1) {
            // With one person, the delete control on card row 0 is hidden. With more, it is shown.
            CardEntry cardEntry = (CardEntry) formView.getControl("entryentity");
            cardEntry.setChildVisible(false, 0, "deleteap");
        } else {
            CardEntry cardEntry = (CardEntry) formView.getControl("entryentity");
            cardEntry.setChildVisible(true, 0, "deleteap");
        }
        String entityId = formView.getEntityId();
        // 选人页面最多显示10个人的信息
        if ("soefam_selectperson".equals(entityId)) {
            showNumber = 10;
            updateSelectFilPerNumberLabel(formView, certDynObj, certMap.size());
            setViewBtnVisible(certMap.size(), formView);
        }
        setEntityValue(formView, certMap, showNumber);
        formView.updateView("entryentity");
    }

    /**
     * 设置查看备案人员按钮可见
     *
     * @param size     人员数量
     * @param formView 表单界面
     */
    private void setViewBtnVisible(int size, IFormView formView) {
        // 大于十个人的情况
        Boolean showViewBtnFlag = size > 10;
        formView.setVisible(showViewBtnFlag, "labelap");
    }

    /**
     * 设置表格行信息
     *
     * @param formView   表单界面
     * @param certMap    证书信息
     * @param showNumber 展示人数
     */
    private void setEntityValue(IFormView formView, Map<Long, List<DynamicObject>> certMap, int showNumber) {
        // The "parameteroptype" custom parameter selects the reminder enum. Its description
        // becomes the prefix of each row's certificate count.
        String opType = (String) formView.getFormShowParameter().getCustomParam("parameteroptype");
        AbstractFormDataModel model = (AbstractFormDataModel) formView.getModel();
        model.beginInit();
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("picturefield");
        tableValueSetter.addField("name");
        tableValueSetter.addField("id");
        tableValueSetter.addField("certnum");
        int num = 0;
        // certMap keeps query order, so the first showNumber persons get rows. num keeps counting
        // past the limit, but later entries add nothing.
        for (Map.Entry<Long, List<DynamicObject>> entry : certMap.entrySet()) {
            if (num < showNumber) {
                // Every certificate in the list has the same filing person, so the first one gives
                // the picture, the "name(number)" text and the person data.
                DynamicObject filPerson = entry.getValue().get(0).getDynamicObject("filperson");
                tableValueSetter.addRow(filPerson.get("person.headsculpture"), filPerson.get("person.name") + "(" + filPerson.get("person.number") + ")", entry.getKey(), MesReminderFlagNameEnum.valueByKey(opType).getDesc() + "：" + entry.getValue().size());
            }
            num++;
        }
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        model.endInit();
    }

    /**
     * 更新已选人员信息
     *
     * @param formView    表单界面
     * @param certDynObj  选中的证照
     * @param personCount 已选人数
     */
    private void updateSelectFilPerNumberLabel(IFormView formView, DynamicObject[] certDynObj, int personCount) {
        // The first placeholder is the number of persons and the second is the number of
        // certificates returned. Certificates without a filing person are still counted. For
        // example, 3 persons and 5 certificates fill the two placeholders with 3 and 5.
        String text = String.format(ResManager.loadKDString("已选（共%1$s人，%2$s份证照）", "SelectPersonFormService_0", "sihc-soefam-business"), personCount, certDynObj.length);
        Map<String, Object> props = new HashMap<>(1);
        props.put("text", new LocaleString(text));
        // The label is changed on the parent view's "selectperflex" control. sendFormAction pushes
        // that change to the parent. With no parent view, nothing is updated.
        if (formView.getParentView() != null) {
            formView.getParentView().updateControlMetadata("selectperflex", props);
            formView.sendFormAction(formView.getParentView());
        }
    }

    /**
     * 按备案人员对证书分组
     *
     * @param certDynObj 证书数据
     * @return 备案人员id与其证书的映射
     */
    public Map<Long, List<DynamicObject>> getPerInfoMap(DynamicObject[] certDynObj) {
        // Groups certificates by filing-person id in query order. For example, c1(A), c2(B), c3(A)
        // gives {A:[c1,c3], B:[c2]}. Certificates with no filing person are dropped.
        Map<Long, List<DynamicObject>> certMap = new LinkedHashMap<>(certDynObj.length);
        for (DynamicObject certDyn : certDynObj) {
            if (certDyn.get("filperson") != null) {
                Long filPerId = certDyn.getDynamicObject("filperson").getLong("id");
                if (certMap.get(filPerId) != null) {
                    certMap.get(filPerId).add(certDyn);
                } else {
                    List<DynamicObject> dynamicObjects = new ArrayList<>(1);
                    dynamicObjects.add(certDyn);
                    certMap.put(filPerId, dynamicObjects);
                }
            }
        }
        return certMap;
    }

    /**
     * 获取证书ID
     *
     * @param formView 表单界面
     * @return 证书Id
     */
    public List<Long> getSelectedCertIds(IFormView formView) {
        String certIdListStr = getSelectedCertIdListStr(formView);
        // An empty or missing id string gives an empty list instead of parsing.
        if (HRStringUtils.isEmpty(certIdListStr)) {
            return Collections.emptyList();
        }
        return SerializationUtils.fromJsonStringToList(certIdListStr, Long.class);
    }

    /**
     * 获取证书IDStr
     *
     * @param formView 表单界面
     * @return 证书Id
     */
    public String getSelectedCertIdListStr(IFormView formView) {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // The cached value takes priority. The "id" custom parameter is used only when the cache
        // has nothing.
        String certIdListStr = formView.getPageCache().get("filperid");
        if (certIdListStr == null || HRStringUtils.isEmpty(certIdListStr)) {
            certIdListStr = formShowParameter.getCustomParam("id").toString();
        }
        return certIdListStr;
    }


    /**
     * 删除人员
     *
     * @param formView 表单界面
     */
    public void deleteFilPers(IFormView formView) {
        // 删除人
        EntryGrid entryGrid = (EntryGrid) formView.getControl("entryentity");
        // Only the first selected row's filing-person id is read. It is read before
        // deleteEntryRows, while the row still sits at that index.
        int[] selectRows = entryGrid.getSelectRows();
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        Long removeFilPerId = dataEntitys[selectRows[0]].getLong("id");
        formView.getModel().deleteEntryRows("entryentity", selectRows);
        // 删除证书id
        DynamicObject[] certDynObj = CERTIFICATE_QUERY_SERVICE.queryAllByFilPerson(Collections.singletonList(removeFilPerId));
        List<Long> remCertIds = Arrays.stream(certDynObj).map(certDyn -> certDyn.getLong("id")).collect(Collectors.toList());
        List<Long> certIds = getSelectedCertIds(formView);
        certIds.removeAll(remCertIds);
        updateFilPerInfo(formView, SerializationUtils.toJsonString(certIds));
    }


    public void updateFilPerInfo(IFormView formView, String certIdListStr) {
        // The only place this service writes "filperid", which is the same key that
        // getSelectedCertIdListStr reads.
        formView.getPageCache().put("filperid", certIdListStr);
    }

}
