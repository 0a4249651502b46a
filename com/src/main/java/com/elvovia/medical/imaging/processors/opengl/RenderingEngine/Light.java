/*
 * Wraps one fixed-function OpenGL light, GL_LIGHT0 plus the given number, keeping its colours and
 * position in Java fields and pushing each change to GL through the RenderingEngine singleton's
 * gl, so the setters need a current GL context. The full constructor also stores an initial
 * position, which reset_position later restores along with the stored colours.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine;

import javax.media.opengl.GL;

public class Light
{
  int m_lightNumber = 0;
  XColor m_ambient = new XColor();
  XColor m_diffuse = new XColor();
  XColor m_specular = new XColor();

  /**
   * Only the full constructor writes the initial position; after the one-argument constructor it
   * stays (0,0,0,0), and reset_position sends that.
   */
  float m_initial_position[] = new float[4];
  float m_position[] = new float[4];

  boolean m_enabled = false;

  public Light(int lightNumber)
  {
    m_lightNumber = lightNumber;
  }

  public Light(int lightNumber, XColor ambient, XColor diffuse, XColor specular, float x, float y, float z, float w)
  {
    m_lightNumber = lightNumber;
    m_ambient = ambient;
    m_diffuse = diffuse;
    m_specular = specular;

    m_position[0] = x;
    m_position[1] = y;
    m_position[2] = z;
    m_position[3] = w;

    m_initial_position[0] = x;
    m_initial_position[1] = y;
    m_initial_position[2] = z;
    m_initial_position[3] = w;
  }

  public void setAmbient(XColor ambient)
  {
      m_ambient = ambient;
      // The light is addressed as GL_LIGHT0 + m_lightNumber, so number 2 targets GL_LIGHT2.
      RenderingEngine.getInstance().gl.glLightfv( GL.GL_LIGHT0+m_lightNumber, GL.GL_AMBIENT, m_ambient.rgba(), 0 );
  }

  public void setDiffuse(XColor diffuse)
  {
    m_diffuse = diffuse;
    RenderingEngine.getInstance().gl.glLightfv( GL.GL_LIGHT0+m_lightNumber, GL.GL_DIFFUSE, m_diffuse.rgba(), 0 );
  }

  public void setSpecular(XColor specular)
  {
    m_specular = specular;
    RenderingEngine.getInstance().gl.glLightfv( GL.GL_LIGHT0+m_lightNumber, GL.GL_SPECULAR, m_specular.rgba(), 0 );
  }

  public void setPosition(float x, float y, float z, float w)
  {
    m_position[0] = x;
    m_position[1] = y;
    m_position[2] = z;
    m_position[3] = w;
    // Fixed-function OpenGL transforms this position by the modelview matrix current at this call,
    // so the result depends on when setPosition runs.
    RenderingEngine.getInstance().gl.glLightfv( GL.GL_LIGHT0+m_lightNumber, GL.GL_POSITION, m_position, 0 );
  }

  /**
   * Re-sends the stored colours and sets a new position without changing the initial one.
   */
  public void setup(float x, float y, float z, float w)
  {
    setAmbient(m_ambient);
    setDiffuse(m_diffuse);
    setSpecular(m_specular);
    setPosition(x,y,z,w);
  }

  public void enable()
  {
    m_enabled = true;
    RenderingEngine.getInstance().gl.glEnable(GL.GL_LIGHT0+m_lightNumber);
  }

  public void disable()
  {
    m_enabled = false;
    RenderingEngine.getInstance().gl.glDisable(GL.GL_LIGHT0+m_lightNumber);
  }

  public void reset_position()
  {
    setAmbient(m_ambient);
    setDiffuse(m_diffuse);
    setSpecular(m_specular);
    setPosition(m_initial_position[0],m_initial_position[1],m_initial_position[2],m_initial_position[3]);
  }

  public boolean enabled()
  {
    return m_enabled;
  }
}
