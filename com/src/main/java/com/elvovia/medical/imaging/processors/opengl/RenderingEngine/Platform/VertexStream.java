/*
 * Collects mesh data on the CPU as flat lists that grow with each add call: positions, normals,
 * texture coordinates and indices, plus one BufferIndices record for each. Vectors are flattened
 * component by component, so components per vertex follow whichever overloads callers use and are
 * not stored. clear empties all four lists and zeroes the start, end and size of all four records.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform;

import java.util.ArrayList;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class VertexStream {
	public enum VERTEX_TYPE {
		VT_SHORT_INT,
		VT_LONG_INT,
		VT_FLOAT16,
		VT_FLOAT32,
		VT_BOOLEAN,
		VT_ALL
	};
	
	public enum VERTEX_ELEMENT {
		VE_POSITION,
		VE_NORMAL,
		VE_TEXTURE,
		VE_COLOR,
		VE_INDEX,
		VE_ALL
	};
	
	/**
	 * Mixing overloads mixes widths in one list: one Vector2f then one Vector3f gives 5 floats.
	 */
	ArrayList<Float> m_vertices = new ArrayList<Float>();			// Local copy of the positions.
	ArrayList<Float> m_normals = new ArrayList<Float>();				// Local copy of the normal vectors.	
	ArrayList<Float> m_texcoords = new ArrayList<Float>();			// Local copy of the texcoords.
	/**
	 * Indices are stored as given, with no check against the vertex count.
	 */
	ArrayList<Integer> m_vertex_indices = new ArrayList<Integer>();	// Local copy of the indices.

	/**
	 * Only clear writes these records here; the getters hand out the live objects for callers to
	 * fill.
	 */
	BufferIndices m_vertex_buffer_indices = new BufferIndices();	// Vertex buffer indices.
	BufferIndices m_index_buffer_indices = new BufferIndices();		// Index buffer indices.
	BufferIndices m_normal_buffer_indices = new BufferIndices();	// Normal buffer indices.
	BufferIndices m_texcoord_buffer_indices = new BufferIndices();	// Texcoord buffer indices.
	
	public void add_vertex(Vector2f vertex) {
		m_vertices.add(vertex.x);
		m_vertices.add(vertex.y);
	}
	
	public void add_vertex(Vector3f vertex) {
		m_vertices.add(vertex.x);
		m_vertices.add(vertex.y);
		m_vertices.add(vertex.z);
	}
	
	public void add_index(int index) {
		m_vertex_indices.add(index);
	}
	
	public void add_normal(Vector3f normal) {
		m_normals.add(normal.x);
		m_normals.add(normal.y);
		m_normals.add(normal.z);
	}
	
	/**
	 * Adds a single float, one component per coordinate.
	 */
	public void add_texcoord(float texcoord) {
		m_texcoords.add(texcoord);
	}
	
	public void add_texcoord(Vector2f texcoord) {
		m_texcoords.add(texcoord.x);
		m_texcoords.add(texcoord.y);
	}
	
	public void add_texcoord(Vector3f texcoord) {
		m_texcoords.add(texcoord.x);
		m_texcoords.add(texcoord.y);
		m_texcoords.add(texcoord.z);
	}
	
	public void clear() {
		m_vertex_buffer_indices.start_index = 0;
		m_vertex_buffer_indices.end_index = 0;
		m_vertex_buffer_indices.size = 0;

		m_normal_buffer_indices.start_index = 0;
		m_normal_buffer_indices.end_index = 0;
		m_normal_buffer_indices.size = 0;

		m_texcoord_buffer_indices.start_index = 0;
		m_texcoord_buffer_indices.end_index = 0;
		m_texcoord_buffer_indices.size = 0;

		m_index_buffer_indices.start_index = 0;
		m_index_buffer_indices.size = 0;
		m_index_buffer_indices.end_index = 0;

		m_vertices.clear();
		m_normals.clear();
		m_texcoords.clear();
		m_vertex_indices.clear();
	}
	
	
	// Getters
	public ArrayList<Float> get_vertices() {
		return m_vertices;
	}
	
	public ArrayList<Integer> get_indices() {
		return m_vertex_indices;
	}
	
	public ArrayList<Float> get_normals() {
		return m_normals;
	}
	
	public ArrayList<Float> get_texcoords() {
		return m_texcoords;
	}

	/**
	 * Counts floats, not vertices: four Vector3f positions give 12.
	 */
	public int get_size_vertices() {
		return m_vertices.size();
	}

	public int get_size_indices() {
		return m_vertex_indices.size();
	}

	public BufferIndices get_vertex_buffer_indices() {
		return m_vertex_buffer_indices;
	}

	public BufferIndices get_index_buffer_indices() {
		return m_index_buffer_indices;
	}

	public BufferIndices get_normal_buffer_indices() {
		return m_normal_buffer_indices;
	}

	public BufferIndices get_texcoord_buffer_indices() {
		return m_texcoord_buffer_indices;
	}
}
