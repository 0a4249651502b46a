package com.elvovia.medical.imaging.view;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotation;
import com.elvovia.medical.imaging.model.annotations.ImageAnnotationList;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The AnnotationClipboard is used by the ImagingViewer for image annotation cut copy and paste actions.
 * The clipboard holds only one annotation collection at a time.
 * The clipboard is an extraction of annotations from JImageViews that 
 * are currently selected in the current JImagingViewer object.
 */
public class AnnotationClipboard implements Serializable{
	
/**
 * Explicit so that serialized clipboards stay compatible when the class changes.
 */
private static final long serialVersionUID = 7043437920583669297L;

	/**
	 * The clipboard is an in memory database of annotation. 
	 */
	ArrayList<ImageAnnotation> content;
	
	/**
	 * @return whether the content is empty or not
	 */
	public boolean isEmpty()
	{
		// Content is null until the first cut or copy and again after dispose().
		return content == null || content.isEmpty();
	}
	
	/**
	 * The cut method places into the clipboard a clone of all selected annotations but it also 
	 * removes the affected annotations from the image.
	 * @param owner the imagingViewer that owns the annotation selection model
	 */
	public void cut(JImagingViewer owner)
	{
		cutCopy(owner,true);
	}
	
	/**
	 * The copy method fills the clipboard with a clone of the current selection.
	 * @param owner the imagingViewer that will own the annotation selection model
	 */
	public void copy(JImagingViewer owner)
	{
		cutCopy(owner,false);
	}
	
	/**
	 * A common procedure for the copy and cut methods
	 * @param owner the imagingViewer that owns the annotation selection model
	 * @param cut whether the selected annotations are removed from their images
	 */
	protected void cutCopy(JImagingViewer owner, boolean cut)
	{
		// A fresh list on every cut or copy, so the clipboard only ever holds the latest
		// selection.
		content = new ArrayList<ImageAnnotation>(10);
		AnnotationSelectionModel annotationSelection = owner.getAnnotationSelection();
		ImageAnnotation[] selected = annotationSelection.getSelected();
		for(ImageAnnotation ia:selected){
			// The clone is taken before the original is removed from its image.
			content.add(ia.clone());
			if(cut){
				JImageView ownerView = annotationSelection.getAnnotationView(ia);
				// Annotations selected without a view are still copied but are not removed from
				// their image.
				if(ownerView!=null){
					ownerView.getCurrentImage().getAttributes().getAnnotationList().removeAnnotation(ia.getID());
					ownerView.refreshModel(true);
				}
			}
		}
	}
	
	/**
	 * The paste method adds all annotations from the clipboard to the selected set of images. 
	 * This can be a list of image series or only the current view in the case of single image select.
	 * The annotations are added to all images and the image models are refreshed.
	 * 
	 * @param owner the imagingViewer that will receive the paste action
	 */
	public void paste(JImagingViewer owner)
	{
		pasteReplace(owner,false);
	}
	
	/**
	 * The replace method sets the content of the clipboard as the annotations of the 
	 * selected images. This can be a list of image series or only the current view in the case of single image select.
	 * The original annotations of the images are removed.
	 * @param owner the imagingViewer that will receive the paste action
	 */
	public void replace(JImagingViewer owner)
	{
		pasteReplace(owner,true);
	}
	
	
	public void pasteReplace(JImagingViewer owner,boolean replace)
	{
		if(!replace){
			// Paste with nothing to paste does nothing; replace goes on and still clears the
			// targets' annotations.
			if(content==null || content.isEmpty())return;
		}
		ContentSelectionModel selection = owner.getContentSelection();
		// With nothing selected this falls back to the series of the current view, so paste then
		// targets that series.
		ArrayList<ContentSelectionModel.Entry> entries = selection.getSelection();
		if(entries != null)
			for(ContentSelectionModel.Entry e:entries){
				if(e.isImageLevel()){
					ImageAnnotationList annotations = e.getImage(false).getAttributes().getAnnotationList();
					if(replace)
						annotations.clear();
					// The same content list is added to every target image.
					annotations.addAnnotations(content,true);
					//force an image refresh
					e.getImage(false).refreshModel();
				}else if(e.isSeriesLevel()){
					// A series-level entry receives the annotations on every image of the series,
					// not only the one shown.
					for(ImageModel i:e.getImageSeries().getAllImages()){
						ImageAnnotationList annotations = i.getAttributes().getAnnotationList();
						if(replace)
							annotations.clear();
						annotations.addAnnotations(content,true);
						i.refreshModel();
					}
				}
			}
	}
	
	
	
	public void dispose()
	{
		if(content!=null)
			content.clear();
		// Leaves the clipboard empty; a later cut or copy creates a new list.
		content = null;
	}
}
