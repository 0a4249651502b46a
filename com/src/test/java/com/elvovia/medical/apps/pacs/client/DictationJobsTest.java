package com.elvovia.medical.apps.pacs.client;

import static com.elvovia.medical.apps.pacs.client.WorkstationFixture.*;
import static com.elvovia.medical.imaging.ViewerFixture.find;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;
import static com.elvovia.medical.imaging.ViewerFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvovia.medical.apps.pacs.ProgramStart;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsDiagnosisVoiceRec;
import com.elvovia.medical.apps.pacs.startup.PTSServer;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.fields.JSoundRecorder;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.media.sound.MemorySoundMedia;

import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * The dictation jobs of a server's recordings list ("pts.patients.DiagnosisVoiceRecs", reached from
 * the workstation through a saved connection, as RemoteServerJobsTest connects): with
 * [SiemensDictation] InputDirectory and OutputDirectory in workstation.ini, RefreshRecordingImport
 * lists the dictation files and PerformRecordingExport writes the selected ones; a recording's form
 * takes a dropped file on its recorder and assigns the recording to an exam. Server and workstation
 * start from one folder, as the README starts them, each in a JVM of its own (ProgramStart).
 */
public class DictationJobsTest {

	/** Writes the samples as a WAV file, 16 kHz 16-bit mono, and gives them. */
	static byte[] wav(File f, int bytes, int step) throws Exception {
		byte[] pcm = new byte[bytes];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i * step % 251);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(16000, 16, 1, true, false),
				pcm.length / 2), AudioFileFormat.Type.WAVE, f);
		return pcm;
	}

	/**
	 * In the workstation's JVM (argument: the server's port): imports, prints the rows; drops a
	 * dictation on the first one's recorder, picks an exam and saves, prints whether the server
	 * holds both; selects the other row, exports and prints its UID.
	 */
	public static void main(String[] args) throws Exception {
		// a failed step ends the program (its windows would keep the JVM alive), so the test shows why
		Thread.currentThread().setUncaughtExceptionHandler((thread, failure) -> {
			failure.printStackTrace();
			System.exit(1);
		});
		RemoteServerJobsTest.port = Integer.parseInt(args[0]);
		RemoteServerJobsTest.frame = frame();
		RemoteServerJobsTest.connect();
		InfoView list = menu("pts.patients.DiagnosisVoiceRecs");
		press(list, "RefreshRecordingImport");
		List<Long> rows = waitFor(() -> uids(list).size() == 2 ? uids(list) : null);
		System.out.println("DATES " + new TreeSet<Object>(column(list, "date")));
		System.out.println("FILENAMES " + column(list, "filename") + " " + rows);

		Entity exam = put(collection("pts.patients.Examinations"), "patient", put(collection("pts.patients.Patients"),
				"lastName", "Dictated"), "modality",
				AbstractEntity.findEntity(ctx(), collection("pts.equipment.Modalities"), "name", "PACS"));
		EntityView form = editing(list, rows.get(0));
		JSoundRecorder recorder = waitFor(() -> onEdt(() -> find((Container) form, JSoundRecorder.class)));
		// no sound device here (the recorder reports its line unsupported): a dictation file is
		// dropped on the recorder's time display
		File dropped = new File(home, "dictation.wav");
		byte[] pcm = wav(dropped, 20000, 7);
		Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.equals(DataFlavor.javaFileListFlavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return Arrays.asList(dropped);
			}
		};
		onEdt(() -> {
			JLabel time = find(recorder, JLabel.class);
			recorder.drop(new DropTargetDropEvent(time.getDropTarget().getDropTargetContext(), new Point(),
					DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
				public Transferable getTransferable() {
					return files;
				}

				public void acceptDrop(int action) {
				}

				public void dropComplete(boolean success) {
				}
			});
			return null;
		});
		pickOption(form, exam.getUID());
		press((InfoView) form, "SaveEntity");
		// the assigned recording leaves the list
		waitFor(() -> uids(list).equals(rows.subList(1, 2)) ? true : null);
		PtsDiagnosisVoiceRec saved = (PtsDiagnosisVoiceRec) collection("pts.patients.DiagnosisVoiceRecs").getEntity(ctx(), rows.get(0));
		System.out.println("SAVED " + (saved.getExamination(ctx()).getUID() == exam.getUID()) + " " + Arrays.equals(pcm,
				((MemorySoundMedia) saved.getRecording(ctx())).createAudioInputStream().readAllBytes()));

		select(list, rows.get(1));
		press(list, "PerformRecordingExport");
		System.out.println("EXPORTING " + rows.get(1));
	}

	@Test
	public void dictationsAreImportedAssignedAndExported() throws Exception {
		ProgramStart programs = new ProgramStart();
		Process server = null;
		try {
			File in = new File(programs.dir, "dictations"), out = new File(programs.dir, "exports");
			in.mkdir();
			out.mkdir();
			// the user's setting, in the folder that both programs start from
			Files.write(new File(programs.dir, "workstation.ini").toPath(), ("\n[SiemensDictation]\nInputDirectory = " + in
					+ "\nOutputDirectory = " + out + "\n").getBytes(), StandardOpenOption.APPEND);
			// two dictations of two days (a recording keeps the day)
			byte[] pcm = null;
			List<Date> days = new ArrayList<Date>();
			for (int i = 1; i <= 2; i++) {
				File f = new File(in, "dictation" + i + ".wav");
				pcm = wav(f, 32000, 3);
				days.add(new GregorianCalendar(2023, Calendar.NOVEMBER, 14 + i).getTime());
				f.setLastModified(days.get(i - 1).getTime());
			}
			server = programs.start(PTSServer.class.getName()).process;
			ProgramStart.waitFor(() -> programs.get("/update?node=version"));
			programs.start(DictationJobsTest.class.getName(), "" + programs.port);

			assertEquals(days.toString(), programs.await("DATES "));
			String names = programs.await("FILENAMES ");
			assertTrue(names, names.matches("\\[/recs/REC(\\d+), /recs/REC(\\d+)\\] \\[\\1, \\2\\]"));
			assertEquals(0, in.list().length);
			assertEquals("SAVED true true", "SAVED " + programs.await("SAVED "));
			String uid = programs.await("EXPORTING ");
			File exported = new File(out, uid + ".wav");
			byte[] read = ProgramStart.waitFor(() -> {
				try (AudioInputStream s = AudioSystem.getAudioInputStream(exported)) {
					byte[] bytes = s.readAllBytes();
					return bytes.length == 32000 ? bytes : null;
				} catch (Exception e) {
					return null;
				}
			});
			assertArrayEquals(pcm, read);
		} finally {
			if (server != null)
				server.destroyForcibly().waitFor();
			programs.close();
		}
	}
}
