package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.*;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.entities.basic.PtsCurrency;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategoryType;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSubCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.imaging.UserInput;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.domain.common.SimpleMeasuredValue;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import org.junit.Test;

/**
 * The workstation's buttons that open an exam's records: its patient from the exam form
 * ("ShowPatient"), and the exam of a voice recording from the recording form ("ShowExamination").
 * (The exam order, ordered exams, auto-scheduling and the workflow are buttons of the server's
 * clients: ServerClientExamJobsTest.)
 */
public class ExamJobsTest {

	/** The UID of the record shown by the dialog's first view. */
	static long shown(JInfoViewDialog d) throws Exception {
		return waitFor(() -> onEdt(() -> {
			InfoView v = d.getTopViewContainer().getFirstView();
			return v == null || v.getInfoSource() == null ? null : ((Entity) v.getInfoSource()).getUID();
		}));
	}

	@Test
	public void showButtonsOpenTheRecordsOfTheExam() throws Exception {
		PtsPatient p = (PtsPatient) put(collection("pts.patients.Patients"), "lastName", "Shown");
		PtsExamination exam = (PtsExamination) put(collection("pts.patients.Examinations"), "patient", p, "modality",
				AbstractEntity.findEntity(ctx(), collection("pts.equipment.Modalities"), "name", "PACS"));

		EntityView form = editing(open("pts.patients.Examinations"), exam.getUID());
		press((InfoView) form, "ShowPatient");
		JInfoViewDialog patient = dialog(JInfoViewDialog.class);
		assertEquals(p.getUID(), shown(patient));
		onEdt(() -> { patient.closeDialog(); return null; });

		// a recording not yet assigned, given the exam in its option field as a user picks it
		Entity recording = put(collection("pts.patients.DiagnosisVoiceRecs"));
		EntityView recordingForm = editing(open("pts.patients.DiagnosisVoiceRecs"), recording.getUID());
		pickOption(recordingForm, exam.getUID());
		// pressed once it is enabled (the form's recording has the picked exam); a disabled button ignores the press
		UserInput.press("ShowExamination");
		JInfoViewDialog examination = dialog(JInfoViewDialog.class);
		assertEquals(exam.getUID(), shown(examination));
		onEdt(() -> { examination.closeDialog(); return null; });
	}

	/** A category chosen on the exam form for slot 1 stays there while slot 2 holds a subcategory. */
	@Test
	public void categoryChosenOnTheFormStays() throws Exception {
		EntityCollection categories = collection("pts.patients.ExamCategories");
		Object type = PtsExamCategoryType.getType(ctx(), PtsExamCategoryType.RIS);
		Entity ct = put(categories, "code", "SC", "name", "SLOTCT", "type", type);
		Entity mr = put(categories, "code", "SM", "name", "SLOTMR", "type", type);
		Entity head = put(collection("pts.patients.ExamSubCategories"), "category", ct, "code", "SH", "name", "SLOTHEAD");
		PtsExamination exam = (PtsExamination) put(collection("pts.patients.Examinations"), "patient",
				put(collection("pts.patients.Patients"), "lastName", "Slots"), "modality",
				AbstractEntity.findEntity(ctx(), collection("pts.equipment.Modalities"), "name", "PACS"), "category1", ct,
				"subCategory1", head, "category2", ct, "subCategory2", head);

		InfoView exams = open("pts.patients.Examinations");
		refresh(exams);
		EntityView form = editing(exams, exam.getUID());
		fill(form, "category1", mr);
		assertEquals(mr.getUID(), ((Entity) onEdt(() -> form.getEntity().getFieldValue(ctx(), "category1"))).getUID());
	}

	/** A subcategory priced by two accounting categories, one of its links moved to a third. */
	@Test
	public void accountingCategoryChangedOnALinkRepricesTheSubcategory() throws Exception {
		EntityCollection accounting = collection("pts.basic.AccountingCategories");
		PtsCurrency eur = PtsCurrency.getCurrency(ctx(), EntitiesSetup.getPtsBase(ctx()), "EUR");
		Entity[] charge = new Entity[3];
		for (int i = 0; i < 3; i++)
			charge[i] = put(accounting, "code", "AC" + i, "name", "ACC" + i, "price", new SimpleMeasuredValue(ctx(), 10.0 * (i + 1), eur));
		EntityCollection subCategories = collection("pts.patients.ExamSubCategories");
		Entity sub = put(subCategories, "category", put(collection("pts.patients.ExamCategories"), "code", "AC", "name",
				"ACCCT", "type", PtsExamCategoryType.getType(ctx(), PtsExamCategoryType.RIS)), "code", "AS", "name", "ACCSUB");
		EntityCollection links = collection("pts.patients.SubCatAccCatRel");
		Entity link = put(links, "subCategory", sub, "accountingCategory", charge[0]);
		put(links, "subCategory", sub, "accountingCategory", charge[1]);
		link.setFieldValue(ctx(), "accountingCategory", charge[2]);
		links.putEntity(ctx(), link);
		assertEquals(50.0, ((PtsExamSubCategory) subCategories.getEntity(ctx(), sub.getUID())).getPrice().getValue()
				.doubleValue(), 0);
	}
}
