/*
 * Describes one table column built from an entity field spec. It pairs the spec with a renderer
 * and an editor, sizes and creates the Swing TableColumn, and supplies a filter editor only when
 * the collection has an index on the field. Subclasses change cell handling by overriding the two
 * create methods.
 */
package com.elvovia.noah.client.rich.view.collection;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.collection.columns.DefaultFilterCellEditor;
import com.elvovia.noah.client.rich.view.collection.columns.FilterCellEditor;
import com.elvovia.noah.client.rich.view.collection.table.DefaultRenderer;
import com.elvovia.noah.client.rich.view.collection.table.GenericEditor;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.NoahUITools;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class NoahColumnElement implements ColumnElement {

	UITheme theme;
	EntityFieldSpec spec;
	TableCellRenderer renderer;
	TableCellEditor editor;
	
	public NoahColumnElement(UITheme theme, EntityFieldSpec spec) {
		this.theme = theme;
		this.spec = spec;
		// Both factories run inside this constructor, so subclass overrides run before the
		// subclass's own fields are set and must not depend on them.
		renderer = createTableRenderer();
		editor = createTableEditor();
	}

	public UITheme getTheme() {
		return theme;
	}
	
	public EntityFieldSpec getSpec() {
		return spec;
	}
	
	public TableCellRenderer getTableRenderer() {
		return renderer;
	}
	
	public TableCellEditor getTableEditor() {
		return editor;
	}
	
	protected TableCellRenderer createTableRenderer() {
		return new DefaultRenderer();
	}
	
	protected TableCellEditor createTableEditor() {
		return new GenericEditor();
	}
	
	public boolean hasIndex(CollectionModel model) {
		boolean result = false;
		String fieldName = spec.getFieldName();
		// A spec without a field name has no index; an exception from the lookup is dropped and
		// also gives false.
		if (fieldName != null) {
			EntityCollection collection = model.getCollection();
			NoahContext ctx = model.getClientFrame().getClientContext();
			try {
				result = collection.hasIndexOn(ctx, fieldName);
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	public FilterCellEditor getTableFilterEditor(CollectionModel model) {
		// Null means the column offers no filter editor.
		return hasIndex(model) ? 
			new DefaultFilterCellEditor(model, spec) : null;
	}
	
	public TableColumn createTableColumn(Font font, int index) {
		// The spec width counts characters. With a font it becomes pixels by measuring that many
		// 'o' characters, so a width of 8 becomes the width of "oooooooo"; without a font the
		// character count is used as pixels.
		int columnWidth = spec.getWidth();
		if (font != null) {
			char[] buffer = new char[columnWidth];
			Arrays.fill(buffer, 'o');
			Rectangle2D stringBounds = font.getStringBounds(buffer,
					0, buffer.length, NoahUITools.getScreenFontRenderContext());
			columnWidth = (int) stringBounds.getWidth();
		}
		TableColumn column = new TableColumn(index, columnWidth, renderer, editor);
		column.setIdentifier(spec.getFieldName());
		// The header value is this element, so the default header shows toString, the field title,
		// while the identifier is the field name.
		column.setHeaderValue(this);
		return column;
	}
	
	public String toString() {
		return spec.getFieldTitle();
	}

}
