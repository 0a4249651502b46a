/*
 * Stands in for a client frame where no window exists: it answers the frame interface without
 * drawing, prompting or running anything. The context and theme are fixed by the constructor,
 * while the scripting and frame contexts are filled in later through their setters and read back
 * unchanged by the matching getters. No call order is enforced, but those getters return null
 * until the setters have run. Apart from those four references the object keeps no state, so
 * repeated calls always give the same answers.
 */
package com.elvovia.noah.client.rich.view.report;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.ClientFrameContext;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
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

/**
 * ClientFrame that shows nothing. Every UI call is a no-op, dialogs and bounds come back null, and
 * screen sizes come back 0. Only the context, theme, scripting context and frame context are kept.
 */
public class DummyClientFrame implements ClientFrame
{
    NoahContext ctx;
    UITheme theme;
    /**
     * Stays null until setFrameContext() is called. Both getFrameContext() and
     * getLocalFrameContext() return this same object.
     */
    NoahClientFrameContext frameContext;
    
    /**
     * Null until setScriptingContext() is called.
     */
    ScriptingContext scripting;

    /**
     * Both arguments are stored as given, with no null check, and are handed back unchanged by
     * getClientContext() and getTheme().
     */
    public DummyClientFrame(NoahContext ctx, UITheme theme)
    {
        this.ctx = ctx;
        this.theme = theme;
    }

    @Override
    public String getTitle()
    {
        // A fixed title, the same for every instance, since no title is ever stored.
        return "dummy";
    }

    @Override
    public NoahContext getClientContext()
    {
        return ctx;
    }

    @Override
    public UITheme getTheme()
    {
        return theme;
    }

    /**
     * Not marked as an override, and it changes nothing, so no session or login state comes into
     * being here.
     */
    public void login()
    {
    }

    /**
     * The path is neither checked nor followed, so the frame stays wherever it was, which is
     * nowhere.
     */
    @Override
    public void goTo(NavigationPathSpec path)
    {
    }

    /**
     * All four open() overloads discard their arguments, so neither contents nor child contents
     * are shown and the given bounds are ignored.
     */
    @Override
    public void open(InfoView source, InfoViewsContents contents)
    {
    }

    @Override
    public void open(InfoView source, InfoViewsContents contents, InfoViewsContents childs)
    {
    }

    @Override
    public void open(InfoView source, InfoViewsContents contents, Rectangle bounds)
    {
    }

    @Override
    public void open(InfoView source, InfoViewsContents contents, InfoViewsContents childs,
            Rectangle bounds)
    {
    }

    @Override
    public Rectangle getBounds()
    {
        return null;
    }

    @Override
    public void setVisible(boolean visible)
    {
    }

    /**
     * Always false, even right after setVisible(true), because setVisible() stores nothing.
     */
    @Override
    public boolean isVisible()
    {
        return false;
    }

    /**
     * The message is dropped, so a caller that alerts and then returns gives the user no visible
     * feedback.
     */
    @Override
    public void alert(String message, String[] params)
    {
    }

    /**
     * Always false, so any action that asks for confirmation is treated as declined.
     */
    @Override
    public boolean confirm(String message, String[] params)
    {
        return false;
    }

    /**
     * Every dialog getter here returns null whatever the title or modality, so a caller must check
     * before calling methods on the result.
     */
    @Override
    public EntitySelectionDialog getSelectionDialog(String title)
    {
        return null;
    }

    @Override
    public ConfirmActionDialog getConfirmActionDialog(String title)
    {
        return null;
    }

    @Override
    public SearchDialog getSearchDialog(String title)
    {
        return null;
    }

    @Override
    public ProgressReporter getProgressDialog(String title)
    {
        return null;
    }

    @Override
    public InfoViewDialog getInfoViewDialog(String title, Dialog.ModalityType modalityType)
    {
        return null;
    }

    @Override
    public InfoViewDialog getInfoViewDialog(String title)
    {
        return null;
    }

    @Override
    public InfoViewDialog findInfoViewDialog(String name)
    {
        return null;
    }

    @Override
    public FilterDialog getFilterDialog(String title)
    {
        return null;
    }

    @Override
    public SortingDialog getSortingDialog(String title)
    {
        return null;
    }

    /**
     * Both overloads return null for any title, parent, filter flag or selection type, so no file
     * or directory is ever picked.
     */
    @Override
    public File chooseDirectory(String title, File parent, boolean files, int selectType)
    {
        return null;
    }

    @Override
    public File chooseDirectory(String title, File parent, FileFilter accept,
            int selectType)
    {
        return null;
    }

    @Override
    public SoundRecorder getSoundRecorder()
    {
        return null;
    }

    /**
     * No list of child dialogs is kept, which is why findInfoViewDialog() returns null even for a
     * name that was registered.
     */
    @Override
    public void registerChildDialog(InfoViewDialog dialog)
    {
    }

    @Override
    public void unregisterChildDialog(InfoViewDialog dialog)
    {
    }

    /**
     * Entering and leaving wait mode keep no state, so calling exitWaitMode() without a prior
     * enterWaitMode() has no effect either.
     */
    @Override
    public void enterWaitMode(boolean cancelable)
    {
    }

    @Override
    public void exitWaitMode()
    {
    }

    /**
     * Tasks and jobs handed to this frame are discarded and never run.
     */
    @Override
    public void runTask(ActionElement element, ClientTask task)
    {
    }

    @Override
    public void runTask(InfoView view, ClientTask task)
    {
    }

    @Override
    public void runJob(ActionElement element, ClientJob job)
    {
    }

    @Override
    public void runJob(InfoView view, ClientJob job)
    {
    }

    @Override
    public ScriptingContext getScriptingContext()
    {
        return scripting;
    }
    
    /**
     * Each call replaces the previous value; passing null resets getScriptingContext() to null.
     */
    public void setScriptingContext(ScriptingContext scripting)
    {
        this.scripting = scripting;
    }

    /**
     * Not marked as an override; the flag is dropped because no window exists to close.
     */
    public void setExitOnClose(boolean exitOnClose)
    {
    }

    /**
     * Screen sizes are 0 and getScreenBounds() returns null, so code that sizes windows from them
     * must cope with that.
     */
    @Override
    public int getScreenHeight()
    {
        return 0;
    }

    @Override
    public int getScreenWidth()
    {
        return 0;
    }

    @Override
    public int getVirtualScreenWidth()
    {
        return 0;
    }

    @Override
    public int getVirtualScreenHeight()
    {
        return 0;
    }

    @Override
    public Rectangle[] getScreenBounds()
    {
        return null;
    }

    /**
     * No message view exists, so callers get null rather than a view to post into.
     */
    @Override
    public MessageView getMessageView()
    {
        return null;
    }

    /**
     * Returns null for any message, so no connection is chosen and nothing is prompted.
     */
    @Override
    public ClientFrameContext chooseConnection(String message)
    {
        return null;
    }

    @Override
    public ClientFrameContext getFrameContext()
    {
        return frameContext;
    }

    /**
     * The same reference as getFrameContext(), so the local and the general frame context can
     * never differ.
     */
    @Override
    public ClientFrameContext getLocalFrameContext()
    {
        return frameContext;
    }

    @Override
    public Image getIconImage()
    {
        return null;
    }
    
    /**
     * The field is typed as the concrete NoahClientFrameContext, and both getters return it
     * through the ClientFrameContext type; passing null makes both return null again.
     */
    public void setFrameContext(NoahClientFrameContext fc)
    {
        this.frameContext = fc;
    }
}
