/*
 * Classifies an image plane as axial, coronal or sagittal from a patient position string and the
 * six row and column direction cosines, and keeps the geometry it derives for callers. Each slice
 * vector is measured by angle against fixed head, face and left axes. The angles are then sorted
 * by how close each axis lies to the line of the vector, and the axes closest to the two slice
 * vectors decide the label. Coronal and sagittal are swapped unless the position reads as supine
 * or prone. Each slice vector also gets an octant number, and all state is set once in the
 * constructor and only read afterwards.
 */
package com.elvovia.medical.imaging.model.geometry;

import java.util.Arrays;
import java.util.Comparator;

import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class OrientationOfSlice {
    public static final String SUPERIOR = "S";
    public static final String INFERIOR = "I";
    public static final String ANTERIOR = "A";
    public static final String POSTERIOR = "P";
    public static final String LEFT = "L";
    public static final String RIGHT = "R";

    /**
     * Position suffixes are matched with endsWith, so a position such as HFS counts as supine and
     * FFDL as lying left.
     */
    public static final String LYING_SUPINE = "S";
    public static final String LYING_PRONE = "P";
    public static final String LYING_LEFT = "DL";
    public static final String LYING_RIGHT = "DR";
    /**
     * Possible values of getOrientationDescription.
     */
    public static final String AXIAL = "Axial";
    public static final String CORONAL = "Coronal";
    public static final String SAGITTAL = "Sagittal";
    public static final String UNDEFINED = "Undefined";


    /**
     * Set to UNDEFINED when the position or the orientation is missing.
     */
    private String orientation;
    private boolean lyingProne = false;
    private boolean lyingSupine = false;
    private boolean lyingLeft = false;
    private boolean lyingRight = false;
    /**
     * Fixed patient axes (0,0,1), (0,-1,0) and (1,0,0), created only when a position is given and
     * null otherwise.
     */
    private Vector3d patientHeadVector, patientFaceVector, patientLeftVector;
    /**
     * Row direction of the image; sliceYvector below is the column direction.
     */
    private Vector3d sliceXvector;
    private Vector3d sliceYvector;
    /**
     * Angles in radians from 0 to π, as given by Vector3d.angle; they stay 0 when no orientation
     * was given.
     */
    public double sliceXvector_patientHead_angle;
    public double sliceXvector_patientFace_angle;
    public double sliceXvector_patientLeft_angle;
    public double sliceYvector_patientHead_angle;
    public double sliceYvector_patientFace_angle;
    public double sliceYvector_patientLeft_angle;
    /**
     * The same three angles for each slice vector, reordered so that index 0 belongs to the axis
     * the vector lies closest to, in either direction.
     */
    Double[] sliceXangles;
    Double[] sliceYangles;
    /**
     * Octant numbers from findSubvolumePartition.
     */
    int sliceXvectorPartition;
    int sliceYvectorPartition;

    public OrientationOfSlice(DicomObject p) {
        this(p.getString(Tag.PatientPosition),
                p.getDoubles(Tag.ImageOrientationPatient));
    }

    /**
     * imageOrientation must hold at least six values, the row direction followed by the column
     * direction.
     */
    public OrientationOfSlice(String patientPosition, double[] imageOrientation) {

        if (patientPosition == null)
            orientation = UNDEFINED;
        else {
            // The suffix tests are independent; HFDL sets only lyingLeft, so neither the supine
            // nor the prone test holds for it.
            lyingProne = patientPosition.endsWith(LYING_PRONE);
            lyingSupine = patientPosition.endsWith(LYING_SUPINE);
            lyingLeft = patientPosition.endsWith(LYING_LEFT);
            lyingRight = patientPosition.endsWith(LYING_RIGHT);

            // The axes do not depend on the position, and the face axis points along negative y.
            patientHeadVector = new Vector3d(0, 0, 1);
            patientFaceVector = new Vector3d(0, -1, 0);
            patientLeftVector = new Vector3d(1, 0, 0);

            if (imageOrientation == null)
                orientation = UNDEFINED;
            else {
                // row direction cosines followed by column direction cosines
                sliceXvector = new Vector3d(imageOrientation[0], imageOrientation[1], imageOrientation[2]);
                sliceYvector = new Vector3d(imageOrientation[3], imageOrientation[4], imageOrientation[5]);

                sliceXvector_patientHead_angle = sliceXvector.angle(patientHeadVector);
                sliceXvector_patientFace_angle = sliceXvector.angle(patientFaceVector);
                sliceXvector_patientLeft_angle = sliceXvector.angle(patientLeftVector);
                sliceYvector_patientHead_angle = sliceYvector.angle(patientHeadVector);
                sliceYvector_patientFace_angle = sliceYvector.angle(patientFaceVector);
                sliceYvector_patientLeft_angle = sliceYvector.angle(patientLeftVector);

                sliceXangles = new Double[3];
                sliceXangles[0] = sliceXvector_patientHead_angle;
                sliceXangles[1] = sliceXvector_patientFace_angle;
                sliceXangles[2] = sliceXvector_patientLeft_angle;
                // Sorting by deviation puts the best-aligned axis first. For an axial slice with
                // X=(1,0,0) and Y=(0,1,0), the X angles are head π/2, face π/2 and left 0, so left
                // comes first. The Y angles are π/2, π and π/2, so the face angle π comes first,
                // because π folds to a deviation of 0.
                java.util.Arrays.sort(sliceXangles, new AngleComparator());
                sliceYangles = new Double[3];
                sliceYangles[0] = sliceYvector_patientHead_angle;
                sliceYangles[1] = sliceYvector_patientFace_angle;
                sliceYangles[2] = sliceYvector_patientLeft_angle;
                java.util.Arrays.sort(sliceYangles, new AngleComparator());

                sliceXvectorPartition = findSubvolumePartition(sliceXvector_patientHead_angle,
                        sliceXvector_patientFace_angle,
                        sliceXvector_patientLeft_angle);
                sliceYvectorPartition = findSubvolumePartition(sliceYvector_patientHead_angle,
                        sliceYvector_patientFace_angle,
                        sliceYvector_patientLeft_angle);


                // Compares the first sorted entry with each named angle by value to find which
                // axis each slice vector is nearest; in the example above X is nearest left and Y
                // nearest face, which gives AXIAL.
                if ((sliceXangles[0] == sliceXvector_patientLeft_angle &&
                        sliceYangles[0] == sliceYvector_patientFace_angle) ||
                        (sliceXangles[0] == sliceXvector_patientFace_angle &&
                                sliceYangles		    [0] == sliceYvector_patientLeft_angle))
                    orientation = AXIAL;
                else if ((sliceXangles[0] == sliceXvector_patientHead_angle &&
                        sliceYangles[0] == sliceYvector_patientLeft_angle) ||
                        (sliceXangles[0] == sliceXvector_patientLeft_angle &&
                                sliceYangles		    [0] == sliceYvector_patientHead_angle)) {
                    // A plane spanned by the head and left axes is coronal only for supine or
                    // prone positions; any other position, side-lying included, gives sagittal.
                    if (lyingSupine || lyingProne) {
                        orientation = CORONAL;
                    } else {
                        orientation = SAGITTAL;
                    }
                } else if ((sliceXangles[0] == sliceXvector_patientHead_angle &&
                        sliceYangles		[0] == sliceYvector_patientFace_angle) ||
                        (sliceXangles	    [0] == sliceXvector_patientFace_angle &&
                                sliceYangles		[0] == sliceYvector_patientHead_angle)) {
                    // The head and face plane follows the opposite rule: sagittal when supine or
                    // prone, coronal otherwise.
                    if (lyingSupine || lyingProne) {
                        orientation = SAGITTAL;
                    } else {
                        orientation = CORONAL;
                    }
                }
            }
        }
    }

    
    // Returns which of the eight octants (0..7) around the patient axes the vector points into.
    private int findSubvolumePartition(double sliceXvector_patientHead_angle_local,
                                       double sliceXvector_patientFace_angle_local,
                                       double sliceXvector_patientLeft_angle_local) {

        // Each test asks whether the angle is under π/2, that is, whether the vector has a
        // positive component along that axis; exactly π/2 falls to the else side. For X=(1,0,0)
        // the head and face angles are π/2 and the left angle is 0, which gives 7.
        if (sliceXvector_patientHead_angle_local < (Math.PI / 2.0)) {
            if (sliceXvector_patientFace_angle_local < (Math.PI / 2.0)) {
                if (sliceXvector_patientLeft_angle_local < (Math.PI / 2.0)) {
                    return 0;
                }
                else {
                    return 1;
                }
            } else {
                if (sliceXvector_patientLeft_angle_local < (Math.PI / 2.0)) {
                    return 4;
                }
                else {
                    return 5;
                }
            }
        } else {
            if (sliceXvector_patientFace_angle_local < (Math.PI / 2.0)) {
                if (sliceXvector_patientLeft_angle_local < (Math.PI / 2.0)) {
                    return 3;
                }
                else {
                    return 2;
                }
            } else {
                if (sliceXvector_patientLeft_angle_local < (Math.PI / 2.0)) {
                    return 7;
                }
                else {
                    return 6;
                }
            }

        }

    }


    public String getOrientationDescription() {
        return orientation;
    }


    public Vector3d getPatientFaceVector() {
        return patientFaceVector;
    }


    /**
     * The prone, supine and side flags come only from the position suffix, and all are false when
     * the position was null.
     */
    public boolean isPatientProne() {
        return lyingProne;
    }


    public boolean isPatientLyingLeft() {
        return lyingLeft;
    }


    public boolean isPatientLyingRight() {
        return lyingRight;
    }


    public boolean isPatientLyingOnHisSide() {
        return (lyingRight || lyingLeft);
    }


    public boolean isPatientSupine() {
        return lyingSupine;
    }


    /**
     * The axis vectors are null when the position was null, and the slice vectors are null as well
     * when the orientation was null.
     */
    public Vector3d getPatientHeadVector() {
        return patientHeadVector;
    }


    public Vector3d getPatientLeftVector() {
        return patientLeftVector;
    }


    public Vector3d getSliceXvector() {
        return sliceXvector;
    }


    public Vector3d getSliceYvector() {
        return sliceYvector;
    }


    /**
     * Octant numbers from 0 to 7; 0 when no orientation was given.
     */
    public int getSliceXPartitionSubvolume() {
        return sliceXvectorPartition;
    }


    public int getSliceYPartitionSubvolume() {
        return sliceYvectorPartition;
    }


    /**
     * Ordered by closeness to an axis, not as head, face, left; null without an orientation.
     */
    public Double[] getSliceXorientationAngles() {
        return sliceXangles;
    }


    public Double[] getSliceYorientationAngles() {
        return sliceYangles;
    }


    // Orders angles by their deviation from the axis regardless of its direction.
    private class AngleComparator implements Comparator<Double> {
        @Override
        public int compare(Double obj1, Double obj2) {
            double d1, d2;

            d1 = obj1.doubleValue();
            d2 = obj2.doubleValue();

            // Folds an obtuse angle onto its supplement so that a vector pointing against an axis
            // ranks as close to it; 3π/4 becomes π/4.
            if (d1 > (Math.PI / 2.0d)) {
                d1 = Math.PI - d1;
            }
            if (d2 > (Math.PI / 2.0d)) {
                d2 = Math.PI - d2;
            }

            // Equal deviations return 0, and since Arrays.sort on objects is stable, tied angles
            // keep their input order.
            if (d1 < d2) {
                return -1;
            } else if (d1 > d2) {
                return 1;
            } else {
                return 0;
            }
        }
    }


}
