package com.elvovia.medical.imaging.view.actions.view.synchronizer;

import com.elvovia.medical.imaging.view.ContentSelectionListener;
import com.elvovia.medical.imaging.view.ContentSelectionModel;
import com.elvovia.medical.imaging.view.CurrentImageChangedListener;
import com.elvovia.medical.imaging.view.ImageViewGridLayout;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.tools.UITools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.ImageIcon;

/**
 * An object that keeps information about all synchronization setups, regardless
 * if these are location-only or a combination of all synchronizers.
 */
public class SynchronizationManager implements CurrentImageChangedListener, ContentSelectionListener {
    public static final String SYNC_LOCATION = "Imaging.View.AddLocationSynchronizer";
    public static final String SYNC_LOCATION_AUTO = "Imaging.View.AddLocationSynchronizerAuto";
    public static final String SYNC_PARAMETERS = "Imaging.View.AddParametersSynchronizer";
    public static final String SYNC_LOCALIZER = "Imaging.View.AddLocalizerSynchronizer";
    public static final String SYNC_ZOOMPAN = "Imaging.View.AddZoomPanSynchronizer";
    public static final String SYNC_CONTRAST = "Imaging.View.AddContrastSynchronizer";


    JImagingViewer viewer;
    UITheme theme;
    ArrayList<SynchronizationSet> localizerSets;
    ArrayList<SynchronizationSet> syncSets;
    SynchronizationSet runningSet;

    protected Lock lock;

    HashSet<Object> syncedViewIDs;
    JSyncSettingsDialog syncSettings;


    public SynchronizationManager(UITheme theme, JImagingViewer viewer) {
        this.viewer = viewer;
        this.theme = theme;
        localizerSets = new ArrayList<SynchronizationSet>(5);
        syncSets = new ArrayList<SynchronizationSet>(5);
        // Index 0 keeps the running set apart from the numbered sets, which start at 1.
        runningSet = new SynchronizationSet(viewer, 0, null, null);
        lock = new ReentrantLock();
        syncedViewIDs = new HashSet<Object>(10);

        viewer.addCurrentImageChangeListener(this);
        viewer.getContentSelection().addSelectionListener(this);
    }

    public void refreshSyncSettings() {
        // Refreshes only a dialog that is currently showing. A hidden dialog is refreshed by
        // openSyncSettings before it is shown.
        if (syncSettings != null && syncSettings.isVisible())
            syncSettings.refresh();
    }

    public JSyncSettingsDialog openSyncSettings() {
        // The dialog is created lazily and reused after that.
        if (syncSettings == null)
            syncSettings = new JSyncSettingsDialog(viewer);

        if (!syncSettings.isVisible()) {
            syncSettings.refresh();
            syncSettings.setVisible(true);
        }
        return syncSettings;
    }

    public void contentSelectionChanged(ContentSelectionModel contentSelection) {
        updateRunningSet();
    }

    public void updateRunningSet() {
        // Resetting first leaves the running set empty whenever fewer than two views are selected.
        runningSet.reset();
        ContentSelectionModel contentSelection = viewer.getContentSelection();
        if (contentSelection.getSelectionSize() < 2) {
            // do not analyse single-selection
            refreshSyncSettings();
            return;
        }

        for (JImageView imgView : contentSelection.getViewSelection()) {
            runningSet.addView(imgView, true);
        }
        // A selection that matches an existing sync set is not offered again as a running set.
        if (syncSets.contains(runningSet))
            runningSet.reset();
        refreshSyncSettings();
    }

    /**
     * Implementing CurrentImageChangedListener which receives
     * signals if any current image has changed.
     */
    public void currentImageChanged(Object resource, JImageView imgView, int mode) {
        boolean acquiredLock = false;
        try {
            acquiredLock = true;
            if (acquiredLock) {
                // the notifications of changes are quite unreliable
                // we therefore use explicit sets of IDs to determine if we must sync
                if (resource instanceof SynchronizationSet) {
                    // A SynchronizationSet as resource marks an event relayed by a set, so a view
                    // already updated in this round is skipped to stop sets from echoing changes
                    // back and forth. Any other resource starts a new round and clears the IDs.
                    if (syncedViewIDs.contains(imgView.getViewID()))
                        // filter out this message
                        return;

                } else
                    syncedViewIDs.clear();
                syncedViewIDs.add(imgView.getViewID());

                // analyse mode and notify corresponding sync sets
                switch (mode) {
                    // Mode 1 reaches both the sync sets and the localizer sets, modes 2 and 3 only
                    // the sync sets, and mode 6 drops the view from every set. Other modes reach
                    // only the running set.
                    case CurrentImageChangedListener.LOCATION:
                        notifySetsThatImageChanged(syncSets, resource, imgView, mode);
                        notifySetsThatImageChanged(localizerSets, resource, imgView, mode);
                        break;
                    case CurrentImageChangedListener.CONTRAST:
                    case CurrentImageChangedListener.ZOOMPAN:
                        notifySetsThatImageChanged(syncSets, resource, imgView, mode);
                        break;
                    case CurrentImageChangedListener.SERIES:
                        // remove view from sync sets
                        removeView(imgView);
                        break;
                    default:
                        break;
                }


                // keep the running set informed as well
                runningSet.imageChanged(resource, imgView, mode);
            }
        } catch (Exception e) {
            imgView.getViewer().getClientContext().logException(e);
        }

    }

    public void notifySetsThatImageChanged(ArrayList<SynchronizationSet> sets, Object resource, JImageView imgView, int mode) {
        for (SynchronizationSet syncSet : sets)
            syncSet.imageChanged(resource, imgView, mode);
    }

    /**
     * Simplification for the special case when only a single synchronizationUID
     * plays a role.
     */
    public void addCurrentSelection(String synchronizationUID, boolean intelligent) {
        // A null UID gives an empty set, which is treated as a non-localizer request.
        HashSet<String> synchronizationUIDs = new HashSet<String>(1);
        if (synchronizationUID != null)
            synchronizationUIDs.add(synchronizationUID);
        addCurrentSelection(synchronizationUIDs, intelligent);
    }

    /**
     * Creates a new {@link SynchronizationSet} from the current selection.
     */
    public void addCurrentSelection(HashSet<String> synchronizatonUIDs, boolean intelligent) {
        ArrayList<JImageView> imgViews = viewer.getContentSelection().getViewSelection();
        if (!SynchronizationSet.validSelectionForLocation(imgViews))
            return;

        boolean isLocalizer = synchronizatonUIDs.contains(SYNC_LOCALIZER);
        ArrayList<SynchronizationSet> sets = isLocalizer ? localizerSets : syncSets;
        SynchronizationSet syncSet = null;
        syncSet = createNewSet(sets, synchronizatonUIDs, intelligent);

        refreshSyncSettings();
        if (syncSet == null)
            return;

        // update position/parameters/contrast so nothing gets lost
        // else we leave it to the user to click on the image to get
        // it synced.
        JImageView imgView = imgViews.get(0);
        if (isLocalizer) {
            // in this case we just update
            // listeners have to join the party
            currentImageChanged(null, imgView, CurrentImageChangedListener.LOCATION);
        } else { // only synchronizationUID known if not localizer
            // Replays the first view's state in the mode that matches the set's type. Location
            // uses LOCATION, zoom/pan ZOOMPAN and contrast CONTRAST. Location takes precedence when the
            // set has several types.
            if (syncSet.hasSyncType(SYNC_LOCATION)) {
                currentImageChanged(null, imgView, CurrentImageChangedListener.LOCATION);
            } else if (syncSet.hasSyncType(SYNC_ZOOMPAN)) {
                currentImageChanged(null, imgView, CurrentImageChangedListener.ZOOMPAN);
            } else if (syncSet.hasSyncType(SYNC_CONTRAST)) {
                currentImageChanged(null, imgView, CurrentImageChangedListener.CONTRAST);
            }
        }
    }

    /**
     * Creates a new sync set with the given synchronization types.
     *
     * @return The newly created set or null if no set was created.
     */
    public SynchronizationSet createNewSet(ArrayList<SynchronizationSet> syncSets, HashSet<String> synchronizatonUIDs, boolean intelligent) {
        ArrayList<JImageView> imgViews = viewer.getContentSelection().getViewSelection();
        // A single selected view is widened to every view of the current layout. This cast assumes
        // the layout is an ImageViewGridLayout.
        if (imgViews.size() == 1)
            // assume small intelligence here: if user sees fit to create a
            // sync-set for a single view, he probably wants it for all views
            imgViews = ((ImageViewGridLayout) viewer.getCurrentImageViewPanel().getViewLayout()).getImageViews(true);

        boolean isLocalizer = synchronizatonUIDs.contains(SYNC_LOCALIZER);
        SynchronizationSet newSet = new SynchronizationSet(viewer, getNextSyncSetIndex(isLocalizer), calculateIndicatorBase(isLocalizer),
                synchronizatonUIDs);
        ArrayList<SynchronizationSet> removedSets = new ArrayList<SynchronizationSet>();
        for (JImageView view : imgViews) {
            // add all their image views to this sync set
            // or add any exising syncsets into me
            SynchronizationSet oldSyncSet = null;
            // With intelligent on, a view already in an existing set pulls that whole set into the
            // new one. If several sets hold the view, the last one in the list wins.
            if (intelligent) {
                for (SynchronizationSet existingSet : syncSets) {
                    if (existingSet.contains(view))
                        oldSyncSet = existingSet;
                }
            }

            if (oldSyncSet != null) {
                // Several selected views can share one old set. This check copies its views and
                // queues it for removal only once.
                if (!removedSets.contains(oldSyncSet)) {
                    // add all views from syncSet
                    for (JImageView changedView : oldSyncSet.getViews())
                        newSet.addView(changedView, false);
                    removedSets.add(oldSyncSet);
                }
            } else { // add the image view
                newSet.addView(view, false); // dont check since dont know all
                // yet
            }
        }

        // remove all the old sync sets
        for (Iterator<SynchronizationSet> it = syncSets.iterator(); it.hasNext();) {
            SynchronizationSet set = it.next();
            if (removedSets.contains(set)) {
                set.dispose();
                it.remove();
            }
        }

        // Returns null when an equal set already exists in the list, so no duplicate set is added.
        if (!syncSets.contains(newSet)) {
            newSet.setSyncSetIndex(getNextSyncSetIndex(isLocalizer));
            syncSets.add(newSet);
            return newSet;
        }
        return null;
    }

    protected boolean invalidViewsSelection(String synchronizationUID) {
        return false;
    }

    /**
     * Removes all localizer sync sets from the selected views.
     */
    public void removeLocalizer() {
        ArrayList<JImageView> imgViews = viewer.getContentSelection().getViewSelection();
        for (int i = 0; i < imgViews.size(); i++) {
            JImageView imgView2 = imgViews.get(i);
            removeLocalizerView(imgView2);
        }
    }

    public void removeLocalizerView(JImageView imgView) {
        // This loop and the one in removeView run over copies, because removeSet modifies the
        // underlying lists while they are being iterated.
        for (SynchronizationSet localizerSet : getLocalizerSets()) {
            localizerSet.removeView(imgView);
            if (localizerSet.isEmpty())
                removeSet(localizerSet);
        }
    }

    /**
     * Removes the view from all synchronizations.
     */
    public void removeView(JImageView imgView) {
        removeLocalizerView(imgView);
        for (SynchronizationSet syncSet : getSyncSets()) {
            syncSet.removeView(imgView);
            if (syncSet.isEmpty())
                removeSet(syncSet);
        }
    }

    public ArrayList<SynchronizationSet> getSyncSets() {
        // A shallow copy. Callers can iterate over it while sets are removed, but the sets
        // themselves are shared.
        return (ArrayList<SynchronizationSet>) syncSets.clone();
    }

    public ArrayList<SynchronizationSet> getLocalizerSets() {
        return (ArrayList<SynchronizationSet>) localizerSets.clone();
    }

    public SynchronizationSet getRunningSet() {
        return runningSet;
    }

    /**
     * Returns the next running number for synchronization sets to be used.
     *
     * @return 1 if no sets in syncSets
     */
    public int getNextSyncSetIndex(boolean isLocalizer) {
        // get lowest int that hasn't been used yet
        int index = 1;
        boolean done = false;
        ArrayList<Integer> used = new ArrayList<Integer>();
        for (SynchronizationSet syncSet : isLocalizer ? localizerSets : syncSets)
            used.add(new Integer(syncSet.getSyncSetIndex()));

        // Finds the lowest positive index not yet in use. For example, indices {1, 3} give 2 and
        // an empty list gives 1.
        while (!done) {
            if (!used.contains(new Integer(index)))
                done = true;
            else
                index++;
        } // while not found the next value
        return index;
    }

    protected ImageIcon calculateIndicatorBase(boolean isLocalizer) {
        String key = isLocalizer ? SYNC_LOCALIZER : "Imaging.View.Synchronizer";
        return UITools.createIcon(theme.getIconFile(key));
    }

    public void removeSet(SynchronizationSet syncSet) {
        // The set is removed from both lists, so the caller need not know which list holds it.
        localizerSets.remove(syncSet);
        syncSets.remove(syncSet);
        syncSet.dispose();
        refreshSyncSettings();
    }
}
