package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * Emri i serverit ku eshte regjistruar nje entity; nese serveri nuk ka emer perdoret emri i perdoruesit.
 * @see com.elvovia.medical.apps.pacs.server.EntitiesSetup#getPtsBase(NoahContext)
 */
@SuppressWarnings("serial")
public class PtsServerName extends AbstractEntity {
	
	private static final long serialVersionUID = -2564400050716283174L;
	long code;
	String name;
	
	
	public PtsServerName(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
	}
	
	private static EntityCollection getServerNames(NoahContext context)throws NoahException{
		
		return EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.parameters.ServerNames");
		
	}

	public long getCode() {
		return code;
	}


	public void setCode(long code) {
		this.code = code;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}

	
	/**
	 * <strong>ClientContext</strong> eshte databaza/serveri ku jemi lidhur aktualisht
	 * <strong>EntityContext</strong> eshte databaza/serveri ku ruhen emrat e serverave
	 * <strong>Entity</strong> eshte entity qe kerkojme
	 *  
	 * @param clientContext
	 * @param entityContext
	 * @param entity
	 * @return null nese entity eshte nga baza pts e entityContext
	 * @throws NoahException
	 */
	public static PtsServerName getServerName(NoahContext clientContext, NoahContext entityContext, Entity entity)throws NoahException{
		
		// The base UID of the entity's origin is the lookup code, so there is one name record per
		// origin base.
		long originBaseUID=entity.getOrigin(clientContext).getBaseUID();
		
		String serverName = clientContext.getServerName();
		// A null or empty server name falls back to the current user's name.
		if (serverName==null||serverName.equals("")){
			serverName = clientContext.getUser().getName();			
		}
		// The pts base is resolved through entityContext, where the names are stored, not through
		// clientContext.
		long ptsBaseUID = EntitiesSetup.getPtsBase(entityContext).getUID();
		// An entity from that pts base gets no record, and null is returned.
		if(ptsBaseUID==originBaseUID){
			return null;
		}
		PtsServerName ptsServerName = (PtsServerName) AbstractEntity.findEntity(entityContext,getServerNames(entityContext),"code",originBaseUID);
		if (ptsServerName==null){
			ptsServerName = new PtsServerName(entityContext,getServerNames(entityContext));
			ptsServerName.setCode(originBaseUID);
			ptsServerName.setName(serverName);
			// The record is matched on "code", and the stored copy is read back by the returned
			// uid instead of returning the local object.
			long uid = AbstractEntity.putEntityIfNotExists(entityContext, getServerNames(entityContext), ptsServerName, "code");
			return (PtsServerName) getServerNames(entityContext).getEntity(entityContext, uid);
		}
		else if(!ptsServerName.getName().equals(serverName)){
			ptsServerName.setName(serverName);
			long uid = getServerNames(entityContext).putEntity(entityContext, ptsServerName);
			return (PtsServerName) getServerNames(entityContext).getEntity(entityContext, uid);
		}
		else {
			return ptsServerName;
		}

	}

}
