/*
 * A GLCanvas subclass whose constructors hand capabilities, and optionally a chooser, context and
 * device, straight to GLCanvas, plus a java2Dpaint method that draws a fixed red label and raised
 * rectangle onto a given Graphics2D.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;

import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLCapabilitiesChooser;
import javax.media.opengl.GLContext;

public class GLCanvasRenderer extends GLCanvas
{
  public GLCanvasRenderer(GLCapabilities capabilities)
  {
    super(capabilities);
  }
  public GLCanvasRenderer(GLCapabilities capabilities,
                          GLCapabilitiesChooser chooser,
                          GLContext context,
                          GraphicsDevice device)
  {
    // Passing an existing GLContext lets this canvas share textures and buffers with that context.
    super(capabilities,chooser,context,device);
  }

  public void java2Dpaint(Graphics2D g)
  {
    g.setColor(Color.RED);
    g.drawString("test lalala",200,200);
    g.draw3DRect(600,10,40,40,true);
  }
}
