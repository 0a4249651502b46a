package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.*;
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

import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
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
		for (String name : new String[] { "BRAVO", "ALPHA", "CHARLIE", "ALPINE" })
			add(v, "lastName", name, "firstName", "X", "patientID", "ID-" + name);
		waitFor(() -> column(v, "lastName").size() == 4 ? true : null);
		assertEquals(List.of("ALPHA", "ALPINE", "BRAVO", "CHARLIE"), column(v, "lastName"));

		long charlie = uids(v).get(3);
		EntityView form = editing(v, charlie);
		fill(form, "lastName", "DELTA");
		press(form, "SaveEntity");
		waitFor(() -> column(v, "lastName").contains("DELTA") ? true : null);

		// search: typed into the filter cell of the last names (converted to upper case as typed)
		search(v, "lastName", "alph");
		waitFor(() -> column(v, "lastName").equals(List.of("ALPHA")) ? true : null);
		search(v, "lastName", "");
		waitFor(() -> column(v, "lastName").size() == 4 ? true : null);

		// filter: last name like "AL"; then sort descending by last name
		press(v, "FilterEntities");
		confirm(dialog(JFilterDialog.class), "applyLastNameFilter", true, "lastNameOperator",
				AbstractEntity.findEntity(ctx, JFilterDialog.stringFilterOps, "code", "like"), "lastName", "AL");
		waitFor(() -> column(v, "lastName").size() == 2 ? true : null);
		press(v, "SortEntities");
		confirm(dialog(JSortingDialog.class), "lastNameSorting", JSortingDialog.sortingOptions.getEntity(ctx, 3));
		waitFor(() -> column(v, "lastName").equals(List.of("ALPINE", "ALPHA")) ? true : null);

		// export what the view shows
		File xls = new File(home, "patients.xls");
		press(v, "ExportEntities");
		choose(new File(home, "patients"));
		waitFor(() -> xls.length() > 0 ? true : null);
		Workbook book = Workbook.getWorkbook(xls);
		Sheet sheet = book.getSheet(0);
		List<String> names = new ArrayList<>();
		for (int r = 1; r < sheet.getRows(); r++)
			names.add(sheet.getCell(viewColumn(v, "lastName"), r).getContents());
		book.close();
		assertEquals(List.of("ALPINE", "ALPHA"), names);

		// delete the first shown row
		long alpine = uids(v).get(0);
		select(v, alpine);
		press(v, "DeleteEntity");
		confirm(dialog(JConfirmSelectionDialog.class));
		waitFor(() -> column(v, "lastName").equals(List.of("ALPHA")) ? true : null);
		assertEquals(3, collection("pts.patients.Patients").getSize(ctx));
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
