/*
 * Holds an examination category for a department, with a code, name, description and a category
 * type that defaults to the RIS type. Its subcategories, checklists and user forms are read
 * through views over separate collections. Each view is filtered to entries whose category is this
 * one and is built on first request. Removing a category that still has subcategories is reported
 * through the context as PTS0002.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsExamCategory extends AbstractEntity {

  static final long serialVersionUID = -5331684570888673604L;

  EntityRef<PtsDepartment> departmentRef = new EntityRef<PtsDepartment>();

  // Reference to exam category type.
  EntityRef<PtsExamCategoryType> typeRef = new EntityRef<PtsExamCategoryType>();

  /**
   * The views are cached in transient fields, so each is built once per instance and built again
   * after the entity is deserialized.
   */
  transient EntityCollection subCategories;
  transient EntityCollection checkLists;
  transient EntityCollection userForms;

  String code;
  String name;
  String description;

  public PtsExamCategory(NoahContext context, EntityCollection coll, Entity ownerEntity) throws NoahException {
    super(context, coll);
    if (ownerEntity instanceof PtsDepartment)
      setDepartment(context, (PtsDepartment) ownerEntity);

    // getType returns null when no type with code RIS is stored, which leaves the type empty;
    // validate requires a type.
    setType(context, PtsExamCategoryType.getType(context, PtsExamCategoryType.RIS));
  }

  public PtsDepartment getDepartment(NoahContext context) throws NoahException {
    return departmentRef.get(context);
  }

  public void setDepartment(NoahContext context, PtsDepartment department) throws NoahException {
    departmentRef.set(context, department);
  }

  public EntityCollection getSubCategories(NoahContext context) throws NoahException {
    if (subCategories == null) {
      EntityCollection entityColl = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.ExamSubCategories");
      EntityFindConstraints constraints = entityColl.createConstraints(context);
      // The filter compares the category field with this entity, so only subcategories pointing
      // here appear in the view.
      constraints.setExpression(constraints.eq(context, "category", this));
      subCategories = createView(context, "pts.patient.ExamSubCategories", entityColl, constraints);
    }
    return subCategories;
  }

  public EntityCollection getCheckLists(NoahContext context) throws NoahException {
    if (checkLists == null) {
      EntityCollection entityColl = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.CheckLists");
      EntityFindConstraints constraints = entityColl.createConstraints(context);
      constraints.setExpression(constraints.eq(context, "category", this));
      checkLists = createView(context, "pts.patient.CheckLists", entityColl, constraints);
    }
    return checkLists;
  }

  public EntityCollection getUserForms(NoahContext context) throws NoahException {
    if (userForms == null) {
      // User forms come from the basic UserForms collection but use the same category filter.
      EntityCollection entityColl = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.basic.UserForms");
      EntityFindConstraints constraints = entityColl.createConstraints(context);
      constraints.setExpression(constraints.eq(context, "category", this));
      userForms = createView(context, "pts.basic.UserForms", entityColl, constraints);
    }
    return userForms;
  }

  public PtsExamCategoryType getType(NoahContext context) throws NoahException {
    // Allows for a null reference, which setType replaces with a new one.
    return typeRef != null ? typeRef.get(context) : null;
  }

  public void setType(NoahContext context, PtsExamCategoryType type) throws NoahException {
    if (typeRef == null) typeRef = new EntityRef<PtsExamCategoryType>(context, type);
    else typeRef.set(context, type);
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public void onBeforeRemove(NoahContext context) throws NoahException {
    // Counting the subcategories builds their view if it does not exist yet; checklists and user
    // forms are not checked.
    if (getSubCategories(context).getSize(context) > 0)
      context.handleException("PTS0002");
  }

  @Override
  public void validate(NoahContext context) throws NoahException {
    // Description is optional; code, name and type are required.
    assertNotEmpty(context, "code");
    assertNotEmpty(context, "name");
    assertNotEmpty(context, "type");
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
