/*
 * Pairs a timing label with its duration, zero until XTimer records it.
 */
package com.elvovia.medical.imaging.processors.opengl.Utilities;

public class TimeInfo
{
  final String m_name;
  float m_duration;
  
  public TimeInfo( String name )
  {
    m_name = name;
    m_duration = 0.0f;
  }
  
}
