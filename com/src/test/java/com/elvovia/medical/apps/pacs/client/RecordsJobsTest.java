package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.*;
import static com.elvovia.medical.imaging.UserInput.choose;
import static com.elvovia.medical.imaging.ViewerFixture.find;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertEquals;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.JConfirmSelectionDialog;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.client.rich.view.collection.JFilterDialog;
import com.elvovia.noah.client.rich.view.collection.JSortingDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.Container;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JTable;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Test;

/**
 * The records jobs of the workstation's list views (run under Xvfb): add, edit, delete, search,
 * sort, filter and export to Excel, through the views' own buttons and dialogs.
 */
public class RecordsJobsTest {

	/** The full cycle on the patients view; the exported .xls holds the rows that the view shows. */
	@Test(timeout = 300000)
	public void patientsFullCycle() throws Exception {
		NoahContext ctx = ctx();
		InfoView v = open("pts.patients.Patients");
		int others = collection("pts.patients.Patients").getSize(ctx);
		for (String name : new String[] { "QBRAVO", "QALPHA", "QCHARLIE", "QALPINE" })
			add(v, "lastName", name, "firstName", "X", "patientID", "ID-" + name);

		// search: typed into the filter cell of the last names (converted to upper case as typed)
		search(v, "lastName", "q");
		waitFor(() -> column(v, "lastName").equals(List.of("QALPHA", "QALPINE", "QBRAVO", "QCHARLIE")) ? true : null);
		long charlie = uids(v).get(3);
		EntityView form = editing(v, charlie);
		fill(form, "lastName", "QDELTA");
		press(form, "SaveEntity");
		waitFor(() -> column(v, "lastName").contains("QDELTA") ? true : null);
		search(v, "lastName", "qalph");
		waitFor(() -> column(v, "lastName").equals(List.of("QALPHA")) ? true : null);
		search(v, "lastName", "");
		waitFor(() -> column(v, "lastName").size() == others + 4 ? true : null);

		// filter: last name like "QAL"; then sort descending by last name
		press(v, "FilterEntities");
		confirm(dialog(JFilterDialog.class), "applyLastNameFilter", true, "lastNameOperator",
				AbstractEntity.findEntity(ctx, JFilterDialog.stringFilterOps, "code", "like"), "lastName", "QAL");
		waitFor(() -> column(v, "lastName").size() == 2 ? true : null);
		press(v, "SortEntities");
		confirm(dialog(JSortingDialog.class), "lastNameSorting", JSortingDialog.sortingOptions.getEntity(ctx, 3));
		waitFor(() -> column(v, "lastName").equals(List.of("QALPINE", "QALPHA")) ? true : null);

		// export what the view shows
		File xls = new File(home, "patients.xls");
		int lastName = viewColumn(v, "lastName");
		press(v, "ExportEntities");
		choose(new File(home, "patients"));
		assertEquals(List.of("QALPINE", "QALPHA"), waitFor(() -> {
			List<String> names = new ArrayList<>();
			try {
				Workbook book = Workbook.getWorkbook(xls);
				Sheet sheet = book.getSheet(0);
				for (int r = 1; r < sheet.getRows(); r++)
					names.add(sheet.getCell(lastName, r).getContents());
				book.close();
			} catch (Exception notYetWritten) {
				return null;
			}
			return names;
		}));

		// delete the first shown row
		long alpine = uids(v).get(0);
		select(v, alpine);
		press(v, "DeleteEntity");
		confirm(dialog(JConfirmSelectionDialog.class));
		waitFor(() -> column(v, "lastName").equals(List.of("QALPHA")) ? true : null);
		assertEquals(others + 3, collection("pts.patients.Patients").getSize(ctx));
	}

	/**
	 * Add, edit and delete in the views whose forms differ from the patients' one: option fields
	 * (examinations, modalities), date fields (examinations, orders, warehouse adjustments), detail
	 * tabs (modalities; a warehouse adjustment's items are added in WarehouseJobsTest).
	 */
	@Test(timeout = 300000)
	public void otherViewsAddEditDelete() throws Exception {
		NoahContext ctx = ctx();
		Entity type = put(collection("pts.equipment.ModalityTypes"), "name", "ZTYPE");
		Entity patient = put(collection("pts.patients.Patients"), "lastName", "ZPATIENT", "firstName", "Z");
		Entity modality = put(collection("pts.equipment.Modalities"), "name", "ZMODALITY", "type", type, "model", "M",
				"manufacturer", "M");
		Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05");
		Object[][] cases = {
				// view, the add form's values, a field of the edit form and its new value
				{ "pts.patients.Examinations", new Object[] { "patient", patient, "modality", modality, "date", day, "state",
						AbstractEntity.findEntity(ctx, collection("pts.patients.ExamStates"), "code", "150") }, "comments", "EDITED" },
				{ "pts.equipment.Modalities", new Object[] { "name", "CT2", "type", type, "model", "M", "manufacturer", "M", "department",
						put(collection("pts.personnel.Departments"), "code", "D", "name", "ZDEPARTMENT") }, "model", "EDITED" },
				{ "pts.patients.ExaminationOrders.collectionView", new Object[] { "patient", patient, "orderedDate", day }, "previousFindings", "EDITED" },
				{ "pts.equipment.WherehouseAdjustments", new Object[] { "documentID", "DOC", "documentDate", day }, "documentID", "EDITED" }, };
		for (Object[] c : cases) {
			InfoView v = open((String) c[0]);
			refresh(v);
			List<Long> before = waitFor(() -> uids(v));
			add(v, (Object[]) c[1]);
			long uid = uids(v).stream().filter(u -> !before.contains(u)).findFirst().get();
			EntityCollection records = (EntityCollection) onEdt(() -> v.getInfoSource());
			EntityView form = editing(v, uid);
			fill(form, c[2], c[3]);
			press(form, "SaveEntity");
			waitFor(() -> c[3].equals(records.getEntity(ctx, uid).getFieldValue(ctx, (String) c[2])) ? true : null);
			// the save has ended in the client once its form is closed: its reload of the list would
			// otherwise run beside the delete, which would then find no row selected
			waitFor(() -> onEdt(() -> ((Container) form).isShowing() ? null : true));

			select(v, uid);
			press(v, "DeleteEntity");
			confirm(dialog(JConfirmSelectionDialog.class));
			waitFor(() -> uids(v).equals(before) ? true : null);
			assertEquals((String) c[0], before.size(), records.getSize(ctx));
		}
	}

	/** The table column that shows the field. */
	static int viewColumn(InfoView v, String field) throws Exception {
		return onEdt(() -> {
			JTable table = find((Container) v, JTable.class);
			return table.convertColumnIndexToView(((CollectionModel) table.getModel()).getFieldColumn(field));
		});
	}

	/** AddEntity, the form filled, InsertEntity; waits until the view lists one more row. */
	static void add(InfoView v, Object... fieldValues) throws Exception {
		int before = uids(v).size();
		EntityView form = adding(v);
		fill(form, fieldValues);
		press(form, "InsertEntity");
		waitFor(() -> uids(v).size() > before ? true : null);
	}
}
