/*
 * Issues and recycles code-rule numbers for a business object by entity number. Both methods
 * evaluate the rule against a freshly generated empty data object of that entity, so a rule cannot
 * draw on the field values of a real record.
 */
package kd.sihc.soefam.business.formservice;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description:编码规则服务
 */
public class CodeRuleService {

    /**
     * 按编码规则生成编号
     * @param metaNumber 业务对象编码
     * @return 生成的编号
     */
    public static String generateNumber(String metaNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(metaNumber);
        // The empty object exists only to give the rule an entity context; none of its fields are
        // filled.
        DynamicObject emptyDynObj = serviceHelper.generateEmptyDynamicObject();
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(metaNumber, emptyDynObj, null);
        return CodeRuleServiceHelper.getNumber(codeRule, emptyDynObj);
    }

    /**
     * 回收编码规则编号
     * @param metaNumber 业务对象编码
     * @param billNo 要回收的编号
     */
    public static void recycleNumber(String metaNumber, String billNo) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(metaNumber);
        DynamicObject emptyDynObj = serviceHelper.generateEmptyDynamicObject();
        // Recycling builds the same kind of empty object as generation, so the rule is resolved in
        // the same context when the number is handed back.
        CodeRuleServiceHelper.recycleNumber(metaNumber, emptyDynObj, null, billNo);
    }
}
