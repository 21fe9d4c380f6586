/*
 * Scheduled task that asks the certificate domain service to update effective statuses and logs
 * the count it returns. The service singleton is resolved once when the class loads, and the task
 * does not read its parameter map.
 */
package kd.sihc.soefam.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.sihc.soefam.business.domain.certificate.CertificateDomainService;
import kd.sihc.soefam.business.servicehelper.ServiceFactory;

/**
 * 证照定时任务
 *
 */
public class CertificateTask extends AbstractTask {
    private static final CertificateDomainService DOMAIN_SERVICE = ServiceFactory.getService(CertificateDomainService.class);
    private static final Log LOG = LogFactory.getLog(CertificateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        int count = DOMAIN_SERVICE.updateEffectiveStatus();
        LOG.info("CertificateTask.execute count is : {}", count);
    }
}
