/*
 * Shows an image's custom attributes in a single-column JTable, white on black, with the header
 * collapsed and selection colors equal to the normal ones. refresh hands the map to the model. The
 * model clears all rows, adds one AttributeEntry per key and fires a single data change. Each
 * entry holds an HTML label-and-value text, which a lightweight renderer shows as the cell and
 * getToolTipText returns for the row under the mouse.
 */
package com.elvovia.medical.imaging.view;

import com.elvovia.medical.imaging.model.ImageModel;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.UITools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Displays the list of custom attributes for a given series. If no
 * custom attributes are set, the table is rendered empty.
 *
 */

public class JImageAttributesTable extends JTable {
	
	private static final long serialVersionUID = -908514478043477184L;
	
	static final int ROW_HEIGHT = 30;
	static final int ROW_MARGIN = 0;
	static final int MAX_ROWS = 16;
	
	int preferredHeight;
	
	public JImageAttributesTable() {
		super(new AttributesTableModel());
		setBackground(Color.black);
		setForeground(Color.white);
		setSelectionBackground(getBackground());
		setSelectionForeground(getForeground());
		setColumnSelectionAllowed(false);
		setRowSelectionAllowed(false);
		setFont(UITools.getArialFont(Font.PLAIN, 10));
		JTableHeader tableHeader = getTableHeader();
		tableHeader.setResizingAllowed(false);
		tableHeader.setReorderingAllowed(false);
        // A zero preferred height hides the header, so the "attr" column name is never shown.
        tableHeader.setPreferredSize(new Dimension(1, 0));
		getColumnModel().
			getColumn(0).setCellRenderer(new AttributeCellRenderer(this));
		setRowHeight(ROW_HEIGHT);
		setRowMargin(ROW_MARGIN);
		// Fixed at 16 * (30 + 0) = 480 pixels, whatever the number of rows.
		preferredHeight = MAX_ROWS * (ROW_HEIGHT + ROW_MARGIN);
	}
	
	public int getPreferredHeight() {
		return preferredHeight;
	}
	
	/**
	 * Frees and rebuilds the attributes being viewed.
	 * @param attributes a Map&lt;String, CustomAttribute&gt;.
	 */
	public void refresh(Map<String, ImageModel.CustomAttribute> attributes) {
		((AttributesTableModel)getModel()).refresh(attributes);
	}
	
	public String getToolTipText(MouseEvent e) {
		int row = rowAtPoint(e.getPoint());
		if (row >= 0) {
			// rowAtPoint returns -1 off the rows. The cast holds because refresh only stores
			// AttributeEntry objects in column 0.
			AttributeEntry entry = (AttributeEntry)getModel().getValueAt(row, 0);
			return entry.getToolTipText();
		}
		else {
			return super.getToolTipText(e);
		}
	}

	/**
	 * One instance is stamped onto every cell, so layout and repaint requests are made no-ops to
	 * avoid extra work while painting.
	 */
	public static class AttributeCellRenderer extends JLabel
    implements TableCellRenderer, Serializable
    {
        private static final long serialVersionUID = 4459476815681138745L;
        Border emptyBorder;

        public AttributeCellRenderer(JTable table)
        {
            super();
            setOpaque(true);
            emptyBorder=new EmptyBorder(1,1,1,1);
            setVerticalAlignment(TOP);
        }

        public Component getTableCellRendererComponent(
                                                       JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column)
        {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
            setFont(table.getFont());
            setBorder(emptyBorder);
            setValue(value);
            return this;
        }

        /**
         * The label's parent is the table's CellRendererPane, so p is the table. Since the
         * background is always copied from the table, this returns false whenever the table is
         * opaque, and the table's own fill shows through.
         */
        public boolean isOpaque() {
            Color back = getBackground();
            Component p = getParent();
            if (p != null) {
                p = p.getParent();
            }
            boolean colorMatch = (back != null) && (p != null) &&
                    back.equals(p.getBackground()) &&
                    p.isOpaque();
            return !colorMatch && super.isOpaque();
        }

        public void invalidate() {}
        public void validate() {}
        public void revalidate() {}
        public void repaint(long tm, int x, int y, int width, int height) {}
        public void repaint(Rectangle r) { }
        public void repaint() {}
        protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
            // Only "text" changes still propagate, so the label's UI can rebuild its HTML view
            // when the text changes.
            if (propertyName == "text") {
                super.firePropertyChange(propertyName, oldValue, newValue);
            }
        }
        public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}

        protected void setValue(Object value) {
            // A null value renders as an empty cell.
            setText((value == null) ? "" : value.toString());
        }

    }

	static class AttributesTableModel extends DefaultTableModel {
		
		private static final long serialVersionUID = 6166351667694951455L;

		public AttributesTableModel() {
			super();
			addColumn("attr");
		}
		
		/**
		 * Creates a list of attributes in a single column in the
		 * form of 'label : value'.
		 * @param attributes a Map&lt;String, CustomAttribute&gt;.
		 * @see com.elvovia.medical.imaging.model.ImageModel.CustomAttribute
		 */
		public void refresh(Map<String, ImageModel.CustomAttribute> attributes) {
			// clean up
			dataVector.clear();
			StringDictionary dictionary = StringDictionary.getInstance();
			// build display list
			if (attributes != null) {
				// Rows follow the map's keySet iteration order.
				for (String key: attributes.keySet()) {
					ImageModel.CustomAttribute attribute = attributes.get(key);
					// A key with no dictionary entry "Label." + key is shown under the raw key.
					String value = attribute.getValueText();
					String labelToken = "Label." + key;
					// optional localized label is looked up under "Label." + key
					String label = dictionary.stringExists(labelToken) ?
							dictionary.getString(labelToken) : key;
					Object[] newRowValues = new Object[1];
					newRowValues[0] = new AttributeEntry(label, value);
					// Rows are appended at the end, so the display order matches the iteration
					// order.
					insertRow(getRowCount(), newRowValues);
				}
			}
			// The rows were cleared directly on dataVector without events; this single
			// notification covers both the clear and the inserts.
			fireTableDataChanged();
		}
		
	}
	
	static class AttributeEntry {
		
		String label;
		String value;
		String text;
		
		public AttributeEntry(String label, Object value) {
			this.label = label;
			// special handling for bool values
	        if ((value != null) && (value instanceof Boolean)) {
	        	StringDictionary dictionary = StringDictionary.getInstance();
	        	value = ((Boolean)value).booleanValue() ? 
	        			dictionary.getString("Label.boolean.true") : 
	        			dictionary.getString("Label.boolean.false");
	        }
	        this.value = (value != null) ? value.toString() : "";
			// Label "Age" with value "42" gives "<html><p>Age:</p><p><b>42</b></p></html>", which
			// is both the cell text and the tooltip.
			this.text = 
			    "<html><p>" + label + ":</p>" +
			    "<p><b>" + this.value + "</b></p>" +
			    "</html>";

		}
		
		public String toString() {
			return text;
		}
		
		public String getToolTipText() {
			return text;
		}
		
	}
	
}
