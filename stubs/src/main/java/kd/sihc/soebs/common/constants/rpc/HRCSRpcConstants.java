// Stand-in for the sibling app's HR strategy-service constants: the business type and business
// object type passed to the HR business unit lookup (opaque ids; the replacement ignores them).
package kd.sihc.soebs.common.constants.rpc;

public interface HRCSRpcConstants {

    Long BIZ_TYPE = 1001L;

    Long BIZ_OBJ_TYPE = 1002L;
}
