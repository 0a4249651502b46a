/*
 * Examination state identified by a code, whose display name comes from the string dictionary
 * through a key built from that code.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * State (status) of an examination.
 */
public class PtsExamState extends AbstractEntity {

  static final long serialVersionUID = 5822042200115868250L;

  String code;
  /**
   * Null until setCode runs, because only setCode assigns it.
   */
  String name;

  public PtsExamState(NoahContext context, EntityCollection collection) throws NoahException {
    super(context, collection);
  }

  public String getName(NoahContext context) {
    return name;
  }

  public String getCode(NoahContext context) {
    return code;
  }

  public void setCode(NoahContext context, String code) {
    this.code = code;
    // The name is derived again on every code change, so it always matches the current code; for a
    // code "ABC" the key read is "Entity.pts.patients.ExamStates.ABC.label".
    this.name = StringDictionary.getInstance().getString("Entity.pts.patients.ExamStates." + code + ".label");
  }
}
