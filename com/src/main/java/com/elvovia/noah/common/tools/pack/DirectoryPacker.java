/*
 * Writes a directory tree into a zip file, one entry per file or directory, with entry names that
 * start at the packed directory's own name. Entry data is not the raw file: names ending in "jar"
 * are Pack200-packed straight into the entry, and every other file is bzip2-compressed into memory
 * through a pooled stream, then copied in. pack opens and closes the zip, packFile recurses,
 * addEntry writes each entry, and copy moves bytes through the one static buffer, so only one
 * packing run should be active at a time.
 */
package com.elvovia.noah.common.tools.pack;

import com.elvovia.noah.common.stream.BufferInputStream;
import com.elvovia.noah.common.stream.BufferOutputStream;
import com.elvovia.noah.common.stream.bzip.CBZip2OutputStream;
import com.elvovia.noah.common.stream.bzip.CBZip2StreamPool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarInputStream;
import java.util.jar.Pack200;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DirectoryPacker
{
    /**
     * 8 KB; also sets the size of the BufferedOutputStream in pack.
     */
    final static byte[] buffer = new byte[0x2000];

    public static void main(String[] args) throws Exception
    {
        File dirIn = new File("C:\\Documents and Settings\\jdoe\\My Documents\\temp\\jre");
        File zipOut = new File("C:\\Documents and Settings\\jdoe\\My Documents\\temp\\jre.zip");

        pack(dirIn, zipOut);
    }

    public static void pack(File dirIn, File zipOut) throws IOException
    {
        // Delete if the target exists
        zipOut.delete();

        FileOutputStream out = new FileOutputStream(zipOut);
        try
        {
            BufferedOutputStream bout = new BufferedOutputStream(out, buffer.length);
            ZipOutputStream zos = new ZipOutputStream(bout);

            // Passing the parent as root keeps the directory's own name as the first path element,
            // e.g. packing temp/jre gives entries jre/, jre/bin/ and so on.
            packFile(dirIn.getAbsoluteFile().getParentFile(), dirIn, zos);

            // Closing the zip stream writes the central directory and flushes through bout into
            // out. out is closed again in finally, which also covers a failure before this line.
            zos.close();
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Depth-first walk: each directory entry is written before its children. Entry names are
     * relative to root, the folder that holds the packed directory.
     */
    protected static void packFile(File root, File in, ZipOutputStream zos) throws IOException
    {
        addEntry(root, in, zos);

        if(in.isDirectory())
        {
            File[] children = in.listFiles();

            // listFiles returns null when the directory cannot be read, so such a directory is
            // kept as an empty entry; children follow listFiles order.
            if(children != null)
                for(File child : children)
                    packFile(root, child, zos);
        }

    }

    protected static void addEntry(File root, File file, ZipOutputStream zos) throws IOException
    {
        // The path below root, with '/' separators, is the entry name.
        String name = root.toPath().relativize(file.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');

        System.out.println(name);

        boolean dir = file.isDirectory();

        // A trailing slash marks the entry as a directory, and it gets no data.
        if(dir)
            name = name + "/";

        ZipEntry entry = new ZipEntry(name);

        zos.putNextEntry(entry);

        FileInputStream fis = null;

        try
        {
            if(!dir)
            {
                fis = new FileInputStream(file);

                // The test is on the last three letters of the name, with no dot required.
                if(name.endsWith("jar"))
                    Pack200.newPacker().pack(new JarInputStream(fis), zos);
                else
                {
                    final BufferOutputStream compressed = new BufferOutputStream((int) (file.length() / 2));

                    CBZip2OutputStream bzip2 = CBZip2StreamPool.getInstance().getOutputStream(compressed);

                    try
                    {
                        copy(fis, bzip2);
                        // Closing finishes the bzip2 stream: its last block and trailer reach compressed.
                        bzip2.close();
                    }
                    finally
                    {
                        // The stream goes back to the pool even when copying fails.
                        CBZip2StreamPool.getInstance().recycleStream(bzip2);
                    }

                    final BufferInputStream sourcePackage = new BufferInputStream();

                    sourcePackage.setBuffer(compressed.toByteArray(), 0, compressed.size());

                    // The entry's data is the whole finished bzip2 stream.
                    copy(sourcePackage, zos);
                }
            }

            zos.closeEntry();
        }
        finally
        {
            if(fis != null) fis.close();
        }
    }

    /**
     * Neither stream is closed here; the callers close them.
     */
    protected static void copy(final InputStream in, final OutputStream out) throws IOException
    {
        int read = 0;

        while(-1 !=(read = in.read(buffer)))
        {
            out.write(buffer, 0, read);
        }
    }
}
