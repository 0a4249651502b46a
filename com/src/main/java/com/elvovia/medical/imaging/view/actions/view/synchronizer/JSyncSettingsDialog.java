/*
 * Non-modal dialog that shows the running synchronization set and every stored set as rows of icon
 * buttons in a TableLayout grid. Each row has toggles for the five sync types and a button that
 * adds or removes the set. Every click comes back to actionPerformed, which changes the set
 * through setSyncSetting or the manager and then calls refresh to rebuild the rows. Button names
 * carry the sync type and set index. The runningSet and syncSets snapshots taken in refresh are
 * what the handlers search, so they match the rows last built.
 */
package com.elvovia.medical.imaging.view.actions.view.synchronizer;

import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImageViewPanel;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.medical.imaging.view.actions.view.ActionSelectNone;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.UITools;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class JSyncSettingsDialog extends JDialog implements ActionListener
{

	private static final long serialVersionUID = 6514129863032919346L;
	
	JPanel table;

	/**
	 * Sizes in pixels; each button is the icon size times 1.4, rounded, so a 24 px icon gives
	 * (int)(33.6+0.5) = 34.
	 */
	int iconWidth, iconHeight, buttonWidth, buttonHeight;

	SynchronizationSet runningSet;
	ArrayList<SynchronizationSet> syncSets;
	
	public JSyncSettingsDialog(JImagingViewer owner)
	{
		// false makes the dialog non-modal.
		super(owner, false);
		setTitle(StringDictionary.getInstance().getString("Dialog.SyncSettings.title"));	
		iconWidth = 24;
		iconHeight = 24;
		buttonWidth = (int)(iconWidth*1.4+0.5);
		buttonHeight = (int)(iconHeight*1.4+0.5);

		// refresh ends with pack(), so getWidth() and getHeight() below already hold the dialog's
		// real size when it is centered.
		refresh();

		JImageViewPanel current = owner.getCurrentImageViewPanel();
		if (current != null)		
		{
			// Converts the panel's top-left corner to screen coordinates and centers the dialog
			// over it. A panel at (100, 50), 800x600, with a 300x200 dialog gives (350, 250).
			Point origin = new Point(0, 0);
			SwingUtilities.convertPointToScreen(origin, current);
			setLocation(origin.x+(current.getWidth()-getWidth())/2, origin.y+(current.getHeight()-getHeight())/2);
		}
	}
	
	public void refresh()
	{
		JImagingViewer owner = (JImagingViewer)getOwner();
		UITheme theme = owner.getTheme();

		// The panel is created and styled once; later refreshes reuse it and only replace its
		// contents.
		if (table == null)
		{
			table = new JPanel();
			theme.getStyle(1, "infoview.container.panel").apply(table);
			table.setBorder(new EmptyBorder(4,4,4,4));
			table.setOpaque(true);
			Color backgroundColor = theme.getStyle(1, "infoview.actions.button").getBackground();
			table.setBackground(backgroundColor);
			setBackground(backgroundColor);
			add(table);
		}

		table.removeAll();

		SynchronizationManager syncManager = owner.getSynchronizationManager();
		runningSet = syncManager.getRunningSet();
		syncSets = syncManager.getSyncSets();
		int setCount = syncSets.size();
		
		// Column 0 holds the label at four button widths, columns 1 to 5 hold the type toggles,
		// column 6 is a half-width gap and column 7 holds the add or remove button. With
		// buttonWidth 34 this is 136, five columns of 38, 17 and 38.
		double[] x = new double[]{buttonWidth*4, buttonWidth+4, buttonWidth+4, buttonWidth+4, buttonWidth+4, buttonWidth+4, buttonWidth/2, buttonWidth+4};
		double[] y = new double[setCount*2+1];
		// Even rows hold buttons at buttonHeight+4; odd rows are 11 px rows for separators.
		for (int rg=0; rg<y.length; rg++)
			y[rg] = (rg%2==0? buttonHeight+4: 11);
		double[][] size = {x, y};
		TableLayout layout = new TableLayout(size);
		table.setLayout(layout);

		int row = 0;
		// The running set always takes the first row pair, even when it is null, since addRow
		// accepts a null set.
		addRow(theme, row*2, runningSet, true);
		row++;
		for (SynchronizationSet syncSet: syncSets)
		{
			addRow(theme, row*2, syncSet, false);
			row++;
		}
		
		layout.layoutContainer(table);		

		table.repaint();
		pack();
	}

	protected void addRow(UITheme theme, int row, SynchronizationSet syncSet, boolean current)
	{
		int index = (syncSet != null ? syncSet.getSyncSetIndex() : 0);
		String currentLabel = StringDictionary.getInstance().getString("Dialog.SyncSettings.Current");
		String setPrefix = StringDictionary.getInstance().getString("Dialog.SyncSettings.SetPrefix");
		// The running row is labelled with the "current" text, and a stored row with the prefix
		// and its set index.
		String label = (current? currentLabel: setPrefix+" "+index);
		JLabel lbIndex = new JLabel(label);
		theme.getStyle("entityview.label.normal").apply(lbIndex);
		table.add(lbIndex, "0, "+row);
		
		// A row whose set is null or has no views shows only a disabled label and its separator.
		if ((syncSet != null) && !syncSet.getViews().isEmpty())
		{
			table.add(createTypeButton(theme, syncSet, "Imaging.View.AddLocationSynchronizer"), "1, "+row);
			table.add(createTypeButton(theme, syncSet, "Imaging.View.AddLocationSynchronizerAuto"), "2, "+row);
			table.add(createTypeButton(theme, syncSet, "Imaging.View.AddParametersSynchronizer"), "3, "+row);
			table.add(createTypeButton(theme, syncSet, "Imaging.View.AddContrastSynchronizer"), "4, "+row);
			table.add(createTypeButton(theme, syncSet, "Imaging.View.AddZoomPanSynchronizer"), "5, "+row);

			AbstractButton btAction;
			// The running row offers Add; a stored row offers Remove, with the set index appended
			// to the button name.
			if (current)
				btAction = createButton(theme, "Imaging.View.AddSyncSet", "Imaging.View.AddSyncSet", false);
			else
				btAction = createButton(theme, "Imaging.View.RemoveSyncSet."+index, "Imaging.View.RemoveSyncSet", false);
			table.add(btAction, "7, "+row);
		}
		else
			lbIndex.setEnabled(false);

		JSeparator separator = theme.createSeparator(JSeparator.HORIZONTAL);
		separator.setAlignmentY(0.5f);
		// The separator fills columns 0 to 7 of the row just below the buttons.
		table.add(separator, "0, "+(row+1)+", 7, "+(row+1));
	}
	
	protected JToggleButton createTypeButton(UITheme theme, SynchronizationSet syncSet, String type)
	{
		int index = syncSet.getSyncSetIndex();
		// The name "type.index" lets setSyncSetting find the type and set again; the tag picks the
		// icon. The toggle starts selected when the set already has that type.
		JToggleButton bt = (JToggleButton)createButton(theme, type+"."+index, type, true);
		bt.setSelected(syncSet.hasSyncType(type));
		return bt;
	}
	
	protected AbstractButton createButton(UITheme theme, String name, String tag, boolean toggle)
	{
		ImageIcon icon = UITools.adjustIconSize(UITools.createIcon(theme.getIconFile(tag)), iconWidth, iconHeight);
		AbstractButton bt = (toggle? 
				theme.createToggleButton(1, false, icon, name, tag, buttonWidth, buttonHeight, this):
				theme.createButton(1, false, icon, name, tag, null, buttonWidth, buttonHeight, this));
		// The theme's text moves into the tooltip, so only the icon is visible.
		bt.setToolTipText(bt.getText());
		bt.setText(null);
		return bt;
	}
	
	// Toggle button names have the form "<sync type>.<set index>"; index 0 is the running set
	protected boolean setSyncSetting(String name, boolean selected)
	{
		JImageView reference = null;
		// Splits at the last dot because the type contains dots, e.g.
		// "Imaging.View.AddZoomPanSynchronizer.2" gives that type and index 2.
		int lastPoint = name.lastIndexOf('.');
		if (lastPoint < 0)
			return false;
		
		String type = name.substring(0, lastPoint);
		// Integer.valueOf throws NumberFormatException when the part after the last dot is not a
		// number.
		int index = Integer.valueOf(name.substring(lastPoint+1));		
		if (index != 0)
		{
			SynchronizationSet syncSet = null;
			// Searches the snapshot from the last refresh; if no set matches, reference stays
			// null.
			for (SynchronizationSet set: syncSets)
			{
				if (set.getSyncSetIndex() == index)
				{
					syncSet = set;
					break;
				}
			}
			if (syncSet != null)
			{
				// The set's first view becomes the reference passed to the manager below.
				reference = syncSet.getViews().get(0);
				syncSet.setSyncType(type, selected);
			}
		}
		else if (runningSet != null)
		{
			reference = runningSet.getViews().get(0);
			runningSet.setSyncType(type, selected);			
		}
		
		// Returns true even without a reference, so actionPerformed still refreshes.
		if (reference == null)
			return true;
		
		// Tells the manager that the reference view's image changed, with a null first argument
		// and the change kind that matches the toggled type.
		SynchronizationManager syncManager = ((JImagingViewer)getOwner()).getSynchronizationManager();
		// Location and parameter types use LOCATION, contrast uses CONTRAST and zoom/pan uses ZOOMPAN.
		if (type.equals("Imaging.View.AddLocationSynchronizer") || type.equals("Imaging.View.AddLocationSynchronizerAuto") || type.equals("Imaging.View.AddParametersSynchronizer"))
			syncManager.currentImageChanged(null, reference, CurrentImageChangedListener.LOCATION);
		else if (type.equals("Imaging.View.AddZoomPanSynchronizer"))
			syncManager.currentImageChanged(null, reference, CurrentImageChangedListener.ZOOMPAN);
		else if (type.equals("Imaging.View.AddContrastSynchronizer"))
			syncManager.currentImageChanged(null, reference, CurrentImageChangedListener.CONTRAST);
		
		return true;
	}

	public void actionPerformed(ActionEvent e)
	{
		AbstractButton bt = (AbstractButton)e.getSource();
		String action = bt.getName();
		
		// Toggle clicks go to setSyncSetting. It returns false only for a name without a dot, and
		// then the name checks below run.
		if ((bt instanceof JToggleButton) && setSyncSetting(action, ((JToggleButton)bt).isSelected()))
		{
			refresh(); 
			return;
		}
		
		JImagingViewer owner = (JImagingViewer)getOwner();
		SynchronizationManager syncManager = owner.getSynchronizationManager();
		if (action.equals("Imaging.View.AddSyncSet"))
		{
			// The new set takes the running set's sync types; the selection is cleared after it is
			// handed to the manager.
			syncManager.addCurrentSelection(runningSet.getSyncTypes(), false);
			ActionSelectNone.execute(owner);
			refresh();
		}
		else if (action.startsWith("Imaging.View.RemoveSyncSet"))
		{
			// The set index is the number after the last dot of the button name.
			int index = Integer.valueOf(action.substring(action.lastIndexOf('.')+1));
			for (SynchronizationSet set: syncSets)
			{
				if (set.getSyncSetIndex() == index)
				{
					syncManager.removeSet(set);
					break;
				}
			}
			// Rebuilds the rows whether or not a matching set was found.
			refresh();
		}
	}

}
