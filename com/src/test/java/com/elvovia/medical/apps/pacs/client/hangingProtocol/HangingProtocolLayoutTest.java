/*
 * Checks the hanging-protocol layout editor from end to end. A new protocol is added from the MR
 * modality type's HangingProtocols tab, with its layout set to the STANDARD\2,3 print format. The
 * editor's grid must then have 3 rows and 2 columns. Two cells are set through the table and a
 * third is left in an open cell editor before OK is clicked. InsertEntity then stores the
 * protocol, which is found again by its code, and its definitions are read back cell by cell.
 */
package com.elvovia.medical.apps.pacs.client.hangingProtocol;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.*;
import static com.elvovia.medical.imaging.ViewerFixture.find;
import static com.elvovia.medical.imaging.ViewerFixture.findAll;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsHangingProtocol;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModalityType;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The hanging-protocol layout editor of the protocol form (a tab of the modality type): its grid
 * has the rows and columns of the protocol's layout, and the series expressions typed into it are
 * stored with the protocol.
 */
public class HangingProtocolLayoutTest {

	@Test
	public void layoutEditedInTheGridIsStoredWithTheProtocol() throws Exception {
		NoahContext ctx = ctx();
		EntityCollection types = collection("pts.equipment.ModalityTypes");
		// The MR modality type must already exist in the base; it is found by code, not created.
		PtsModalityType mr = (PtsModalityType) AbstractEntity.findEntity(ctx, types, "code", "MR");
		InfoView protocols = detail(editing(open("pts.equipment.ModalityTypes"), mr.getUID()), "pts.equipment.HangingProtocols");
		press(protocols, "AddEntity");
		// AddEntity on the detail tab opens the new protocol's form in a dialog, which is waited
		// for here.
		JInfoViewDialog d = dialog(JInfoViewDialog.class);
		EntityView form = onEdt(() -> (EntityView) d.getTopViewContainer().getFirstView());
		// two columns, three rows
		fill(form, "code", "HP1", "name", "Brain", "matchStudyDescription", "brain", "layout",
				AbstractEntity.findEntity(ctx, collection("pts.print.PrintFormat"), "name", "STANDARD\\2,3"));
		// The cast is needed because press takes an InfoView, while form is typed as EntityView.
		press((InfoView) form, "HangingProtocolLayout");
		JHangingProtocolLayoutDialog editor = dialog(JHangingProtocolLayoutDialog.class);
		JTable grid = onEdt(() -> find(editor, JTable.class));
		// The grid follows the layout's format: 3 rows and 2 columns for the format picked above.
		assertEquals(3, (int) onEdt(() -> grid.getRowCount()));
		assertEquals(2, (int) onEdt(() -> grid.getColumnCount()));
		onEdt(() -> {
			// setValueAt takes the row first, so T1 goes to the top left cell and T2 to the third
			// row's second column.
			grid.setValueAt("T1", 0, 0);
			grid.setValueAt("T2", 2, 1);
			// the last expression is still in the cell's editor when OK is pressed
			grid.editCellAt(1, 0);
			((JTextField) grid.getEditorComponent()).setText("T3");
			// The OK button is found by its component name, and its click is queued so it runs
			// after this task.
			for (JButton b : findAll(editor, JButton.class))
				if ("OK".equals(b.getName()))
					SwingUtilities.invokeLater(b::doClick);
			return null;
		});
		// InsertEntity is pressed only after the editor has closed.
		waitFor(() -> onEdt(() -> editor.isShowing() ? null : true));
		press((InfoView) form, "InsertEntity");
		// Polls until a HangingProtocols record with code HP1 exists.
		PtsHangingProtocol stored = waitFor(() -> (PtsHangingProtocol) AbstractEntity.findEntity(ctx, collection("pts.equipment.HangingProtocols"), "code", "HP1"));
		assertEquals("T1", stored.getDefinitions().getValueAt(0, 0));
		assertEquals("T2", stored.getDefinitions().getValueAt(2, 1));
		// T3 reaching the store shows that the open cell editor's value was committed when OK was
		// pressed.
		assertEquals("T3", stored.getDefinitions().getValueAt(1, 0));
	}
}
