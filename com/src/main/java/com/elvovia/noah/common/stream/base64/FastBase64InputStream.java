package com.elvovia.noah.common.stream.base64;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Reads base64-encoded bytes from the given stream and returns them decoded.
 */
public class FastBase64InputStream extends FilterInputStream
{
    public FastBase64InputStream(InputStream in)
    {
        super(Base64.getDecoder().wrap(in));
    }
}
