/*
 * Replacement (a plain stand-in), written for this project, of agile2d.AgileGraphics2D (Java2D over OpenGL).
 * OpenGL is off in this code and nothing draws through this object.
 */
package agile2d;

import java.awt.Component;

public class AgileGraphics2D {
	public AgileGraphics2D(Component drawable) {
	}

	/** No OpenGL state is held, so there is nothing to reset. */
	public void resetAll() {
	}
}
