/*
 * Looks up the current request user's date format from the platform internationalization service,
 * logs it together with the user id and returns it; each call reads the user from RequestContext
 * again.
 */
package kd.sihc.soefam.business.application.external.inte;

import kd.bos.context.RequestContext;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;

/**
 * @Description 国际化服务
 */
public class InternationService {

    private static final Log LOG = LogFactory.getLog(InternationService.class);

    public static String getDateFormat() {
        IInteService service = ServiceFactory.getService(IInteService.class);
        String dateFormat = service.getDateFormat(RequestContext.get().getCurrUserId());
        LOG.info("InternationService.getUserFormat dataFormat : {} userId : {}", dateFormat, RequestContext.get().getCurrUserId());
        return dateFormat;
    }

}
