/*
 * Stand-in for the platform's scheduler: the start. Reads a JSON request file, builds and
 * registers the page view, puts the cache entries into CacheMrg, sets the request context,
 * creates the named task and calls execute. Whole numbers become Long, objects DynamicObject.
 */
package kd.bos.schedule.executor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.permission.cache.CacheMrg;

/**
 * Absent request sections are skipped, and cache and page-cache values that are not JSON strings
 * are stored as their JSON text. The page id is params.pageId, a missing currUserId becomes 0, and
 * the language is always zh_CN.
 */
public class TaskRunner {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        JsonNode request = new ObjectMapper().readTree(new File(args[0]));
        Map<String, Object> params = new HashMap<>();
        request.path("params").fields().forEachRemaining(f -> params.put(f.getKey(), value(f.getValue())));
        FormView view = new FormView();
        request.path("model").fields().forEachRemaining(f -> view.values.put(f.getKey(), value(f.getValue())));
        request.path("entries").fields().forEachRemaining(f -> {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            rows.addAll((List<DynamicObject>) value(f.getValue()));
            view.entries.put(f.getKey(), rows);
        });
        request.path("pageCache").fields().forEachRemaining(f -> view.pageCache.put(f.getKey(), text(f.getValue())));
        request.path("trees").fields().forEachRemaining(f -> view.controls.put(f.getKey(), new TreeView((List<String>) value(f.getValue()))));
        request.path("cache").fields().forEachRemaining(type -> type.getValue().fields().forEachRemaining(
                f -> CacheMrg.putCache(type.getKey(), f.getKey(), text(f.getValue()))));
        SessionManager.getCurrent().register((String) params.get("pageId"), view);
        RequestContext.set(new RequestContext(request.path("currUserId").asLong(), RequestContext.Lang.zh_CN));
        AbstractTask task = (AbstractTask) Class.forName(request.path("task").asText()).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), params);
    }

    private static String text(JsonNode node) {
        return node.isTextual() ? node.asText() : node.toString();
    }

    private static Object value(JsonNode node) {
        if (node.isObject()) {
            DynamicObject obj = new DynamicObject();
            node.fields().forEachRemaining(f -> obj.set(f.getKey(), value(f.getValue())));
            return obj;
        }
        if (node.isArray()) {
            List<Object> list = new ArrayList<>();
            node.forEach(item -> list.add(value(item)));
            return list;
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        return node.isNull() ? null : node.isTextual() ? node.asText() : node.isBoolean() ? node.asBoolean() : node.numberValue();
    }
}
