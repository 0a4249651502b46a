/*
 * Opens a modeless diagnosis dialog for an imaging examination and decides who may open it. run
 * finds the examination and a mode name from the current view. show then builds the dialog
 * contents from getDiagnosisViewSpec, writes an audit record and opens the dialog on the Swing
 * event thread. getDiagnosisViewSpec builds an examination spec with edit and view modes, and
 * addDetails hangs a text detail under each, with typing shortcuts from getShortcuts and action
 * buttons chosen by role. Closing the dialog offers to save unsaved text through
 * SaveDiagnosisTextButton.save.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import com.elvovia.medical.apps.pacs.client.AdvanceWorkflowButton;
import com.elvovia.medical.apps.pacs.client.WorkflowButtonSpec;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.DepartmentFilter;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisVoiceRec;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamState;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialogCloseListener;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.text.TextView;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.text.TextViewModeSpec;
import com.elvovia.noah.client.spec.view.text.TextViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;
import com.elvovia.noah.server.services.security.UserProfile;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.swing.SwingUtilities;

public class ShowDiagnosisButton extends DefaultClientTaskButton {

    private static final long serialVersionUID = 6776260251411099411L;

    @Override
    public void run(ClientTaskExecutionContext ctx) throws NoahException {
        InfoView v = ctx.getViewContext();
        NoahContext noahctx = ctx.getNoahContext();

        ClientFrame frame = v.getViewContainer().getClientFrame();

        PtsImagingExamination examEntity = null;
        String modeName = null;
        if (v instanceof EntityView) {
            InfoSource es = v.getInfoSource();
            // The exact class is compared, so only a PtsDiagnosisVoiceRec itself, not a subclass,
            // is resolved to its examination.
            if (es.getClass() == PtsDiagnosisVoiceRec.class) {
                examEntity = (PtsImagingExamination) ((PtsDiagnosisVoiceRec) es).getExamination(noahctx);
            } else {
                examEntity = (PtsImagingExamination) v.getInfoSource();
            }
            // An entity view passes on its own mode, so the dialog opens in the same mode as the
            // view it came from.
            modeName = v.getCurrentModeSpec().getModeName();
        } else if (v instanceof CollectionView) {
            examEntity = (PtsImagingExamination) ((CollectionView) v).getSelectedEntity();
            // Nothing is selected, so no dialog opens.
            if (examEntity == null) {
                return;
            }
            // Browse mode maps to EditEntity, and any other collection mode maps to ViewEntity.
            modeName = (v.getCurrentModeSpec().getModeName().equals("collectionview.Browse")) ? "entityview.EditEntity"
                    : "entityview.ViewEntity";
        }
        // If v is neither an entity view nor a collection view, examEntity and modeName are still
        // null here and show returns at once.
        show(frame,v,examEntity,modeName);
    }

    @Override
    public void refreshViews(ClientTaskExecutionContext ctx) {
    }

    /**
     * Enable/disable the button.
     * @param se the button element
     * @param v View context
     */
    @Override
    public void refreshElementStatus(ActionElement se, InfoView v) {
    	final NoahContext noahctx = v.getContext();
        try {
            UserProfile prof = noahctx.getUser();
            // Any one of these six roles is enough.
            boolean hasAllowedRole = prof.hasRole(noahctx, "ADiagnosingDoctor")
                    || prof.hasRole(noahctx, "BDiagnosingDoctor")
                    || prof.hasRole(noahctx, "DiagnosisTypist")
                    || prof.hasRole(noahctx, "MedicalPhysisist")
                    || prof.hasRole(noahctx, "SystemAdministrator")
                    || prof.hasRole(noahctx, "Viewer");
            boolean hasExamination = true;
            InfoSource es = v.getInfoSource();
            // Only a voice recording needs this check; any other info source counts as having an
            // examination.
            if (es.getClass() == PtsDiagnosisVoiceRec.class) {
                PtsExamination examEntity = ((PtsDiagnosisVoiceRec) es).getExamination(noahctx);
                if (examEntity == null) {
                    hasExamination = false;
                }
            }
            se.setEnabled(hasAllowedRole && hasExamination);
        } catch (Exception e) {
            // On any failure, including a null info source, the error is logged and the button
            // keeps its previous enabled state.
            noahctx.logException(e);
        }
    }

    public static void show(final ClientFrame frame, final InfoView v, PtsImagingExamination examEntity, String modeName){
    	// Callers may pass null; then no dialog, audit record or spec is created.
    	if(examEntity == null) return;
        final NoahContext noahctx = frame.getClientContext();
        final InfoViewDialog dialog = frame.getInfoViewDialog(
                StringDictionary.getInstance().getString("Dialog.Diagnosis.title"), Dialog.ModalityType.MODELESS);
		dialog.addCloseListener(new InfoViewDialogCloseListener(){
			public void dialogCloses(InfoViewDialog d) {
				// The text view is fetched by index 2 in the dialog's top container, so this cast
				// relies on the layout built from getDiagnosisViewSpec keeping the text detail at
				// that index.
				TextView txtv = (TextView)d.getTopViewContainer().getViewAt(null,2);
				String snapshot = txtv.getTextSnapshot();
				String content = txtv.getTextContent();
				// A null snapshot counts as a change; for example, snapshot "A" with content "AB"
				// prompts, while equal strings close without asking.
				if((snapshot==null) || !snapshot.equals(content)){
					// Declining leaves the stored diagnosis untouched.
					if(frame.confirm(
						StringDictionary.getInstance().getString("Messages.Confirm.SaveDiagnosis"),
						null)){

						try{
							SaveDiagnosisTextButton.save(txtv.getContext(),txtv);
						}catch(NoahException e){
                    		txtv.getContext().logException(e);
                    		frame.alert(e.toString(), null);
						}
					}
				}
			}
		});

        final InfoViewsContents contents;
        try {

            contents = new InfoViewsContents(v,
                    getDiagnosisViewSpec(noahctx, examEntity), modeName,
                    examEntity);
            // The dialog is inset from the frame by one thirtieth on each side: for a 1500x900
            // frame at (0,0), x becomes 50, y 30, width 1400 and height 840.
            final Rectangle dialogBounds = frame.getBounds();
            dialogBounds.x += dialogBounds.width / 30;
            dialogBounds.y += dialogBounds.height / 30;
            // Multiplying before dividing keeps the integer result close: for a width of 1000,
            // 1000*28/30 gives 933, while dividing first would give 33*28 = 924.
            dialogBounds.width *= 28;
            dialogBounds.width /= 30;
            dialogBounds.height *= 28;
            dialogBounds.height /= 30;
            // The audit record is written first, so the dialog opens only once the access is
            // recorded.
            PtsAuditRecord.createServerSide(noahctx,
                8,
												"",
												"",
                    StringDictionary.getInstance().getString("Collection.pts.patients.DiagnosisTexts"));
            // dialog, contents and bounds are final so the runnable can capture them; open runs
            // later on the event thread, after show has returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.open(v, contents, dialogBounds);
                }
            });
        } catch (Exception e) {
            // Errors while building the spec or writing the audit record are logged and shown, and
            // the dialog is not opened.
            noahctx.logException(e);
            frame.alert(e.toString(), null);
        }
    }

    /**
     * A new spec is built on every call, so each dialog's details follow its own examination's
     * state and shortcuts and the current user's roles.
     */
    public static EntityViewSpec getDiagnosisViewSpec(NoahContext noahctx,
            PtsImagingExamination examEntity) throws NoahException {
        // the EntityViewSpec
        EntityViewSpec examinationViewSpec = new EntityViewSpec("pts.patients.Diagnosis",
                null, PtsImagingExamination.class);
        examinationViewSpec.setMaxTitleWidth(300);

        EntityViewModeSpec entitySpec2 = new EntityViewModeSpec(examinationViewSpec,
                "entityview.EditEntity",
                0,
                0);
        StringDictionary strDict = StringDictionary.getInstance();
        // Placeholders {0} to {5} are filled in order from the six field paths below; {1} shows
        // the date as day/month/year, a dash, then hours and minutes.
        entitySpec2.setTitle("({0}) {1,date,dd/MM/yyyy'-'HH:mm}, " +
                "({2}) {3}, " + "{4} "
                        + strDict.getString("Entity.pts.patients.Examination.age") + " {5}",
                "pts.patients.Examination", new String[] {
                "examID", "date", "patient.patientID", "patient.fullName",
                "patient.sex.name", "patientAge" });

        entitySpec2.getMainActionBar().removeAllActions();
        examinationViewSpec.addModeSpec(entitySpec2);
        // ViewEntity is derived from the edit mode configured above; both modes must be added
        // before addDetails, which looks them up by name.
        EntityViewModeSpec entitySpecAE = entitySpec2.copy("entityview.ViewEntity");
        examinationViewSpec.addModeSpec(entitySpecAE);

        addDetails(noahctx, examEntity, examinationViewSpec);

        return examinationViewSpec;
    }

	/**
	* Loads the typing shortcuts (code to expansion) that apply to the examination's department.
	* @param noahctx NoahContext
	* @param exam PtsImagingExamination
	* @return the shortcuts map
	* @throws NoahException
	*/
    protected static HashMap<String, String> getShortcuts(
            NoahContext noahctx, PtsImagingExamination exam) throws NoahException {
    	// Later rows with the same code overwrite earlier ones, and no matching rows gives an
    	// empty map.
    	HashMap<String, String> shortcuts = new HashMap<String, String>();
        EntityCollection shortcColl = EntitiesSetup.getPtsBase(noahctx)
                .getEntityCollection(noahctx, "pts.parameters.TypingShortcuts");
    	EntityFindConstraints efc = new DepartmentFilter().getFilter(noahctx,shortcColl,exam);
    	ValuesFindSet vfs = shortcColl.findValues(noahctx,new String[]{"code","expandsTo"},efc,100);
    	int size = vfs.getSize();
    	// Rows are indexed from 1, so the loop runs from 1 to size inclusive.
    	for(int i=1;i<=size;i++){
    		Values vl = vfs.getValuesAt(noahctx,i);
    		String code = (String) vl.getValue("code");
    		String expandsTo = (String) vl.getValue("expandsTo");
    		shortcuts.put(code,expandsTo);
    	}
            return shortcuts;
    }

	/**
	 * Creates and adds all details of the given entity view spec.
	 * @param noahctx NoahContext
	 * @param exam PtsImagingExamination
	 * @param spec EntityViewSpec
	 * @throws NoahException
	 */
    protected static void addDetails(NoahContext noahctx, PtsImagingExamination exam,EntityViewSpec spec) throws NoahException {
        // Preview, print and workflow buttons are added only when both this flag and hasRole are
        // true.
        boolean isServerClient = ClientSpecRepository.getInstance().isServer();
        UserProfile user = noahctx.getUser();
        boolean hasRole = user.hasAnyRole(noahctx,new String[]{"Secretary","DiagnosisTypist","SystemAdministrator"});

        // One map instance is shared by the edit and view text specs.
        HashMap<String, String> shortcuts = getShortcuts(noahctx, exam);
        // These four button specs are shared by both modes' action bars.
        ActionButtonSpec import_ = new ActionButtonSpec("ImportTemplate",ImportTemplateButton.class);
        ActionButtonSpec preview_ = new ActionButtonSpec("PreviewDiagnosis",PreviewDiagnosisButton.class);
        ActionButtonSpec print_ = new ActionButtonSpec("PrintDiagnosis",PrintDiagnosisButton.class);
        WorkflowButtonSpec advance_ = new WorkflowButtonSpec("AdvanceWorkflow", AdvanceWorkflowButton.class);

        //----Edit mode..
        EntityViewModeSpec modeSpec =
        	(EntityViewModeSpec) spec.getModeSpec("entityview.EditEntity");

        String entityName = StringDictionary.getInstance().getString(
                        "Entity.pts.patients.Diagnosis");

        TextViewSpec textSpec = new TextViewSpec("pts.patients.Diagnosis",
                            null, entityName,
                            "diagnosisText", "examination", "text");
        textSpec.setShortcuts(shortcuts);
        textSpec.setEncoding("ISO8859-7");
        TextViewModeSpec textModeSpec;
        PtsExamState state = exam.getState(noahctx);
        String mStr = "textview.View";
        // The edit-mode detail opens for editing only when the examination has a state and its
        // code is not "210"; a null state or that code gives the read-only text mode.
        if(state != null  &&
        	!(state.getCode(noahctx).equals("210"))) mStr = "textview.Edit";
        textModeSpec = new TextViewModeSpec(textSpec,mStr);

		// Save in the editable detail goes through SaveDiagnosisTextButton, which also records the
		// snapshot that the dialog's close check compares against.
		textModeSpec.getMainActionBar().replaceAction("SaveEntity",
        	new ActionButtonSpec("SaveEntity",
        	SaveDiagnosisTextButton.class));
        textSpec.addModeSpec(textModeSpec);
		modeSpec.addDetail(textSpec);

		textModeSpec.getMainActionBar().addSeparator();
		textModeSpec.getMainActionBar().addAction(import_);

    	if(isServerClient && hasRole) {
    		textModeSpec.getMainActionBar().addAction(preview_);
    		textModeSpec.getMainActionBar().addAction(print_);
    		textModeSpec.getMainActionBar().addAction(advance_);
    	}

    	//----View mode..
    	modeSpec =
        	(EntityViewModeSpec) spec.getModeSpec("entityview.ViewEntity");

        entityName = StringDictionary.getInstance().getString(
                            "Entity.pts.patients.Diagnosis");

        // The view-mode detail is always read-only and keeps the default SaveEntity action; it
        // differs from the edit-mode detail only in its mode and that save action.
        textSpec = new TextViewSpec("pts.patients.Diagnosis",
                            null, entityName,
                            "diagnosisText", "examination", "text");
        textSpec.setShortcuts(shortcuts);
        textModeSpec = new TextViewModeSpec(textSpec,
            "textview.View");
        textSpec.setEncoding("ISO8859-7");
        textSpec.addModeSpec(textModeSpec);
		modeSpec.addDetail(textSpec);

		textModeSpec.getMainActionBar().addSeparator();
		textModeSpec.getMainActionBar().addAction(import_);

    	if(isServerClient && hasRole) {
			textModeSpec.getMainActionBar().addAction(preview_);
			textModeSpec.getMainActionBar().addAction(print_);
			textModeSpec.getMainActionBar().addAction(advance_);
		}
    }
}
