/*
 * Shared plumbing behind client frames and info view dialogs. It creates each auxiliary dialog on
 * first request, caches it and retitles it on reuse. A cached dialog is replaced once its
 * getClientFrame returns null. New dialogs take the owner as parent, passed as an InfoViewDialog
 * when isDialog is set. Info view dialogs are built fresh each time, and owned windows can be
 * searched by title. Wait mode is forwarded to a WaitModeHandler on the owner's root pane. dispose
 * releases the cached dialogs, the handler and the sound recorder.
 */
package com.elvovia.noah.client.rich;

import com.elvovia.noah.client.rich.task.JProgressDialog;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.rich.view.JConfirmSelectionDialog;
import com.elvovia.noah.client.rich.view.JEntitySelectionDialog;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.collection.JFilterDialog;
import com.elvovia.noah.client.rich.view.collection.JSearchDialog;
import com.elvovia.noah.client.rich.view.collection.JSortingDialog;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.dialog.FilterDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.dialog.SearchDialog;
import com.elvovia.noah.client.rich.view.dialog.SortingDialog;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.media.sound.NoahSoundRecorder;
import com.elvovia.noah.media.sound.SoundRecorder;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.RootPaneContainer;
import javax.swing.filechooser.FileFilter;

public class ClientFrameHelper {
	
	ClientFrame clientFrame;
	
	/**
	 * Set by the constructor used; it picks the dialog constructor overload that takes the owner
	 * as an InfoViewDialog rather than as a ClientFrame.
	 */
	boolean isDialog;
	
	EntitySelectionDialog selectionDialog;
	
    ConfirmActionDialog confirmDialog;
	
	SearchDialog searchDialog;
	
	ProgressReporter progressDialog;
	
	FilterDialog filterDialog;
	
	SortingDialog sortingDialog;
	
	/**
	 * Built once per helper from the owner's root pane; it is set to null by dispose.
	 */
	WaitModeHandler waitHandler;
	
	SoundRecorder soundRecorder;
	
	public ClientFrameHelper(ClientFrame clientFrame) {
		this.clientFrame = clientFrame;
		isDialog = false;
		// The owner must be a RootPaneContainer, or construction fails with a ClassCastException.
		waitHandler = new WaitModeHandler((RootPaneContainer) clientFrame);
	}
	
	public ClientFrameHelper(InfoViewDialog clientFrame) {
		this.clientFrame = clientFrame;
		isDialog = true;
		waitHandler = new WaitModeHandler((RootPaneContainer) clientFrame);
	}
	
	public void alert(String message, String[] arguments) {
		AlertHelper.alert(clientFrame, message, arguments);
	}
	
	public boolean confirm(String message, String[] arguments) {
		return AlertHelper.confirm(clientFrame, message, arguments);
	}
	
	public EntitySelectionDialog getSelectionDialog(String title) {
		return getSelectionDialog(title, false);
	}
	
	/**
	 * Reuses the cached dialog while it still reports an owning frame, changing only its title;
	 * otherwise it makes a new one. The multiple flag is applied on every call, so the
	 * one-argument overload always resets the dialog to single selection.
	 */
	public EntitySelectionDialog getSelectionDialog(String title, boolean multiple) {
		if ((selectionDialog != null) && (selectionDialog.getClientFrame() != null))
			selectionDialog.setTitle(title);
		else
			selectionDialog = isDialog ? 
					new JEntitySelectionDialog((InfoViewDialog) clientFrame, title) :
					new JEntitySelectionDialog(clientFrame, title);
		
		selectionDialog.setAllowsMultipleSelections(multiple);
		return selectionDialog;
	}
	
	public ConfirmActionDialog getConfirmDialog(String title) {
		if ((confirmDialog != null) && (confirmDialog.getClientFrame() != null))
			confirmDialog.setTitle(title);
		else
			confirmDialog = isDialog ? 
					new JConfirmSelectionDialog((InfoViewDialog) clientFrame, title) :
					new JConfirmSelectionDialog(clientFrame, title);
		
		return confirmDialog;
	}
	
	public SearchDialog getSearchDialog(String title) {
		if ((searchDialog != null) && (searchDialog.getClientFrame() != null))
			searchDialog.setTitle(title);
		else
			searchDialog = isDialog ? 
					new JSearchDialog((InfoViewDialog) clientFrame, title) :
					new JSearchDialog(clientFrame, title);
		
		return searchDialog;
	}
	
    /**
     * Unlike the other cached dialogs, the progress dialog is reused whenever it exists, without
     * checking its frame, and it is retitled through reportTitle.
     */
    public ProgressReporter getProgressDialog(String title) {
		if (progressDialog == null)
			progressDialog = isDialog ? 
					new JProgressDialog((InfoViewDialog) clientFrame, title) :
					new JProgressDialog(clientFrame, title);
		else
			progressDialog.reportTitle(title);
		
		return progressDialog;
	}
    
	/**
	 * Never cached: each call returns a new dialog with the given modality; the one-argument form
	 * uses JInfoViewDialog.DEFAULT_MODALITY.
	 */
	public InfoViewDialog getInfoViewDialog(String title, Dialog.ModalityType modality) {
		return isDialog ? 
				new JInfoViewDialog((InfoViewDialog) clientFrame, title, 1, modality) :
				new JInfoViewDialog(clientFrame, title, 1, modality);
	}
	
	public InfoViewDialog getInfoViewDialog(String title) {
		return getInfoViewDialog(title, JInfoViewDialog.DEFAULT_MODALITY);
	}
	
	/**
	 * Looks only at windows owned directly by this frame and returns the first InfoViewDialog
	 * whose title matches, or null. The owner must be a Window, and matching dialogs must be
	 * JDialogs for the title lookup.
	 */
	public InfoViewDialog findInfoViewDialog(String title) {
		Window[] ownedWindows = ((Window) clientFrame).getOwnedWindows();
		for (Window window : ownedWindows) {
			if (window instanceof InfoViewDialog) {
				if (ObjectTools.safeEquals(((JDialog) window).getTitle(), title))
					return (InfoViewDialog) window;
			}
		}
		
		return null;
	}
	
	public FilterDialog getFilterDialog(String title) {
		if ((filterDialog != null) && (filterDialog.getClientFrame() != null))
			filterDialog.setTitle(title);
		else
			filterDialog = isDialog ? 
					new JFilterDialog((InfoViewDialog) clientFrame, title) :
					new JFilterDialog(clientFrame, title);
		
		return filterDialog;
	}
	
    public SortingDialog getSortingDialog(String title) {
		if ((sortingDialog != null) && (sortingDialog.getClientFrame() != null))
			sortingDialog.setTitle(title);
		else
			sortingDialog = isDialog ? 
					new JSortingDialog((InfoViewDialog) clientFrame, title) :
					new JSortingDialog(clientFrame, title);
		
		return sortingDialog;
	}
	
	/**
	 * Uses the theme's file chooser. files true limits selection to files, and false to
	 * directories. Any selectType other than OPEN shows a save dialog. Returns the selected file
	 * only on approval, so cancel or close gives null.
	 */
	protected File chooseDirectory(String title, File initial, boolean files, FileFilter filter, int selectType) {
		JFileChooser fileChooser = clientFrame.getTheme().createFileChooser();
		fileChooser.setDialogTitle(title);
		if (initial != null)
			fileChooser.setCurrentDirectory(initial);
		fileChooser.setFileSelectionMode(files ? JFileChooser.FILES_ONLY :
			JFileChooser.DIRECTORIES_ONLY);
		if (filter != null)
			fileChooser.setFileFilter(filter);
		fileChooser.setDialogType(selectType);
		int option = (selectType == ClientFrame.OPEN)
				? fileChooser.showOpenDialog((Component) clientFrame) : 
					fileChooser.showSaveDialog((Component) clientFrame);

		if (option == JFileChooser.APPROVE_OPTION)
			return fileChooser.getSelectedFile();

		return null;
	}

	public File chooseDirectory(String title, File initial, boolean files, int selectType) {
		return chooseDirectory(title, initial, files, null, selectType);
	}

	/**
	 * The filter form always selects files, never directories.
	 */
	public File chooseDirectory(String title, File initial, FileFilter filter, int selectType) {
		return chooseDirectory(title, initial, true, filter, selectType);
	}
	
	public void enterWaitMode(boolean blocked) {
		waitHandler.enterWaitMode(blocked);
	}
	
	public void exitWaitMode() {
		waitHandler.exitWaitMode();
	}
	
	public boolean inBlockedWait() {
		return waitHandler.inBlockedWait();
	}
	
	/**
	 * Created lazily and kept for the life of the helper, so every caller shares one recorder.
	 */
	public SoundRecorder getSoundRecorder() {
		if (soundRecorder == null)
			soundRecorder = new NoahSoundRecorder();
		
		return soundRecorder;
	}
	
	
	/**
	 * Each cached dialog is cast to JDialog for disposal, which holds for the Swing types created
	 * here. The recorder cast holds because only a NoahSoundRecorder is ever stored. The wait
	 * handler is nulled so a second dispose skips it.
	 */
	public void dispose() {
		if (selectionDialog != null)
			((JDialog) selectionDialog).dispose();
		if (confirmDialog != null)
			((JDialog) confirmDialog).dispose();
		if (searchDialog != null)
			((JDialog) searchDialog).dispose();
		if (progressDialog != null)
			((JDialog) progressDialog).dispose();
		if (filterDialog != null)
			((JDialog) filterDialog).dispose();
		if (sortingDialog != null)
			((JDialog) sortingDialog).dispose();
		
		if (waitHandler != null) {
			waitHandler.dispose();
			waitHandler = null;
		}
		
		if (soundRecorder != null)
			((NoahSoundRecorder) soundRecorder).close();
	}
	
	
}
