/*
 * Finds existing rows in bos_datalock whose entity key, operation key and object id match the
 * request, and returns the user and client fields of those rows. The caller's primary keys are
 * turned into strings before the filter is built.
 */
package kd.sihc.soefam.business.application.service.lock;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 重复校验工具类
 */
public class LockApplicationService {

    private static final HRBaseServiceHelper DATA_LOCK_HELPER = new HRBaseServiceHelper("bos_datalock");

    /**
     * 检查是否有锁
     *
     * @param entityId     实体Id
     * @param pkIdList     锁的id
     * @param operateKey   操作标识
     * @return DynamicObject 已经被锁的对象
     */
    public static DynamicObject[] checkHasMutex(final String entityId, final List<Object> pkIdList, final String operateKey) {
        // The objectid filter is given String values, so each key is converted with
        // String.valueOf.
        List<String> idStrList = new ArrayList<>(10);
        pkIdList.forEach(pkId -> {
            idStrList.add(String.valueOf(pkId));
        });
        QFilter operateKeyQFilter = new QFilter("operationkey", "=", operateKey);
        QFilter entityKeyQFilter = new QFilter("entitykey", "=", entityId);
        QFilter objectIdQFilter = new QFilter("objectid", "in", idStrList);
        // An empty result means none of the ids is locked for that entity and operation.
        return DATA_LOCK_HELPER.query("user,client", new QFilter[]{objectIdQFilter, operateKeyQFilter, entityKeyQFilter});
    }
}
