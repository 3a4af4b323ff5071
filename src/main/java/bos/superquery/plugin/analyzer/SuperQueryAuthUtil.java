/*
 * Reads the database numbers and schema numbers a user may query, from the schema permission
 * table. Each method runs one SQL query on the base route with the user id as the only parameter
 * and collects the "fnumber" column into a list.
 */
package bos.superquery.plugin.analyzer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SuperQueryAuthUtil {


  /**
   * The outer joins are filtered on the permission user column, so only databases with at least
   * one schema granted to the user are returned. DISTINCT collapses databases that have several
   * granted schemas.
   */
  private final static String QUERY_DATABASE_SQL = "select distinct tfd.fnumber"
      + " from t_flydb_database tfd"
      + " left join t_flydb_schema tfs on tfd.fid = tfs.fdatabaseid"
      + "\nleft join t_flydb_schema_perm tfsp on tfsp.fschemaid  = tfs.fid"
      + "\nwhere tfsp.fuserid = ?";

  /**
   * The joins and filter match the database query, but this one selects the schema number, giving
   * one row per permitted schema.
   */
  private final static String QUERY_SCHEMA_SQL = "select distinct tfs.fnumber"
      + " from t_flydb_database tfd"
      + " left join t_flydb_schema tfs on tfd.fid = tfs.fdatabaseid"
      + "\nleft join t_flydb_schema_perm tfsp on tfsp.fschemaid  = tfs.fid"
      + "\nwhere tfsp.fuserid = ?";

  /**
   * 当前用户的数据库列表
   *
   * @param userId
   * @return
   */
  public static List<String> databases(final Long userId) {
    List<String> ret = new ArrayList();
    // The list is filled inside the result callback and the query's return value is not used; with
    // no matching rows the result is an empty list.
    DB.query(DBRoute.base, QUERY_DATABASE_SQL, new Object[]{userId}, rs -> {

      while (rs.next()) {
        ret.add(rs.getString("fnumber"));
      }
      return ret;
    });
    return ret;
  }

  /**
   * 当前用户的schema列表
   *
   * @param userId
   * @return
   */
  public static List<String> schemas(final Long userId) {
    List<String> ret = new ArrayList();
    DB.query(DBRoute.base, QUERY_SCHEMA_SQL, new Object[]{userId}, rs -> {

      while (rs.next()) {
        ret.add(rs.getString("fnumber"));
      }
      return ret;
    });
    return ret;
  }
}
