package com.elvovia.medical.apps.pacs.client.schedule.view;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/**
 * The printer of the tests (a host this machine lacks): while the system property FILE names a
 * file, the default print service is one that writes PostScript into it. Registered in
 * META-INF/services/javax.print.PrintServiceLookup.
 */
public class FilePrinter extends PrintServiceLookup {
	public static final String FILE = "pts.test.printFile";
	static String file;
	static PrintService service;

	@Override
	public synchronized PrintService getDefaultPrintService() {
		String name = System.getProperty(FILE);
		if (name != null && !name.equals(file))
			try {
				service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE,
						"application/postscript")[0].getPrintService(new FileOutputStream(name));
				file = name;
			} catch (FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		return name == null ? null : service;
	}

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		return getPrintServices();
	}

	@Override
	public PrintService[] getPrintServices() {
		PrintService s = getDefaultPrintService();
		return s == null ? new PrintService[0] : new PrintService[] { s };
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}
}
