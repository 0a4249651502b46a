/*
 * Drives the merge buttons of the workstation's list views and detail tabs. Each test creates
 * records with put, opens and refreshes a view, selects two records, presses a merge and answers
 * its dialog. It then checks that one record is gone and that the links now point to the kept one.
 * The first test makes one pass per LIST_MERGES row, and with joins the field/value arrays given
 * to put. Each check waits for its result instead of reading it right after the press.
 */
package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.*;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategoryType;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.JConfirmSelectionDialog;
import com.elvovia.noah.client.rich.view.JEntitySelectionDialog;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;

import java.util.Arrays;

import org.junit.Test;

/**
 * The merge buttons of the list views (run under Xvfb): two records selected, the merge pressed and
 * its dialog answered; one record is left, and the record that pointed to the other points to it.
 */
public class MergeJobsTest {

	/** view, button, the field that names a record, the collection and field of the link to it, another required field. */
	static final String[][] LIST_MERGES = {
			{ "pts.patients.Patients", "MergePatients", "lastName", "pts.patients.Examinations", "patient", "firstName" },
			{ "pts.patients.InsuranceInstitutes", "MergeInsurances", "name", "pts.patients.Patients", "insurance", "name" },
			{ "pts.personnel.Clinics", "MergeClinics", "name", "pts.patients.Examinations", "clinic", "code" },
			{ "pts.personnel.Doctors", "MergeDoctors", "lastName", "pts.patients.Examinations", "diagnosingDoctor", "firstName" },
			{ "pts.equipment.Modalities", "MergeModalities", "name", "pts.patients.Examinations", "modality", "model" }, };

	/**
	 * The kept record's values start with "A" and the merged one's with "B"; the last assertion
	 * expects the kept record as the view's first row once the merged one is gone.
	 */
	@Test(timeout = 300000)
	public void listMergesMoveTheLinksToTheKeptRecord() throws Exception {
		NoahContext ctx = ctx();
		// an examination needs a patient and a modality of a type
		Entity type = put(collection("pts.equipment.ModalityTypes"), "name", "ZTYPE");
		Entity patient = put(collection("pts.patients.Patients"), "lastName", "ZPATIENT");
		Entity modality = put(collection("pts.equipment.Modalities"), "name", "ZMODALITY", "type", type, "model", "M",
				"manufacturer", "M");
		for (String[] c : LIST_MERGES) {
			InfoView v = open(c[0]);
			EntityCollection records = (EntityCollection) onEdt(() -> v.getInfoSource());
			// modalities merge only within one type
			Object[] other = records.getEntityClass() == modality.getClass() ? new Object[] { "type", type, "manufacturer", "M" } : new Object[] {};
			// The field/value pairs are other's, then the row's other required field, then the
			// naming field; for the Patients row that gives firstName "AMergePatients" and
			// lastName "AKEPTMergePatients".
			Entity kept = put(records, with(other, c[5], "A" + c[1], c[2], "AKEPT" + c[1]));
			Entity merged = put(records, with(other, c[5], "B" + c[1], c[2], "BMERGED" + c[1]));
			EntityCollection links = collection(c[3]);
			// The link record gets a patient and a modality only when the link collection is not
			// the patients' own one (the insurance row), and the field c[4] names the merged
			// record.
			Entity link = put(links, with(links.getEntityClass() == patient.getClass() ? new Object[] {} : new Object[] { "patient", patient,
					"modality", modality }, c[4], merged));
			// Counted before the press, so the merge is done once the size is one less.
			int size = records.getSize(ctx);
			// Refreshed so that the two records just put are rows that select can find.
			refresh(v);
			select(v, kept.getUID(), merged.getUID());
			press(v, c[1]);
			// the insurance merge keeps the first row after a confirmation; the others ask which to keep
			JInfoViewDialog dialog = dialog(JInfoViewDialog.class);
			if (dialog instanceof JEntitySelectionDialog)
				pick((JEntitySelectionDialog) dialog, kept.getUID());
			else
				confirm((JConfirmSelectionDialog) dialog);
			waitFor(() -> records.getSize(ctx) == size - 1 ? true : null);
			// The link is read again from its collection by UID, so the field shows what the merge
			// wrote.
			assertEquals(c[1], kept.getUID(), ((Entity) link.getCollection().getEntity(ctx, link.getUID()).getFieldValue(ctx, c[4])).getUID());
			// The wait gives null while the view still lists the merged record, then the UID of
			// the first row, which must be the kept one.
			assertEquals(c[1], kept.getUID(), (long) waitFor(() -> uids(v).contains(merged.getUID()) ? null : uids(v).get(0)));
		}
	}

	/** Department and clinic links that both doctors have are left once, on the kept doctor. */
	@Test(timeout = 300000)
	public void doctorsMergeDropsTheDuplicateLinks() throws Exception {
		NoahContext ctx = ctx();
		EntityCollection doctors = collection("pts.personnel.Doctors");
		Entity kept = put(doctors, "lastName", "AKEPT", "firstName", "A");
		Entity merged = put(doctors, "lastName", "BMERGED", "firstName", "B");
		Entity department = put(collection("pts.personnel.Departments"), "code", "DD", "name", "ZDOCTORS");
		Entity clinic = put(collection("pts.personnel.Clinics"), "code", "CD", "name", "ZDOCTORS");
		// Both doctors link to the same department and the same clinic, so moving the merged
		// doctor's links as they are would leave the kept doctor two of each.
		for (Entity doctor : new Entity[] { kept, merged }) {
			put(collection("pts.personnel.DptDoctorRel"), "department", department, "doctor", doctor);
			put(collection("pts.personnel.ClinicDoctorRel"), "clinic", clinic, "doctor", doctor);
		}
		InfoView v = open("pts.personnel.Doctors");
		refresh(v);
		select(v, kept.getUID(), merged.getUID());
		press(v, "MergeDoctors");
		pick(dialog(JEntitySelectionDialog.class), kept.getUID());
		waitFor(() -> uids(v).contains(merged.getUID()) ? null : true);
		for (String links : new String[] { "pts.personnel.DptDoctorRel", "pts.personnel.ClinicDoctorRel" }) {
			EntityCollection rels = collection(links);
			EntityFindConstraints c = rels.createConstraints(ctx);
			c.setExpression(c.eq(ctx, "doctor", kept));
			// Exactly one link of each kind names the kept doctor, and the whole collection holds
			// just that one, so the merged doctor's link was not moved over as a second one.
			assertEquals(links, 1, rels.findEntities(ctx, c, 10).getSize());
			assertEquals(links, 1, rels.getSize(ctx));
		}
	}

	/**
	 * Categories merge in a department's categories tab (Departments view, department form), and
	 * sub-categories in a category's sub-categories tab (the category form opened from that tab).
	 */
	@Test(timeout = 300000)
	public void categoryMergesMoveTheLinksToTheKeptRecord() throws Exception {
		NoahContext ctx = ctx();
		Entity department = put(collection("pts.personnel.Departments"), "code", "D", "name", "ZDEPARTMENT");
		EntityCollection categories = collection("pts.patients.ExamCategories");
		Object[] category = { "department", department, "type", PtsExamCategoryType.getType(ctx, PtsExamCategoryType.RIS) };
		Entity kept = put(categories, with(category, "code", "A", "name", "AKEPT"));
		Entity merged = put(categories, with(category, "code", "B", "name", "BMERGED"));
		EntityCollection subCategories = collection("pts.patients.ExamSubCategories");
		// The subcategories are crossed: keptSub belongs to the merged category and mergedSub to
		// the kept one. The category merge must move keptSub, and afterwards both sit under the
		// kept category, ready for the second merge.
		Entity keptSub = put(subCategories, "category", merged, "code", "A", "name", "AKEPT");
		Entity mergedSub = put(subCategories, "category", kept, "code", "B", "name", "BMERGED");
		Entity type = put(collection("pts.equipment.ModalityTypes"), "name", "ZTYPE");
		// The exam points at mergedSub, so the subcategory merge must move it to keptSub.
		Entity exam = put(collection("pts.patients.Examinations"), "patient",
				put(collection("pts.patients.Patients"), "lastName", "ZPATIENT"), "modality",
				put(collection("pts.equipment.Modalities"), "name", "ZMODALITY", "type", type, "model", "M", "manufacturer", "M"),
				"subCategory", mergedSub);

		EntityView form = editing(open("pts.personnel.Departments"), department.getUID());
		InfoView tab = detail(form, "pts.patients.ExamCategories");
		select(tab, kept.getUID(), merged.getUID());
		press(tab, "MergeCategories");
		pick(dialog(JEntitySelectionDialog.class), kept.getUID());
		// The whole collection is checked, so the merged category is gone and no other category
		// exists here.
		waitFor(() -> categories.getSize(ctx) == 1 ? true : null);
		assertEquals(kept.getUID(), ((Entity) subCategories.getEntity(ctx, keptSub.getUID()).getFieldValue(ctx, "category")).getUID());

		// The kept category is edited in a dialog whose subcategories tab now lists both
		// subcategories, keptSub having been moved in by the first merge.
		select(tab, kept.getUID());
		press(tab, "EditEntity");
		JInfoViewDialog categoryDialog = dialog(JInfoViewDialog.class);
		InfoView subTab = detail((EntityView) onEdt(() -> categoryDialog.getTopViewContainer().getFirstView()), "pts.patients.ExamSubCategories");
		select(subTab, keptSub.getUID(), mergedSub.getUID());
		press(subTab, "MergeSubCategories");
		pick(dialog(JEntitySelectionDialog.class, categoryDialog), keptSub.getUID());
		waitFor(() -> subCategories.getSize(ctx) == 1 ? true : null);
		assertEquals(keptSub.getUID(), ((Entity) exam.getCollection().getEntity(ctx, exam.getUID()).getFieldValue(ctx, "subCategory")).getUID());
		// Cancel closes the category dialog without saving, and the test ends only once that
		// dialog is hidden.
		press(onEdt(() -> categoryDialog.getTopViewContainer().getFirstView()), "Cancel");
		waitFor(() -> onEdt(() -> categoryDialog.isShowing() ? null : true));
	}

	/**
	 * Returns a new array of first's elements followed by more's, leaving first unchanged;
	 * with({"a", 1}, "b", 2) gives {"a", 1, "b", 2}.
	 */
	static Object[] with(Object[] first, Object... more) {
		Object[] all = Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}
}
