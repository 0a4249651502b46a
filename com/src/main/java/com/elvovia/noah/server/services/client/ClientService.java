/*
 * Declares the client service operations, each taking the caller's NoahContext. They cover
 * registering and reading the client spec, looking up a view spec by name, adding to or setting
 * the lists of files and directories offered for client update, and reading image handler macros
 * and client frame contexts as entity collections.
 */
package com.elvovia.noah.server.services.client;

import com.elvovia.noah.client.spec.ClientSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.services.Service;

/**
 * This interface represents the public interface of the client service
 */

public interface ClientService extends Service {

	public void registerClientSpec(NoahContext context, ClientSpec clientSpec) throws NoahException;
	public ClientSpec getClientSpec(NoahContext context) throws NoahException;
	public InfoViewSpec getViewSpec(NoahContext context, String viewName) throws NoahException;
	public void addClientUpdateFiles(NoahContext context, String[] files) throws NoahException;
	public void setClientUpdateFiles(NoahContext context, String[] files) throws NoahException;
	public void addClientUpdateDirectories(NoahContext context, String[] folders) throws NoahException;
	public void setClientUpdateDirectories(NoahContext context, String[] folders) throws NoahException;
	public EntityCollection getImageHandlerMacros(NoahContext context)throws NoahException;
	public EntityCollection getClientFrameContexts(NoahContext context)throws NoahException;
}
