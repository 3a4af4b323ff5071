/*
 * Stores permission entities in t_flydb_schema_perm through the platform's DB helper on the base
 * route. The query selects rows by schema id. Insert, update and delete each map the list to
 * positional parameter arrays and run one batch statement, and do nothing for an empty list.
 * Update and delete find rows by fid, so the entities they receive must carry an id that is
 * already stored.
 */
package bos.superquery.plugin.manager.repository.impl;

import bos.superquery.plugin.manager.entity.SchemaPermitEntity;
import bos.superquery.plugin.manager.repository.SchemaPermitRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SchemaPermitRepositoryImpl implements SchemaPermitRepository {

    /**
     * Created eagerly when the class loads; the class holds no mutable state, so one instance is
     * shared.
     */
    public static final SchemaPermitRepositoryImpl instance = new SchemaPermitRepositoryImpl();

    private static final String QUERY_SQL = "select fid, fuserid, fauthitem from t_flydb_schema_perm where fschemaid = ?";
    private static final String INSERT_SQL = "insert into t_flydb_schema_perm (fid, fschemaid, fuserid, fauthitem) values (?,?,?,?)";
    /**
     * fschemaid is not among the updated columns, so changing an entity's schema and calling
     * update leaves the row under its old schema.
     */
    private static final String UPDATE_SQL = "update t_flydb_schema_perm set fauthitem = ?, fuserid = ? where fid = ?";
    private static final String DELETE_SQL = "delete from t_flydb_schema_perm where fid = ?";

    @Override
    public List<SchemaPermitEntity> findSchemaPermitsBySchemaId(long schemaId) {
        // The query does not select fschemaid, so the schemaId argument is placed into each entity
        // instead.
        return DB.query(DBRoute.base, QUERY_SQL, new Object[] {schemaId}, rs -> {
            List<SchemaPermitEntity> ret = new ArrayList<>(16);
            while (rs.next()) {
                ret.add(new SchemaPermitEntity(rs.getLong("fid"), schemaId, rs.getLong("fuserid"), rs.getInt("fauthitem")));
            }
            return ret;
        });
    }

    @Override
    public void insertSchemaPermits(List<SchemaPermitEntity> insertSchemaPermitEntities) {
        // An empty list skips the database call; a null list is not accepted, since isEmpty would
        // throw.
        if (!insertSchemaPermitEntities.isEmpty()) {
            // 0-主键，1-所属模型id, 2-业务用户id, 3-授权项
            List<Object[]> objects = insertSchemaPermitEntities.stream()
                    .map(schemaPermitEntity -> new Object[] {
                            schemaPermitEntity.getId(),
                            schemaPermitEntity.getSchema(),
                            schemaPermitEntity.getUser(),
                            schemaPermitEntity.getAuthItem(),
                    })
                    .collect(Collectors.toList());
            // Each array's element order must match the INSERT_SQL column order: fid, fschemaid,
            // fuserid, fauthitem.
            DB.executeBatch(DBRoute.base, INSERT_SQL, objects);
        }
    }

    @Override
    public void updateSchemaPermits(List<SchemaPermitEntity> updateSchemaPermitEntities) {
        if (!updateSchemaPermitEntities.isEmpty()) {
            // 0-授权项，1-业务用户id，2-主键
            List<Object[]> objects = updateSchemaPermitEntities.stream()
                    .map(schemaPermitEntity -> new Object[] {
                            schemaPermitEntity.getAuthItem(),
                            schemaPermitEntity.getUser(),
                            schemaPermitEntity.getId()
                    })
                    .collect(Collectors.toList());
            // Arrays follow the placeholder order fauthitem, fuserid, fid; swapping them would
            // write the id into the wrong column.
            DB.executeBatch(DBRoute.base, UPDATE_SQL, objects);
        }
    }

    @Override
    public void deleteSchemaPermits(List<SchemaPermitEntity> deleteSchemaPermitEntities) {
        if (!deleteSchemaPermitEntities.isEmpty()) {
            // 0- 主键
            List<Object[]> objects = deleteSchemaPermitEntities.stream()
                    .map(schemaPermitEntity -> new Object[] {schemaPermitEntity.getId()})
                    .collect(Collectors.toList());
            // One parameter array per entity, so deleting three entities runs the statement three
            // times in one batch.
            DB.executeBatch(DBRoute.base, DELETE_SQL, objects);
        }
    }
}
