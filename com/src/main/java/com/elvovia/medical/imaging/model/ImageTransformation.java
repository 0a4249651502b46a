/*
 * Tracks an image's orientation as an ordering of its four corners, together with an inversion
 * flag. Flips swap pairs of corners, and rotations shift the order by one place. Each change then
 * calls setModified, which derives and caches the rotation angle and flip direction from the first
 * two entries of the order. The cached values feed getTransformedPoints, which rotates a line
 * about the center of given bounds, and transform, which turns a 3D rectangle to match.
 */
package com.elvovia.medical.imaging.model;

import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.model.geometry.VectorTools;

import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Vector2d;

/**
 *
 * The <code>ImageTransformation</code> class keeps track of the rotation,
 * flipping and inversion applied to an image.
 *
 */
public class ImageTransformation
        implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1291693274269217759L;

    public static final int FLIP_NONE       = 0;
    public static final int FLIP_HORIZONTAL = 1;
    public static final int FLIP_VERTICAL   = 2;

    /*-------- members --------*/

    boolean hasBeenModified;
    /**
     * Inversion is kept apart from the corner order and does not affect hasBeenModified.
     */
    boolean inverted;

    /**
     * Corner indices, starting in identity order; every operation permutes them, and the derived
     * angle and flip depend only on the first two entries.
     */
    int vertices[] = {0,1,2,3};

    private double rotationalAngle;
    private int flipDirection;

    /*-------- methods --------*/

    public ImageTransformation() {
        hasBeenModified = false;
        rotationalAngle = 0d;
        flipDirection = FLIP_NONE;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted( boolean isInverted ) {
        this.inverted = isInverted;
        setModified();
    }

    public boolean isFlippedHorizontal() {
        return FLIP_HORIZONTAL==calcFlipDirection();
    }

    /**
     * Swaps entries 0 with 1 and 2 with 3; from identity this gives {1,0,3,2}, which
     * calcFlipDirection reports as horizontal.
     */
    public void flipHorizontal() {
        int tmp;
        tmp = vertices[0];
        vertices[0] = vertices[1];
        vertices[1] = tmp;
        tmp = vertices[3];
        vertices[3] = vertices[2];
        vertices[2] = tmp;
        setModified();
    }

    public boolean isFlippedVertical() {
        return FLIP_VERTICAL==calcFlipDirection();
    }

    /**
     * Swaps entries 0 with 3 and 1 with 2; from identity this gives {3,2,1,0}, which
     * calcFlipDirection reports as vertical.
     */
    public void flipVertical() {
        int tmp;
        tmp = vertices[0];
        vertices[0] = vertices[3];
        vertices[3] = tmp;
        tmp = vertices[1];
        vertices[1] = vertices[2];
        vertices[2] = tmp;
        setModified();
    }

    /**
     * Left shifts entries one place toward the end, right one place toward the front. From
     * identity, right gives {1,2,3,0} with angle -PI/2, and left gives {3,0,1,2} with angle PI/2.
     * Two right turns give {2,3,0,1} with angle PI.
     */
    public void rotate( boolean left ) {
        if (left) {
            int tmp;
            tmp = vertices[3];
            vertices[3] = vertices[2];
            vertices[2] = vertices[1];
            vertices[1] = vertices[0];
            vertices[0] = tmp;
        }
        else {
            int tmp;
            tmp = vertices[0];
            vertices[0] = vertices[1];
            vertices[1] = vertices[2];
            vertices[2] = vertices[3];
            vertices[3] = tmp;
        }
        setModified();
    }

    public double getRotationAngle() {
        return this.rotationalAngle;
    }

    /**
     * Reads the angle from the first corner and whether the second corner follows it. The value is
     * recomputed on each call, whereas getRotationAngle returns the value cached by the last
     * setModified.
     */
    public double calcRotationAngle() {
        double angle = 0d;
        switch (vertices[0]) {
            case 0 :
                angle = vertices[1]==1 ? 0d : Math.PI/2;
                break;
            case 1 :
                angle = vertices[1]==2 ? -Math.PI/2 : 0d;
                break;
            case 2 :
                angle = vertices[1]==3 ? Math.PI : -Math.PI/2;
                break;
            case 3 :
                angle = vertices[1]==0 ? Math.PI/2 : 0d;
                break;
        }
        return angle;
    }

    public int getFlipDirection() {
        return this.flipDirection;
    }

    public int calcFlipDirection() {
        int direction = FLIP_NONE;
        switch (vertices[0]) {
            case 0 :
                direction = vertices[1]==1 ? FLIP_NONE : FLIP_HORIZONTAL;
                break;
            case 1 :
                direction = vertices[1]==2 ? FLIP_NONE : FLIP_HORIZONTAL;
                break;
            case 2 :
                direction = vertices[1]==3 ? FLIP_NONE : FLIP_HORIZONTAL;
                break;
            case 3 :
                direction = vertices[1]==0 ? FLIP_NONE : FLIP_VERTICAL;
                break;
        }
        return direction;
    }

    public ImageTransformation clone() {
        try {
            ImageTransformation clone = (ImageTransformation)super.clone();
            clone.vertices = this.vertices.clone();
            return clone;
        }
        catch ( Exception e ) {
            throw new InternalError("ImageTransformation.clone(): "+e.getMessage());
        }
    }

    /**
     * Copies the corner order rather than sharing the array, so later changes to either object
     * stay apart; a null argument leaves this object unchanged.
     */
    public void apply( ImageTransformation trans ) {
        if (null!=trans) {
            inverted = trans.inverted;
            vertices = trans.vertices.clone();
            setModified();
        }
    }

    /**
     * Must run after every change to vertices, because the getters and transform use the cached
     * values. Inversion alone leaves hasBeenModified false.
     */
    public void setModified() {
        this.rotationalAngle = calcRotationAngle();
        this.flipDirection = calcFlipDirection();
        this.hasBeenModified = 0!=this.rotationalAngle || FLIP_NONE!=this.flipDirection;
    }

    public boolean isModified() {
        return hasBeenModified;
    }

    /**
     * Works on a copy of the line and rotates both ends about the center of bounds by the cached
     * angle.
     */
    public Line2D.Double getTransformedPoints( Line2D.Double line, Rectangle bounds ) {
        Line2D.Double newline = (Line2D.Double)line.clone();

        // Rotate:
        double angle = this.getRotationAngle();
        if (0d!=angle) {
            Vector2d center = new Vector2d(bounds.getCenterX(),bounds.getCenterY());
            Vector2d p1 = VectorTools.rotate(new Vector2d(newline.x1,newline.y1),center,angle);
            Vector2d p2 = VectorTools.rotate(new Vector2d(newline.x2,newline.y2),center,angle);
            newline.x1 = p1.x;
            newline.y1 = p1.y;
            newline.x2 = p2.x;
            newline.y2 = p2.y;
        }

        // Flip:
        if (FLIP_NONE!=this.getFlipDirection())
            ;

        return newline;
    }

    /**
     * Compares only the corner order, not inversion; this overloads Object.equals rather than
     * overriding it.
     */
    public boolean equals( ImageTransformation trans ) {
        return Arrays.equals(vertices,trans.vertices);
    }

    public Rectangle3d transform( Rectangle3d rect ) {
        Rectangle3d newrect = new Rectangle3d(rect);

        // Does nothing when neither rotation nor flip is set. The rotation uses the negated angle,
        // and a flip becomes a half-turn about the rectangle's own Y or X axis.
        if (hasBeenModified) {
            // Rotate by clockwise rotation angle:
            double angle = getRotationAngle();
            if (0d!=angle)
                newrect.rotateOnOwnZ(-angle);
            // Apply flip direction:
            switch (getFlipDirection()) {
                case FLIP_HORIZONTAL :
                    newrect.rotateOnOwnY(Math.PI);
                    break;
                case FLIP_VERTICAL :
                    newrect.rotateOnOwnX(Math.PI);
                    break;
            }
        }

        return newrect;
    }

}
