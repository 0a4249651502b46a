/*
 * Links a doctor to a department and, optionally, to a week day, each held through an EntityRef
 * that is resolved with the context. The department and doctor references are created by the
 * constructor. The week-day reference is created only on the first setWeekDay, so its getter
 * checks for null. When the entity is created under a PtsDepartment master, that department is set
 * at once.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.medical.apps.pacs.entities.basic.PtsWeekDay;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

public class PtsAssignedDoctor extends AbstractEntity {

  private static final long serialVersionUID = 9083579093099003991L;
  EntityRef<PtsDepartment> departmentRef;
  EntityRef<PtsWeekDay> weekDayRef;
  EntityRef<PtsDoctor> doctorRef;
  
  public PtsAssignedDoctor(NoahContext ctx, EntityCollection ec, Entity master) throws NoahException {
    super(ctx, ec); 
    departmentRef = new EntityRef<PtsDepartment>();
    doctorRef = new EntityRef<PtsDoctor>();
    
    // A null master, or a master of any other type, leaves the department unset.
    if (master instanceof PtsDepartment) {
      setDepartment(ctx, (PtsDepartment) master);
    }
  }  
  
  public String getFullName(NoahContext ctx) throws NoahException {
    // Requires a doctor to be set; getDoctor's result is used without a null check.
    return getDoctor(ctx).getFullName();
  }
  
  public PtsDoctor getDoctor(NoahContext ctx) throws NoahException {
    return doctorRef.get(ctx);
  }
  
  public void setDoctor(NoahContext ctx, PtsDoctor value) throws NoahException {
    doctorRef.set(ctx, value);
  }
  
  public PtsDepartment getDepartment(NoahContext ctx) throws NoahException {
    return departmentRef.get(ctx);
  }
  
  public void setDepartment(NoahContext ctx, PtsDepartment value) throws NoahException {
    departmentRef.set(ctx, value);
  } 
  
  public PtsWeekDay getWeekDay(NoahContext ctx) throws NoahException {
    return weekDayRef != null ? weekDayRef.get(ctx) : null;
  }
  
  public void setWeekDay(NoahContext ctx, PtsWeekDay value) throws NoahException {
    // The first call builds the reference with the value already in it, and later calls reuse it.
    if (weekDayRef == null)
      weekDayRef = new EntityRef<PtsWeekDay>(ctx, value);
    else
      weekDayRef.set(ctx, value);
  }
  
  public String getWeekDayDescription(NoahContext ctx) throws NoahException {
    PtsWeekDay value = getWeekDay(ctx);
    // Gives "" both before any week day is set and when the reference resolves to null.
    return value != null ? value.getName(ctx) : "";
  }
}
