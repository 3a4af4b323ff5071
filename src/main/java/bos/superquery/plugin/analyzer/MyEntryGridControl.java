/*
 * Pages through a stored super-query result inside an entry grid. setPageRows and setPageIndex
 * take the page the user asked for and call onFetchPageData. That method reads the result id from
 * the view's custom params and fetches one slice from the "superquery" client. packData turns the
 * slice into lists of cells, and the packed grid data is then pushed to the client for
 * ENTRYENTITY. setPageRows always restarts at page 1, while setPageIndex keeps the current page
 * size.
 */
package bos.superquery.plugin.analyzer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.superquery.QueryResult;
import kd.bos.superquery.SuperQueryClients;

public class MyEntryGridControl extends EntryGrid implements SuperQueryConst {

  public MyEntryGridControl() {}

  @Override
  public void setColumnProperty(String fieldKey, String propertyName, Object value) {
    super.setColumnProperty(fieldKey, propertyName, value);
  }

  /**
   * 翻页回调方法
   *
   * @param currentPageIndex 当前页
   * @param pageSize 每页条数
   * @return 处理成功 true 处理失败 false
   */
  protected boolean onFetchPageData(final int currentPageIndex, final int pageSize) {

    // Pages are 1-based, so for example page 3 with 50 rows per page starts at offset 100.
    final int offset = (currentPageIndex - 1) * pageSize;
    final String resultId = (String) getView().getFormShowParameter().getCustomParams().get(RESULT_ID);
    // A missing or empty result id stops paging with an error and fetches nothing.
    if (resultId == null || resultId.equals("")) {
      throw new AlgoException(ResManager
              .loadKDString("查询结果已经失效，请重新查询", "SuperQueryResultGridPlugin_0",
                  BOS_SUPERQUERY_PLUGIN));
    }
    final QueryResult queryResult = SuperQueryClients.create("superquery").fetch(resultId, offset, pageSize);
    final List<List<Object>> resultSet = new ArrayList();
    List<Column> columnList = this.packData(pageSize, queryResult, resultSet);

    /** 视图层动态添加列 */
    if (columnList.size() > 0) {
      List<String> colNameList = SuperQueryPluginUtil.convertColumnList(columnList);
      Map<String, Object> data =
          SuperQueryPluginUtil.packGridData(colNameList, resultSet, currentPageIndex, pageSize,
              queryResult.count());
      IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
      clientViewProxy.setEntryProperty(ENTRYENTITY, "data", data);
    }

    return true;
  }

  private List<Column> packData(
      final int pageSize, final QueryResult queryResult, final List<List<Object>> resultSet) {

    List<Column> columnList = new ArrayList(16);
    RowMeta rowMeta = queryResult.meta();
    Field[] fields = rowMeta.getFields();
    for (int i = 0; i < fields.length; ++i) {
      Column column = new Column();
      column.setName(fields[i].getName());
      columnList.add(column);
    }
    int recordNum = 0;
    Iterator<Row> iterator = queryResult.getRows().iterator();

    // The counter is pre-incremented before the size check, so it numbers rows from 1 within each
    // page and stops after pageSize rows. For example, with pageSize 50 the loop takes at most 50
    // rows even if the result holds more.
    while (iterator.hasNext() && ++recordNum <= pageSize) {
      Row row = iterator.next();
      List<Object> result = new ArrayList();
      // The page-relative row number is stored twice ahead of the cells, so each row has
      // fieldCount + 2 entries.
      result.add(recordNum);
      result.add(recordNum);
      for (int i = 0; i < rowMeta.getFieldCount(); ++i) {
        // Cells are formatted as on the first page, so each row holds two numbers followed by
        // strings.
        result.add(ColumnFormatter.format(row.get(i)));
      }
      resultSet.add(result);
    }
    return columnList;
  }

  /**
   * 修改显示行数
   *
   * @param pageRows 显示行数
   */
  public void setPageRows(int pageRows) {
    GridState gridState = getEntryState();
    int currentPageIndex = 1;
    gridState.setCurrentPageIndex(currentPageIndex);
    gridState.setPageRows(pageRows);
    // onFetchPageData either returns true or throws, so the pager click fires after every fetch
    // that completes.
    if (this.onFetchPageData(currentPageIndex, pageRows)) {
      firePagerClick(gridState.getCurrentPageIndex(), pageRows);
    }
  }

  public void setPageIndex(int currentPageIndex) {
    final GridState gridState = getEntryState();
    // The new page index is stored only after the fetch has returned, so a thrown error leaves the
    // grid state on the old page.
    if (this.onFetchPageData(currentPageIndex, gridState.getPageRows())) {
      gridState.setCurrentPageIndex(currentPageIndex);
    }
  }
}
