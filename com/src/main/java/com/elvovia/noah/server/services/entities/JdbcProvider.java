/*
 * Entities provider for JDBC-backed entity bases, which holds them in a name index and a UID
 * index. createEntityBase builds a JdbcEntityBase and files it by spec name, while
 * registerEntityBase files an existing base by UID and reserves that UID with the inherited
 * generator. The two indexes are filled separately. start and stop do nothing.
 */
package com.elvovia.noah.server.services.entities;

import com.elvovia.noah.Noah;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.spec.EntityBaseSpec;
import com.elvovia.noah.entities.spec.jdbc.JdbcEntityBaseSpec;

import java.util.ArrayList;
import java.util.HashMap;

public class JdbcProvider extends NoahProvider {
	
	HashMap<Long,JdbcEntityBase> basesUIDIndex = new HashMap<Long,JdbcEntityBase>();
	HashMap<String,JdbcEntityBase> basesNameIndex = new HashMap<String,JdbcEntityBase>();
	
	public JdbcProvider(EntitiesService service, boolean local) {
		super(service, local);
	}
	
	public EntitiesService getService() {
		return service;
	}

	public String getName() {
		return "jdbc";
	}

	public int getUID() {
		return Noah.JDBC_PROVIDER;
	}

	public void start() throws NoahException {
	}

	public void stop() throws NoahException {
	}

	public EntityBase createEntityBase(EntityBaseSpec spec) throws NoahException {
		// The cast requires a JdbcEntityBaseSpec, and any other spec type throws
		// ClassCastException. A new base with an existing name replaces the earlier entry.
		JdbcEntityBase result = new JdbcEntityBase(this, (JdbcEntityBaseSpec)spec);
		basesNameIndex.put(spec.getName(), result);
		return result;
	}
	
	public void registerEntityBase(EntityBase base) {
		long uid = base.getUID();
		if (basesUIDIndex.isEmpty())
			basesUIDIndex.put((long) 1, (JdbcEntityBase) base);
		basesUIDIndex.put(uid, (JdbcEntityBase)base);
		uidGenerator.reserveUID(uid);
	}

	final public EntityBase getEntityBase(String dbname) {
		return basesNameIndex.get(dbname);
	}

	final public EntityBase getEntityBase(long uid) {
		// Returns null when no base was registered under this UID.
		return basesUIDIndex.get(new Long(uid));
	}

	/**
	 * Internal bases are left out. The result holds each remaining base's info source name, in the
	 * HashMap's iteration order, which is unspecified.
	 */
	public String[] getEntityBaseNames() {
		ArrayList<JdbcEntityBase> basesList = new ArrayList<JdbcEntityBase>();
		for (JdbcEntityBase base : basesNameIndex.values()) {
			if (!base.isInternal())
				basesList.add(base);
		}
		int count = basesList.size();
		String[] result = new String[count];
		for (int i = 0; i < count; i++)
			result[i] = basesList.get(i).getInfoSourceName();
		return result;
	}

	public String toString() {
		return "JDBC provider";
	}

}
