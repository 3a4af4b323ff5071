// Stand-in for the platform's Tab: its tab pages by key, the current one, and the close events.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabBatchCloseEvent;
import kd.bos.form.control.events.TabBatchCloseListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;

public class Tab extends Control {

    private final List<String> tabKeys = new ArrayList<>();
    private final List<TabCloseListener> closeListeners = new ArrayList<>();
    private final List<TabBatchCloseListener> batchCloseListeners = new ArrayList<>();
    private String currentTab;

    public void addTabCloseListener(TabCloseListener listener) {
        addOnce(closeListeners, listener);
    }

    public void addTabBatchCloseListener(TabBatchCloseListener listener) {
        addOnce(batchCloseListeners, listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String key) {
        currentTab = key;
    }

    public List<String> getTabKeys() {
        return tabKeys;
    }

    /** A page opened into this tab becomes its current tab page. */
    public void addTabPage(String key) {
        tabKeys.add(key);
        currentTab = key;
    }

    public void removeTabPage(String key) {
        tabKeys.remove(key);
        if (key.equals(currentTab)) {
            currentTab = tabKeys.isEmpty() ? null : tabKeys.get(tabKeys.size() - 1);
        }
    }

    /** Host entry: one tab is closed. */
    public void closeTab(String key) {
        closeListeners.forEach(listener -> listener.tabClose(new TabCloseEvent(this, Arrays.asList(key))));
    }

    /** Host entry: several tabs are closed at once. */
    public void batchCloseTabs(String... keys) {
        batchCloseListeners.forEach(listener -> listener.tabBatchClose(new TabBatchCloseEvent(this, Arrays.asList(keys))));
    }
}
