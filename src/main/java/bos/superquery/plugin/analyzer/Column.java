package bos.superquery.plugin.analyzer;

/**
 * One column of a query result: its name.
 */
public class Column {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
