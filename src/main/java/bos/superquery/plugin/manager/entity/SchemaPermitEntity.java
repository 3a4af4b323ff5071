/*
 * Holds one row of the schema permission table: its primary key, the id of the schema it belongs
 * to, the user id and an integer authorization item, each readable and writable through plain
 * getters and setters.
 */
package bos.superquery.plugin.manager.entity;

/**
 * 模型权限的实体类
 */
public class SchemaPermitEntity {

    private long id;
    private long schema;
    private long user;
    /**
     * Stored as an int in fauthitem; the repository copies it to and from the table unchanged.
     */
    private int authItem;

    public SchemaPermitEntity(long id, long schema, long user, int authItem) {
        this.id = id;
        this.schema = schema;
        this.user = user;
        this.authItem = authItem;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSchema() {
        return schema;
    }

    public void setSchema(long schema) {
        this.schema = schema;
    }

    public long getUser() {
        return user;
    }

    public void setUser(long user) {
        this.user = user;
    }

    public int getAuthItem() {
        return authItem;
    }

    public void setAuthItem(int authItem) {
        this.authItem = authItem;
    }
}
