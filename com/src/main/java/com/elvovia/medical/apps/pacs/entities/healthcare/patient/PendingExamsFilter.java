/*
 * Builds the find constraints for a pending-examinations view from the current user's roles. The
 * DynamicFilter entry point passes the context's user to the second getFilter. That method first
 * computes an optional department scope from the user's person, then adds one clause through
 * orExpression for each role the user holds, so an examination passing any one role's clause is
 * matched. Every role clause tests the state code, and some also test a doctor field against the
 * user's person or limit it by the department scope.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.entities.basic.PtsPerson;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.expression.Expression;
import com.elvovia.noah.entities.find.expression.OrOp;
import com.elvovia.noah.server.services.security.UserProfile;

public class PendingExamsFilter implements CollectionViewSpec.DynamicFilter {

    static final long serialVersionUID = 3918369566003910937L;


    @Override
    public EntityFindConstraints getFilter(NoahContext context, EntityCollection entityCollection, Entity entity) throws NoahException {
        // The entity argument is not used; the filter depends only on the collection and the user
        // held by the context.
        return getFilter(context, entityCollection, context.getUser());
    }


    public EntityFindConstraints  getFilter(NoahContext context, EntityCollection entityCollection, UserProfile user)
            throws NoahException {
        EntityFindConstraints c = entityCollection.createConstraints(context);


        PtsPerson person = (PtsPerson) user.getPerson(context);
        // Stays null when the user has no person, and the department-scoped roles then add their
        // state test alone, with no department limit. Otherwise it matches examinations whose
        // category or modality belongs to one of the person's departments.
        OrOp permOp = null;
        if(person!=null) {
            PtsDepartment[] depts = person.getDepartments(context);
            permOp = c.or(c.in(context, "category.department", depts), c.in(context, "modality.department", depts));
        }

        // referring doctor

        if(user.hasRole(context, "ReferringDoctor")) {
            // This clause, like the MedicalPhysisist and BDiagnosingDoctor ones, ignores the
            // department scope and matches only examinations that name this user in the given
            // doctor field and are in the listed states.
            c.orExpression(
                    c.and(c.eq(context, "requestingDoctor", person),
                        c.in(context, "state.code", new Object[]{"210"})));
        }

        if(user.hasRole(context, "MedicalPhysisist")) {
            c.orExpression(
                    c.and(c.eq(context, "medicalPhysisist", person),
                        c.in(context, "state.code", new Object[]{"200", "100", "150"})));
        }

        // Re-diagnose
        if(user.hasRole(context, "BDiagnosingDoctor")) {
            c.orExpression(
                    c.and(c.eq(context, "diagnosingDoctor", person),
                    c.in(context, "state.code", new Object[]{"150", "160", "100", "190"})));
        }

        // First diagnose
        if(user.hasRole(context, "ADiagnosingDoctor")) {
           // Matches examinations this user first-diagnosed, or ones with neither a first nor a
           // later diagnosing doctor yet, so unassigned work in states 150, 130 or 100 is offered
           // to any ADiagnosingDoctor within the department scope.
           OrOp permOp2 = c.or(c.eq(context, "firstDiagnosingDoctor", person),
                    c.and(c.eq(context, "firstDiagnosingDoctor", null),
                          c.eq(context, "diagnosingDoctor", null)));
            Expression expr = c.in(context, "state.code", new Object[]{"150", "130", "100"});
            if (permOp!=null) {
                c.orExpression(c.and(permOp, c.and(permOp2, expr)));
            } else {
                c.orExpression(c.and(permOp2, expr));
            }
        }

        if(user.hasRole(context, "DepartmentHead")) {
            // nin excludes the listed states, so a department head sees every other state within
            // the department scope.
            Expression expr = c.nin(context, "state.code", new Object[]{"210", "220"});
            if (permOp!=null) {
                c.orExpression(c.and(permOp, expr));
            } else {
                c.orExpression(expr);
            }
        }

        if(user.hasRole(context, "Secretary")) {
            Expression expr = c.in(context, "state.code", new Object[]{"200", "110", "120"});
            if (permOp!=null) {
                c.orExpression(c.and(permOp, expr));
            } else {
                c.orExpression(expr);
            }
        }

        if(user.hasRole(context, "DiagnosisTypist")) {
            Expression expr = c.in(context, "state.code", new Object[]{"180"});
            if (permOp!=null) {
                c.orExpression(c.and(permOp, expr));
            } else {
                c.orExpression(expr);
            }
        }

        if(user.hasRole(context, "Operator")) {
            Expression expr = c.in(context, "state.code", new Object[]{"130"});
            if (permOp!=null) {
                c.orExpression(c.and(permOp, expr));
            } else {
                c.orExpression(expr);
            }
        }

        if(user.hasRole(context, "SystemAdministrator")) {
            // Added without the department scope, so an administrator sees examinations of any
            // department in every state except 210.
            c.orExpression(c.nin(context, "state.code", new Object[]{"210"}));
        }

        return c;
    }
}
