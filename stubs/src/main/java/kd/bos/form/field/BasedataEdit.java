// Stand-in for the platform's BasedataEdit: a basedata field's control and its picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private String entity;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addOnce(listeners, listener);
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /** Host entry: the picker opens and lists the entity's rows under the filters the listeners gathered. */
    public DynamicObjectCollection openPicker() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, new DynamicProperty(getKey(), null, null), parameter);
        listeners.forEach(listener -> listener.beforeF7Select(event));
        return ListView.rowsOf(entity, parameter);
    }
}
