/*
 * Holds one message row: a type that selects one of three icons loaded once for the whole class,
 * an optional code, and the display text.
 */
package com.elvovia.noah.client.rich.messages;

import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.common.tools.UITools;

import javax.swing.Icon;

public class MessageEntry
{
  /**
   * Indexed by the entry's type, so this order pairs each icon with the type values that the
   * constructor keeps.
   */
  static Icon[] icons = {UITools.createIcon("/com/elvovia/noah/resources/icons/info.gif"),
      UITools.createIcon("/com/elvovia/noah/resources/icons/warning.gif"),
      UITools.createIcon("/com/elvovia/noah/resources/icons/error.gif")};

  int type;
  String code;
  String text;

  public MessageEntry(int aType, String aCode, String aText){
    super();

    // 0 = info, 1 = warning, 2 = error; anything else falls back to info
    if((aType == MessageView.INFO)||(aType == MessageView.WARNING)||(aType == MessageView.ERROR))
      type = aType;
    else
      type = MessageView.INFO;

    code = aCode;
    text = aText;
  }

  public String getText(){
    return text;
  }

  public Icon getIcon(){
    return icons[type];
  }

  public String getCode(){
    return code;
  }

}
