/*
 * Turns a JList into a check list. Check state lives in a separate selection model, not the list's
 * own selection, and a CheckListCellRenderer wrapping the list's renderer draws from that model. A
 * click within a row's leftmost hotspot pixels, or the space key, toggles a row's check. Each
 * change to the check model repaints the affected rows.
 */
package com.elvovia.noah.client.rich.view.entity.fields.options;

import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CheckListManager extends MouseAdapter
    implements ListSelectionListener, ActionListener {
  private final ListSelectionModel selectionModel = new DefaultListSelectionModel();
  
  private JList list = new JList();
  /**
   * The hotspot width comes from a default JCheckBox's preferred size, not from the checkboxWidth
   * passed to the constructor.
   */
  int hotspot = new JCheckBox().getPreferredSize().width;

  public CheckListManager(JList list, UITheme theme, int checkboxWidth) {
    this.list = list;
    list.setCellRenderer(new CheckListCellRenderer(
        list.getCellRenderer(), selectionModel, theme, checkboxWidth));
    list.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), JComponent.WHEN_FOCUSED);
    list.addMouseListener(this);
    selectionModel.addListSelectionListener(this);
  }

  public ListSelectionModel getSelectionModel() {
    return selectionModel;
  }

  private void toggleSelection(int index) {
    if(index<0)
        return;

    if(selectionModel.isSelectedIndex(index))
        selectionModel.removeSelectionInterval(index, index);
    else
        selectionModel.addSelectionInterval(index, index);
  }


  @Override
  public void mouseClicked(MouseEvent e) {
    int index = list.locationToIndex(e.getPoint());
    if (index < 0)
      return;
    // Clicks beyond the checkbox area are ignored. For example, with hotspot 20 and a cell at x 0,
    // a click at x 25 does not toggle.
    if (e.getX() > list.getCellBounds(index, index).x + hotspot) {
      return;
    }
    toggleSelection(index);
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    list.repaint(list.getCellBounds(e.getFirstIndex(), e.getLastIndex()));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Space toggles the list's selected row; with no selection the index is -1, which
    // toggleSelection ignores.
    toggleSelection(list.getSelectedIndex());
  }

    protected int getCheckboxWidth() {
        return hotspot;
    }
}
