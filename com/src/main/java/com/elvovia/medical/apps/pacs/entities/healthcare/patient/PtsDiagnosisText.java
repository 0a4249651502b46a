/*
 * Holds the text of a diagnosis with its examination, the template it came from, the secretary who
 * last saved it and its date. Before each insert or update, the secretary is reset from the
 * current user and textIDX is rebuilt from the text through the collection's text search spec.
 * textIDX also serves as the audit summary.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsSecretary;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.Person;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.TextSearchSpec;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.services.security.AuditableEntity;

import java.util.Date;

public class PtsDiagnosisText extends AbstractEntity implements AuditableEntity {

  static final long serialVersionUID = 5667763699977348367L;

  EntityRef<PtsExamination> examinationRef = new EntityRef<PtsExamination>();

  EntityRef<PtsDiagnosisTemplate> templateRef = new EntityRef<PtsDiagnosisTemplate>();

  EntityRef<PtsSecretary> secretaryRef = new EntityRef<PtsSecretary>();

  Date date;
  String text;
  String textIDX;

  public PtsDiagnosisText(NoahContext context, EntityCollection coll)
      throws NoahException {
    // Builds a text with no examination; the date is still set to the time of creation.
    this(context, coll, null);
  }

  public PtsDiagnosisText(NoahContext context, EntityCollection coll,
      Entity owner) throws NoahException {
    super(context, coll);
    date = new Date();
    // A non-null owner is cast to PtsExamination, so the text must be created under an examination
    // or with no owner.
    if (owner != null)
      setExamination(context, (PtsExamination) owner);
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public PtsExamination getExamination(NoahContext context)
      throws NoahException {
    return examinationRef.get(context);
  }

  public void setExamination(NoahContext context, PtsExamination examination)
      throws NoahException {
    examinationRef.set(context, examination);
  }

  public PtsDiagnosisTemplate getDiagnosisTemplate(NoahContext context)
      throws NoahException {
    return templateRef.get(context);
  }

  public void setDiagnosisTemplate(NoahContext context,
      PtsDiagnosisTemplate template) throws NoahException {
    templateRef.set(context, template);
  }

  public PtsSecretary getSecretary(NoahContext context) throws NoahException {
    // Recreates the reference when it is null, so the getter and the setter always work on a
    // reference.
    if (secretaryRef == null)
      secretaryRef = new EntityRef<PtsSecretary>();

    return secretaryRef.get(context);
  }

  public void setSecretary(NoahContext context, PtsSecretary secretary)
      throws NoahException {
    if (secretaryRef == null)
      secretaryRef = new EntityRef<PtsSecretary>();

    secretaryRef.set(context, secretary);
  }

  public String getText() throws NoahException {
    // A missing text is replaced by an empty string and kept, so later reads also return it.
    if (text == null)
      text = new String();
    return text;
  }

  /**
   * txt must not be null. replaceAll treats the first pattern as a regex, so each dot matches any
   * character. The literal "&#160;" is removed exactly.
   */
  public void setText(String txt) throws NoahException {
    this.text = txt.replaceAll("java.lang.object", "")
        .replace("&#160;", "");
  }

  protected void updateSecretary(NoahContext context) throws NoahException {
    // The secretary is the current user if that user is a secretary, otherwise none.
    Person user = context.getUser().getPerson(context);
    if (user instanceof PtsSecretary)
      setSecretary(context, (PtsSecretary) user);
    else
      setSecretary(context, null);
  }

  /**
   * If the collection has no text search spec for the text property, textIDX keeps its previous
   * value. Otherwise it becomes the spec's keyword string for the current text, trimmed when
   * present.
   */
  protected void updateTextIDX(NoahContext context) throws NoahException {

    TextSearchSpec spec = getCollection().getTextSearchSpec(context, "text");
    if (spec != null) {
      textIDX = spec.toKeywordString(text);
      if (textIDX != null)
        textIDX = textIDX.trim();
    }
  }

  @Override
  public void onBeforeInsert(NoahContext context) throws NoahException {
    // Each save records who saved it, so a save by a user whose person is not a secretary clears
    // the secretary field.
    updateSecretary(context);
    updateTextIDX(context);
  }

  @Override
  public void onBeforeUpdate(NoahContext context) throws NoahException {
    updateSecretary(context);
    updateTextIDX(context);
  }

  public String getTextIDX() {
    return textIDX;
  }

  @Override
  public String getAuditSummary(NoahContext context) throws NoahException {
    // The audit summary is the keyword index, so it has no value until a save with a text search
    // spec computes it.
    return textIDX;
  }
  

}
