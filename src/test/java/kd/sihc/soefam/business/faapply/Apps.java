package kd.sihc.soefam.business.faapply;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.sihc.soefam.business.TestData;
import standin.FormDouble;
import standin.Store;

/**
 * Shared fixture of the application tests: loads tables, opens a form double over a stored bill and reads
 * several values at once.
 */
final class Apps {

    /** The applicant of the scenarios: person 501 on dep-emp 701 (org 11, company 12, position 13), filed as 3001. */
    static final String PERSON = "'hrpi_person':[{'id':501,'name':'Zhang San','number':'E001','user':77}],"
            + "'hrpi_depemp':[{'id':701,'person':501,'adminorg':11,'company':12,'position':13}],"
            + "'hrpi_empposorgrel':[{'id':801,'person':501,'depemp':701,'employee':601,'company':12,'adminorg':11,"
            + "'position':13,'isprimary':'1','iscurrentversion':'1','datastatus':'1','businessstatus':'1'}],"
            + "'soefam_filpermanage':[{'id':3001,'person':501,'effstatus':'1','recpersontype':41}]";

    private Apps() {
    }

    /** Clears the store, user and code rules, then loads the tables (single-quoted JSON body without braces). */
    static void load(String tables) {
        RequestContext.reset();
        CodeRuleServiceHelper.reset();
        TestData.load("{" + tables + "}");
    }

    /** Leaves no user, setting or permission row behind for other tests. */
    static void reset() {
        RequestContext.reset();
        System.clearProperty("soefam.openHrSsc");
        Store.clear();
    }

    /** A form double of the entity over the stored application of this id. */
    static FormDouble view(String entity, long id) {
        return new FormDouble(entity, TestData.row(entity, id));
    }

    /** The values of the paths (references as ids), joined by spaces. */
    static String values(DynamicObject row, String... paths) {
        StringBuilder out = new StringBuilder();
        for (String path : paths) {
            Object value = row.get(path);
            out.append(out.length() == 0 ? "" : " ").append(value instanceof DynamicObject ? row.getLong(path) : value);
        }
        return out.toString();
    }

    /** The visibility set on the keys (null when none was set), joined by spaces. */
    static String shown(FormDouble view, String... keys) {
        StringBuilder out = new StringBuilder();
        for (String key : keys) {
            out.append(out.length() == 0 ? "" : " ").append(view.getVisible(key));
        }
        return out.toString();
    }

    static DynamicObject bill(IFormView view) {
        return view.getModel().getDataEntity();
    }
}
