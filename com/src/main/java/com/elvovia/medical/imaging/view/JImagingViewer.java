/*
 * Builds the imaging viewer window: a docking desktop per kept screen, each holding tab docks for
 * patient lists, image view panels and the values view, with ribbons that carry the task actions.
 * The constructor first picks the screens and sizes the frame, then creates the selection models,
 * mode handler table, listener list and executor, and finally builds the desktops and ribbons, so
 * screen data is in place before any dock is made. Opening patients or exams adds patient views,
 * lazily creates the first image panels and then selects an examination on a later event-queue
 * turn. The current view, the content selection and the current mode handler are shared state that
 * ribbons, key dispatch and mode handlers all read. Hiding the frame disposes it, which releases
 * the views, handlers and this viewer's share of a dock model that other viewers may keep using.
 */
package com.elvovia.medical.imaging.view;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;
import com.elvovia.medical.imaging.view.actions.images.TaskImages;
import com.elvovia.medical.imaging.view.actions.patients.TaskPatients;
import com.elvovia.medical.imaging.view.actions.process.TaskProcess;
import com.elvovia.medical.imaging.view.actions.tools.TaskTools;
import com.elvovia.medical.imaging.view.actions.view.TaskView;
import com.elvovia.medical.imaging.view.actions.view.synchronizer.SynchronizationManager;
import com.elvovia.medical.imaging.view.dock.DockingComponentFactory;
import com.elvovia.medical.imaging.view.dock.JDockableView;
import com.elvovia.medical.imaging.view.dock.QueryStateActionFactory;
import com.elvovia.medical.imaging.view.mode.ProcessingModeHandler;
import com.elvovia.medical.imaging.view.ribbon.JRibbon;
import com.elvovia.medical.imaging.view.ribbon.JRibbonTask;
import com.elvovia.medical.imaging.view.ribbon.RibbonActionModel;
import com.elvovia.medical.imaging.view.values.JValuesView;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.JInfoViewFrame;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.ActionElementModel;
import com.elvovia.noah.client.rich.view.action.SubActionModel;
import com.elvovia.noah.client.spec.view.ActionControlSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.script.ScriptingContext;
import com.elvovia.noah.common.tools.UITools;
import com.javadocking.DockingManager;
import com.javadocking.component.DefaultSwComponentFactory;
import com.javadocking.dock.BorderDock;
import com.javadocking.dock.Dock;
import com.javadocking.dock.LeafDock;
import com.javadocking.dock.Position;
import com.javadocking.dock.SplitDock;
import com.javadocking.dock.TabDock;
import com.javadocking.dock.docker.BorderDocker;
import com.javadocking.dock.factory.LeafDockFactory;
import com.javadocking.dock.factory.ToolBarDockFactory;
import com.javadocking.dockable.ActionDockable;
import com.javadocking.dockable.Dockable;
import com.javadocking.dockable.DockableState;
import com.javadocking.dockable.StateActionDockable;
import com.javadocking.drag.StaticDraggerFactory;
import com.javadocking.drag.painter.CompositeDockableDragPainter;
import com.javadocking.drag.painter.DefaultRectanglePainter;
import com.javadocking.drag.painter.RectangleDragComponentFactory;
import com.javadocking.drag.painter.SwDockableDragPainter;
import com.javadocking.drag.painter.TransparentWindowDockableDragPainter;
import com.javadocking.model.FloatDockModel;
import com.javadocking.visualizer.DockingMinimizer;
import com.javadocking.visualizer.FloatExternalizer;
import com.javadocking.visualizer.SingleMaximizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.ColorModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

/**
 * Implements ActionElement with no-op or null-returning methods, so the frame can stand as an
 * action element and refresh context while getClientFrame returns the frame itself.
 */
public class JImagingViewer extends JInfoViewFrame implements ActionElement {

	private static final long serialVersionUID = 6817361328058106125L;
	
	/**
	 * Compression levels matched to the factors in getCompressionFactor: NONE is 1.0, MEDIUM is
	 * 0.6 and HIGH is 0.1.
	 */
	public static final int COMPRESSION_NONE = 0;
	public static final int COMPRESSION_MEDIUM = 1;
	public static final int COMPRESSION_HIGH = 2;
	
	
	/**
	 * Shared by every viewer in the process, so dock view UIDs stay distinct across windows.
	 */
	static int nextUID = 1;
	
	/**
	 * Joins the counter and the current time in milliseconds, e.g. "1." followed by the time on
	 * the first call, then moves the counter on to 2, so two views made in the same millisecond
	 * still get different UIDs.
	 */
	private static String generateDockViewUID() {
		
		String ret = String.valueOf(nextUID) + '.' + System.currentTimeMillis();
		nextUID++;
		return ret;	
		
	}
	
	
	ClientFrame parentClientFrame;
	String id;
	
	JPanel mainPanel;
	JRibbon[] ribbons;
	
	FloatDockModel dockModel;
	SplitDock[] docks;
	/**
	 * Per desktop, five tab dock slots; createDesktop fills slot 0 with the image dock and slot 1
	 * with the patient list dock, which stays null on every desktop but the first.
	 */
	TabDock[][] tabDocks;
	/**
	 * Keyed by patient UID in opening order; the order decides which patient view
	 * getCurrentExamContext asks first.
	 */
	LinkedHashMap<Long, JPatientView> patientViews;
	ArrayList<JImageViewPanel> imagePanels;
	/**
	 * Keyed by the panel's dictionary title; a second panel with the same title replaces the
	 * earlier entry.
	 */
	HashMap<String, JImageViewPanel> imagePanelMap;
	int nextImagePanelNumber;
	JValuesView valuesView;
	
	ContentSelectionModel contentSelection;
	AnnotationSelectionModel annotationSelection;
	
	GraphicsConfiguration[] graphConfigurations;
	/**
	 * 1 unless the frame was expanded over more than one kept screen, in which case it equals the
	 * number of kept screen configurations.
	 */
	int headCount;
	
	/**
	 * Two to the power of the first color component's bit size on the chosen screen, e.g. 256 for
	 * 8 bits.
	 */
	int maxColorComponentValue;
	
	/**
	 * One handler per name; registering a handler with an existing name replaces the old one.
	 */
	HashMap<String, ProcessingModeHandler> modeHandlers;
	ProcessingModeHandler currentModeHandler;
	
	LinkedList<CurrentImageChangedListener> currentImageChangeListeners;
	ImageAnnotationList globalAnnotationList;
	
	int compression;
	
	private final SynchronizationManager synchronizationManager;
	ExecutorService executorService;
	
	AnnotationClipboard annotationClipboard;
	
	boolean expand;
	
	/**
	 * Holds the current java docking view component in the desktop.
	 */
	JDockableView currentView;
	
	JImageView highlightedView;
	
	/**
	 * sourceViewer may be null; when given, its dock model is shared so both windows take part in
	 * one docking model.
	 */
	public JImagingViewer(final ClientFrame parentClientFrame, String id, String title, boolean expand, JImagingViewer sourceViewer)
		throws NoahException {
		
		super(parentClientFrame);
		this.id = id;
		this.expand = expand;
		
		setIconImage(parentClientFrame.getIconImage());
		
		// JFrame title
		setTitle(title);
		
		// determine graphics configurations to span across
		determineGraphicsEnvironment(expand);
		
		this.parentClientFrame = parentClientFrame;
		contentSelection = new ContentSelectionModel();
		annotationSelection = new AnnotationSelectionModel();
		modeHandlers = new HashMap<String, ProcessingModeHandler>(10);
		currentImageChangeListeners = new LinkedList<CurrentImageChangedListener>();
		globalAnnotationList = new ImageAnnotationList();
		patientViews = new LinkedHashMap<Long, JPatientView>(5);
		synchronizationManager = new SynchronizationManager(getTheme(), this);
		executorService = Executors.newCachedThreadPool();
		annotationClipboard = new AnnotationClipboard();
		nextImagePanelNumber = 1;
		// Runs last because the desktop build reads graphConfigurations and id, and the ribbon
		// tasks it creates are given this fully set-up viewer.
		initializeDesktop(expand, sourceViewer);
				
	}
		
	public String getID() {
		
		return id;
		
	}
	
	/**
	 * Unwraps an ActionDockable to the dockable it wraps, then returns it only when it is a
	 * JDockableView; any other dockable yields null.
	 */
	public JDockableView getView(Dockable dockable) {
		
		if (ActionDockable.class.isAssignableFrom(dockable.getClass()))
			dockable = (Dockable)dockable.getContent();

		JDockableView view = null;
		if (JDockableView.class.isAssignableFrom(dockable.getClass()))
			view = (JDockableView)dockable;
		
		return view;
		
	}
	
	public JValuesView getValuesView() {
		
		return valuesView;
		
	}
	
	/**
	 * Wraps the view in a StateActionDockable so its header offers the state actions;
	 * includeClosed decides whether the closed state is among them.
	 */
	protected void addDockable(int desktopIndex, Dockable dockable, int dockIndex,
		boolean includeClosed) {
			
		StateActionDockable dockableStateAction;
		if (includeClosed)
			dockableStateAction = new StateActionDockable(dockable, new QueryStateActionFactory(this),
				DockableState.statesAll());
		else
			dockableStateAction = new StateActionDockable(dockable, new QueryStateActionFactory(this),
				DockableState.statesAllExceptClosed());		
		// Slots that createDesktop left empty fall back to the desktop's image dock, e.g. index 2
		// for the values view or index 1 on the second desktop.
		TabDock dock = tabDocks[desktopIndex][dockIndex];
		if (dock == null)
			dock = tabDocks[desktopIndex][0];
		// Positions at the current count, so the new view is appended as the last tab.
		dock.addDockable(dockableStateAction, new Position(dock.getDockableCount()));
				
	}
	
	/**
	 * Returning false vetoes the close. The last remaining patient view and the last image panel
	 * can never be closed, and an image panel closes only after the user confirms; other dockables
	 * always close.
	 */
	public boolean onCloseDockable(Dockable dockable) {
		
		JDockableView view = getView(dockable);
		JImagingViewer viewer = (view != null) ? view.getViewer() : null;
		final JImagingViewer _viewer = viewer;
		boolean cur = (view != null) && (view == ((viewer != null) ? viewer.getCurrentView() : null));
		boolean cleanUp = false;
		// Clearing the current view is deferred so it runs after the close has been processed
		// rather than while the dockable is still being removed.
		if (cur)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_viewer.setCurrentView(null);
				} });
		if ((view != null) && (JPatientView.class.isAssignableFrom(view.getClass()))) {
			// Checked before the map entry is removed, so at least one patient view always stays
			// open.
			if (getPatientViews().size() <= 1)
				return false;
			patientViews.remove(((JPatientView)view).getPatient().getUID());
			((JPatientView)view).dispose();
			cleanUp = true;
		} else if ((view != null) && (JImageViewPanel.class.isAssignableFrom(view.getClass()))) {
			if (imagePanels.size() == 1)
				return false;
			// The panel title fills the placeholder of the dictionary message; declining leaves
			// the panel open and registered.
			if (!confirm("Imaging.Common.ImageViewPanelWillClose", new String[]
				{ view.getTitle() }))
				return false;
			imagePanels.remove(view);
			((JImageViewPanel)view).dispose();
			cleanUp = true;
		} else if ((view != null) && (JValuesView.class.isAssignableFrom(view.getClass()))) {
			// Nulling the field lets the next openValues create a fresh values view instead of
			// activating the disposed one.
			valuesView = null;
			((JValuesView)view).dispose();
			cleanUp = true;
		}
		// Ribbons are refreshed on a later event-queue turn, once the removed view is gone from
		// the dock.
		if (cleanUp)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refreshRibbons(JImagingViewer.this);
				} });
		return true;
		
	}
	
	protected SplitDock getDektopDock(int desktopIndex) {
		
		return docks[desktopIndex];
		
	}
	
	/**
	 * Only one values view exists at a time; a second call just brings the existing one forward.
	 */
	public void openValues() {
		
		if (valuesView != null) {
			valuesView.activate();
			return;
		}
		try {
			valuesView = new JValuesView(this, generateDockViewUID());
			// Dock slot 2 is empty in the desktops built here, so the view lands in the image tab
			// dock of the desktop holding the current view.
			addDockable(determineDesktopIndex(), valuesView, 2, true);
		} catch (Exception exc) {
			getClientContext().logException(exc);
		}
		
	}
	
	public void openPatients(ArrayList<PtsPatient> patients)
		throws NoahException {
		
		// Long.MAX_VALUE is the "no particular examination" marker used throughout openPatients.
		openPatients(patients, Long.MAX_VALUE, true);
		
	}
	
	/**
	 * Patients already open are not duplicated. topView ends as the last newly opened patient, or
	 * an already open one when a specific examUID was asked for; if neither applies no examination
	 * is selected.
	 */
	public void openPatients(ArrayList<PtsPatient> patients, final long examUID,
		boolean includeImages) throws NoahException {
		
		JPatientView topView = null;	
		for (PtsPatient patient: patients) {
			
			if (!patientViews.containsKey(patient.getUID())) {
				JPatientView view = new JPatientView(this, generateDockViewUID(), patient);
				addDockable(0, view, 1, true);
				patientViews.put(patient.getUID(), view);	
				topView = view;
			}
			else if (examUID != Long.MAX_VALUE)
				topView = patientViews.get(patient.getUID());
			
		}
		
		// create image components if not already done
		createImageComponents(includeImages);
		
		// select examination as requested, or the first one of the last opened patient
		if (topView != null) {
			final JPatientView _topView = topView;
			long _examUID = examUID;
			// Without a requested exam, the first key of the view's exam summaries is taken; an
			// empty summary map leaves the marker and nothing is selected.
			if (_examUID == Long.MAX_VALUE) {
				for (long uid: topView.getExamSummaries().keySet()) {
					_examUID = uid;
					break;
				}
			}
			if (_examUID != Long.MAX_VALUE) {
				final long __examUID = _examUID;
				// Selection runs later on the event thread so the freshly docked patient view
				// exists before the examination and its images are selected.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try { _topView.selectExamination(__examUID, true); }
						catch (Exception exc) { getClientContext().logException(exc); }
					} });
			}
		}
		
	}
	
	/**
	 * Expects at least one patient; the first one's view is activated even when it was already
	 * open, and no image panels are created.
	 */
	public void loadPatients(ArrayList<PtsPatient> patients) throws NoahException {
		
		PtsPatient first = patients.get(0);
		// open without images
		openPatients(patients, Long.MAX_VALUE, false);
		activateView(patientViews.get(first.getUID()));
		
	}
	
	public void openExams(ArrayList<PtsImagingExamination> exams) throws NoahException {
		
		openExams(exams, true);
		
	}
	
	/**
	 * Collects each examination's patient once, using equals, then opens them all and selects the
	 * last examination in the list; an empty list selects nothing.
	 */
	public void openExams(ArrayList<PtsImagingExamination> exams, boolean includeImages)
		throws NoahException {
		
		NoahContext clientContext = getClientContext();
		
		ArrayList<PtsPatient> patients = new ArrayList<PtsPatient>(10);
		for (PtsImagingExamination exam: exams) {
			
			PtsPatient patient = exam.getPatient(clientContext);
			if (!patients.contains(patient))
				patients.add(patient);
			
		}
		
		openPatients(patients, (exams.size() > 0) ? exams.get(exams.size()-1).getUID() :
			Long.MAX_VALUE, includeImages);
		
	}
	
	public AnnotationClipboard getAnnotationClipboard() {
		
		return annotationClipboard;
		
	}
	
	/**
	 * Puts the screen whose default bounds start at x 0 first, keeping at most three devices. With
	 * screens at x -1920, 0 and 1920, the result is the second, then the first, then the third
	 * device. When no screen starts at 0, the first device is treated as primary.
	 */
	protected GraphicsDevice[] getSortedScreenDevices() {
		
		GraphicsDevice[] screenDevs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		int screenDevCount = screenDevs.length;
		int primaryDevIndex = 0;
		
		// determine the primary device
		for (int i = 0; i < screenDevCount; i++)
			if (screenDevs[i].getDefaultConfiguration().getBounds().x == 0) {
				primaryDevIndex = i;
				break;
			}
		// create array with primary device at head
		int maxDevCount = Math.min(screenDevCount, 3);
		// At most three devices take part, so a fourth or later screen is never used.
		GraphicsDevice[] sortedScreenDevs = new GraphicsDevice[maxDevCount];
		sortedScreenDevs[0] = screenDevs[primaryDevIndex];

		int j = 1;
		// Fills the remaining slots in the original device order, skipping the primary one.
		for (int i = 0; (i < screenDevCount) && (j < maxDevCount); i++)
			if (i != primaryDevIndex)
				sortedScreenDevs[j++] = screenDevs[i];
		return sortedScreenDevs;
		
	}
	
	protected void determineGraphicsEnvironment(boolean expand) {
				
		// get a list of screen devices with primary device at head
		GraphicsDevice[] screenDevs = getSortedScreenDevices();
		int screenDevCount = screenDevs.length;
		// skip the primary device when expanding across displays unless it is
		// one of two display devices of equal size
		boolean panelDisplay = false;
		// Without expand, or with a single screen, every kept screen list starts at the primary
		// device.
		if ((screenDevCount != 1) && expand) {
			if (screenDevCount % 2 == 0) {
				Rectangle bnds0 = screenDevs[0].getDefaultConfiguration().getBounds();
				Rectangle bnds1 = screenDevs[1].getDefaultConfiguration().getBounds();
				if ((bnds0.width != bnds1.width) || (bnds0.height != bnds1.height))
					panelDisplay = true;
			} else
				panelDisplay = true;
		}

		// When the primary screen is skipped, the second sorted device supplies the color model
		// and becomes the first configuration.
		GraphicsConfiguration primaryConfig = screenDevs[(panelDisplay) ? 1 : 0].getDefaultConfiguration();
		// determine the maximum component color value
		ColorModel colorModel = primaryConfig.getColorModel();
		if (colorModel == null)
			colorModel = primaryConfig.createCompatibleImage(10, 10).getColorModel();
		int nBits = colorModel.getComponentSize(0);
		// Falls back to a small compatible image's color model when the configuration reports
		// none.
		maxColorComponentValue = (int)Math.pow(2, nBits);

		// put a list of all configurations starting with the primary one in graphConfigurations;
		// the frame will be sized and positioned accordingly
		graphConfigurations = new GraphicsConfiguration[screenDevCount - ((panelDisplay) ? 1 : 0)];
		// Example: three screens with expand skip the primary, leaving two configurations; two
		// equal 1920x1080 screens keep both; two screens of different size keep only the second.
		for (int i = (panelDisplay) ? 1 : 0; i < screenDevCount; i++)
			graphConfigurations[i - ((panelDisplay) ? 1 : 0)] = screenDevs[i].getDefaultConfiguration();

		// compute bounds for frame and resize/relocate
		if ((graphConfigurations.length == 1) || !expand) {
			// A single kept screen, or no expand, sizes the frame to the first configuration only,
			// even when more configurations were kept.
			Rectangle union = graphConfigurations[0].getBounds();
			setBounds(union);
			headCount = 1;
		} else {
			Rectangle union = graphConfigurations[0].getBounds();
			int configCount = screenDevCount - ((panelDisplay) ? 1 : 0);
			for (int i = 1; i < configCount; i++)
				union = union.union(graphConfigurations[i].getBounds());
			setBounds(union);
			// An expanded frame covers the union of all kept screens, one head each.
			headCount = configCount;
		}
		
	}
	
	public int getHeadCount() {
		
		return headCount;
		
	}
	
	/**
	 * Scans all kept configurations, so with screens of heights 1080 and 1200 it returns 1200;
	 * getMaxScreenWidth works the same way on widths.
	 */
	public int getMaxScreenHeight() {
		
		int maxHeight = 0;
		for (GraphicsConfiguration config: graphConfigurations) {
			
			int height = config.getBounds().height;
			if (height > maxHeight)
				maxHeight = height;
			
		}
		return maxHeight;
		
	}
	
	public int getMaxScreenWidth() {
		
		int maxWidth = 0;
		for (GraphicsConfiguration config: graphConfigurations) {
			
			int width = config.getBounds().width;
			if (width > maxWidth)
				maxWidth = width;
			
		}
		return maxWidth;
		
	}
	
	/**
	 * Uses the first kept configuration, which is the second sorted device when the primary was
	 * skipped.
	 */
	@Override
	public int getScreenHeight() {
		
		return graphConfigurations[0].getBounds().height;
		
	}

	@Override
	public int getScreenWidth() {
		
		return graphConfigurations[0].getBounds().width;
		
	}
	
	/**
	 * Creates a desktop dock per screen with tab docks to hold patient views
	 * (<code>JPatientView</code>) and image view panels (<code>JImageViewPanel</code>).
	 * In addition, a desktop can hold specific views such as the measurement values
	 * view.<BR>
	 * The floating dock model <code>dockModel</code> is taken over from the source
	 * viewer if given, otherwise created, and holds all root docks.<BR>
	 * 
	 * @param expand whether the viewer spans several screens
	 * @param sourceViewer viewer whose dock model is reused, or <code>null</code>
	 */
	protected void initializeDesktop(boolean expand, JImagingViewer sourceViewer) {
						
		// One desktop is built per kept configuration even when the frame is not expanded.
		int screens = graphConfigurations.length;
		UITheme uiTheme = getTheme();
		
		// A single desktop uses a BorderLayout; otherwise two ribbons share a one-row, two-column
		// grid.
		boolean singleDesktop = (screens == 1) || !expand;
		mainPanel = new JPanel((singleDesktop) ? new BorderLayout() : new GridLayout(1, 2));
		mainPanel.setOpaque(true);
		Color col = UITheme.getColorScheme().getDarkerColor(1, 3);
		((JComponent)getContentPane()).setBackground(col);
		mainPanel.setBackground(col);
		
		// A shared model keeps the docks of several viewer windows in one docking model; only when
		// no source viewer supplies one is a new model made.
		dockModel = (sourceViewer != null) ?
			sourceViewer.dockModel : null;
		if (dockModel == null)
			dockModel = new FloatDockModel("workspace.dck");
		
		String viewerTitle = getTitle();
		dockModel.addOwner(viewerTitle, this);
		// DockingManager is global, so the model and the component factory set here apply to every
		// docking component from now on.
		if (DockingManager.getDockModel() != dockModel)
			DockingManager.setDockModel(dockModel);	
		DockingManager.setComponentFactory(new DockingComponentFactory(this));
		
		// set dragger factory
		CompositeDockableDragPainter dragPainter = new CompositeDockableDragPainter();
		dragPainter.addPainter(new SwDockableDragPainter(
			new RectangleDragComponentFactory(new DefaultRectanglePainter(), true)));
		dragPainter.addPainter(new TransparentWindowDockableDragPainter(
			new DefaultRectanglePainter()));
		DockingManager.setDraggerFactory(new StaticDraggerFactory(dragPainter));
		// Floating dockables of this frame get their own leaf docks.
		dockModel.getFloatDock(this).setChildDockFactory(new LeafDockFactory(false));

		// create one desktop per screen
		docks = new SplitDock[screens];
		tabDocks = new TabDock[screens][];
		Dock[] dockPanels = new Dock[screens];
		for (int desktopIndex = 0; desktopIndex < screens; desktopIndex++)
			dockPanels[desktopIndex] = createDesktop(uiTheme, desktopIndex);
		
		// create the ribbons
		boolean clinical = PTSInitializer.getLicense().isClinicalViewer();
		// Sized per desktop, but only the first two desktop docks are wrapped in ribbons; in a
		// single desktop the second entry stays null, which is why getRibbon, getTask and
		// refreshRibbons check for it.
		ribbons = new JRibbon[screens];
		ribbons[0] = new JRibbon(this, dockPanels[0]);
		// Each ribbon is registered as a root dock under a name built from the viewer id.
		if (singleDesktop) {
			// single desktop: one ribbon fills the main panel
			dockModel.addRootDock(id + ".toolBarBorder0", ribbons[0], this);
			mainPanel.add(ribbons[0], BorderLayout.CENTER);
		} else {
			mainPanel.add(ribbons[0]);
			dockModel.addRootDock(id + ".toolBarBorderDock0", ribbons[0], this);
			ribbons[1] = new JRibbon(this, dockPanels[1]);
			dockModel.addRootDock(id + ".toolBarBorder1", ribbons[1], this);
			mainPanel.add(ribbons[1]);
		}
		
		// add ribbon tasks (only real licensed modules)
		TaskPatients.create(uiTheme, this);
		TaskImages.create(uiTheme, this);
		TaskView.create(uiTheme, this);
		TaskTools.create(uiTheme, this);
		// The process task is left out for clinical licenses.
		if (!clinical)
			TaskProcess.create(uiTheme, this);
		// The viewer itself is the refresh context until a view becomes current.
		refreshRibbons(this);
		
		getContentPane().add(mainPanel);
		
	}
			
	protected Dock createDesktop(UITheme theme, int desktopIndex) {
		
		// Only the first desktop carries the patient list, placed left of the image
		// dock. Only there is the divider set to 200 pixels.
		TabDock listTabDock = (desktopIndex == 0) ? new TabDock() : null;
			
		// a tab dock to contain medical image view components
		final TabDock imageTabDock = new TabDock();
		
		// a split dock to contain both tab docks for patient lists and image view
		// components
		SplitDock mainSplitDock = new SplitDock();
		if (desktopIndex == 0)
			mainSplitDock.addChildDock(listTabDock, new Position(Position.LEFT));
		mainSplitDock.addChildDock(imageTabDock, new Position(Position.RIGHT));
		if (desktopIndex == 0)
			mainSplitDock.setDividerLocation(200);
		
		// style the split dock and register it as root dock of the desktop
		Color col = UITheme.getColorScheme().getDarkerColor(1, 3);
		mainSplitDock.setOpaque(true);
		mainSplitDock.setBackground(col);
		mainSplitDock.setBorder(new LineBorder(col, 4));
		docks[desktopIndex] = mainSplitDock;
		// Five slots are reserved, but only slots 0 and 1 are filled here; addDockable falls back
		// to slot 0 for the rest.
		tabDocks[desktopIndex] = new TabDock[5];
		tabDocks[desktopIndex][1] = listTabDock;
		tabDocks[desktopIndex][0] = imageTabDock;
		dockModel.addRootDock(id + ".splitDock" + desktopIndex,
			mainSplitDock, this);
		
		// a maximizer around the root split dock
		SingleMaximizer maximizer = new SingleMaximizer(mainSplitDock);
		dockModel.addVisualizer(id + ".maximizer" + desktopIndex, maximizer, this);
		
		// The border dock wraps the maximizer and collects minimized dockables as a minimize bar;
		// it, not the split dock, is what the ribbon shows.
		BorderDock borderDock = new BorderDock(new ToolBarDockFactory());
		borderDock.setMode(BorderDock.MODE_MINIMIZE_BAR);
		borderDock.setCenterComponent(maximizer);
	 
		// a minimizer placing minimized dockables in the border dock
		BorderDocker docker = new BorderDocker();
		docker.setBorderDock(borderDock);
		DockingMinimizer minimizer = new DockingMinimizer(docker);
		dockModel.addVisualizer(id + ".minimizer" + desktopIndex, minimizer, this);
		dockModel.addRootDock(id + ".minimizer" + desktopIndex, borderDock, this);
		
		// an externalizer for floating dockables
		dockModel.addVisualizer(
			id + ".externalizer" + desktopIndex, new FloatExternalizer(this), this);
		
		// The caller hands this dock to the ribbon of the same desktop index.
		return borderDock;
		
	}
	
	/**
	 * Only creates panels while none exist; later calls just ensure the list and map are there, so
	 * patient views opened without images leave the panel list empty.
	 */
	public void createImageComponents(boolean includeImages) throws NoahException {
		
		// create image view panel(s) on first viewer desktop
		if (imagePanels == null) {
			imagePanels = new ArrayList<JImageViewPanel>(10);
			imagePanelMap = new HashMap<String, JImageViewPanel>(10);
		}
		// The first call with includeImages while no panels exist adds a first-desktop panel,
		// plus one on the second desktop when expanded. The first keeps the plain title, and the
		// counter then makes the next "title 2".
		if (includeImages && imagePanels.isEmpty()) {	
			String panelTitle = StringDictionary.getInstance().getString(
				"Imaging.View.ImagePanelTitle");
			createImagePanel(panelTitle, panelTitle, 0);
			nextImagePanelNumber++;
			if ((graphConfigurations.length > 1) && expand) {
				createImagePanel(panelTitle + ' ' + nextImagePanelNumber,
					panelTitle + ' ' + nextImagePanelNumber, 1);
				nextImagePanelNumber++;
			}
		}
		
	}
	
	/**
	 * Selects the view's tab only when its dock is a tab dock; a floating or minimized view is
	 * only made current.
	 */
	public void activateView(JDockableView view) {
		
		LeafDock dock = view.getDock();
		if (dock instanceof TabDock)
			((TabDock)dock).setSelectedDockable(view);
		setCurrentView(view);
		
	}
	
	/**
	 * Makes the given view the current one, activates it and refreshes the ribbons.
	 * 
	 * @param view	the new current view, or <code>null</code>
	 */
	public void setCurrentView(JDockableView view) {
		
		// Repaints every tab header of the old view's tabbed pane, found two containers up, so the
		// headers redraw after the current view moves.
		if ((currentView != null) && (currentView != view)) {
			Container ctr = currentView.getParent();
			if (ctr != null)
				ctr = ctr.getParent();
			if ((ctr != null) && JTabbedPane.class.isAssignableFrom(ctr.getClass())) {
				JTabbedPane tabb = (JTabbedPane)ctr;
				int tabCount = tabb.getTabCount();
				for (int i = 0; i < tabCount; i++)
					tabb.getTabComponentAt(i).repaint();
			}
		}					
		if (view != null)
			view.activate();
		
		currentView = view;
		// Ribbons refresh against the new view, or the viewer when the view is cleared.
		refreshRibbons((view != null) ? view: this);
		
	}
	
	/**
	 * Prefers the examination of the series shown in the selected image view; any failure is
	 * logged and yields null rather than an exception.
	 */
	public PtsImagingExamination getCurrentExamContext() {
				
		PtsImagingExamination currExam = null;
		NoahContext clientContext = getClientContext();
		try {
		
			JImageView view = getContentSelection().getCurrentView();
			if (view != null) {
				ImageSeries ims = view.getSeries();
				PtsMedicalImageSeries series = (ims != null) ? ims.getSeriesEntity(clientContext) :
					null;
				currExam = (ims != null) ? series.getExamination(clientContext) :
					null;
			}
			// Falls back to the first patient view, in opening order, that has a selected
			// examination.
			if (currExam == null) {	
				Collection<JPatientView> patViews = getPatientViews().values();
				for (JPatientView patView: patViews) {
					currExam = patView.getSelectedExam();
					if (currExam != null)
						break;
				}
			}			
			
		} catch (Exception exc) {
			
			clientContext.logException(exc);
			currExam = null;
			
		}
		
		return currExam;
		
	}
	
	public JDockableView getCurrentView() {
		
		return currentView;
		
	}
	
	public JImageViewPanel getCurrentImageViewPanel() {
		
		JDockableView view = getCurrentView();
		if ((view == null) || (!JImageViewPanel.class.isAssignableFrom(view.getClass())))
			view = null;
		return (JImageViewPanel)view;
		
	}
	
	public JImageView getSelectedView() {
		
		JImageView view = getContentSelection().getCurrentView();
		// a view without series counts as no selection
		if ((view != null) && (view.getSeries() == null))
			view = null;
		return view;
		
	}
	
	/**
	 * Walks up the parent docks of the current view's dock until it reaches a desktop's root split
	 * dock; only the first two desktops are recognized, and everything else falls back to 0.
	 */
	protected int determineDesktopIndex() {
		
		// no current view, then the first desktop is the default
		JDockableView view = getCurrentView();
		if (view == null)
			return 0;
		
		// determine where the current view belongs
		Dock dock = view.getDock();
		while (dock != null) {
					
			if (dock == docks[0]) 
				return 0;
			else if ((docks.length > 1) && (docks[1] != null) && (dock == docks[1]))
				return 1;
			dock = dock.getParentDock();
				
		}
		
		// not found, first desktop is the default
		return 0;
		
	}
	
	/**
	 * The overloads without a desktop index place the panel on the desktop of the current view;
	 * those without a layout get a grid layout and are activated.
	 */
	public JImageViewPanel createImagePanel(String title, String uiDictTitle) {
		
		return createImagePanel(title, uiDictTitle, null, determineDesktopIndex(), true);
		
	}
	
	public JImageViewPanel createImagePanel(String title, String uiDictTitle, int desktopIndex) {
		
		return createImagePanel(title, uiDictTitle, null, desktopIndex, true);
		
	}
	
	public JImageViewPanel createImagePanel(String title, String uiDictTitle, ImageViewLayout layout,
		boolean activate) {
		
		return createImagePanel(title, uiDictTitle, layout, determineDesktopIndex(), activate);
		
	}
	
	/**
	 * Errors are logged, not thrown; the result is null only when the panel itself could not be
	 * constructed.
	 */
	public JImageViewPanel createImagePanel(String title, String uiDictTitle, ImageViewLayout layout,
		int desktopIndex, boolean activate) {
		
		JImageViewPanel panel = null;
		NoahContext clientContext = getClientContext();
		try {
			
			if (layout == null)
				layout = new ImageViewGridLayout();
			panel = new JImageViewPanel(this, generateDockViewUID(), title, uiDictTitle,
				layout);
			addDockable(desktopIndex, panel, 0, true);
			imagePanels.add(panel);
			// Registered both in the ordered list used for closing and disposal, and in the title
			// map.
			imagePanelMap.put(uiDictTitle, panel);
			if (activate)
				activateView(panel);
			
		} catch (Exception exc) {
			
			clientContext.logException(exc);
			
		}

		return panel;
		
	}
	
	/**
	 * Duplicate registrations are ignored, so a listener is notified once per change, in
	 * registration order.
	 */
	public void addCurrentImageChangeListener(CurrentImageChangedListener listener) {
		
		if (!currentImageChangeListeners.contains(listener))
			currentImageChangeListeners.add(listener);
		
	}
	
	public void removeCurrentImageChangeListener(CurrentImageChangedListener listener) {
		
		currentImageChangeListeners.remove(listener);
		
	}
	
	public void fireCurrentImageChanged(Object src, JImageView imageView, int reason) {
		
		for (CurrentImageChangedListener l: currentImageChangeListeners)
			l.currentImageChanged(src, imageView, reason);
		
	}
	
	public int getMaxColorComponentValue() {
		
		return maxColorComponentValue;
		
	}
	
	/**
	 * Always linear; callers receive the same function regardless of image or view.
	 */
	public ImageModel.ImageWindowFunction getImageWindowFunction() {
		
		return ImageModel.ImageWindowFunction.LINEAR;
		
	}
	
	public void registerModeHandler(ProcessingModeHandler handler) {
		
		modeHandlers.put(handler.getName(), handler);
		
	}
	
	public ProcessingModeHandler getProcessingModeHandler(String handlerName) {
		
		return modeHandlers.get(handlerName);
		
	}
	
	/**
	 * For mouse events the image view may supply an external annotation handler, which wins over
	 * the current mode handler for that event.
	 */
	public ProcessingModeHandler getCurrentProcessingModeHandler(JImageView comp, ComponentEvent evt) {
		
		ProcessingModeHandler extHandler = null;
		if ((evt != null) && (evt instanceof MouseEvent))
			extHandler = comp.getExternalAnnotationHandler((MouseEvent)evt);
		return (extHandler != null) ? extHandler : currentModeHandler;
		
	}
	
	/**
	 * An unknown name sets the current handler to null, which cleanUpCurrentModeHandler then
	 * skips.
	 */
	public void setCurrentProcessingModeHandler(String handlerName) {
		
		currentModeHandler = getProcessingModeHandler(handlerName);
		
	}
	
	public void cleanUpCurrentModeHandler(JImageView imageView) {
		
		if (currentModeHandler != null)
			currentModeHandler.cleanUp(imageView);
		
	}
	
	public void setCompression(int compression) {
		
		this.compression = compression;
		
	}
	
	public int getCompression() {
		
		return compression;
		
	}
	
	/**
	 * Exactly 1.0 maps to NONE, anything else above 0.5 to MEDIUM and 0.5 or less to HIGH; so 0.6
	 * gives MEDIUM and 0.1 gives HIGH, the inverse of getCompressionFactor.
	 */
	public int getCompression(float factor) {
		
		if (factor == 1.0f)
			return COMPRESSION_NONE;
		else if (factor > 0.5f)
			return COMPRESSION_MEDIUM;
		else
			return COMPRESSION_HIGH;
		
	}
	
	/**
	 * Any value other than MEDIUM or HIGH, including NONE, yields the full factor 1.0.
	 */
	public float getCompressionFactor() {
		
		if (compression == COMPRESSION_MEDIUM)
			return 0.6f;
		else if (compression == COMPRESSION_HIGH)
			return 0.1f;
		else
			return 1.0f;
		
	}
	
	/**
	 * Returns whether the event was handled. After the normal dispatch, events from this frame go
	 * first to a child dialog of the client frame, then to the current view, then to the selected
	 * image view.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent evt) {
		
		// dispatch event as parent does
		boolean result = super.dispatchKeyEvent(evt);
		
		// event consumed?
		if (evt.isConsumed())
			return true;
			
		// event was sent through dialog?
		if (!(UITools.getParentFrame((Component)evt.getSource()) == this))
			return false;
			
		// let a child dialog of the client frame process the event
		if ((parentClientFrame != null) && ((parentClientFrame instanceof JClientFrame)))
			result = ((JClientFrame)parentClientFrame).dispatchKeyEventToChildDialog(evt);
		// event not processed yet? then we dispatch to the current view
		if (!result) {
			
			JDockableView view = getCurrentView();
			if (view != null) {
				
				result = view.onKeyEvent(evt);
				
				// event not consumed by view? then dispatch to the current image view
				// unless it comes from a control
				Class compClass = evt.getSource().getClass();
				// Keys typed into text fields, buttons, lists, combo boxes, tables or trees stay
				// with those controls and never reach the image view.
				boolean textComp = JTextComponent.class.isAssignableFrom(compClass) ||
					AbstractButton.class.isAssignableFrom(compClass) ||
					JList.class.isAssignableFrom(compClass) ||
					JComboBox.class.isAssignableFrom(compClass) ||
					JTable.class.isAssignableFrom(compClass) ||
					JTree.class.isAssignableFrom(compClass);
				if (!result && !textComp) {
					
					JImageView imageView = getContentSelection().getCurrentView();
					if (imageView != null)
						result = imageView.onKeyEvent(evt);
					
				}
			
			}
		
		}	
		return result;
		
	}
	
	public ContentSelectionModel getContentSelection() {
		
		return contentSelection;
		
	}
	
	public ImageAnnotationList getGlobalAnnotationList() {
		
		return globalAnnotationList;
		
	}
	
	/**
	 * Searches the first ribbon, then the second if present; getTaskComponent searches the same
	 * way.
	 */
	public JRibbonTask getTask(String taskName) {
		
		JRibbonTask task = getRibbon(0).getTask(taskName);
		if (task == null && getRibbon(1) != null)
			task = getRibbon(1).getTask(taskName);
		return task;
		
	}
	
	public JComponent getTaskComponent(String taskName) {
		
		JComponent comp = getRibbon(0).getComponent(taskName);
		if (comp == null && getRibbon(1) != null)
			comp = getRibbon(1).getComponent(taskName);
		return comp;
		
	}
	
	/**
	 * Both ribbons get the same context so their controls show the same enabled state.
	 */
	public void refreshRibbons(Object context) {
		
		getRibbon(0).refresh(context);
		JRibbon ribbon = getRibbon(1);
		if (ribbon != null)
			ribbon.refresh(context);
		
	}
		
	/**
	 * Out-of-range indexes return null instead of throwing, which lets callers probe the second
	 * ribbon.
	 */
	public JRibbon getRibbon(int ribbonIndex) {
		
		return (ribbonIndex >= 0) && (ribbonIndex < ribbons.length) ? ribbons[ribbonIndex]: null;
		
	}
	
	/**
	 * Each action goes to both ribbons, so either screen offers the same controls.
	 */
	public void addAction(String taskName, boolean taskIsSingleton, String controlGroupName,
		boolean bandIsSingleton, RibbonActionModel model) {
		
		getRibbon(0).addAction(taskName, taskIsSingleton, controlGroupName, bandIsSingleton, model);
		JRibbon ribbon = getRibbon(1);
		if (ribbon != null)
			ribbon.addAction(taskName, taskIsSingleton, controlGroupName, bandIsSingleton, model);
		
	}
	
	public LinkedHashMap<Long, JPatientView> getPatientViews() {
		
		return patientViews;
		
	}
	
	/**
	 * A patient view answers Long.MAX_VALUE when the series belongs to none of its examinations;
	 * the first view that knows the series wins.
	 */
	public JPatientView findPatientView(ImageSeries imageSeries) {
		
		for (JPatientView view: patientViews.values())
			if (view.findExaminationUID(imageSeries) != Long.MAX_VALUE)
				return view;
		
		return null;					
		
	}
	
	public ArrayList<JImageViewPanel> getImagePanels() {
		
		return imagePanels;
		
	}
	
	/**
	 * Hiding the frame disposes it, so a hidden viewer cannot be shown again.
	 */
	@Override
	public void setVisible(boolean visible) {
		
		super.setVisible(visible);
		if (!visible)
			dispose();
		
	}
	
	@Override
	protected void onClose(boolean modal) {
		
		// hiding the viewer disposes it
		setVisible(false);
		
	}
	
	@Override
	public ClientFrame getClientFrame() {
		
		return this;
		
	}
	
	/**
	 * The frame needs no binding, control status or selection state of its own, so these
	 * ActionElement methods do nothing.
	 */
	@Override
	public void bind(InfoView view, ActionControlSpec spec, ActionElementModel actionModel) {
		
	}
	
	@Override
	public SubActionModel.SubAction getSubAction() {
		
		return null;
		
	}
	
	@Override
	public InfoView getViewContext() {
		
		return null;
		
	}
	
	@Override
	public void refreshControlStatus() {
		
	}
	
	@Override
	public void setSelected(boolean selected) {
				
		
	}
	
	public SynchronizationManager getSynchronizationManager() {
		
		return synchronizationManager;
		
	}
	
	public ExecutorService getExecutorService() {
		
		return executorService;
		
	}
	
	@Override
	public ScriptingContext getScriptingContext() {
		
		return parentClientFrame.getScriptingContext();
		
	}
	
	public FloatDockModel getDockModel() {
		
		return dockModel;
		
	}
	
	/**
	 * Returns the current number and then advances it, e.g. 3 when the first two panels were made
	 * by createImageComponents, leaving 4 for the next call.
	 */
	public int getNextImagePanelNumber() {
		
		return nextImagePanelNumber++;
		
	}
	
	public JImageView getHighlightedView() {
		
		return highlightedView;
		
	}
	
	public void setHighlightedView(JImageView view) {
		
		highlightedView = view;
		
	}
	
	public AnnotationSelectionModel getAnnotationSelection() {
		
		return annotationSelection;
		
	}
	
	/**
	 * Disposes views, handlers and models and nulls the fields, so getters such as getPatientViews
	 * or getImagePanels return null afterward; the frame is then released by the superclass.
	 */
	@Override
	public void dispose() {
		
		if (imagePanels != null) {
			
			for (JImageViewPanel view: imagePanels)
				view.dispose();				
			imagePanels.clear();
			imagePanels = null;
			
		}
		
		if (patientViews != null) {
			
			for (JPatientView view: patientViews.values())
				view.dispose();
			patientViews.clear();
			patientViews = null;
			
		}
		
		if (contentSelection != null) {
			
			contentSelection.dispose();
			contentSelection = null;
			
		}
		
		graphConfigurations = null;
		
		if (modeHandlers != null) {
			
			for (ProcessingModeHandler modeHandler: modeHandlers.values())
				modeHandler.dispose();
			modeHandlers.clear();
			modeHandlers = null;
			
		}
		
		currentModeHandler = null;
		
		if (currentImageChangeListeners != null) {
			
			currentImageChangeListeners.clear();
			currentImageChangeListeners = null;
			
		}
		
		if (globalAnnotationList != null) {
			
			globalAnnotationList.dispose();
			globalAnnotationList = null;
			
		}
		
		if (ribbons != null) {
			
			for (JRibbon ribbon: ribbons)
				if (ribbon != null)
					ribbon.dispose();
			ribbons = null;
			
		}
		
		if (dockModel != null) {
			
			// A linked viewer may keep the shared dock model, so only this viewer's owner, root docks
			// and visualizers leave it. The docking manager's component factory passes to the viewer
			// left on the model, or back to the default when none is left.
			dockModel.removeOwner(this);
			if (DockingManager.getDockModel() == dockModel)
				DockingManager.setComponentFactory((dockModel.getOwnerCount() > 0) ?
					new DockingComponentFactory((JImagingViewer)dockModel.getOwner(0)) : new DefaultSwComponentFactory());
			
		}
		
		dockModel = null;
		
		docks = null;
		
		if (imagePanelMap != null) {
			
			imagePanelMap.clear();
			imagePanelMap = null;
			
		}
		
		if (annotationSelection != null) {
			
			annotationSelection.dispose();
			annotationSelection = null;
			
		}
		
		if (annotationClipboard != null) {
			
			annotationClipboard.dispose();
			annotationClipboard = null;
			
		}
		
		super.dispose();
		// Requests a garbage collection to reclaim the image data the disposed views held.
		System.gc();
		
	}
	
	public ClientFrame getParentClientFrame() {
		
		return parentClientFrame;
		
	}
	
}
