/*
 * Retrieves the DICOM query results selected in a collection view by submitting server tasks. Each
 * task asks the server's "Dicom" service to move its nodes. Selected studies are sent as one task
 * per study, and any other selection goes as a single task holding all nodes. After the run the
 * view is refreshed, and the button stays enabled whatever is selected.
 */
package com.elvovia.medical.apps.pacs.client.images;

import com.elvovia.medical.apps.pacs.server.dicom.DicomServerService;
import com.elvovia.medical.apps.pacs.server.dicom.query.DicomQueryNode;
import com.elvovia.medical.apps.pacs.server.dicom.query.DicomQueryStudy;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.server.ApplicationServerTask;

public class DicomRetrieveButton extends DefaultClientTaskButton {

	private static final long serialVersionUID = -4531385215212999675L;
	
	public void run(ClientTaskExecutionContext taskContext) 
		throws NoahException {
		
		NoahContext noahContext = taskContext.getNoahContext();
		
        CollectionView view = (CollectionView) taskContext.getViewContext();
		Entity[] nodes = view.getSelectedEntities();

		int n = nodes.length;
		// An empty selection submits nothing.
		if (n > 0) {

			// Only the first element decides the mode: three selected studies give three tasks of
			// one node each, while three other nodes give one task with an array of three. Every
			// element is cast to DicomQueryNode, so any other entity type throws
			// ClassCastException.
			if (nodes[0] instanceof DicomQueryStudy) {
				for (int i=0; i < n; ++i) {
			        DicomQueryNode node = (DicomQueryNode) nodes[i];
			        noahContext.executeServerTask(new RetrieveTask(
			                new DicomQueryNode[] {node}));				
				}
			}
			else {
				DicomQueryNode[] queryNodes = new DicomQueryNode[n];
				for (int i=0; i < n; ++i) {
					queryNodes[i] = (DicomQueryNode) nodes[i];
				}
				noahContext.executeServerTask(new RetrieveTask(queryNodes));
			}
		}
	}
	
	public void refreshViews(ClientTaskExecutionContext taskContext) {
        InfoView view = taskContext.getViewContext();
        view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
    }
	
	public void refreshElementStatus(ActionElement actionElement,
		InfoView viewContext) {
		// Enabled regardless of selection; with nothing selected, run simply does nothing.
		actionElement.setEnabled(true);
	}
	
    /**
     * Serializable task that carries its node array and runs on the server, where it looks up the
     * "Dicom" service and calls moveNodes on all carried nodes at once.
     */
    static class RetrieveTask implements ApplicationServerTask {
        
		private static final long serialVersionUID = -2400161643235244540L;
		
		DicomQueryNode[] nodes;
        
        RetrieveTask (DicomQueryNode[] nodes) {
        	this.nodes = nodes;
        }
        
        public Object execute(NoahContext noahContext) throws NoahException {
            DicomServerService service = (DicomServerService)noahContext.getNode()
                .getService("Dicom");
            service.moveNodes(noahContext, nodes);	
            return null;
        }
        
        public int getExecutionTimeoutSecs() {
            return 0;
        }
    }
	
	
}
