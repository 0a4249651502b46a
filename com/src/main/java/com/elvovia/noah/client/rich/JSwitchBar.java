/*
 * Builds a vertical navigation bar from a SwitchBarSpec and opens the chosen view in the client
 * frame. Each section is a toggle button over a scrolling column of view buttons. Section buttons
 * are split between a top panel, which holds the buttons up to and including the current section,
 * and a bottom panel, which holds the rest. The current section's view column sits between them in
 * the center. Button clicks, goTo paths and Ctrl+PageUp/PageDown key releases all lead into
 * setCurrentSection and selectView, which keep currentSection, the remembered view of each section
 * and the button highlights in step. Each selection looks up an InfoViewSpec by name and hands it
 * to the frame through one reused InfoViewsContents.
 */
package com.elvovia.noah.client.rich;

import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.spec.navigate.InfoViewSpecRef;
import com.elvovia.noah.client.spec.navigate.NavigationPathSpec;
import com.elvovia.noah.client.spec.navigate.SwitchBarSectionSpec;
import com.elvovia.noah.client.spec.navigate.SwitchBarSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FontManager;
import com.elvovia.noah.common.tools.UITools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class JSwitchBar extends JPanel implements ActionListener {

	private static final long serialVersionUID = -8989209385490492561L;

	/**
	 * Each button name is a prefix plus the spec name. actionPerformed uses the prefix to tell
	 * section clicks from view clicks, and the spec name is recovered by stripping the prefix, so
	 * a name must keep it.
	 */
	protected static final String SECTION_PREFIX = "SECTION@";
	protected static final String VIEW_PREFIX = "VIEW@";

	JClientFrame clientFrame;
	SwitchBarSpec spec;
	/**
	 * The same contents object is filled and reopened for every view that selectView shows.
	 */
	InfoViewsContents contents;
	/**
	 * Parallel arrays indexed by a section's position in the spec: the section's toggle button,
	 * and the scroll pane that wraps its column of view buttons.
	 */
	JToggleButton sectionButtons[];
	JComponent sectionToolBars[];
	/**
	 * Index of the shown section, or -1 before any section has been selected; methods that index
	 * the arrays with it need it to be 0 or more.
	 */
	int currentSection;
	/**
	 * For each section, the index of its last selected view button, so returning to a section by
	 * name reopens that view.
	 */
	int currentView[];
	/**
	 * topSet holds buttons 0 through currentSection and bottomSet holds the rest, both in spec
	 * order.
	 */
	JPanel topSet, bottomSet;
	int barWidth;
	JPanel toolbarPanel;

	public JSwitchBar(JClientFrame clientFrame, SwitchBarSpec spec) {
		this.clientFrame = clientFrame;
		this.spec = spec;
		contents = new InfoViewsContents();
		// Build this panel
		UIElementStyle style = clientFrame.getTheme().getStyle(1,
				"switchbar.panel");
		style.apply(this);
		// Build the section controls and panels
		barWidth = spec.getWidth();
		setLayout(new BorderLayout());
		// No section is current after this, so nothing appears in the center until
		// selectFirstSection, setCurrentSection or goTo runs.
		createSectionButtons();
	}

	/**
	 * Switches to the path's section, which reopens that section's remembered view, then clears
	 * that highlight and selects the view named in the path. An unknown section name leaves the
	 * current section in place.
	 */
	public void goTo(NavigationPathSpec path) {
		setCurrentSection(path.getSectionName());
		unselectView();
		selectView(path.getInfoViewName());
	}

	/**
	 * Sets the state outright, unlike toggleSectionButton. A selected button is shaded with
	 * UITools.darker(background, 0.24), and an unselected one gets the plain style background
	 * back.
	 */
	protected void setViewButton(JToggleButton button, boolean selected) {
		UIElementStyle style = clientFrame.getTheme().getStyle(1,
				"switchbar.button");
		button.setSelected(selected);
		if (button.isSelected()) {
			button.setBackground(UITools.darker(style.getBackground(), 0.24));
		} else {
			button.setBackground(style.getBackground());
		}
	}

	protected void toggleSectionButton(JToggleButton toggle) {
		UITheme theme = clientFrame.getTheme();
		UIElementStyle style = theme.getStyle(1,
				"switchbar.section.button");
		int fontStyle;
		// This flips the state rather than setting it, so each section button must be toggled once
		// when it becomes current and once when it stops being current; setCurrentSection keeps
		// that pairing.
		toggle.setSelected(!toggle.isSelected());
		if (toggle.isSelected()) {
			toggle.setBackground(UITools.darker(style.getBackground(), 0.24));
			fontStyle = Font.BOLD;
		} else {
			toggle.setBackground(style.getBackground());
			fontStyle = Font.PLAIN;
		}
		// Rebuilds the font from the theme's base font name and size: bold for the current
		// section, plain otherwise.
		Font font = theme.getStyle(1).getFont();
		toggle.setFont(FontManager.create(font.getFontName(), fontStyle, font
				.getSize()));
	}

	protected JToggleButton createSectionButton(UITheme theme, Icon icon,
			String name, String label) {
		UIElementStyle style = theme.getStyle(1,
				"switchbar.section.button");
		// Passes this bar to the factory as the listener; actionPerformed casts every event source
		// to JToggleButton.
		JToggleButton toggle = theme.createToggleButton(1, true,
				icon, name, label, barWidth, 23, this);
		style.apply(toggle);
		toggle.setOpaque(true);
		return toggle;
	}

	protected JToggleButton createViewButton(UITheme theme, Icon icon,
			String name, String label) {
		UIElementStyle style = theme.getStyle(1,
				"switchbar.button");
		JToggleButton toggle = theme.createToggleButton(1, false,
				icon, name, label, barWidth - 2, 96, this);
		style.apply(toggle);
		toggle.setOpaque(true);
		// Puts the label under the icon, centered.
		toggle.setVerticalTextPosition(SwingConstants.BOTTOM);
		toggle.setHorizontalTextPosition(SwingConstants.CENTER);
		return toggle;
	}

	protected void createSectionButtons() {
		UITheme theme = clientFrame.getTheme();
		UIElementStyle style = theme.getStyle(1,
				"switchbar.section.panel");
		UIElementStyle sbstyle = theme.getStyle(1,
				"switchbar.section.scrollbar");
		UIElementStyle bstyle = theme.getStyle(1,
				"switchbar.button");
		JToggleButton sectionButton;
		InfoViewSpecRef infoViewRefs[];
		SwitchBarSectionSpec section;
		SwitchBarSectionSpec xsections[] = spec.getSections();
		int sectionIndex, infoViewIndex, infoViewCount;
		int sections = xsections.length;
		// All three arrays are sized by the section count and share its indices.
		sectionButtons = new JToggleButton[sections];
		currentView = new int[sections];
		sectionToolBars = new JComponent[sections];
		for (sectionIndex = 0; sectionIndex < sections; sectionIndex++) {
			section = xsections[sectionIndex];
			// Create the button
			sectionButton = createSectionButton(theme, section.getIcon(),
					SECTION_PREFIX + section.getName(), section.getName());
			sectionButtons[sectionIndex] = sectionButton;
			currentView[sectionIndex] = 0;
			// Create the section panel
			infoViewRefs = section.getInfoViewRefs();
			infoViewCount = infoViewRefs.length;
			Box sectionPanel = new Box(BoxLayout.Y_AXIS);
			style.apply(sectionPanel);
			JScrollPane scrollPane = theme.createScrollPane(
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER, 1, 0,
					false);
			scrollPane.getViewport().setBackground(bstyle.getBackground());
			scrollPane.setViewportView(sectionPanel);
			JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
			sbstyle.apply(scrollBar);
			scrollBar.setOpaque(false);
			// Makes one unit scroll step as large as a block step.
			scrollBar.setUnitIncrement(scrollBar.getBlockIncrement());
			// Narrows the vertical scroll bar to 7 pixels and keeps its preferred height.
			Dimension size = new Dimension(7, scrollBar
					.getPreferredSize().height);
			scrollBar.setMaximumSize(size);
			scrollBar.setPreferredSize((Dimension) size.clone());
			for (infoViewIndex = 0; infoViewIndex < infoViewCount; infoViewIndex++) {
				InfoViewSpecRef infoViewRef = infoViewRefs[infoViewIndex];
				// View icons are scaled to 64 by 64. A button's position in the Box is its view
				// index, which selectView, unselectView and currentView rely on.
				sectionPanel
						.add(createViewButton(theme, UITools.adjustIconSize(
								infoViewRef.getIcon(), 64, 64), VIEW_PREFIX
								+ infoViewRef.getName(), infoViewRef.getName()));
			}
			sectionToolBars[sectionIndex] = scrollPane;
		}
		// Place the buttons and section panels in the panel
		topSet = new JPanel();
		BoxLayout layout = new BoxLayout(topSet, BoxLayout.Y_AXIS);
		topSet.setLayout(layout);
		// This reads index 0, so the spec must hold at least one section; at first only the first
		// section button is on top.
		topSet.add(sectionButtons[0]);
		this.add(topSet, BorderLayout.NORTH);
		bottomSet = new JPanel();
		layout = new BoxLayout(bottomSet, BoxLayout.Y_AXIS);
		bottomSet.setLayout(layout);
		for (sectionIndex = 1; sectionIndex < sections; sectionIndex++) {
			bottomSet.add(sectionButtons[sectionIndex]);
		}
		this.add(bottomSet, BorderLayout.SOUTH);
		// With no current section, unselectView does nothing and the first switch skips the
		// cleanup of an old section.
		currentSection = -1;
		toolbarPanel = new JPanel(new BorderLayout());
		style.apply(toolbarPanel);
		// Caps the center panel at barWidth wide and 1024 high, with a preferred height of 100.
		Dimension size = new Dimension(barWidth, 1024);
		toolbarPanel.setMaximumSize(size);
		size = (Dimension) size.clone();
		size.height = 100;
		toolbarPanel.setPreferredSize(size);
		this.add(toolbarPanel, BorderLayout.CENTER);
	}

	/**
	 * Looks up the named view in the current section. A lookup exception is logged and null is
	 * returned, and selectView then passes that null to the contents.
	 */
	public InfoViewSpec getCurrentSectionView(String infoViewName) {
		SwitchBarSectionSpec section = getCurrentSection();
		NoahContext ctx = clientFrame.getClientContext();
		InfoViewSpec spec = null;
		try {
			spec = section.getInfoView(ctx, infoViewName);
		} catch (Exception e) {
			ctx.logException(e);
		}
		return spec;
	}

	public SwitchBarSectionSpec getCurrentSection() {
		// Recovers the section name from the current button's name, so currentSection must be 0 or
		// more.
		String sectionName = sectionButtons[currentSection].getName();
		sectionName = sectionName.substring(SECTION_PREFIX.length());
		return spec.getSection(sectionName);
	}

	public void setCurrentSection(String sectionName) {
		String buttonName = SECTION_PREFIX + sectionName;
		int sections = sectionButtons.length;
		for (int sectionIndex = 0; sectionIndex < sections; sectionIndex++) {
			if (sectionButtons[sectionIndex].getName().equals(buttonName)) {
				// Reopens the view last chosen in that section; a name that matches no button
				// changes nothing.
				setCurrentSection(sectionIndex, currentView[sectionIndex]);
				break;
			}
		}
	}

	public void selectFirstSection() {
		setCurrentSection(0, 0);
	}

	/**
	 * Example with four sections: moving from 0 to 2 moves buttons 1 and 2 from bottomSet to the
	 * end of topSet, which leaves top 0,1,2 and bottom 3. Moving back to 0 reinserts 1 and 2 at
	 * positions 0 and 1 of bottomSet, which gives 1,2,3.
	 */
	protected void setCurrentSection(int newSection, int newView) {
		// Choosing the current section again returns at once, so the shown view is not reopened.
		if (newSection == currentSection) {
			return;
		}
		unselectView();
		int index;
		if (newSection > currentSection) {
			for (index = currentSection + 1; index <= newSection; index++) {
				bottomSet.remove(sectionButtons[index]);
				topSet.add(sectionButtons[index]);
			}
		} else {
			int count = 0;
			for (index = newSection + 1; index <= currentSection; index++) {
				topSet.remove(sectionButtons[index]);
				bottomSet.add(sectionButtons[index], null, count++);
			}
		}
		// Both panels must be revalidated so their layouts pick up the moved buttons.
		topSet.revalidate();
		bottomSet.revalidate();
		// Skipped on the first switch, while currentSection is still -1 and the center is empty.
		if (currentSection >= 0) {
			toolbarPanel.remove(sectionToolBars[currentSection]);
			toggleSectionButton(sectionButtons[currentSection]);
		}
		currentSection = newSection;
		toggleSectionButton(sectionButtons[currentSection]);
		toolbarPanel.add(sectionToolBars[currentSection], BorderLayout.CENTER);
		// Must run after currentSection is updated, because selectView indexes with it; a newView
		// of -1 picks the last view.
		selectView(newView);
	}

	public void actionPerformed(ActionEvent event) {
		JToggleButton button = (JToggleButton) event.getSource();
		String buttonName = button.getName();
		if (buttonName.startsWith(SECTION_PREFIX)) {
			String sectionName = buttonName.substring(SECTION_PREFIX.length());
			// Swing has already flipped the clicked toggle. Clearing it first lets
			// toggleSectionButton turn it on for a new section. The check below turns it back on
			// when the click was on the section already shown, where setCurrentSection returns
			// early.
			button.setSelected(false);
			setCurrentSection(sectionName);
			if (button == sectionButtons[currentSection]) {
				button.setSelected(true);
			}
		} else if (buttonName.startsWith(VIEW_PREFIX)) {
			unselectView();
			JScrollPane pane = (JScrollPane) sectionToolBars[currentSection];
			Box sectionContainer = (Box) pane.getViewport().getView();
			int components = sectionContainer.getComponentCount();
			// The view index is the clicked button's position in the current section's Box.
			for (int buttonIndex = 0; buttonIndex < components; buttonIndex++) {
				if (sectionContainer.getComponent(buttonIndex) == button) {
					selectView(buttonIndex);
					break;
				}
			}
		}

	}

	/**
	 * Clears the highlight on the current section's remembered view, and does nothing before a
	 * section is chosen.
	 */
	protected void unselectView() {
		if (currentSection < 0) {
			return;
		}
		JScrollPane pane = (JScrollPane) sectionToolBars[currentSection];
		Box sectionContainer = (Box) pane.getViewport().getView();
		JToggleButton button = (JToggleButton) sectionContainer
				.getComponent(currentView[currentSection]);
		setViewButton(button, false);
	}

	protected void selectView(String infoViewName) {

		JScrollPane pane = (JScrollPane) sectionToolBars[currentSection];
		Box sectionContainer = (Box) pane.getViewport().getView();
		int components = sectionContainer.getComponentCount();
		JToggleButton button;
		String name;
		// Each button whose stripped name matches is selected and opened; if none matches, nothing
		// is selected or opened.
		for (int buttonIndex = 0; buttonIndex < components; buttonIndex++) {
			button = (JToggleButton) sectionContainer
					.getComponent(buttonIndex);
			name = button.getName().substring(VIEW_PREFIX.length());
			if (name.equals(infoViewName)) {
				selectView(buttonIndex);
			}
		}
	}

	protected void selectView(int viewIndex) {
		JScrollPane pane = (JScrollPane) sectionToolBars[currentSection];
		Box sectionContainer = (Box) pane.getViewport().getView();
		// A negative index means the last button, as selectPreviousView uses it. An index past the
		// end returns without changing currentView or opening anything.
		if (viewIndex < 0) {
			viewIndex = sectionContainer.getComponentCount() - 1;
		}
		if (viewIndex >= sectionContainer.getComponentCount()) {
			return;
		}
		currentView[currentSection] = viewIndex;
		JToggleButton button = (JToggleButton) sectionContainer
				.getComponent(viewIndex);
		setViewButton(button, true);
		String viewName = button.getName();
		viewName = viewName.substring(VIEW_PREFIX.length());
		// Render the contents and the info view
		try {
			contents.setSpec(getCurrentSectionView(viewName));
			clientFrame.open(null, contents);
		} catch (Throwable t) {
			clientFrame.getClientContext().logException(t);
		}
	}

	protected void selectNextView() {
		unselectView();
		JScrollPane pane = (JScrollPane) sectionToolBars[currentSection];
		Box sectionContainer = (Box) pane.getViewport().getView();
		// Example with three sections: on the last view of section 2, the next step wraps to
		// section 0, view 0. With only one section, it wraps to view 0 of that same section.
		if (currentView[currentSection] < sectionContainer.getComponentCount() - 1) {
			currentView[currentSection]++;
			selectView(currentView[currentSection]);
		} else {
			int nextSectionIndex = currentSection;
			int sections = sectionToolBars.length;
			if (++nextSectionIndex == sections) {
				nextSectionIndex = 0;
			}
			if (nextSectionIndex == currentSection) {
				selectView(0);
			} else {
				setCurrentSection(nextSectionIndex, 0);
			}
		}
	}

	protected void selectPreviousView() {
		unselectView();
		// Works like selectNextView in reverse. Before the first view it moves to the previous
		// section, wrapping from 0 to the last one, and -1 makes selectView pick that section's
		// last view.
		if (currentView[currentSection] > 0) {
			currentView[currentSection]--;
			selectView(currentView[currentSection]);
		} else {
			int nextSectionIndex = currentSection;
			int sections = sectionToolBars.length;
			if (--nextSectionIndex < 0) {
				nextSectionIndex = sections - 1;
			}
			if (nextSectionIndex == currentSection) {
				selectView(-1);
			} else {
				setCurrentSection(nextSectionIndex, -1);
			}
		}
	}

	public boolean onKeyEvent(KeyEvent event) {
		boolean consumed = false;
		// Acts only on key release and only when Ctrl is the sole modifier, so Ctrl+Shift+PageDown
		// is ignored. Returns true and consumes the event when the key was used.
		if (event.getID() == KeyEvent.KEY_RELEASED) {
			int keyCode = event.getKeyCode();
			int mods = event.getModifiersEx();
			if (keyCode == KeyEvent.VK_PAGE_UP
					&& mods == KeyEvent.CTRL_DOWN_MASK) {
				selectPreviousView();
				consumed = true;
			} else if (keyCode == KeyEvent.VK_PAGE_DOWN
					&& mods == KeyEvent.CTRL_DOWN_MASK) {
				selectNextView();
				consumed = true;
			}
		}
		if (consumed) {
			event.consume();
		}
		return consumed;
	}

	/**
	 * Drops every reference, so no other method of the bar can be called afterwards.
	 */
	public void dispose() {
		clientFrame = null;
		spec = null;
		contents = null;
		sectionButtons = null;
		sectionToolBars = null;
		currentView = null;
		topSet = bottomSet = null;
		toolbarPanel = null;
	}
}
