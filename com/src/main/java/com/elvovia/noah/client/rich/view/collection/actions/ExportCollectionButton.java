/*
 * Exports the rows of a collection view to a file the user chooses. run does the choosing and
 * writing on the event dispatch thread through invokeAndWait and blocks until that is done. Write
 * errors are only logged, while failures of invokeAndWait itself go to handleException.
 * refreshViews does nothing, since exporting leaves the view unchanged.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.JCollectionView;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;

import java.io.File;

import javax.swing.SwingUtilities;

public class ExportCollectionButton extends DefaultClientTaskButton {
	private static final long serialVersionUID = -2468345911872856692L;

	public void run(final ClientTaskExecutionContext environ) 
			throws NoahException {
		
		final InfoView view = environ.getViewContext();

		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					StringDictionary dict = StringDictionary.getInstance();
					String title = dict.getString("Button.ExportEntities.tooltip");
					File output  = view.getViewContainer().getClientFrame().
							chooseDirectory(title, null, true, 1);
					// A cancelled chooser exports nothing.
					if(output == null)
						return;
					// The check is case-sensitive: "report" becomes "report.xls" in the same
					// folder, "report.xls" is kept, and "report.XLS" becomes "report.XLS.xls".
					if(!output.getName().endsWith(".xls")) {
						output = new File(output.getParent(), output.getName() + ".xls");
					}
					// A failed write is logged inside the runnable, so it does not reach the outer
					// handler.
					try {
						((JCollectionView)view).toCSV(output);
					} catch (Exception ex) {
						environ.getNoahContext().logException(ex);
					}
	          	}
			});
		} catch (Exception exception) { 
			environ.getNoahContext().handleException(exception);
		}		
	}
	
	/**
	 * Nothing to refresh after an export.
	 */
	public void refreshViews(ClientTaskExecutionContext context){
	}
}
