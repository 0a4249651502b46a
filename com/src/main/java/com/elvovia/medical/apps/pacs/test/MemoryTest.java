/*
 * Probes memory by mapping a large file into memory, allocating a large set of short arrays on the
 * heap, then printing JVM and operating-system memory figures. getRemainingMemory combines both
 * views into a single estimate.
 */
package com.elvovia.medical.apps.pacs.test;

import com.elvovia.noah.common.tools.NoahFileTools;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MemoryTest {

    /**
     * Returns the smaller of unused heap (max minus used) and free physical memory. With a
     * 1,000,000,000-byte max, 300,000,000 used and 500,000,000 free physical bytes, it returns
     * 500,000,000. If the heap max is undefined, getMax gives -1 and the result is negative.
     */
    public static long getRemainingMemory() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        long availableHeap = heapUsage.getMax() - heapUsage.getUsed();
        OperatingSystemMXBean operatingSystemBean
            = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
        long availablePhysicalMemory = operatingSystemBean.getFreePhysicalMemorySize();
        return Math.min(availableHeap, availablePhysicalMemory);
    }

    
    public static void main(String[] args) throws Exception{
        File swapFile = new File("c:\\temp\\swap.dat");
        swapFile.delete();
        RandomAccessFile raf = new RandomAccessFile(swapFile, "rw");
        NoahFileTools.growFileUsingSeek(raf, 800000000);
        raf.seek(0);
        FileChannel fc = raf.getChannel();
        // The map covers the whole file length, which must stay within Integer.MAX_VALUE bytes for
        // FileChannel.map.
        MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_WRITE, 0, swapFile.length());

        mbb.put(100000, (byte)10);
        System.out.println(mbb.get(100000));

        int maxArrays = 50;
        short[][] array = new short[maxArrays][];
        // Fifty arrays of 10,000,000 shorts need about 1,000,000,000 bytes of heap, so a smaller
        // max heap ends in OutOfMemoryError before the figures print.
        for (int i = 0; i < maxArrays; i++) {
            short[] s = new short[10000000];
            array[i] = s;
        }

        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        System.out.println(memoryBean.getHeapMemoryUsage().getMax());
        System.out.println(memoryBean.getNonHeapMemoryUsage().getMax());
        System.out.println(Runtime.getRuntime().totalMemory());
        System.out.println();
        OperatingSystemMXBean operatingSystemBean
            = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
        System.out.println(operatingSystemBean.getTotalPhysicalMemorySize());
        System.out.println(operatingSystemBean.getFreePhysicalMemorySize());
        System.out.println(operatingSystemBean.getCommittedVirtualMemorySize());
        System.out.println(getRemainingMemory());
    }
}
