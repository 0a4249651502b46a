package com.elvovia.noah.entities.jdbc.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesTable;
import com.elvovia.noah.entities.opera.find.OperaValuesFindSet;
import com.elvovia.noah.entities.opera.find.UIDVector;

/**
 * GROUP BY - enabled collection of projections of a set of entities UIDs. 
 */
public class JdbcGroupedValuesFindSet extends JdbcValuesFindSet
{
	private static final long serialVersionUID = 369240366124227280L;

	String[] groupByFields;
	ValuesTable valuesTable;
	EntityCollectionSorting sorting;

	/**
	 * Creates a new JdbcGroupedValuesFindSet.
	 */
	public JdbcGroupedValuesFindSet(
		NoahContext context,
		EntityCollection coll,
		UIDVector uids,
		String[] fieldNames,
		String[] groupByFields,
		EntityCollectionSorting sorting)
		throws NoahException
	{
		super(
			context,
			coll,
			uids,
			1,
			-1,
			10,
			-1,
			fieldNames,
			false);
		this.groupByFields = groupByFields;
		this.sorting = sorting;
		// Runs after groupByFields and sorting are set, since getValues reads sorting.
		loadCache(context);
	}

	/**
	 * Loads all values for the stored UIDs at once and resets the set size to the returned row count.
	 */
	protected ValuesTable getValues(
		NoahContext context,
		int offset,
		int count)
		throws NoahException
	{
		// Every stored UID is copied and fetched in one call, whatever offset and count request.
		int size = uids.size();
		long[] UIDs = new long[size];
		for (int i = 0; i < size; i++)
		{
			UIDs[i] = uids.get(i);
			offset++;
		}
		// The cache is allocated only once and reused by later calls.
		if (valuesCache == null)
		{
			// allocate new cache
			valuesCache = new OperaValuesFindSet.ValuesCache(cacheSize);
		}
		valuesTable = collection.getValues(context, fieldNames, sorting, UIDs);
		int count2 = valuesTable.getValuesCount();
		// From here on, size and totalSize equal the row count returned by the collection, not the
		// number of UIDs passed in.
		this.uids = null; // free memory
		this.size = count2;
		totalSize = count2;
		return valuesTable;
	}

	/**
	 * Get Entiy fields values at specified position in this set
	 */
	public Values getValuesAt(NoahContext context, int index)
		throws NoahException
	{
		// index is 1-based while the values table is 0-based: index 1 reads row 0. getValues must
		// have run first.
		return valuesTable.getValues(context, index - 1);
	}

	/**
	 * Get entity UID at specified position in this set
	 */
	public long getUIDAt(NoahContext context, int index)
		throws NoahException
	{
		// Same 1-based to 0-based mapping as getValuesAt.
		return valuesTable.getValues(context, index - 1).getUID();
	}
}
