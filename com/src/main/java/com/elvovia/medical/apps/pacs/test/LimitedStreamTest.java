/*
 * Reads a local file through LimitedInputStream in two-byte chunks and prints the count and both
 * bytes for each read. It then wraps the same FileInputStream again with the limit argument 10 and
 * reads once more.
 */
package com.elvovia.medical.apps.pacs.test;

import com.elvovia.noah.common.stream.LimitedInputStream;

import java.io.FileInputStream;

public class LimitedStreamTest {

    public static void main(String[] args) throws Exception{

        FileInputStream fis = new FileInputStream("c:\\temp\\a.stream");
        LimitedInputStream lis = new LimitedInputStream(fis, 10);

        byte[] bytes = new byte[2];
        int numBytes;
        // On a one-byte read, bytes[1] still shows the value from the previous read.
        while ((numBytes = lis.read(bytes)) > 0) {
            System.out.println(numBytes + ": " + bytes[0] + ", " + bytes[1]);
        }
        lis.close();
        
        System.out.println();

        lis = new LimitedInputStream(fis, 10);
        while ((numBytes = lis.read(bytes)) > 0) {
            System.out.println(numBytes + ": " + bytes[0] + ", " + bytes[1]);
        }
        lis.close();
    }
}
