/*
 * Holds a start index, end index and size for a buffer range, each -1 until assigned.
 */
package com.elvovia.medical.imaging.processors.opengl.RenderingEngine.Platform;

public class BufferIndices {
	public int start_index;
	public int end_index;
	public int size;

	public BufferIndices() {
		start_index = -1;
		end_index = -1;
		size = -1;
	}
}
