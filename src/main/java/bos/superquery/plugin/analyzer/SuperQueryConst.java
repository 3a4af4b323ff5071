/*
 * Shared string constants for the super-query plugins: form ids, control keys, page-cache keys,
 * separators, resource project names and icon classes. Classes implement this interface to use the
 * names unqualified. Several constants are used as keys or separators and must match on both the
 * writing and the reading side.
 */
package bos.superquery.plugin.analyzer;

public interface SuperQueryConst {

  String BOS_FLYDB_OBJLIST = "bos_entityobject";
  String BOS_FLYDB_SCHEMA = "bos_flydb_schema";
  String BOS_FLYDB_DATABASE = "bos_flydb_database";
  String CONTROL_SCHEMA_TAB = "bos_superquery_schema_tab";
  String CONTROL_TABLE_TAB = "bos_superquery_table_tab";
  String CONTROL_QUERY_TAB = "bos_superquery_tab";
  String RESULT_ERROR_AREA = "bos_superquery_res_error";
  String RESULT_GRID = "bos_superquery_res_grid";

  String MAIN_TREE_VIEW_AP = "treeviewap";
  String MAIN_TREE_SEARCH_AP = "searchap";
  String MAIN_TREE_PAIXU_AP = "paixuap";
  String MAIN_TREE_FENZU_AP = "fenzuap";

  String CONTROL_WINDOW = "windowtabap";
  String DATABASE_LIST = "databaselist";
  String TOOL_BAR_AP = "toolbarap";
  String BUTTON_NEW_WINDOW = "button_new_window";

  String SCHEMA_LIST = "schemalist";
  String SQL_AREA = "sqlarea";
  String ENTRYENTITY = "entryentity";

  String RESULT_TOOL_BAR_AP = "resulttoolbarap";
  String OPERATE_EXPORT = "export";
  String PARAM_DATABASE = "database";
  String SCHEMA_TYPE = "cosmic";
  String ALL = "1";
  String STATUS_A = "A";
  String SEPARATOR = "#huylla#";
  String SEARCH_SEPARATOR = "#S#";
  String PAGE_ID = "pageId";
  /**
   * Separator between the page ids cached under "pageId"; each id is written followed by it.
   */
  String SPLIT_FLAG = ";";
  /**
   * Marks where the database number ends inside a combo value of the form "number(name)".
   */
  String NUMBER_END_FLAG = "(";
  String PAGE_SPLIT_CHAR = "##";
  /**
   * Page-cache key for the window number that is placed in new tab captions.
   */
  String TOTAL_TAB_NUM = "totalTabNum";
  String ROOT_NODE_KEY = "root_node_key";
  String ORIGINAL_ROOT_NODE_KEY = "originalRootNode";
  String CURRENT_SEARCH_RESULT = "currentSearchResult:";
  String DISPLAY_TYPE = "displayType";
  /**
   * Page-cache key for the selected database number; the caption and item count use the two keys
   * that follow.
   */
  String DATABASE_SELECTED = "database_selected";
  String DATABASE_SELECTED_CAPTION = "database_selected_caption";
  String DATABASE_SELECTED_SIZE = "database_selected_size";
  String TREE_SELECTED_SCHEMA_NUMBER = "tree_selected_schema_number";
  String INDEX = "index";
  /**
   * Custom-param key that holds the stored query result id the grid pages through.
   */
  String RESULT_ID = "resultId";
  String RESULT_IDS = "resultIds";
  String SHOW_PAGE_ID = "showPageId";
  /**
   * Resource project name passed when loading localized messages.
   */
  String BOS_SUPERQUERY_PLUGIN = "bos-superquery-plugin";


  String TABLE_ICON = "kdfont kdfont-biaodan2";
  String SCHEMA_ICON = "kdfont kdfont-wenjianjia";
  String PAGE_FRESH_ICON = "kdfont kdfont-shuaxin";

}
