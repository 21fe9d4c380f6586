// Stand-in for the platform's code rule service: numbers from a per-entity sequence,
// "<prefix>-0001", "<prefix>-0002", ... (prefix: the entity number unless set), recycled numbers
// first; a number already held by a row's billno is skipped.
package kd.bos.servicehelper.coderule;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> COUNTERS = new HashMap<>();
    private static final Map<String, Deque<String>> RECYCLED = new HashMap<>();
    private static final Map<String, String> PREFIXES = new HashMap<>();

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject data) {
        String entity = rule == null ? "number" : rule.getEntityNumber();
        Deque<String> recycled = RECYCLED.get(entity);
        while (recycled != null && !recycled.isEmpty()) {
            String number = recycled.pollFirst();
            if (!inUse(entity, number)) {
                return number;
            }
        }
        String prefix = PREFIXES.containsKey(entity) ? PREFIXES.get(entity) : entity;
        while (true) {
            int next = COUNTERS.containsKey(entity) ? COUNTERS.get(entity) + 1 : 1;
            COUNTERS.put(entity, next);
            String number = String.format("%s-%04d", prefix, next);
            if (!inUse(entity, number)) {
                return number;
            }
        }
    }

    public static synchronized void recycleNumber(String entityNumber, DynamicObject data, String orgId, String number) {
        if (number == null || number.trim().isEmpty()) {
            return;
        }
        Deque<String> recycled = RECYCLED.get(entityNumber);
        if (recycled == null) {
            recycled = new ArrayDeque<>();
            RECYCLED.put(entityNumber, recycled);
        }
        if (!recycled.contains(number)) {
            recycled.addLast(number);
        }
    }

    /** Stand-in setting: the prefix of an entity's numbers. */
    public static synchronized void setPrefix(String entityNumber, String prefix) {
        PREFIXES.put(entityNumber, prefix);
    }

    /** Stand-in setting: forgets sequences, recycled numbers and prefixes. */
    public static synchronized void reset() {
        COUNTERS.clear();
        RECYCLED.clear();
        PREFIXES.clear();
    }

    private static boolean inUse(String entity, String number) {
        try {
            return new HRBaseServiceHelper(entity).isExists(new QFilter[]{new QFilter("billno", "=", number)});
        } catch (RuntimeException e) {
            return false;
        }
    }
}
