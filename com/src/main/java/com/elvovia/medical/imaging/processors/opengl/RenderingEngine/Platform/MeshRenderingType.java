/*
 * Translates a MESH_RENDERING_TYPE into the matching OpenGL primitive constant once, at
 * construction, and keeps both. Mesh reads the GL value back through get_rendering_type.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform;

import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.RenderingEngine;

public class MeshRenderingType {
	MESH_RENDERING_TYPE mesh_rendering_type;
	int gl_rendering_type;

	public enum MESH_RENDERING_TYPE {
		MRT_POINTS, MRT_LINES, MRT_LINE_STRIP, MRT_LINE_LOOP, MRT_TRIANGLES, MRT_TRIANGLE_STRIP, MRT_TRIANGLE_FAN, MRT_QUADS, MRT_QUAD_STRIP, MRT_POLYGON
	}

	MeshRenderingType(MESH_RENDERING_TYPE type) {
		mesh_rendering_type = type;

		// Every current constant has its own case, so the default branch runs only for a constant
		// added without one. A null type throws NullPointerException at the switch.
		switch (mesh_rendering_type) {

		case MRT_POINTS:
			gl_rendering_type = RenderingEngine.getInstance().gl.GL_POINTS;
			break;
		case MRT_LINES:
			gl_rendering_type = RenderingEngine.getInstance().gl.GL_LINES;
			break;
		case MRT_LINE_STRIP:
			gl_rendering_type = RenderingEngine.getInstance().gl.GL_LINE_STRIP;
			break;
		case MRT_LINE_LOOP:
			gl_rendering_type = RenderingEngine.getInstance().gl.GL_LINE_LOOP;
			break;
		case MRT_TRIANGLES:
			gl_rendering_type = RenderingEngine.getInstance().gl.GL_TRIANGLES;
			break;
		case MRT_TRIANGLE_STRIP:
			gl_rendering_type = RenderingEngine.getInstance().gl.GL_TRIANGLE_STRIP;
			break;
		case MRT_TRIANGLE_FAN:
			gl_rendering_type = RenderingEngine.getInstance().gl.GL_TRIANGLE_FAN;
			break;
		case MRT_QUADS:
			gl_rendering_type = RenderingEngine.getInstance().gl.GL_QUADS;
			break;
		case MRT_QUAD_STRIP:
			gl_rendering_type = RenderingEngine.getInstance().gl.GL_QUAD_STRIP;
			break;
		case MRT_POLYGON:
			gl_rendering_type = RenderingEngine.getInstance().gl.GL_POLYGON;
			break;
		default:
			gl_rendering_type = RenderingEngine.getInstance().gl.GL_TRIANGLES;
			break;
		}
	}
}
