/*
 * Runs an initialization batch that imports control certificate data for filed persons, where each
 * row names a person, a control certificate type and the certificate details. validate checks
 * every row against filing persons, existing and effective certificates and enabled certificate
 * types, and records a success or an error text per row id in the shared out-param. save reruns
 * validation, then for rows marked successful fills the person's matching certificates and builds
 * one certificate info and one storage record for each. Status changes rewrite the batch's
 * certificate infos, and rollback deletes those infos and their storage records and rebuilds the
 * certificates from the filing persons.
 */
package kd.sihc.soefam.business.domain.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.init.AbstractInitDomainDataService;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.domain.certificate.CertificateDomainService;
import kd.sihc.soefam.business.domain.filingspersonmg.FilPersonMgDomainService;
import kd.sihc.soefam.business.queryservice.CertificateQueryService;
import kd.sihc.soefam.business.queryservice.ConCertTypeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

public class FilPerCertInitDataService
        extends AbstractInitDomainDataService {

    private static final Log LOGGER = LogFactory.getLog(FilPerCertInitDataService.class);
    /**
     * Service handles are built once when the class loads and are shared by all instances; every
     * lookup and save below goes through them.
     */
    private static final FilPersonMgDomainService FILPERSONMG_DOMAIN_SERVICE = FilPersonMgDomainService.init();
    private static final CertificateQueryService CERTIFICATE_QUERY_SERVICE = ServiceFactory.getService(CertificateQueryService.class);
    private static final CertificateApplicationService CERTIFICATE_APPLICATION_SERVICE = ServiceFactory.getService(CertificateApplicationService.class);
    private static final CertificateDomainService DOMAIN_SERVICE = ServiceFactory.getService(CertificateDomainService.class);

    /**
     *@description 校验
     **/
    public void validate() {
        // The batch rows sit in a list under the "data" key, each a map of column names to values
        // plus a Long "id" that keys the per-row results.
        Map<String, Object> info = getInfoWithMap();
        List<Map<String, Object>> data = (List<Map<String, Object>>) info.get("data");
        doValidate(data);
    }

    /**
     *@description 校验
     **/
    public void doValidate(List<Map<String, Object>> data) {
        // Numbers and names are collected in row order so that filing persons, certificates and
        // enabled types for the whole batch come from four queries, and each row is then matched
        // in memory instead of querying per row.
        List<Object> personNumber = data.stream().map(map -> map.get("personnumber")).collect(Collectors.toList());
        List<Object> personName = data.stream().map(map -> map.get("personname")).collect(Collectors.toList());
        DynamicObject[] filPersons = FILPERSONMG_DOMAIN_SERVICE.getFilPersonByNameAndNumber(personNumber, personName);
        DynamicObject[] certIfiCates = CERTIFICATE_QUERY_SERVICE.getCertIfiCateByPersonNumber(personNumber);
        DynamicObject[] effectCertIfiCates = CERTIFICATE_QUERY_SERVICE.getEffectCertIfiCateByPersonNumber(personNumber);
        DynamicObject[] enableConCertTypes = ConCertTypeQueryService.getEnableConCertTypes();
        for(Map<String, Object> map : data){
            mapValicate(filPersons, certIfiCates, effectCertIfiCates, enableConCertTypes, map);
        }
    }

    /**
     *@description 校验单行数据，记录成功或错误信息
     **/
    public void mapValicate(DynamicObject[] filPersons, DynamicObject[] certIfiCates, DynamicObject[] effectCertIfiCates,
                            DynamicObject[] enableConCertTypes, Map<String, Object> map) {
        // Every check below runs regardless of earlier failures and appends its message to msg, so
        // one row can report several problems at once; personnumber, personname and storagedate
        // must be present or this throws.
        String number = map.get("personnumber").toString();
        String name = map.get("personname").toString();
        String msg = "";
        DynamicObject filPersonExist = isFilPersonExist(filPersons, number, name);
        if(filPersonExist == null){
            msg = msg + ResManager.loadKDString("无已生效的备案人员。", "FilPerCertInitDataService_0", "sihc-soefam-business");
        }

        Object signDate = map.get("signdate");
        Object perValDate = map.get("pervaldate");
        // Only checked when both dates are filled; equal dates pass, so a sign date and valid-to
        // date on the same day add no message.
        if(signDate != null && perValDate != null && ((Date)signDate).after((Date)perValDate)){
            msg = msg + ResManager.loadKDString("签发日期应早于有效期至日期。", "FilPerCertInitDataService_1", "sihc-soefam-business");
        }

        Object conCertType = map.get("concerttype");
        Object certNumber = map.get("certnumber");
        // A duplicate needs the same person number and name, the same type name and the same
        // certificate number; the message names the type taken from the found certificate.
        DynamicObject certIfiCateExist = isCertIfiCateExist(certIfiCates, number, name, conCertType, certNumber);
        if(certIfiCateExist != null){
            msg = msg + String.format(Locale.ROOT,ResManager.loadKDString("“%1$s”存在相同证照号码“%2$s”。", "FilPerCertInitDataService_2", "sihc-soebs-business"),
                    certIfiCateExist.getString("concerttype.name"), certNumber);
        }

        DynamicObject effectCertIfiCateExist = isEffectCertIfiCateExist(effectCertIfiCates, number, name, conCertType);
        if(effectCertIfiCateExist != null){
            msg = msg + String.format(Locale.ROOT,ResManager.loadKDString("存在生效中的“%s”。", "FilPerCertInitDataService_4", "sihc-soebs-business"), conCertType);
        }

        // The row's type is matched against enabled type names by exact string equality, so a type
        // spelled differently from the stored name is reported as unavailable.
        boolean conCertTypeIsEnable = false;
        for(DynamicObject enableConCertType : enableConCertTypes){
            String conCertTypeName = enableConCertType.getString("name");
            if(conCertTypeName.equals(conCertType)){
                conCertTypeIsEnable = true;
            }
        }
        if(!conCertTypeIsEnable){
            msg = msg + String.format(Locale.ROOT,ResManager.loadKDString("管控证照类型“%s”不可用。", "FilPerCertInitDataService_6", "sihc-soebs-business"),
                    conCertType);
        }
        // Employment state is checked only when a filing person was found; both the business
        // status and the data status of its empposorgrel must be "1".
        if(filPersonExist != null){
            DynamicObject empposorgrel = filPersonExist.getDynamicObject("empposorgrel");
            String businessStatus = empposorgrel.getString("businessstatus");
            String dataStatus = empposorgrel.getString("datastatus");
            if(!"1".equals(businessStatus) || !"1".equals(dataStatus)){
                msg = msg + ResManager.loadKDString("人员无生效中的任职经历。", "FilPerInitDataService_5", "sihc-soefam-business");
            }
        }
        Date storageDate = (Date)map.get("storagedate");
        Date nowDate = getNowDate();
        // getNowDate returns today's 00:00, so any storage date later than that moment, including
        // a time later today, adds this error.
        if(storageDate.after(nowDate)){
            msg = msg + ResManager.loadKDString("入库日期应早于或等于当前日期。", "FilPerInitDataService_8", "sihc-soefam-business");
        }


        // Each message appended above ends with a full stop; in the error branch the last
        // character is cut and one full stop appended, so the text ends with a single one.
        if("".equals(msg)){
            this.getInitOutParam().addSuccessMsg((Long) map.get("id"),"","");
        } else {
            this.getInitOutParam().addErrorMsg((Long) map.get("id"), msg.substring(0, msg.length()-1) + "。");
        }
    }

    /**
     *@description 保存
     **/
    public void save() {
        // Validation runs first because mapSave reads each row's success flag from the out-param
        // that validation fills.
        validate();
        Map<String, Object> info = getInfoWithMap();
        List<Map<String, Object>> data = (List<Map<String, Object>>) info.get("data");
        doSave(data);
    }

    /**
     *@description 保存
     **/
    public void doSave(List<Map<String, Object>> data){
        List<Object> personNumber = data.stream().map(map -> map.get("personnumber")).collect(Collectors.toList());
        List<Object> personName = data.stream().map(map -> map.get("personname")).collect(Collectors.toList());
        DynamicObject[] filPersons = FILPERSONMG_DOMAIN_SERVICE.getFilPersonByNameAndNumber(personNumber, personName);
        // Certificates are fetched by the person ids of filing persons matched on number and name;
        // a row whose person has no filing person finds no certificate to fill.
        List<Long> personIds = Arrays.stream(filPersons).map(filPerson -> filPerson.getLong("person.id")).collect(Collectors.toList());
        DynamicObject[] certIfiCates = CERTIFICATE_QUERY_SERVICE.getCertIfiCateByPersonIds(personIds);
        // The three lists are filled in step by mapSave, one entry each per matched certificate,
        // and saved together once all rows are processed.
        List<DynamicObject> certIfiCateList = new ArrayList<>(10);
        List<DynamicObject> certInfoList = new ArrayList<>(10);
        List<DynamicObject> certInRegList = new ArrayList<>(10);

        for(Map<String, Object> map : data){
            mapSave(certIfiCates, certIfiCateList, certInfoList, certInRegList, map);
        }

        saveAllCertObj(certIfiCateList, certInfoList, certInRegList);
    }

    /**
     *@description 保存实体
     **/
    public void saveAllCertObj(List<DynamicObject> certIfiCateList, List<DynamicObject> certInfoList,
                               List<DynamicObject> certInRegList) {
        // Init default values are applied only to non-empty certificate and certificate info
        // lists; storage records are saved without this step.
        if(certIfiCateList.size() > 0) {
            setInitDefalutValue(certIfiCateList);
        }
        if(certInfoList.size() > 0) {
            setInitDefalutValue(certInfoList);
        }

        // Certificates are updated before their infos and storage records are saved, and each call
        // takes the whole batch as one array.
        DOMAIN_SERVICE.updateCertIfiCate(certIfiCateList.toArray(new DynamicObject[0]));
        DOMAIN_SERVICE.saveOnlyCertInfo(certInfoList.toArray(new DynamicObject[0]));
        DOMAIN_SERVICE.saveCerInReg(certInRegList.toArray(new DynamicObject[0]));
    }

    /**
     *@description 仅处理校验通过的行
     **/
    public void mapSave(DynamicObject[] certIfiCates, List<DynamicObject> certIfiCateList, List<DynamicObject> certInfoList,
                        List<DynamicObject> certInRegList, Map<String, Object> map){
        // The row's result is looked up by its Long id; a row that failed validation is skipped,
        // so nothing is written for it.
        Map<Long, InitOutMessage> initOutMessageMap = this.getInitOutParam().getData();
        InitOutMessage initOutMessage = initOutMessageMap.get(map.get("id"));
        if(!initOutMessage.getSuccess()){
            return;
        }

        doMapSave(certIfiCates, certIfiCateList, certInfoList, certInRegList, map);
    }

    /**
     *@description 为匹配的管控证照生成证照信息和入库记录
     **/
    public void doMapSave(DynamicObject[] certIfiCates, List<DynamicObject> certIfiCateList, List<DynamicObject> certInfoList,
                          List<DynamicObject> certInRegList, Map<String, Object> map) {
        String number = map.get("personnumber").toString();
        String conCertType = map.get("concerttype").toString();

        // One id is reserved per fetched certificate, the most this row can match, so idIndex
        // never passes the array end; for example with 4 certificates and 1 match only the first
        // id is used.
        int length = certIfiCates.length;
        long[] certInfoIds = ORM.create().genLongIds("soefam_certinfo", length);
        int idIndex = 0;

        // A certificate matches when its filing person's number equals the row's person number and
        // its type name equals the row's type; the person name is not compared here, and each
        // match gets its own info and storage record.
        for(DynamicObject certIfiCate : certIfiCates){
            String filPersonNumber = certIfiCate.getString("filperson.person.number");
            String conCertTypeName = certIfiCate.getString("concerttype.name");
            if(number.equals(filPersonNumber) && conCertType.equals(conCertTypeName)){
                DynamicObject certInfo = DOMAIN_SERVICE.generateCertInfo();
                long certInfoId = certInfoIds[idIndex];
                // The id is set before saving because the storage record below refers to this info
                // by the same id.
                certInfo.set("id", certInfoId);
                idIndex++;
                DynamicObject certInReg = DOMAIN_SERVICE.generateCertInReg();
                //管控证照库存状态，放置地点，本部备案份数
                certIfiCate.set("stockstatus", "B");
                certIfiCate.set("storageplace", map.get("storageplace"));
                certIfiCate.set("onfilenum", map.get("onfilenum"));
                certIfiCate.set("certinfo", certInfo);
                certIfiCate.set("managestatus", "A");
                certIfiCate.set("creator", UserServiceHelper.getCurrentUserId());
                certIfiCate.set("createtime", new java.util.Date());
                certIfiCate.set("modifier", UserServiceHelper.getCurrentUserId());
                certIfiCate.set("modifytime", new java.util.Date());

                //证照信息状态，证照编号，签发日期，有效期至，签发机关，签发地点，备注
                certInfo.set("enable", "1");
                certInfo.set("status", "C");
                certInfo.set("certnumber", map.get("certnumber"));
                certInfo.set("signdate", map.get("signdate"));
                Object perValDate = map.get("pervaldate");
                certInfo.set("pervaldate", perValDate);
                certInfo.set("signorg", map.get("signorg"));
                certInfo.set("signplace", map.get("signplace"));
                certInfo.set("remarks", map.get("remarks"));
                certInfo.set("certificate", certIfiCate.getLong("id"));
                //证照状态
                if(perValDate != null) {
                    Date nowDate = getNowDate();
                    if(((Date)perValDate).before(nowDate)){
                        certInfo.set("effectivestatus", "0");
                    } else{
                        certInfo.set("effectivestatus", "1");
                    }
                }
                //创建人、修改人及组织
                certInfo.set("creator", UserServiceHelper.getCurrentUserId());
                certInfo.set("createtime", new java.util.Date());
                certInfo.set("modifier", UserServiceHelper.getCurrentUserId());
                certInfo.set("modifytime", new java.util.Date());
                // The info takes its org from the certificate it belongs to.
                certInfo.set("org", certIfiCate.getDynamicObject("org"));

                //入库日期，管控证照，存放地点，备注，证照信息，最新记录
                certInReg.set("storagedate", map.get("storagedate"));
                certInReg.set("certificate", certIfiCate.getLong("id"));
                certInReg.set("storagelocation", map.get("storageplace"));
                certInReg.set("remark", ResManager.loadKDString("初始化证照信息创建", "FilPerCertInitDataService_5", "sihc-soefam-business"));
                certInReg.set("certinfo", certInfoId);
                // Each new info gets exactly one storage record here, and that record is flagged
                // as the latest.
                certInReg.set("latestrecord", "1");
                certInReg.set("creator", UserServiceHelper.getCurrentUserId());
                certInReg.set("createtime", new java.util.Date());
                certInReg.set("modifier", UserServiceHelper.getCurrentUserId());
                certInReg.set("modifytime", new java.util.Date());

                certIfiCateList.add(certIfiCate);
                certInfoList.add(certInfo);
                certInRegList.add(certInReg);
            }
        }
    }

    /**
     *@description 更改成功状态
     **/
    @Override
    public void changeSuccessStatus() {
        // Status codes written to the batch's certificate infos are "2" after success, "0" while
        // processing and "1" once validated, each after the base class has changed its own status.
        super.changeSuccessStatus();
        Long batchNumber = this.getInitInParam().getBatchNumber();
        doUpdateStatus(batchNumber, "2");
    }

    /**
     *@description 更改处理中状态
     **/
    @Override
    public void changeProcessingStatus() {
        super.changeProcessingStatus();
        Long batchNumber = this.getInitInParam().getBatchNumber();
        doUpdateStatus(batchNumber, "0");
    }

    /**
     *@description 更改已校验状态
     **/
    @Override
    public void changeValidatedStatus() {
        super.changeValidatedStatus();
        Long batchNumber = this.getInitInParam().getBatchNumber();
        doUpdateStatus(batchNumber, "1");
    }

    /**
     *@description 反初始化
     **/
    @Override
    public void rollback() {
        Long batchNumber = this.getInitInParam().getBatchNumber();
        // The batch's certificates are fetched before super.rollback() runs, and this list drives
        // the storage record deletion and the rebuild in doRollback.
        DynamicObject[] certIfiCates = CERTIFICATE_QUERY_SERVICE.getCertIfiCateByBatchNumber(batchNumber);
        super.rollback();
        doRollback(batchNumber, certIfiCates);
    }

    /**
     *@description 反初始化
     **/
    public void doRollback(Long batchNumber, DynamicObject[] certIfiCates) {
        //删除证照信息
        DOMAIN_SERVICE.deleteCertInfoByBatchNumber(batchNumber);
        //删除入库记录
        List<Long> certIfiCateIds = Arrays.stream(certIfiCates).map(certIfiCate -> certIfiCate.getLong("id")).collect(Collectors.toList());
        // Certificate infos are deleted by batch number, while storage records go by the ids of
        // the certificates fetched before the base rollback.
        DOMAIN_SERVICE.deleteCertInRegByCertIfiCateIds(certIfiCateIds);

        //重新初始化管控证照（备案人员按id去重）
        Map<Long, DynamicObject> filPersons = Arrays.stream(certIfiCates).map(certIfiCate -> certIfiCate.getDynamicObject("filperson"))
                .collect(Collectors.toMap(filPerson -> filPerson.getLong("id"), filPerson -> filPerson, (first, second) -> first, LinkedHashMap::new));
        // Filing persons are deduplicated by id, keeping the first seen in encounter order; for
        // example certificates of filing persons 5, 5 and 7 yield 5 and 7, and initCertificate is
        // called once with them under the "enable" argument.
        CERTIFICATE_APPLICATION_SERVICE.initCertificate("enable",filPersons.values().toArray(new DynamicObject[0]));

        //从备案人员回写初始化信息
        List<Long> personIds = Arrays.stream(certIfiCates).map(certIfiCate -> certIfiCate.getLong("person.id")).collect(Collectors.toList());
        // Certificates are re-read by person id after the rebuild, and each copies its init data
        // source, status and batch from its filing person before all are updated in one call.
        DynamicObject[] newCertIfiCates = CERTIFICATE_QUERY_SERVICE.getCertIfiCateByPersonIds(personIds);
        for(DynamicObject newCertIfiCate : newCertIfiCates){
            newCertIfiCate.set("initdatasource", newCertIfiCate.getString("filperson.initdatasource"));
            newCertIfiCate.set("initstatus", newCertIfiCate.getString("filperson.initstatus"));
            newCertIfiCate.set("initbatch", newCertIfiCate.getLong("filperson.initbatch"));
        }
        DOMAIN_SERVICE.updateCertIfiCate(newCertIfiCates);
    }

    /**
     * Linear scan that returns the first filing person whose person number and name both equal the
     * row's, or null if none does.
     */
    public DynamicObject isFilPersonExist(DynamicObject[] filPersons, String number, String name) {
        for(DynamicObject filPerson : filPersons){
            String personNumber = filPerson.getString("person.number");
            String personName = filPerson.getString("person.name");
            if(number.equals(personNumber) && name.equals(personName)){
                return filPerson;
            }
        }
        return null;
    }

    /**
     * Returns the first certificate of the same person, by number and name, with the same type
     * name and certificate number, or null.
     */
    public DynamicObject isCertIfiCateExist(DynamicObject[] certIfiCates, String number, String name,
                                            Object conCertType, Object certNumber) {
        for(DynamicObject certIfiCate : certIfiCates){
            String personNumber = certIfiCate.getString("filperson.person.number");
            String personName = certIfiCate.getString("filperson.person.name");
            String conCertTypeName = certIfiCate.getString("concerttype.name");
            String certIfiCateNumber = certIfiCate.getString("certinfo.certnumber");
            if(personNumber.equals(number) && personName.equals(name)
                    && conCertTypeName.equals(conCertType) && certNumber.equals(certIfiCateNumber)){
                return certIfiCate;
            }
        }
        return null;
    }

    /**
     * Like the duplicate search but without the certificate number: returns the first effective
     * certificate of this person and type, or null.
     */
    public DynamicObject isEffectCertIfiCateExist(DynamicObject[] effectCertIfiCates, String number, String name, Object conCertType) {
        for(DynamicObject effectCertIfiCate : effectCertIfiCates){
            String personNumber = effectCertIfiCate.getString("filperson.person.number");
            String personName = effectCertIfiCate.getString("filperson.person.name");
            String conCertTypeName = effectCertIfiCate.getString("concerttype.name");
            if(personNumber.equals(number) && personName.equals(name)
                    && conCertTypeName.equals(conCertType)){
                return effectCertIfiCate;
            }
        }
        return null;
    }

    /**
     *@description 更新批次下证照信息的初始化状态
     **/
    public void doUpdateStatus(Long batchNumber, String initStatus) {
        // Every certificate info of the batch gets the same init status, and all are updated in
        // one call.
        DynamicObject[] certInfos = CERTIFICATE_QUERY_SERVICE.getCertInfoByBatchNumber(batchNumber);
        for(DynamicObject certInfo : certInfos){
            certInfo.set("initstatus", initStatus);
        }
        DOMAIN_SERVICE.updateCertInfo(certInfos);
    }

    /**
     *@description 获取当前日期
     **/
    public Date getNowDate() {
        // Truncates the current time to 00:00:00.000 in the default time zone, so 14:30 today
        // becomes 00:00 today; this is the cut-off for the storage-date and effective-status
        // checks.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set( Calendar.HOUR_OF_DAY, 0);
        cal.set( Calendar.MINUTE,0 );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0 );
        return cal.getTime();
    }

}
