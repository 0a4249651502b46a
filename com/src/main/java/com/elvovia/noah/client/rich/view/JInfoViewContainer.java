package com.elvovia.noah.client.rich.view;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.messages.JMessageView;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.theme.flat.splitter.JSplitterBar;
import com.elvovia.noah.client.rich.theme.flat.splitter.SplitterLayout;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.AbstractFormElement;
import com.elvovia.noah.client.rich.view.entity.JDetailSelector;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.InfoSource;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class JInfoViewContainer extends JPanel implements InfoViewContainer {
	private static final long serialVersionUID = -9056757749782626511L;

	ClientFrame clientFrame;					// if not a dialog the app's main frame
	InfoViewDialog dialog; 						// if using a dialog, null if not
	int initialLevel;							// the first level (for dialogs)
	InfoViewsContents currentContents;  		// last InfoViewContents that was opened
	JComponent currentContentsPanel;			// panel where views are placed
	HashMap<String, JComponent> contentsPanelCache;			// contents panels
	JMessageView messageView;		
	JComponent emptyPanel;
	KeyEvent currentKeyInUseByElement;
	
	public JInfoViewContainer(ClientFrame clientFrame, int initialLevel) {
		this.clientFrame = clientFrame;
		this.dialog = null;
		this.initialLevel = initialLevel;
		this.contentsPanelCache = new HashMap<String, JComponent>();
		this.initialize();
	}
	
	public JInfoViewContainer(InfoViewDialog infoDialog, int initialLevel) {
		this.clientFrame = infoDialog;
		this.dialog = infoDialog;
		this.initialLevel = initialLevel;
		this.contentsPanelCache = new HashMap<String, JComponent>();
		this.initialize();
	}
	
	/*= InfoViewContainer methods */
	
	/**
	* Returns true if no InfoViews are open.
	*/
	public synchronized boolean isEmpty() {
		return getViewCount() == 0;
	}
	
	/** 
	* Returns this container's ClientFrame.
	*/
	public ClientFrame getClientFrame() {
		return this.clientFrame;
	}

	/**
	* Returns this container's dialog, null if using main frame.
	*/
	public InfoViewDialog getCurrentDialog() {
		return this.dialog;
	}

	/**
	* Returns the container's MessageView.
	*/
	public MessageView getMessageView() {
		return this.messageView;
	}

	/**
	* Creates and returns a container panel. 
	*/
	protected JComponent createContentsPanel() {
		UITheme theme = this.clientFrame.getTheme();
		JComponent c = new JPanel();
		c.setLayout(new SplitterLayout());
		theme.getStyle(this.initialLevel, "infoview.container.contents").apply(c);
		return c;
	}
	
	/**
	* Initializes the container.
	*/
	protected void initialize() {
		UITheme theme = this.clientFrame.getTheme();
		setLayout(new BorderLayout());
		theme.getStyle(this.initialLevel, "infoview.container.panel").apply(this);
		
		this.currentContentsPanel = createContentsPanel();
		
		// the first contents panel starts with an empty glue component
		this.emptyPanel = (JComponent)Box.createVerticalGlue();
		theme.getStyle(this.initialLevel, "infoview.container.empty").apply(this.emptyPanel);
		// The glue placeholder fills view position 0, so a new container reports one view.
		this.currentContentsPanel.add(this.emptyPanel, 0);
		
		this.messageView = new JMessageView(theme, this.initialLevel);
		// BorderLayout.SOUTH stretches the width and uses only the preferred height of 35, so the
		// width of 1 has no effect.
		this.messageView.setPreferredSize(new Dimension(1, 35));
		add(this.messageView, BorderLayout.SOUTH);
	}
	
	/**
	 * Opens the given contents in this container.
	 */
	public InfoView open(InfoViewsContents contents) {
		return open(contents, false);
	}

	/**
	 * Opens the given contents, reusing the current first view if recycleCurrent is set.
	 */
	public synchronized InfoView open(InfoViewsContents contents, boolean recycleCurrent) {
		if ((contents == null) || (this.clientFrame == null)) {return null;}
		
		InfoView parentView = contents.getParentView();
		InfoViewSpec spec = contents.getSpec();
		if (spec == null) {return null;}
		String mode = contents.getModeName();
		if (mode == null) {mode = spec.getDefaultMode();}
		
		NoahContext clientContext = this.clientFrame.getClientContext();
		
		InfoSource infosource = null;
		try {
			infosource = contents.getInfoSource(clientContext);
		} 
		catch (Exception x) {
			clientContext.logException(x);
		}
		
		// show or clear messages
		if (this.messageView != null) {
			this.messageView.setVisible(contents.showMessages());
			this.messageView.clearMessages();
		}
		
		JComponent oldContents = this.currentContentsPanel;
		// Cache key is the spec name, so different contents sharing a spec share one panel.
		this.currentContentsPanel = this.contentsPanelCache.get(spec.getName());
		if ((this.currentContentsPanel == null) && recycleCurrent) {this.currentContentsPanel = oldContents;}

		// create/reuse containers
		InfoView view = null;
		
		// Dialogs never reuse a cached panel: each open builds a fresh one unless recycleCurrent
		// is set. In the main frame a panel cached under the spec's name keeps its first view,
		// which is given the new parent, spec and mode.
		if ((this.currentContentsPanel != null && this.dialog == null) || recycleCurrent) {
			// reuse the first view of the cached or current panel
			view = getViewAt(null, 0);
			if (view != null) {
				view.setParentView(parentView);
				view.setSpec(spec, mode);
				// An existing binding on the reused view is kept; the new source is bound only if
				// it has none.
				if ((view.getInfoSource() == null) && (infosource != null)) {
					view.bindInfoSource(infosource);
				}
			}
		}
		else {
			try {
				this.currentContentsPanel = createContentsPanel();
				
				// create new view in this container
				int level = (parentView != null) ? parentView.getLevel() : this.initialLevel;
				
				view = Noah.createView(this, parentView, spec, mode, level);
				view.bindInfoSource(infosource);
				
				showViewAt(0, view);
				
				// apply theme
				this.messageView.applyStyle(getClientFrame().getTheme(), level);
				
				this.contentsPanelCache.put(spec.getName(), this.currentContentsPanel);
			}
			catch (Exception x) {
				// Restores the previous panel so the container never points at a half-built one;
				// the failed panel is not cached.
				this.currentContentsPanel = oldContents;
				this.clientFrame.getClientContext().logException(x);
			}
		}
		
		if (view != null) {
			if (parentView != null) {
				if (contents.addRefreshListener()) {
					view.addRefreshListener(parentView);
				}

				if (contents.addModificationListener()) {
					view.addModificationListener(parentView);
				}
			}
			
			// refresh
			try {
				// Refresh failures are logged and not propagated, so the panel swap below still
				// runs.
				view.refresh(new RefreshEvent(view, RefreshEvent.SHOW));
			}
			catch (Throwable t) {
				clientContext.logException(t);
			}
		}
		
		// The panel is swapped only when it changed; when recycling, the current panel stays in
		// place and is only made visible.
		if ((this.currentContentsPanel != oldContents) || recycleCurrent) {
			this.currentContentsPanel.setVisible(true);
			if ((oldContents != null) && !recycleCurrent) {
				remove(oldContents);
				oldContents.setVisible(false);
			}
			if (!recycleCurrent) {
				add(this.currentContentsPanel, BorderLayout.CENTER);
			}
		}
		
		validate();
		this.currentContentsPanel.repaint();
		
		if ((view != null) && (this.currentContentsPanel.getComponentCount() > 0)) {
			final InfoView finalView = view;
			// Focus is requested later on the event thread, after the validate and repaint above
			// have laid out the view.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					((JPanel)finalView).requestFocusInWindow();
				}
			});
		}
		
		// Recorded even when no view could be created.
		this.currentContents = contents;
		
		return view;
	}

	/**
	* Removes all views from this container.
	*/
	public synchronized void removeAllViews() {
		this.currentContentsPanel.removeAll();
		validate();
	}

	/**
	* Returns true if the view is also in this container. 
	*/
	protected boolean isViewInContext(InfoView view) {
		Container parent = (view != null) ? ((JComponent)view).getParent() : null;
		// A null view, or one with no parent, counts as in context; only a view parented to
		// another panel is rejected.
		return (parent != null) ? parent == this.currentContentsPanel : true;
	}

	/**
	* Returns the number of views in the current contents panel.
	*/
	protected int getViewCount() {
		// Views sit at even indices and splitter bars at odd ones between them, so n views use
		// 2n-1 components. For example, 5 components give 1 + 5/2 = 3 views.
		int componentCount = this.currentContentsPanel.getComponentCount();
		if (componentCount == 0) {return 0;}
		return 1 + (componentCount / 2);
	}

	/**
	* Removes all views starting at offset of to anchor's position.
	*/
	public synchronized void removeViews(InfoView anchor, int offset) {
		if (!isViewInContext(anchor)) {return;}

		int count = getViewCount();
		int startPos = (anchor != null) ? anchor.getContainerPos() + offset : offset;

		// A start past the last view is ignored here, while the three-argument form throws for it.
		if (startPos >= count) {return;}
		// End is given relative to anchor so that endPos lands on the last view, count - 1.
		removeViews(anchor, offset, (anchor != null) ? (count - 1) - anchor.getContainerPos() : count - 1);
	}

	/**
	* Removes all views between offset and end of from anchor's position.
	*/
	public synchronized void removeViews(InfoView anchor, int offset, int end) {
		if (!isViewInContext(anchor)) {return;}

		int count = getViewCount();
		int startPos = (anchor != null) ? anchor.getContainerPos() + offset : offset;
		
		if ((startPos < 0) || (startPos >= count)) {throw new IllegalArgumentException("start position out of range");}
		
		int endPos = (anchor != null) ? anchor.getContainerPos() + end : end;
		if ((endPos < 0) || (endPos >= count)) {throw new IllegalArgumentException("start position out of range");}
		
		// request focus before closing
		if (startPos > 0) {
			// Moves focus to the view just before the first removed one, so focus does not stay in
			// a view being closed.
			requestViewFocusAt(anchor, offset - 1);
		}
		
		// components shift down on removal, so always remove at the first index
		int first = Math.max((startPos * 2) - 1, 0);
		for (int index = first; index <= (endPos * 2); index++) {
			this.currentContentsPanel.getComponent(first).setVisible(false);
			this.currentContentsPanel.remove(first);
		}
		
		if ((endPos - startPos) >= 0) {
			if ((this.clientFrame instanceof InfoViewDialog) && (startPos > 0)) {
				((InfoViewDialog)this.clientFrame).adjustBounds();
			}
			else {
				validate();
			}
		}
	}

	/**
	* Shows a view at pos relative to anchor's position.
	*/
	public boolean showViewAt(InfoView anchor, int pos, InfoView toLoad) {
		if (!isViewInContext(anchor)) {return false;}
		showViewAt((anchor != null) ? anchor.getContainerPos() + pos : pos, toLoad);
		return true;
	}

	/**
	* Inserts a view at position.
	*/
	protected synchronized void showViewAt(int pos, InfoView toLoad) {
		int count = getViewCount();
		if ((pos < 0) || (pos > count)) {
			throw new IllegalArgumentException("view position out of range");
		}

		InfoView viewAtPos = getViewAt(null, pos);
		// Appending at pos == count inserts a splitter bar at 2*pos-1 before the view at 2*pos.
		// Any other position is replaced in place without touching bars.
		if ((pos == count) || ((viewAtPos != null) && (viewAtPos == this.emptyPanel))) {
			// every view but the first is preceded by a splitter bar
			if (count > 0) {
				InfoView v = getViewAt(null, pos - 1);
				// The bar's first flag is false when the preceding view is a JDetailSelector or a
				// subclass of it.
				boolean rightSide = (v != null) && !JDetailSelector.class.isAssignableFrom(v.getClass());
				JSplitterBar bar = new JSplitterBar(rightSide, true, pos);
				this.currentContentsPanel.add(bar, (2 * pos) - 1);
			}
			
			this.currentContentsPanel.add((Component)toLoad, 2 * pos);
		}
		else {
			this.currentContentsPanel.getComponent(2 * pos).setVisible(false);
			this.currentContentsPanel.remove(2 * pos);
			this.currentContentsPanel.add((Component)toLoad, 2 * pos);
		}
		
		((JPanel)toLoad).setVisible(true);
		toLoad.setContainerPos(pos);
		toLoad.onShow();
		// Forces layout now so the new bar and view have bounds before validation.
		this.currentContentsPanel.getLayout().layoutContainer(this.currentContentsPanel);
		this.currentContentsPanel.validate();
		
		// A dialog resizes to fit when a view is added after the first.
		if ((this.clientFrame instanceof InfoViewDialog) && (pos > 0)) {
			((InfoViewDialog)this.clientFrame).adjustBounds();
		}
	}

	/**
	* Replaces the view at pos.
	*/
	public boolean replaceViewAt(InfoView anchor, int pos, InfoView toLoad) {
		if (!isViewInContext(anchor)) {return false;}
		
		int viewPos = (anchor != null) ? anchor.getContainerPos() + pos : pos;
		int count = getViewCount();
		if (viewPos < 0) {
			return false;
		}
		else if (viewPos < count) {
			// Drops every view after anchor+pos to the end, then shows toLoad at anchor+pos, replacing
			// the view there if any.
			removeViews(anchor, pos + 1);
		}
		return showViewAt(anchor, pos, toLoad);
	}

	/**
	* Returns the first view of this container.
	*/
	public InfoView getFirstView() {
		return getViewAt(null, 0);
	}

	/**
	* Returns the view at anchor+offset.
	*/
	public synchronized InfoView getViewAt(InfoView anchor, int offset) {
		if (!isViewInContext(anchor)) {return null;}
		int pos = (anchor != null) ? anchor.getContainerPos() + offset : offset;
		if ((pos < 0) || (pos >= getViewCount())) {return null;}

		// Position maps to component index 2*pos because of the interleaved splitter bars.
		Component c = this.currentContentsPanel.getComponent(2 * pos);
		return (c instanceof InfoView) ? (InfoView)c : null;
	}
	
	public boolean onKeyEvent(KeyEvent ev) {
		if (ev.isConsumed()) {return true;}
		boolean handled = false;
		int id = ev.getID();
		int keyCode = ev.getKeyCode();
		int modifiers = ev.getModifiersEx();
		if (id == KeyEvent.KEY_PRESSED) {
			// Pressing a modifier alone is neither tracked nor handled.
			if ((keyCode != KeyEvent.VK_SHIFT) && (keyCode != KeyEvent.VK_CONTROL)
				&& (keyCode != KeyEvent.VK_ALT)){
				if (AbstractFormElement.elementUsesKey(ev)){
					// Keeps a copy of a press that a form element uses. Only its key code is
					// compared on release, so the matching release reaches that element.
					this.currentKeyInUseByElement = new KeyEvent(ev.getComponent(), ev.getID(), ev.getWhen(),ev.getModifiers(), ev.getKeyCode(),ev.getKeyChar());
				}
				else{this.currentKeyInUseByElement = null;}	
				// Presses are never handled here; all handling happens on release.
				return false;
			}
		}
		else if (id == KeyEvent.KEY_RELEASED) {
			if ((keyCode != KeyEvent.VK_SHIFT) && (keyCode != KeyEvent.VK_CONTROL)
					&& (keyCode != KeyEvent.VK_ALT)){
					if (AbstractFormElement.elementOnKeyEvent(ev)){return true;} //If handled by an Element there is no more propogation of the event
					if(currentKeyInUseByElement!=null){
						if(currentKeyInUseByElement.getKeyCode()==ev.getKeyCode()){
							return false;//If an element has KeyPressed on the key it should get the KeyUp thereby an Element may be given KeyReleased without ever receiving the KeyPressed event (e.g. Drop down using keys and then pressing return to select a value, JDetail Element changes mode)
						}
					}
				InfoView view = getContainingView(ev.getComponent());
				if (view != null) {
					// Modifiers must be exactly Ctrl. Ctrl plus any other modifier goes to the
					// view instead.
					if ((keyCode == KeyEvent.VK_UP) && (modifiers == KeyEvent.CTRL_DOWN_MASK)) {
						requestViewFocusAt(view, -1);
						handled = true;
					}
					else if ((keyCode == KeyEvent.VK_DOWN) && (modifiers == KeyEvent.CTRL_DOWN_MASK)){
						requestViewFocusAt(view, 1);
						handled = true;
					}
					else {
						handled = view.onKeyEvent(ev);
					}
				}
			}
		}

		if (handled) {ev.consume();}
		return handled;
	}
	
	/**
	* Sets focus to the nth indexed view that is sibling of anchor.
	*/
	public synchronized void requestViewFocusAt(InfoView anchor, int offset) {
		if (!isViewInContext(anchor)) {return;}
		if (this.currentContentsPanel == null) {return;}
		
		int index = ((anchor != null) ? anchor.getContainerPos() : 0) + offset;
		int count = getViewCount();

		// Wraps around: stepping before the first view focuses the last, and stepping past the
		// last focuses the first.
		index = (index < 0) ? count - 1 : index;
		index = (index >= count) ? 0 : index;
		final InfoView target = (InfoView)this.currentContentsPanel.getComponent(2 * index);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((JPanel)target).requestFocusInWindow();
			}
		});
	}

	/**
	* Calculates the y position of the view in this container's coordinates.
	*/
	protected int calculateViewY(InfoView view) {
		int v = 0;
		// Sums the heights of the components before the view (views and bars interleave), capped
		// at the panel's component count.
		int count = Math.min(2 * view.getContainerPos(), this.currentContentsPanel.getComponentCount());
		for (int i = 0; i < count; i++) {
			Component c = this.currentContentsPanel.getComponent(i);
			v += c.getHeight();
		}
		return v;
	}

	/**
	* Returns the InfoView that is or contains this component.
	*/
	public InfoView getContainingView(Component component) {
		Component c = component;
		while (c != null) {
			if (c instanceof InfoView) {
				return (InfoView)c;
			}
			c = c.getParent();
		}
		return null;
	}
	
	/**
	* Reacts to user events occurring within the container.
	* (sets focus on the selected view, etc).
	*/
	public void onUserEvent(AWTEvent ev) {
		if ((ev.getID() == FocusEvent.FOCUS_GAINED) || (ev.getID() == FocusEvent.FOCUS_LOST)) {
			FocusEvent fEvent = (FocusEvent)ev;
			InfoView view = getContainingView(fEvent.getComponent());
			if (view != null) {
				if (ev.getID() == FocusEvent.FOCUS_GAINED) {
					view.onViewGainedFocus(fEvent.getComponent());
				}
				else if (ev.getID() == FocusEvent.FOCUS_LOST) {
					view.onViewLostFocus(fEvent.getComponent());
				}
			}
		}
	}

	public void dispose() {
		// References are dropped before the cached panels are walked; every view in every cached
		// panel is disposed and the cache is cleared.
		this.clientFrame = null;
		this.dialog = null;
		this.currentContentsPanel = null;
		
		// dispose views
		for (Iterator iter = this.contentsPanelCache.keySet().iterator(); iter.hasNext();) {
			JComponent contentsPanel = this.contentsPanelCache.get(iter.next());
			int componentCount = contentsPanel.getComponentCount();
			for (int i = 0; i < componentCount; i++) {
				Component component = contentsPanel.getComponent(i);
				if (component != null && InfoView.class.isAssignableFrom(component.getClass())) {
					((InfoView)component).dispose();
				}
			}
			contentsPanel.removeAll();
		}
		
		this.contentsPanelCache.clear();
		this.contentsPanelCache = null;
		
		this.messageView = null;
		this.emptyPanel = null;
	}
	
	/*= End InfoViewContainer methods */
}
