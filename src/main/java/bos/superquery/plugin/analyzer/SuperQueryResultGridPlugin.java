/*
 * Shows a server-side superquery result in a grid built at run time, keyed by the "resultId"
 * custom parameter. onGetControl fetches one row to learn the field names, installs the custom
 * entry grid and sends a createGridColumns action. afterBindData then fetches the first page and
 * pushes it as grid data. Both steps turn field names into keys the same way, so column keys and
 * data indexes line up. The export operation downloads the same result as CSV.
 */
package bos.superquery.plugin.analyzer;

import bos.superquery.plugin.export.ExportService;

import com.alibaba.druid.util.StringUtils;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.superquery.QueryResult;
import kd.bos.superquery.SuperQueryClients;

public class SuperQueryResultGridPlugin extends AbstractFormPlugin implements SuperQueryConst{
	private static final Log log = LogFactory.getLog(SuperQueryResultGridPlugin.class);
	
	private static final String DATA_INDEX="dataIndex";//数据索引标识
	private static final String HEADER="header";//数据列标题标识
	
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		getView().addCustomControls(new String[]{"entryentity"});//自定义控件
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[]{"resulttoolbarap"});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// A missing or empty id means there is no result to read, so the form stops with a
		// localized message.
		String resultId = (String) this.getView().getFormShowParameter().getCustomParams().get("resultId");
		if (resultId == null || resultId.equals("")) {
			throw new AlgoException(ResManager.loadKDString("查询结果已经失效，请重新查询", "SuperQueryResultGridPlugin_0",
					"bos-superquery-plugin", new Object[0]));
		}
		List<Column> columnList = new ArrayList<Column>(16);

		List<List<Object>> resultSet = new ArrayList<List<Object>>();
		//获取查询结果
		EntryGrid grid = this.getView().getControl("entryentity");
		
		int pageRow=grid.getPageRow();
		// Fetches only the first page, from offset 0 with the grid's page size. The total for
		// paging comes from queryResult.count().
		QueryResult queryResult = SuperQueryClients.create("superquery").fetch(resultId,0, pageRow);
		RowMeta rowMeta = queryResult.meta();
		int count = rowMeta.getFieldCount();

		Field[] fields = rowMeta.getFields();
		for(int i = 0;i < fields.length;i++){
			Column column = new Column();
			column.setName(fields[i].getName());
			columnList.add(column);
		}

		Iterator<Row> iterator = queryResult.getRows().iterator();
		int recordNum=0;
		// The pre-increment makes recordNum count from 1 and stops after pageRow rows even if the
		// iterator has more.
		while(iterator.hasNext() && ++recordNum<=pageRow){

			Row row=iterator.next();
			//每行数据元素包括rk （避免重复的行标识）和序号
			List<Object> result=new ArrayList<Object>(pageRow*4/3+1);
			// Both reserved slots, rk and fseq, get the 1-based row number, which keeps rk unique
			// within the page.
			result.add(recordNum);
			result.add(recordNum);
			for (int i=0;i < count;i++){
				result.add(ColumnFormatter.format(row.get(i)));
			}
			resultSet.add(result);
		}

		if(columnList.size()>0){
			List<String> colNameList=SuperQueryPluginUtil.convertColumnList(columnList);

			// Page index 1 matches the offset-0 fetch. The count from the result drives the page
			// count.
			Map<String,Object>  data = SuperQueryPluginUtil.packGridData(colNameList, resultSet, 1, pageRow, queryResult.count());

			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
			clientViewProxy.setEntryProperty("entryentity","data", data);
		}
		
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	/**
	 * 增加自定义控件
	 */
	public void onGetControl(OnGetControlArgs args){
		// Only the grid key gets the custom control; every other key falls through with the
		// default control.
		if(StringUtils.equals(args.getKey(),"entryentity")){
			
			String resultId = (String) this.getView().getFormShowParameter().getCustomParams().get("resultId");
			if (resultId == null || resultId.equals("")) {
				throw new AlgoException(ResManager.loadKDString("查询结果已经失效，请重新查询", "SuperQueryResultGridPlugin_0",
						"bos-superquery-plugin", new Object[0]));
			}


			// One row is enough here, because only the field metadata is read.
			QueryResult queryResult = SuperQueryClients.create("superquery").fetch(resultId,0, 1);

			RowMeta rowMeta = queryResult.meta();

			Field[] fields = rowMeta.getFields();
			List<Column> columnList = new ArrayList<Column>(16);
			for(int i = 0;i < fields.length;i++){
				Column column = new Column();
				column.setName(fields[i].getName());
				columnList.add(column);
			}
			if(columnList.size()>0){
				List<String> colNameList=SuperQueryPluginUtil.convertColumnList(columnList);


				MyEntryGridControl entryGrid=new MyEntryGridControl();
				entryGrid.setView(this.getView());
				entryGrid.setKey("entryentity");
				entryGrid.setEntryKey("entryentity");
				// Paging is switched on so that later pages can be requested beyond the first one
				// loaded in afterBindData.
				entryGrid.setSplitPage(true);
				args.setControl(entryGrid);


				//在控件加载前创建表格列
				this.createGrid("entryentity",colNameList);
			}
		}
	}



	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}


	
	/*处理操作命令*/
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate formOperate = (FormOperate)args.getSource();
		
		// Only the "export" operation is handled here; other operations pass through after the
		// super call.
		if(StringUtils.equals("export", formOperate.getOperateKey())){
			log.info("导出查询结果...");


			String resultId = (String) this.getView().getFormShowParameter().getCustomParams().get("resultId");
			if (resultId == null || resultId.equals("")) {
				throw new AlgoException(ResManager.loadKDString("查询结果已经失效，请重新查询", "SuperQueryResultGridPlugin_0",
						"bos-superquery-plugin", new Object[0]));
			}

			getView().download(ExportService.exportCsv(resultId));
		}
	}
	


	//动态创建grid
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createGrid(String gridKey, List<String> colNames){
			Map<String,Object> args = new HashMap<String,Object>();

			// rk and fseq name the hidden row-key and sequence columns that createColumns adds
			// first.
			args.put("rk", "rk");
			args.put("seq", "fseq");
			args.put("columns", createColumns(colNames));

			Map<String,Object> meta = new HashMap<String,Object>();
			meta.put("methodname","createGridColumns");
			meta.put("key", gridKey);
			// The action calls the client grid's createGridColumns method with this single
			// argument map.
			meta.put("args",new Map[]{args});

			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
			clientViewProxy.addAction("InvokeControlMethod", meta);
	}




	private List<Map<String, Object>> createColumns(List<String> colNames) {

		Map<String, Integer> dataIndex = new LinkedHashMap<String, Integer>(16);
		List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>(10);
		cols.add(genRKColumn());
		cols.add(genSeqColumn());
		for(int i = 0;i < colNames.size();i++){
			String dataIndexKey = colNames.get(i);
			String header = colNames.get(i);
			// The map only detects repeats: a second "a" at position 3 is keyed "a_3" but keeps
			// the header "a". This follows the same rule as getDataIndex for ordinary names.
			if (dataIndex.containsKey(dataIndexKey)){
				dataIndexKey = dataIndexKey + "_"+i;
			}
			dataIndex.put(dataIndexKey, i + 2);
			cols.add(createColumn(dataIndexKey, header));
		}
		return cols;
	}

	private static Map<String, Object> genSeqColumn() {
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put(DATA_INDEX, "fseq");
		map.put(HEADER, new LocaleString(ResManager.loadKDString("序号", "SQLResultGrid_0", "bos-form-business", new Object[0])));
		// The sequence column stays fixed while the grid pages horizontally.
		map.put("isColPageFixed", true);
		map.put("type", "numberfield");
		map.put("width", 100);
		return map;
	}

	private static Map<String, Object> genRKColumn() {
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put(DATA_INDEX, "rk");
		map.put(HEADER, new LocaleString("rk"));
		// rk is hidden; it only gives each row a distinct key.
		map.put("visible", false);
		map.put("width", "50");
		return map;
	}
	

	private Map<String, Object> createColumn(String dataIndexKey, String header){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("visible", true);
		map.put(DATA_INDEX, dataIndexKey);
		map.put(HEADER, new LocaleString(header));

		return map;
	}
	
}
