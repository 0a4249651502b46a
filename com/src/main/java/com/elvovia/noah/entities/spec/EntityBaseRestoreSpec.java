/*
 * Describes restoring one entity base from a backup file, keeping the base by provider UID and
 * base UID so getEntityBase can look it up again when the transient reference is null after
 * deserialization; ProcessParameters hands the spec to a server process.
 */
package com.elvovia.noah.entities.spec;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.server.services.process.ServerProcessParameters;

import java.io.File;
import java.io.Serializable;

public class EntityBaseRestoreSpec implements Serializable {

	private static final long serialVersionUID = -3986885469997151845L;
	
	String name;
	transient EntityBase base;
	int baseProviderUID;
	long baseUID;
	File backupFile;
	
	/**
	 * base must be non-null, because its UIDs are read here.
	 */
	public EntityBaseRestoreSpec(String name, EntityBase base, File backupFile) {
		this.name = name;
		this.base = base;
		this.baseProviderUID = base.getProviderUID(); 
		this.baseUID = base.getUID();
		this.backupFile = backupFile;
	}

	public String getName() {
		return name;
	}
	
	public EntityBase getEntityBase(NoahContext cntx) throws NoahException {
		if (base == null)
			base = cntx.getNode().getEntitiesService().getEntityBase(baseProviderUID, baseUID);
		return base;
	}
	
	public File getBackupFile() {
		return backupFile;
	}
	
	public static class ProcessParameters extends ServerProcessParameters {

		private static final long serialVersionUID = -1313770419918260916L;

		EntityBaseRestoreSpec restoreSpec;
		
		public ProcessParameters(NoahContext cntx, EntityBaseRestoreSpec restoreSpec) throws NoahException {
			super(cntx);
			this.restoreSpec = restoreSpec;
		}
		
		public EntityBaseRestoreSpec getRestoreSpec() {
			return restoreSpec;
		}
		
	}
	
}
