// Stand-in for the platform's open page: model values, entry rows, page cache and controls in maps.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Acts as view, model and page cache at once, and an unknown entry name yields a fresh empty
 * collection that is not stored.
 */
public class FormView implements IFormView, IDataModel, IPageCache {

    public final Map<String, Object> values = new ConcurrentHashMap<>();
    public final Map<String, DynamicObjectCollection> entries = new ConcurrentHashMap<>();
    public final Map<String, String> pageCache = new ConcurrentHashMap<>();
    public final Map<String, Object> controls = new ConcurrentHashMap<>();

    @Override
    public IDataModel getModel() {
        return this;
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    @Override
    public Object getControl(String key) {
        return controls.get(key);
    }

    @Override
    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String name) {
        return entries.getOrDefault(name, new DynamicObjectCollection());
    }

    @Override
    public String get(String key) {
        return pageCache.get(key);
    }

    @Override
    public void put(String key, String value) {
        pageCache.put(key, value);
    }
}
