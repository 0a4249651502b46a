/*
 * A modal Swing dialog that shows an entity collection as a read-only table, built on the fly from
 * a list of field names. It also answers the InfoViewDialog and client-frame interface. Most of
 * those methods do nothing or return null, 0 or false; only a few pass calls on to the single view
 * container. open builds a collection view spec with one "view" mode, turns each field name into a
 * typed field spec through createFieldSpec, and hands the result to the container. It then sizes
 * and centres the dialog and shows it. Because the dialog is modal, open does not return until the
 * dialog is hidden, for example by Escape.
 */
package com.elvovia.noah.server.console.script;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.ClientFrameContext;
import com.elvovia.noah.client.rich.task.ClientJob;
import com.elvovia.noah.client.rich.task.ClientTask;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JInfoViewContainer;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.dialog.FilterDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialogCloseListener;
import com.elvovia.noah.client.rich.view.dialog.SearchDialog;
import com.elvovia.noah.client.rich.view.dialog.SortingDialog;
import com.elvovia.noah.client.spec.navigate.NavigationPathSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.script.ScriptingContext;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.media.sound.SoundRecorder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.filechooser.FileFilter;

public class JCollectionBrowser extends JDialog implements InfoViewDialog {

	private static final long serialVersionUID = -7216671329991703051L;

	/**
	 * The theme passed to the constructor; getTheme returns it unchanged.
	 */
	UITheme theme;
	
	/**
	 * The one container that renders the opened views; it serves as the top container and as the
	 * target for key and user events.
	 */
	InfoViewContainer viewContainer;
	
	/**
	 * Margin handed out by getMargin; it starts at 20 by 70 and can be replaced through setMargin.
	 */
	Dimension margin;
	
	/**
	 * The true flag to super makes the dialog modal. The container is built with this dialog as
	 * its frame and fills the centre of a BorderLayout.
	 */
	public JCollectionBrowser(Frame aParentFrame, UITheme aTheme, String aTitle, int aContainerType) throws HeadlessException {
		super(aParentFrame, aTitle, true);

		// Closing the window only hides it, so the same instance can be opened again.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		theme = aTheme;
		
		viewContainer = new JInfoViewContainer(this, aContainerType);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add((Component)viewContainer, BorderLayout.CENTER);
		
		margin = new Dimension(20, 70);
	}

	@Override
	public void adjustBounds() {
		// pack must run first so that getWidth and getHeight reflect the new content before
		// centring.
		pack();
		
		Rectangle tParentBounds = getOwner().getBounds();
		
		// Centres the dialog on its owner and clamps the top-left corner to at least 50,50.
		// Example: an owner at x=0 and width 800 with a dialog 900 wide gives 0+(800-900)/2 = -50,
		// which becomes 50.
		setLocation(Math.max((int)(tParentBounds.getX() + (tParentBounds.getWidth() - getWidth()) / 2.0), 50), 
				      Math.max((int)(tParentBounds.getY() + (tParentBounds.getHeight() - getHeight()) / 2.0), 50));		
	}
	
	/**
	 * Same as adjustBounds; it adds no behaviour of its own.
	 */
	public void recalculateBounds() {
		adjustBounds();
	}

	/**
	 * Returns null because no opener view is tracked; the generic open and openDialog overloads
	 * below are no-ops.
	 */
	@Override
	public InfoView getOpener() {
		return null;
	}

	@Override
	public void open(InfoView aOpener, InfoViewsContents aViews) {
	}

	@Override
	public void open(InfoView aOpener, InfoViewsContents aViews, Rectangle aViewsBounds) {
	}

	@Override
	public void open(InfoView aOpener, InfoViewsContents aUpperViews, InfoViewsContents aBottomViews) {
	}

	@Override
	public void open(InfoView aOpener, InfoViewsContents aUpperViews, InfoViewsContents aBottomViews, Rectangle aViewsBounds) {
	}


	public void openDialog(InfoViewSpec aView, String aMode, InfoSource aSourceInfo) {
	}

	public void openDialog(InfoView aOpener, InfoViewSpec aView, String aMode, InfoSource aSourceInfo) {
	}

	
	
	public void openDialog(InfoView aOpener, InfoViewSpec aView, String aMode, InfoSource aSourceInfo, boolean aNewDialog, boolean aClosable) {
	}
	
	/**
	 * aFields gives the column order; each name must be resolvable on the collection's entity
	 * class, or createFieldSpec fails.
	 */
	public void open(NoahContext aContext, EntityCollection aCollection, ArrayList<String> aFields, String aOrderByField) throws NoahException {
		String tSourceName = aCollection.getInfoSourceName();
		// The spec is bound directly to the supplied collection rather than loaded by source name.
		CollectionViewSpec tView = new CollectionViewSpec(tSourceName, null);
		tView.bindEntityCollection(aContext, aCollection);
		
		// "view" is the mode name that InfoViewsContents selects when the spec is opened below.
		CollectionViewModeSpec tMode = new CollectionViewModeSpec(tView, "view");
		
		// The order field is applied only when a name is given; a null value leaves the mode's
		// ordering untouched.
		if(aOrderByField != null)
			tMode.setOrderByField(new OrderByField(aOrderByField));
		
		// Fills the array in the same order as the list, so an empty list gives a mode with no
		// columns.
		EntityFieldSpec[] tModeFields = new EntityFieldSpec[aFields.size()];
		Iterator<String> tIterator = aFields.iterator();
		int tIndex = 0;
		
		while(tIterator.hasNext()) {
			tModeFields[tIndex] = createFieldSpec(aCollection, tIterator.next());
			tIndex++;
		}
		
		tMode.setFields(tModeFields);
		
		tView.addModeSpec(tMode);
		
		// The view is rendered only at this point, after the mode has been fully configured and
		// added.
		viewContainer.open(new InfoViewsContents(tView, "view", aCollection));
		
		adjustBounds();
		// Blocks here until the modal dialog is hidden.
		setVisible(true);
	}
	
	/**
	 * Picks the field spec class from the exact declared type of the named field, so a subclass or
	 * primitive does not match any branch. For example, an int field is not Integer.class and
	 * falls through to a plain StringFieldSpec.
	 */
	protected EntityFieldSpec createFieldSpec(EntityCollection aCollection, String aFieldName) throws NoahException {
		String tSourceName = aCollection.getInfoSourceName();
		Class tEntityClass = aCollection.getEntityClass();

		EntityFieldSpec tFieldSpec;
		
		// The type comes from the entity class, not from a value, so it works on an empty
		// collection.
		Class<?> tFieldClass = EntityFields.getField(tEntityClass, aFieldName).getType();
		
		// Integer gets integer formatting, Double and BigDecimal a default DecimalFormat, and Date
		// a default SimpleDateFormat; Boolean gets a boolean spec, and every other type is shown
		// as a string.
		if(tFieldClass.equals(String.class))
			tFieldSpec = new StringFieldSpec(tSourceName, tEntityClass, aFieldName);
		else if(tFieldClass.equals(Integer.class)) {
			tFieldSpec = new NumberFieldSpec(tSourceName, tEntityClass, aFieldName);
			((NumberFieldSpec)tFieldSpec).setIntegerFormat();
		}
		else if(tFieldClass.equals(Double.class)) {
			tFieldSpec = new NumberFieldSpec(tSourceName, tEntityClass, aFieldName);
			((NumberFieldSpec)tFieldSpec).setFormat(new DecimalFormat());
		}
		else if(tFieldClass.equals(BigDecimal.class)) {
			tFieldSpec = new NumberFieldSpec(tSourceName, tEntityClass, aFieldName);
			((NumberFieldSpec)tFieldSpec).setFormat(new DecimalFormat());
		}
		else if(tFieldClass.equals(Date.class)) {
			tFieldSpec = new DateFieldSpec(tSourceName, tEntityClass, aFieldName);
			((DateFieldSpec)tFieldSpec).setFormat(new SimpleDateFormat());
		}
		else if(tFieldClass.equals(Boolean.class)) {
			tFieldSpec = new BooleanFieldSpec(tSourceName, tEntityClass, aFieldName);
		}
		else
			tFieldSpec = new StringFieldSpec(tSourceName, tEntityClass, aFieldName);

		return tFieldSpec;
	}
	
	/**
	 * Cancelling only hides the dialog; nothing is rolled back.
	 */
	@Override
	public void cancel() {
		closeDialog();
	}

	@Override
	public void closeDialog() {
		setVisible(false);
	}

	public InfoViewContainer getContainer() {
		return viewContainer;
	}

	/**
	 * Returns true when the event is handled here; otherwise it returns whatever the container
	 * reports.
	 */
	@Override
	public boolean onKeyEvent(KeyEvent aEvent) {
		int tKeyCode = aEvent.getKeyCode();
		int tModifiers = aEvent.getModifiersEx();

		// Only a bare Escape closes the dialog. With Shift or any other modifier the event passes
		// to the container.
		if((tKeyCode == KeyEvent.VK_ESCAPE) && (tModifiers == 0)) {
			cancel();
			return true;
		}
		
		return viewContainer.onKeyEvent(aEvent);
	}

	/**
	 * Takes the context from the frame recorded in the container rather than storing one here.
	 */
	@Override
	public NoahContext getClientContext() {
		return viewContainer.getClientFrame().getClientContext();
	}

	@Override
	public ScriptingContext getScriptingContext() {
		return null;
	}

	@Override
	public UITheme getTheme() {
		return theme;
	}

	/**
	 * Child dialogs, alerts, confirmations, sub-dialogs, file choosers, tasks and wait mode are
	 * all no-ops here or return null or false.
	 */
	@Override
	public void registerChildDialog(InfoViewDialog aDialog) {
	}

	@Override
	public void unregisterChildDialog(InfoViewDialog aDialog) {
	}

	@Override
	public void alert(String aMessage, String[] aOptions) {
   }

	@Override
	public boolean confirm(String aMessage, String[] aOptions) {
		return false;
	}

	@Override
	public EntitySelectionDialog getSelectionDialog(String aSelectionViewName) {
		return null;
	}

	@Override
	public ConfirmActionDialog getConfirmActionDialog(String aConfirmationMsg) {
		return null;
	}

	@Override
	public SearchDialog getSearchDialog(String aSearchViewName) {
		return null;
	}

	@Override
	public ProgressReporter getProgressDialog(String aProgressViewName) {
		return null;
	}

	@Override
	public InfoViewDialog getInfoViewDialog(String aTitle, Dialog.ModalityType aModalityType) {
		return null;
	}

	@Override
	public InfoViewDialog getInfoViewDialog(String aTitle) {
		return null;
	}

	@Override
	public InfoViewDialog findInfoViewDialog(String aTitle) {
		return null;
	}

	@Override
	public FilterDialog getFilterDialog(String aFilterViewName) {
		return null;
	}

	@Override
	public SortingDialog getSortingDialog(String aSortingViewName) {
		return null;
	}

	@Override
	public File chooseDirectory(String aTitle, File aStartDir, boolean aStrictCheck, int aMode) {
		return null;
	}

	@Override
	public File chooseDirectory(String aTitle, File aStartDir, FileFilter aFilter, int aMode) {
		return null;
	}

	@Override
	public SoundRecorder getSoundRecorder() {
		return null;
	}

	public void setExitOnClose(boolean aExitOnClose) {
	}

	@Override
	public void runTask(ActionElement aCaller, ClientTask aTask) {
	}

	@Override
	public void runTask(InfoView aOpener, ClientTask aTask) {
	}

	@Override
	public void runJob(ActionElement aCaller, ClientJob aJob) {
	}

	@Override
	public void runJob(InfoView aOpener, ClientJob aJob) {
	}

	@Override
	public void enterWaitMode(boolean aShowWaitingDialog) {
	}

	@Override
	public void exitWaitMode() {
	}

	@Override
	public void onUserEvent(AWTEvent aEvent) {
		viewContainer.onUserEvent(aEvent);
	}

	/**
	 * Screen size queries report 0 and getScreenBounds returns null.
	 */
	@Override
	public int getScreenHeight() {
		return 0;
	}

	@Override
	public int getScreenWidth() {
		return 0;
	}

	@Override
	public int getVirtualScreenWidth() {
		return 0;
	}

	@Override
	public int getVirtualScreenHeight() {
		return 0;
	}

	@Override
	public Rectangle[] getScreenBounds() {
		return null;
	}

	/**
	 * The dialog serves as its own client frame.
	 */
	@Override
	public ClientFrame getClientFrame() {
		return this;
	}

	@Override
	public void goTo(NavigationPathSpec aNavigation) {
	}

	/**
	 * The single container is the top one; getBottomViewContainer returns null.
	 */
	@Override
	public InfoViewContainer getTopViewContainer() {
		return viewContainer;
	}

	@Override
	public InfoViewContainer getBottomViewContainer() {
		return null;
	}

	public void login() {
	}

	/**
	 * Guarded against a null container, unlike the other delegating methods.
	 */
	@Override
	public MessageView getMessageView() {
		return viewContainer != null ? viewContainer.getMessageView() : null;
	}

	@Override
	public ClientFrameContext chooseConnection(String aMessage) {
		return null;
	}

	@Override
	public ClientFrameContext getFrameContext() {
		return null;
	}

	@Override
	public ClientFrameContext getLocalFrameContext() {
		return null;
	}

	@Override
	public Image getIconImage() {
		return null;
	}

	@Override
	public void addCloseListener(InfoViewDialogCloseListener aListener) {
	}

	@Override
	public void removeCloseListener(InfoViewDialogCloseListener aListener) {
	}

	@Override
	public Dimension getMargin() {
		return margin;
	}
	
	@Override
	public void setMargin(Dimension aMargin) {
		margin = aMargin;
	}
}
