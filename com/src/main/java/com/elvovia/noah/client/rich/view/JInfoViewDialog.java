/*
 * Hosts info views in a Swing dialog owned by a client frame or by another such dialog. It has a
 * top and a bottom view container, shown either top-only or stacked in a vertical split pane.
 * Opening fills the containers, registers the dialog as its owner's child, sizes it and shows it.
 * Hiding fires close listeners, unregisters any dialog that is not modeless, and disposes by
 * default. Key events go first to an active child dialog, otherwise to the containers. Theme,
 * tasks, contexts and screen sizes are delegated to the owner or to a ClientFrameHelper.
 */
package com.elvovia.noah.client.rich.view;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.ClientFrameContext;
import com.elvovia.noah.client.rich.ClientFrameHelper;
import com.elvovia.noah.client.rich.JInfoViewFrame;
import com.elvovia.noah.client.rich.task.ClientJob;
import com.elvovia.noah.client.rich.task.ClientTask;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.dialog.FilterDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialogCloseListener;
import com.elvovia.noah.client.rich.view.dialog.SearchDialog;
import com.elvovia.noah.client.rich.view.dialog.SortingDialog;
import com.elvovia.noah.client.rich.view.entity.AbstractFormElement;
import com.elvovia.noah.client.spec.navigate.NavigationPathSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.script.ScriptingContext;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.media.sound.SoundRecorder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.EventListener;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;

public class JInfoViewDialog extends JDialog implements InfoViewDialog {

    /**
     * Document-modal blocks input only to windows of the same top-level document, not to the whole
     * application.
     */
    public static final ModalityType DEFAULT_MODALITY = ModalityType.DOCUMENT_MODAL;
    /**
     * Lower bound that recalculateBounds applies to both the x and the y coordinate it chooses.
     */
    protected static final int FRAME_TITLE_HEIGHT = 50;
    private static final long serialVersionUID = -7545421656919755609L;
    /**
     * Owner that most calls delegate to; for a dialog opened from another dialog it is that parent
     * dialog. The deferred cleanup in dispose sets it to null.
     */
    ClientFrame clientFrame;
    InfoView opener;
    JSplitPane splitter;
    InfoViewContainer topContainer;
    InfoViewContainer bottomContainer;
    /**
     * Dialog last registered through registerChildDialog; onKeyEvent forwards keys to it while it
     * is the active child window.
     */
    InfoViewDialog childDialog;
    ClientFrameHelper helper;
    /**
     * Bounds given to open; while non-null, adjustBounds leaves size and position untouched.
     */
    Rectangle fixedBounds;
    /**
     * Extra width and height added to the content's preferred size: 20 by 70 unless setMargin
     * replaces it.
     */
    Dimension margin;
    /**
     * Created lazily by the first addCloseListener; transient, so it is not serialized with the
     * dialog.
     */
    transient EventListenerList listenerList;

    public JInfoViewDialog(ClientFrame clientFrame, String title,
                           int containerPos, ModalityType modalityType)
            throws HeadlessException {
        // The cast requires the owner to be an AWT Frame at runtime, otherwise a
        // ClassCastException is thrown before initialize runs.
        super((Frame) clientFrame, title, modalityType);
        initialize(clientFrame, containerPos);
    }

    public JInfoViewDialog(InfoViewDialog dialog, String title,
                           int containerPos, ModalityType modalityType)
            throws HeadlessException {
        // The parent is cast to an AWT Dialog as owner and is also passed to initialize as the
        // client frame, so delegated calls and child registration go to the parent dialog.
        super((Dialog) dialog, title, modalityType);
        initialize(dialog, containerPos);
    }

    public InfoView getOpener() {
        return opener;
    }

    @Override
    public InfoViewContainer getTopViewContainer() {
        return topContainer;
    }

    @Override
    public InfoViewContainer getBottomViewContainer() {
        return bottomContainer;
    }


    /**
     * Both containers get the same container position and a 3-pixel empty border. They are joined
     * in a continuous-layout vertical split pane that only the two-view open installs.
     * HIDE_ON_CLOSE makes the window's close button call setVisible(false), so closing by the
     * title bar also runs close listeners and disposal.
     */
    protected void initialize(ClientFrame clientFrame, int containerPos) {
        setMinimumSize(new Dimension(100, 100));
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        this.clientFrame = clientFrame;
        topContainer = new JInfoViewContainer(this, containerPos);
        UITools
                .addEmptyBorder((JInfoViewContainer) topContainer, 3, 3, 3, 3);
        bottomContainer = new JInfoViewContainer(this, containerPos);
        UITools.addEmptyBorder((JInfoViewContainer) bottomContainer, 3, 3, 3,
                3);
        splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        splitter.setTopComponent((Component) topContainer);
        splitter.setBottomComponent((Component) bottomContainer);

        getContentPane().setLayout(new BorderLayout());
        childDialog = null;
        helper = new ClientFrameHelper(this);
        fixedBounds = null;
        margin = new Dimension(20, 70);
    }

    @Override
    public void addCloseListener(InfoViewDialogCloseListener listener) {
        if (listenerList == null)
            listenerList = new EventListenerList();
        listenerList.add(InfoViewDialogCloseListener.class, listener);
    }

    @Override
    public void removeCloseListener(InfoViewDialogCloseListener listener) {
        if (listenerList == null)
            return;
        listenerList.remove(InfoViewDialogCloseListener.class, listener);
    }

    /**
     * Notifies listeners in reverse order of registration, so the last one added is called first;
     * does nothing if no listener was ever added.
     */
    protected void fireCloseEvent() {
        if (listenerList == null)
            return;
        InfoViewDialogCloseListener[] listeners = listenerList
                .getListeners(InfoViewDialogCloseListener.class);
        for (int i = listeners.length - 1; i >= 0; i--)
            listeners[i].dialogCloses(this);
    }

    @Override
    public void goTo(NavigationPathSpec navigation) {
    }

    @Override
    public ClientFrame getClientFrame() {
        return clientFrame;
    }

    @Override
    public void adjustBounds() {
        if (fixedBounds != null)
            return;
        recalculateBounds();
    }

    /**
     * Centres the dialog over the owner window, sized to the content's preferred size plus margin,
     * capped at screen size minus 10. Example: owner at (0,0) 1280x800, screen 1280x800, preferred
     * 600x400, margin 20x70 gives w=620, h=470, x=max(330,50)=330, y=max(165,50)=165. Neither far
     * edge reaches 1270 or 790, so the bounds are (330,165,620,470). If a far edge would come
     * within 10 pixels of the owner origin plus screen size, that axis is recentred on the screen
     * width or height instead.
     */
    protected void recalculateBounds() {
        ClientFrame cf;
        if ((cf = getClientFrame()) == null)
            return;
        Rectangle r0 = ((Window) cf).getBounds();
        int w0 = cf.getScreenWidth(), h0 = cf.getScreenHeight();
        // Validating first makes the preferred size reflect the views just opened.
        getContentPane().validate();
        Dimension dim = getContentPane().getPreferredSize();
        int w = Math.min(dim.width + margin.width, w0 - 10);
        int h = Math.min(dim.height + margin.height, h0 - 10);
        // Reached only when this method is called directly while fixed bounds are set, since
        // adjustBounds returns early then; the fixed size then acts as a minimum.
        if (fixedBounds != null) {
            w = Math.max(fixedBounds.width, w);
            h = Math.max(fixedBounds.height, h);
        }
        int x = Math.max((int) (r0.getX() + ((r0.getWidth() - w) / 2.0)),
                FRAME_TITLE_HEIGHT);
        if (x + w >= r0.getX() + w0 - 10.0)
            x = (int) (r0.getX() + ((w0 - w) / 2) + .5);
        int y = Math.max((int) (r0.getY() + ((r0.getHeight() - h) / 2.0)),
                FRAME_TITLE_HEIGHT);
        if (y + h >= r0.getY() + h0 - 10.0)
            y = (int) (r0.getY() + ((h0 - h) / 2) + .5);
        setBounds(x, y, w, h);
        getLayout().layoutContainer(this);
        validate();
        repaint();
    }

    /**
     * The content pane holds one view at a time; the previous one at index 0 is removed before the
     * new one goes to the centre.
     */
    protected void setView(Component view) {
        Container cnt = getContentPane();
        if (cnt.getComponentCount() > 0)
            cnt.remove(0);
        cnt.add(view, BorderLayout.CENTER);
        cnt.validate();
    }

    @Override
    public void open(InfoView opener, InfoViewsContents topContents,
                     InfoViewsContents bottomContents) {
        open(opener, topContents, bottomContents, null);
    }

    /**
     * Two-view form: both containers are filled and shown in the split pane, divided halfway with
     * a 10-pixel divider. Registration with the owner comes before setVisible(true), which for a
     * modal dialog blocks until the dialog is hidden.
     */
    @Override
    public void open(InfoView opener, InfoViewsContents topContents,
                     InfoViewsContents bottomContents, Rectangle fixedBounds) {
        this.opener = opener;
        topContainer.open(topContents);
        bottomContainer.open(bottomContents);
        setView(splitter);
        splitter.validate();
        splitter.setDividerLocation(0.5);
        splitter.setDividerSize(10);
        clientFrame.registerChildDialog(this);
        // Explicit bounds are stored in fixedBounds so later adjustBounds calls keep them.
        if (fixedBounds == null)
            adjustBounds();
        else
            setBounds(this.fixedBounds = fixedBounds);
        setVisible(true);
    }

    protected void onBeforeOpen() {
    }

    public void open(InfoView opener, InfoViewsContents contents) {
        open(opener, contents, (Rectangle) null);
    }

    /**
     * One-view form: the bottom container is emptied and the top container alone becomes the
     * content, which also makes getMessageView use the top container. Unlike the two-view form, it
     * calls onBeforeOpen just before showing.
     */
    public void open(InfoView opener, InfoViewsContents contents,
                     Rectangle fixedBounds) {
        this.opener = opener;
        topContainer.open(contents);
        bottomContainer.removeAllViews();
        setView((Component) topContainer);
        clientFrame.registerChildDialog(this);
        if (fixedBounds == null)
            adjustBounds();
        else
            setBounds(this.fixedBounds = fixedBounds);
        onBeforeOpen();
        setVisible(true);
    }

    /**
     * Runs the onCancel hook first, while the dialog is still visible and not yet disposed.
     */
    public void cancel() {
        onCancel();
        setVisible(false);
    }

    @Override
    public void closeDialog() {
        setVisible(false);
    }

    public InfoViewContainer getContainer() {
        return topContainer;
    }

    /**
     * Hiding fires close events before the window disappears, then unregisters a non-modeless
     * dialog from its owner and disposes it unless isDisposable is overridden to return false.
     */
    public void setVisible(boolean visible) {
        if (!visible) {
            fireCloseEvent();
        }
        if (clientFrame != null) {
            if (visible) {
                // Showing switches the dialog's input method to the owner's current input locale;
                // hiding hands the dialog's locale back to the owner, so a keyboard language
                // chosen in either window carries over.
                Locale lang = ((Window) clientFrame).getInputContext()
                        .getLocale();
                getInputContext().selectInputMethod(lang);
            } else {
                ((Window) clientFrame).getInputContext().selectInputMethod(
                        getInputContext().getLocale());
            }
        }
        super.setVisible(visible);

        if (!visible) {
            // Modeless dialogs stay registered with the owner after hiding.
            if (this.getModalityType() != ModalityType.MODELESS
                    && clientFrame != null) {
                clientFrame.unregisterChildDialog(this);
            }
            if (isDisposable())
                dispose();
        }
    }

    protected boolean isDisposable() {
        return true;
    }

    protected void onCancel() {
    }

    /**
     * Acts only on KEY_RELEASED events of non-modifier keys and returns whether the key was used,
     * consuming it if so. AbstractFormElement gets the first chance. If it reports the key as used
     * by an element, false is returned without consuming. An active child dialog then takes the
     * key. Otherwise, unless the helper is in a blocked wait, Escape cancels this dialog when it
     * came from a view at container position 0 or a collection view. Failing that, the top
     * container and then the bottom container get the key.
     */
    public boolean onKeyEvent(KeyEvent e) {
        if (e.isConsumed())
            return true;
        boolean processed = false;
        int id = e.getID();
        int keyCode = e.getKeyCode();
        if (id != KeyEvent.KEY_RELEASED || keyCode == KeyEvent.VK_SHIFT
                || keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT)
            return false;
        if (AbstractFormElement.elementOnKeyEvent(e))
            return true;
        if (AbstractFormElement.elementUsesKey(e))
            return false;
        boolean blockingChild = JInfoViewFrame.isChildWindowActive(childDialog);
        // With no active child but the helper in a blocked wait, the key is left unprocessed and
        // neither container sees it.
        if (!blockingChild && !helper.inBlockedWait()) {
            if (UITheme.isEscapeKey(e)) {
                InfoView view = topContainer
                        .getContainingView(e.getComponent());
                if (view != null
                        && (view.getContainerPos() == 0 || CollectionView.class
                        .isAssignableFrom(view.getClass()))) {
                    cancel();
                    processed = true;
                }
            }
            if (!processed)
                processed = topContainer.onKeyEvent(e);
            if (!processed && bottomContainer != null)
                processed = bottomContainer.onKeyEvent(e);
        } else if (blockingChild) {
            processed = childDialog.onKeyEvent(e);
        }

        if (processed)
            e.consume();
        return processed;
    }

    public NoahContext getClientContext() {
        return clientFrame.getClientContext();
    }

    public ClientFrameContext getFrameContext() {
        return clientFrame.getFrameContext();
    }

    public ClientFrameContext getLocalFrameContext() {
        return clientFrame.getLocalFrameContext();
    }

    public ScriptingContext getScriptingContext() {
        return clientFrame.getScriptingContext();
    }

    public UITheme getTheme() {
        return clientFrame.getTheme();
    }

    @Override
    public void registerChildDialog(InfoViewDialog dialog) {
        // Only one child is tracked; a new registration replaces the previous one.
        childDialog = dialog;
    }

    @Override
    public void unregisterChildDialog(InfoViewDialog dialog) {
        // Ignores any dialog other than the current child, so unregistering a replaced child
        // leaves the newer one in place.
        if (dialog == childDialog)
            childDialog = null;
    }

    public void alert(String message, String[] args) {
        helper.alert(message, args);
    }

    public boolean confirm(String message, String[] args) {
        return helper.confirm(message, args);
    }

    public EntitySelectionDialog getSelectionDialog(String name) {
        return helper.getSelectionDialog(name);
    }

    public ConfirmActionDialog getConfirmActionDialog(String name) {
        return helper.getConfirmDialog(name);
    }

    public SearchDialog getSearchDialog(String name) {
        return helper.getSearchDialog(name);
    }

    public ProgressReporter getProgressDialog(String name) {
        return helper.getProgressDialog(name);
    }

    public InfoViewDialog getInfoViewDialog(String name,
                                            java.awt.Dialog.ModalityType modalityType) {
        return helper.getInfoViewDialog(name, modalityType);
    }

    public InfoViewDialog getInfoViewDialog(String name) {
        return helper.getInfoViewDialog(name);
    }

    @Override
    public InfoViewDialog findInfoViewDialog(String name) {
        return helper.findInfoViewDialog(name);
    }

    public FilterDialog getFilterDialog(String name) {
        return helper.getFilterDialog(name);
    }

    public SortingDialog getSortingDialog(String name) {
        return helper.getSortingDialog(name);
    }

    public File chooseDirectory(String title, File dir, boolean files,
                                int selectType) {
        return helper.chooseDirectory(title, dir, files, selectType);
    }

    public File chooseDirectory(String title, File dir, FileFilter filter,
                                int selectType) {
        return helper.chooseDirectory(title, dir, filter, selectType);
    }

    public ClientFrameContext chooseConnection(String mode) {
        return clientFrame.chooseConnection(mode);
    }

    @Override
    public SoundRecorder getSoundRecorder() {
        return clientFrame.getSoundRecorder();
    }

    public void setExitOnClose(boolean flag) {
    }

    @Override
    public void runTask(ActionElement element, ClientTask task) {
        clientFrame.runTask(element, task);
    }

    @Override
    public void runTask(InfoView view, ClientTask task) {
        clientFrame.runTask(view, task);
    }

    @Override
    public void runJob(ActionElement element, ClientJob job) {
        clientFrame.runJob(element, job);
    }

    @Override
    public void runJob(InfoView view, ClientJob job) {
        clientFrame.runJob(view, job);
    }

    public void enterWaitMode(boolean lockWindow) {
        helper.enterWaitMode(lockWindow);
    }

    public void exitWaitMode() {
        // The helper is cleared by the deferred cleanup in dispose, hence the null check.
        if (helper != null)
            helper.exitWaitMode();
    }

    public void onUserEvent(AWTEvent ev0) {
        if (topContainer != null)
            topContainer.onUserEvent(ev0);
    }

    public int getScreenHeight() {
        return clientFrame.getScreenHeight();
    }

    public int getScreenWidth() {
        return clientFrame.getScreenWidth();
    }

    public int getVirtualScreenWidth() {
        return clientFrame.getVirtualScreenWidth();
    }

    public int getVirtualScreenHeight() {
        return clientFrame.getVirtualScreenHeight();
    }

    public Rectangle[] getScreenBounds() {
        return clientFrame.getScreenBounds();
    }

    public MessageView getMessageView() {
        // Messages go to the bottom container while it is placed in the dialog, otherwise to the
        // top one. The result is null after dispose has cleared both.
        InfoViewContainer cont = null;
        if (bottomContainer != null && SwingUtilities.isDescendingFrom(
                (Component) bottomContainer, getContentPane()))
            cont = bottomContainer;
        else if (topContainer != null)
            cont = topContainer;
        return cont != null ? cont.getMessageView() : null;
    }

    @Override
    public Image getIconImage() {
        return clientFrame.getIconImage();
    }

    public Dimension getMargin() {
        return margin;
    }

    public void setMargin(Dimension margin) {
        this.margin = margin;
    }

    @Override
    public void dispose() {
        // Clearing references and the Swing dispose are queued on the event dispatch thread, so
        // code still running in the current event, such as the rest of setVisible, still sees the
        // fields.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                clientFrame = null;
                splitter = null;
                if (topContainer != null) {
                    topContainer.dispose();
                    topContainer = null;
                }
                if (bottomContainer != null) {
                    bottomContainer.dispose();
                    bottomContainer = null;
                }
                childDialog = null;
                if (helper != null) {
                    helper.dispose();
                    helper = null;
                }
                if (helper != null) {
                    helper.dispose();
                    helper = null;
                }
                fixedBounds = null;
                JInfoViewDialog.super.dispose();
            }
        });
        // Close listeners are dropped immediately, so a later hide notifies none of them.
        if (listenerList != null) {
            EventListener[] listeners = listenerList
                    .getListeners(InfoViewDialogCloseListener.class);
            for (int i = listeners.length - 1; i >= 0; i--) {
                listenerList.remove(InfoViewDialogCloseListener.class,
                        (InfoViewDialogCloseListener) listeners[i]);
            }
            listenerList = null;
        }
    }
}
