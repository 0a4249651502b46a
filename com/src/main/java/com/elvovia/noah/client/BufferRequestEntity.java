package com.elvovia.noah.client;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * An implementation of {@link RequestEntity} that simply writes a range of an
 * array of bytes directly to the http connection.
 */

public class BufferRequestEntity implements RequestEntity
{

   /** The byte array content sent to the server as the body of an http entity */
   private byte[] content;

   /** The range of the content to be sent */
   int offset, length;

   /** The optional content type header */
   private String contentType;

   /**
    * Constructs a BufferRequestEntity with the given content range, and with
    * an optional content-type.
    * 
    * @param content
    * byte array containing content
    * @param contentType
    * mime content type suitable to be used as a header value (OK to be null)
    */
   public BufferRequestEntity(byte[] content, int idx, int len, String contentType)
   {
      if (content == null)
      {
         throw new IllegalArgumentException("The content cannot be null");
      }
      this.content = content;
      offset = idx;
      length = len;
      this.contentType = contentType;
   }


   /**
    * Always returns <tt>true</tt>, since the array content is repeatable.
    * 
    * @return <tt>true</tt>
    */
   public boolean isRepeatable()
   {
      return true;
   }


   /**
    * Returns the optional content type parameter.
    * 
    * @return the content type supplied to the constructor, which may be
    *         <tt>null</tt>
    */
   public String getContentType()
   {
      return contentType;
   }


   /**
    * Writes the array bytes directly to the supplied stream.
    * 
    * @param out
    * The request output stream
    * @throws IOException
    * If an I/O problem occurs
    */
   public void writeRequest(OutputStream out)
      throws IOException
   {
      out.write(content, offset, length);
   }


   /**
    * Always returns the length of the content range.
    * 
    * @return The length of the content range
    */
   public long getContentLength()
   {
      return length;
   }


   /**
    * Return the encapsulated content
    */
   public byte[] getContent()
   {
      byte[] c = new byte[length];
      System.arraycopy(content, offset, c, 0, length);
      return c;
   }
}
