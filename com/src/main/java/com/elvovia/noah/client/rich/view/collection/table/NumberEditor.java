/*
 * Edits numbers in a table with the generic editor's text field, aligning the typed digits to the
 * right.
 */
package com.elvovia.noah.client.rich.view.collection.table;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * An editor for numbers.
 * 
 */
public class NumberEditor
  extends GenericEditor
{
  private static final long serialVersionUID = 8434465700441086482L;

  /**
   * The cast relies on the inherited editor using a JTextField as its component.
   */
  public NumberEditor()
  {
    ((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
  }
 
}
