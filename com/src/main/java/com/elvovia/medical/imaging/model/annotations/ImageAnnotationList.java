/*
 * Keeps the annotations of one image in insertion order, keyed by ID, together with the annotation
 * being edited, a modified flag and a counter used to name area annotations. Additions go through
 * addAnnotation, which drops invalid annotations and those whose original ID is already a key, and
 * numbers each area annotation. Removal recomputes that counter from the remaining names. The map
 * is created lazily, so each reader treats a null map as empty. Refreshing, picking and disposing
 * walk the annotations in insertion order, and clone rebuilds its copy through addAnnotation.
 */
package com.elvovia.medical.imaging.model.annotations;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.medical.imaging.view.JImageView;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Helper class for bundling annotations.
 */
public class ImageAnnotationList implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 6073577910118748743L;

	/**
	 * Increments the static lastID under the class lock, so the first call returns 1L and
	 * concurrent callers get distinct values; the counter is shared by all lists.
	 */
	public static final synchronized Object createAnnotationID() {
		return new Long(++lastID);
	}	
	
	/**
	 * Transient fields are excluded from serialization.
	 */
	transient ImageAnnotation editedAnnotation;


	transient boolean modified;

	static volatile int lastID=0;

	LinkedHashMap<Object,ImageAnnotation> annotations;
	/**
	 * Highest number given to an area annotation name; the next area gets lastAreaNumber+1.
	 */
	long lastAreaNumber=0;
	
	
	public void addAnnotation(ImageAnnotation annotation) {
		// Invalid annotations are dropped silently. The duplicate check looks up the original ID
		// among the keys, while the entry is stored under getID().
		if (!annotation.isValid()) return;
		if (annotations==null) annotations = new LinkedHashMap<Object,ImageAnnotation>();
		if (annotation.getOriginalID()!=null && annotations.containsKey(annotation.getOriginalID())) return;	
		annotations.put(annotation.getID(), annotation);
		// Any name the caller gave an area annotation is overwritten: three areas added to an
		// empty list become "1", "2" and "3".
		if (annotation instanceof ImageAreaAnnotation) {
			lastAreaNumber++;
			annotation.setName(String.valueOf(lastAreaNumber));
		}
		modified=true;
	}


	public void addAnnotations(Collection<ImageAnnotation> annotationsToAdd, boolean cloneAnnotations) {
		for (ImageAnnotation ia : annotationsToAdd)	{
			// With cloneAnnotations true, copies are stored instead of the caller's objects; each
			// element still passes through addAnnotation's checks.
			addAnnotation(cloneAnnotations ? ia.clone() : ia);
		}
	}

	/**
	 * Copy holding clones of all annotations; area names are renumbered and
	 * the edited annotation is not carried over.
	 */
	public ImageAnnotationList clone() {
		try
		{
			// super.clone copies fields shallowly, so the map is replaced before filling;
			// otherwise both lists would share one map.
			ImageAnnotationList t=(ImageAnnotationList)super.clone();
			t.annotations=new LinkedHashMap<Object,ImageAnnotation>();
			// Reset so areas in the copy are renumbered from 1 in iteration order.
			t.lastAreaNumber=0;
			t.editedAnnotation=null;
			Collection<ImageAnnotation> ca=getAnnotations();
			if (ca!=null)
			{
				for (ImageAnnotation an:ca) t.addAnnotation(an.clone());
			}
			// Cleared last because each addAnnotation call above sets it to true.
			t.modified=false;
			return t;
		}
		catch (Exception e)
		{
			// Any failure, including CloneNotSupportedException, surfaces as InternalError.
			throw new InternalError("ImageAnnotationList.clone()");
		}

	}
	public void refresh(ImageModel model)
	{
		if (annotations==null) return;
		for (ImageAnnotation a:annotations.values()) {
			a.refresh(model);
		}
	}
	/**
	 * Linear search in insertion order that returns the first annotation whose name equals the
	 * argument.
	 */
	public ImageAnnotation getAnnotation(String name) {
		if (annotations==null) return null;
		for (ImageAnnotation a:annotations.values()) {
			if (a.getName().equals(name)) return a;
		}
		return null;
	}
	
	public ImageAnnotation getAnnotation(Object id) {
		if (annotations==null) return null;
		return annotations.get(id);
	}
	

	public void clear() {
		// When the map was never created, modified is left unchanged.
		if (annotations==null) return;		
		annotations.clear();	
		lastAreaNumber=0;
		editedAnnotation=null;	
		modified=true;
	}
	
	/**
	 * Takes the largest nameToNumber() among the remaining annotations, or 0 if none. After
	 * removing "3" from "1","2","3" the next area is named "3" again, while removing "2" keeps the
	 * counter at 3. It expects a non-null map, which removeAnnotation checks first.
	 */
	protected void recalculateLastAreaNumber() {
		int maxNr=0;
		for (ImageAnnotation a:annotations.values()) 
		{
			int nr=a.nameToNumber();
			if (nr>maxNr) maxNr=nr;
		}
		lastAreaNumber=maxNr;		
	}
	
	public void removeAnnotation(Object id) {
		if (annotations==null) return;
		
		ImageAnnotation removed=annotations.get(id);
		// The edited reference is dropped only when it is the very object being removed.
		if (removed!=null && editedAnnotation==removed) editedAnnotation=null;
		
		annotations.remove(id);
		// When the list becomes empty, the edited annotation is cleared even if it was never in
		// the map.
		if (annotations.isEmpty()) {			
			editedAnnotation=null;
		}	
		
		recalculateLastAreaNumber();
			
		modified=true;
	}

	public boolean isEmpty() {
		return annotations==null || annotations.isEmpty();
	}

	public Collection<ImageAnnotation> getAnnotations() {
		// Returns the live values view rather than a copy, so later changes show through. It
		// returns null if nothing was ever added.
		return annotations!=null ? annotations.values() : null;		
	}

	/**
	 * Walks annotations in insertion order and considers only those matching filterClass (null
	 * accepts all) that are visible and pickable at the screen point.
	 */
	public ImageAnnotation pickAnnotation(JImageView view, ImageModel model, int screenX, int screenY,
			Class<? extends ImageAnnotation> filterClass) {
		if (annotations==null) return null;
		ImageAnnotation pickedAnnotation=null;
		ImageAnnotation currentAnnotation;
		for (Iterator<ImageAnnotation> listIterator = annotations.values().iterator(); listIterator.hasNext();) {	
			currentAnnotation=listIterator.next();	
			boolean valid=filterClass==null || filterClass.isAssignableFrom(currentAnnotation.getClass());
					
			if (	valid &&
					currentAnnotation.isVisible(model,false) && 
					currentAnnotation.pickableAt(view, model, screenX, screenY)) 
			{		
				// The first hit is kept. A later hit replaces it only if it is an area annotation
				// whose area is partially contained, and then the search stops. For example, hits
				// A and then area B give B, while hits A and then a non-area C give A.
				boolean replace=pickedAnnotation==null;
				if (!replace) {
					//replace with the inner annotation and stop searching
					if (ImageAreaAnnotation.class.isAssignableFrom(currentAnnotation.getClass())) {
						ImageArea innerArea=((ImageAreaAnnotation) currentAnnotation).getImageArea();
						if (innerArea!=null && innerArea.isContainedPartially(model)) {
							pickedAnnotation=currentAnnotation;
							break;
						}
					}						
				}
				if (replace) pickedAnnotation=currentAnnotation;						
			}
		}		
		return pickedAnnotation;
	}


	public ImageAnnotation getEditedAnnotation() {
		return editedAnnotation;
	}

	public void setEditedAnnotation(ImageAnnotation editedAnnotation) {
		this.editedAnnotation = editedAnnotation;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * After this the list behaves as empty; a later addAnnotation creates a new map.
	 */
	public void dispose() {
		if (annotations!=null) {
			for (ImageAnnotation a:annotations.values()) a.dispose();
			annotations.clear();
			annotations=null;
		}
		if (editedAnnotation!=null) {
			editedAnnotation.dispose();
			editedAnnotation=null;
		}	
	}

}
