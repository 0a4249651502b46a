/*
 * Represents a print service found on the host by its name only. loadDefaultValues empties the
 * given collection, then adds one entity per service returned by PrinterJob.lookupPrintServices. A
 * lookup failure is reported as PTS0032 and leaves the collection empty. Framework errors are
 * logged rather than thrown to the caller.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.print.PrinterJob;

import javax.print.PrintService;

/**
 * Postscript printer available on the host
 */
public class PtsPostscriptPrinter extends AbstractEntity {

	private static final long serialVersionUID = -3148985771947464539L;
	String name;

	
	
	public static void loadDefaultValues(NoahContext context, EntityCollection postscriptPrinter) {
		try {
			// Clears the whole collection first, so the stored printers always mirror the current
			// lookup rather than accumulating.
			postscriptPrinter.removeEntities(context, 
					postscriptPrinter.createConstraints(context), 
					false, false, false);
			// Stays null if the lookup fails, which skips the loop below and leaves no printers
			// stored.
			PrintService[] printServices = null;
			try {
				printServices = PrinterJob.lookupPrintServices();
			} catch(Exception e) {
				context.handleException("PTS0032");
			}
			if(printServices != null) {
				for(int i = 0, is = printServices.length; i<is; i++) {
					PtsPostscriptPrinter ppsp = new PtsPostscriptPrinter(context, postscriptPrinter);
					// The entity keeps only the service's display name; the PrintService object
					// itself is not stored.
					ppsp.setName(printServices[i].getName());
					postscriptPrinter.putEntity(context, ppsp);
				}
			}
		} catch (NoahException e) {
			// Errors are logged and swallowed, so callers never see a NoahException from this
			// method.
			context.logException(e);
		}
	}
	
	
	public PtsPostscriptPrinter(NoahContext context, EntityCollection postscriptPrinter) 
			throws NoahException
	{
		super(context, postscriptPrinter);
	}
	
	
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
