/*
 * Reads platform metadata and query results to serve the analyzer forms. It lists entity numbers,
 * resolves a schema's tables, and walks an entity's property tree to build column and sub-table
 * names, which packHints turns into a name/child hint list. It also closes server-side result sets
 * and records opened page ids in the page cache. For the grid, it converts result columns to
 * display names and builds the data payload whose "dataindex" places each value after the two
 * reserved rk and fseq slots, so a row list must start with those two values.
 */
package bos.superquery.plugin.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.superquery.SuperQueryClient;
import kd.bos.superquery.SuperQueryClients;

import org.apache.commons.lang.StringUtils;

public class SuperQueryPluginUtil implements SuperQueryConst{

    /**
     * 获取所有的业务实体
     */
    public static List<String> getFullTableList(){

        // Holds one number per entity whose model type is base data or bill; entities with a blank
        // number are skipped.
        List<String> entityList=new ArrayList<>();


        QFilter filter=new QFilter("modeltype","in", Arrays.asList("BaseFormModel","BillFormModel"));
        // The query is sorted by number, so the returned list is in ascending number order.
        DynamicObjectCollection entityObjects= QueryServiceHelper.query("bos_entityobject","id,number,name",filter.toArray(),"number");

        for (DynamicObject dynamicObject : entityObjects) {
            String number=dynamicObject.getString("number");
            if (StringUtils.isNotBlank(number))
            entityList.add(number);
        }
        return entityList;
    }


    /**
     * 根据主表获取schema所代表的所有表
     * @param schemaName 所属主表
     * @return 主表所代表的所有数据表
     */
    public static List<String> tablesOfSchema(String schemaName) {

        QFilter qFilter = new QFilter("number", "=", schemaName);
        DynamicObject schemaObject = QueryServiceHelper.queryOne("bos_flydb_schema", "id,type,tablestype",
                qFilter.toArray());

        // A schema that is not found gives a null type, which takes the same path as any type
        // other than "1".
        String tablesType = schemaObject == null ? null : schemaObject.getString("tablestype");
        List<String> tables = new ArrayList<>();

        // Type "1" stands for every base-data and bill entity, with no blank filter here. Any
        // other type reads the schema's own table list.
        if("1".equals(tablesType)){
            QFilter filter=new QFilter("modeltype","in", Arrays.asList("BaseFormModel","BillFormModel"));
            DynamicObjectCollection entityObjects= QueryServiceHelper.query("bos_entityobject","id,number,name",filter.toArray(),"number");

            for (DynamicObject dynamicObject : entityObjects) {
                String number=dynamicObject.getString("number");
                tables.add(number);
            }
            return tables;
        }

        return queryTableNumbers(schemaName);
    }

    /**
     * 根据主表获取此主表中的各个物理表number，通过查询引子组件外键列表获取
     * @param schemaName 主表Number标识
     * @return 各个物理表number
     */
    public static List<String> queryTableNumbers(String schemaName) {
        List<String> tables = new ArrayList<>();
        QFilter filter = new QFilter("number", "=", schemaName);
        // Selecting a field under the multi-valued tables property gives one result row per linked
        // table, so each row yields one table number.
        DynamicObjectCollection schemaCollection = QueryServiceHelper.query("bos_flydb_schema",
                "id, tables.fbasedataid.id, tables.fbasedataid.number", filter.toArray());

        for (DynamicObject dynamicObject : schemaCollection) {
            String number = dynamicObject.getString("tables.fbasedataid.number");
            tables.add(number);
        }
        return tables;
    }


    /**
     * 根据主表获取此主表中的各个物理表id，通过查询引子组件外键列表获取
     * @param schemaName 主表Number标识
     * @return 各个物理表id
     */
    public static List<String> queryTableIds(String schemaName) {
        List<String> tables = new ArrayList<>();
        QFilter filter = new QFilter("number", "=", schemaName);
        // Same query as queryTableNumbers, returning the linked table ids instead of their
        // numbers.
        DynamicObjectCollection schemaCollection = QueryServiceHelper.query("bos_flydb_schema",
                "id, tables.fbasedataid.id", filter.toArray());

        for (DynamicObject dynamicObject : schemaCollection) {
            String id = dynamicObject.getString("tables.fbasedataid.id");
            tables.add(id);
        }
        return tables;
    }



    /**
     查询表的列属性
     */
    private static Map<String,List<String>> getColumns(String tableName, String entityNamePath) {
        //返回的子实体列信息
        Map<String,List<String>> table2Columns=new HashMap<>();
        //主实体类型
        MainEntityType root = EntityMetadataCache.getDataEntityType(tableName);

        //保存当前子实体的所有列属性集合
        List<String> columns = new ArrayList<String>();

        //得到子实体路径
        String[] entityNames = entityNamePath.split("\\.");

        // The walk starts at the root entity type, so entityNames[0] is the root name and is
        // skipped by starting i at 1. For "bill.entry.sub", it moves from bill's type to entry's
        // item type and then to sub's item type.
        Object current = root;
        /*沿路径逐级定位子实体*/
        for (int i = 1; i < entityNames.length; i++) {
            String entityName = entityNames[i];
            // An unknown name gives null, which matches neither branch below and so ends in the
            // IllegalArgumentException.
            IDataEntityProperty dataProperty = ((IDataEntityType) current).getProperties().get(entityName);

            if (dataProperty instanceof ICollectionProperty) {
                current = ((ICollectionProperty) dataProperty).getItemType();
            } else if (dataProperty instanceof IComplexProperty) {
                current = ((IComplexProperty) dataProperty).getComplexType();

            } else {
                throw new IllegalArgumentException(entityName + " is not an entity.");
            }
        }

        // Unlike the top-level path in the public overload, locale properties are not skipped
        // here. The single map key is the full dotted path.
        DataEntityPropertyCollection propertyCollection = ((IDataEntityType) current).getProperties();

        for(IDataEntityProperty property : propertyCollection){
            columns.add(property.getName());
        }

        table2Columns.put(entityNamePath,columns);

        return table2Columns;
    }



    /*
     * 获取表的列信息
     * @param tableName 主表
     * @param subTableList 子实体列表集合
     */
    public static Map<String,List<String>> getColumns(String tableName,List<String> subTableList){

        // A dotted name is a path inside an entity: the text before the first dot is the root
        // entity, and subTableList is left untouched.
        if(tableName.contains("."))
            return getColumns(tableName.substring(0, tableName.indexOf(".")), tableName);

        //返回的子实体列信息
        Map<String,List<String>> table2Columns=new HashMap<>();

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(tableName);
        DataEntityPropertyCollection propertyCollection = entityType.getProperties();

        //顶层所有列
        List<String> columns = new ArrayList<String>();

        // Only top-level names are returned as columns; nested structures are reported by path
        // through subTableList.
        for(IDataEntityProperty property : propertyCollection){

            if(property instanceof DynamicLocaleProperty){
                continue;
            }

            columns.add(property.getName());
        }

        //需要查询列名的集合
        for(IDataEntityProperty property : propertyCollection){

            if(property instanceof DynamicLocaleProperty){
                continue;
            }

            // Passing tableName as the parent means every sub-table path is prefixed with the
            // entity name.
            collectSubTables(property, tableName, subTableList);
        }

        table2Columns.put(tableName,columns);

        return table2Columns;

    }



    /**
     * 查找非标准列
     */
    private static void collectSubTables(IDataEntityProperty property, String parentColumn, List<String> subTableList){
        // Paths grow by one dotted segment per level. For entity "bill" with an entry "items"
        // holding basedata "mat", this records "bill.items" and then "bill.items.mat".
        String subTable = StringUtils.isBlank(parentColumn) ? property.getName() : parentColumn + "." + property.getName(); //子表名称


        // Only basedata, entry and multi-basedata properties are recorded and descended into; a
        // plain field ends the recursion without adding anything.
        if (property instanceof BasedataProp){
            BasedataProp prop = (BasedataProp) property;

            // A null list still walks the whole tree but collects nothing.
            if(subTableList != null){
                subTableList.add(subTable);
            }

            prop.getDynamicComplexPropertyType().getProperties()
                    .forEach(p -> collectSubTables( p, subTable,subTableList));
        }else if (property instanceof EntryProp ){
            EntryProp prop = (EntryProp) property;

            if(subTableList != null){
                subTableList.add(subTable);
            }
            prop._collectionItemPropertyType.getProperties()
                    .forEach(p -> collectSubTables(p,  subTable,subTableList));
        }else if (property instanceof MulBasedataProp){
            MulBasedataProp prop = (MulBasedataProp) property;

            if(subTableList != null){
                subTableList.add(subTable);
            }
            prop._collectionItemPropertyType.getProperties()
                    .forEach(p -> collectSubTables(p,  subTable,subTableList));
        }
    }



    /**
     * 字符全名拼接
     * @param columns 保存结果集合
     * @param property 处理字段
     * @param parentColumn 父亲字段
     * @param subProperties 需要额外处理的list
     */
    private static void collectColumnNames(List<String> columns, IDataEntityProperty property, String parentColumn, List<IDataEntityProperty> subProperties){
        // Builds the full dotted name the same way collectSubTables does. Only leaf fields reach
        // columns.add; container properties go to subProperties.
        String curColumn = StringUtils.isBlank(parentColumn) ? property.getName() : parentColumn + "." + property.getName();
        if (property instanceof BasedataProp){
            BasedataProp prop = (BasedataProp) property;
            if (subProperties != null)
                subProperties.add(prop);

            prop.getDynamicComplexPropertyType().getProperties()
                    .forEach(p -> collectColumnNames(columns,p, curColumn, subProperties));
            return;
        }
        if (property instanceof EntryProp ){
            EntryProp prop = (EntryProp) property;
            if (subProperties != null)
                subProperties.add(prop);
            prop._collectionItemPropertyType.getProperties()
                    .forEach(p -> collectColumnNames(columns,p,  curColumn, subProperties));
            return;
        }
        if (property instanceof MulBasedataProp){
            MulBasedataProp prop = (MulBasedataProp) property;
            if (subProperties != null)
                subProperties.add(prop);
            prop._collectionItemPropertyType.getProperties()
                    .forEach(p -> collectColumnNames(columns, p,  curColumn, subProperties));
            return;
        }
        columns.add(curColumn);
    }




    /**
     * 将获取的表的列属性打包
     * @param hints 打包到哪里
     * @param key2Value 要打包的数据
     */
    public static void  packHints(List<Map<String,Object>> hints,Map<String,List<String>> key2Value){
        // Each map entry becomes {name: key, child: [{name: column}, ...]} appended to hints. Keys
        // with an empty column list are left out.
        key2Value.forEach((k,v)->{

            List<Map<String, Object>> name2ColumnMapList = new ArrayList<Map<String, Object>>(v.size());
            Map<String, Object> name2ColumnMap = null;
            for(String column:v){
                name2ColumnMap = new HashMap<String, Object>(1);
                name2ColumnMap.put("name", column);
                name2ColumnMapList.add(name2ColumnMap);
            }

            Map<String, Object> nameMap = new HashMap<String, Object>(8);
            nameMap.put("name", k);

            if (!CollectionUtils.isEmpty(name2ColumnMapList)){
                nameMap.put("child",name2ColumnMapList);

                hints.add(nameMap);
            }
        });
    }


    /**
     * Ids are joined by ';'. Empty pieces, such as the one before a leading ';', are skipped, and
     * each other id is closed on the "superquery" client.
     */
    public static void closeResult(String resultIds) {
        if(resultIds!=null){
            String[] resultIdArr=resultIds.split(";");
            SuperQueryClient client = SuperQueryClients.create("superquery");
            for(int i = 0; i< resultIdArr.length; i++){
                if(!"".equals(resultIdArr[i])){
                    client.close(resultIdArr[i]);
                }
            }
        }
    }


    public static void addPageIdIntoCache(IPageCache pageCache, String pageId) {
        StringBuilder sb=new StringBuilder();
        String pageIds=pageCache.get("pageId");
        if(pageIds!=null){
            sb.append(pageIds);
        }
        // The separator always goes before the new id, so the first stored value is ";id1" and the
        // next is ";id1;id2". closeResult-style splitting ignores the empty first piece.
        sb.append(";");
        sb.append(pageId);
        pageCache.put("pageId",sb.toString());

        String totalNum=pageCache.get("totalTabNum");
        // A missing or empty counter starts at "2", and each later call adds one, giving "3", "4"
        // and so on.
        if(totalNum!=null&&totalNum.length()>0){
            pageCache.put("totalTabNum", (Integer.parseInt(totalNum)+1)+"");
        }
        else{
            pageCache.put("totalTabNum", "2");
        }
    }


    /**
     * Dots in names are replaced by '·', so no data index key contains a dot. A null input returns
     * null rather than an empty list.
     */
    public static List<String> convertColumnList(List<Column> columnList) {
        List<String> colNameList=null;


        if (columnList!=null){
            colNameList=new ArrayList<>(10);
            for (Column column : columnList) {
                if(column.getName().indexOf(".") != -1){
                    colNameList.add(column.getName().replace(".", "·"));
                }else{
                    colNameList.add(column.getName());
                }
            }
        }
        return colNameList;
    }


    /**
     * 计算总页数
     */
    private static long getPageCount(int pageRow, long total) {
        // Ceiling division: total 25 with pageRow 10 gives 2 remainder 5, so 3 pages. pageRow must
        // be non-zero, since zero throws ArithmeticException.
        long pageCount = total / pageRow;
        if (total % pageRow > 0) {
            pageCount++;
        }
        if (pageCount < 0) {
            pageCount = 0L;
        }
        return pageCount;
    }




    /**
     * The rs rows must already carry rk and fseq as their first two values, matching the indexes
     * from getDataIndex.
     */
    public static Map<String,Object> packGridData(List<String> colNames, List<List<Object>> rs, int pageIndex, int pageRow, long count) {
        Map<String,Object> data=new HashMap<String,Object>();
        data.put("dataindex", getDataIndex(colNames));
        data.put("rows", rs);
        data.put("pageindex", pageIndex);
        data.put("datacount", count);
        data.put("pagerows", pageRow);
        data.put("isSelectedAll", false);
        data.put("isSplitPage", true);

        //最大页数
        long pageCount = getPageCount(pageRow, count);

        data.put("pagecount", pageCount);
        data.put("realPageCount", pageCount);
        data.put("rowcount", pageRow);
        return data;
    }



    /**
     * The LinkedHashMap keeps column order. Slots 0 and 1 hold rk and fseq, so data column i sits
     * at i+2.
     */
    private static Map<String, Integer>  getDataIndex(List<String> colNames) {
        Map<String, Integer> dataIndex = new LinkedHashMap<String, Integer>(16);
        //预留rk及序号列
        dataIndex.put("rk", 0);
        dataIndex.put("fseq", 1);

        for(int i = 0; i< colNames.size(); i++){
            String key = colNames.get(i);
            // A repeated name gets "_" plus its position. For ["a","a"], this gives a→2 and a_1→3.
            // A column literally named "rk" becomes "rk_0".
            if (dataIndex.containsKey(key)){
                key = key + "_"+i;
            }
            //预留rk及序号列, 需加2
            dataIndex.put(key, i+2);
        }
        return dataIndex;
    }






}
