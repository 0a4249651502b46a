/*
 * Supplies login modules with the name, password and node it was built with, and collects the text
 * messages they send back as log messages. A login module calls handle with its callbacks: name,
 * password and node callbacks are filled from the fields, and text output callbacks become
 * LogMessage entries, which getMessages returns afterwards. After destroy clears the name and
 * password, every later handle call throws.
 */
package com.elvovia.noah.server.services.security.auth;

import com.elvovia.noah.common.ApplicationNode;
import com.elvovia.noah.common.log.LogMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public final class NoahCallBackHandler implements CallbackHandler, Destroyable
{

    //####################
    //# Inner Classes
    //####################

    public static class NodeCallback implements Callback
    {
        ApplicationNode node;

        public ApplicationNode getNode()
        {
            return this.node;
        }
        public void setNode(ApplicationNode node)
        {
            this.node = node;
        }
    }

    //####################
    //# Private Members
    //####################

    ApplicationNode node;
    String name;
    /**
     * Stored by reference, not copied, so destroy blanks the same array the caller passed in.
     */
    char[] password;

    /**
     * Holds only the messages from the latest completed handle call; it starts empty, so
     * getMessages returns an empty array rather than null before the first call.
     */
    LogMessage[] messages;

    //####################
    //# Constructors/Initialization
    //####################

    public NoahCallBackHandler(ApplicationNode node, String name, char[] password)
    {
        this.node = node;
        this.name = name;
        this.password = password;

        this.messages = new LogMessage[0];
    }

    //####################
    //# Public Methods
    //####################

    public final void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        // Destruction is detected by a null name, so a handler built with a null name also counts
        // as destroyed and rejects every call.
        if (this.isDestroyed())
        {
            throw new IllegalStateException("Credentials are destroyed");
        }

        ArrayList msgList = new ArrayList();

        // Callbacks are answered in the order given, and the first unsupported one aborts the
        // loop, leaving the callbacks after it untouched.
        for (int i=0, l=callbacks.length; i<l; i++)
        {
            if (callbacks[i] instanceof TextOutputCallback)
            {
                TextOutputCallback toc = (TextOutputCallback)callbacks[i];

                switch (toc.getMessageType())
                {
                    case TextOutputCallback.INFORMATION:
                        msgList.add(new LogMessage(LogMessage.INFORMATION, toc.getMessage(), null));
                        break;

                    case TextOutputCallback.ERROR:
                        msgList.add(new LogMessage(LogMessage.ERROR, toc.getMessage(), null));
                        break;

                    case TextOutputCallback.WARNING:
                        msgList.add(new LogMessage(LogMessage.WARNING, toc.getMessage(), null));
                        break;

                    // A message type other than the three standard ones fails the whole call with
                    // an IOException.
                    default:
                        throw new IOException("Unsupported message type: " +
                                                              toc.getMessageType());
                }
            }
            else if (callbacks[i] instanceof NameCallback)
            {
                NameCallback nc = (NameCallback)callbacks[i];

                nc.setName(this.name);
            }
            else if (callbacks[i] instanceof PasswordCallback)
            {
                PasswordCallback pc = (PasswordCallback)callbacks[i];

                pc.setPassword(this.password);
            }
            else if (callbacks[i] instanceof NodeCallback)
            {
                NodeCallback nc = (NodeCallback)callbacks[i];

                nc.setNode(this.node);
            }
            else
            {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }

        // Set log messages
        int s = msgList.size();
        this.messages = new LogMessage[s];
        for (int i=0; i<s; i++)
        {
            messages[i] = (LogMessage)msgList.get(i);
        }
    }

    public final LogMessage[] getMessages()
    {
        return this.messages;
    }

    public final void destroy() throws DestroyFailedException
    {
        this.name = null;
        // Overwrites the characters before dropping the reference, so the password does not linger
        // in the shared array.
        Arrays.fill(this.password, ' ');
        this.password = null;
    }

    public final boolean isDestroyed()
    {
        return this.name == null;
    }

}
