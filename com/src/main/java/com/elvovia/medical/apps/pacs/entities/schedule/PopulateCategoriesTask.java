/*
 * Builds, on the server, an ordered map of calendar categories for the current user: three root
 * entries (departments, modalities and doctors), each followed by the child entries created under
 * it. execute runs populateCategories and returns the shared categories map, which fills only
 * through the createCategory calls. A system administrator's departments come from a query over
 * every department; any other user gets the departments of the person linked to their profile.
 * Those departments then limit which modalities and doctors are queried. Children are keyed under
 * their root's ID, so name lookups can skip duplicates.
 */
package com.elvovia.medical.apps.pacs.entities.schedule;

import com.elvovia.medical.apps.pacs.client.ColorTools;
import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.services.security.UserProfile;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedHashMap;

class PopulateCategoriesTask implements ApplicationServerTask
  {
  /**
   * Serializable record of one category: its parent's ID (null for a root), its own ID, display
   * label, type string and colour.
   */
  static class CategorySpec implements Serializable
    {
    private static final long serialVersionUID = -2593122387707712724L;
    String parentID, ID, label, type;
    Color color;
    
    public CategorySpec(String prntID,String id,String lbl,String typ,Color clr)
      {
      super();
      parentID = prntID;
      ID = id;
      label = lbl;
      type = typ;
      color = clr;
      }
    }
  
  private static final long serialVersionUID = -2498683466596222909L;
  
  /**
   * Insertion-ordered map from "parentID.fullLabel" to spec, returned by execute. Because it is a
   * LinkedHashMap, each root stays ahead of the children created after it. A repeated key
   * overwrites the earlier spec but keeps that entry's original position.
   */
  LinkedHashMap<String, CategorySpec> categories = new LinkedHashMap<String, CategorySpec>(100);
  
  public PopulateCategoriesTask()
    {
    }

  @Override
  public Object execute(NoahContext context) throws NoahException
    {
    populateCategories(context);
    return categories;
    }

  @Override
  public int getExecutionTimeoutSecs()
    {
    return 0;
    }

  /**
   * Root-style overload: the ID is typeIDStr, the label is looked up in StringDictionary under
   * "Label.pts.schedule." plus that ID, typeMsgID becomes the type, and no colour is set. For
   * "Doctors" the key looked up is "Label.pts.schedule.Doctors".
   */
  protected CategorySpec createCategory(String parents,String typeIDStr,String typeMsgID)
    {
    return createCategory(parents, typeIDStr, 
        StringDictionary.getInstance().getString("Label.pts.schedule."+typeIDStr),
        typeMsgID, null);
    }
  
  protected CategorySpec createCategory(String parents,String ID,String label,String typeStr,Color color)
    {
    // Stored labels are cut to at most 24 characters, and a null label becomes "?". The map key
    // below still uses the untruncated label, so findCategoryByName must be given the full name.
    CategorySpec cs = new CategorySpec(parents, ID, label!=null?label.substring(0, Math.min(label.length(),24)):"?", typeStr,color);
    categories.put(parents+"."+label,cs);
    return cs;
    }
  
  /**
   * Uses the same "parent.label" key that createCategory builds, so passing a root's ID as parent
   * finds the children created under that root.
   */
  protected CategorySpec findCategoryByName(String parent, String label)
    {
    return categories.get(parent+"."+label);
    }
  
  protected void populateCategories(NoahContext context) throws NoahException
    {
    EntityBase ptsBase = EntitiesSetup.getPtsBase(context);
    UserProfile user = context.getUser();
    PtsDepartment[] departments = null;
    
    // Administrators see every department, other users only their own. If the user has no linked
    // person, departments stays null and the modality and doctor queries below run without a
    // department filter.
    if (user.hasRole(context, "SystemAdministrator"))
      {
      EntityCollection departmentsCollection = ptsBase.getEntityCollection(context, "pts.personnel.Departments");
      EntityFindSet ss = departmentsCollection.findEntities(context, departmentsCollection.createConstraints(context), 10);
      departments = new PtsDepartment[ss.getSize()];
      // Find sets are read with 1-based indices, hence the shift to i-1 when filling the array.
      for (int i = 1; i <= ss.getSize(); i++)
        departments[i-1] = (PtsDepartment)ss.getEntityAt(context, i);
      }
    else
      {
      PtsPerson person = (PtsPerson)user.getPerson(context);
      if (person != null)
        departments = person.getDepartments(context);
      }
    
    // create departments category
    
    {
    CategorySpec root = createCategory(null, "Departments", null);
    if (departments != null)
      for (PtsDepartment dpt : departments)
        {
        String ID = CategoriesManager.getCategoryID(PtsDepartment.class,dpt.getUID());
        // Departments sharing a name are added once; the first one met wins.
        if (findCategoryByName(root.ID, dpt.getName()) == null)
          createCategory(root.ID, ID, dpt.getName(), "Department",
              ColorTools.getDepartmentColor(dpt.getCalendarColor(),dpt.getUID()));
        }
    }

    
    // create modalities catagory
    
    {
    CategorySpec root = createCategory(null, "Modalities", null);
    EntityCollection modalitiesColl = ptsBase.getEntityCollection(context, "pts.equipment.Modalities");
    EntityFindConstraints constraints = modalitiesColl.createConstraints(context);
    // Modalities are limited to the user's departments only when departments were found; the
    // active condition is added in every case.
    if (departments != null)
      constraints.setExpression(constraints.in(context, "department", departments));
    constraints.andExpression(constraints.eq(context,"active", true));
    ValuesFindSet vs = modalitiesColl.findValues(context, 
         new String[]{"name", "type.code", "calendarColor"}, constraints, 10);
    for (int i = 1; i<= vs.getSize(); i++)
      {
      Object [] v = vs.getValuesAt(context, i).getValues();
      if (v[2] == null) continue;
      String ID = CategoriesManager.getCategoryID(PtsModality.class,(Long)v[0]);
      createCategory(root.ID, ID, (String)v[1], (String)v[2],
          ColorTools.getModalityColor((String)v[3],(Long)v[0]));
      }
    }
    
    // create doctors category
    
    {
    CategorySpec root = createCategory(null, "Doctors", null);
    // Doctors are read through the department-doctor relation, so a doctor in several departments
    // comes back several times; the name check below keeps only the first.
    EntityCollection doctorsColl = ptsBase.getEntityCollection(context, "pts.personnel.DptDoctorRel");
    EntityFindConstraints constraints = doctorsColl.createConstraints(context);
    if (departments != null)
      constraints.setExpression(constraints.in(context, "department", departments));
    ValuesFindSet vs = doctorsColl.findValues(context, 
        new String[]{"doctor.UID", "doctor.fullName"}, constraints, 10);
    for (int i = 1; i<= vs.getSize(); i++)
      {
      Object [] v = vs.getValuesAt(context, i).getValues();
      if (v[1] == null || v[2] == null) continue;
      String ID = CategoriesManager.getCategoryID(PtsDoctor.class,(Long)v[1]);
      if (findCategoryByName(root.ID, (String)v[2]) == null)
        createCategory(root.ID, ID, (String)v[2], "Doctor", null);
      }    
    }
    
    }

  }
