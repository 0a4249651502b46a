package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.*;
import static com.elvovia.medical.imaging.ViewerFixture.click;
import static com.elvovia.medical.imaging.ViewerFixture.find;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.client.preferences.ActionOpenPreferences;
import com.elvovia.medical.apps.pacs.client.preferences.JUserPreferences;
import com.elvovia.medical.apps.pacs.client.preferences.MprPreferencesData;
import com.elvovia.medical.apps.pacs.server.dicom.storage.StorageSCPConsumer;
import com.elvovia.medical.imaging.ViewerFixture.Series;
import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.JConfirmSelectionDialog;
import com.elvovia.noah.client.rich.view.UserPreferences;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.dcm4che2.io.DicomOutputStream;
import org.junit.Test;

/** The process status, audit records and user preferences of the workstation (run under Xvfb). */
public class StatusAuditPreferencesJobsTest {

	/** Reports › Status lists the server's processes; a process run shows in the history as it ends. */
	@Test(timeout = 300000)
	public void statusViewShowsTheProcessesRun() throws Exception {
		NoahContext ctx = ctx();
		InfoView status = menu("noah.processes.Status");
		InfoView history = detail((EntityView) status, "noah.process.ProcessHistory");
		// the retention process runs at every start of the node
		waitFor(() -> column(history, "name").equals(List.of("Imaging")) && column(history, "statusDescription").equals(List.of("Completed")) ? true : null);
		ctx.getNode().getProcessService().startProcess(ctx, "Imaging");
		waitFor(() -> column(history, "statusDescription").equals(List.of("Completed", "Completed")) ? true : null);
		assertEquals(List.of("Imaging", "Imaging"), column(history, "name"));
	}

	/** An insurance merge writes an audit record, which the audit records view shows. */
	@Test(timeout = 300000)
	public void auditRecordsViewShowsAMerge() throws Exception {
		NoahContext ctx = ctx();
		EntityCollection institutes = collection("pts.patients.InsuranceInstitutes");
		Entity kept = put(institutes, "name", "AKEPT");
		Entity merged = put(institutes, "name", "BMERGED");
		InfoView v = open("pts.patients.InsuranceInstitutes");
		refresh(v);
		select(v, kept.getUID(), merged.getUID());
		press(v, "MergeInsurances");
		confirm(dialog(JConfirmSelectionDialog.class));
		waitFor(() -> institutes.getSize(ctx) == 1 ? true : null);

		InfoView audit = open("pts.security.AuditRecords");
		refresh(audit);
		int row = waitFor(() -> column(audit, "contentsBefore").contains("BMERGED") ? column(audit, "contentsBefore").indexOf("BMERGED") : null);
		assertEquals("AKEPT", column(audit, "contentsAfter").get(row));
	}

	/**
	 * A column moved in a list view is stored in user.cfg: the stored order applies to the view's
	 * columns in their first order, and the view opens with it again.
	 */
	@Test(timeout = 300000)
	public void movedColumnsAreStoredAndApplied() throws Exception {
		String name = "pts.patients.InsuranceInstitutes";
		InfoView v = open(name);
		List<Object> first = onEdt(() -> identifiers(find((Container) v, JTable.class).getColumnModel()));
		List<Object> moved = onEdt(() -> {
			// as the mouse drags the header of the second column to the first place
			find((Container) v, JTable.class).getColumnModel().moveColumn(1, 0);
			return identifiers(find((Container) v, JTable.class).getColumnModel());
		});
		DefaultTableColumnModel columns = new DefaultTableColumnModel();
		for (Object id : first) {
			TableColumn column = new TableColumn();
			column.setIdentifier(id);
			columns.addColumn(column);
		}
		UserPreferences.load().applyCollectionViewColumns(name, columns);
		assertEquals(moved, identifiers(columns));
		InfoView again = open(name);
		assertEquals(moved, onEdt(() -> identifiers(find((Container) again, JTable.class).getColumnModel())));
	}

	/**
	 * The viewer opened from the workstation (Examinations › ShowImages): its Preferences ribbon
	 * button shows the MPR page, and the value chosen there is in user.cfg once the dialog closes.
	 */
	@Test(timeout = 300000)
	public void viewerPreferencesAreStored() throws Exception {
		NoahContext ctx = ctx();
		Series series = new Series("1.2.826.0.1.3680043.2.1125.8.14", "1.2.826.0.1.3680043.2.1125.8.14.1");
		series.slices = 1;
		File file = new File(home, "preferences.dcm");
		try (DicomOutputStream out = new DicomOutputStream(new FileOutputStream(file))) {
			out.writeDicomFile(series.slice(0));
		}
		// stored as ImportDicomExams stores a file
		StorageSCPConsumer consumer = new StorageSCPConsumer(ctx, false);
		consumer.consume(ctx, "SAMPLECO", file, false, "150", null);
		consumer.dispose();
		Entity exam = AbstractEntity.findEntity(ctx, collection("pts.patients.Examinations"), "studyInstanceUID", series.studyUID);
		InfoView exams = open("pts.patients.Examinations");
		refresh(exams);
		select(exams, exam.getUID());
		press(exams, "ShowImages");
		JImagingViewer viewer = dialog(JImagingViewer.class);

		click(viewer, ActionOpenPreferences.NAME);
		JUserPreferences preferences = dialog(JUserPreferences.class);
		onEdt(() -> {
			// the value chosen in the property sheet's editor
			JTable sheet = find(preferences.getContentPane(), JTable.class);
			for (int row = 0; row < sheet.getRowCount(); row++)
				if ("resolutionReduction".equals(String.valueOf(sheet.getValueAt(row, 0))))
					sheet.setValueAt(4, row, 1);
			preferences.dispatchEvent(new WindowEvent(preferences, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		waitFor(() -> {
			Object stored;
			try {
				stored = UserPreferences.load().getProperty("imaging");
			} catch (IOException whileWritten) {
				return null;
			}
			return stored != null && ((MprPreferencesData) stored).getResolutionReduction() == 4 ? true : null;
		});
	}

	static List<Object> identifiers(TableColumnModel columns) {
		List<Object> ids = new ArrayList<>();
		for (int i = 0; i < columns.getColumnCount(); i++)
			ids.add(columns.getColumn(i).getIdentifier());
		return ids;
	}
}
