/*
 * Shows the collections of an entity base as a read-only table with one row per collection.
 * extractSpecs asks each named collection for its spec, uses a placeholder spec built from the
 * name when none is returned, and sorts the specs by their natural order. bind reruns this and
 * notifies listeners. If anything throws, the error is logged and the array is cut down to the
 * specs filled before the failure, so the table shows a partial list instead of failing.
 */
package com.elvovia.noah.server.services.entities.console.base;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.spec.NoahCollectionSpec;

import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

/**
 * Overrides the row, column and value methods, so rows come from the specs array rather than the
 * superclass's own data.
 */
public class BaseCollectionsModel extends DefaultTableModel {
    private static final long serialVersionUID = -4343583415343690697L;

    // Collections specs
    NoahCollectionSpec[] specs;

    /**
     * Column names
     */
    String[] columns = {
        "UID",
        "Collection",
        "Max. Size",
        "Allocated Size",
        "Used Size",
        "Indexes Size"
    };

    public BaseCollectionsModel(NoahContext context, EntityBase base) throws NoahException {
        super();

        // Extract collections specs
        extractSpecs(context, base);
    }

    protected void extractSpecs(NoahContext context, EntityBase base) {
        String[] collectionNames = base.getEntityCollectionNames(context);
        int length = collectionNames.length;

        // Initialize specs
        this.specs = new NoahCollectionSpec[length];

        // Obtain specs
        NoahCollectionSpec spec = null;
        // A single try covers the whole loop, so the first failing collection also skips every
        // collection after it.
        try{
            for (int i=0; i<length; i++) {
                // Obtain collection spec
                spec = (NoahCollectionSpec)base.getEntityCollection(context, collectionNames[i]).getSpec(context);
                if (spec == null) {
                    // The placeholder keeps a collection with no spec visible in the table,
                    // showing its name and whatever the remaining constructor arguments set.
                    spec = new NoahCollectionSpec(collectionNames[i], null, 0, 0, false, null);
                }
                this.specs[i] = spec;
            }
            // Sort
            Arrays.sort(this.specs);
        } catch (Exception e){
            context.logException(e);
            // Keep only the specs filled in before the failure.
            int filled = 0;
            // Example: with 5 names and a failure while reading index 2, slots 0 and 1 are set,
            // filled stops at 2, and the copy keeps 2 specs.
            while (filled < this.specs.length && this.specs[filled] != null) {
                filled++;
            }
            this.specs = Arrays.copyOf(this.specs, filled);
        }
    }

    /**
     * Rebuilds specs and then fires the change, so the table asks again for row count and values.
     */
    public void bind(NoahContext context, EntityBase base) throws NoahException {
        // Extract collections specs
        extractSpecs(context, base);
        // Fire changes
        fireTableDataChanged();
    }

    public int getColumnCount() { return columns.length; }
    /**
     * specs is null until extractSpecs first assigns it, so the guard reports zero rows during
     * that window.
     */
    public int getRowCount() { return this.specs != null ? this.specs.length : 0; }

    public String getColumnName(int col) { return columns[col]; }

    public Class<?> getColumnClass(int col) { return String.class; }

    public boolean isCellEditable(int row, int col) { return false; }

    /**
     * Columns 0 and 1 return the raw UID and name; columns 2 to 5 are formatted size text. A
     * column outside 0 to 5 gives null.
     */
    public Object getValueAt(int row, int col) {
        NoahCollectionSpec spec = this.specs[row];
        Object value = null;
        switch (col) {
        case 0:
            value = spec.getUID();
            break;
        case 1:
            value = spec.getName();
            break;
        case 2:
            value = FileTools.sizeToBytes(spec.getMaxSize());
            break;
        case 3:
            value = FileTools.sizeToBytes(spec.getAllocatedSize());
            break;
        case 4:
            value = FileTools.sizeToBytes(spec.getUsedSize());
            break;
        case 5:
            value = FileTools.sizeToBytes(spec.getIndexesSize());
            break;
        }
        return value;
    }

}
