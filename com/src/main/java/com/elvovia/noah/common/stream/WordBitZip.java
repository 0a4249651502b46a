package com.elvovia.noah.common.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compress (zip) a short array. The short array must contain positive number
 * from 0 to 4095 (0x0FFF) (i.e. 12 bit values).
 * 
 */
public class WordBitZip {
	
	/**
	 * Encode 
	 * 
	 * @param values
	 * @param bitRange
	 * @param stream
	 * @param writeLength
	 * @throws IOException
	 */
	public static void encode(short[] values, int bitRange, OutputStream stream, boolean writeLength) throws IOException {
		
		// decode() must get the same bitRange; it must cover the largest value and be at most 15,
		// so each value ends within the three buffered bytes.
		int length = values.length;
		// decode() always reads this two-byte length, low byte first, so it must be below 65536:
		// 300 goes out as 0x2C, 0x01.
		if (writeLength) {
			stream.write(values.length & 0xFF);
			stream.write(values.length >>> 8);
		}
		
		// compression output array
		int[] compressedBytes = new int[3];

		// absolute bit position
		long absoluteBitIdx = 16;
		
		// store start position of byte triplet
		int tripletStartIdx = 2;

		// loop over values
		for (int iByte = 0; iByte < length; iByte++) {

			// Below 256 a value costs a 1 flag bit plus 8 bits, otherwise a 0 flag plus bitRange
			// bits: with bitRange 12, 0x26 takes 9 bits and 0x212 takes 13.
			short curByte = values[iByte];
			
			// idx to byte where next N bits are stored
			int byteIdx = (int)(absoluteBitIdx / 8);
			
			// bit offset in byte
			int bitIdx = (int)(absoluteBitIdx % 8);
			
			// relative byte index within triplet
			int relIdx = byteIdx - tripletStartIdx;

			// byte index is outside triplet?
			if (relIdx == 1) {
				
				// write first byte
				stream.write(compressedBytes[0]);
				
				// shift buffers
				compressedBytes[0] = compressedBytes[1];
				// Bytes leave only once the next value starts past them; after the shift it always
				// starts in compressedBytes[0].
				compressedBytes[1] = compressedBytes[2];
				compressedBytes[2] = 0;
				
				// adjust start position
				tripletStartIdx++;
			}
			else
			if (relIdx == 2) {
				
				// write first two bytes
				stream.write(compressedBytes[0]);
				stream.write(compressedBytes[1]);
				
				// shift buffers
				compressedBytes[0] = compressedBytes[2];
				compressedBytes[1] = 0;
				compressedBytes[2] = 0;
				
				// adjust start position
				tripletStartIdx += 2;								
			}

			// store current value
			int bitLength = 7 - bitIdx;
			
			// does current word lie within 8 bits?
			if (curByte < 256) {

				// set single bit
				compressedBytes[byteIdx - tripletStartIdx] |= ((1 << bitLength) & 0xFF);

				// store first N bits
				compressedBytes[byteIdx - tripletStartIdx] |= ((curByte) >>> (8 - bitLength)) & 0xFF;

				// store last (7 - N) bits in next byte
				compressedBytes[byteIdx - tripletStartIdx + 1] |= ((curByte) << bitLength) & 0xFF;
				
				// jump forward 9 bit 
				absoluteBitIdx += 9;

			//
			// store word which does not fit into 8 bit
			//
			} else {
								
				// Bits left after the 7 - bitIdx that share the flag's byte: bitRange 12 at bitIdx
				// 5 leaves 10, stored as 8 in the next byte and 2 at the top of the third.
				bitLength = (bitRange - 7 + bitIdx);
				
				// store leading bits (the flag bit stays 0)
				compressedBytes[byteIdx - tripletStartIdx] |= ((curByte) >>> bitLength) & 0xFF;
	
				// check if remaining bits for final word still exceeds 8 bit
				if (bitIdx >= 16 - bitRange)
				{
					// fill first bytes
					bitLength -= 8;
					compressedBytes[byteIdx - tripletStartIdx + 1] |= ((curByte) >>> bitLength) & 0xFF;

					// fill last byte
					compressedBytes[byteIdx - tripletStartIdx + 2] |= ((curByte) << (8 - bitLength)) & 0xFF;
				}

				// store last remaining bits
				else
				{
					// At most 8 bits remain: bitRange 12 at bitIdx 0 leaves 5, set at the top of
					// the next byte.
					compressedBytes[byteIdx - tripletStartIdx + 1] |= ((curByte) << (8 - bitLength)) & 0xFF;
				}
		
				// jump forward bitRange + 1 bits
				absoluteBitIdx += (bitRange + 1);
			}
		}

		// The whole triplet is written, zero bits included, so decode(), which always holds three
		// bytes, consumes exactly the bytes written here.
		stream.write(compressedBytes[0]);
		stream.write(compressedBytes[1]);
		stream.write(compressedBytes[2]);
	}

	/**
	 * Decode
	 * 
	 * @return
	 * @throws IOException
	 */
	public static short[] decode(InputStream stream, int bitRange) throws IOException {
		
		// get length
		int length = stream.read() | (stream.read() << 8);

		// allocate output array
		short[] values = new short[length];

		// compressed input chunk
		int[] chunkBytes = new int[3];

		// absolute bit position
		long absoluteBitIdx = 16;
		
		// store start position of byte triplet
		int tripletStartIdx = 2;

		// read first byte triplet
		chunkBytes[0] = stream.read();
		chunkBytes[1] = stream.read();
		chunkBytes[2] = stream.read();
		
		for (int iByte = 0; iByte < length; iByte++) {
			
			// idx to byte where next N bits are stored
			int byteIdx = (int)(absoluteBitIdx / 8);
			
			// bit offset in byte
			int bitIdx = (int)(absoluteBitIdx % 8);

			// relative byte index within triplet
			int relIdx = byteIdx - tripletStartIdx;

			// byte index is outside triplet?
			if (relIdx == 1) {
				
				// shift buffers
				chunkBytes[0] = chunkBytes[1];
				chunkBytes[1] = chunkBytes[2];
				chunkBytes[2] = stream.read();
				
				// adjust start position
				tripletStartIdx++;
			}
			else
			if (relIdx == 2) {
				
				// shift buffers
				chunkBytes[0] = chunkBytes[2];
				chunkBytes[1] = stream.read();
				chunkBytes[2] = stream.read();
				
				// adjust start position
				tripletStartIdx += 2;								
			}
			
			// recover current value
			int compressedPart1 = chunkBytes[byteIdx - tripletStartIdx] & 0xFF;
			// Keeps the 7 - bitIdx bits after the flag: bitIdx 2 gives ~(-32) = 0x1F.
			int bitmask = ~(-128 >> bitIdx);
			int compressedPart2 = chunkBytes[(byteIdx - tripletStartIdx) + 1] & 0xFF;
			// Used only when the value spans three bytes.
			int compressedPart3 = chunkBytes[(byteIdx - tripletStartIdx) + 2] & 0xFF;

			int bitLength2 = 7 - bitIdx;

			// check first byte bit which controls cut off of high or low most bits
			int bitCheck = (1 << bitLength2) & 0xFF;
			
			// get 8 bit word
			if ((compressedPart1 & bitCheck) == bitCheck)
			{ 
				
				int resBitIdx = 7 - bitIdx;
				// At bitIdx 2 the 5 low bits of part1 move up 3 and the top 3 bits of part2 fill
				// in.
				values[iByte] = (short) (((compressedPart1 & bitmask) << (bitIdx + 1)) | (compressedPart2 >>> resBitIdx));
				absoluteBitIdx += 9;
			}
			else
			{
				bitLength2 = bitRange - 7 + bitIdx;
				
				// Same split as encode(): the tail reaches a third byte when more than 8 bits
				// remain.
				if (bitIdx >= 16 - bitRange) {
					bitLength2 -= 8;
					values[iByte] = (short) (((compressedPart1 & bitmask) << (bitLength2 + 8)) |
							(compressedPart2 << bitLength2) |
							(compressedPart3 >>> (8 - bitLength2)));
				} else {
					values[iByte] = (short) ((compressedPart1 & bitmask) << bitLength2 | (compressedPart2 >>> (8 - bitLength2)));
				}

				absoluteBitIdx += (bitRange + 1);				
			}

		}

		return values;
	}
	
    /**
     * Create a string representation of a byte.
     * 
     * @param byteStr Byte value
     * @return String containing the byte bits
     */
    protected static String bitsToString(byte byteStr)
    {
    	StringBuffer str = new StringBuffer();
    	int curBit = 0x80;
    	for (int iIdx = 0; iIdx < 8; iIdx++)
    	{
    		str.append(((byteStr & curBit) == curBit)?"1":"0");
    		curBit >>>= 1;
    	}
    	return str.toString();
    }
    
    /**
     * Create a string representation of a word.
     * 
     * @param intStr Word value
     * @param bitNumber Number of bits to show
     * @return String containing the word bits
     */
    protected static String bitsToString(int intStr, int bitNumber)
    {
    	StringBuffer str = new StringBuffer();
    	// Starts at bit 11 for 12 bits and at bit 9 for anything else; a comma precedes the low
    	// byte.
    	int curBit = bitNumber == 12?0x800:0x200;
    	
    	for (int iIdx = 0; iIdx < bitNumber; iIdx++)
    	{
    		if (curBit == 0x80) {
    			str.append(",");
    		}
    		str.append(((intStr & curBit) == curBit)?"1":"0");
    		curBit >>>= 1;
    	}
    	return str.toString();
    }

	/**
	 * Create a string representation of an array containing integers.
	 * 
	 * @param intStr
	 *            Word values
	 * @return String containing the values
	 */
	protected static String valuesToString(short[] intStr) {

		StringBuffer str = new StringBuffer();
		str.append("{");
		int len = intStr.length;
		for (int iIdx = 0; iIdx < len; iIdx++) {
			str.append(intStr[iIdx]);
			if (iIdx < len - 1) {
				str.append(",");
			}
		}
		str.append("}");

		return str.toString();
	}

	
	public static void main(String[] args) throws IOException {
		
		short[] bytes = { (short) 0xA, (short) 0x212, (short) 0x26, (short) 0x1EC, (short) 0x92,
				(short) 0xFF, (short) 0x400, (short) 0x339 };

		System.out.println(valuesToString(bytes));
		
		BufferOutputStream out = new BufferOutputStream();
		encode (bytes, 12, out, true);
		// The copy holds exactly the written bytes, while toByteArray() returns the whole backing
		// array.
		byte[] compressedBuffer = out.toByteArrayCopy();

		BufferInputStream in = new BufferInputStream();
		in.setBuffer(compressedBuffer, 0, compressedBuffer.length);
		bytes = decode(in, 12);

		System.out.println(valuesToString(bytes));
	
	}
}
