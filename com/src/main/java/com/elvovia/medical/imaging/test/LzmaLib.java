package com.elvovia.medical.imaging.test;

import com.sun.jna.Library;
import com.sun.jna.ptr.IntByReference;

/**
 * Calls of the native LzmaLib library (LZMA SDK), loaded through JNA by FileZipper.
 */
public interface LzmaLib extends Library {

    int LzmaCompress(byte[] dest, IntByReference destLen, byte[] src, int srcLen, byte[] outProps,
            IntByReference outPropsSize, int level, int dictSize, int lc, int lp, int pb, int fb, int numThreads);

    int LzmaUncompress(byte[] dest, IntByReference destLen, byte[] src, IntByReference srcLen, byte[] props,
            int propsSize);
}
