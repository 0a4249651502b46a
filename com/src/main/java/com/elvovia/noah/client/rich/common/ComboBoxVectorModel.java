/*
 * Holds combo box entries in a list together with one selected item, and reports changes to
 * listeners through the fire methods inherited from AbstractListModel. Adding the first non-null
 * entry to an empty model with no selection also selects it. Removing the selected entry first
 * moves the selection to a neighbouring entry, then drops the entry.
 */
package com.elvovia.noah.client.rich.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

public class ComboBoxVectorModel extends AbstractListModel implements MutableComboBoxModel, Serializable {
	private static final long serialVersionUID = -2218798614955794356L;
	ArrayList<Object>		items = new ArrayList<Object>();
	Object selectedItem = null;
	
	@Override
	public void setSelectedItem(Object anItem){
		// The selection changes only when the new item differs by equals from the current one, or
		// when it goes from null to non-null; setting an equal item again, or null while nothing
		// is selected, fires no event.
		if ((selectedItem != null && !selectedItem.equals(anItem)) 
				|| selectedItem == null && anItem != null) {
			selectedItem = anItem;
			//TODO: change indices here to properly generate events
			fireContentsChanged(this, -1, -1);
		}
	}
	
	public Iterator getElements(){
		return items.iterator();
	}
	
	/**
	 * Replaces the list with a new one holding the array's items in order; a null array throws at
	 * the length read.
	 */
	public void setElements(Object[] theItems){
		final int len = theItems.length;
		items = new ArrayList<Object>(len);
		for(int i = 0; i < len; i++){
			items.add(theItems[i]);
		}
	}
	
	/**
	 * The caller's list becomes the model's storage, so later edits the caller makes to it appear
	 * here directly.
	 */
	public void setElements(ArrayList<Object> theItems){
		items = theItems;
		//TODO: change indices here to properly generate events
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem(){
		return selectedItem;
	}

	@Override
	public int getSize(){
		return items.size();
	}

	@Override
	public Object getElementAt(int index){
		// An index outside 0..size-1 yields null instead of an exception.
		if(index >= 0 && index < items.size())
			return items.get(index);
		return null;
	}
	
	public int getIndexOf(Object anItem){
		return items.indexOf(anItem);
	}
	
	@Override
	public void addElement(Object anObject){
		items.add(anObject);
		fireIntervalAdded(this, items.size()-1, items.size()-1);
		// Auto-selection happens only for the first entry added while nothing is selected.
		if(items.size() == 1 && selectedItem == null && anObject != null)
			setSelectedItem(anObject);
	}
	
	@Override
	public void insertElementAt(Object anObject, int index){
		items.add(index, anObject);
		fireIntervalAdded(this, index, index);
	}
	
	@Override
	public void removeElementAt(int index){
		// The selected entry is matched by identity, not equals, and the selection moves before
		// the removal so indexes still refer to the old order: removing index 0 of [a, b] with a
		// selected selects b, removing index 2 selects index 1, and removing the only entry clears
		// it.
		if(getElementAt(index) == selectedItem){
			if(index == 0)
				setSelectedItem(getSize() == 1 ? null : getElementAt(index+1));
			else
				setSelectedItem(getElementAt(index-1));
		}
		items.remove(index);
		fireIntervalRemoved(this, index, index);
	}
	
	@Override
	public void removeElement(Object anObject){
		final int index = items.indexOf(anObject);
		if(index != -1)
			removeElementAt(index); 
	}
	
	/**
	 * The selection is cleared without a contents-changed event; only a removal interval covering
	 * all old entries is fired, and only when there were entries.
	 */
	public void removeAllElements(){
		if(items.size() > 0){
			final int index1 = items.size()-1;
			items.clear();
			selectedItem = null;
			fireIntervalRemoved(this,0,index1);
		} else
			selectedItem = null;
	}
}
