/*
 * Runs a three-view multiplanar reconstruction screen over one SliceVolume. Two side views show
 * sagittal and coronal planes, and a main axial view shares a split pane with a transfer function
 * panel, above or beside which sits a toolbar of plane, algorithm, thickness and output controls.
 * bind builds the toolbar, the three MprImageSeries views, their cross-reference annotations and
 * contrast synchronisation; it must run before any event handler, since the handlers read the
 * controls and the imageViews array it fills. Toolbar events arrive through actionPerformed and
 * itemStateChanged, and most end in updateAlgorithm or renderNormal, which push the values from
 * the getter methods into each view's series and redraw. Planes come from createPlane, which
 * builds them around the volume centre in patient coordinates and maps them back into the volume's
 * own system.
 */
package com.elvovia.medical.imaging.processors.mpr;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeriesAttributes;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;
import com.elvovia.medical.imaging.model.geometry.CoordinateSystem3d;
import com.elvovia.medical.imaging.model.geometry.Rectangle3d;
import com.elvovia.medical.imaging.model.volume.SliceVolume;
import com.elvovia.medical.imaging.processors.opengl.RenderingEngine.RenderingEngine;
import com.elvovia.medical.imaging.processors.vrt.JTransferFunctionPanel;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.ImageViewLayout;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.actions.view.synchronizer.SynchronizationManager;
import com.elvovia.noah.client.rich.common.AdjustingFlowLayout;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.entities.EntityCollection;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;

// ************************************************************************************************

public class ImageViewMPRLayout extends ImageViewLayout
        implements CurrentImageChangedListener, ActionListener, ItemListener, ChangeListener
{
    /**
     * Source of the localised texts handed to the toolbar buttons in createParamsPanel.
     */
    final StringDictionary dict = StringDictionary.getInstance();

    /**
     * Rebuilt by each adjustLayout call; holds the toolbar, the two side view containers and the
     * split pane, and is added to the view panel in bind.
     */
    JPanel grid = new JPanel();
    /**
     * Indexed like imageViews: each view's frame uses its own entry, and the lines for that view's
     * plane drawn in the other views reuse the same colour.
     */
    Color colors[];

    /**
     * The volume all three views slice; dispose releases it, so this layout takes ownership of the
     * one given to the constructor.
     */
    SliceVolume volume;
    boolean horizontal;

    /**
     * Built by createParamsPanel; in vertical layouts its row height is measured from its
     * AdjustingFlowLayout for the current width.
     */
    JPanel paramsPanel;
    JButton resetButton;
    /**
     * Their commands A, S and C are also the plane codes actionPerformedButton passes straight to
     * createPlane.
     */
    JButton axialButton, sagitalButton, coronalButton;
    JButton swapButton;

    /**
     * Slab thickness in mm for the main view, and for all views while applyToAllViews is ticked.
     */
    JFormattedTextField thicknessEdit;
    JButton minThicknessButton;
    float lastThickness;
    JComboBox algorithmSelector;
    /**
     * When ticked, algorithm and thickness reach the side views too, and renderNormal renders them
     * instead of only refreshing their models.
     */
    JCheckBox applyToAllViews;

    /**
     * Output mode switch; while ticked only the output fields are editable and the main view's
     * thickness comes from outputThicknessEdit.
     */
    JCheckBox outputVisible;
    JOutputSlicesField outputSlicesEdit;
    JOutputThicknessField outputThicknessEdit;
    JOutputGapField outputGapEdit;
    JOutputSeriesNoField outputSeriesNoEdit;
    JOutputSeriesDescrField outputSeriesDescrEdit;

    /**
     * Vertical split: transfer function panel on top, main view container below.
     */
    JSplitPane mainSplitter;
    JToggleButton mode3DButton;

    /**
     * Visible only while the selected algorithm code is 4; its changes re-render the main view
     * through stateChanged.
     */
    JTransferFunctionPanel transferFunctionPanel;

    Point3d mprCenter;

    // *********************************************************************************************

    public ImageViewMPRLayout(SliceVolume volume)
    {
        grid.setBorder(null);

        // Only the volume is stored here; no control or view exists until bind runs.
        this.volume = volume;
    }

    // *********************************************************************************************

    public int getSelectedAlgorithm(JImageView view)
    {
        // A null view stands for the toolbar setting itself. Side views get code 1 unless
        // apply-to-all is ticked, and every view gets 1 before the selector exists.
        if (algorithmSelector != null && (view == null || view == imageViews[2] || applyAlgorithmToAllViews())) {
            return ((AlgorithmOption)algorithmSelector.getSelectedItem()).code;
        }
        return 1;
    }

    // *********************************************************************************************

    public boolean applyAlgorithmToAllViews()
    {
        // Reads the checkbox directly, so it needs createParamsPanel to have run; before that
        // applyToAllViews is null.
        return (applyToAllViews.isSelected());
    }

    // *********************************************************************************************

    public float getSelectedThickness(JImageView view)
    {
        // Output mode wins: while it is on, the main view's slab is as thick as one output slice.
        if (isOutputVisible(view)) return getOutputSliceThickness(view);
        if (thicknessEdit != null && (view == null || view == imageViews[2] || applyAlgorithmToAllViews())) {
            return ((Number)thicknessEdit.getValue()).floatValue();
        }
        // Fallback is a single source slice, the volume's pixel depth, so side views without
        // apply-to-all show thin slices.
        return volume.getPixelDepth();
    }

    // *********************************************************************************************

    public boolean isOutputVisible(JImageView view)
    {
        // Output mode belongs to the main view alone; side views always report false.
        if (outputVisible != null && (view == null || view == imageViews[2])) {
            return outputVisible.isSelected();
        }
        return false;
    }

    // *********************************************************************************************

    public float getOutputSliceThickness(JImageView view)
    {
        // Zero when output mode is off or for a side view; callers pass these values as gap and
        // slice count to setMprPlane, as createMprView does with literal zeros.
        if (isOutputVisible(view) && outputThicknessEdit != null && (view == null || view == imageViews[2])) {
            return ((Number)outputThicknessEdit.getValue()).floatValue();
        }
        return 0;
    }

    // *********************************************************************************************

    public float getOutputSliceGap(JImageView view)
    {
        if (isOutputVisible(view) && outputGapEdit != null && (view == null || view == imageViews[2])) {
            return ((Number)outputGapEdit.getValue()).floatValue();
        }
        return 0;
    }

    // *********************************************************************************************

    public int getOutputSliceNumber(JImageView view)
    {
        // The field's Number is truncated to an int.
        if (isOutputVisible(view) && outputSlicesEdit != null && (view == null || view == imageViews[2])) {
            return ((Number)outputSlicesEdit.getValue()).intValue();
        }
        return 0;
    }

    // *********************************************************************************************

    public int getOutputSeriesNo(JImageView view)
    {
        // Unlike the other output getters this ignores the output checkbox, so updateAlgorithm
        // takes the main series number from the field even outside output mode; side views get 1.
        if (outputSeriesNoEdit != null && (view == null || view == imageViews[2])) {
            return ((Number)outputSeriesNoEdit.getValue()).intValue();
        }
        return 1;
    }

    // *********************************************************************************************

    public String getOutputSeriesDescr(JImageView view)
    {
        // Side views get the fixed text MPR.
        if (outputSeriesDescrEdit != null && (view == null || view == imageViews[2])) {
            return outputSeriesDescrEdit.getText();
        }
        return "MPR";
    }

    // *********************************************************************************************

    protected JImageView createMprView
                (JImageViewPanel viewPanel, int seriesNumber, String descr,
                 int algorithm, float thickness, Rectangle3d plane, Color borderColor)
            throws NoahException
    {
        // The new series entity shares the entity collection and examination of the volume's
        // source series and gets a freshly generated instance UID, so each view holds its own
        // series.
        NoahContext ctx = viewPanel.getViewer().getClientContext();
        PtsMedicalImageSeries volumeSeries = volume.getOriginalSeriesEntity();
        EntityCollection coll = volumeSeries.getCollection();

        // The view is created first because the MprImageSeries constructor is given it.
        JImageView view = createImageView(viewPanel, borderColor);
        if (useOpenGL(viewPanel)) view.setOpenGLMode(true);

        PtsMedicalImageSeries seriesDO = new PtsMedicalImageSeries(ctx, coll);
        seriesDO.setNumber(seriesNumber);
        seriesDO.setDescription(descr);
        seriesDO.setSeriesInstanceUID(DicomServerService.generateInstanceUID(ctx));
        seriesDO.setExamination(ctx, volumeSeries.getExamination(ctx));

        MprImageSeries series = new MprImageSeries(
                ctx, seriesDO, view, transferFunctionPanel, volume);
        // Gap and slice count start at zero; updateAlgorithm later applies the values the getters
        // give.
        series.setMprPlane(algorithm, thickness, 0, 0, plane);

        view.setSeries(series, true);
        // Opens on the middle image, the one through the volume's centre. Pages start at 1, so
        // 41 images give page 21 and 18 images page 10.
        view.setCurrentPage(this, series.getImageCount() / 2 + 1, true, false);
        view.setPermanentView(true);

        return view;
    }

    // *********************************************************************************************

    @Override
    public synchronized void adjustLayout(int x, int y, int width, int height)
    {
        // The arrangement is chosen on aspect ratio alone; a square area takes the vertical one.
        boolean newHorizontal = (width > height);

        if (newHorizontal)
        {
            // Horizontal: the left third stacks the two side views, the right two thirds hold the
            // split pane across both view rows. TableLayout shares fractions out of the space left
            // after fixed sizes, so at 1200 by 800 the columns are 400 and 800 wide and each view
            // row gets 385 of the 770 left under the 30 pixel toolbar.
            double p[][] = {
                    {1.0 / 3, 2.0 / 3}, // Columns
                    {30, 0.5, 0.5}}; // Rows
            grid.setLayout(new TableLayout(p));
            // The constraint reads column1, row1, column2, row2, so the toolbar spans both columns
            // of row 0.
            grid.add(paramsPanel, "0, 0, " + 1 + ", " + 0);
            grid.add(imageViews[0].getViewContainer(), "0, 1");
            grid.add(imageViews[1].getViewContainer(), "0, 2");
            grid.add(mainSplitter, "1, 1, " + 1 + ", " + 2);
        }
        else
        {
            // The toolbar can wrap, so its height is asked from its flow layout at this width
            // before the table is built.
            int pp = ((AdjustingFlowLayout)paramsPanel.getLayout()).getPreferredHeight(paramsPanel, width);
            // Vertical: split pane across both columns in the upper two thirds, side views next to
            // each other in the lower third.
            double p[][] = {
                    {0.5, 0.5}, // Columns
                    {pp, 2.0 / 3, 1.0 / 3}}; // Rows

            grid.setLayout(new TableLayout(p));
            grid.add(paramsPanel, "0, 0, " + 1 + ", " + 0);
            grid.add(mainSplitter, "0, 1, " + 1 + ", " + 1);
            grid.add(imageViews[0].getViewContainer(), "0, 2");
            grid.add(imageViews[1].getViewContainer(), "1, 2");
        }

        // Lays out at once so the views have their new sizes before renderNormal draws them.
        grid.getLayout().layoutContainer(grid);
        grid.validate();
        grid.repaint();

        horizontal = newHorizontal;

        // Redraws for the new sizes without a wait cursor.
        renderNormal(false);
    }

    // *********************************************************************************************

    protected void renderNormal(boolean cursor)
    {
        // The main view always renders; the side views render only with apply-to-all on, otherwise
        // only their models are refreshed.
        final JImagingViewer viewer = panel.getViewer();
        if (cursor) viewer.enterWaitMode(true);
        try {
            // Refreshing first clears every view's cached MPR lines before anything draws.
            refreshViews(null, true);
            imageViews[2].renderNormal(false);
            if (applyAlgorithmToAllViews()) {
                imageViews[0].renderNormal(false);
                imageViews[1].renderNormal(false);
            } else {
                imageViews[0].refreshModel(true);
                imageViews[1].refreshModel(true);
            }
        }
        finally {
            // A second refresh is queued behind pending Swing events so the annotations follow the
            // finished rendering; ending the wait mode sits in the finally path, so it also
            // happens when rendering throws.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshViews(null, true);
                    if (cursor) viewer.exitWaitMode();
                }
            });
        }
    }

    // *********************************************************************************************

    protected boolean useOpenGL(JImageViewPanel viewPanel)
    {
        // Hook for subclasses; returning true switches each view to OpenGL mode in createMprView
        // and starts the rendering engine at the end of bind.
        return false;
    }

    // *********************************************************************************************

    @Override
    public void bind(JImageViewPanel viewPanel) throws NoahException
    {
        UITheme theme = viewPanel.getViewer().getTheme();
        super.bind(viewPanel);

        viewPanel.add(grid, BorderLayout.CENTER);
        viewPanel.setSeriesDropTarget(false);
        // The toolbar must exist before the next lines, which write its fields' starting values.
        paramsPanel = createParamsPanel(viewPanel);
        // Every view starts with a one-slice thickness, the volume's pixel depth.
        float thickness = volume.getPixelDepth();
        thicknessEdit.setValue(thickness);
        outputVisible.setSelected(false);
        // Output defaults: 20 slices of 5 mm with no gap, series number 1002 and description MPR;
        // 1002 is also the number the main view's series is created with below.
        outputSlicesEdit.setValue(20);
        outputThicknessEdit.setValue(5.0);
        outputGapEdit.setValue(0.0);
        outputSeriesNoEdit.setValue(1002);
        outputSeriesDescrEdit.setText("MPR");

        // Index 0 is the sagittal view, 1 the coronal view and 2 the main axial view throughout
        // the class.
        imageViews = new JImageView[3];

        colors = new Color[] {
                new Color(64, 128, 255),
                new Color(128, 255, 64),
                new Color(255, 128, 64)};

        Rectangle3d plane = createPlane("S");
        imageViews[0] = createMprView(viewPanel, 1000, "mpr", 1,
                thickness, plane, colors[0]);
        // Side views are not savable; only the main view becomes savable, and only while output
        // mode is on.
        imageViews[0].getSeries().setCanBeSaved(false);

        plane = createPlane("C");
        imageViews[1] = createMprView(viewPanel, 1001, "mpr", 1,
                thickness, plane, colors[1]);
        imageViews[1].getSeries().setCanBeSaved(false);

        plane = createPlane("A");

        // The panel is built before the main view so that the main view's series receives it; it
        // starts from the volume's histogram and sign offset.
        transferFunctionPanel = new JTransferFunctionPanel(theme);
        transferFunctionPanel.initialize(volume.getImageHistogram(), volume.getImageSignOffset());
        transferFunctionPanel.setPreferredSize(new Dimension(100, 200));

        imageViews[2] = createMprView(viewPanel, 1002, "mpr", 1,
                thickness, plane, colors[2]);

        mainSplitter = theme.createSplitPane();
        mainSplitter.setOrientation(JSplitPane.VERTICAL_SPLIT);
        mainSplitter.setTopComponent(transferFunctionPanel);
        mainSplitter.setBottomComponent(imageViews[2].getViewContainer());
        // Stays hidden until updateAlgorithm sees algorithm code 4.
        transferFunctionPanel.setVisible(false);
        transferFunctionPanel.addChangeListener(this);

        // Selecting all three views and then registering a contrast synchronizer on that selection
        // links their windowing; afterwards only the main view stays selected. updateAlgorithm
        // repeats this sequence.
        viewPanel.getViewer().getContentSelection().clearSelection();
        viewPanel.getViewer().getContentSelection().addSeriesSelection(imageViews[0], true);
        viewPanel.getViewer().getContentSelection().addSeriesSelection(imageViews[1], true);
        viewPanel.getViewer().getContentSelection().addSeriesSelection(imageViews[2], true);
        viewPanel.getViewer().getSynchronizationManager()
                .addCurrentSelection("Imaging.View.AddContrastSynchronizer", true);
        viewPanel.getViewer().getContentSelection().clearSelection();
        viewPanel.getViewer().getContentSelection().addSeriesSelection(imageViews[2], true);

        // The annotations refer to all three views, so they are created after the last one.
        createAnnotations(viewPanel);

        // Starts outside output mode: output fields disabled, navigation controls enabled.
        enableButtons(false);
        if (useOpenGL(viewPanel)) {
            RenderingEngine.getInstance().start();
        }
    }

    // *********************************************************************************************

    protected void enableButtons(boolean outputEnabled)
    {
        // Sets the checkbox too, so bind uses this call to reset output mode. setSelected fires no
        // action event, so this does not re-enter actionPerformedCheckBox; output fields and
        // navigation controls are always enabled opposite to each other.
        outputVisible.setSelected(outputEnabled);
        outputThicknessEdit.setEnabled(outputEnabled);
        outputSlicesEdit.setEnabled(outputEnabled);
        outputGapEdit.setEnabled(outputEnabled);
        outputSeriesNoEdit.setEnabled(outputEnabled);
        outputSeriesDescrEdit.setEnabled(outputEnabled);

        minThicknessButton.setEnabled(!outputEnabled);
        applyToAllViews.setEnabled(!outputEnabled);
        resetButton.setEnabled(!outputEnabled);
        axialButton.setEnabled(!outputEnabled);
        sagitalButton.setEnabled(!outputEnabled);
        coronalButton.setEnabled(!outputEnabled);
        swapButton.setEnabled(!outputEnabled);
        thicknessEdit.setEnabled(!outputEnabled);
    }

    // *********************************************************************************************

    protected void createAnnotations(JImageViewPanel viewPanel)
    {
        // Each view gets one annotation per other view, drawn in that other view's colour, and the
        // two are paired; view 0, for example, carries lines for views 1 and 2 in colours 1 and 2.
        ImageAnnotationList list = imageViews[0].getSeries().getAnnotationList();
        MprAnnotation mprAnn1 = new MprAnnotation(viewPanel,
                imageViews[0], imageViews[1], colors[1]);
        MprAnnotation mprAnn2 = new MprAnnotation(viewPanel,
                imageViews[0], imageViews[2], colors[2]);
        mprAnn1.setPairAnnotation(mprAnn2);
        mprAnn2.setPairAnnotation(mprAnn1);
        list.addAnnotation(mprAnn1);
        list.addAnnotation(mprAnn2);
        imageViews[0].getSeries().addStandardAnnotations();

        list = imageViews[1].getSeries().getAnnotationList();
        mprAnn1 = new MprAnnotation(viewPanel,
                imageViews[1], imageViews[0], colors[0]);
        mprAnn2 = new MprAnnotation(viewPanel,
                imageViews[1], imageViews[2], colors[2]);
        mprAnn1.setPairAnnotation(mprAnn2);
        mprAnn2.setPairAnnotation(mprAnn1);
        list.addAnnotation(mprAnn1);
        list.addAnnotation(mprAnn2);
        imageViews[1].getSeries().addStandardAnnotations();

        list = imageViews[2].getSeries().getAnnotationList();
        mprAnn1 = new MprAnnotation(viewPanel,
                imageViews[2], imageViews[0], colors[0]);
        mprAnn2 = new MprAnnotation(viewPanel,
                imageViews[2], imageViews[1], colors[1]);
        mprAnn1.setPairAnnotation(mprAnn2);
        mprAnn2.setPairAnnotation(mprAnn1);
        list.addAnnotation(mprAnn1);
        list.addAnnotation(mprAnn2);
        imageViews[2].getSeries().addStandardAnnotations();

        // Registered here once and removed again in dispose.
        viewPanel.getViewer().addCurrentImageChangeListener(this);
    }

    // *********************************************************************************************

    protected JImageView createImageView(JImageViewPanel viewPanel, Color borderColor)
    {
        // Black background; the coloured container border is what ties each view to the line
        // colour used for its plane elsewhere.
        Color bgColor = Color.black;

        JImageView view = new JImageView(viewPanel, false);
        view.setBackground(bgColor);
        view.setBorder(viewPanel.getFrameBorder());
        view.getViewContainer().setBorderColor(borderColor);
        view.updateCursor(null, null);

        return view;
    }

    // *********************************************************************************************

    protected void goTo(JImageView view, int x, int y)
    {
        // Only the first MprAnnotation gets the point; with no annotations, or none of the MPR
        // kind, nothing happens.
        ImageAnnotationList annotations = view.getSeries().getAnnotationList();
        if (annotations.isEmpty()) return;

        for (ImageAnnotation annotation : annotations.getAnnotations()) {
            if (annotation instanceof MprAnnotation) {
                ((MprAnnotation)annotation).goTo(view, x, y);
                break;
            }
        }
    }

    // *********************************************************************************************

    protected JPanel createParamsPanel(JImageViewPanel viewPanel)
    {
        UITheme theme = viewPanel.getViewer().getTheme();

        JPanel panel = new JPanel();
        theme.getStyle(1,"infoview.panel")
             .apply(panel);
        // AdjustingFlowLayout lets the toolbar wrap onto more rows, which adjustLayout measures in
        // the vertical arrangement.
        panel.setLayout(new AdjustingFlowLayout(FlowLayout.LEADING, 0, 3));
        panel.setBorder(new EmptyBorder(2, 5, 5, 5));

        // The short strings R, A, S, C, swap, hide and min given to these buttons match the
        // commands actionPerformedButton compares against the clicked button's name.
        resetButton = theme.createButton(1, true, null, "R", "R",
                dict.getString("Imaging.Tools.MPR.ResetViews"),
                24, 24, this);
        panel.add(resetButton);
        panel.add(Box.createHorizontalStrut(10));

        axialButton = theme.createButton(1, true, null, "A", "A",
                dict.getString("Imaging.Tools.MPR.ResetToAxial"),
                24, 24, this);
        panel.add(axialButton);

        sagitalButton = theme.createButton(1, true, null, "S", "S",
                dict.getString("Imaging.Tools.MPR.ResetToSagital"),
                24, 24, this);
        panel.add(sagitalButton);

        coronalButton = theme.createButton(1, true, null, "C", "C",
                dict.getString("Imaging.Tools.MPR.ResetToCoronal"),
                24, 24, this);
        panel.add(coronalButton);
        panel.add(Box.createHorizontalStrut(10));

        swapButton = theme.createButton(1, true, null, "swap", ">",
                dict.getString("Imaging.Tools.MPR.SwapViews"),
                24, 24, this);
        panel.add(swapButton);
        panel.add(Box.createHorizontalStrut(10));

        // This button is not kept in a field, so enableButtons never disables it and hide stays
        // usable in output mode.
        panel.add(theme.createButton(1, false,
                UITools.createIcon(theme.getIconFile("Imaging.View.AnnotationsMprVisible")),
                "hide", "",
                dict.getString("Imaging.Tools.MPR.HideAxes"),
                24, 24, this));
        panel.add(Box.createHorizontalStrut(10));

        // Codes 1 to 3 are what getSelectedAlgorithm returns and the MPR series receive; code 1
        // also keeps the main view in contrast synchronisation.
        algorithmSelector = new JComboBox(new Object[] {
                new AlgorithmOption(1, "MPR / Thick MPR"),
                new AlgorithmOption(2, "(Partial) MIP"),
                new AlgorithmOption(3, "(Partial) minIP")
        });
        theme.getStyle(1,"entityview.dropdown")
             .apply(algorithmSelector);
        algorithmSelector.setPreferredSize(new Dimension(200, 20));
        algorithmSelector.setMaximumSize(new Dimension(1, 20));
        theme.setComboBoxWidth(algorithmSelector, 12);
        panel.add(algorithmSelector);
        // Item changes reach itemStateChanged, which calls updateAlgorithm.
        algorithmSelector.addItemListener(this);

        panel.add(Box.createHorizontalStrut(3));

        panel.add(new JLabel(UITools.createIcon(
                theme.getIconFile("Imaging.Process.MPR.ApplyToAllViews"))));
        panel.add(Box.createHorizontalStrut(2));

        applyToAllViews = new JCheckBox();
        // Clicks go to actionPerformedCheckBox, whose apply-to-all branch is empty, so only its
        // closing updateAlgorithm call acts on them.
        applyToAllViews.addActionListener(this);
        theme.getStyle(1,"entityview.checkbox")
             .apply(applyToAllViews);
        panel.add(applyToAllViews);

        panel.add(Box.createHorizontalStrut(5));

        panel.add(new JLabel(UITools.createIcon(
                theme.getIconFile("Imaging.Process.MPR.SliceThickness"))));

        thicknessEdit = new JThicknessField(this, theme);
        panel.add(thicknessEdit);

        JLabel l = new JLabel("mm");
        theme.getStyle(1, "entityview.label.normal")
             .apply(l);
        panel.add(l);
        panel.add(Box.createHorizontalStrut(3));

        minThicknessButton = theme.createButton(1, true,
                null, "min", "min",
                null,
                28, 24, this);
        panel.add(minThicknessButton);
        panel.add(Box.createHorizontalStrut(15));

        panel.add(new JLabel(UITools.createIcon(
                theme.getIconFile("Imaging.Process.MPR.SliceOutput"))));
        panel.add(Box.createHorizontalStrut(2));

        outputVisible = new JCheckBox();
        outputVisible.addActionListener(this);
        theme.getStyle(1,"entityview.checkbox")
             .apply(outputVisible);
        panel.add(outputVisible);

        panel.add(Box.createHorizontalStrut(5));

        panel.add(new JLabel(UITools.createIcon(
                theme.getIconFile("Imaging.Process.MPR.SliceCount"))));

        outputSlicesEdit = new JOutputSlicesField(this, theme);
        panel.add(outputSlicesEdit);
        panel.add(Box.createHorizontalStrut(10));

        panel.add(new JLabel(UITools.createIcon(
                theme.getIconFile("Imaging.Process.MPR.SliceThickness"))));

        outputThicknessEdit = new JOutputThicknessField(this, theme);
        panel.add(outputThicknessEdit);

        l = new JLabel("mm");
        theme.getStyle(1, "entityview.label.normal")
             .apply(l);
        panel.add(l);
        panel.add(Box.createHorizontalStrut(10));

        panel.add(new JLabel(UITools.createIcon(
            theme.getIconFile("Imaging.Process.MPR.SliceGap"))));

        outputGapEdit = new JOutputGapField(this, theme);
        panel.add(outputGapEdit);

        l = new JLabel("mm");
        theme.getStyle(1, "entityview.label.normal")
             .apply(l);
        panel.add(l);
        panel.add(Box.createHorizontalStrut(10));

        panel.add(new JLabel(UITools.createIcon(
                theme.getIconFile("Imaging.Process.MPR.SeriesDescr"))));

        outputSeriesNoEdit = new JOutputSeriesNoField(this, theme);
        panel.add(outputSeriesNoEdit);
        panel.add(Box.createHorizontalStrut(3));

        outputSeriesDescrEdit = new JOutputSeriesDescrField(this, theme);
        panel.add(outputSeriesDescrEdit);

        // Glue takes any spare width, so the controls stay packed at the leading edge.
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    // *********************************************************************************************

    protected Rectangle3d createPlaneVolume(String plane)
    {
        // Builds planes in the volume's own coordinates rather than patient coordinates.
        float pixelWidth  = volume.getPixelWidth();
        float pixelHeight = volume.getPixelHeight();

        int imageWidth  = volume.getImageWidth();
        int imageHeight = volume.getImageHeight();

        // The axial plane covers the whole image at half the volume thickness; 512 pixels of 0.5
        // mm, for example, give a 256 mm square at z equal to half the thickness.
        float hth = volume.getVolumeThickness() / 2;
        Point3d p1 = new Point3d(0, 0, hth);
        Point3d p2 = new Point3d(imageWidth * pixelWidth, 0, hth);
        Point3d p3 = new Point3d(
                imageWidth * pixelWidth, imageHeight * pixelHeight,hth);
        Point3d p4 = new Point3d(0, imageHeight * pixelHeight, hth);

        Rectangle3d result = new Rectangle3d(p1, p2, p3, p4);
        if (plane.equals("A")) return result;

        // Sagittal and coronal come from orthoPlane given a line at z 0 through the image's middle
        // column or middle row, for example x = 128 mm across a 256 mm wide image.
        if (plane.equals("S")) {
            p1 = new Point3d(imageWidth * pixelWidth / 2, 0, 0);
            p2 = new Point3d(imageWidth * pixelWidth / 2, imageHeight * pixelHeight, 0);
            return volume.orthoPlane(p1, p2);
        }
        if (plane.equals("C")) {
            p1 = new Point3d(0, imageHeight * pixelHeight / 2, 0);
            p2 = new Point3d(imageWidth * pixelWidth, imageHeight * pixelHeight / 2, 0);
            return volume.orthoPlane(p1, p2);
        }
        // Any other code gives null, which callers check before use.
        return null;
    }

    // *********************************************************************************************

    protected Rectangle3d createPlanePatient(String plane)
    {
        // Planes are laid out around the volume centre in patient coordinates and converted back
        // with globalToThis, so their orientation follows the patient axes rather than the image
        // grid.
        CoordinateSystem3d cs = volume.getCoordSystem();
        Point3d center = cs.thisToGlobal(volume.getVolumeCenter());

        // w is the larger in-plane extent and d the largest of all three, so the d side is never
        // shorter than any extent; 250 by 200 mm images 300 mm deep give w 250 and d 300, an axial
        // rectangle 250 wide in x and 300 long in y.
        float w = Math.max(volume.getVolumeWidth(), volume.getVolumeHeight());
        float d = Math.max(w, volume.getVolumeThickness());

        float hw = w / 2;
        float hd = d / 2;

        // Axial base plane; sagittal and coronal planes are rotated copies of it
        Point3d p1 = new Point3d(center.x - hw, center.y - hd, center.z);
        Point3d p2 = new Point3d(center.x + hw, center.y - hd, center.z);
        Point3d p3 = new Point3d(center.x + hw, center.y + hd, center.z);
        Point3d p4 = new Point3d(center.x - hw, center.y + hd, center.z);

        Rectangle3d axial = new Rectangle3d(p1, p2, p3, p4);

        if (plane.equals("A")) {
            return cs.globalToThis(axial);
        }
        if (plane.equals("S")) {
            Rectangle3d result = new Rectangle3d(axial);
            // Sagittal is the axial copy turned a quarter turn about its own Y axis and then a
            // quarter turn about its own Z axis; the two turns act on the copy's own axes, so
            // their order matters.
            result.rotateOnOwnY(-Math.PI / 2);
            result.rotateOnOwnZ(Math.PI / 2);
            return cs.globalToThis(result);
        }
        if (plane.equals("C")) {
            Rectangle3d result = new Rectangle3d(axial);
            // Coronal needs a single quarter turn about the copy's own X axis.
            result.rotateOnOwnX(-Math.PI / 2);
            return cs.globalToThis(result);
        }
        return null;
    }

    // *********************************************************************************************

    protected MprNavigator3D getNavigator()
    {
        // Valid only while 3D mode has installed an MprNavigator3D on the main view; otherwise the
        // cast fails or gives null.
        return (MprNavigator3D)imageViews[2].getExtendingMouseListener();
    }

    // *********************************************************************************************

    protected void actionPerformedCheckBox(JCheckBox component)
    {
        if (component == outputVisible)
        {
            boolean visible = outputVisible.isSelected();
            // Output mode and apply-to-all exclude each other; enableButtons then also disables
            // the apply-to-all box.
            if (visible) applyToAllViews.setSelected(false);

            enableButtons(visible);

            try {
                MprImageSeries series = (MprImageSeries)imageViews[2].getSeries();
                if (visible) {
                    series.setCanBeSaved(true);
                    // Output slices are based on the plane of the slice the main view is showing
                    // at this moment.
                    series.setOutputBasePlane(series.getGeometryAt(
                            series.getCurrentImageIndex()).getSlicePlane());
                } else {
                    series.setCanBeSaved(false);
                    // Clearing the base plane and the savable flag returns the main series to
                    // plain viewing.
                    series.setOutputBasePlane(null);
                }
            }
            catch (Exception e) {
                getPanel().getViewer().getClientContext().logException(e);
            }
        }
        else if (component == applyToAllViews)
        {
        }
        // Runs for both checkboxes, so apply-to-all takes effect only through this call.
        updateAlgorithm();
    }

    // *********************************************************************************************

    protected void actionPerformedToggle(JToggleButton component)
    {
        // Switching on hands the main view's mouse handling to a new MprNavigator3D; switching off
        // disposes that navigator before removing it.
        if (component.getName().equals("3D"))
        {
            if (mode3DButton.isSelected()) {
                MprNavigator3D d = new MprNavigator3D(this, imageViews[2]);
                imageViews[2].setExtendingMouseListener(d);
            } else {
                getNavigator().dispose();
                imageViews[2].setExtendingMouseListener(null);
            }
            renderNormal(false);
        }
    }

    // *********************************************************************************************

    protected void actionPerformedButton(JImagingViewer viewer, JButton clickedButton)
    {
        String command = clickedButton.getName();
        JImageView currentView = viewer.getContentSelection().getCurrentView();
        // Acts on the viewer's current view and ignores clicks when there is none or it belongs to
        // another panel.
        if (currentView == null) return;
        try {
            if (currentView.getViewPanel() != panel) return;

            JImageView mprView = imageViews[2];
            // Clearing output mode before the settings are read makes the main view's values below
            // come from the thickness field, with gap and slice count 0; setSelected fires no
            // action event, so the output fields keep their enabled state.
            if (currentView == mprView) outputVisible.setSelected(false);

            float thickness    = getSelectedThickness(currentView);
            float gap          = getOutputSliceGap(currentView);
            int   slices       = getOutputSliceNumber(currentView);
            int   algorithm    = getSelectedAlgorithm(currentView);

            if (command.equals("min"))
            {
                // min resets the slab to one source slice; updateAlgorithm passes it on to the
                // views.
                float thickness0 = volume.getPixelDepth();
                thicknessEdit.setValue(thickness0);
                updateAlgorithm();
            }
            else if (command.equals("swap"))
            {
                // swap exchanges the planes of the current side view and the main view; both take
                // the current view's thickness, gap and slice count, and the main view keeps its
                // own algorithm. On the main view itself it only reapplies the settings.
                if (currentView != mprView)
                {
                    Rectangle3d p1 = ((MprImageSeries)currentView.getSeries()).getMprPlane();
                    Rectangle3d p2 = ((MprImageSeries)mprView.getSeries()).getMprPlane();

                    ((MprImageSeries)currentView.getSeries()).setMprPlane(
                            algorithm, thickness, gap, slices, p2);
                    ((MprImageSeries)mprView.getSeries()).setMprPlane(
                            getSelectedAlgorithm(mprView), thickness, gap, slices, p1);
                }
                updateAlgorithm();
            }
            else if (command.equals("R"))
            {
                // R resets all three views to their patient planes and moves each to its middle
                // image with the same count / 2 + 1 as createMprView.
                Rectangle3d plane = createPlane("A");
                if (plane != null) {
                    MprImageSeries series = ((MprImageSeries)imageViews[2].getSeries());
                    series.setMprPlane(
                        getSelectedAlgorithm(imageViews[2]),
                        getSelectedThickness(imageViews[2]),
                        getOutputSliceGap(imageViews[2]),
                        getOutputSliceNumber(imageViews[2]),
                        plane);
                    series.setCurrentImageIndex(series.getImageCount() / 2 + 1);
                }
                plane = createPlane("S");
                if (plane != null) {
                    MprImageSeries series = ((MprImageSeries)imageViews[0].getSeries());
                    series.setMprPlane(
                        getSelectedAlgorithm(imageViews[0]),
                        getSelectedThickness(imageViews[0]),
                        getOutputSliceGap(imageViews[0]),
                        getOutputSliceNumber(imageViews[0]),
                        plane);
                    series.setCurrentImageIndex(series.getImageCount() / 2 + 1);
                }
                plane = createPlane("C");
                if (plane != null) {
                    MprImageSeries series = ((MprImageSeries)imageViews[1].getSeries());
                    series.setMprPlane(
                        getSelectedAlgorithm(imageViews[1]),
                        getSelectedThickness(imageViews[1]),
                        getOutputSliceGap(imageViews[1]),
                        getOutputSliceNumber(imageViews[1]),
                        plane);
                    series.setCurrentImageIndex(series.getImageCount() / 2 + 1);
                }
                updateAlgorithm();
            }
            else if (command.equals("hide"))
            {
                // hide toggles the MPR annotation layer on every selected view; attributes never
                // initialised are first built from the current image, then applied back, and the
                // change is announced as a VISIBILITY event.
                ArrayList<JImageView> views = viewer.getContentSelection().getViewSelection();
                if (views.size() != 0) {
                    for (JImageView view: views) {
                        ImageModel model = view.getCurrentImage();
                        ImageSeriesAttributes attrs = view.getSeries().getAttributes();
                        if (!attrs.isInitialized()) attrs.initialize(model);
                        attrs.toggleAnnotationLayerHidden("MPR");
                        attrs.applyTo(view.getCurrentImage());
                        view.repaint();
                        view.getViewer().fireCurrentImageChanged(this, view, CurrentImageChangedListener.VISIBILITY);
                    }
                }
                renderNormal(false);
            }
            else
            {
                // The remaining commands A, S and C reorient only the current view; createPlane
                // gives null for any other name, which leaves the planes unchanged before the
                // redraw.
                Rectangle3d plane = createPlane(command);
                if (plane != null) {
                    ((MprImageSeries)currentView.getSeries()).setMprPlane(
                            algorithm, thickness, gap, slices, plane);
                }
                renderNormal(false);
            }
        }
        catch (Exception e) {
            // Failures are logged, not rethrown, so the toolbar keeps working.
            viewer.getClientContext().logException(e);
        }
    }

    // *********************************************************************************************

    public void actionPerformed(ActionEvent evt)
    {
        JImagingViewer viewer = getPanel().getViewer();

        // JCheckBox is tested before JToggleButton because a checkbox is also a toggle button and
        // would otherwise reach actionPerformedToggle.
        JComponent clickedComponent = (JComponent)evt.getSource();
        if (JCheckBox.class.isAssignableFrom(clickedComponent.getClass()))
            actionPerformedCheckBox((JCheckBox)clickedComponent);
        else if (JToggleButton.class.isAssignableFrom(clickedComponent.getClass()))
            actionPerformedToggle((JToggleButton)clickedComponent);
        else if (JButton.class.isAssignableFrom(clickedComponent.getClass()))
            actionPerformedButton(viewer, (JButton)clickedComponent);
    }

    private Rectangle3d createPlane(String plane)
    {
        // Every plane reset goes through the patient-oriented planes.
        return createPlanePatient(plane);
    }

    // *********************************************************************************************

    public void currentImageChanged(Object eventSource, JImageView view, int eventType)
    {
        // Refreshes every view, the changed one included, since refreshViews does not skip the
        // view it is given.
        refreshViews(view, true);
    }

    // *********************************************************************************************

    public void updateCurrentMprPlane(JImageView view,
          Rectangle3d sourceBounds, Rectangle3d viewBounds)
    {
        // Sets the view's shown plane from the two bounds with that view's algorithm, rebuilds its
        // model, then refreshes all views so the others redraw their lines for the new plane.
        try {
            ((MprImageSeries)view.getSeries()).setCurrentMprPlane(
                    getSelectedAlgorithm(view), sourceBounds, viewBounds);
            view.refreshModel(true);
            refreshViews(view, true);
        }
        catch (Exception e) {
            view.getViewer().getClientContext().logException(e);
        }
    }

    // *********************************************************************************************

    @Override
    public void refreshView(JImageView view, boolean refreshModel)
    {
        ImageAnnotationList annotations = view.getSeries().getAnnotationList();
        // A view with no annotations returns before the base refresh, so it is not refreshed by
        // this call.
        if (annotations.isEmpty()) return;

        // Cached MPR lines are dropped so they are recomputed from the current planes on the next
        // draw.
        for (ImageAnnotation annotation : annotations.getAnnotations()) {
            if (annotation instanceof MprAnnotation)
                ((MprAnnotation)annotation).clearLinesCache();
        }
        super.refreshView(view, refreshModel);
    }

    // *********************************************************************************************

    @Override
    public void refreshViews(JImageView excludeView, boolean refreshModel)
    {
        // Does nothing before bind fills imageViews; excludeView is not consulted, so every view
        // is refreshed.
        if (imageViews == null) return;
        for (JImageView view: imageViews) {
            if (view != null) refreshView(view, refreshModel);
        }
    }

    // *********************************************************************************************

    public void itemStateChanged(ItemEvent event)
    {
        // JComboBox sends one event for the item left and one for the item chosen, so this can run
        // twice for one change.
        updateAlgorithm();
    }

    // *********************************************************************************************

    protected void updateAlgorithm()
    {
        // Ignored before bind has created the views.
        if (imageViews == null) return;

        // Null reads the toolbar algorithm whatever the apply-to-all box says.
        int algorithm = getSelectedAlgorithm(null);
        ContentSelectionModel selectionModel = panel.getViewer().getContentSelection();
        SynchronizationManager syncManager = panel.getViewer().getSynchronizationManager();

        // With code 1 or apply-to-all, all three views are put back into the contrast synchronizer
        // and the earlier view selection is restored afterwards; otherwise the main view leaves
        // synchronisation.
        if (algorithm == 1 || applyAlgorithmToAllViews())
        {
            ArrayList views = selectionModel.getViewSelection();
            selectionModel.clearSelection();
            selectionModel.addSeriesSelection(imageViews[0], true);
            selectionModel.addSeriesSelection(imageViews[1], true);
            selectionModel.addSeriesSelection(imageViews[2], true);
            syncManager.addCurrentSelection(
                    "Imaging.View.AddContrastSynchronizer", true);
            selectionModel.clearSelection();
            for (int i = 0; i < views.size(); i++) {
                selectionModel.addSeriesSelection((JImageView)views.get(i), true);
            }
        } else {
            syncManager.removeView(imageViews[2]);
        }

        NoahContext ctx = getPanel().getViewer().getClientContext();
        try {
            // The main series' number and description follow the output fields.
            PtsMedicalImageSeries seriesDO = imageViews[2].getSeries().getSeriesEntity(ctx);
            seriesDO.setNumber(getOutputSeriesNo(imageViews[2]));
            seriesDO.setDescription(getOutputSeriesDescr(imageViews[2]));

            // Each view keeps its plane but receives what the getters now give it; a side view
            // without apply-to-all, for example, gets code 1, pixel-depth thickness, gap 0 and 0
            // slices.
            for (JImageView view: imageViews) {
                MprImageSeries series = (MprImageSeries)view.getSeries();
                Rectangle3d plane = series.getMprPlane();
                series.setMprPlane(getSelectedAlgorithm(view),
                        getSelectedThickness(view), getOutputSliceGap(view),
                        getOutputSliceNumber(view), plane);
            }
        }
        catch (Exception e) {
            ctx.logException(e);
        }

        // Only code 4 shows the transfer function panel and stops the main view from applying its
        // window; the splitter is reset so the panel gets its preferred height.
        boolean on = (algorithm == 4);
        transferFunctionPanel.setVisible(on);
        imageViews[2].setApplyWindow(!on);
        mainSplitter.resetToPreferredSizes();

        // Renders with the wait cursor, since every view may be recomputed.
        renderNormal(true);
    }

    // *********************************************************************************************

    public Point3d getMprCenter(JImageView view)
    {
        Point3d result = null;
        MprImageSeries series = (MprImageSeries)view.getSeries();
        ImageAnnotationList annotations = series.getAnnotationList();
        // Null when the view has no annotations, no MprAnnotation, or that annotation reports no
        // centre.
        if (annotations.isEmpty()) return result;

        for (ImageAnnotation annotation : annotations.getAnnotations()) {
            if (!(annotation instanceof MprAnnotation)) continue;

            ImageModel model = view.getCurrentImage();
            // The first MprAnnotation supplies the crossing point in image pixels; the loop stops
            // after it even when it gives null.
            Point2D.Double center = ((MprAnnotation)annotation).getCenter(model, null, null);

            if (center != null)
            {
                Rectangle3d plane = series.getMprPlane();
                // The pixel point becomes fractions of the image size and is mapped bilinearly
                // onto the plane corners: along p1 to p2 and p4 to p3 by cw, then between those
                // two points by ch. For (256, 128) in a 512 by 512 image that is cw 0.5 and ch
                // 0.25, a quarter of the way from the middle of edge p1-p2 to the middle of edge
                // p4-p3.
                double cw = center.x / model.getWidth();
                double ch = center.y / model.getHeight();

                Point3d center1 = new Point3d();
                center1.interpolate(plane.p1, plane.p2, cw);
                Point3d center2 = new Point3d();
                center2.interpolate(plane.p4, plane.p3, cw);

                result = new Point3d();
                result.interpolate(center1, center2, ch);
            }
            break;
        }
        return result;
    }

    // *********************************************************************************************

    public void stateChanged(ChangeEvent evt)
    {
        ((MprImageSeries)imageViews[2].getSeries()).setInvalidateImage(true);
        // The image was marked invalid just before, so this render recomputes it with the changed
        // transfer function.
        imageViews[2].renderNormal(true);
    }

    // *********************************************************************************************

    public void dispose()
    {
        // The listener added in createAnnotations is removed before the base dispose; the volume
        // is released as well, so nothing may use it afterwards.
        panel.getViewer().removeCurrentImageChangeListener(this);
        super.dispose();
        grid = null;
        if (volume != null) volume.dispose();
        thicknessEdit = null;
    }

    // ************************************************************************************************
    // AlgorithmOption
    // ************************************************************************************************

    static class AlgorithmOption
    {
        /**
         * The value getSelectedAlgorithm returns for this entry; the label is what the combo box
         * shows through toString.
         */
        int code;
        String label;

        public AlgorithmOption(int code, String label)
        {
            this.code = code;
            this.label = label;
        }

        public String toString()
        {
            return label;
        }
    }

    // ************************************************************************************************
}
