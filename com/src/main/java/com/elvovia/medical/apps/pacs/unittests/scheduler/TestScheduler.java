/*
 * Tests for the scheduler. Each test builds a ScheduleManager over a one-hour window, adds
 * resources with busy or free intervals, and checks the list of time spans that
 * getCommonAvailability reports as free for every resource at once. setup runs before each test
 * and rebuilds the shared static resources, so one test's additions cannot leak into another. The
 * DateTimeTools tests pin down how times snap to five-minute marks.
 */
package com.elvovia.medical.apps.pacs.unittests.scheduler;

import com.elvovia.medical.apps.pacs.server.scheduler.CannotHandleMoreResourcesException;
import com.elvovia.medical.apps.pacs.server.scheduler.DateTimeTools;
import com.elvovia.medical.apps.pacs.server.scheduler.Resource;
import com.elvovia.medical.apps.pacs.server.scheduler.ScheduleManager;
import com.elvovia.medical.apps.pacs.server.scheduler.SchedulingInterval;
import com.elvovia.noah.common.NoahException;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TestScheduler
{
	
	// 12:00 - 12:30
	public static final Interval i1200_1230 = new Interval( 
			new DateTime(2007, 9, 15, 12, 0, 0, 0),
			new DateTime(2007, 9, 15, 12, 30, 0, 0));

	// 12:00 - 13:00
	public static final Interval i1200_1300 = new Interval( 
			new DateTime(2007, 9, 15, 12, 0, 0, 0),
			new DateTime(2007, 9, 15, 13, 0, 0, 0));

	// 12:06 - 12:19
	public static final Interval i1206_1219 = new Interval( 
			new DateTime(2007, 9, 15, 12, 6, 0, 0),
			new DateTime(2007, 9, 15, 12, 19, 0, 0));

	// 12:25 - 12:40
	public static final Interval i1225_1240 = new Interval( 
			new DateTime(2007, 9, 15, 12, 25, 0, 0),
			new DateTime(2007, 9, 15, 12, 40, 0, 0));

	// 12:30 - 12:35
	public static final Interval i1230_1235 = new Interval( 
			new DateTime(2007, 9, 15, 12, 30, 0, 0),
			new DateTime(2007, 9, 15, 12, 35, 0, 0));
	
	// 12:30 - 12:40
	public static final Interval i1230_1240 = new Interval( 
			new DateTime(2007, 9, 15, 12, 30, 0, 0),
			new DateTime(2007, 9, 15, 12, 40, 0, 0));

	// 12:30 - 13:00
	public static final Interval i1230_1300 = new Interval( 
			new DateTime(2007, 9, 15, 12, 30, 0, 0),
			new DateTime(2007, 9, 15, 13, 0, 0, 0));
	
	// 12:35 - 12:40
	public static final Interval i1235_1240 = new Interval( 
			new DateTime(2007, 9, 15, 12, 35, 0, 0),
			new DateTime(2007, 9, 15, 12, 40, 0, 0));
	
	// 12:40 - 12:55
	public static final Interval i1240_1255 = new Interval( 
			new DateTime(2007, 9, 15, 12, 40, 0, 0),
			new DateTime(2007, 9, 15, 12, 55, 0, 0));
	
	
	// 12:56 - 13:15
	public static final Interval i1256_1315 = new Interval( 
			new DateTime(2007, 9, 15, 12, 56, 0, 0),
			new DateTime(2007, 9, 15, 13, 15, 0, 0));
	

	/**
	 * Reassigned at the start of each scheduler test, so its value from an earlier test is never
	 * reused.
	 */
	public static ScheduleManager scheduler;
	
	public static Resource res1;
	public static Resource res2;
	public static Resource res3;
	public static Resource res4;
	
	
	@Before
	public void setup() throws NoahException
	{
		// res1 is busy 12:00-12:30, so inside the 12:00-13:00 window it leaves only 12:30-13:00
		// open.
		res1 = new Resource(null, "Resource 1", null);
		res1.addInterval(new SchedulingInterval(i1200_1230));

		// res2 is busy for the whole 12:00-13:00 window, so any manager holding it reports
		// nothing.
		res2 = new Resource(null, "Resource 2", null);
		res2.addInterval(new SchedulingInterval(i1200_1300));

		// res3 has three busy spans. The last one, 12:56-13:15, runs past the window's end.
		res3 = new Resource(null, "Resource 3", null);
		res3.addInterval(new SchedulingInterval(i1206_1219));
		res3.addInterval(new SchedulingInterval(i1235_1240));
		res3.addInterval(new SchedulingInterval(i1256_1315));	
		
		// res4 lists only a span marked FREE_TIME. checkBusyAndFreeTracking expects that span to
		// limit the common availability, rather than to block it.
		res4 = new Resource(null, "Resource 4", null);
		res4.addInterval(new SchedulingInterval(i1225_1240, SchedulingInterval.FREE_TIME));		
	}
	
	/**
	 * A time already on a five-minute mark comes back unchanged. Other times are cut down to the
	 * mark before: 12:04:59.230 becomes 12:00 and 12:05:50 becomes 12:05.
	 */
	@Test
	public void checkDateTimeToolsPreviousTimeThreshold()
	{
		DateTime dt = new DateTime(2007, 9, 15, 12, 0, 0, 0);
		assertEquals(new DateTime(2007, 9, 15, 12, 0, 0, 0), DateTimeTools.getPreviousTimeThreshold(dt, 5));
		
		dt = new DateTime(2007, 9, 15, 12, 4, 59, 230);
		assertEquals(new DateTime(2007, 9, 15, 12, 0, 0, 0), DateTimeTools.getPreviousTimeThreshold(dt, 5));
		
		dt = new DateTime(2007, 9, 15, 12, 5, 50, 0);
		assertEquals(new DateTime(2007, 9, 15, 12, 5, 0, 0), DateTimeTools.getPreviousTimeThreshold(dt, 5));
	}
	
	/**
	 * An exact mark comes back unchanged. Any later time moves up to the next mark: 12:04:00.123
	 * becomes 12:05 and 12:05:06 becomes 12:10.
	 */
	@Test
	public void checkDateTimeToolsNextTimeThreshold()
	{
		DateTime dt = new DateTime(2007, 9, 15, 12, 0, 0, 0);
		assertEquals(new DateTime(2007, 9, 15, 12, 0, 0, 0), DateTimeTools.getNextTimeThreshold(dt, 5));
		
		dt = new DateTime(2007, 9, 15, 12, 4, 0, 123);
		assertEquals(new DateTime(2007, 9, 15, 12, 5, 0, 0), DateTimeTools.getNextTimeThreshold(dt, 5));
		
		dt = new DateTime(2007, 9, 15, 12, 5, 6, 0);
		assertEquals(new DateTime(2007, 9, 15, 12, 10, 0, 0), DateTimeTools.getNextTimeThreshold(dt, 5));	
	}

	@Test
	public void checkNoResources() throws CannotHandleMoreResourcesException
	{
		// With no resources, nothing is busy, so the whole window comes back as a single span.
		scheduler = new ScheduleManager(i1200_1300);
		
		ArrayList<Interval> availability = 	scheduler.getCommonAvailability();
		assertEquals(Integer.valueOf(1), Integer.valueOf(availability.size()));
		assertEquals(i1200_1300, availability.get(0));	
	}

	@Test
	public void checkSingleResource() throws CannotHandleMoreResourcesException
	{
		scheduler = new ScheduleManager(i1200_1300);
		
		scheduler.addResource(res1);	
		ArrayList<Interval> availability = 	scheduler.getCommonAvailability();
		assertEquals(Integer.valueOf(1), Integer.valueOf(availability.size()));
		assertEquals(i1230_1300, availability.get(0));		
	}

	@Test
	public void checkNoAvailability() throws CannotHandleMoreResourcesException
	{
		// res2's busy span covers the window from end to end, so an empty list is expected rather
		// than a zero-length span.
		scheduler = new ScheduleManager(i1200_1300);
		
		scheduler.addResource(res2);
		ArrayList<Interval> availability = 	scheduler.getCommonAvailability();
		assertEquals(Integer.valueOf(0), Integer.valueOf(availability.size()));
	}

	@Test
	public void checkAvailability() throws CannotHandleMoreResourcesException
	{
		// res1 frees 12:30-13:00. Inside that, res3 is busy 12:35-12:40 and from 12:56, which
		// leaves 12:30-12:35 and then 12:40 up to the 12:55 end the test expects, a minute before
		// res3's 12:56 start.
		scheduler = new ScheduleManager(i1200_1300);
		
		scheduler.addResource(res1);	
		scheduler.addResource(res3);
		ArrayList<Interval> availability = 	scheduler.getCommonAvailability();
		assertEquals(Integer.valueOf(2), Integer.valueOf(availability.size()));
		assertEquals(i1230_1235, availability.get(0));
		assertEquals(i1240_1255, availability.get(1));
	}

	@Test
	public void checkResourceRemoval() throws CannotHandleMoreResourcesException
	{
		scheduler = new ScheduleManager(i1200_1300);
		
		scheduler.addResource(res1);	
		scheduler.addResource(res3);
		ArrayList<Interval> availability = 	scheduler.getCommonAvailability();
		assertEquals(Integer.valueOf(availability.size()), Integer.valueOf(2));
		assertEquals(availability.get(0), i1230_1235);
		assertEquals(availability.get(1), i1240_1255);
		
		// Removal is by the resource's name. Once res3 is gone, the result must fall back to
		// res1's own 12:30-13:00, so nothing from res3 may stay cached.
		scheduler.removeResource(res3.getName());
		availability = 	scheduler.getCommonAvailability();
		assertEquals(Integer.valueOf(1), Integer.valueOf(availability.size()));
		assertEquals(i1230_1300, availability.get(0));		
		
	}
	
	@Test
	public void checkBusyAndFreeTracking() throws CannotHandleMoreResourcesException
	{
		// res1 leaves 12:30-13:00, and res4's free span is 12:25-12:40. The one expected span,
		// 12:30-12:40, is where the two overlap.
		scheduler = new ScheduleManager(i1200_1300);
		
		scheduler.addResource(res1);	
		scheduler.addResource(res4);
		ArrayList<Interval> availability = 	scheduler.getCommonAvailability();
		assertEquals(Integer.valueOf(1), Integer.valueOf(availability.size()));
		assertEquals(i1230_1240, availability.get(0));
	}
	
	@Test
	public void checkSpecialCase() throws CannotHandleMoreResourcesException, NoahException
	{
		// The window spans seven calendar days. It ends at 23:55:59.999 on the seventh day, so the
		// late span starting that evening runs past the window's end.
		DateTime startTime = new DateTime(2007, 11, 29, 0, 0, 0, 0);
		DateTime endTime = new DateTime(2007, 12, 5, 23, 55, 59, 999);
		final Interval interval = new Interval(startTime, endTime);
		scheduler = new ScheduleManager(interval);
		
		Resource modality = new Resource(null, "Modality", null);
		Resource doctor = new Resource(null, "Doctor", null);
		
		// Durations are in milliseconds: 8 × 3600 × 1000 = 28,800,000, which is eight hours. Each
		// of these seven spans covers 00:00-08:00 on one day of the window.
		SchedulingInterval interval1 = new SchedulingInterval(startTime, new Duration(8l * 3600l * 1000l));
		SchedulingInterval interval2 = new SchedulingInterval(startTime.plusDays(1), new Duration(8l * 3600l * 1000l));
		SchedulingInterval interval3 = new SchedulingInterval(startTime.plusDays(2), new Duration(8l * 3600l * 1000l));
		SchedulingInterval interval4 = new SchedulingInterval(startTime.plusDays(3), new Duration(8l * 3600l * 1000l));
		SchedulingInterval interval5 = new SchedulingInterval(startTime.plusDays(4), new Duration(8l * 3600l * 1000l));
		SchedulingInterval interval6 = new SchedulingInterval(startTime.plusDays(5), new Duration(8l * 3600l * 1000l));
		SchedulingInterval interval7 = new SchedulingInterval(startTime.plusDays(6), new Duration(8l * 3600l * 1000l));
		
		// Six-hour spans from 18:00 to midnight on each of the seven days. Together with the
		// morning spans, they leave 08:00-18:00 of each day uncovered.
		SchedulingInterval interval8 = new SchedulingInterval(startTime.plusHours(18), new Duration(6l * 3600l * 1000l));
		SchedulingInterval interval9 = new SchedulingInterval(startTime.plusDays(1).plusHours(18), new Duration(6l * 3600l * 1000l));
		SchedulingInterval interval10 = new SchedulingInterval(startTime.plusDays(2).plusHours(18), new Duration(6l * 3600l * 1000l));
		SchedulingInterval interval11 = new SchedulingInterval(startTime.plusDays(3).plusHours(18), new Duration(6l * 3600l * 1000l));
		SchedulingInterval interval12 = new SchedulingInterval(startTime.plusDays(4).plusHours(18), new Duration(6l * 3600l * 1000l));
		SchedulingInterval interval13 = new SchedulingInterval(startTime.plusDays(5).plusHours(18), new Duration(6l * 3600l * 1000l));
		SchedulingInterval interval14 = new SchedulingInterval(startTime.plusDays(6).plusHours(18), new Duration(6l * 3600l * 1000l));

		// Whole-day spans on the third and fourth days, which cover those days' 08:00-18:00 gaps
		// too.
		SchedulingInterval interval15 = new SchedulingInterval(startTime.plusDays(2), new Duration(24l * 3600l * 1000l));
		SchedulingInterval interval16 = new SchedulingInterval(startTime.plusDays(3), new Duration(24l * 3600l * 1000l));
		
		// The doctor's whole-day spans use the three-argument constructor with 1, on the first,
		// second and sixth days.
		SchedulingInterval interval17 = new SchedulingInterval(startTime, new Duration(24l * 3600l * 1000l), 1);
		SchedulingInterval interval18 = new SchedulingInterval(startTime.plusDays(1), new Duration(24l * 3600l * 1000l), 1);
		SchedulingInterval interval19 = new SchedulingInterval(startTime.plusDays(5), new Duration(24l * 3600l * 1000l), 1);
		
		modality.addInterval(interval1);
		modality.addInterval(interval2);
		modality.addInterval(interval3);
		modality.addInterval(interval4);
		modality.addInterval(interval5);
		modality.addInterval(interval6);
		modality.addInterval(interval7);
		
		modality.addInterval(interval8);
		modality.addInterval(interval9);
		modality.addInterval(interval10);
		modality.addInterval(interval11);
		modality.addInterval(interval12);
		modality.addInterval(interval13);
		modality.addInterval(interval14);
		
		modality.addInterval(interval15);
		modality.addInterval(interval16);

		doctor.addInterval(interval17);
		doctor.addInterval(interval18);
		doctor.addInterval(interval19);
		
		scheduler.addResource(modality);
		scheduler.addResource(doctor);
		// Only the number of resulting spans (three) is asserted, not their bounds.
		ArrayList<Interval> availability = 	scheduler.getCommonAvailability();
		assertEquals(Integer.valueOf(3), Integer.valueOf(availability.size()));
	
	}
	
}
