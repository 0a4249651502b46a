/*
 * Drives the workstation's UI to check that a warehouse insertion adjustment reaches the inventory
 * view only once it is finalized. The consumable and the adjustment are stored directly through
 * the fixture. The item is then added through the adjustment's edit form, its items tab and the
 * item dialog, and the inventory is checked to be empty. Next the adjustment is finalized from its
 * list through the confirmation dialog, the stored entity's finalized field is polled, and the
 * inventory columns are read. Presses only queue work on the event thread, so each step waits for
 * its result with waitFor.
 */
package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.*;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertEquals;

import com.elvovia.medical.apps.pacs.entities.basic.PtsCurrency;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsWarehouseAdjustmentType;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.domain.common.SimpleMeasuredValue;
import com.elvovia.noah.client.rich.view.JConfirmSelectionDialog;
import com.elvovia.noah.client.rich.view.JInfoViewDialog;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;

import java.util.List;

import org.junit.Test;

/** The warehouse jobs of the workstation (run under Xvfb). */
public class WarehouseJobsTest {

	/**
	 * An insertion of 10 gloves, its item added in the adjustment's items tab, shows in the inventory
	 * once it is finalized; before it, nothing does.
	 */
	@Test(timeout = 300000)
	public void finalizingAnAdjustmentChangesTheInventory() throws Exception {
		NoahContext ctx = ctx();
		// The consumable's type is stored inline as a new SUPPLIES record, and its price is 2 in
		// EUR.
		Entity gloves = put(collection("pts.equipment.Consumables"), "name", "GLOVES", "unit", "box", "type",
				put(collection("pts.equipment.ConsumableTypes"), "name", "SUPPLIES"), "price",
				new SimpleMeasuredValue(ctx, 2, PtsCurrency.getCurrency(ctx, EntitiesSetup.getPtsBase(ctx), "EUR")));
		// The adjustment type is not created here; it is looked up by name among the types the
		// base already holds.
		Entity adjustment = put(collection("pts.equipment.WherehouseAdjustments"), "documentID", "DOC1", "type",
				AbstractEntity.findEntity(ctx, collection("pts.equipment.WherehouseAdjustmentTypes"), "name", PtsWarehouseAdjustmentType.INSERTION));
		// the list opens after the adjustment is stored, so it lists it (a refresh pressed now would race the selection)
		InfoView adjustments = open("pts.equipment.WherehouseAdjustments");
		// editing selects the row, presses EditEntity and waits for the form; detail then selects
		// the items tab.
		InfoView items = detail(editing(adjustments, adjustment.getUID()), "pts.equipment.WherehouseActions_forWherehouse_detail");
		press(items, "AddEntity");
		// press only queues AddEntity, so the item dialog has to be waited for.
		JInfoViewDialog itemDialog = dialog(JInfoViewDialog.class);
		EntityView item = (EntityView) onEdt(() -> itemDialog.getTopViewContainer().getFirstView());
		fill(item, "consumable", gloves, "quantity", 10);
		press(item, "InsertEntity");
		// waitFor keeps polling while the lambda returns null; the tab lists exactly one row once
		// the insert has landed.
		waitFor(() -> uids(items).size() == 1 ? true : null);
		InfoView inventory = open("pts.equipment.Inventory");
		// Before finalizing, the inventory has no rows, so the column is an empty list.
		assertEquals(List.of(), column(inventory, "currentQuantity"));

		// The list is opened again so that the adjustment can be selected and finalized there;
		// select waits until its row is listed.
		adjustments = open("pts.equipment.WherehouseAdjustments");
		select(adjustments, adjustment.getUID());
		press(adjustments, "FinalizeWhouseAdjs");
		// confirm presses the confirmation dialog's default button and waits until the dialog
		// closes.
		confirm(dialog(JConfirmSelectionDialog.class));
		// The entity is read anew from its collection on each poll; Boolean.TRUE.equals also copes
		// with a null field.
		waitFor(() -> Boolean.TRUE.equals(adjustment.getCollection().getEntity(ctx, adjustment.getUID()).getFieldValue(ctx, "finalized")) ? true : null);

		InfoView view = open("pts.equipment.Inventory");
		// refresh waits for the UPDATE reload, so the view shows the state after finalizing.
		refresh(view);
		// Polls until at least one row shows; the single row holds 10, the quantity of the one
		// item.
		assertEquals(List.of(10), waitFor(() -> column(view, "currentQuantity").isEmpty() ? null : column(view, "currentQuantity")));
		assertEquals(List.of("GLOVES"), column(view, "consumableName"));
	}
}
