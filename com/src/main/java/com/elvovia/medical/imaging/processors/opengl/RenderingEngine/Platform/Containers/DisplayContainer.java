/*
 * Abstract base for a named group of meshes and shaders, which are kept in two lists that
 * subclasses fill. Subclasses define the setup steps (init, creating and reloading shaders),
 * attaching and detaching meshes for an OpenGLCanvas, and filling or clearing static and dynamic
 * buffers through a BufferManager. They also define rendering with a View. The base class itself
 * stores only the name and the lists.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.Containers;

import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Managers.BufferManager;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.OpenGLCanvas;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.Mesh;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.Shader;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.View;

import java.util.ArrayList;

public abstract class DisplayContainer
{
  /**
   * Package-private and set only by the constructor; a null name is stored unchecked and returned
   * as is by get_name.
   */
  String m_name = "";
  
  /**
   * Protected so subclasses add to it directly; get_mesh_list returns this same list, not a copy,
   * so outside changes show up here.
   */
  protected ArrayList<Mesh> m_mesh_list = new ArrayList<Mesh>();
  protected ArrayList<Shader> m_shader_list = new ArrayList<Shader>();
  
  public DisplayContainer( final String name )
  {
    m_name = name;
  }
  
  public String get_name()
  {
    return m_name;
  }
  
  public abstract void init();
  
  public abstract void add_mesh( OpenGLCanvas opengl_canvas );
  
  public abstract void remove_mesh( OpenGLCanvas opengl_canvas );
  
  public abstract void create_shaders();
  
  public abstract void reload_shaders();
  
  public abstract void add_mesh_parameters();
  
  public abstract void add_render_mesh_parameters();
  
  public abstract void add_to_buffer( BufferManager buffer_manager , Mesh mesh , boolean highlight );
  
  public abstract void add_to_static_buffer( BufferManager buffer_manager );
  
  public abstract void add_to_dynamic_buffer( BufferManager buffer_manager );
  
  public abstract void clear_dynamic_buffers( BufferManager buffer_manager );
  
  public abstract void render(View view , BufferManager buffer_manager , String name);
  
  public ArrayList<Mesh> get_mesh_list()
  {
    return m_mesh_list;
  }
  
}
