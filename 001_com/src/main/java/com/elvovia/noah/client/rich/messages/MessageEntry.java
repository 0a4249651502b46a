package com.elvovia.noah.client.rich.messages;

import com.elvovia.noah.common.tools.UITools;

import javax.swing.Icon;

public class MessageEntry
{
  /**
   * Indexed by type: 0 info, 1 warning, 2 error. The constructor keeps type within 0..2, so the
   * lookup stays in bounds.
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
    if((aType == 0)||(aType == 1)||(aType == 2))
      type = aType;
    else
      type = 0;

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
