/*
 * Holds a titled diagnosis template for a department, together with the diagnosis text it
 * supplies. The text link starts unset and is filled on first read: getDiagnosisText makes a new
 * text in the DiagnosisTexts collection and hands it to setDiagnosisText. That method builds the
 * reference the first time and updates it afterwards.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsDiagnosisTemplate extends AbstractEntity {

  private static final long serialVersionUID = -4368388868396601419L;

  EntityRef<PtsDepartment> departmentRef = new EntityRef<PtsDepartment>();
  /**
   * Left null until setDiagnosisText runs, so both methods that use it check for null first.
   */
  EntityRef<PtsDiagnosisText> diagnosisTextRef;

  String title;

  public PtsDiagnosisTemplate(NoahContext context, EntityCollection coll,
      Entity owner) throws NoahException {
    super(context, coll);

    if (owner instanceof PtsDepartment)
      setDepartment(context, (PtsDepartment) owner);
  }

  public PtsDepartment getDepartment(NoahContext context) throws NoahException {
    // Returns null rather than failing when the reference is missing.
    if (departmentRef == null)
      return null;

    return departmentRef.get(context);
  }

  public void setDepartment(NoahContext context, PtsDepartment department)
      throws NoahException {
    departmentRef.set(context, department);
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public PtsDiagnosisText getDiagnosisText(NoahContext context)
      throws NoahException {
    PtsDiagnosisText text = diagnosisTextRef != null ? diagnosisTextRef
        .get(context) : null;
    // Covers both an unset reference and one that resolves to nothing; in either case a fresh,
    // empty text is created and linked, so callers never receive null.
    if (text == null) {
      EntityCollection entityCollection = EntitiesSetup.getPtsBase(context)
          .getEntityCollection(context, "pts.patients.DiagnosisTexts");
      text = new PtsDiagnosisText(context, entityCollection);
      setDiagnosisText(context, text);
    }
    return text;
  }

  public void setDiagnosisText(NoahContext context, PtsDiagnosisText diagnosis)
      throws NoahException {
    if (diagnosisTextRef == null)
      diagnosisTextRef = new EntityRef<PtsDiagnosisText>(context, diagnosis);
    else
      diagnosisTextRef.set(context, diagnosis);
  }

}
