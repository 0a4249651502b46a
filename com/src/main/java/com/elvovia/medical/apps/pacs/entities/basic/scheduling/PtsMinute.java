/*
 * Seeds a collection with minute items in five-minute steps and finds one by its code. getMinute
 * reads from "pts.basic.scheduling.minutes" in the PTS base.
 */
package com.elvovia.medical.apps.pacs.entities.basic.scheduling;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

public class PtsMinute extends PtsDropDownListItem {

	public PtsMinute(NoahContext context, EntityCollection coll)
			throws NoahException {
		super(context, coll);
	}

	public PtsMinute(String displayName) {
		super(displayName);
	}

	private static final long serialVersionUID = -4699129005322089169L;

	public static void loadDefaultValues(NoahContext context,
			EntityCollection coll) {
		try {
			// The loop steps by 5, giving 12 items with codes 0, 5, ..., 55, so a lookup for
			// minute 7 matches no seeded item. One try wraps the loop, so a failure stops all
			// later minutes.
			for(int i=0; i<60; i+=5) {
				PtsMinute m = new PtsMinute(context, coll);
				m.setCode(i);
				// The name is zero-padded, so 5 becomes "05".
				m.setName(String.format("%02d", i));
				m.setSortedOrder(i);
				AbstractEntity.putEntityIfNotExists(context, coll, m, "code");
			}
		} catch(NoahException e) {
			context.logException(e);
		}
	}

	public static PtsMinute getMinute(NoahContext context, int m) throws NoahException {
		EntityCollection coll = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.basic.scheduling.minutes");
		return (PtsMinute) AbstractEntity.findEntity(context, coll, "code", m);
	}

}
