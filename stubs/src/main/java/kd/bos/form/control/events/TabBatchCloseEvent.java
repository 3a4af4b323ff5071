// Stand-in for the platform's TabBatchCloseEvent: the keys of the tabs being closed.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class TabBatchCloseEvent extends EventObject {

    private final List<String> tabKeys;

    public TabBatchCloseEvent(Object source, List<String> tabKeys) {
        super(source);
        this.tabKeys = tabKeys;
    }

    public List<String> getTabKeys() {
        return tabKeys;
    }
}
