/*
 * Scheduled task that triggers the certificate domain service's updateConCertType refresh and logs
 * only that it started. The service singleton is resolved once at class load, and the parameter
 * map is not read.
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
 * 证照信息表定时任务
 *
 */
public class ConCertTypeTask extends AbstractTask {
    private static final CertificateDomainService DOMAIN_SERVICE = ServiceFactory.getService(CertificateDomainService.class);
    private static final Log LOG = LogFactory.getLog(ConCertTypeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("ConCertTypeTask.execute");
        DOMAIN_SERVICE.updateConCertType();
    }
}
