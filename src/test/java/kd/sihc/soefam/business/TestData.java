package kd.sihc.soefam.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Journal;
import standin.Launcher;
import standin.Store;

import java.util.List;
import java.util.Map;

/**
 * Test data in the launcher's file format, written with single quotes for brevity.
 */
public final class TestData {

    private TestData() {
    }

    public static JSONObject json(String text) {
        return JSON.parseObject(text.replace('\'', '"'));
    }

    /** Clears the store and the journal, then loads the tables: {'entity':[{row},...],...}. */
    @SuppressWarnings("unchecked")
    public static void load(String tables) {
        Store.clear();
        Journal.clear();
        Store.load((Map<String, List<Map<String, Object>>>) (Map<?, ?>) json(tables));
    }

    /** Runs a whole launcher file: {'tables':{...},'run':{...}}. */
    public static Map<String, Object> launch(String file) throws Exception {
        return Launcher.run(json(file));
    }

    public static DynamicObject row(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    public static DynamicObject[] rows(String entity) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(null);
    }
}
