/*
 * Builds the main action bar of a text view mode from its mode name, using the edit and view mode
 * names that TextViewSpec defines. The constructor calls createActions right after the parent
 * constructor, so the buttons exist as soon as the mode does.
 */
package com.elvovia.noah.client.spec.view.text;

import com.elvovia.noah.client.rich.view.collection.actions.CancelButton;
import com.elvovia.noah.client.rich.view.text.actions.SaveTextButton;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;

public class TextViewModeSpec extends InfoViewModeSpec
{
  private static final long serialVersionUID = 2932647529288560911L;
  public static final String BOLD = "bold";
  public static final String ITALIC = "italic";
  public static final String UNDERLINE = "underline";
  public static final String CUT = "cut";
  public static final String COPY = "copy";
  public static final String PASTE = "paste";

  public TextViewModeSpec(InfoViewSpec viewSpec, String modeName)
  {
    super(viewSpec, modeName);
    createActions();
  }

  /**
   * "textview.Edit" gets a SaveEntity button followed by a Cancel button, "textview.View" gets
   * Cancel only, and any other mode name gets no buttons. The order of addAction calls is the
   * order the buttons are added to the bar.
   */
  protected void createActions() {
    Object textListener = null;
    if (getModeName().equals("textview.Edit")) {
      ActionBarSpec actionBar = getMainActionBar();

      actionBar.addAction(new ActionButtonSpec("SaveEntity", SaveTextButton.class));

      actionBar.addAction(new ActionButtonSpec("Cancel", CancelButton.class));

    }
    else if (getModeName().equals("textview.View")) {
      ActionBarSpec actionBar = getMainActionBar();

      actionBar.addAction(new ActionButtonSpec("Cancel", CancelButton.class));
    }
  }
}
