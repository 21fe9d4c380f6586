// Stand-in for the sibling app's wrapper of the HR person service: only the member this project
// calls. It forwards to the person-service replacement (primary hrpi_empposorgrel of the person).
package kd.sihc.soebs.business.application.external;

import java.util.Map;

import standin.Remote;

public class SihcIHRPIPersonService {

    /** Keys: id, adminorg_id, depemp_id, company_id, position_id, ... (empty when the person has none). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPrimaryEmpposorgrel(Long personId) {
        return (Map<String, Object>) Remote.call("hrpi/IHRPIPersonService.getPrimaryEmpposorgrel",
                new Object[]{personId});
    }
}
