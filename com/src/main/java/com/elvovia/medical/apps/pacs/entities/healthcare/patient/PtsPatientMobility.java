/*
 * Drop-down list item for patient mobility, with three default names read from the string
 * dictionary. loadDefaultValues seeds a collection with these three items and their sort orders,
 * and getMobility looks an item up by name in the patient mobilities collection of the PTS base.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.basic.PtsDropDownListItem;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

/**
 * List of patient mobility values. Examples of patient mobility may
 * be: Stretcher, Walking, wheel chair etc. Patient mobility is attached to
 * patients
 *
 */
public class PtsPatientMobility extends PtsDropDownListItem {

    private static final long serialVersionUID = 1243852512730140169L;
    /**
     * Resolved once when the class loads, so they hold the dictionary strings in effect at that
     * time; loadDefaultValues stores them as item names.
     */
    public static final String WALKING = dict.getString("Entity.pts.patients.PatientMobility.Walking");
    public static final String ROLLING_STRETCHER = dict.getString("Entity.pts.patients.PatientMobility.Stretcher");
    public static final String WHEEL_CHAIR = dict.getString("Entity.pts.patients.PatientMobility.Wheelchair");

    /**
     * Initializes a new instance of PtsPatientMobility
     *
     * @param context
     * @param collection
     * @throws NoahException
     */
    public PtsPatientMobility(NoahContext context, EntityCollection collection) throws NoahException {
        super(context, collection);
    }

    /**
     * Initializes a new instance of PtsPatientMobility
     *
     * @param name
     */
    public PtsPatientMobility(String name) {
        super(name);
    }

    /**
     * Errors are logged, not thrown, and all three inserts share one try block. If the Stretcher
     * order string is not a number, Walking is already stored, but Stretcher and Wheelchair are
     * skipped.
     */
    public static void loadDefaultValues(NoahContext context, EntityCollection patientMobilitiesCollection) {
        try {
            PtsPatientMobility walking = new PtsPatientMobility(context, patientMobilitiesCollection);
            walking.setName(WALKING);
            walking.setSortedOrder(Integer.parseInt(dict.getString("Entity.pts.patients.PatientMobility.Walking.order")));
            // The existence check is keyed on the name field, which holds the constant set on the
            // line above.
            AbstractEntity.putEntityIfNotExists(context, patientMobilitiesCollection, walking, "name");

            PtsPatientMobility stretcher = new PtsPatientMobility(context, patientMobilitiesCollection);
            stretcher.setName(ROLLING_STRETCHER);
            stretcher.setSortedOrder(Integer.parseInt(dict.getString("Entity.pts.patients.PatientMobility.Stretcher.order")));
            AbstractEntity.putEntityIfNotExists(context, patientMobilitiesCollection, stretcher, "name");

            PtsPatientMobility wheelChait = new PtsPatientMobility(context, patientMobilitiesCollection);
            wheelChait.setName(WHEEL_CHAIR);
            wheelChait.setSortedOrder(Integer.parseInt(dict.getString("Entity.pts.patients.PatientMobility.Wheelchair.order")));
            AbstractEntity.putEntityIfNotExists(context, patientMobilitiesCollection, wheelChait, "name");
        } catch (NoahException e) {
            context.logException(e);
        } catch (NumberFormatException nfe) {
            context.logException(nfe);
        }
    }

    /**
     * Searches the PatientMobilities collection on the name field; getMobility(context, WALKING),
     * for example, targets the item seeded by loadDefaultValues.
     */
    public static PtsPatientMobility getMobility(NoahContext context, String mobilityName) throws NoahException {
        EntityCollection mobilities = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.PatientMobilities");
        return (PtsPatientMobility) AbstractEntity.findEntity(context, mobilities, "name", mobilityName);
    }
}
