/*
 * A toolbar button that runs an action model for an InfoView. bind configures the icon, text,
 * tooltip, size and shortcut from an ActionButtonSpec and stores the view and model, so it must
 * run before any click is handled. A press, a shortcut or a popup menu item goes through
 * actionPerformed to actionPerformedDelegate. That method first notifies either the focused form's
 * entity view or the owning view, then runs the model according to its type. For a SubActionModel,
 * a mouse click instead opens a popup menu of sub-actions, and the chosen item is recorded as the
 * current sub-action.
 */
package com.elvovia.noah.client.rich.view;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientJob;
import com.elvovia.noah.client.rich.task.ClientTask;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.action.ActionButtonModel;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.ActionElementModel;
import com.elvovia.noah.client.rich.view.action.SubActionModel;
import com.elvovia.noah.client.rich.view.action.SubActionModel.SubAction;
import com.elvovia.noah.client.rich.view.entity.BoundComponent;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.ActionControlSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.UITools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class JActionButton extends JButton implements ActionElement, ActionListener, MouseListener {
	private static final long serialVersionUID=-6921205911816205302L;
	InfoView view;
	ActionElementModel actionModel;
	SubAction menuSelection;

	public JActionButton() {
		super();
		setHorizontalAlignment(JButton.LEFT);
		setVerticalAlignment(JButton.CENTER);
		// The button takes no focus, so the form field keeps it; actionPerformedDelegate uses the
		// permanent focus owner to decide which view receives onAction.
		setFocusable(false);
		setFocusPainted(false);
	}
	
	public ClientFrame getClientFrame() {
	   return getViewContext().getViewContainer().getClientFrame();
	}
	
	public void bind(InfoView iv, ActionControlSpec spec, ActionElementModel actionModel) {
		this.view=iv;
		UITheme theme=iv.getViewContainer().getClientFrame().getTheme();
		ActionButtonSpec abs=(ActionButtonSpec)spec;
		ActionBarSpec abbs=spec.getActionBar();
		// Falls back to the current mode's main action bar when the spec names none; that bar
		// supplies the icon and button sizes.
		if (abbs == null) {
		   abbs=iv.getCurrentModeSpec().getMainActionBar();
		}
		ImageIcon icon=UITools.createIcon(theme.getIconFile(abs.getName(iv)));
		if (icon != null) {
			this.setIcon(UITools.adjustIconSize(icon,abbs.getIconWidth(),abbs.getIconHeight()));
		}
		this.setName(abs.getName(iv));
		this.addActionListener(this);
		theme.applyButtonStyle(this,false,abs.isToggle(),iv.getLevel());
		String s=abs.getToolTipText(iv);
		if (s!=null) this.setToolTipText(s);
		s=abs.getLabelText(iv);
		if (s != null) {
			this.setText(s.trim());
		}
		// With a label, the size is the bar's button width by its height; without one, it is
		// square on the height, so a height of 24 gives 24x24. Free width then replaces the width
		// with the preferred width plus 4, which is measured after the text and icon above are
		// set.
		Dimension d=(abs.showLabel())?new Dimension(abbs.getButtonWidth(),abbs.getButtonHeight()):new Dimension(abbs.getButtonHeight(),abbs.getButtonHeight());
		if (abbs.getFreeButtonWidth()) {
		   d.width=getPreferredSize().width+4;
		}
		// Setting preferred, maximum and minimum to the same d keeps the layout from resizing the
		// button.
		setPreferredSize(d);
		setMaximumSize(d);
		setMinimumSize(d);
		KeyStroke ks=abs.getShortcutKey(iv);
		if (ks != null) {
			iv.registerActionShortcut(ks,this);
		}
		this.actionModel=actionModel;
		// Only sub-action buttons listen for mouse clicks, and those clicks open the popup menu.
		if (this.actionModel instanceof SubActionModel) {
			addMouseListener(this);
		}
	}

	public SubAction getSubAction() {
		return this.menuSelection;
	}
	
	public void actionPerformed(ActionEvent e) {
		if (!isEnabled()) return;
		// A menu item carries the chosen SubAction as its Action. A plain press runs the model
		// only when it has no sub-actions, because for a SubActionModel the mouse listener handles
		// the click.
		if (e.getSource() instanceof JMenuItem) {
			Action a=((JMenuItem)e.getSource()).getAction();
			actionPerformedDelegate((SubAction)a);
		} else {
			if (!(actionModel instanceof SubActionModel)) actionPerformedDelegate(null);
		}
	}
	
	public void actionPerformedDelegate(SubAction subAction) {
		// The sub-action is stored before anything runs, so the model can read it through
		// getSubAction; it is null for a plain press.
		this.menuSelection=subAction;
		ClientFrame frame=view.getViewContainer().getClientFrame();
		MessageView mv=view.getViewContainer().getMessageView();
		NoahContext noahContext=frame.getClientContext();
		try {
			Component c=KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
			// When the focus is on a bound form field, that field's entity view gets onAction
			// instead of this button's view.
			if (c instanceof BoundComponent) {
				BoundComponent component=(BoundComponent)c;
				component.getElement().getForm().getEntityView().onAction(this);
			} else {
				view.onAction(this);
			}
			// A missing model only shows a not-implemented alert. A model that matches none of the
			// three types does nothing.
			if (actionModel == null) {
				frame.alert("UI.NotImplemented",null);
			} else {
				if (actionModel instanceof ActionButtonModel) {
					((ActionButtonModel)actionModel).execute(noahContext,view,this);
				} else if (actionModel instanceof ClientTask) {
					frame.runTask(this,(ClientTask)actionModel);
				} else if (actionModel instanceof ClientJob) {
					frame.runJob(this,(ClientJob)actionModel);
				}
			}
		} catch (Exception ex) {
			// Any failure, including one from onAction, is logged, and the context's messages are
			// shown in the container's message view.
			noahContext.logException(ex);
			mv.addContextMessages(noahContext);
		}
	}

	public InfoView getViewContext() {
		return view;
	}
	
	public void refreshControlStatus() {
		// Lets the model update this element's state for the view; actionModel must be non-null
		// here.
		actionModel.refreshElementStatus(this,view);
	}

	// MouseListener
	
	public void mouseClicked(MouseEvent e) {
		ClientFrame frame=view.getViewContainer().getClientFrame();
		NoahContext noahContext=frame.getClientContext();
		try {
			// A fresh popup is built on each click, and each item gets this button as its
			// listener, so choosing an item comes back through actionPerformed. If the model
			// returns null, the click runs the action with no sub-action, but only when the button
			// is enabled.
			JPopupMenu pm = frame.getTheme().createPopupMenu();
			ArrayList menu=((SubActionModel)actionModel).getSubActions(noahContext,view);
			if (menu != null) {
				for (Iterator it=menu.iterator();it.hasNext();) {
					SubAction subAction=(SubAction)it.next();
					JMenuItem item=new JMenuItem(subAction);
					item.addActionListener(this);
					pm.add(item);
				}
				pm.show(this,e.getX(),e.getY());
			} else {
				if (isEnabled()) actionPerformedDelegate(null);
			}
		} catch (Exception ex) {
			// Unlike actionPerformedDelegate, this path only logs the failure and adds nothing to
			// the message view.
			noahContext.logException(ex);
		}
	}

	public void mousePressed(MouseEvent e) {
	}
	
	public void mouseReleased(MouseEvent e) {
	}
	
	public void mouseEntered(MouseEvent e) {
	}
	
	public void mouseExited(MouseEvent e) {
	}
}
