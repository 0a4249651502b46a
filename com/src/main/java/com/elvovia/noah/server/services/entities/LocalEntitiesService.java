/*
 * Local entities service that keeps its providers in a list indexed by provider UID and sends each
 * base lookup or creation to the provider in that slot. start registers a JdbcProvider and starts
 * every provider. stop shuts down the JDBC specs of each provider's listed bases before stopping
 * that provider. createSystemBase finds or creates the system base and opens it. Provider failures
 * in start and stop are reported under OBS0001 and OBS0002 with the provider's name.
 */
package com.elvovia.noah.server.services.entities;

import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.NoahEntityBase;
import com.elvovia.noah.entities.spec.EntityBaseSpec;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerConfig;
import com.elvovia.noah.server.services.AbstractService;

import java.util.ArrayList;

public class LocalEntitiesService extends AbstractService implements NoahEntitiesService {

	final static int DEFAULT_TRANS_TIMEOUT = 0;
	
	/**
	 * Index i holds the provider whose UID is i; unused slots are null.
	 */
	ArrayList<EntitiesServicesProvider> providers = new ArrayList<EntitiesServicesProvider>();
	boolean started = false;
	
	long timedOutTransCollectPeriod;
	long lastTimedOutTransCollectionTime;
	
	int defaultTransTimeout;

	public LocalEntitiesService(ApplicationServer server, long uid) {
		super(server, uid);
		if (!server.inDebugMode()) {
			defaultTransTimeout = DEFAULT_TRANS_TIMEOUT;
			// With the default of 0 seconds the period is 0 ms, since 0*1000*3*factor is 0. In
			// debug mode both values are set to their maximum instead.
			timedOutTransCollectPeriod = (long) (defaultTransTimeout * 1000 * 3 * server.getPerformanceFactor());
		} else {
			defaultTransTimeout = Integer.MAX_VALUE; // Seconds
			timedOutTransCollectPeriod = Long.MAX_VALUE;
		}
	}
	
	public String getName() {
		return "Entities";
	}
	
	public void registerProvider(EntitiesServicesProvider provider) throws NoahException {
		if (started)
			provider.start();
		int uid = provider.getUID();
		// Pads with nulls so the UID becomes a valid index. For example, with 1 entry and UID 3,
		// delta is 3, the list grows to 4 entries and the provider goes to index 3.
		if (uid >= providers.size()) {
			int delta = uid - providers.size() + 1;
			for (int i = 0; i < delta; i++)
				providers.add(null);
		}
		providers.set(uid, provider);
	}

	public NoahContext createEntitiesServiceContext() {
		return createServiceContext();
	}

	public void setTransactionTimeout(int transactionTimeout) {
		defaultTransTimeout = transactionTimeout;
	}

	public int getTransactionTimeout() {
		return defaultTransTimeout;
	}
	
	public void start(ProgressReporter activity) throws NoahException {
		NoahContext ctx = createServiceContext();
		try {
			JdbcProvider jdbcProvider = new JdbcProvider(this, getServer().isLocal());
			// Registered before started is set, so the loop below starts it once and
			// registerProvider does not start it as well.
			registerProvider(jdbcProvider);
			int count = providers.size();
			for (int i = 0; i < count; i++) {
				EntitiesServicesProvider provider = providers.get(i);
				if (provider != null)
					try {
						provider.start();
					} catch (Exception e) {
						ctx.handleException("OBS0001", new String[] { provider.getName() }, e);
					}
			}
		} finally {
			ctx.close();
		}
		// Not reached if an exception escapes the block, and started then stays false.
		started = true;
	}

	public void stop() throws NoahException {
		int count = providers.size();

		for (int i = 0; i < count; i++) {
			EntitiesServicesProvider provider = providers.get(i);
			if (provider != null)
				try {
					String[] entityBaseNames = provider.getEntityBaseNames();
					for (String entityBaseName : entityBaseNames) {
						EntityBaseSpec spec = provider.getEntityBase(entityBaseName).getSpec();
						// Only JDBC specs get shutDown; bases with other spec types are handled
						// only by provider.stop.
						if (JdbcEntityBaseSpec.class.isAssignableFrom(spec.getClass()))
							((JdbcEntityBaseSpec)spec).shutDown();
					}
					provider.stop();
				} catch (Exception e) {
					// A separate context is opened only to log the failure and is closed right
					// after.
					NoahContext ctx = createServiceContext();
					ctx.logException("OBS0002", new String[] { provider.getName() }, e);
					ctx.close();
				}
		}
	}
	
	public NoahEntityBase createSystemBase(ApplicationServerConfig config) throws NoahException {
	    NoahEntityBase result = null;
		NoahContext ctx = createServiceContext();
		try {
		    EntityBaseSpec spec = config.getSystemBaseSpec();
		    
			// An existing base with that provider and name is reused, so repeated calls do not
			// create a second base.
			NoahEntityBase base = (NoahEntityBase)getEntityBase(spec.getProvider(), spec.getName());
			if (base == null)
				base = (NoahEntityBase)createEntityBase(spec);

			// Open
			if (!base.isOpen())
				base.open(ctx);
			
			result = base;
			
		} finally {
			ctx.close();
		}
		return result;
		
	}

	@Override
	public EntityBase createEntityBase(EntityBaseSpec spec) throws NoahException {
		// A provider UID beyond the list throws IndexOutOfBoundsException, and an empty slot
		// throws NullPointerException.
		EntitiesServicesProvider provider = providers.get(spec.getProvider());
		return provider.createEntityBase(spec);
	}

	final public EntityBase getEntityBase(int providerUID, String entityBaseName) throws NoahException {
		EntitiesServicesProvider provider = providers.get(providerUID);
		return provider.getEntityBase(entityBaseName);
	}
	
	final public EntityBase getEntityBase(int providerUID, long entityBaseUID) throws NoahException {
		// Provider UIDs of 0 or less return null without reading the list.
		if (providerUID > 0)
			return providers.get(providerUID).getEntityBase(entityBaseUID);
		return null;	
	}
	
	public String[] getEntityBaseNames(int providerUID) {
		EntitiesServicesProvider provider = providers.get(providerUID);
		return provider.getEntityBaseNames();
	}
	
	public String getConsoleClassName() {
		return null;
	}
}
