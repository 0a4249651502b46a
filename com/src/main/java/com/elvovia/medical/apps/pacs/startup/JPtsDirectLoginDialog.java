/*
 * Logs in to a local ApplicationServer in-process, using credentials fixed at construction and
 * without asking the user first. open stores the frame context and calls doLogin, which builds a
 * LocalClientConfig, creates or reconfigures the client, sets up the views after the first success
 * and puts the client into the frame context. open then reads that client back: if it is present
 * the result is LOGGED_IN, and if not the dialog is shown with the errors doLogin added to its
 * message view.
 */
package com.elvovia.medical.apps.pacs.startup;

import com.elvovia.medical.apps.pacs.PTSVersion;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.LocalClientConfig;
import com.elvovia.noah.client.rich.ClientFrameContext;
import com.elvovia.noah.client.rich.JAbstractLoginDialog;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.common.tools.ExceptionTools;
import com.elvovia.noah.server.ApplicationServer;

import java.awt.KeyEventDispatcher;
import java.awt.event.ActionListener;

public class JPtsDirectLoginDialog extends JAbstractLoginDialog 
implements ActionListener, KeyEventDispatcher
{
  private static final long serialVersionUID = 6223319837811726555L;
  
  /**
   * Becomes true only after setupViews succeeds, so views are set up at most once per dialog while
   * later logins just reconfigure the client.
   */
  boolean initialized = false;
  
  String nodeName;
  String userName;
  /**
   * Kept for the dialog's lifetime and put into every config that doLogin builds, so pressing
   * Login again retries with the same credentials.
   */
  char userPassword[];
  ApplicationServer server;
  
  //---------------------------------------------------------------------------

  public JPtsDirectLoginDialog(UITheme theme, String nodeName, String title, String userName, char[] userPassword, ApplicationServer server)
  {
    super(theme, title, false);
    
    this.nodeName     = nodeName;
    this.userName     = userName;
    this.userPassword = userPassword;
    this.server       = server;
  }

  //---------------------------------------------------------------------------

  @Override
  protected void initValues()
  {
  }
  
  //---------------------------------------------------------------------------

  @Override
  public int open(ClientFrameContext frameContext, boolean proposeNewConnection)
  {
    // doLogin reads frameContext, so it must be set before the call.
    this.frameContext = frameContext;
    doLogin();
    if (frameContext.getClient() != null)
      return LOGGED_IN;
    // A failed login shows the dialog with the reasons in its message view: Login tries again,
    // Cancel gives up (CANCELLED).
    setTitle(titlePrefix + " " + frameContext.getName());
    status = FAILED;
    setVisible(true);
    return status;
  }
  
  //---------------------------------------------------------------------------

  @Override
  protected void doLogin()
  { 
    // A client left from an earlier attempt is reconfigured rather than replaced.
    ApplicationClient client = frameContext.getClient();

    LocalClientConfig config = new LocalClientConfig(null);
    config.setNodeDescription(nodeName);
    
    config.setNodeVersion(PTSVersion.getVersionInfo());
    config.setHomeFolder(EntitiesSetup.HOME_FOLDER);
    config.setInDebugMode(PTSInitializer.DEBUG);
    config.setLocalServer(server);
    
    config.setUserName(userName);
    config.setUserPassword(userPassword);
    
    try
    {
      if (client==null) client = Noah.createApplicationClient(config);
      else client.reconfigure(config);
    }
    catch(Exception e)
    {
      String exceptionDescription = ExceptionTools.getExceptionDescription(e);
      messageView.addMessage(MessageView.ERROR, null, exceptionDescription);
      frameContext.setClient(null);
      return;
    }

    if (!initialized)
    {
      try
      {
        // A context UID of Long.MAX_VALUE counts as not logged in, so views are set up only for a
        // real session.
        if ((client!=null)&&(client.getContext().getUID()!=Long.MAX_VALUE))
        {
          PTSInitializer.setupViews(client.getContext());
          initialized = true;
        }
        else
        {
          // The client is not stored in this branch and initialized stays false, so the
          // next doLogin retries the setup.
          messageView.addMessage(MessageView.ERROR, null, "Αδύνατη η εκκίνηση");
          frameContext.setClient(null);
          return;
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
    
    // Reached only when the client exists and its views are set up, either now or earlier; every
    // failure path above clears the client instead.
    frameContext.setClient(client);

  } // end doLogin()

  //---------------------------------------------------------------------------

} // end class JPtsDirectLoginDialog

//=============================================================================
