/*
 * Draws collection table headers with a fixed 4-pixel margin and, when a theme is given, the
 * theme's header style and border. Each header also gets an icon from the collection model. For
 * sorted columns, the column's position in the sort order appears as a superscript before the
 * title.
 */
package com.elvovia.noah.client.rich.view.collection.columns;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class SortableTableHeaderRenderer extends DefaultTableCellRenderer 
{
	private final CollectionModel collectionModel;
    private static final long serialVersionUID = -4263212365957494525L;
    UITheme theme;
    /**
     * Theme level used to look up the header label style and the button border.
     */
    int level;
    Insets margin;
    
    
    public SortableTableHeaderRenderer(CollectionModel collectionModel, UITheme theme, int level)
    {
        this.collectionModel = collectionModel;
        this.theme = theme;
        this.level = level;
        // Both getInsets methods report these 4 pixels on each side in place of the border's own
        // insets.
        margin = new Insets(4, 4, 4, 4);
    }
    
    /* (non-Javadoc)
     * @see javax.swing.JComponent#getInsets()
     */
    public Insets getInsets()
    {
        return margin;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.JComponent#getInsets(java.awt.Insets)
     */
    public Insets getInsets(Insets i)
    {
        // Writes the margin into the caller's object and returns that object, as
        // JComponent.getInsets(Insets) does; a null object gets a new one, as there.
        if (i == null)
            i = new Insets(0, 0, 0, 0);
        i.set(margin.top, margin.left, margin.bottom, margin.right);
        return i;
    }
    
    public Component getTableCellRendererComponent(JTable tableComponentElement, Object value, boolean isSelected, boolean hasFocus, int row, int col) 
    {
        JLabel renderer = (JLabel) super.getTableCellRendererComponent(tableComponentElement, value, isSelected, hasFocus, row, col);
        if(theme != null)
        {
            theme.getStyle(level, "infoview.header.label").apply(renderer);
            renderer.setBorder( theme.createButtonBorder(level) );
        }
        
        renderer.setIconTextGap(0);
        // The integer passed is the font size times 1.5, truncated: a 12-point font gives 18 and a
        // 13-point font gives 19.
        renderer.setIcon( collectionModel.getHeaderRendererIcon(col, (int) (this.getFont().getSize() * 1.5)) );
        CollectionModel.Directive sortingColumn = collectionModel.getDirective(col);
        String headerVal = value.toString();
        // The tooltip keeps the plain title, because it is set before any sort marker is added.
        renderer.setToolTipText(headerVal);
        int sortIndex = collectionModel.getSortingColumns().indexOf(sortingColumn);
        // The marker is the 1-based position in the sorting columns; a column that is second in
        // the sort order shows (2) before its title.
        if(sortIndex >= 0) // it has been sorted
            headerVal = "<html><sup>("+ (sortIndex + 1) + ")</sup> " + headerVal + "</html>";
        
        renderer.setText(headerVal);

        return renderer;
    }
}
