/*
 * Swing panel that shows a scrolling message table and, to its right, a progress area with a
 * status line and progress bar. Message calls delegate to a MessageSet and then fire a full
 * table-data-changed event so the table repaints. The progress area starts hidden; reportOpen
 * shows it in indeterminate mode and resets its state, the first percentage report switches it to
 * determinate with painted text, and reportClose hides it again. reportClose runs last in the
 * constructor because it needs the progress panel to exist.
 */
package com.elvovia.noah.client.rich.messages;

import com.elvovia.noah.client.rich.common.JPlaceHolder;
import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.log.LogMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;

public class JMessageView
  extends JPanel
  implements MessageView
{
  private static final long serialVersionUID = -419382657494347216L;
  MessageSet messageSet;
  JScrollPane scroller;
  JTable messageTable;
  JPanel progressPanel;
  JLabel statusMessage;
  /**
   * Last text given to reportStatusMessage, kept so sub-progress messages can be appended to it;
   * reportOpen resets it to null.
   */
  String statusMessageCache;
  JProgressBar progressBar;
  /**
   * Unrounded percent in the range 0 to 100, kept as a float so small deltas accumulate before
   * being rounded to the bar's integer value.
   */
  float progressValue;

  public JMessageView(UITheme aTheme, int aWhichStyle){
    super();

    setLayout(new BorderLayout());
    messageSet = new MessageSet();
    createMessageTable(aTheme, aWhichStyle);
    createProgressPanel(aTheme, aWhichStyle);

    reportClose();
  }

  /**
   * Signals every row as changed rather than specific inserts or deletes, since MessageSet may
   * drop duplicate messages or clear everything.
   */
  protected void refresh(){
    messageSet.fireTableDataChanged();
  }

  public void clearMessages(){
    messageSet.clearMessages();
    refresh();
  }

  public void addMessage(int aType, String aCode, String aText){
    messageSet.addMessage(aType, aCode, aText);
    refresh();
  }

  public void setMessage(int aType, String aCode, String aText){
    messageSet.setMessage(aType, aCode, aText);
    refresh();
  }

  public void addContextMessages(NoahContext aContext){
    addContextMessages(aContext, null);
  }

  /**
   * The throwable, if given, is added as an error before the context's messages, taking its text
   * from the log-message description and its code from NoahException.noahExceptionCode; a null
   * context adds nothing further.
   */
  public void addContextMessages(NoahContext aContext, Throwable anException){
    if(anException != null){
      LogMessage logMessage = LogMessage.exceptionToLogMessage(anException);
      String displayText = logMessage.getDescription();
      // type 2 = error
      messageSet.addMessage(MessageView.ERROR, NoahException.noahExceptionCode(anException), displayText);
    }
    messageSet.addContextMessages(aContext);
    refresh();
  }

  public boolean hasMessages(){
    return (messageSet.getRowCount() > 0);
  }

  /**
   * Styles only the panel and the scroll pane; the table's own styles are applied once in
   * createMessageTable.
   */
  public void applyStyle(UITheme aTheme, int aWhichStyle){
    UIElementStyle infoViewContainerStyle = aTheme.getStyle(aWhichStyle, "infoview.container.messages");
    infoViewContainerStyle.apply(this);

    aTheme.applyScrollPaneStyle(scroller, aWhichStyle);
  }

  protected void createMessageTable(UITheme aTheme, int aWhichStyle){
    messageTable = new JTable(messageSet);

    UIElementStyle style = aTheme.getStyle(aWhichStyle, "collectionview.table");
    style.apply(messageTable);

    style = aTheme.getStyle(aWhichStyle, "collectionview.table.selection");
    messageTable.setSelectionBackground(style.getBackground());
    messageTable.setSelectionForeground(style.getForeground());

    messageTable.setColumnSelectionAllowed(false);
    messageTable.setRowSelectionAllowed(false);
    messageTable.setShowGrid(false);

    JTableHeader tableHeader = messageTable.getTableHeader();
    tableHeader.setResizingAllowed(false);
    tableHeader.setReorderingAllowed(false);
    // Column 0 holds the icon, so it is capped at 20 pixels and column 1 takes the remaining
    // width.
    tableHeader.getColumnModel().getColumn(0).setMaxWidth(20);
    // A zero preferred height hides the header strip, leaving only the rows visible.
    tableHeader.setPreferredSize(new Dimension(1, 0));

    // With no horizontal bar the table stays as wide as the viewport and long texts are clipped to
    // it.
    scroller = aTheme.createScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER, aWhichStyle);
    scroller.setViewportView(messageTable);

    add(scroller, BorderLayout.CENTER);

    // Must follow the scroll pane's creation, because applyStyle styles the scroller.
    applyStyle(aTheme, aWhichStyle);
  }  // createMessageTable()

  /** Create the progress panel */
  protected void createProgressPanel(UITheme aTheme, int aWhichStyle){
    progressPanel = new JPanel(new BorderLayout());
    progressPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
    add(progressPanel, BorderLayout.EAST);

    statusMessage = new JLabel(" ");
    statusMessage.setFont(aTheme.getStyle(aWhichStyle).getFont().deriveFont(5));
    statusMessage.setForeground(Color.black);
    statusMessage.setPreferredSize(new Dimension(180, 15));
    progressPanel.add(statusMessage, BorderLayout.NORTH);

    JPlaceHolder placeholder = new JPlaceHolder(1, 2);
    progressPanel.add(placeholder, BorderLayout.CENTER);

    progressBar = new JProgressBar(0, 100);
    progressBar.setMaximumSize(new Dimension(80, 15));
    progressBar.setPreferredSize(new Dimension(180, 15));

    progressPanel.add(progressBar, BorderLayout.SOUTH);

    progressValue = 0.0f;
  }  // createProgressPanel()

  public void reportPercentComplete(float aPercent){
    // The first percentage after reportOpen leaves indeterminate mode and turns on the percent
    // text; later calls skip this step.
    if(progressBar.isIndeterminate()){
      progressBar.setIndeterminate(false);
      progressBar.setStringPainted(true);
    }

    // Clamped to 0..100 and rounded half up for the bar: 42.6 shows as 43, 150 as 100 and -5 as 0.
    progressValue = Math.min(Math.max(0.0f, aPercent), 100.0f);
    progressBar.setValue((int)(progressValue + 0.5));
  }

  public void reportPercentCompleteDelta(float aPercent){
    if(progressBar.isIndeterminate()){
      progressBar.setIndeterminate(false);
      progressBar.setStringPainted(true);
    }

    // Deltas add to the unrounded value: from 10.0, adding 0.4 three times gives about 11.2, shown
    // as 11; a negative delta can lower it, but never below 0.
    progressValue = Math.min(Math.max(0.0f, progressValue + aPercent), 100.0f);
    progressBar.setValue((int)(progressValue + 0.5));
  }

  public void reportTitle(String aMessage){
    // TODO Create JMessageView.reportTitle()
  }

  public void reportStatusMessage(String aMessage){
    statusMessage.setText(aMessage);
    statusMessageCache = aMessage;
  }

  /**
   * Appends to the last status message without updating the cache, so each sub-message replaces
   * the previous one: status "Loading" with "a.txt" shows "Loading: a.txt"; with no status set the
   * text starts with ": ".
   */
  public void reportSubProgressMessage(String aMessage){
    String baseMessage = (statusMessageCache != null) ? statusMessageCache : "";
    String newMessage = baseMessage + ": " + aMessage;
    statusMessage.setText(newMessage);
  }

  public void reportCounter(int aValue){
    // TODO Create JMessageView.reportCounter()
  }

  public void reportCounterDelta(int aValue){
    // TODO Create JMessageView.reportCounterDelta()
  }

  public void reportSubCounter(int aValue){
    // TODO Create JMessageView.reportSubCounter()
  }

  public void reportSubCounterDelta(int aValue){
    // TODO Create JMessageView.reportSubCounterDelta()
  }

  public void reportCounterMax(int aValue){
    // TODO Create JMessageView.reportCounterMax()
  }

  public void reportDataSize(long aValue){
    // TODO Create JMessageView.reportDataSize()
  }

  public void reportDataSizeDelta(long aValue){
    // TODO Create JMessageView.reportDataSizeDelta()
  }

  public void reportSubCounterMax(int aValue){
    // TODO Create JMessageView.reportSubCounterMax()
  }

  public void reportSubCounterMaxDelta(int aValue){
    // TODO Create JMessageView.reportSubCounterMaxDelta()
  }

  public void reportFailed(String aMessage){
    // TODO Create JMessageView.reportFailed()
  }

  /**
   * Hiding the panel changes the layout, so revalidate lets the BorderLayout give its width back
   * to the table.
   */
  public void reportClose(){
    progressPanel.setVisible(false);
    revalidate();
    repaint();
  }

  /**
   * Clears the status text, cache and progress, then shows the bar as indeterminate until the
   * first percentage report.
   */
  public void reportOpen(){
    progressPanel.setVisible(true);
    statusMessage.setText("");
    statusMessageCache = null;
    progressValue = 0.0f;
    progressBar.setValue(0);
    progressBar.setIndeterminate(true);
    revalidate();
    repaint();
  }

  public boolean cancelRequested(){
    // TODO Create JMessageView.cancelRequested()
    return false;
  }

  public boolean hasFailed(){
    // TODO Create JMessageView.hasFailed()
    return false;
  }

  public void reportCancel(){
    // TODO Create JMessageView.reportCancel()
  }

}
