/*
 * Holds one schedulable thing for the schedule manager: a reference to its backing entity, a name
 * used as its key, and a list of busy or free intervals that the manager reads to build its
 * availability map. Intervals can come from separate date and time values, from Joda intervals
 * with a chosen tracking method, or as ready scheduling intervals. The manager assigns the slot
 * index when the resource is added.
 */
package com.elvovia.medical.apps.pacs.server.scheduler;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.ref.EntityRef;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

public class Resource {
	/**
	 * Bit position in the manager's availability map, set by addResource.
	 */
	protected int index;

	EntityRef<Entity> entityRef;		 

	Vector<SchedulingInterval> intervals;

	private String name;
	
	public Resource (NoahContext context, String name, Entity entity) throws NoahException {
		this.name = name;
		entityRef = new EntityRef<Entity>(context,entity);
		intervals = new Vector<SchedulingInterval>();
	}


	/**
	 * Skips the call when either value is null or the duration is zero; the new interval counts as
	 * busy time.
	 */
	public void addInterval(Date dateS, Date timeStartE, int durationMinutes)  {
		if (dateS == null || timeStartE == null || durationMinutes == 0) return;
		GregorianCalendar dateCalendar = new GregorianCalendar();
		dateCalendar.setTime(dateS);
		GregorianCalendar timeStartCalendar = new GregorianCalendar();
		timeStartCalendar.setTime(timeStartE);
		// Year, month and day come from the first date, hour and minute from the second, and
		// seconds are zeroed. Calendar months start at 0 and Joda months at 1, hence the +1. E.g.
		// a start time of 14:35 with 45 minutes gives 14:35 to 15:20.
		DateTime timeStart = new DateTime(dateCalendar.get(Calendar.YEAR),dateCalendar.get(Calendar.MONTH)+1,dateCalendar.get(Calendar.DAY_OF_MONTH),
				timeStartCalendar.get(Calendar.HOUR_OF_DAY),timeStartCalendar.get(Calendar.MINUTE),0,0);		 
		Duration duration = new Duration(durationMinutes*60*1000); 
		SchedulingInterval interval = new SchedulingInterval(timeStart,duration); 
		intervals.add(interval);
	}
	
	public void addInterval(SchedulingInterval interval)  {
		intervals.add(interval); 
	}
	
	public void addIntervals(ArrayList<Interval> intervalList, int trackingMethod) {
		Iterator<Interval> intervalsIterator = intervalList.iterator();
		while (intervalsIterator.hasNext()) {
			Interval i = intervalsIterator.next();
			SchedulingInterval schedulingInterval= new SchedulingInterval(i,trackingMethod);
			intervals.add(schedulingInterval);
		}
	}
	 
	public void addIntervals(Vector<SchedulingInterval> intervalList) {
		intervals.addAll(intervalList);  
	}
	
	/**
	 * Resolves the entity and returns a modality's name or a doctor's full name; any other entity,
	 * or none, gives null.
	 */
	public String getName(NoahContext context) throws NoahException {
		Entity entity =  entityRef.get(context);
		if (entity != null) {
			if (entity instanceof PtsModality) {
			    return ((PtsModality)entity).getName();
			} else 	if (entity instanceof PtsDoctor) {
			    return ((PtsDoctor)entity).getFullName();
			}
		}
		return null;
	}
	
	protected int getIndex() {
		return index;
	}

	protected void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Returns the live vector, so changes made through it are seen by the manager.
	 */
	public Vector<SchedulingInterval> getIntervals() {
		return intervals;
	}
    public Entity getEntity(NoahContext context) throws NoahException  {
    	return entityRef.get(context); 
    }

	/**
	 * This stored name, not the entity's, is the key the manager uses.
	 */
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	} 
}
