/*
 * Describes one examination download: its identity, display details copied from the examination at
 * construction, a small state machine timed by a stopwatch, and two linked progress reporters. The
 * images reporter is bound to the view and feeds the series reporter as its master, so image-level
 * progress also reaches the series level. State changes start and stop the timer, and getSummary
 * turns the copied details into a short HTML fragment for display.
 */
package com.elvovia.medical.imaging.view.load;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsImagingExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsClinic;
import com.elvovia.medical.imaging.model.ImageSeries;
import com.elvovia.medical.imaging.view.JImageView;
import com.elvovia.noah.client.rich.ClientFrameContext;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.StopWatch;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ImageLoaderJob {
	long jobID;
	/**
	 * Job states; setState accepts STARTED from any state, and the pause and end states only from
	 * STARTED.
	 */
	public static final int IDLE = 0;
	public static final int STARTED = 1;
	public static final int PAUSED = 2;
	public static final int CANCELLED = 3;
	public static final int COMPLETED = 4;
	public static final int FAILED = 5;

	int state;

	StopWatch timer;
	JImageView view;
	ImageLoaderJobProgress imagesProgressReporter;
	ImageLoaderJobProgress seriesProgressReporter;
	ArrayList<ImageSeries> seriesList;
	float compressionFactor;

	long examUID;
	String examID;
	Date examDate;
	String patientName;
	String clinicName;
	String categorization;
	String examModalityType;

	public ImageLoaderJob(ClientFrameContext frameCtx, long jobID, JImageView view,
			PtsImagingExamination exam, ArrayList<ImageSeries> seriesList,
					    float compressionFactor) throws NoahException {
	    this.jobID = jobID;
	    this.state = IDLE;
	    this.timer = new StopWatch("ImageLoaderJob");
	    this.view = view;

	    // The series reporter has no view; it is created first so it can be set as the images
	    // reporter's master.
	    this.seriesProgressReporter = new ImageLoaderJobProgress(frameCtx, null, this);

	    // The images progress also feeds the series progress.
	    this.imagesProgressReporter = new ImageLoaderJobProgress(frameCtx, view, this);
	    this.imagesProgressReporter.setMasterProgress(seriesProgressReporter);

	    this.seriesList = seriesList;
	    this.compressionFactor = compressionFactor;
	    setExamination(frameCtx.getClient().getContext(), exam);
	}

	/**
	 * Copies the examination's fields once; later changes to the examination are not reflected in
	 * this job.
	 */
	protected void setExamination(NoahContext ctx, PtsImagingExamination exam) throws NoahException {
	    this.examUID = exam.getUID();

	    examID = exam.getExamID();
	    String secondaryID = exam.getSecondaryExamID();
	    // A non-empty secondary ID is appended, e.g. "A12" and "B7" give "A12 / B7"; a null or
	    // empty one leaves the primary ID alone.
	    if (secondaryID != null && secondaryID.equals("") == false) {
		    examID = examID + " / " + secondaryID;
	    }
	    this.examDate = exam.getDate(ctx);
	    this.patientName = exam.getPatient(ctx).getFullName();
	    PtsClinic clinic = exam.getClinic(ctx);
	    this.clinicName = clinic != null ? clinic.getName() : null;
	    this.categorization = exam.getCategorization();
	    this.examModalityType = exam.getExamModalityType();
	}

	public long getElapsedTime() {
	    return timer.getRunningDuration();
	}

	/**
	 * STARTED is taken unconditionally and calls timer.start() again, which is how a PAUSED job
	 * resumes; IDLE or an unknown value changes nothing.
	 */
	public void setState(int state) {
	    switch (state) {
				case STARTED:
					this.state = state;
					timer.start();
					break;

				case PAUSED:
					if (this.state == STARTED) {
						this.state = state;
						timer.stop();
					}
					break;

				case CANCELLED:
					if (this.state == STARTED) {
						this.state = state;
						timer.stop();
					}
					break;

				case COMPLETED:
					if (this.state == STARTED) {
						this.state = state;
						timer.stop();
					}
					break;

				case FAILED:
					if (this.state == STARTED) {
						this.state = state;
						timer.stop();
					}
					break;
	    }
	}

	/**
	 * Builds three lines joined by <br>: ID and date-time, bold patient name with the clinic in
	 * parentheses, then modality and categorization, e.g. "CT: Head"; null parts are omitted,
	 * though both line breaks always appear.
	 */
	public String getSummary() {
		StringBuffer sb = new StringBuffer();
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		sb.append(this.examID).append(" - ").append(formatter.format(this.examDate));
		sb.append("<br>");
		if (this.patientName != null) {
			sb.append("<b>").append(this.patientName).append("</b>");
		}
		if (this.clinicName != null) {
			sb.append(" - (").append(this.clinicName).append(")");
		}

		sb.append("<br>");
		if (this.examModalityType != null) {
			sb.append(this.examModalityType);
		}

		if (this.categorization != null) {
			sb.append(": ").append(this.categorization);
		}

		return sb.toString();
	}

	public long getJobID() {
		return this.jobID;
	}

	public JImageView getView() {
		return this.view;
	}

	public float getCompressionFactor() {
		return this.compressionFactor;
	}

	public String getExamID() {
		return this.examID;
	}

	public Date getExamDate() {
		return this.examDate;
	}

	public String getPatientName() {
		return this.patientName;
	}

	public String getClinicName() {
		return this.clinicName;
	}

	public String getCategorization() {
		return this.categorization;
	}

	public String getExamModalityType() {
		return this.examModalityType;
	}

	public ImageLoaderJobProgress getImagesProgressReporter() {
		return this.imagesProgressReporter;
	}

	public ImageLoaderJobProgress getSeriesProgressReporter() {
		return this.seriesProgressReporter;
	}

	public int getState() {
		return this.state;
	}

	public long getExamUID() {
		return this.examUID;
	}
}
