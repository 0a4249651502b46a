/*
 * Provides a zero-size text field that passes on any focus it receives. When it gains focus, it
 * queues a request that hands focus to the delegate given at construction or, if that is null,
 * back to the component that just lost focus. bounceFocus takes focus itself, then queues a move
 * to a chosen component, setting a flag so its own next focusGained is skipped once.
 */
package com.elvovia.noah.client.rich.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class JFocusRedirector extends JTextField implements FocusListener{
	private static final long serialVersionUID = 8647820751280145243L;
	Component staticFocusDelegate;
	boolean ignoreFocusGained;

	public JFocusRedirector(Component defaultFocusDelegate){
		staticFocusDelegate = defaultFocusDelegate;
		ignoreFocusGained = false;
		setPreferredSize(new Dimension(0,0));
		addFocusListener(this);
	}
	
	public void bounceFocus(Component destFocusDelegate){
		// The flag is set before requesting focus so the focusGained this causes does not queue a
		// second redirection.
		ignoreFocusGained = true;
		super.requestFocus();
		SwingUtilities.invokeLater(new FocusRedirector(destFocusDelegate, false));
	}
	
	public void focusGained(FocusEvent e){
		if(ignoreFocusGained){
			ignoreFocusGained = false;
			return;
		}
		Component focusDelegate = staticFocusDelegate;
		// The opposite component can be null, such as when focus arrives from another application;
		// then nothing is redirected.
		if(focusDelegate == null)
			focusDelegate = e.getOppositeComponent();
		if(focusDelegate != null)
			SwingUtilities.invokeLater(new FocusRedirector(focusDelegate, e.isTemporary()));
	}
	
	public void focusLost(FocusEvent e){
	}
	
	protected class FocusRedirector implements Runnable{
		Component focusDelegate;
		boolean temporary;
		protected FocusRedirector(Component focusDelegate, boolean temporary){
			this.focusDelegate = focusDelegate;
			this.temporary = temporary;
		}
		
		/**
		 * Runs later on the event thread, after the current focus event; only a JComponent
		 * receives the temporary flag, other components use plain requestFocus.
		 */
		public void run(){
			if(focusDelegate instanceof JComponent)
				((JComponent)focusDelegate).requestFocus(temporary);
			else
				focusDelegate.requestFocus();
		}
	}
}
