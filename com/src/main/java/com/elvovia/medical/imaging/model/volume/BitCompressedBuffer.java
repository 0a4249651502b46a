package com.elvovia.medical.imaging.model.volume;

/**
 * Implements 12 bit compressed short buffer using
 * only 75% instead of 100% memory.
 */
public class BitCompressedBuffer {

	byte[] bitBuffer;
	int itemsCount;
	
	// constructor needs short array containing
	// 12 bit unsigned shorts.
	BitCompressedBuffer(short[] buffer) {
		itemsCount = buffer.length;
		// Two 12-bit values share 3 bytes, and an odd count rounds up; for example, 5 items take
		// 3*3 = 9 bytes.
		bitBuffer = new byte[3*((buffer.length+1)/2)];
		for (int i=0; i<itemsCount; i++) {
			put(i, buffer[i]);
		}
	}
	
	/**
	 * Writes 12 bit unsigned short into buffer.
	 * @param i item number (must be in range 0 <= i < getItemsCount())
	 * @param v value to be written (must be 0 <= v <= 4095).
	 */
	public void put(int i, short v) {
		// Items 2k and 2k+1 share bytes 3k to 3k+2. The middle byte holds the low nibble of the
		// even item in its top half and the high nibble of the odd item in its bottom half.
		int idx = (i / 2)*3;
		if (i % 2 == 0) {
			bitBuffer[idx] = (byte) ((v >> 4) & 255);
			// Keeps the odd item's nibble in the shared byte.
			bitBuffer[idx+1] = (byte) (bitBuffer[idx + 1] & 15);
			bitBuffer[idx+1] = (byte) (bitBuffer[idx+1] | ((v & 15) << 4));
		} else {
			// Keeps the even item's nibble in the shared byte. v must be at most 4095 so that v>>8
			// fits in the low nibble.
			bitBuffer[idx+1] = (byte) ((bitBuffer[idx + 1]) & 240);
			bitBuffer[idx+1] = (byte) ((bitBuffer[idx+1]) | ((v>>8) & 255));
			bitBuffer[idx+2] = (byte) (v & 255);
		}
	}
	
	/**
	 * Reads 12 bit unsigned short from buffer.
	 * @param i item number (must be in range 0 <= i < getItemsCount())
	 * @return value (must be 0 <= v <= 4095).
	 */
	public short get(int i) {
		int idx = (i / 2)*3;
		if (i % 2 == 0) {
			// For example, 4001 is 0xFA1: byte idx holds 0xFA and the top nibble of idx+1 holds
			// 0x1, giving (0xFA<<4)|1 = 4001.
			return (short)(((bitBuffer[idx] & 255)<<4) | ((bitBuffer[idx+1] & 240) >> 4));
		} else {
			short s = (short)((bitBuffer[idx+1] & 15) << 8);
			return (short)(s | (bitBuffer[idx+2] & 255));
		}
	}
	
	/**
	 * Returns number of items.
	 * @return number of items.
	 */
	public int getItemsCount() {
		return itemsCount;
	}

	/**
	 * Test method. 
	 * @param args ignored.
	 */
	public static void main(String[] args) {
		// Five values exercise the odd last item that has no partner.
		short[] buffer = {4001,1245,1035,1111,111};
		BitCompressedBuffer encoder = new BitCompressedBuffer(buffer);
		
		for (int i=0; i<encoder.getItemsCount(); i++)
			System.out.println(encoder.get(i));
	}

}
