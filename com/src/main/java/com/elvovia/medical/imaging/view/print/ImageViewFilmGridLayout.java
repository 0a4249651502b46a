/*
 * Shows a print preview in which images are laid out on one or more films or paper pages. Each
 * page is a grid of image views, drawn at the film's aspect ratio inside a black frame under a bar
 * of print controls. Every added image is cloned into a separate print series, and the ordered
 * mediaSet splits that series into consecutive slot ranges: a page's first slot is 1 plus the
 * rows×columns of all earlier pages. bind must run first, because it sets up the context, the
 * series, the frame and the selector combos that most other methods use. Edits end in updatePages,
 * which rebinds each view to its slot and rebuilds the page combo, while adjustMediaSet adds or
 * drops pages to fit the image count.
 */
package com.elvovia.medical.imaging.view.print;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsMedicalImageSeries;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintConfiguration;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmOrientation;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFilmSize;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFormat;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintOption;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintResolution;
import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.actions.view.ImageViewTiledGridLayout;
import com.elvovia.noah.client.rich.common.AdjustingFlowLayout;
import com.elvovia.noah.client.rich.common.RoundedBorder;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.entities.EntityCollection;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Receives item events from the combo boxes it creates in the parameter bar; button clicks from
 * that bar arrive through actionPerformed.
 */
public class ImageViewFilmGridLayout extends ImageViewTiledGridLayout implements ItemListener {
    /**
     * Print settings in force: new pages in adjustMediaSet are built from it, the printer combo
     * replaces it, and openConfiguration copies its values onto every page.
     */
    PtsPrintConfiguration config;
    /**
     * Black container that holds the parameter bar in row 0 and the film grid in column 1, row 2
     * of gridBorderLayout.
     */
    JPanel gridBorder;
    TableLayout gridBorderLayout;
    /**
     * Pages in print order; page i covers the series slots that follow all slots of pages 0 to
     * i-1.
     */
    ArrayList<PrintMedia> mediaSet;
    /**
     * Stays -1 until a page is selected; doRefresh does nothing while it is negative.
     */
    int currentMediaIndex;
    /**
     * Height of table row 0, subtracted from the frame height when the film size is fitted in
     * doRefresh.
     */
    int paramsPanelHeight;
    JPanel paramsPanel;
    JComboBox orientationSelector;
    JComboBox dpiSelector;
    JComboBox sizeSelector;
    JComboBox mediaSelector;
    JComboBox printerSelector;
    /**
     * Set while code itself changes mediaSelector, so that itemStateChanged does not call
     * setCurrentMedia again in response.
     */
    boolean inMediaSelectorUpdate;
    /**
     * Assigned in bind from the viewer's client context and null before that.
     */
    private NoahContext ctx;
    /**
     * Images taken out by cutImage and waiting for pasteImage; any left over are disposed in
     * dispose.
     */
    ArrayList<ImageModel> clipboard;

    /**
     * Starts with no pages and no selected page; pages come from addMedia or adjustMediaSet once
     * bind has created the print series.
     */
    public ImageViewFilmGridLayout(PtsPrintConfiguration config) {
        this.config = config;
        mediaSet = new ArrayList<PrintMedia>(10);
        currentMediaIndex = -1;
        sharedSeries = true;
        clipboard = new ArrayList<>(10);
    }

    /**
     * Appends the page without changing the selection; updatePages returns early if bind has not
     * yet created the series.
     */
    public void addMedia(PrintMedia media) {
        mediaSet.add(media);
        updatePages(null);
    }

    /**
     * Out-of-range indexes are ignored, so nextPage on the last page and previousPage on the first
     * do nothing.
     */
    public void setCurrentMedia(int index) {
        if (index < 0 || index >= mediaSet.size()) {
            return;
        }

        currentMediaIndex = index;
        PrintMedia media = mediaSet.get(index);

        // setImagesLayout writes these same rows and columns back into the now-current page, so
        // this only resizes the view grid.
        setImagesLayout(media.getRows(), media.getColumns());
        scrollToCorrectPage();

        // If no option matches, the combo keeps its previous choice. Selecting an index fires
        // itemStateChanged, which stores the same value back into the page and queues a refresh;
        // the dpi and size loops below do the same.
        int maxLoop = orientationSelector.getItemCount();
        for (int i = 0; i < maxLoop; i++) {
            PtsPrintOption option = (PtsPrintOption) orientationSelector.getItemAt(i);
            if (media.getOrientation() == option.getCode()) {
                orientationSelector.setSelectedIndex(i);
                break;
            }
        }

        maxLoop = dpiSelector.getItemCount();
        for (int i = 0; i < maxLoop; i++) {
            PtsPrintOption option = (PtsPrintOption) dpiSelector.getItemAt(i);
            if (media.getResolution() == option.getCode()) {
                dpiSelector.setSelectedIndex(i);
                break;
            }
        }

        maxLoop = sizeSelector.getItemCount();
        for (int i = 0; i < maxLoop; i++) {
            PtsPrintFilmSize.Option option = (PtsPrintFilmSize.Option) sizeSelector.getItemAt(i);
            if (media.getMediaDicomSize().equals(option.getDicomName())) {
                sizeSelector.setSelectedIndex(i);
                break;
            }
        }

        // Without the flag, the combo's item event would call setCurrentMedia again from
        // itemStateChanged.
        inMediaSelectorUpdate = true;
        mediaSelector.setSelectedIndex(currentMediaIndex);
        inMediaSelectorUpdate = false;
    }

    public Rectangle getViewableBounds() {
        return grid.getBounds();
    }

    /**
     * Deferred with invokeLater, so calls made from setBounds or from listeners run after the
     * current event has been handled.
     */
    public void refresh() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                doRefresh(true);
            }
        });
    }

    /**
     * Sizes the film cell to the page's width and height, scaled by the screen's dots per inch.
     * For example, 14 by 17 at 96 dpi gives 1344×1632 pixels.
     */
    protected void doRefresh(boolean repaint) {
        if (currentMediaIndex < 0) {
            return;
        }

        int maxw = gridBorder.getWidth();
        int maxh = gridBorder.getHeight() - paramsPanelHeight;
        PrintMedia media = mediaSet.get(currentMediaIndex);

        // A width of zero means the frame has not been laid out yet, so there is no area to fit
        // into.
        if (gridBorderLayout == null || panel == null || maxw == 0) {
            return;
        }

        int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
        int mediaw = (int) (media.getMediaWidth() * dpi + 0.5);
        int mediah = (int) (media.getMediaHeight() * dpi + 0.5);

        double zoomFactor = media.getZoomFactor();
        // FIT_PAGE fits the whole film into the available area while keeping its
        // aspect ratio.
        if (zoomFactor == PrintMedia.FIT_PAGE) {
            double mediaArd = (double) mediaw / mediah;
            double maxArd = (double) maxw / maxh;

            if (mediaArd < maxArd) {
                maxw = (int) (maxh * mediaArd + 0.5);
            }
            else if (mediaArd > maxArd) {
                maxh = (int) (maxw / mediaArd + 0.5);
            }

            gridBorderLayout.setColumn(1, maxw);
            gridBorderLayout.setRow(2, maxh);
        }
        else if (zoomFactor == PrintMedia.FIT_WIDTH) {
            // The width is filled exactly. The height follows the film ratio and may exceed the
            // area: with 1000 pixels available, 1344×1632 scales by about 0.744, giving a row of
            // about 1214. Any other zoom factor leaves the cell sizes as they are.
            double scale = (double) maxw / mediaw;
            gridBorderLayout.setColumn(1, mediaw * scale);
            gridBorderLayout.setRow(2, mediah * scale);
        }

        if (repaint) {
            gridBorderLayout.layoutContainer(gridBorder);
            gridBorder.validate();
            gridBorder.repaint();
        }
    }

    /**
     * Builds an empty print series tied to the viewer's current examination, with number 1000,
     * description "Print" and a newly generated series instance UID.
     */
    protected ImageSeries createImageSeries(JImageViewPanel panel) throws NoahException {
        PtsImagingExamination exam = panel.getViewer().getCurrentExamContext();
        EntityCollection series = exam.getImageSeries(ctx);
        PtsMedicalImageSeries ret = new PtsMedicalImageSeries(ctx, series);

        ret.setNumber(1000);
        ret.setDescription("Print");
        ret.setSeriesInstanceUID(DicomServerService.generateInstanceUID(ctx));

        ret.setExamination(ctx, exam);
        ImageSeries model = new ImageSeries(ctx, ret);
        // Marks the images of the print series as independent in the model attributes.
        model.getAttributes().setIndependentImages(true);

        return model;
    }

    /**
     * Image positions run from 1 to the count. The page list is resized once, after every image of
     * the series has been appended.
     */
    public void appendSeries(ImageSeries series) throws NoahException {
        int imgCount = series.getImageCount();
        for (int i = 1; i <= imgCount; i++) {
            appendImageImpl(series.getImageAt(i, false, 0));
        }

        adjustMediaSet();
        updatePages(null);
    }

    public void appendImage(ImageModel img) throws NoahException {
        appendImageImpl(img);
        adjustMediaSet();
        updatePages(null);
    }

    /**
     * Does nothing before bind. Each image is added as a clone that gets a new instance UID and
     * the number after the current last one, so it lands at the end.
     */
    protected void appendImageImpl(ImageModel img) throws NoahException {
        if (baseSeries == null) {
            return;
        }

        String uid = DicomServerService.generateInstanceUID(ctx);
        baseSeries.addImage(img.clone(uid, baseSeries.getImageCount() + 1, false, false));
    }

    /**
     * Must run before most other methods. ctx is set first because createImageSeries and
     * createParamsBarPanel both need it.
     */
    public void bind(JImageViewPanel panel) throws NoahException {
        this.panel = panel;
        ctx = panel.getViewer().getClientContext();
        baseSeries = createImageSeries(panel);
        firstImageIndex = 1;

        // Starting height of the bar; adjustLayout replaces it with the wrapped height.
        paramsPanelHeight = 30;
        // Column 1 and row 2 hold the film grid and are resized in doRefresh. The FILL entries are
        // cells that centre it, and row 0 holds the parameter bar.
        gridBorderLayout = new TableLayout(new double[][] {
           {TableLayout.FILL, 100, TableLayout.FILL},
           {paramsPanelHeight, TableLayout.FILL, 100, TableLayout.FILL}
        });

        // Overriding setBounds makes every resize of the frame queue a refit of the film size.
        gridBorder = new JPanel(gridBorderLayout) {
            private static final long serialVersionUID = 237182582478627798L;

            public void setBounds(int x, int y, int w, int h) {
                super.setBounds(x, y, w, h);
                refresh();
            }
        };

        gridBorder.setOpaque(true);
        gridBorder.setBackground(Color.black);
        panel.getViewer().getTheme().applyFlatStyle(gridBorder);
        grid.setBorder(new RoundedBorder(Color.black, Color.darkGray, Color.gray, 20, 4));
        grid.setOpaque(true);
        grid.setBackground(Color.black);
        paramsPanel = createParamsBarPanel(panel);

        // The bar spans columns 0 to 2 of row 0; the grid sits in column 1, row 2, the cell that
        // doRefresh resizes.
        gridBorder.add(paramsPanel, "0, 0, 2, 0");
        gridBorder.add(grid, "1, 2");

        panel.add(gridBorder, BorderLayout.CENTER);

        PtsPrintFormat format = config.getFormat(ctx);
        // Applies the configured rows and columns. Through setImagesLayout, this can also create
        // the pages needed for the images already in the series.
        setImagesLayout(format.getRows(), format.getCols());

        // Removed again in dispose.
        panel.getViewer().addCurrentImageChangeListener(this);
    }

    /**
     * The flow layout wraps the bar's controls, so its height depends on the width w. Row 0 is
     * resized first and laid out at once, while the film refit and the view rebinding are queued
     * on the event thread.
     */
    public synchronized void adjustLayout(int x, int y, int w, int h) {
        paramsPanelHeight = ((AdjustingFlowLayout) paramsPanel.getLayout()).getPreferredHeight(paramsPanel, w);
        gridBorderLayout.setRow(0, paramsPanelHeight);
        gridBorderLayout.layoutContainer(gridBorder);
        gridBorder.repaint();
        refresh();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updatePages(null);
            }
        });
    }

    /**
     * Builds the control bar. This layout listens to every combo except by the button names; each
     * button name passed to createButton matches a branch of actionPerformed.
     */
    protected JPanel createParamsBarPanel(JImageViewPanel panel) {
        UITheme theme = panel.getViewer().getTheme();
        StringDictionary dict = StringDictionary.getInstance();
        JPanel paramsBar = new JPanel();
        theme.getStyle(1, "infoview.panel").apply(paramsBar);
        paramsBar.setLayout(new AdjustingFlowLayout(FlowLayout.LEADING, 0, 3));
        paramsBar.setBorder(new EmptyBorder(1, 5, 3, 5));

        JLabel label = new JLabel(dict.getString("Imaging.View.Print.PrinterName"));
        theme.getStyle(1, "entityview.label.normal").apply(label);
        paramsBar.add(label);

        // Uses the field ctx, so bind must have set it before this runs.
        printerSelector = new JComboBox(PtsPrintConfiguration.getValues(ctx));
        theme.getStyle(1, "entityview.dropdown").apply(printerSelector);
        theme.setComboBoxWidth(printerSelector, 12);
        paramsBar.add(printerSelector);
        printerSelector.addItemListener(this);

        // There is no break, so the last option whose name starts with the configured name wins.
        // The listener is already attached, so the selection reassigns config through
        // itemStateChanged.
        int maxLoop = printerSelector.getItemCount();
        for (int i = 0; i < maxLoop; i++) {
            PtsPrintOption option = (PtsPrintOption) printerSelector.getItemAt(i);
            if (option.getName().startsWith(config.getName())) {
                printerSelector.setSelectedIndex(i);
            }
        }

        paramsBar.add(Box.createHorizontalStrut(5));
        JButton b = theme.createButton(1, false, UITools.createIcon(theme.getIconFile("Imaging.View.Print.MainConfiguration")),
                                    "config", null, null, 24, 24, this);
        paramsBar.add(b);

        paramsBar.add(Box.createHorizontalStrut(15));
        label = new JLabel(dict.getString("Imaging.View.Print.FilmPage"));
        theme.getStyle(1, "entityview.label.normal").apply(label);
        paramsBar.add(label);

        // Starts empty; updatePages fills it with one entry per page.
        mediaSelector = new JComboBox();
        theme.getStyle(1, "entityview.dropdown").apply(mediaSelector);
        theme.setComboBoxWidth(mediaSelector, 5);
        paramsBar.add(mediaSelector);
        mediaSelector.addItemListener(this);

        b = theme.createButton(1, false, UITools.createIcon(theme.getIconFile("Imaging.Process.OpenValues.removeLUTEntry")),
                                    "remove", null, null, 24, 24, this);
        paramsBar.add(b);

        paramsBar.add(Box.createHorizontalStrut(15));
        label = new JLabel(dict.getString("Collection.pts.print.PrintConfigurations.filmSize"));
        theme.getStyle(1, "entityview.label.normal").apply(label);
        paramsBar.add(label);

        sizeSelector = new JComboBox(PtsPrintFilmSize.getValues(panel.getViewer().getClientContext()));
        theme.getStyle(1, "entityview.dropdown").apply(sizeSelector);
        theme.setComboBoxWidth(sizeSelector, 9);
        paramsBar.add(sizeSelector);
        sizeSelector.addItemListener(this);

        paramsBar.add(Box.createHorizontalStrut(15));
        label = new JLabel(dict.getString("Collection.pts.print.PrintConfigurations.filmOrientation"));
        theme.getStyle(1, "entityview.label.normal").apply(label);
        paramsBar.add(label);

        orientationSelector = new JComboBox(PtsPrintFilmOrientation.getValues(panel.getViewer().getClientContext()));
        theme.getStyle(1, "entityview.dropdown").apply(orientationSelector);
        theme.setComboBoxWidth(orientationSelector, 8);
        paramsBar.add(orientationSelector);
        orientationSelector.addItemListener(this);

        paramsBar.add(Box.createHorizontalStrut(15));
        label = new JLabel(dict.getString("Collection.pts.print.PrintConfigurations.resolution"));
        theme.getStyle(1, "entityview.label.normal").apply(label);
        paramsBar.add(label);

        dpiSelector = new JComboBox(PtsPrintResolution.getValues(panel.getViewer().getClientContext()));
        theme.getStyle(1, "entityview.dropdown").apply(dpiSelector);
        theme.setComboBoxWidth(dpiSelector, 7);
        paramsBar.add(dpiSelector);
        dpiSelector.addItemListener(this);

        paramsBar.add(Box.createHorizontalStrut(15));

        b = theme.createButton(1, false, UITools.adjustIconSize(UITools.createIcon(theme.getIconFile("Imaging.View.Print.CutImage")), 16, 16),
                               "cutImage", null, dict.getString("Imaging.View.Print.CutImage"), 24, 24, this);
        paramsBar.add(b);

        paramsBar.add(Box.createHorizontalStrut(5));

        b = theme.createButton(1, false, UITools.adjustIconSize(UITools.createIcon(theme.getIconFile("Imaging.View.Print.PasteImage")), 16, 16),
                                    "pasteImage", null, dict.getString("Imaging.View.Print.PasteImage"), 24, 24, this);
        paramsBar.add(b);

        paramsBar.add(Box.createHorizontalStrut(5));

        b = theme.createButton(1, false, UITools.createIcon(theme.getIconFile("Imaging.View.Print.InsertImage")),
                                    "insImage", null, dict.getString("Imaging.View.Print.InsertImage"), 24, 24, this);
        paramsBar.add(b);

        paramsBar.add(Box.createHorizontalStrut(5));
        b = theme.createButton(1, false, UITools.createIcon(theme.getIconFile("Imaging.View.Print.DeleteImage")),
                                    "delImage", null, dict.getString("Imaging.View.Print.DeleteImage"), 24, 24, this);
        paramsBar.add(b);

        paramsBar.add(Box.createHorizontalStrut(5));
        b = theme.createButton(1, false, UITools.adjustIconSize(UITools.createIcon(theme.getIconFile("Imaging.View.Print.PrevPage")), 16, 16),
                                    "prevPage", null, dict.getString("Imaging.View.Print.PrevPage"), 24, 24, this);
        paramsBar.add(b);
        paramsBar.add(Box.createHorizontalStrut(5));

        b = theme.createButton(1, false, UITools.adjustIconSize(UITools.createIcon(theme.getIconFile("Imaging.View.Print.NextPage")), 16, 16),
                                    "nextPage", null, dict.getString("Imaging.View.Print.NextPage"), 24, 24, this);
        paramsBar.add(b);

        return paramsBar;
    }

    /**
     * The event's state is not checked, so one combo change runs this for both the deselect and
     * the select event; each run reads the combo's current selection and so writes the same value.
     * Every path ends with a queued refit.
     */
    public void itemStateChanged(ItemEvent e) {
        JComboBox src = (JComboBox) e.getSource();
        PrintMedia media = getCurrentMedia();

        if (src == printerSelector) {
            PtsPrintOption option = (PtsPrintOption) src.getSelectedItem();
            long code = option.getCode();
            config = PtsPrintConfiguration.getEntity(ctx, code);
        }
        else if (src == orientationSelector) {
            PtsPrintOption option = (PtsPrintOption) src.getSelectedItem();
            media.setOrientation((int) option.getCode());
        }
        else if (src == dpiSelector) {
            PtsPrintOption option = (PtsPrintOption) src.getSelectedItem();
            media.setResolution((int) option.getCode());
        }
        else if (src == sizeSelector) {
            PtsPrintFilmSize.Option option = (PtsPrintFilmSize.Option) src.getSelectedItem();
            media.setMediaSize(option.getDicomName(), option.getWidth(), option.getHeight());
        }
        else if (src == mediaSelector && !inMediaSelectorUpdate) {
            setCurrentMedia(src.getSelectedIndex());
        }

        refresh();
    }

    public int getCurrentMediaIndex() {
        return currentMediaIndex;
    }

    /**
     * Clamps the stored index to the last page as a side effect. For example, with 2 pages, an
     * index of 4 becomes 1; with no pages it becomes -1 and null is returned.
     */
    public PrintMedia getCurrentMedia() {
        currentMediaIndex = Math.min(currentMediaIndex, mediaSet.size() - 1);
        if (currentMediaIndex >= 0) {
            return mediaSet.get(currentMediaIndex);
        }
        else {
            return null;
        }
    }

    /**
     * Compares the total rows×columns slots of all pages with the image count, and grows or
     * shrinks the page list to match.
     */
    protected void adjustMediaSet() {
        int imgCount = baseSeries.getImageCount();
        int mediaCount = mediaSet.size();
        int slotCount = 0;

        for (int i = 0; i < mediaCount; i++) {
            PrintMedia media = mediaSet.get(i);

            slotCount += (media.rows * media.columns);
        }

        if (slotCount > imgCount) {
            // A single page is never removed. Trailing pages are dropped only while the pages left
            // would still have more slots than images. For example, with three pages of capacity
            // 4: 7 images leave two pages, while 8 images keep all three, since 12-4 is not above
            // 8.
            if (mediaSet.size() != 1) {
                PrintMedia media = mediaSet.get(mediaSet.size() - 1);

                while ((slotCount - media.getImageCapacity()) > imgCount) {
                    mediaSet.remove(mediaSet.size() - 1);
                    slotCount -= media.getImageCapacity();
                    media = mediaSet.get(mediaSet.size() - 1);
                }
            }
        }
        else if (slotCount < imgCount) {
            while (slotCount < imgCount) {
                PrintMedia media;
                try {
                    // New pages use FILM for a DICOM printer and PAPER otherwise. A failure is
                    // logged and stops the loop, which can leave fewer slots than images.
                    media = new PrintMedia(ctx, (config.isDicomPrinter() ? PrintMedia.FILM : PrintMedia.PAPER), config);
                    mediaSet.add(media);
                    slotCount += (media.rows * media.columns);
                }
                catch (NoahException ex) {
                    ctx.logException(ex);
                    break;
                }
            }
        }
        updatePages(null);
    }

    protected void updateBaseSeries(JImageView v) {
    }

    /**
     * For view i (1-based view i+1), shows image firstImageIndex+i of the print series. Positions
     * past the image count get -1, which leaves that slot empty.
     */
    protected void updatePages(JImageView v) {
        if (baseSeries == null) {
            return;
        }

        int count = getImageViewCount();
        for (int i = 0; i < count; i++) {
            JImageView vx = getImageViewAt(i+1);
            int index = firstImageIndex + i;

            vx.setPermanentView(false);
            vx.setSeries(baseSeries, true);
            vx.setPermanentView(true);

            if (index > baseSeries.getImageCount()) {
                index = -1;
            }

            vx.setFixedCurrentImageIndex(index, false);
        }

        panel.repaint();
        // Rebuilt entries read like "2/3: description". The flag keeps the removal and reselection
        // events from switching pages in itemStateChanged.
        inMediaSelectorUpdate = true;
        mediaSelector.removeAllItems();
        count = mediaSet.size();
        for (int i = 0; i < count; i++) {
            PrintMedia media = mediaSet.get(i);
            mediaSelector.addItem((i + 1) + "/" + count + ": " + media.getDescription());
        }
        mediaSelector.setSelectedIndex(currentMediaIndex);
        inMediaSelectorUpdate = false;
    }

    /**
     * Empty body, so calls to this hook have no effect in this layout; updateBaseSeries above is
     * empty in the same way.
     */
    protected void updateSeries(JImageView v) {
    }

    public void nextPage() {
        setCurrentMedia(currentMediaIndex + 1);
    }

    public void previousPage() {
        setCurrentMedia(currentMediaIndex - 1);
    }

    /**
     * Empty bodies: in this layout, movement is by whole pages through nextPage and previousPage.
     */
    public void nextRow() {
    }

    public void previousRow() {
    }

    /**
     * Insert and Delete key presses are handled here; every other key event goes to the inherited
     * handler.
     */
    public boolean onKeyEvent(KeyEvent e) {
        boolean ret = false;
        int id = e.getID();
        int keyCode = e.getKeyCode();

        if (id == KeyEvent.KEY_PRESSED && keyCode == KeyEvent.VK_INSERT) {
            insertImage();
            ret = true;
        }
        else if (id == KeyEvent.KEY_PRESSED && keyCode == KeyEvent.VK_DELETE) {
            deleteImage();
            ret = true;
        }

        if (!ret) {
            ret = super.onKeyEvent(e);
        }

        return ret;
    }

    /**
     * Returns -1 for a view from another panel. If the view's image is not found at position 1 or
     * above, as with an empty slot, its position is derived from its place in the grid. For
     * example, with current page 1 after a 3×2 page, view i=1 maps to 1+6+1, which is 8.
     */
    protected int seriesIndexOfView(JImageView v) {
        int ret = -1;

        if (v.getViewPanel() == panel) {
            ret = baseSeries.indexOf(v.getCurrentImage());
            if (ret < 1) {
                int count = imageViews.length;
                for (int i = 0; i < count; i++) {
                    if (imageViews[i] == v) {
                        int index = 1;
                        for (int j = 0; j < currentMediaIndex; j++) {
                            index += (mediaSet.get(j).rows * mediaSet.get(j).columns);
                        }
                        ret = index + i;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Positions come from the views' grid places, not their images; positions of 0 or below are
     * skipped. The page list is left as it is.
     */
    private void deleteImage() {
        ArrayList<Integer> indices = new ArrayList<Integer>();
        for (JImageView v : panel.getViewer().getContentSelection().getViewSelection()) {
            int index = seriesIndexOf(v);
            if (index > 0) {
                indices.add(index);
            }
        }

        // Removal runs from the highest index down, so earlier removals do not shift later ones.
        Collections.sort(indices, Collections.reverseOrder());
        for (int index : indices) {
            baseSeries.removeImageAt(index);
        }

        updatePages(null);
    }

    /**
     * Uses only the first selected view of this panel. The null entry inserted at its image's
     * position shifts that image and all later ones back by one slot.
     */
    private void insertImage() {
        for (JImageView v : panel.getViewer().getContentSelection().getViewSelection()) {
            if (v.getViewPanel() == panel) {
                int index = baseSeries.indexOf(v.getCurrentImage());
                baseSeries.insertImageAt(index, null);
                break;
            }
        }

        updatePages(null);
    }

    /**
     * Each image's position is looked up again right before its removal, so earlier removals
     * cannot leave a stale position. Any earlier clipboard contents are dropped first.
     */
    private void cutImage() {
        clipboard.clear();
        for (JImageView v : panel.getViewer().getContentSelection().getViewSelection()) {
            clipboard.add(v.getCurrentImage());
            int index = baseSeries.indexOf(v.getCurrentImage());
            baseSeries.removeImageAt(index);
        }

        updatePages(null);
    }

    /**
     * Position by grid place only: 1, plus the slots of the pages before the current one, plus
     * indexOfImageView minus 1. For example, after a 2×2 page, the third view of page 1 maps to
     * 1+4+2, which is 7.
     */
    protected int seriesIndexOf(JImageView v) {
        int idx = indexOfImageView(v) - 1;
        int offset = 1;
        for (int j = 0; j < currentMediaIndex; j++) {
            offset += (mediaSet.get(j).rows * mediaSet.get(j).columns);
        }

        return offset + idx;
    }

    /**
     * The target is the current view. When its image is not in the series, as with an empty slot,
     * the grid position is used instead.
     */
    private void pasteImage() {
        JImageView v = panel.getViewer().getContentSelection().getCurrentView();
        if (v == null) {
            return;
        }

        int index = baseSeries.indexOf(v.getCurrentImage());
        if (index == -1) {
            index = seriesIndexOf(v);
        }

        // Consecutive positions keep the cut order, and the block lands before the image that was
        // at the target. Clearing the clipboard afterwards makes a second paste insert nothing.
        for (ImageModel img : clipboard) {
            baseSeries.insertImageAt(index, img);
            index++;
        }

        clipboard.clear();
        updatePages(null);
    }

    /**
     * Stores the layout in the current page before the grid changes, and turns off scrolling on
     * every view. When the inherited call reports a change, the views are rebound, the start of
     * the page is shown and the page list is refitted to the new capacity.
     */
    public boolean setImagesLayout(int rows, int cols) {
        PrintMedia media = getCurrentMedia();
        if (media != null) {
            media.setLayout(rows, cols);
        }
        boolean ret = super.setImagesLayout(rows, cols);

        for (JImageView iv : imageViews) {
            iv.setScrollable(false);
        }

        if (ret) {
            updatePages(null);
            scrollToCorrectPage();
            adjustMediaSet();
        }

        return ret;
    }

    /**
     * Scrolls to the first slot of the current page. For example, with pages of 3×3 and 2×2 before
     * current page 2, the target is 1+9+4, which is 14.
     */
    public void scrollToCorrectPage() {
        int targetPage = 1;

        for (int j = 0; j < currentMediaIndex; j++) {
            targetPage += (mediaSet.get(j).rows * mediaSet.get(j).columns);
        }

        scrollPageTo(targetPage);
    }

    /**
     * Returns the live list, so changes made by a caller alter the pages of this layout.
     */
    public ArrayList<PrintMedia> getMediaSet() {
        return mediaSet;
    }

    public PtsPrintConfiguration getConfiguration() {
        return config;
    }

    public ImageSeries getImages() {
        return baseSeries;
    }

    /**
     * The source must be a JButton. Names with no matching branch are ignored.
     */
    public void actionPerformed(ActionEvent ev) {
        String name = ((JButton) ev.getSource()).getName();
        if (name.equals("config")) {
            openConfiguration();
        }
        else if (name.equals("remove")) {
            removeMedia(currentMediaIndex);
        }
        else if (name.equals("prevPage")) {
            previousPage();
        }
        else if (name.equals("nextPage")) {
            nextPage();
        }
        else if (name.equals("insImage")) {
            insertImage();
        }
        else if (name.equals("delImage")) {
            deleteImage();
        }
        else if (name.equals("cutImage")) {
            cutImage();
        }
        else if (name.equals("pasteImage")) {
            pasteImage();
        }
    }

    /**
     * Does nothing if the index is out of range or only one page exists. Otherwise it removes the
     * image range of the current page and then that page. For example, with three 2×2 pages and
     * current page 1, images 5 to 8 go.
     */
    public void removeMedia(int index) {
        if (index < 0 || index > (mediaSet.size() - 1)) {
            return;
        }

        if (mediaSet.size() > 1) {
            // This local variable shadows the inherited firstImageIndex field, which is left
            // unchanged.
            int firstImageIndex = 1;
            for (int j = 0; j < currentMediaIndex; j++) {
                PrintMedia media = mediaSet.get(j);
                firstImageIndex += (media.rows * media.columns);
            }

            PrintMedia media = mediaSet.get(currentMediaIndex);
            int lastImageIndex = firstImageIndex + (media.rows * media.columns) - 1;

            baseSeries.removeImageRange(firstImageIndex, lastImageIndex);
            mediaSet.remove(currentMediaIndex);

            // The current index is clamped to the new last page, which also resyncs the combos and
            // the grid.
            setCurrentMedia(Math.min(currentMediaIndex, mediaSet.size() - 1));
            updatePages(null);
            refresh();
        }
    }

    /**
     * Removes the save action from the shared edit mode spec, then opens the configuration editor.
     * Every page then takes the configuration's orientation, resolution, film size and layout. Any
     * exception is logged.
     */
    public void openConfiguration() {
        JImagingViewer imgViewer = getPanel().getViewer();
        NoahContext ctx = imgViewer.getClientContext();

        try {
            PtsPrintFormat format = config.getFormat(ctx);

            CollectionViewSpec colSpec = (CollectionViewSpec) ClientSpecRepository.getInstance().getViewSpec("pts.print.PrintConfigurations");
            EntityViewSpec entSpec = colSpec.getEntitySpec(PtsPrintConfiguration.class);

            EntityViewModeSpec modeSpec = (EntityViewModeSpec) entSpec.getModeSpec("entityview.EditEntity");
            modeSpec.getMainActionBar().removeAction("SaveEntity");
            String title = StringDictionary.getInstance().getString("Entity.pts.print.PrintConfiguration");
            imgViewer.getClientFrame().getInfoViewDialog(title).open(null, new InfoViewsContents(entSpec, "entityview.EditEntity", config));

            for (int i = 0; i < mediaSet.size(); i++) {
                PrintMedia media = mediaSet.get(i);
                media.setOrientation(config.getFilmOrientation(ctx).getCode());
                media.setResolution(config.getResolution(ctx).getDpi(ctx));
                media.setMediaSize(config.getFilmSize(ctx).getDicomName(), config.getFilmSize(ctx).getWidth(), config.getFilmSize(ctx).getHeight());
                media.setLayout(config.getFormat(ctx).getRows(), config.getFormat(ctx).getCols());
            }

            // A reference comparison: the current page is kept only if the configuration still
            // returns the same format object; otherwise the first page is shown.
            if (format == config.getFormat(ctx)) {
                setCurrentMedia(currentMediaIndex);
            }
            else {
                setCurrentMedia(0);
            }

            updatePages(null);
            refresh();
            scrollToCorrectPage();
        }
        catch (Exception ex) {
            ctx.logException(ex);
        }
    }

    /**
     * Undoes the listener registration made in bind and disposes images that were cut but never
     * pasted. Nulling the clipboard makes a second call skip this step.
     */
    public void dispose() {
        panel.getViewer().removeCurrentImageChangeListener(this);
        if (clipboard != null) {
            for (ImageModel model : clipboard) {
                model.dispose();
            }
            clipboard.clear();
            clipboard = null;
        }
        super.dispose();
    }
}
