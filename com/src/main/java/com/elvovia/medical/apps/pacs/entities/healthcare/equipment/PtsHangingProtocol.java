/*
 * Holds one hanging protocol: a code, name and description, a link to its modality type, a print
 * layout whose rows and columns size the tab definitions, and rules for matching exams. The static
 * lookups first fetch the protocols stored for a modality type code. Then each protocol's
 * study-description pattern is tested against an examination's study description, and the matches
 * are returned. The layout and the definitions share state: setting a layout rebuilds the
 * definitions from that layout's grid. Setting a category clears the subcategory.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.equipment;

import com.elvovia.medical.apps.pacs.client.hangingProtocol.HPtabDefinitions;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSubCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.print.PtsPrintFormat;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.ref.EntityRef;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PtsHangingProtocol extends AbstractEntity {

    private static final long serialVersionUID = -826366607760461109L;
    /**
     * Created at declaration rather than in the constructor, so it already exists when the
     * constructor body calls setModalityType.
     */
    EntityRef<PtsModalityType> modalityTypeRef = new EntityRef<PtsModalityType>();


    String code;
    String name;
    String description;
    EntityRef<PtsPrintFormat> layoutRef;
    HPtabDefinitions definitions;
    /**
     * Regular expression searched case-insensitively anywhere in an exam's study description; when
     * null, the protocol never matches an examination.
     */
    String matchStudyDescription;
    EntityRef<PtsExamCategory> matchStudyCategoryRef;
    EntityRef<PtsExamSubCategory> matchStudySubCategoryRef;

    /**
     * Finds the protocols in the HangingProtocols collection whose modality type code equals the
     * given code; a null or unknown code gives an empty set rather than an error.
     */
    public static EntityFindSet getHPsForModalityType(NoahContext ctx, String modalityCode) throws NoahException {
        EntityCollection hps = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.equipment.HangingProtocols");
        EntityFindConstraints constraints = hps.createConstraints(ctx);
        constraints.andExpression(constraints.eq(ctx, "modalityType.code", modalityCode));

        return hps.findEntities(ctx, constraints, 10);
    }

    /**
     * Returns the protocols for the exam's modality type whose study-description pattern is found
     * in the exam's study description, or null when nothing matches.
     */
    public static Entity[] getHPsMatchingExamination(NoahContext context, PtsExamination exam) throws NoahException {

        // With no modality type there is nothing to look up, so the result is null, not an empty
        // array.
        if (exam.getExamModalityType() == null)
            return null;

        EntityFindSet hps = getHPsForModalityType(context, exam.getExamModalityType());
        if (hps.getSize() == 0)
            return null;

        Pattern pattern;
        ArrayList<Entity> matchingHangingProtocols = new ArrayList<Entity>();
        String studyDesc = exam.getStudyDescription();
        PtsHangingProtocol hp;

        // UNICODE_CASE extends case-insensitive matching beyond ASCII letters, so accented
        // descriptions compare regardless of case.
        int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        // Positions in the find set start at 1, so the loop runs from 1 through getSize()
        // inclusive.
        for (int i = 1; i <= hps.getSize(); i++) {
            hp = (PtsHangingProtocol) hps.getEntityAt(context, i);
            if (hp.getMatchStudyDescription() == null)
                continue;
            // Compiled anew on every call; an invalid stored pattern throws PatternSyntaxException
            // out of this method.
            pattern = Pattern.compile(hp.getMatchStudyDescription(), flags);
            Matcher m;
            // A null study description matches no protocol, so the method then returns null.
            if (studyDesc != null) {
                m = pattern.matcher(studyDesc);
                // find() searches for a substring, not a full match: the pattern "chest" matches
                // "CT CHEST w/o contrast".
                if (m.find())
                    matchingHangingProtocols.add(hp);
            }
        }

        // Stays null when no protocol matched, so callers must check for null rather than for an
        // empty array.
        Entity results[] = null;
        if (matchingHangingProtocols.size() > 0) {
            results = new Entity[matchingHangingProtocols.size()];
            for (int i = 0; i < matchingHangingProtocols.size(); i++)
                results[i] = matchingHangingProtocols.get(i);
        }

        return results;
    }

    /**
     * When the owner is a modality type, the new protocol is linked to it at once; any other owner
     * leaves the type unset.
     */
    public PtsHangingProtocol(NoahContext ctx, EntityCollection ownerHolder, Entity owner) throws NoahException {
        super(ctx, ownerHolder);
        if (owner != null && owner instanceof PtsModalityType) {
            setModalityType(ctx, (PtsModalityType) owner);
        }
        matchStudyCategoryRef = new EntityRef<PtsExamCategory>();
        matchStudySubCategoryRef = new EntityRef<PtsExamSubCategory>();
        layoutRef = new EntityRef<PtsPrintFormat>();
    }


    public String getName(NoahContext cxt) {
        return name;
    }

    public void setName(NoahContext ctx, String name) throws NoahException {
        this.name = name;
    }


    public void setModalityType(NoahContext ctx, PtsModalityType type) throws NoahException {
        modalityTypeRef.set(ctx, type);
    }

    public PtsModalityType getModalityType(NoahContext ctx) throws NoahException {
        return modalityTypeRef.get(ctx);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMatchStudyDescription() {
        return matchStudyDescription;
    }

    public void setMatchStudyDescription(String matchStudyDescription) {
        this.matchStudyDescription = matchStudyDescription;
    }


    public PtsExamCategory getMatchStudyCategory(NoahContext ctx) throws NoahException {
        return matchStudyCategoryRef.get(ctx);
    }

    public PtsExamSubCategory getMatchStudySubCategory(NoahContext ctx) throws NoahException {
        return matchStudySubCategoryRef.get(ctx);
    }

    public PtsPrintFormat getLayout(NoahContext ctx) throws NoahException {
        return layoutRef.get(ctx);
    }

    /**
     * Clears the subcategory as a side effect, so setMatchStudySubCategory must be called after
     * setMatchStudyCategory or its value is lost.
     */
    public void setMatchStudyCategory(NoahContext ctx, PtsExamCategory value) throws NoahException {
        matchStudyCategoryRef.set(ctx, value);
        matchStudySubCategoryRef.setNull();
    }

    public void setMatchStudySubCategory(NoahContext ctx, PtsExamSubCategory value) throws NoahException {
        matchStudySubCategoryRef.set(ctx, value);
    }

    /**
     * Replaces the existing tab definitions with a fresh grid sized from the new layout's rows and
     * columns, so definitions set earlier are discarded.
     */
    public void setLayout(NoahContext ctx, PtsPrintFormat value) throws NoahException {
        layoutRef.set(ctx, value);
        int cols = this.getLayout(ctx).getCols();
        int rows = this.getLayout(ctx).getRows();
        this.definitions = new HPtabDefinitions(rows,cols);
    }

    public HPtabDefinitions getDefinitions() {
        return definitions;
    }

    public void setDefinitions(HPtabDefinitions definitions) {
        this.definitions = definitions;
    }
}
