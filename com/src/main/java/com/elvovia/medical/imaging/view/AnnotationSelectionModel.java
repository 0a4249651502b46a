package com.elvovia.medical.imaging.view;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AnnotationSelectionModel maintains a map of all selected
 * annotations from ImageModel attributes. The selections can span over various 
 * JImageView or JImageViewPanel which shows the selected Image or ImageSeries from a JImagingViewer object.
 * The only rule is that a selected annotation must be within the scope of the owning JImagingViewer.
 * Special care must be taken if the annotation selection model should be extended to work across multiple 
 * consecutive JImagingViewer calls, because, the content of ImageAnnotations and its actions depend
 * on the JImagingViewer as owner of the target. 
 * You can add all annotations from the current JImagingViewer as follows:
 * <br><code>imgViewer.getAnnotationSelection().selectFromRunningSet(imgViewer);</code>;
 * <br>
 * or select or deselect single annotations: <br>  
 * <code>imgViewer.getAnnotationSelection().toggleAnnotation(imageView,ia);</code><br>
 */
public class AnnotationSelectionModel {
	/**
	 * The selected annotation map
	 */
	HashMap<ImageAnnotation, JImageView> selected;
	
	/**
	 * Declared as HashMap, but a LinkedHashMap keeps selection order, which getSelected() and cut
	 * rely on.
	 */
	public AnnotationSelectionModel()
	{
		selected = new LinkedHashMap<ImageAnnotation, JImageView>(10);
	}
	
	/**
	 * The returned array can be very big since it contains the full 
	 * content of all selected annotations
	 * @return Array of ImageAnnotation s
	 */
	public ImageAnnotation[] getSelected()
	{
		// Sized to fit, so toArray fills this array instead of allocating another.
		ImageAnnotation[] result = 
			new ImageAnnotation[selected.size()];
		return selected.keySet().toArray(result);
	}
	/**
	 * Find the JImageView which handles the annotation
	 */
	public JImageView getAnnotationView(ImageAnnotation ia)
	{
		return selected.get(ia);
	}
	/**
	 * Clear the annotation selection.
	 */
	public void selectNone()
	{
		selected.clear();
	}
	
	/**
	 * Add a duplicate of the current selection to the all affected views.
	 * The duplicates are moved right and down by a few pixels from the original
	 *
	 */
	public void dublicateSelected()
	{
		// Changes the images' annotation lists, not this map, so iterating here is not disturbed;
		// the duplicates are not selected.
		for(Map.Entry<ImageAnnotation, JImageView> eo: selected.entrySet()){
			ImageAnnotation ia = eo.getKey();
			JImageView imageView = eo.getValue();
			// Entries stored without a view cannot be located on an image and are skipped.
			if(imageView!=null){
				ImageAnnotation to = ia.dublicate();
				// Offset of 5 in both directions so the copy does not hide the original.
				to.translate(imageView, imageView.getCurrentImage(),5,5);
				imageView.getCurrentImage().getAttributes().getAnnotationList().addAnnotation(to);
				imageView.refreshModel(true);
			}
		}
	}
	
	/**
	 * The full current selection is erased from all views where
	 * the selected annotations appear. Afterwards the selection is cleared.
	 * @param owner - The parent who holds the model. 
	 */
	public void eraseSelected(JImagingViewer owner)
	{
		//if no annotations are selected then erase everything
		if(!selected.isEmpty()){
			ArrayList<ContentSelectionModel.Entry> seriesEntries = owner.getContentSelection().getSelection();
			for(Map.Entry<ImageAnnotation, JImageView> eo: selected.entrySet()){
				ImageAnnotation ia = eo.getKey();
				JImageView imageView = eo.getValue();
				if(imageView != null){
					imageView.getCurrentImage().getAttributes().getAnnotationList().removeAnnotation(ia.getID());
					for(ContentSelectionModel.Entry ie:seriesEntries){
						if(ie.isSeriesLevel() && ie.getView() == imageView){
							for(ImageModel im:ie.getImageSeries().getAllImages()){
								Collection<ImageAnnotation> all = im.getAttributes().getAnnotationList().getAnnotations();
								if(all != null && all.contains(ia))
									im.getAttributes().getAnnotationList().removeAnnotation(ia.getID());
							}
						}
					}
					imageView.refreshModel(true);
				}
			}
		}else{
			// The fallback in getSelection() means an empty selection with no selected content
			// clears the current view's series.
			ContentSelectionModel sm = owner.getContentSelection();
			ArrayList<ContentSelectionModel.Entry> entries = sm.getSelection();
			for(ContentSelectionModel.Entry ie:entries){
				if(ie.isImageLevel()){
					ie.getImage(false).getAttributes().getAnnotationList().clear();
				}else if(ie.isSeriesLevel()){
					for(ImageModel im:ie.getImageSeries().getAllImages()){
						im.getAttributes().getAnnotationList().clear();
					}
				}
			}
		}
		
		// Erased annotations no longer exist in their images, so the selection is dropped in every
		// case.
		selectNone();
	}
	
	/**
	 * Fills the selection model with the annotations in the scope of
	 * the JImagingViewer object.
	 */
	public void selectFromRunningSet(JImagingViewer owner)
	{
		// Replaces any earlier annotation selection.
		selectNone();
		ContentSelectionModel sm = owner.getContentSelection();
		ArrayList<ContentSelectionModel.Entry> seletedContent = sm.getSelection();
		for(ContentSelectionModel.Entry ie:seletedContent){
			JImageView iv = ie.getView();
			if(ie.isImageLevel()){
				Collection<ImageAnnotation> allAnnotations = ie.getImage(false).
					getAttributes().getAnnotationList().getAnnotations();
				if(allAnnotations != null)
					for(ImageAnnotation ia:allAnnotations){
						// Annotations of all images in a series are mapped to the one view of the
						// entry, even if that view shows another image.
						selected.put(ia, iv);
					}
			}else if(ie.isSeriesLevel()){
				for(ImageModel im:ie.getImageSeries().getAllImages()){
					Collection<ImageAnnotation> allAnnotations = im.
					getAttributes().getAnnotationList().getAnnotations();
					if(allAnnotations != null)
						for(ImageAnnotation ia:allAnnotations){
							selected.put(ia, iv);
						}
				}
			}
			// Repaints each view so the new selection marks show.
			iv.refreshModel(true);
		}
	}
	
	/**
	 * Selecting an already selected annotation from any view deselects it.
	 */
	public void toggleAnnotation(JImageView imageView, ImageAnnotation ia) 
	{
		if(selected.containsKey(ia)){
			selected.remove(ia);
		}else{
			selected.put(ia, imageView);
		}
	}
	
	public void addAnnotation(JImageView imageView, ImageAnnotation ia)
	{
		selected.put(ia, imageView);
	}
	
	/**
	 * The owner is not consulted; membership alone decides.
	 */
	public boolean isSelected(JImagingViewer owner,ImageAnnotation ia)
	{
		return selected.containsKey(ia);
	}
	
	
	public void dispose()
	{
		if(selected!=null)
			selected.clear();
		// After this only isEmpty() copes with the null map.
		selected = null;
	}

	public boolean isEmpty() {
		return selected == null || selected.isEmpty();
	}
}
