// Stand-in for the platform's session: the open views by page id, registered by the start class.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void register(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }
}
