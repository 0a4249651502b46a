/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: a SOP class with the transfer syntaxes
 * offered (SCU) or accepted (SCP); "*" as SOP class or transfer syntax accepts any.
 */
package org.dcm4che2.net;

public class TransferCapability {
    public static final String SCU = "SCU";
    public static final String SCP = "SCP";
    private final String sopClass, role;
    private final String[] transferSyntax;

    public TransferCapability(String sopClass, String[] transferSyntax, String role) {
        this.sopClass = sopClass;
        this.transferSyntax = transferSyntax;
        this.role = role;
    }

    public String getSopClass() {
        return sopClass;
    }

    public String[] getTransferSyntax() {
        return transferSyntax;
    }

    public String getRole() {
        return role;
    }
}
