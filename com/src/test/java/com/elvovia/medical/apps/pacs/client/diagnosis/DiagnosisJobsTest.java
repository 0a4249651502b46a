package com.elvovia.medical.apps.pacs.client.diagnosis;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.*;
import static com.elvovia.medical.imaging.ViewerFixture.find;
import static com.elvovia.medical.imaging.ViewerFixture.findAll;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisTemplate;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.server.workflow.WorkflowService;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.JEntitySelectionDialog;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.swabunga.spell.swing.JSpellDialog;
import com.swabunga.spell.swing.JSpellForm;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The diagnosis jobs of the workstation: the exam's diagnosis text written and saved in the
 * "ShowDiagnosis" dialog, a department's template saved in its own dialog and imported into a
 * diagnosis, and the spell check of the text against the workstation's dictionary.
 */
public class DiagnosisJobsTest {
	static NoahContext ctx;

	@BeforeClass
	public static void workstation() throws Exception {
		ctx = ctx();
		// the dictionary the workstation ships (read when the first text editor opens)
		File dictionary = new File(home, "dictionaries/greekenglish.dic");
		dictionary.getParentFile().mkdirs();
		Files.copy(Paths.get("home/dictionaries/greekenglish.dic"), dictionary.toPath());
	}

	static PtsImagingExamination exam(String name) throws Exception {
		return (PtsImagingExamination) put(collection("pts.patients.Examinations"), "patient",
				put(collection("pts.patients.Patients"), "lastName", name), "modality",
				AbstractEntity.findEntity(ctx, collection("pts.equipment.Modalities"), "name", "PACS"), "state",
				WorkflowService.getInstance().getStateMachine().getState(ctx, "150"));
	}

	/** Opens the diagnosis dialog of the exam from the Examinations view and returns its text view. */
	static InfoView diagnosis(long examUID) throws Exception {
		InfoView exams = open("pts.patients.Examinations");
		refresh(exams);
		select(exams, examUID);
		// the dialog is modeless: those of earlier exams may still show
		Window[] open = onEdt(() -> Window.getWindows());
		press(exams, "ShowDiagnosis");
		return text(dialog(JInfoViewDialog.class, open));
	}

	/** The text view of a diagnosis dialog, once its editor shows. */
	static InfoView text(JInfoViewDialog d) throws Exception {
		return waitFor(() -> onEdt(() -> {
			InfoView v = d.getTopViewContainer().getViewAt(null, 2);
			return v != null && find((Container) v, JEditorPane.class) != null ? v : null;
		}));
	}

	/** Types the text at the end of the editor's text. */
	static void type(InfoView text, String words) throws Exception {
		onEdt(() -> {
			JEditorPane pane = find((Container) text, JEditorPane.class);
			pane.setCaretPosition(pane.getDocument().getLength());
			pane.replaceSelection(words);
			return null;
		});
	}

	static String plain(InfoView text) throws Exception {
		return onEdt(() -> {
			JEditorPane pane = find((Container) text, JEditorPane.class);
			return pane.getDocument().getText(0, pane.getDocument().getLength());
		});
	}

	static String stored(PtsImagingExamination exam) throws Exception {
		PtsImagingExamination e = (PtsImagingExamination) exam.getCollection().getEntity(ctx, exam.getUID());
		return e.getDiagnosisText(ctx) == null || !e.getDiagnosisText(ctx).isPersistent() ? null : e.getDiagnosisText(ctx).getText();
	}

	@Test
	public void diagnosisTextIsStored() throws Exception {
		PtsImagingExamination exam = exam("Written");
		InfoView text = diagnosis(exam.getUID());
		type(text, "No abnormality seen");
		press(text, "SaveEntity");
		assertTrue(waitFor(() -> stored(exam) != null && stored(exam).contains("No abnormality seen") ? true : null));
	}

	/** A template written in its department's templates tab and saved fills in the diagnosis it is imported into. */
	@Test
	public void savedTemplateFillsInTheDiagnosis() throws Exception {
		Entity radiology = put(collection("pts.personnel.Departments"), "code", "RAD", "name", "Radiology");
		EntityCollection templates = collection("pts.patients.DiagnosisTemplates");
		long templateUID = put(templates, "department", radiology, "title", "Chest").getUID();

		// the template opens from its department's templates tab (in a dialog: the tab is a detail)
		InfoView tab = detail(editing(open("pts.personnel.Departments"), radiology.getUID()), "pts.patients.DiagnosisTemplates");
		select(tab, templateUID);
		press(tab, "EditEntity");
		JInfoViewDialog templateForm = dialog(JInfoViewDialog.class);
		press(onEdt(() -> templateForm.getTopViewContainer().getFirstView()), "ShowDiagnosis");
		JInfoViewDialog templateDialog = dialog(JInfoViewDialog.class, templateForm);
		InfoView templateText = text(templateDialog);
		type(templateText, "Lungs are clear");
		press(templateText, "SaveEntity");
		waitFor(() -> {
			PtsDiagnosisTemplate t = (PtsDiagnosisTemplate) templates.getEntity(ctx, templateUID);
			return t.getDiagnosisText(ctx) != null && t.getDiagnosisText(ctx).getText().contains("Lungs are clear") ? true : null;
		});
		onEdt(() -> {
			templateDialog.closeDialog();
			templateForm.closeDialog();
			return null;
		});

		InfoView text = diagnosis(exam("Templated").getUID());
		press(text, "ImportTemplate");
		pick(dialog(JEntitySelectionDialog.class), templateUID);
		assertTrue(waitFor(() -> plain(text).contains("Lungs are clear") ? true : null));
	}

	/** The dialog's title gives the patient's age at the exam: 23, a week before the 24th birthday. */
	@Test
	public void titleGivesTheAgeAtTheExam() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Entity exam = put(collection("pts.patients.Examinations"), "patient",
				put(collection("pts.patients.Patients"), "lastName", "Aged", "birthDate", day.parse("2000-03-12")), "date",
				day.parse("2024-03-05"), "modality", AbstractEntity.findEntity(ctx, collection("pts.equipment.Modalities"),
						"name", "PACS"), "state", WorkflowService.getInstance().getStateMachine().getState(ctx, "150"));
		Window dialog = SwingUtilities.getWindowAncestor((Container) diagnosis(exam.getUID()));
		assertTrue(waitFor(() -> onEdt(() -> findAll(dialog, JLabel.class).stream()
				.anyMatch(l -> String.valueOf(l.getText()).endsWith(" 23</HTML>")) ? true : null)));
	}

	/** The spell check stops at the word the dictionary does not hold. */
	@Test
	public void spellCheckFlagsAMisspeltWord() throws Exception {
		InfoView text = diagnosis(exam("Spelt").getUID());
		type(text, "normal chset");
		// the editor's spelling tool
		JButton spelling = waitFor(() -> onEdt(() -> {
			for (JButton b : findAll((Container) text, JButton.class))
				if ("spellcheckerButton".equals(b.getName()))
					return b;
			return null;
		}));
		SwingUtilities.invokeLater(spelling::doClick);
		JSpellDialog check = dialog(JSpellDialog.class);
		List<String> labels = onEdt(() -> findAll(check, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList()));
		// the check stops at the misspelt word, the words before it pass
		assertTrue(labels.toString(), labels.contains("chset"));
		onEdt(() -> {
			for (JButton b : findAll(check, JButton.class))
				if (JSpellForm.CANCEL_CMD.equals(b.getActionCommand()))
					SwingUtilities.invokeLater(b::doClick);
			return null;
		});
	}
}
