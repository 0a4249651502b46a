/*
 * Prints a collection view: run calls print on the event dispatch thread through invokeAndWait and
 * blocks until it returns. Print errors are logged inside the runnable, while failures of
 * invokeAndWait itself go to handleException. refreshViews stays empty because printing does not
 * change the view.
 */
package com.elvovia.noah.client.rich.view.collection.actions;

import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.JCollectionView;
import com.elvovia.noah.common.NoahException;

import javax.swing.SwingUtilities;

public class PrintCollectionButton extends DefaultClientTaskButton {
	private static final long serialVersionUID = -7386477311486129851L;
	
	public void run (final ClientTaskExecutionContext environ) throws NoahException {
		final InfoView view = environ.getViewContext();
		
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try{
						((JCollectionView)view).print();
					}catch(Exception e){
						environ.getNoahContext().logException(e);
					}
	          	}
			});
		} catch (Exception exception) { 
			environ.getNoahContext().handleException(exception);
		}		
	}
	
	/**
	 * Nothing to refresh after printing.
	 */
	public void refreshViews(ClientTaskExecutionContext context){
	}
}
