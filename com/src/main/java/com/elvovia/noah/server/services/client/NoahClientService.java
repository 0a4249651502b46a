/*
 * Server-side client service that holds per-role client specs, the files and directories offered
 * for client update, and collections from the system entity base. start registers
 * ClientUpdateServlet under /update, keeps the system base and loads frame contexts through a
 * short-lived service context. getImageHandlerMacros and getClientFrameContexts read systemBase,
 * so they depend on start having run. getClientSpec merges the specs registered under the user's
 * role names.
 */
package com.elvovia.noah.server.services.client;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.client.spec.ClientSpec;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.spec.jdbc.JdbcCollectionSpec;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.AbstractService;

import java.util.ArrayList;
import java.util.HashMap;

public class NoahClientService extends AbstractService implements ClientService {
	public static final String IMAGE_HANDLER_MACROS   = "noah.imaging.ImageHandlerMacros";
	public static final String IMAGE_HANDLER_MACRO   = "noah.imaging.ImageHandlerMacro";
	
	public static final String CLIENT_FRAME_CONTEXTS = "noah.client.ClientFrameContexts";
	public static final String CLIENT_FRAME_CONTEXT  = "noah.client.ClientFrameContext";

	/**
	 * Keyed by spec name, while getClientSpec looks keys up by role name, so a spec takes effect
	 * only for a role of the same name.
	 */
	HashMap<String,ClientSpec>clientSpecs = new HashMap<String, ClientSpec>();
	
	ArrayList<String>clientUpdateFiles = new ArrayList<String>();
	ArrayList<String>clientUpdateDirectories = new ArrayList<String>(); 
	
	/**
	 * Set in start and used by the collection getters; null until start has run.
	 */
	EntityBase systemBase;
	/**
	 * Created on the first call to getClientFrameContexts and reused afterwards.
	 */
	EntityCollection clientFrameContexts;
	
	public NoahClientService(ApplicationServer server, long uid) {
		super(server, uid);
	}
	
	public String getName() {
		return "Client";
	}

	public void start(ProgressReporter progressReporter) throws NoahException {
		getServer().getHttpService().registerServlet("/update",  ClientUpdateServlet.class);
		NoahContext ctx = createServiceContext();
		try {
			systemBase = getServer().getSystemBase(ctx);
			// The context is closed in the finally block even if fetching the base or loading
			// contexts throws, and the exception still propagates.
			Noah.getClientFrameContextManager().loadContexts(ctx);
		} finally {
			ctx.close();
		}
	}

	@Override
	public void stop() throws NoahException {
	}
	
	@Override
	public void registerClientSpec(NoahContext context, ClientSpec spec) throws NoahException {
		// A second spec with the same name is refused with CLS0001 rather than replacing the
		// first.
		if (clientSpecs.containsKey(spec.getName()))
			throw new NoahException("CLS0001", new String[] {spec.getName()});
		clientSpecs.put(spec.getName(), spec);
	}

	@Override
	public ClientSpec getClientSpec(NoahContext context) throws NoahException {
		// Merges the specs of all the user's roles in role order. The first is cloned so that
		// later appends go to the clone, not to the stored spec. A role with no registered spec
		// adds nothing; a user with no such roles gets null.
		String[] roles = context.getUser().getRoleNames(context);
		ClientSpec result = null;
		for (int i = 0, l = roles.length; i < l; i++) {
			ClientSpec roleSpec = clientSpecs.get(roles[i]);
			if (roleSpec == null)
				continue;
			if (result == null) {
				result = roleSpec.clone();
			} else
				result.append(roleSpec);
		}
		return result;
	}
	
	@Override
	public InfoViewSpec getViewSpec(NoahContext context, String name) throws NoahException {
		// Looked up in the process-wide ClientSpecRepository; the context argument is not used.
		return ClientSpecRepository.getInstance().getViewSpec(name);
	}
	
	@Override
	public void addClientUpdateFiles(NoahContext context, String[] files) throws NoahException {
		// Appends in array order and keeps duplicates; a null array throws NullPointerException
		// from the for-each.
		for (String file : files)
			clientUpdateFiles.add(file);
	}
	
	@Override
	public void addClientUpdateDirectories(NoahContext context, String[] directories) throws NoahException {
		for (String directory : directories)
			clientUpdateDirectories.add(directory);
	}
	
	public ArrayList<String> getClientUpdateDirectories() {
		// Returns the live list, not a copy, so callers see later changes and can alter it.
		return clientUpdateDirectories;
	}
	
	@Override
	public void setClientUpdateDirectories(NoahContext context, String[] directories) throws NoahException {
		// Clearing first turns the add into a replace, so the list then holds exactly the given
		// entries.
		clientUpdateDirectories.clear();
		addClientUpdateDirectories(context, directories);
	}

	public ArrayList<String> getClientUpdateFiles() {
		return clientUpdateFiles;
	}
	
	@Override
	public void setClientUpdateFiles(NoahContext context, String[] files) throws NoahException {
		clientUpdateFiles.clear();
		addClientUpdateFiles(context, files);
	}
	
	@Override
	public EntityCollection getImageHandlerMacros(NoahContext context) throws NoahException {
		return systemBase.getEntityCollection(context, IMAGE_HANDLER_MACROS);  
	}
	
	@Override
	public EntityCollection getClientFrameContexts(NoahContext context) throws NoahException {
		// Built once; later calls return the cached collection, even when they pass a different
		// context.
		if (clientFrameContexts == null){
			// A JFX-provider base gets a temporary collection of NoahClientFrameContext with an
			// index on name; any other provider is taken to be JDBC.
			if (systemBase.getProviderUID() == Noah.JFX_PROVIDER){  
				clientFrameContexts = systemBase.createTempEntityCollection(context, CLIENT_FRAME_CONTEXTS, NoahClientFrameContext.class);
				clientFrameContexts.createEntityIndex(context, "name", true);
			}
			else{//jdbc-provider
				JdbcCollectionSpec collectionSpec = new JdbcCollectionSpec(CLIENT_FRAME_CONTEXTS, "jfx_framecontexts", NoahClientFrameContext.class, true);
				// The cast assumes a non-JFX system base is a JdbcEntityBase, and another kind
				// throws ClassCastException. The collection maps to the table jfx_framecontexts.
				clientFrameContexts = ((JdbcEntityBase)systemBase).createTempEntityCollection(context, collectionSpec);
			}		
		}
		return clientFrameContexts;
	}
}
