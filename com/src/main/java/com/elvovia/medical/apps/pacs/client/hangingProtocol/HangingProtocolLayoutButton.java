/*
 * Opens the layout editor for the hanging protocol shown in the current entity view. If the user
 * confirms, the edited grid is stored back on the protocol.
 */
package com.elvovia.medical.apps.pacs.client.hangingProtocol;

import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsHangingProtocol;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.action.DefaultClientJobButton;
import com.elvovia.noah.client.rich.view.entity.JEntityView;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;

public class HangingProtocolLayoutButton extends DefaultClientJobButton {

	private static final long serialVersionUID = -8040488372649431489L;

	public void run(ClientJobExecutionContext jobContext) 
			throws NoahException {
		JEntityView view = (JEntityView) jobContext.getViewContext();
		PtsHangingProtocol protocol = (PtsHangingProtocol) view.getEntity();
		HPtabDefinitions defs = protocol.getDefinitions();
		// A protocol without definitions is left alone and no dialog opens.
		if (defs != null) {
			HPtabDefinitions editResult = 
				JHangingProtocolLayoutDialog.showLayoutDialog(
					jobContext.getClientFrame(), defs);
			// A null result means the dialog was cancelled or closed; the protocol keeps its
			// original grid because the dialog only edited a clone.
			if (editResult != null) {
				protocol.setDefinitions(editResult);
			}
		}	
	}
	
	public String getName() {
		return StringDictionary.getInstance().getString("Button.HangingProtocolLayout.label");
	}
}
