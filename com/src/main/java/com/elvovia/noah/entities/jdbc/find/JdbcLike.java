package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.TextSearchSpec;
import com.elvovia.noah.entities.find.expression.LikeOp;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityCollection;
import com.elvovia.noah.entities.jdbc.metadata.JdbcCollectionMetadata;
import com.elvovia.noah.entities.jdbc.metadata.JdbcField;
import com.elvovia.noah.entities.jdbc.metadata.ReferencedField;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

public class JdbcLike extends LikeOp implements JdbcExpression // JDBC like expression
{

	private static final long serialVersionUID = -222254536208104471L;

	public JdbcLike(String fieldName, String value) // constructor
	{
		super(fieldName, value); // call superclass constructor
	}

	public final void appendWhereClause(NoahContext ctx, JdbcEntityCollection entityCollection, WhereClause whereClause) // append where clause
			throws NoahException // implementation of interface method
	{
		JdbcCollectionMetadata metaData = entityCollection.getMetadata(); // get collection metadata
		JdbcEntityBase entityBase = (JdbcEntityBase) entityCollection.getEntityBase(ctx); // get entity base
		JdbcField field = metaData.getFieldByAccessor(ctx, entityBase, fieldName); // get field by field name
		TextSearchSpec searchSpec = entityCollection.getTextSearchSpec(ctx, fieldName); // get text search specification for field

		if(searchSpec == null) // no search?
		{
			String stringValue = ((String)value).replace("*", "%"); // get string value and convert * to %

			if(!stringValue.endsWith("*")) // by default put % at end of string
				stringValue += "%"; // append percent to make like select

			whereClause.appendElement(field, " like ? ", stringValue); // append like statement clause
		}
		else // need to add search as a subselect
		{
			JdbcEntityBase base = (JdbcEntityBase) entityCollection.getEntityBase(ctx); // get entity base

			if(!((JdbcEntityBaseSpec)base.getSpec()).hasNativeTextSearch()) // does not have full-text search?
			{
				String searchSubselect = base.getMetadata().getSearchMetadata().getSearchSubselect(entityCollection.getUID(), searchSpec.getFieldUID(), (String)value);

				if(field instanceof ReferencedField) // field is referenced?
					whereClause.appendElement(field, " in (" + searchSubselect + ") ", true); // append in clause
				else
					whereClause.appendElement("j0.jfxuid in (" + searchSubselect + ") "); // append in clause
			}
			else // has full-text search
				whereClause.appendElement(field, value); // append standard method
		}
	}

	public String getDescription(EntityFieldSpecSource mdSource) // get description method
	{
		EntityFieldSpec fieldMD = mdSource.getField(fieldName); // get field metadata by name
		String text = this.toString(); // toString method

		if(fieldMD != null) // field found?
			text = fieldMD.getFieldTitle() + " ~ " + fieldMD.format(value); // get text

		return text; // return text
	}

	public String toString() // toString method
	{
		return fieldName + " ~ " + value; // return string
	}

}
