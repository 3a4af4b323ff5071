/*
 * Form plugin that edits which users may use a schema and what each may do. The form opens only
 * for administrators or user id 1, unless custom parameters override this. On new data it takes a
 * mutex on the schema and disables editing if the lock fails. It then loads the stored permissions
 * into the entry grid, unpacking the authitem bitmask into three checkboxes. On OK it splits the
 * grid against the stored permissions into inserts, deletes and updates, repacks the mask, saves
 * everything in one new transaction and returns a success flag to the parent. The page cache holds
 * the last clicked row for the duplicate-user check and the lock flag that beforeClosed reads.
 */
package bos.superquery.plugin.manager.edit;

import bos.superquery.plugin.manager.entity.SchemaPermitEntity;
import bos.superquery.plugin.manager.repository.SchemaPermitRepository;
import bos.superquery.plugin.util.Constant;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class SuperQueryUserAuthEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener, Constant {

    private final static Log LOGGER = LogFactory.getLog(SuperQueryUserAuthEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit userBaseDataEdit = this.getControl("user");
        userBaseDataEdit.addBeforeF7SelectListener(this);

        // The OK button is handled in click.
        addClickListeners(new String[]{"btnok"});

        EntryGrid entryGrid = getView().getControl("entryentity");
        // Row clicks record the row index that propertyChanged needs for its duplicate check.
        entryGrid.addRowClickListener(this);

    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter fsp = e.getFormShowParameter();
        // When this flag is "true", both the message check and the administrator check below are
        // skipped.
        String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        //适用于在指定排除例外管控
        if ("true".equals(showFormSpecial)) {
            return;
        }
        // Any non-empty message cancels the open and is shown to the user.
        String unableShowInfo = (String) fsp.getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        boolean isAdminType = PermissionServiceHelper.isAdminUser(curUserId, AdminType.Administrator);
        // Only an administrator or user id 1 may continue. Every other user has the open
        // cancelled.
        if (!(isAdminType || curUserId == 1L)) {
            e.setCancel(true);
            //只有管理员才能使用该功能。
            e.setCancelMessage(ResManager.loadKDString("只有管理员才能使用该功能。", "SuperQueryUserAuthEditPlugin_1", "bos-superquery-plugin", new Object[0]));
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        IFormView view = this.getView();
        IDataModel model = this.getModel();

        Object schemaId = view.getFormShowParameter().getCustomParam("schema");
        if (Objects.nonNull(schemaId)) {
            model.setValue("schema", schemaId);
            // On failure the panel and OK are disabled, so the form is read-only. The flag is
            // stored only on success, so beforeClosed releases only a lock this form took.
            boolean acquireMultiLock = acquireNetWorkMultiLock(schemaId);
            if (!acquireMultiLock) {
                view.setEnable(Boolean.FALSE, "contentpanel", "btnok");
            } else {
                view.setEnable(Boolean.TRUE, "contentpanel", "btnok");
                getPageCache().put("acquireMultiLock", Boolean.TRUE.toString());
            }
        } else {
            // Without a schema parameter nothing can be loaded or saved, so the form closes at
            // once.
            view.showMessage("invalid open user authorize form.");
            view.close();
        }
    }

    private boolean acquireNetWorkMultiLock(Object schemaId) {
        // Uses the same entity name and "authorize" key as releaseNetWorkMultiLock, so both calls
        // address one lock per schema id.
        return MutexHelper.require("bos_flydb_schema", schemaId, "authorize", true, new StringBuilder());
    }

    private void releaseNetWorkMultiLock(Object schemaId) {
        MutexHelper.release("bos_flydb_schema", "authorize", schemaId.toString());
    }

    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = getModel();
        DynamicObject schemaDymObj = (DynamicObject) model.getValue("schema");
        if (schemaDymObj != null) {
            Object pkValue = schemaDymObj.getPkValue();
            DynamicObjectCollection users = QueryServiceHelper.query("bos_flydb_schema_perm", "id,user,authitem",
                    new QFilter("schema", "=", pkValue).toArray());
            // The grid is cleared first, so rebinding does not duplicate rows.
            model.deleteEntryData("entryentity");
            for (DynamicObject user : users) {
                int row = model.createNewEntryRow("entryentity");
                // The stored permission id becomes the row key. click relies on this to match grid
                // rows with stored permissions.
                model.setValue("entryentity.id", user.get("id"), row);
                model.setValue("user", user.get("user"), row);
                // The bit layout is bit 0 for data query, bit 1 for dictionary query and bit 2 for
                // JDBC. For example, authitem 5 (binary 101) ticks data query and JDBC and leaves
                // dictionary query off.
                int authItem = user.getInt("authitem");
                model.setValue("data_query", (authItem & 1) == 1, row);
                model.setValue("dictionary_query", (authItem >> 1 & 1) == 1, row);
                model.setValue("allow_jdbc", (authItem >> 2 & 1) == 1, row);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        String name = property.getName();
        if ("user".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // The user picker lists only records whose enable field is "1".
            listFilterParameter.getQFilters().add(new QFilter("enable", "=", "1"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        Object schemaId = getView().getFormShowParameter().getCustomParam("schema");
        // A missing flag parses as false, so no release happens when the lock was never acquired.
        boolean acquireMultiLock = Boolean.parseBoolean(getPageCache().get("acquireMultiLock"));
        if (acquireMultiLock) {
            releaseNetWorkMultiLock(schemaId);
        }
    }

    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = getModel();
        if ("btnok".equals(key)) {
            DynamicObject schemaDymObj = (DynamicObject) model.getValue("schema");
            // The cast expects a Long key. afterCreateNewData has already closed the form when no
            // schema was given.
            long schemaPkValue = (Long) schemaDymObj.getPkValue();
            //查询原始模型授权信息
            List<SchemaPermitEntity> schemaPermits = SchemaPermitRepository.get().findSchemaPermitsBySchemaId(schemaPkValue);
            //获取本次修改后的授权信息
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            List<Long> oriEntityIds = schemaPermits.stream().map(schemaPermit -> schemaPermit.getId()).collect(Collectors.toList());
            // New grid rows carry key 0. They get a generated id that is written back into the
            // row, so the add loop below finds the same id.
            List<Long> curEntityIds = entryEntity.stream().map(entry -> {
                long pkValue = (long) entry.getPkValue();
                if (pkValue == 0) {
                    long id = ID.genLongId();
                    entry.set("id", id);
                    return id;
                }
                return pkValue;
            }).collect(Collectors.toList());
            //2.计算是新增、删除、修改
            //2.1计算新增
            ArrayList<Long> addEntityIds = new ArrayList<>(curEntityIds);
            // For example, stored ids [1,2,3] and grid ids [2,3,9] give adds [9], deletes [1] and
            // modifies [2,3].
            addEntityIds.removeAll(oriEntityIds);
            //2.2计算删除
            ArrayList<Long> deleteEntryIds = new ArrayList<>(oriEntityIds);
            deleteEntryIds.removeAll(curEntityIds);

            //2.3计算修改
            List<Long> modifyIds = oriEntityIds.stream().filter(id -> curEntityIds.contains(id)).collect(Collectors.toList());
            Map<Long, DynamicObject> modifyIdIndexMap = new HashMap<>(modifyIds.size());
            // Maps each kept stored id to its grid row, so that row's edited values can be copied
            // onto the stored entity.
            entryEntity.stream().filter(o -> modifyIds.contains(o.getPkValue())).forEach(o -> modifyIdIndexMap.put((Long) o.getPkValue(), o));

            List<SchemaPermitEntity> deleteEntity = new ArrayList<>(deleteEntryIds.size());
            //2.4删除不存在的授权信息
            if (!deleteEntryIds.isEmpty()) {
                // Removing the deleted permits leaves schemaPermits holding exactly the modified
                // ones. That list is later saved as the update set.
                Iterator<SchemaPermitEntity> iterator = schemaPermits.iterator();
                while (iterator.hasNext()) {
                    SchemaPermitEntity next = iterator.next();
                    if (deleteEntryIds.contains(next.getId())) {
                        deleteEntity.add(next);
                        iterator.remove();
                    }
                }
            }

            if (!modifyIds.isEmpty()) {
                for (SchemaPermitEntity permitEntity : schemaPermits) {
                    // Every permit left here has an id in modifyIds, so the lookup finds its grid
                    // row.
                    DynamicObject entry = modifyIdIndexMap.get(permitEntity.getId());
                    DynamicObject user = (DynamicObject) entry.get("user");
                    // A stored row emptied of its user ends the click as a new row without a user does.
                    if (user == null) {
                        return;
                    }
                    boolean dataQuery = entry.getBoolean("data_query");
                    boolean dictQuery = entry.getBoolean("dictionary_query");
                    boolean allowJDBC = entry.getBoolean("allow_jdbc");
                    // Packs the mask in the layout beforeBindData unpacks. Data query plus JDBC
                    // gives 1 | 4 = 5.
                    int dataBit = dataQuery ? 1 : 0;
                    int dictBit = dictQuery ? 1 << 1 : 0;
                    int jdbcBit = allowJDBC ? 1 << 2 : 0;
                    // The stored entity is changed in place and written later by
                    // updateSchemaPermits.
                    permitEntity.setUser((Long) user.getPkValue());
                    permitEntity.setAuthItem(dataBit | dictBit | jdbcBit);
                }

            }

            //本次新增授权信息
            List<SchemaPermitEntity> addEntity = new ArrayList<>(addEntityIds.size());
            if (!addEntityIds.isEmpty()) {
                for (DynamicObject entry : entryEntity) {
                    long pkValue = (long) entry.getPkValue();
                    if (addEntityIds.contains(pkValue)) {
                        DynamicObject user = (DynamicObject) entry.get("user");
                        // Returning here saves nothing, including edits to existing rows, and the
                        // form stays open.
                        if (user == null) {
                            //用户信息为空，不处理。
                            return;
                        }
                        boolean dataQuery = entry.getBoolean("data_query");
                        boolean dictQuery = entry.getBoolean("dictionary_query");
                        boolean allowJDBC = entry.getBoolean("allow_jdbc");
                        int dataBit = dataQuery ? 1 : 0;
                        int dictBit = dictQuery ? 1 << 1 : 0;
                        int jdbcBit = allowJDBC ? 1 << 2 : 0;
                        addEntity.add(new SchemaPermitEntity(pkValue, schemaPkValue, (Long) user.getPkValue(), dataBit | dictBit | jdbcBit));
                    }
                }
            }

            // On any save error the transaction is marked for rollback, so none of the three
            // writes is kept. The error is shown and the form stays open.
            try (TXHandle handle = TX.requiresNew("flyDBSchemaPermit")) {

                try {
                    // Inserts run first, then deletes, then updates of the remaining stored
                    // permits.
                    saveAllEntitys(addEntity, deleteEntity, schemaPermits);
                } catch (Throwable saveError) {
                    handle.markRollback();
                    getView().showErrorNotification(ResManager.loadKDString("保存数据出错：%s", "SuperQueryUserAuthEditPlugin_2", "bos-superquery-plugin", saveError.getMessage()));
                    LOGGER.error(saveError.getMessage(), saveError);
                    return;
                }
            }

            model.updateCache();

            //通知父窗口
            Map<String, String> map = new HashMap<>(1);
            // The parent receives sure_succeed only after a save that did not fail.
            map.put("sure_succeed", "true");
            getView().returnDataToParent(map);
            getView().close();
        }
    }

    /**
     * modifyEntitys is the stored list after deleted permits were removed from it, so it holds
     * only updated rows.
     */
    private void saveAllEntitys(List<SchemaPermitEntity> addEntitys, List<SchemaPermitEntity> deleteEntitys, List<SchemaPermitEntity> modifyEntitys) {
        SchemaPermitRepository.get().insertSchemaPermits(addEntitys);
        SchemaPermitRepository.get().deleteSchemaPermits(deleteEntitys);
        SchemaPermitRepository.get().updateSchemaPermits(modifyEntitys);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // user只能被添加一次
        if ("user".equals(propertyName)) {
            // The row comes from the last entryRowClick. Until a row has been clicked, the
            // duplicate check is skipped.
            String rowIndexStr = getPageCache().get("rowIndex");
            if (Objects.isNull(rowIndexStr)) {
                return;
            }
            int rowIndex = Integer.parseInt(rowIndexStr);
            DynamicObject curUser = (DynamicObject) model.getValue("user", rowIndex);
            if (Objects.isNull(curUser)) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Counts grid rows per user key, leaving out rows without a user. Example: users A, B,
            // A give A=2 and B=1.
            Map<Object, Long> idsCountMap = entryEntity.stream().filter(entry -> Objects.nonNull(entry.get("user")))
                    .map(entry -> {
                        DynamicObject user = (DynamicObject) entry.get("user");
                        return user.getPkValue();
                    }).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
            // The current user sits in row rowIndex, so its count is at least 1. A count above 1
            // means another row already has that user, and this row's user is cleared.
            if (idsCountMap.get(curUser.getPkValue()) > 1) {
                //用户%s已存在，请重新选择。
                view.showTipNotification(ResManager.loadKDString("用户%s已存在，请重新选择。", "SuperQueryUserAuthEditPlugin_0", "bos-superquery-plugin", curUser.get("name")));
                model.setValue("user", null, rowIndex);
            }
        }


    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // Stored as text in the page cache. propertyChanged parses it back to an int.
        getPageCache().put("rowIndex", String.valueOf(row));
    }
}
