// Stand-in for the platform's data model of a page: fields and entries as the form's metadata lists them.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {

    private static final String BASEDATA = "basedata:";

    private final FormView view;
    private final DynamicObject data = new DynamicObject();
    /** Field name to its type: text, combo, checkbox or basedata:entity. */
    private final Map<String, String> fieldTypes = new HashMap<>();
    /** Entry field name to the entry that holds it. */
    private final Map<String, String> entryOf = new HashMap<>();
    private final Map<String, JSONObject> entryFields = new HashMap<>();
    boolean silent;

    FormDataModel(FormView view, JSONObject fields, JSONObject entries) {
        this.view = view;
        data.set("id", 0L);
        fields.forEach((name, type) -> {
            fieldTypes.put(name, (String) type);
            data.set(name, defaultOf((String) type));
        });
        entries.forEach((entryKey, entry) -> {
            entryFields.put(entryKey, (JSONObject) entry);
            data.set(entryKey, new DynamicObjectCollection());
            ((JSONObject) entry).forEach((name, type) -> {
                fieldTypes.put(name, (String) type);
                entryOf.put(name, entryKey);
            });
        });
    }

    String getFieldType(String name) {
        return fieldTypes.get(name);
    }

    private static Object defaultOf(String type) {
        return "text".equals(type) ? "" : "checkbox".equals(type) ? Boolean.FALSE : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    @Override
    public Object getValue(String name, int row) {
        return getEntryEntity(entryOf.get(name)).get(row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    /** Sets a field, an entry field of a row, or "entry.field" of a row; a basedata field given an id loads that object. */
    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf.get(name);
        String field = name;
        if (name.contains(".")) {
            entry = name.substring(0, name.indexOf('.'));
            field = name.substring(name.indexOf('.') + 1);
        }
        DynamicObject target = entry == null ? data : getEntryEntity(entry).get(row);
        String type = fieldTypes.get(field);
        if (type != null && type.startsWith(BASEDATA) && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, type.substring(BASEDATA.length()));
        }
        Object old = target.get(field);
        target.set(field, value);
        if (!silent && !Objects.equals(old, value)) {
            PropertyChangedArgs args = new PropertyChangedArgs(new DynamicProperty(field, null, null));
            view.fire(plugin -> plugin.propertyChanged(args));
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryEntity(entryKey).size());
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObject entryRow = new DynamicObject();
        entryRow.set("id", 0L);
        entryFields.get(entryKey).forEach((name, type) -> entryRow.set(name, defaultOf((String) type)));
        getEntryEntity(entryKey).add(row, entryRow);
        return row;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return (DynamicObjectCollection) data.get(entryKey);
    }

    @Override
    public void updateCache() {
    }
}
