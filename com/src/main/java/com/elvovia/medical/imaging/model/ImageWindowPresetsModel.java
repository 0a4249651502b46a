/*
 * Serves window presets to a Swing combo box from an ArrayList, tracking one selected preset and
 * firing list events for each change. Base presets sit at the front; the first addExternalElements
 * call marks the index where they end, and each later call drops everything from that index on and
 * appends the new external list. When the selected preset is removed, the selection moves to a
 * neighbouring preset.
 */
package com.elvovia.medical.imaging.model;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

/**
 * Special ComboBoxModel that contains ImageWindowPresets.
 */
public class ImageWindowPresetsModel extends AbstractListModel implements MutableComboBoxModel,Serializable{
	private static final long serialVersionUID = -5183420006639117583L;
	ArrayList<ImageWindowPreset> elements;
	ImageWindowPreset selectedElement;
	int firstExternalElementIndex;
	
	public ImageWindowPresetsModel(ArrayList<ImageWindowPreset> elements){
		// The given list is kept as the backing store, not copied. With two or more presets the
		// second one starts selected; with one it is the first, and an empty list leaves the
		// selection null because getElementAt(0) returns null.
		this.elements = (elements != null) ? elements : new ArrayList<ImageWindowPreset>();
		if (getSize() > 1) {
			selectedElement = (ImageWindowPreset) getElementAt(1);
		}
		else{
			selectedElement = (ImageWindowPreset) getElementAt(0);
		}
		firstExternalElementIndex = -1;
	}
	
	public ImageWindowPresetsModel(ImageWindowPreset[] windowPresets) {
		this.elements = new ArrayList<ImageWindowPreset>();
		elements.ensureCapacity(windowPresets.length);
		for (ImageWindowPreset preset:windowPresets) {
			elements.add(preset);
		}
		if (getSize() > 0) {
			selectedElement = (ImageWindowPreset) getElementAt(0);
		}
		else{
			selectedElement = null;
		}
		firstExternalElementIndex = -1;
	}

	/* (non-Javadoc)
	 * @see javax.swing.MutableComboBoxModel#setSelectedItem(java.lang.Object)
	 */
	public void setSelectedItem(Object anObject) {
		// Events fire only when the selection really changes, compared with equals. Passing null
		// while a preset is selected clears the selection. The index range -1..-1 marks a
		// selection change rather than a change to the list.
		if ((selectedElement != null && !selectedElement.equals(anObject)) ||
			(selectedElement == null && anObject != null)) {
            selectedElement = (ImageWindowPreset)anObject;
            fireContentsChanged(this, -1, -1);
        }

	}

	/* (non-Javadoc)
	 * @see javax.swing.MutableComboBoxModel#getSelectedItem()
	 */
	public Object getSelectedItem() {
		return selectedElement;
	}

	/**
	 * @see javax.swing.ListModel#getSize()
	 */
	public int getSize() {
		return elements.size();
	}

	/**
	 * @see javax.swing.ListModel#getElementAt(int)
	 */
	public Object getElementAt(int index) {
		// Out-of-range indexes give null instead of throwing; the constructors and removeElementAt
		// depend on this.
		if (index >= 0 && index < elements.size()) {
			return elements.get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * Retrieve index of preset item
	 * @return index of specified preset, or -1 if preset not found
	 */
	public int getIndexOf( String presetName) {
		if (presetName == null) { return -1; }
		final int NUM_ELEMENTS = elements.size();
		for (int i = 0; i < NUM_ELEMENTS; i++) {
			if (elements.get(i).getName().equals(presetName)) {
				return i;
			}
		}
		return -1;
	}
	
	public void addExternalElements(ArrayList<ImageWindowPreset> ext) {
		// Example: 5 base presets, so the first call sets the index to 5 and appends 3 more (added
		// 5..7). The next call removes 5..7, fires one removal for that range, then appends the
		// new list.
		if (firstExternalElementIndex >= 0) {
			int oldSize = elements.size();
			while (elements.size() > firstExternalElementIndex) {
				elements.remove(elements.size() - 1);
			}
			if (oldSize > firstExternalElementIndex) {
				fireIntervalRemoved(this, firstExternalElementIndex, oldSize - 1);
			}
		}
		else {
			firstExternalElementIndex = elements.size();
		}
		if (ext != null && !ext.isEmpty()) {
			int start = elements.size();
			elements.addAll(ext);
			fireIntervalAdded(this, start, elements.size() - 1);
		}
		// If the selected preset was a removed external one, the last base preset becomes
		// selected, or element 0 when there are no base presets.
		if (selectedElement != null && !elements.contains(selectedElement)) {
			setSelectedItem(firstExternalElementIndex > 0 ? getElementAt(firstExternalElementIndex - 1) : getElementAt(0));
		}
	}

	/**
	 * @see javax.swing.MutableComboBoxModel#addElement(java.lang.Object)
	 */
	public void addElement(Object anObject) {
        elements.add((ImageWindowPreset)anObject);
        fireIntervalAdded(this, elements.size()-1, elements.size()-1);
        // Only the first preset added to an empty model with no selection becomes selected.
        if (elements.size() == 1 && selectedElement == null && anObject != null) {
            setSelectedItem(anObject);
        }
	}


	/**
	 * @see javax.swing.MutableComboBoxModel#insertElementAt(java.lang.Object, int)
	 */
	public void insertElementAt(Object anObject, int index) {
        elements.add(index, (ImageWindowPreset)anObject);
        fireIntervalAdded(this, index, index);

	}


	/* (non-Javadoc)
	 * @see javax.swing.MutableComboBoxModel#removeElementAt(int)
	 */
	public void removeElementAt(int index) {
        // The selection moves before removal so neighbour indexes are still valid. The previous
        // element is chosen, the next one when index 0 is removed, or null when it is the only
        // element.
        if ( getElementAt(index) == selectedElement ) {
            if ( index == 0 ) {
                setSelectedItem( getSize() == 1 ? null : getElementAt( index + 1 ) );
            }
            else {
                setSelectedItem( getElementAt( index - 1 ) );
            }
        }

        elements.remove(index);

        fireIntervalRemoved(this, index, index);		
	}


	/* (non-Javadoc)
	 * @see javax.swing.MutableComboBoxModel#removeElement(java.lang.Object)
	 */
	public void removeElement(Object anObject) {
        int index = elements.indexOf(anObject);
        if ( index != -1 ) {
            removeElementAt(index);
        }
	}


	/**
	 * Remove all presets and clear the selection.
	 */
	public void removeAllElements() {
        // The selection is cleared even when the list is already empty, but a removal event fires
        // only if there were elements.
        if ( elements.size() > 0 ) {
            int firstIndex = 0;
            int lastIndex = elements.size() - 1;
            elements.clear();
            selectedElement = null;
            fireIntervalRemoved(this, firstIndex, lastIndex);
        } else {
            selectedElement = null;
        }
	}

}
