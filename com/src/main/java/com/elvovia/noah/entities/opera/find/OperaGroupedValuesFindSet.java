package com.elvovia.noah.entities.opera.find;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.NoahEntityFindSet;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesTable;
import com.elvovia.noah.entities.opera.find.group.AggregateValue;
import com.elvovia.noah.entities.opera.find.group.BigDecimalAggregateValue;
import com.elvovia.noah.entities.opera.find.group.DoubleAggregateValue;
import com.elvovia.noah.entities.opera.find.group.IntegerAggregateValue;
import com.elvovia.noah.entities.opera.find.group.LongAggregateValue;
import com.elvovia.noah.entities.ref.EntityFieldRef;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Produces one row per group of source rows, with the aggregates of that group. A group break
 * happens whenever any group-by value differs from the previous row's, so only consecutive rows
 * with equal values are merged.
 */
public class OperaGroupedValuesFindSet extends OperaValuesFindSet
{
	private static final long serialVersionUID = -36520177194277119L;
	/**
	 * Supplies the ungrouped rows; this set's own rows are the group rows built from them.
	 */
	transient OperaValuesFindSet valuesSource;
	transient EntityFieldRef[] groupByFields;
	transient Object[] groupByValues;
	transient AggregateValue[] aggregateValues;

	public OperaGroupedValuesFindSet(NoahContext context,
		NoahEntityFindSet filter, String[] fieldNames,
		String[] groupByFieldNames) throws NoahException
	{
		super(context, filter, fieldNames, false);
		valuesSource = new OperaValuesFindSet(context, filter, fieldNames);
		createGroupByValues(groupByFieldNames);
		createAggregateValues();
		// Must run last: building groups needs the group-by and aggregate arrays created above.
		loadCache(context);
	}

	protected void createGroupByValues(String[] groupByFieldNames)
		throws NoahException
	{
		// groupByValues gets one slot per group-by field and holds the values of the group
		// currently being accumulated.
		Class classRef = collection.getEntityClass();
		groupByFields = EntityFields.getFields(classRef, groupByFieldNames);
		groupByValues = new Object[groupByFields.length];
	}

	protected void createAggregateValues() throws NoahException
	{
		// Constructs AggregateValues for each entity field, based on the aggregateSuffix.
		// Later we will accumulate the results as we step through the rows.  Each group
		// of rows will cause a new group value object to be created and then the active
		// aggregate object is reset.
		Class classRef = collection.getEntityClass();
		EntityFieldRef[] fields = EntityFields.getFields(classRef, fieldNames);
		int fieldCount = fields.length;
		aggregateValues = new AggregateValue[fieldCount];
		for(int i=0; i<fieldCount; ++i)
		{
			String fieldName = fields[i].getFullFieldName();
			String aggregateType = fields[i].getAggregateSuffix();
			AggregateValue aggregate;
			if(aggregateType == null)
				// Not supposed to aggregate this value.
				aggregate = new AggregateValue(fieldName, aggregateType);
			else
			{
				// Integer, Double and Long match both boxed and primitive field types; any other
				// type falls back to a plain AggregateValue.
				Class type = fields[i].getType();
				// Creates a strongly typed AggregateValue, taking advantage of
				// the type-specific math operations such as sum.
				if((type == Integer.class) || (type == Integer.TYPE))
					aggregate = new IntegerAggregateValue(fieldName,
						aggregateType);
				else if((type == Double.class) || (type == Double.TYPE))
					aggregate = new DoubleAggregateValue(fieldName,
						aggregateType);
				else if(type == BigDecimal.class)
					aggregate = new BigDecimalAggregateValue(fieldName,
						aggregateType);
				else if((type == Long.class) || (type == Long.TYPE))
					aggregate = new LongAggregateValue(fieldName, aggregateType);
				else
					aggregate = new AggregateValue(fieldName, aggregateType);
			}
			aggregateValues[i] = aggregate;
		}
	}

	protected void loadCache(NoahContext context) throws NoahException
	{
		// With no source rows, no group rows are built, and closeLastGroup never adds a group.
		if(totalSize == 0)
			return;
		//create row cache
		getValues(context, 1, 100);
	}

	protected void resetAggregateValues()
	{
		// Called right after a finished group is emitted, so each group accumulates only its own
		// rows.
		for(AggregateValue v : aggregateValues)
			v.reset();
	}

	protected void updateAggregateValues(Values vals) throws NoahException
	{
		for(AggregateValue v : aggregateValues)
			v.addEntry(vals.getValue(v.getFieldName()));
	}

	protected void setAggregateValues(int groupId, Object[] rowValues)
		throws NoahException
	{
		// Sets group row identifier
		rowValues[0] = new Long(groupId);
		// The first element holds the group row identifier,
		// so the aggregate values are stored starting with index 1
		int fieldCount = aggregateValues.length;
		// Row layout: index 0 is the group id, and aggregate i goes to index i + 1. For 3
		// aggregate fields the row has length 4.
		for(int i = 0; i < fieldCount; i++)
		{
			Object aggVal = aggregateValues[i].getValue();
			rowValues[i + 1] = aggVal;
		}
	}

	/**
	 * Has a side effect: every group-by value that differs is stored as the new current value. The
	 * loop does not stop at the first difference, so all changed values are recorded.
	 */
	protected boolean groupChanged(Values vals) throws NoahException
	{
		boolean groupChanged = false;
		// Compares the values of the group-by fields between this
		// row and the previous row in order to determine whether a
		// group break has occurred
		int count = groupByFields.length;
		for(int i = 0; i < count; i++)
		{
			String fieldName = groupByFields[i].getFieldName();
			// Use safeEquals for equality comparison to
			// safely handle null values
			if(!ObjectTools.safeEquals(groupByValues[i], vals
				.getValue(fieldName)))
			{
				// if at least one value has changed, return true
				groupChanged = true;
				// Stores latest group-by value
				groupByValues[i] = vals.getValue(fieldName);
			}
		}
		return groupChanged;
	}

	/**
	 * Only while no group row exists yet, row 0 seeds the group-by values and aggregates. This
	 * stops it from being treated as a break against the initial nulls. Returns true so the caller
	 * skips row 0.
	 */
	protected boolean initGroups(NoahContext context, ValuesTable vals,
		ArrayList<Object[]> rows) throws NoahException
	{
		if(rows.size() == 0)
		{
			// On fresh results workspace, return true.
			Values currentValues = vals.getValues(context, 0);
			// Update aggregate fields
			updateAggregateValues(currentValues);
			// Stores latest group-by values
			int count = groupByFields.length;
			for(int i = 0; i < count; i++)
			{
				String fieldName = groupByFields[i].getFieldName();
				groupByValues[i] = currentValues.getValue(fieldName);
			}
			return true;
		}
		else
			return false;
	}

	protected void buildGroups(NoahContext context, int startPos, int count,
		ArrayList<Object[]> rows) throws NoahException
	{
		// Retrieve requested rows
		ValuesTable vals = valuesSource.getValues(context, startPos, count);
		int aggFieldCount = aggregateValues.length;
		Values currentValues;
		Object[] rowValues;
		int rowCount = vals.getValuesCount();
		int rowIndex = 0;
		if((startPos == 1) && initGroups(context, vals, rows))
			// We have just returned first group.
			// Start processing at next row.
			rowIndex++;
		for(; rowIndex < rowCount; rowIndex++)
		{
			currentValues = vals.getValues(context, rowIndex);
			// For each row, check if group data has changed.
			if(groupChanged(currentValues))
			{
				// A group change will be recognized in the following way.
				// If a group change occurs, this means that aggregateValues
				// currently hold values for the previous group.  Therefore,
				// the current aggregateValues need to be added to the results.
				rowValues = new Object[aggFieldCount + 1];
				// Group ids are 1-based positions. With 2 rows already built, the new row gets id
				// 3, which is also its valuesCache key.
				setAggregateValues(rows.size() + 1, rowValues);
				rows.add(rowValues);
				// Reset aggregate field values in order to start a new aggregation
				resetAggregateValues();
			}
			// Update aggregate fields
			updateAggregateValues(currentValues);
		}
	}

	/**
	 * The aggregates still hold the last run, because a break only emits the group before it.
	 */
	protected void closeLastGroup(NoahContext context, ArrayList<Object[]> rows)
		throws NoahException
	{
		// Adds final group values
		Object[] rowValues = new Object[aggregateValues.length + 1];
		setAggregateValues(rows.size() + 1, rowValues);
		rows.add(rowValues);
	}

	protected final ValuesTable getValues(NoahContext context, int startPos,
		int count) throws NoahException
	{
		if(valuesCache == null)
			// We need to cache all records in order to know the number of groups
			// that will be returned by the find operation.
			valuesCache = new ValuesCache(cacheSize, false);
		// Arraylist will store results
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		// Walks the whole source in batches of count, whatever range was requested; startPos is
		// 1-based. For a size of 250 and a count of 100, the batches are 1-100, 101-200 and
		// 201-250, with the last count set to 250 - 201 + 1 = 50.
		while(startPos <= this.size)
		{
			// adjust count of last requested record set
			if(startPos + count > this.size)
				count = this.size - startPos + 1;
			buildGroups(context, startPos, count, rows);
			startPos += count;
		}
		closeLastGroup(context, rows);
		// Convert ArrayList to Object[][]
		int rowCount = rows.size();
		Object[][] valueRows = new Object[rowCount][];
		for(int i = 0; i < rowCount; i++)
			valueRows[i] = rows.get(i);
		// Once all the groups are returned, rebuild cache.
		ValuesTable retVal = new ValuesTable(context, fieldNames, collection
			.getEntityClass(), valueRows, true);
		Long uid;
		for(int i = 0; i < rowCount; i++)
		{
			// Keys run 1..rowCount, matching the group ids in column 0 and the indexes used by
			// getValuesAt.
			uid = new Long(i + 1);
			valuesCache.put(uid, (retVal.getValues(context, i)));
		}
		// From here on, the sizes count groups, not source rows.
		totalSize = rowCount;
		this.size = rowCount;
		this.lastCachedIndex = rowCount;
		return retVal;
	}

	@Override
	public final Values getValuesAt(NoahContext context, int index)
		throws NoahException
	{
		// index is the 1-based group id used as the cache key.
		Long uid = new Long(index);
		return valuesCache.get(uid);
	}

	/**
	 * Group ids are positions, so the UID equals the index.
	 */
	public long getUIDAt(NoahContext context, int index) throws NoahException
	{
		// Returns a row identifier
		return index;
	}
}
