// Stand-in (not platform code): replacements for the other apps' remote services the project calls
// (HR master data, org, position, strategy, data permission, OCR, person change). Each computes its
// answer from the store; the answer shapes follow what the project's callers read.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Registers one lambda per remote key through registerAll, which Remote's static block calls. Each
 * lambda reads its positional arguments with arg, Values.toLong or text, then answers from the
 * in-memory store through HRBaseServiceHelper queries rather than calling another app. The query
 * methods share the helpers at the end: eq builds a one-field equality filter, first takes the
 * first row or null, and id turns a zero long into null, so an unset reference shows as a null
 * *_id. A null id or a request that is not a map gives an empty result in most of these methods,
 * and null in getPersonBaseInfo.
 */
public final class RemoteServices {

    private static final String EMPPOSORGREL_FIELDS =
            "person,employee,depemp,cmpemp,adminorg,company,position,job,stdposition,isprimary,startdate,enddate";

    /** The fields listPersonAttachs gives per attached entity; a name ending in _id is a reference's id. */
    private static final Map<String, List<String>> ATTACH_FIELDS = new LinkedHashMap<>();

    static {
        ATTACH_FIELDS.put("hrpi_perregion", Arrays.asList("politicalstatus_id", "nativeplace"));
        ATTACH_FIELDS.put("hrpi_percre", Arrays.asList("credentialstype_id", "number"));
        ATTACH_FIELDS.put("hrpi_percontact", Arrays.asList("phone"));
    }

    private RemoteServices() {
    }

    static void registerAll() {
        Remote.register("hrcs/IHRCSStrategyService.getHrBuByBusinessType", p -> getHrBuByBusinessType(p));
        Remote.register("hrcs/IHRCSDataPermissionService.getDataRule", p -> null);
        Remote.register("hrpi/IHRPIPersonService.getPrimaryEmpposorgrel", p -> getPrimaryEmpposorgrel(Values.toLong(arg(p, 0))));
        Remote.register("hrpi/IHRPIPersonService.listPersonAttachs", p -> listPersonAttachs(Values.toLong(arg(p, 0)), text(arg(p, 1))));
        Remote.register("hrpi/IHRPIPersonService.getPersonBaseInfo", p -> getPersonBaseInfo(Values.toLong(arg(p, 0))));
        Remote.register("hrpi/IHRPIPersonService.getUserIdByPersonInfo", p -> getUserIdByPersonInfo(arg(p, 0)));
        Remote.register("hrpi/IHRPIPersonService.getPersonModelId", p -> getPersonModelId());
        Remote.register("hrpi/IHRPIDepempService.getEmpOrgrel", p -> getEmpOrgrel(Values.toLong(arg(p, 0))));
        Remote.register("hrpi/IHRPIPersonGenericQueryService.queryEmployeeInfo", p -> queryEmployeeInfo(arg(p, 0)));
        Remote.register("haos/IHAOSBatchAdminOrgInfoQueryService.adminOrgInfoQuery", p -> adminOrgInfoQuery(arg(p, 0)));
        Remote.register("haos/IHAOSStructProjectService.queryStructInfoByProIdAndLevel",
                p -> queryStructInfoByProIdAndLevel(Values.toLong(arg(p, 2))));
        Remote.register("haos/IHAOSStructProjectService.queryStructProjectById", p -> queryStructProjectById(arg(p, 0)));
        Remote.register("hbpm/IPositionService.queryPositionHis", p -> queryPositionHis(arg(p, 0)));
        // The OCR engine is not rebuilt: nothing is recognised, and its licence check always refuses.
        Remote.register("cvp/OcrService.distinguishOcrImage",
                p -> "{\"errorCode\":1,\"description\":\"not recognised\",\"data\":null}");
        Remote.register("cvp/OcrService.checkCVPLicense", p -> Boolean.FALSE);
        Remote.register("hpfs/IHPFSPersonChgService.getChgInfoByRecordId", p -> getChgInfoByRecordId(Values.toLong(arg(p, 0))));
    }

    /** For each admin org: {adminOrgId, hrBuId}; the HR business unit is haos_adminorghr.hrbu, else the org itself. */
    private static List<Map<String, Long>> getHrBuByBusinessType(Object[] p) {
        List<Map<String, Long>> out = new ArrayList<>();
        Object strategies = arg(p, 0);
        if (!(strategies instanceof Map)) {
            return out;
        }
        for (Object key : ((Map<?, ?>) strategies).keySet()) {
            Long orgId = Values.toLong(key);
            if (orgId == null) {
                continue;
            }
            DynamicObject org = first(helper("haos_adminorghr").query("hrbu", eq("id", orgId)));
            Long hrBu = org == null ? null : id(org, "hrbu");
            Map<String, Long> row = new LinkedHashMap<>();
            row.put("adminOrgId", orgId);
            row.put("hrBuId", hrBu == null ? orgId : hrBu);
            out.add(row);
        }
        return out;
    }

    /** The person's primary assignment (hrpi_empposorgrel isprimary), current and in business first. */
    static Map<String, Object> getPrimaryEmpposorgrel(Long personId) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (personId == null) {
            return out;
        }
        HRBaseServiceHelper helper = helper("hrpi_empposorgrel");
        QFilter current = new QFilter("person", "=", personId).and("isprimary", "=", "1")
                .and("iscurrentversion", "=", "1").and("businessstatus", "=", "1");
        DynamicObject rel = first(helper.query(EMPPOSORGREL_FIELDS, current.toArray(), "startdate desc"));
        if (rel == null) {
            QFilter any = new QFilter("person", "=", personId).and("isprimary", "=", "1");
            rel = first(helper.query(EMPPOSORGREL_FIELDS, any.toArray(), "startdate desc"));
        }
        if (rel == null) {
            return out;
        }
        out.put("id", rel.getLong("id"));
        for (String ref : Arrays.asList("person", "employee", "depemp", "cmpemp", "adminorg", "company",
                "position", "job", "stdposition")) {
            out.put(ref + "_id", id(rel, ref));
        }
        out.put("isprimary", rel.getBoolean("isprimary"));
        out.put("startdate", rel.getDate("startdate"));
        out.put("enddate", rel.getDate("enddate"));
        return out;
    }

    /** Rows of the person's attached entity (e.g. hrpi_perregion: politicalstatus_id, nativeplace). */
    private static List<Map<String, Object>> listPersonAttachs(Long personId, String entity) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (personId == null || entity == null) {
            return out;
        }
        List<String> fields = ATTACH_FIELDS.containsKey(entity) ? ATTACH_FIELDS.get(entity)
                : Collections.<String>emptyList();
        for (DynamicObject row : helper(entity).query(select(fields), eq("person", personId))) {
            out.add(toMap(row, fields));
        }
        return out;
    }

    /** hrpi_person: number, name, gender_id, birthday ("yyyy-MM-dd"); gender and birthday fall back to hrpi_pernontsprop. */
    private static Map<String, Object> getPersonBaseInfo(Long personId) {
        if (personId == null) {
            return null;
        }
        DynamicObject person = first(helper("hrpi_person").query("number,name,gender,birthday", eq("id", personId)));
        if (person == null) {
            return null;
        }
        Long gender = id(person, "gender");
        Date birthday = person.getDate("birthday");
        if (gender == null || birthday == null) {
            DynamicObject prop = first(helper("hrpi_pernontsprop").query("gender,birthday", eq("person", personId)));
            if (prop != null) {
                gender = gender == null ? id(prop, "gender") : gender;
                birthday = birthday == null ? prop.getDate("birthday") : birthday;
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", personId);
        out.put("number", person.getString("number"));
        out.put("name", person.getString("name"));
        out.put("gender_id", gender);
        out.put("birthday", birthday == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(birthday));
        return out;
    }

    /** For each key of the request, person id -> {person, user} (user from hrpi_person.user). */
    private static Map<String, Map<Long, Map<String, Long>>> getUserIdByPersonInfo(Object request) {
        Map<String, Map<Long, Map<String, Long>>> out = new LinkedHashMap<>();
        if (!(request instanceof Map)) {
            return out;
        }
        for (Map.Entry<?, ?> e : ((Map<?, ?>) request).entrySet()) {
            Map<Long, Map<String, Long>> byPerson = new LinkedHashMap<>();
            for (Long personId : longs(e.getValue())) {
                DynamicObject person = first(helper("hrpi_person").query("user", eq("id", personId)));
                Map<String, Long> ids = new LinkedHashMap<>();
                ids.put("person", personId);
                ids.put("user", person == null ? null : id(person, "user"));
                byPerson.put(personId, ids);
            }
            out.put(String.valueOf(e.getKey()), byPerson);
        }
        return out;
    }

    /** The current user's person (hrpi_person.user = current user id); success false when none is linked. */
    private static Map<String, Object> getPersonModelId() {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject person = first(helper("hrpi_person").query("user", eq("user", userId)));
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Long> data = new LinkedHashMap<>();
        if (person != null) {
            data.put("person", person.getLong("id"));
        }
        out.put("success", person != null);
        out.put("message", person != null ? "" : "no person is linked to user " + userId);
        out.put("data", data);
        return out;
    }

    /** The assignment's person, admin org, company and position (hrpi_depemp, company from its hrpi_empposorgrel if unset). */
    private static Map<String, Object> getEmpOrgrel(Long depempId) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (depempId == null) {
            return out;
        }
        List<String> refs = Arrays.asList("person", "employee", "adminorg", "company", "position", "stdposition");
        DynamicObject depemp = first(helper("hrpi_depemp").query(select(refs), eq("id", depempId)));
        DynamicObject rel = first(helper("hrpi_empposorgrel").query(EMPPOSORGREL_FIELDS,
                new QFilter("depemp", "=", depempId).toArray(), "startdate desc"));
        if (depemp == null && rel == null) {
            return out;
        }
        out.put("id", depempId);
        for (String ref : refs) {
            Long value = depemp == null ? null : id(depemp, ref);
            if (value == null && rel != null) {
                value = id(rel, ref);
            }
            out.put(ref + "_id", value);
        }
        return out;
    }

    /** Person id (text) -> {"hrpi_percre": [...]} for search type "007", {"hrpi_percontact": [...]} for "003". */
    private static Map<String, Map<String, Object>> queryEmployeeInfo(Object request) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (!(request instanceof Map)) {
            return out;
        }
        Map<?, ?> param = (Map<?, ?>) request;
        List<String> types = texts(param.get("searchType"));
        for (Long personId : longs(param.get("identifyId"))) {
            Map<String, Object> info = new LinkedHashMap<>();
            if (types.contains("007")) {
                List<Map<String, Object>> creds = new ArrayList<>();
                for (DynamicObject row : helper("hrpi_percre").query("credentialstype,number", eq("person", personId))) {
                    Map<String, Object> cred = new LinkedHashMap<>();
                    cred.put("id", row.getLong("id"));
                    cred.put("credentialstype_id", id(row, "credentialstype"));
                    cred.put("credentialstype_number", row.getString("credentialstype.number"));
                    cred.put("number", row.getString("number"));
                    creds.add(cred);
                }
                info.put("hrpi_percre", creds);
            }
            if (types.contains("003")) {
                List<Map<String, Object>> contacts = new ArrayList<>();
                for (DynamicObject row : helper("hrpi_percontact").query("phone", eq("person", personId))) {
                    contacts.add(toMap(row, ATTACH_FIELDS.get("hrpi_percontact")));
                }
                info.put("hrpi_percontact", contacts);
            }
            out.put(String.valueOf(personId), info);
        }
        return out;
    }

    /**
     * Org id (text) -> {id, boid, vid, name, number}. The version id is the newest history row of the
     * org (a haos_adminorghr row with boid = the org id and another id), else the org itself.
     */
    private static Map<String, Map<String, Object>> adminOrgInfoQuery(Object ids) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        HRBaseServiceHelper helper = helper("haos_adminorghr");
        for (Long orgId : longs(ids)) {
            DynamicObject org = first(helper.query("name,number,boid", eq("id", orgId)));
            Long vid = null;
            for (DynamicObject version : helper.query("boid", eq("boid", orgId))) {
                long versionId = version.getLong("id");
                if (versionId != orgId && (vid == null || versionId > vid)) {
                    vid = versionId;
                }
            }
            if (org == null && vid == null) {
                continue;
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", orgId);
            info.put("boid", orgId);
            info.put("vid", vid == null ? orgId : vid);
            info.put("name", org == null ? null : org.getString("name"));
            info.put("number", org == null ? null : org.getString("number"));
            out.put(String.valueOf(orgId), info);
        }
        return out;
    }

    /** The org and its sub-orgs (structlongnumber the org's or starting with it and "!"; history rows left out), keyed by id text. */
    private static Map<String, Map<String, Object>> queryStructInfoByProIdAndLevel(Long orgId) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (orgId == null) {
            return out;
        }
        HRBaseServiceHelper helper = helper("haos_adminorghr");
        String fields = "name,number,structnumber,structlongnumber,boid";
        DynamicObject org = first(helper.query(fields, eq("id", orgId)));
        if (org == null) {
            return out;
        }
        out.put(String.valueOf(orgId), orgInfo(org));
        String longNumber = org.getString("structlongnumber");
        if (longNumber == null || longNumber.trim().isEmpty()) {
            return out;
        }
        DynamicObject[] subs = helper.query(fields, new QFilter("structlongnumber", "like", longNumber + "%").toArray(),
                "structlongnumber asc");
        for (DynamicObject sub : subs) {
            String subNumber = sub.getString("structlongnumber");
            long boid = sub.getLong("boid");
            boolean history = boid != 0L && boid != sub.getLong("id");
            if (!history && subNumber != null && (subNumber + "!").startsWith(longNumber + "!")) {
                out.put(String.valueOf(sub.getLong("id")), orgInfo(sub));
            }
        }
        return out;
    }

    /** Id (text) -> {id, name, number} of each given org found in haos_adminorghr. */
    private static Map<String, Map<String, Object>> queryStructProjectById(Object ids) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Long orgId : longs(ids)) {
            DynamicObject org = first(helper("haos_adminorghr").query("name,number,structnumber,structlongnumber",
                    eq("id", orgId)));
            if (org != null) {
                out.put(String.valueOf(orgId), orgInfo(org));
            }
        }
        return out;
    }

    /** {success, data: {hisdata: [{id, boid, name, number}]}}: the history rows (boid in the ids, another id) of hbpm_positionhr. */
    private static Map<String, Object> queryPositionHis(Object ids) {
        List<Map<String, Object>> his = new ArrayList<>();
        List<Long> positionIds = longs(ids);
        if (!positionIds.isEmpty()) {
            DynamicObject[] rows = helper("hbpm_positionhr").query("boid,name,number",
                    new QFilter("boid", "in", positionIds).toArray(), "id asc");
            for (DynamicObject row : rows) {
                if (row.getLong("id") == row.getLong("boid")) {
                    continue;
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", row.getLong("id"));
                item.put("boid", row.getLong("boid"));
                item.put("name", row.getString("name"));
                item.put("number", row.getString("number"));
                his.add(item);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("hisdata", his);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", Boolean.TRUE);
        out.put("data", data);
        return out;
    }

    /** {success, data: {data: [rows of hpfs_chgrecord with recordid = the id]}, errorMsg}. */
    private static Map<String, Object> getChgInfoByRecordId(Long recordId) {
        List<String> fields = Arrays.asList("recordid", "person_id", "changetype", "effectdate", "description");
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        if (recordId != null) {
            for (DynamicObject row : helper("hpfs_chgrecord").query(select(fields), eq("recordid", recordId))) {
                rows.add(toMap(row, fields));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", rows);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", Boolean.TRUE);
        out.put("data", data);
        out.put("errorMsg", null);
        return out;
    }

    // ---- small helpers shared with RemoteTasks ----

    static HRBaseServiceHelper helper(String entity) {
        return new HRBaseServiceHelper(entity);
    }

    static QFilter[] eq(String field, Object value) {
        return new QFilter(field, "=", value).toArray();
    }

    static DynamicObject first(DynamicObject[] rows) {
        return rows == null || rows.length == 0 ? null : rows[0];
    }

    static Object arg(Object[] params, int index) {
        return params != null && params.length > index ? params[index] : null;
    }

    /** The id of a reference (or a long field), null when unset. */
    static Long id(DynamicObject row, String field) {
        long value = row.getLong(field);
        return value == 0L ? null : value;
    }

    static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /** A collection, an array or one value, as ids. */
    static List<Long> longs(Object value) {
        List<Long> out = new ArrayList<>();
        for (Object item : Values.items(value)) {
            Long id = Values.toLong(item);
            if (id != null) {
                out.add(id);
            }
        }
        return out;
    }

    private static List<String> texts(Object value) {
        List<String> out = new ArrayList<>();
        for (Object item : Values.items(value)) {
            if (item != null) {
                out.add(item.toString());
            }
        }
        return out;
    }

    private static String select(List<String> fields) {
        StringBuilder select = new StringBuilder("id");
        for (String field : fields) {
            select.append(',').append(field.endsWith("_id") ? field.substring(0, field.length() - 3) : field);
        }
        return select.toString();
    }

    private static Map<String, Object> toMap(DynamicObject row, List<String> fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", row.getLong("id"));
        for (String field : fields) {
            if (field.endsWith("_id")) {
                out.put(field, id(row, field.substring(0, field.length() - 3)));
            } else {
                out.put(field, row.get(field));
            }
        }
        return out;
    }

    private static Map<String, Object> orgInfo(DynamicObject org) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", org.getLong("id"));
        info.put("name", org.getString("name"));
        info.put("number", org.getString("number"));
        info.put("structnumber", org.getString("structnumber"));
        info.put("structlongnumber", org.getString("structlongnumber"));
        return info;
    }
}
