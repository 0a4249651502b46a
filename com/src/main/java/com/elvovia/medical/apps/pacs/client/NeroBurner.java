/*
 * Burns a list of files onto a writable CD or DVD by running an external command-line burning tool
 * and parsing its text output. burn() finds the tool's executable once per JVM and keeps it in the
 * shared static neroCmdFile. It then reads the version, lists the drives and keeps those reporting
 * writeable media, and checks the disc in the first one. Finally it writes a parameter file and an
 * optional autorun.inf and runs the tool on that file, passing percentages and messages to the job
 * context. Every helper that starts the tool needs neroCmdFile set first, and the query helpers
 * close their process with release() once they have read what they need.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.FileTools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

public class NeroBurner {
	
	ClientJobExecutionContext execCtx;
	NoahContext ctx;
	String neroVersion;
	/**
	 * Static, so one lookup in burn() serves all later instances; it stays null if the lookup
	 * fails, and every tool-launching method dereferences it.
	 */
	static File neroCmdFile;
	String volume;
	ArrayList<File> inputFileList;
	/**
	 * Used as the program and icon name inside autorun.inf; when null, no autorun file is made.
	 */
	String autorunBaseName;
	File autorunFile;

	public NeroBurner(ClientJobExecutionContext execCtx,
				String volume, ArrayList<File> inputFileList) {
		// Same as the four-argument form with no autorun name, so autorunFile stays null.
		this(execCtx, volume, inputFileList, null);

	}

	public NeroBurner(ClientJobExecutionContext execCtx,
			String volume, ArrayList<File> inputFileList, String autorunBaseName) {
		this.execCtx = execCtx;
		this.ctx = execCtx.getNoahContext();
		this.volume = volume;
		this.inputFileList = inputFileList;
		this.autorunBaseName = autorunBaseName;

		// Only the path is fixed here; the file itself is written later by createAutorunFile().
		if (autorunBaseName != null)
				autorunFile = new File(EntitiesSetup.getTempFolder(), "export/autorun.inf");
	}

	/**
	 * Runs the tool with --version and takes the third space-separated word of its first output
	 * line; for a line "A B C D" that is "C". Returns null when the line has fewer than three
	 * words or the run throws an IOException, which is printed rather than passed on.
	 */
	protected String getNeroVersion() {
		String lastLine, neroVersion = null;

		try {
			Process process = Runtime.getRuntime().exec("\"" + neroCmdFile.getAbsolutePath() + "\" --version");

			InputStreamReader isReader = new InputStreamReader(process.getInputStream());

			LineNumberReader reader = new LineNumberReader(isReader);

			lastLine = reader.readLine();

			// Only the first line is needed, so the process is closed without reading the rest.
			release(process);

			String[] parts = lastLine.split(" ");

			if (parts.length >= 3)
				neroVersion = parts[2];

		} catch (IOException err) {
			err.printStackTrace();
		}

		return neroVersion;
	}

	/**
	 * Closes all three process streams, then destroys the process and waits for it to end. A
	 * failing close is printed and does not stop the destroy. An interrupt during the wait
	 * restores the thread's interrupt flag instead of dropping it.
	 */
	private static void release(Process process) {
		try {
			process.getInputStream().close();
			process.getOutputStream().close();
			process.getErrorStream().close();
		} catch (IOException err) {
			err.printStackTrace();
		}
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException err) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Builds the input part of the --iso line: each file's quoted absolute path followed by a
	 * space, then the quoted autorun path when there is one, trimmed at the end. Files /x/a and
	 * /x/b without autorun give "/x/a" "/x/b" with quotes. An empty list and no autorun give an
	 * empty string.
	 */
	protected String getInputList(){

		StringBuffer sb = new StringBuffer();

		for(File file : inputFileList)
			sb.append("\"" + file.getAbsolutePath() + "\" ");

		if (autorunFile!=null)
			sb.append("\"").append(autorunFile.getAbsolutePath()).append("\"");

		return sb.toString().trim();

	}

	/**
	 * Parses the fixed-width table printed by --listdrives. The column where the header word
	 * "Underrun" starts marks the end of the adapter name. Each later row longer than that column
	 * gives a drive letter (its first character) and an adapter (characters 2 up to that column,
	 * trimmed). With the column at 20, row "E  WRITER-X" padded past it gives letter "E" and
	 * adapter "WRITER-X". Rows starting with "?" are skipped.
	 */
	protected ArrayList<Drive> getDrives() throws IOException{

		ArrayList<Drive> drives = new ArrayList<Drive>();

		Process process = Runtime.getRuntime().exec("\"" + neroCmdFile.getAbsolutePath() + "\" --listdrives");

		InputStreamReader isReader = new InputStreamReader(process.getInputStream());

		LineNumberReader reader = new LineNumberReader(isReader);

		String line, lastLine = null;

		String firstLine = reader.readLine();

		//parse first line

		int underrunIndex = firstLine.indexOf("Underrun");

		// A first line without the header word is taken as an error message and becomes the
		// exception text.
		if (underrunIndex < 0){
			release(process);
			throw new IOException(firstLine);
		}

		//read and ignore second line

		reader.readLine();

		//parse next lines

		while ((line = reader.readLine()) != null){

			// Rows too short to reach the column, such as the closing status line, add no drive
			// but still count as the last line.
			if(line.length() > underrunIndex){

				String driveLetter = line.substring(0,1);

				if (!driveLetter.equals("?")){
					String adapter = line.substring(2, underrunIndex).trim();
					drives.add(new Drive(driveLetter, adapter));
				}

			}

			lastLine = line;
		}

		release(process);

		//handle Ok line

		if (lastLine != null && !lastLine.toLowerCase().startsWith("ok")){
			// The tool's final line carries the result; anything not starting with "ok" (any case)
			// becomes the exception text. With no rows after the header, lastLine stays null and
			// the check is skipped.
			throw new IOException(lastLine);
		}

		return filterRecordableDrives(drives);

	}

	protected ArrayList<Drive> filterRecordableDrives(ArrayList<Drive> drives) throws IOException {

		for(int i=0; i<drives.size(); i++) {

			// get drive info for each drive

			String drive = drives.get(i).getDriveLetter();

			Process process = Runtime.getRuntime().exec("\"" + neroCmdFile.getAbsolutePath() + "\" --driveinfo --drivename " + drive);

			InputStreamReader isReader = new InputStreamReader(process.getInputStream());

			LineNumberReader reader = new LineNumberReader(isReader);

			String line, driveInfo = "";

			// Reading stops as soon as the drive is known to be unwritable; release() then
			// discards the rest.
			while ((line = reader.readLine()) != null && driveInfo != null) {

				// find writeable media line and isolate drive info

				if (line.toLowerCase().startsWith("writeable media")) {
					if (line.toLowerCase().endsWith("<none>"))
						driveInfo = null;
					else
						driveInfo = line.substring(line.indexOf(":"));
				}
			}

			release(process);

			// The post-decrement keeps the index on the element that moves down: removing index 1
			// of [A, B, C] puts C at index 1, and the loop's i++ returns to 1.
			if (driveInfo == null)
				drives.remove(i-- );
			else

				drives.get(i).setDriveInfo(driveInfo);
		}

		return drives;
	}

	/**
	 * Runs --cdinfo for the drive. Returns null when the first line lacks "writeable" in any case.
	 * Otherwise it returns the text before the first comma, trimmed: "X , writeable" gives "X".
	 * The remaining output is drained only to check that the last line starts with "ok".
	 */
	protected String getCDType(String driveName) throws IOException {

		Process process = Runtime.getRuntime().exec("\"" + neroCmdFile.getAbsolutePath() + "\" --cdinfo --drivename " + driveName);

		InputStreamReader isReader = new InputStreamReader(process.getInputStream());

		LineNumberReader reader = new LineNumberReader(isReader);

		String firstLine = reader.readLine();

		// parse first line

		if (firstLine.toLowerCase().indexOf("writeable")<0) {
			release(process);
			return null;	// not writeable
		}

		String cdType = firstLine.substring(0, firstLine.indexOf(",")).trim();

		// read and ignore the remaining lines

		String line, lastLine = null;

		while ((line = reader.readLine()) != null) {
			lastLine = line;
		}

		release(process);

		// handle ok line

		if (lastLine != null && !lastLine.toLowerCase().startsWith("ok")) {
			throw new IOException(lastLine);
		}

		return cdType;
	}

	/**
	 * Uses the first recordable drive in listing order. With none, it reports PTS0020 through the
	 * context and returns null.
	 */
	protected String getDriveLetter() throws NoahException, IOException {

		ArrayList<Drive> drives = getDrives();

		if (drives.size() == 0) {
			ctx.handleException("PTS0020");  //no cd or dvd drives installed
			return null;
		}

		return drives.get(0).getDriveLetter();
	}

	/**
	 * Searches two folder names under the program files folder in turn for the executable. If
	 * neither holds it, PTS0010 is reported, the version and drive steps are skipped, and the user
	 * gets the no-CD alert. A drive without a writable disc reports PTS0020 and returns.
	 */
	public void burn() throws NoahException, IOException {

		StringDictionary dict = StringDictionary.getInstance();

		if (NeroBurner.neroCmdFile == null) {

			execCtx.reportStatusMessage(dict.getString("Label.pts.cdburn.findNero"));

			NeroBurner.neroCmdFile = FileTools.findApplication(new File("C:\\Program Files\\"),
					 											"Nero", "NeroCmd\\.exe") ;

			if (NeroBurner.neroCmdFile == null)
				NeroBurner.neroCmdFile = FileTools.findApplication( new File("C:\\Program Files\\"),
																	"Ahead", "NeroCmd\\.exe");

			if (NeroBurner.neroCmdFile == null)
				ctx.handleException("PTS0010");		//nero not seems installed
		}

		neroVersion = (NeroBurner.neroCmdFile != null) ? getNeroVersion() : null;

		String driveLetter = (NeroBurner.neroCmdFile != null) ? getDriveLetter() : null;

		if (driveLetter != null) {

			String cdType = getCDType(driveLetter);

			if (cdType==null) {
				ctx.handleException("PTS0020"); //no cd insterted
				return;
			}

			execCtx.reportStatusMessage(dict.getString("Label.pts.cdburn.burning"));

			File parameterFile = createParameterFile(driveLetter, cdType);

			File autorun = createAutorunFile();

			String line, lastLine = null;

			try {

				// The tool reads its options from the parameter file named after "@".
				Process process = Runtime.getRuntime().exec("\"" + neroCmdFile.getAbsolutePath() + "\" @\"" + parameterFile.getAbsolutePath() + "\"");

				InputStreamReader isReader = new InputStreamReader(process.getInputStream());

				LineNumberReader reader = new LineNumberReader(isReader);

				while ((line = reader.readLine()) != null) {

					// Progress lines carry a three-character number followed by "%": " 42% ..."
					// reports 42. Any other line, blank ones included, is shown as a status
					// message.
					if (line.length() > 3 && line.charAt(3) == '%') {

						int percentage = Integer.parseInt(line.substring(0, 3).trim());

						execCtx.reportPercentComplete(percentage);

					} else {

						execCtx.reportStatusMessage(line.trim());
					}

					lastLine = line;
				}
			}
			finally {

				// Both generated files are deleted even when reading the tool's output throws.
				parameterFile.delete();	//cleanup

				if (autorun != null)
					autorun.delete();
			}

			// As with the queries, a last line not starting with "ok" is raised as the error text.
			if (lastLine != null && !lastLine.toLowerCase().startsWith("ok")) {
				throw new IOException(lastLine);
			}

		} else {

			execCtx.getClientFrame().alert("Label.pts.cdburn.nocd", null);
		}

	}

	/**
	 * Writes a three-line autorun.inf with CRLF line ends, replacing any earlier one; base name
	 * "viewer" gives open=viewer.exe -runfromcd and icon=viewer.ico. It lands on the disc because
	 * getInputList() appends the same path.
	 */
	protected File createAutorunFile() throws IOException {

		if (autorunFile == null)
			return null;

		if (autorunFile.exists())
			autorunFile.delete();


		FileWriter writer = new FileWriter(autorunFile);

		writer.write("[autorun]\r\n");
		writer.write("open=" + autorunBaseName + ".exe -runfromcd\r\n");
		writer.write("icon=" + autorunBaseName + ".ico\r\n");

		writer.close();

		return autorunFile;
	}

	/**
	 * Writes one option per CRLF line to a fixed file under the home folder's nero directory,
	 * replacing the previous one. The --iso line holds the volume label and then the input list.
	 * --dvd is added when the disc type contains "dvd" in any case. The tool's error log goes to
	 * errorlog.txt in the same folder.
	 */
	protected File createParameterFile(String driveName, String cdType) throws IOException {

		File neroFolder = new File(EntitiesSetup.HOME_FOLDER, "nero");

		FileTools.ensureFolderExists(neroFolder);

		File parameterFile = new File(neroFolder, "NeroParameters.txt");

		if (parameterFile.exists())
			parameterFile.delete();

		File errorLog = new File(neroFolder, "errorlog.txt");

		String inputList = getInputList();

		FileWriter writer = new FileWriter(parameterFile);

		writer.write("--write\r\n");
		writer.write("--real\r\n");
		writer.write("--close_session\r\n");
		writer.write("--iso " + volume + " " + inputList + "\r\n");
		writer.write("--recursive\r\n");

		if (cdType.toLowerCase().contains("dvd"))	//use dvd iso level for all dvd types
			writer.write("--dvd\r\n");

		writer.write("--drivename " + driveName + "\r\n");
		writer.write("--error_log \"" + errorLog.getAbsolutePath() + "\"\r\n");

		writer.close();

		return parameterFile;
	}

	/**
	 * One drive from the listing: its letter, adapter name, and the writeable-media text from the
	 * drive-info query; toString gives, for example, "E: WRITER-X".
	 */
	static class Drive{

		String driveLetter;
		String adapter;
		String driveInfo;

		public String getDriveInfo() {
			return driveInfo;
		}

		public void setDriveInfo(String driveInfo) {
			this.driveInfo = driveInfo;
		}

		public Drive(String driveLetter, String adapter){
			this.driveLetter = driveLetter;
			this.adapter = adapter;
		}

		public String getAdapter() {
			return adapter;
		}

		public String getDriveLetter() {
			return driveLetter;
		}

		@Override
		public String toString() {
			return driveLetter + ": " + adapter;
		}

	}

}
