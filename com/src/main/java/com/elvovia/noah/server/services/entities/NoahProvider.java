/*
 * Produces a base UID for entity bases from a network hardware address ID. The ID is found on the
 * first call and kept in guid, where Long.MAX_VALUE means "not yet looked up". determineGUID sets
 * guid to 0 or to an address ID. When the low byte of that ID is zero, the next generator value is
 * ORed into it.
 */
package com.elvovia.noah.server.services.entities;

import com.elvovia.noah.common.tools.HardwareNetAddress;
import com.elvovia.noah.common.tools.SystemTools;
import com.elvovia.noah.common.uid.SequentialUIDGenerator;

import java.util.ArrayList;

public abstract class NoahProvider implements EntitiesServicesProvider {
	EntitiesService service;
	long guid;
	SequentialUIDGenerator uidGenerator;
	boolean isLocal;
	
	public NoahProvider(EntitiesService service, boolean isLocal) {
		this.service = service;
		guid = Long.MAX_VALUE;
		uidGenerator = new SequentialUIDGenerator();
		this.isLocal = isLocal;
	}
	
	public long generateEntityBaseUID() {
		if(guid == Long.MAX_VALUE) {
			determineGUID(); // generates the id if hardware addresses available
		}
		long uid = guid;
		
		// The generator is used only when the low 8 bits of guid are zero; otherwise every call
		// returns the same cached guid.
		if((guid & (long)0xff) == 0) {
			uid = uid | uidGenerator.getNextUID();
		}
		return uid;
	}

	
	protected void determineGUID() {
		guid = 0; // never return Long.MAX_VALUE
		try {
			ArrayList<HardwareNetAddress> addrs = SystemTools.getHardwareNetAddresses();
			if(addrs.size() == 0) {
				guid = 0;
			} else if(addrs.size() == 1 || isLocal) {
				guid = addrs.get(0).getAddressID();					
			} else {
				// skip virtual addresses
				for(HardwareNetAddress addr : addrs) {
					// Names containing "virtual" in any case are skipped; if no address is chosen,
					// or the chosen one has ID 0, the first address is used.
					if(addr.getDisplayName().toLowerCase().contains("virtual")) continue;
					guid = addr.getAddressID();
					break;
				}
				if(guid == 0) guid = addrs.get(0).getAddressID();
			}
			
		} catch(Exception exc) {/*ok to ignore*/}
		
	}

}
