// Stand-in for the platform's DBRoute: names the database a statement runs on (there is only one here).
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute();
}
