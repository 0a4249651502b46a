/*
 * Shows one patient as a docked Swing panel, with a table of that patient's examinations above a
 * strip of series thumbnails for the selected examination. A selection change in the table, or
 * activate(), reaches selectExaminationImpl, which records currentExamUID and calls
 * loadThumbnails. That reloads the series entities of every listed exam into examSeriesEntities,
 * then either redraws series already cached in examSeries or starts a ThumbnailLoader worker that
 * hands this view to ThumbnailStreamServlet.downloadThumbnails. updateThumbnails caches each
 * exam's series map and adds one JImageView per series for the current exam. Hanging protocols,
 * series navigation and deletion all read the two per-exam maps, so they depend on a load having
 * run first.
 */
package com.elvovia.medical.imaging.view;

import com.elvovia.medical.apps.pacs.client.hangingProtocol.HPscreenDefinition;
import com.elvovia.medical.apps.pacs.client.hangingProtocol.HPtabDefinitions;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsHangingProtocol;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.ImageSeriesListener;
import com.elvovia.medical.imaging.server.bulk.ThumbnailStreamServlet;
import com.elvovia.medical.imaging.view.actions.view.ActionNewImagePanel;
import com.elvovia.medical.imaging.view.dock.JDockableView;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.client.rich.view.collection.table.JCollectionTable;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.TimeFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.log.LogMessage;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.entities.find.expression.EqualsOp;
import com.elvovia.noah.entities.find.expression.Expression;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class JPatientView
        extends JDockableView
        implements ListSelectionListener, ImageSeriesListener, AdjustmentListener {

    private static final long serialVersionUID = 5277612903280081252L;

    /**
     * Patient whose exams are listed; it supplies the title, the description and the exam
     * collection bound to the table, and dispose sets it to null.
     */
    PtsPatient patient;

    /**
     * UID of the exam whose thumbnails are shown; it starts at 0, so the first selection of any
     * other UID always loads.
     */
    long currentExamUID;

    JScrollPane examsScroller;
    JCollectionTable examsTable;

    JScrollPane thumbnailScroller;
    JPanel thumbnailPanel;
    /**
     * Per exam UID, series instance UID to ImageSeries in insertion order; that order drives
     * getNextSeries and getPreviousSeries and hanging-protocol matching, and a null value records
     * an exam for which updateThumbnails received no map.
     */
    LinkedHashMap<Long, Map<String, ImageSeries>> examSeries;
    /**
     * Per exam UID, series UID to series entity ordered by series number; loadSeriesEntities
     * rebuilds it for every table row on each loadThumbnails, and updateThumbnails uses it to
     * attach entities to series.
     */
    LinkedHashMap<Long, LinkedHashMap<String, PtsMedicalImageSeries>> examSeriesEntities;

    /**
     * At most one worker per exam UID; loadThumbnails starts a new one only if none is stored or
     * the stored one is done or cancelled, and refresh empties the map.
     */
    HashMap<Long, ThumbnailLoader> thumbnailLoaders;

    /**
     * Disabled when created, when the refresh button is pressed and when a ThumbnailLoader starts;
     * it is switched only through enableHangingProrocol and disableHangingProrocol.
     */
    private JButton hangingProtocolButton;
    private NoahContext ctx;


    public JPatientView(JImagingViewer viewer,
                        String viewID,
                        PtsPatient patient)
            throws NoahException {
        // The patient's full name becomes the view title, and the description adds the patient ID,
        // for example "ID: Name".
        super(viewer, viewID, patient.getFullName(), null, 1);
        setDescription(patient.getPatientID() + ": " + patient.getFullName());
        setPreferredSize(new Dimension(150, 1024));
        this.patient = patient;
        // ctx must be set before createComponents, because createExamsViewSpec and the exam
        // binding in createExamsArea both query through it.
        this.ctx = viewer.getClientContext();
        thumbnailLoaders = new HashMap<Long, ThumbnailLoader>();
        createComponents();
    }

    /**
     * Gives the exam table focus and, when rows exist but none is selected, loads the first row's
     * exam directly through selectExaminationImpl; the table selection itself stays empty, and
     * errors are only logged.
     */
    public void activate() {
        examsTable.requestFocusInWindow();
        if (examsTable.getModel().getRowCount() > 0) {
            if (examsTable.getSelectedRow() == -1) {
                CollectionModel model = (CollectionModel) examsTable.getModel();
                try {
                    selectExaminationImpl(model.getUIDAt(0), false);
                }
                catch (Exception e) {
                    viewer.getClientContext().logException(e);
                }
            }
        }
    }

    public PtsPatient getPatient() {
        return patient;
    }


    /**
     * Builds the layout in a fixed order; createThumbnailsArea also creates examSeries and
     * examSeriesEntities, which every later load needs.
     */
    protected void createComponents()
            throws NoahException {
        UITheme theme = viewer.getTheme();
        theme.getStyle(1, "infoview.container.panel").apply(this);
        // One column and seven rows: row 0 is the zero-height patient info, 2 the exam header (20
        // px), 3 the exam table (150 px), 5 the series header (20 px) and 6 the thumbnails, which
        // take the remaining height; rows 1 and 4 are 5 px gaps.
        setLayout(new TableLayout(new double[][]{
                {TableLayout.FILL},
                {0, 5, 20, 150, 5, 20, TableLayout.FILL}}));

        createPatientInfoArea(0);
        createExamsArea(2);
        createThumbnailsArea(5);
    }

    /**
     * Appends a bordered white HTML box holding value, padded with non-breaking spaces up to size
     * characters; a null value counts as length 0.
     */
    protected void appendEdit(StringBuilder buffer, String value, int size) {
        int resize = (value != null ? value.length() : 0);
        // At least one space is always written: value "abc" with size 6 gives resize 3, so one
        // leading and two trailing spaces; a value longer than size gives resize 1 and only the
        // leading space.
        resize = Math.max(size - resize, 1);
        buffer.append("<table border=0 bgcolor=#c0c0c0 cellpadding=1 cellspacing=0><tr><td>" +
                "<table border=0 bgcolor=#ffffff cellpadding=1 cellspacing=0><tr><td>" +
                "<p align=left>");
        buffer.append("&nbsp;");
        if (value != null) {
            buffer.append(value);
        }
        for (int i = 0; i < resize - 1; i++) {
            buffer.append("&nbsp;");
        }
        buffer.append("</p></td></tr></table></td></tr></table>");
    }


    /**
     * Places an HTML label in a horizontal box at the given layout row, with glue on its right so
     * the label stays left-aligned.
     */
    protected void createPatientInfoArea(int row)
            throws NoahException {
        UITheme theme = viewer.getTheme();

        StringBuilder description = new StringBuilder();
        description.append("<html>");
        description.append("<table align=left border=0 >");

        description.append("</table>");
        description.append("</html>");


        JPanel labelsPanel = new JPanel();
        BoxLayout horizontalLayout = new BoxLayout(labelsPanel, BoxLayout.X_AXIS);
        labelsPanel.setLayout(horizontalLayout);
        theme.getStyle(1, "infoview.header.label").apply(labelsPanel);

        JLabel label = new JLabel(description.toString());
        theme.getStyle(1, "infoview.header.label").apply(label);
        labelsPanel.add(label);
        labelsPanel.add(Box.createHorizontalGlue());

        add(labelsPanel, "0, " + row);
    }


    /**
     * Describes the Browse mode of the exam table (ID, date, time, modality, description, sorted
     * by date and then time) plus a state filter; when building the filter throws, it logs the
     * error and returns null instead of the spec.
     */
    protected CollectionViewSpec createExamsViewSpec() {
        CollectionViewSpec view;

        Class entityClass = PtsImagingExamination.class;

        StringFieldSpec examID = new StringFieldSpec("pts.patients.Examinations", entityClass, "examID");
        examID.setWidth(15);
        examID.setAllowCopyWhenNotEditable(true);

        DateFieldSpec examDate = new DateFieldSpec("pts.patients.Examinations", entityClass, "date");
        examDate.setWidth(10);
        // Dates show as dd/MM/yyyy and times as HH:mm; both fields are marked required.
        examDate.setFormat(new SimpleDateFormat("dd/MM/yyyy"));
        examDate.setRequired(true);

        TimeFieldSpec examTime = new TimeFieldSpec("pts.patients.Examinations", entityClass, "time");
        examTime.setWidth(7);
        examTime.setFormat(new SimpleDateFormat("HH:mm"));
        examTime.setRequired(true);

        StringFieldSpec description = new StringFieldSpec("pts.patients.Examinations", entityClass, "studyDescription");
        description.setWidth(30);

        StringFieldSpec type = new StringFieldSpec("pts.patients.Examinations", entityClass, "examModalityType");
        type.setWidth(4);

        view = new CollectionViewSpec("pts.patients.Examinations");

        CollectionViewModeSpec mode = new CollectionViewModeSpec(view, "collectionview.Browse");
        mode.setOrderByFields(new OrderByField[]{
                new OrderByField("date", false),
                new OrderByField("time", false)
        });
        mode.setFields(new EntityFieldSpec[]{
                examID,
                examDate,
                examTime,
                type,
                description
        });
        view.addModeSpec(mode);

        try {
            final EntityCollection entities = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.Examinations");
            final EntityFindConstraints constraints = entities.createConstraints(ctx);

            // Matches exams whose state code is one of the listed codes.
            Expression expr1 = constraints.in(ctx, "state.code", new Object[]{
                    "100",
                    "140",
                    "150",
                    "160",
                    "170",
                    "180",
                    "190",
                    "200",
                    "210",
                    "220"
            });

            EqualsOp expr2 = constraints.eq(ctx, "state", null);

            // The in-list test is set first and the null-state test is OR-ed onto it, so an exam
            // is listed when its code is in the list or it has no state at all.
            constraints.setExpression(expr1);
            constraints.orExpression(expr2);

            view.setFilter(constraints);
        } catch (NoahException e) {
            ctx.logException(e);
            return null;
        }
        return view;
    }

    /**
     * Lays out the selected exam's series in an image panel; nothing happens without a selected
     * exam, and getSelectedExam may select the first row as a side effect.
     */
    public void applyHangingProtocol(PtsHangingProtocol hp)
            throws NoahException {

        PtsImagingExamination exam = getSelectedExam();
        if (exam == null) {
            return;
        }
        if (hp != null) {
            // With a protocol, a new image panel named after the protocol is created, and its grid
            // is sized to the protocol's rows and columns.
            ImageViewGridLayout theLayout = (ImageViewGridLayout) viewer.createImagePanel(
                    hp.getName(),
                    hp.getName()).getViewLayout();


            HPtabDefinitions tabDefinitions = hp.getDefinitions();
            theLayout.setImagesLayout(tabDefinitions.getRowCount(), tabDefinitions.getColumnCount());

            for (int col = 0; col < tabDefinitions.getColumnCount(); col++) {
                for (int row = 0; row < tabDefinitions.getRowCount(); row++) {
                    HPscreenDefinition screenDefinition = tabDefinitions.getScreenDefinition(row, col);
                    // The two flags are distinct bits, so adding them equals OR-ing them: matching
                    // ignores case, Unicode letters included.
                    int regExpFlag = Pattern.UNICODE_CASE + Pattern.CASE_INSENSITIVE;
                    String expression = screenDefinition.getMatchExpression();
                    // Cells with a null or empty expression are left empty.
                    if (expression != null && !expression.equals("")) {
                        Pattern p = Pattern.compile(screenDefinition.getMatchExpression(), regExpFlag);

                        boolean assigned = false;
                        Map<String, ImageSeries> theSeries = examSeries.get(exam.getUID());
                        Iterator it = theSeries.values().iterator();
                        while (it.hasNext() && !assigned) {
                            ImageSeries series = (ImageSeries) it.next();
                            java.util.regex.Matcher match = p.matcher(series.getDescription());
                            // find() accepts a match anywhere in the description, so the
                            // expression "t1" matches a series described as "AX T1 POST".
                            if (match.find()) {
                                // assign
                                theLayout.openViewAt(this, row, col, series);
                                // The first matching series in examSeries order wins, and the flag
                                // ends the search for this cell.
                                assigned = true;
                            }
                        }
                    }
                }
            }

        }
        else {
            // Without a protocol, the current image panel is reused or a new one is created, and
            // the thumbnails fill its existing grid in row-major order.
            JImageViewPanel panel = viewer.getCurrentImageViewPanel();
            if (panel == null) {
                panel = ActionNewImagePanel.create(viewer);
            }
            panel.setViewRollingEnabled(true);
            ImageViewGridLayout theLayout = (ImageViewGridLayout) panel.getViewLayout();
            int cols = theLayout.getViewColumns();
            int rows = theLayout.getViewRows();
            int count = thumbnailPanel.getComponentCount();
            int pos = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    // Cells past the last thumbnail are skipped: with a 2x2 grid and 3 thumbnails,
                    // cells (0,0), (0,1) and (1,0) are filled and (1,1) is left as it was.
                    if (pos >= count) {
                        continue;
                    }
                    // Uses thumbnail panel order, which is the order updateThumbnails added the
                    // views in.
                    JImageView theView = (JImageView) thumbnailPanel.getComponent(pos);
                    theLayout.openViewAt(this, r, c, theView.getSeries());
                    pos++;
                }
            }
        }
    }

    /**
     * Returns the hanging protocol to apply to the selected exam: null when no exam is selected or
     * the lookup returns null, the single match without asking, or the user's choice from a
     * selection dialog when several match.
     */
    public PtsHangingProtocol selectHangingProtocol() throws NoahException {
        JImagingViewer viewer = getViewer();
        PtsImagingExamination exam = getSelectedExam();
        if (exam == null) {
            return null;
        }
        PtsHangingProtocol retVal = null;
        Entity[] matchingHPs = PtsHangingProtocol.getHPsMatchingExamination(ctx, exam);
        if (matchingHPs != null) {
            Object value = null;
            if (matchingHPs.length > 1) {
                EntitySelectionDialog selDlg = viewer.getSelectionDialog(
                        StringDictionary.getInstance().getString("Dialog.SelectHPtoApply.title"));
                CollectionViewSpec viewSpec = (CollectionViewSpec)
                        ClientSpecRepository.getInstance().getViewSpec("pts.equipment.HangingProtocols");
                // The filter is cleared because the dialog receives the matching protocols as
                // explicit entities rather than through a query.
                viewSpec.setFilter((CollectionViewSpec.DynamicFilter) null);
                InfoViewsContents contents = new InfoViewsContents(viewSpec,"collectionview.Select");
                contents.setInfoSource(PtsHangingProtocol.class, matchingHPs);
                selDlg.open(null, contents);
                retVal = (PtsHangingProtocol) selDlg.getSelectedEntity();
            }
            else {
                retVal = (PtsHangingProtocol) matchingHPs[0];
            }
        }
        return retVal;
    }

    /**
     * Builds the exam header row: a bold title, a refresh button that disables the protocol button
     * before calling refresh, the protocol button, and glue that keeps them left-aligned.
     */
    protected void createExamsAreaHeader(UITheme theme, StringDictionary dictionary, int row)
            throws NoahException {
        JPanel labelsPanel = new JPanel();
        BoxLayout horizontalLayout = new BoxLayout(labelsPanel, BoxLayout.X_AXIS);
        labelsPanel.setLayout(horizontalLayout);
        theme.getStyle(1, "infoview.header.label").apply(labelsPanel);

        String title = dictionary.getString("Collection.pts.patients.Examinations");
        JLabel label = new JLabel(title);
        theme.getStyle(1, "entityview.label.normal").apply(label);
        label.setFont(label.getFont().deriveFont(Font.BOLD));

        labelsPanel.add(label);

        JButton button = theme.createButton(
                1,
                false,
                UITools.createIcon(theme.getIconFile("RefreshEntities")),
                "refresh",
                null,
                null,
                21, 21,
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        disableHangingProrocol();
                        refresh();
                    }
                });
        labelsPanel.add(button);

        hangingProtocolButton = theme.createButton(
                1,
                false,
                UITools.adjustIconSize(UITools.createIcon(theme.getIconFile("Imaging.Patient.ApplyHangingProtocol")),16,16),
                "refresh",
                null,
                null,
                21, 21,
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        try {
                            // A null protocol from selectHangingProtocol makes
                            // applyHangingProtocol use the default thumbnail-order layout.
                            applyHangingProtocol(selectHangingProtocol());
                        }
                        catch (NoahException e) {
                            viewer.getClientContext().logException(e);
                        }
                    }
                });
        labelsPanel.add(hangingProtocolButton);
        // The protocol button starts disabled.
        disableHangingProrocol();


        labelsPanel.add(Box.createHorizontalGlue());

        add(labelsPanel, "0, " + row);
    }


    /**
     * Builds the exam header at row and the exam table at row + 1, bound to the patient's exams
     * through the Browse mode spec.
     */
    protected void createExamsArea(int row)
            throws NoahException {
        StringDictionary dictionary = StringDictionary.getInstance();
        UITheme theme = viewer.getTheme();

        createExamsAreaHeader(theme, dictionary, row);

        examsScroller = theme.createScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED, 1);

        Font baseFont = theme.getStyle(1, "collectionview.table").getFont();

        CollectionViewSpec viewSpec = createExamsViewSpec();
        CollectionViewModeSpec modeSpec = (CollectionViewModeSpec) viewSpec.getModeSpec("collectionview.Browse");

        CollectionModel tableModel = new CollectionModel();
        tableModel.bindCollection(viewer, modeSpec, patient.getExams(ctx), baseFont, null);

        examsTable = new JCollectionTable(theme, tableModel);
        tableModel.setTableHeader(examsTable.getTableHeader());
        // The same listener is registered on row and column selection, so valueChanged runs for
        // either kind of selection change.
        examsTable.getSelectionModel().addListSelectionListener(this);
        examsTable.getColumnModel().getSelectionModel().addListSelectionListener(this);
        theme.applyTableStyle(examsTable, 1);

        examsScroller.setViewportView(examsTable);
        // Simple scroll mode repaints the whole viewport on every scroll step rather than
        // blitting.
        examsScroller.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        add(examsScroller, "0, " + (row + 1));
        // adjustmentValueChanged uses this scrollbar to have the table load more rows once a
        // scroll ends.
        examsScroller.getVerticalScrollBar().addAdjustmentListener(this);
    }


    /**
     * The first call creates the flow panel and installs it in thumbnailScroller, so the scroller
     * must already exist; each later call removes every thumbnail and revalidates, leaving an
     * empty strip.
     */
    protected void createThumbnailPanel() {
        UITheme theme = viewer.getTheme();

        if (thumbnailPanel == null) {
            thumbnailPanel = new JScrollableFlowPanel();
            theme.getStyle(1, "infoview.panel.scroll.viewport").apply(thumbnailPanel);
            thumbnailScroller.setViewportView(thumbnailPanel);
        }
        else {
            thumbnailPanel.removeAll();

            thumbnailPanel.validate();
            thumbnailPanel.repaint();
            thumbnailScroller.validate();
            thumbnailScroller.repaint();

        }
    }

    protected void createThumbnailsAreaHeader(UITheme theme, StringDictionary dictionary, int row)
            throws NoahException {
        JPanel labelsPanel = new JPanel();
        BoxLayout horizontalLayout = new BoxLayout(labelsPanel, BoxLayout.X_AXIS);
        labelsPanel.setLayout(horizontalLayout);
        theme.getStyle(1, "infoview.header.label").apply(labelsPanel);

        String title = dictionary.getString("Dialog.Series.title");
        JLabel label = new JLabel(title);
        theme.getStyle(1, "entityview.label.normal").apply(label);
        label.setFont(label.getFont().deriveFont(Font.BOLD));

        labelsPanel.add(label);
        labelsPanel.add(Box.createHorizontalGlue());

        add(labelsPanel, "0, " + row);
    }


    /**
     * Builds the series header at row and the thumbnail scroller at row + 1; it scrolls vertically
     * only, so thumbnails wrap instead of widening the view.
     */
    protected void createThumbnailsArea(int row)
            throws NoahException {
        StringDictionary dictionary = StringDictionary.getInstance();
        UITheme theme = viewer.getTheme();

        createThumbnailsAreaHeader(theme, dictionary, row);

        thumbnailScroller = theme.createScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER, 1);

        createThumbnailPanel();

        add(thumbnailScroller, "0, " + (row + 1));
        String tag = viewer.getID();
        // The repaint listener is added only for a viewer whose ID ends in "1" on a landscape
        // screen of more than 3,000,000 pixels: 2560x1440 (3,686,400) qualifies, 1920x1080
        // (2,073,600) does not.
        if (tag.endsWith("1")) {
            int w = viewer.getMaxScreenWidth();
            int h = viewer.getMaxScreenHeight();
            if (w > h && w * h > 3000000) {
                // large landscape screen: repaint thumbnails while scrolling
                thumbnailScroller.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
                    public void adjustmentValueChanged(AdjustmentEvent e) {
                        thumbnailPanel.repaint();
                    }
                });
            }
        }
        // Created here, after the scroller, so the maps exist before any load or event uses them.
        examSeries = new LinkedHashMap<Long, Map<String, ImageSeries>>();
        examSeriesEntities = new LinkedHashMap<Long, LinkedHashMap<String, PtsMedicalImageSeries>>();
    }

    /**
     * Deletes the series' entity from its collection, shows an alert if that fails, and reloads
     * everything with refresh either way; a series not found in examSeriesEntities is ignored.
     */
    public void deleteSeries(ImageSeries series) {
        long examUID = findExaminationUID(series);
        if (examUID == Long.MAX_VALUE) {
            return;
        }
        Map<String, PtsMedicalImageSeries> seriesMap = examSeriesEntities.get(examUID);
        PtsMedicalImageSeries seriesE = seriesMap.get(series.getInstanceUID());
        try {
            seriesE.getCollection().removeEntity(ctx, seriesE.getUID());
        }
        catch (Exception e) {
            viewer.alert(LogMessage.exceptionToLogMessage(e).getDescription(), null);
        }
        refresh();
    }

    /**
     * Rebuilds the thumbnails from scratch: the panel is hidden while the loaders and both caches
     * are emptied, so loadThumbnails must download the current exam again; visibility and wait
     * mode are restored even after an error.
     */
    public void refresh() {
        viewer.enterWaitMode(false);
        try {
            thumbnailPanel.setVisible(false);
            thumbnailLoaders.clear();
            examSeries.clear();
            examSeriesEntities.clear();
            loadThumbnails();
        }
        catch (Exception e) {
            viewer.getClientContext().logException(e);
        }
        finally {
            thumbnailPanel.setVisible(true);
            viewer.exitWaitMode();
        }
    }

    /**
     * Runs one query per exam row, filtered by that exam's UID with 50 passed to findEntities, and
     * stores the results keyed by series UID in number order, replacing each exam's previous map.
     */
    protected void loadSeriesEntities()
            throws NoahException {
        EntityCollection entities = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.patients.MedicalImageSeries");
        EntityFindConstraints constraints = entities.createConstraints(ctx);
        constraints.setOrderByFields(new String[]{"number"});

        CollectionModel table = (CollectionModel) examsTable.getModel();
        int count = table.getRowCount();
        for (int i = 0; i < count; i++) {
            long examUID = table.getUIDAt(i);
            LinkedHashMap<String, PtsMedicalImageSeries> mapE = new LinkedHashMap<String, PtsMedicalImageSeries>(50);
            // The shared constraints object is reused, and setExpression replaces the previous
            // row's exam filter.
            constraints.setExpression(constraints.eq(ctx, "examination.UID", examUID));
            EntityFindSet foundEntities = entities.findEntities(ctx, constraints, 50);
            // The found set is indexed from 1 through its size.
            for (int j = 1, entityCount = foundEntities.getSize(); j <= entityCount; j++) {
                PtsMedicalImageSeries seriesE = (PtsMedicalImageSeries) foundEntities.getEntityAt(ctx, j);
                mapE.put(seriesE.getSeriesUID(ctx), seriesE);
            }
            this.examSeriesEntities.put(examUID, mapE);
        }
    }

    /**
     * Maps each exam UID in table order to "date, modality, description" in dd/MM/yyyy form, such
     * as "dd/MM/yyyy, CT, Chest"; a null modality or description is left out together with its
     * comma.
     */
    public LinkedHashMap<Long, String> getExamSummaries()
            throws NoahException {
        LinkedHashMap<Long, String> summary = new LinkedHashMap<Long, String>();
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        StringBuilder buffer = new StringBuilder();
        CollectionModel table = (CollectionModel) examsTable.getModel();
        int count = table.getRowCount();
        for (int i = 0; i < count; i++) {
            PtsImagingExamination exam = (PtsImagingExamination) table.getEntityAt(i);
            // One buffer serves all rows, so it is emptied before each one.
            buffer.setLength(0);
            buffer.append(dateFormat.format(exam.getDate(ctx)));
            String modality = exam.getExamModalityType();
            if (modality != null) {
                buffer.append(", ").append(modality);
            }
            modality = exam.getStudyDescription();
            if (modality != null) {
                buffer.append(", ").append(modality);
            }
            summary.put(table.getUIDAt(i), buffer.toString());
        }
        return summary;
    }

    /**
     * Loads the thumbnails of exam uid; selecting the exam already shown does nothing unless
     * bForceRefresh is true.
     */
    public synchronized void selectExaminationImpl(long uid, boolean bForceRefresh)
            throws NoahException {
        // nothing to do if this examination is already shown
        if (currentExamUID == uid && !bForceRefresh) {
            return;
        }
        currentExamUID = uid;
        loadThumbnails();
    }

    /**
     * Series entities are reloaded first so updateThumbnails can attach them. A cached exam is
     * redrawn at once, and an uncached one gets a background loader unless one is still running
     * for that exam. The ribbons are refreshed in both cases.
     */
    protected void loadThumbnails()
            throws NoahException {
        loadSeriesEntities();
        // A cached null map still counts as cached, so that exam is redrawn with no thumbnails
        // rather than downloaded again.
        if (examSeries.containsKey(currentExamUID)) {
            createThumbnailPanel();
            updateThumbnails(
                    currentExamUID,
                    examSeries.get(currentExamUID));
        }
        else {
            createThumbnailPanel();
            ThumbnailLoader theLoader = thumbnailLoaders.get(currentExamUID);
            if (theLoader == null || theLoader.isDone() || theLoader.isCancelled()) {
                theLoader = new ThumbnailLoader(ctx, currentExamUID, this);
                thumbnailLoaders.put(currentExamUID, theLoader);
                theLoader.execute();
            }
        }
        viewer.refreshRibbons(this);
    }

    /**
     * Finds the thumbnail showing this exact series object; the comparison is by identity, so an
     * equal but separate ImageSeries is not found.
     */
    protected JImageView getSeriesView(ImageSeries series) {

        if (thumbnailPanel == null || series == null) {
            return null;
        }

        JImageView view;
        int count = thumbnailPanel.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component c = thumbnailPanel.getComponent(i);
            if (JImageView.class.isAssignableFrom(c.getClass())) {
                view = (JImageView) c;
                if (view.getSeries() == series) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Position is 1-based: position 1 returns component 0, and 0 or anything past the component
     * count returns null.
     */
    public JImageView getImageViewAt(int position) {
        int count = (thumbnailPanel != null ? thumbnailPanel.getComponentCount() : 0);
        if (count > 0 && position >= 1 && position <= count) {
            return (JImageView) thumbnailPanel.getComponent(position - 1);
        }
        return null;
    }


    /**
     * Caches seriesMap under examUID and, only when that exam is the current one, adds a thumbnail
     * for each series not already shown, so a loader finishing for another exam only fills the
     * cache. Any Throwable is logged, and wait mode is always left.
     */
    public void updateThumbnails(long examUID, Map<String, ImageSeries> seriesMap) {
        try {
            viewer.enterWaitMode(false);
            if (seriesMap == null) {
                examSeries.put(examUID, null);
            }
            else {
                examSeries.put(examUID, seriesMap);
                if (examUID == currentExamUID) {
                    // Iteration holds the map's monitor, so other code synchronizing on the same
                    // map cannot change it during the loop.
                    synchronized (seriesMap) {
                        LinkedHashMap<String, PtsMedicalImageSeries> seriesMapE = examSeriesEntities.get(examUID);
                        Iterator it = seriesMap.values().iterator();
                        ImageSeries series;
                        JImageView imageView;
                        while (it.hasNext()) {
                            series = (ImageSeries) it.next();
                            // Each series is linked to its entity by instance UID, and gets null
                            // when loadSeriesEntities did not find it.
                            series.setSeriesEntity(ctx, seriesMapE.get(series.getInstanceUID()));
                            imageView = getSeriesView(series);
                            if (imageView == null) {
                                imageView = new JImageView(viewer, true);
                                imageView.setSeries(series, true);
                                imageView.setModel(series.getThumbnail(), true);
                                imageView.setPatientView(this);
                                imageView.setPreferredSize(new Dimension(128, 128));
                                imageView.setBackground(Color.black);
                                imageView.setBorder(null);
                                thumbnailPanel.add(imageView);
                            }
                            // Revalidating inside the loop makes each thumbnail appear as soon as
                            // it is added.
                            thumbnailPanel.validate();
                            thumbnailPanel.repaint();
                            thumbnailScroller.validate();
                            thumbnailScroller.repaint();
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            viewer.getClientContext().logException(t);
        }
        finally {
            viewer.exitWaitMode();
        }
    }

    /**
     * Returns the exam of the selected row; when nothing is selected but rows exist, it selects
     * row 0 first, and that selection change fires valueChanged and loads that exam.
     */
    public PtsImagingExamination getSelectedExam()
            throws NoahException {
        if (examsTable == null) {
            return null;
        }
        int row = examsTable.getSelectedRow();
        if (row == -1 && examsTable.getRowCount() > 0) {
            examsTable.getSelectionModel().setSelectionInterval(0, 0);
            row = 0;
        }
        return (PtsImagingExamination) ((CollectionModel) examsTable.getModel()).getEntityAt(row);
    }

    // Interface AdjustmentListener

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Only the exam table's scrollbar matters here, and only once the user stops dragging it.
        boolean isScrollBarExam = (e.getAdjustable() == examsScroller.getVerticalScrollBar());
        if (isScrollBarExam && !e.getValueIsAdjusting()) {
            examsTable.ensureLoaded(false);
        }
    }

    // Interface ListSelectionListener

    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events during a drag are ignored, so each selection loads at most once.
        if (e.getValueIsAdjusting()) {
            return;
        }
        try {
            int row = examsTable.getSelectedRow();
            selectExaminationImpl(((CollectionModel) examsTable.getModel()).getUIDAt(row), false);
        }
        catch (Exception t) {
            ctx.logException(t);
        }
    }

    /**
     * Selects the exam that owns the clicked thumbnail's series, then highlights the first
     * thumbnail whose series instance UID equals the SeriesInstanceUID tag of that series' image
     * 1; it stops when the series, its entity or its exam is null, and errors are logged.
     */
    public void selectThumbnail(JImageView view) {
        if (thumbnailPanel == null || view == null) {
            return;
        }
        try {
            ImageSeries series = view.getSeries();
            PtsMedicalImageSeries seriesE = series != null ? series.getSeriesEntity(ctx) : null;
            PtsImagingExamination exam = seriesE != null ? seriesE.getExamination(ctx) : null;

            if (exam != null) {
                selectExamination(exam.getUID(), false);

                int count = thumbnailPanel.getComponentCount();
                DicomObject object = series.getImageDefinitionAt(1);
                if (object != null) {
                    String uidToCompareWith = object.getString(Tag.SeriesInstanceUID);
                    for (int i = 0; i < count; i++) {
                        Component c = thumbnailPanel.getComponent(i);
                        if (c instanceof JImageView) {
                            series = ((JImageView) c).getSeries();
                            if (series.getInstanceUID().equals(uidToCompareWith)) {
                                ((JImageView) c).setHighlighted(true);
                                break;
                            }
                        }
                    }
                }
            }

        }
        catch (Exception t) {
            ctx.logException(t);
        }
    }

    /**
     * Selects the table row holding uid, and does nothing if no row holds it. An already selected
     * row fires no selection event, so that case calls selectExaminationImpl directly and is the
     * only one where bForceRefresh applies. Any other row is selected, and the load happens
     * through valueChanged.
     */
    public synchronized void selectExamination(long uid, boolean bForceRefresh)
            throws NoahException {
        if (examsTable == null) {
            return;
        }
        CollectionModel table = (CollectionModel) examsTable.getModel();
        int count = table.getRowCount();
        for (int i = 0; i < count; i++) {
            if (table.getUIDAt(i) != uid) {
                continue;
            }
            if (i == examsTable.getSelectedRow()) {
                selectExaminationImpl(table.getUIDAt(i), bForceRefresh);
            }
            else {
                examsTable.getSelectionModel().setSelectionInterval(i, i);
            }
            break;
        }
    }

    // Interface ImageSeriesListener

    public void imageSeriesChanged(ImageSeries series, int reason, ImageModel image) {
    }

    /**
     * Reacts only to ADDED_MULTIFRAME with a non-empty image list. It builds an extra multiframe series
     * from those images and shows it beside the exam's other series. The thumbnail is the middle
     * image: with 5 images it is index 2. If any series already uses that image as its thumbnail,
     * nothing is added, so a repeated event does not duplicate the series.
     */
    public synchronized void imageSeriesChanged(ImageSeries series, int reason, ArrayList<ImageModel> images) {
        if (images.isEmpty() || reason != ADDED_MULTIFRAME) {
            return;
        }

        // Create a multiframe serie with the added image...
        try {
            // The exam comes from the triggering series' entity, and that exam's entries in both
            // maps receive the new series.
            long examUID = series.getSeriesEntity(ctx).getExamination(ctx).getUID();
            Map<String, ImageSeries> allSeries = examSeries.get(examUID);
            LinkedHashMap<String, PtsMedicalImageSeries> allSeriesEntities = examSeriesEntities.get(examUID);
            // The current series count makes the new series distinct: with 3 series and source UID
            // X, the new series gets UID X.3, number 1003 and description "desc-3", or just "3"
            // when the image has no description.
            int size = allSeries.size();
            // Middle image: size / 2 gives index 2 of 5 and index 2 of 4.
            DicomImageModel originalImage = (DicomImageModel) images.get(images.size() / 2);

            Iterator it = allSeries.values().iterator();
            while (it.hasNext()) {
                ImageSeries aSeries = (ImageSeries) it.next();
                if (ObjectTools.safeEquals(
                        aSeries.getThumbnail().getInstanceUID(),
                        originalImage.getInstanceUID())) {
                    return;
                }
            }

            // The source buffer is read before the clone; its return value is not used.
            originalImage.getSource().getBuffer();

            DicomImageModel imageCopy = (DicomImageModel) originalImage.clone(originalImage.getInstanceUID(), 1, false, false);
            imageCopy.getImageDefinition().putString(Tag.SeriesInstanceUID, VR.UI, series.getInstanceUID() + "." + size);
            imageCopy.getImageDefinition().putInt(Tag.SeriesNumber, VR.IS, 1000 + size);

            String serieDesc = originalImage.getImageDefinition().getString(Tag.SeriesDescription);
            serieDesc = (serieDesc != null ? serieDesc + "-" + size : String.valueOf(size));
            imageCopy.getImageDefinition().putString(Tag.SeriesDescription, VR.LO, serieDesc);

            ImageSeries newSeries = new ImageSeries(ctx, imageCopy.getImageDefinition());
            // The derived series is marked unsaveable and multiframe.
            newSeries.setCanBeSaved(false);
            newSeries.setMultiFrame(true);
            newSeries.setThumbnail(imageCopy);

            PtsMedicalImageSeries theSeriesE = series.getSeriesEntity(ctx);
            // The new series shares the source series' entity, so it resolves to the same exam.
            newSeries.setSeriesEntity(ctx, theSeriesE);

            it = images.iterator();
            while (it.hasNext()) {
                newSeries.addImage((ImageModel) it.next());
            }

            // Stored in both maps under its new UID, so findExaminationUID, navigation and
            // deletion lookups see it.
            allSeries.put(newSeries.getInstanceUID(), newSeries);
            allSeriesEntities.put(newSeries.getInstanceUID(), theSeriesE);
            // The strip is cleared and rebuilt with every series of the exam, the new one last.
            createThumbnailPanel();
            updateThumbnails(examUID, allSeries);
        }
        catch (Exception e) {
            ctx.logException(e);
        }
    }

    public LinkedHashMap<Long, LinkedHashMap<String, PtsMedicalImageSeries>> getExamSeriesEntities() {
        return examSeriesEntities;
    }

    /**
     * Searches every exam's series UIDs for the series' DICOM instance UID and returns the owning
     * exam UID, or Long.MAX_VALUE when the maps are empty or nothing matches.
     */
    public long findExaminationUID(ImageSeries series) {
        if (examSeriesEntities.isEmpty()) {
            return Long.MAX_VALUE;
        }

        for (Map.Entry e : examSeriesEntities.entrySet()) {
            LinkedHashMap<String, PtsMedicalImageSeries> map =
                    (LinkedHashMap<String, PtsMedicalImageSeries>) e.getValue();
            Set set = map.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                String instanceUID = (String) it.next();
                if (instanceUID.equals(series.getDicomInstanceUID())) {
                    return ((Long) e.getKey()).longValue();
                }
            }
        }
        return Long.MAX_VALUE;
    }

    /**
     * Returns the series that follows the given one in examSeries order: for A, B, C, next of B is
     * C, and next of C is null.
     */
    public synchronized ImageSeries getNextSeries(ImageSeries series) {
        ImageSeries retValue = null;

        long examUID = findExaminationUID(series);
        if (examUID == Long.MAX_VALUE) {
            return retValue;
        }

        Map<String, ImageSeries> allSeries = examSeries.get(examUID);
        boolean bTakeNext = false;
        Iterator it = allSeries.values().iterator();
        while (it.hasNext()) {
            ImageSeries aSeries = (ImageSeries) it.next();
            if (bTakeNext) {
                retValue = aSeries;
                break;
            }
            if (aSeries.getDicomInstanceUID().equals(series.getDicomInstanceUID())) {
                bTakeNext = true;
            }
        }
        return retValue;
    }

    /**
     * Returns the series just before the given one in examSeries order: for A, B, C, previous of B
     * is A, and previous of A is null.
     */
    public synchronized ImageSeries getPreviousSeries(ImageSeries series) {
        ImageSeries retValue = null;

        long examUID = findExaminationUID(series);
        if (examUID == Long.MAX_VALUE) {
            return retValue;
        }

        Map<String, ImageSeries> allSeries = examSeries.get(examUID);
        Iterator it = allSeries.values().iterator();
        while (it.hasNext()) {
            ImageSeries aSeries = (ImageSeries) it.next();
            if (aSeries.getDicomInstanceUID().equals(series.getDicomInstanceUID())) {
                break;
            }
            retValue = aSeries;
        }
        return retValue;
    }

    public Map<Long, Map<String, ImageSeries>> getExamSeries() {
        return examSeries;
    }

    /**
     * Returns false: this view consumes no key events.
     */
    public boolean onKeyEvent(KeyEvent e) {
        return false;
    }


    /**
     * Empties both shared maps before dropping them, so any holder of a map returned by
     * getExamSeries or getExamSeriesEntities sees it empty.
     */
    public void dispose() {
        viewer = null;
        patient = null;
        examsTable = null;
        thumbnailScroller = null;
        thumbnailPanel = null;
        if (examSeries != null) {
            examSeries.clear();
            examSeries = null;
        }
        if (examSeriesEntities != null) {
            examSeriesEntities.clear();
            examSeriesEntities = null;
        }
    }

    /**
     * One worker per exam UID, tracked in thumbnailLoaders. Wait mode is left even when
     * downloading fails. An exception is read with get() when the worker finishes and is logged.
     */
    static class ThumbnailLoader extends SwingWorker<Object, Object> {

        /**
         * Context, exam UID and owning view are fixed at construction; a new worker is created for
         * every download.
         */
        NoahContext ctx;
        long currentExamUID;
        JPatientView view;


        ThumbnailLoader(NoahContext ctx, long currentExamUID, JPatientView view) {
            this.ctx = ctx;
            this.currentExamUID = currentExamUID;
            this.view = view;
        }

        /**
         * Runs on a worker thread: it disables the protocol button, enters wait mode and downloads
         * the thumbnails of currentExamUID into the view.
         */
        protected Object doInBackground() throws Exception {
            JImagingViewer viewer = view.getViewer();
            try {
                view.disableHangingProrocol();
                viewer.enterWaitMode(false);
                ThumbnailStreamServlet.downloadThumbnails(ctx, currentExamUID, view);
            }
            finally {
                viewer.exitWaitMode();
            }
            return null;
        }

        /**
         * Runs on the event dispatch thread once doInBackground finishes.
         */
        protected void done() {
            try {
                get();
            }
            catch (Exception e) {
                ctx.logException(e);
            }
        }

    }

    /**
     * hangingProtocolButton is created in createExamsAreaHeader, so this method and
     * disableHangingProrocol require createComponents to have run.
     */
    public void enableHangingProrocol() {
        hangingProtocolButton.setEnabled(true);
    }

    public void disableHangingProrocol() {
        hangingProtocolButton.setEnabled(false);
    }
}
