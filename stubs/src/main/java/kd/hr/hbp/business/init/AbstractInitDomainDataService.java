// Stand-in for the HR platform's init-data (initial import) service base class. The consumer hands
// it the in param and the message's info map; subclasses implement validate() and save() and call
// the status changes and rollback below through super.
package kd.hr.hbp.business.init;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;

public abstract class AbstractInitDomainDataService {

    /** initstatus codes: "0" processing, "1" validated, "2" success (the subclasses use the same). */
    public static final String STATUS_PROCESSING = "0";
    public static final String STATUS_VALIDATED = "1";
    public static final String STATUS_SUCCESS = "2";
    /** initdatasource stamped on imported rows: "1" = initial import. */
    public static final String DATA_SOURCE_IMPORT = "1";

    private InitInParam initInParam = new InitInParam(null, null);
    private Map<String, Object> infoWithMap = new LinkedHashMap<>();
    private final InitOutParam initOutParam = new InitOutParam();

    public abstract void validate();

    public abstract void save();

    public void setInitInParam(InitInParam initInParam) {
        this.initInParam = initInParam;
    }

    public void setInfoWithMap(Map<String, Object> infoWithMap) {
        this.infoWithMap = infoWithMap;
    }

    public InitInParam getInitInParam() {
        return initInParam;
    }

    /** The message's info: "data" holds the import rows (maps with a Long "id"). */
    public Map<String, Object> getInfoWithMap() {
        return infoWithMap;
    }

    public InitOutParam getInitOutParam() {
        return initOutParam;
    }

    /** Stamps the init fields on rows about to be saved: batch, data source and status "processing". */
    public void setInitDefalutValue(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            row.set("initbatch", initInParam.getBatchNumber());
            row.set("initdatasource", DATA_SOURCE_IMPORT);
            row.set("initstatus", STATUS_PROCESSING);
        }
    }

    public void changeSuccessStatus() {
        updateBatchStatus(STATUS_SUCCESS);
    }

    public void changeProcessingStatus() {
        updateBatchStatus(STATUS_PROCESSING);
    }

    public void changeValidatedStatus() {
        updateBatchStatus(STATUS_VALIDATED);
    }

    /** Deletes the batch's rows of the import entity. */
    public void rollback() {
        HRBaseServiceHelper helper = batchEntityHelper();
        if (helper != null) {
            helper.deleteByFilter(batchFilter());
        }
    }

    private void updateBatchStatus(String status) {
        HRBaseServiceHelper helper = batchEntityHelper();
        if (helper == null) {
            return;
        }
        DynamicObject[] rows = helper.query("initstatus", batchFilter());
        for (DynamicObject row : rows) {
            row.set("initstatus", status);
        }
        helper.update(rows);
    }

    private HRBaseServiceHelper batchEntityHelper() {
        String entity = initInParam.getEntityNumber();
        if (entity == null || entity.isEmpty() || initInParam.getBatchNumber() == null) {
            return null;
        }
        return new HRBaseServiceHelper(entity);
    }

    private QFilter[] batchFilter() {
        return new QFilter("initbatch", "=", initInParam.getBatchNumber()).toArray();
    }
}
