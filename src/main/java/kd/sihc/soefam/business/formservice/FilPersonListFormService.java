/*
 * Builds show parameters for modal forms and filtered list pickers used by the filing-person list
 * pages, and runs the add operations that put selected employees or filing records into filing
 * lists. Each list picker merges a base filter with the user's permitted organizations and with a
 * data rule from HrmpExternalService before setting it on the list. The add operations first query
 * which selected items already have records, save the rest, then report through a notification or
 * an operation-result form built by generateBosOperationResultFormShowParam, and write an
 * operation log through addLogInfo or addPartSucLogInfo. The only shared state is the static
 * logger and the service instances fetched once from ServiceFactory.
 */
package kd.sihc.soefam.business.formservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.service.filingsperson.FilPersonApplicationService;
import kd.sihc.soefam.business.domain.license.LicenseService;
import kd.sihc.soefam.business.queryservice.FilPersonQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.utils.PermissionUtils;

/**
 * Holds no instance state, so one instance can serve any number of calls; every method works only
 * from its arguments, the request context and the static services.
 */
public class FilPersonListFormService {


    /**
     * Used to record the permission and data-rule filters and the excluded id lists, so the actual
     * list scope can be traced in the log.
     */
    private static Log LOG = LogFactory.getLog(FilPersonListFormService.class);

    /**
     * Fetched once when the class loads and shared by all calls; supplies the existing filing,
     * pending and employee records that the pickers exclude and the add operations check against.
     */
    private static final FilPersonQueryService FIL_PERSON_QUERY_SERVICE =
            ServiceFactory.getService(FilPersonQueryService.class);

    /**
     * Performs the saves in both add operations after ids that already have records have been
     * removed.
     */
    private static final FilPersonApplicationService FIL_PERSON_APPLICATION_SERVICE =
            ServiceFactory.getService(FilPersonApplicationService.class);

    private static final LicenseService LICENSE_SERVICE =
            ServiceFactory.getService(LicenseService.class);

    /**
     * The opened form receives selectIds under the custom key "id" and entityId under "entityId",
     * and the modal style means the close callback fires when that form closes.
     */
    public FormShowParameter getFormShowParameter(String pageNum, CloseCallBack closeCallBack, List<Long> selectIds,String entityId) {

        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId(pageNum);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("id", selectIds);
        showParameter.setCustomParam("entityId", entityId);
        return showParameter;
    }

    /**
     * The body matches getFormShowParameter line for line, so a change to one of them does not
     * reach the other.
     */
    public FormShowParameter getModPersonFormShowParameter(String pageNum, CloseCallBack closeCallBack, List<Long> selectIds,String entityId) {

        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId(pageNum);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("id", selectIds);
        showParameter.setCustomParam("entityId", entityId);
        return showParameter;
    }

    /**
     * Builds a multi-select picker over filing records that are not yet pending, are effective and
     * have filing status A or B, narrowed to the user's organizations and to the external data
     * rule.
     */
    public ListShowParameter getListShowParameter(CloseCallBack closeCallBack) {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soefam_filpermanag_dis", true);
        listShowParameter.setCloseCallBack(closeCallBack);
        listShowParameter.setCaption(ResManager.loadKDString("备案人员", "FilPersonListFormService_2", "sihc-soefam-business", new Object[0]));
        DynamicObject[] allPenFilPersonInfos = FIL_PERSON_QUERY_SERVICE.getAllPenFilPersonInfos();
        // Collects the id of every pending filing record, so the not-in condition below keeps
        // those records out of the picker.
        List<Long> penFilPerIds = Arrays.stream(allPenFilPersonInfos).map(penFil -> penFil.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "not in", penFilPerIds);
        qFilter.and(new QFilter("effstatus", "=", "1"));
        // The capacity of 10 is only an initial size; the list holds just the two statuses A and
        // B.
        List<String> filingStatusList = new ArrayList<>(10);
        filingStatusList.add("A");
        filingStatusList.add("B");
        qFilter.and(new QFilter("filingstatus", "in", filingStatusList));
        // 用户拥有的业务组织主数据ID集和
        QFilter userOrgFilter = PermissionUtils.getUserHasPermOrgs("soefam_filpermanage", "org");
        // A null filter adds no organization restriction, so the user then sees records of every
        // organization.
        if (userOrgFilter != null) {
            // 有部分业务组织的权限，只获取有权限的业务组织下的数据
            qFilter.and(userOrgFilter);
        }
        // 通过接口获取外部服务提供的数据权限过滤条件，
        QFilter dataRuleQFilter = HrmpExternalService.getDataRule("soefam_filpermanage");
        LOG.info("filperson.getListShowParameter.dataRuleQFilter:{}", dataRuleQFilter);
        // The and calls ignore their return value, so the combined condition relies on QFilter.and
        // extending qFilter itself.
        qFilter.and(dataRuleQFilter);
        // Sets the whole accumulated condition, which replaces any filter already on the list
        // parameter.
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        return listShowParameter;

    }
    /**
     * Extends the caller's filter in place, so the QFilter passed in carries the effstatus,
     * organization and data-rule conditions after the call. Unlike getListShowParameter, it drops
     * only records with effstatus "0" and sets no caption.
     */
    public ListShowParameter getModPerTypeListShowParameter(CloseCallBack closeCallBack,QFilter filter) {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soefam_filpermanag_dis", true);
        listShowParameter.setCloseCallBack(closeCallBack);
        filter.and(new QFilter("effstatus", "!=", "0"));

        QFilter userOrgFilter = PermissionUtils.getUserHasPermOrgs("soefam_filpermanage", "org");
        if (userOrgFilter != null) {
            // 有部分业务组织的权限，只获取有权限的业务组织下的数据
            filter.and(userOrgFilter);
        }
       // 通过接口获取外部服务提供的数据权限过滤条件，
        QFilter dataRuleQFilter = HrmpExternalService.getDataRule("soefam_filpermanage");
        LOG.info("filperson.getListShowParameter.dataRuleQFilter:{}", dataRuleQFilter);
        filter.and(dataRuleQFilter);
        listShowParameter.getListFilterParameter().setFilter(filter);
        return listShowParameter;
    }

    /**
     * @descrp: 根据传入的filter展示单据数据
     * @param closeCallBack 返回参数
     * @param caption 标题
     * @param filter 要过滤的单据范围
     * @return kd.bos.list.ListShowParameter
     */
    public ListShowParameter getFilingListShowParameter(CloseCallBack closeCallBack, String caption, QFilter filter) {
        // Opens the batch filing list rather than the list used by the other pickers, and builds
        // the organization condition itself from getUserOrgFilter as "org in" the returned ids.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soefam_filpermanag_batch", true);
        listShowParameter.setCloseCallBack(closeCallBack);
        listShowParameter.setCaption(caption);
        // 用户拥有的业务组织主数据ID集和
        List<Long> permOrgIds = getUserOrgFilter();
        // A null list means the user holds all-organization permission, so no org condition is
        // added; a non-null list is applied as given.
        if (permOrgIds != null) {
            // 有部分业务组织的权限，只获取有权限的业务组织下的数据
            QFilter permFilter = new QFilter("org", "in", permOrgIds);
            LOG.info("filperson.getListShowParameter.getHasPermOrgs:{}", permOrgIds);
            // This and the data-rule and below change the caller's filter object, the same way as
            // in getModPerTypeListShowParameter.
            filter.and(permFilter);
        }
        // 通过接口获取外部服务提供的数据权限过滤条件，
        QFilter dataRuleQFilter = HrmpExternalService.getDataRule("soefam_filpermanage");
        LOG.info("filperson.getListShowParameter.dataRuleQFilter:{}", dataRuleQFilter);
        filter.and(dataRuleQFilter);
        listShowParameter.getListFilterParameter().setFilter(filter);
        return listShowParameter;
    }

    /**
     * @Description : 获取当前用户有权限的业务组织ID，拥有全部组织权限时返回null
     */
    public List<Long> getUserOrgFilter() {
        // Asks for the current request user's permitted organizations; the result decides between
        // a concrete id list and the null "no restriction" signal.
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!result.hasAllOrgPerm()) {
            // 有部分业务组织的权限，只返回有权限的业务组织
            return result.getHasPermOrgs();
        }
        // Callers must check for null before building an "in" condition from the result, as
        // getFilingListShowParameter does.
        return null;
    }

    /**
     * Builds an employee picker that shows only latest records of people who are not yet filing
     * persons.
     */
    public ListShowParameter getEmployeeShowParam(CloseCallBack closeCallBack) {
        ListShowParameter para = ShowFormHelper.createShowListForm("hrpi_employeef7query", true);
        para.setCloseCallBack(closeCallBack);
        // The form id set by createShowListForm is overridden here, and the bill form id is set
        // separately, so the list page and its data form are different forms.
        para.setFormId("soebs_employeetreelist");
        para.setBillFormId("hrpi_employeef7redlist");
        para.setShowApproved(true);
        para.setShowUsed(true);
        para.setCustomParam("listmodel", "list");
        para.setCustomParam("nameKey", "person.name");
        para.setCustomParam("numberKey", "person.number");
        // The flag is passed as the string "true", not as a boolean.
        para.setCustomParam("ignorgDataRule", "true");
        DynamicObject[] filPersonInfo = FIL_PERSON_QUERY_SERVICE.getEmpFilPersonInfo();
        // Records with no person are skipped, because reading the id from a null person object
        // would throw; duplicate person ids are kept.
        List<Long> personIds = Arrays.stream(filPersonInfo).filter(filPerson -> filPerson.get("person") != null).map(filPer -> filPer.getDynamicObject("person").getLong("id")).collect(Collectors.toList());
        // 排除已存在的备案人员，只显示最新记录
        QFilter qFilter = new QFilter("islatestrecord", "=", "1");
        // The not-in condition is added only when there are ids to exclude, so an empty list adds
        // no condition on person.
        if (personIds.size() != 0) {
            LOG.info("filperson.getEmployeeShowParam.personIds:{}", personIds);
            qFilter.and(new QFilter("person.id", "not in", personIds));
        }
        // Adds the condition to the list's QFilters collection instead of replacing it, so it is
        // applied together with any filters already present.
        para.getListFilterParameter().getQFilters().add(qFilter);
        return para;
    }


    /**
     * Returns true and shows a tip when every row of the entry is selected, since removing the
     * selection would leave the entry empty. Example: 3 rows with 3 selected gives true, and 3
     * rows with 2 selected gives false; an empty entry with nothing selected also gives true.
     */
    public boolean checkEntityRow(IFormView view, String entityNum) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entityNum);
        EntryGrid entryGrid = (EntryGrid) view.getControl(entityNum);
        int[] selectRows = entryGrid.getSelectRows();
        if (entryEntity.size() == selectRows.length) {
                view.showTipNotification(ResManager.loadKDString("请至少保留一行数据。", "FilPersonListFormService_0", "sihc-soefam-business", new Object[0]));
                return true;
        }
        return false;
    }

    /**
     * The add operations pass the partial-success header as titleMsg and their list of per-person
     * error strings as errorMsg; the form reads both from its custom params.
     */
    public FormShowParameter generateBosOperationResultFormShowParam(Object titleMsg,
                                                                     Object errorMsg, boolean showTitle) {
        FormShowParameter bosOperationResultFormShowParam = new FormShowParameter();
        bosOperationResultFormShowParam.setFormId("bos_operationresult");
        bosOperationResultFormShowParam.setShowTitle(showTitle);
        bosOperationResultFormShowParam.setCustomParam("title", titleMsg);
        bosOperationResultFormShowParam.setCustomParam("errorMsg", errorMsg);
        bosOperationResultFormShowParam.getOpenStyle().setShowType(ShowType.Modal);
        return bosOperationResultFormShowParam;
    }

    /**
     * @descrp: 部分成功信息
     * @param totalCount 总数
     * @param operationName	操作名称
     * @param successCount	成功数
     * @return java.lang.String
     */
    public String getPartSuccessMsg(Integer totalCount, String operationName, Integer successCount) {
        // Fills the four placeholders with the total, the operation name, the success count and
        // total minus success. Example: 5 records, "添加", 3 successes gives 共5条单据，添加成功3条，失败2条。 Null
        // counts throw when they are unboxed.
        return String.format(ResManager.loadKDString("共%1$s条单据，%2$s成功%3$s条，失败%4$s条。", "FilPersonListFormService_1", "sihc-soefam-business", new Object[0]), totalCount, operationName, successCount, totalCount - successCount);
    }

    /**
     * @descrp: 部分成功信息的多语言桥接方式
     * @return kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge
     */
    public MultiLangEnumBridge getPartSuccessMsg() {
        // Uses the same template text and resource key as the String version, but leaves the
        // placeholders unfilled so the log can fill them later from addPartSucLogInfo's argument
        // array.
        return new MultiLangEnumBridge("共%1$s条单据，%2$s成功%3$s条，失败%4$s条。", "FilPersonListFormService_1", "sihc-soefam-business");
    }

    /**
     * @Description 日志操作
     * @param bizObjId 业务对象编码
     * @param msgStr  日志信息
     */
    public void addLogInfo(String bizObjId, MultiLangEnumBridge msgStr) {
        // Every log written here is recorded under the operation "addper" with the localized name
        // 添加, whatever bizObjId is; the user, client type and IP come from the current request
        // context.
        ILogService logService = kd.bos.service.ServiceFactory.getService(ILogService.class);
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum("soefam");
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(bizObjId);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName("addper", ResManager.loadKDString("添加", "FilPersonListFormService_3", "sihc-soefam-business", new Object[0]));
        // The message is passed with an empty argument array, so it should contain no
        // placeholders.
        logInfo.setOpDesc(msgStr, new String[]{});
        logService.addLog(logInfo);
    }

    /**
     * @Description 针对部分成功类型的日志信息
     * @param bizObjId 业务对象编码
     * @param msgStr  日志描述
     * @param totalCount 总数
     * @param operationName	操作名称
     * @param successCount	成功数
     */
    public void addPartSucLogInfo(String bizObjId, MultiLangEnumBridge msgStr, int totalCount, String operationName, int successCount) {
        // Writes the same log record as addLogInfo, except that the description is the
        // partial-success template filled at log time.
        ILogService logService = kd.bos.service.ServiceFactory.getService(ILogService.class);
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum("soefam");
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(bizObjId);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName("addper", ResManager.loadKDString("添加", "FilPersonListFormService_3", "sihc-soefam-business", new Object[0]));
        // Example: totalCount 5 and successCount 3 give fail 2, so the arguments are "5", the
        // operation name, "3", "2", in the order of %1 to %4 in the template.
        int fail = totalCount - successCount;
        logInfo.setOpDesc(msgStr, new String[]{ String.valueOf(totalCount),  operationName,  String.valueOf(successCount), String.valueOf(fail)});
        logService.addLog(logInfo);
    }

    /**
     * @descrp 备案人员员工添加方法
     * @param view 界面信息
     * @param employeeIds 员工数据
     * @param empIdAndTypeId 人员对应备案管理的类型
     */
    public void addEmpPerOperate(IFormView view, List<Long> employeeIds, Map<Long, Map<Long, Long>> empIdAndTypeId) {
        // Looks up existing filing records for the selected employees; the branch taken depends on
        // how many are found and how many ids were selected.
        DynamicObject[] empFilPersonInfos = FIL_PERSON_QUERY_SERVICE.getEmpFilPersonInfos(employeeIds);
        // None of the employees has a record yet, so all of them are saved and the add is logged
        // as a full success.
        if (empFilPersonInfos.length == 0) {
            // 满足条件时，添加成功
            FIL_PERSON_APPLICATION_SERVICE.saveFilPersonInfo(employeeIds, empIdAndTypeId);
            view.showSuccessNotification(ResManager.loadKDString("添加成功。", "FilPersonListFormService_5", "sihc-soefam-business", new Object[0]));
            // 添加选中单据成功，记录日志
            MultiLangEnumBridge successMsg = new MultiLangEnumBridge("添加成功", "FilPersonListFormService_4", "sihc-soefam-business");
            addLogInfo("soefam_filperlist",successMsg);
        } else if (employeeIds.size() == 1){
            // 单行失败
            if (empFilPersonInfos[0].get("employee") != null){
                // 去除已存在的员工后保存其余数据
                employeeIds.remove(Long.valueOf(empFilPersonInfos[0].getLong("employee.id")));
                FIL_PERSON_APPLICATION_SERVICE.saveFilPersonInfo(employeeIds, empIdAndTypeId);
            }
            // effstatus "1" marks the person as an effective filing person; any other value is
            // reported as already being in the pending-entry list.
            if ("1".equals(empFilPersonInfos[0].get("effstatus"))){
                view.showErrorNotification(ResManager.loadKDString("%s是已生效的备案人员，无需添加。", "FilPersonListFormService_6", "sihc-soefam-business",
                        empFilPersonInfos[0].getDynamicObject("employee").get("person.name")));
            } else {
                view.showErrorNotification(ResManager.loadKDString("%s在待进入名单管理中已存在，无法重复添加。", "FilPersonListFormService_7", "sihc-soefam-business",
                        empFilPersonInfos[0].getDynamicObject("employee").get("person.name")));
            }
            MultiLangEnumBridge failMsg = new MultiLangEnumBridge("添加失败", "FilPersonListFormService_10", "sihc-soefam-business");
            addLogInfo("soefam_filperlist",failMsg);
        } else {
            // 将未成功的数据进行去除处理
            int totalCount = employeeIds.size();
            int successCount = employeeIds.size() - empFilPersonInfos.length;
            String headMess = getPartSuccessMsg(employeeIds.size(), ResManager.loadKDString("添加", "FilPersonListFormService_3", "sihc-soefam-business", new Object[0]),
                    successCount);
            List<Long> employeeRepIds = new ArrayList<>(empFilPersonInfos.length);
            List<String> errorMsg = new ArrayList<>(empFilPersonInfos.length);
            for (DynamicObject dynObj : empFilPersonInfos) {
                if (dynObj.get("employee") != null){
                    // Collects the employee ids of the existing records so they can be removed
                    // before saving, and builds one message per existing record for the result
                    // form.
                    employeeRepIds.add(dynObj.getLong("employee.id"));
                    if ("1".equals(dynObj.get("effstatus"))){
                        errorMsg.add(ResManager.loadKDString("%s是已生效的备案人员，无需添加。", "FilPersonListFormService_6", "sihc-soefam-business",
                                dynObj.getDynamicObject("employee").get("person.name")));
                    } else {
                        errorMsg.add(ResManager.loadKDString("%s在待进入名单管理中已存在，无法重复添加。", "FilPersonListFormService_7", "sihc-soefam-business",
                                dynObj.getDynamicObject("employee").get("person.name")));
                    }
                }
            }
            // Removes the already-filed employees from the caller's list, so only new ones reach
            // saveFilPersonInfo.
            employeeIds.removeAll(employeeRepIds);
            // 满足条件时，添加成功
            FIL_PERSON_APPLICATION_SERVICE.saveFilPersonInfo(employeeIds, empIdAndTypeId);
            // The error list is shown without a title bar, with the header line giving the counts.
            FormShowParameter formShowParameter = generateBosOperationResultFormShowParam(headMess, errorMsg, false);
            view.showForm(formShowParameter);
            MultiLangEnumBridge partSuccessMsg  = getPartSuccessMsg();
            addPartSucLogInfo("soefam_filperlist", partSuccessMsg, totalCount, ResManager.loadKDString("添加", "FilPersonListFormService_3", "sihc-soefam-business", new Object[0]), successCount);
        }
    }

    /**
     * @descrp 备案人员待退备案添加方法
     * @param view 界面信息
     * @param filPerIds 单据ID
     */
    public void addFilingPerOperate(IFormView view, List<Long> filPerIds) {
        // Here the ids are filing-record ids, and the existing matches come from the pending
        // records, so duplicates are detected by record id rather than by employee id as in
        // addEmpPerOperate.
        DynamicObject[] penFilPersonInfos = FIL_PERSON_QUERY_SERVICE.getPenFilPersonInfos(filPerIds);
        if (penFilPersonInfos.length == 0) {
            // 满足条件时，添加成功
            FIL_PERSON_APPLICATION_SERVICE.savePenFilPersonInfo(filPerIds);
            view.showSuccessNotification(ResManager.loadKDString("添加成功。", "FilPersonListFormService_5", "sihc-soefam-business", new Object[0]));
            // 添加选中单据成功，记录日志
            MultiLangEnumBridge successMsg = new MultiLangEnumBridge("添加成功", "FilPersonListFormService_4", "sihc-soefam-business");
            addLogInfo("soefam_filingperpenter",successMsg);
        } else if (filPerIds.size() == 1){
            // Removing the single id leaves filPerIds empty, so the save receives an empty list;
            // the caller's list is changed.
            filPerIds.remove(Long.valueOf(penFilPersonInfos[0].getLong("id")));
            // 满足条件时，添加成功
            FIL_PERSON_APPLICATION_SERVICE.savePenFilPersonInfo(filPerIds);
            // 添加失败数据判断
            if ("2".equals(penFilPersonInfos[0].get("listtype"))){
                view.showErrorNotification(ResManager.loadKDString("%s在待退出名单管理中已存在，无法重复添加。", "FilPersonListFormService_8", "sihc-soefam-business",
                        penFilPersonInfos[0].getDynamicObject("employee").get("person.name")));
            } else {
                view.showErrorNotification(ResManager.loadKDString("%s是已失效的备案人员，无需添加。", "FilPersonListFormService_9", "sihc-soefam-business",
                        penFilPersonInfos[0].getDynamicObject("employee").get("person.name")));
            }
            MultiLangEnumBridge failMsg = new MultiLangEnumBridge("添加失败", "FilPersonListFormService_10", "sihc-soefam-business");
            addLogInfo("soefam_filingperpenter",failMsg);
        } else {
            // 已存在的数据进行过滤，不再进行添加
            int totalCount = filPerIds.size();
            int successCount = filPerIds.size() - penFilPersonInfos.length;
            String headMess = getPartSuccessMsg(filPerIds.size(), ResManager.loadKDString("添加", "FilPersonListFormService_3", "sihc-soefam-business", new Object[0]),
                    filPerIds.size() - penFilPersonInfos.length);
            List<Long> existFilPerIds = new ArrayList<>(penFilPersonInfos.length);
            List<String> errorMsg = new ArrayList<>(penFilPersonInfos.length);
            for (DynamicObject dynObj : penFilPersonInfos) {
                if (dynObj.get("employee") != null){
                    existFilPerIds.add(dynObj.getLong("id"));
                    // 无论是否为生效数据，都不再新增
                    if ("2".equals(dynObj.get("listtype"))){
                        errorMsg.add(ResManager.loadKDString("%s在待退出名单管理中已存在，无法重复添加。", "FilPersonListFormService_8", "sihc-soefam-business",
                                dynObj.getDynamicObject("employee").get("person.name")));
                    } else {
                        errorMsg.add(ResManager.loadKDString("%s是已失效的备案人员，无需添加。", "FilPersonListFormService_9", "sihc-soefam-business",
                                dynObj.getDynamicObject("employee").get("person.name")));
                    }
                }
            }
            // Only record ids collected in the loop are dropped, so every id left is sent to
            // savePenFilPersonInfo.
            filPerIds.removeAll(existFilPerIds);
            // 满足条件时，添加成功
            FIL_PERSON_APPLICATION_SERVICE.savePenFilPersonInfo(filPerIds);
            FormShowParameter formShowParameter = generateBosOperationResultFormShowParam(headMess, errorMsg, false);
            view.showForm(formShowParameter);
            MultiLangEnumBridge partSuccessMsg  = getPartSuccessMsg();
            // The log receives the counts captured before removal, matching the header shown in
            // the result form.
            addPartSucLogInfo("soefam_filingperpenter", partSuccessMsg, totalCount, ResManager.loadKDString("添加", "FilPersonListFormService_3", "sihc-soefam-business", new Object[0]), successCount);
        }
    }

    /**
     * 校验所选备案人员的许可是否有效
     */
    public boolean checkEffectLicense(IFormView view)
    {
        // Selected primary keys come only from a list view, so any other view is refused with a
        // tip and the check returns false.
        if (!(view instanceof IListView)) {
            view.showTipNotification("only list calls are supported");
            return false;
        }
        boolean validateSecurity=false;
        Object[] primaryKeyValues = ((IListView)view).getSelectedRows().getPrimaryKeyValues();
        // With no rows selected, a tip is shown and the method returns false, because
        // validateSecurity keeps its initial value.
        if (primaryKeyValues.length == 0) {
            view.showTipNotification("please select data");
        } else {
            // Loads only the person field of the selected filing records.
            DynamicObjectCollection personManageList = FIL_PERSON_QUERY_SERVICE.queryOriginalCollection("person", new QFilter("id", "in", Arrays.asList(primaryKeyValues)).toArray());
            // 获取当前人员信息
            List<Long> personIdList = personManageList.stream().map(dy -> dy.getLong("person")).distinct().collect(Collectors.toList());
            // The license service decides the result for these persons, using the filing-person
            // list entity and the localized operation name 审核; this boolean is returned unchanged.
            validateSecurity = LICENSE_SERVICE.isValidateSecurity(view, personIdList, "soefam_filperlist",ResManager.loadKDString("审核", "FilPersonListFormService_13", "sihc-soefam-business", new Object[0]));
        }
        return validateSecurity;
    }
}
