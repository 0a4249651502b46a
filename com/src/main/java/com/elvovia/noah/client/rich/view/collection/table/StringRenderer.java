/*
 * Renders table cells as text, optionally passing each value's string form through a converter
 * from the string field spec. Screen text and report values are produced by the same method.
 */
package com.elvovia.noah.client.rich.view.collection.table;

import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;

/**
 * A renderer for strings.
 * 
 */
public class StringRenderer
  extends DefaultRenderer
{
  private static final long serialVersionUID = -5437608119442196614L;

  StringFieldSpec.TextConverter textConverter;
  
  public StringRenderer(StringFieldSpec.TextConverter textConverter)
  {
    super();
    this.textConverter = textConverter;
  }
  
  @Override
  public void setValue(JCollectionTable table, Object value)
  {
    setText(getTextValue(value));
  }
  
  @Override
  public Object getReportValue(CollectionModel model, Object value)
  {
    return getTextValue(value);
  }
  
  /**
   * Null gives an empty string. Without a converter, the value's toString is used unchanged.
   */
  protected String getTextValue(Object value)
  {
    return
      value == null ?
        "" :
        textConverter != null ?
          textConverter.convertText(value.toString()) :
          value.toString();
  }
}
