/*
 * Holds a body part with a code, a name and a link to its department, kept as an entity reference
 * that is read and written with the context.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsBodyPart extends AbstractEntity {

  private static final long serialVersionUID = 4350985861438852974L;

  EntityRef<PtsDepartment> departmentRef = new EntityRef<PtsDepartment>();

  String code;
  String name;

  public PtsBodyPart(NoahContext context, EntityCollection coll, Entity owner)
      throws NoahException {
    super(context, coll);

    // When created as a child of a department, that department becomes the body part's department;
    // any other owner, or none, leaves the link empty.
    if (owner instanceof PtsDepartment)
      setDepartment(context, (PtsDepartment) owner);
  }

  public PtsDepartment getDepartment(NoahContext context) throws NoahException {
    return departmentRef.get(context);
  }

  public void setDepartment(NoahContext context, PtsDepartment department)
      throws NoahException {
    departmentRef.set(context, department);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  @Override
  public void validate(NoahContext context) throws NoahException {
    // Only code and name are required, so a body part may be saved without a department.
    assertNotEmpty(context, "code");
    assertNotEmpty(context, "name");
  }

}
