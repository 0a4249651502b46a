/*
 * Provides six action buttons for the patient and examination collections, each narrowing the base
 * button's enabled state by the current user's roles. Every override first lets the base class
 * decide. Only if the button is still enabled does it ask the context's user for roles, so a role
 * check can never enable a button the base class disabled. Deleting a patient needs
 * SystemAdministrator or Secretary, deleting an examination needs SystemAdministrator, and adding
 * or editing either is blocked for users who have the Viewer role.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.collection.actions.AddEntityButton;
import com.elvovia.noah.client.rich.view.collection.actions.DeleteEntityButton;
import com.elvovia.noah.client.rich.view.collection.actions.EditEntityButton;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.server.services.security.UserProfile;

/**
 * Holds only static nested classes, so each button can be named on its own without an outer
 * instance.
 */
public class PatientButtons {

    public static class DeletePatientButton extends DeleteEntityButton {

        /**
         * Fixes the serialized form version; changing it stops earlier serialized instances from
         * being read back.
         */
        private static final long serialVersionUID = 1124446122057745801L;
        
        @Override
        public void refreshElementStatus(ActionElement actionElement, InfoView view) {
            super.refreshElementStatus(actionElement, view);
            // A user with both Secretary and Viewer roles gets this delete button enabled, while
            // EditPatientButton is disabled for the same user.
            if (actionElement.isEnabled()) {
                NoahContext ctx = view.getContext();
                try {
                    UserProfile user = ctx.getUser();
                    actionElement.setEnabled(
                            user.hasRole(ctx, "SystemAdministrator")
                            || user.hasRole(ctx, "Secretary"));
                } catch (Exception ex) {
                    ctx.logException(ex);
                }
            }
        }
    }
    
    public static class EditPatientButton extends EditEntityButton {

        private static final long serialVersionUID = 5886457337378650198L;

        @Override
        public void refreshElementStatus(ActionElement actionElement, InfoView view) {
            super.refreshElementStatus(actionElement, view);
            if (actionElement.isEnabled()) {
                NoahContext ctx = view.getContext();
                try {
                    UserProfile user = ctx.getUser();
                    // The check is negative: a user holding no listed role at all keeps the button
                    // enabled, and only the Viewer role turns it off.
                    actionElement.setEnabled(!user.hasRole(ctx, "Viewer"));
                } catch (Exception ex) {
                    ctx.logException(ex);
                }
            }
        }
    }

    public static class AddPatientButton extends AddEntityButton {

        private static final long serialVersionUID = 426352249296167120L;

        @Override
        public void refreshElementStatus(ActionElement actionElement, InfoView view) {
            super.refreshElementStatus(actionElement, view);
            if (actionElement.isEnabled()) {
                NoahContext ctx = view.getContext();
                try {
                    UserProfile user = ctx.getUser();
                    actionElement.setEnabled(!user.hasRole(ctx, "Viewer"));
                } catch (Exception ex) {
                    ctx.logException(ex);
                }
            }
        }
    }
    
    public static class DeleteExamButton extends DeleteEntityButton {

        private static final long serialVersionUID = -7985022170692849573L;

        @Override
        public void refreshElementStatus(ActionElement actionElement, InfoView view) {
            super.refreshElementStatus(actionElement, view);
            if (actionElement.isEnabled()) {
                NoahContext ctx = view.getContext();
                try {
                    UserProfile user = ctx.getUser();
                    // Only SystemAdministrator passes here, so a Secretary who may delete patients
                    // cannot delete examinations.
                    actionElement.setEnabled(user.hasRole(ctx, "SystemAdministrator"));
                } catch (Exception ex) {
                    ctx.logException(ex);
                }
            }
        }
    }
         
    public static class EditExamButton extends EditEntityButton {

        private static final long serialVersionUID = -3255491914096188936L;

        @Override
        public void refreshElementStatus(ActionElement actionElement, InfoView view) {
            super.refreshElementStatus(actionElement, view);
            if (actionElement.isEnabled()) {
                NoahContext ctx = view.getContext();
                try {
                    UserProfile user = ctx.getUser();
                    // Same rule as for editing patients: Viewer alone decides, whatever other
                    // roles the user holds.
                    actionElement.setEnabled(!user.hasRole(ctx, "Viewer"));
                } catch (Exception ex) {
                    ctx.logException(ex);
                }
            }
        }
    }

    public static class AddExamButton extends AddEntityButton {

        private static final long serialVersionUID = -2977649740857385760L;

        @Override
        public void refreshElementStatus(ActionElement actionElement, InfoView view) {
            super.refreshElementStatus(actionElement, view);
            if (actionElement.isEnabled()) {
                NoahContext ctx = view.getContext();
                try {
                    UserProfile user = ctx.getUser();
                    actionElement.setEnabled(!user.hasRole(ctx, "Viewer"));
                } catch (Exception ex) {
                    ctx.logException(ex);
                }
            }
        }
    }

}
