/*
 * Opens a frame with three OpenGL canvases that all show one volume texture through one lookup
 * table. main lays out the canvases and builds both textures from the singleton RenderingEngine.
 * It then attaches GL listeners and shows the frame. Next it registers each canvas and assigns the
 * volume and LUT, and it starts the engine last. Closing the window disposes the engine and exits.
 */
package com.elvovia.medical.imaging.processors.opengl;

import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.OpenGLCanvas;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform.GL_Texture;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.RenderingEngine;
import com.sun.opengl.util.BufferUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class RenderingEngineTest {

	public static void main(String[] args) {
		//Create a frame
		final JFrame frame = new JFrame("Elvovia OpenGL");
		
		//Create three canvases
		final OpenGLCanvas canvas = new OpenGLCanvas("Canvas1", "test") {
			private static final long serialVersionUID = 0L;
			@Override
			public void paintGraphics2D(Graphics2D g) {
				
			}
		};
		canvas.setPreferredSize(new Dimension(500, 800));
		
		final OpenGLCanvas canvas1 = new OpenGLCanvas("Canvas2", "test"){
			private static final long serialVersionUID = 0L;
			@Override
			public void paintGraphics2D(Graphics2D g) {
				
			}
		};
		canvas1.setPreferredSize(new Dimension(400, 800));

		
		final OpenGLCanvas canvas2 = new OpenGLCanvas("Canvas3", "test"){
			private static final long serialVersionUID = 0L;
			@Override
			public void paintGraphics2D(Graphics2D g) {
				
			}
		};
		canvas2.setPreferredSize(new Dimension(300, 800));
		

		//Set the canvas as content of the frame
		JComponent contentPane = (JComponent) frame.getContentPane();
		contentPane.setLayout(new BorderLayout());
		// West and east keep their preferred widths, so the center canvas gets about 1510 − 500 −
		// 400 = 610 pixels less the frame insets, whatever its own preferred width.
		contentPane.add(canvas, BorderLayout.WEST);
		contentPane.add(canvas1, BorderLayout.EAST);
		contentPane.add(canvas2, BorderLayout.CENTER);

		frame.setSize(1510, 800);
		

		//Create the rendering engine
		final RenderingEngine man=RenderingEngine.getInstance();
		
		//Generate the texture
		GL_Texture texture=generate_volume(null);
		
		//Generate the LUT
		GL_Texture LUT=generate_LUT(null);
		
		//Assign the gl_event listener
		canvas.add_gl_listener();
		canvas1.add_gl_listener();
		canvas2.add_gl_listener();
		
		//Dispose the engine and exit when the frame is closed
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Disposal and exit run on a new thread rather than on the event-dispatch thread
				// that delivers windowClosing.
				Thread t=new Thread(
				new Runnable(){

					public void run() {
						man.dispose();
						System.exit(0);		
					}
				
				});
				t.start();
		
			}
		});
		
		
		
		
		frame.setLocationRelativeTo(null);
		
		frame.setVisible(true);
		
		//Register the canvas for rendering
		canvas.register();
		canvas1.register();
		canvas2.register();
		
		//Set the volume to be rendered in the canvas
		canvas.set_Volume(texture);
		canvas1.set_Volume(texture);
		canvas2.set_Volume(texture);
		
		//Set the LUT for rendering
		canvas.setLUT(LUT);
		canvas1.setLUT(LUT);
		canvas2.setLUT(LUT);
		
		//Set the focus
		canvas.requestFocus();
		
		//Start Rendering
		man.start();
		

	}
/**
 * This function is used to generate a volume
 */
	public static GL_Texture generate_volume(GL_Texture texture)
	{
		String fileName="..//Data//mpr_dataset//img";
		String volume_name="Volume";
		int width=512;
		int height=512;
		// 512 × 512 × 70 voxels with a single luminance channel.
		int slices=70;
		int bits=8;
		
		GL gl=RenderingEngine.getInstance().gl;
		GL gl1=RenderingEngine.getInstance().gl;
		GL gl2=RenderingEngine.getInstance().gl;
		
		// The incoming argument is replaced here, so a new texture is returned whatever was
		// passed; main passes null.
		texture=new GL_Texture(volume_name, width, height, slices,GL.GL_LUMINANCE,GL.GL_LUMINANCE,bits,GL.GL_SHORT);
		
		texture.create_texture(fileName);
		
		return texture;
	}
/**
 * This function is used to generate a LUT
 */
	public static GL_Texture generate_LUT(GL_Texture LUT)
	{
		
		GL gl=RenderingEngine.getInstance().gl;
		GL gl1=RenderingEngine.getInstance().gl;
		GL gl2=RenderingEngine.getInstance().gl;
		int Table_size=3440,step=0, start=0,middle=0,end=0;
		int j=0,c=0,d=0;
		float inc=0;
		int r,g,b,opa;
		
		
		Table_size=3440;
		
		LUT=new GL_Texture("LUT", Table_size, 0, 0,GL.GL_RGBA, GL.GL_RGBA, 32, GL.GL_INT);
		step=0;
		start=1;
		middle=1501;
		end=Table_size;
		
		// Four components (RGBA) per table entry
		IntBuffer rgba_lut = BufferUtil.newIntBuffer(Table_size*4);
			
		// inc = 2^31 / 3439 ≈ 624450, so entry c gets gray level inc·c, rising from 0 to about
		// 2.1469e9 at entry 3438.
		inc = 2147483648.0f/(float)(Table_size-1);
		
		c=0;
		d=4;
		// j moves by 4 per entry, so j = 4·c and each pass writes one RGBA group; 3440 passes fill
		// all 13760 ints of the buffer.
		for(j = step; j <Table_size*d; j+=d)
		{
			// Holds while c < 3439, so only the last entry, 3439, sets its colour channels to
			// Integer.MAX_VALUE.
			if(j<((end-start)*d))
			{
				 r =(int) (inc*c);
				 g =(int) (inc*c);
				 b =(int) (inc*c);
			}
			else 
			{
					 r=Integer.MAX_VALUE;
					 g=Integer.MAX_VALUE;
					 b=Integer.MAX_VALUE;
			}
			rgba_lut.put(r);
			rgba_lut.put(g);
			rgba_lut.put(b);
			
		
			// True for c > 1500, so entries 0–1500 are fully transparent and 1501–3439 fully
			// opaque; the second test always holds inside the loop.
			if((j>((middle-start)*d)) && j<Table_size*d)
			{		
					opa =Integer.MAX_VALUE;
			}
			else
			{
				opa=0;
			}
			
			
			rgba_lut.put(opa);
			
			c=c+1;

		}
	
		
		LUT.create_LUT(rgba_lut);
		return LUT;
		

		
	}
}
