/*
 * Builds the select list, from clause and group by clause of a query over a JDBC entity
 * collection, joining in the tables of referenced fields. generateSelectClause drives the build:
 * each selected field goes through processField, which for a referenced field calls
 * processReferencedField to add left joins, recursively for nested references. These methods share
 * mutable state: fieldsList collects column text, fromClause grows with each join, tableAliases
 * lets repeated references reuse a join, and fieldAliases, when given, records each mapped column
 * name with its qualified column for callers that build where clauses. getGroupByClause returns a
 * value only after generateSelectClause has run.
 */
package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.jdbc.metadata.EntityRefField;
import com.elvovia.noah.entities.jdbc.metadata.JdbcCollectionMetadata;
import com.elvovia.noah.entities.jdbc.metadata.JdbcField;
import com.elvovia.noah.entities.jdbc.metadata.ReferencedField;
import com.elvovia.noah.entities.spec.jdbc.ReferencedFieldMapping;

import java.util.ArrayList;
import java.util.HashMap;

public class SQLgenerator {

	NoahContext ctx;
	
	JdbcEntityCollection collection;
	
	String[] fieldNames;
	
	/**
	 * Where-clause elements; when not null, their fields are selected in place of fieldNames.
	 */
	ArrayList<WhereClause.Element> elements;
	
	EntityCollectionSorting sorting;
	
	boolean includeFieldList;
	
	/**
	 * Caller-owned map, filled when not null, from mapped column name to alias-qualified column,
	 * such as "name" to "j0.name".
	 */
	HashMap<String, String> fieldAliases;
	
	/**
	 * Counter behind the join aliases j1, j2 and so on; j0 is the base table.
	 */
	int joinIndex;
	
	int countFields;
	
	/**
	 * Fields processed so far, used to decide whether ", " goes before the next field; it is never
	 * reset, so it also counts group-by fields.
	 */
	int countActualFields;
	
	JdbcCollectionMetadata metadata;
	
	/**
	 * Maps the base table name, or a referenced table plus referencing field name, to its alias.
	 */
	HashMap<String, String> tableAliases;
	
	/**
	 * Select-list text being built; null when no fieldNames are given, in which case only joins
	 * and fieldAliases are produced.
	 */
	StringBuffer fieldsList; 
	
	String schema;
	
	String tableName;
	
	String fromClause;
	
	String groupByClause;
	
	// ---- Public Methods

	public SQLgenerator(NoahContext ctx, JdbcEntityCollection collection, String[] fieldNames, ArrayList<WhereClause.Element> elements, EntityCollectionSorting sorting, boolean includeFieldList, HashMap<String, String> fieldAliases)
		throws NoahException {
		
		this.ctx = ctx;
		this.collection = collection;
		this.fieldNames = fieldNames;
		this.elements = elements;
		this.sorting = sorting;
		this.includeFieldList = includeFieldList;
		this.fieldAliases = fieldAliases;
		
		joinIndex = 0;

		// Fields come from elements when given, else from fieldNames, so one of the two must be
		// non-null.
		countFields = (elements == null)? fieldNames.length: elements.size();
		countActualFields = 0;
		
		metadata = collection.getMetadata();
		
		tableAliases = new HashMap();
		
		fieldsList = (fieldNames != null)? new StringBuffer(): null;

		schema = ((JdbcEntityBase)collection.getEntityBase(ctx)).getBaseSchema();
		tableName = metadata.getSpec().getTableName();

		// The base table is always aliased j0, and every join condition and column qualifier
		// builds on that alias.
		fromClause = schema + "." + tableName + " as j0";
		
		groupByClause = null;
		
		tableAliases.put(tableName, "j0");
	}
	
	// ---- Protected Methods

	protected void processReferencedField(String parentAlias, JdbcField refField, EntityRefField entField, boolean noFieldList) throws NoahException {
		
		JdbcEntityCollection refCollection = (JdbcEntityCollection)entField.getRefCollection(ctx, collection.getEntityBase(ctx));

		JdbcCollectionMetadata refMetadata = refCollection.getMetadata();
		String refTableName = refMetadata.getSpec().getTableName();
		
		// Keying by referenced table and referencing field gives each distinct reference its own
		// join, while a repeated reference reuses the alias; nested levels keep the top field's
		// name, so their keys differ only by table.
		String key = refTableName + "@" + refField.getName();

		String tableAlias = tableAliases.get(key);
		if (tableAlias == null){
			tableAlias = "j" + (++joinIndex);
			tableAliases.put(key, tableAlias);
			// Each join after the first wraps the whole previous from clause in parentheses,
			// giving a form like "(s.t as j0 left join s.r as j1 on ...) left join s.q as j2 on
			// ...".
			if (joinIndex > 1)
				fromClause = "(" + fromClause + ")";
			// A left join keeps base rows whose reference is empty, with nulls in the referenced
			// columns.
			fromClause += " left join " + schema + "." + refTableName + " as " + tableAlias;
			fromClause += " on " + parentAlias + "." + entField.getMappedName() + " = " + tableAlias + ".jfxuid";
		}
		
		EntityRefField nestedEntField = null;
		ReferencedFieldMapping subMapping = ((ReferencedField)refField).getSubMapping();
		if (subMapping != null)
			nestedEntField = (EntityRefField)refMetadata.getField(ctx, (JdbcEntityBase)collection.getEntityBase(ctx), subMapping.getBaseFieldName());
		
		// Recursion continues from the new alias, so the next join links this table's reference
		// column to the next table's jfxuid.
		if (nestedEntField != null) {
			// Process nested referenced entity
			processReferencedField(tableAlias, refField, nestedEntField, noFieldList);
		}
		else {
			// process the referenced leaf field
			JdbcField targetField = ((ReferencedField)refField).getTargetField(); 
			String[] fieldList = targetField.getMappedFieldList();
			int m = targetField.getMappedFieldCount();
			// A single-column target is selected by the target field name under the join alias,
			// without aggregate notation.
			if (m == 1){
				String fieldName = tableAlias + "." + ((ReferencedField)refField).getTargetFieldName();
				if (!noFieldList && fieldsList != null)
					fieldsList.append(fieldName);
				if (fieldAliases != null)
					fieldAliases.put(refField.getMappedName(), fieldName);
			}
			else {
				for (int j = 0; j < m; j++){
					String fieldName = fieldList[j];
					// Only the part after the last dot is kept, and it is qualified again with
					// this join's alias.
					int sep = fieldName.lastIndexOf('.');
					String sqlSimpleFieldName = fieldName.substring(sep + 1);
					// UID fields must be handled with care
					if (sqlSimpleFieldName.equals("UID")){		
						// A mapped "x.UID" is read from the referenced table's jfxuid key, and its
						// alias entry is stored under "x.jfxuid".
						sqlSimpleFieldName = "jfxuid";
						fieldName = fieldName.substring(0, sep) + ".jfxuid";
					}
					String qualifiedFieldName = tableAlias + "." + sqlSimpleFieldName;
					if (!noFieldList && fieldsList != null){
						fieldsList.append(targetField.getAggregateNotation(qualifiedFieldName));
						if (j < m - 1)
							fieldsList.append(", ");
					}
					if (fieldAliases != null)
						fieldAliases.put(fieldName, qualifiedFieldName);
				}
			}
		}
	}

	protected void processField(JdbcField field, boolean noFieldList) throws NoahException {

		// The separator goes before every field after the first; in the group-by pass the count
		// carries over, so a leading comma appears there.
		if (!noFieldList && countActualFields > 0 && fieldsList != null)
			fieldsList.append(", ");

		countActualFields ++;
		
		if (field instanceof ReferencedField) {
			// Process dependent entity
			JdbcField refField = metadata.getField(ctx, (JdbcEntityBase)collection.getEntityBase(ctx), ((ReferencedField)field).getBaseFieldName());
			// The base field is the reference column in the main table, so joins for top-level
			// referenced fields start from j0.
			processReferencedField("j0", field, (EntityRefField)refField, noFieldList);
		}
		else {
			// Process base-collection leaf field
			String[] fieldList = field.getMappedFieldList();
			int m = field.getMappedFieldCount();
			for (int j = 0; j < m; j++){
				// Base-table columns are qualified with j0, and each column gets the field's
				// aggregate notation.
				String qualifiedFieldName = "j0." + fieldList[j];
				if (!noFieldList && fieldsList != null){
					fieldsList.append(field.getAggregateNotation(qualifiedFieldName));
					if (j < m - 1)
						fieldsList.append(", ");
				}
				if (fieldAliases != null)
					fieldAliases.put(fieldList[j], qualifiedFieldName);
			}
		}
	}
	
	/**
	 * Null until generateSelectClause has run with group-by fields.
	 */
	protected String getGroupByClause() throws NoahException {
		return groupByClause;
	}

	protected String generateGroupByClause() throws NoahException {
		
		// Group-by columns go into a fresh buffer and the select list is restored afterwards,
		// while joins and fieldAliases added in this pass stay.
		StringBuffer backStorage = fieldsList;
		fieldsList = new StringBuffer();
		
		String[] groupByFieldNames = sorting.getGroupByFieldNames();
		for (String fieldName : groupByFieldNames){
			JdbcField field = metadata.getFieldByAccessor(ctx, (JdbcEntityBase)collection.getEntityBase(ctx), fieldName);
			// the select clause puts aggregate suffixes on copies, so the metadata's fields have
			// none and every group-by field is added
			if (field != null && field.getAggregateSuffix() == null){
				processField(field, false);
			}
		}
		String groupByClause = fieldsList.toString();
		// Because countActualFields carries over from the select pass, the first group-by field
		// usually starts with ", ", which is removed here.
		if (groupByClause.startsWith(", ")){
			groupByClause = groupByClause.substring(2);
		}
		else if (groupByClause.endsWith(", ")){
			groupByClause = groupByClause.substring(0, groupByClause.length() - 2);
		}
		fieldsList = backStorage;
		return groupByClause;
	}
	
	protected String generateSelectClause() throws NoahException {

		for (int i = 0; i < countFields; i++){
			JdbcField field = null;
			String aggregateSuffix = null;
			if (elements == null) {
				String fieldName = fieldNames[i];
				// A name with an aggregate suffix is looked up by its base name.
				aggregateSuffix = EntityFields.getAggregateSuffix(fieldName);
				if (aggregateSuffix != null)
					fieldName = fieldName.substring(0, fieldName.length() - aggregateSuffix.length());
				field = metadata.getFieldByAccessor(ctx, (JdbcEntityBase)collection.getEntityBase(ctx), fieldName);
			}
			else {
				// Expression elements carry no field and so add nothing to the select list.
				WhereClause.Element e = elements.get(i);
				field = e.field;
			}
			// Ignore computed fields
			if (field != null && !field.isComputedField()) {
				if (aggregateSuffix != null){
					// The suffix stripped from the name is stored on a copy of the field, so the
					// metadata's field, shared by later and concurrent queries, stays plain.
					field = (JdbcField)field.clone();
					field.setAggregateSuffix(aggregateSuffix);
				}
				// Only fields that are found in metadata and not computed reach this point;
				// ResultSetValuesReader reads the others from entity instances.
				processField(field, false);
			}
		}
		// Order-by columns are added after the requested fields, so the requested fields keep
		// their positions and the sort columns follow.
		if (sorting != null){
			// add order by fields to select list
			OrderByField[] orderByFields = sorting.getOrderByFields();
			for (OrderByField obf : orderByFields){
				String fieldName = obf.getFieldName();
				// Aggregate names have no column of their own to add.
				if (EntityFields.isAggregateFieldName(fieldName))
					continue;
				JdbcField field = metadata.getFieldByAccessor(ctx, (JdbcEntityBase)collection.getEntityBase(ctx), fieldName);
				if (field != null)
					processField(field, false);
			}
		}

		boolean hasGroupFields = (sorting != null && sorting.hasGroupByFields());
		// The group by clause is generated before the from clause is turned into text, so any
		// joins it adds are included.
		if (hasGroupFields){
			groupByClause = generateGroupByClause();
		}
		// Without fieldsList, only the uid or nothing at all is selected before the from clause.
		if (fieldsList != null){
			String selectList = fieldsList.toString();
			// Trims a separator left behind when the last processed field added no column.
			if (selectList.endsWith(", "))
				selectList = selectList.substring(0, selectList.length() - 2);
			if (includeFieldList){
				// When grouping, a constant 0 stands in for the uid; otherwise the result looks
				// like "j0.jfxuid, j0.a, j1.b from ...".
				String uidList = (hasGroupFields)? "0": "j0.jfxuid";
				if (!selectList.isEmpty())
					uidList += ", " + selectList;
				return uidList + " from " + fromClause;
			}
			else
				return "from " + fromClause;
		}
		else if (includeFieldList)
			return "j0.jfxuid from " + fromClause;
		else
			return "from " + fromClause;
	}

}
