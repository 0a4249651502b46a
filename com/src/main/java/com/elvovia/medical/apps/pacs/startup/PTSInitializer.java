/*
 * Prepares the process-wide client setup shared by the viewer and other editions. initialize sets
 * the default locale, registers views, action elements and the substance theme, loads the string
 * table, settles the license, creates the theme with its named icons, and finally initializes
 * imaging. theme and license are static fields that getTheme and getLicense return, so both stay
 * null until initialize has reached them. setupViews runs a fixed sequence of view setup classes
 * against a context. getStartUpConfiguration reads the server's custom configuration back out of a
 * context.
 */
package com.elvovia.medical.apps.pacs.startup;

import com.elvovia.medical.apps.pacs.client.WorkflowButtonSpec;
import com.elvovia.medical.apps.pacs.client.schedule.spec.ScheduleViewSpec;
import com.elvovia.medical.apps.pacs.client.schedule.view.JScheduleView;
import com.elvovia.medical.apps.pacs.launch.PTSLicense;
import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.views.AccountingCatsViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.BasicViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.ConsumablesViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.DicomQueryViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.DoctorMonitoringViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.EquipmentViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.ExamCategoriesViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.ExamReportsViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.ExaminationOrderViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.HealthOrganizationViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.PatientViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.PersonnelViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.PrintingViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.ProjectViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.SecurityViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.TypingShortcutsViewsSetup;
import com.elvovia.medical.apps.pacs.startup.views.UserProcessesViewsSetup;
import com.elvovia.medical.imaging.Imaging;
import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.theme.substance.SubstanceUITheme;
import com.elvovia.noah.client.rich.view.JActionButton;
import com.elvovia.noah.client.rich.view.report.JReportView;
import com.elvovia.noah.client.rich.view.report.NoahJRReportGenerator;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.report.ReportViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.server.ApplicationServer;

import java.io.File;
import java.util.Locale;

public class PTSInitializer {
    /**
     * Read once when the class is initialized, from the "Application" section of the workstation
     * configuration.
     */
    public static final boolean DEBUG = WorkstationConfig.getBoolean("Application", "Debug");
    /**
     * Built during class initialization from whatever EntitiesSetup.HOME_FOLDER holds at that
     * moment. JViewerApplet assigns that folder before its first call into this class.
     */
    public static final File REPORTS_PATH = new File(EntitiesSetup.HOME_FOLDER, "/client/reports");

    /**
     * Created by initialize and shared through getTheme.
     */
    static UITheme theme;
    /**
     * Either the license passed to initialize or the one loaded by node name; it may be null if
     * loading returns none.
     */
    static PTSLicense license;

    /**
     * Returns null when the context has no server. Otherwise it casts the server's custom
     * configuration, which throws ClassCastException if another configuration type was installed.
     */
    public static PTSServerConfiguration getStartUpConfiguration(NoahContext context) {
        ApplicationServer server = context.getServer();
        return (server != null) ? (PTSServerConfiguration) server.getCustomConfig() : null;
    }

    public static void initialize(String nodeName, PTSServerConfiguration config, PTSLicense license) throws Exception {
        // Workstation locale
        final String language = WorkstationConfig.getString("Application", "LocaleLanguage");
        final String country = WorkstationConfig.getString("Application", "LocaleCountry");
        // Both workstation values must be non-empty to override the locale. For example, language
        // "en" with an empty country falls back to config.getLocale().
        if (language == null || language.isEmpty() || country == null || country.isEmpty()) {
            Locale.setDefault(config.getLocale());
        } else {
            Locale.setDefault(new Locale(language, country));
        }

        // Loads the class by name and runs its static initializer before the definitions below. If
        // the class is absent, ClassNotFoundException leaves initialize.
        Class.forName("com.elvovia.noah.SetUp");

        // This test uses the license argument, not the resolved field. When null is passed, the
        // report view and generator are registered even if the license loaded below is a clinical
        // viewer one.
        if (license == null || (license != null && !license.isClinicalViewer())) {
            Noah.defineInfoView(ReportViewSpec.class, JReportView.class);
            Noah.defineReportGenerator(NoahJRReportGenerator.class);
        }
        
        Noah.defineUITheme("substance", SubstanceUITheme.class);
        
        // Strings are loaded before the license is resolved, so any text looked up later, such as
        // the login dialog title, is available.
        StringDictionary.getInstance().loadStrings("com.elvovia.medical.apps.pacs.resources.strings");

        // A license given by the caller wins; only a null argument causes a load by node name.
        if (license == null) {
            PTSInitializer.license = PTSLicense.load(nodeName);
        } else {
            PTSInitializer.license = license;
        }

        // The schedule view is registered only when a license was resolved and it is not a viewer
        // edition. A null license registers no schedule view.
        if (PTSInitializer.license != null && !PTSInitializer.license.isViewer()) {
            Noah.defineInfoView(ScheduleViewSpec.class, JScheduleView.class);
        }

        Noah.defineActionElement(WorkflowButtonSpec.class, JActionButton.class);

        // The theme must exist before the icon definitions below, which all go onto this instance.
        theme = Noah.createUITheme("substance", 5);

        // Each call maps an action or element key to an image on the classpath. Many keys share
        // one file; for example, every print-style key below points at print.png.
        theme.defineIconFile("ShowImages", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/images.png");
        theme.defineIconFile("ShowImages2", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/images.png");
        theme.defineIconFile("ShowDiagnosis", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/diagnosis.png");
        theme.defineIconFile("PatientReport", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/print.png");

        theme.defineIconFile("PrintDiagnosis", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/print.png");
        theme.defineIconFile("PreviewDiagnosis",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/previewDiagnosis.png");

        theme.defineIconFile("PatientHistoryReport", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/print.png");
        theme.defineIconFile("PatientDiagHistoryReport",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/print.png");
        theme.defineIconFile("PatientReports", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/print.png");
        theme.defineIconFile("DoctorExamsReport", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/print.png");
        theme.defineIconFile("DiagnosisReport", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/print.png");
        theme.defineIconFile("ExamStatsReport", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/print.png");

        // Three schedule keys have their own calendar images, while printing and saving a schedule
        // reuse the shared print and save icons.
        theme.defineIconFile("ShowSchedule1", "/com/elvovia/medical/apps/pacs/resources/calendar/schedule_1.png");
        theme.defineIconFile("ShowSchedule7", "/com/elvovia/medical/apps/pacs/resources/calendar/schedule_7.png");
        theme.defineIconFile("ShowSchedule31", "/com/elvovia/medical/apps/pacs/resources/calendar/schedule_31.png");
        theme.defineIconFile("PrintSchedule", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/print.png");
        theme.defineIconFile("SaveSchedule", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/save.png");

        // All seven merge keys use the same link image.
        theme.defineIconFile("MergeSubCategories", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/link.png");
        theme.defineIconFile("MergeCategories", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/link.png");
        theme.defineIconFile("MergeInsurances", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/link.png");
        theme.defineIconFile("MergeClinics", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/link.png");
        theme.defineIconFile("MergeDoctors", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/link.png");
        theme.defineIconFile("MergePatients", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/link.png");
        theme.defineIconFile("MergeModalities", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/link.png");
        theme.defineIconFile("FinalizeWhouseAdjs",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/box_preferences.png");

        // The four import and temporary exam keys share one image, import_exam.png.
        theme.defineIconFile("ImportExam", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/import_exam.png");
        theme.defineIconFile("ImportExamSeries",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/import_exam.png");
        theme.defineIconFile("ImportAllExamSeries",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/import_exam.png");
        theme.defineIconFile("TemporaryExam", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/import_exam.png");

        theme.defineIconFile("ImportTemplate",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/import_template.png");
        theme.defineIconFile("RecognizeSpeech",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/recogn_speech.png");

        // from_dicom.png is used both here and for ImportDicomExams further down.
        theme.defineIconFile("RetrieveDicomNodes",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/from_dicom.png");

        theme.defineIconFile("ShowPatient", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/patient.png");
        theme.defineIconFile("ShowExam", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/exam.png");
        theme.defineIconFile("ShowExamination", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/exam.png");

        theme.defineIconFile("ExportTo", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/cd.png");
        theme.defineIconFile("DicomTo", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/to_dicom.png");
        theme.defineIconFile("TransferExams", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/transfer.png");

        // The only two icons here loaded from .gif files rather than .png.
        theme.defineIconFile("ImportFromMatlab",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/from_matlab.gif");
        theme.defineIconFile("ExportToMatlab", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/to_matlab.gif");

        theme.defineIconFile("ImportDicomExams", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/from_dicom.png");
        theme.defineIconFile("ImportCDExams", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/from_cd.png");

        theme.defineIconFile("RefreshRecordingImport",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/importRec.png");
        theme.defineIconFile("PerformRecordingExport",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/exportRec.png");

        // Keys for ordering, scheduling and inventory actions each get their own image.
        theme.defineIconFile("OrderedExams", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/date-time.png");
        theme.defineIconFile("ShowExaminationOrder",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/examinationOrder.png");
        theme.defineIconFile("AutoScheduleExam",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/calendar_preferences.png");

        theme.defineIconFile("PdfWarehouseInventory",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/box_view.png");
        // Unlike the other icons, these two come from the imaging icon folder.
        theme.defineIconFile("HangingProtocolLayout",
                "/com/elvovia/medical/apps/pacs/resources/icons/imaging/hangingProtocol.png");
        theme.defineIconFile("CancelServerProcess",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/stopProcess.png");
        theme.defineIconFile("FillUserForm", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/note_edit.png");
            

        theme.defineIconFile("DownloadImages", "/com/elvovia/medical/apps/pacs/resources/icons/imaging/download.png");
        
        
        // CannotAdvanceWorkflow has its own image. The thirteen keys State_100 through State_220,
        // in steps of 10, all share workflow_advance.png, so a new state key needs its own line
        // here to get an icon.
        theme.defineIconFile("CannotAdvanceWorkflow",
                "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_stopped.png");
        theme.defineIconFile("State_100", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");
        theme.defineIconFile("State_110", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");
        theme.defineIconFile("State_120", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");
        theme.defineIconFile("State_130", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");
        theme.defineIconFile("State_140", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");
        theme.defineIconFile("State_150", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");
        theme.defineIconFile("State_160", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");
        theme.defineIconFile("State_170", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");
        theme.defineIconFile("State_180", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");
        theme.defineIconFile("State_190", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");
        theme.defineIconFile("State_200", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");
        theme.defineIconFile("State_210", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");
        theme.defineIconFile("State_220", "/com/elvovia/medical/apps/pacs/resources/icons/buttons/workflow_advance.png");

        // Runs last, after locale, strings, license and theme are all in place.
        Imaging.initialize();
    }

    /**
     * The default browse action is set before any setup class runs, so it is already in place for
     * each of them. The setup classes then run in the listed order, each against the same context.
     * An exception from one stops the rest and is passed to the caller.
     */
    public static void setupViews(NoahContext context) throws NoahException {
        CollectionViewModeSpec.setDefaultBrowseAction("EditEntity");
        new SecurityViewsSetup(context).setupViews();
        new TypingShortcutsViewsSetup(context).setupViews();
        new ProjectViewsSetup(context).setupViews();
        new AccountingCatsViewsSetup(context).setupViews();
        new ExamCategoriesViewsSetup(context).setupViews();
        new BasicViewsSetup(context).setupViews();
        new HealthOrganizationViewsSetup(context).setupViews();
        new PersonnelViewsSetup(context).setupViews();
        new PrintingViewsSetup(context).setupViews();
        new EquipmentViewsSetup(context).setupViews();
        new ConsumablesViewsSetup(context).setupViews();
        new PatientViewsSetup(context).setupViews();
        new ExaminationOrderViewsSetup(context).setupViews();
        new DoctorMonitoringViewsSetup(context).setupViews();
        new ExamReportsViewsSetup(context).setupViews();
        new DicomQueryViewsSetup(context).setupViews();
        new UserProcessesViewsSetup(context).setupViews();
    }
    
    /**
     * Null until initialize has created the theme, including when initialize threw earlier.
     */
    public static UITheme getTheme() {
        return theme;
    }

    /**
     * Null before initialize resolves it, or when no license was passed and none could be loaded.
     */
    public static PTSLicense getLicense() {
        return license;
    }
}
