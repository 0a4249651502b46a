/*
 * Contract for a top-level client window: it gives access to its client and frame contexts and
 * theme, opens info views, navigates, and hands out the reusable dialogs (selection, confirm,
 * search, progress, filter, sorting, info view). It also offers file choosing, wait mode,
 * background tasks and jobs, and screen geometry. AlertHelper drives the alert and confirm dialogs
 * through getClientContext and getConfirmActionDialog. ClientFrameHelper casts its frame to
 * RootPaneContainer, Window and Component, so the frames it serves must be Swing windows.
 */
package com.elvovia.noah.client.rich;

import com.elvovia.noah.client.rich.task.ClientJob;
import com.elvovia.noah.client.rich.task.ClientTask;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.dialog.FilterDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.dialog.SearchDialog;
import com.elvovia.noah.client.rich.view.dialog.SortingDialog;
import com.elvovia.noah.client.spec.navigate.NavigationPathSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.script.ScriptingContext;
import com.elvovia.noah.media.sound.SoundRecorder;

import java.awt.Dialog;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.filechooser.FileFilter;

public interface ClientFrame {
    /**
     * OPEN and SAVE are the selectType values for chooseDirectory. ClientFrameHelper passes
     * selectType straight to JFileChooser.setDialogType, where 0 and 1 are the open and save
     * dialog types.
     */
    public static final int OPEN = 0;

    public static final int SAVE = 1;
    
    public String getTitle();
    
    /**
     * AlertHelper builds its view specs and entities with this context and logs dialog failures
     * through it.
     */
    public NoahContext getClientContext();
    
    public ClientFrameContext getFrameContext();
    
    public ClientFrameContext getLocalFrameContext();
    
    public UITheme getTheme();
    
    public void goTo(NavigationPathSpec path);
    
    public void open(InfoView ownerView, InfoViewsContents data);

    public void open(InfoView ownerView, InfoViewsContents data, InfoViewsContents relatedData);
    
    public void open(InfoView ownerView, InfoViewsContents data, Rectangle bounds);

    public void open(InfoView ownerView, InfoViewsContents data, InfoViewsContents relatedData, Rectangle bounds);
    
    public Rectangle getBounds();
    
    public void setVisible(boolean b);
    
    public boolean isVisible();
    
    public void alert(String message, String[] args);
    
    public boolean confirm(String message, String[] args);
    
    public EntitySelectionDialog getSelectionDialog(String title);
    
    /**
     * AlertHelper retitles the dialog through this call, opens it with its own contents and reads
     * isConfirmed afterwards.
     */
    public ConfirmActionDialog getConfirmActionDialog(String title);
    
    public SearchDialog getSearchDialog(String title);
    
    public ProgressReporter getProgressDialog(String title);
    
    public FilterDialog getFilterDialog(String title);
    
    public SortingDialog getSortingDialog(String title);
    
    public InfoViewDialog getInfoViewDialog(String title, Dialog.ModalityType modalityType);
    
    public InfoViewDialog getInfoViewDialog(String title);
    
    public InfoViewDialog findInfoViewDialog(String title);
    
    /**
     * A null return means nothing was chosen. The first overload takes a files flag that picks
     * files or directories; the second takes a file filter.
     */
    public File chooseDirectory(String title, File initial, boolean files, int selectType);
    
    public File chooseDirectory(String title, File initial, FileFilter filter, int selectType);
    
    public ClientFrameContext chooseConnection(String title);
    
    public SoundRecorder getSoundRecorder();
    
    public void registerChildDialog(InfoViewDialog dialog);
    
    public void unregisterChildDialog(InfoViewDialog dialog);
    
    /**
     * ClientFrameHelper forwards both wait-mode calls to its WaitModeHandler.
     */
    public void enterWaitMode(boolean blocked);
    
    public void exitWaitMode();
    
    public void runTask(ActionElement action,  ClientTask task);
    
    public void runTask(InfoView infoView, ClientTask task);
    
    public void runJob(ActionElement action,  ClientJob job);
    
    public void runJob(InfoView infoView, ClientJob job);
    
    public ScriptingContext getScriptingContext();
    
    public int getScreenHeight();
    
    public int getScreenWidth();
    
    public Rectangle[] getScreenBounds();
    
    public int getVirtualScreenWidth();
    
    public int getVirtualScreenHeight();
    
    public MessageView getMessageView();
    
    public Image getIconImage();
}
