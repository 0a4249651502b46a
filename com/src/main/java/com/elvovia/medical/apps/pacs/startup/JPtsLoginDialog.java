/*
 * Logs in to a remote server using node settings plus the user settings applied by setUserConfig.
 * initValues fills the fields from the frame context. doLogin builds a RemoteClientConfig, creates
 * or reconfigures the client, and writes the credentials, host and port it used back to the frame
 * context, where initValues reads them. Views are set up once, on the first login whose client has
 * a real context UID.
 */
package com.elvovia.medical.apps.pacs.startup;

import com.elvovia.medical.apps.pacs.PTSVersion;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.RemoteClientConfig;
import com.elvovia.noah.client.rich.JAbstractLoginDialog;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.common.tools.ExceptionTools;
import com.elvovia.noah.common.tools.UITools;

import java.awt.KeyEventDispatcher;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;

public class JPtsLoginDialog extends JAbstractLoginDialog 
implements ActionListener, KeyEventDispatcher
{
  private static final long serialVersionUID = 6223319837811726555L;
  
  /**
   * Set only after setupViews succeeds, so later logins with the same dialog skip view setup.
   */
  boolean initialized = false;
  
  String nodeName;
  File   homeFolder;
  
  //---------------------------------------------------------------------------

  public JPtsLoginDialog(UITheme theme, String nodeName, String title, File homeFolder, boolean accountsAdmin)
  {
    super(theme, title, accountsAdmin);
    
    this.nodeName   = nodeName;
    this.homeFolder = homeFolder;
  }

  //---------------------------------------------------------------------------

  @Override
  protected ImageIcon getLoginImage() 
  {
    return UITools.createIcon("/com/elvovia/medical/apps/pacs/resources/icons/login.png");
  }

  //---------------------------------------------------------------------------

  @Override
  protected void initValues()
  {
    // The server field shows address:port, so a stored port 8080 appears as host:8080; with no
    // stored address the field is left as it is.
    String serverAddress = frameContext.getServerAddress();
    if (serverAddress!=null)
    {
      String serverPortText = String.valueOf(frameContext.getServerPort());
      serverField.setText(serverAddress + ":" + serverPortText);
    }
    
    String proxyAddress = frameContext.getProxyAddress();
    String proxyPortText = String.valueOf(frameContext.getProxyPort());
    // A stored proxy port of 0 is shown as 80, so the field reads host:80.
    if (proxyAddress!=null)
    {
      if ((proxyPortText==null)||(proxyPortText.equals("0"))) proxyPortText = "80";
      proxyField.setText(proxyAddress + ":" + proxyPortText);
    }
    
    usernameField.setText(frameContext.getUserName());
    // The password is never prefilled and must be typed each time.
    passwordField.setText(null);
  }
  
  //---------------------------------------------------------------------------

  @Override
  protected void doLogin()
  { 
    ApplicationClient client = frameContext.getClient();

    RemoteClientConfig config = new RemoteClientConfig(null);
    try
    {
      // A clinical viewer license makes the connection read-only below; a failure here, like any
      // in this block, is reported as a server error.
      boolean clinicalViewer = PTSInitializer.getLicense().isClinicalViewer();
      
      config.setNodeDescription(nodeName);
      
      config.setNodeVersion(PTSVersion.getVersionInfo());
      config.setHomeFolder(homeFolder);
      config.setInDebugMode(PTSInitializer.DEBUG);
      // The idle timeout is at least 20 seconds, converted to milliseconds: a stored 5 gives 20000
      // and a stored 45 gives 45000.
      config.setConnectionIdleTimeout(Math.max(frameContext.getConnectionIdleTimeoutSec(),20) * 1000);
      config.setNodeCopyright(PTSVersion.getCopyrightMessage());
      config.setReadOnly(clinicalViewer);
      
      setUserConfig(config);
    }
    catch(Exception e)
    {
      messageView.addMessage(MessageView.ERROR, null, "Λάθος server");
      frameContext.setClient(null);
      return;
    }

    // The first server URL is taken before connecting because its host and port are saved to the
    // frame context after a successful connect.
    URL url = config.getServerURLs()[0];
    try
    {
      if (client==null) client = Noah.createApplicationClient(config);
      else client.reconfigure(config);
    }
    catch(Exception e)
    {
      messageView.addMessage(MessageView.ERROR, null, "Αδύνατη η σύνδεση με τον Server");
      String exceptionDescription = ExceptionTools.getExceptionDescription(e);
      messageView.addMessage(MessageView.ERROR, null, exceptionDescription);
      frameContext.setClient(null);
      return;
    }

    // Reached only after the client was created or reconfigured, so a failed connection never
    // overwrites the stored credentials or server.
    frameContext.setUserCredentials(config.getUserName(), config.getUserPassword());
    frameContext.setServerAddress(url.getHost());
    frameContext.setServerPort(url.getPort());
    
    if (!initialized)
    {
      try
      {
        if ((client!=null)&&(client.getContext().getUID()!=Long.MAX_VALUE))
        {
          PTSInitializer.setupViews(client.getContext());
          initialized = true;
        }
        else
        {
          // In this branch the client is still stored below and initialized stays false, so the
          // next doLogin retries the view setup.
          messageView.addMessage(MessageView.ERROR, null, "Αδύνατη η εκκίνηση");
          messageView.addMessage(MessageView.ERROR, null, "Ανεπιτυχής σύνδεση");
        }
      }
      catch(Exception e)
      {
        messageView.addMessage(MessageView.ERROR, null, "Αδύνατη η εκκίνηση");
        String exceptionDescription = ExceptionTools.getExceptionDescription(e);
        messageView.addMessage(MessageView.ERROR, null, exceptionDescription);
        frameContext.setClient(null);
        return;
      }
    }
    
    frameContext.setClient(client);

  } // end doLogin()

  //---------------------------------------------------------------------------

} // end class JPtsLoginDialog

//=============================================================================
