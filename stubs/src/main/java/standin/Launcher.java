// Stand-in (not platform code): the example launcher that does the platform's part for one entry point.
// It loads a JSON data file into the in-memory store, runs the entry point the file names (a scheduled task,
// a message to a consumer, a push result to a message listener), then prints as JSON the tables the run
// changed and the journal (acknowledgements, messages, notifications, progress, init-data results).
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import kd.bos.context.RequestContext;
import kd.bos.message.api.IMsgEventListener;
import kd.bos.mq.MessageConsumer;
import kd.bos.schedule.executor.AbstractTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher <data.json>");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(JSON.toJSONStringWithDateFormat(run(JSON.parseObject(text)), "yyyy-MM-dd HH:mm:ss",
                SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /** Loads the file's tables, runs its entry point and answers what changed and what was journaled. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> run(JSONObject file) throws Exception {
        JSONObject settings = file.getJSONObject("settings");
        if (settings != null) {
            for (String key : settings.keySet()) {
                System.setProperty(key, settings.getString(key));
            }
        }
        Store.clear();
        Journal.clear();
        Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
        JSONObject given = file.getJSONObject("tables");
        if (given != null) {
            for (String table : given.keySet()) {
                tables.put(table, (List<Map<String, Object>>) (List<?>) given.getJSONArray(table));
            }
        }
        Store.load(tables);
        invoke(file.getJSONObject("run"));
        Map<String, Object> changed = new LinkedHashMap<>();
        for (String table : Store.changedTables()) {
            changed.put(table, Store.dump(table));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("changed", changed);
        result.put("journal", Journal.entries());
        return result;
    }

    private static void invoke(JSONObject run) throws Exception {
        if (run.containsKey("task")) {
            AbstractTask task = (AbstractTask) instance(run.getString("task"));
            Map<String, Object> params = run.getJSONObject("params");
            task.execute(RequestContext.get(), params == null ? new HashMap<>() : params);
        } else if (run.containsKey("consumer")) {
            MessageConsumer consumer = (MessageConsumer) instance(run.getString("consumer"));
            Object body = run.get("body");
            String messageId = run.getString("messageId");
            consumer.onMessage(body instanceof String ? body : JSON.toJSONString(body), messageId, false,
                    id -> Journal.record("ack", id));
        } else if (run.containsKey("listener")) {
            IMsgEventListener listener = (IMsgEventListener) instance(run.getString("listener"));
            Map<String, Object> data = run.getJSONObject("data");
            if (run.getBooleanValue("success")) {
                listener.subSuccessMsgInfo(run.getLong("msgId"), data);
            } else {
                listener.subFailMsgInfo(run.getLong("msgId"), data);
            }
        } else {
            throw new IllegalArgumentException("run names no task, consumer or listener: " + run);
        }
    }

    private static Object instance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
