package com.elvovia.noah.client.rich.view.entity.fields.options;

import com.elvovia.noah.client.rich.theme.UITheme;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * Paints a check box in front of each row that the delegate renders. A row is checked when the
 * checked model selects its index.
 */
public class CheckListCellRenderer extends JPanel implements ListCellRenderer {
  private static final long serialVersionUID = 1894032263146530637L;

  private final ListCellRenderer delegate;
  private final ListSelectionModel checked;
  private final JCheckBox checkBox = new JCheckBox();

  /**
   * The check box takes the "entityview.checkbox" style of the given view level.
   */
  public CheckListCellRenderer(ListCellRenderer delegate, ListSelectionModel checked, UITheme theme, int level) {
    super(new BorderLayout());
    this.delegate = delegate;
    this.checked = checked;
    setOpaque(false);
    checkBox.setOpaque(false);
    theme.getStyle(level, "entityview.checkbox").apply(checkBox);
  }

  @SuppressWarnings("unchecked")
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    Component renderer = delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    checkBox.setSelected(checked.isSelectedIndex(index));
    removeAll();
    add(checkBox, BorderLayout.WEST);
    add(renderer, BorderLayout.CENTER);
    return this;
  }
}
