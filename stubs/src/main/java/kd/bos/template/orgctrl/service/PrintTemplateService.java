// Stand-in for the platform's print template service: templates are rows of the store entity
// "bos_printtemplate" (formid, number, name, isdefault); the current user may use them all.
package kd.bos.template.orgctrl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PrintTemplateService {

    public static final String ENTITY = "bos_printtemplate";

    /** Maps with id, number, name and isDefault (a Boolean). */
    public List<Map<String, Object>> getUserPermPrintTemplateList(String formId) {
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("formid", "=", formId)});
        List<Map<String, Object>> result = new ArrayList<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                Map<String, Object> template = new HashMap<>();
                template.put("id", row.getPkValue());
                template.put("number", row.get("number"));
                template.put("name", row.get("name"));
                template.put("isDefault", isTrue(row.get("isdefault")));
                result.add(template);
            }
        }
        return result;
    }

    private static Boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
