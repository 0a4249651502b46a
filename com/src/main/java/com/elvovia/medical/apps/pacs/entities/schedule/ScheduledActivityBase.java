/*
 * Fronts a schedule view's category and activity data. It creates a CategoriesManager and an
 * ActivitiesManager for the same view and forwards refresh, save, change-tracking and lookup calls
 * to them. Every forwarding method is synchronized on this object, so these calls run one at a
 * time. As an InfoSource it has no parent, a UID of 0 and a fixed name.
 */
package com.elvovia.medical.apps.pacs.entities.schedule;

import com.elvovia.medical.apps.pacs.client.schedule.view.JScheduleView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.InfoSource;
import com.solterio.calendar.activity.Activity;
import com.solterio.util.dates.ImmutableDateRange;

public class ScheduledActivityBase implements InfoSource
  {
  JScheduleView view;
  ActivitiesManager activities;
  CategoriesManager categories;
  
  public ScheduledActivityBase(JScheduleView view) throws NoahException
    {
    super();
    this.view = view;
    categories = new CategoriesManager(view);
    activities = new ActivitiesManager(view);
    }
  
  /**
   * Clears the loaded activities, reloads categories, then loads the activities for the range.
   * Holding the lock for all three steps keeps other synchronized calls from seeing a partly
   * rebuilt state.
   */
  public synchronized void refresh(ImmutableDateRange range)
    {
    activities.clearActivities();
    categories.refresh();
    activities.refresh(range);
    }
  
  public synchronized void activitySaved(ScheduledActivity activity)
    {
    activities.activitySaved(activity);
    }
  
  public synchronized void saveChanges(NoahContext context) throws NoahException
    {
    activities.saveChanges(context);
    }
  
  public synchronized boolean isModified()
    {
    return activities.isModified();
    }

  @SuppressWarnings("rawtypes")
  public synchronized String updateActivityDescription(NoahContext context,
      com.solterio.calendar.activity.Activity activity) throws NoahException
    {
    return activities.updateActivityDescription(context, activity);
    }
  
  @SuppressWarnings("rawtypes")
  public synchronized ScheduledActivity getScheduledActivity(NoahContext context, Activity activity) throws NoahException
    {
    // The lookup uses only the calendar activity's ID.
    return activities.getScheduledActivity(context, activity.getID());
    }

  @Override
  public InfoSource getParentInfoSource(NoahContext context)
      throws NoahException
    {
    return null;
    }

  @Override
  public long getUID()
    {
    return 0;
    }

  @Override
  public String getInfoSourceName()
    {
    return "ScheduledActivityBase";
    }

  }
