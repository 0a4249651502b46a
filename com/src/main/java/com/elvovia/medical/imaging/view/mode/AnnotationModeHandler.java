/*
 * Drives drawing, editing and erasing of annotations on the image shown in a view. Mouse and key
 * events go to the one annotation under edit, held in currentAnnotation. A press either picks an
 * existing annotation from the list or, on empty space, creates one of the configured class by
 * reflection. After presses and releases, checkAnnotationCompletion adds a finished new annotation
 * to the list once it reports IDLE, then ends the edit. The list is the external one given at
 * construction if present, otherwise the current image's, so setCurrentImage must run before
 * events arrive.
 */
package com.elvovia.medical.imaging.view.mode;

import com.elvovia.medical.imaging.model.ImageAttributes;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.annotations.AngleAnnotation;
import com.elvovia.medical.imaging.model.annotations.AnnotationEraser;
import com.elvovia.medical.imaging.model.annotations.ArrowAnnotation;
import com.elvovia.medical.imaging.model.annotations.DistanceAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;
import com.elvovia.medical.imaging.model.annotations.OvalAreaAnnotation;
import com.elvovia.medical.imaging.model.annotations.PolygonAreaAnnotation;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.tools.UITools;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class AnnotationModeHandler extends ProcessingModeHandler {
    public static final String NAME = "imaging.AnnotationMode";
    public static final boolean PERSISTENT_MODE = true;

    /**
     * Null between edits; it is cleared on completion, reset and clean-up, and whenever a
     * different image is set.
     */
    ImageAnnotation currentAnnotation;
    Class<? extends ImageAnnotation> annotationClass;
    String annotationIconName;
    /**
     * When non-null, every lookup uses this list instead of the current image's list.
     */
    ImageAnnotationList externalAnnotations;

    /**
     * When true, a left drag with nothing under edit creates the annotation, so drawing can start
     * without a separate press creating it.
     */
    boolean annotationStartsWithDrag;

    protected AnnotationModeHandler(String name, ImageAnnotationList externalAnnotations) {
        super(name);
        this.externalAnnotations = externalAnnotations;
    }

    public AnnotationModeHandler(ImageAnnotationList externalAnnotations) {
        super(NAME);
        this.externalAnnotations = externalAnnotations;
    }

    public Class getAnnotationClass() {
        return annotationClass;
    }

    /**
     * The class must offer a public static startsWithDrag returning Boolean. If the lookup or the
     * call throws, the error is dropped and the flag keeps its previous value. The icon name keys
     * the theme cursors built in getCursor.
     */
    public void setAnnotationClass(Class<? extends ImageAnnotation> annotationClass, String iconName) {
        this.annotationClass = annotationClass;
        annotationIconName = iconName;
        try {
            Method m = annotationClass.getMethod("startsWithDrag", (Class[])null);
            annotationStartsWithDrag = (Boolean)m.invoke(null, (Object[])null);
        } catch (Exception x) {
        }
    }

    /**
     * Without an external list this dereferences currentImage, so callers check it first; a null
     * attribute object gives a null list.
     */
    protected ImageAnnotationList getAnnotations(JImageView view) {
        if (externalAnnotations != null) {
            return externalAnnotations;
        } else {
            ImageAttributes attr = currentImage.getAttributes();
            return attr != null ? attr.getAnnotationList() : null;
        }
    }

    /**
     * In eraser mode the variant is the erase cursor only while an annotation lies under the
     * pointer. In other modes the annotation under the pointer picks its own variant from position
     * and modifiers. The variant joins the cursor key after a dot, so each icon and variant pair
     * has its own key.
     */
    public Cursor getCursor(MouseEvent e, ImageObserver observer) {
        if (currentImage == null)
            return super.getCursor(e, observer);

        int x = e.getX();
        int y = e.getY();
        ImageAnnotationList list = getAnnotations((JImageView)e.getSource());

        if (list == null)
            return super.getCursor(e, observer);

        String variant = null;

        if (annotationClass != null && annotationClass == AnnotationEraser.class) {
            ImageAnnotation annotation = list.pickAnnotation(view, currentImage, x, y, null);
            if (annotation != null) {
                variant = "ImageEraseObjectCursor";
            }
        } else {
            ImageAnnotation annotation = list.pickAnnotation(view, currentImage, x, y, null);

            if (annotation != null) {
                variant = annotation.getCursorVariant(view, currentImage, x, y, e.getModifiers());
            }
        }
        UITheme theme = view.getViewer().getTheme();
        final ImageIcon cur = UITools.createIcon(theme.getIconFile(annotationIconName));
        final ImageIcon curvar = UITools.createIcon(theme.getIconFile(variant));
        if (variant != null)
            return UITools.createModeCursor(annotationIconName + '.' + variant, curvar, cur, observer);
        else
            return UITools.createModeCursor(annotationIconName, curvar, cur, observer);
    }

    /**
     * The comparison runs before super replaces currentImage, so an edit survives a call with the
     * same image and new graphics or selection state.
     */
    public void setCurrentImage(JImageView view, ImageModel image, Graphics2D graphics, boolean selectionChanged) {
        if (currentImage != image)
            currentAnnotation = null;
        super.setCurrentImage(view, image, graphics, selectionChanged);
    }

    /**
     * Drops the edit without calling the annotation's cleanUp; the list's edited marker is cleared
     * only when an image is set.
     */
    public void reset(JImageView view) {
        ImageAnnotationList list = currentImage != null ? getAnnotations(view) : null;
        if (list != null)
            list.setEditedAnnotation(null);
        currentAnnotation = null;
    }

    /**
     * Reads the public static NAME of the active annotation handler's class by reflection and
     * clicks the toggle button registered under that name. Failures, such as a class without NAME,
     * are logged, not thrown. Then, if forced or for the oval, polygon, angle, distance and arrow
     * classes, the viewer switches to the handler keyed by SelectionModeHandler.NAME and that
     * handler's button is clicked.
     */
    protected void revertToSelectionMode(boolean forceSelection) {
        JImagingViewer viewer = view.getViewer();
        Class annotCls = null;

        try {
            ProcessingModeHandler mode = viewer.getCurrentProcessingModeHandler(view, null);
            if (mode != null && mode instanceof AnnotationModeHandler) {
                AnnotationModeHandler annotMode = (AnnotationModeHandler)mode;

                annotCls = annotMode.getAnnotationClass();
                if (annotCls != null) {
                    Field fld = annotCls.getField("NAME");
                    final String name = (String)fld.get(null);
                    JComponent c = viewer.getTaskComponent(name);
                    if (c != null && c instanceof JToggleButton) {
                        JToggleButton btn = (JToggleButton)c;

                        btn.doClick();
                    }
                }
            }
        } catch (Exception x) {
            viewer.getClientContext().logException(x);
        }

        boolean goSelect = false;

        if (annotCls != null) {
            goSelect = annotCls == OvalAreaAnnotation.class || annotCls == PolygonAreaAnnotation.class ||
                    annotCls == AngleAnnotation.class || annotCls == DistanceAnnotation.class ||
                    annotCls == ArrowAnnotation.class;
        }

        if (forceSelection || goSelect) {
            viewer.setCurrentProcessingModeHandler("Imaging.Tools.Selection");
            JComponent c = viewer.getTaskComponent("Imaging.Tools.Selection");

            if (c != null && c instanceof JToggleButton) {
                JToggleButton btn = (JToggleButton)c;

                btn.doClick();
            }
        }
    }

    /**
     * Runs after each forwarded press and release. With nothing under edit, only the edited marker
     * is cleared. An annotation not yet IDLE stays under edit, so later events keep going to it.
     */
    protected void checkAnnotationCompletion(JImageView view) {
        ImageAnnotationList list = currentImage != null ? getAnnotations(view) : null;
        if (currentAnnotation == null) {
            if (list != null)
                list.setEditedAnnotation(null);
            return;
        }

        // The IDLE mode ends editing. A new annotation is added to the list once, and clearing the
        // new flag first keeps a later completion from adding it again.
        if (currentAnnotation.getMode() == ImageAnnotation.IDLE) {
            if (currentAnnotation.isNew()) {
                currentAnnotation.setIsNew(false);
                list.addAnnotation(currentAnnotation);
                // Only an added annotation fires a change; finishing an edit of an existing one
                // does not.
                view.getViewer().fireCurrentImageChanged(this, view, CurrentImageChangedListener.ANNOTATIONS);
            }

            list.setEditedAnnotation(null);
            currentAnnotation = null;
            view.getViewer().refreshRibbons(view.getViewPanel());
        }
    }

    public void mouseMoved(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();

        if (currentAnnotation != null)
            currentAnnotation.mouseMoved(view, currentImage, currentImageGraphics, x, y);
    }

    /**
     * leftButtonDown rejects combinations such as left plus right, so only drags with the left
     * button alone reach the annotation.
     */
    public void mouseDragged(MouseEvent e) {
        if (!leftButtonDown(e.getModifiersEx()))
            return;

        int x = e.getX();
        int y = e.getY();

        if (currentAnnotation == null && annotationStartsWithDrag) {
            currentAnnotation = createAnnotation();
        }

        if (currentAnnotation != null)
            currentAnnotation.mouseDragged(view, currentImage, currentImageGraphics, x, y, e.getModifiersEx());    
    }

    /**
     * The list and viewer come from the event's source view, while annotations receive this.view
     * from setCurrentImage. In eraser mode, the annotation under the point is removed by ID and
     * the image repainted. With an edit in progress, the press goes to that annotation and
     * completion is checked. Otherwise an annotation under the point is taken for editing; on
     * empty space, the annotation selection is cleared and a new annotation created instead, and
     * it gets the press.
     */
    public void mousePressed(MouseEvent e) {
        JImageView view = (JImageView)e.getSource();
        if (!leftButtonDown(e.getModifiersEx()))
            return;
        int x = e.getX();
        int y = e.getY();

        // Null when there is neither an image nor an external list; then nothing is removed,
        // picked or created.
        ImageAnnotationList list = currentImage != null || externalAnnotations != null ? getAnnotations(view) : null;

        if (annotationClass == AnnotationEraser.class) {
            ImageAnnotation a = list != null ? list.pickAnnotation(view, currentImage, x, y, null) : null;
            if (a != null) {
                list.removeAnnotation(a.getID());
                currentImage.refresh(0);
            }
        } else if (currentAnnotation != null) {
            currentAnnotation.mousePressed(this.view, currentImage, currentImageGraphics, x, y, e.getModifiersEx(), e.getClickCount(), isSelectionChanged());
            checkAnnotationCompletion(view);
        } else if (list != null && (currentAnnotation == null || !currentAnnotation.isNew())) {
            currentAnnotation = list.pickAnnotation(view, currentImage, x, y, null);
            if (currentAnnotation == null) {
                JImagingViewer viewer = view.getViewer();
                viewer.getAnnotationSelection().selectNone();
                viewer.refreshRibbons(view.getViewPanel());
                currentAnnotation = createAnnotation();
            }
            // No completion check follows, so the picked or new annotation stays under edit until
            // a release or a later press finishes it.
            currentAnnotation.mousePressed(this.view, currentImage, currentImageGraphics, x, y, e.getModifiersEx(), e.getClickCount(), isSelectionChanged());
        }
    }

    public void mouseReleased(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();

        if (currentAnnotation != null) {
            currentAnnotation.mouseReleased(view, currentImage, currentImageGraphics, x, y, e.getModifiersEx());
            checkAnnotationCompletion((JImageView)e.getSource());
        }
    }

    /**
     * Needs a public no-argument constructor. Returns null when no class is set or instantiation
     * throws, which leaves callers such as mouseDragged with no annotation under edit.
     */
    protected ImageAnnotation createAnnotation() {
        ImageAnnotation a = null;

        try {
            if (annotationClass != null)
                a = annotationClass.newInstance();
        } catch (Exception x) {
        }

        return a;
    }

    /**
     * Whatever key event arrives is passed to the annotation's keyReleased and its result is
     * returned; with nothing under edit the result is false.
     */
    public boolean onKeyEvent(KeyEvent e)  {
        int key = e.getKeyCode();
        int modifiers = e.getModifiersEx();

        if (currentAnnotation != null)
            return currentAnnotation.keyReleased(view, currentImage, currentImageGraphics, key, modifiers);

        return false;
    }

    /**
     * The annotation's cleanUp runs with the current image and the edited marker is cleared only
     * when an image is set; the edit is dropped either way.
     */
    public void cleanUp(JImageView view) {
        if (currentAnnotation != null) {
            if (currentImage != null) {
                currentAnnotation.cleanUp(currentImage);
                ImageAnnotationList list = getAnnotations(view);
                list.setEditedAnnotation(null);
            }
            currentAnnotation = null;
        }
    }

    public ImageAnnotation getCurrentAnnotation() {
        return currentAnnotation;
    }

    public ImageAnnotationList getExternalAnnotations() {
        return externalAnnotations;
    }
}
