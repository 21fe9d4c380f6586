// Stand-in for the sibling app's message whitelist service: sets or clears the cadre file of the
// persons' whitelist rows (soebs_msgwhitelist: person, cadrefile).
package kd.sihc.soebs.business.domain.msgwhitelist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgWhiteListDomainService {

    private static final HRBaseServiceHelper WHITE_LIST = new HRBaseServiceHelper("soebs_msgwhitelist");

    public void updateCadreFileNull(List<Long> personIds) {
        if (personIds == null || personIds.isEmpty()) {
            return;
        }
        DynamicObject[] rows = WHITE_LIST.query("person,cadrefile", new QFilter("person", "in", personIds).toArray());
        for (DynamicObject row : rows) {
            row.set("cadrefile", null);
        }
        WHITE_LIST.update(rows);
    }

    /** personId -> cadre file id. */
    public void updateCadreFile(Map<Long, Long> personCadreFiles) {
        if (personCadreFiles == null || personCadreFiles.isEmpty()) {
            return;
        }
        List<Long> personIds = new ArrayList<>(personCadreFiles.keySet());
        DynamicObject[] rows = WHITE_LIST.query("person,cadrefile", new QFilter("person", "in", personIds).toArray());
        for (DynamicObject row : rows) {
            row.set("cadrefile", personCadreFiles.get(row.getLong("person")));
        }
        WHITE_LIST.update(rows);
    }
}
