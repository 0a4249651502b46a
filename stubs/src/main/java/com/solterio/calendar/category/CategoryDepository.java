// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.category;

import com.solterio.util.PropertyKey;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * The category tree under one root, the categories by id, and the shape overrides by category
 * (the look of the activities and tree rows of each category). A property change of a category is
 * reported with the category as source and the property's name.
 */
public final class CategoryDepository {
	private static final Category ROOT = new Category("root", "Calendars");
	private static final Map<Object, Category> BY_ID = new HashMap<>();
	private static final Map<Object, Map<String, Map<Object, Object>>> OVERRIDES = new HashMap<>();
	private static final PropertyChangeSupport PCS = new PropertyChangeSupport(CategoryDepository.class);

	static {
		BY_ID.put(ROOT.getId(), ROOT);
	}

	private CategoryDepository() { }

	public static Category getRoot() { return ROOT; }
	public static synchronized Category getCategory(Object id) { return BY_ID.get(id); }

	/** Adds the category under the one its parent id names (the root when there is none). */
	public static synchronized void addBrokedCategory(Category cat, Object broker, int unusedFlags) {
		Category parent = cat.getParentID() != null ? BY_ID.get(cat.getParentID()) : null;
		if (parent == null)
			parent = ROOT;
		removeBrokedCategoryByIdDeep(cat.getId(), broker, unusedFlags);
		cat.parent = parent;
		parent.children.add(cat);
		BY_ID.put(cat.getId(), cat);
		PCS.firePropertyChange("categories", null, cat);
	}

	/** Removes the category with the id and its whole subtree. */
	public static synchronized void removeBrokedCategoryByIdDeep(Object id, Object broker, int unusedFlags) {
		Category c = BY_ID.get(id);
		if (c == null || c == ROOT)
			return;
		c.parent.children.remove(c);
		c.parent = null;
		BY_ID.remove(id);
		for (Category d : c.getChildrenDeep())
			BY_ID.remove(d.getId());
		PCS.firePropertyChange("categories", c, null);
	}

	/** In the shapes drawn for the category, the shape named shapeName gets the attribute. */
	public static synchronized void setOverride(Object categoryId, String shapeName, Object key, Object value) {
		OVERRIDES.computeIfAbsent(categoryId, k -> new HashMap<>()).computeIfAbsent(shapeName, k -> new HashMap<>()).put(key, value);
	}

	/** The overrides by shape name of the category, or null. */
	public static synchronized Map<String, Map<Object, Object>> getOverrides(Object categoryId) {
		return categoryId != null ? OVERRIDES.get(categoryId) : null;
	}

	public static void addPropertyChangeListener(PropertyChangeListener l) { PCS.addPropertyChangeListener(l); }
	public static void removePropertyChangeListener(PropertyChangeListener l) { PCS.removePropertyChangeListener(l); }

	static void fireChange(Category c, PropertyKey key, Object old, Object value) {
		PCS.firePropertyChange(new PropertyChangeEvent(c, key.getName(), old, value));
	}
}
