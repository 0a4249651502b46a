/*
 * Abstract Swing panel that serves as the base for info views: it binds an info source, keeps a
 * view spec with a current mode, and rebuilds its header, action bars and content pane from that
 * mode when shown. setSpec or setMode records a spec change, and onShow consumes it, so a spec
 * must be set before the first onShow, and useScroller must be set before the view is built.
 * Subclasses supply updateView, updateHeader and getLastFocusedComponent; refresh runs them and
 * then forwards the event to refresh listeners, while setIsModified(true) notifies modification
 * listeners. Key events passed to onKeyEvent trigger the default action, Escape handling or
 * registered shortcut listeners.
 */
package com.elvovia.noah.client.rich.view;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.common.AdjustingFlowLayout;
import com.elvovia.noah.client.rich.common.JPlaceHolder;
import com.elvovia.noah.client.rich.theme.FocusIndicator;
import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.collection.columns.FilterCellEditor;
import com.elvovia.noah.client.rich.view.entity.AbstractFormElement;
import com.elvovia.noah.client.rich.view.event.ModificationEvent;
import com.elvovia.noah.client.rich.view.event.ModificationListener;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.rich.view.event.RefreshListener;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionControlSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.InfoSource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * Builds its Swing layout lazily: the constructor only styles the panel, and the components are
 * created in onShow.
 */
public abstract class JInfoView extends JPanel implements InfoView
{
   protected static final int SIDE_BORDER = 1;

   /**
    * Taken from the container at construction; every theme and client-context lookup goes through
    * it.
    */
   ClientFrame            clientFrame;

   InfoViewContainer      viewContainer;

   /**
    * Starts at -1 until setContainerPos is called; onKeyEvent lets Escape close the view only when
    * this is greater than 0.
    */
   int                    containerPos;

   /**
    * Can be replaced later through setParentView; it is null for a top-level view if the caller
    * passes null.
    */
   InfoView               parentView;

   // Spec-related stuff
   InfoViewSpec           viewSpec;

   /**
    * Nesting level passed to every theme style and factory call, so the same style key can look
    * different at each level.
    */
   int                    level;

   /**
    * Null until the first setSpec, which forces that first call to apply the mode even when the
    * spec object is unchanged.
    */
   String                 currentModeName;

   // InfoSource 
   InfoSource             infoSource;

   /**
    * Kept free of duplicates by addRefreshListener, so each listener receives one call per fired
    * event.
    */
   LinkedList<RefreshListener>      refreshListeners;

   LinkedList<ModificationListener> modificationListeners;

   /**
    * Set to true by setIsModified or by onModified events from listened-to sources.
    */
   boolean                isModified;

   // Header Stuff 
   JPanel                 mainHeader;          // With title and custom-header components
   /**
    * Its component at index 0 is always titleLabel; clearTitlePane keeps that index and removes
    * everything after it.
    */
   JPanel                 headerTitlePane;     // Left Side of mainHeader
   /**
    * Holds a single subclass-supplied component in CENTER, which setHeaderPane replaces.
    */
   JPanel                 headerPane;          // Middle part of mainHeader 
   JLabel                 titleLabel;

   // Action-bar stuff
   protected JComponent   mainActionBar;
   protected JComponent   topActionBar;
   protected JComponent   bottomActionBar;

   // Scroller support
   JScrollPane            viewPaneScroller;

   /**
    * Current content component, placed either inside viewPaneScroller or directly in this panel's
    * CENTER, depending on useScroller.
    */
   JComponent             viewPane;

   /**
    * False by default and set to true by either setAllow... method; createView and setViewPane
    * read it, so it must be set before onShow builds the view.
    */
   boolean                useScroller;

   boolean                allowHorizontalScroll;

   boolean                allowVerticalScroll;

   /**
    * Fallback content used when setViewPane receives null, and the first content shown inside a
    * new scroller.
    */
   JPanel                 emptyView;

   // Focus-indicators
   FocusIndicator         viewFocusIndicator;

   /**
    * Stays null until createHeader runs, which is why the focus handlers check it before use.
    */
   FocusIndicator         headerFocusIndicator;

   /**
    * Tracks the view-level focus state driven by onViewGainedFocus and onViewLostFocus, which is
    * separate from Swing's own component focus.
    */
   boolean                hasFocus;

   // Default-Action stuff.
   HashMap<KeyStroke, ActionListener> actionShortcuts;

   /**
    * Set by populateActionBar when a button's spec name matches the bar's default action name;
    * Enter clicks it through performDefaultAction.
    */
   JButton                defaultActionButton;

   /**
    * Raised by setSpec and cleared by onShow, so components are rebuilt only after a spec or mode
    * change.
    */
   boolean                specChanged;

   /**
    * viewContainer must be non-null because the frame and theme are read from it immediately.
    */
   public JInfoView(InfoViewContainer viewContainer, InfoView parentView, int level)
   {
      this.setLayout(new BorderLayout());
      this.clientFrame = viewContainer.getClientFrame();
      this.viewContainer = viewContainer;
      this.parentView = parentView;

      this.containerPos = -1;
      this.level = level;
      this.currentModeName = null;
      this.infoSource = null;

      this.refreshListeners = new LinkedList<RefreshListener>();
      this.modificationListeners = new LinkedList<ModificationListener>();
      this.isModified = false;

      this.useScroller = false;
      this.allowHorizontalScroll = true;
      this.allowVerticalScroll = true;

      UITheme theme = clientFrame.getTheme();
      // The level-specific panel style is applied to this panel itself before any child exists.
      theme.getStyle(level, "infoview.panel").apply(this);

      // Shortcuts are filled from the mode spec in setSpec and from registerActionShortcut;
      // onKeyEvent looks them up by exact KeyStroke.
      this.actionShortcuts = new HashMap<KeyStroke, ActionListener>();
   }

   @Override
   public InfoView getParentView()
   {
      return parentView;
   }

   @Override
   public void setParentView(InfoView parent)
   {
      this.parentView = parent;
   }

   @Override
   public void bindInfoSource(InfoSource infoSource)
   {
      this.infoSource = infoSource;
   }

   @Override
   public final InfoSource getInfoSource()
   {
      return infoSource;
   }

   @Override
   public Font getBaseFont()
   {
      UIElementStyle infoViewStyle = this.clientFrame.getTheme().getStyle(level, "infoview.view");
      return infoViewStyle.getFont();
   }

   @Override
   public void setContainerPos(int containerPos)
   {
      this.containerPos = containerPos;
   }

   @Override
   public int getContainerPos()
   {
      return containerPos;
   }

   @Override
   public void onShow()
   {
      // Without a pending spec change, showing again keeps the existing components and their
      // state.
      if (this.specChanged)
      {
         this.specChanged = false;

         // Clears every child, including an earlier header, action bars and scroller, so the
         // rebuild starts empty.
         this.removeAll();
         this.validate();

         // Order matters: createActionBars places bars into mainHeader when it exists, and
         // createView then fills CENTER and WEST.
         this.createHeader();
         this.createActionBars();
         this.createView();

         // Lets each rebuilt action control compute its enabled state for the new mode.
         this.updateActions(new RefreshEvent(this, RefreshEvent.SHOW));
      }
   }

   @Override
   public void setMode(String modeName)
   {
      // Reuses the current spec, so setSpec must have run once before; only the mode name changes.
      this.setSpec(this.viewSpec, modeName);
   }

   @Override
   public void setSpec(InfoViewSpec viewSpec, String modeName)
   {
      // Acts only when the spec object differs, no mode is set yet, or the mode name differs by
      // equals.
      if (this.viewSpec != viewSpec || this.currentModeName == null || !this.currentModeName.equals(modeName))
      {
         // The mode is checked before any field changes, so an undefined mode leaves spec, mode
         // and shortcuts untouched.
         InfoViewModeSpec modeSpec = viewSpec.getModeSpec(modeName);
         if (modeSpec == null)
            throw new IllegalArgumentException("Mode '" + modeName + "' is not defined for view-spec '" + viewSpec.getName() + "'");

         // Marks the change that onShow will consume to rebuild the components.
         this.specChanged = (this.viewSpec != viewSpec || modeName != this.currentModeName);

         this.viewSpec = viewSpec;
         this.currentModeName = modeName;

         // Mode shortcuts are merged into the existing map with putAll, replacing entries that
         // have the same keystroke.
         HashMap shortcuts;
         shortcuts = modeSpec.getActionShortcuts();

         if (shortcuts != null)
            this.actionShortcuts.putAll(shortcuts);
      }
   }

   @Override
   public NoahContext getContext()
   {
      // Returns null when there is no container or the container has no frame, instead of failing.
      if (this.viewContainer == null)
         return null;

      ClientFrame clientFrame = this.viewContainer.getClientFrame();
      return (clientFrame != null) ? clientFrame.getClientContext() : null;
   }

   @Override
   public InfoViewContainer getViewContainer()
   {
      return this.viewContainer;
   }

   @Override
   public InfoViewSpec getSpec()
   {
      return this.viewSpec;
   }

   @Override
   public InfoViewModeSpec getCurrentModeSpec()
   {
      // Requires setSpec to have run; the mode is resolved again on every call, not cached.
      return this.viewSpec.getModeSpec(this.currentModeName);
   }

   @Override
   public abstract void updateView(RefreshEvent refresh);

   @Override
   public abstract void updateHeader(RefreshEvent refresh);

   @Override
   public void setIsModified(boolean state)
   {
      this.isModified = state;
      // Only a change to true refreshes the header and actions and notifies listeners; setting
      // false just clears the flag.
      if (state)
      {
         RefreshEvent refreshEvent = new RefreshEvent(this, RefreshEvent.MODIFIED);
         this.updateHeader(refreshEvent);
         this.updateActions(refreshEvent);

         this.fireModificationEvent(new ModificationEvent(this));
      }
   }

   @Override
   public boolean isModified()
   {
      return isModified;
   }

   @Override
   public void registerActionShortcut(KeyStroke shortCut, ActionListener actionListener)
   {
      this.actionShortcuts.put(shortCut, actionListener);
   }

   /**
    * Asks each ActionElement child to refresh its own status; other children, such as separators,
    * are skipped, and a null bar does nothing.
    */
   protected void updateActionBar(JComponent actionBar)
   {
      if (actionBar != null)
      {
         int controls = actionBar.getComponentCount();
         for (int i = 0; i < controls; i++)
         {
            Component control = actionBar.getComponent(i);
            if (control instanceof ActionElement)
               ((ActionElement) control).refreshControlStatus();
         }
      }

   }

   /**
    * The event itself is not inspected here; all three bars are refreshed the same way for every
    * event.
    */
   @Override
   public void updateActions(RefreshEvent refreshEvent)
   {
      this.updateActionBar(this.mainActionBar);
      this.updateActionBar(this.topActionBar);
      this.updateActionBar(this.bottomActionBar);
   }

   @Override
   public void refresh(RefreshEvent refresh)
   {
      // A view detached from any container ignores refreshes.
      if (this.getViewContainer() == null)
         return;

      NoahContext context = this.getContext();
      try
      {
         // The view, header and actions are updated only once an info source is bound, but
         // listeners are notified either way.
         if (this.infoSource != null)
         {
            this.updateView(refresh);
            this.updateHeader(refresh);
            this.updateActions(refresh);
         }

         // Forwards the same event to refresh listeners, so views chained through onRefresh
         // refresh in turn.
         this.fireRefreshEvent(refresh);
      } catch (Throwable exception)
      {
         // Any failure during the update or in a listener is logged through the client context and
         // not rethrown.
         context.logException(exception);
      }

   }

   @Override
   public void onRefresh(RefreshEvent refreshEvent)
   {
      this.refresh(refreshEvent);
   }

   @Override
   public void addRefreshListener(RefreshListener listener)
   {
      // Duplicates are rejected by equals, which keeps the listener list unique.
      if (!this.refreshListeners.contains(listener))
         this.refreshListeners.add(listener);
   }

   @Override
   public void removeRefreshListener(RefreshListener listener)
   {
      this.refreshListeners.remove(listener);
   }

   /**
    * Listeners are called in registration order.
    */
   protected void fireRefreshEvent(RefreshEvent refresh)
   {
      Iterator<RefreshListener> iterator = this.refreshListeners.iterator();
      while (iterator.hasNext())
      {
         RefreshListener next = iterator.next();
         next.onRefresh(refresh);
      }
   }

   @Override
   public void addModificationListener(ModificationListener listener)
   {
      if (!this.modificationListeners.contains(listener))
         this.modificationListeners.add(listener);
   }

   @Override
   public void removeModificationListener(ModificationListener listener)
   {
      this.modificationListeners.remove(listener);
   }

   protected void fireModificationEvent(ModificationEvent modEvent)
   {
      Iterator<ModificationListener> iterator = this.modificationListeners.iterator();
      while (iterator.hasNext())
      {
         iterator.next().onModified(modEvent);
      }
   }

   /**
    * Builds a header holder with mainHeader in CENTER and the header focus indicator in WEST.
    * Inside mainHeader, the title pane goes WEST and headerPane goes CENTER; createActionBars
    * later adds bars to SOUTH and EAST.
    */
   protected void createHeader()
   {
      UITheme theme = this.clientFrame.getTheme();

      JPanel headerHolder = new JPanel();
      headerHolder.setLayout(new BorderLayout());
      theme.getStyle(level, "infoview.header").apply(headerHolder);

      this.headerTitlePane = new JPanel(new FlowLayout(FlowLayout.LEFT));
      this.headerTitlePane.setOpaque(false);

      // A single space gives the label a real text height before any title is set, so the measured
      // headerHeight is not zero.
      this.titleLabel = new JLabel(" ");
      theme.getStyle(level, "infoview.header.label").apply(titleLabel);
      this.headerTitlePane.add(titleLabel);

      // This height is measured once and used both for the optional fixed title width and for the
      // themed header panel.
      int headerHeight = this.headerTitlePane.getPreferredSize().height;

      // UNLIMITED in the spec means no width limit; otherwise the title pane gets that width at the
      // measured height.
      if (this.viewSpec.getMaxTitleWidth() != InfoViewSpec.UNLIMITED)
         this.headerTitlePane.setPreferredSize(new Dimension(this.viewSpec.getMaxTitleWidth(), headerHeight));

      // The theme creates the header panel at the measured height; the code here adds the title
      // pane and headerPane to it with BorderLayout regions.
      this.mainHeader = theme.createViewHeader(level, headerHeight);
      theme.getStyle(level, "infoview.header.pane").apply(this.mainHeader);
      this.mainHeader.add(this.headerTitlePane, BorderLayout.WEST);

      this.headerPane = new JPanel(new BorderLayout());
      this.headerPane.setOpaque(false);

      this.mainHeader.add(headerPane, BorderLayout.CENTER);

      headerHolder.add(this.mainHeader, BorderLayout.CENTER);

      this.headerFocusIndicator = theme.createFocusIndicator(level);
      // The indicator is cast to JComponent, so the theme's FocusIndicator implementation must be
      // a Swing component.
      headerHolder.add((JComponent) this.headerFocusIndicator, BorderLayout.WEST);

      this.add(headerHolder, BorderLayout.NORTH);
   }

   /**
    * Removes only the extra components added through addToTitlePane; it assumes createHeader has
    * already created the pane.
    */
   protected void clearTitlePane()
   {
      // Keep the first label intact
      while (this.headerTitlePane.getComponentCount() > 1)
      {
         this.headerTitlePane.remove(1);
      }
      this.headerTitlePane.validate();
   }

   protected void addToTitlePane(JComponent titilePaneComponent)
   {
      this.headerTitlePane.add(titilePaneComponent);
   }

   protected boolean hasTitlePane()
   {
      return this.headerTitlePane != null;
   }

   /**
    * Swaps the middle header content by clearing headerPane and placing the new component in
    * CENTER.
    */
   protected void setHeaderPane(JComponent headerComponent)
   {
      this.headerPane.removeAll();
      this.headerPane.add(headerComponent, BorderLayout.CENTER);
   }

   /**
    * Does nothing before createHeader has run; the tooltip repeats the title so it stays readable
    * when the title pane width is limited.
    */
   protected void setTitleText(String title)
   {
      if (this.titleLabel != null)
      {
         this.titleLabel.setText(title);
         this.titleLabel.setToolTipText(title);
         this.titleLabel.repaint();
      }
   }

   protected boolean hasTitle()
   {
      return this.titleLabel != null;
   }

   @Override
   public void performDefaultAction()
   {
      // doClick(0) fires the button's action at once, without the visible press delay.
      if (this.defaultActionButton != null)
      {
         this.defaultActionButton.doClick(0);
      }
   }

   @Override
   public void performAction(String actionElementName)
   {
      // Searches the main bar first and then the top bar; the bottom bar is never searched by
      // name.
      if (!this.performAction(this.mainActionBar, actionElementName))
         this.performAction(this.topActionBar, actionElementName);
   }

   /**
    * Matches only JButton children whose component name equals the given name, clicks the first
    * match, and returns true; a null bar or no match returns false.
    */
   protected boolean performAction(JComponent actionBar, String actionElementName)
   {
      if (actionBar != null)
      {
         int controls = actionBar.getComponentCount();
         for (int i = 0; i < controls; i++)
         {
            Component control = actionBar.getComponent(i);
            if (control instanceof JButton && ((JButton) control).getName().equals(actionElementName))
            {
               ((JButton) control).doClick(0);
               return true;
            }
         }
      }
      return false;
   }

   /* Returns true iff at least one element is added. false otherwise */
   protected boolean populateActionBar(JComponent actionBar, ActionBarSpec actionSpec)
   {
      // Null entries in the spec array act as separator markers. Allowed actions become controls
      // created through Noah.createActionElement.
      UITheme theme = this.getViewContainer().getClientFrame().getTheme();
      boolean hasElements = false;
      String defActName = actionSpec.getDefaultActionName();

      ActionControlSpec[] actionControls = actionSpec.getActions();
      int controls = actionControls.length;
      NoahContext context = this.clientFrame.getClientContext();
      boolean separatorAdded = false;

      for (int i = 0; i < controls; i++)
      {
         ActionControlSpec actionSpecItem = actionControls[i];

         if (actionSpecItem != null)
         {
            try
            {
               // Actions that the client context does not allow are left out entirely.
               if (actionSpecItem.isAllowed(context))
               {

                  JComponent control = (JComponent) Noah.createActionElement(this, actionSpecItem);
                  actionBar.add(control);

                  // Resetting this after each real control lets the next null entry add a
                  // separator again, but a run of nulls yields only one.
                  separatorAdded = false;

                  // The default button is picked by spec name and only when the created control is
                  // a JButton.
                  if (defActName != null && actionSpecItem.getName(this).equals(defActName) && JButton.class.isInstance(control))
                     this.defaultActionButton = (JButton) control;

                  hasElements = true;
               }
            } catch (Exception refEx)
            {
               // A failure to create one action is logged, and the loop goes on with the rest, so
               // one bad entry does not empty the bar.
               this.clientFrame.getClientContext().logException(refEx);
            }

         } else if (i < controls - 1 && !separatorAdded)
         {
            // A separator is never added for a null in the last position. For example, [A, null,
            // null, B, null] produces A, separator, B, while [null, A] produces separator, A.
            JSeparator separator = theme.createSeparator(JSeparator.VERTICAL);
            // Fixed at 10 pixels wide and as tall as the spec's buttons, so it lines up with the
            // controls.
            separator.setPreferredSize(new Dimension(10, actionSpec.getButtonHeight()));
            actionBar.add(separator);
            separatorAdded = true;
         }
      }

      return hasElements;
   }

   /**
    * Each bar is styled and populated, and it is attached only when populateActionBar reports at
    * least one control. Empty bars are still kept in the fields, so updateActions and
    * performAction can safely visit them.
    */
   protected void createActionBars()
   {
      UITheme theme = this.clientFrame.getTheme();
      InfoViewModeSpec modeSpec = this.getCurrentModeSpec();

      this.mainActionBar = new JPanel(new AdjustingFlowLayout(FlowLayout.LEADING, 3, 3));
      theme.getStyle(level, "infoview.actions.side.panel").apply(this.mainActionBar);
      if (this.populateActionBar(this.mainActionBar, modeSpec.getMainActionBar()))
      {
         // With a header, the main bar sits under the title row; without one, it takes this
         // panel's NORTH.
         if (this.mainHeader != null)
            this.mainHeader.add(this.mainActionBar, BorderLayout.SOUTH);
         else
            this.add(this.mainActionBar, BorderLayout.NORTH);
      }

      this.topActionBar = new Box(BoxLayout.X_AXIS);
      theme.getStyle(level, "infoview.actions.top.panel").apply(topActionBar);
      // The top bar is attached only inside mainHeader; with no header it stays detached even when
      // populated.
      if (this.populateActionBar(this.topActionBar, modeSpec.getTopActionBar()))
      {
         if (this.mainHeader != null)
            this.mainHeader.add(this.topActionBar, BorderLayout.EAST);
      }

      this.bottomActionBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      theme.getStyle(level, "infoview.actions.side.panel").apply(this.bottomActionBar);
      if (this.populateActionBar(this.bottomActionBar, modeSpec.getBottomActionBar()))
         this.add(this.bottomActionBar, BorderLayout.SOUTH);

      // Fills this panel's EAST with a styled 1x20 placeholder above vertical glue, which gives
      // the right edge a fixed strip.
      Box southHolder = new Box(BoxLayout.Y_AXIS);
      JPlaceHolder placeHolder = new JPlaceHolder(1, 20);
      theme.getStyle(level, "infoview.actions.side.panel").apply(placeHolder);
      southHolder.add(placeHolder);
      southHolder.add(Box.createVerticalGlue());
      this.add(southHolder, BorderLayout.EAST);
   }

   /**
    * Adds the left and right insets of the themed button border to the main bar's button width.
    * For example, insets of 4 and 4 with a button width of 24 give 32.
    */
   protected int calculateActionBarWidth(UITheme theme)
   {
      int width = 0;

      UIElementStyle actionButtonStyle = theme.getStyle(this.getLevel(), "infoview.actions.button");

      // A throwaway button is styled only so the border can report its insets for a real button.
      JButton button = new JButton();
      actionButtonStyle.apply(button);

      Border btnBorder = actionButtonStyle.getBorder();
      if (btnBorder != null)
      {
         Insets borderInsets = btnBorder.getBorderInsets(button);
         width += (borderInsets.left + borderInsets.right);
      }

      InfoViewModeSpec modeSpec = this.getCurrentModeSpec();
      width += modeSpec.getMainActionBar().getButtonWidth();

      return width;
   }

   public void setAllowHorizontalScroll(boolean allowHorizontalScroller)
   {
      this.allowHorizontalScroll = allowHorizontalScroller;
      // Calling either setter turns scrolling on, even when the argument is false.
      this.useScroller = true;
   }

   public void setAllowVerticalScroll(boolean allowVerticalScroller)
   {
      this.allowVerticalScroll = allowVerticalScroller;
      this.useScroller = true;
   }

   protected void resetScroller()
   {
      // Reset scroller-view-position
      if (this.useScroller)
      {
         JViewport vPort = this.viewPaneScroller.getViewport();
         Point vPoint = vPort.getViewPosition();
         // Skips setting the position when the view is already at the origin.
         if (vPoint.x != 0 || vPoint.y != 0)
            vPort.setViewPosition(new Point(0, 0));
      }
   }

   protected void addVerticalScrollListener(AdjustmentListener adjListener)
   {
      // viewPaneScroller exists only after createView ran with useScroller set; the listener is
      // added only if that direction was allowed.
      if (this.allowVerticalScroll)
         this.viewPaneScroller.getVerticalScrollBar().addAdjustmentListener(adjListener);
   }

   protected void addHorizontalScrollListener(AdjustmentListener adjListener)
   {
      if (this.allowHorizontalScroll)
         this.viewPaneScroller.getHorizontalScrollBar().addAdjustmentListener(adjListener);
   }

   protected boolean isVerticalScrollingEvent(AdjustmentEvent adjEvent)
   {
      // Compares by identity with the scroller's vertical bar; anything else, including the
      // horizontal bar, counts as not vertical.
      return (adjEvent.getAdjustable() == this.viewPaneScroller.getVerticalScrollBar());
   }

   protected void createView()
   {
      UITheme theme = this.clientFrame.getTheme();
      this.emptyView = new JPanel();

      if (this.useScroller)
      {
         // Each allowed direction gets AS_NEEDED scroll bars, and a disallowed direction gets
         // NEVER.
         this.viewPaneScroller = theme.createScrollPane(this.allowVerticalScroll ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
               : JScrollPane.VERTICAL_SCROLLBAR_NEVER, this.allowHorizontalScroll ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
               : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER, level);

         // The scroller starts with the empty view until a subclass sets its real content.
         this.setViewPane(emptyView);
         this.add(this.viewPaneScroller, BorderLayout.CENTER);
      }

      // Without a scroller, only the focus indicator is added here; the content arrives later
      // through setViewPane.
      this.viewFocusIndicator = theme.createFocusIndicator(level);
      this.add((JComponent) this.viewFocusIndicator, BorderLayout.WEST);
   }

   protected JComponent getViewPane()
   {
      return this.viewPane;
   }

   protected void setViewPane(JComponent viewPane)
   {
      this.setViewPane(viewPane, true);
   }

   protected void setViewPane(JComponent viewPane, boolean doApplyViewStyle)
   {
      // A null pane falls back to emptyView, so viewPane is never null after this call.
      if (viewPane == null)
         viewPane = this.emptyView;

      this.viewPane = viewPane;

      if (doApplyViewStyle)
      {
         UITheme theme = this.clientFrame.getTheme();
         theme.getStyle(level, "infoview.view").apply(viewPane);
      }

      if (this.useScroller)
      {
         // With a scroller, the pane becomes the viewport view instead of a direct child of this
         // panel.
         this.viewPaneScroller.setViewportView(this.viewPane);

         // Tables scroll in simple mode
         if (JTable.class.isAssignableFrom(viewPane.getClass()))
            this.viewPaneScroller.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
      } else
         this.add(this.viewPane, BorderLayout.CENTER);
   }

   @Override
   public int getLevel()
   {
      return this.level;
   }

   @Override
   public boolean hasFocus()
   {
      return this.hasFocus;
   }

   /**
    * Moves focus back to the component the subclass reports as last focused, and returns true
    * without checking whether the request succeeded.
    */
   @Override
   public boolean requestFocusInWindow()
   {
      Component focusedComp = this.getLastFocusedComponent();
      if (focusedComp != null)
      {
         focusedComp.requestFocusInWindow();
         return true;
      }
      return super.requestFocusInWindow();
   }

   @Override
   public void onViewGainedFocus(Component eventSource)
   {
      // The guard makes repeated gain events cheap; only a real change updates the indicators.
      if (!this.hasFocus)
      {
         this.hasFocus = true;
         if (this.headerFocusIndicator != null)
            this.headerFocusIndicator.setShowsFocus(true);
         // viewFocusIndicator is used without a null check, so these focus handlers expect
         // createView to have run.
         this.viewFocusIndicator.setShowsFocus(true);
      }
   }

   @Override
   public void onViewLostFocus(Component eventSource)
   {
      if (this.hasFocus)
      {
         this.hasFocus = false;
         if (this.headerFocusIndicator != null)
            this.headerFocusIndicator.setShowsFocus(false);
         this.viewFocusIndicator.setShowsFocus(false);
      }
   }

   protected abstract Component getLastFocusedComponent();

   protected void onEscape()
   {
      this.viewContainer.removeViews(this, 0);
   }

   @Override
   public boolean onKeyEvent(KeyEvent keyEvent)
   {
      boolean isProcessed = false;

      // A key already consumed elsewhere counts as handled.
      if (keyEvent.isConsumed())
         return true;

      int evtId = keyEvent.getID();
      int keyCode = keyEvent.getKeyCode();

      // Ignore the release of a lone modifier key
      if (evtId == KeyEvent.KEY_RELEASED && keyCode != KeyEvent.VK_SHIFT && keyCode != KeyEvent.VK_CONTROL
            && keyCode != KeyEvent.VK_ALT)
      {
         // Form elements get the first chance to handle the key; if one does, the view does
         // nothing more.
         if (AbstractFormElement.elementOnKeyEvent(keyEvent))
            return true;

         // Let the element decide to use the key
         if (AbstractFormElement.elementUsesKey(keyEvent))
            return false;

         // Leave keys of filter cell editors to the editor
         if (FilterCellEditor.class.isAssignableFrom(keyEvent.getSource().getClass()))
            return false;

         // Enter runs the default action; if there is no default button, the key is still marked
         // processed and consumed.
         if (UITheme.isEnterKey(keyEvent))
         {
            this.performDefaultAction();
            isProcessed = true;
         } else if (UITheme.isEscapeKey(keyEvent))
         {
            // Escape is honored only for views at container position 1 or higher, so views at 0 or
            // unplaced ones stay open. Escape is never marked processed here.
            if (this.containerPos > 0)
               this.onEscape();
         } else
         {
            // Any other key is looked up as an exact KeyStroke, modifiers included, in the
            // shortcut map.
            KeyStroke currentKeystroke = KeyStroke.getKeyStrokeForEvent(keyEvent);
            ActionListener actionListener = this.actionShortcuts.get(currentKeystroke);
            if (actionListener != null)
            {
               // Commit the active field before running the shortcut action
               this.commitCurrentField();
               actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

               isProcessed = true;
            }
         }
      }

      // Only keys this view handled are consumed; keys left to elements or editors return false
      // and pass on unconsumed.
      if (isProcessed)
         keyEvent.consume();

      return isProcessed;
   }

   public void commitCurrentField()
   {
      // Does nothing by default; subclasses may override
   }

   /**
    * Lets this view act as a listener on other views, so a child's modification marks this view
    * modified too.
    */
   @Override
   public void onModified(ModificationEvent modifyEvent)
   {
      setIsModified(true);
   }

   /**
    * Widths are summed and heights take the maximum. For example, a title pane of 120x20 and a
    * header pane of 200x24 give 320x24.
    */
   protected Dimension calcHeaderSize()
   {
      int height = 0, width = 0;

      if (this.headerTitlePane != null)
      {
         Dimension curDim = this.calcComponentSize(this.headerTitlePane);
         width = width + curDim.width;
         height = Math.max(height, curDim.height);
      }

      if (this.headerPane != null)
      {
         Dimension curDim = this.calcComponentSize(this.headerPane);
         width = width + curDim.width;
         height = Math.max(height, curDim.height);
      }

      return new Dimension(width, height);
   }

   /**
    * Returns the preferred size plus the border insets from calcComponentBorderSize; null gives
    * 0x0.
    */
   protected Dimension calcComponentSize(JComponent component)
   {
      int height, width;

      if (component == null)
      {
         height = width = 0;
      } else
      {
         Dimension borderDimension = this.calcComponentBorderSize(component);

         height = (int) component.getPreferredSize().getHeight() + borderDimension.height;
         width = (int) component.getPreferredSize().getWidth() + borderDimension.width;
      }

      return new Dimension(width, height);
   }

   /**
    * Sums the top and bottom insets for height and the left and right insets for width; a missing
    * border gives 0x0.
    */
   protected Dimension calcComponentBorderSize(JComponent component)
   {
      int height, width;

      if (component == null)
      {
         height = width = 0;
      } else
      {
         Border cmpBorder = component.getBorder();

         height = 0;
         if (cmpBorder != null)
            height = height + cmpBorder.getBorderInsets(component).top + cmpBorder.getBorderInsets(component).bottom;

         width = 0;
         if (cmpBorder != null)
            width = width + cmpBorder.getBorderInsets(component).left + cmpBorder.getBorderInsets(component).right;
      }
      return new Dimension(width, height);
   }

   protected boolean specHasChanged()
   {
      return this.specChanged;
   }

   /**
    * Lets subclasses force or cancel a rebuild on the next onShow.
    */
   protected void setSpecHasChanged(boolean specChanged)
   {
      this.specChanged = specChanged;
   }

   @Override
   public void dispose()
   {
      // Only removes the child components; listeners and fields keep their references.
      this.removeAll();
   }
}
