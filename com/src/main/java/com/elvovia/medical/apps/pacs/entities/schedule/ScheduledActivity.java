/*
 * Defines an entity with a start and an end date, each read and written through a context, where
 * any call may raise NoahException.
 */
package com.elvovia.medical.apps.pacs.entities.schedule;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;

import java.util.Date;

public interface ScheduledActivity extends Entity
  {
  Date getEndDate(NoahContext context) throws NoahException;
  void setEndDate(NoahContext context,Date date) throws NoahException;
  
  Date getStartDate(NoahContext context) throws NoahException;
  void setStartDate(NoahContext context,Date date) throws NoahException;
  }
