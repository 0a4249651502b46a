/*
 * Holds a category type whose display name follows its code, plus a static lookup that finds a
 * stored type by its code. RIS and LIS are the two codes named here.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;

public class PtsExamCategoryType extends AbstractEntity {
    static final long serialVersionUID = -5036616557192733763L;

    public static final String RIS = "RIS";
    public static final String LIS = "LIS";


    String code;
    String name;

    public static PtsExamCategoryType getType(NoahContext context, String typeCode) throws NoahException {
        EntityCollection types = EntitiesSetup.getPtsBase(context).getEntityCollection(context, "pts.patients.ExamCategoryTypes");
        EntityFindConstraints constraints = types.createConstraints(context);
        constraints.setExpression(constraints.eq(context, "code", typeCode));
        // Fetches at most one match and returns null when no type has the given code.
        EntityFindSet set = types.findEntities(context, constraints, 1);
        if (set.getSize()>0) {
            return (PtsExamCategoryType) set.getEntityAt(context, 1);
        }
        return null;
    }

    public PtsExamCategoryType(NoahContext context, EntityCollection coll) throws NoahException {
        super(context, coll);
    }


    /**
     * Neither getter uses its context argument.
     */
    public String getName(NoahContext context) {
        return name;
    }

    public String getCode(NoahContext context) {
        return code;
    }

    public void setCode(NoahContext context, String code) {
        this.code = code;
        // The name is always replaced from the string dictionary; code RIS reads the key
        // Entity.pts.patients.ExamCategoryTypes.RIS.label. There is no separate setter for the
        // name.
        this.name = StringDictionary.getInstance().getString("Entity.pts.patients.ExamCategoryTypes." + code + ".label");
    }
}
