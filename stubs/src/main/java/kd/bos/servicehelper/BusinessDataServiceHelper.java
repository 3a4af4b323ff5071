// Stand-in for the platform's BusinessDataServiceHelper: loads and saves an entity's main-table fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The row's main-table fields (a basedata field holds the id), or null when there is no such row. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        // Collection properties are left out, so entry rows never come back here, unlike the
        // platform's loadSingle, which also loads the object's entries.
        String fields = EntityMetadataCache.getDataEntityType(entityName).getProperties().stream()
                .filter(p -> !(p instanceof ICollectionProperty)).map(IDataEntityProperty::getName).collect(Collectors.joining(","));
        return QueryServiceHelper.queryOne(entityName, fields, new QFilter("id", "=", pk).toArray());
    }

    /** Inserts obj with a new id when its id is 0 or null (or its row is missing), else updates its row. */
    public static void save(String entityName, DynamicObject obj) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        String pkColumn = type.getProperties().get("id").getAlias();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            // Entry collections are skipped, so only main-table columns are written, whereas the
            // platform's save also stores the entry rows of the object.
            if (!(property instanceof ICollectionProperty) && !"id".equals(property.getName()) && obj.containsProperty(property.getName())) {
                Object value = obj.get(property.getName());
                columns.add(property.getAlias());
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof LocaleString ? value.toString() : value);
            }
        }
        Object id = obj.getPkValue();
        if (id == null || "0".equals(id.toString())) {
            id = ID.genLongId();
            obj.set("id", id);
        } else if (!columns.isEmpty()) {
            List<Object> params = new ArrayList<>(values);
            params.add(id);
            String sql = "update " + type.getAlias() + " set " + String.join(" = ?, ", columns) + " = ? where " + pkColumn + " = ?";
            if (DB.executeBatch(DBRoute.base, sql, Collections.singletonList(params.toArray()))[0] > 0) {
                return;
            }
        }
        columns.add(0, pkColumn);
        values.add(0, id);
        String sql = "insert into " + type.getAlias() + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        DB.executeBatch(DBRoute.base, sql, Collections.singletonList(values.toArray()));
    }
}
