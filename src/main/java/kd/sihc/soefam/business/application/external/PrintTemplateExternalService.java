/*
 * Finds the print templates the current user may use for an entity and picks one, either the first
 * flagged as default or simply the first in the list. It can also render records to PDF with the
 * platform print service and build a download URL for the output. It fetches employee contact data
 * through the HRMP wrapper and can reshape such results into per-person lists keyed by a Long id.
 * Every template lookup goes through getEntityPrintTemplate. The map returned by getContactInfoMap
 * has the shape that getTargetResult expects as input. All methods are static and share no state.
 */
package kd.sihc.soefam.business.application.external;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.url.UrlService;
import kd.sihc.soefam.business.application.external.hrmp.HrmpExternalService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 描述：打印服务<br>
 *
 */
public class PrintTemplateExternalService {
    /**
     * 获取默认打印模版
     * @param entityKey 实体编码
     * @return
     */
    public static Map<String,Object> defaultPrintTemplate(String entityKey){
        List<Map<String, Object>> entityPrintTemplate = getEntityPrintTemplate(entityKey);
        if (ObjectUtils.isNotEmpty(entityPrintTemplate)){
            // Each template map must carry a non-null Boolean under isDefault, because the filter
            // unboxes it; when several are flagged, the first one in list order wins.
            Optional<Map<String, Object>> defaultTemplate = entityPrintTemplate.stream().filter(stringObjectMap -> (Boolean) stringObjectMap.get("isDefault")).findFirst();
            if (defaultTemplate.isPresent()){
                return defaultTemplate.get();
            }
        }
        // Returns null both for an empty list and for a list with no default template, so callers
        // must check for null.
        return null;
    }

    /**
     * 获取模版条数
     * @param entityKey 实体编码
     * @return
     */
    public static Integer getNumberOfTemplate(String entityKey){
        List<Map<String, Object>> entityPrintTemplate = getEntityPrintTemplate(entityKey);
        // Counts only the templates returned by getEntityPrintTemplate, so the count matches what
        // the other lookups here can pick from.
        return entityPrintTemplate.size();
    }

    /**
     * 获取第一个打印模版
     * @param entityKey 实体编码
     * @return
     */
    public static Map<String,Object> getFirstPrintTemplate(String entityKey){
        List<Map<String, Object>> entityPrintTemplate = getEntityPrintTemplate(entityKey);
        if (ObjectUtils.isNotEmpty(entityPrintTemplate)){
            // ofNullable guards against a null first element, so a null entry and an empty list
            // both end in the null return below.
            Optional<Map<String, Object>> firstTemplate = Optional.ofNullable(entityPrintTemplate.get(0));
            if (firstTemplate.isPresent()){
                return firstTemplate.get();
            }
        }
        return null;
    }

    /**
     * 获取指定实体下所有打印模板列表
     * @param entityKey 实体编码
     * @return
     */
    public static List<Map<String,Object>> getEntityPrintTemplate(String entityKey){
        // Single source of template lists for this class; each entry is a map from the platform
        // template service, and defaultPrintTemplate reads its isDefault key.
        return PrintTemplateServiceFactory.getService().getUserPermPrintTemplateList(entityKey);
    }

    /**
     * 生成下载链接
     *
     * @param tplId
     * @param pkIds
     * @return
     */
    public static String getDownloadUrl(String tplId,List<Object> pkIds) {
        // One print task carries the template id and the record keys to print.
        PrintTask printTask = new PrintTask();
        printTask.setTplId(tplId);
        printTask.setPkIds(pkIds);
        PrintWork printWork = new PrintWork();
        // The work holds exactly this one task, so the result describes a single print job.
        printWork.setTaskList(ImmutableList.of(printTask));
        // The output language follows the language of the current request.
        printWork.setPrintLang(RequestContext.get().getLang().toString());
        printWork.setExpType("pdf");
        // Runs the print and returns the attachment record whose task id and attachment ids form
        // the URL.
        PrtAttach prtAttach = BosPrintServiceHelper.execPrint(printWork);
        String downloadUrl = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
        // The placeholders are filled in order, task id then attachment id, and only the first
        // attachment detail is used, so at least one must exist.
        downloadUrl = String.format(downloadUrl, prtAttach.getTaskId(), prtAttach.getAttachDetail().get(0).getAttachId());
        return downloadUrl;
    }

    /**
     * Builds the parameter map that queryEmployeeInfo expects and returns its result unchanged:
     * person id strings mapped to detail maps, which getTargetResult can then reduce to one field.
     */
    public static Map<String,Map<String,Object>> getContactInfoMap(List<String> perIdList){
        // 查询人员通讯信息
        Map<String,Object> param = new HashMap<>(3);
        // The search type code is passed as-is inside a one-element list.
        param.put("searchType", Lists.newArrayList("007"));
        param.put("identifyIdType", "PERID");
        // The identifiers are matched as the type named just above, so perIdList must hold person
        // ids.
        param.put("identifyId", perIdList);
        return HrmpExternalService.queryEmployeeInfo(param);
    }

    /**
     * 提取指定的结果
     *
     * @param result     接口返回的结果
     * @param targetName 要提取的数据的字段名
     * @return key: 人员id
     *          value: 提取的结果
     */
    public static Map<Long,List<Map<String, Object>>> getTargetResult(Map<String, Map<String, Object>> result, String targetName) {
        // Null or empty input yields a new empty mutable map rather than null.
        if (CollectionUtils.isEmpty(result)) {
            return Maps.newHashMap();
        }
        Map<Long,List<Map<String, Object>>> targetResultMap = Maps.newHashMap();
        result.forEach((personIdStr, map) -> {
            // A person whose detail map is null is left out of the result.
            if (null == map) {
                return;
            }
            // Keys must be decimal long strings; any other key makes parseLong throw
            // NumberFormatException.
            Long personId = Long.parseLong(personIdStr);
            Object target = map.get(targetName);
            // Persons without the target field are omitted rather than mapped to an empty list.
            if (null == target) {
                return;
            }
            // A JSON round trip turns whatever object the field holds into an ArrayList; for
            // example, a field holding two records becomes a two-element list. The cast is
            // unchecked, so element types are whatever the deserializer produced.
            List<Map<String, Object>> targetMapList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(target), ArrayList.class);
            targetResultMap.put(personId, targetMapList);
        });
        return targetResultMap;
    }

}
