/*
 * Pages through one image series across every view of a grid: the view in slot i (1-based) shows
 * image firstImageIndex + i - 1. A vertical scroll bar with first and last buttons, the arrow and
 * page keys, and the scroll bar value all change firstImageIndex through scrollPageTo, which calls
 * updatePages to give each view its image and resync the scroll bar. It listens to the viewer's
 * current-image events and to the current base series, moving the series listener when a view
 * switches series. ignoreScrollerState stops scroll bar changes made by this code from feeding
 * back into scrolling.
 */
package com.elvovia.medical.imaging.view.actions.view;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.ImageSeriesListener;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.ImageViewGridLayout;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JPatientView;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.theme.flat.button.ArrowIcon;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

public class ImageViewTiledGridLayout extends
        ImageViewGridLayout implements
        ActionListener,
        CurrentImageChangedListener,
        ImageSeriesListener,
        AdjustmentListener {

    /**
     * Series shown in all views; while held, this layout is registered as its listener.
     */
    protected ImageSeries baseSeries;

    /**
     * 1-based index of the image in the first view; reset to 1 on bind and on every layout change.
     */
    protected int firstImageIndex;

    /**
     * Guards currentImageChanged against re-entry while views are being updated.
     */
    protected boolean updatingViews;

    protected JButton firstButton;

    protected JScrollBar scroller;

    protected JButton lastButton;

    /**
     * Set while this code moves the scroll bar, so adjustmentValueChanged does not call
     * scrollPageTo in response.
     */
    volatile boolean ignoreScrollerState;

    public ImageViewTiledGridLayout() {
        sharedSeries = true;
    }

    @Override
    public void bind(JImageViewPanel panel) throws NoahException {
        super.bind(panel);
        createScroller(panel);
        // The scroller exists before the listener is added, so events arriving after binding can
        // use it.
        firstImageIndex = 1;
        panel.getViewer().addCurrentImageChangeListener(this);
    }

    protected void createScroller(JImageViewPanel panel) {
        UITheme theme = panel.getViewer().getTheme();

        JPanel container = new JPanel(new BorderLayout());
        // The "first" and "last" strings match the names actionPerformed dispatches on, and this
        // layout is passed as the listener.
        firstButton = theme.createButton(
                1,
                true,
                new ArrowIcon(ArrowIcon.UP, 16, 16, Color.black, true),
                "first",
                null, null, 16, 16,
                this
        );
        container.add(firstButton, BorderLayout.NORTH);

        scroller = new JScrollBar(SwingConstants.VERTICAL);
        theme.applyScrollBarStyle(scroller, SwingConstants.VERTICAL, 16, true);
        container.add(scroller, BorderLayout.CENTER);

        lastButton = theme.createButton(
                1,
                true,
                new ArrowIcon(ArrowIcon.DOWN, 16, 16, Color.black, true),
                "last",
                null, null, 16, 16,
                this
        );
        container.add(lastButton, BorderLayout.SOUTH);

        panel.add(container, BorderLayout.EAST);

        scroller.addAdjustmentListener(this);

        // All three controls stay disabled until resetScroller finds a series with images.
        firstButton.setEnabled(false);
        scroller.setEnabled(false);
        lastButton.setEnabled(false);
    }

    protected void updateBaseSeries(JImageView view) {
        if (view == null)
            return;

        // Reference comparison: the listener moves from the old series to the new one, so only one
        // series notifies this layout at a time.
        if (baseSeries != view.getSeries()) {
            if (baseSeries != null)
                baseSeries.removeSeriesListener(this);
            NoahContext ctx = panel.getViewer().getClientContext();
            try {
                baseSeries = view.getSeries();
                if (baseSeries != null)
                    baseSeries.addSeriesListener(this);
            } catch (Exception e) {
                ctx.logException(e);
            }
        }
    }

    @Override
    public void openViewAt(JPatientView patientView, JImageView referenceView, ImageSeries series, boolean cloneSeries) {
        // Always open the series in the first image slot of the panel.
        super.openViewAt(
                patientView,
                imageViews[0],
                series,
                cloneSeries);
    }

    /**
     * A null eventView means every view is reassigned.
     */
    protected synchronized void updatePages(JImageView eventView) {
        if (baseSeries == null)
            return;
        updateImageViews(eventView);
        // Update the scroller so it is in synch with the view
        ignoreScrollerState = true;
        scroller.setValue(firstImageIndex);
        ignoreScrollerState = false;
    }

    protected void updateImageViews(JImageView eventView) {
        NoahContext ctx = panel.getViewer().getClientContext();
        try {
            int imageViewCount = getImageViewCount();
            for (int i = 0; i < imageViewCount; i++) {
                JImageView imageView = getImageViewAt(i + 1);
                // First update the base series and then se the image index
                if (imageView != eventView) {
                    imageView.setSeries(baseSeries, false);
                    int index = firstImageIndex + i;
                    // check if need to fill empty images at end of series
                    if (index > baseSeries.getImageCount())
                        index = -1;
                    imageView.setFixedCurrentImageIndex(index, true);
                }
            }
        } catch (Exception e) {
            ctx.logException(e);
        }
        // Repaint runs even when an update failed and was logged.
        panel.repaint();
    }


    protected synchronized void updateSeries(JImageView eventView) {
        // Events from views without a series are ignored.
        if (eventView.getSeries() == null)
            return;
        // update the base series if needed
        updateBaseSeries(eventView);
        // update the image views
        updateImageViews(eventView);
        // update the scroller
        resetScroller();

    }

    protected void resetScroller() {
        // Returns early before bind has created the scroller, or when there are no views.
        if (getImageViewCount() == 0 || scroller == null) return;
        ImageSeries series = getImageViewAt(1).getSeries();
        if (series == null) {
            if (scroller != null)
                scroller.setEnabled(false);
            return;
        }
        int count = series.getImageCount();
        if (count > 0) {
            firstButton.setEnabled(true);
            scroller.setEnabled(true);
            lastButton.setEnabled(true);
            // With 10 images and 4 views the range is 1 to 11 with a visible amount of 4, so the
            // value tops out at 7. One unit step moves a row and one block step moves a page.
            scroller.setValues(1, getImageViewCount(), 1, count + 1);
            scroller.setUnitIncrement(getViewColumns());
            scroller.setBlockIncrement(getImageViewCount());
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Dispatches on the source button's name; names not listed do nothing.
        String name = ((JButton) event.getSource()).getName();
        if (name.equals("pageUp"))
            previousPage();
        else if (name.equals("pageDown"))
            nextPage();
        else if (name.equals("first"))
            firstPage();
        else if (name.equals("last"))
            lastPage();
    }

    protected void scrollPageTo(int pos) {
        ImageSeries series = getImageViewAt(1).getSeries();
        if (series == null)
            return;
        int count = series.getImageCount();
        // Positions outside 1..image count are ignored, and the current position causes no update.
        if (pos >= 1 && pos <= count) {
            if (pos != firstImageIndex) {
                firstImageIndex = pos;
                updatePages(null);
            }
        }
    }

    public void firstPage() {
        scrollPageTo(1);
    }

    public void lastPage() {
        ImageSeries series = getImageViewAt(1).getSeries();
        if (series == null)
            return;
        int count = series.getImageCount();
        int imageViewCount = getImageViewCount();
        // Finds the start of the last page: with 10 images and 4 views, highestPage is 8, extra 2,
        // target 9, so views show 9, 10 and two empty slots. With 8 images the target is 5.
        int highestPage = ((count - 1) / imageViewCount) * imageViewCount;
        int extra = count - highestPage;
        scrollPageTo(count - extra + 1);
    }

    public void nextPage() {
        int imageViewCount = getImageViewCount();
        // Snaps to the current page start and moves one page on: from 6 with 4 views, (5/4)*4+1+4
        // = 9. Targets past the last image are rejected by scrollPageTo.
        scrollPageTo(((firstImageIndex - 1) / imageViewCount) * imageViewCount + 1 + imageViewCount);
    }

    public void previousPage() {
        int imageViewCount = getImageViewCount();
        // On a page start (5 with 4 views) this moves to the previous page (1); mid-page (6) it
        // snaps back to that page's start (5).
        int currentPage = ((firstImageIndex - 1) / imageViewCount) * imageViewCount + 1;
        if (currentPage == firstImageIndex)
            scrollPageTo(currentPage - imageViewCount);
        else
            scrollPageTo(currentPage);
    }

    public void nextRow() {
        // One row is getViewColumns images; scrollPageTo rejects targets outside the series.
        scrollPageTo(firstImageIndex + getViewColumns());
    }

    public void previousRow() {
        scrollPageTo(firstImageIndex - getViewColumns());
    }

    @Override
    public void currentImageChanged(Object source, JImageView imageView, int changeType) {
        // Don't update multiple times concurrently
        if (updatingViews)
            return;
        // If the source is not in this layout, then ignore it
        if (indexOfImageView(imageView) < 0)
            return;
        // update calls FireChangeEvent which comes here again...this will avoid it
        updatingViews = true;
        // Contrast, zoom/pan, transform and visibility changes all go to refreshViews; sorting
        // re-pages from the current index, and a series change rebinds the series. Other change
        // types do nothing.
        if (changeType == CurrentImageChangedListener.CONTRAST) {
            refreshViews(imageView, true);
        } else if (changeType == CurrentImageChangedListener.ZOOMPAN) {
            refreshViews(imageView, true);
        } else if (changeType == CurrentImageChangedListener.TRANSFORM) {
            refreshViews(imageView, true);
        } else if (changeType == CurrentImageChangedListener.VISIBILITY) {
            refreshViews(imageView, true);
        } else if (changeType == CurrentImageChangedListener.SORTING) {
            updatePages(imageView);
        } else if (changeType == CurrentImageChangedListener.SERIES) {
            updateSeries(imageView);
        }
        updatingViews = false;
    }

    @Override
    public void imageSeriesChanged(ImageSeries series, int eventType, ImageModel image) {
        ignoreScrollerState = true;
        // resetScroller sets the scroll bar back to 1; updatePages then moves it to
        // firstImageIndex, which is kept.
        resetScroller();
        ignoreScrollerState = false;
        updatePages(null);
    }

    /**
     * List-based series changes are ignored.
     */
    @Override
    public void imageSeriesChanged(ImageSeries series, int eventType, ArrayList<ImageModel> images) {
    }

    @Override
    public boolean setImagesLayout(int viewRows, int viewColumns) {
        boolean layoutChanged = super.setImagesLayout(viewRows, viewColumns);
        // Every view is marked non-scrollable on each call, whether or not the grid changed.
        for (JImageView view : imageViews) {
            view.setScrollable(false);
        }
        if (layoutChanged) {
            // A new grid shape restarts paging at the first image.
            firstImageIndex = 1;
            resetScroller();
            updatePages(null);
        }
        return layoutChanged;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Returns true only for key presses of the four paging keys; releases and other keys are
        // left to other handlers.
        boolean handled = false;
        int type = event.getID();
        int keyCode = event.getKeyCode();
        // 33:PAGE UP
        // 34:PAGE DOWN
        // 38:UP ARROW
        // 40:DOWN ARROW
        if (type == KeyEvent.KEY_PRESSED && keyCode == KeyEvent.VK_PAGE_UP) {
            previousPage();
            handled = true;
        } else if (type == KeyEvent.KEY_PRESSED && keyCode == KeyEvent.VK_PAGE_DOWN) {
            nextPage();
            handled = true;
        } else if (type == KeyEvent.KEY_PRESSED && keyCode == KeyEvent.VK_UP) {
            previousRow();
            handled = true;
        } else if (type == KeyEvent.KEY_PRESSED && keyCode == KeyEvent.VK_DOWN) {
            nextRow();
            handled = true;
        }
        return handled;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // The scroll bar value is the 1-based index of the first shown image.
        if (!ignoreScrollerState)
            scrollPageTo(e.getValue());
    }

    @Override
    public void dispose() {
        // Both listeners added during binding and series switching are removed before the
        // superclass cleanup.
        panel.getViewer().removeCurrentImageChangeListener(this);
        if (baseSeries != null)
            baseSeries.removeSeriesListener(this);
        super.dispose();
    }

}
