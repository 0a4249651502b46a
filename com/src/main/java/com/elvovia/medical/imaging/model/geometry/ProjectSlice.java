/*
 * Draws the outline of a source slice on a localizer image as 2D line segments. Its one method
 * takes the four slice corners from an inherited helper and carries each corner first into
 * localizer space and then into localizer image coordinates. It then joins consecutive corners.
 */
package com.elvovia.medical.imaging.model.geometry;

import com.elvovia.medical.imaging.model.annotations.LocalizerPoster;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class ProjectSlice extends LocalizerPoster {



    @Override
    public ArrayList<Line2D.Double> getOutlineOnLocalizerForThisGeometry(Vector3d vectorAlongXinPatient,
                                                                         Vector3d vectorAlongYinPatient,
                                                                         Point3d tlhc,
                                                                         Tuple3d voxelSpacing,
                                                                         double spacingBetweenSlices,
                                                                         Tuple3d dimensions) {
        Point3d[] srcOutlineInPatient = getCornersOfSourceRectangleInSourceSpace(vectorAlongXinPatient,
                vectorAlongYinPatient, tlhc, voxelSpacing, dimensions);

        ArrayList<Line2D.Double> corners = new ArrayList<Line2D.Double>(5);

        Point2D.Double firstCornerInLocalizer = null;
        Point2D.Double lastCornerInLocalizer = null;
        Point2D.Double currentCornerInLocalizer = null;

        // Keeps the previous and the current 2D corner so that every pass after the first adds the
        // edge between them; the first corner is saved for closing the outline.
        for (int i = 0; i < 4; ++i) {
            Point3d ithCornerInPatient = transformPointFromSourceSpaceIntoLocalizerSpace(srcOutlineInPatient[i]);
            lastCornerInLocalizer = currentCornerInLocalizer;
            currentCornerInLocalizer = transformPointInLocalizerPlaneIntoImageSpace(ithCornerInPatient);
            if (i == 0) {
                firstCornerInLocalizer = currentCornerInLocalizer;
            } else {
                corners.add(new Line2D.Double(lastCornerInLocalizer, currentCornerInLocalizer));
            }
        }
        // close the outline
        corners.add(new Line2D.Double(currentCornerInLocalizer, firstCornerInLocalizer));

        return corners;
    }

}
