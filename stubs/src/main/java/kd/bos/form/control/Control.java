// Stand-in for the platform's Control: a control of a page by its key, with its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {

    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        addOnce(clickListeners, listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addOnce(itemClickListeners, listener);
    }

    /** Host entry: the button is clicked. */
    public void click() {
        clickListeners.forEach(listener -> listener.click(new EventObject(this)));
    }

    /** Host entry: a toolbar item is clicked; the page then runs its operation. */
    public void itemClick(String itemKey, String operationKey) {
        itemClickListeners.forEach(listener -> listener.itemClick(new ItemClickEvent(this, itemKey, operationKey)));
    }

    /** A listener added twice is heard once. */
    protected static <T> void addOnce(List<T> listeners, T listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
