package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.expression.NotInOp;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.jdbc.metadata.JdbcCollectionMetadata;
import com.elvovia.noah.entities.jdbc.metadata.JdbcField;

public class JdbcNotIn extends NotInOp implements JdbcExpression // JDBC not in class
{

	private static final long serialVersionUID = -6912696970634931844L;
	String targetFieldName;

	public JdbcNotIn(String fieldName, EntityFindSet entitiesSet, String referencedFieldName) // constructor
	{
		super(fieldName, entitiesSet); // call superclass constructor
		targetFieldName = referencedFieldName; // store referenced field
	}

	public final void appendWhereClause(NoahContext ctx, JdbcEntityCollection entityCollection, WhereClause whereClause) // append where clause
			throws NoahException // implementation of interface method
	{
		JdbcCollectionMetadata metaData = entityCollection.getMetadata(); // get collection metadata
		JdbcEntityBase entityBase = (JdbcEntityBase) entityCollection.getEntityBase(ctx); // get entity base
		JdbcField field = metaData.getFieldByAccessor(ctx, entityBase, fieldName); // get field by field name
		EntityFindSet innerSet = (EntityFindSet) value; // get entity find set
		int size = innerSet.getSize(); // get entity find set size

		if(size == 0) // empty set excludes nothing
		{
			whereClause.appendElement(" 1 = 1 "); // always true, keeps enclosing and/or valid
			return; // no list needed
		}
		StringBuffer secondPart = new StringBuffer(); // holds second part of clause
		Object[] values = new Object[size]; // reference values

		secondPart.append(" not in ("); // append not in part

		for(int i = 0; i < size; i++) // iterate entities
		{
			Entity entity = innerSet.getEntityAt(ctx, i + 1); // get intermediate entity (find sets are 1-based)
			Object targetValue = entity.getFieldValue(ctx, targetFieldName); // get value of referenced field

			if(i > 0) // need comma?
				secondPart.append(", "); // append comma

			secondPart.append("?"); // append clause
			values[i] = targetValue; // store corresponding value
		}

		secondPart.append(") "); // append closing clause
		whereClause.appendElement(field, secondPart.toString(), values); // append clause
	}

	public String getDescription(EntityFieldSpecSource mdSource) // get description method
	{
		EntityFieldSpec fieldMD = mdSource.getField(fieldName); // get field specification
		String text = this.toString(); // toString method

		if(fieldMD != null) // found?
			text = fieldMD.getFieldTitle() + " not in {set}"; // append not in part

		return text; // return text
	}

	public String toString() // to string method
	{
		return fieldName + " not in {set}"; // return string
	}

}
