// Stand-in for the platform's QFilter: a condition on an entity's field path, and-ed with others.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final List<QFilter> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String expression) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
    }

    /** The field contains value (its % and _ taken as they are). */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
    }

    /** A condition written as SQL, taken as it is. */
    public static QFilter of(String expression) {
        return new QFilter(null, null, null, expression);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nested.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** This filter as SQL; column turns a field path into its column, and the values go to params. */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sql = new StringBuilder("(");
        String op = cp == null ? null : cp.trim().toLowerCase(Locale.ROOT);
        if (expression != null) {
            sql.append(expression);
        } else if ("in".equals(op)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            if (values.isEmpty()) {
                sql.append("1 = 0");
            } else {
                sql.append(column.apply(property)).append(" in (").append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(')');
                params.addAll(values);
            }
        } else if (op.startsWith("is ")) {
            sql.append(column.apply(property)).append(' ').append(op);
        } else if (value == null) {
            sql.append(column.apply(property)).append("=".equals(op) ? " is null" : " is not null");
        } else {
            sql.append(column.apply(property)).append(' ').append(op).append(" ?");
            params.add(value);
        }
        for (QFilter filter : nested) {
            sql.append(" and ").append(filter.toSql(column, params));
        }
        return sql.append(')').toString();
    }
}
