/*
 * Process-wide store of client specs by name and of view specs kept per edition. setEdition picks
 * which edition's view spec map is active, and every view spec call works on that map only. Client
 * specs are shared across editions.
 */
package com.elvovia.noah.client.spec;

import com.elvovia.medical.apps.pacs.launch.PTSLicense.Edition;
import com.elvovia.noah.client.spec.view.InfoViewSpec;

import java.util.Collection;
import java.util.HashMap;

public class ClientSpecRepository {

	/**
	 * Created on the first getInstance call.
	 */
	protected static ClientSpecRepository instance;
	
	HashMap<String,ClientSpec> clientSpecs;
	HashMap<Edition,HashMap<String,InfoViewSpec>> viewSpecsEditions;
	HashMap<String,InfoViewSpec> viewSpecs;
	Edition edition;
	
	public static ClientSpecRepository getInstance() {
		if (instance == null) instance=new ClientSpecRepository ();
		return instance;
	}


	protected ClientSpecRepository() {
		clientSpecs = new HashMap<String,ClientSpec> ();
		viewSpecsEditions = new HashMap<Edition,HashMap<String,InfoViewSpec>> ();
		// Every edition starts with its own empty map, so setEdition always finds one.
		for (Edition ed : Edition.values()) viewSpecsEditions.put(ed, new HashMap<String,InfoViewSpec>());
	}

	public void setEdition(Edition e) {
		edition = e;
		// Must be called before defineViewSpec, getViewSpec or getViewSpecs, since viewSpecs is
		// null until then.
		viewSpecs = viewSpecsEditions.get(e);
	}
	
	
	public boolean isClinicalViewer() {
		return edition == Edition.CLINICAL_VIEWER;
	}

	public boolean isViewer() {
		// True for both the plain and the clinical viewer editions.
		return edition == Edition.VIEWER || edition == Edition.CLINICAL_VIEWER;
	}

	public boolean isWorkstation() {
		return edition == Edition.WORKSTATION;
	}

	public boolean isServer() {
		return edition == Edition.SERVER_ENTERPRISE || edition == Edition.SERVER_STANDARD;
	}
	
	public void defineClientSpec (ClientSpec clientSpec) {
		// A spec with the same name replaces the earlier one.
		clientSpecs.put(clientSpec.getName(), clientSpec);
	}

	public ClientSpec getClientSpec(String name) {
		return clientSpecs.get(name);
	}

	public void defineViewSpec (InfoViewSpec icvs) {
		viewSpecs.put (icvs.getName(), icvs);
	}

	public InfoViewSpec getViewSpec(String name) {
		InfoViewSpec spec = viewSpecs.get(name);
		// Null for a name the current edition does not define, so that callers can ask the server.
		return spec;
	}
	
	public Collection<InfoViewSpec> getViewSpecs() {
		return viewSpecs.values();
	}
}
