/*
 * Stores a sex as an entity with an integer code and a display name, and offers static lookups of
 * the male and female records. getSexes resolves the "pts.parameters.Sexes" collection from the
 * pts base of the given context, and getMale and getFemale search that collection by its "code"
 * field for MALE or FEMALE. Those records must therefore already exist there with codes 1 and 2
 * for the lookups to find them.
 */
package com.elvovia.medical.apps.pacs.entities.basic;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.domain.common.person.Sex;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

@SuppressWarnings("serial")
public class PtsSex extends AbstractEntity implements Sex {
	
	static final long serialVersionUID = 7997208018604872588L;
	public final static int MALE=1;
	public final static int FEMALE=2;
	
	/**
	 * Dictionary keys for the two labels; the name field itself is filled only through setName.
	 */
	final static String MALE_NAME="Entity.pts.parameters.Sexes.Male.label";
	final static String FEMALE_NAME="Entity.pts.parameters.Sexes.Female.label";
	
	String name;
	int code;
	
	public static EntityCollection getSexes(NoahContext context)throws NoahException{
		
		return EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.parameters.Sexes");
	}
	
	public static Sex getMale(NoahContext context)throws NoahException{
		return (Sex) AbstractEntity.findEntity(context, getSexes(context), "code", MALE);
	}
	
	public static Sex getFemale(NoahContext context)throws NoahException{
		return (Sex) AbstractEntity.findEntity(context, getSexes(context), "code", FEMALE);
	}
	

	
	public PtsSex(){}
	
	public PtsSex(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
	}
	
	@Override
	public void setName(NoahContext context, String name) throws NoahException {
		this.name=name;
		
	}

	@Override
	public String getName() {
		return this.name;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

}
