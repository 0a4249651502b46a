package com.elvovia.medical.imaging.view;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.ImageSeries;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.event.EventListenerList;

/**
 * Tracks selected series and images per view; viewMap maps the same keys to the view they were
 * selected in.
 */
public class ContentSelectionModel implements Cloneable{
	/**
	 * The key combines the view ID and the series IUID,
	 * the ordered set contains the selected image IUIDs within the series
	 * or is null if the whole series is selected
	 */
	LinkedHashMap<String, LinkedHashSet<String>> selectedSeries;
	/**
	 * Same keys as selectedSeries, but views without a series can appear here alone.
	 */
	HashMap<String, JImageView> viewMap;
	
	/**
	 * Holds the current view or null if not set
	 */
	JImageView currentView;
	
	/**
	 * The registered selection listeners, created on first use
	 */
	EventListenerList listenerList;
	
	
	public ContentSelectionModel()
	{
		selectedSeries = new LinkedHashMap<String, LinkedHashSet<String>>();
		viewMap = new HashMap<String, JImageView>();
	}
	
	/**
	 * Remove all selected series and images from the selection model 
	 * for all views in the scope of the image viewer instance 
	 *
	 */
	public void clearSelection()
	{
		// Every view is removed and repainted so its selection marks vanish, then listeners are
		// told once.
		selectedSeries.clear();
		Iterator<JImageView> vmi = viewMap.values().iterator();
		while(vmi.hasNext()){
			JImageView next = vmi.next();
			vmi.remove();
			next.repaint();
		}
		fireSelectionEvent();
	}
	
	protected String createKey(JImageView view)
	{
		ImageSeries is = view.getSeries();
		String key = view.getViewID().toString();
		if(is!=null)
			key += '@'+is.getInstanceUID();
		return key;
	}
	
	/**
	 * Deselect the view from the selected set of views
	 * @param view - the view selection to remove
	 */
	public void clearSelection(JImageView view)
	{
		ImageSeries is = view.getSeries();
		// Views without a series are left untouched here; no event is fired.
		if(is==null) return;
		String key = createKey(view);
		selectedSeries.remove(key);
		viewMap.remove(key);
	}
	
	/**
	 * Select the current image in all affected views: allImages = false
	 * @param view - the view selection to add
	 */
	public void addImageSelection(JImageView view)
	{
		addImageSelection(view,false);
	}
	
	/**
	 * Select the current image or series in all affected views
	 * @param view - the view selection to add
	 * @param allImages - a flag to indicate if only the current image (false) or all images (true) of the view are 
	 * if this flag is true: then it adds the complete series to a mixed selection of series and images on the view panel.
	 * if this flag is false: then it adds the current view to a mixed selection of series and images on the view panel.  
	 */
	public void addImageSelection(JImageView view,boolean allImages)
	{
		if(allImages){
			for(ImageModel m:view.getSeries().getAllImages()){
				addImageSelection(view,m);
			}
		}else{
			addImageSelection(view,view.getCurrentImage());
		}
		// Fired once after all images are added, not per image.
		fireSelectionEvent();
	}

	protected void addImageSelection(JImageView view,ImageModel m) 
	{
		// A null image falls back to the view's current image.
		if(m==null) m=view.getCurrentImage();
		String key = createKey(view);
		LinkedHashSet<String> r = selectedSeries.get(key);
		// A missing set or a whole-series null marker gets a fresh set, so adding an image turns a
		// series selection into an image selection.
		if(r==null){
			r = new LinkedHashSet<String>();
			selectedSeries.put(key, r);
		}
		viewMap.put(key, view);
		r.add(m.getInstanceUID());
	}
	
	/**
	 * Toggle the image selection and resets any 
	 * previous series based selection to an image based selection
	 * @param view
	 */
	public void toggleImageSelection(JImageView view)
	{
		String key = createKey(view);
		LinkedHashSet<String> r = selectedSeries.get(key);
		if(r==null){
			addImageSelection(view);
		}else{
			String uid = view.getCurrentImage().getInstanceUID();
			if(r.contains(uid)){
				r.remove(uid);
				// An empty set is dropped rather than kept, since it would select nothing yet
				// still count as a selection.
				if(r.isEmpty()){
					selectedSeries.remove(key);
					viewMap.remove(key);
				}
			}else{
				addImageSelection(view);
			}
		}
		
		fireSelectionEvent();
	}
	
	/**
	 * Selects the images between the current image of the view and
	 * the nearest already selected image of the same series
	 * @param view
	 */
	public void addImageRangeSelection(JImageView view)
	{
		ImageSeries is = view.getSeries();
		String key = createKey(view);
		LinkedHashSet<String> r = selectedSeries.get(key);
		// With nothing selected in this series the range is just the current image.
		if(r==null){
			addImageSelection(view);
			return;
		}
		int currentIdx = is.indexOf(view.getCurrentImage());
		int nextPos = currentIdx;
		//first loop tries to search forward
		int accountedImages= is.getImageCount();
		// Indices 1 to getImageCount() inclusive are scanned.
		for(int i=currentIdx+1;i<=accountedImages;i++){
			ImageModel m = is.getImageAt(i, false, 0);
			if(m!=null && r.contains(m.getInstanceUID())){
				nextPos = i;
				break;
			}
		}
		//if no update found, then search backwards
		if(nextPos == currentIdx){
			// Scans downward from the current index, so it finds the nearest selected index before
			// the current one.
			for(int i=currentIdx-1;i>=1;i--){
				ImageModel m = is.getImageAt(i, false, 0);
				if(m!=null && r.contains(m.getInstanceUID())){
					nextPos = i;
					break;
				}
			}
		}
		//is there something to update
		if(nextPos != currentIdx){
			// The range replaces the whole selection in every view; for current 3 and selected 7,
			// images 3 to 7 remain.
			clearSelection();
			if(currentIdx<nextPos){
				for(int i=currentIdx;i<=nextPos;i++){
					addImageSelection(view,is.getImageAt(i, false, 1));
				}
			}else{
				for(int i=nextPos;i<=currentIdx;i++){
					addImageSelection(view,is.getImageAt(i, false, 1));
				}
			}
		}
		fireSelectionEvent();
	}
	
	

	public void addSeriesSelection(JImageView view,boolean silent) 
	{
		String key = createKey(view);
		if(view.getSeries()!=null)
			selectedSeries.put(key, null);
		viewMap.put(key, view);
		if(!silent)
			fireSelectionEvent();
	}
	
	/**
	 * Selects the series of all views between the given view and
	 * the nearest view with an already selected series
	 * @param view
	 */
	public void addSeriesRangeSelection(JImageView view)
	{
		// With nothing selected the current view acts as the anchor of the range.
		if(selectedSeries.isEmpty() && currentView != null){
			addSeriesSelection(currentView, false);
		}
		// Still empty when there is no current view or it shows no series.
		if(selectedSeries.isEmpty()){
			addSeriesSelection(view, false);
			return;
		}
		
		JImageViewPanel t = view.getViewPanel();
		int viewIndex = t.getViewLayout().indexOfImageView(view);
		int nextPos = viewIndex;
		//first loop tries to search forward
		int viewCount= t.getViewLayout().getImageViewCount();
		for(int i=viewIndex+1;i<=viewCount;i++){
			JImageView imageView = t.getViewLayout().getImageViewAt(i);
			ImageSeries is  = imageView!=null? imageView.getSeries():null;
			// Views without a series cannot anchor a range and are skipped.
			if(imageView!=null && is!=null){
				String key = createKey(imageView);
				if(selectedSeries.containsKey(key)){
					nextPos = i;
					break;
				}
			}
		}
		//if no update found, then search backwards
		if(nextPos == viewIndex){
			for(int i=viewIndex-1;i>=1;i--){
				JImageView imageView = t.getViewLayout().getImageViewAt(i);
				ImageSeries is  = imageView!=null? imageView.getSeries():null;
				if(imageView!=null && is!=null){
					String key = createKey(imageView);
					if(selectedSeries.containsKey(key)){
						nextPos = i;
						break;
					}
					
				}
			}
		}
		//is there something to update
		if(nextPos != viewIndex){
			clearSelection();
			if(viewIndex<nextPos){
				for(int i=viewIndex;i<=nextPos;i++){
					// Each call fires its own event, in addition to the final one below.
					JImageView imageView = t.getViewLayout().getImageViewAt(i);
					if(imageView!=null)
						addSeriesSelection(imageView,false);
				}
			}else{
				for(int i=nextPos;i<=viewIndex;i++){
					JImageView imageView = t.getViewLayout().getImageViewAt(i);
					if(imageView!=null)
						addSeriesSelection(imageView,false);
				}
			}
		}
		fireSelectionEvent();
	}
	
	/**
	 * Toggle the series selection of the view; the last selected series stays selected
	 * @param view
	 */
	public void toggleSeriesSelection(JImageView view)
	{
		String key = createKey(view);
		if(selectedSeries.containsKey(key)){
			// The last remaining key is never removed; an image-level key is removed rather than
			// turned into a series selection.
			if(selectedSeries.size()>1){
				selectedSeries.remove(key);
				viewMap.remove(key);
			}
		}else{
			// Toggling into an empty selection keeps the current view's series selected as well.
			if(selectedSeries.isEmpty() && currentView != null){
				addSeriesSelection(currentView,false);
			}
			// Unlike addSeriesSelection, the key is stored even if the view has no series.
			selectedSeries.put(key, null);
			viewMap.put(key, view);
		}
		fireSelectionEvent();
	}
	
	/**
	 * Test if the current image of the view is in the selection model 
	 * @param view
	 * @return
	 */
	public boolean isImageSelected(JImageView view)
	{
		ImageSeries is = view.getSeries();
		if(is!=null){
			String key = createKey(view);
			LinkedHashSet<String> r = selectedSeries.get(key);
			// A whole-series selection stores null, so it reports false here.
			if(r==null) return false;
			return r.contains(view.getCurrentImage().getInstanceUID());
		}
		return false;
	}
	
	public boolean isSeriesSelected(JImageView view)
	{
		ImageSeries s = view.getSeries();
		if(s!=null){
			String key= createKey(view);
			// Only the null marker counts; an image-level set does not.
			return selectedSeries.containsKey(key) && selectedSeries.get(key) == null;
		}
		return false;
	}
	
	public boolean isEmpty()
	{
		return selectedSeries.isEmpty();
	}

	public void extractAffectedViews(HashSet<JImageView> hashSet) 
	{
		for(Map.Entry<String, LinkedHashSet<String>> sl:selectedSeries.entrySet()){
			String key = sl.getKey();
			JImageView view = viewMap.get(key);
			if(view!=null)
				hashSet.add(view);
		}
		//For paste actions, we need to refresh the target of the paste action
		if(currentView!=null){
			hashSet.add(currentView);
		}
	}
	
	/**
	 * The view selection is a list of image views that are affected by the selection process
	 * @return
	 */
	public ArrayList<JImageView> getViewSelection()
	{
		// The set drops duplicate views, since one view can hold keys for several series it has
		// shown.
		HashSet<JImageView> ts = new HashSet<JImageView>(selectedSeries.size());
		for(JImageView v:viewMap.values()){
			ts.add(v);
		}
		return new ArrayList<JImageView>(ts);
	}
	
	public int getSelectionSize()
	{
		// Counts keys, not distinct views.
		return viewMap.size();
	}
	
	/**
	 * Lists the selected series and images; falls back to the series
	 * of the current view if nothing is selected
	 * @return
	 */
	public ArrayList<Entry> getSelection()
	{
		ArrayList<Entry> result = new ArrayList<Entry>(selectedSeries.size());
		for(Map.Entry<String, LinkedHashSet<String>> sl:selectedSeries.entrySet()){
			String key = sl.getKey();
			LinkedHashSet<String> images = sl.getValue();
			JImageView view = viewMap.get(key);
			if(images==null){
				// A null set gives one series-level entry.
				result.add(new Entry(view,view.getSeries()));
			}else{
				ImageSeries s = view.getSeries();
				for(String i:images){
					// Image-level entries follow the order in which images were selected.
					result.add(new Entry(view,s,s.indexOf(i)));
				}
			}
		}
		//add the current series as a valid selection
		if(result.isEmpty() && currentView!=null){
			ImageSeries imageSeries = currentView.getSeries();
			if(imageSeries!=null)
				result.add(new Entry(currentView,imageSeries));
		}
		return result;
	}
	
	public static class Entry{
		JImageView view;
		ImageSeries imageSeries;
		int imageIndex;
		
		public Entry(JImageView view,ImageSeries is)
		{
			this.view = view;
			this.imageSeries = is;
			// An index of -1 marks the entry as series-level.
			this.imageIndex = -1;
		}
		
		public Entry(JImageView view,ImageSeries is,int ii)
		{
			this.view = view;
			this.imageSeries = is;
			this.imageIndex = ii;
		}
		
		public boolean isSeriesLevel()
		{
			return imageIndex == -1;
		}
		
		public boolean isImageLevel()
		{
			return imageIndex != -1;
		}
		
		public ImageModel getImage(boolean load)
		{
			return imageSeries.getImageAt(imageIndex, load, 0);
		}
		
		public ImageSeries getImageSeries()
		{
			return imageSeries;
		}
		
		public JImageView getView()
		{
			return view;
		}
		
	}

	public void addSelectionListener(ContentSelectionListener listener) 
	{
		// Created on first registration, so fireSelectionEvent() must handle null.
		if(listenerList == null)
			listenerList = new EventListenerList();
		listenerList.add(ContentSelectionListener.class, listener);
	}
	
	public void removeSelectionListener(ContentSelectionListener listener) 
	{
		if(listenerList == null)
			return;
		listenerList.remove(ContentSelectionListener.class, listener);
	}
	
	protected void fireSelectionEvent() 
	{
		if(listenerList == null)
			return;
		
		ContentSelectionListener[] listener = listenerList.getListeners(ContentSelectionListener.class);
		// Last registered listener is notified first.
		for(int i=listener.length-1;i>=0;i--)
			listener[i].contentSelectionChanged(this);
	}
	
	@Override
	public ContentSelectionModel clone() {
		try{
			ContentSelectionModel r = (ContentSelectionModel) super.clone();
			// The maps, the image sets and the listener list are copied; the current view is
			// shared with the clone.
			r.selectedSeries = (LinkedHashMap<String, LinkedHashSet<String>>) selectedSeries.clone();
			for(Map.Entry<String, LinkedHashSet<String>> e:r.selectedSeries.entrySet()){
				if(e.getValue()!=null)
					e.setValue(new LinkedHashSet<String>(e.getValue()));
			}
			r.viewMap = (HashMap<String, JImageView>) viewMap.clone();
			if(listenerList!=null){
				r.listenerList = new EventListenerList();
				for(ContentSelectionListener l:listenerList.getListeners(ContentSelectionListener.class))
					r.listenerList.add(ContentSelectionListener.class, l);
			}
			return r;
		}catch(Exception exc){
			// Cloneable is implemented, so this should not happen; any failure becomes an
			// unchecked InternalError.
			throw new InternalError("ContentSelectionModel.clone(): "+exc.getMessage());
		}
	}
	
	public void dispose()
	{
		if(selectedSeries!=null){
			selectedSeries.clear();
			selectedSeries = null;
		}
		if(viewMap!=null){
			viewMap.clear();
			viewMap = null;
		}
		if(listenerList!=null){
			// Listeners are removed one by one before the list is dropped; afterwards the model
			// must not be used.
			EventListener[] cl = listenerList.getListeners(ContentSelectionListener.class);
			for(int i=cl.length-1;i>=0;i--)
				listenerList.remove(ContentSelectionListener.class, (ContentSelectionListener) cl[i]);
			listenerList = null;
		}
	}

	public JImageView getCurrentView() {
		return currentView;
	}

	public void setCurrentView(JImageView cv) {
		this.currentView = cv;
	}
}
