// Stand-in for the platform's SessionManager: every open page by its page id.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * One instance serves every caller here, while the platform's getCurrent is bound to the current
 * session.
 */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    public boolean existView(String pageId) {
        return views.containsKey(pageId);
    }

    public void register(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }
}
