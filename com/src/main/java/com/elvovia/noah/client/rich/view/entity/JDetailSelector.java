/*
 * Shows one tab per detail of an entity view mode and puts the selected detail's view into the
 * view container, in the slot after this selector. detailSpecs, detailViews and the tabs are kept
 * parallel, so that index i in each refers to the same detail. A detail view is created only when
 * its tab is first shown, and it is then bound to the source that the detail spec derives from the
 * parent view's entity. updateDetailView rebuilds the tabs when the spec or the set of available
 * details has changed; otherwise it only rebinds and refreshes the selected view. While createView
 * rebuilds, tab selection events are ignored.
 */
package com.elvovia.noah.client.rich.view.entity;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.common.JClosableTabbedPane;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.JInfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.AbstractInfoViewSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.InfoSource;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;

public class JDetailSelector extends JInfoView implements ChangeListener {

	private static final long serialVersionUID = 1385973908648613110L;
	
	/**
	 * Created on the first createView call, and null before that and again after dispose.
	 */
	JClosableTabbedPane tabs = null;
	ArrayList<DetailInfoViewSpec> detailSpecs = new ArrayList<DetailInfoViewSpec>(4);
	/**
	 * A null entry means the view for that tab has not been created yet; showDetailView fills it
	 * in.
	 */
	ArrayList<InfoView> detailViews = new ArrayList<InfoView>(4);
	/**
	 * Set only while createView changes the tabs, so that stateChanged does not create or show
	 * views for the selections those changes cause.
	 */
	boolean inCreateView = false;
	
	protected static class DetailsViewModeSpec extends InfoViewModeSpec
	{
		private static final long serialVersionUID = -4457598106717250817L;

		public DetailsViewModeSpec(InfoViewSpec spec, String name)
		{
			super(spec, name);
		}
	}
	
	/**
	 * Delegates to the wrapped EntityViewModeSpec, so removing a detail here also removes it from
	 * the entity mode spec itself.
	 */
	protected static class DetailsViewSpec extends AbstractInfoViewSpec
	{
		private static final long serialVersionUID = 4387822451500419918L;
		EntityViewModeSpec entitySpec;
		
		public DetailsViewSpec(EntityViewModeSpec entitySpec)
		{
			super("details");
			this.entitySpec = entitySpec;
			addModeSpec(new DetailsViewModeSpec(this, "details"));
		}

		public ArrayList<DetailInfoViewSpec> getDetails()
		{
			return entitySpec.getDetails();
		}
		
		public void removeDetail(String detailName)
		{
			entitySpec.removeDetail(detailName);
		}
	}

	public static JDetailSelector createDetailsSelector(InfoViewContainer viewContainer,
														InfoView parentView,
														EntityViewModeSpec entitySpec,
														int level)
	{
		DetailsViewSpec spec = new DetailsViewSpec(entitySpec);
		JDetailSelector view = new JDetailSelector(viewContainer, parentView, level);
		view.setSpec(spec, "details");
		return view;
	}
	
	protected JDetailSelector(InfoViewContainer viewContainer, InfoView parentView, int level)
	{
		super(viewContainer, parentView, level);
	}

	/**
	 * Only the first detail whose name matches is removed; an unknown name does nothing.
	 */
	public void removeDetail(String detailName)
	{
		int numDetails = detailSpecs.size();
		for (int i = 0; i < numDetails; i++)
			if (detailSpecs.get(i).getName().equals(detailName))
			{
				removeDetail(i);
				break;
			}
	}
	
	/**
	 * The entry is removed from both lists before the tab is removed, so a selection change fired
	 * by removeTabAt reaches showDetailView with lists that already match the remaining tabs.
	 */
	protected void removeDetail(int index)
	{
		DetailInfoViewSpec removedSpec = detailSpecs.remove(index);
		InfoView v = detailViews.get(index);
		// Uses the name of the created view's spec when there is one; otherwise it uses the name
		// of the removed detail spec.
		String specName = v != null ? v.getSpec().getName() : removedSpec.getName();
		if (v != null)
			v.dispose();
		detailViews.remove(index);
		((DetailsViewSpec)getSpec()).removeDetail(specName);
		tabs.removeTabAt(index);
	}
	
	/**
	 * Clears the tabs, the lists and the views, but leaves the entity mode spec's detail list
	 * unchanged.
	 */
	public void removeDetails()
	{
		if (tabs != null)
			tabs.removeAll();
		if (detailSpecs != null)
			detailSpecs.clear();
		if (detailViews != null)
		{
			for (InfoView view: detailViews)
				if (view != null)
					view.dispose();
			detailViews.clear();
		}
	}
	
	@Override
	public void updateView(RefreshEvent event)
	{
		// A null entity spec keeps the current spec, so the tabs are rebuilt only if setupChanged
		// reports a difference.
		updateDetailView(null, false);
	}

	@Override
	public void updateHeader(RefreshEvent event)
	{
		// tab labels are not dynamic, but static
	}
	
	@Override
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		// Deferred so that the tab run count is read after Swing has laid the pane out at its new
		// bounds.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				adjustTabsSize(true);
			}
		});
	}

	/**
	 * The height is the first tab's height times the number of tab runs, plus 5; the width limits
	 * stay as they are. For example, tabs 20 high in 2 runs give 20 + 20 = 40, then 45; with
	 * fixMultipleLines false the run count stays 1, giving 25. With no tabs, all heights become 0.
	 */
	protected void adjustTabsSize(boolean fixMultipleLines)
	{
		Rectangle rect = null;
		int numRuns = 0;
		if (tabs != null && tabs.getTabCount() > 0)
		{
			TabbedPaneUI ui = tabs.getUI();
			rect = ui.getTabBounds(tabs, 0);
			numRuns = 1;
			if (fixMultipleLines && rect.width >= 0)
				numRuns = ui.getTabRunCount(tabs);
		}
		
		// Height is the height of the tab runs only
		int prefHeight = 0;
		if (rect != null)
		{
			prefHeight = rect.height;
			if (numRuns > 1)
				prefHeight += prefHeight * (numRuns - 1);
			prefHeight += 5;
		}

		int maxWidth = getMaximumSize().width;
		setMaximumSize(new Dimension(maxWidth, prefHeight));
		int oldPrefHeight = getPreferredSize().height;
		int prefWidth = getPreferredSize().width;
		setPreferredSize(new Dimension(prefWidth, prefHeight));
		int minWidth = getMinimumSize().width;
		setMinimumSize(new Dimension(minWidth, prefHeight));
		
		// Only a multi-row result that changes the height needs a new layout.
		if (numRuns > 1 && oldPrefHeight != prefHeight)
			revalidate();
	}
	
	@Override
	public void onShow()
	{
		super.onShow();
		if (tabs != null && tabs.getTabCount() > 0)
			showDetailView();
	}

	@Override
	protected void createActionBars()
	{
	}
	
	@Override
	protected Component getLastFocusedComponent()
	{
		// Focus goes back to the tab strip, because the detail views live outside this component.
		return tabs;
	}
	
	/**
	 * Matches the tabs to the details in order, reusing existing tab positions and adding or
	 * removing tabs only at the end. detailSources holds the sources that setupChanged has already
	 * looked up, which avoids a second lookup.
	 */
	protected void createView(HashMap<String, InfoSource> detailSources) {
		super.createView();
		setBorder(null);
		boolean createContainer = false;
		if (tabs == null)
		{
			tabs = new JClosableTabbedPane() {
				private static final long serialVersionUID = -6594094404133027497L;
				
				@Override
				protected void onRemoveTab(int tabIndex)
				{
					ClientFrame frame = getViewContainer().getClientFrame();
					String msg = getTitleAt(tabIndex);
					// Titles are built below as "<HTML><B>title </B></HTML>", so the text between
					// the bold tags is the title plus its trailing space; for the title "Items",
					// the dialog gets "Items ".
					int iStart = msg.indexOf("<B>") + 3;
					int iEnd = msg.indexOf("</B>");
					msg = msg.substring(iStart, iEnd);
					if (frame.confirm("Label.detailselector.confirmClose", new String[]{msg}))
						removeDetail(tabIndex);
				}
			};
			createContainer = true;
			getViewContainer().getClientFrame().getTheme().getStyle(getLevel() + 1,
					"entityview.details.tabs").apply(tabs);
			// A new pane has no tabs, so the lists are emptied to stay in step with it.
			detailSpecs.clear();
			detailViews.clear();
		}
		
		ArrayList<DetailInfoViewSpec> details = ((DetailsViewSpec)getSpec()).getDetails();
		
		inCreateView = true;
		int nDetails = detailSpecs.size();
		int numDetails = details.size();
		int pos = 0;
		for (int i = 0; i < numDetails; i++)
		{
			DetailInfoViewSpec detailSpec = details.get(i);
			if (detailSpec == null)
				continue;
			// containsKey is tested rather than the value, because setupChanged also records null
			// sources; such a detail is skipped without a second lookup.
			InfoSource detailSource =
				detailSources.containsKey(detailSpec.getName()) ?
					detailSources.get(detailSpec.getName()) : getDetailInfoSource(detailSpec);
			if (detailSource == null)
				continue;

			String title = detailSpec.getTitle();
			String htmlTitle = "<HTML><B>" + title + " </B></HTML>";
			// Positions beyond the existing tabs get a new tab holding only an empty panel,
			// because the detail view itself is placed in the container, not inside the tab.
			if (pos >= nDetails)
			{
				JPanel panel = new JPanel();
				panel.setBackground(tabs.getBackground());
				if (detailSpec.isCloseable())
					tabs.addTab(htmlTitle, panel, null);
				else
					tabs.addTab(htmlTitle, panel);
				detailSpecs.add(detailSpec);
				detailViews.add(null);
			}
			else
			{
				tabs.setTitleAt(pos, htmlTitle);
				// Compares by identity: when a different spec object now sits at this position,
				// its old view is disposed and the slot is cleared, so that showDetailView creates
				// a new one.
				if (detailSpec != detailSpecs.get(pos))
				{
					InfoView view = detailViews.get(pos);
					if (view != null)
						view.dispose();
					detailViews.set(pos, null);
				}
				detailSpecs.set(pos, detailSpec);
			}
			pos++;
		}
		// Removes from the end any tabs left over from details that are gone or that have no
		// source.
		while (detailSpecs.size() > pos)
		{
			int last = detailSpecs.size() - 1;
			detailSpecs.remove(last);
			InfoView surplusView = detailViews.remove(last);
			if (surplusView != null)
				surplusView.dispose();
			tabs.removeTabAt(last);
		}
		
		inCreateView = false;
		// The pane is installed and the listener is registered only once; registering after the
		// first fill keeps those adds from calling showDetailView.
		if (createContainer)
		{
			setViewPane(tabs, false);
			tabs.getModel().addChangeListener(this);
		}
		// The single-run size applies at once; the multi-run check waits until the tabs have been
		// laid out.
		adjustTabsSize(false);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				adjustTabsSize(true);
			}
		});
	}
	
	/**
	 * Requires a selected tab, since an index of -1 fails in detailSpecs.get.
	 */
	protected InfoSource getCurrentDetailInfoSource()
	{
		int index = tabs.getSelectedIndex();
		return getDetailInfoSource(detailSpecs.get(index));
	}
	
	/**
	 * The parent view's info source must be an Entity. Any exception is logged and gives null, and
	 * callers treat null as a detail to skip.
	 */
	protected InfoSource getDetailInfoSource(DetailInfoViewSpec detailSpec)
	{
		InfoSource detailSource = null;
		NoahContext context = getViewContainer().getClientFrame().getClientContext();
		try
		{
			detailSource = detailSpec.getInfoSource(context, (Entity)getParentView().getInfoSource());
		}
		catch (Exception e)
		{
			context.logException(e);
		}
		return detailSource;
	}
	
	/**
	 * Finds out, if the setup has been changed.<br>
	 * Compares the list of detail types and order with the actual details and checks, if there is
	 * at least one InfoSource for one of the details.
	 * @param detailSources collects the details that could be found.
	 * @return true, if the setup has changed, false if it matches the details in the collection. 
	 */
	protected boolean setupChanged(HashMap<String, InfoSource> detailSources)
	{
		if (detailSpecs.isEmpty())
			return true;
		ArrayList<DetailInfoViewSpec> details = ((DetailsViewSpec)getSpec()).getDetails();
		
		// Compares detail field names in order and counts the details that have a source, against
		// the tab count. Once the index reaches the last tab it stops advancing. For example, with
		// 2 tabs and details A, B and C that all have sources and match, C is compared with the
		// second tab again, and the count of 3 against 2 tabs reports a change.
		int nDetailSpecs = 0;
		int curDetailSpecNo = 0;
		int numDetailSpecs = tabs.getTabCount();
		for (DetailInfoViewSpec detailSpec: details)
		{
			if (detailSpec == null)
				continue;
			
			InfoSource detailSource = getDetailInfoSource(detailSpec);
			detailSources.put(detailSpec.getName(), detailSource);
			if (detailSource == null)
				continue;
			
			if (curDetailSpecNo >= 0 && curDetailSpecNo < detailSpecs.size())
			{
				DetailInfoViewSpec curSpec = detailSpecs.get(curDetailSpecNo);
				if (!detailSpec.getDetailFieldName().equals(curSpec.getDetailFieldName()))
					return true;
			}
			nDetailSpecs++;
			if (curDetailSpecNo < numDetailSpecs - 1)
				curDetailSpecNo++;
		}
		
		if (numDetailSpecs != nDetailSpecs)
			return true;
		return false;
	}
	
	/**
	 * With isContainerUpdate set, a detail whose view does not exist yet is briefly selected, so
	 * that stateChanged creates it; the earlier selection is then restored.
	 */
	public InfoView getDetailView(String name, boolean isContainerUpdate)
	{
		InfoView view = null;
		int nDetails = detailSpecs.size();
		int index = tabs.getSelectedIndex();
		for (int i = 0; i < nDetails; i++)
		{
			if (!detailSpecs.get(i).getName().equals(name))
				continue;
			
			if (detailViews.get(i) == null && isContainerUpdate)
				tabs.setSelectedIndex(i);
			
			view = detailViews.get(i);
			break;
		}
		
		if (isContainerUpdate)
			tabs.setSelectedIndex(index);
		return view;
	}

	/**
	 * Updates all Detailviews in the Selector and refreshes the active view.
	 */
	public void updateDetailView(EntityViewModeSpec entitySpec, boolean specHasChanged) 
	{
		// Do we have something to do?
		int viewIndex = 0;
		InfoView infoView = null;
		HashMap<String, InfoSource> detailSources = new HashMap<String, InfoSource>();
		// When specHasChanged is true, setupChanged is not called and detailSources stays empty,
		// so createView looks up every source itself.
		boolean createView = specHasChanged || setupChanged(detailSources);
		if (createView)
		{
			if (entitySpec != null)
				setSpec(new DetailsViewSpec(entitySpec), "details");
			createView(detailSources);
			
			// Keeps the selection within the rebuilt tabs. For example, a selection of 3 with 2
			// tabs becomes 1.
			viewIndex = tabs.getSelectedIndex();
			if (viewIndex >= tabs.getTabCount())
				viewIndex = tabs.getTabCount() - 1;
			if (viewIndex >= 0)
			{
				tabs.setSelectedIndex(viewIndex);
				showDetailView();
				infoView = detailViews.get(viewIndex);
				// showDetailView has already bound this view, so the refresh below skips the
				// binding step.
				viewIndex = -1; // don't update the same view again
			}
			if (tabs.getTabCount() == 0)
				// remove the panel completely if there are no detail views
				getViewContainer().removeViews(this, 1);
		}
		else
		{
			// Nothing changed, so only the selected view is refreshed. If that view has not been
			// created yet, infoView is null and nothing happens.
			viewIndex = tabs.getSelectedIndex();
			if (viewIndex < 0)
				return;
			infoView = detailViews.get(viewIndex);
		}
		
		NoahContext context = getViewContainer().getClientFrame().getClientContext();
		try
		{
			if (infoView != null && viewIndex >= 0)
			{
				InfoSource infoSource = null;
				InfoViewSpec infoSpec = infoView.getSpec();
				String infoName = infoSpec.getName();
				// Reuses the source found by setupChanged; otherwise it asks the selected detail
				// spec again.
				if (detailSources.containsKey(infoName))
					infoSource = detailSources.get(infoName);
				else
					infoSource = getCurrentDetailInfoSource();
				infoView.bindInfoSource(infoSource);
				RefreshEvent event = new RefreshEvent(this, RefreshEvent.UPDATE);
				infoView.updateView(event);
				infoView.updateActions(event);
			}
		}
		catch (Exception e)
		{
			context.logException(e);
		}
		detailSources.clear();
		detailSources = null;
	}
	
	/**
	 * Shows the Detailview, known from the current position of the tabbed pane.
	 */
	protected void showDetailView()
	{
        if (getViewContainer() == null)
            return;
        ClientFrame frame = getViewContainer().getClientFrame();
        if (frame == null)
            return;
        
        NoahContext context = frame.getClientContext();
        try
		{
			int index = tabs.getSelectedIndex();
			if (index < 0)
				return;
			
			DetailInfoViewSpec detailSpec = detailSpecs.get(index);
			
			InfoView detailview = detailViews.get(index);
			if (detailview == null)
			{
				// The view is created one level below this selector. The parent view listens to
				// it, so edits and refreshes in a detail reach the entity view.
				detailview = Noah.createView(getViewContainer(), getParentView(), detailSpec,
						detailSpec.getDefaultMode(),
						getLevel() + 1);
				detailViews.set(index, detailview);
				detailview.addModificationListener(getParentView());
				detailview.addRefreshListener(getParentView());
			}
			
			detailview.bindInfoSource(getCurrentDetailInfoSource());
			// The selected detail always takes the container slot after this selector, replacing
			// the detail shown there before.
			getViewContainer().replaceViewAt(this, 1, detailview);
		}
		catch (Exception e)
		{
			context.logException(e);
		}
	}

	/**
	 * Called on changes in the Tabbed Pane.
	 */
	public void stateChanged(ChangeEvent ce)
	{
		if (!inCreateView)
			showDetailView();
	}

	@Override
	public void onAction(ActionElement action)
	{
	}

	@Override
	protected void createHeader()
	{
	}

	@Override
	protected void onEscape()
	{
		// Escape removes views only when this selector has a parent and sits beyond container
		// position 1.
		if (getParentView() != null && getContainerPos() > 1)
			getViewContainer().removeViews(this, -1);
	}

	/**
	 * Afterwards tabs is null, so methods that use the pane must not be called on this selector.
	 */
	public void dispose()
	{
		removeDetails();
		tabs = null;
	}
}
