/*
 * Answers questions about the host: operating system and architecture flags from system properties
 * read once at class load, the processor count, and the network interfaces that are up and neither
 * virtual nor loopback. It also estimates memory and checks reachability by ping. Those two launch
 * external commands and scan their standard output for marker text. Each returns its default of 0
 * or false when the command fails or the marker is absent. Every launched process goes through
 * release in a finally block.
 */
package com.elvovia.noah.common.tools;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class SystemTools {

    /**
     * Lower-cased once here, so the on* checks below can match with a plain indexOf.
     */
    static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    static final String DATA_ARCH = System.getProperty("sun.arch.data.model");
    static final String OS_ARCH = System.getProperty("os.arch").toLowerCase();
    static final int CPUs = Runtime.getRuntime().availableProcessors();

    public static int availableProcessors() {
        return CPUs;
    }

    public static boolean onWindows() {
        return OS_NAME.indexOf("windows") >= 0;
    }

    public static boolean onSolaris() {
        return (OS_NAME.indexOf("solaris") >= 0) || (OS_NAME.indexOf("sunos") >= 0);
    }

    public static boolean onLinux() {
        return OS_NAME.indexOf("linux") >= 0;
    }

    public static boolean on32bit() {
        return DATA_ARCH.equals("32");
    }

    public static boolean on64bit() {
        return DATA_ARCH.equals("64");
    }

    public static boolean onX86() {
        return OS_ARCH.equals("x86");
    }

    public static boolean onSparc() {
        return OS_ARCH.equals("sparc");
    }

    /**
     * Starts with room for four entries; interfaces that are down, virtual or loopback are
     * skipped, and each other one is wrapped in the order it is listed.
     */
    public static ArrayList<HardwareNetAddress> getHardwareNetAddresses() throws SocketException {
        ArrayList<HardwareNetAddress> networkHardwareAddresses = new ArrayList<HardwareNetAddress>(4);
        Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
        for (NetworkInterface netInterface : Collections.list(netInterfaces))
            if ((!netInterface.isUp()) || (netInterface.isVirtual()) || (netInterface.isLoopback()))
                continue;
            else
                networkHardwareAddresses.add(new HardwareNetAddress(netInterface));
        return networkHardwareAddresses;
    }

    /**
     * Only the Windows branch does anything; on Linux, Solaris or any other system the result
     * stays 0, as it also does when the command fails or the phrase never appears.
     */
    protected static long getSystemMemory() {
        long mem = 0;
        // provide estimate of installed system memory (only determined on Windows)
        if (SystemTools.onWindows()) {
            Process p = null;
            try {
                p = Runtime.getRuntime().exec("cmd /C mem");
                InputStreamReader isr = new InputStreamReader(p.getInputStream());
                LineNumberReader lnr = new LineNumberReader(isr);
                String line = lnr.readLine();
                int matchIndex = -1;
                while (line != null) {
                    matchIndex = line.toLowerCase().indexOf("bytes total contiguous extended memory");
                    if (matchIndex >= 0) {
                        break;
                    }
                    line = lnr.readLine();
                }
                // Requires the phrase to start after column 0. The number is the text before it
                // minus the one separating character, trimmed; a parse failure lands in the empty
                // catch and leaves 0.
                if (matchIndex > 0) {
                    mem = Long.parseLong(line.substring(0, matchIndex - 1).trim());
                }
            } catch (Exception e) {
            } finally {
                release(p);
            }
        } else if (SystemTools.onLinux()) {
        } else if (SystemTools.onSolaris()) {

        }
        return mem;
    }

    public static boolean ping(String ip) {
        boolean ready = false;
        if (SystemTools.onWindows()) {
            Process p = null;
            try {
                // Passes the address as its own array element, so it is never split on spaces;
                // sends one echo request with a 4000 ms reply timeout.
                p = Runtime.getRuntime().exec(new String[]{"ping", "-n", "1", "-w", "4000", ip});
                InputStreamReader isr = new InputStreamReader(p.getInputStream());
                LineNumberReader lnr = new LineNumberReader(isr);
                String line = lnr.readLine();
                int matchIndex = -1;
                while (line != null) {
                    matchIndex = line.toLowerCase().indexOf("packets:");
                    if (matchIndex >= 0) {
                        break;
                    }
                    line = lnr.readLine();
                }
                if (matchIndex >= 0) {
                    // A statistics line containing "Lost = 0 (0% loss)" makes the text after "lost
                    // = " start with 0, which counts as reachable.
                    int match = line.toLowerCase().indexOf("lost = ");
                    if (match >= 0) {
                        if (line.substring(match + "lost = ".length()).startsWith("0")) {
                            ready = true;
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                release(p);
            }
        } else if (SystemTools.onSolaris() || SystemTools.onLinux()) {
            Process p = null;
            try {
                // On Solaris only the address is passed; on Linux one echo request is sent and a
                // zero exit status also counts as success. Otherwise success needs an output line
                // containing "is alive", and lines are read until it appears or output ends.
                p = Runtime.getRuntime().exec(SystemTools.onLinux() ? new String[]{"ping", "-c", "1", ip} : new String[]{"ping", ip});
                InputStreamReader isr = new InputStreamReader(p.getInputStream());
                LineNumberReader lnr = new LineNumberReader(isr);
                String line = lnr.readLine();
                int matchIndex = -1;
                while (line != null) {
                    matchIndex = line.toLowerCase().indexOf("is alive");
                    if (matchIndex >= 0) {
                        break;
                    }
                    line = lnr.readLine();
                }
                // waitFor is reached only on Linux when no "is alive" line was found, after the
                // output has been read to its end.
                if (matchIndex >= 0 || (SystemTools.onLinux() && p.waitFor() == 0)) {
                    ready = true;
                }
            } catch (Exception e) {
            } finally {
                release(p);
            }
        }
        return ready;
    }

    /**
     * Closes all three process streams before destroy; an IOException from any close skips the
     * remaining closes, but destroy still runs.
     */
    private static void release(Process p) {
        if (p == null) {
            return;
        }
        try {
            p.getInputStream().close();
            p.getErrorStream().close();
            p.getOutputStream().close();
        } catch (IOException e) {
        }
        p.destroy();
    }

}
