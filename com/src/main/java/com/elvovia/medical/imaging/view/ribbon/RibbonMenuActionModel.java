/*
 * Ribbon action that, when fired, either runs a default handler or pops up a menu built from its
 * child action models. Each non-null child becomes a menu item whose listener is the child itself,
 * so choosing an item passes the event straight to that child. A null child becomes a separator.
 * The action is enabled only while the viewer's content selection is non-empty.
 */
package com.elvovia.medical.imaging.view.ribbon;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.common.StringDictionary;
import com.javadocking.dockable.Dockable;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class RibbonMenuActionModel extends AbstractRibbonActionModel
{
	protected JImagingViewer viewer;
	RibbonActionModel[] actions;

	public RibbonMenuActionModel(JImagingViewer viewer, String name, String icon, RibbonActionModel[] actions)
	{
		super(viewer.getTheme(), name, icon);
		this.viewer = viewer;
		this.actions = actions;
	}

	protected RibbonActionModel[] getActions()
	{
		return actions;
	}

	/**
	 * Runs when the action list is null. Here it does nothing unless a subclass overrides it.
	 */
	protected void defaultActionPerformed(ActionEvent e)
	{

	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		RibbonActionModel[] actions = getActions();
		if (actions == null)
		{
			defaultActionPerformed(e);
		}
		else
		{
			StringDictionary dicStrings = StringDictionary.getInstance();
			JPopupMenu popup = viewer.getTheme().createPopupMenu();
			for (RibbonActionModel actionModel : actions)
			{
				if (actionModel != null)
				{
					String toolTipKey = actionModel.getLabelKey() + ".popup";
					// If the dictionary holds "<labelKey>.popup", that text is used. Otherwise a
					// key containing a dot shows the raw ".popup" key, and a key without a dot
					// shows itself. For example, "View.Zoom" with no entry shows
					// "View.Zoom.popup".
					String menuEntryTitle = (dicStrings.stringExists(toolTipKey))?dicStrings.getString(toolTipKey):((actionModel.getLabelKey().contains("."))?toolTipKey:actionModel.getLabelKey());
					JMenuItem menuItem = new JMenuItem(menuEntryTitle);
					menuItem.setName(actionModel.getName());
					menuItem.setIcon(actionModel.getIcon(24, 24));
					menuItem.setOpaque(true);
					menuItem.addActionListener(actionModel);
					popup.add(menuItem);
				}
				else
				{
					popup.addSeparator();
				}
			}
			// The source is cast to JComponent, so this branch needs the event to come from a
			// Swing component. The popup opens at offset 16,16 inside it.
			popup.show((JComponent) e.getSource(), 16, 16);
		}
	}

	@Override
	public boolean isEnabled(Dockable observedView)
	{
		return viewer.getContentSelection().getSelectionSize() != 0;
	}
}
