/*
 * Declares reading a schema's permission rows and batch-writing lists of them. get() returns the
 * shared implementation, so callers do not construct one.
 */
package bos.superquery.plugin.manager.repository;

import bos.superquery.plugin.manager.entity.SchemaPermitEntity;
import bos.superquery.plugin.manager.repository.impl.SchemaPermitRepositoryImpl;

import java.util.List;

public interface SchemaPermitRepository {

    /**
     * Every call returns the same SchemaPermitRepositoryImpl instance, created once when that
     * class loads.
     */
    static SchemaPermitRepository get() {
        return SchemaPermitRepositoryImpl.instance;
    }

    /**
     * Returns every permission row whose schema id matches, as entities carrying that id.
     */
    List<SchemaPermitEntity> findSchemaPermitsBySchemaId(long schemaId);

    void insertSchemaPermits(List<SchemaPermitEntity> insertSchemaPermitEntities);

    void updateSchemaPermits(List<SchemaPermitEntity> updateSchemaPermitEntities);

    void deleteSchemaPermits(List<SchemaPermitEntity> deleteSchemaPermitEntities);
}
