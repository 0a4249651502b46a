/*
 * Abstract base for a drawable mesh tied to a named window. It holds the vertex stream, attached
 * textures, shader name and shader object, a handle and a GL primitive mode. Subclasses supply
 * generate_mesh and the two parameter hooks, and the size getters forward to the VertexStream.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform;

import java.util.ArrayList;

public abstract class Mesh {
	public ArrayList<GL_Texture> m_texture_list = new ArrayList<GL_Texture>();
	public String m_name;
	public String m_shader_name;
	public VertexStream m_vertexstream = new VertexStream();
	/**
	 * Stays -1 until set_handle assigns a handle.
	 */
	public int m_handle = -1;
	public MESH_TYPE m_type;
	public MeshRenderingType m_rendering_type;
	public Shader m_shader;
	public String m_window = "Undefined";

	public enum MESH_TYPE {
		MT_PERSPECTIVE,
		MT_ORTHOGRAPHIC
	}

	public Mesh(String window, String name, String shader_name,
			MeshRenderingType.MESH_RENDERING_TYPE rendering_type, MESH_TYPE type) {
		m_window = window;
		m_name = name;
		m_shader_name = shader_name;
		// The enum is converted to its GL primitive constant here, once, when the mesh is
		// constructed.
		m_rendering_type = new MeshRenderingType(rendering_type);
		m_type = type;
	}

	public abstract void generate_mesh();

	public abstract void add_mesh_parameters();

	public abstract void add_render_mesh_parameters();

	public ArrayList<GL_Texture> get_texture_list() {
		return m_texture_list;
	}

	public MESH_TYPE get_type() {
		return m_type;
	}

	public boolean instancing_supported() {
		return false;
	}

	public boolean dynamic_vertices() {
		return false;
	}

	public String get_name() {
		return m_name;
	}

	public String get_shader_name() {
		return m_shader_name;
	}

	public Shader get_shader() {
		return m_shader;
	}

	public int get_rendering_type() {
		return m_rendering_type.gl_rendering_type;
	}

	public int get_handle() {
		return m_handle;
	}

	public int get_size_vertices() {
		return m_vertexstream.get_size_vertices();
	}

	public int get_size_indices() {
		return m_vertexstream.get_size_indices();
	}

	/**
	 * Returns the same value as the current size; the max getters keep no separate capacity.
	 */
	public int get_max_size_vertices() {
		return m_vertexstream.get_size_vertices();
	}

	public int get_max_size_indices() {
		return m_vertexstream.get_size_indices();
	}

	public VertexStream get_vertex_stream() {
		return m_vertexstream;
	}

	public String get_window() {
		return m_window;
	}

	public void set_handle(int handle) {
		m_handle = handle;
	}

	public void set_shader(Shader shader) {
		m_shader = shader;
	}

	/**
	 * Appends to the list, so a texture added twice appears twice.
	 */
	public void set_texture(GL_Texture texture) {
		m_texture_list.add(texture);
	}

}
