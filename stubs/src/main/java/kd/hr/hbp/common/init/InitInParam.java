// Stand-in for the HR platform's init-data input parameter (the platform type is never named by
// the project): the batch number, and the entity whose rows the base status changes touch.
package kd.hr.hbp.common.init;

public class InitInParam {

    private final Long batchNumber;
    private final String entityNumber;

    public InitInParam(Long batchNumber, String entityNumber) {
        this.batchNumber = batchNumber;
        this.entityNumber = entityNumber;
    }

    public Long getBatchNumber() {
        return batchNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
