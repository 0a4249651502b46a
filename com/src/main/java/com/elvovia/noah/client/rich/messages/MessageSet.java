/*
 * Table model behind the message list: column 0 shows each entry's icon and column 1 its text.
 * addMessage drops a message whose code equals the last entry's code, or whose formatted text
 * equals the last entry's text, so consecutive repeats collapse; setMessage replaces everything
 * with one unfiltered entry. addContextMessages copies a NodeContext's errors, warnings and infos
 * in that order, then clears them from the context. Callers fire the table events themselves after
 * changes.
 */
package com.elvovia.noah.client.rich.messages;

import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NodeContext;
import com.elvovia.noah.common.log.LogMessage;
import com.elvovia.noah.common.tools.ObjectTools;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class MessageSet
  extends AbstractTableModel
{
  private static final long serialVersionUID = 8173198517250694291L;
  ArrayList<MessageEntry> messages;

  public MessageSet(){
    super();
    messages = new ArrayList<MessageEntry>();
  }

  public void clearMessages(){
    messages.clear();
  }

  /**
   * Only the last entry is compared. If the last entry has code E1, a new E1 message with any text
   * is dropped; code E2 with text "x" is stored as "(E2) x" unless the last text was exactly that.
   */
  public void addMessage(int aType, String aCode, String aText){
    MessageEntry lastMessage = messages.isEmpty() ? null : messages.get(messages.size() - 1);

    String lastCode = (lastMessage != null) ? lastMessage.getCode() : null;
    String lastText = (lastMessage != null) ? lastMessage.getText() : null;

    if((lastCode == null)||(!ObjectTools.safeEquals(lastCode, aCode))){
      String displayText = ((aCode != null) ? ("(" + aCode + ") ") : "") + aText;
      if((lastText == null)||(!ObjectTools.safeEquals(lastText, displayText))){
        messages.add(new MessageEntry(aType, aCode, displayText));
      }
    }
  }

  public void setMessage(int aType, String aCode, String aText){
    messages.clear();
    messages.add(new MessageEntry(aType, aCode, aText));
  }

  public void addContextMessages(NoahContext aContext){
    if(aContext == null)
      return;
    // The cast throws ClassCastException for a NoahContext that is not a NodeContext.
    NodeContext nodeContext = (NodeContext)aContext;

    // types: 2 = error, 1 = warning, 0 = info
    addMessages(MessageView.ERROR, nodeContext.getErrors());
    addMessages(MessageView.WARNING, nodeContext.getWarnings());
    addMessages(MessageView.INFO, nodeContext.getInfos());
    // Clearing afterwards keeps a later call from copying the same context messages again.
    nodeContext.clearMessages();
  }  // addContextMessages()

  protected void addMessages(int aType, LogMessage[] someMessages){
    int count = someMessages.length;
    for(int index = 0; index < count; index++){
      addMessage(aType, someMessages[index].getCode(), someMessages[index].getDescription());
    }
  }  // addMessages()

  public int getColumnCount(){
    return 2;
  }

  public int getRowCount(){
    return messages.size();
  }

  public Object getValueAt(int aRowIndex, int aColumnIndex){
    MessageEntry aMessageEntry = messages.get(aRowIndex);
    if(aColumnIndex == 0){
      return aMessageEntry.getIcon();
    }
    else if(aColumnIndex == 1){
      return aMessageEntry.getText();
    }
    return null;
  }  // getValueAt()

  public Class<?> getColumnClass(int aColumnIndex){
    if(aColumnIndex == 0)
      return Icon.class;
    else if(aColumnIndex == 1)
      return String.class;
    return super.getColumnClass(aColumnIndex);
  }

  /**
   * No column names are supplied; JMessageView also sizes the header to zero height.
   */
  public String getColumnName(int aColumnIndex){
    return null;
  }

}
