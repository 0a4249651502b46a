/*
 * Measures frame rate from millisecond timestamps passed to update once per frame: frames are
 * counted over windows longer than one second, each window's rate is blended into a running
 * average, and a separate total frame count never resets.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine;

public class FrameRate
{
  int m_frames = 0;
  float m_tperiod =0;
  long m_tstart = 0;

  float m_rate = 0;

  int m_frame_count = 0;
  public FrameRate()
  {
  }

  public void update(long current_time)
  {
    if (m_frames == 0)
    {
      m_tstart = current_time;
      m_frames++;
    }
    else
    {
      m_tperiod = (float)(current_time-m_tstart)*0.001f;
      m_frames++;
      if (m_tperiod>1.0f)
      {
        // a second has passed
        float current_frame_rate = (float)m_frames/m_tperiod;
        if (m_rate>0)
        {
          // The newest window weighs three quarters, e.g. an old rate of 40 and a new one of 60
          // give 0.25*40+0.75*60 = 55.
          m_rate = 0.25f*m_rate+0.75f*current_frame_rate; // average out
        }
        else
        {
          m_rate = current_frame_rate;
        }
        m_frames = 0;
      }
    }
    m_frame_count++;
  }

  public float get_rate()
  {
    return m_rate;
  }

  public int get_frame_count()
  {
    return m_frame_count;
  }
}
