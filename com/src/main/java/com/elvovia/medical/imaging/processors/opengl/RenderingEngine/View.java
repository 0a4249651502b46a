/*
 * Holds one viewport rectangle, its two cameras and its render mode, and issues the matching GL
 * viewport, clear and polygon-mode calls through the RenderingEngine singleton. init must run
 * before reshape, setup_camera or set_cameras_HW, since the cameras are created only there, and
 * init also selects the orthographic camera. The view counts the draw calls made into it and, as a
 * key listener, toggles wireframe and smooth rendering when F2 is released.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.media.opengl.GL;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class View implements KeyListener
{
  int m_bottom;
  int m_left;
  int m_width;
  int m_height;

  RENDER_MODE m_wireframes = RENDER_MODE.RM_SMOOTH;


  Camera m_camera_perspective;
  Camera m_camera_ortho;

  int m_drawcalls = 0;

  static public int CS_PERSPECTIVE = 0;
  static public int CS_ORTHO = 1;
  static public int CS_ALL = 2;

  /**
   * Starting at CS_ALL makes setup_camera do nothing until init switches to CS_ORTHO.
   */
  int m_camera_selection = CS_ALL;

  /**
   * A static counter shared by all views, which gives the first three views created different
   * clear colours; no shown code decrements it.
   */
  static int instance_count = 0;

  /**
   * Views after the third keep a green of 0.
   */
  float m_clear_green = 0;

  public View(int bottom, int left, int width, int height)
  {
    m_bottom = bottom;
    m_left = left;
    m_width = width;
    m_height = height;
        
    // the first three views get different clear colors
    if (instance_count==0)
    {
      m_clear_green = 0.2f;
    }
    else
    if (instance_count==1)
    {
      m_clear_green = 0.55f;
    }
    else
    if (instance_count==2)
    {
      m_clear_green = 0.9f;
    }
    instance_count++;
  }

  public void set_camera(int camera_selection)
  {
    m_camera_selection = camera_selection;
  }

  public void set_viewport_HW(int width, int height)
  {
    m_width = width;
    m_height = height;
  }

  public void set_cameras_HW(int width, int height)
  {
    m_camera_perspective.set_HW(width, height);
    m_camera_ortho.set_HW(width, height);
  }

  /**
   * Applies the stored size, so when the canvas size changes, set_viewport_HW must be called
   * first.
   */
  public void reshape()
  {
    RenderingEngine.getInstance().gl.glViewport (m_left, m_bottom, m_width, m_height);
    setup_camera();
  }

  public void inc_drawcalls()
  {
    m_drawcalls++;
  }

  public void res_drawcalls()
  {
    m_drawcalls = 0;
  }

  public int get_drawcalls()
  {
    return m_drawcalls;
  }

  public void init()
  {
      m_camera_perspective = new Camera(1.0f, 100000f,45.0f, new Vector3f(0,100,200), new Vector3f(0,100,-1000),
        new Vector3f(0,1,0), new Vector3f(10000,10000,10000), new Vector2f(80,80));
    m_camera_perspective.set_HW(m_width, m_height);
    m_camera_perspective.reset();

    m_camera_ortho = new Camera(1.0f, -1.0f);
    m_camera_ortho.set_HW(m_width, m_height);

    // The orthographic camera becomes active after init, overriding any set_camera call made
    // before.
    m_camera_selection = CS_ORTHO;
  }

  public void setup_camera()
  {
    // CS_ALL, or any other value, sets up no camera.
    if (m_camera_selection == CS_PERSPECTIVE)
    {
      m_camera_perspective.setup_camera();
    }
    else
    if (m_camera_selection == CS_ORTHO)
    {
      m_camera_ortho.setup_camera();
    }
  }

  public void setup_perspective_camera()
  {
    m_camera_perspective.setup_camera();
  }

  public void setup_ortho_camera()
  {
    m_camera_ortho.setup_camera();
  }

  public Camera get_perspective_camera()
  {
    return m_camera_perspective;
  }

  public Camera get_ortho_camera()
  {
    return m_camera_ortho;
  }

  public void set_Viewport()
  {
    RenderingEngine.getInstance().gl.glViewport (m_left, m_bottom, m_width, m_height);
  }

  public void clear_window_buffer_bits()
  {
    RenderingEngine.getInstance().gl.glClear(GL.GL_COLOR_BUFFER_BIT|GL.GL_DEPTH_BUFFER_BIT);
  }

  public void clear_window_color()
  {   
    // Only green varies per view; red 0.1, blue 0.4 and alpha 1 are fixed.
    RenderingEngine.getInstance().gl.glClearColor(0.1f,m_clear_green,0.4f,1.0f);
  }

  public void set_render_parameters()
  {
      if (m_wireframes == RENDER_MODE.RM_WIREFRAME)
      {
        // Only front faces switch to lines; back faces keep their current mode.
        RenderingEngine.getInstance().gl.glPolygonMode( GL.GL_FRONT,  GL.GL_LINE );
      }
      else if (m_wireframes == RENDER_MODE.RM_SMOOTH)
      {
        RenderingEngine.getInstance().gl.glShadeModel( GL.GL_SMOOTH );
        RenderingEngine.getInstance().gl.glPolygonMode(GL.GL_FRONT,  GL.GL_FILL );
      }
  }

  /**
   * Returns 0 for wireframe and 1 for smooth.
   */
  public int get_render_mode()
  {
    if (m_wireframes == RENDER_MODE.RM_WIREFRAME)
    {
      return 0;
    }
    else
    {
      return 1;
    }
  }

  public int get_width()
  {
    return m_width;
  }

  public int get_height()
  {
    return m_height;
  }

  @Override
  public void keyPressed(KeyEvent ke)
  {

  }

  @Override
  public void keyTyped(KeyEvent ke)
  {

  }
  /**
   * Acting on release means holding F2 down toggles only once.
   */
  @Override
  public void keyReleased(KeyEvent ke)
  {
    // F2 toggles between wireframe and smooth rendering
    switch(ke.getKeyCode())
    {
      case KeyEvent.VK_F2:
        switch(m_wireframes)
        {
          case RM_WIREFRAME:
            m_wireframes = RENDER_MODE.RM_SMOOTH;
            break;
          case RM_SMOOTH:
            m_wireframes = RENDER_MODE.RM_WIREFRAME;
            break;
        }
    }
  }
}
