/*
 * Registers the imaging module's icon and cursor resources with the shared UI theme and starts
 * imaging runtime services. The initialize method runs defineIcons first and defineCursors second.
 * That order matters because defineCursors looks up several tool icons by key to compose its mode
 * cursors. It then creates the virtual buffer manager under a "swap" subfolder of the temp folder
 * and sets a dcm4che2 command flag. Both define methods fetch the theme from PTSInitializer, so
 * that theme must already exist when initialize is called.
 */
package com.elvovia.medical.imaging;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.imaging.model.source.ImageVirtualBufferManager;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.tools.UITools;

import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.dcm4che2.net.CommandUtils;

/**
 * A static-only holder for startup and shared string keys; nothing in this class creates an
 * instance of it or keeps state beyond the constants.
 */
public class Imaging {
	
	/**
	 * These six cursor keys double as theme icon keys: defineCursors registers an image file under
	 * each. Only CURSOR_MOVE_CROSSHAIR is read back here, as the base image for every mode cursor.
	 * The other five are registered but no Cursor is built from them in this class.
	 */
	public static final String CURSOR_MOVE_HANDLE = "ImageMoveHandleCursor";
	public static final String CURSOR_MOVE_OBJECT = "ImageMoveObjectCursor";
	public static final String CURSOR_ROTATE_OBJECT = "ImageRotateObjectCursor";
	public static final String CURSOR_MOVE_CROSSHAIR = "ImageCrossHairCursor";
	public static final String CURSOR_ERASE_OBJECT = "ImageEraseObjectCursor";
	public static final String CURSOR_ADD_POINT = "ImageAddPointCursor";

	/**
	 * Public identifiers for tied paging; nothing in this class reads them, so their meaning comes
	 * from the code that uses them.
	 */
	public static final String TIED_PAGE_FLIP = "ImageTiedPageFlip";
	public static final String TIED_PAGE_MAP = "ImageTiedPageMap";

	/**
	 * Public identifiers for opening and removing views; like the tied paging keys, they are only
	 * declared here.
	 */
	public static final String OPEN_VIEW = "ImageOpenView";
	public static final String OPEN_ALL_VIEWS = "ImageOpenAllViews";
	public static final String OPEN_VIEW_COMPRESSED = "ImageOpenViewCompressed";
	public static final String REMOVE_VIEW = "ImageRemoveView";

	/**
	 * The checked IOException can only come from the swap-folder setup, because defineIcons and
	 * defineCursors declare none. A failure there happens after all icons and cursors have already
	 * been registered with the theme.
	 */
	public static void initialize() throws IOException {
		// Icons must be defined first. defineCursors calls getIconFile for
		// "Imaging.Tools.Contrast" and the other tool keys that only this method registers.
		// Swapping the two calls would make those lookups hit undefined keys.
		defineIcons();
		defineCursors();
		
		// The buffer manager gets a File naming a "swap" child of the temp folder. Building the
		// File object alone does not create the directory on disk.
		ImageVirtualBufferManager.createInstance( new File( EntitiesSetup.getTempFolder(), "swap" ));
		// This is a static setter on a dcm4che2 utility class, so the value applies to the whole
		// JVM and not just to imaging code.
		CommandUtils.setIncludeUIDinRSP(true);
	}
	
	/**
	 * Maps each logical icon key to a classpath resource path on the theme. UI code and
	 * defineCursors later look images up by these exact key strings. Keys are unique, but some
	 * files are reused: addLocalizer.png backs two keys, and cut.png and paste.png each serve both
	 * a print key and an annotation key.
	 */
	protected static void defineIcons() {
		UITheme theme = PTSInitializer.getTheme();
		
		// Save, save-all, new-series and print icons. The print key points at newPrintPanel.png
		// rather than a file named after the key.
		theme.defineIconFile("Imaging.Images.Save", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/save.png");
		theme.defineIconFile("Imaging.Images.SaveAll", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/saveAll.png");
		theme.defineIconFile("Imaging.Images.SaveNewSeries", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/saveNewSeries.png");
		theme.defineIconFile("Imaging.Images.Print", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/newPrintPanel.png");

		// A lone "Imaging.Process.OpenValues" key. Three more keys further down extend this prefix
		// for LUT entry editing and ROI range import.
		theme.defineIconFile("Imaging.Process.OpenValues", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/openValues.png");

		theme.defineIconFile("Imaging.Images.Compress.Medium", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/compressMedium.png");
		theme.defineIconFile("Imaging.Images.Compress.High", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/compressHigh.png");

		
		// One generic export key plus one key per target: PNG, JPEG, BMP, ASCII, clipboard, DICOM
		// and ROI.
		theme.defineIconFile("Imaging.Images.Export", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/export.png");
		theme.defineIconFile("Imaging.Images.ExportPng", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/exportPng.png");
		theme.defineIconFile("Imaging.Images.ExportJpeg", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/exportJpeg.png");
		theme.defineIconFile("Imaging.Images.ExportBmp", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/exportBmp.png");
		theme.defineIconFile("Imaging.Images.ExportAscii", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/exportAscii.png");
		theme.defineIconFile("Imaging.Images.ExportClipboard", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/exportClipboard.png");
		theme.defineIconFile("Imaging.Images.ExportDicom", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/exportDicom.png");
		theme.defineIconFile("Imaging.Images.ExportROI", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/exportRoi.png");
		

		// A single progress icon key whose last segment is a class-like name; lookups must use the
		// full string exactly as written.
		theme.defineIconFile("Imaging.Images.Progress.ImageLoaderManager", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/download.png");



		// Layout keys. "Imaging.View.LayoutImageView" has no dot between Layout and ImageView,
		// unlike its neighbours, so callers must spell it the same way.
		theme.defineIconFile("Imaging.View.Layout.Grid", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/layoutGrid.png");
		theme.defineIconFile("Imaging.View.LayoutImageView", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/layoutImageView.png");
		theme.defineIconFile("Imaging.View.Layout.NewImagePanel", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/newImageViewPanel.png");
		theme.defineIconFile("Imaging.View.Layout.NewTiledImagePanel", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/newTiledViewPanel.png");
		
		// Cine playback control keys plus a cine export key, all under the "Imaging.View.Cine"
		// prefix.
		theme.defineIconFile("Imaging.View.Cine", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/cine.png");
		theme.defineIconFile("Imaging.View.Cine.First", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/cineFirst.png");
		theme.defineIconFile("Imaging.View.Cine.Last", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/cineLast.png");
		theme.defineIconFile("Imaging.View.Cine.Pause", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/cinePause.png");
		theme.defineIconFile("Imaging.View.Cine.Play", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/cinePlay.png");
		theme.defineIconFile("Imaging.View.Cine.Export", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/cineExport.png");
		
		// Film print page keys. The cut and paste entries here reuse the same files as the
		// annotation cut and paste keys below.
		theme.defineIconFile("Imaging.View.Print.MainConfiguration", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/properties.png");
		theme.defineIconFile("Imaging.View.Print.PrevPage", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/filmPrevPage.png");
		theme.defineIconFile("Imaging.View.Print.NextPage", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/filmNextPage.png");
		theme.defineIconFile("Imaging.View.Print.DeleteImage", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/filmDeleteImage.png");
		theme.defineIconFile("Imaging.View.Print.InsertImage", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/filmInsertImage.png");
		theme.defineIconFile("Imaging.View.Print.PasteImage", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/paste.png");
		theme.defineIconFile("Imaging.View.Print.CutImage", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/cut.png");
		

		// ActivateLocalizer and AddLocalizerSynchronizer both resolve to addLocalizer.png.
		// Changing that file changes both buttons.
		theme.defineIconFile("Imaging.View.ActivateLocalizer", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/addLocalizer.png");
		theme.defineIconFile("Imaging.View.SelectAll", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/selectAll.png");
		theme.defineIconFile("Imaging.View.SelectNone", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/selectNone.png");
		theme.defineIconFile("Imaging.View.Synchronizer", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/sync.png");
		theme.defineIconFile("Imaging.View.AddLocationSynchronizer", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/syncLocation.png");
		theme.defineIconFile("Imaging.View.AddLocationSynchronizerAuto", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/syncLocationAuto.png");
		theme.defineIconFile("Imaging.View.AddParametersSynchronizer", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/syncParameters.png");
		// The synchronizer keys come in add and remove variants. Only the localizer synchronizer
		// has its own remove key; the sync set has both AddSyncSet and RemoveSyncSet.
		theme.defineIconFile("Imaging.View.AddLocalizerSynchronizer", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/addLocalizer.png");
		theme.defineIconFile("Imaging.View.AddZoomPanSynchronizer", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/syncZoomPan.png");
		theme.defineIconFile("Imaging.View.AddContrastSynchronizer", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/syncContrast.png");
		theme.defineIconFile("Imaging.View.AddSyncSet", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/addSyncSet.png");
		theme.defineIconFile("Imaging.View.RemoveSyncSet", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/removeSyncSet.png");
		theme.defineIconFile("Imaging.View.RemoveLocalizerSynchronizer", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/removeLocalizer.png");
		
		theme.defineIconFile("Imaging.View.SortAscending", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/sortAscending.png");
		theme.defineIconFile("Imaging.View.SortDescending", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/sortDescending.png");
		theme.defineIconFile("Imaging.View.WindowPresets", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/windowPresets.png");
		
		// Image transform tool keys for flips, rotations and inversion, under "Imaging.Tools".
		theme.defineIconFile("Imaging.Tools.FlipHorizontal", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/flipHorizontal.png");
		theme.defineIconFile("Imaging.Tools.FlipVertical", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/flipVertical.png");
		theme.defineIconFile("Imaging.Tools.RotateCW", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/rotateCW.png");
		theme.defineIconFile("Imaging.Tools.RotateCCW", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/rotateCCW.png");
		theme.defineIconFile("Imaging.Tools.Invert", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/invert.png");
		
		// Overlay visibility toggles. "Imaging.Tools.MPR.3D" sits inside this group but uses the
		// Tools prefix and spherical.png.
		theme.defineIconFile("Imaging.View.TextVisible", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/textVisible.png");
		theme.defineIconFile("Imaging.View.AnnotationsMeasurementsVisible", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/annotationsMeasurementsVisible.png");
		theme.defineIconFile("Imaging.View.AnnotationsMprVisible", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/annotationsMprVisible.png");
		theme.defineIconFile("Imaging.Tools.MPR.3D", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/spherical.png");
		theme.defineIconFile("Imaging.View.AllVisible", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/allVisible.png");
		theme.defineIconFile("Imaging.View.NoneVisible", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/noneVisible.png");
		
		

		theme.defineIconFile("Imaging.Process.ExportToMatlab", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/exportMatlab.png");
		theme.defineIconFile("Imaging.Process.ImportFromMatlab", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/importMatlab.png");
		


		// Interactive tool mode keys. Every key from Contrast through Eraser is also looked up by
		// defineCursors to build a mode cursor, so renaming one here must be matched there.
		// Selection has no mode cursor.
		theme.defineIconFile("Imaging.Tools.Selection", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/selectionMode.png");
		theme.defineIconFile("Imaging.Tools.Contrast", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/contrastMode.png");
		theme.defineIconFile("Imaging.Tools.Zoom", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/zoomMode.png");
		theme.defineIconFile("Imaging.Tools.Pan", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/panMode.png");
		theme.defineIconFile("Imaging.Tools.Distance", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/distanceMode.png");
		theme.defineIconFile("Imaging.Tools.Angle", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/angleMode.png");
		theme.defineIconFile("Imaging.Tools.PolygonArea", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/polygonMode.png");
		theme.defineIconFile("Imaging.Tools.OvalArea", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/ovalMode.png");
		theme.defineIconFile("Imaging.Tools.Arrow", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/arrowMode.png");
		theme.defineIconFile("Imaging.Tools.Eraser", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/eraserMode.png");
		// The key and the file both use the spelling "Dublicate"; any caller has to use this exact
		// string for the lookup to succeed.
		theme.defineIconFile("Imaging.Tools.DublicateAnnotations", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/dublicateAnno.png");
		theme.defineIconFile("Imaging.Tools.SelectAllAnnotations", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/selectAllAnno.png");
		theme.defineIconFile("Imaging.Tools.EraseAnnotations", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/eraseAnnotations.png");

		// Annotation clipboard keys. CutAnnotations and PasteAnnotations share their files with
		// the film print cut and paste keys.
		theme.defineIconFile("Imaging.Tools.CopyAnnotations", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/copy.png");
		theme.defineIconFile("Imaging.Tools.CutAnnotations", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/cut.png");
		theme.defineIconFile("Imaging.Tools.PasteAnnotations", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/paste.png");
		theme.defineIconFile("Imaging.Tools.ReplaceAnnotations", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/replace.png");
		

		// Patient and exam keys come in open and load pairs. OpenDiagnosis and OpenPreferences
		// share the "Imaging.Patients" prefix.
		theme.defineIconFile("Imaging.Patients.OpenPatient", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/patientView.png");
		theme.defineIconFile("Imaging.Patients.LoadPatient", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/patientLoad.png");
		theme.defineIconFile("Imaging.Patients.OpenExam", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/examView.png");
		theme.defineIconFile("Imaging.Patients.LoadExam", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/examLoad.png");
		theme.defineIconFile("Imaging.Patients.OpenDiagnosis", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/openDiagnosis.png");
		
		theme.defineIconFile("Imaging.Patients.OpenPreferences", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/preferences.png");
		
		// The MPR entry key, followed by its option keys for apply-to-all, pixelize, slice
		// thickness, count, output, gap and series description.
		theme.defineIconFile("Imaging.Process.MPR", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/mpr.png");
		
		theme.defineIconFile("Imaging.Process.MPR.ApplyToAllViews", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/applyToAll.png");
		theme.defineIconFile("Imaging.Process.MPR.Pixelize", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/pixelize.png");
		theme.defineIconFile("Imaging.Process.MPR.SliceThickness", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/sliceThickness.png");
		theme.defineIconFile("Imaging.Process.MPR.SliceCount", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/sliceCount.png");
		theme.defineIconFile("Imaging.Process.MPR.SliceOutput", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/sliceOutput.png");
		theme.defineIconFile("Imaging.Process.MPR.SliceGap", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/sliceGap.png");
		theme.defineIconFile("Imaging.Process.MPR.SeriesDescr", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/seriesDescr.png");
		
		theme.defineIconFile("Imaging.Process.OpenValues.removeLUTEntry", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/removeLUTEntry.png");
		theme.defineIconFile("Imaging.Process.OpenValues.addLUTEntry", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/addLUTEntry.png");
		
		theme.defineIconFile("Imaging.Process.OpenValues.importROIrange", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/importROIrange.png");
		
		// Each paging direction has three icon keys, for the normal, pressed and rollover states.
		// A button using them needs all three present.
		theme.defineIconFile("Imaging.View.Paging.Up", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/pageUp.png");
		theme.defineIconFile("Imaging.View.Paging.UpPressed", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/pageUpPressed.png");
		theme.defineIconFile("Imaging.View.Paging.UpRollover", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/pageUpRollover.png");
		theme.defineIconFile("Imaging.View.Paging.Down", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/pageDown.png");
		theme.defineIconFile("Imaging.View.Paging.DownPressed", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/pageDownPressed.png");
		theme.defineIconFile("Imaging.View.Paging.DownRollover", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/pageDownRollover.png");
		
		// The only key here outside the "Imaging." namespace. Lookups must use the "Annotations."
		// prefix even though the image sits in the imaging icon folder.
		theme.defineIconFile("Annotations.PatientData.Syringe", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/injection.png");
		
		theme.defineIconFile("Imaging.Patient.ApplyHangingProtocol", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/hangingProtocol.png");
	}

	/**
	 * Registers the cursor image files, then builds composite mode cursors for nine tools and
	 * hands each to the theme. It depends on defineIcons having run, because it reads those tools'
	 * icon files back by key.
	 */
	protected static void defineCursors() {
		UITheme theme = PTSInitializer.getTheme();
		// One throwaway label is shared by every createModeCursor call below. It is never added to
		// a container or shown here.
		JLabel dummyComponent = new JLabel();

		// The cursor image files are registered before the headless check, so their keys exist on
		// the theme even when no Cursor objects are built.
		theme.defineIconFile(CURSOR_MOVE_HANDLE, "/com/elvovia/medical/apps/pacs/resources/icons/imaging/moveHandle.gif");
		theme.defineIconFile(CURSOR_MOVE_OBJECT, "/com/elvovia/medical/apps/pacs/resources/icons/imaging/moveObject.gif");
		theme.defineIconFile(CURSOR_ROTATE_OBJECT, "/com/elvovia/medical/apps/pacs/resources/icons/imaging/rotateObject.png");
		theme.defineIconFile(CURSOR_MOVE_CROSSHAIR, "/com/elvovia/medical/apps/pacs/resources/icons/imaging/crossHair.gif");
		theme.defineIconFile(CURSOR_ERASE_OBJECT, "/com/elvovia/medical/apps/pacs/resources/icons/imaging/eraseObject.gif");
		theme.defineIconFile(CURSOR_ADD_POINT, "/com/elvovia/medical/apps/pacs/resources/icons/imaging/addPoint.gif");
		
		// A headless server (the server program runs this too) has no cursors to build.
		if (GraphicsEnvironment.isHeadless())
			return;
		
		// The crosshair icon is created once and reused as the base image for all nine mode
		// cursors. Each cursor pairs it with that tool's own icon.
		ImageIcon crosshair = UITools.createIcon( theme.getIconFile(CURSOR_MOVE_CROSSHAIR));
		Cursor cursor;
		// Each mode cursor is named with the same key as the tool icon it overlays. For example,
		// "Imaging.Tools.Contrast" combines crosshair.gif with contrastMode.png.
		cursor = UITools.createModeCursor("Imaging.Tools.Contrast", crosshair, UITools.createIcon(theme.getIconFile("Imaging.Tools.Contrast")), dummyComponent);
		theme.defineCursor(cursor);

		cursor = UITools.createModeCursor("Imaging.Tools.Zoom", crosshair, UITools.createIcon(theme.getIconFile("Imaging.Tools.Zoom")), dummyComponent);
		theme.defineCursor(cursor);

		cursor = UITools.createModeCursor("Imaging.Tools.Pan", crosshair, UITools.createIcon(theme.getIconFile("Imaging.Tools.Pan")), dummyComponent);
		theme.defineCursor(cursor);

		cursor = UITools.createModeCursor("Imaging.Tools.Distance", crosshair, UITools.createIcon(theme.getIconFile("Imaging.Tools.Distance")), dummyComponent);
		theme.defineCursor(cursor);

		cursor = UITools.createModeCursor("Imaging.Tools.Angle", crosshair, UITools.createIcon(theme.getIconFile("Imaging.Tools.Angle")), dummyComponent);
		theme.defineCursor(cursor);

		cursor = UITools.createModeCursor("Imaging.Tools.PolygonArea", crosshair, UITools.createIcon(theme.getIconFile("Imaging.Tools.PolygonArea")), dummyComponent);
		theme.defineCursor(cursor);

		cursor = UITools.createModeCursor("Imaging.Tools.OvalArea", crosshair, UITools.createIcon(theme.getIconFile("Imaging.Tools.OvalArea")), dummyComponent);
		theme.defineCursor(cursor);

		cursor = UITools.createModeCursor("Imaging.Tools.Arrow", crosshair, UITools.createIcon(theme.getIconFile("Imaging.Tools.Arrow")), dummyComponent);
		theme.defineCursor(cursor);

		// The Eraser mode cursor is the last one built. No Cursor is made for the Selection tool
		// or for the five other cursor image keys registered above.
		cursor = UITools.createModeCursor("Imaging.Tools.Eraser", crosshair, UITools.createIcon(theme.getIconFile("Imaging.Tools.Eraser")), dummyComponent);
		theme.defineCursor(cursor);
	}
}
