/*
 * Drop-down dictionary of examination order priorities. loadDefaultValues seeds three entries
 * (emergency, high, normal), taking each name and sort position from the string dictionary.
 * getPriority finds an entry by name in the "pts.patients.ExamOrderPriorities" collection of the
 * base that EntitiesSetup returns. The seeded names are the same constants that callers pass to
 * getPriority.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityCollection;

/**
 * Order priority dictionary.
 */
public class PtsExamOrderPriority extends PtsDropDownListItem {

    private static final long serialVersionUID = 3248736433459447750L;

    public PtsExamOrderPriority(NoahContext context, EntityCollection collection) throws NoahException {
        super(context, collection);
    }

    public PtsExamOrderPriority(String name) {
        super(name);
    }

    /**
     * Read once from the string dictionary when the class loads, so stored names and lookups both
     * follow the loaded dictionary text.
     */
    public static final String EMERGENCY = dict.getString("Entity.pts.patients.ExamOrderPriority.Emergency");
    public static final String HIGH = dict.getString("Entity.pts.patients.ExamOrderPriority.High");
    public static final String NORMAL = dict.getString("Entity.pts.patients.ExamOrderPriority.Normal");

    /**
     * Entries are added in order, and one try block covers all three. If the high order text is
     * not an integer, emergency is already stored, but high and normal are skipped and only a log
     * entry remains.
     */
    public static void loadDefaultValues(NoahContext context, EntityCollection orderPriorities) {
        try {
            PtsExamOrderPriority emergency = new PtsExamOrderPriority(context, orderPriorities);
            emergency.setName(EMERGENCY);
            emergency.setSortedOrder(Integer.parseInt(dict.getString("Entity.pts.patients.ExamOrderPriority.Emergency.order")));
            // Matching on "name" makes repeated seeding add nothing for a priority that already
            // exists.
            putEntityIfNotExists(context, orderPriorities, emergency, "name");

            PtsExamOrderPriority high = new PtsExamOrderPriority(context, orderPriorities);
            high.setName(HIGH);
            high.setSortedOrder(Integer.parseInt(dict.getString("Entity.pts.patients.ExamOrderPriority.High.order")));
            putEntityIfNotExists(context, orderPriorities, high, "name");

            PtsExamOrderPriority normal = new PtsExamOrderPriority(context, orderPriorities);
            normal.setName(NORMAL);
            normal.setSortedOrder(Integer.parseInt(dict.getString("Entity.pts.patients.ExamOrderPriority.Normal.order")));
            putEntityIfNotExists(context, orderPriorities, normal, "name");
        }
        catch (NoahException e) {
            context.logException(e);
        }
        catch (NumberFormatException e) {
            context.logException(e);
        }
    }

    /**
     * Looks up by exact stored name, so the argument should be one of the constants above for a
     * seeded entry to match.
     */
    public static PtsExamOrderPriority getPriority(NoahContext context, String priorityName) throws NoahException {
        EntityCollection orderPriorities = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.ExamOrderPriorities");
        return (PtsExamOrderPriority)findEntity(context, orderPriorities, "name", priorityName);
    }
}
