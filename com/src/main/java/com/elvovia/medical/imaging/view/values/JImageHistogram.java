/*
 * Panel that shows a JFreeChart histogram of one DICOM image's pixel values. setImage clears the
 * panel, builds a one-series dataset from the image source's histogram, wraps it in a chart panel
 * and places it in the center. dispose only removes the chart.
 */
package com.elvovia.medical.imaging.view.values;

import com.elvovia.medical.imaging.model.DicomImageModel;
import com.elvovia.medical.imaging.model.source.ImageModelSource;
import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.dcm4che2.data.Tag;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.IntervalXYDataset;

public class JImageHistogram extends JPanel
{
	private static final long serialVersionUID = -1515167592447964947L;

	UITheme theme;

	public JImageHistogram(UITheme theme)
	{
		this.theme = theme;
		setLayout(new BorderLayout());

		theme.getStyle(1, "infoview.panel").apply(this);
	}

	public void setImage(DicomImageModel imageModel)
	{
		removeAll();

		if (imageModel != null)
		{
			// The series label is "(seriesNumber) description", read from the image definition. If
			// reading either tag throws, the label stays empty and the chart is still built.
			String name = "";
			try
			{
				String seriesNumber = imageModel.getImageDefinition().getString(Tag.SeriesNumber);
				String seriesInfo = imageModel.getImageDefinition().getString(Tag.SeriesDescription);
				name = "(" + seriesNumber + ") " + seriesInfo;
			}
			catch (Exception exc)
			{
			}

			ImageHistogramDataset dataset = new ImageHistogramDataset();

			ImageModelSource source = imageModel.getSource();
			// Without a source nothing is added, so the panel stays empty after removeAll.
			if (source != null)
			{
				dataset.addSeries(source.getHistogram(name));

				JFreeChart chart = createChart(dataset);

				chart.setBackgroundPaint(getBackground());
				chart.setAntiAlias(true);
				chart.setTextAntiAlias(true);

				ChartPanel panel = new ChartPanel(chart);
				add(panel, BorderLayout.CENTER);
			}
		}

		// Swing needs validate and repaint after children are removed or added. Without them, the
		// old chart or a blank area could remain on screen.
		validate();
		repaint();
	}

	private JFreeChart createChart(IntervalXYDataset dataset)
	{
		// The chart has the title "Histogram", no axis labels, a legend, and no tooltips or URLs.
		// An alpha of 0.75 draws the bars partly transparent.
		JFreeChart chart = ChartFactory.createHistogram("Histogram", null, null, dataset, PlotOrientation.VERTICAL, true, false, false);
		XYPlot plot = chart.getXYPlot();
		plot.setForegroundAlpha(0.75f);

		return chart;
	}

	public void dispose()
	{
		removeAll();
	}
}
