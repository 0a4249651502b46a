/*
 * Joins one examination to one check list item and records whether that item is ticked. Both ends
 * are held as entity references that resolve through the context on each read. The constructor
 * fills only the examination side, so the check list side must be set afterwards through
 * setCheckList.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;

/**
 * Connection between an examination and a check list item.
 */
public class PtsExamCheckListRel extends AbstractEntity {

    private static final long serialVersionUID = 8362030820282513963L;

    /**
     * Reference to the examination this row belongs to; it stays unset when the constructor's
     * entity is not an examination.
     */
    EntityRef<PtsExamination> examinationRef;
    EntityRef<PtsCheckList> checkListRef;

    boolean checked;

    public PtsExamCheckListRel(NoahContext context, EntityCollection collection, Entity entity) throws NoahException {
        super(context, collection);

        examinationRef = new EntityRef<PtsExamination>();
        checkListRef = new EntityRef<PtsCheckList>();

        // A new link always starts unticked, whatever the parent is.
        checked = false;

        // The instanceof test lets a null or differently typed entity pass without error; it just
        // leaves the examination unset.
        if (entity instanceof PtsExamination) {
            setExamination(context, (PtsExamination)entity);
        }

    }

    public PtsExamination getExamination(NoahContext context) throws NoahException {
        return examinationRef.get(context);
    }

    public void setExamination(NoahContext context, PtsExamination examination) throws NoahException {
        examinationRef.set(context, examination);
    }

    public PtsCheckList getCheckList(NoahContext context) throws NoahException {
        return checkListRef.get(context);
    }

    public void setCheckList(NoahContext context, PtsCheckList checkList) throws NoahException {
        checkListRef.set(context, checkList);
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
