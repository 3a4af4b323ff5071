// Stand-in for the platform's ORM: turns an entity query (field paths, filters, order, paging) into SQL on its tables.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final Pattern FUNCTION = Pattern.compile("(\\w+)\\((.+)\\)");

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return count(algoKey, entityName, "id", filters);
    }

    /** The number of rows of the joined query. */
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        // The algoKey is ignored, and both count and queryDataSet always query DBRoute.base,
        // whereas the platform routes each query to the database of its entity.
        Query query = new Query(entityName, selectFields, filters, null, 0, -1);
        return DB.query(DBRoute.base, "select count(*) from (" + query.sql + ") q", query.params.toArray(),
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /** Rows whose fields are named by the paths asked for; limit 0 or less reads all. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int offset, int limit) {
        Query query = new Query(entityName, selectFields, filters, orderBy, offset, limit);
        int size = query.names.length;
        List<Object[]> rows = DB.query(DBRoute.base, query.sql, query.params.toArray(), rs -> {
            List<Object[]> ret = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[size];
                for (int i = 0; i < size; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                ret.add(row);
            }
            return ret;
        });
        // The whole result is read into memory before the DataSet is built, rather than streamed
        // as the platform's DataSet can be.
        return new DataSet(new RowMeta(Arrays.stream(query.names).map(Field::new).toArray(Field[]::new)), rows);
    }

    private static class Query {

        private final DynamicObjectType main;
        private final String[] names;
        private final StringBuilder joins = new StringBuilder();
        private final Map<String, String> aliases = new HashMap<>();
        private final List<Object> params = new ArrayList<>();
        private final String sql;

        Query(String entityName, String selectFields, QFilter[] filters, String orderBy, int offset, int limit) {
            main = EntityMetadataCache.getDataEntityType(entityName);
            names = Arrays.stream(selectFields.split(",")).map(String::trim).toArray(String[]::new);
            StringBuilder select = new StringBuilder("select ");
            for (int i = 0; i < names.length; i++) {
                select.append(i == 0 ? "" : ", ").append(column(names[i])).append(" c").append(i);
            }
            StringBuilder where = new StringBuilder();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    where.append(where.length() == 0 ? " where " : " and ").append(filter.toSql(this::column, params));
                }
            }
            StringBuilder order = new StringBuilder();
            if (orderBy != null && !orderBy.isBlank()) {
                for (String item : orderBy.split(",")) {
                    String[] words = item.trim().split("\\s+");
                    order.append(order.length() == 0 ? " order by " : ", ").append(column(words[0]));
                    if (words.length > 1 && words[1].matches("(?i)asc|desc")) {
                        order.append(' ').append(words[1]);
                    }
                }
            }
            if (limit > 0) {
                order.append(" offset ? rows fetch next ? rows only");
                params.add(offset);
                params.add(limit);
            }
            sql = select + " from " + main.getAlias() + " t0" + joins + where + order;
        }

        /** The column of a path such as "number", "lcase(number)", "database.number" or "tables.fbasedataid.id". */
        private String column(String path) {
            Matcher function = FUNCTION.matcher(path.trim());
            if (function.matches()) {
                return function.group(1) + "(" + column(function.group(2)) + ")";
            }
            String[] parts = path.trim().split("\\.");
            DynamicObjectType type = main;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; ; i++) {
                IDataEntityProperty property = type.getProperties().get(parts[i]);
                if (property == null) {
                    throw new KDBizException("Unknown field " + path + " of entity " + main.getName());
                }
                if (i == parts.length - 1) {
                    return alias + "." + property.getAlias();
                }
                prefix += parts[i] + ".";
                DynamicObjectType next;
                String on;
                if (property instanceof BasedataProp) {
                    next = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                    on = primaryKey(next) + " = " + alias + "." + property.getAlias();
                } else if (property instanceof ICollectionProperty) {
                    next = (DynamicObjectType) ((ICollectionProperty) property).getItemType();
                    on = next.getParentColumn() + " = " + alias + "." + primaryKey(type);
                } else {
                    throw new KDBizException("Field " + parts[i] + " of " + path + " has no fields");
                }
                String joined = aliases.get(prefix);
                if (joined == null) {
                    joined = "t" + (aliases.size() + 1);
                    aliases.put(prefix, joined);
                    joins.append(" left join ").append(next.getAlias()).append(' ').append(joined).append(" on ").append(joined).append('.').append(on);
                }
                type = next;
                alias = joined;
            }
        }

        private static String primaryKey(DynamicObjectType type) {
            IDataEntityProperty id = type.getProperties().get("id");
            return id == null ? "fid" : id.getAlias();
        }
    }
}
