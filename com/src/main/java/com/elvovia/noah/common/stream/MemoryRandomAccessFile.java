/*
 * Keeps one cursor over a fixed byte array, moved by seek and skipBytes and advanced by read and
 * write; neither read nor write grows the array.
 */
package com.elvovia.noah.common.stream;

public class MemoryRandomAccessFile {

	int pos;
	
	byte[] buffer; 
	
	public MemoryRandomAccessFile(byte[] buffer) {
		
		this.buffer = buffer;
		pos = 0;
	}
	
	public void seek(long pos) {
		
		this.pos = (int)pos;
	}
	
	public int skipBytes(int bytes) {
		
		pos = Math.min(pos + bytes, buffer.length);
		return pos;
	}
	
	public int read(byte[] bytes) {
		
		int startIdx = pos;
		// Copies only up to the array end: with pos 6, an 8-byte array and a 4-byte request, 2
		// bytes are copied.
		int length = Math.min(pos + bytes.length, buffer.length)
				- 1 - startIdx + 1;
		System.arraycopy(buffer, pos, bytes, 0, length);
		
		pos += length;
		return length;
	}
	
	public void write(byte[] bytes) {
		
		int startIdx = pos;
		int length = Math.min(pos + bytes.length, buffer.length)
				- 1 - startIdx + 1;
		System.arraycopy(bytes, 0, buffer, pos, length);
		
		pos += length;
	}
}
