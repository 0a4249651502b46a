/*
 * Holds a clinic's name and code, its health organization, and a view of the ClinicDoctorRel link
 * rows that point at it. getDoctors builds that view on first use by querying the
 * "pts.personnel.ClinicDoctorRel" collection for rows whose "clinic" equals this entity, then
 * caches it. hasDoctor scans this view, and onBeforeRemove deletes its rows before the clinic is
 * removed. validate requires both a code and a name.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsClinic extends AbstractEntity {

  static final long serialVersionUID = -4043182661326965905L;
  String name, code;
  EntityRef<PtsHealthOrganization> healthOrganizationRef;
  /**
   * Not serialized, so after deserialization it is null and getDoctors rebuilds it.
   */
  transient EntityCollection doctors;
  
  public PtsClinic(NoahContext ctx, EntityCollection ec) throws NoahException {
    super(ctx, ec);    
    healthOrganizationRef = new EntityRef<PtsHealthOrganization>();
  }
  
  public EntityCollection getDoctors(NoahContext ctx) throws NoahException {
    // The view is built once per instance, and later calls return the same object.
    if (doctors == null) {
      EntityCollection ec = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.personnel.ClinicDoctorRel");
      EntityFindConstraints efc = ec.createConstraints(ctx);
      efc.setExpression(efc.eq(ctx, "clinic", this));    
      doctors = createView(ctx, "pts.personnel.ClinicDoctorRel", ec, efc);  
    }

    return doctors;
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
  
  public void onBeforeRemove(NoahContext ctx) throws NoahException {
    EntityCollection associatedDoctors = getDoctors(ctx);
    // Clears the link rows through the view that is already filtered to this clinic, so no
    // ClinicDoctorRel row is left pointing at a removed clinic.
    associatedDoctors.removeEntities(ctx, associatedDoctors.createConstraints(ctx));    
  }
  
  public void validate(NoahContext ctx) throws NoahException {
    assertNotEmpty(ctx, "code");
    assertNotEmpty(ctx, "name");
  }

  public PtsHealthOrganization getHealthOrganization(NoahContext ctx) throws NoahException {
    return healthOrganizationRef != null ? healthOrganizationRef.get(ctx) : null;
  }
  
  public void setHealthOrganization(NoahContext ctx, PtsHealthOrganization value) throws NoahException {
    healthOrganizationRef.set(ctx, value);
  }
  
  public boolean hasDoctor(NoahContext ctx, PtsDoctor doctor) throws NoahException {
    // The find set is indexed from 1 to getSize inclusive. The match calls doctor.equals, so
    // doctor must not be null.
    EntityFindSet entities = getDoctors(ctx).getEntities(ctx, 10);
    for (int i = 1; i <= entities.getSize(); i++) {
      PtsClinicDoctorRel doctorRel = (PtsClinicDoctorRel) entities.getEntityAt(ctx, i);
      if (doctor.equals(doctorRel.getDoctor(ctx)))
        return true;
    }

    return false;
  }

}
