/*
 * Adapts a Noah entity collection to JasperReports by reusing the collection values table model as
 * a forward-only row cursor. The constructor applies the row limit, optional filter and sorting,
 * then binds the collection; next moves the current row and getFieldValue reads columns at that
 * row. Names ending in .value return raw cells, names ending in .datasource return a nested source
 * over a sub-collection cell, and other names return formatted values. Every failure is converted
 * into a JRException.
 */
package com.elvovia.noah.client.rich.view.report;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.collection.CollectionValuesModel;
import com.elvovia.noah.client.rich.view.collection.CollectionViewFilter;
import com.elvovia.noah.client.rich.view.collection.table.NoahCellRenderer;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityCollectionSorting;

import java.util.HashMap;

import javax.swing.table.TableCellRenderer;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class NoahJRDataSource extends CollectionValuesModel implements JRDataSource
{
    private static final long serialVersionUID = -996975358892086911L;
    
    HashMap<String, CollectionViewModeSpec> subModeSpecs;

    /**
     * Current row index; starts at -1 so the first next call moves to row 0.
     */
    int row;
    
    static final String EMPTY = "";

    public NoahJRDataSource(ClientFrame frame, EntityCollection entityCollection,
            CollectionViewFilter filter, EntityCollectionSorting sorting,
            CollectionViewModeSpec modeSpec, HashMap<String, CollectionViewModeSpec> subModeSpecs,
            int maxRows) throws JRException
    {
        this.subModeSpecs = subModeSpecs;

        setUnpaged(maxRows);

        try
        {
            if (entityCollection != null)
            {
                if (filter != null)
                {
                    setExternalFilter(filter);
                }
                if (sorting != null)
                {
                    setExternalSorting(sorting);
                }
    
                bindCollection(frame, modeSpec, entityCollection, null, null);
            }
        }
        catch (Throwable e)
        {
            throw NoahJRDataSourceProvider.toJRException(e);
        }
            
        row = -1;
    }

    @Override
    public boolean next() throws JRException
    {
        // Advances only while another row remains: with 3 rows, calls return true for rows 0, 1, 2
        // and then false; with 0 rows the first call returns false.
        if (row < getRowCount() - 1)
        {
            row += 1;
            return true;
        }
        return false;
    }

    protected JRDataSource getDataSource(String fieldName) throws JRException
    {
        Object result;

        try
        {
            // The sub mode spec is looked up with the full name, suffix included, before the name
            // is shortened.
            CollectionViewModeSpec subModeSpec = subModeSpecs.get(fieldName);

            /* strip the ".datasource" suffix to get the sub-collection field */
            fieldName = fieldName.substring(0, fieldName.lastIndexOf('.'));
            int column = getFieldColumn(fieldName);
            if (column == -1)
            {
                throw new Exception("field '" + fieldName + "' does not exist");
            }

            // The current row's cell must hold an EntityCollection; for orders.datasource that is
            // column orders.
            EntityCollection subCollection = (EntityCollection) getValueAt(row, column);

            EntityCollectionSorting anotherSorting = new EntityCollectionSorting();
            anotherSorting.addOrderByFields(subModeSpec.getOrderByFields());

            // The nested source keeps this frame and row limit, takes no filter or sub specs, and
            // is sorted by the sub mode spec's order-by fields.
            result = new NoahJRDataSource(getClientFrame(), subCollection, null, anotherSorting,
                    subModeSpec, null, getMaxRows());
        }
        catch (Throwable e)
        {
            throw NoahJRDataSourceProvider.toJRException(e);
        }

        return (JRDataSource) result;
    }

    public Object getFieldValue(JRField field) throws JRException
    {
        return getFieldValue(field.getName());
    }

    public Object getFieldValue(String fieldName) throws JRException
    {
        Object result = null;

        int column;
        boolean valueOnly = false;

        try
        {
            if (fieldName.endsWith(".datasource"))
            {
                return getDataSource(fieldName);
            }

            // A .value suffix asks for the raw object, e.g. amount.value reads column amount with
            // no formatting or null replacement.
            if (fieldName.endsWith(".value"))
            {
                valueOnly = true;
                fieldName = fieldName.substring(0, fieldName.length() - ".value".length());
            }

            // UID is read directly rather than from a column, and is turned into a String unless
            // the raw value was requested.
            if (fieldName.equals("UID"))
            {
                result = getUIDAt(row);
                if (!valueOnly)
                {
                    result = String.valueOf(result);
                }
            }
            else
            {
                column = getFieldColumn(fieldName);
                if (column == -1)
                {
                    throw new Exception("field '" + fieldName + "' does not exist");
                }

                result = getValueAt(row, column);
                if (!valueOnly)
                {
                    if (result != null)
                    {
                        // Columns rendered by a NoahCellRenderer supply a report-specific form of
                        // the value; other renderers leave it as stored.
                        TableCellRenderer renderer = getColumnModel().getColumn(column).getCellRenderer();
                        if (renderer instanceof NoahCellRenderer)
                        {
                            result = ((NoahCellRenderer) renderer).getReportValue(this, result);
                        }

                    }
                    else
                    {
                        // Missing values become EMPTY instead of null in formatted output.
                        result = EMPTY;
                    }
                }
            }
        }
        catch (Throwable e)
        {
            throw NoahJRDataSourceProvider.toJRException(e);
        }

        return result;
    }

}
