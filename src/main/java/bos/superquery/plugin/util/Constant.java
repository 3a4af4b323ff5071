/*
 * Collects the string keys of forms, fields, controls, toolbar items and the resource project name
 * used by the plugins. Classes implement the interface to use these names unqualified, as the
 * schema list plugin does.
 */
package bos.superquery.plugin.util;

public interface Constant {

    /** 项目标识 **/
    String PROJECT_PLUGIN_NAME = "bos-superquery-plugin";

    /** 通用的工具栏标识 **/
    String LIST_COMMON_TOOLBAR = "_toolbar_";
    String FORM_COMMON_TOOLBARAP = "toolbarap";

    /** 模型管理页面的常量 **/
    String FORM_SCHEMA_FIELD_STATUS = "status";
    /**
     * Control key the list plugin uses to read the currently selected row.
     */
    String LIST_SCHEMA_BILL_LIST = "billlistap";
    String LIST_SCHEMA_BAR_AUTHORIZE = "bar_authorize";
    String LIST_SCHEMA_OP_AUTHORIZE = "authorize";

    /** 用户授权页面的常量 **/
    String FORM_USER_AUTH = "bos_flydb_user_auth";
    /**
     * Key of the custom parameter that carries the schema primary key into the user-authorization
     * form.
     */
    String FORM_USER_AUTH_FIELD_SCHEMA = "schema";
    String FORM_USER_AUTH_CONTENT_PANEL = "contentpanel";
    String FORM_USER_AUTH_ENTRY = "entryentity";
    String FORM_USER_AUTH_ENTRY_INDEX = "rowIndex";
    String FORM_USER_AUTH_ENTRY_ID = "id";
    String FORM_USER_AUTH_ENTRY_SEQ = "seq";
    String FORM_USER_AUTH_ENTRY_USER = "user";
    String FORM_USER_AUTH_ENTRY_DATA_QUERY = "data_query";
    String FORM_USER_AUTH_ENTRY_DICT_QUERY = "dictionary_query";
    String FORM_USER_AUTH_ENTRY_ALLOW_JDBC = "allow_jdbc";
    String FORM_USER_AUTH_BTN_OK = "btnok";

    /** 数据访问权限设置页面的常量 **/
    String FORM_SCHEMA = "bos_flydb_schema";
    String FORM_SCHEMA_PERM = "bos_flydb_schema_perm";
    String FORM_SCHEMA_PERM_FIELD_ID = "id";
    /**
     * Field key on the permission form, separate from the user-authorization parameter that shares
     * the same "schema" text.
     */
    String FORM_SCHEMA_PERM_FIELD_SCHEMA = "schema";
    String FORM_SCHEMA_PERM_FIELD_USER = "user";
    String FORM_SCHEMA_PERM_FIELD_AUTHITEM = "authitem";

}
