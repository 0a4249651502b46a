/*
 * Shows a JTable whose cells each hold a map of values, which a custom renderer merges into an
 * HTML StringTemplate and shows as label text. One renderer instance and one template serve every
 * cell: each paint call sets colors, border and font from the table, then replaces the template's
 * attributes with the cell's map and renders it. The renderer follows the stamping style of
 * Swing's default cell renderer and turns off layout, repaint and most property events, because
 * the table only paints it in place.
 */
package com.elvovia.medical.apps.pacs.test;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellRenderer;

import org.antlr.stringtemplate.StringTemplate;

public class JTableTest {

    static class HtmlCellRenderer extends JLabel implements TableCellRenderer {

        private static final long serialVersionUID = 1L;
        /**
         * Both borders are shared by all instances and are one pixel wide, so the text does not
         * shift when focus moves.
         */
        protected static Border focusBorder = new LineBorder(Color.black, 1);
        protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
        StringTemplate htmlTemplate;

        public HtmlCellRenderer(String dataTemplate) {
            super();
            setOpaque(true);
            setBorder(noFocusBorder);
            htmlTemplate = new StringTemplate(dataTemplate);
        }
        
        @Override
        public void updateUI() {
            super.updateUI();
            // Clearing the colors after a look-and-feel change leaves no stale value, since each
            // render sets them again from the table.
            setForeground(null);
            setBackground(null);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            setFont(table.getFont());

            if (hasFocus) {
                setBorder(focusBorder);
                // Only an editable focused cell takes the look-and-feel focus colors, which
                // override the selection colors set above.
                if (table.isCellEditable(row, column)) {
                    setForeground(UIManager.getColor("Table.focusCellForeground"));
                    setBackground(UIManager.getColor("Table.focusCellBackground"));
                }
            } else {
                setBorder(noFocusBorder);
            }
            
            // The cell value must be a Map whose keys match the $name$ placeholders, and any other
            // non-null type throws ClassCastException here.
            Map contentMap = (Map) value;
            htmlTemplate.setAttributes(contentMap);
            setText(htmlTemplate.toString());
            return this;
        }

        /**
         * Reports itself as non-opaque when its background equals that of an opaque grandparent,
         * which is the table above the CellRendererPane, so the background fill can be skipped.
         */
        public boolean isOpaque() {
            Color back = getBackground();
            Component p = getParent();
            if (p != null) {
                p = p.getParent();
            }
            return !(back != null && p != null
                    && back.equals(p.getBackground())
                    && p.isOpaque()) && super.isOpaque();
        }

        public void validate() { }
        public void revalidate() { }
        public void repaint(long tm, int x, int y, int width, int height) { }
        public void repaint(Rectangle r) {}

        /**
         * Only text changes are forwarded, because the label rebuilds its HTML rendering from that
         * event; all other changes are dropped, like layout and repaint.
         */
        protected void firePropertyChange (String propertyName,
                                           Object oldValue, Object newValue){
            // Strings get interned...
            if (propertyName == "text") {
                super.firePropertyChange(propertyName, oldValue, newValue);
            }
        }

        public void firePropertyChange(String propertyName,
                                       boolean oldValue, boolean newValue) { }
    }

    public static void main(String[] args) {
        String htmlTemplate = "<html><body><table><tr><td>$lastName$</td><td>$firstName$</td></tr><tr><td>$age$</td><td>$weight$</td></tr></table></body></html>";

        JTable table = new JTable(2, 1);

        table.setDefaultRenderer(Object.class, new  HtmlCellRenderer(htmlTemplate));
        // Fifty pixels leaves room for the two table rows of the HTML template.
        table.setRowHeight(50);

        Map valueMap = new HashMap();
        valueMap.put("lastName", "doe");
        valueMap.put("firstName", "john");
        valueMap.put("age", "35");
        valueMap.put("weight", "95");
        table.getModel().setValueAt(valueMap, 0, 0);

        valueMap = new HashMap();
        valueMap.put("lastName", "smith smith smith smith smith");
        valueMap.put("firstName", "jane");
        valueMap.put("age", "36");
        valueMap.put("weight", "90");
        table.getModel().setValueAt(valueMap, 1, 0);

        JFrame frame = new JFrame("test");
        frame.setSize(300, 200);
        frame.getContentPane().add(table);
        frame.pack();
        frame.setVisible(true);
    }
}
