/*
 * Combo box that lists the color lookup tables loaded from the user's "processors/lut" folder. It
 * preselects the one whose name matches the LUT already on the entry UI's entry. Each row is drawn
 * by the nested renderer as the LUT name beside a 40x18 icon. Picking an item writes that LUT back
 * into the entry and asks the owning LUT panel to refresh its attached view without touching the
 * window.
 */
package com.elvovia.medical.imaging.view.values;

import com.elvovia.medical.imaging.model.lut.ImageModelColorLUT;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FileTools;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class JColorLUTComboBox extends JComboBox
{
	private static final long serialVersionUID = 7300955187055891977L;

	JImageLUTEntry entryUI;

	public JColorLUTComboBox(JImageLUTEntry entryUI, UITheme theme)
	{
		this.entryUI = entryUI;

		theme.getStyle(1, "entityview.dropdown").apply(this);

		NoahContext ctx = entryUI.getImageLUTui().getContext();
		int itemCount = 0;
		int best = 0;
		try
		{
			ArrayList<ImageModelColorLUT> list = ImageModelColorLUT.loadColorLUTs(ctx, FileTools.getUserDirFileSpec("processors/lut"));
			
			ImageModelColorLUT localLUT = entryUI.entry.getColorLUT();
			String localName = (localLUT != null)?localLUT.getName():"";
			
			// itemCount is kept for the row limit below. With 14 LUTs, 10 rows are
			// visible; with 3 LUTs, 3 rows.
			Object[] items = new Object[ itemCount = list.size() ];
			for (int i = 0; i < items.length; i += 1)
			{
				ImageModelColorLUT colorLUT = list.get(i);
				items[i] = colorLUT;
				// If several loaded LUTs share the matching name, the last one wins, because best
				// is overwritten on each match.
				if (colorLUT.getName().equals(localName))
					best = i;
			}
			setModel(new DefaultComboBoxModel<Object>(items));
		}
		catch (Exception error)
		{
			// A load failure is only logged. The box keeps its initial empty model and itemCount
			// stays 0, so the maximum row count set below becomes 0.
			ctx.logException(error);
		}
		// setSelectedIndex(0) on an empty model throws IllegalArgumentException, hence the size
		// check.
		if (getItemCount() > 0)
			setSelectedIndex(best);

		setRenderer(new ColorLUTRenderer());

		setMaximumRowCount(Math.min(itemCount, 10));

		addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The cast holds because the model is filled only from the loaded LUT list. The
				// selection can be null when nothing is selected, and that null is passed on to
				// setColorLUT.
				ImageModelColorLUT colorLUT = (ImageModelColorLUT) getSelectedItem();
				entryUI.entry.setColorLUT(colorLUT);				
				entryUI.getImageLUTui().updateAttachedView(false);
			}
		});
	}

	static class ColorLUTRenderer extends JLabel implements ListCellRenderer
	{

		private static final long serialVersionUID = 1813143106216889131L;

		public ColorLUTRenderer()
		{
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
		}

		/*
		 * This method finds the image and text corresponding to the selected value and returns the label, set up to
		 * display the text and image.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			ImageModelColorLUT colorLut = (ImageModelColorLUT) value;

			// One label is reused for every cell. A null value therefore leaves the text and icon
			// from the previously rendered cell in place, while only the colors are updated above.
			if (colorLut != null)
			{
				setText(colorLut.getName());
				setIcon(colorLut.getIcon(40, 18));
			}
			return this;
		}
	}
}
