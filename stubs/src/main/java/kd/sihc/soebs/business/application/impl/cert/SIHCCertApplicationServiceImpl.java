// Stand-in for the sibling app's licence service. The licence checks stay in force: with no
// licence engine here, both checks always refuse. No key, setting or argument makes them pass.
package kd.sihc.soebs.business.application.impl.cert;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;

public class SIHCCertApplicationServiceImpl {

    public CertResDTO<String> verifyCertCount(String bizAppId, String formKey) {
        return refused();
    }

    public CertResDTO<String> verifyCertByPid(String bizAppId, String formKey, List<Long> pids, String operateName) {
        return refused();
    }

    private static CertResDTO<String> refused() {
        // "The licence check failed: no valid licence for this function."
        String message = ResManager.loadKDString("许可校验未通过，当前功能没有有效的许可。",
                "SIHCCertApplicationServiceImpl_0", "sihc-soebs-business");
        return new CertResDTO<>(false, message, null);
    }
}
