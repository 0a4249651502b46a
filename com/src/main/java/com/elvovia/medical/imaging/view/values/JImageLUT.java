/*
 * Panel for editing an image lookup table made of entries. Each entry is shown as a JImageLUTEntry
 * row in a scrolling flow panel, under a header with a title and an add button. setImageLUT binds
 * the LUT and the view it colors, then rebuilds the rows. Adding or removing an entry changes the
 * LUT and rebuilds all rows again. updateAttachedView pushes the LUT to the view's series and
 * refreshes the current image. Both the add button and removeEntry dereference imageLUT, so
 * setImageLUT must be called first.
 */
package com.elvovia.medical.imaging.view.values;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageAreaAnnotation;
import com.elvovia.medical.imaging.model.lut.ImageModelColorLUT;
import com.elvovia.medical.imaging.model.lut.ImageModelLUT;
import com.elvovia.medical.imaging.model.lut.ImageModelLUTEntry;
import com.elvovia.medical.imaging.model.source.ImageHistogram;
import com.elvovia.medical.imaging.model.source.ImageModelSource;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JScrollableFlowPanel;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.UITools;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class JImageLUT extends JPanel
{
	private static final long serialVersionUID = -1296270496497780110L;

	NoahContext ctx;
	ImageModelLUT imageLUT;
	JImageView attachedView;
	UITheme theme;

	// View
	JPanel lutEntriePanel;
	JScrollPane lutEntriesScroller;

	public JImageLUT(NoahContext ctx, UITheme theme)
	{
		this.ctx = ctx;
		this.imageLUT = null;
		this.theme = theme;

		// The layout has one column that fills the width. Its first row is 20 pixels high and
		// holds the header, and the second row takes the remaining height.
		double border[][] =
			{
				{ TableLayout.FILL },
				{ 20, TableLayout.FILL }
			};

		setLayout(new TableLayout(border));

		// This runs while imageLUT is still null, so the first updateEntries only creates the
		// empty entries panel. It also guarantees that lutEntriePanel exists before dispose is
		// called.
		createComponents(theme);
	}

	public NoahContext getContext()
	{
		return ctx;
	}

	protected void createHeader(UITheme theme)
	{
		StringDictionary strings = StringDictionary.getInstance();
		JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));

		theme.getStyle(1, "infoview.panel").apply(headerPanel);

		String titleString = strings.getString("Dialog.Values.Colorizer.title");
		JLabel title = new JLabel(titleString);
		theme.getStyle(1, "entityview.label.normal").apply(title);
		title.setHorizontalAlignment(SwingConstants.LEFT);
		Font originalFont = title.getFont();
		title.setFont(originalFont.deriveFont(Font.BOLD));
		headerPanel.add(title);

		headerPanel.add(Box.createHorizontalStrut(20));

		// The button creates an entry named "new" with range 0..0 and a "fire" color LUT, appends
		// it to the table and rebuilds every row.
		headerPanel.add(theme.createButton(1, false,
				UITools.createIcon(theme.getIconFile("Imaging.Process.OpenValues.addLUTEntry")),
				"remove", null, null, 24, 24, new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						ImageModelLUTEntry newEntry = new ImageModelLUTEntry("new");
						newEntry.setMinValue((short) (0));
						newEntry.setMaxValue((short) (0));
						ImageModelColorLUT colorLUT = new ImageModelColorLUT("fire");
						colorLUT.setFire();
						newEntry.setColorLUT(colorLUT);

						imageLUT.addEntry(newEntry);
						updateEntries();
					}
				}));
		headerPanel.add(Box.createHorizontalGlue());

		add(headerPanel, "0, 0");
	}

	protected void createComponents(UITheme theme)
	{
		createHeader(theme);

		lutEntriesScroller = theme.createScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER, 1);
		updateEntries();
		add(lutEntriesScroller, "0, 1");
	}

	protected void createLUTEntriesPanel()
	{
		// The flow panel is created once and installed as the scroller's viewport. Later calls
		// only empty it so that the rows can be added again.
		if (lutEntriePanel == null)
		{
			lutEntriePanel = new JScrollableFlowPanel();

			theme.getStyle(1, "infoview.panel.scroll.viewport").apply(lutEntriePanel);
			lutEntriesScroller.setViewportView(lutEntriePanel);
		}
		else
		{
			lutEntriePanel.removeAll();
		}
	}

	public void updateAttachedView(boolean updateWindow)
	{
		if (attachedView != null)
		{
			ImageModel image = attachedView.getCurrentImage();
			// The window changes only when updateWindow is true. It becomes setWindow(128, 256)
			// once the LUT has entries, and otherwise reverts to the image's default window.
			if (updateWindow && (image != null))
			{
				if (imageLUT.hasEntries())
				{
					image.setWindow(128, 256);
				}
				else
				{
					image.setDefaultWindow();
				}
			}
			// The LUT is set on the whole series, not only on the current image. The image is then
			// refreshed so that the change becomes visible.
			ImageSeries series = attachedView.getSeries();
			if (series != null)
			{
				series.setImageLUT(imageLUT);
			}
			if (image != null)
			{
				image.refreshModel();
			}
		}
	}

	protected void updateEntries()
	{
		// clear entry panel...
		createLUTEntriesPanel();

		// re-add entries...
		if (imageLUT != null)
		{
			int count = imageLUT.getEntryCount();
			// Entries are read with 1-based indices, from 1 through getEntryCount inclusive. Every
			// row gets this panel so it can call back into it.
			for (int index = 1; index <= count; index += 1)
			{
				ImageModelLUTEntry entry = imageLUT.getEntry(index);
				JImageLUTEntry entryUI = new JImageLUTEntry(theme, this, entry);
				lutEntriePanel.add(entryUI);
			}
		}
		// Both the panel and its scroller are revalidated so the scroll range follows the new row
		// count. The attached view is repainted as well.
		lutEntriePanel.validate();
		lutEntriePanel.repaint();
		lutEntriesScroller.validate();
		lutEntriesScroller.repaint();

		if (attachedView != null)
		{
			attachedView.repaint();
		}
	}

	public void removeEntry(long id)
	{
		imageLUT.removeEntry(id);
		updateEntries();
	}

	public ImageModelLUT getImageLUT()
	{
		return imageLUT;
	}

	/**
	 * Returns null when there is no view, current image or annotation collection. Returns an empty
	 * list when annotations exist but none is an area annotation. Callers must handle both cases.
	 */
	public ArrayList<ImageAreaAnnotation> getAttachedROIs()
	{
		if (attachedView == null)
			return null;

		ImageModel currentImage = attachedView.getCurrentImage();
		if (currentImage == null)
			return null;

		Collection<ImageAnnotation> annotations = currentImage.getAttributes().getAnnotationList().getAnnotations();
		if (annotations == null)
			return null;

		ArrayList<ImageAreaAnnotation> result = new ArrayList<ImageAreaAnnotation>(10);
		for (ImageAnnotation a : annotations)
		{
			if (a instanceof ImageAreaAnnotation)
			{
				result.add((ImageAreaAnnotation) a);
			}
		}
		return result;
	}

	/**
	 * Returns the histogram named "lut" from the current image's source, or null when the view,
	 * image or source is missing.
	 */
	public ImageHistogram getAttachedHistogram()
	{
		if (attachedView != null)
		{
			ImageModel currentImage = attachedView.getCurrentImage();
			if (currentImage != null)
			{
				ImageModelSource source = currentImage.getSource();
				if (source != null)
				{
					return source.getHistogram("lut");
				}
			}
		}
		return null;
	}

	public void setImageLUT(JImageView attachedView, ImageModelLUT imageLUT)
	{
		this.imageLUT = imageLUT;
		this.attachedView = attachedView;
		updateEntries();
	}

	/**
	 * The LUT and view references are dropped first. Then every JImageLUTEntry row is disposed
	 * before all of this panel's children are removed.
	 */
	public void dispose()
	{
		this.imageLUT = null;
		this.attachedView = null;
		int count = lutEntriePanel.getComponentCount();
		for (int i = 0; i < count; i += 1)
		{
			Component c = lutEntriePanel.getComponent(i);
			if (c instanceof JImageLUTEntry)
			{
				((JImageLUTEntry) c).dispose();
			}
		}
		removeAll();
	}
}
