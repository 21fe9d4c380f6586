// Stand-in for the platform's attachment service: attachments are rows of the store entity
// "bos_attachment" (formid, pk, attachkey, name, url, uid, lastmodified).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentServiceHelper {

    public static final String ENTITY = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : rows(formId, pk, attachKey)) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("uid", row.get("uid"));
            attachment.put("name", row.get("name"));
            attachment.put("url", row.get("url"));
            attachment.put("lastModified", row.get("lastmodified"));
            result.add(attachment);
        }
        return result;
    }

    /** Adds the attachments; one already there with the same uid is replaced. */
    public static void upload(String formId, Object pk, String attachKey, List<Map<String, Object>> attachments) {
        if (attachments == null) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        for (Map<String, Object> attachment : attachments) {
            Object uid = attachment.get("uid");
            List<Object> old = new ArrayList<>();
            for (DynamicObject row : rows(formId, pk, attachKey)) {
                if (String.valueOf(uid).equals(String.valueOf(row.get("uid")))) {
                    old.add(row.getPkValue());
                }
            }
            if (!old.isEmpty()) {
                helper.delete(old.toArray());
            }
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("formid", formId);
            row.set("pk", String.valueOf(pk));
            row.set("attachkey", attachKey);
            row.set("uid", uid == null ? null : uid.toString());
            row.set("name", attachment.get("name"));
            row.set("url", attachment.get("url"));
            row.set("lastmodified", attachment.get("lastModified"));
            helper.save(row);
        }
    }

    public static void remove(String formId, Object pk, String uid) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows(formId, pk, null)) {
            if (String.valueOf(uid).equals(String.valueOf(row.get("uid")))) {
                ids.add(row.getPkValue());
            }
        }
        if (!ids.isEmpty()) {
            new HRBaseServiceHelper(ENTITY).delete(ids.toArray());
        }
    }

    /** Rows of the form (and attach key, when given) whose pk reads as the given one. */
    private static List<DynamicObject> rows(String formId, Object pk, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId);
        if (attachKey != null) {
            filter.and(new QFilter("attachkey", "=", attachKey));
        }
        DynamicObject[] all = new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(filter.toArray());
        List<DynamicObject> result = new ArrayList<>();
        if (all != null) {
            for (DynamicObject row : all) {
                if (String.valueOf(pk).equals(String.valueOf(row.get("pk")))) {
                    result.add(row);
                }
            }
        }
        return result;
    }
}
