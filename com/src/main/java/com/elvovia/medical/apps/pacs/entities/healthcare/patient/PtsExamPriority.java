/*
 * Named examination priority entity that holds only a name string.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * Examination priority.
 */
public class PtsExamPriority extends AbstractEntity {

  private static final long serialVersionUID = 2886394766556540582L;

  /**
   * Stays null until setName is called, because the constructor does not set it.
   */
  String name;

  public PtsExamPriority(NoahContext context, EntityCollection collection) throws NoahException {
    super(context, collection);
  }

  public String getName() {
    return name;
  }

  /**
   * Stores the value as given; empty or null names are accepted here.
   */
  public void setName(NoahContext context, String name) {
    this.name = name;
  }
}
