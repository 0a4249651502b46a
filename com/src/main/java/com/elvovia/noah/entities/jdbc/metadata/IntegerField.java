/*
 * Maps an entity's int field to a single SQL "int" column. It emits the column's DDL, builds a
 * column description, reads the value from a ResultSet and binds a value or NULL on a
 * PreparedStatement. Any JDBC exception is handed to the context's handleException instead of
 * being thrown from these methods.
 */
package com.elvovia.noah.entities.jdbc.metadata;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.spec.jdbc.FieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashSet;

//-----------------------------------------------------------------------------
public class IntegerField extends JdbcField {

  public IntegerField(EntityClassFieldRef fieldRef, FieldMapping fieldMapping) {
    super(fieldRef, fieldMapping);
  }

  //---------------------------------------------------------------------------
  @Override
  public String generateDDL(JdbcEntityBaseSpec baseSpec, String fieldName) {
    StringBuffer ddl = new StringBuffer();
    ddl.append(fieldName).append(' ').append("int");
    return ddl.toString();
  }

  //---------------------------------------------------------------------------
  @Override
  public String generateDDL(JdbcEntityBaseSpec baseSpec) {
    // Uses the mapped name as the column name.
    return generateDDL(baseSpec, getMappedName());
  }

  //---------------------------------------------------------------------------
  @Override
  public Object getSQLValue(NoahContext context, EntityCollection collection, ResultSet rs, int i, boolean lazy) throws NoahException {
    Integer instance = null;
    try {
      int result = rs.getInt(i);
      // getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from NULL. On
      // NULL, instance stays null.
      if (!rs.wasNull()) {
        instance = new Integer(result);
      }
    }
    catch (Exception e) {
      context.handleException(e);
    }
    // Non-lazy reads turn a NULL (or a failed read whose exception was handled) into 0, while lazy
    // reads keep null. For example, a NULL column read with lazy=false returns 0.
    if (instance == null && !lazy) {
      instance = new Integer(0);
    }
    return instance;
  }

  //---------------------------------------------------------------------------
  @Override
  public void setSQLValue(NoahContext context, EntityCollection collection, PreparedStatement ps, int i, Object value) throws NoahException {
    try {
      // The value must be an Integer, because it is cast and unboxed here.
      ps.setInt(i, (Integer)value);
    }
    catch (Exception e) {
      context.handleException(e);
    }
  }

  //---------------------------------------------------------------------------
  @Override
  public void setSQLNull(NoahContext context, PreparedStatement ps, int i) throws NoahException {
    try {
      // Types.INTEGER tells the driver which SQL type the NULL stands for.
      ps.setNull(i, Types.INTEGER);
    }
    catch (Exception e) {
      context.handleException(e);
    }
  }

  //---------------------------------------------------------------------------
  @Override
  public HashSet<ColumnDescription> getColumnDescriptions(JdbcEntityBaseSpec baseSpec) {
    // The set is built on the first call and cached in the inherited field. Later calls return
    // that same set whatever baseSpec is passed.
    if (columnDescriptions == null) {
      columnDescriptions = new HashSet<ColumnDescription>();
      ColumnDescription columnDescription = new ColumnDescription();
      columnDescription.setColumnName(getMappedName());
      columnDescription.setColumnType("int");
      columnDescriptions.add(columnDescription);
    }
    return columnDescriptions;
  }
  
}
