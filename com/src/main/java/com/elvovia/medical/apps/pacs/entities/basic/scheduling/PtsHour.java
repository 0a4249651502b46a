/*
 * Seeds a collection with the 24 hour items 00 to 23 and finds one by its code. getHour reads the
 * collection "pts.basic.scheduling.hours" in the PTS base, so lookups see only what was seeded
 * there.
 */
package com.elvovia.medical.apps.pacs.entities.basic.scheduling;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsHour extends PtsDropDownListItem {

	private static final long serialVersionUID = -2294321814611593421L;

	public PtsHour(NoahContext context, EntityCollection coll)
			throws NoahException {
		super(context, coll);
	}

	public PtsHour(String displayName) {
		super(displayName);
	}

	public static void loadDefaultValues(NoahContext context,
			EntityCollection coll) {

		try {
			// The try encloses the whole loop. If hour 5 fails, the exception is logged and hours
			// 6 to 23 are never added.
			for(int i=0; i<24; i++) {
				PtsHour h = new PtsHour(context, coll);
				h.setCode(i);
				// The name is zero-padded to two digits, so hour 7 is named "07"; the code and
				// sort order are the bare number.
				h.setName(String.format("%02d", i));
				h.setSortedOrder(i);
				AbstractEntity.putEntityIfNotExists(context, coll, h, "code");
			}
		} catch(NoahException e) {
			context.logException(e);
		}
	}

	public static PtsHour getHour(NoahContext context, int h) throws NoahException {
		EntityCollection coll = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.basic.scheduling.hours");
		return (PtsHour) AbstractEntity.findEntity(context, coll, "code", h);
	}

}
