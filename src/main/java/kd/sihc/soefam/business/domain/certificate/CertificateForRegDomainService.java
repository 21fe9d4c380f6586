/*
 * Removes one key from a JSON map stored in the parent view's jsonstr field and pushes the changed
 * parent view back to the client. The change runs under a lock keyed by the parent page id, so
 * views on the same page don't overwrite each other's edits. getJsonStr reads the same field back
 * as text.
 */
package kd.sihc.soefam.business.domain.certificate;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;
import kd.sihc.soebs.business.domain.lock.impl.RedisLockServiceImpl;
import kd.sihc.soefam.common.constants.certificate.CertificateFRecConstants;

public class CertificateForRegDomainService implements CertificateFRecConstants {

    private final RedisLockServiceImpl lockService = new RedisLockServiceImpl();

    public synchronized void remove(IFormView formView, String key) {
        // synchronized only serializes callers on this one instance; the lock is shared by every
        // view with the same parent page.
        DLock lock = lockService.getLock(formView.getParentView().getPageId(),"hideloading",true);
        try {
            boolean tryLock = lock.tryLock();
            // When the lock is not acquired, the map is left unchanged.
            if (tryLock) {
                Object jsonStr = formView.getParentView().getModel().getValue("jsonstr");
                if (jsonStr != null) {
                    Map<String, Integer> map = JSON.parseObject(jsonStr.toString(), Map.class);
                    if (map.containsKey(key)) {
                        map.remove(key);
                        formView.getParentView().getModel().setValue("jsonstr", JSON.toJSONString(map));
                        formView.sendFormAction(formView.getParentView());
                    }
                }
            }
        }
        finally {
            lockService.unLock(formView.getParentView().getPageId(),"hideloading",true);
        }
    }

    public synchronized String getJsonStr(IFormView formView){
        Object jsonStr = formView.getParentView().getModel().getValue("jsonstr");
        // Concatenation turns an unset field into the text "null".
        return jsonStr + "";
    }

}
