/*
 * Builds a PDF history for one patient and opens it in Acrobat Reader, offered as the sub-actions
 * ExamHistory and DiagnosisHistory. run takes the patient from the current view and loads
 * StringTemplate files from the reports folder. It fills a patient header with rows for the
 * patient's examinations, renders everything to a temporary HTML file, and converts that to PDF
 * with Flying Saucer's ITextRenderer before launching the reader. DiagnosisHistory adds diagnosis
 * text and doctor names to each row; any other identifier leaves them out. Exceptions during the
 * build are logged through the context, not rethrown.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.action.DefaultSubAction;
import com.elvovia.noah.client.rich.view.action.SubActionModel;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.StringTools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.find.EntityCollectionSorting;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.antlr.stringtemplate.AttributeRenderer;
import org.antlr.stringtemplate.StringTemplate;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class PatientReportsButton extends DefaultClientTaskButton implements
		SubActionModel {

	private static final long serialVersionUID = 2582713501111948137L;

	/**
	 * Lets templates format Date attributes with a pattern; a bad pattern or a non-Date value
	 * surfaces as IllegalArgumentException.
	 */
	public class StringTemplateDateRenderer implements AttributeRenderer {

		public String toString(Object o) {
			return o.toString();
		}

		public String toString(Object o, String pattern) {

			try {
				return new SimpleDateFormat(pattern).format((Date) o);
			} catch (Exception ex) {
				throw new IllegalArgumentException("Unsupported format: "
						+ pattern);
			}
		}

	}

	public String getName() {
		return "PatientReports";
	}

	@Override
	public void run(ClientTaskExecutionContext ctx) throws NoahException {
		NoahContext context = ctx.getNoahContext();

		InfoView infoView = ctx.getViewContext();
		PtsPatient patient = null;
		OutputStream out = null;

		// An EntityView counts only when its info source class is exactly PtsPatient; a
		// CollectionView's selected entity is cast directly. With neither, patient stays null, the
		// getExaminations call below throws, and the outer catch logs it, so no report appears.
		if (infoView instanceof EntityView) {
			InfoSource infoSource = infoView.getInfoSource();
			if (infoSource.getClass() == PtsPatient.class)
				patient = (PtsPatient) infoSource;
		} else if (infoView instanceof CollectionView) {
			CollectionView collectionView = (CollectionView) infoView;
			patient = (PtsPatient) collectionView.getSelectedEntity();
		}

		// The value is the identifier string given in getSubActions; with no sub-action it is
		// null, which takes the ExamHistory path.
		SubActionModel.SubAction action = ctx.getTrigger().getSubAction();
		String actionIdentifier = action != null ? (String) action.getValue()
				: null;

		File reportsFolder = PTSInitializer.REPORTS_PATH;
		// File.createTempFile throws IOException if this folder does not exist, which ends the run
		// in the outer catch.
		File tempFolder = new File(EntitiesSetup.getTempFolder(), "reports");

		try {
			File tempHistoryFile = File.createTempFile("patHist", ".html",
					tempFolder);
			// Deletion on exit is a fallback; the HTML file is also deleted explicitly once the
			// PDF is written.
			tempHistoryFile.deleteOnExit();

			// read in the template files
			String templateSource;
			// Templates are read as ISO-8859-7 (Greek), while the rendered HTML is saved as UTF-8
			// further down.
			templateSource = FileTools.loadTextFile(new File(reportsFolder,
					"templates/patientExamHistory/index.st"), "ISO-8859-7"); //$NON-NLS-1$ //$NON-NLS-2$
			StringTemplate st = new StringTemplate(templateSource);

			templateSource = FileTools.loadTextFile(new File(reportsFolder,
					"templates/common/header.st"), "ISO-8859-7"); //$NON-NLS-1$ //$NON-NLS-2$
			StringTemplate header = new StringTemplate(templateSource);
			header.setAttribute("modalityDeptName", "");

			templateSource = FileTools.loadTextFile(new File(reportsFolder,
					"templates/common/footer.st"), "ISO-8859-7"); //$NON-NLS-1$ //$NON-NLS-2$
			StringTemplate footer = new StringTemplate(templateSource);

			templateSource = FileTools.loadTextFile(new File(reportsFolder,
					"templates/patientExamHistory/header.st"), "ISO-8859-7"); //$NON-NLS-1$ //$NON-NLS-2$
			StringTemplate patHeader = new StringTemplate(templateSource);
			// The Date renderer is registered only on the patient header, so date format patterns
			// apply only inside that template.
			patHeader.registerRenderer(Date.class,
					new StringTemplateDateRenderer());

			patHeader.setAttribute("patient", patient);

			EntityCollection exams = patient.getExaminations(context);
			EntityFindConstraints ex_constr = exams.createConstraints(context);
			EntityCollectionSorting esort = ex_constr.getSorting();
			esort.addOrderByField(new OrderByField("date", false));
			esort.addOrderByField(new OrderByField("time", false));
			EntityFindSet ex_res = exams.findEntities(context, ex_constr, 10);
			if (ex_res.getSize() > 0) {
				Object[] exRows = new Object[ex_res.getSize()];
				// The find set is indexed from 1 while exRows starts at 0, hence exRows[i - 1].
				for (int i = 1; i <= ex_res.getSize(); i++) {
					PtsExamination exam = (PtsExamination) ex_res
							.getEntityAt(context, i);
					Map<String, Object> exRow = new HashMap<String, Object>();

					// Free text goes through filterHtmlEntities before entering the HTML; a key
					// left unset makes StringTemplate render that attribute as empty.
					if (exam.getModality(context) != null)
						exRow.put("type", StringTools.filterHtmlEntities(exam
								.getModality(context).getType(context)
								.getName(context)));
					if (exam.getComments() != null
							&& !exam.getComments().equals(""))
						exRow.put("comment", StringTools.filterHtmlEntities(exam
								.getComments()));
					exRow.put("id", exam.getUID());
					exRow.put("date", exam.getDate(context));
					// Diagnosis and doctor fields are added only for DiagnosisHistory, and a
					// doctor's title only when the doctor has one.
					if ("DiagnosisHistory".equals(actionIdentifier)) {
						if (exam.getDiagnosisText(context) != null
								&& !(exam.getDiagnosisText(context).getText()
										.equals("")))
							exRow.put("diagnosis", exam
									.getDiagnosisText(context).getText());
						if (exam.getFirstDiagnosingDoctor(context) != null) {
							exRow
									.put(
											"firstDiagnosingDoctorName",
											StringTools
													.filterHtmlEntities(exam
															.getFirstDiagnosingDoctor(
																	context)
															.getFullName()));
							if (exam.getFirstDiagnosingDoctor(context)
									.getTitle(context) != null)
								exRow
										.put(
												"firstDiagnosingDoctorTitle",
												StringTools
														.filterHtmlEntities(exam
																.getFirstDiagnosingDoctor(
																		context)
																.getTitle(
																		context)
																.getName()));
						}

						if (exam.getDiagnosingDoctor(context) != null) {
							exRow
									.put(
											"diagnosingDoctorName",
											StringTools
													.filterHtmlEntities(exam
															.getDiagnosingDoctor(
																	context)
															.getFullName()));
							if (exam.getDiagnosingDoctor(context).getTitle(
									context) != null)
								exRow
										.put(
												"diagnosingDoctorTitle",
												StringTools
														.filterHtmlEntities(exam
																.getDiagnosingDoctor(
																		context)
																.getTitle(
																		context)
																.getName()));
						}
					}

					// Joins subcategory names with "<br />" so each sits on its own line: for A,
					// B, C the result is "A<br />B<br />C"; one name stands alone; none gives an
					// empty string.
					Object[] catNames = exam.getSubcategoriesArray(context,
							true);
					StringBuilder catBuf = new StringBuilder("");
					switch (catNames.length) {
					case 0:
						break;
					case 1:
						catBuf.append(StringTools
								.filterHtmlEntities((String) catNames[0]));
						break;
					default:
						for (int j = 0; j < catNames.length - 1; j++) {
							catBuf.append(
									StringTools
											.filterHtmlEntities((String) catNames[j]))
									.append("<br />");
						}
						catBuf.append(StringTools
								.filterHtmlEntities((String) catNames[catNames.length - 1]));
						break;
					}
					exRow.put("category", catBuf.toString());
					exRows[i - 1] = exRow;
				}
				// With no examinations, the attribute is never set and the template gets no rows.
				patHeader.setAttribute("examinations", exRows);
			}

			// Nested templates are rendered to strings first and inserted as finished text into
			// the page template.
			st.setAttribute("pageHeader", header.toString());
			st.setAttribute("pageFooter", footer.toString());

			st.setAttribute("historyHeader", patHeader.toString());

			FileTools.saveTextFile(tempHistoryFile, st.toString(), "UTF-8",
					false);

			File tempFile = File.createTempFile("temp", ".pdf", tempFolder);
			tempFile.deleteOnExit();
			// out is kept in a field-level variable so the finally block can close it if rendering
			// fails midway.
			out = new FileOutputStream(tempFile.getAbsolutePath());

			ITextRenderer itr = new ITextRenderer();
			// Tahoma regular and bold are registered with the Cp1253 (Greek) encoding so Greek
			// text shows in the PDF. The paths point to the Windows fonts folder; where that is
			// absent, the PDF keeps the built-in fonts.
			try {
				itr.getFontResolver().addFont("C:\\windows\\fonts\\tahoma.ttf",
						"Cp1253", false);
				itr.getFontResolver().addFont("C:\\windows\\fonts\\tahomabd.ttf",
						"Cp1253", false);
			} catch (IOException e) {
			}
			// layout must run before createPDF, which writes the laid-out pages to the stream.
			itr.setDocument(tempHistoryFile);
			itr.layout();
			itr.createPDF(out);
			out.close();
			// Nulling out after the close keeps the finally block from closing it a second time.
			out = null;

			// The PDF itself stays on disk until the JVM exits, since the reader opens it after
			// this method returns.
			tempHistoryFile.delete();

			// Searches under Program Files for an Adobe AcroRd32.exe; with none found, an alert is
			// shown and the PDF is not opened.
			File acrobatFile = FileTools.findApplication(new File(
					"C:\\Program Files\\"), "Adobe", "AcroRd32\\.exe");
			if (acrobatFile != null) {
				String accrobatCommand = "\"" + acrobatFile.getAbsolutePath()
						+ "\"" + " \"" + tempFile.getAbsolutePath() + "\"";
				try {
					// The reader is started without waiting for it; if it cannot start, an alert
					// is shown instead of an exception.
					Runtime.getRuntime().exec(accrobatCommand);
				} catch (Exception ex) {
					ctx
							.getClientFrame()
							.alert(
									"Alert.AcrobatReader.CannotExecute",
									null);
				}
			} else
				ctx
						.getClientFrame()
						.alert(
								"Alert.AcrobatReader.CannotFind",
								null);

		} catch (Exception e) {
			context.logException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void refreshViews(ClientTaskExecutionContext taskContext) {

	}

	@Override
	public void refreshElementStatus(ActionElement actionElement,
			InfoView infoView) {
		// Enabled in every view; a view without a patient is handled inside run by logging.
		actionElement.setEnabled(true);
	}

	/**
	 * The second DefaultSubAction argument is the value run compares against "DiagnosisHistory";
	 * the first is a localized label from StringDictionary.
	 */
	@Override
	public ArrayList<SubAction> getSubActions(NoahContext context,
			InfoView infoView) throws NoahException {
		StringDictionary strings = StringDictionary.getInstance();
		ArrayList<SubAction> actions = new ArrayList<SubAction>();
		actions.add(new DefaultSubAction(strings
				.getString("Label.PatientReports.ExamHistory"), new String(
				"ExamHistory")));
		actions.add(new DefaultSubAction(strings
				.getString("Label.PatientReports.DiagnosisHistory"),
				new String("DiagnosisHistory")));
		return actions;
	}
}
