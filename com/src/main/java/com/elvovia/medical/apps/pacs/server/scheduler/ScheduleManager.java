/*
 * Finds the times when a set of resources are all free within a fixed range, on a grid of 5-minute
 * slots. The constructor floors both range ends to the grid and makes one byte per slot. Each
 * added resource gets one of 8 bit positions, and updateAvailabilityMap sets its bit in every slot
 * where it is busy. A slot whose byte is zero is free for all, and calculateAvailability joins
 * runs of such slots into intervals. Adding or removing a resource clears the cached result, which
 * getCommonAvailability rebuilds on demand.
 */
package com.elvovia.medical.apps.pacs.server.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.joda.time.Minutes;

public class ScheduleManager {
	
	private static final int TIME_THRESHOLD = 5;
	/**
	 * One bit per resource in each byte of the map.
	 */
	private static final int MAX_RESOURCES_TRACKED = 8;
	
	Interval intervalTracked;
	long intervalStartMillis;
    long intervalEndMillis;
	DateTime currentAvailabilityIndex;
	
	/**
	 * Entry i holds the name of the resource using bit i, or null when that bit is unclaimed.
	 */
	String[] indexedResources = new String[MAX_RESOURCES_TRACKED];
	HashMap<String,Resource> resources = new HashMap<String,Resource>();
    byte[] availabilityMap;
    ArrayList<Interval> availabilityCache; 
    
	// Constructor 
	public ScheduleManager(Interval intervalToTrack) {
		super();

		// Both ends are floored, e.g. 09:03 to 10:07 becomes 09:00 to 10:05, so the map has 65/5 =
		// 13 slots; integer division drops a partial last step.
		DateTime start = DateTimeTools.getPreviousTimeThreshold(intervalToTrack.getStart(),TIME_THRESHOLD);
		DateTime end = DateTimeTools.getPreviousTimeThreshold(intervalToTrack.getEnd(),TIME_THRESHOLD);
		intervalTracked = new Interval(start,end);
		currentAvailabilityIndex = new DateTime();

		intervalStartMillis = intervalTracked.getStartMillis();
	    intervalEndMillis = intervalTracked.getEndMillis();
		
		availabilityMap = new byte[(Minutes.minutesBetween(intervalTracked.getStart(), intervalTracked.getEnd()).getMinutes()/TIME_THRESHOLD)];
	}
	
	public void setAvailabilityIndex(DateTime availabilityIndex) {
		this.currentAvailabilityIndex = availabilityIndex;
	} 
	
	public void resetAvailabilityIndex() {
		this.currentAvailabilityIndex = new DateTime();
	}
	
    /**
     * Claims the first null entry, so an index freed by removeResource is reused; with all 8 taken
     * it throws.
     */
    private int getResourceIndex(Resource resource) throws CannotHandleMoreResourcesException {
    	for (int i = 0; i < MAX_RESOURCES_TRACKED; i++)  {
    	  if (indexedResources[i] == null) {
    		  indexedResources[i] = resource.getName();
    		  return i;
    	  }
    	}
    	throw new CannotHandleMoreResourcesException("Reached the maximum number of tracked Resources: "+MAX_RESOURCES_TRACKED);
     }
	
	public void addResource(Resource resource) throws CannotHandleMoreResourcesException {
		if (resource == null) return;
		int index = getResourceIndex(resource);
		resource.setIndex(index);
		// The name is the map key; a resource whose name is already present takes a new bit and
		// replaces the earlier map entry.
		resources.put(resource.getName(), resource); 
		updateAvailabilityMap(resource);
		availabilityCache = null;
	}
	
	public void removeResource(String resourceName) {
		Resource r =  resources.get(resourceName);
		if (r != null) {
		   int index = r.getIndex();
		   // Mask with every bit set except this resource's, ANDed into each slot to wipe its busy
		   // marks.
		   int compositeStrip = ~(1<<index); 
		   indexedResources[index] = null;
		   for (int i = 0; i < availabilityMap.length; i++) {
		     availabilityMap[i] = (byte)(availabilityMap[i] & compositeStrip);
		   }
		   resources.remove(resourceName); 
		   availabilityCache = null;
		}
	}
	
	private void updateAvailabilityMap(Resource resource) {
		// Slots are only compared with zero, so the negative byte that bit 7 produces has no
		// effect.
		int resourceStrip = (1<<resource.getIndex()) ;
		int nrBusyIntervals = 0;
		int nrFreeIntervals = 0;
		Iterator<SchedulingInterval> iterator = resource.getIntervals().iterator();
		while (iterator.hasNext()) {
			switch(iterator.next().getTrackingMethod()) {
			             case SchedulingInterval.BUSY_TIME:
			            	 nrBusyIntervals++; 
			            	 break;
			             case SchedulingInterval.FREE_TIME:
			            	 nrFreeIntervals++;
			            	 break;
			}
		}
		if (nrBusyIntervals == 0 && nrFreeIntervals == 0) return;
		// With only busy intervals the resource starts free everywhere; with any free interval it
		// starts busy everywhere, so only its listed free time, minus later busy time, stays open.
		if ((nrBusyIntervals > 0 && nrFreeIntervals > 0) || nrBusyIntervals == 0)   {
			for (int i = 0 ; i< availabilityMap.length; i++) {
				availabilityMap[i] = (byte)(availabilityMap[i] | resourceStrip);
			}
		}
		
		// FIRST CLEAR THE FREE SIGNS 
		for (SchedulingInterval interval :resource.getIntervals()) {
			if (interval.getTrackingMethod() == SchedulingInterval.FREE_TIME)   {
				int startIndex = getAvailabilityIndex(interval.getStart());
				// Stepping back 1 ms keeps an end on a slot boundary out of the next slot, e.g.
				// 09:00 to 09:10 covers slots 0 and 1 only.
				int endIndex  = getAvailabilityIndex(interval.getEnd().minusMillis(1));
				for (int i = startIndex; i <= endIndex; i++) {
					availabilityMap[i] = (byte)(availabilityMap[i] & (~resourceStrip));
				}
			}
		}
		
		// SECOND LAY DOWN THE BUSY SIGNS
		for (SchedulingInterval interval :resource.getIntervals()) {
			if (interval.getTrackingMethod() == SchedulingInterval.BUSY_TIME && interval.overlaps(intervalTracked))   {
				int startIndex = getAvailabilityIndex(interval.getStart());
				int endIndex  = getAvailabilityIndex(interval.getEnd().minusMillis(1));
				for (int i = startIndex; i <= endIndex; i++) {
					availabilityMap[i] = (byte)(availabilityMap[i] | resourceStrip);
				}
			}
		}	
	}
	
	/**
	 * Times at or before the start clamp to slot 0, and times at or after the end clamp to the
	 * last slot, so busy intervals that miss the tracked range are skipped before this. Example:
	 * start 09:00 and time 09:17 give 17/5 = 3.
	 */
	private int getAvailabilityIndex(DateTime time) {
		if (time.isBefore(intervalTracked.getStart()) || time.isEqual(intervalTracked.getStart())) return 0;
		if (time.isAfter(intervalTracked.getEnd())|| time.isEqual(intervalTracked.getEnd())) return availabilityMap.length-1;
		return (int)((time.getMillis() - intervalTracked.getStart().getMillis())/(TIME_THRESHOLD * 60*1000));
	}
	
	/**
	 * Scans for runs of zero slots: a run opens at the first zero after a busy slot and closes at
	 * the next busy slot. E.g. map 0,0,1,1,0 gives 0 to 10 and 20 to 25 minutes past the start.
	 */
	private void calculateAvailability() {
		int availableStartIndex = 0;
		int availableEndIndex = -1;
		boolean inAvailableState = true;
		ArrayList<Interval> interval = new ArrayList<Interval>();
		for (int i = 0; i < availabilityMap.length; i++) {
			    if (availabilityMap[i] == 0) {
			    	if (inAvailableState == false) {
			    		inAvailableState = true;
			    		availableStartIndex = i;
			    		availableEndIndex = -1;
			    	}
			    } else {
			    	if (inAvailableState == true) {
			    		  availableEndIndex = i; 
			    		  inAvailableState = false;
			    	}
			    }
			    if (availableEndIndex != -1) {
			    	// Equal indexes occur only when slot 0 is busy, which opens no run.
			    	if (availableStartIndex != availableEndIndex) {
			      	   interval.add(new Interval(intervalTracked.getStart().plusMinutes(availableStartIndex*TIME_THRESHOLD),
			    			   intervalTracked.getStart().plusMinutes((availableEndIndex)*TIME_THRESHOLD)));
			    	}
			    	availableEndIndex = -1;
			    }
		}
		// A run still open at the end reaches the end of the last slot.
		if (inAvailableState == true) {
			  interval.add(new Interval(intervalTracked.getStart().plusMinutes(availableStartIndex*TIME_THRESHOLD),
	    			   intervalTracked.getStart().plusMinutes((availabilityMap.length)*TIME_THRESHOLD)));
		}
		availabilityCache = interval;
	}
	
	public ArrayList<Interval> getCommonAvailability() {
		// Returns the cached list itself, not a copy.
		if (availabilityCache == null) calculateAvailability();
		return   availabilityCache;
	}
	
	public ArrayList<Interval> getCommonAvailability(Duration requestedTime) {
		if (availabilityCache == null) calculateAvailability();
		ArrayList<Interval> result = new ArrayList<Interval>();
		Iterator<Interval> iterator = availabilityCache.iterator();
		while(iterator.hasNext()) {
			Interval i = iterator.next();
			// Keeps runs at least as long as the request, e.g. a 30-minute request keeps a
			// 30-minute gap and drops a 25-minute one.
			if (i.toDuration().isEqual(requestedTime) || i.toDuration().isLongerThan(requestedTime)) {
				result.add(i);
			}
		}
		return   result;
	}

}
