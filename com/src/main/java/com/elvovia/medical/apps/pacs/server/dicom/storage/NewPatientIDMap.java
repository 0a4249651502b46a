/*
 * Keeps one lazily created, process-wide map from old patient IDs to new ones, every access
 * synchronized. A null old ID is never stored and always looks up as null; reusing an old ID
 * replaces its mapping.
 */
package com.elvovia.medical.apps.pacs.server.dicom.storage;

import java.util.HashMap;

public class NewPatientIDMap
{
  static NewPatientIDMap instance;

  public static synchronized NewPatientIDMap getInstance()
  {
    if (instance == null)
    {
      instance = new NewPatientIDMap();
    }

    return instance;
  }

  HashMap<String, String> patientIDs = new HashMap<String, String>();

  protected NewPatientIDMap()
  {
  }

  public synchronized void setNewPatientID(String oldID, String newID)
  {
    if (oldID != null)
    {
      patientIDs.put(oldID, newID);
    }
  }

  public synchronized String getNewPatientID(String oldID)
  {
    if (oldID == null)
    {
      return null;
    }

    return patientIDs.get(oldID);
  }
}
