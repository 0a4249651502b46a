/*
 * Holds a checklist entry with a code, a name and a required examination category, stored as an
 * entity reference that is resolved through the context.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsCheckList extends AbstractEntity {
  private static final long serialVersionUID = -5763080108974604419L;
  EntityRef<PtsExamCategory> categoryRef = new EntityRef<PtsExamCategory>();

  String code;
  String name;

  public PtsCheckList(NoahContext context, EntityCollection coll,
      Entity parentEntity) throws NoahException {
    super(context, coll);

    // A checklist created under an examination category takes it as its category; under any other
    // owner the category stays unset until setCategory is called, and validate then rejects it.
    if (parentEntity instanceof PtsExamCategory)
      setCategory(context, (PtsExamCategory) parentEntity);
  }

  public PtsExamCategory getCategory(NoahContext context) throws NoahException {
    return categoryRef.get(context);
  }

  public void setCategory(NoahContext context, PtsExamCategory category)
      throws NoahException {
    categoryRef.set(context, category);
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
  public void validate(NoahContext context) throws NoahException {
    assertNotEmpty(context, "code");
    assertNotEmpty(context, "name");
    // The category reference must be present as well as code and name before the entity is
    // accepted.
    assertNotEmpty(context, "category");
  }

}
