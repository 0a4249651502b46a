/*
 * Loads rows as value tuples for the spec's field names instead of whole entities, reusing the
 * paging, caching and UID index of CollectionModel. Each loaded Values object is also kept in
 * valuesRows under its cache row, and getUIDAt and the name-based getValueAt read from it. This
 * loader sets loadedAllEntries when a fetch returns less than a page or adds no rows, which stops
 * further loadRows calls until refresh.
 */
package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;

import java.util.HashMap;
import java.util.Map;

public class CollectionValuesModel extends CollectionModel {

    private static final long serialVersionUID = 5022465400376823906L;
    ValuesFindSet valuesSet;
    /**
     * Maps each cache row index to the Values it came from; guarded by the valuesCache lock, like
     * the cache itself.
     */
    private Map<Integer, Values> valuesRows = new HashMap<Integer, Values>();

    /**
     * Follows the base loader's flow, but fetches only getFieldNames() and keeps each Values
     * object. On failure valuesSet is cleared, so the next call runs a new find.
     */
    protected boolean loadRowsImpl(boolean fireEvent) {

        boolean result = false;

        if (clientFrame != null) {
            clientFrame.enterWaitMode(true);
        }

        NoahContext context = clientFrame.getClientContext();

        try {
            final EntityCollection collection = getCollection();
            final CollectionViewSpec viewSpec = (CollectionViewSpec)spec.getViewSpec();

            int from = lastIndex + 1;
            final int pageSize = getPageSize(viewSpec, collection);

            if (from == 1 || valuesSet == null || lastIndex == maxRows) {
                int fetchFrom = 1;

                // A fresh load drops the rows kept from the previous one.
                if (from == 1) {
                    synchronized (valuesCache) {
                        valuesRows.clear();
                    }
                }

                // Extending the cap resumes one past the old cap: with 3000 rows loaded, fetchFrom
                // becomes 3001 and maxRows 4500.
                if (lastIndex == maxRows) {
                    fetchFrom = maxRows + 1;
                    maxRows = (int)(maxRows * 1.5);
                }

                final EntityFindConstraints efc = extractConstraints();

                final int fromFinal = fetchFrom;
                EntitySession session = new EntitySession(context) {
                    protected void process() throws NoahException {
                        if (efc != null) {
                            CollectionValuesModel.this.valuesSet = collection.findValues(ctx, CollectionValuesModel.this.getFieldNames(), efc, fromFinal, CollectionValuesModel.this.maxRows, pageSize, viewSpec.showEntriesCount());
                        } else {
                            CollectionValuesModel.this.valuesSet = collection.getValues(ctx, CollectionValuesModel.this.getFieldNames(), fromFinal, CollectionValuesModel.this.maxRows, pageSize, viewSpec.showEntriesCount());
                        }
                    }
                };
                session.execute();

                // A fetch shorter than a page means the source is exhausted; for example, 20
                // values with pageSize 32.
                loadedAllEntries = valuesSet.getSize() < pageSize;
                if (fetchFrom == 1) {
                    totalRows = valuesSet.getTotalSize();
                }
            }

            int actualRows = Math.min(totalRows, maxRows);

            int last = Math.min(lastIndex + Math.min(pageSize, actualRows), actualRows);

            if (lastIndex != last) {

                // Positions in the values set are 1-based; each row's tuple goes straight into the
                // cache.
                for (int i = from; i <= last; i++) {
                    Values val = valuesSet.getValuesAt(context, i);
                    Object[] rowValues = val.getValues();

                    synchronized (valuesCache) {
                        valuesCache.add(rowValues);
                        UIDIndexEntry uie = new UIDIndexEntry();
                        uie.initialize(val.getUID(), valuesCache.size() - 1);
                        uidIndex.put(val.getUID(), uie);
                        valuesRows.put(valuesCache.size() - 1, val);
                        lastIndex = i;
                    }
                }

                result = true;
            }
            else {
                // A call that adds no new row also ends loading.
                loadedAllEntries = true;
            }

            if (fireEvent) {
                fireTableDataChanged();
            }

        } catch (Exception e) {
            valuesSet = null;
            context.logException(e);
        } finally {
            if (clientFrame != null) {
                clientFrame.exitWaitMode();
            }
        }

        return result;
    }

    public long getUIDAt(int rowIndex) throws NoahException {
        // Reads from the row kept when it was loaded, since the find set may have moved on.
        synchronized (valuesCache) {
            return valuesRows.get(rowIndex).getUID();
        }
    }

    /**
     * Looks up a field by name in the Values kept for that row; the row must already be loaded.
     */
    public Object getValueAt(int rowIndex, String name) throws NoahException {
        Values vals;
        synchronized (valuesCache) {
            vals = valuesRows.get(rowIndex);
        }

        return vals.getValue(name);
    }
    
    public void dispose() {
        super.dispose();
        fieldNames = null;
    }

}
