/*
 * Holds the imaging meshes, one added per OpenGLCanvas and tied to it by the canvas name, and the
 * single Medical_Imaging shader they use, and drives their upload into the BufferManager and their
 * drawing. init must add the shader before add_mesh, since add_mesh binds each new mesh to the
 * first shader in the list. Static meshes are uploaded through add_to_static_buffer, while dynamic
 * meshes are regenerated and uploaded again inside render. For each mesh, vertices and texcoords
 * are appended one after the other into the bound buffer, with their start, end and size recorded
 * in the mesh's vertex stream.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine;

import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Managers.BufferManager;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Meshes.ImagingMesh;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.Containers.DisplayContainer;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.Mesh;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.Shader;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.VertexStream;
import com.sun.opengl.util.BufferUtil;

import java.nio.FloatBuffer;

import javax.media.opengl.GL;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class ImagingDisplay extends DisplayContainer
{
  public ImagingDisplay()
  {
    super("Imaging Display");
  }

  @Override
  public void init()
  {
    // add_mesh relies on this shader being element 0 of m_shader_list.
    m_shader_list.add( new Shader("Medical_Imaging",0));
  }

  @Override
  public void add_mesh(OpenGLCanvas owner_canvas)
  {
    // The mesh extent is taken from the canvas size at this moment, and the canvas name becomes
    // the mesh's window, which remove_mesh and render match against.
    m_mesh_list.add(new ImagingMesh(owner_canvas.getName(),"Medical_Imaging",
      new Vector2f(0,0),new Vector2f(owner_canvas.getWidth(),owner_canvas.getHeight()),
      new Vector3f(0,0,1)));
    // The mesh just added is the last element; render calls bind_shader on its shader, so each
    // mesh needs one set here.
    m_mesh_list.get(m_mesh_list.size()-1).set_shader(m_shader_list.get(0));
  }

  @Override
  public void remove_mesh(OpenGLCanvas owner_canvas)
  {
    for (int i=0; i<m_mesh_list.size(); i++)
    {
      // The match ignores case, so canvases whose names differ only in case would share meshes
      // here and in render.
      if (m_mesh_list.get(i).get_window().equalsIgnoreCase(owner_canvas.getName()))
      {
        m_mesh_list.remove(i);
        // Stepping back is needed because the next element shifts into index i after the removal;
        // without it a match directly after another match would be skipped.
        i--;
      }
    }
  }

  @Override
  public void create_shaders()
  {
    for (int i=0; i<m_shader_list.size(); i++)
    {
      m_shader_list.get(i).create_shader();
    }
  }

  @Override
  public void reload_shaders()
  {
    for (int i=0; i<m_shader_list.size(); i++)
    {
      m_shader_list.get(i).reload_shader();
    }
  }

  // when adding the mesh data to the buffers, this function is called
  // so the mesh can add its own uniform parameters to the shader programs
  @Override
  public void add_mesh_parameters()
  {
    for (int i=0; i<m_mesh_list.size(); i++)
    {
      m_mesh_list.get(i).add_mesh_parameters();
    }    
  }

  // called during render, so the mesh can update its uniform parameters
  // to the shader programs
  @Override
  public void add_render_mesh_parameters()
  {
    for (int i=0; i<m_mesh_list.size(); i++)
    {
      m_mesh_list.get(i).add_render_mesh_parameters();
    }
  }

@Override
  public void add_to_buffer(BufferManager bufferManager, Mesh mesh, boolean dynamic_flag)
  {
    // Dynamic meshes rebuild their vertex stream before each upload; static meshes upload the data
    // they already hold.
    if (dynamic_flag)
    {
      mesh.generate_mesh();
    }
    VertexStream vstream = mesh.get_vertex_stream();
    // float_number counts floats, not vertices: with render's 2 components per vertex, 4 vertices
    // give 8 floats.
    int float_number = vstream.get_vertices().size();

    int texcoord_number = vstream.get_texcoords().size();

    // Selects the static or dynamic buffer according to dynamic_flag before the size queries and
    // appends below.
    bufferManager.bind_buffer(dynamic_flag);
    // store vertices and setup indices
    if (!vstream.get_vertices().isEmpty())
    {
      // The buffer size before the append becomes the start; render passes this start to
      // glVertexPointer as the offset into the bound buffer.
      vstream.get_vertex_buffer_indices().start_index = bufferManager.get_buffer_object_size(dynamic_flag);
      // BufferUtil creates a direct, native-ordered FloatBuffer, the form OpenGL reads.
      FloatBuffer tempBuffer = BufferUtil.newFloatBuffer(float_number);
      for (int j=0; j<vstream.get_vertices().size(); j++)
      {
          tempBuffer.put(vstream.get_vertices().get(j).floatValue());
      }
      
      // The size argument is in bytes, four per float, so 8 floats give 32 bytes.
      bufferManager.add_data_to_buffer(tempBuffer, float_number*4,dynamic_flag);
      vstream.get_vertex_buffer_indices().end_index = bufferManager.get_buffer_object_size(dynamic_flag);
      // Size is end minus start, e.g. a start of 0 and an end of 32 give 32.
      vstream.get_vertex_buffer_indices().size = vstream.get_vertex_buffer_indices().end_index - vstream.get_vertex_buffer_indices().start_index;
    }
    else
    {
      System.out.println("No vertices found for mesh.");
    }

    // store texcoords and setup indices
    if (!vstream.get_texcoords().isEmpty())
    {
      // Texcoords are placed after the vertices in the same buffer, so after 32 bytes of vertices
      // at offset 0 their start is 32.
      vstream.get_texcoord_buffer_indices().start_index = bufferManager.get_buffer_object_size(dynamic_flag);
      FloatBuffer tempBuffer = BufferUtil.newFloatBuffer(texcoord_number);
      for (int j=0; j<vstream.get_texcoords().size(); j++)
      {
          tempBuffer.put(vstream.get_texcoords().get(j).floatValue());
      }

      bufferManager.add_data_to_buffer(tempBuffer, texcoord_number*4,dynamic_flag);
      vstream.get_texcoord_buffer_indices().end_index = bufferManager.get_buffer_object_size(dynamic_flag);
      vstream.get_texcoord_buffer_indices().size = vstream.get_texcoord_buffer_indices().end_index - vstream.get_texcoord_buffer_indices().start_index;
    }
    else
    {
      System.out.println("No texcoords found for mesh.");
    }
  }

  @Override
  public void add_to_static_buffer(BufferManager bufferManager)
  {
    for (int i=0; i<m_mesh_list.size(); i++)
    {
      Mesh mesh = m_mesh_list.get(i);
      // Only meshes whose vertices don't change go into the static buffer; dynamic ones are
      // uploaded by add_to_dynamic_buffer and by render.
      boolean dynamic_flag = mesh.dynamic_vertices();

      if (!dynamic_flag)
      {
        add_to_buffer(bufferManager, mesh, dynamic_flag);
      }
    }
  }

  // loop through all meshes and add necessary buffer data
  @Override
  public void add_to_dynamic_buffer(BufferManager bufferManager)
  {
    for (int i=0; i<m_mesh_list.size(); i++)
    {
      Mesh mesh = m_mesh_list.get(i);
      boolean dynamic_flag = mesh.dynamic_vertices();

      if (dynamic_flag)
      {
        add_to_buffer(bufferManager, m_mesh_list.get(i), dynamic_flag);
      }
    }
  }

  @Override
  public void clear_dynamic_buffers(BufferManager bufferManager)
  {
    for (int i=0; i<m_mesh_list.size(); i++)
    {
      Mesh mesh = m_mesh_list.get(i);
      VertexStream vstream = mesh.get_vertex_stream();

      // Only dynamic meshes lose their stream data; static meshes keep theirs, together with their
      // offsets into the static buffer.
      if (mesh.dynamic_vertices())
      {
        vstream.clear();
      }
    }

    // then free up all buffered memory
    // this means that the buffers wont be used for drawing
    bufferManager.clear_dynamic_buffers();
  }

  // renders the first mesh bound to the given window from the vbo data
  @Override
  	public void render(View view, BufferManager bufferManager, String window)
  {
    RenderingEngine.getInstance().get_error();

    // This push is matched by the pop at the end, so drawing the mesh leaves the caller's matrix
    // as it was.
    RenderingEngine.getInstance().gl.glPushMatrix();

    RenderingEngine.getInstance().get_error();
    RenderingEngine.getInstance().gl.glEnableClientState( GL.GL_VERTEX_ARRAY );      // enable vertex arrays

    RenderingEngine.getInstance().get_error();
    for (int i=0; i<m_mesh_list.size(); i++)
    {
      Mesh mesh = m_mesh_list.get(i);

      // Only the first mesh whose window matches, ignoring case, is drawn; the break below ends
      // the loop after it.
      if (mesh.get_window().equalsIgnoreCase(window))
      {

        mesh.get_shader().bind_shader();

        RenderingEngine.getInstance().get_error();
        boolean dynamic_flag = mesh.dynamic_vertices();

        RenderingEngine.getInstance().get_error();
        if (dynamic_flag)
        {
          // A dynamic mesh is regenerated and uploaded on every render call, and its offsets are
          // recomputed from the buffer's current size each time.
          add_to_buffer(bufferManager, mesh, dynamic_flag);          
        }

        bufferManager.bind_buffer(dynamic_flag);

        RenderingEngine.getInstance().get_error();
        for (int j=0; j<mesh.get_texture_list().size(); j++)
        {
          // Texture j goes to unit index j in list order; the unbind loop below uses the same
          // indices.
          mesh.get_texture_list().get(j).BindTexture(j);
        }
        RenderingEngine.getInstance().get_error();
        // Texcoords are read with 3 components each, while vertices below use 2.
        RenderingEngine.getInstance().gl.glTexCoordPointer( 3, GL.GL_FLOAT, 0, mesh.get_vertex_stream().get_texcoord_buffer_indices().start_index );	// texcoord pointer into the bound buffer, 3 components

       RenderingEngine.getInstance().get_error();
  
        // Uniforms are updated after the shader is bound, because uniform updates go to the bound
        // program.
        mesh.add_render_mesh_parameters();

        RenderingEngine.getInstance().gl.glVertexPointer( 2, GL.GL_FLOAT, 0, mesh.get_vertex_stream().get_vertex_buffer_indices().start_index );	// vertex pointer into the bound buffer, 2 components
        // The draw starts at vertex 0 of the pointer set above, and its count comes from
        // get_size_indices of the vertex stream.
        RenderingEngine.getInstance().gl.glDrawArrays( mesh.get_rendering_type(), 0, mesh.get_vertex_stream().get_size_indices() );	// draw all indices of the vertex stream


        // The draw call is counted on the view, where get_drawcalls reads the total.
        view.inc_drawcalls();

        bufferManager.unbind_buffer();

        for (int j=0; j<mesh.get_texture_list().size(); j++)
        {
          mesh.get_texture_list().get(j).UnbindTexture(j);
        }
        
        mesh.get_shader().unbind_shader();
        break;
      }
    }
    // Client state and matrix are restored whether or not any mesh matched the window.
    RenderingEngine.getInstance().gl.glDisableClientState( GL.GL_VERTEX_ARRAY );
    RenderingEngine.getInstance().gl.glPopMatrix();
  }
}
