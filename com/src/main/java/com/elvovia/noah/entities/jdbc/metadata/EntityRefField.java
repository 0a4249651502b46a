/*
 * Stores a reference to another entity in one to three bigint columns. These are an optional base
 * UID column with suffix "_buid", an optional collection UID column with suffix "_cuid", and the
 * entity UID under the mapped name, always in that order. The mapping's reference style sets how
 * many columns exist. DDL, column descriptions, reads, writes and null binding all walk the
 * columns in the same order using switch fall-through. Reads build an EntityRef and fill a missing
 * base or collection UID from the current collection or the mapping. An entity UID of
 * Long.MAX_VALUE means no reference.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.entities.spec.jdbc.EntityRefMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashSet;

public class EntityRefField extends JdbcField {
    public EntityRefField(final EntityClassFieldRef field, final EntityRefMapping mapping) {
        super(field, mapping);
    }

    /**
     * Asks the mapping for the referenced collection relative to entityBase and resolves it.
     * Returns null when the mapping yields no collection reference.
     */
    public EntityCollection getRefCollection(final NoahContext context, final EntityBase entityBase) throws NoahException {
        EntityCollectionRef collRef = ((EntityRefMapping) mapping).getCollectionRef(context, entityBase);
        return (collRef != null) ? collRef.get(context) : null;
    }

    @Override
    public int getMappedFieldCount() {
        // The count and the name list use useBaseReference and useCollectionReference, while the
        // other methods switch on getReferenceStyle. Both must describe the same style, or column
        // positions will not line up.
        if (((EntityRefMapping) mapping).useBaseReference()) {
            return 3;
        } else if (((EntityRefMapping) mapping).useCollectionReference()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public String[] getMappedFieldList() {
        if (((EntityRefMapping) mapping).useBaseReference()) {
            // This order matches the binding order in setSQLValue and getSQLValue: base,
            // collection, then entity UID.
            return new String[]{getMappedName() + "_buid",
                    getMappedName() + "_cuid",
                    getMappedName()};
        } else if (((EntityRefMapping) mapping).useCollectionReference()) {
            return new String[]{getMappedName() + "_cuid",
                    getMappedName()};
        } else {
            return new String[]{getMappedName()};
        }
    }

    @Override
    public String generateDDL(final JdbcEntityBaseSpec spec, final String colName) {
        StringBuffer ddl = new StringBuffer();
        // The column text ends with a space after the type.
        ddl.append(colName).append(" ").append("bigint").append(" ");
        return ddl.toString();
    }

    @Override
    public String generateDDL(final JdbcEntityBaseSpec spec) {
        StringBuffer ddl = new StringBuffer();

        // style 2 adds base and collection columns, style 1 only the collection column
        switch (((EntityRefMapping) mapping).getReferenceStyle()) {
            case EntityRefMapping.REFERENCE_STYLE_BASE:
                // Each extra column is followed by ", ", so the entity UID column always comes
                // last, as in "ref_buid bigint , ref_cuid bigint , ref bigint ".
                ddl.append(generateDDL(spec, getMappedName() + "_buid")).append(", ");
            case EntityRefMapping.REFERENCE_STYLE_COLLECTION:
                ddl.append(generateDDL(spec, getMappedName() + "_cuid")).append(", ");
            default:
                break;
        }
        ddl.append(generateDDL(spec, getMappedName()));

        return ddl.toString();
    }

    @Override
    public Object getSQLValue(final NoahContext context, final EntityCollection collection, final ResultSet resultSet,
                              int columnIndex, final boolean required) throws NoahException {
        boolean useBaseID = false, useCollectionID = false;
        // Fall-through again: base style sets both flags, collection style sets only
        // useCollectionID, and any other style sets neither.
        switch (((EntityRefMapping) mapping).getReferenceStyle()) {
            case EntityRefMapping.REFERENCE_STYLE_BASE:
                useBaseID = true;
            case EntityRefMapping.REFERENCE_STYLE_COLLECTION:
                useCollectionID = true;
            default:
                break;
        }

        Long baseID = null, collID = null, entityID = null;
        try {
            // columnIndex points at the field's first column and advances with each column read.
            // For a base-style field starting at 5, the base UID comes from column 5, the
            // collection UID from 6 and the entity UID from 7.
            if (useBaseID) {
                baseID = resultSet.getLong(columnIndex++);
                if (resultSet.wasNull()) {
                    baseID = null;
                }
            }
            // When no base column is stored, or it holds NULL, the base of the collection being
            // read is used.
            if (baseID == null) {
                baseID = collection.getEntityBase(context).getUID();
            }
            if (useCollectionID) {
                collID = resultSet.getLong(columnIndex++);
                if (resultSet.wasNull()) {
                    collID = null;
                }
            } else {
                // Without a stored collection column, the collection comes from the mapping,
                // resolved against the current entity base.
                collID = ((EntityRefMapping) mapping).getCollectionRef(context, collection.getEntityBase(context)).get(context).getUID();
            }
            entityID = resultSet.getLong(columnIndex);
            if (resultSet.wasNull()) {
                entityID = null;
            }
        } catch (Exception e) {
            context.handleException(e);
        }

        EntityRef ref;
        // A NULL collection or entity column, or an entity UID of Long.MAX_VALUE, gives an empty
        // EntityRef rather than one that points into a collection.
        if ((collID != null) && (entityID != null) && (entityID.longValue() != Long.MAX_VALUE)) {
            // The provider UID always comes from the collection being read, since no column stores
            // it.
            EntityCollectionRef collRef = new EntityCollectionRef(collection.getEntityBase(context).getProviderUID(),
                    baseID.longValue(),
                    collID.longValue());
            ref = new EntityRef<Entity>(context, collRef, entityID.longValue());
        } else {
            ref = new EntityRef<Entity>();
        }

        return ref;
    }

    @Override
    public void setSQLValue(final NoahContext context, final EntityCollection collection, final PreparedStatement preparedStatement,
                            int parmIndex, final Object value) throws NoahException {
        Long baseID = null, collID = null, entityID = null;
        // The value may be an Entity, an EntityRef or a Long entity UID. Each branch derives the
        // base, collection and entity UIDs from it.
        if (value instanceof Entity) {
            Entity entity = (Entity) value;
            EntityCollection entityCollection = (entity != null) ? entity.getCollection() : null;
            // An entity that is not in a collection is taken to belong to the collection being
            // written. When that collection is null, it gets Long.MAX_VALUE markers instead.
            if (entityCollection == null) {
                baseID = (collection != null) ? collection.getEntityBase(context).getUID() : Long.MAX_VALUE;
                collID = (collection != null) ? collection.getUID() : Long.MAX_VALUE;
            } else {
                baseID = entityCollection.getEntityBase(context).getUID();
                collID = entityCollection.getUID();
            }
            entityID = entity.getUID();
        } else if (value instanceof EntityRef) {
            EntityRef entityRef = (EntityRef) value;
            baseID = entityRef.getBaseUID();
            collID = entityRef.getCollectionUID();
            entityID = entityRef.getEntityUID();
        } else {
            baseID = (collection != null) ? collection.getEntityBase(context).getUID() : Long.MAX_VALUE;
            collID = (collection != null) ? collection.getUID() : Long.MAX_VALUE;
            // Any other value is cast to Long and used as the entity UID within the collection
            // being written.
            entityID = (Long) value;
        }

        // An entity UID of Long.MAX_VALUE writes NULL into every column of the field instead of
        // the IDs.
        if (entityID.longValue() == Long.MAX_VALUE) {
            setSQLNull(context, preparedStatement, parmIndex);
        } else {
            try {
                // Fall-through binds consecutive parameters. For a collection-style field at
                // parmIndex 3 with collection UID 42 and entity UID 7, parameter 3 gets 42 and
                // parameter 4 gets 7.
                switch (((EntityRefMapping) mapping).getReferenceStyle()) {
                    case EntityRefMapping.REFERENCE_STYLE_BASE:
                        preparedStatement.setLong(parmIndex++, baseID);
                    case EntityRefMapping.REFERENCE_STYLE_COLLECTION:
                        preparedStatement.setLong(parmIndex++, collID);
                    default:
                        break;
                }
                preparedStatement.setLong(parmIndex, entityID);
            } catch (Exception e) {
                context.handleException(e);
            }
        }
    }

    @Override
    public void setSQLNull(final NoahContext context, final PreparedStatement preparedStatement, int parmIndex)
            throws NoahException {
        try {
            // Binds one NULL per column, in the same count and order as setSQLValue, so the
            // parameter positions after this field stay aligned.
            switch (((EntityRefMapping) mapping).getReferenceStyle()) {
                case EntityRefMapping.REFERENCE_STYLE_BASE:
                    preparedStatement.setNull(parmIndex++, Types.BIGINT);
                case EntityRefMapping.REFERENCE_STYLE_COLLECTION:
                    preparedStatement.setNull(parmIndex++, Types.BIGINT);
                default:
                    break;
            }
            preparedStatement.setNull(parmIndex, Types.BIGINT);
        } catch (Exception e) {
            context.handleException(e);
        }
    }

    @Override
    public HashSet<ColumnDescription> getColumnDescriptions(final JdbcEntityBaseSpec spec) {
        // Built once with one bigint description per column, in the same order as the DDL; later
        // calls return the cached set.
        if (columnDescriptions == null) {
            columnDescriptions = new HashSet<ColumnDescription>();
            ColumnDescription colDesc;

            switch (((EntityRefMapping) mapping).getReferenceStyle()) {
                case EntityRefMapping.REFERENCE_STYLE_BASE:
                    colDesc = new ColumnDescription();
                    colDesc.setColumnName(getMappedName() + "_buid");
                    colDesc.setColumnType("bigint");
                    columnDescriptions.add(colDesc);
                case EntityRefMapping.REFERENCE_STYLE_COLLECTION:
                    colDesc = new ColumnDescription();
                    colDesc.setColumnName(getMappedName() + "_cuid");
                    colDesc.setColumnType("bigint");
                    columnDescriptions.add(colDesc);
                default:
                    break;
            }

            colDesc = new ColumnDescription();
            colDesc.setColumnName(getMappedName());
            colDesc.setColumnType("bigint");
            columnDescriptions.add(colDesc);
        }
        return columnDescriptions;
    }
}
