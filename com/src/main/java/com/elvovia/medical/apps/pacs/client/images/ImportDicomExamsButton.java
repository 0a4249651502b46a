/*
 * Lets the user pick an import location, collects every file in that folder and all its
 * subfolders, and passes each file through a DICOM importer. The importer hands each file to a
 * StorageSCPConsumer through the ImageConsumer adapter. The adapter and the importer are disposed
 * in a finally block whether or not the import succeeds, and the view is refreshed afterwards.
 */
package com.elvovia.medical.apps.pacs.client.images;

import com.elvovia.medical.apps.pacs.server.dicom.storage.StorageSCPConsumer;
import com.elvovia.medical.imaging.importers.DicomImageImporter;
import com.elvovia.medical.imaging.importers.ImageImporter;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultClientJobButton;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;

import java.io.File;
import java.util.ArrayList;

public class ImportDicomExamsButton extends DefaultClientJobButton {

	private static final long serialVersionUID = -99069756596004142L;
	
	public void run (ClientJobExecutionContext jobContext) 
		throws NoahException {

		NoahContext ctx = jobContext.getNoahContext();		
		DicomImageImporter importer = new DicomImageImporter(ctx);

		StorageSCPConsumer consumer = new StorageSCPConsumer(ctx, false);
		ImageConsumer imageConsumer = new ImageConsumer(consumer);
		
		try {
			File file = importer.chooseImportFile(jobContext);
			// A null choice means nothing was picked; nothing is imported and the finally block
			// still disposes both objects.
			if (file != null) {
				ArrayList<File> folders = FileTools.getAllSubfolders(file);
				folders.add(0, file);
				ArrayList<File> files = FileTools.getAllFiles(folders);
				
				importer.importAndProcessImages(jobContext, files, imageConsumer,
					false);
			}
		}
		finally {
			// The adapter is disposed first, which disposes its StorageSCPConsumer; the importer
			// follows.
			imageConsumer.dispose();
			importer.dispose();
		}
	}
	
	public void refreshViews(ClientJobExecutionContext jobContext) {
        InfoView view = jobContext.getViewContext();
        view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
    }
	
		
	public String getName() {
		return StringDictionary.getInstance().getString("Label.pts.Dicom.ImportDicomDirectory");
	}
	
    /**
     * Adapts the importer's per-file callback to the StorageSCPConsumer, treating a name ending in
     * ".gz" as compressed.
     */
    static class ImageConsumer implements ImageImporter.ImageProcessor {

    	public ImageConsumer(StorageSCPConsumer consumer) {
    		this.consumer = consumer;
    	}


        public void process(NoahContext ctx, File file) throws NoahException {
            if (file != null) {
            	// Case-sensitive suffix test: "img.dcm.gz" counts as compressed, but "IMG.GZ" does
            	// not.
            	boolean fileZipped = file.getName().endsWith(".gz");
            	consumer.consume(ctx, "SAMPLECO", file, fileZipped, 
            		"150", null);
            }
        }
        
        public void dispose() {
        	this.consumer.dispose();
        	// Nulled after disposal, so a later process call with a non-null file or a second
        	// dispose throws NullPointerException.
        	this.consumer = null;
        }
        
        StorageSCPConsumer consumer;
    }

}
