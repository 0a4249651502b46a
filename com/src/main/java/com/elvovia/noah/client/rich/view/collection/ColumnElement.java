/*
 * Describes one table column driven by an EntityFieldSpec: the Swing renderer, cell editor and
 * TableColumn for it, plus a separate FilterCellEditor tied to a CollectionModel for entering
 * filter values.
 */
package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.client.rich.view.collection.columns.FilterCellEditor;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;

import java.awt.Font;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public interface ColumnElement
{
    public EntityFieldSpec getSpec();

    public TableCellRenderer getTableRenderer();

    public TableCellEditor getTableEditor();
    
    public TableColumn createTableColumn(Font tableFont, int index);
    
    public FilterCellEditor getTableFilterEditor(CollectionModel model);
}
