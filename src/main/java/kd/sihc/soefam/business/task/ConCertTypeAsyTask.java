/*
 * Saves certificate information in the background. dispatchRuleTask packs an operation key and a
 * list of ids into a realtime job whose task class is this same class, and the scheduler later
 * calls execute with those parameters. execute loads the matching certificate types, sorted,
 * through ConCertTypeQueryService. Only when an operation key is present does it pass them to the
 * application service to initialise certificates.
 */
package kd.sihc.soefam.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soefam.business.application.service.certificate.CertificateApplicationService;
import kd.sihc.soefam.business.queryservice.ConCertTypeQueryService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;
import kd.sihc.soefam.common.constants.manageorg.ManageOrgConstants;

/**
 *  证照信息异步保存任务
 *
 */
public class ConCertTypeAsyTask extends AbstractTask implements ManageOrgConstants {


    private static final Log LOGGER =  LogFactory.getLog(ConCertTypeAsyTask.class);

    private static final CertificateApplicationService CERTIFICATE_APPLICATION_SERVICE = ServiceFactory.getService(CertificateApplicationService.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("ConCertTypeAsyTask.execute.map:{}",map);
        String operationKey = map.get("operationKey")!=null?map.get("operationKey").toString():"";
        // A missing conCertIds entry falls back to an empty list so the query still runs; a
        // present value is cast unchecked to List<Long>.
        Object conCertIdObj = map.get("conCertIds");
        List<Long> conCertIds = new ArrayList<>(16);
        if(conCertIdObj!=null){
            conCertIds = (List<Long>) conCertIdObj;
        }
        DynamicObject[] conCertTypes = ConCertTypeQueryService.getSortedConCertTypesByIds(conCertIds);
        // Without an operation key the loaded types are discarded and nothing is initialised.
        if(HRStringUtils.isNotEmpty(operationKey)) {
            CERTIFICATE_APPLICATION_SERVICE.initCertificateForConType(operationKey,conCertTypes);
        }
    }



    public void dispatchRuleTask(String operationKey,List<Long> conCertIds){
        LOGGER.info("ConCertTypeAsyTask.dispatchRuleTask.operationKey:{},dataEntity:{}",operationKey, conCertIds);
        // The job runs under the caller's language and user id, so execute sees the dispatching
        // user's context. A random UUID gives each dispatch its own job id.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("soefam");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(ResManager.loadKDString("证照信息保存","ConCertTypeAsyTask_0","sihc-soefam-business", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.sihc.soefam.business.task.ConCertTypeAsyTask");
        Map<String, Object> params = new HashMap<>(16);
        params.put("operationKey",operationKey);
        params.put("conCertIds",conCertIds);
        jobInfo.setParams(params);
        ScheduleServiceHelper.dispatch(jobInfo);
    }
}
