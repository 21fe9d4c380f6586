/*
 * Imports filing-personnel roster rows in a batch: it checks each row, builds and saves roster
 * records, and creates certificates for the saved records. Validation first checks a license. It
 * then loads people, employment records, employment-relation records and management units in a few
 * bulk queries, checks each row against them in memory, and records a success or error message per
 * row in the base class's output data. Saving runs validation first and writes only the rows whose
 * recorded message is a success. It then generates certificates for the batch number. The status
 * and rollback overrides update or delete those certificates by the same batch number.
 */
package kd.sihc.soefam.business.domain.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.init.AbstractInitDomainDataService;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.sihc.soebs.business.message.apiconsumer.helper.CadreInfoConsumerHelper;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.constants.rpc.HRCSRpcConstants;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.external.hrmp.HrpiQueryServiceHelper;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.application.service.filingsperson.FilPerScopeApplicationService;
import kd.sihc.soefam.business.domain.certificate.CertificateDomainService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.domain.license.LicenseService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.ManageOrgRangeQueryService;
import kd.sihc.soefam.business.queryservice.RecPersonTypeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;

/**
 * @description: 备案人员名册数据初始化服务
 */
public class FilPerInitDataService extends AbstractInitDomainDataService implements ManageOrgConstants {
    private static final Log LOGGER = LogFactory.getLog(FilPerInitDataService.class);
    /**
     * Shared, stateless service handles obtained once when the class loads and used by every
     * instance.
     */
    private static final FilPersonMgDomainService FILPERSONMG_DOMAIN_SERVICE = FilPersonMgDomainService.init();
    private static final CertificateApplicationService CERTIFICATE_APPLICATION_SERVICE = ServiceFactory.getService(CertificateApplicationService.class);
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);
    private static final CertificateDomainService DOMAIN_SERVICE = ServiceFactory.getService(CertificateDomainService.class);
    private static final ManageOrgRangeQueryService MANAGE_ORG_QUERY_SERVICE = ServiceFactory.getService(ManageOrgRangeQueryService.class);
    private static final LicenseService LICENSE_SERVICE = ServiceFactory.getService(LicenseService.class);

    public void validate() {
        Map<String, Object> info = super.getInfoWithMap();
        // Each row map is read through the keys "id", "personnumber", "personname", "manageorg",
        // "effstatus", "iregscopedate", "filingstatus", "regdate" and "recpersontype".
        List<Map<String, Object>> data = (List) info.get("data");

        // 校验授权码，不通过则所有数据校验失败
        CertResDTO<String> responseDto = LICENSE_SERVICE.checkLicenseNum("soefam_filperlist");
        // A failed license check marks every row as an error with the license message. Per-row
        // checks are then skipped, so no row can later pass into saving.
        if (!responseDto.getSuccess()) {
            data.forEach(map -> super.getInitOutParam().addErrorMsg(Long.parseLong(map.get("id").toString()), responseDto.getMessage()));
            return;
        }

        this.doValidate(data);
    }

    /**
     * 执行校验
     *
     * @param data
     */
    public void doValidate(List<Map<String, Object>> data) {
        // The three lists run parallel to the rows and are used only as bulk query arguments.
        // Duplicate numbers or names go into the queries unchanged.
        List<Object> personNumber = data.stream().map(map -> map.get("personnumber")).collect(Collectors.toList());
        List<Object> personName = data.stream().map(map -> map.get("personname")).collect(Collectors.toList());
        List<Object> manageOrgNameList = data.stream().map(map -> map.get("manageorg")).collect(Collectors.toList());

        // 根据编号和姓名获取人员信息
        DynamicObject[] personInfo = HrpiQueryServiceHelper.getPersonInfoByNameAndNumber(personNumber, personName);
        // Person ids feed the employment lookup, whose values (employee ids) in turn feed the
        // employment-relation query below.
        List<Long> personIds = Arrays.stream(personInfo).map(person -> person.getLong("id")).collect(Collectors.toList());
        // 获取人员对应的任职id
        Map<Long, Long> employeeInfo = HrpiQueryServiceHelper.getEmployeeInfoByPerson(personIds);
        LOGGER.info("FilPerInitDataService.validate.employeeInfo:{}", employeeInfo);
        List<Long> employeeIds = Arrays.asList(employeeInfo.values().toArray(new Long[0]));
        // 获取外事管理单位信息 通过名称获取管理单位
        DynamicObject[] manageOrgArray = MANAGE_ORG_QUERY_SERVICE.getManageOrgNameInfos("1", manageOrgNameList);
        // 获取任职经历
        DynamicObject[] empposorgrels = FilPerScopeApplicationService.getEmpposorgrelByEmployeeIds(employeeIds);
        // 获取生效中的备案人员
        DynamicObject[] notEffectFilPers = FILPERSONMG_DOMAIN_SERVICE.getNotEffectFilPerByPersonNumber(personNumber);

        // Every lookup result is fetched once before this loop, so each row is checked in memory
        // without further queries.
        for (Map<String, Object> map : data) {
            this.mapValidate(data, personInfo, employeeInfo, empposorgrels, notEffectFilPers, manageOrgArray, map);
        }
    }

    /**
     * 逐条执行校验
     *
     * @param data
     * @param personInfo
     * @param employeeInfo
     * @param empposorgrels
     * @param notEffectFilPers
     * @param manageOrgArray
     * @param map
     */
    public void mapValidate(List<Map<String, Object>> data, DynamicObject[] personInfo, Map<Long, Long> employeeInfo, DynamicObject[] empposorgrels, DynamicObject[] notEffectFilPers, DynamicObject[] manageOrgArray, Map<String, Object> map) {
        String number = map.get("personnumber").toString();
        String name = map.get("personname").toString();
        String manageOrgName = map.get("manageorg").toString();
        // Each failed check appends a message ending in a full stop. An empty string at the end
        // means the row passed every check.
        String msg = "";

        // 校验人员是否存在
        DynamicObject personExist = this.isPersonExist(personInfo, number, name);
        if (personExist == null) {
            msg += ResManager.loadKDString("人员不存在。", "FilPerInitDataService_0", "sihc-soefam-business");
        } else {
            // A person who exists but has no employee id in employeeInfo gets the same "person
            // does not exist" message as a missing person.
            Long employeeId = employeeInfo.get(personExist.getLong("id"));
            if (employeeId == null) {
                msg += ResManager.loadKDString("人员不存在。", "FilPerInitDataService_0", "sihc-soefam-business");
            }
        }

        // 校验生效中的备案人员是否已存在
        boolean notEffectFilPerExist = this.isNotEffectFilPerExist(notEffectFilPers, data, number, name);
        if (notEffectFilPerExist) {
            msg += ResManager.loadKDString("已存在已生效的备案人员。", "FilPerInitDataService_1", "sihc-soefam-business");
        }

        // 校验人员有效状态[有效]下，进入备案人员名册日期是否填写
        Object effStatus = map.get("effstatus");
        Object iRegScopeDate = map.get("iregscopedate");
        // With effstatus "1" the entry date is required. With any other value, including null, it
        // must be absent.
        if ("1".equals(effStatus)) {
            if (iRegScopeDate == null) {
                msg += ResManager.loadKDString("请填写进入备案人员日期。", "FilPerInitDataService_6", "sihc-soefam-business");
            }
        } else if (iRegScopeDate != null) {
            msg += ResManager.loadKDString("进入备案人员日期应为空。", "FilPerInitDataService_7", "sihc-soefam-business");
        }

        // 根据有效状态校验备案状态
        Object filingStatus = map.get("filingstatus");
        if ("1".equals(effStatus)) {
            // With effstatus "1" the filing status must be "A" or "B". Otherwise it must be
            // exactly the empty string, so a null filing status also fails.
            if (!"A".equals(filingStatus) && !"B".equals(filingStatus)) {
                msg += ResManager.loadKDString("备案状态应为未备案或已备案。", "FilPerInitDataService_2", "sihc-soefam-business");
            }
        } else {
            if (!"".equals(filingStatus)) {
                msg += ResManager.loadKDString("备案状态应为空。", "FilPerInitDataService_3", "sihc-soefam-business");
            }
            // Outside effstatus "1" a filing date is rejected here. The later filing-status check
            // can add a second message for the same row.
            Object regDate = map.get("regdate");
            if (regDate != null) {
                msg += ResManager.loadKDString("备案日期应为空。", "FilPerInitDataService_4", "sihc-soefam-business");
            }
        }

        // 校验任职经历是否存在
        boolean empposorgrelExist = this.isEmpposorgrelExist(empposorgrels, number, name);
        // Matches against the employment relations from doValidate's relation query, looked up by
        // person number and name.
        if (!empposorgrelExist) {
            msg += ResManager.loadKDString("人员无生效中的任职经历。", "FilPerInitDataService_5", "sihc-soefam-business");
        }

        // 校验外事管理单位
        boolean manageOrgExist = this.isManageOrgExist(manageOrgName, manageOrgArray);
        if (!manageOrgExist) {
            msg += ResManager.loadKDString("外事管理单位“%s”不可用。", "FilPerInitDataService_9", "sihc-soefam-business", manageOrgName);
        }

        // 备案状态为已备案则备案日期必填
        Object regDate = map.get("regdate");
        // Filing status "B" requires a filing date, and "A" forbids one. Any other status is not
        // checked here.
        if ("B".equals(filingStatus)) {
            if (regDate == null) {
                msg += ResManager.loadKDString("请填写备案日期。", "FilPerInitDataService_10", "sihc-soefam-business");
            }
        } else if ("A".equals(filingStatus) && regDate != null) {
            msg += ResManager.loadKDString("备案日期应为空。", "FilPerInitDataService_11", "sihc-soefam-business");
        }

        // Rows that pass get a success entry, which mapSave later looks up to decide whether the
        // row is saved.
        if ("".equals(msg)) {
            super.getInitOutParam().addSuccessMsg((Long) map.get("id"), "", "");
        } else {
            // All messages of the row are joined into one error. The last character is dropped and
            // a full stop is appended, so "A。B。" stays "A。B。".
            super.getInitOutParam().addErrorMsg((Long) map.get("id"), msg.substring(0, msg.length() - 1) + "。");
        }
    }

    public void save() {
        // Validation must run first: mapSave reads each row's success flag from the output data
        // that validate fills.
        this.validate();
        Map<String, Object> info = super.getInfoWithMap();
        List<Map<String, Object>> data = (List) info.get("data");

        this.doSave(data);
    }

    /**
     * 逐条执行保存
     *
     * @param data
     */
    public void doSave(List<Map<String, Object>> data) {
        List<Object> personNumber = data.stream().map(map -> map.get("personnumber")).collect(Collectors.toList());
        List<Object> personName = data.stream().map(map -> map.get("personname")).collect(Collectors.toList());
        List<Object> manageOrgNameList = data.stream().map(map -> map.get("manageorg")).collect(Collectors.toList());

        // 根据编号和姓名获取人员信息
        DynamicObject[] personInfo = HrpiQueryServiceHelper.getPersonInfoByNameAndNumber(personNumber, personName);
        // 获取有效中的干部id
        List<Long> personIds = Arrays.stream(personInfo).map(person -> person.getLong("id")).collect(Collectors.toList());
        // Only cadre records whose businessstatus is "1" are kept. If a person has several, the
        // last one put into cadreMap wins.
        List<DynamicObject> cadreInfoList = Arrays.stream(CadreInfoConsumerHelper.getCadreByPersonIds(personIds)).filter(dy -> "1".equals(dy.getString("businessstatus"))).collect(Collectors.toList());
        Map<Long, Long> cadreMap = new HashMap<>(10);
        for (DynamicObject cadreInfo : cadreInfoList) {
            cadreMap.put(cadreInfo.getLong("person.id"), cadreInfo.getLong("id"));
        }
        // 获取人员对应的任职id
        Map<Long, Long> employeeInfo = HrpiQueryServiceHelper.getEmployeeInfoByPerson(personIds);
        LOGGER.info("FilPerInitDataService.save.employeeInfo:{}", employeeInfo);
        List<Long> employeeIds = Arrays.asList(employeeInfo.values().toArray(new Long[0]));
        // 获取任职经历 （获取人员所有的任职经历）
        DynamicObject[] empposorgrels = FilPerScopeApplicationService.getAllEmpposorgrelByEmployeeIds(employeeIds);
        Map<Long, List<DynamicObject>> empposorgrelMap = new HashMap<>(16);
        // 获取外事管理单位信息 通过名称获取管理单位
        DynamicObject[] personalPassportManageOrgInfo = MANAGE_ORG_QUERY_SERVICE.getManageOrgNameInfos("1", manageOrgNameList);
        // Keyed by management unit name. If two units share a name, the later one overwrites the
        // earlier.
        Map<String, DynamicObject> personalPassportManageOrgInfoMap = new HashMap<>(personalPassportManageOrgInfo.length);
        for (DynamicObject onePersonalPassport : personalPassportManageOrgInfo) {
            // Unlike isManageOrgExist, this map does not check the enable flag. Rows naming a
            // disabled unit have already failed validation.
            personalPassportManageOrgInfoMap.put(onePersonalPassport.getString("manageorg.name"), onePersonalPassport.getDynamicObject("manageorg"));
        }
        // 获取因公管理单位信息
        DynamicObject[] onBusManageOrgInfo = MANAGE_ORG_QUERY_SERVICE.getOnBusManageOrgInfo("0", null);
        // 任职经历的行政组织表
        Map<Long, Set<Long>> paramMap = new HashMap<>(16);
        for (DynamicObject empposorgrel : empposorgrels) {
            // Every admin org of any relation maps to the single business type. Repeated orgs just
            // overwrite the same value.
            paramMap.put(empposorgrel.getLong("adminorg.id"), Collections.singleton(HRCSRpcConstants.BIZ_TYPE));
            // Relations are grouped by employee id so that doMapSave can find a person's relations
            // through employeeInfo.
            List<DynamicObject> empposorgrelList = empposorgrelMap.get(empposorgrel.getLong("employee.id"));
            if (empposorgrelList == null) {
                List<DynamicObject> empposorgrelNewList = new ArrayList<>(10);
                empposorgrelNewList.add(empposorgrel);
                empposorgrelMap.put(empposorgrel.getLong("employee.id"), empposorgrelNewList);
            } else {
                empposorgrelList.add(empposorgrel);
            }
        }
        LOGGER.info("FilPerInitDataService.save.empposorgrelMap:{}", empposorgrelMap);
        LOGGER.info("FilPerInitDataService.save.paramMap:{}", paramMap);
        // Each result map is read in doMapSave through the keys "adminOrgId" and "hrBuId", linking
        // an admin org to an HR business unit.
        List<Map<String, Long>> resultList = HrmpExternalService.getHrBuByBusinessType(paramMap, HRCSRpcConstants.BIZ_OBJ_TYPE);
        LOGGER.info("FilPerInitDataService.save.resultList:{}", resultList);

        // 人员类别
        DynamicObject[] recPersonTypes = RecPersonTypeQueryService.getAllRecPersonType();
        // 逐条保存数据
        List<DynamicObject> filPersons = new ArrayList<>(10);
        for (Map<String, Object> map : data) {
            // Rows that failed validation are skipped inside mapSave. Passing rows append one new
            // record to filPersons.
            this.mapSave(personInfo, employeeInfo, empposorgrelMap, cadreMap, resultList, recPersonTypes, filPersons, personalPassportManageOrgInfoMap, onBusManageOrgInfo, map);
        }

        // Defaults from the base class are applied only when at least one record was built.
        if (filPersons.size() > 0) {
            this.setInitDefalutValue(filPersons);
        }
        // Save runs even with an empty array, for example when the license check failed for every
        // row.
        FILPERSONMG_DOMAIN_SERVICE.save(filPersons.toArray(new DynamicObject[0]));

        // 根据备案人员生成证件
        Long batchNumber = super.getInitInParam().getBatchNumber();
        // Certificates are created from the records saved under this batch number, not from the
        // in-memory list.
        this.initCertificate(batchNumber);
    }

    /**
     * 证件信息初始化
     *
     * @param batchNumber
     */
    public void initCertificate(Long batchNumber) {
        // Reads back the records of this batch and asks the certificate service to initialize
        // certificates for them with "enable".
        DynamicObject[] effectFilPers = FILPERSONMG_DOMAIN_SERVICE.getFilPerByBatchNumber(batchNumber);
        CERTIFICATE_APPLICATION_SERVICE.initCertificate("enable", effectFilPers);

        List<Long> effectFilPerIds = Arrays.stream(effectFilPers).map(effectFilPer -> effectFilPer.getLong("id")).collect(Collectors.toList());
        // The certificates just created are read again by filing-person id so that base-class
        // defaults can be applied before they are updated.
        DynamicObject[] certIfiCates = CERTIFICATE_QUERY_SERVICE.getCertIfiCateByFilPerIds(effectFilPerIds);
        if (certIfiCates.length > 0) {
            this.setInitDefalutValue(Arrays.asList(certIfiCates));
        }
        DOMAIN_SERVICE.updateCertIfiCate(certIfiCates);
    }

    /**
     * 逐条执行保存
     *
     * @param personInfo
     * @param employeeInfo
     * @param empposorgrelMap
     * @param cadreMap
     * @param resultList
     * @param recPersonTypes
     * @param filPersons
     * @param personalPassportManageOrg
     * @param onBusManageOrgInfo
     * @param map
     */
    public void mapSave(DynamicObject[] personInfo, Map<Long, Long> employeeInfo, Map<Long, List<DynamicObject>> empposorgrelMap, Map<Long, Long> cadreMap, List<Map<String, Long>> resultList, DynamicObject[] recPersonTypes, List<DynamicObject> filPersons, Map<String, DynamicObject> personalPassportManageOrg, DynamicObject[] onBusManageOrgInfo, Map<String, Object> map) {
        Map<Long, InitOutMessage> initOutMessageMap = super.getInitOutParam().getData();
        InitOutMessage initOutMessage = initOutMessageMap.get(map.get("id"));
        // A row whose validation message is not a success produces no record.
        if (!initOutMessage.getSuccess()) {
            return;
        }

        this.doMapSave(personInfo, employeeInfo, empposorgrelMap, cadreMap, resultList, recPersonTypes, filPersons, personalPassportManageOrg, onBusManageOrgInfo, map);
    }

    /**
     * 执行逐条保存
     *
     * @param personInfo
     * @param employeeInfo
     * @param empposorgrelMap
     * @param cadreMap
     * @param resultList
     * @param recPersonTypes
     * @param filPersons
     * @param personalPassportManageOrg
     * @param onBusManageOrgInfo
     * @param map
     */
    public void doMapSave(DynamicObject[] personInfo, Map<Long, Long> employeeInfo, Map<Long, List<DynamicObject>> empposorgrelMap, Map<Long, Long> cadreMap, List<Map<String, Long>> resultList, DynamicObject[] recPersonTypes, List<DynamicObject> filPersons, Map<String, DynamicObject> personalPassportManageOrg, DynamicObject[] onBusManageOrgInfo, Map<String, Object> map) {
        String number = map.get("personnumber").toString();
        String name = map.get("personname").toString();
        String manageOrgName = map.get("manageorg").toString();
        DynamicObject filPerson = FILPERSONMG_DOMAIN_SERVICE.generateEmptyDynamicObject();

        // 获取人员任职经历表需要的数据
        DynamicObject personExist = this.isPersonEmpPosOrgRelExist(personInfo, number, name, employeeInfo, empposorgrelMap);
        // Returns null when no matching person has an effective relation (datastatus and
        // businessstatus both "1"). The row is then left out of filPersons.
        if (personExist == null) {
            // 这是上面判断过的字段，所以理论上personExist是不可能为空的
            return;
        }
        filPerson.set("number", personExist.getString("name"));
        filPerson.set("person", personExist.getLong("id"));
        //将是否干部设置为是
        Long cadreId = cadreMap.get(personExist.getLong("id"));
        // The cadre link and iscadre flag are set only for people found in cadreMap with a
        // positive id. Others keep the empty object's defaults.
        if (cadreId != null && cadreId > 0) {
            filPerson.set("cadrefile", cadreId);
            filPerson.set("iscadre", 1);
        }
        Long employeeId = employeeInfo.get(personExist.getLong("id"));
        filPerson.set("employee", employeeId);

        // 管理单位
        DynamicObjectCollection manageOrgs = filPerson.getDynamicObjectCollection("manageorg");
        // With an on-business unit present, the collection gets two entries: index 0 is that unit
        // and index 1 is the unit named in the row. Otherwise the row's unit is the only entry.
        if (onBusManageOrgInfo.length != 0) {
            manageOrgs.addNew();
            manageOrgs.get(0).set("fbasedataid", onBusManageOrgInfo[0].getDynamicObject("manageorg"));
            manageOrgs.addNew();
            manageOrgs.get(1).set("fbasedataid", personalPassportManageOrg.get(manageOrgName));
        } else {
            manageOrgs.addNew();
            manageOrgs.get(0).set("fbasedataid", personalPassportManageOrg.get(manageOrgName));
        }
        // 主外管单位
        filPerson.set("primanageorg", personalPassportManageOrg.get(manageOrgName));
        // The index field holds the person id.
        filPerson.set("indexfield", personExist.getLong("id"));

        List<DynamicObject> empPosOrgRelList = empposorgrelMap.get(employeeId);
        if (empPosOrgRelList != null) {
            for (DynamicObject empPosOrgRel : empPosOrgRelList) {
                String dataStatus = empPosOrgRel.getString("datastatus");
                String businessStatus = empPosOrgRel.getString("businessstatus");

                // 获取有效数据的数据
                if ("1".equals(dataStatus) && "1".equals(businessStatus)) {
                    // This runs for every effective relation. If there are several, the employment
                    // relation and admin org come from the last one in the list.
                    filPerson.set("empposorgrel", empPosOrgRel.getLong("id"));

                    // 行政组织为任职经历中的行政组织
                    long adminOrgId = empPosOrgRel.getLong("adminorg.id");
                    filPerson.set("admorg", adminOrgId);
                    // 根据“任职经历的行政组织对应人员内码表”（人员内码从任职获取）查“组织的业务往来编码”表（组织直接拿单据上的），得到：组织
                    for (Map<String, Long> result : resultList) {
                        // The Long is unboxed for the comparison with the primitive id. Each
                        // matching result overwrites org, so the last match wins.
                        Long hrAdminOrgId = result.get("adminOrgId");
                        if (hrAdminOrgId == adminOrgId) {
                            Long hrBuId = result.get("hrBuId");
                            filPerson.set("org", hrBuId);
                        }
                    }
                }

                // 备案日期落在任职经历有效期内时，取该任职经历的公司、部门、职位信息
                Date regDate = (Date) map.get("regdate");
                // The date-range check below applies to every relation, effective or not. A record
                // without a filing date gets no company, department or position values.
                if (regDate != null) {
                    Date startDate = empPosOrgRel.getDate("startdate");
                    Date endDate = empPosOrgRel.getDate("enddate");
                    // Both bounds are inclusive: a filing date equal to the start date or to the
                    // end date still matches. If several relations match, the last one wins.
                    if (!regDate.before(startDate) && !regDate.after(endDate)) {
                        filPerson.set("company", empPosOrgRel.getString("company.name"));
                        filPerson.set("depemp", empPosOrgRel.getString("adminorg.name"));
                        filPerson.set("job", empPosOrgRel.getString("job.name"));
                        filPerson.set("position", empPosOrgRel.getString("position.name"));
                        filPerson.set("stdposition", empPosOrgRel.getString("stdposition.name"));
                    }
                }
            }
        }

        Object recPersonTypeName = map.get("recpersontype");
        for (DynamicObject recPersonType : recPersonTypes) {
            // The category is matched by exact name. The last match wins, and if nothing matches
            // the field stays unset.
            if (recPersonType.getString("name").equals(recPersonTypeName)) {
                filPerson.set("recpersontype", recPersonType.getLong("id"));
            }
        }
        // Entry method and status are fixed for every imported record.
        filPerson.set("entrymethod", "1");
        filPerson.set("status", "C");
        Object effStatus = map.get("effstatus");
        filPerson.set("effstatus", effStatus);
        // 有效状态为1时名册类型为0，否则为1
        if ("1".equals(effStatus)) {
            // Effective rows (effstatus "1") go into list type "0", and all other rows into list
            // type "1".
            filPerson.set("listtype", "0");
        } else {
            filPerson.set("listtype", "1");
        }
        filPerson.set("filingstatus", map.get("filingstatus"));
        filPerson.set("iregscopedate", map.get("iregscopedate"));
        filPerson.set("regdate", map.get("regdate"));
        filPerson.set("enable", "1");
        // Creator and modifier are the current user, and both timestamps are the time the record
        // is built.
        filPerson.set("creator", UserServiceHelper.getCurrentUserId());
        filPerson.set("createtime", new Date());
        filPerson.set("modifier", UserServiceHelper.getCurrentUserId());
        filPerson.set("modifytime", new Date());
        filPersons.add(filPerson);
    }

    @Override
    public void changeSuccessStatus() {
        // After the base status change, every certificate of the batch gets init status "2".
        super.changeSuccessStatus();

        Long batchNumber = super.getInitInParam().getBatchNumber();
        this.doUpdateStatus(batchNumber, "2");
    }

    @Override
    public void changeProcessingStatus() {
        super.changeProcessingStatus();

        Long batchNumber = super.getInitInParam().getBatchNumber();
        // Certificates of the batch get init status "0" while processing.
        this.doUpdateStatus(batchNumber, "0");
    }

    @Override
    public void changeValidatedStatus() {
        super.changeValidatedStatus();

        Long batchNumber = super.getInitInParam().getBatchNumber();
        // Certificates of the batch get init status "1" once validated.
        this.doUpdateStatus(batchNumber, "1");
    }

    @Override
    public void rollback() {
        super.rollback();

        Long batchNumber = super.getInitInParam().getBatchNumber();
        // Certificates created for the batch are deleted after the base rollback.
        DOMAIN_SERVICE.deleteCertIfiCateByBatchNumber(batchNumber);
    }

    /**
     * 校验人员姓名和编号是否在人员信息中都存在
     *
     * @param personInfo
     * @param number
     * @param name
     * @return
     */
    public DynamicObject isPersonExist(DynamicObject[] personInfo, String number, String name) {
        // Returns the first person whose number and name both equal the row's values, or null if
        // none does.
        for (DynamicObject person : personInfo) {
            String personNumber = person.getString("number");
            String personName = person.getString("name");
            if (number.equals(personNumber) && name.equals(personName)) {
                return person;
            }
        }
        return null;
    }

    /**
     * 校验人员姓名和编号是否在人员信息和人员任职经历中都存在
     *
     * @param personInfo
     * @param number
     * @param name
     * @param employeeInfo
     * @param empposorgrelMap
     * @return
     */
    public DynamicObject isPersonEmpPosOrgRelExist(DynamicObject[] personInfo, String number, String name, Map<Long, Long> employeeInfo, Map<Long, List<DynamicObject>> empposorgrelMap) {
        // Only a person whose employee has at least one relation with datastatus and
        // businessstatus both "1" is returned. The first such person wins.
        for (DynamicObject person : personInfo) {
            String personNumber = person.getString("number");
            String personName = person.getString("name");
            if (number.equals(personNumber) && name.equals(personName)) {
                Long employeeId = employeeInfo.get(person.getLong("id"));
                List<DynamicObject> empPosOrgRels = empposorgrelMap.get(employeeId);
                for (DynamicObject empPosOrgRel : empPosOrgRels) {
                    String dataStatus = empPosOrgRel.getString("datastatus");
                    String businessStatus = empPosOrgRel.getString("businessstatus");

                    // 获取有效数据的数据
                    if ("1".equals(dataStatus) && "1".equals(businessStatus)) {
                        return person;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 校验已生效的备案人员是否存在
     *
     * @param notEffectFilPers
     * @param data
     * @param number
     * @param name
     * @return
     */
    public boolean isNotEffectFilPerExist(DynamicObject[] notEffectFilPers, List<Map<String, Object>> data, String number, String name) {
        // A matching existing record, looked up by person number and name, makes the row fail at
        // once.
        for (DynamicObject notEffectFilPer : notEffectFilPers) {
            String personNumber = notEffectFilPer.getString("person.number");
            String personName = notEffectFilPer.getString("person.name");
            if (number.equals(personNumber) && name.equals(personName)) {
                return true;
            }
        }

        // 校验导入数据是否在导入数据中存在多条相同的备案人员
        int personCount = 0;
        // The row itself is counted too, so a count of 1 means it is unique. With two identical
        // rows the count is 2, and both rows fail.
        for (Map<String, Object> map : data) {
            String personNumber = map.get("personnumber").toString();
            String personName = map.get("personname").toString();
            if (number.equals(personNumber) && name.equals(personName)) {
                personCount++;
            }
        }
        // 根据人员编号和姓名查询到次数大于1次则校验不通过
        return personCount > 1;
    }

    /**
     * 校验任职经历在任
     *
     * @param empposorgrels
     * @param number
     * @param name
     * @return
     */
    public boolean isEmpposorgrelExist(DynamicObject[] empposorgrels, String number, String name) {
        // True when any relation from the validation query belongs to a person with this number
        // and name.
        for (DynamicObject empposorgrel : empposorgrels) {
            String personNumber = empposorgrel.getString("person.number");
            String personName = empposorgrel.getString("person.name");
            if (number.equals(personNumber) && name.equals(personName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断管理单位是否存在
     *
     * @param manageOrgName
     * @param manageOrgArray
     * @return
     */
    private boolean isManageOrgExist(String manageOrgName, DynamicObject[] manageOrgArray) {
        // A unit counts only when its name matches and its enable value is "1". A same-named unit
        // that is not enabled fails the check.
        for (DynamicObject oneManageOrg : manageOrgArray) {
            String orgName = oneManageOrg.getString("manageorg.name");
            String enable = oneManageOrg.getString("enable");
            if (manageOrgName.equals(orgName) && "1".equals(enable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 批量修改证件初始化状态
     *
     * @param batchNumber
     * @param initStatus
     */
    public void doUpdateStatus(Long batchNumber, String initStatus) {
        // Sets the same init status on every certificate of the batch and writes them back in one
        // update.
        DynamicObject[] certIfiCates = CERTIFICATE_QUERY_SERVICE.getCertIfiCateByBatchNumber(batchNumber);
        for (DynamicObject certIfiCate : certIfiCates) {
            certIfiCate.set("initstatus", initStatus);
        }
        DOMAIN_SERVICE.updateCertIfiCate(certIfiCates);
    }
}
