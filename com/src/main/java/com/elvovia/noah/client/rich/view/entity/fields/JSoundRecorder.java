/*
 * Lets a form field hold one sound clip. A row of record, stop and play buttons, a played/recorded
 * time display and four navigation buttons drive a SoundRecorder, which is either shared from the
 * client frame or owned by this component. Button clicks reach actionPerformed, which calls the
 * recorder. A daemon timer re-derives button states and time labels on the Swing event thread
 * every 200 ms. Audio files dropped on the time labels are read into new media, converted to WAV
 * first when the platform cannot read them, and stored as the element's field value. Controls stay
 * disabled until open is given media; close or dispose stops the refresh timer.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.entity.BoundComponent;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.client.rich.view.entity.FormElement;
import com.elvovia.noah.client.spec.view.entity.fields.SoundFieldSpec;
import com.elvovia.noah.common.stream.BufferOutputStream;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.media.sound.AudioMediaFormat;
import com.elvovia.noah.media.sound.MemorySoundMedia;
import com.elvovia.noah.media.sound.NoahSoundRecorder;
import com.elvovia.noah.media.sound.SoundRecorder;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A simple provider of sound recording functions (try to be intuitive!)
 *
 */
public class JSoundRecorder extends Box
		implements BoundComponent, ActionListener, DropTargetListener {

	private static final long serialVersionUID = -2275670274936229840L;

	/**
	 * Owning form element; it supplies the field spec, the form sizing and the view/frame, and it
	 * receives dropped sounds as field values.
	 */
	SoundElement element;

	/** The height of main buttons */
	int buttonHeight;

	/** The SoundRecorder can be used to record */
	boolean canRecord;

	/** Current selected sound (can be null when no sound selected) */
	MemorySoundMedia media;

	/** The recorder used to record and play */
	SoundRecorder recorder;

	/** Record button */
	JButton recButton;

	/** Stop button */
	JButton stopButton;

	/** Play button */
	JButton playButton;

	/** Played time */
	JLabel playDurationLabel;

	/** Maximum recorded time */
	JLabel recDurationLabel;

	/** Rewind to start button */
	JButton rtsButton;

	/** Rewind button */
	JButton rwdButton;

	/** Forward button */
	JButton fwdButton;

	/** Forward to end button */
	JButton fteButton;

	/** Refreshes the status of components */
	Timer refreshTimer;

	/**
	 * The element's spec must be a SoundFieldSpec. Its canRecord flag is read before
	 * createComponents, because createActionButtons uses it for the record button's initial state.
	 */
	public JSoundRecorder(SoundElement element) {
		super(BoxLayout.X_AXIS);

		SoundFieldSpec fieldSpec = (SoundFieldSpec) element.getSpec();		

		this.element = element;
		this.canRecord = fieldSpec.canRecord();

		createComponents();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Recomputes the button states at once, instead of waiting up to 200 ms for the next timer
		// tick.
		updateComponents();
	}

	public void open(MemorySoundMedia media) {

		// A null media is rejected outright, so media stays non-null after any successful open.
		if (media == null)
			throw new NullPointerException();

		try {
			// Any previously opened media is closed before it is replaced, so only one media is
			// held at a time.
			if (this.media != null) {
				this.media.close();
				this.media = null;
			}

			this.media = media;
			recorder.open(media);

		} catch (Exception ex) {
			// On failure the field still references the new media, but the recorder is closed.
			ex.printStackTrace();
			((NoahSoundRecorder) recorder).close();
		}
	}

	protected void close() {
		((NoahSoundRecorder) recorder).close();

		// Cancelling stops the periodic refresh, and purge drops the cancelled task from the
		// timer's queue.
		refreshTimer.cancel();
		refreshTimer.purge();
	}

	protected void createComponents() {
		SoundFieldSpec fieldSpec = (SoundFieldSpec) element.getSpec();

		EntityView view = element.getForm().getEntityView();
		ClientFrame frame = view.getViewContainer().getClientFrame();

		// A shared recorder comes from the client frame and is used by other components as well;
		// otherwise this component gets its own NoahSoundRecorder.
		recorder = fieldSpec.useSharedRecorder()
				? frame.getSoundRecorder()
				: new NoahSoundRecorder();

		UITheme theme = frame.getTheme();
		int level = view.getLevel();

		// Buttons are square and slightly shorter than a one-line editor; for example, a default
		// edit height of 24 gives 20-pixel buttons.
		buttonHeight = element.getForm().getDefaultEditSize(1).height - 4;

		createActionButtons(theme, level);
		createDurationDisplay(theme, level);
		createNavigationButtons(theme, level);

		// The size is fixed from the children's preferred size once every child has been added, so
		// the row does not resize later.
		Dimension size = getPreferredSize();
		setSize(size);
		setPreferredSize(size);

		// A daemon timer does not keep the JVM alive. It fires immediately and then every 200 ms.
		refreshTimer = new Timer("Timer-SoundRecorder", true);
		refreshTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Timer tasks run on the timer thread, so the update is handed to the Swing event
				// thread before any component is touched.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// dispose nulls the buttons, so refreshes still queued after disposal do
						// nothing.
						if (recButton != null)
							updateComponents();
					}
				});
			}
		}, 0L, 200L);
	}

	protected void updateComponents() {
		int state = 0;
		boolean enabled = false;

		// With no media the state stays 0 and every button stays disabled; the recorder is only
		// queried once media is open.
		if (media != null) {
			state = recorder.getState();
			enabled = isEnabled();
		}

		boolean canRewind = recorder != null ? recorder.canRewind() : false;
		boolean canForward = recorder != null ? recorder.canForward() : false;

		// Only states 0, 1, 2 and 3 are handled; any other state leaves the buttons as they were.
		switch (state) {
		case 0:
			recButton.setEnabled(false);
			stopButton.setEnabled(false);
			playButton.setEnabled(false);
			rtsButton.setEnabled(false);
			rwdButton.setEnabled(false);
			fwdButton.setEnabled(false);
			fteButton.setEnabled(false);
			break;
		// In state 1, record also needs the spec to allow recording and the component to be
		// enabled, while play and forward depend only on whether the recorder can move forward.
		case 1:
			recButton.setEnabled(canRecord && enabled);
			stopButton.setEnabled(false);
			playButton.setEnabled(canForward);
			rtsButton.setEnabled(canRewind);
			rwdButton.setEnabled(canRewind);
			fwdButton.setEnabled(canForward);
			fteButton.setEnabled(canForward);
			break;
		// States 2 and 3 allow only stop, and only while the component is enabled.
		case 2:
		case 3:
			recButton.setEnabled(false);
			stopButton.setEnabled(enabled);
			playButton.setEnabled(false);
			rtsButton.setEnabled(false);
			rwdButton.setEnabled(false);
			fwdButton.setEnabled(false);
			fteButton.setEnabled(false);
			break;
		}

		// The time labels keep their last text, or 00:00, while the state is 0.
		if (state != 0 && recorder != null) {
			playDurationLabel.setText(recorder.getPlayedTime());
			recDurationLabel.setText(recorder.getRecordedTime());
		}
	}

	/**
	 * Creates the main buttons
	 *
	 * @param theme
	 * @param level
	 */
	protected void createActionButtons(UITheme theme, int level) {
		recButton = createButton(theme, level, "record");
		add(recButton);
		// This initial state is replaced on the first timer tick, which runs right after creation.
		recButton.setEnabled(canRecord);

		stopButton = createButton(theme, level, "stop");
		add(stopButton);

		playButton = createButton(theme, level, "play");
		add(playButton);
	}

	/**
	 * Creates the time displays
	 *
	 * @param theme
	 * @param level
	 */
	protected void createDurationDisplay(UITheme theme, int level) {
		add(createHorizontalStrut(5));
		playDurationLabel = new JLabel("00:00");
		// The labels of the time display are drop targets that report to this component, so a
		// sound file can be dropped onto them.
		playDurationLabel.setDropTarget(new DropTarget(playDurationLabel, this));
		add(playDurationLabel);

		JLabel separatorLabel = new JLabel(" / ");
		separatorLabel.setDropTarget(new DropTarget(separatorLabel, this));
		add(separatorLabel);

		recDurationLabel = new JLabel("00:00");
		recDurationLabel.setDropTarget(new DropTarget(recDurationLabel, this));
		add(recDurationLabel);

		add(createHorizontalStrut(5));
	}

	/**
	 * Creates the audio navigation buttons
	 *
	 * @param theme
	 * @param level
	 */
	protected void createNavigationButtons(UITheme theme, int level) {
		rtsButton = createButton(theme, level, "rewindStart");
		add(rtsButton);

		rwdButton = createButton(theme, level, "rewind");
		add(rwdButton);

		fwdButton = createButton(theme, level, "forward");
		add(fwdButton);

		fteButton = createButton(theme, level, "forwardEnd");
		add(fteButton);
	}

	protected JButton createButton(UITheme theme, int level, String action) {

		String tip = null;

		// The action string selects the theme icon and is handed to the theme; actionPerformed
		// dispatches on each button's name and matches these same strings.
		JButton button = theme.createButton(level, false,
				UITools.createIcon(theme.getIconFile(action)),
				action, null, tip, buttonHeight, buttonHeight, this);

		theme.getStyle(level, "infoview.button").apply(button);

		return button;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Every action source is one of this component's buttons. Recorder errors are printed and
		// not rethrown, so a failed click leaves the UI unchanged.
		String action = ((JButton) evt.getSource()).getName();

		try {
			if (action.equals("record"))
				recorder.record();
			else if (action.equals("play"))
				recorder.play();
			else if (action.equals("stop"))
				recorder.stop();
			else if (action.equals("forward"))
				recorder.forward(1);
			else if (action.equals("rewind"))
				recorder.rewind(1);
			else if (action.equals("forwardEnd"))
				recorder.forwardToEnd();
			else if (action.equals("rewindStart"))
				recorder.rewindToStart();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public FormElement getElement() {

		return element;
	}

	protected File getDroppedFile(Transferable transferable) {

		// Only file-list flavors (application/x-java-file-list) are considered. A list holding
		// zero or several files is skipped, so only a single-file drop yields a file.
		for (DataFlavor flavor: transferable.getTransferDataFlavors()) {

			if (flavor.getPrimaryType().equals("application") &&
					flavor.getSubType().equals("x-java-file-list")) {
				try {
					@SuppressWarnings("unchecked")
					List<File> fileList = (List<File>)
							transferable.getTransferData(flavor);

					if (fileList.size() != 1)
						continue;

					return fileList.get(0);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return null;
	}

	protected void validateDragEvent(DropTargetDragEvent event) {

		// Called on enter, over and action change, so the drag cursor shows copy/move only while
		// the payload is a single file.
		if (getDroppedFile(event.getTransferable()) != null)
			event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		else
			event.rejectDrag();
	}

	@Override
	public void dragEnter(DropTargetDragEvent event) {
		validateDragEvent(event);
	}

	@Override
	public void dragExit(DropTargetEvent event) {
		// Do nothing
	}

	@Override
	public void dragOver(DropTargetDragEvent event) {
		validateDragEvent(event);
	}

	/**
	 * Converts the given file to WAV format in the temp folder
	 *
	 * @param inputFile
	 * @return
	 */
	protected static File convertFile(File inputFile) {

		File tempFolderFile = FileTools.getJavaTempFolder();
		File switchApp = FileTools.getUserDirFileSpec("lib/switch.exe");

		try {
			// Writes the WAV output to the Java temp folder, overwriting any earlier result. Both
			// paths are quoted so that spaces in them survive.
			String command =
					switchApp.getAbsolutePath() + " " +
					"-clear -overwrite ALWAYS -hide " +
					"-outfolder \"" + tempFolderFile.getAbsolutePath() + "\" " +
					"-convert -format wav " +
					"\"" + inputFile.getAbsolutePath() + "\"";

			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec(command);
			// Closing the process's stdin tells the converter that no input will follow.
			process.getOutputStream().close();
			// Both output streams are read on background threads so the child process cannot block
			// on a full pipe before waitFor returns.
			drain(process.getInputStream());
			drain(process.getErrorStream());
			process.waitFor();

		} catch (Throwable th) {
			th.printStackTrace();
			return null;
		}

		// The result path is derived, not reported by the converter. For example, song.mp3 gives
		// song.wav; a name with no dot, or a leading dot only, keeps the whole name, as in .clip
		// giving .clip.wav.
		String name = inputFile.getName();
		int dot = name.lastIndexOf('.');
		String baseName = dot > 0 ? name.substring(0, dot) : name;
		return new File(tempFolderFile, baseName + ".wav");
	}

	private static void drain(final InputStream in) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					byte buffer[] = new byte[1024];
					while (in.read(buffer) >= 0)
						;
				} catch (Exception ex) {
					// Do nothing
				} finally {
					try {
						in.close();
					} catch (Exception ex) {
						// Do nothing
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Reads a sound file into new sound media, as a dropped file is read; a file whose format the
	 * platform does not read is converted first.
	 */
	public static MemorySoundMedia readSoundFile(File file) throws Exception {
		AudioInputStream stream = null;

		try {
			try {
				// The first attempt uses the platform's own readers; any failure falls back to
				// conversion, and if conversion itself fails the original exception is rethrown.
				stream = AudioSystem.getAudioInputStream(file);

			} catch (Exception ex) {
				// Unsupported format, try conversion

				File convertedFile = convertFile(file);
				if (convertedFile == null)
					throw ex;
				stream = AudioSystem.getAudioInputStream(convertedFile);
			}

			AudioFormat format = stream.getFormat();

			// The duration is rounded to whole seconds; for example, 66150 frames at 44100
			// frames/s gives 1.5 + 0.5 = 2.
			final MemorySoundMedia newValue = (MemorySoundMedia)
					Noah.createSoundMedia(
									(int) (stream.getFrameLength() /
											format.getFrameRate() + 0.5),
									"audio/pcm-gz",
									new AudioMediaFormat(format));

			// The initial buffer size is taken from the file's length.
			BufferOutputStream bos = new BufferOutputStream(
					(int) file.length());

			byte buffer[] = new byte[32768];
			int rdCount;

			// The whole decoded stream is buffered in memory and then written into the media in a
			// single call.
			while ((rdCount = stream.read(buffer)) > 0)
				bos.write(buffer, 0, rdCount);

			newValue.writeContent(bos.toByteArray(), 0, bos.size());

			return newValue;

		} finally {
			// The stream is closed on both success and failure; a failure while closing does not
			// hide the read's result.
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					// Do nothing
				}
			}
		}
	}

	@Override
	public void drop(DropTargetDropEvent event) {
		// The drop is accepted before the payload is checked; a bad payload is then reported
		// through dropComplete(false).
		event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

		File dropFile = getDroppedFile(event.getTransferable());

		if (dropFile == null) {
			event.dropComplete(false);
			return;
		}

		try {
			// The file is read synchronously inside the drop handler; any failure, including
			// conversion errors, ends the drop as unsuccessful.
			final MemorySoundMedia newValue = readSoundFile(dropFile);

			// Report processing result before updating

			event.dropComplete(true);

			// The field value is set later on the event thread, after the drop has been reported
			// complete; errors from storing or refreshing are ignored.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					try {
						element.setFieldValue(newValue);
						element.doRefresh();
					} catch (Exception ex) {
						// Do nothing
					}

				}
			});

		} catch (Throwable th) {
			event.dropComplete(false);
		}
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent event) {
		validateDragEvent(event);
	}

	public void dispose() {
		// References are cleared so the timer callback and listeners find nothing to act on; the
		// recorder itself is not closed here.
		element = null;
		media = null;
		recorder = null;
		recButton = null;
		stopButton = null;
		playButton = null;
		playDurationLabel = null;
		recDurationLabel = null;
		rtsButton = null;
		rwdButton = null;
		fwdButton = null;
		fteButton = null;

		// The null check lets dispose run more than once.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}
	}
}
