/*
 * Stands for a field reached through a reference mapping. It owns no columns and forwards value
 * reading, writing, NULL binding and column count to the wrapped target field. Its mapping
 * supplies the base field name and any nested sub-mapping.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;
import com.elvovia.noah.entities.spec.jdbc.ReferencedFieldMapping;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

/**
 * Pseudo field that delegates value access to the referenced target field
 *
 */
public class ReferencedField extends JdbcField {

	JdbcField targetField;
	
	public ReferencedField(JdbcField targetField, ReferencedFieldMapping mapping) {
        // The target's class field reference is reused as this field's own.
        super(targetField.getField(), mapping);
        this.targetField = targetField;
	}

	public String getBaseFieldName() {
		return ((ReferencedFieldMapping)mapping).getBaseFieldName();
	}
	
	public String getTargetFieldName() {
		// Example: "customer.name" gives "name". A name without a dot is returned whole, because
		// lastIndexOf gives -1 and the substring starts at 0.
		String mappedName = getMappedName();
		return mappedName.substring(mappedName.lastIndexOf('.') + 1);
	}

	@Override
	public int getMappedFieldCount() {
		// Reports the target's column count, for example 3 for a MeasuredValueField target, so the
		// positions the target reads and writes match.
		return targetField.getMappedFieldCount();
	}

	public ReferencedFieldMapping getSubMapping() {
		// Null when there is no mapping.
		return mapping != null ? ((ReferencedFieldMapping)mapping).getSubMapping() : null;
	}
	
	@Override
	public Object getSQLValue(NoahContext context, EntityCollection collection, ResultSet rs, int columnIdx, boolean notNullEnforced) throws NoahException {
		// notNullEnforced is always passed as true, whatever the caller gives. A NULL therefore
		// stays null, and a LongField target does not turn it into 0.
		return targetField.getSQLValue(context, collection, rs, columnIdx, true);
	}

	@Override
	public void setSQLValue(NoahContext context, EntityCollection collection, PreparedStatement stmt, int fieldIdx, Object value) throws NoahException {
		targetField.setSQLValue(context, collection, stmt, fieldIdx, value);
	}

	@Override
	public void setSQLNull(NoahContext context, PreparedStatement stmt, int fieldIdx) throws NoahException {
		targetField.setSQLNull(context, stmt, fieldIdx);		
	}

	@Override
	public String generateDDL(JdbcEntityBaseSpec storeSpec, String columnName) {
		return ""; // pseudo field, no own columns
	}

	@Override
	public String generateDDL(JdbcEntityBaseSpec storeSpec) {
		return ""; // pseudo field, no own columns
	}

	@Override
	public HashSet<ColumnDescription> getColumnDescriptions(JdbcEntityBaseSpec storeSpec) {
		return null; // pseudo field, no own columns
	}

	public JdbcField getTargetField() {
		return targetField;
	}
}
