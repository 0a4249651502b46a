/*
 * Holds a health organization's code and name and exposes its clinics as a view over the clinics
 * collection, filtered on the healthOrganization field. That view also guards removal: an
 * organization that still has clinics is refused. Validation requires both code and name.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.personnel;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;

/**
 * Contains the list of health organizations
 *
 */
public class PtsHealthOrganization extends AbstractEntity 
{
	private static final long serialVersionUID = 8683817542872285899L;
	
	String code, name;
	
	/**
	 * List which contains all of the clinics belonging to this health organization
	 */
	transient EntityCollection clinics;
	
	public PtsHealthOrganization(NoahContext ctx, EntityCollection coll) throws NoahException {
		super(ctx, coll);
	}
	
	/**
	 * Builds the filtered view on first use and caches it; the field is transient, so it is
	 * rebuilt after deserialization.
	 */
	public EntityCollection getClinics(NoahContext ctx) throws NoahException
	{
		if(clinics == null)
		{
			EntityCollection coll = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.personnel.Clinics");
			EntityFindConstraints constr = coll.createConstraints(ctx);
			constr.setExpression(constr.eq(ctx, "healthOrganization", this));
			clinics = createView(ctx, "pts.personnel.Clinics", coll, constr);
		}
		return clinics;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	/**
	 * Reports PTS0023 through the context when the clinics view holds at least one clinic.
	 */
	public void onBeforeRemove(NoahContext ctx) throws NoahException 
	{
		EntityCollection clinicsColl = getClinics(ctx);
		if(clinicsColl.getSize(ctx)>0)
			ctx.handleException("PTS0023");
	}
	
	public void validate(NoahContext ctx) throws NoahException
	{
		assertNotEmpty(ctx, "code");
		assertNotEmpty(ctx, "name");
	}
}
