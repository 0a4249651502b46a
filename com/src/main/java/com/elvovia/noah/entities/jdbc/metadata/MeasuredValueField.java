/*
 * Maps a measured value onto three consecutive columns, in this order: unit collection uid, unit
 * uid and decimal amount. It converts between those columns and SimpleMeasuredValue or
 * MeasuredValue. Reading and writing step the column index in that same order. getMappedFieldCount
 * and getMappedFieldList report the same three columns, so the positions line up. A unit uid of
 * Long.MAX_VALUE is treated as having no unit on both read and write.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.domain.common.MeasuredValue;
import com.elvovia.noah.domain.common.SimpleMeasuredValue;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.entities.spec.jdbc.DecimalFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;

/**
 * JDBC driver stores Measured Value uses three columns in database :
 * 1. BIG INT column to store referenced measure unit collection UID
 * 2. BIG INT column to store referenced measure unit UID
 * 3. DECIMAL column to store measured value
 */
public class MeasuredValueField extends JdbcField {

	/**
	 * Precision and scale of the value column; they default to 10 and 2 when no mapping is given.
	 */
	protected int maxLength;
	protected int maxDecimals;

    public MeasuredValueField(EntityClassFieldRef fieldRef, DecimalFieldMapping mapping) {
        super(fieldRef, mapping);
        maxLength = mapping != null ? mapping.getMaxLength() : 10;
        maxDecimals = mapping != null ? mapping.getMaxDecimals() : 2;
    }

    @Override
    public String generateDDL(JdbcEntityBaseSpec storeSpec) {
        // Example: mapped name "weight" with the defaults gives "weightUnit_cuid bigint ,
        // weightUnit_uid bigint , weight decimal(10, 2)  ".
        StringBuffer ret = new StringBuffer();
        ret.append(generateDDL(storeSpec, getMappedName() + "Unit_cuid")).append(", ");
        ret.append(generateDDL(storeSpec, getMappedName() + "Unit_uid")).append(", ");
        ret.append(generateDDL(storeSpec, getMappedName())).append(" ");
        return ret.toString();
    }
    
	@Override
	public String generateDDL(JdbcEntityBaseSpec storeSpec, String columnName) {
        StringBuffer ret = new StringBuffer();
        // The type is chosen from the column name alone: both unit column names end in "uid", and
        // the value column uses the plain mapped name.
        if (columnName.endsWith("uid")) {	// bigint column
            ret.append(columnName).append(" ").append("bigint ");
        } else {	// decimal column
            ret.append(columnName).append(" ").append("decimal");
            ret.append("(").append(maxLength).append(", ").append(maxDecimals).append(") ");
        }
		return ret.toString();
	}

	@Override
	public HashSet<ColumnDescription> getColumnDescriptions(JdbcEntityBaseSpec storeSpec) {
		// Built once and cached; the decimal entry carries maxLength and maxDecimals as its size
		// and digits.
		if (columnDescriptions == null) {
			columnDescriptions = new HashSet<>();
			ColumnDescription col = new ColumnDescription();
			col.setColumnName(getMappedName() + "Unit_cuid");
			col.setColumnType("bigint");
			columnDescriptions.add(col);
			ColumnDescription col2 = new ColumnDescription();
			col2.setColumnName(getMappedName() + "Unit_uid");
			col2.setColumnType("bigint");
			columnDescriptions.add(col2);
			
			col = new ColumnDescription();
			col.setColumnName(getMappedName());
			col.setColumnType("decimal");
			col.setColumnSize(maxLength);
			col.setDecimalDigits(maxDecimals);
			columnDescriptions.add(col);
		}
		return columnDescriptions;
	}
	
	@Override
	public int getMappedFieldCount() {
		return 3;
	}

	@Override
	public String[] getMappedFieldList() {
		String fieldList[] = new String[3]; 
		fieldList[0] = getMappedName() + "Unit_cuid";
		fieldList[1] = getMappedName() + "Unit_uid";
		fieldList[2] = getMappedName();
		return fieldList;
	}

	/**
	 * Reads the unit collection uid, unit uid and value, starting at columnIdx. A NULL in either
	 * unit column, or a unit uid of Long.MAX_VALUE, gives an empty unit reference. The result is
	 * null unless both the value and the resolved unit are non-null.
	 */
	@Override
	public Object getSQLValue(NoahContext context, EntityCollection collection, ResultSet rs, int columnIdx, boolean notNullEnforced)
		throws NoahException {
		SimpleMeasuredValue ret = null;
		try {
			Long unit_cuid = null;
			Long unit_uid = null;
			Long entityBaseUID = null;
			try {
				entityBaseUID = collection.getEntityBase(context).getUID();
				unit_cuid = rs.getLong(columnIdx++);
				if ( rs.wasNull()) {
					unit_cuid = null;
				}
				unit_uid = rs.getLong(columnIdx++);
				if ( rs.wasNull()) {
					unit_uid = null;
				}
			} catch (Exception e) {
				context.handleException(e);
			} 
			EntityRef unitRef;
			// The unit reference uses the same provider and entity base as the collection being
			// read.
			if (unit_cuid != null && unit_uid != null && unit_uid.longValue() != Long.MAX_VALUE) {
				EntityCollectionRef collRef = new EntityCollectionRef(
						collection.getEntityBase(context).getProviderUID(), 
						entityBaseUID.longValue(), 
						unit_cuid.longValue());
				unitRef = new EntityRef<>(context, collRef, unit_uid.longValue());
			} else {
				unitRef = new EntityRef<>();
			}
			boolean bHandled = false;
        	BigDecimal val = null; 
            try {
            	// After the two increments above, columnIdx points at the third column, which
            	// holds the value.
            	val = rs.getBigDecimal(columnIdx);
            	bHandled = true;
            } catch (Exception e) {
            	bHandled = false;
            }
            // BigDecimal.valueOf(double) uses the shortest decimal form of the double, so 0.1
            // stays 0.1.
            if (!bHandled) {	// fall back to getDouble() when getBigDecimal() fails
            	double dval = rs.getDouble(columnIdx);
            	if (!rs.wasNull()) {
            		val = BigDecimal.valueOf(dval);
            	}
            }
			MeasureUnit unit = (MeasureUnit)unitRef.get(context);
			ret = (val != null && unit != null) ? new SimpleMeasuredValue(context, val, unit) : null;
		} catch (Exception e) {
			context.handleException(e);
		}
		return ret;
	}

	@Override
	public void setSQLNull(NoahContext context, PreparedStatement stmt, int fieldIdx) throws NoahException {
		try {
			stmt.setNull(fieldIdx++, java.sql.Types.BIGINT);
			stmt.setNull(fieldIdx++, java.sql.Types.BIGINT);
			stmt.setNull(fieldIdx, java.sql.Types.DECIMAL);
		} catch (Exception e) {
			context.handleException(e);
		}
	}

	/**
	 * Binds the unit collection uid, unit uid and value starting at fieldIdx, in the same order
	 * used for reading.
	 */
	@Override
	public void setSQLValue(NoahContext context, EntityCollection collection, PreparedStatement stmt, int fieldIdx, Object value)
		throws NoahException {
		MeasuredValue mv = (MeasuredValue)value;
		mv.setContext(context);
		MeasureUnit unit = mv.getUnit(); 
		long unitCollectionUID = unit.getCollection().getUID();
		long unitUID = unit.getUID();
		// With a unit uid of Long.MAX_VALUE all three columns are first set to NULL. The value
		// column is then bound again below, so only the two unit columns stay NULL.
		if ( unitUID == Long.MAX_VALUE) {
			setSQLNull(context, stmt, fieldIdx);
			// skip the two unit columns
			fieldIdx += 2;
		} else {
			try {
				stmt.setLong(fieldIdx++, unitCollectionUID);
				stmt.setLong(fieldIdx++, unitUID);
			} catch (Exception e) {
				context.handleException(e);
			}
		}
		BigDecimal val = mv.getValue();
		try {
			stmt.setBigDecimal(fieldIdx, val);
		} catch (Exception e) {
			context.handleException(e);
		}
	}

	public int getMaxDecimals() {
		return maxDecimals;
	}

	public int getMaxLength() {
		return maxLength;
	}

}
