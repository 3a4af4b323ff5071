// Stand-in for the platform's QueryContext: the schema a statement runs in and its timeout in seconds.
package kd.bos.superquery;

public class QueryContext {

    private final String schema;
    private final int timeout;

    private QueryContext(String schema, int timeout) {
        this.schema = schema;
        this.timeout = timeout;
    }

    public static QueryContext create(String schema, int timeout) {
        return new QueryContext(schema, timeout);
    }

    public String getSchema() {
        return schema;
    }

    public int getTimeout() {
        return timeout;
    }
}
