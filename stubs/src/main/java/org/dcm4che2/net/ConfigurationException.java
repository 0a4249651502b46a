/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: the network configuration does not allow
 * the operation.
 */
package org.dcm4che2.net;

public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }
}
