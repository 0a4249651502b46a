/*
 * Renders one image loader job as a table cell. The panel is built once, and for every cell JTable
 * calls getTableCellRendererComponent, which writes the job's state, summary, elapsed time,
 * throughput and series/image counters into the same reused labels before returning itself for
 * painting. A historical instance shows its counters as label text only, while an active instance
 * adds two 0-100 progress bars. The historical flag is set before createComponents runs because
 * the layout depends on it.
 */
package com.elvovia.medical.imaging.view.load;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * A panel capable of rendering image loader jobs in a JTable.
 */
public class JImageLoaderJob
extends JPanel implements TableCellRenderer, Serializable
{
    private static final long serialVersionUID = 4459476815681138745L;

    /**
     * When true the two progress bars are never created and stay null, so every later access to
     * them sits under a !historical check.
     */
    boolean historical;
    Border emptyBorder;
    JLabel stateLabel;
    JLabel summaryLabel;
    JLabel seriesLabel;
    JProgressBar seriesProgress;
    JLabel imagesLabel;
    JProgressBar imagesProgress;
    /**
     * The pattern always prints two decimals, so 1.5 becomes 1.50 and 0.0 becomes 0.00.
     */
    NumberFormat bandwidthFormatter;

    public JImageLoaderJob(UITheme theme, boolean historical)
    {
        this.historical = historical;
        this.emptyBorder = new EmptyBorder(1, 1, 1, 1);
        createComponents(theme);
        this.bandwidthFormatter = new DecimalFormat("##0.00");

        this.setPreferredSize(new Dimension(200, 60));
    }

    protected void createComponents(UITheme theme)
    {
        // The grid has a 32-wide state column, a 300-wide summary column and a 150-wide counter
        // column over four 30-high rows. Constraint strings are either "col, row" or "col1, row1,
        // col2, row2", so the state and summary labels span all four rows.
        double rowHeight = 30;
        this.setLayout(new TableLayout(
                new double[][]{{32, 300, 150}, {rowHeight, rowHeight, rowHeight, rowHeight}}));
        UIElementStyle labelStyle = theme.getStyle(1, "entityview.label.normal");
        stateLabel = new JLabel();
        labelStyle.apply(stateLabel);
        this.add(stateLabel, "0, 0, 0, 3");
        summaryLabel = new JLabel();
        labelStyle.apply(summaryLabel);
        this.add(summaryLabel, "1, 0, 1, 3");
        seriesLabel = new JLabel();
        labelStyle.apply(seriesLabel);
        // In historical mode no bar sits under the series label, so it takes rows 0-1 of the right
        // column. In active mode it takes row 0 and its bar takes row 1; the images label and bar
        // follow the same scheme in rows 2-3.
        this.add(seriesLabel, historical
            ? "2, 0, 2, 1"
            : "2, 0");
        if (!historical)
        {
            this.seriesProgress = new JProgressBar();
            seriesProgress.setStringPainted(true);
            seriesProgress.setMinimum(0);
            seriesProgress.setMaximum(100);
            this.add(seriesProgress, "2, 1");
        }
        imagesLabel = new JLabel();
        labelStyle.apply(imagesLabel);
        this.add(imagesLabel, historical
                ? "2, 2, 2, 3"
                : "2, 2");
        if (!historical)
        {
            this.imagesProgress = new JProgressBar();
            imagesProgress.setStringPainted(true);
            imagesProgress.setMinimum(0);
            imagesProgress.setMaximum(100);
            this.add(imagesProgress, "2, 3");
        }
    }

    public Component getTableCellRendererComponent(
            JTable table, 
            Object value, 
            boolean isSelected, 
            boolean hasFocus,
            int row, 
            int column) 
    {
        // The same panel is returned for every cell, so each field is overwritten on each call.
        // The value must be an ImageLoaderJob or the cast throws ClassCastException.
        this.setFont(table.getFont());
        this.setBorder(emptyBorder);
        this.setJob((ImageLoaderJob)value);
        return this;
    }

    /**
     * Formats as hh:mm:ss with hours taken modulo 24. For example, 90,061,000 ms is 25 h 1 min 1 s
     * and prints as 01:01:01.
     */
    public static String millisecs2Time(long milliSecond) 
    {
        int seconds = (int) ((milliSecond / 1000) % 60);
        int minutes = (int) ((milliSecond / (1000*60)) % 60);
        int hours   = (int) ((milliSecond / (1000*60*60)) % 24);

        String secondsString = (seconds < 10 ? "0" : "") + seconds;
        String minutesString = (minutes < 10 ? "0" : "") + minutes;
        String hoursString = (hours < 10 ? "0" : "") + hours;
        return new String(hoursString + ":" + minutesString + ":" + secondsString);
    }

    protected void setJob(ImageLoaderJob job)
    {
        setStateIcon(job.getState());
        StringBuilder summary = new StringBuilder("<html>");
        summary.append(job.getSummary());

        summary.append("<br><br>");

        long elapsedTime = job.getElapsedTime();
        summary.append(millisecs2Time(elapsedTime)).append("&nbsp;&nbsp;&nbsp;");
        // Data size times 1000 over elapsed ms gives a per-second amount, which is integer-divided
        // by 1024 and then divided by 1024.0. For example, 10,485,760 over 2000 ms gives
        // 5,242,880, then 5120, then 5.00. The elapsedTime > 0 guard avoids a long division by
        // zero.
        double bandwidth = ((elapsedTime > 0)
                ? ((job.getSeriesProgressReporter().getDataSize() * 1000L / elapsedTime) / 1024 / 1024.0)
                : 0.0);
        summary.append("@").append(bandwidthFormatter.format(bandwidth)).append("Mbps");
        summary.append("</html>");
        this.summaryLabel.setText(summary.toString());
        if (!historical)
        {
            seriesLabel.setText("Series: ");
            // Adding 0.5 before truncating rounds non-negative percentages to the nearest whole
            // number, so 49.5 becomes 50 and 49.4 becomes 49.
            int percentComplete = (int)(job.getSeriesProgressReporter().getPercentComplete() + 0.5);
            seriesProgress.setValue(percentComplete);
            seriesProgress.setString(percentComplete + "% - " + job.getSeriesProgressReporter().getCounter() + "/"
                    + job.getSeriesProgressReporter().getCounterMax());
        }
        else
        {
            seriesLabel.setText("Series: " + job.getSeriesProgressReporter().getCounter() + "/"
                    + job.getSeriesProgressReporter().getCounterMax());
        }
        // The image total appears only for COMPLETED jobs and comes from the series reporter's
        // sub-counter maximum, not from the images reporter.
        if (job.getState() == ImageLoaderJob.COMPLETED)
        {
            int subCounterMax = job.getSeriesProgressReporter().getSubCounterMax();
            imagesLabel.setText("Images: " + subCounterMax);
        }
        else
        {
            imagesLabel.setText("Images:");
        }
        if (!historical)
        {
            int percentComplete = (int)(job.getImagesProgressReporter().getPercentComplete() + 0.5);
            imagesProgress.setValue(percentComplete);
            imagesProgress.setString(percentComplete + "% - " + job.getImagesProgressReporter().getCounter() + "/"
                    + job.getImagesProgressReporter().getCounterMax());
        }
    }
    
    protected void setStateIcon(int state)
    {
        switch (state)
        {
        case ImageLoaderJob.STARTED:
            this.stateLabel.setIcon(null);
            break;
        case ImageLoaderJob.PAUSED:
            this.stateLabel.setIcon(null);
            break;
        case ImageLoaderJob.CANCELLED:
            this.stateLabel.setIcon(null);
            break;
        case ImageLoaderJob.COMPLETED:
            this.stateLabel.setIcon(null);
            break;
        case ImageLoaderJob.FAILED:
            this.stateLabel.setIcon(null);
            break;
        }
    }

    /**
     * Reporting non-opaque tells Swing this panel does not fill its own background, so whatever
     * lies behind the cell shows through.
     */
    @Override
    public boolean isOpaque()
    {
        return false;
    }
}
