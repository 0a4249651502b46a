/*
 * Entity for a disease list entry, with a code and a name that must both be filled.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * Disease with a code and a name, chosen on an examination.
 */
public class PtsDisease extends AbstractEntity {

  private static final long serialVersionUID = 6153009281845528217L;

  String code;
  String name;

  public PtsDisease(NoahContext context, EntityCollection coll) throws NoahException {
    super(context, coll);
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

  /**
   * Both code and name must be non-empty; they are checked in that order.
   */
  @Override
  public void validate(NoahContext context) throws NoahException {
    assertNotEmpty(context, "code");
    assertNotEmpty(context, "name");
  }

}
