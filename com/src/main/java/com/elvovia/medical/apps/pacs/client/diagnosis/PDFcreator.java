/*
 * Builds a diagnosis report for one examination as a PDF and returns its absolute path, or returns
 * null after logging any failure. Five StringTemplate files are read as ISO-8859-7 from the
 * reports path: the index, a common page header and footer, and a diagnosis header and footer. The
 * four inner templates are filled with department, patient, examination, category, doctor and
 * secretary data, rendered to strings and set as attributes of the index. The index is saved as
 * UTF-8 HTML in a temporary reports folder. ITextRenderer then lays out that HTML into a temporary
 * PDF, and the HTML is deleted.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamSubCategory;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsSecretary;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.StringTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import org.antlr.stringtemplate.StringTemplate;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class PDFcreator {

    /**
     * Called by PreviewDiagnosisButton. The examination must carry diagnosis text, because its
     * content fills the index's diagnosisText attribute.
     */
    public static String createDiagnosisPdf(NoahContext ctx, PtsExamination examination) {
        File templatesFolder = PTSInitializer.REPORTS_PATH;
        // The reports folder must already exist: createTempFile throws IOException for a missing
        // directory, which ends in a null result.
        File reportsFolder = new File(EntitiesSetup.getTempFolder(), "reports");
        OutputStream os = null;
        try {
            File htmlFile = File.createTempFile("diagn", ".html", reportsFolder); 
            // Marked for deletion at JVM exit as a fallback; a successful run deletes the file
            // directly after the PDF is rendered.
            htmlFile.deleteOnExit();
            
        
            // index
            String indexTemplateText = FileTools.loadTextFile(new File(templatesFolder, "templates/diagnosis/index.st"), "ISO-8859-7");
            StringTemplate indexTemplate = new StringTemplate(indexTemplateText);
        
            // page header
            String templateText = FileTools.loadTextFile(new File(templatesFolder, "templates/common/header.st"), "ISO-8859-7");
            StringTemplate pageHeaderTemplate = new StringTemplate(templateText);
        
            PtsDepartment department = examination.getDepartment(ctx);
            // Without a department, both header attributes become empty strings.
            if (department != null ) { 
                pageHeaderTemplate.setAttribute("modalityDeptName", StringTools.filterHtmlEntities(department.getName()));
                PtsDoctor departmentHead = department.getDepartmentHead(ctx);
                if (departmentHead != null) {
                    // A missing title gives "". So a head with title "Dr" and full name "John Doe"
                    // shows "Dr John Doe", and without a title just "John Doe".
                    String title = (departmentHead.getTitle(ctx) != null ? departmentHead.getTitle(ctx).getName() : "");
                    String deptHead = "";
                    if (title.equals("")) {
                        deptHead = StringTools.filterHtmlEntities(departmentHead.getFullName());
                    } else {
                        deptHead = StringTools.filterHtmlEntities(title + " " + departmentHead.getFullName());    
                    }
                    
                    pageHeaderTemplate.setAttribute("departmentHead", deptHead);
                } else {
                    pageHeaderTemplate.setAttribute("departmentHead", "");
                }
            } else {
                pageHeaderTemplate.setAttribute("modalityDeptName", "");
                pageHeaderTemplate.setAttribute("departmentHead", "");
            }
        
        
            //footer
            templateText = FileTools.loadTextFile(new File(templatesFolder, "templates/common/footer.st"), "ISO-8859-7");
            StringTemplate footerTemplate = new StringTemplate(templateText);
        
    
            /* diagnosis header */
            templateText = FileTools.loadTextFile(new File(templatesFolder, "templates/diagnosis/header.st"), "ISO-8859-7");
            StringTemplate diagnosisHeaderTemplate = new StringTemplate(templateText);
            diagnosisHeaderTemplate.setAttribute("patient", examination.getPatient(ctx));
            diagnosisHeaderTemplate.setAttribute("examination", examination);
            // Only the diagnosis header registers this Date renderer; the other templates register
            // none.
            diagnosisHeaderTemplate.registerRenderer(Date.class, new StringTemplateDateRenderer());
            // Set only when the examination has a modality, yet the value is the department's
            // report name, or empty when there is no department.
            if ( examination.getModality(ctx)  != null) {
                diagnosisHeaderTemplate.setAttribute("modalityDepartmentReportName", StringTools.filterHtmlEntities( (department != null ? department.getReportName() : "") ));
            }
            if ( examination.getClinic(ctx)  != null) {
                diagnosisHeaderTemplate.setAttribute("clinicName", StringTools.filterHtmlEntities(examination.getClinic(ctx).getName()));                
            }

            diagnosisHeaderTemplate.setAttribute("examDate", examination.getDate(ctx));    
            
            // create categories vector
            Vector v = new Vector(); 
            // Each of the six category and subcategory pairs becomes an HTML title fragment. Pairs
            // with no category yield "" and are skipped, so the list holds zero to six entries in
            // slot order. For example, if only the base pair and pair 3 are set, the list has two
            // entries.
            String sCatSubCat = "";
            sCatSubCat = getCategoryReportTitle(examination.getCategory(ctx), examination.getSubCategory(ctx));
            if (!sCatSubCat.isEmpty()) v.add(sCatSubCat);
    
            sCatSubCat = getCategoryReportTitle(examination.getCategory1(ctx), examination.getSubCategory1(ctx));
            if (!sCatSubCat.isEmpty()) v.add(sCatSubCat);
    
            sCatSubCat = getCategoryReportTitle(examination.getCategory2(ctx), examination.getSubCategory2(ctx));
            if (!sCatSubCat.isEmpty()) v.add(sCatSubCat);
    
            sCatSubCat = getCategoryReportTitle(examination.getCategory3(ctx), examination.getSubCategory3(ctx));
            if (!sCatSubCat.isEmpty()) v.add(sCatSubCat);
    
            sCatSubCat = getCategoryReportTitle(examination.getCategory4(ctx), examination.getSubCategory4(ctx));
            if (!sCatSubCat.isEmpty()) v.add(sCatSubCat);
    
            sCatSubCat = getCategoryReportTitle(examination.getCategory5(ctx), examination.getSubCategory5(ctx));
            if (!sCatSubCat.isEmpty()) v.add(sCatSubCat);

            // Copied into an array so the template receives a multi-valued attribute with one
            // element per fragment.
            Object [] values = new Object[v.size()];
            for (int i = 0; i < v.size(); i++) {
                values[i] = v.get(i);
            }
    
            diagnosisHeaderTemplate.setAttribute("catSubCategories", values);
    
    
            // diagnosisFooter
            templateText = FileTools.loadTextFile(new File(templatesFolder, "templates/diagnosis/footer.st"), "ISO-8859-7");
            StringTemplate diagnosisFooterTemplate = new StringTemplate(templateText); 

            // Doctor attributes are set only when that doctor exists, and the title attribute also
            // needs a title. FNameLName joins first and last name with one space, so "John" and
            // "Doe" give "John Doe".
            if (examination.getFirstDiagnosingDoctor(ctx) != null) {
                diagnosisFooterTemplate.setAttribute("firstDiagnosingDoctorName", StringTools.filterHtmlEntities(examination.getFirstDiagnosingDoctor(ctx).getFullName()));
                diagnosisFooterTemplate.setAttribute("firstDiagnosingDoctorFNameLName", StringTools.filterHtmlEntities(examination.getFirstDiagnosingDoctor(ctx).getFirstName() + " " + examination.getFirstDiagnosingDoctor(ctx).getLastName()));
                if (examination.getFirstDiagnosingDoctor(ctx).getTitle(ctx) != null) {
                    diagnosisFooterTemplate.setAttribute("firstDiagnosingDoctorTitle", StringTools.filterHtmlEntities(examination.getFirstDiagnosingDoctor(ctx).getTitle(ctx).getName()));
                }
            }
            if (examination.getDiagnosingDoctor(ctx) != null) {
                diagnosisFooterTemplate.setAttribute("diagnosingDoctorName", StringTools.filterHtmlEntities(examination.getDiagnosingDoctor(ctx).getFullName()));
                diagnosisFooterTemplate.setAttribute("diagnosingDoctorFNameLName", StringTools.filterHtmlEntities(examination.getDiagnosingDoctor(ctx).getFirstName() + " " + examination.getDiagnosingDoctor(ctx).getLastName()));
                if (examination.getDiagnosingDoctor(ctx).getTitle(ctx) != null) {
                    diagnosisFooterTemplate.setAttribute("diagnosingDoctorTitle", StringTools.filterHtmlEntities(examination.getDiagnosingDoctor(ctx).getTitle(ctx).getName()));
                }        
            }
        
            if (examination.getDiagnosisText(ctx) != null) {
                if (examination.getDiagnosisText(ctx).getSecretary(ctx) != null) {
                    PtsSecretary sec = examination.getDiagnosisText(ctx).getSecretary(ctx);
                    String sFirstName = sec.getFirstName();
                    String sLastName = sec.getLastName();                
                    // Initials take the first character of each name, so "John" and "Doe" give
                    // "J.D.".
                    String initials = sFirstName.substring(0, 1) + "." + sLastName.substring(0, 1) + ".";
                    diagnosisFooterTemplate.setAttribute("diagnosisTypedBy", StringTools.filterHtmlEntities(examination.getDiagnosisText(ctx).getSecretary(ctx).getFullName()));
                    diagnosisFooterTemplate.setAttribute("diagnosisTypedByInitials", StringTools.filterHtmlEntities(initials));
                }
            }
        
            // Each inner template is rendered to a finished string here, so the index embeds text
            // rather than templates.
            indexTemplate.setAttribute("pageHeader", pageHeaderTemplate.toString());
            indexTemplate.setAttribute("pageFooter", footerTemplate.toString());
            indexTemplate.setAttribute("diagnosisHeader", diagnosisHeaderTemplate.toString());
            // The diagnosis text is set without filterHtmlEntities, unlike the other values.
            indexTemplate.setAttribute("diagnosisText", examination.getDiagnosisText(ctx).getText());
            indexTemplate.setAttribute("diagnosisFooter", diagnosisFooterTemplate.toString());
        
            // save to html file
            FileTools.saveTextFile(htmlFile, indexTemplate.toString(), "UTF-8", false);
        
            // convert to pdf
            File pdfFile = File.createTempFile("diagn", ".pdf", reportsFolder); 
            pdfFile.deleteOnExit();
            // Held in a variable declared outside the try so the finally block can close it when
            // rendering fails.
            os = new FileOutputStream(pdfFile.getAbsolutePath());
        
            ITextRenderer renderer = new ITextRenderer();
                        
            renderer.getFontResolver().flushCache();
            // Tahoma regular and bold are registered with the Cp1253 Greek encoding; the paths
            // assume a Windows fonts folder. Where that is absent, the PDF keeps the built-in fonts.
            try {
                renderer.getFontResolver().addFont("C:\\windows\\fonts\\tahoma.ttf", "Cp1253", false);
                renderer.getFontResolver().addFont("C:\\windows\\fonts\\tahomabd.ttf", "Cp1253", false);
            } catch (IOException e) {
            }
            // setDocument reads back the UTF-8 HTML saved above. layout must run after it and
            // before createPDF, which writes the laid-out pages into the stream.
            renderer.setDocument(htmlFile);
            renderer.layout();
            renderer.createPDF(os);
            os.close();
            // Cleared after closing so the finally block does not close it again.
            os = null;
            // The HTML is deleted only on success; after a failure it waits for deleteOnExit.
            htmlFile.delete();
            return pdfFile.getAbsolutePath();
            
        } catch (Exception e) {
        	ctx.logException(e);
            return null;
        } finally {
            // A close failure here is ignored, since the return value is already decided.
            if (os != null) { try { os.close(); } catch (IOException e) {} }
        }
        
    }
    
    /**
     * Builds the HTML title for one category slot, passing each text through filterHtmlEntities. A
     * null category gives "", and a category alone gives one title1 paragraph with its name. A
     * subcategory without a report title gives "Category : Subcategory" in title1. A report title
     * gives a title1 paragraph, plus a title2 paragraph when a subtitle exists. A subtitle is
     * ignored when there is no report title.
     */
    private static String getCategoryReportTitle(PtsExamCategory category, PtsExamSubCategory subCategory) {
        StringBuilder sb = new StringBuilder();
        
        if (category != null) {
            if (subCategory != null) {
            	if (subCategory.getReportTitle() != null) {
            		if (subCategory.getReportSubtitle() != null) {
                                sb.append("<p class=\"title1\">");
                                sb.append(StringTools.filterHtmlEntities(subCategory.getReportTitle())); 
                                sb.append("</p><p class=\"title2\">");
                                sb.append(StringTools.filterHtmlEntities(subCategory.getReportSubtitle()));
                                sb.append("</p>");
            		} else {
                                sb.append("<p class=\"title1\">");
                                sb.append(StringTools.filterHtmlEntities(subCategory.getReportTitle()));
                                sb.append("</p>");    
            		}
                } else {
                        sb.append("<p class=\"title1\">");
                        sb.append(StringTools.filterHtmlEntities(category.getName()));
                        sb.append(" : ");
                        sb.append(StringTools.filterHtmlEntities(subCategory.getName()));
                        sb.append("</p>");    
                }        
            } else {
                    sb.append("<p class=\"title1\">");
                    sb.append(StringTools.filterHtmlEntities(category.getName()));
                    sb.append("</p>");    
            }
        }
        
        return sb.toString();
    }
    
}
