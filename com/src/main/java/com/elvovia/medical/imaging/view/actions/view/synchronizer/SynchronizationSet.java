/*
 * Keeps a group of image views in step. When one view's slice, zoom and pan, or window changes,
 * imageChanged copies the change to the others according to the set's sync types; in a localizer
 * set it instead remaps localizer annotations to the changed view's series. Views join through
 * addView, which records their series in a parallel list, adds a copy of the set's numbered
 * indicator annotation to the series unless told not to, and stores reference positions and
 * acquisition-time ordinals for location or parameter syncing. Slice matching picks the nearest
 * slice in patient space or the series' image group, then narrows ties with secondary DICOM
 * attributes. removeView, reset and dispose take the annotations off again.
 */
package com.elvovia.medical.imaging.view.actions.view.synchronizer;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.geometry.GeometryOfSlice;
import com.elvovia.medical.imaging.model.geometry.VectorTools;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.ImageViewGridLayout;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.render.ImageModelRenderer;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.UITools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/** Container class for holding the set of synchronized views, as well as the
 *  list of image series
 *<p>
 */
public class SynchronizationSet implements Cloneable {
    /**
     * Number drawn on the indicator icon; setSyncSetIndex redraws the icon when it changes.
     */
    int syncSetIndex;
    JImagingViewer viewer;
    ImageIcon indicatorBase;
    /**
     * views and viewSeries are parallel lists. addView appends to both and removeView removes the
     * same index from both, so entry i of viewSeries is the series view i had when it joined.
     */
    ArrayList<JImageView> views;
    ArrayList<ImageSeries> viewSeries;
    /**
     * Position of each view's current slice at precalculation time, keyed by the view ID as a
     * string. Manual location syncing moves targets by the base view's offset from its own entry.
     */
    HashMap<String, Point3d> pointOfReference;
    boolean valid;
    /**
     * The constructor sets exactly one of synchronizer and localizer, and which one is set decides
     * whether this is a localizer set.
     */
    SynchronizationAnnotation synchronizer;
    LocalizerAnnotation localizer;
    HashSet<String> syncTypes;
    /**
     * Snapshot of the sync types taken at the end of construction and restored by reset.
     */
    HashSet<String> syncTypesOrg;
    /**
     * Attributes that performSecondaryMatch tries in this order to break ties between equally good
     * slices.
     */
    int[] secondaryKeys;
    /**
     * Maps an acquisition time string to an ordinal assigned by calcAcquisitionTimes, so times are
     * compared by identity rather than parsed.
     */
    HashMap<String, Integer> acquisitionTimeSet;

    /**
     * Fails when the normals of the first slices of any two views differ by more than 45 degrees,
     * alerting through the later view's viewer with both series names, the limit and the measured
     * angle; normals 60 degrees apart fail, for example. A view whose first slice has no geometry
     * ends the check with true, leaving later pairs unchecked. A NoahException gives false without
     * an alert.
     */
    protected static boolean checkAngle(ArrayList<JImageView> viewList) {
        double MAX_ANGLE = Math.PI/4;
        try {
            for (int i=0; i<viewList.size(); i++) {
                for (int j=0; j<viewList.size(); j++) {
                    if (j <= i) continue;
                    GeometryOfSlice geom0 = viewList.get(j).getSeries().getGeometryAt(1);
                    if (geom0 == null) return true;
                    Vector3d vector = geom0.getNormal();
                    GeometryOfSlice geom1 = viewList.get(i).getSeries().getGeometryAt(1);
                    if (geom1 == null) return true;
                    double angle = vector.angle(geom1.getNormal());
                    if (angle > MAX_ANGLE) {
                        String view0 = viewList.get(j).getSeries().getName();
                        String view1 = viewList.get(i).getSeries().getName();
                        String angleReq = String.format("%.0f\u00b0", Math.toDegrees(MAX_ANGLE));
                        String angleTest = String.format("%.2f\u00b0", Math.toDegrees(angle));
                        viewList.get(j).getViewer().alert("Messages.Error.SynchronizationViewsIncompatible",
                                new String[] {view0, view1, angleReq, angleTest } );
                        return false;
                    }
                }
            }
        } catch (NoahException ne) { return false; }
        return true;
    }

    /**
     * Location syncing accepts any non-empty selection, including a single view.
     */
    public static boolean validSelectionForLocation(ArrayList<JImageView> viewList) {
        if (viewList.size() >= 1) return true;
        return false;
    }
    
    public SynchronizationSet(JImagingViewer viewer, int syncSetIndex, ImageIcon indicatorBase, HashSet<String> syncTypes) {
        this.viewer = viewer;
        this.syncSetIndex = syncSetIndex;
        this.indicatorBase = indicatorBase;
        views = new ArrayList<JImageView>();
        // The caller's set is copied, so later changes here do not reach it; null means no types
        // yet.
        this.syncTypes = syncTypes != null ? (HashSet<String>) syncTypes.clone() : new HashSet<String>(5);
        pointOfReference = new HashMap<String, Point3d>();
        // When only a single view, sync to all other views
        if (views.size() == 1) {
        	views = ((ImageViewGridLayout) viewer.getCurrentImageViewPanel().getViewLayout()).getImageViews(true);
        }
        // The localizer type makes this a localizer set, whose annotation replaces the
        // synchronizer and whose setSyncType calls are all ignored.
        boolean isLocalizer = !this.syncTypes.isEmpty() && this.syncTypes.contains("Imaging.View.AddLocalizerSynchronizer");
        if (isLocalizer) {
            localizer = new LocalizerAnnotation(createIndicator(viewer,syncSetIndex,indicatorBase));
        } else {
            synchronizer = new SynchronizationAnnotation(createIndicator(viewer,syncSetIndex,indicatorBase));
            // An empty type set defaults to manual location syncing. This runs after views and
            // pointOfReference exist, because setSyncType clears and recomputes reference points
            // over views.
            if (this.syncTypes.isEmpty()) setSyncType("Imaging.View.AddLocationSynchronizer", true);
        }
        // Taken after the default type is added, so reset restores the default too.
        syncTypesOrg = (HashSet<String>) this.syncTypes.clone();
        viewSeries = new ArrayList<ImageSeries>();
        valid = false;
        secondaryKeys = new int[] { Tag.TriggerTime, Tag.TemporalPositionIdentifier, Tag.EchoTime, Tag.DiffusionBValue, Tag.FlipAngle, Tag.AcquisitionTime };
        acquisitionTimeSet = new HashMap<String, Integer>();
    }
    
    /**
     * Copies the lists, maps, annotations and key array, so edits to the clone's collections and
     * annotations do not reach this set. The views, series and points inside them, the viewer and
     * indicatorBase are shared, and syncTypesOrg is the same object in both. Any failure becomes
     * an InternalError.
     */
    public SynchronizationSet clone() {
        SynchronizationSet clonedSet = null;
        try {
            clonedSet = (SynchronizationSet) super.clone();
            clonedSet.views = views != null ? (ArrayList) views.clone() : null;
            clonedSet.viewSeries = viewSeries != null ? (ArrayList) viewSeries.clone() : null;
            clonedSet.pointOfReference = pointOfReference != null ? (HashMap<String, Point3d>) pointOfReference.clone() : null;
            clonedSet.synchronizer = synchronizer != null ? (SynchronizationAnnotation) synchronizer.clone() : null;
            clonedSet.localizer = localizer != null ? (LocalizerAnnotation) localizer.clone() : null;
            clonedSet.syncTypes = syncTypes != null ? (HashSet) syncTypes.clone() : null;
            clonedSet.secondaryKeys = secondaryKeys != null ? secondaryKeys.clone() : null;
            clonedSet.acquisitionTimeSet = acquisitionTimeSet != null ? (HashMap) acquisitionTimeSet.clone() : null;
        } catch (Exception e) {
            throw new InternalError("SynchronizationSet.clone(): "+e.getMessage());
        }
        return clonedSet;
    }
    
    public boolean isLocalizerSet() {
        return localizer != null;
    }
    
    /**
     * Returns a copy, so callers cannot change the set's types directly.
     */
    public HashSet<String> getSyncTypes() {
        return (HashSet<String>) syncTypes.clone();
    }
    
    public boolean hasSyncType(String syncType) {
        return syncTypes.contains(syncType);
    }
    
    /**
     * Does nothing on a localizer set, and never adds or removes the localizer type on an ordinary
     * set, so a set cannot switch kinds. Manual and automatic location syncing exclude each other:
     * adding one drops the other. Adding either recomputes every view's reference point from its
     * current slice, so offsets restart from the present positions. Removing a type recomputes
     * nothing.
     */
    public void setSyncType(String syncType, boolean add) {
        if (localizer != null || (localizer == null && syncType.equals("Imaging.View.AddLocalizerSynchronizer"))) {
            return;
        }
        boolean clearPrecalc = false;
        if (add) {
                clearPrecalc = syncType.equals("Imaging.View.AddLocationSynchronizer")||syncType.equals("Imaging.View.AddLocationSynchronizerAuto");
                //remove auto if AddLocationSynchronizer
                if (syncType.equals("Imaging.View.AddLocationSynchronizer") && syncTypes.contains("Imaging.View.AddLocationSynchronizerAuto"))
                    syncTypes.remove("Imaging.View.AddLocationSynchronizerAuto");
                else if (syncType.equals("Imaging.View.AddLocationSynchronizerAuto") && syncTypes.contains("Imaging.View.AddLocationSynchronizer"))
                    syncTypes.remove("Imaging.View.AddLocationSynchronizer");
            syncTypes.add(syncType);
        } else {
           syncTypes.remove(syncType);
        }
        if (clearPrecalc) {
            pointOfReference.clear();
            for (JImageView view : views) precalculate(view);
        }
    }
    
    /**
     * Draws the index number centred on a copy of the base icon, in bold yellow with a one-pixel
     * black outline made by drawing the text at the eight neighbouring offsets first. For a 32
     * pixel wide icon and text 10 pixels wide, the text starts at x = 11. The baseline sits half
     * the ascent below the middle, so the digits straddle the centre. A null base icon gives a
     * null indicator.
     */
    protected ImageIcon createIndicator(JImagingViewer viewer, int index, ImageIcon baseIcon) {
        if (baseIcon == null) return null;
        // Wrapping the image in a new ImageIcon loads it fully, so the width and height read next
        // are known.
        Image rawImage = new ImageIcon(baseIcon.getImage()).getImage();
        int imageWidth = rawImage.getWidth(viewer);
        int imageHeight = rawImage.getHeight(viewer);
        Image newImage = UITools.createImage(imageWidth,imageHeight);
        Graphics2D g2 = (Graphics2D) newImage.getGraphics();
        ImageModelRenderer.initGraphics(g2);
        g2.drawImage(rawImage,0,0,imageWidth,imageHeight,viewer);

        g2.setFont(UITools.getArialFont(Font.BOLD, 16));
        final String val = String.valueOf(index);
        int sWidth = (imageWidth-g2.getFontMetrics().charsWidth(val.toCharArray(),0,val.length()))/2;
        int sHeight = imageHeight/2+g2.getFontMetrics().getAscent()/2;
        // Black copies offset by one pixel in each direction form the outline under the yellow
        // text drawn last.
        g2.setColor(Color.black);
        g2.drawString(val, sWidth+1,sHeight+1);
        g2.drawString(val, sWidth-1,sHeight+1);
        g2.drawString(val, sWidth+1,sHeight-1);
        g2.drawString(val, sWidth-1,sHeight-1);
        g2.drawString(val, sWidth+1,sHeight);
        g2.drawString(val, sWidth-1,sHeight);
        g2.drawString(val, sWidth,sHeight+1);
        g2.drawString(val, sWidth,sHeight-1);
        g2.setColor(Color.yellow);
        g2.drawString(val, sWidth,sHeight);
        g2.dispose();
        return new ImageIcon(newImage);
    }
        
    /** Called when an image is changed, zoomed, panned or windowed
     *  within a synchronized view.
     * @param src the source object that generated the event
     * @param view the view within the set being modified
     * @param type the type of event that occurred (1 image, 2 window, 3 zoom/pan)
     */
    public void imageChanged(Object src, JImageView view, int type) {
        // Drops events for views outside the set and events whose source is this set.
        // synchronizeLocation passes this set as the source to setCurrentPage, so slice changes it
        // makes are not propagated again.
        if (!views.contains(view)) return;
        if (src == this) return;
        switch (type) {
          case CurrentImageChangedListener.LOCATION:
              // A localizer set handles location events only through its localizer. Parameter
              // syncing also goes through synchronizeLocation, which narrows matches by the
              // secondary keys.
              if (localizer != null) synchronizeLocalizer(view);
              else if (syncTypes.contains("Imaging.View.AddLocationSynchronizer")||syncTypes.contains("Imaging.View.AddLocationSynchronizerAuto") || syncTypes.contains("Imaging.View.AddParametersSynchronizer")) synchronizeLocation(view);
              break;
          case CurrentImageChangedListener.ZOOMPAN:
              if (syncTypes.contains("Imaging.View.AddZoomPanSynchronizer")) synchronizeZoomPan(view);
              break;
          case CurrentImageChangedListener.CONTRAST:
              if (syncTypes.contains("Imaging.View.AddContrastSynchronizer")) synchronizeContrast(view);
        }
    }

    /** Returns true if object passed in is a SynchronizationSet
     *  whose sync types are all contained in this one and which
     *  holds the same views.
     * @param o Object being compared with this one.
     */
    public boolean equals(Object o) {
        // The type check runs one way, so this set may hold types that o lacks. Views are compared
        // as sets in both directions, so order and repeats do not matter.
        if (!(o instanceof SynchronizationSet)) return false;
        SynchronizationSet oSet = (SynchronizationSet) o;
        if (!syncTypes.containsAll(oSet.syncTypes))
            return false;
        return views.containsAll(oSet.views) && oSet.views.containsAll(views);
    }
    
    /**
     * Copies the base image's pan unchanged to each other view that has an image, and sets a zoom
     * that keeps the physical scale. The target zoom is its zoom factor times the base viewport
     * zoom times target pixel spacing over base pixel spacing, divided by the target viewport
     * zoom. For example, factor 1, base viewport zoom 2, spacings 0.5 target and 1.0 base, and
     * target viewport zoom 1 give 1 x (2 x 0.5 / 1.0) / 1 = 1. Only the first spacing value is
     * used.
     */
    protected void synchronizeZoomPan(JImageView view) {
        ImageModel baseImg = view.getCurrentImage();
        double[] aspectRef = new double[] {0,0};
        try  {
            // Missing spacing stays 0,0, which sends the target to the fallback zoom below; a
            // NoahException is treated the same way.
            aspectRef = ((DicomImageModel)baseImg).getImageDefinition().getDoubles(Tag.PixelSpacing,new double[] {0,0});
        } catch (NoahException ne) { }
        ImageAttributes baseAttrib = baseImg.getAttributes();
        double baseZoomX = baseAttrib.getImageZoomFactor(view.getViewport());
        double baseZoomY = baseAttrib.getImageZoomFactor(view.getViewport());
        for (JImageView syncView : views) {
            if (syncView.equals(view) || syncView.getCurrentImage() == null)
                continue;
            double panX = baseAttrib.getPanX();
            double panY = baseAttrib.getPanY();
            ImageModel targetImage = syncView.getCurrentImage();
            double[] targetAspect = new double[] {0,0};
            try  {
                targetAspect = ((DicomImageModel)targetImage).getImageDefinition().getDoubles(Tag.PixelSpacing,new double[] {0,0});
            } catch (NoahException ne) { }
            double targetNativeZoomX = targetImage.getAttributes().getImageZoomFactor(syncView.getViewport());
            // A zero base spacing makes this floating-point division infinite or NaN rather than
            // throwing, and the check below then discards the result.
            double targetZoomX = (targetImage.getAttributes().getZoomFactor()*((baseZoomX*targetAspect[0])/aspectRef[0]))/targetNativeZoomX;
            // fall back to the base zoom factor if pixel spacing is missing
            if (aspectRef[0] != 0.0 && targetAspect[0] != 0.0) targetImage.setZoomPan(targetZoomX,panX,panY);
            else targetImage.setZoomPan(baseZoomY,panX,panY);
            syncView.repaint();
        }
    }
    
    /**
     * Copies the base window to every other view that has an image, rescaled to the target's bit
     * depth, with 24 bit images counted as 8 bits per component. The values are truncated to int,
     * so a 12 bit width of 255 becomes 255*256/4096 = 15.9 and is set as 15 on an 8 bit target.
     */
    protected void synchronizeContrast(JImageView view) {
        ImageModel baseImg = view.getCurrentImage();
        ImageAttributes baseAttrib = baseImg.getAttributes();
        double windowl =  baseAttrib.getWindowCenter();
        double windoww =  baseAttrib.getWindowWidth();
        int baseBpp = baseImg.getSource().getBitsPerPixelComponent();
        if (baseBpp == 24) baseBpp = 8;
        for (JImageView syncView : views) {
            if (syncView.equals(view) || syncView.getCurrentImage() == null)
                continue;
            ImageModel targetImage = syncView.getCurrentImage();
            int targetBpp = targetImage.getSource().getBitsPerPixelComponent();
            if (targetBpp == 24) targetBpp = 8;
            // Level and width are scaled by the ratio of value ranges. For example, a 12 bit base at
            // level 2048 gives an 8 bit target level of 2048*256/4096 = 128.
            double scale = (double)(1L << targetBpp)/(1L << baseBpp);
            double imgLevel = windowl * scale;
            double imgWidth = windoww * scale;
            targetImage.setWindow((int)imgLevel,(int)imgWidth);
            syncView.repaint();
        }
    }
    
    /**
     * Points the localizer annotation of each series in the set at the changed view's series, then
     * repaints. Each series with an annotation list is expected to hold an annotation under the
     * localizer's ID. Any exception ends the work silently, skipping the remaining series and the
     * repaint.
     */
    protected void synchronizeLocalizer(JImageView view) {
        try {
            if (localizer != null) {
                for (ImageSeries series : viewSeries) {
                    if (series.getAnnotationList() != null) {
                        LocalizerAnnotation seriesLocalizer = (LocalizerAnnotation) series.getAnnotationList().getAnnotation(localizer.getID());
                        seriesLocalizer.setMappedSeries(view.getSeries());
                    }
                }
            }
            updateViews();
        } catch (Exception e) { }
    }
    
    /**
     * Moves every other view to the slice matching the changed view's current image. With
     * automatic syncing and canSynchronizeGeometrically(target, true) accepting, the target is the
     * slice nearest the base slice's own position. With manual syncing it is the slice nearest the
     * target's reference point moved by the base view's offset from its own reference point, so
     * views keep the offset they had when reference points were taken. Otherwise the series' image
     * group for the target image supplies the candidates. A NoahException is logged and stops the
     * remaining views.
     */
    protected void synchronizeLocation(JImageView view) {
        if (views == null) return;
        int targetIndex;
        ArrayList<Integer> matchImages = new ArrayList<Integer>();
        try {
            ImageSeries series =view.getSeries();
            DicomImageModel baseImage = (DicomImageModel) series.getImageAt(
                                            series.getCurrentImageIndex(),false,0);
            boolean paramSync = syncTypes.contains("Imaging.View.AddParametersSynchronizer");
            for (JImageView syncView : views) {
                if (syncView.equals(view) ) continue;
                ImageSeries targetSeries = syncView.getSeries();
                DicomImageModel targetImage = (DicomImageModel) targetSeries.getImageAt(
                                            targetSeries.getCurrentImageIndex(),false,0);
                targetIndex = -1;
                boolean sameGeom = syncTypes.contains("Imaging.View.AddLocationSynchronizerAuto") && baseImage.canSynchronizeGeometrically(targetImage,true);
                boolean clsGeom =  syncTypes.contains("Imaging.View.AddLocationSynchronizer") && baseImage.canSynchronizeGeometrically(targetImage,false);
                // geometrically synchronizable
                if (sameGeom || clsGeom) {
                    Vector3d directionVector;
                    Point3d targetPoint3d;
                    if (sameGeom) {
                        GeometryOfSlice baseGeometry = series.getGeometryAt(series.getCurrentImageIndex());
                        // A view is skipped without moving when the base slice has no geometry.
                        if (baseGeometry == null) continue;
                        targetPoint3d = baseGeometry.getImagePositionPatient();
                        directionVector = new Vector3d(0,0,0);
                    } else {
                        Point3d referencePoint = pointOfReference.get(String.valueOf(view.getViewID()));
                        GeometryOfSlice baseGeometry = series.getGeometryAt(series.getCurrentImageIndex());
                        if (baseGeometry == null) continue;
                        directionVector = VectorTools.direction(referencePoint,baseGeometry.getImagePositionPatient());
                        targetPoint3d = new Point3d(pointOfReference.get(String.valueOf(syncView.getViewID())));
                        targetPoint3d.add(directionVector);
                    }
                    GeometryOfSlice targetGeometry = null;
                    double tempDelta,delta;
                    delta = Double.MAX_VALUE;
                    // Slice indices run from 1. Equal smallest distances are all kept in
                    // matchImages so parameter syncing can pick among them, while targetIndex
                    // stays on the first.
                    for (int imageIndex=1; imageIndex<=targetSeries.getImageCount(); imageIndex++) {
                        targetGeometry = targetSeries.getGeometryAt(imageIndex);
                        if (targetGeometry == null) continue;
                        tempDelta = targetGeometry.getImagePositionPatient().distance(targetPoint3d);
                        if (tempDelta < delta) {
                            delta = tempDelta;
                            targetIndex = imageIndex;
                            if (matchImages != null) {
                                matchImages.clear();
                                matchImages.add(new Integer(imageIndex));
                            }
                        } else if (tempDelta == delta && matchImages != null) {
                            matchImages.add(new Integer(imageIndex));
                        }
                    } 
                } else {
                    // getImageGroup may return null or an empty list, which leaves targetIndex at
                    // -1.
                    matchImages = targetSeries.getImageGroup(targetImage,0);
                    if (matchImages != null && matchImages.size() > 0) {
                        targetIndex = matchImages.get(0).intValue();
                    }
                }
                // narrow multiple matches down by secondary parameters
                if (paramSync && matchImages != null && matchImages.size() > 1) {
                    targetIndex = performSecondaryMatch(baseImage.getImageDefinition(),targetSeries,matchImages);
                }  
                // Index -1 means no match, so the view keeps its current page.
                if (targetIndex > 0) syncView.setCurrentPage(this,targetIndex, true, false);
            }
        updateViews();
        } catch (NoahException ne) { viewer.getClientContext().logException(ne); }
    }

    /**
     * Applies the secondary keys in order, stopping as soon as at most one candidate remains, and
     * returns the first survivor, or -1 if none is left. Acquisition time keeps the candidates
     * whose ordinal in acquisitionTimeSet equals the base image's. Every other key keeps the
     * candidates closest to the base value: with echo times 20, 40 and 90 against a base of 30,
     * the first two tie at 10 and go on to the diffusion b value.
     */
    private int performSecondaryMatch(DicomObject baseImage, ImageSeries series, ArrayList<Integer> matchImages) throws NoahException {
        ArrayList<Integer> newMatches = new ArrayList<Integer>();
        for (int i=0; i<secondaryKeys.length && matchImages.size() > 1; i++)  {
            switch (secondaryKeys[i]) {
                case Tag.AcquisitionTime:  {
                    int tgtTime = acquisitionTimeSet.get(
                                     baseImage.getString(secondaryKeys[i])).intValue();
                    for (Iterator iter = matchImages.iterator(); iter.hasNext(); ) {
                        DicomObject pageObj = ((DicomImageModel)series.getImageAt(((Integer) iter.next()).intValue(),
                                                                              false,0)).getImageDefinition();
                        int urTime = acquisitionTimeSet.get(
                                         pageObj.getString(secondaryKeys[i])).intValue();
                            if (urTime != tgtTime) iter.remove();
                    }
                    break;
                }
                default: {
                    double tgtTime = Double.MAX_VALUE;
                    // Temporal position is read as a string and parsed; a missing value counts as
                    // Double.MAX_VALUE.
                    if (secondaryKeys[i] == Tag.TemporalPositionIdentifier) {
                        String val = baseImage.getString(Tag.TemporalPositionIdentifier);
                        if (val != null) tgtTime = Double.parseDouble(val);
                    } else tgtTime = baseImage.getDouble(secondaryKeys[i]);
                    double imgTime = Double.MAX_VALUE;
                    double delta = Double.MAX_VALUE;
                    for (Iterator<Integer> iter = matchImages.iterator(); iter.hasNext(); ) {
                        int imageIndex = iter.next().intValue();
                        DicomObject pageObj = ((DicomImageModel)series.getImageAt(imageIndex,
                                                                                  false,0)).getImageDefinition();
                        if (secondaryKeys[i] == Tag.TemporalPositionIdentifier) {
                            String val = pageObj.getString(Tag.TemporalPositionIdentifier);
                            if (val != null) imgTime = Double.parseDouble(val);
                            else imgTime = Double.MAX_VALUE;
                        } else imgTime = pageObj.getDouble(secondaryKeys[i]);
                        double tempDelta = tgtTime - imgTime;
                        if (Math.abs(tempDelta) < delta) {
                            newMatches.clear();
                            newMatches.add(new Integer(imageIndex));
                            delta = Math.abs(tempDelta);
                        } else if (Math.abs(tempDelta) == delta)
                            newMatches.add(new Integer(imageIndex));
                    }
                    // A copy is taken because newMatches is reused for the next key.
                    matchImages = (ArrayList<Integer>) newMatches.clone();
                }
            }
        }
        return matchImages.isEmpty() ? -1 : matchImages.get(0).intValue();
    }
    
    public void updateViews() {
        for (JImageView view : views) view.repaint();
    }
    
    /**
     * Records the view's current slice position as its reference point and adds its series'
     * acquisition times to the shared ordinals. A view without a series is ignored, and a slice
     * without geometry leaves any earlier reference point in place. Failures are logged.
     */
    protected void precalculate(JImageView view) {
        ImageSeries baseSeries = view.getSeries();
        if (baseSeries == null) return;
        try {
            GeometryOfSlice geom = baseSeries.getGeometryAt(baseSeries.getCurrentImageIndex());
            if (geom != null) pointOfReference.put(String.valueOf(view.getViewID()),geom.getImagePositionPatient());
            calcAcquisitionTimes(baseSeries);
        } catch (NoahException ne) {
            viewer.getClientContext().logException(ne);
        }
    }
    
    /** Adds a view to the group of synchronized views.
     * @param view the view being added to the group
     * @param suppressAddAnnotation whether to skip adding the
     *                              annotation to the view's series
     */
    public void addView(JImageView view, boolean suppressAddAnnotation) {
        // Adding a view that is already in the set only repaints.
        if (views.contains(view)) {
            updateViews();
            return;
        }
        ImageSeries series = view.getSeries();
        // A view without a series is not added, which keeps views and viewSeries aligned.
        if (series == null) return;
        views.add(view);
        viewSeries.add(series);
        // Location and parameter syncing need reference points, so those views are precalculated;
        // zoom/pan and contrast syncing need only the indicator annotation.
        if (localizer == null) {
          if (syncTypes.contains("Imaging.View.AddLocationSynchronizer")||syncTypes.contains("Imaging.View.AddLocationSynchronizerAuto")) {
            if (!suppressAddAnnotation) series.getAnnotationList().addAnnotation(synchronizer.copy());
            precalculate(view);
          } else if (syncTypes.contains("Imaging.View.AddParametersSynchronizer")) {
            precalculate(view);
          }
          if (syncTypes.contains("Imaging.View.AddZoomPanSynchronizer") || 
                syncTypes.contains("Imaging.View.AddContrastSynchronizer")) {
            if (!suppressAddAnnotation) series.getAnnotationList().addAnnotation(synchronizer.copy());
          }
        } else {
          // Localizer sets give each series a copy of their localizer instead.
          if (!suppressAddAnnotation) series.getAnnotationList().addAnnotation(localizer.copy());
        }
        updateViews();
    }
    
    /**
     * Numbers the distinct acquisition times of the series in first-seen order, starting from 1,
     * skipping missing images and values and keeping any ordinal a value already has. For times A,
     * A, B in an empty map, A gets 1 and B gets 2.
     */
    private void calcAcquisitionTimes(ImageSeries series) throws NoahException {
        DicomObject imageDef = ((DicomImageModel)series.getImageAt(1,
                                              false,0)).getImageDefinition();
        String urTime = "";
        String priorTime = "";
        int index = 1;
        String val = imageDef.getString(Tag.AcquisitionTime);
        if (val != null && !acquisitionTimeSet.containsKey(val))
            acquisitionTimeSet.put(val,new Integer(index++));
        for (int i=2; i<=series.getImageCount(); i++) {
            DicomImageModel dcmimage = (DicomImageModel) series.getImageAt(i,false,0);
            urTime = dcmimage != null ? dcmimage.getImageDefinition().getString(Tag.AcquisitionTime) : null;
            if (urTime != null && urTime != null && !urTime.equals(val) && !acquisitionTimeSet.containsKey(urTime))
                acquisitionTimeSet.put(urTime, new Integer(index++));
        }
    }

    /** Resets all views.
     */
    public void reset() {
      // Removes views from a copy of the list, because removeView changes views while it is being
      // walked.
      ArrayList<JImageView> dupList = (ArrayList) views.clone();
      for (JImageView view : dupList) {
          removeView(view);
      }
      this.syncTypes = (HashSet<String>) syncTypesOrg.clone();
    }
    
    /** Removes a view from the group of synchronized views.
     * @param view the view being removed from the group
     */
    public void removeView(JImageView view) {
        // After dispose, views is null, which is allowed for here.
        if (views == null) return;
        int viewIndex = views.indexOf(view);
        if (viewIndex >= 0) {
            if (view.getSeries() != null) {
              if (localizer != null) {
                view.getSeries().getAnnotationList().removeAnnotation(localizer.getID());
              } else {
                view.getSeries().getAnnotationList().removeAnnotation(synchronizer.getID());
              }
            }
            view.repaint();
            // Removing by index rather than by object keeps viewSeries in step with views.
            views.remove(viewIndex);
            viewSeries.remove(viewIndex);
            updateViews();
        }
    }
    
    public boolean isEmpty() {
      // A set with one view or none has nothing to synchronize with.
      return views == null || views.size() <= 1;
    }
    
    /** Releases resources.
     */
     public void dispose() {
        // Takes this set's annotations off every recorded series and disposes them. Afterwards
        // views and viewSeries are null; isEmpty and removeView allow for this.
        if (synchronizer != null) {
            for (ImageSeries series : viewSeries) {
                if (series.getAnnotationList() != null) 
                    series.getAnnotationList().removeAnnotation(synchronizer.getID());
            }
            synchronizer.dispose();
            synchronizer = null;
        }
        if (localizer != null) {
            for (ImageSeries series : viewSeries) {
                if (series.getAnnotationList() != null)
                    series.getAnnotationList().removeAnnotation(localizer.getID());
            }
            localizer.dispose();
            localizer = null;
        }
        if (views != null ) {
            // Repaints before the list is dropped, so the views redraw without the annotations.
            updateViews();
            views.clear();
            views = null;
        }
        
        if (viewSeries != null ) {
            viewSeries.clear();
            viewSeries = null;
        }
    }
    
    public boolean contains(JImageView view) {
        return views.contains(view);
    }

    /** Returns the number of views
     *  contained by this set.
     */
    public int size() {
        return views.size();
    }

    /** Returns the list of synced views.
     */
    public ArrayList<JImageView> getViews() {
        // Returns the set's own list, not a copy, so changes made through it are not mirrored in
        // viewSeries.
        return views;
    }
    
    /** Returns the index indicating the synchronization group.
     */
    public int getSyncSetIndex() {
        return syncSetIndex;
    }
    
    public void setSyncSetIndex(int index) {
        syncSetIndex = index;
        if (localizer != null) {
            // Rebuilds the indicator with the new number on whichever annotation this set holds.
            localizer.setIndicator(createIndicator(viewer,syncSetIndex,indicatorBase));
        } else {
            synchronizer.setIndicator(createIndicator(viewer,syncSetIndex,indicatorBase));
        }
    }
    
}
