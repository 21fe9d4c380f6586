package kd.sihc.soefam.business.filingsperson;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.sihc.soefam.business.TestData;

/**
 * The HR data of the filing-person scenarios: person 1 "Zhang" (P001) (and person 2 "Li", P002), employee 11, primary depEmp 21 on
 * org 100 (position 301, position mode "1"), job relation 31 (level 401, grade 501, job 601), cadre row 41
 * (type 701), management file 51, assignment 61 and cadre file 71; range 800 (manage org 900, one cadre
 * group G1 on org 100, all no-limit) and the on-business range 801 (manage org 901).
 */
final class FilingFixture {

    static final String ACTIVE = "'iscurrentversion':'1','datastatus':'1','businessstatus':'1'";

    static final String HR = "'haos_adminorghr':[{'id':100,'name':'Org100','structnumber':'A01','structlongnumber':'R!A01',"
            + "'status':'C','enable':'1','hrbu':1000," + ACTIVE + "},"
            + "{'id':102,'name':'Org102','structnumber':'A02','structlongnumber':'R!A02','status':'C','enable':'1'," + ACTIVE + "},"
            + "{'id':900,'name':'OrgP'},{'id':901,'name':'OrgB'}],"
            + "'hrpi_person':[{'id':1,'name':'Zhang','number':'P001','personindexid':91," + ACTIVE + "},"
            + "{'id':2,'name':'Li','number':'P002'}],"
            + "'hrpi_employee':[{'id':11,'person':1,'islatestrecord':'1'," + ACTIVE + "}],"
            + "'hrpi_depemp':[{'id':21,'person':1,'employee':11,'isprimary':'1','adminorg':100,'apositiontype':'1',"
            + "'position':301," + ACTIVE + "}],"
            + "'hrpi_empjobrel':[{'id':31,'employee':11,'joblevel':401,'jobgrade':501,'job':601," + ACTIVE + "}],"
            + "'hrpi_empcadre':[{'id':41,'employee':11,'iscadre':true,'cadretype':701,'depemp':21," + ACTIVE + "}],"
            + "'hspm_ermanfile':[{'id':51,'depemp':21,'filetype':1010," + ACTIVE + "}],"
            + "'hrpi_empposorgrel':[{'id':61,'person':1,'employee':11,'depemp':21,'adminorg':100,'isprimary':'1',"
            + "'startdate':'2020-01-01','enddate':'2999-12-31'," + ACTIVE + "}],"
            + "'soebs_cadrefile':[{'id':71,'person':1,'businessstatus':'1'}]";

    static final String RANGES = "'soefam_manorgrange':[{'id':800,'number':'R1','name':'R1','manageorg':900,'enable':'1',"
            + "'controlclass':'1','cadregroupentry':[{'cadregroupname':'G1','cadreorgentry':[{'cadreadmorg':100,"
            + "'cadreincludesub':false}],'cadreentry':[{'cadrenolimit':true,'cadrejoblevelnolimit':true,"
            + "'cadrejobgradenolimit':true}]}]},"
            + "{'id':801,'number':'R0','manageorg':901,'enable':'1','controlclass':'0'}]";

    private FilingFixture() {
    }

    /** The fixture's tables with the given ones ("'entity':[...]" or "") merged in: a row of the same id replaces. */
    static JSONObject tables(String more) {
        JSONObject tables = TestData.json("{" + HR + "," + RANGES + "}");
        JSONObject extra = TestData.json("{" + more + "}");
        for (String entity : extra.keySet()) {
            JSONArray rows = tables.containsKey(entity) ? tables.getJSONArray(entity) : new JSONArray();
            for (Object row : extra.getJSONArray(entity)) {
                Object id = ((JSONObject) row).get("id");
                rows.removeIf(old -> id != null && id.equals(((JSONObject) old).get("id")));
                rows.add(row);
            }
            tables.put(entity, rows);
        }
        return tables;
    }

    /** Clears the store and loads the fixture's tables with the given ones merged in. */
    static void load(String more) {
        TestData.load(tables(more).toJSONString());
    }

    /** A launcher file over the same tables with the given run. */
    static String file(String more, String run) {
        return "{\"tables\":" + tables(more).toJSONString() + ",\"run\":" + TestData.json(run).toJSONString() + "}";
    }
}
