/*
 * Pairs one clinic with one doctor, each through an EntityRef. These are the rows that
 * PtsClinic.getDoctors selects by their "clinic" field. Created under a PtsClinic master, the row
 * is attached to that clinic at once. validate requires both the clinic and the doctor.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsClinicDoctorRel extends AbstractEntity {
  
  private static final long serialVersionUID = -7659533644273962309L;
  EntityRef<PtsClinic> clinicRef;
  EntityRef<PtsDoctor> doctorRef;
  
  public PtsClinicDoctorRel(NoahContext ctx, EntityCollection ec, Entity master) throws NoahException {
    super(ctx, ec);
    clinicRef = new EntityRef<PtsClinic>();
    doctorRef = new EntityRef<PtsDoctor>();

    // With any other master the clinic stays unset until setClinic is called, and validate then
    // checks for it.
    if (master instanceof PtsClinic) 
      setClinic(ctx, (PtsClinic) master);
  }

  public PtsDoctor getDoctor(NoahContext ctx) throws NoahException {
    // Returns null rather than failing if the reference field is absent.
    return doctorRef != null ? doctorRef.get(ctx) : null;
  }
  
  public void setDoctor(NoahContext ctx, PtsDoctor value) throws NoahException {
    doctorRef.set(ctx, value);
  }
  
  public PtsClinic getClinic(NoahContext ctx) throws NoahException {
    return clinicRef != null ?  clinicRef.get(ctx) : null;
  }
  
  public void setClinic(NoahContext ctx, PtsClinic value) throws NoahException {
    clinicRef.set(ctx, value);
  } 
  
  public void validate(NoahContext ctx) throws NoahException {
    assertNotEmpty(ctx, "clinic");
    assertNotEmpty(ctx, "doctor");
  }

}
