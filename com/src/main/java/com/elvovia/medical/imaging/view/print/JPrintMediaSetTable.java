/*
 * A one-column, headerless, black table that lists the PrintMedia objects of a film grid layout.
 * It uses PrintMediaCellRenderer for its cells and takes each row's tooltip from its media.
 * refresh rebuilds all rows from the layout's media set.
 */
package com.elvovia.medical.imaging.view.print;

import com.elvovia.noah.common.tools.UITools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

/**
 * JTable for showing current media set.
 */
public class JPrintMediaSetTable extends JTable {
  private static final long serialVersionUID = -908514478043477184L;

  static final int ROW_HEIGHT = 30;
  static final int ROW_MARGIN = 0;
  static final int MAX_ROWS = 16;

  /**
   * One column named "media"; each row holds one PrintMedia object as its only cell.
   */
  static class PrintMediaTableModel extends DefaultTableModel {
    private static final long serialVersionUID = 6166351667694951455L;

    public PrintMediaTableModel() {
      super();
      addColumn("media");
    }
    
    public void refresh(ImageViewFilmGridLayout layout) {
      // The backing vector is cleared directly, then one row is appended per media in set order,
      // and a final data-changed event makes views reread the whole table.
      dataVector.clear();
      for (PrintMedia media: layout.getMediaSet()) {
        insertRow(getRowCount(), new Object[] {media});
      }
      fireTableDataChanged();
    }
  }
  
  int preferredHeight;
  
  public JPrintMediaSetTable() {
    super(new PrintMediaTableModel());
    
    setBackground(Color.black);
    setForeground(Color.white);
    // Selection colours match the normal colours, so selection leaves no visible mark.
    setSelectionBackground(getBackground());
    setSelectionForeground(getForeground());
    setColumnSelectionAllowed(false);
    setRowSelectionAllowed(false);
    setFont(UITools.getArialFont(Font.PLAIN, 10));
    
    JTableHeader header = getTableHeader();
    header.setResizingAllowed(false);
    header.setReorderingAllowed(false);
    // A zero preferred height hides the header while the header object stays in place.
    header.setPreferredSize(new Dimension(1, 0));
    
    getColumnModel().getColumn(0).setCellRenderer(new PrintMediaCellRenderer(this));

    setRowHeight(ROW_HEIGHT);
    setRowMargin(ROW_MARGIN);
    
    // 30 * 16 = 480 pixels, a fixed height for sixteen rows regardless of how many rows the model
    // holds.
    preferredHeight = (ROW_HEIGHT + ROW_MARGIN) * MAX_ROWS;
  }
  
  public int getPreferredHeight() {
    return preferredHeight;
  }
  
  public void refresh(ImageViewFilmGridLayout layout) {
    PrintMediaTableModel model = (PrintMediaTableModel) getModel(); 
    model.refresh(layout);
  }
  
  // tool tip text of a table cell comes from its media
  public String getToolTipText(MouseEvent event) {
    int row = rowAtPoint(event.getPoint());
    if (row >= 0) {
      // The cast relies on refresh storing only PrintMedia values in column 0.
      PrintMedia media = (PrintMedia) getModel().getValueAt(row, 0);
      return media.getToolTipText();
    }
    return super.getToolTipText(event);
  }

}
