/*
 * Renders table cells as right-aligned number text. A measured value is first given the model's
 * context, then formatted with its unit's scale as fraction digits and its precision as the
 * integer digit limit, with the unit symbol appended. Other values go to the formatter directly,
 * or through toString if there is no formatter. Report values use the same text as the screen.
 */
package com.elvovia.noah.client.rich.view.collection.table;

import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.domain.common.MeasureUnit;
import com.elvovia.noah.domain.common.MeasuredValue;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.SwingConstants;

public class NumberRenderer
  extends DefaultRenderer
{  
  private static final long serialVersionUID = -8299008263380986135L;
  
  /**
   * Shared by every cell this renderer draws, so the digit limits set for one measured value stay
   * in place for the next cell.
   */
  NumberFormat formatter;
  
 
  public NumberRenderer()
  {
    this(NumberFormat.getInstance());
  }
  
  public NumberRenderer(NumberFormat formatter)
  {
    this.formatter = formatter;
    setHorizontalAlignment(SwingConstants.RIGHT);
  }
  
  @Override
  public void setValue(JCollectionTable table, Object value)
  {
    setText(getTextValue((CollectionModel)table.getModel(), value));
  }
  
  /**
   * For example, a value of 3.5 in a unit with scale 2 and symbol kg gives "3.50 kg" in a locale
   * that uses a point for decimals. A null value gives an empty string.
   */
  protected String getTextValue(CollectionModel model, Object object)
  {
    String unitSymbol = "";
    if(object != null && object instanceof MeasuredValue)
    {      
      MeasuredValue value;
      NoahContext context = model.getContext();
      try
      {
        value = (MeasuredValue) object;
        // The context must be set before the unit is asked for its symbol, scale and precision.
        value.setContext(context);
        MeasureUnit unit = value.getUnit();
        unitSymbol = unit.getSymbol(context);
        if(unitSymbol == null) unitSymbol = "";
        object = value.getValue();
        // A null formatter is replaced by a DecimalFormat here, so afterwards plain numbers also
        // go through a formatter instead of toString.
        if(formatter == null) formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(unit.getScale(context));
        formatter.setMinimumFractionDigits(unit.getScale(context));
        formatter.setMaximumIntegerDigits(unit.getPrecision(context));
      }
      catch(Exception e)
      {
        // Any failure while reading the measured value leaves the cell empty and logs the
        // exception through the model's context.
        object = null;
        context.logException(e);
      }
    }
    
    if(formatter != null)
    {
      return
        object == null ?
          "" :
          formatter.format(object) + " " + unitSymbol;
    }
    else
    {
      return object == null ? "" : object.toString();
    }    
  }
  
  @Override
  public Object getReportValue(CollectionModel model, Object value)
  {
    return getTextValue(model, value);
  }
}
