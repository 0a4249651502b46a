/*
 * Presents a filtered view of another entity collection under its own name. Find, update and
 * bulk-remove calls merge the caller's constraints with the view's fixed constraints into a new
 * constraints object, then delegate to the underlying collection. Metadata, index, uid lookup, put
 * and single-remove calls are forwarded unchanged, without the view filter. The underlying
 * collection is resolved through its reference on every call, and getSize counts by running the
 * filtered getEntities query. Cloning is refused.
 */
package com.elvovia.noah.entities.opera;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityCollectionIndexSpec;
import com.elvovia.noah.entities.EntityCollectionUpdateAgent;
import com.elvovia.noah.entities.EntityCollectionView;
import com.elvovia.noah.entities.NoahEntityCollection;
import com.elvovia.noah.entities.TextSearchSpec;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.entities.find.ValuesTable;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.ref.ReferentialConstraint;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;

public class OperaEntityCollectionProxy extends NoahEntityCollection implements
		EntityCollectionView {
	private static final long serialVersionUID = -6060010868348740121L;

	/**
	 * Reference to the underlying collection, resolved with get(cxt) each time rather than held as
	 * an object.
	 */
	EntityCollectionRef viewCollectionRef;
	/**
	 * Fixed filter applied by the find, update and bulk-remove paths; getViewConstraints hands out
	 * only a copy.
	 */
	EntityFindConstraints viewConstraints;

	public OperaEntityCollectionProxy(NoahContext cxt, String viewName,
			EntityCollection eco, EntityFindConstraints constraints)
			throws NoahException {
		// The proxy reuses the underlying collection's entity base and entity class but takes
		// viewName as its own name.
		super(eco.getEntityBase(cxt), 0, viewName, eco.getEntityClass());
		viewCollectionRef = new EntityCollectionRef(cxt, eco);
		viewConstraints = constraints;
	}

	@Override
	public EntityCollectionSpec getSpec(NoahContext cxt) throws NoahException {
		return viewCollectionRef.get(cxt).getSpec(cxt);
	}

	@Override
	public TextSearchSpec getTextSearchSpec(NoahContext cxt, String fieldName)
			throws NoahException {
		return viewCollectionRef.get(cxt).getTextSearchSpec(cxt, fieldName);
	}

	@Override
	public void createEntityIndex(NoahContext cxt, String fieldName,
			TextSearchSpec spec) throws NoahException {
		viewCollectionRef.get(cxt).createEntityIndex(cxt, fieldName, spec);
	}

	public void createEntityIndex(NoahContext cxt, String fieldName,
			boolean unique) throws NoahException {
		viewCollectionRef.get(cxt).createEntityIndex(cxt, fieldName, unique);
	}

	@Override
	public void createEntityIndex(NoahContext cxt, String[] fields,
			boolean unique) throws NoahException {
		viewCollectionRef.get(cxt).createEntityIndex(cxt, fields, unique);
	}

	@Override
	public final EntityCollectionIndexSpec[] getIndexes(NoahContext cxt)
			throws NoahException {
		return viewCollectionRef.get(cxt).getIndexes(cxt);
	}

	@Override
	public boolean hasIndexOn(NoahContext cxt, String fieldName)
			throws NoahException {
		return viewCollectionRef.get(cxt).hasIndexOn(cxt, fieldName);
	}

	@Override
	public Object[] findValuesHole(NoahContext cxt, String fieldName,
			Object initValue, int size) throws NoahException {
		return viewCollectionRef.get(cxt).findValuesHole(cxt, fieldName, initValue, size);
	}

	@Override
	public boolean isPersistent(NoahContext cxt) throws NoahException {
		// Assumes the underlying collection is a NoahEntityCollection; any other type raises
		// ClassCastException here and in the other casting methods.
		return ((NoahEntityCollection) viewCollectionRef.get(cxt)).isPersistent(cxt);
	}

	@Override
	public void addReferentialConstraint(NoahContext cxt,
			ReferentialConstraint constraint) throws NoahException {
		viewCollectionRef.get(cxt).addReferentialConstraint(cxt, constraint);
	}

	@Override
	public ReferentialConstraint[] getReferentialConstraints(NoahContext cxt)
			throws NoahException {
		return viewCollectionRef.get(cxt).getReferentialConstraints(cxt);
	}

	@Override
	public EntityFindSet getEntities(NoahContext cxt, int firstResultIndex,
			int maxItemNo, int field2Sort, boolean ascending)
			throws NoahException {
		// Only the view's constraints apply here, passed as they are without a merged copy.
		return viewCollectionRef.get(cxt).findEntities(cxt, viewConstraints,
				firstResultIndex, maxItemNo, field2Sort, ascending);
	}

	@Override
	public ValuesTable getValues(NoahContext cxt, String[] attribNames,
			EntityCollectionSorting sorting, long[] oids) throws NoahException {
		return viewCollectionRef.get(cxt).getValues(cxt, attribNames, sorting, oids);
	}

	@Override
	public ValuesFindSet getValues(NoahContext cxt, String[] attribNames,
			int firstResultIndex, int maxItemNo, int field2Sort,
			boolean ascending) throws NoahException {
		return viewCollectionRef.get(cxt).findValues(cxt, attribNames,
				viewConstraints, firstResultIndex, maxItemNo, field2Sort, ascending);
	}

	@Override
	public Class getConstraintsClass(NoahContext cxt) throws NoahException {
		return viewCollectionRef.get(cxt).getConstraintsClass(cxt);
	}

	public EntityFindSet findEntities(NoahContext cxt,
			EntityFindConstraints constraints, int firstResultIndex,
			int maxItemNo, int field2Sort, boolean ascending)
			throws NoahException {
		// The merge goes into a new object from createConstraints, caller's constraints first and
		// view constraints second, so neither input is appended to.
		EntityFindConstraints ec = createConstraints(cxt);
		ec.append(constraints);
		ec.append(viewConstraints);
		return viewCollectionRef.get(cxt).findEntities(cxt, ec, firstResultIndex, maxItemNo,
				field2Sort, ascending);
	}

	@Override
	public ValuesFindSet findValues(NoahContext cxt, String[] attribNames,
			EntityFindConstraints constraints, int firstResultIndex,
			int maxItemNo, int field2Sort, boolean ascending)
			throws NoahException {
		EntityFindConstraints ec = createConstraints(cxt);
		ec.append(constraints);
		ec.append(viewConstraints);
		return viewCollectionRef.get(cxt).findValues(cxt, attribNames, ec, firstResultIndex,
				maxItemNo, field2Sort, ascending);
	}

	@Override
	public int getSize(NoahContext cxt) throws NoahException {
		// Counts through the view filter by calling getEntities with first index 1, max 0, sort
		// field 1 and descending order, then taking the size of the result set.
		return getEntities(cxt, 1, 0, 1, false).getSize();
	}

	@Override
	public boolean isValidUID(NoahContext cxt, long uid) throws NoahException {
		// Checked against the underlying collection without the view constraints, so the answer
		// does not depend on the view filter.
		return viewCollectionRef.get(cxt).isValidUID(cxt, uid);
	}

	@Override
	public boolean isProxyCollection() {
		return true;
	}

	@Override
	public Entity getEntity(NoahContext cxt, long uid, boolean readOnly)
			throws NoahException {
		return viewCollectionRef.get(cxt).getEntity(cxt, uid, readOnly);
	}

	@Override
	public long putEntity(NoahContext cxt, Entity entity) throws NoahException {
		// The entity is stored directly in the underlying collection; nothing checks it against
		// the view constraints.
		return viewCollectionRef.get(cxt).putEntity(cxt, entity);
	}

	public long putEntity(NoahContext cxt, Entity entity, boolean validate,
			int flags) throws NoahException {
		return ((NoahEntityCollection) viewCollectionRef.get(cxt)).putEntity(cxt,
				entity, validate, flags);
	}

	@Override
	public void updateEntities(NoahContext cxt,
			EntityFindConstraints constraints, EntityCollectionUpdateAgent agent)
			throws NoahException {
		// Updates reach only entities matching both the caller's constraints and the view's.
		EntityFindConstraints ec = createConstraints(cxt);
		ec.append(constraints);
		ec.append(viewConstraints);
		viewCollectionRef.get(cxt).updateEntities(cxt, ec, agent);
	}

	@Override
	public void removeEntity(NoahContext cxt, long uid) throws NoahException {
		viewCollectionRef.get(cxt).removeEntity(cxt, uid);
	}

	@Override
	public void removeEntity(NoahContext cxt, Entity entity)
			throws NoahException {
		viewCollectionRef.get(cxt).removeEntity(cxt, entity);
	}

	public void removeEntity(NoahContext cxt, long uid, boolean validate)
			throws NoahException {
		// Defaults to checking referential integrity without cascading deletes.
		removeEntity(cxt, uid, validate, true, false);
	}

	public void removeEntity(NoahContext cxt, long uid, boolean validate,
			boolean checkReferentialIntegrity, boolean cascadingDelete)
			throws NoahException {
		NoahEntityCollection eco = (NoahEntityCollection) viewCollectionRef.get(cxt);
		eco.removeEntity(cxt, uid, validate, checkReferentialIntegrity, cascadingDelete);
	}

	public void removeEntity(NoahContext cxt, Entity entity,
			boolean validate) throws NoahException {
		NoahEntityCollection eco = (NoahEntityCollection) viewCollectionRef.get(cxt);
		eco.removeEntity(cxt, entity, validate);
	}

	@Override
	public void removeEntities(NoahContext cxt,
			EntityFindConstraints constraints) throws NoahException {
		EntityFindConstraints ec = createConstraints(cxt);
		ec.append(constraints);
		ec.append(viewConstraints);
		// Bulk removal is limited to the view by the same merge used for finds.
		viewCollectionRef.get(cxt).removeEntities(cxt, ec);
	}

	public void removeEntities(NoahContext cxt,
			EntityFindConstraints constraints,
			boolean validate, boolean cascadeDelete,
			boolean checkEntityExistence) throws NoahException {
		EntityFindConstraints ec = createConstraints(cxt);
		ec.append(constraints);
		ec.append(viewConstraints);
		viewCollectionRef.get(cxt).removeEntities(cxt, ec, validate, cascadeDelete,
				checkEntityExistence);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Always throws, so a proxy cannot be duplicated through clone.
		throw new CloneNotSupportedException();
	}

	public EntityCollection getViewCollection(NoahContext cxt)
			throws NoahException {
		return viewCollectionRef.get(cxt);
	}

	public EntityFindConstraints getViewConstraints() {
		// Returns a copy so callers cannot change the filter this view applies.
		return viewConstraints.clone();
	}
}
