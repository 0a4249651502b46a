/*
 * Groups the PTS client's report buttons as static nested classes. Each one subclasses the noah
 * CollectionReportButton or EntityReportButton and answers two hooks: getReportDefFile names the
 * compiled report to run, and getParameters supplies the report's parameter map. The base classes
 * decide when these hooks are called, and the nested classes keep no instance state of their own.
 * The two patient-history buttons also implement SubActionModel: getSubActions offers a choice of
 * report files, and getReportDefFile reads that choice back from the triggering sub-action instead
 * of naming a fixed file.
 */
package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.DefaultSubAction;
import com.elvovia.noah.client.rich.view.action.SubActionModel;
import com.elvovia.noah.client.rich.view.report.CollectionReportButton;
import com.elvovia.noah.client.rich.view.report.EntityReportButton;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Report buttons for the PTS client. Every fixed definition here is a compiled .jasper file under
 * PTSInitializer.REPORTS_PATH. Every button also passes that same directory to the report as
 * ELVOVIA_REPORT_PATH, giving each report the directory it was loaded from.
 */
public class PtsReportButtons {
	
	/**
	 * Key under which every getParameters in this file stores the absolute reports directory, so
	 * the reports receive the directory under this exact string. It is package-private, so only
	 * classes in this package can refer to it.
	 */
	final static String PARAM_ELVOVIA_REPORT_PATH = "ELVOVIA_REPORT_PATH";
	
	/**
	 * Collection-level button for BillDptDocAnalyticalStats.jasper. getReportDefFile ignores its
	 * context argument and resolves the name against the reports directory. For example, with
	 * REPORTS_PATH at /opt/pts/reports it returns
	 * /opt/pts/reports/BillDptDocAnalyticalStats.jasper. Nothing here checks that the file exists.
	 */
	public static class BillDptDocAnalyticalStats extends CollectionReportButton {

		/**
		 * Fixed stream identifier for Java serialization of this button. Each nested class keeps
		 * its own constant, and editing it makes earlier serialized instances of that class fail
		 * to deserialize.
		 */
		private static final long serialVersionUID = 2639931431636094434L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "BillDptDocAnalyticalStats.jasper").getAbsolutePath();
		}

		/**
		 * Builds a new map on every call, so a caller that adds entries to the result does not
		 * affect later runs. The single entry is the absolute form of REPORTS_PATH; for example, a
		 * relative "reports" under working directory /home/pts becomes /home/pts/reports.
		 */
		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button whose report file, BillingDptAnalytical.jasper, is not named after the
	 * class, so search by that file name when locating the report it runs.
	 */
	public static class BillDptAnalyticalStats extends CollectionReportButton {

		private static final long serialVersionUID = 489371240655388768L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "BillingDptAnalytical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button for BillDocAnalyticalStats.jasper, with the same single-entry parameter
	 * map as its siblings.
	 */
	public static class BillDocAnalyticalStats extends CollectionReportButton {

		private static final long serialVersionUID = -5177052903097982760L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "BillDocAnalyticalStats.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button for BillDptDocGroupedStats.jasper. REPORTS_PATH is read on every call
	 * rather than cached in the button, so the path follows whatever that static field holds at
	 * run time.
	 */
	public static class BillDptDocGroupedStats extends CollectionReportButton {

		private static final long serialVersionUID = -6926592199796893932L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "BillDptDocGroupedStats.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button whose file name, BillingDptStatistical.jasper, does not follow the class
	 * name; look for that name when editing the report it runs.
	 */
	public static class BillDptGroupedStats extends CollectionReportButton {

		private static final long serialVersionUID = -5413043429283727622L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "BillingDptStatistical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button for BillDocGroupedStats.jasper. File(parent, child) inserts the platform
	 * separator, so the joined path uses a backslash on Windows and a slash elsewhere.
	 */
	public static class BillDocGroupedStats extends CollectionReportButton {

		private static final long serialVersionUID = 1871657338818289986L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "BillDocGroupedStats.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button that runs CategoryStatistical.jasper. Its ctx argument is unused, so the
	 * same file is chosen whatever task triggered it.
	 */
	public static class CategoryDptStats extends CollectionReportButton {

		private static final long serialVersionUID = 2879022785625809463L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "CategoryStatistical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button that runs CategoryAnalytical.jasper and passes only the reports directory
	 * as a parameter.
	 */
	public static class CategoryDptAnalyticalStats extends CollectionReportButton {

		private static final long serialVersionUID = 2893176614237852655L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "CategoryAnalytical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button for InsuranceStatistical.jasper. Because the parameter map is created per
	 * call, two reports started from this button never share a map.
	 */
	public static class InsuranceDptStats extends CollectionReportButton {

		private static final long serialVersionUID = 5984632969158121575L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "InsuranceStatistical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button for InsuranceAnalytical.jasper. A missing file goes undetected here, since
	 * building the File and taking its absolute path only work on the name.
	 */
	public static class InsuranceDptAnalyticalStats extends CollectionReportButton {

		private static final long serialVersionUID = 6680228253626186023L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "InsuranceAnalytical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button whose report definition is x1.jasper under the reports directory, unlike
	 * the descriptive file names of its siblings.
	 */
	public static class BillingDptStats extends CollectionReportButton {

		private static final long serialVersionUID = 341840470410796126L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "x1.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button resolving BillingDptAnalytical.jasper against the reports directory at
	 * each call.
	 */
	public static class BillingDptAnalyticalStats extends CollectionReportButton {

		private static final long serialVersionUID = -16293390784080766L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "BillingDptAnalytical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button for DptModAnalytical.jasper, which resolves to
	 * /opt/pts/reports/DptModAnalytical.jasper when REPORTS_PATH is /opt/pts/reports.
	 */
	public static class DptModAnalyticalStats extends CollectionReportButton {

		private static final long serialVersionUID = -5607005165317223956L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "DptModAnalytical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button for DptDocAnalytical.jasper; the reverse ordering has its own class,
	 * DocDptAnalyticalStats, and its own file.
	 */
	public static class DptDocAnalyticalStats extends CollectionReportButton {

		private static final long serialVersionUID = -8743568934284141064L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "DptDocAnalytical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button that runs DptDocStatistical.jasper despite the ExamStats class name. The
	 * other ExamStats classes below likewise map to files ending in Statistical.jasper.
	 */
	public static class DptDocExamStats extends CollectionReportButton {

		private static final long serialVersionUID = -5876293013862657650L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "DptDocStatistical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button for ModAnalytical.jasper. Parameters are not shared between classes, so
	 * adding one for this report alone means adding a put to this class's getParameters.
	 */
	public static class ModAnalyticalStats extends CollectionReportButton {

		private static final long serialVersionUID = 459763473271124649L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "ModAnalytical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button for DocAnalytical.jasper, resolved against REPORTS_PATH with the context
	 * ignored.
	 */
	public static class DocAnalyticalStats extends CollectionReportButton {

		private static final long serialVersionUID = 3416691980801563903L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "DocAnalytical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button for DptAnalytical.jasper, resolved against REPORTS_PATH with the context
	 * ignored.
	 */
	public static class DptAnalyticalStats extends CollectionReportButton {

		private static final long serialVersionUID = 2634912255043264172L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "DptAnalytical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button for DocDptAnalytical.jasper, the Doc-then-Dpt counterpart of
	 * DptDocAnalyticalStats.
	 */
	public static class DocDptAnalyticalStats extends CollectionReportButton {

		private static final long serialVersionUID = 5485133859993689431L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "DocDptAnalytical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button mapped to DptModStatistical.jasper despite its ExamStats name.
	 */
	public static class DptModExamStats extends CollectionReportButton {

		private static final long serialVersionUID = 4324450867329260597L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "DptModStatistical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button mapped to ModStatistical.jasper despite its ExamStats name.
	 */
	public static class ModExamStats extends CollectionReportButton {

		private static final long serialVersionUID = -556293305708620744L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "ModStatistical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button mapped to DocStatistical.jasper despite its ExamStats name.
	 */
	public static class DocExamStats extends CollectionReportButton {

		private static final long serialVersionUID = 2345758127608004917L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "DocStatistical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
		
	/**
	 * Collection button mapped to DptStatistical.jasper despite its ExamStats name.
	 */
	public static class DptExamStats extends CollectionReportButton {

		private static final long serialVersionUID = -9076455473370666814L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "DptStatistical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button mapped to DocDptStatistical.jasper, the last of the ExamStats group.
	 */
	public static class DocDptExamStats extends CollectionReportButton {

		private static final long serialVersionUID = -6895286704889688014L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "DocDptStatistical.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};

	/**
	 * Unlike the collection buttons above, this one extends EntityReportButton. It runs
	 * diagnosis.jasper, the only fixed file name here that starts in lower case, so on a
	 * case-sensitive file system the file must match that exact spelling.
	 */
	public static class Diagnosis extends EntityReportButton {
		
		private static final long serialVersionUID = -9212851309430097946L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "diagnosis.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	}; 
	
	/**
	 * Collection button whose file name, DoctorExams.jasper, matches its class name, with the
	 * usual single-entry parameter map.
	 */
	public static class DoctorExams extends CollectionReportButton {
		
		private static final long serialVersionUID = -2930340380928520012L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return new File(PTSInitializer.REPORTS_PATH, "DoctorExams.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	}; 

	/**
	 * Entity-level button with no fixed report file. getSubActions offers two DefaultSubActions,
	 * each pairing a dictionary label with a File, and getReportDefFile later reads the File back
	 * from the triggering sub-action.
	 */
	public static class PatientHistoryFromEntity extends EntityReportButton implements SubActionModel {
		
		private static final long serialVersionUID = 6666949087804008928L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {			
			// Casts the triggering sub-action's value to File, so that value must be a File such
			// as those built in getSubActions. Any other type throws ClassCastException, a null
			// sub-action throws NullPointerException, and a null value fails at getAbsolutePath.
			return ((File) ctx.getTrigger().getSubAction().getValue()).getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}

		/**
		 * Builds a new list on every call, with PatientHistory.jasper first and
		 * PatientDiagHistory.jasper second. Labels are looked up through the StringDictionary
		 * singleton, and the ctx and info arguments are not used.
		 */
		public ArrayList<SubAction> getSubActions(NoahContext ctx, InfoView info) throws NoahException {
			ArrayList<SubAction> subActions = new ArrayList<SubAction>();
			StringDictionary dict = StringDictionary.getInstance();
			
			subActions.add(new DefaultSubAction(
				dict.getString("Label.PatientHistoryReport"), 
				new File(PTSInitializer.REPORTS_PATH, "PatientHistory.jasper")
			));
			
			subActions.add(new DefaultSubAction(
				dict.getString("Label.PatientDiagHistoryReport"),
				new File(PTSInitializer.REPORTS_PATH, "PatientDiagHistory.jasper")
			));
			
			return subActions;
		}
	}; 
	
	/**
	 * Collection-level counterpart of PatientHistoryFromEntity, with the same sub-action choice
	 * and file lookup plus its own selection limit.
	 */
	public static class PatientHistoryFromCollection extends CollectionReportButton implements SubActionModel {
		
		private static final long serialVersionUID = 6313669272487311073L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {
			return ((File) ctx.getTrigger().getSubAction().getValue()).getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}

		/**
		 * Returns 10 in place of whatever CollectionReportButton returns, the same figure Patients
		 * uses.
		 */
		protected int getMaxSelectedEntities() {
			return 10;
		}

		/**
		 * Offers the same two sub-actions, in the same order and with the same label keys, as
		 * PatientHistoryFromEntity. A change to one list has to be repeated in the other to keep
		 * both buttons alike.
		 */
		public ArrayList<SubAction> getSubActions(NoahContext ctx, InfoView info) throws NoahException {
			ArrayList<SubAction> subActions = new ArrayList<SubAction>();
			StringDictionary dict = StringDictionary.getInstance();
			
			subActions.add(new DefaultSubAction(
					dict.getString("Label.PatientHistoryReport"), 
					new File(PTSInitializer.REPORTS_PATH, "PatientHistory.jasper")
			));
			
			subActions.add(new DefaultSubAction(
					dict.getString("Label.PatientDiagHistoryReport"),
					new File(PTSInitializer.REPORTS_PATH, "PatientDiagHistory.jasper")
			));
			
			return subActions;
		}
	};
	
	/**
	 * Collection button for Patients.jasper that also overrides getMaxSelectedEntities.
	 */
	public static class Patients extends CollectionReportButton {
		
		private static final long serialVersionUID = -64765148520057378L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {			
			return new File(PTSInitializer.REPORTS_PATH, "Patients.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}

		/**
		 * Gives the same value of 10 as PatientHistoryFromCollection.
		 */
		protected int getMaxSelectedEntities() {
			return 10;
		}
	}; 
	
	/**
	 * Collection button for DailyExams.jasper. Unlike Patients, it keeps the base
	 * getMaxSelectedEntities.
	 */
	public static class DailyExams extends CollectionReportButton {
		
		private static final long serialVersionUID = -64765148520057378L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {			
			return new File(PTSInitializer.REPORTS_PATH, "DailyExams.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	};
	
	/**
	 * Collection button for PriceList.jasper, built like the statistical buttons, with a fixed
	 * file and the directory as its only parameter.
	 */
	public static class PriceList extends CollectionReportButton {
		
		private static final long serialVersionUID = -2924730104902869616L;

		protected String getReportDefFile(ClientTaskExecutionContext ctx) {			
			return new File(PTSInitializer.REPORTS_PATH, "PriceList.jasper").getAbsolutePath();
		}

		protected HashMap<String, Object> getParameters() {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(PtsReportButtons.PARAM_ELVOVIA_REPORT_PATH, PTSInitializer.REPORTS_PATH.getAbsolutePath());
			return params;
		}
	}; 
	
}
