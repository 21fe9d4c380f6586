// Stand-in for the HR platform's init-data message consumer. The body (a JSON string or a Map)
// names the init service class ("service"), the action ("action": validate, save,
// changeSuccessStatus, changeProcessingStatus, changeValidatedStatus, rollback), the batch number
// ("batchNumber"), the import entity ("entity", used by the base status changes and rollback) and
// the rows ("data": maps whose "id" becomes a Long and whose "yyyy-MM-dd" strings become Dates).
// It runs the action, records each row's result as "initResult" and acknowledges the message.
package kd.hr.hbp.business.init;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutMessage;
import standin.Journal;
import standin.Values;

public class CommonInitConsumer implements MessageConsumer {

    private static final Pattern DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> info = parse(body);
        String serviceClass = text(info.get("service"));
        String action = text(info.get("action"));
        AbstractInitDomainDataService service = newService(serviceClass);
        service.setInitInParam(new InitInParam(Values.toLong(info.get("batchNumber")), text(info.get("entity"))));
        service.setInfoWithMap(info);
        try {
            run(service, action);
        } catch (RuntimeException e) {
            Journal.record("initResult", results(service, info, e.toString()));
            throw e;
        }
        Journal.record("initResult", results(service, info, null));
        if (acker != null) {
            acker.ack(messageId);
        }
    }

    private static void run(AbstractInitDomainDataService service, String action) {
        if ("validate".equals(action)) {
            service.validate();
        } else if ("save".equals(action)) {
            service.save();
        } else if ("changeSuccessStatus".equals(action)) {
            service.changeSuccessStatus();
        } else if ("changeProcessingStatus".equals(action)) {
            service.changeProcessingStatus();
        } else if ("changeValidatedStatus".equals(action)) {
            service.changeValidatedStatus();
        } else if ("rollback".equals(action)) {
            service.rollback();
        } else {
            throw new IllegalArgumentException("unknown init action: " + action);
        }
    }

    private static AbstractInitDomainDataService newService(String className) {
        if (className == null) {
            throw new IllegalArgumentException("init message names no service class");
        }
        try {
            return (AbstractInitDomainDataService) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create init service " + className, e);
        }
    }

    /** id -> {success, message}; when the action failed, rows without a result carry the failure. */
    private static Map<Long, Map<String, Object>> results(AbstractInitDomainDataService service,
                                                          Map<String, Object> info, String failure) {
        Map<Long, Map<String, Object>> results = new LinkedHashMap<>();
        for (Map.Entry<Long, InitOutMessage> e : service.getInitOutParam().getData().entrySet()) {
            results.put(e.getKey(), result(e.getValue().getSuccess(), e.getValue().getMessage()));
        }
        if (failure != null) {
            for (Map<String, Object> row : rows(info)) {
                Long id = Values.toLong(row.get("id"));
                if (id != null && !results.containsKey(id)) {
                    results.put(id, result(false, failure));
                }
            }
        }
        return results;
    }

    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> info) {
        Object data = info.get("data");
        return data instanceof List ? (List<Map<String, Object>>) data : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(Object body) {
        Map<String, Object> raw;
        if (body instanceof Map) {
            raw = (Map<String, Object>) body;
        } else if (body instanceof byte[]) {
            raw = JSON.parseObject(new String((byte[]) body, StandardCharsets.UTF_8));
        } else if (body != null) {
            raw = JSON.parseObject(body.toString());
        } else {
            throw new IllegalArgumentException("empty init message");
        }
        Map<String, Object> info = new LinkedHashMap<>(raw);
        info.put("batchNumber", Values.toLong(raw.get("batchNumber")));
        List<Map<String, Object>> data = new ArrayList<>();
        Object rawData = raw.get("data");
        if (rawData instanceof List) {
            for (Object item : (List<Object>) rawData) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) item).entrySet()) {
                    row.put(e.getKey(), cell(e.getValue()));
                }
                row.put("id", Values.toLong(row.get("id")));
                data.add(row);
            }
        }
        info.put("data", data);
        return info;
    }

    private static Object cell(Object value) {
        if (value instanceof String && DAY.matcher((String) value).matches()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            try {
                return format.parse((String) value);
            } catch (ParseException e) {
                return value;
            }
        }
        return value;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
