package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.expression.NotEqualsOp;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.jdbc.metadata.JdbcCollectionMetadata;
import com.elvovia.noah.entities.jdbc.metadata.JdbcField;

public class JdbcNotEquals extends NotEqualsOp implements JdbcExpression // JDBC not equals operator
{

	private static final long serialVersionUID = -5454889743038007773L;

	public JdbcNotEquals(String fieldName, Object value) // constructor
	{
		super(fieldName, value); // call superclass constructor
	}

	public final void appendWhereClause(NoahContext ctx, JdbcEntityCollection entityCollection, WhereClause whereClause) // append where clause
			throws NoahException // implementation of interface method
	{
		JdbcCollectionMetadata metaData = entityCollection.getMetadata(); // get collection metadata
		JdbcEntityBase entityBase = (JdbcEntityBase) entityCollection.getEntityBase(ctx); // get entity base
		JdbcField field = metaData.getFieldByAccessor(ctx, entityBase, fieldName); // get field by field name

		if(value != null) // value not null?
			whereClause.appendElement(field, " <> ? ", value); // append not equals clause
		else
		{
			whereClause.appendElement(" (not ("); // append clause
			whereClause.appendElement(field, " is null "); // append is null clause
			whereClause.appendElement(")) "); // append clause
		}
	}

	public String getDescription(EntityFieldSpecSource mdSource) // get description method
	{
		EntityFieldSpec fieldMD = mdSource.getField(fieldName); // get field metadata by name
		String text = this.toString(); // toString method

		if(fieldMD != null) // field found?
			text = fieldMD.getFieldTitle() + " <> " + fieldMD.format(value); // get text

		return text; // return text
	}

	public String toString() // toString method
	{
		return fieldName + " <> " + value; // return string
	}

}
