// Replacement of the calendar library com.solterio, written for this project.
package com.solterio.calendar.category;

import com.solterio.util.filter.Filter;

/**
 * A filter of categorizable things (activities) by their categories. Made with a category it
 * accepts what belongs to that category (or, deep, to one below it); its name is the category's,
 * which a row of a date area shows. Made with a category filter it rejects what belongs to a
 * category that the filter accepts (the categories "filtered out").
 */
public class CategoryFilter implements Filter {
	private static final long serialVersionUID = 1L;
	private final Object categoryId;
	private final String name;
	private final boolean deep;
	private final Filter excluded;

	public CategoryFilter(Category category, boolean deep, boolean unusedIncludeSelf) {
		this.categoryId = category.getId();
		this.name = category.getName();
		this.deep = deep;
		this.excluded = null;
	}

	public CategoryFilter(Filter excludedCategories) {
		this.categoryId = null;
		this.name = excludedCategories.getName();
		this.deep = false;
		this.excluded = excludedCategories;
	}

	public boolean accept(Object o) {
		Object[] ids = o instanceof Categorizable ? ((Categorizable) o).getCategoryIDs() : null;
		if (excluded != null) {
			if (ids != null)
				for (Object id : ids) {
					Category c = CategoryDepository.getCategory(id);
					if (c != null && excluded.accept(c))
						return false;
				}
			return true;
		}
		if (ids == null)
			return false;
		Category mine = CategoryDepository.getCategory(categoryId);
		for (Object id : ids) {
			if (categoryId.equals(id))
				return true;
			if (deep && mine != null && mine.isSelfOrAncestorOf(CategoryDepository.getCategory(id)))
				return true;
		}
		return false;
	}

	public String getName() { return name; }
}
