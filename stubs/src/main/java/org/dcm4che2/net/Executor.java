/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: runs the association readers, the listeners
 * and multi-response writers.
 */
package org.dcm4che2.net;

public interface Executor {
    void execute(Runnable command);
}
