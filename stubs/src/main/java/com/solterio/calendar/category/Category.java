// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.category;

import com.solterio.util.MigUtil;
import com.solterio.util.PropertyKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;

/** A node of the category tree, with properties; changes are reported through CategoryDepository. */
public class Category implements TreeNode {
	public static final PropertyKey PROP_IS_HIDDEN = PropertyKey.getKey("hidden");

	private final Object id;
	private final String name;
	private Object parentID;
	Category parent;
	final List<Category> children = new ArrayList<>();
	private final Map<PropertyKey, Object> properties = new HashMap<>();

	public Category(Object id, String name) {
		this.id = id;
		this.name = name;
	}

	public Object getId() { return id; }
	public String getName() { return name; }
	public Object getParentID() { return parentID; }

	/** The id of the parent it goes under when added to the depository. */
	public void setParentID(Object parentID) { this.parentID = parentID; }
	public Category[] getChildren() { return children.toArray(new Category[0]); }

	/** All descendants, parents before their children, in a new collection the caller may change. */
	public Collection<Category> getChildrenDeep() {
		List<Category> out = new ArrayList<>();
		for (Category c : children) {
			out.add(c);
			out.addAll(c.getChildrenDeep());
		}
		return out;
	}

	/** Whether this is the category or one of its ancestors. */
	public boolean isSelfOrAncestorOf(Category c) {
		for (; c != null; c = c.parent)
			if (c == this)
				return true;
		return false;
	}

	public Object getProperty(PropertyKey key) { return properties.get(key); }

	/** Sets a property; with fireEvents TRUE a change is reported to the depository's listeners. */
	public void setProperty(PropertyKey key, Object value, Boolean fireEvents) {
		Object old = value == null ? properties.remove(key) : properties.put(key, value);
		if (MigUtil.isTrue(fireEvents) && !MigUtil.equals(old, value))
			CategoryDepository.fireChange(this, key, old, value);
	}

	/** Sets the property on this category and all its descendants. */
	public void setPropertyDeep(PropertyKey key, Object value, Boolean fireEvents) {
		setProperty(key, value, fireEvents);
		for (Category c : getChildren())
			c.setPropertyDeep(key, value, fireEvents);
	}

	public TreeNode getChildAt(int i) { return children.get(i); }
	public int getChildCount() { return children.size(); }
	public TreeNode getParent() { return parent; }
	public int getIndex(TreeNode node) { return children.indexOf(node); }
	public boolean getAllowsChildren() { return true; }
	public boolean isLeaf() { return children.isEmpty(); }
	public Enumeration<? extends TreeNode> children() { return Collections.enumeration(new ArrayList<>(children)); }
	@Override
	public String toString() { return name; }
}
