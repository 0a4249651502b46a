package com.elvovia.medical.imaging.model.source;

import java.io.IOException;

public class PackBits {
	/**
	 * A header n from 0 to 127 copies n+1 literal bytes. A header from -127 to -1 repeats the next
	 * byte 1-n times, and -128 is skipped. Decoding stops when the output is full. Running past
	 * the end of either array also ends it without error. Returns the input position reached.
	 */
	public static int decodePackBits(byte[] inch, int inchOff, byte[] inbaBuffer) throws IOException {
		int inoff = inchOff;
		int inPtr = 0;
		int nBytes = inbaBuffer.length;
		try {
			while (nBytes>inPtr) {//stop decoding when we have enough bytes
				int nHdr=inch[inoff++];
				if (nHdr>=0) {//nHdr+1 values following to be copied
					for(int j=0;j<nHdr+1;j++) {
						inbaBuffer[inPtr++]=inch[inoff++];
					}
				}
				else if (nHdr>-128) {//following byte to be repeated -nHdr+1 times
					int bRun =-nHdr+1;
					byte bRepeat =inch[inoff++];
					for(int j=0;j<bRun;j++) {
						inbaBuffer[inPtr++]=bRepeat;
					}
				}
				else {
					//-128 is a no-op: its header byte is already consumed
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			//Stop at the end of either buffer
		}
		return inoff;
	}

	/**
	 * Runs of 2 to 127 equal bytes are written as -(n-1) followed by the byte, so 5 equal bytes
	 * give -4. Literal blocks hold up to 128 bytes with header count-1. Returns the absolute end
	 * index in outbuff.
	 */
	public static int encodePackBits(byte[] inbuff, int buffOff, int length, byte[] outbuff, int outBuffOff) {
		int in = buffOff + length - 1; //last input index
		int nOutBuffPtr = outBuffOff;
		int nHdrPtr;
		int nRun = 0;
		int nNoRun = 0;

		byte cCourrent;

		while (buffOff <= in) { //while we have input to process
			cCourrent = inbuff[buffOff];
			nRun = 1; //by default we have only one byte in a row
			while ((nRun < 127) && (buffOff < in) && (inbuff[buffOff] == inbuff[buffOff + 1])){
				nRun++;
				buffOff++;
			}
			if (nRun>1) {
				buffOff++;
				outbuff[nOutBuffPtr++] = (byte)( - (nRun - 1) );
				outbuff[nOutBuffPtr++] = cCourrent;
			}
			nNoRun=0; //by default we have no norun
			nHdrPtr=nOutBuffPtr;
			// A literal block continues while the next byte differs from either of the two after
			// it, so an isolated equal pair stays inside the literal.
			while ((nNoRun < 128)
					&& ((buffOff < in && inbuff[buffOff] != inbuff[buffOff+1])
							|| (buffOff < in-1 && inbuff[buffOff] != inbuff[buffOff+2]))
					) {
				nNoRun++;
				outbuff[++nOutBuffPtr] = inbuff[buffOff++];
			}
			if (nNoRun > 0) {
				outbuff[nHdrPtr] = (byte)(nNoRun - 1);
				nOutBuffPtr++;
			}
			// A single trailing byte joins the current literal if it has room. Otherwise it is
			// written as a one-byte literal with header 0.
			if (buffOff == in) { //check for last byte
				if ((nNoRun > 0) && (nNoRun < 128)) {//last byte belongs to norun and we have space in norun header
					outbuff[nHdrPtr]++;
					outbuff[nOutBuffPtr++] = inbuff[buffOff++];
				}
				else { // start new run
					outbuff[nOutBuffPtr++] = 0;
					outbuff[nOutBuffPtr++] = inbuff[buffOff++];
				}
			}
		}

		return nOutBuffPtr;
	}
}
