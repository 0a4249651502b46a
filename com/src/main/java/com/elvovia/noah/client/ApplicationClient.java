package com.elvovia.noah.client;

import com.elvovia.noah.client.spec.ClientSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.ApplicationNode;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.server.ApplicationServer;

import java.io.InputStream;

/**
 * The client application interface.<br>
 * A client application host a single client application context
 * 
 */
public interface ApplicationClient extends ApplicationNode
{

    /*
     * Reconfigures the client
     */
    public void reconfigure(ApplicationClientConfig config) throws NoahException;

    /**
     * Gets the context of the node
     */
    public NoahContext getContext();

    /**
     * Gets the client specification object
     */
    public ClientSpec getClientSpec() throws NoahException;

    /**
     * Gets an view specification by its name from the server
     * 
     * @param viewName
     * name of the view
     */
    public InfoViewSpec getViewSpec(String viewName) throws NoahException;

    /**
     * Gets the entity base information specified by its iD and name
     */
    public EntityBase getEntityBase(int baseId, String baseName) throws NoahException;

    /**
     * Gets the client status
     */
    public ApplicationClientStatus getStatus();

    /**
     * For local client, this returns the localserver on which is running
     */
    public ApplicationServer getLocalServer();

    /**
     * Perform an HTTP GET operation on a specific noah server
     */
    public Object perfomHttpGet(String path, HttpResponseHandler handler, int timeoutSecs)
	throws NoahException;

    /**
     * Perform an HTTP POST operation on a specific noah server
     */
    public Object perfomHttpPost(String path, InputStream stream, int length, HttpResponseHandler handler, int timeoutSecs)
	throws NoahException;

    /**
     * detroy the node
     */
    public void close();

    /**
     * Used as callback to handle http responses
     */
    public interface HttpResponseHandler
    {
	public Object handle(NoahContext context, InputStream responseStream)
	    throws NoahException;
    }
}
