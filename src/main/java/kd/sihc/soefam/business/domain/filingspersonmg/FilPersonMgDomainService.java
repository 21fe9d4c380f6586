/*
 * Reads and maintains filing person management records of entity soefam_filpermanage, and builds
 * label styles for their effective status. Many lookups go through the static filPersonMgService
 * field rather than this, so init must have run first; each call to init replaces that field.
 * updateFilPersonEmpPosOrgRel pulls a person's primary position relation from an external person
 * service, maps its admin org to an HR business unit, saves the record and then passes it to the
 * certificate application service. Other methods rebuild managing org lists, retire or delete
 * records by primary managing org, and turn the three color tables into style maps.
 */
package kd.sihc.soefam.business.domain.filingspersonmg;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soebs.business.application.external.SihcIHRPIPersonService;
import kd.sihc.soebs.common.constants.rpc.HRCSRpcConstants;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * @Description 备案人员列表（管理） 领域service
 */
public class FilPersonMgDomainService extends HRBaseServiceHelper {

    /**
     * Set only by init; the methods that call it instead of this need init to have run before
     * them.
     */
    static FilPersonMgDomainService filPersonMgService;

    /**
     * All three color tables are keyed by effective status "1" or "0". Any other status gives null
     * style values in getLabelStyle.
     */
    public static final Map<String, String> FORE_COLOR_MAP = new HashMap<>(8);
    public static final Map<String, String> BACKGROUND_COLOR_MAP = new HashMap<>(8);
    public static final Map<String, String> BORDER_COLOR_MAP = new HashMap<>(8);

    static {
        // 前景色
        FORE_COLOR_MAP.put("1", "#1BA854");
        FORE_COLOR_MAP.put("0","#999999");

        // 背景色
        BACKGROUND_COLOR_MAP.put("1", "#F2FFF5");
        BACKGROUND_COLOR_MAP.put("0", "#FAFAFA");

        // 边框色
        BORDER_COLOR_MAP.put("1", "1px_solid_#6DD18E");
        // Border values pack width, line style and color into one string separated by underscores.
        BORDER_COLOR_MAP.put("0", "1px_solid_#D9D9D9");
    }

    /**
     * 证件申请表公共服务类
     */
    private static final CertificateApplicationService CERTIFICATE_APPLICATION_SERVICE = ServiceFactory.getService(CertificateApplicationService.class);

    private static final Log LOG = LogFactory.getLog(FilPersonMgDomainService.class);

    private static final SihcIHRPIPersonService SIHCIHRPIPERSONSERVICE = ServiceFactory.getService(SihcIHRPIPersonService.class);

    private FilPersonMgDomainService(String entityName) {
        super(entityName);
    }

    /**
     * The new instance replaces the shared one, and the same instance is returned to the caller.
     */
    public synchronized static FilPersonMgDomainService init() {
        filPersonMgService = new FilPersonMgDomainService("soefam_filpermanage");
        return filPersonMgService;
    }

    /**
     * 通过人员信息查询备案人员记录
     * @param personId
     * @return
     */
    public DynamicObject getFilPersonByPerson(Long personId) {
        // Only records with effective status 1 are considered. loadDynamicObject returns a single
        // record for the person.
        QFilter filter = new QFilter("person", "=", personId);
        filter.and(new QFilter("effstatus", "=", "1"));
        return filPersonMgService.loadDynamicObject(filter);
    }

    /**
     * 通过人员信息查询备案人员列表
     * @param personIds
     * @return
     */
    public DynamicObject[] getFilPersonByPersons(List<Long> personIds) {
        QFilter filter = new QFilter("person", "in", personIds);
        filter.and(new QFilter("effstatus", "=", "1"));
        return filPersonMgService.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 通过人员编号和名称查询备案人员列表
     * @param personNumber
     * @return
     */
    public DynamicObject[] getFilPersonByNameAndNumber(List<Object> personNumber, List<Object> personName) {
        // The number list and the name list are matched separately. A record therefore matches
        // when its number is in the first list and its name is in the second, even if the two come
        // from different pairs.
        QFilter filter = new QFilter("person.number", "in", personNumber);
        filter.and(new QFilter("person.name", "in", personName));
        filter.and(new QFilter("effstatus", "=", "1"));
        return filPersonMgService.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 调用人员任免接口，获取员工任职信息并更新备案人员信息对应值
     * @param personId
     * @param employeeId
     */
    public void updateFilPersonEmpPosOrgRel(Long personId, Long employeeId){
        LOG.info("FilPersonService.updateFilPersonEmpPosOrgRel.personId:{},employeeId:{}", personId, employeeId);
        Map<String, Object> primaryEmpposorgrel = SIHCIHRPIPERSONSERVICE.getPrimaryEmpposorgrel(personId);
        LOG.info("FilPersonService.updateFilPersonEmpPosOrgRel.primaryEmpposorgrel:{}", primaryEmpposorgrel);
        QFilter filter = new QFilter("person", "=", personId);
        // Unlike the lookups above, this keeps every status except 0, not just status 1.
        filter.and(new QFilter("effstatus", "!=", "0"));
        DynamicObject filPerson = filPersonMgService.loadDynamicObject(filter);

        // 任职信息
        filPerson.set("empposorgrel", primaryEmpposorgrel.get("id"));
        LOG.info("FilPersonService.updateFilPersonEmpPosOrgRel.primaryEmpposorgrelId:{}", primaryEmpposorgrel.get("id"));
        // 行政组织
        filPerson.set("admorg", primaryEmpposorgrel.get("adminorg_id"));
        LOG.info("FilPersonService.updateFilPersonEmpPosOrgRel.adminOrg:{}", primaryEmpposorgrel.get("adminorg_id"));

        Map<Long, Set<Long>> paramMap = new HashMap<>(16);
        // adminorg_id is cast to Long, so the map must hold it as a Long. The request asks for the
        // HR business units of this single admin org for one business type.
        paramMap.put((Long)primaryEmpposorgrel.get("adminorg_id"), Collections.singleton(HRCSRpcConstants.BIZ_TYPE));
        List<Map<String, Long>> resultList = HrmpExternalService.getHrBuByBusinessType(paramMap,
                HRCSRpcConstants.BIZ_OBJ_TYPE);
        LOG.info("FilPersonService.updateFilPersonEmpPosOrgRel.resultList:{}", resultList);
        // Only rows whose adminOrgId equals the person's admin org set org. If several match, the
        // last one wins; if none match, org keeps its stored value.
        for(Map<String, Long> result : resultList) {
            Long hrAdminOrgId = result.get("adminOrgId");
            if (hrAdminOrgId.equals(primaryEmpposorgrel.get("adminorg_id"))) {
                // 组织信息
                Long hrBuId = result.get("hrBuId");
                filPerson.set("org", hrBuId);
                LOG.info("FilPersonService.updateFilPersonEmpPosOrgRel.hrBuId:{}", hrBuId);
            }
        }
        // The record is saved before it goes to the certificate service, so that service sees the
        // new empposorgrel, admorg and org values.
        filPersonMgService.updateOne(filPerson);
        CERTIFICATE_APPLICATION_SERVICE.updateCertOrg(filPerson);
    }

    /**
     * 设置备案人员详细信息页动态标题
     * @param args
     */
    public void setInfoPageTitle(PreOpenFormEventArgs args){
        // The form's pk id is parsed as a long from its string form. MessageFormat then fills the
        // {0} in the localized template with the person's name.
        BaseShowParameter baseShowParameter = (BaseShowParameter)args.getFormShowParameter();
        DynamicObject personMgObj = this.queryOne("person", Long.parseLong(baseShowParameter.getPkId().toString()));
        String titleName = ResManager.loadKDString("备案人员-{0}", "FilPersonMgDomainService_0", "sihc-soefam-business", new Object[0]);
        titleName = MessageFormat.format(titleName, personMgObj.getString("person.name"));
        args.getFormShowParameter().setCaption(titleName);
    }

    /**
     * 查询人员级别与职级，放进Map
     * @param pkIdList
     * @param gradeRankMap
     */
    public void getGradeRankInfo(List<Object> pkIdList, Map<Object, DynamicObject> gradeRankMap) {
        // Selecting employee makes employee.id available on each management record, which is used
        // to join with the job relations.
        DynamicObject[] personMgList = this.query("employee", new QFilter("id", "in", pkIdList).toArray());

        List<Object> employeeIdList =  Arrays.stream(personMgList).map(personMg -> personMg.get("employee.id")).collect(Collectors.toList());
        DynamicObject[] empJobRelList = HrpiQueryServiceHelper.getEmpjobrelByEmployeeId(employeeIdList, "employee,joblevel,jobgrade");
        // If several job relations share an employee, the later one in the array overwrites the
        // earlier one. A management record whose employee has no relation gets null in
        // gradeRankMap.
        Map<Long,DynamicObject> empJobMap = new HashMap<>(empJobRelList.length);
        for(DynamicObject dynamicObject : empJobRelList) {
            empJobMap.put(dynamicObject.getLong("employee.id"), dynamicObject);
        }
        for(DynamicObject dynamicObject : personMgList) {
            // Keys are the management records' primary keys, not employee ids, so callers look up
            // by the pk ids they passed in.
            gradeRankMap.put(dynamicObject.getPkValue(), empJobMap.get(dynamicObject.getLong("employee.id")));
        }
    }

    /**
     * 根据人员id返回已管理的已审批备案人员信息
     * @param personId
     * @param manageOrgInfo
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public DynamicObject[] getApprovedData(Object personId, List<Long> manageOrgInfo) {
        // Keeps only records in document status C whose filing status is A to D and whose managing
        // orgs include one of manageOrgInfo. They are ordered by iregscopedate, newest first.
        QFilter qFilter = new QFilter("person", "=", personId);
        // 单据状态
        qFilter.and(new QFilter("status", "=", "C"));
        // 备案状态
        List<String> filingStatusList = Arrays.asList("A","B","C","D");
        qFilter.and(new QFilter("filingstatus", "in", filingStatusList));
        // 经办机构
        qFilter.and(new QFilter("manageorg.fbasedataid","in", manageOrgInfo));

        List<String> propList = Arrays.asList("regdate", "secregdate", "empposorgrel", "effstatus", "person",
                "recpersontype","secregexp", "filingstatus", "iregscopedate", "oregscopedate", "regexp",
                "company", "depemp", "position", "stdposition", "job");
        String properties = String.join(",", propList);
        return this.query(properties, qFilter.toArray(), "iregscopedate desc");
    }

    /**
     * 根据是否有效（Iseffstatus）标识返回需要标签样式。
     * @param effStatus
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public Map<String, Object> getLabelStyle(String effStatus){
        // For example, effStatus "1" gives fc #1BA854, bc #F2FFF5 and a 1px_solid_#6DD18E border
        // on all four sides.
        return generateMap(FORE_COLOR_MAP.get(effStatus), BACKGROUND_COLOR_MAP.get(effStatus), BORDER_COLOR_MAP.get(effStatus));
    }

    /**
     * 生成组件样式数据
     * @param colorByStatus
     * @param backgroundStatus
     * @param borderStatus
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public Map<String, Object> generateMap(String colorByStatus, String backgroundStatus, String borderStatus){
        // The result holds fc for the font color and bc for the background. Under s it holds a
        // nested map b with the same border value for the t, r, l and b sides.
        Map<String, Object> ctrl = new HashMap<>(8);
        ctrl.put("fc", colorByStatus);
        ctrl.put("bc", backgroundStatus);
        Map<String, Map<String, String>> borderMap = new HashMap<>(8);
        Map<String, String> map = new HashMap<>(8);
        map.put("t", borderStatus);
        map.put("r", borderStatus);
        map.put("l", borderStatus);
        map.put("b", borderStatus);
        borderMap.put("b", map);
        ctrl.put("s", borderMap);
        return ctrl;
    }

    /**
     * 根据人员编号查询生效状态不为0的备案人员记录
     * @param personNumber
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public DynamicObject[] getNotEffectFilPerByPersonNumber(List<Object> personNumber){
        QFilter filter = new QFilter("person.number", "in", personNumber);
        filter.and(new QFilter("effstatus", "!=", "0"));
        return filPersonMgService.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 通过导入批次号获取生效状态为有效的记录
     * @param batchNumber
     * @return
     */
    public DynamicObject[] getFilPerByBatchNumber(Long batchNumber){
        QFilter filter = new QFilter("initbatch", "=", batchNumber);
        filter.and(new QFilter("effstatus", "=", "1"));
        return filPersonMgService.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 更新备案人员列表(管理)的经办机构
     * @param manageOrgId
     */
    public void updateFilPerManageOrg(Long manageOrgId){
        // The filter 1 = 1 matches every record, so every filing person record gets the new
        // managing org.
        QFilter filter = new QFilter("1", "=", 1);
        DynamicObject[] dynamicObjects = filPersonMgService.loadDynamicObjectArray(filter.toArray());

        for(DynamicObject dynObj : dynamicObjects) {
            DynamicObjectCollection dynObjColl
                    = dynObj.getDynamicObjectCollection("manageorg");
            List<Long> manageOrgIds = new ArrayList<>(2);
            // The new org id goes first, with the other existing ids after it in their old order;
            // an id already in the list is not added again.
            manageOrgIds.add(manageOrgId);
            // For example, if the existing ids are [5, 7] and the new id is 7, the list becomes
            // [7, 5].
            for(DynamicObject manageDyn : dynObjColl) {
                Long existManageOrgId = manageDyn.getLong("fbasedataid.id");
                if (!manageOrgIds.contains(existManageOrgId)) {
                    manageOrgIds.add(existManageOrgId);
                }
            }

            // The collection is cleared and rebuilt so the stored rows follow the order of
            // manageOrgIds. addNew appends a row, so index num always refers to the row just
            // added.
            dynObjColl.clear();

            for(int num = 0; num < manageOrgIds.size(); num++) {
                dynObjColl.addNew();
                dynObjColl.get(num).set("fbasedataid", manageOrgIds.get(num));
            }
        }
        // All records are written back in one batch.
        filPersonMgService.update(dynamicObjects);
    }

    /**
     * 删除或更新备案人员列表(管理)的记录
     * @param manageOrgIds
     */
    public void updateFilPerState(List<Long> manageOrgIds) {
        // Records are selected by primary managing org, not by the multi-valued manageorg list.
        QFilter filter = new QFilter("primanageorg", "in", manageOrgIds);
        DynamicObject[] dynamicObjects = filPersonMgService.loadDynamicObjectArray(filter.toArray());
        List<Object> delIds = new ArrayList<>(dynamicObjects.length);
        List<DynamicObject> updateDynObjs = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynObj : dynamicObjects) {
            String state = dynObj.getString("effstatus");
            // Records with an empty status are deleted. Records with status 1 are switched to list
            // type 2 and kept. Records with any other status are left untouched.
            if ("".equals(state)) {
                delIds.add(dynObj.getLong("id"));
            } else if ("1".equals(state)) {
                dynObj.set("listtype", "2");
                updateDynObjs.add(dynObj);
            }
        }
        // Deletion runs before the update, and either batch may be empty.
        filPersonMgService.delete(delIds.toArray());
        filPersonMgService.update(updateDynObjs.toArray(new DynamicObject[]{}));
    }
}
