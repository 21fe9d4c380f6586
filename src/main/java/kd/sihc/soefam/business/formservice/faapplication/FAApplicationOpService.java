/*
 * Static handlers that adjust bills at the start of an operation's transaction for save, submit,
 * unsubmit, audit and terminate, and set the process status each step moves to. There are two
 * families. One rewrites the bill-level company, adminorg and position references. The other, the
 * OnBus methods, rewrites affcompany, inorg and inposition on every vispersonentity row. Submit
 * swaps those references to versioned ids and unsubmit swaps them back to each referenced object's
 * boid, so the two must stay symmetric, while save, submit, audit and terminate also call the
 * shared certificate service.
 */
package kd.sihc.soefam.business.formservice.faapplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.queryservice.FaApplyQueryService;
import kd.sihc.soefam.business.queryservice.NotGACApplyDomainService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.enums.ForAffProcessStatusEnum;

public class FAApplicationOpService {

    /**
     * Resolved once when the class loads and shared by every handler; it creates transfer
     * registrations and sets certificate management status.
     */
    private static final CertificateApplicationService CERTIFICATE_APPLICATION_SERVICE = ServiceFactory.getService(CertificateApplicationService.class);
    /**
     * Used only by submitSetEntity to reload the stored copy of a bill by its id.
     */
    private static final FaApplyQueryService FA_APPLY_QUERY_SERVICE = ServiceFactory.getService(FaApplyQueryService.class);

    /**
     * 保存前操作处理
     *
     * @param args param
     */
    public static void saveBeginOpHandle(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String processStatus = dataEntity.getString("processstatus");
            // 流程状态不为审批中的才会赋值待提交
            if (!ForAffProcessStatusEnum.STATUS_INPRO.getKey().equals(processStatus)) {
                dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_WAITSUB.getKey());
            }
        }

        // Only the first bill in the batch is checked for filpermanage and passed to the
        // registration, so other bills in a multi-bill save get the status change but no
        // registration.
        DynamicObject filPerManage = dataEntities[0].getDynamicObject("filpermanage");
        if (filPerManage != null) {
            // 执行转递登记
            DynamicObjectCollection concertTypes = dataEntities[0].getDynamicObjectCollection("concerttype");
            // Each concerttype row holds its base data in fbasedataid; the collected objects
            // become the type array for the registration, alongside a one-element file array built
            // from filpermanage.
            List<DynamicObject> concertTypeList = concertTypes.stream().map(concertType -> concertType.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            CERTIFICATE_APPLICATION_SERVICE.generateToLentOutReg(dataEntities[0], concertTypeList.toArray(new DynamicObject[0]), new DynamicObject[]{filPerManage});
        }
    }

    /**
     * 提交-过程中设值操作处理
     *
     * @param args param
     */
    public static void submitSetEntity(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // An empty batch leaves everything untouched.
        if (dataEntities.length > 0) {
            // 查询已保存的单据
            DynamicObject savedFaBill = FA_APPLY_QUERY_SERVICE.getFaBillById(dataEntities[0].getLong("id"));
            if (savedFaBill != null) {
                DynamicObjectCollection visAprDynObjColl = dataEntities[0].getDynamicObjectCollection("visaprocessentity");
                DynamicObjectCollection savedVisaEntries = savedFaBill.getDynamicObjectCollection("visaprocessentity");
                // The stored entries win only when they exist and their count differs from the
                // incoming ones. For example, 2 incoming rows against 3 stored rows are replaced
                // by the 3 stored rows. With 3 against 3, the incoming rows stay even if their
                // contents differ, and with 0 stored rows the incoming ones are kept.
                if (savedVisaEntries.size() != 0) {
                    if (visAprDynObjColl.size() != savedVisaEntries.size()) {
                        visAprDynObjColl.clear();
                        visAprDynObjColl.addAll(savedVisaEntries);
                    }
                }
            }
        }
    }

    /**
     * 提交-过程中操作处理
     *
     * @param args param
     */
    public static void submitBeginOpHandle(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Ids are gathered first so the external lookups below run once per kind for the whole
        // batch rather than once per bill; null references are skipped.
        List<Long> companyIdList = new ArrayList<>(10);
        List<Long> adminOrgIdList = new ArrayList<>(10);
        List<Long> positionIdList = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject company = dataEntity.getDynamicObject("company");
            if (company != null) {
                companyIdList.add(company.getLong("id"));
            }
            DynamicObject adminOrg = dataEntity.getDynamicObject("adminorg");
            if (adminOrg != null) {
                adminOrgIdList.add(adminOrg.getLong("id"));
            }
            DynamicObject position = dataEntity.getDynamicObject("position");
            if (position != null) {
                positionIdList.add(position.getLong("id"));
            }
        }

        // 批量查询外部数据
        Map<String, Map<String, Object>> companyInfo = HrmpExternalService.adminOrgInfoQuery(companyIdList, new Date());
        Map<String, Map<String, Object>> adminOrgInfo = HrmpExternalService.adminOrgInfoQuery(adminOrgIdList, new Date());
        Map<String, Object> positionInfo = HrmpExternalService.queryPositionHis(positionIdList, new Date());

        for (DynamicObject dataEntity : dataEntities) {

            DynamicObject company = dataEntity.getDynamicObject("company");
            if (company != null) {
                // When the lookup has an entry, the company reference is replaced by its "vid"
                // value; with no entry the original reference is left in place, and adminorg below
                // follows the same rule.
                Map<String, Object> idMap = companyInfo.get(company.getString("id"));
                if (idMap != null) {
                    Long vid = (Long) idMap.get("vid");
                    dataEntity.set("company", vid);
                }
            }

            DynamicObject adminOrg = dataEntity.getDynamicObject("adminorg");
            if (adminOrg != null) {
                Map<String, Object> idMap = adminOrgInfo.get(adminOrg.getString("id"));
                if (idMap != null) {
                    Long vid = (Long) idMap.get("vid");
                    dataEntity.set("adminorg", vid);
                }
            }

            DynamicObject position = dataEntity.getDynamicObject("position");
            if (position != null) {
                // The position result is nested: a "data" map whose "hisdata" list holds rows with
                // boid and id. A missing level at any point leaves the position unchanged.
                Map<String, List<Map<String, Object>>> dataMap = (Map<String, List<Map<String, Object>>>) positionInfo.get("data");
                if (dataMap != null) {
                    List<Map<String, Object>> hisDataList = dataMap.get("hisdata");
                    if (hisDataList != null) {
                        for (Map<String, Object> hisData : hisDataList) {
                            Long boId = (Long) hisData.get("boid");
                            // The local position still holds the original object after a set, so
                            // every row is compared with the original id; when several rows share
                            // that boid, the last one's id is kept.
                            if (position.getLong("id") == boId) {
                                Long id = (Long) hisData.get("id");
                                dataEntity.set("position", id);
                            }
                        }
                    }
                }
            }

            // Status and submit time are set on every bill, whether or not any reference lookup
            // found a match.
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_INPRO.getKey());
            dataEntity.set("submittime", new Date());
        }

        // As in saveBeginOpHandle, only the first bill drives the transfer registration.
        DynamicObject filPerManage = dataEntities[0].getDynamicObject("filpermanage");
        if (filPerManage != null) {
            // 执行转递登记
            DynamicObjectCollection concertTypes = dataEntities[0].getDynamicObjectCollection("concerttype");
            List<DynamicObject> concertTypeList = concertTypes.stream().map(concertType -> concertType.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            CERTIFICATE_APPLICATION_SERVICE.generateToLentOutReg(dataEntities[0], concertTypeList.toArray(new DynamicObject[0]), new DynamicObject[]{filPerManage});
        }
    }

    /**
     * 撤销提交-过程中操作处理
     *
     * @param args param
     */
    public static void unSubmitBeginOpHandle(BeginOperationTransactionArgs args) {
        // 涉外审批信息
        DynamicObject[] dataEntities = args.getDataEntities();
        // Reverses submitBeginOpHandle: each reference that is present is replaced by its own
        // boid, and the status goes back to waiting for submission.
        for (DynamicObject dataEntity : dataEntities) {
            // 从任职机构反写至过程中，取boId用于反写
            DynamicObject company = dataEntity.getDynamicObject("company");
            if (company != null) {
                dataEntity.set("company", company.getLong("boid"));
            }
            // 从行政组织反写至过程中，取boId用于反写
            DynamicObject adminOrg = dataEntity.getDynamicObject("adminorg");
            if (adminOrg != null) {
                dataEntity.set("adminorg", adminOrg.getLong("boid"));
            }
            // 从职位反写至过程中，取boId用于反写
            DynamicObject position = dataEntity.getDynamicObject("position");
            if (position != null) {
                dataEntity.set("position", position.getLong("boid"));
            }
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_WAITSUB.getKey());
        }
    }

    /**
     * 审核操作处理
     *
     * @param args args
     */
    public static void auditBeginOpHandle(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Besides marking the bill complete, the loop copies the bill-level company, adminorg
            // and position into the first vispersonentity row only, so each bill needs at least
            // one such row. These fields may hold plain ids because submitBeginOpHandle stores ids
            // in them.
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_COMP.getKey());
            // 涉外人员信息
            DynamicObjectCollection visPersonEntity = dataEntity.getDynamicObjectCollection("vispersonentity");
            // 从过程中反写至任职机构，兼容id和DynamicObject取company字段
            visPersonEntity.get(0).set("affcompany", dataEntity.get("company") instanceof DynamicObject ? dataEntity.getDynamicObject("company") : dataEntity.getLong("company"));
            // 从过程中反写至行政组织，兼容id和DynamicObject取adminorg字段
            visPersonEntity.get(0).set("inorg", dataEntity.get("adminorg") instanceof DynamicObject ? dataEntity.getDynamicObject("adminorg") : dataEntity.getLong("adminorg"));
            // 从过程中反写至所属职位，兼容id和DynamicObject取position字段
            visPersonEntity.get(0).set("inposition", dataEntity.get("position") instanceof DynamicObject ? dataEntity.getDynamicObject("position") : dataEntity.getLong("position"));
        }

        // 执行发证登记
        for (DynamicObject dataEntity : dataEntities) {
            // Certificate status is initialised with the "fa_apply" key only after every bill in
            // the batch has been marked complete.
            CERTIFICATE_APPLICATION_SERVICE.initCertificateManageStatus("fa_apply", dataEntity);
        }
    }

    /**
     * 保存时-任职机构涉外审批操作处理
     *
     * @param args args
     */
    public static void saveOnBusBeginOpHandle(BeginOperationTransactionArgs args) {
        // 涉外审批信息
        DynamicObject[] dataEntities = args.getDataEntities();
        // Same status rule as saveBeginOpHandle: a bill already in process keeps its status, and
        // every other bill returns to waiting for submission.
        for (DynamicObject dataEntity : dataEntities) {
            String processStatus = dataEntity.getString("processstatus");
            // 流程状态不为审批中的才会赋值待提交
            if (!ForAffProcessStatusEnum.STATUS_INPRO.getKey().equals(processStatus)) {
                dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_WAITSUB.getKey());
            }
        }
        // 涉外管理转递登记信息新增
        saveToLentOutReg(dataEntities);
    }

    /**
     * 提交时-任职机构涉外审批操作处理
     *
     * @param args args
     */
    public static void submitOnBusBeginOpHandle(BeginOperationTransactionArgs args) {
        // 涉外审批信息
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Every bill is moved to in process regardless of its current status, unlike the save
            // handlers, which keep an in-process status untouched.
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_INPRO.getKey());
            dataEntity.set("submittime", new Date());
        }

        for (DynamicObject dataEnt : dataEntities) {
            // 涉外人员信息
            DynamicObjectCollection dynObjColl = dataEnt.getDynamicObjectCollection("vispersonentity");
            // Every person row, not just the first, has its three references swapped through
            // setFieldVidValue.
            for (DynamicObject dynObj : dynObjColl) {
                // 传入需要取vid的字段名称，将该字段取vid赋值回去
                setFieldVidValue("affcompany", dynObj);
                setFieldVidValue("inorg", dynObj);
                setFieldVidValue("inposition", dynObj);
            }

        }

        // 涉外管理转递登记信息新增
        saveToLentOutReg(dataEntities);
    }

    /**
     * 撤销提交时-任职机构涉外审批操作处理
     *
     * @param args args
     */
    public static void unSubmitOnBusBeginOpHandle(BeginOperationTransactionArgs args) {
        // 涉外审批信息
        DynamicObject[] dataEntities = args.getDataEntities();
        // Reverses submitOnBusBeginOpHandle for every person row, but while submit used sourcevid,
        // this restores the boid read from each referenced object.
        for (DynamicObject dataEntity : dataEntities) {
            // 涉外人员信息
            DynamicObjectCollection dynObjCollEntity = dataEntity.getDynamicObjectCollection("vispersonentity");
            for (DynamicObject dynEntity : dynObjCollEntity) {
                // 从任职机构反写回过程中，取boId用于反写
                DynamicObject company = dynEntity.getDynamicObject("affcompany");
                if (company != null) {
                    dynEntity.set("affcompany", company.getLong("boid"));
                }
                // 从行政组织反写回过程中，取boId用于反写
                DynamicObject adminOrg = dynEntity.getDynamicObject("inorg");
                if (adminOrg != null) {
                    dynEntity.set("inorg", adminOrg.getLong("boid"));
                }
                // 从所属职位反写回过程中，取boId用于反写
                DynamicObject position = dynEntity.getDynamicObject("inposition");
                if (position != null) {
                    dynEntity.set("inposition", position.getLong("boid"));
                }
            }
            // The status is reset only after all person rows of the bill are rewritten.
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_WAITSUB.getKey());
        }
    }

    /**
     * 审核时-任职机构涉外审批操作处理
     *
     * @param args args
     */
    public static void auditOnBusBeginOpHandle(BeginOperationTransactionArgs args) {
        // 涉外审批信息
        DynamicObject[] dataEntities = args.getDataEntities();
        // Unlike auditBeginOpHandle, no person-row fields are copied here; the bills are only
        // marked complete before certificate status is initialised.
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_COMP.getKey());
        }
        // 执行发证登记
        for (DynamicObject dataEntity : dataEntities) {
            CERTIFICATE_APPLICATION_SERVICE.initCertificateManageStatus("fa_apply", dataEntity);
        }
    }

    /**
     * 终止时操作处理
     *
     * @param args    args
     * @param option  option
     */
    public static void terProcessBeginOpHandle(BeginOperationTransactionArgs args, OperateOption option) {
        // The termination reason and instruction come from a bill serialized to Base64 and passed
        // in the option variable terDataEntity. The caller must set it, since the deserialized
        // object is read directly.
        String terDataEntityStr = option.getVariableValue("terDataEntity");
        DynamicObject terDataEntity = (DynamicObject) SerializationUtils.deSerializeFromBase64(terDataEntityStr);
        DynamicObject[] dataEntities = args.getDataEntities();
        // 已审核的单据更新证照管理状态 (the bill status is read before it becomes "F")
        String billStatus = dataEntities[0].getString("billstatus");
        for (DynamicObject dataEntity : dataEntities) {
            // Every bill gets the same reason and instruction from that one object, plus the
            // current user and time as operator and operation date.
            dataEntity.set("terapplyreason", terDataEntity.getLong("terapplyreason.id"));
            dataEntity.set("terinstruction", terDataEntity.getString("terinstruction"));
            dataEntity.set("operator", UserServiceHelper.getCurrentUserId());
            dataEntity.set("operationdate", new Date());
            dataEntity.set("processstatus", ForAffProcessStatusEnum.STATUS_TERM.getKey());
            dataEntity.set("auditstatus", "F");
            dataEntity.set("billstatus", "F");
        }

        // 更新单据为终止
        NotGACApplyDomainService.HRBASESERVICEHELPER.update(dataEntities);

        // The status code "C" of the first bill, captured before the loop, decides whether
        // certificate status is moved with the "fa_over" key, and only that first bill is passed.
        if("C".equals(billStatus)) {
            CERTIFICATE_APPLICATION_SERVICE.initCertificateManageStatus("fa_over",dataEntities[0]);
        }
    }

    /**
     * 转递登记
     *
     * @param dataEntities DynamicObject dataEntities
     */
    private static void saveToLentOutReg(DynamicObject[] dataEntities) {
        // Only the first bill's person rows are scanned, and rows with no visfilpermanage are
        // skipped.
        DynamicObjectCollection dynObjColl = dataEntities[0].getDynamicObjectCollection("vispersonentity");
        List<DynamicObject> filPerManages = new ArrayList<>(dynObjColl.size());
        for (DynamicObject dyn : dynObjColl) {
            DynamicObject filPerManage = dyn.getDynamicObject("visfilpermanage");
            if (filPerManage != null) {
                filPerManages.add(filPerManage);
            }
        }
        // With no file found, no registration call is made; otherwise one call covers all
        // collected files together with the bill's concert types.
        if (filPerManages.size() > 0) {
            // 执行转递登记
            DynamicObjectCollection concertTypes = dataEntities[0].getDynamicObjectCollection("concerttype");
            List<DynamicObject> concertTypeList = concertTypes.stream().map(concertType -> concertType.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            CERTIFICATE_APPLICATION_SERVICE.generateToLentOutReg(dataEntities[0], concertTypeList.toArray(new DynamicObject[0]), filPerManages.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取传入对象中某字段的V值赋值回去
     *
     * @param fieldNum 字段标识
     * @param dynObj   dynObj
     */
    private static void setFieldVidValue(String fieldNum, DynamicObject dynObj) {
        DynamicObject dynamicObject = dynObj.getDynamicObject(fieldNum);
        // The field is replaced only when the referenced object exists and has a non-null,
        // non-zero sourcevid. For example, a sourcevid of 0 leaves the field pointing at the
        // original object, while 1234 replaces it with that id.
        if (dynamicObject != null && dynamicObject.get("sourcevid") != null) {
            // 获取v值
            Long sourceVid = dynamicObject.getLong("sourcevid");
            if (sourceVid != 0L) {
                dynObj.set(fieldNum, sourceVid);
            }
        }
    }

}
