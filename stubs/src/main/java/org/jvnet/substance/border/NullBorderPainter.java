/*
 * Replacement, written for this project, of org.jvnet.substance.border.NullBorderPainter. The project only sets
 * it as the value of a client property; this look and feel paints with Metal and does not read it.
 */
package org.jvnet.substance.border;

public class NullBorderPainter {
}
