/*
 * Collects conditions for a query over a JDBC entity collection, renders them as the where part of
 * an SQL statement, and binds their parameter values to a PreparedStatement. generateSQL builds
 * the select and from text through SQLgenerator, which fills fieldMap with the qualified column
 * names that the conditions then use. setClauseValues walks the same elements in the same order as
 * generateSQL, so parameter positions line up with the rendered text.
 */
package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.jdbc.metadata.JdbcField;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;

public class WhereClause implements Serializable {

	private static final long serialVersionUID = 6691934195794932436L;

	/**
	 * Conditions in the order they were appended; generateSQL writes them one after another with
	 * no connective, so any joining text must come from expression elements or operators.
	 */
	ArrayList<Element> elements = new ArrayList(5);
	
	// ---- Public Methods
	
	public void appendElement(String expression){
		// Raw SQL text used as is; it binds no parameters.
		elements.add(new Element(expression));
	}

	public void appendElement(JdbcField field, Object value){
		// A full-text search on the field: the value is the search query and is rendered into the
		// SQL, so no parameter is bound for it.
		Element e = new Element(field, null, new Object[]{ value }, false); 
		e.setNativeTextSearchElement(true);
		e.operatorIncludesValue = true;
		elements.add(e);
	}

	public void appendElement(JdbcField field, String fieldOp, Object value){
		// A null value leaves values null, so setClauseValues binds SQL null through setSQLNull
		// for this element.
		elements.add(new Element(field, fieldOp, (value != null)? new Object[]{ value }: null, false));
	}
	
	public void appendElement(JdbcField field, String fieldOp, Object[] values){
		elements.add(new Element(field, fieldOp, values, false));
	}

	public void appendElement(JdbcField field, String fieldOp){
		// The operator carries its own value, so nothing is bound.
		elements.add(new Element(field, fieldOp, null, true));
	}

	public void appendElement(JdbcField field, String oper, boolean useUIDasField){
		Element e = new Element(field, oper, null, true);
		e.setUseUIDasField(useUIDasField);
		elements.add(e);
	}

	public String generateSQL(NoahContext ctx, boolean includeFieldList, JdbcEntityCollection collection, EntityCollectionSorting sorting, HashMap<String, String> fieldMap) throws NoahException {
		JdbcEntityBaseSpec spec = (JdbcEntityBaseSpec)((JdbcEntityBase)collection.getEntityBase(ctx)).getSpec();
		// fieldMap must be non-null when any element has a field, since each column name is looked
		// up in it.
		SQLgenerator gen = new SQLgenerator(ctx, collection, null, elements, sorting, includeFieldList, fieldMap);
		StringBuffer clause = new StringBuffer(gen.generateSelectClause());
		if (!elements.isEmpty()){
			clause.append(" where ");
		}
		for (Element e : elements){
			// Text-search elements are rendered by the base spec from the field's qualified column
			// plus "IDX" and the query text.
			if (!e.isNativeTextSearchElement()){
				if (e.field != null){
					String[] fieldList = e.field.getMappedFieldList();
					int m = e.field.getMappedFieldCount();
					clause.append("(");
					// A field mapped to several columns repeats the operator for each column,
					// joined with " and ", so an operator such as " = ?" on columns a and b gives
					// "(j0.a = ? and j0.b = ?)".
					for (int j = 0; j < m; j++){
						String fieldName = fieldMap.get(fieldList[j]);
						if (e.useUIDasField()){
							// Replaces the column after the last dot with the table's jfxuid key,
							// so "j1.ref_id" becomes "j1.jfxuid".
							int sep = fieldName.lastIndexOf('.');
							fieldName = fieldName.substring(0, sep + 1) + "jfxuid";
						}
						clause.append(fieldName);
						clause.append(e.operator);
						if (j < m - 1)
							clause.append(" and ");
					}
					clause.append(")");
				}
				else {
					clause.append(e.operator);
				}
			}
			else {
				// e.values[0] holds the text search query
				clause.append(spec.getTextSearchExpression(fieldMap.get(e.field.getMappedName()) + "IDX", (String)e.values[0]));
			}
		}
		return clause.toString();
	}

	public int setClauseValues(NoahContext ctx, EntityCollection collection, PreparedStatement stmt, int paramPos) throws NoahException {
		// Returns the next free position, so the caller can bind further parameters after the
		// clause.
		for (Element e : elements){
			if (e.operatorIncludesValue)
				continue;
			// Expression elements have neither values nor a field, so neither branch binds
			// anything for them.
			Object[] values = e.values;
			if (values != null){
				for (Object value : values){
					if (value != null)
						e.field.setSQLValue(ctx, collection, stmt, paramPos, value);
					else
						e.field.setSQLNull(ctx, stmt, paramPos);
					// Each value advances the position by the field's column count, so a
					// two-column field with two values starting at 1 binds at 1 and 3 and returns
					// 5.
					paramPos += e.field.getMappedFieldCount();
				}
			}
			else if (e.field != null){
				// set the null value explicitly
				e.field.setSQLNull(ctx, stmt, paramPos);
				paramPos += e.field.getMappedFieldCount();
			}
		}
		return paramPos;
	}
	
	/**
	 * One condition: either a field with operator text and values, or a raw expression held in
	 * operator.
	 */
	static class Element {
		
		JdbcField field;
		String operator;
		Object[] values;
		/**
		 * True when no parameter is bound for this element.
		 */
		boolean operatorIncludesValue;
		boolean useUIDasField;
		boolean nativeTextSearchElement;

		public Element(JdbcField field, String operator, Object[] values, boolean operatorIncludesValue) {
			super();
			this.field = field;
			this.operator = operator;
			this.values = values;
			this.operatorIncludesValue = operatorIncludesValue;
		}
		
		public Element(String expression){
			super();
			this.field = null;
			this.operator = expression;
			this.values = null;
		}

		public boolean useUIDasField() {
			return useUIDasField;
		}

		public void setUseUIDasField(boolean useUIDasField) {
			this.useUIDasField = useUIDasField;
		}
		
		public boolean isNativeTextSearchElement() {
			return nativeTextSearchElement;
		}

		public void setNativeTextSearchElement(boolean nativeTextSearchElement) {
			this.nativeTextSearchElement = nativeTextSearchElement;
		}

		public String toString(){
			return operator;
		}
	}
}
