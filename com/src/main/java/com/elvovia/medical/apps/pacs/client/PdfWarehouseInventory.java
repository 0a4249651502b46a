/*
 * Builds a warehouse inventory PDF and opens it in an external PDF reader. Every row of the
 * inventory table becomes a map that StringTemplate places, with header and footer templates, into
 * an HTML page saved to a temp file. ITextRenderer then lays that page out into a temp PDF. The
 * first matching reader found under the program files folder is started on it. Errors are logged
 * through the context; a missing or failing reader gets an alert.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.StringTools;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.antlr.stringtemplate.AttributeRenderer;
import org.antlr.stringtemplate.StringTemplate;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class PdfWarehouseInventory extends DefaultClientTaskButton {

	public String getName() {
		return "WherehouseInventory";
	}

	private static final long serialVersionUID = 2582713501111948137L;

	@Override
	public void run(ClientTaskExecutionContext ctx1) throws NoahException {

		NoahContext ctx = ctx1.getNoahContext();	

	      File reportsPath = PTSInitializer.REPORTS_PATH;
	      // Both temp files are created in this folder.
	      File reportsTempFolder = new File(EntitiesSetup.getTempFolder(), "reports");

	      OutputStream out = null;
	      
	      try {
	    	    
	    	  	// Temp document
	    	  
			    File inputHTML = File.createTempFile("inventory", ".html", reportsTempFolder);
			    inputHTML.deleteOnExit();
	    	  
			    // reports template
			    			    			    
			    String htmlTemplate 	= FileTools.loadTextFile( new File(reportsPath, "templates/inventory/index.st"), "ISO-8859-7");
			    // Templates are read as ISO-8859-7, while the filled page is later saved as UTF-8.
			    StringTemplate indexTemplate = new StringTemplate(htmlTemplate);
				
			    String headerTemplate 	= FileTools.loadTextFile( new File(reportsPath, "templates/common/header.st"), "ISO-8859-7");
			    StringTemplate headerStTemplate = new StringTemplate(headerTemplate);
				
			    String footerTemplate 	= FileTools.loadTextFile( new File(reportsPath, "templates/common/footer.st"), "ISO-8859-7");
			    StringTemplate footerStTemplate = new StringTemplate(footerTemplate);
			    
			    String diagnHeaderTemplate 	= FileTools.loadTextFile( new File(reportsPath, "templates/inventory/header.st"), "ISO-8859-7");
			    StringTemplate diagnHeaderStTemplate = new StringTemplate(diagnHeaderTemplate);
				
			    // template data
			    
				ArrayList consList = new ArrayList();
				
				//get consumables
				
				JdbcEntityBase base = (JdbcEntityBase) EntitiesSetup.getPtsBase(ctx);
				Connection connection = base.getConnection(ctx);
				// Query errors stop the report and reach the outer handler; the connection is
				// closed in every case.
				try {
					Statement stat = connection.createStatement();
					
					ResultSet resultSet = stat.executeQuery(	"select " +
																"consumableName, " +
																"consumableType, " +
																"consumableUnit, " +
																"currentQuantity, " +
																"reorderQuantity, " +
																"reorderDiff " +
																"from elvovia.evo_inventory");
					// Each row becomes a map whose keys (consName, consType, consUnit, countQuant,
					// countReorder, countDiff) are the names the inventory template reads.
					while (resultSet.next()) {
						String name  = resultSet.getString(1);
						String type   = resultSet.getString(2);
						String unit  	= resultSet.getString(3);
						int quantity   = resultSet.getInt(4);
						int reorderQuantity   = resultSet.getInt(5);
						int reorderDiff   = resultSet.getInt(6);
						
						HashMap resultMap = new HashMap();
						resultMap.put("consName", name);
						resultMap.put("consType", type);
						resultMap.put("consUnit", unit);
						resultMap.put("countQuant", quantity);
						resultMap.put("countReorder", reorderQuantity);
						resultMap.put("countDiff", reorderDiff);
						consList.add(resultMap);
					}
					resultSet.close();
					stat.close();
				} finally {	
					try { connection.close(); } catch (Exception err) {}	
				}
				Object[] consListArray = consList.toArray();

				
			    // Header, footer and section header get no attributes, so their text is inserted
			    // as loaded.
			    indexTemplate.setAttribute("pageHeader", headerStTemplate.toString());
			    indexTemplate.setAttribute("pageFooter", footerStTemplate.toString());
			    indexTemplate.setAttribute("diagnosisHeader", diagnHeaderStTemplate.toString());
			    indexTemplate.setAttribute("consumables", consListArray);		

				// render temp xhtml document
			    FileTools.saveTextFile(inputHTML, indexTemplate.toString(), "UTF-8", false);
			    
				// create output document and stream

				File inventoryPdf = File.createTempFile("diagn", ".pdf", reportsTempFolder);
				// Named with the "diagn" prefix and removed when the JVM exits, so the reader
				// keeps it open only for the session.
				inventoryPdf.deleteOnExit();
			    out = new FileOutputStream(inventoryPdf.getAbsolutePath());
			    
			    // provide document to Flying Saucer API
			    
			    ITextRenderer renderer = new ITextRenderer();
				// The font cache is cleared before the fonts are added.
				renderer.getFontResolver().flushCache();
			    // Both fonts are registered with the Cp1253 encoding from the Windows font folder;
			    // where that is absent, the PDF keeps the built-in fonts.
			    try {
			    	renderer.getFontResolver().addFont("C:\\windows\\fonts\\tahoma.ttf", "Cp1253", false);
			    	renderer.getFontResolver().addFont("C:\\windows\\fonts\\tahomabd.ttf", "Cp1253", false);
			    } catch (IOException e) {
			    }
	
			    renderer.setDocument(inputHTML);
			    renderer.layout();			    
			    renderer.createPDF(out);
			    // Cleared after closing so the finally block does not close it a second time.
			    out.close();
			    out = null;
			    
			    inputHTML.delete();

				// open pdf in Acrobat Reader
		
				File acrobatReader = FileTools.findApplication( new File("C:\\Program Files\\"),
																"Adobe",			
																"AcroRd32\\.exe|Acrobat\\.exe");
			
				if (acrobatReader != null) {
					
					// The command is the quoted reader path, then the parameters, then the quoted
					// PDF path. The default parameters are a single space, which is all that
					// separates the two paths.
					String execCommand = 	"\"" + acrobatReader.getAbsolutePath() + "\"" + 
														getAcrobatReaderParameters() +
														"\"" + inventoryPdf.getAbsolutePath() + "\"";
					
					// Any failure to start the reader, an IOException included, gets the alert.
					try {					
						Runtime.getRuntime().exec(execCommand);
					}
					catch (Exception err) {
						ctx1.getClientFrame().alert("Alert.AcrobatReader.CannotExecute", null);
					}
				}
				else {
					ctx1.getClientFrame().alert("Alert.AcrobatReader.CannotFind", null);
				}

		} catch (Exception err) {
			ctx.logException(err);
		}
		finally {
			
			// Only set here when an error struck between opening the stream and closing it after
			// rendering.
			if (out != null) {
				try {
					out.close();
				} catch (IOException err2) {
					
				}
			}
		}

		
	}


	/**
	 * Hook for subclasses; what it returns goes between the two quoted paths, so it needs a space
	 * on each side.
	 */
	protected String getAcrobatReaderParameters() {	
		return " ";
	}  
	
	@Override
	public void refreshViews(ClientTaskExecutionContext ctx) {

	}

	@Override
	public void refreshElementStatus(ActionElement element, 
			InfoView activeView) {					
	
		// Always enabled, whatever the active view.
		element.setEnabled(true);
		
	}

	/**
	 * Formats Date attributes with the format name used as a SimpleDateFormat pattern, e.g.
	 * "dd/MM/yyyy". A non-Date value or a bad pattern becomes an IllegalArgumentException naming
	 * the format.
	 */
	public class StringTemplateDateRenderer implements AttributeRenderer {

	    public String toString(Object o) {
	        return o.toString();
	    }

	    public String toString(Object o, String formatName) {

	        try {
	            return new SimpleDateFormat(formatName).format((Date) o);
	        } catch (Exception e) {
	            throw new IllegalArgumentException("Unsupported format: " + formatName);
	        }
	    }
	}

	/**
	 * Without a format name, strips HTML entities from the value's text through StringTools. With
	 * one, it formats Dates exactly as the date renderer does.
	 */
	public class HtmlEntitiesStripperRenderer implements AttributeRenderer {

	    public String toString(Object o) {
	        return StringTools.filterHtmlEntities(o.toString());
	    }

	    public String toString(Object o, String formatName) {

	        try {
	            return new SimpleDateFormat(formatName).format((Date) o);
	        } catch (Exception e) {
	            throw new IllegalArgumentException("Unsupported format: " + formatName);
	        }
	    }
	}

}
