package com.elvovia.noah.common.stream.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Writes the bytes base64-encoded to the given stream; close writes the final group.
 */
public class FastBase64OutputStream extends FilterOutputStream
{
    public FastBase64OutputStream(OutputStream out)
    {
        super(Base64.getEncoder().wrap(out));
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }
}
