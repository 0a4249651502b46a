/*
 * Measures wall-clock durations of named steps with System.currentTimeMillis and keeps every
 * result in a list for a summary. Each start_timing appends a TimeInfo and restarts the one shared
 * clock. An end call then writes the elapsed seconds into that most recent entry only, so timings
 * must not overlap.
 */
package com.elvovia.medical.imaging.processors.opengl.Utilities;

import java.util.ArrayList;

public class XTimer
{
  ArrayList<TimeInfo> m_time_info_list;
  /**
   * Index of the latest entry, where -1 means none yet, so an end call before any start_timing
   * fails on get(-1).
   */
  int m_size = -1;
  long m_start;
  long m_end;
  
  public XTimer()
  {
    m_time_info_list = new ArrayList<TimeInfo>();
  }
  
  public void start_timing( String name )
  {
    m_time_info_list.add( new TimeInfo( name ) );
    m_size++;
    m_start = System.currentTimeMillis();
  }
  
  public void end_timing()
  {
    m_end = System.currentTimeMillis();
    final TimeInfo time_info = m_time_info_list.get( m_size );
    // Converts milliseconds to seconds, so 1500 ms elapsed gives 1.5.
    time_info.m_duration = ( ( m_end - m_start ) * 0.001f );
    System.out.println( "-------------------------------TIME INFO-------------------------------" );
    System.out.println( "Time needed for " + time_info.m_name + " was " + time_info.m_duration + "." );
  }
  
  public void end_timing_no_print()
  {
    m_end = System.currentTimeMillis();
    final TimeInfo time_info = m_time_info_list.get( m_size );
    time_info.m_duration = ( ( m_end - m_start ) * 0.001f );
  }
  
  public void show_timings()
  {
    float total_time = 0.0f;
    System.out.println( "-------------------------------TIME INFO-------------------------------" );
    for ( int i = 0; i < m_time_info_list.size(); i++ )
    {
      final TimeInfo time_info = m_time_info_list.get( i );
      System.out.println( "Time needed for " + time_info.m_name + " was " + time_info.m_duration + "." );
      // Entries that were started but never ended add their initial 0.0.
      total_time += time_info.m_duration;
    }
    System.out.println( "Total Time needed for the above tests was " + total_time + "." );
    System.out.println( "-------------------------------TIME INFO-------------------------------" );
  }
}
