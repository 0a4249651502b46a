/*
 * Offers two ways to fill the user form selected in a collection view for the examination shown in
 * its parent entity view. run looks up the form's page class names and opens them as tabs in a
 * modal UserFormsFiller dialog, saving every page once the dialog closes. runAndOpenPdf instead
 * fills a PDF copy of the form through FormTools from stored field values, opens it in an external
 * reader, waits for the reader to exit and stores the fields read back from the file. The button
 * is enabled only while a row is selected.
 */
package com.elvovia.medical.apps.pacs.client.forms;

import com.elvovia.medical.apps.pacs.entities.basic.PtsUserForm;
import com.elvovia.medical.apps.pacs.entities.basic.PtsUserFormField;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.forms.StandardUserFormPage;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.ClientSessionContext;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.lowagie.text.DocumentException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class FillUserFormButton extends DefaultClientTaskButton {

	private static final long serialVersionUID = -5628050157381406568L;

	public String getName() {
		return "FillUserForm";
	}

	/**
	 * The view must be a CollectionView whose parent is an EntityView holding a PtsExamination;
	 * otherwise the casts throw.
	 */
	public void run(ClientTaskExecutionContext context) throws NoahException {
		NoahContext ctx = context.getNoahContext();
		InfoView view = context.getViewContext();
		ClientFrame frame = view.getViewContainer().getClientFrame();
		CollectionView collectionView = (CollectionView) view;
		PtsUserForm userForm = (PtsUserForm) collectionView.getSelectedEntity();
		PtsExamination examination = (PtsExamination) ((EntityView)view.getParentView()).getEntity();
		
		String formPageNames = userForm.getFormPages();
		openFormDialog(frame, ctx, examination.getUID(), userForm.getUID(), formPageNames);
	}

	private void openFormDialog(final ClientFrame frame, NoahContext ctx, long examinationId, long formId, String formPageNames) {
		// A null or empty page list shows an alert and opens nothing.
		if ( formPageNames == null || formPageNames.equals("") ) {
			frame.alert("Messages.Error.UserForms.NoFormPagesToOpen", null);
			return;
		}

		// Names may be separated by commas or newlines, e.g. "PageA, PageB\nPageC" gives three
		// names, trimmed when loaded below; an empty name, as from "PageA,,PageB", fails the class
		// lookup.
		String[] form_pages = formPageNames.split(",|\n");
		int n = form_pages.length;

		try {
		
			StandardUserFormPage[] pages = new StandardUserFormPage[n]; 
			Class<?> clazz;
			Constructor<?> constr;
			for ( int i = 0; i < n; i++ ) {
				try {
					// Each name must be a class in the forms package with a constructor taking a
					// context, examination UID and form UID; the first name that fails aborts the
					// whole dialog after an alert.
					clazz  = Class.forName( "com.elvovia.medical.apps.pacs.forms." + form_pages[i].trim() );
					Class<?>[] formalParms = new Class[] { NoahContext.class, long.class, long.class };
					constr = clazz.getDeclaredConstructor(formalParms);
					pages[i] = (StandardUserFormPage) constr.newInstance( ctx, examinationId, formId );
				} catch (Exception e) {
					ctx.logException(e);
					frame.alert("Messages.Error.UserForms.FormPageNotFound", new String[] { form_pages[i] });
					return;
				}
			}
	
			final UserFormsFiller dialog;
			// The dialog's owner type follows the frame's class, since UserFormsFiller has
			// separate JFrame and JDialog constructors.
			if (JFrame.class.isAssignableFrom(frame.getClass())) {
				dialog = new UserFormsFiller(ctx, (JFrame)frame, pages);
			}
			else {
				dialog = new UserFormsFiller(ctx, (JDialog)frame, pages);
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The dialog is modal, so setVisible blocks until it is closed and saveData
					// runs only afterwards.
					dialog.setVisible(true);
					dialog.saveData();
				}
			});
		}
		catch(Exception e) {
			ctx.logException(e);
			frame.alert("Messages.Error.UserForms.FormsJarNotFound", null);
		}
	}

	public void runAndOpenPdf(ClientTaskExecutionContext context) throws NoahException
	{
		NoahContext ctx = context.getNoahContext();
		InfoView view = context.getViewContext();
		try {
			// Grab examination entity
			CollectionView collectionView = (CollectionView) view;
			PtsUserForm userForm = (PtsUserForm) collectionView.getSelectedEntity();
			PtsExamination examination = (PtsExamination) ((EntityView)view.getParentView()).getEntity();
	
			// Fill the file
			String formName = userForm.getName();
	
			if (FormTools.formExists(formName)) {
				// Null when no field is stored yet for this form and examination.
				HashMap<String,PtsUserFormField> fields = FormTools.getFilledFormFields(ctx, formName, examination);
				File formFile = null;
				// Without a client session there is no server URL to build from, so the method
				// returns silently.
				if (!(ctx instanceof ClientSessionContext))
					return;
				ClientSessionContext csc = (ClientSessionContext) ctx;
				URL myServer = csc.getCurrentServerURL();
				// The server URL plus "/forms/#FDF" is passed to FormTools.editForm as the upload
				// URL.
				String posturl = myServer.toString() + "/forms/#FDF";
				Noah.getClientFrameContextManager().loadContexts(ctx);
				// A fresh form is generated when no fields are stored yet; otherwise the form is
				// filled with the stored values.
				if (fields == null || fields.isEmpty()) {
					formFile = FormTools.editForm(formName, posturl);
				} else {
					formFile = FormTools.editForm(formName, posturl, fields);
				}
		
				// Open the acrobat reader to display the file
				if (formFile != null) {
					// Looks for the reader executable by searching under the Program Files
					// directory; if none is found an alert is shown.
					File f = FileTools.findApplication(new File("C:\\Program Files\\"), "Adobe", "AcroRd32\\.exe");
					if (f != null)
					{
						String acrobat = f.getAbsolutePath();
						String command = "\"" + acrobat + "\" " + "\"" + formFile.getAbsolutePath() + "\"";
						try {
							    System.out.println("Spawning Acrobat....");
							    // waitFor blocks this thread until the reader exits, so the fields
							    // below are read only after the user has finished with the file.
							    Process process = Runtime.getRuntime().exec(command);
					  	        int exitValue = process.waitFor();
					  	        if (exitValue != 1)
					  	        {
								   ctx.logInfo("Alert.UserForms.CannotCreate", new String[] { exitValue+"", formName });
					  	        }
					  	        
					  	        // The values read back are stored for the examination, over any stored
					  	        // field of the same name.
					  	        for (PtsUserFormField field : FormTools.extractFormFields(ctx, formFile).values()) {
					  	        	PtsUserFormField stored = fields == null ? null : fields.get(field.getFieldName());
					  	        	if (stored != null) {
					  	        		stored.setStringValue(field.getStringValue());
					  	        		// Reusing the stored entity keeps its identity and links;
					  	        		// only its string value changes.
					  	        		field = stored;
					  	        	} else {
					  	        		// A field new to this examination is linked to the form
					  	        		// and examination before being stored.
					  	        		field.setForm(ctx, userForm);
					  	        		field.setExamination(ctx, examination);
					  	        	}
					  	        	field.getCollection().putEntity(ctx, field);
					  	        }
					  	        
					  	} catch (Exception exc) {
							// A failure to start the reader or to read the fields back is printed
							// and shown as an alert; nothing is rethrown.
							System.out.println(exc.toString());	
							context.getClientFrame().alert("Alert.AcrobatReader.CannotExecute", null);        
						}
					}
					else {
						context.getClientFrame().alert("Alert.AcrobatReader.CannotFind", null);
					}						
				} else {
					context.getClientFrame().alert("Alert.UserForms.CannotCreate", null);
				}
			} else {
				context.getClientFrame().alert("Alert.UserForms.EmptyFormIsMissing", null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			context.getClientFrame().alert("Alert.UserForms.CannotCreate", null);
		} catch (DocumentException e) {
			e.printStackTrace();
			context.getClientFrame().alert("Alert.UserForms.CannotCreate", null);
		}
	}
	
	public void refreshViews(ClientTaskExecutionContext context) {
		// Nothing to do.
	}

	public void refreshElementStatus(ActionElement element, InfoView view) {
		PtsExamination examination = (PtsExamination) ((EntityView)view.getParentView()).getEntity();
		long examinationUID = examination.getUID();
		element.setEnabled(((CollectionView)view).isAnyRowSelected() && examinationUID != Long.MAX_VALUE);
	}

}
