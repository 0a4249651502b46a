/*
 * Holds one source image of a slice stack together with geometry taken from it: position, normal,
 * thickness, field of view, distance to another slice's plane and the in-plane shift toward
 * another slice. setImage fills the geometry and must run before calculateTilt, which reads
 * geometry on both slices; dispose clears it.
 */
package com.elvovia.medical.imaging.model.volume;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.geometry.GeometryOfSlice;
import com.elvovia.noah.common.NoahException;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

class OriginalSlice {

    DicomImageModel image;

    Vector3d normal;
    Point3d position;
    float thickness, tiltDx, tiltDy;

    float separation;
    double fovX, fovY;

    float z;

    GeometryOfSlice geometry;

    OriginalSlice(DicomImageModel image) throws NoahException {
        this.image = image;
    }

    public void setImage(DicomImageModel image, DicomImageModel image2) throws NoahException {


        geometry = image.getGeometry();

        setPosition(geometry);


        // distance from this slice's position to the plane of the other slice
        if (image2 != null) {
            separation = (float) Math.abs(
                    image2.getGeometry().getSlicePlane().distanceFrom(geometry.getImagePositionPatient()));
        }

    }


    public void calculateTilt(OriginalSlice toSlice) {
        Point3d point =
                geometry.getSlicePlane().projection(toSlice.geometry.getImagePositionPatient());
        // Expressing the projected point in this slice's own coordinates and dividing by pixel
        // spacing gives the shift in pixels; 1.5 mm at 0.5 mm spacing gives tiltDx = 3.
        Point3d p3z = geometry.getCoordinateSystem().globalToThis(point);
        tiltDx = (float) (p3z.x / geometry.getVoxelSpacing().x);
        tiltDy = (float) (p3z.y / geometry.getVoxelSpacing().y);
    }

    protected void setPosition(GeometryOfSlice geometry) {
        normal = geometry.getNormal();
        position = geometry.getImagePositionPatient();
        thickness = (float) geometry.getSliceThickness();
        // Field of view is spacing times pixel count on each axis, so 0.5 mm × 512 gives 256 mm.
        fovX = geometry.getVoxelSpacing().x * geometry.getDimensions().x;
        fovY = geometry.getVoxelSpacing().y * geometry.getDimensions().y;
    }

    public void dispose() {
        position = null;
        geometry = null;
    }

}
