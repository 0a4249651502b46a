/*
 * Shows a message to the user in a small dialog, either with an OK button only (alert) or with OK
 * and Cancel (confirm). Each call builds a view spec with one read-only label bound to the message
 * property of an AlertEntity. It then wraps that entity in InfoViewsContents set to the
 * "entityview.Confirm" mode and opens it in the confirm dialog that the frame supplies. The
 * message is first translated and formatted through the string dictionary. Failures are logged
 * through the frame's client context rather than thrown.
 */
package com.elvovia.noah.client.rich;

import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.collection.actions.CancelButton;
import com.elvovia.noah.client.rich.view.collection.actions.ConfirmButton;
import com.elvovia.noah.client.rich.view.dialog.ConfirmActionDialog;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.LabelFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;

import java.awt.Dimension;
import java.text.MessageFormat;

public class AlertHelper {
	
	/**
	 * Copies the "entityview.EditEntity" mode into a new "entityview.Confirm" mode and empties
	 * both of its action bars, so only the buttons added here appear. The mode name must match the
	 * one alert and confirm pass to setModeName, or the dialog would not show these buttons. When
	 * okOnly is true there is only OK; otherwise Cancel follows it on the bottom bar.
	 */
	protected static EntityViewSpec createViewSpec(NoahContext context, boolean okOnly) throws NoahException {
		LabelFieldSpec message = new LabelFieldSpec("noah.ClientFrame", AlertEntity.class, "message");
		EntityViewSpec viewSpec = EntityViewSpec.createEntityViewSpec(context,
				"noah.ClientFrame", AlertEntity.class, null, 1, 1, new EntityFieldSpec[] { message },
				new int[][] { { 1, 1 } }, null);
		EntityViewModeSpec viewMode = (EntityViewModeSpec) viewSpec.getModeSpec("entityview.EditEntity");
		EntityViewModeSpec confirmMode = viewMode.copy("entityview.Confirm");
		confirmMode.getMainActionBar().removeAllActions();
		confirmMode.getBottomActionBar().removeAllActions();
		
		ActionButtonSpec action = new ActionButtonSpec("OK", ConfirmButton.class);
		confirmMode.getBottomActionBar().addAction(action, true);
		if (!okOnly) {
			ActionButtonSpec actionCancel = new ActionButtonSpec("Cancel", CancelButton.class);
			confirmMode.getBottomActionBar().addAction(actionCancel);
		}
		viewSpec.addModeSpec(confirmMode);
		return viewSpec;
	}
	
	/**
	 * Treats message as a dictionary key. For example, if the key maps to "Delete {0}?" and args
	 * is {"a.txt"}, the result is "Delete a.txt?". If the key is not in the dictionary, the text
	 * is returned unchanged and args are ignored. MessageFormat rules apply to the dictionary
	 * text, so single quotes in it act as escapes.
	 */
	public static String formatMessage(String message, String[] args) {
		StringDictionary dictionary = StringDictionary.getInstance();
		if (dictionary.stringExists(message))
			return MessageFormat.format(dictionary.getString(message), (Object[]) args);
		else
			return message;
	}
	
	/**
	 * Any exception from building the spec, formatting or opening the dialog is logged, and the
	 * method returns normally.
	 */
	public static void alert(ClientFrame frame, String message, String[] args) {
		NoahContext clientContext = frame.getClientContext();
		try {
			EntityViewSpec viewSpec = createViewSpec(clientContext, true);
			message = formatMessage(message, args);
			ConfirmActionDialog confirmDialog = frame.getConfirmActionDialog(
					StringDictionary.getInstance().getString("Dialog.Alert.title"));
			InfoViewsContents viewsContents = new InfoViewsContents();
			viewsContents.setSpec(viewSpec);
			viewsContents.setModeName("entityview.Confirm");
			viewsContents.setInfoSource(new AlertEntity(clientContext, message));
			viewsContents.setShowMessages(false);
			confirmDialog.setMargin(new Dimension(50, 40));
			confirmDialog.open(null, viewsContents);
		} catch(Exception e) {
			clientContext.logException(e);
		}
	}

	/**
	 * Builds the same dialog as alert, but with a Cancel button, and returns the dialog's
	 * isConfirmed value as read right after open returns. If any step throws, the exception is
	 * logged and false is returned, as if the user had cancelled.
	 */
	public static boolean confirm(ClientFrame frame, String message, String[] args) {
		boolean confirmed = false;
		NoahContext clientContext = frame.getClientContext();
		try {
			EntityViewSpec viewSpec = createViewSpec(clientContext, false);
			message = formatMessage(message, args);
			ConfirmActionDialog confirmDialog = frame.getConfirmActionDialog(
					StringDictionary.getInstance().getString("Dialog.Confirm.title"));
			InfoViewsContents viewsContents = new InfoViewsContents();
			viewsContents.setSpec(viewSpec);
			viewsContents.setModeName("entityview.Confirm");
			viewsContents.setInfoSource(new AlertEntity(clientContext, message));
			viewsContents.setShowMessages(false);
			confirmDialog.setMargin(new Dimension(50, 40));
			confirmDialog.open(null, viewsContents);
			confirmed = confirmDialog.isConfirmed();
		} catch(Exception e) {
			clientContext.logException(e);
		}
		return confirmed;
	}
	
	/**
	 * Entity with no parent that only carries the text shown in the dialog; the label field in
	 * createViewSpec names the "message" property, which this getter and setter back.
	 */
	static class AlertEntity extends AbstractEntity {

		private static final long serialVersionUID = -2571937144655761433L;

		String message;
		
		public AlertEntity(NoahContext context, String message) throws NoahException {
			super(context, null);
			this.message = message;
		}
		
		public String getMessage() {
			return message;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}
	}

}
