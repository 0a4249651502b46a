/*
 * Holds a department's code, names and calendar color as plain fields, with its head doctor kept
 * behind an EntityRef. Each getter for related data looks up a named collection through
 * EntitiesSetup.getPtsBase, limits it to rows whose department is this entity, and caches the
 * result in a transient field. The staff relations and exam categories are cached as views and
 * modalities as a find result. onBeforeRemove goes through those same getters to check exam
 * categories and then clear the five staff relation views. validate requires code and name before
 * the entity is accepted.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.medical.apps.pacs.client.ColorTools;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * A department with its code, names, calendar color, head doctor, and lazily built views of the
 * items and staff tied to it.
 */
public class PtsDepartment extends AbstractEntity {

  private static final long serialVersionUID = -3325177529702162130L;
  /**
   * Name and code are the two fields validate insists on, and name is also what toString returns.
   */
  String name, code, reportName, calendarColor;
  /**
   * Holds the head doctor as a reference rather than as a PtsDoctor field, so the doctor is
   * resolved through the context only when asked for.
   */
  EntityRef<PtsDoctor> departmentHeadRef;
  /**
   * Transient caches: null after deserialization, then rebuilt by their getters on first use.
   */
  transient EntityCollection 
    doctors, operators, secretaries, physisists, nurses, 
    examCategories, bodyParts, assignedDoctors, templates, shortcuts;
  /**
   * Unlike the fields above, this holds a find result rather than a view.
   */
  transient EntityFindSet modalities;
  
  /**
   * Only departmentHeadRef is set here; the string fields start null and every cached view stays
   * null until its getter first runs.
   */
  public PtsDepartment(NoahContext ctx, EntityCollection ec) throws NoahException {
    super(ctx, ec); 
    // Created empty so that getDepartmentHead and setDepartmentHead have a reference to work on
    // for an object built by this constructor.
    departmentHeadRef = new EntityRef<PtsDoctor>();
  }  

  public EntityCollection getBodyParts(NoahContext ctx) throws NoahException {
    // Each getter below builds its view once, filtered on department equal to this one, and
    // returns the same view afterwards.
    if (bodyParts == null) {
      // The collection is fetched by name from the base for the given context, and the same name
      // is then given to createView as the view's name.
      EntityCollection ec = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.BodyParts");
      EntityFindConstraints efc = ec.createConstraints(ctx);
      // The filter compares the "department" field with this entity, so rows of other departments
      // never enter the view.
      efc.setExpression(efc.eq(ctx, "department", this)); 
      bodyParts = createView(ctx, "pts.patients.BodyParts", ec, efc);  
    }
    
    return bodyParts;
  }  
  
  public EntityCollection getTypingShortcuts(NoahContext ctx) throws NoahException {
    if (shortcuts == null) {
      EntityCollection ec = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.parameters.TypingShortcuts");
      EntityFindConstraints efc = ec.createConstraints(ctx);
      efc.setExpression(efc.eq(ctx, "department", this)); 
      shortcuts = createView(ctx, "pts.parameters.TypingShortcuts", ec, efc);  
    }
    
    return shortcuts;
  }   
  
  public EntityCollection getTemplates(NoahContext ctx) throws NoahException {
    if (templates == null) {
      EntityCollection ec = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.DiagnosisTemplates");
      EntityFindConstraints efc = ec.createConstraints(ctx);
      efc.setExpression(efc.eq(ctx, "department", this)); 
      templates = createView(ctx, "pts.patients.DiagnosisTemplates", ec, efc);      
    }
    
    return templates;
  }  
  
  public EntityCollection getExamCategories(NoahContext ctx) throws NoahException {
    if (examCategories == null) {
      EntityCollection ec = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.ExamCategories");
      EntityFindConstraints efc = ec.createConstraints(ctx);
      efc.setExpression(efc.eq(ctx, "department", this)); 
      examCategories = createView(ctx, "pts.patients.ExamCategories", ec, efc);      
    }
    
    return examCategories;
  }
  
  public EntityCollection getAssignedDoctors(NoahContext ctx) throws NoahException {
    if (assignedDoctors == null) {
      EntityCollection ec = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.personnel.AssignedDoctors");
      EntityFindConstraints efc = ec.createConstraints(ctx);
      efc.setExpression(efc.eq(ctx, "department", this)); 
      assignedDoctors = createView(ctx, "pts.personnel.AssignedDoctors", ec, efc);        
    }
 
    return assignedDoctors;
  }  
  
  public EntityFindSet getModalities(NoahContext ctx) throws NoahException {
    // Fetched once and kept; later calls return the same find set.
    if (modalities == null) {
      EntityCollection ec = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.equipment.Modalities");
      EntityFindConstraints efc = ec.createConstraints(ctx);
      efc.setExpression(efc.eq(ctx, "department", this)); 
      // Unlike the view getters, this runs the find at once with findEntities, passing 10 as
      // given, and caches the find set it returns.
      modalities = ec.findEntities(ctx, efc, 10);     
    }
    
    return modalities;
  }  
  
  public EntityCollection getDoctors(NoahContext ctx) throws NoahException {
    if (doctors == null) {
      // The staff getters read the relation collections whose names end in Rel, such as
      // DptDoctorRel, not the staff collections themselves.
      EntityCollection ec = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.personnel.DptDoctorRel");
      EntityFindConstraints efc = ec.createConstraints(ctx);
      efc.setExpression(efc.eq(ctx, "department", this)); 
      doctors = createView(ctx, "pts.personnel.DptDoctorRel", ec, efc);  
    }

    return doctors;
  }
  
  public EntityCollection getOperators(NoahContext ctx) throws NoahException {
    if (operators == null) {
      EntityCollection ec = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.personnel.DptOperatorRel");
      EntityFindConstraints efc = ec.createConstraints(ctx);
      efc.setExpression(efc.eq(ctx, "department", this)); 
      operators = createView(ctx, "pts.personnel.DptOperatorRel", ec, efc);     
    }
    
    return operators;
  }
  
  public EntityCollection getSecretaries(NoahContext ctx) throws NoahException {
    if (secretaries == null) {
      EntityCollection ec = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.personnel.DptSecretaryRel");
      EntityFindConstraints efc = ec.createConstraints(ctx);
      efc.setExpression(efc.eq(ctx, "department", this)); 
      secretaries = createView(ctx, "pts.personnel.DptSecretaryRel", ec, efc);     
    }
    
    return secretaries;
  }
  
  public EntityCollection getPhysisists(NoahContext ctx) throws NoahException {
    if (physisists == null) {
      EntityCollection ec = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.personnel.DptPhysisistRel");
      EntityFindConstraints efc = ec.createConstraints(ctx);
      efc.setExpression(efc.eq(ctx, "department", this)); 
      physisists = createView(ctx, "pts.personnel.DptPhysisistRel", ec, efc);     
    }
    
    return physisists;
  }
  
  public EntityCollection getNurses(NoahContext ctx) throws NoahException {
    if (nurses == null) {
      EntityCollection ec = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.personnel.DptNurseRel");
      EntityFindConstraints efc = ec.createConstraints(ctx);
      efc.setExpression(efc.eq(ctx, "department", this)); 
      nurses = createView(ctx, "pts.personnel.DptNurseRel", ec, efc);     
    }
    
    return nurses;
  }  
  
  public String getName() {
    return name;
  }

  public void setName(String value) {
    this.name = value;
  }
  
  public String getCode() {
    return code;
  }

  public void setCode(String value) {
    this.code = value;
  }  
  
  /**
   * Checked before anything is deleted, so a department still holding exam categories is reported
   * before any staff relation is removed.
   */
  public void onBeforeRemove(NoahContext ctx) throws NoahException {
    // Uses the caching getter, so a view built earlier on this object is reused for the size check
    // rather than rebuilt.
    EntityCollection associatedExamCategories = getExamCategories(ctx);
    // Only a non-empty result is passed to handleException, with the code "PTS0003"; an empty view
    // lets the staff removal go ahead directly.
    if (associatedExamCategories.getSize(ctx) > 0)
      ctx.handleException("PTS0003");
    // One variable is reused for each staff relation view: doctors, operators, secretaries,
    // physicists and nurses. Body parts, templates, typing shortcuts and assigned doctors are not
    // removed here.
    EntityCollection associatedStaff = getDoctors(ctx);
    // A fresh constraint object with no expression of its own is passed, so the removal is bounded
    // by the view's department filter.
    associatedStaff.removeEntities(ctx, associatedStaff.createConstraints(ctx));
    associatedStaff = getOperators(ctx);
    associatedStaff.removeEntities(ctx, associatedStaff.createConstraints(ctx));
    associatedStaff = getSecretaries(ctx);
    associatedStaff.removeEntities(ctx, associatedStaff.createConstraints(ctx));
    associatedStaff = getPhysisists(ctx);
    associatedStaff.removeEntities(ctx, associatedStaff.createConstraints(ctx));
    associatedStaff = getNurses(ctx);
    // Nurses are cleared last, after doctors, operators, secretaries and physicists, each through
    // its own cached view.
    associatedStaff.removeEntities(ctx, associatedStaff.createConstraints(ctx));
  }
  
  /**
   * Checks only code and name by field name; report name, calendar color and the head doctor may
   * all be left empty.
   */
  public void validate(NoahContext ctx) throws NoahException {
    assertNotEmpty(ctx, "code");
    assertNotEmpty(ctx, "name");
  }
  
  public String getReportName() {
    return reportName;
  }

  public void setReportName(String value) {
    this.reportName = value;
  }  
  
  /**
   * Null when no name is set.
   */
  public String toString() {
    return name;
  }
  
  public PtsDoctor getDepartmentHead(NoahContext ctx) throws NoahException {
    // The reference is resolved with the given context on every call; no doctor object is cached
    // in this class.
    return departmentHeadRef.get(ctx);
  }
  
  public void setDepartmentHead(NoahContext ctx, PtsDoctor value) throws NoahException {
    // The value is stored through the reference, which keeps the doctor linked by reference rather
    // than held directly.
    departmentHeadRef.set(ctx, value);
  } 
  
  /**
   * For example, a department with no stored color gets
   * ColorTools.getDefaultDepartmentColor(getUID()), which depends only on the UID, so it stays the
   * same across calls.
   */
  public String getCalendarColor() {
    // With no stored color a default derived from the UID is returned but not stored, so
    // setCalendarColor(null) brings the default back.
    if (calendarColor == null)
      return ColorTools.getDefaultDepartmentColor(getUID());
    else
      return calendarColor;
  }
  
  /**
   * The value is stored as given, with no check on its format here.
   */
  public void setCalendarColor(String value) {
    this.calendarColor = value;
  }  
}
