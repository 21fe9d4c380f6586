/*
 * Builds the form parameters and fills the entries for an application to go abroad on official
 * business. getEmployeeShowParam opens a multi-select employee list that leaves out persons
 * already in the "vispersonentity" entry, and buildOnBusLayout opens a read-only layout form
 * inside a container. setBillTitle puts the bill's group name in the caption. setAccPerFlexVis
 * shows panels, tabs and delete buttons according to which of the two person entries have rows.
 * setInSysPersonEntity joins three lookups into new "vispersonentity" rows: department employee
 * records, their position-organisation relations (made into maps by depEmpDynObjToMap) and
 * filing-person records.
 */
package kd.sihc.soefam.business.formservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sihc.soefam.business.application.service.filingsperson.FilPerScopeApplicationService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.faapply.FaApplyConstants;

/**
 * 因公出国表单服务类
 */
public class OnBusAbroadFormService implements FaApplyConstants {

    /**
     * Created once when the class loads and shared by every instance. It is used to look up the
     * bill by id and to load department employee records.
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);
    /**
     * Finds the filing-person records that belong to a list of person ids.
     */
    private static final FilPersonMgDomainService FILPERSONMG_DOMAIN_SERVICE = FilPersonMgDomainService.init();

    /**
     * 获取选人界面
     */
    public ListShowParameter getEmployeeShowParam(DynamicObject dataEntity, CloseCallBack closeCallBack) {
        // The list starts from the department-employee query and is then set to the query list F7
        // form with the employee query list as its bill. The selected rows come back through
        // closeCallBack.
        ListShowParameter para = ShowFormHelper.createShowListForm("hrpi_depempf7query", true);
        // 已选人员的工号，用于排除
        DynamicObjectCollection dynObjColl = dataEntity.getDynamicObjectCollection("vispersonentity");
        // Entry rows with an empty visperson are left out, so no null reaches the "not in" list.
        List<String> perNums = dynObjColl.stream().filter(dyn -> dyn.getDynamicObject("visperson") != null).map(dyn -> dyn.getDynamicObject("visperson").getString("number")).collect(Collectors.toList());
        para.setFormId("hrcs_querylistf7");
        para.setBillFormId("hrpi_depempf7querylist");
        para.setCloseCallBack(closeCallBack);
        para.setMultiSelect(true);
        para.setShowApproved(true);
        para.setShowUsed(true);
        para.setHasRight(true);
        para.setCustomParam("listmodel", "list");
        para.setCustomParam("nameKey", "person.name");
        para.setCustomParam("numberKey", "person.number");
        // Lists only relations that are primary, have post type id 1010 and have business status
        // "1". The conditions are joined with and.
        QFilter filter = new QFilter("hrpi_empposorgrel.isprimary", "=", "1");
        filter.and(new QFilter("hrpi_empposorgrel.postype.id", "=", Long.valueOf(1010L)));
        filter.and(new QFilter("hrpi_empposorgrel.businessstatus", "=", "1"));
        // The exclusion is added only when the entry has persons, so a first selection sees every
        // matching employee.
        if (perNums.size() != 0) {
            filter.and(new QFilter("hrpi_person.number", "not in", perNums));
        }
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        para.setListFilterParameter(listFilterParameter);
        return para;
    }

    /**
     * 构建布局界面配置
     *
     * @param tarKey    目标key
     * @param primaryId 主键id
     */
    public FormShowParameter buildOnBusLayout(String tarKey, Long primaryId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("soefam_onbusinslayout");
        showParameter.getOpenStyle().setTargetKey(tarKey);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The record id travels as a custom parameter so the layout form knows what to load. VIEW
        // status keeps it read-only.
        showParameter.setCustomParam("id", primaryId);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }

    /**
     * 设置单据表单标题
     *
     * @param formShowParameter 表单参数
     * @param pkId              单据id
     */
    public void setBillTitle(BillShowParameter formShowParameter, Long pkId) {
        // If no bill is found for pkId, the caption is left unchanged.
        DynamicObject onBusAbrApplyBill = FA_APPLY_QUERY_SERVICE.getFaBillById(pkId);
        if (onBusAbrApplyBill != null) {
            String groupName = onBusAbrApplyBill.getString("groupname");
            // The group name fills the %s in the localized caption template.
            formShowParameter.setCaption(ResManager.loadKDString("因公出国（境）申请-%s", "OnBusAbroadFormService_0", "sihc-soefam-business", groupName));
        }
    }

    /**
     * 根据系统内外人员分录设置人员面板、页签及删除按钮的可见性
     *
     * @param view 界面
     */
    public void setAccPerFlexVis(IFormView view) {
        // Visibility depends on whether the in-system entry ("vispersonentity") and the outside
        // entry ("outentryentity") have rows. If both are empty, only the "notpersonflex"
        // placeholder is shown. Otherwise "personflex" is shown with a tab for each entry that has
        // rows.
        Tab tab = view.getControl("tabap");
        DynamicObjectCollection inDynObjColl = view.getModel()
                .getDataEntity(true).getDynamicObjectCollection("vispersonentity");
        DynamicObjectCollection outDynObjColl = view.getModel()
                .getDataEntity(true).getDynamicObjectCollection("outentryentity");
        if (inDynObjColl.size() == 0 && outDynObjColl.size() == 0) {
            view.setVisible(Boolean.TRUE, "notpersonflex");
            view.setVisible(Boolean.FALSE, "personflex");
        } else {
            if (inDynObjColl.size() == 0) {
                view.setVisible(Boolean.TRUE, "personflex", "outtabpage");
                view.setVisible(Boolean.FALSE, "notpersonflex", "intabpage");
                // When only one tab is visible it is selected, so that it is current. With both
                // tabs visible the current tab is kept.
                tab.selectTab("outtabpage");
            } else {
                if (outDynObjColl.size() == 0) {
                    view.setVisible(Boolean.TRUE, "personflex", "intabpage");
                    view.setVisible(Boolean.FALSE, "notpersonflex", "outtabpage");
                    tab.selectTab("intabpage");
                } else {
                    view.setVisible(Boolean.TRUE, "personflex", "intabpage", "outtabpage");
                    view.setVisible(Boolean.FALSE, "notpersonflex");
                }
            }
        }
        // The current tab is read after any selectTab call. Both delete buttons are hidden first,
        // so exactly one ends up visible: "sysindel" for "intabpage" and "sysoutdel" for any other
        // tab. This includes the case where both entries are empty.
        String curTab = tab.getCurrentTab();
        view.setVisible(Boolean.FALSE, "sysindel", "sysoutdel");
        if ("intabpage".equals(curTab)) {
            view.setVisible(Boolean.TRUE, "sysindel");
        } else {
            view.setVisible(Boolean.TRUE, "sysoutdel");
        }
    }

    /**
     * 填充系统内人员分录数据
     *
     * @param demIds 员工人员信息id
     * @param view   表单界面
     */
    public void setInSysPersonEntity(List<Long> demIds, IFormView view) {
        // demIds are department employee ids. Their records drive one new entry row each, in the
        // order the query returns them.
        DynamicObject[] depEmpInfo = FA_APPLY_QUERY_SERVICE.getDepEmpInfo(demIds);
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // The rows are built between beginInit and endInit and created in one batch call. The
        // addField order below must match the argument order of each addRow.
        model.beginInit();
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("visperson");
        tableValueSetter.addField("visdepemp");
        tableValueSetter.addField("visfilpermanage");
        tableValueSetter.addField("visrecpersontype");
        tableValueSetter.addField("affcompany");
        tableValueSetter.addField("inorg");
        tableValueSetter.addField("inposition");
        List<Long> depEmpIds = Arrays.stream(depEmpInfo).map(depEmp -> depEmp.getLong("id")).collect(Collectors.toList());
        // Relations are keyed by "depemp.id" so each employee row can find its company,
        // organisation and position.
        DynamicObject[] empPosDynObjs = FilPerScopeApplicationService.listEmpPosOrgRelDys(depEmpIds);
        Map<Long, Map<String, Object>> empPosMap = new HashMap<>(empPosDynObjs.length);
        for (DynamicObject dynObj : empPosDynObjs) {
            empPosMap.put(dynObj.getLong("depemp.id"), depEmpDynObjToMap(dynObj));
        }
        // A missing person is mapped to 0L so the list keeps one id per employee.
        List<Long> personIds = Arrays.stream(depEmpInfo)
                .map(depEmp -> depEmp.getDynamicObject("person") != null ? depEmp.getLong("person.id") : 0L)
                .collect(Collectors.toList());
        DynamicObject[] filPersons = FILPERSONMG_DOMAIN_SERVICE.getFilPersonByPersons(personIds);
        Map<Long, DynamicObject> filPersonMap = new HashMap<>(filPersons.length);
        for (DynamicObject dynObj : filPersons) {
            // A filing person with no person is stored under key 0L.
            Long personId = dynObj.getDynamicObject("person") != null ? dynObj.getDynamicObject("person").getLong("id") : 0L;
            filPersonMap.put(personId, dynObj);
        }
        for (DynamicObject depEmp : depEmpInfo) {
            DynamicObject person = depEmp.getDynamicObject("person");
            // Here a missing person gives null, not 0L. No null key is ever put in filPersonMap,
            // so such an employee gets no filing person and its type stays null.
            Long personId = person != null ? person.getLong("id") : null;
            Long depEmpId = depEmp.getLong("id");
            Map<String, Object> empPosOrgRel = empPosMap.get(depEmpId);
            DynamicObject filPerson = filPersonMap.get(personId);
            Long filPersonId = null;
            Long filPersonTypeId = null;
            if (filPerson != null) {
                filPersonId = filPerson.getLong("id");
                // The recorded person type id stays null when the filing person has no
                // "recpersontype".
                filPersonTypeId = filPerson.get("recpersontype") != null ? filPerson.getDynamicObject("recpersontype").getLong("id") : null;
            }
            // These casts get 0L when a reference was missing, because depEmpDynObjToMap never
            // stores null.
            Long companyId = (Long) empPosOrgRel.get("company_id");
            Long adminOrgId = (Long) empPosOrgRel.get("adminorg_id");
            Long positionId = (Long) empPosOrgRel.get("position_id");
            // Values follow the addField order: person, department employee, filing person, person
            // type, company, organisation, position.
            tableValueSetter.addRow(personId, depEmpId, filPersonId, filPersonTypeId, companyId, adminOrgId, positionId);
        }
        model.batchCreateNewEntryRow("vispersonentity", tableValueSetter);
        model.endInit();
    }

    /**
     * 员工PK转Map
     *
     * @param dynObj 员工PKDyn
     * @return 员工PKMap
     */
    public Map<String, Object> depEmpDynObjToMap(DynamicObject dynObj) {
        // Each reference becomes its id, or 0L when it is absent, so readers can cast to Long
        // without a null check. For example, a relation with no position gives position_id = 0.
        Map<String, Object> map = new HashMap<>(4);
        map.put("employee_id", dynObj.getDynamicObject("employee") != null ? dynObj.getLong("employee.id") : 0L);
        map.put("company_id", dynObj.getDynamicObject("company") != null ? dynObj.getLong("company.id") : 0L);
        map.put("adminorg_id", dynObj.getDynamicObject("adminorg") != null ? dynObj.getLong("adminorg.id") : 0L);
        map.put("position_id", dynObj.getDynamicObject("position") != null ? dynObj.getLong("position.id") : 0L);
        return map;
    }

}
