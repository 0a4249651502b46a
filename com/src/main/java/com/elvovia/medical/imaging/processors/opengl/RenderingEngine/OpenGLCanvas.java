/*
 * Base for canvases that draw through the RenderingEngine singleton: the constructor builds the
 * GLCanvas on the engine's capabilities and GL context, wraps its GL in a tracing GL that writes
 * to standard error, adds the canvas to the engine's list and creates its View. The canvas name is
 * the key the engine uses to find the imaging mesh bound to it, for loading volume and LUT
 * textures and for setting the MPR plane. set_Volume and setLUT add textures to the engine's
 * texture manager, and generate_volume and generate_LUT create them on the GL side later.
 * Subclasses supply paintGraphics2D.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine;

import agile2d.AgileGraphics2D;

import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Meshes.ImagingMesh;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.GL_Texture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.media.opengl.GL;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.TraceGL;
import javax.vecmath.Vector3f;

/*
 * OpenGLCanvas: A GLCanvas sharing the rendering engine's GL context
 */
public abstract class OpenGLCanvas extends GLCanvas
{

	private static final long serialVersionUID = -3419758186487688394L;

	View m_view;

	AgileGraphics2D m_graphics2D;
	
	String volumeID;

	/**
	 * -1 means no texture has been set yet, and generate_volume and generate_LUT do nothing until
	 * one is.
	 */
	int m_texture_id = -1;
	int m_texture_lut_id = -1;

	public OpenGLCanvas(String name, String volumeID)
	{
		super(RenderingEngine.getInstance().getGLCapabilities(), null, RenderingEngine.getInstance().getGLContext(), null);
		// TraceGL logs each GL call of this canvas to System.err.
		setGL(new TraceGL(getGL(), System.err));
		m_graphics2D = new AgileGraphics2D(this);
		
		// The name is set before the canvas is handed to the engine; loadVolume, loadLUT and
		// get_imaging_mesh find the mesh by getName().
		setName(name);
		this.volumeID = volumeID;
		RenderingEngine.getInstance().add_canvas_to_list(this);

		// The canvas may not be laid out yet, so getWidth and getHeight can be 0 here; change_view
		// updates the size later.
		create_view();
	}

	public void reset_agile2D()
	{
		m_graphics2D.resetAll();
	}

	public void java2Dpaint(Graphics2D g)
	{
		g.setColor(Color.RED);
		g.drawString("test lalala",200,200);
		g.draw3DRect(600,10,40,40,true);
	}

	/**
	 * Leaves blending and the depth test off and lighting on, and disables vertex arrays again at
	 * the end.
	 */
	public void render2D()
	{
		RenderingEngine.getInstance().gl.glEnableClientState( GL.GL_VERTEX_ARRAY );      // enable vertex arrays

		RenderingEngine.getInstance().gl.glEnable(GL.GL_BLEND);
		RenderingEngine.getInstance().gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		
		RenderingEngine.getInstance().gl.glEnable(GL.GL_DEPTH_TEST);
		RenderingEngine.getInstance().gl.glDisable(GL.GL_LIGHTING);

		RenderingEngine.getInstance().gl.glDisable(GL.GL_DEPTH_TEST);
		RenderingEngine.getInstance().gl.glEnable(GL.GL_LIGHTING);
		RenderingEngine.getInstance().gl.glDisable(GL.GL_BLEND);
      
		RenderingEngine.getInstance().gl.glDisableClientState( GL.GL_VERTEX_ARRAY );
	}
	
	public AgileGraphics2D get_graphics2D()
	{
		return m_graphics2D;
	}

	public void register()
	{
		RenderingEngine.getInstance().registerCanvas(this);
	}

        public void add_gl_listener()
        {
          RenderingEngine.getInstance().add_gl_listener(this);
        }

        public void remove_gl_listener()
        {
          RenderingEngine.getInstance().remove_gl_listener(this);
        }

	public void set_Volume(GL_Texture texture)
	{
		// The texture is registered even when loadVolume then fails, so generate_volume may still
		// create it.
		m_texture_id = RenderingEngine.getInstance().m_texture_manager.add_texture(texture);
		
		if (!RenderingEngine.getInstance().loadVolume(getName(), texture))
		{
			System.err.println("Volume could not be loaded. No mesh bound to this view was found.");
		}
	}

	public void generate_volume()
	{
		if (m_texture_id!=-1)
		{
			// The generated() check keeps a texture from being created twice when this runs
			// repeatedly.
			if (!RenderingEngine.getInstance().m_texture_manager.get_texture(m_texture_id).generated())
			{
				RenderingEngine.getInstance().m_texture_manager.get_texture(m_texture_id).GenerateTexture();
			}
		}		
	}

	public View getView()
	{
		return m_view;
	}

	public void create_view()
	{
		m_view = new View(0,0,getWidth(),getHeight());
	}

	public void change_view()
	{
		// Only the stored viewport size changes; the GL viewport is set later, when View.reshape
		// or set_Viewport runs.
		m_view.set_viewport_HW(getWidth(), getHeight());
	}

	public void setLUT(GL_Texture t)
	{
		m_texture_lut_id = RenderingEngine.getInstance().m_texture_manager.add_texture(t);

		if (!RenderingEngine.getInstance().loadLUT(getName(),t))
		{
			System.err.println("LUT could not be loaded. No mesh bound to this view was found.");
		}
	}

	public void generate_LUT()
	{
		if (m_texture_lut_id!=-1)
		{
			if (!RenderingEngine.getInstance().m_texture_manager.get_texture(m_texture_lut_id).generated())
			{
				RenderingEngine.getInstance().m_texture_manager.get_texture(m_texture_lut_id).GenerateTexture();
			}
		}
	}
	public void setMprPlane(int mode, int thickness, Rectangle3d r)
	{
		// map the plane mode to the mesh technique
		int technique = -1;
		// Mode 1 maps to technique 0, modes 2 and 3 to technique 2, and mode 4 to technique 4; any
		// other mode leaves -1.
		switch (mode)
		{
			case 1:
				technique = 0;
				break;
			case 2:
			case 3:
				technique = 2;
				break;
			case 4:
				technique = 4;
				break;
		}

                ImagingMesh mesh = RenderingEngine.getInstance().get_imaging_mesh(getName());
		mesh.set_technique(technique);
		// The normal is copied into a new Vector3f, so the mesh doesn't share r.normal.
		mesh.set_plane_normal(new Vector3f(r.normal));
		mesh.set_plane(r);
	}

	public BufferedImage getSnapshot()
	{
	  return null;
	}
        /**
         * View.init creates the view's cameras, so it must run before View.reshape or setup_camera
         * use them.
         */
        public void init()
	{
                // adjust viewport and camera here
          getView().init();
	}
	public abstract void paintGraphics2D(Graphics2D g);

	/**
	 * The GL listener is removed before the engine disposes of the canvas.
	 */
	public void dispose()
	{
          remove_gl_listener();
          RenderingEngine.getInstance().disposeCanvas(this);
	}
}
