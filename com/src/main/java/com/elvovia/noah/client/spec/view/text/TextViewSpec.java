/*
 * Describes a text view that shows and edits one text field of an entity. getInfoSource reads the
 * detail field from a parent entity inside an EntitySession to find the source, and getTextContent
 * and setTextContent then read and write that source's text field. Besides these, it carries
 * display options: title, a style sheet, closeability, encoding and a shortcut map.
 */
package com.elvovia.noah.client.spec.view.text;

import com.elvovia.noah.client.spec.view.AbstractInfoViewSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.InfoSource;

import java.util.HashMap;

import javax.swing.text.html.StyleSheet;

public class TextViewSpec extends AbstractInfoViewSpec
  implements DetailInfoViewSpec
{
  private static final long serialVersionUID = 1880370165493711804L;
  public static final char SHORTCUT_PREFIX = '$';
  public static final String EDIT_TEXT_MODE = "textview.Edit";
  public static final String VIEW_TEXT_MODE = "textview.View";
  String title;
  String detailFieldName;
  String masterFieldName;
  String textFieldName;
  StyleSheet styles;
  boolean closeable;
  String encoding;
  HashMap<String, String> shortcuts;

  public TextViewSpec(String name, String definitionFile, String title, String detailFieldName, String masterFieldName, String textFieldName)
  {
    super(name, definitionFile);
    this.title = title;
    this.detailFieldName = detailFieldName;
    this.masterFieldName = masterFieldName;
    this.textFieldName = textFieldName;
    // Styles start as an empty StyleSheet; encoding and shortcuts stay null until their setters
    // are called.
    styles = new StyleSheet();
  }

  public String getDetailFieldName() {
    return this.detailFieldName;
  }

  public String getMasterFieldName() {
    return this.masterFieldName;
  }

  public String getTextFieldName() {
    return this.textFieldName;
  }

  public String getTitle() {
    return this.title;
  }

  /**
   * Returns null when there is no source or the text field cannot be read. Otherwise it casts both
   * the source and the field value, so the source must be an Entity and the field must hold a
   * String, or a ClassCastException follows.
   */
  public String getTextContent(NoahContext ctx, InfoSource source) throws NoahException {
    if (source == null) {
      return null;
    }
    if (!((Entity)source).canGetFieldValue(ctx, this.textFieldName)) {
      return null;
    }
    return (String)((Entity)source).getFieldValue(ctx, this.textFieldName);
  }

  /**
   * Silently does nothing for a null source or a field that cannot be set, so callers get no
   * signal that the text was not stored.
   */
  public void setTextContent(NoahContext ctx, InfoSource source, String text)
    throws NoahException
  {
    if (source == null) {
      return;
    }
    if (!((Entity)source).canSetFieldValue(ctx, this.textFieldName)) {
      return;
    }
    ((Entity)source).setFieldValue(ctx, this.textFieldName, text);
  }

  /**
   * Returns null when there is no parent or its detail field cannot be read. Otherwise it reads
   * the field inside a new EntitySession and casts the result of execute to InfoSource. The
   * anonymous class captures parentSource, so it must not be reassigned in this method.
   */
  public InfoSource getInfoSource(NoahContext context, InfoSource parentSource)
    throws NoahException
  {
    if (parentSource == null) {
      return null;
    }
    if (!((Entity)parentSource).canGetFieldValue(context, this.detailFieldName)) {
      return null;
    }
    return (InfoSource)new EntitySession(context)
    {
      protected Object compute() throws NoahException
      {
        return ((Entity)parentSource)
          .getFieldValue(this.ctx, TextViewSpec.this.detailFieldName);
      }
    }
    .execute();
  }

  public StyleSheet getStyles()
  {
    return this.styles;
  }

  public void setStyles(StyleSheet styles) {
    this.styles = styles;
  }

  public boolean isCloseable() {
    return this.closeable;
  }

  public void setCloseable(boolean closeable) {
    this.closeable = closeable;
  }

  public String getEncoding() {
    return this.encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  /**
   * May return null when no shortcut map was set.
   */
  public HashMap<String, String> getShortcuts() {
    return this.shortcuts;
  }

  public void setShortcuts(HashMap<String, String> shortcuts) {
    this.shortcuts = shortcuts;
  }
}
