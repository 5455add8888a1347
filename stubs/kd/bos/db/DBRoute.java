// Stand-in for the host platform's database route; every route leads to the one database of the db.* settings.
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String key) {
        return new DBRoute();
    }
}
