/*
 * Runs an external recognizer program on a sound recording and reads back the text it writes. The
 * constructor looks for logo.exe in a folder under the user's home and keeps null when it is
 * absent. recognize dereferences that field, so it must only be called while isAvailable is true.
 * recognize writes the sound to a temporary WAV file and runs the program with the WAV path and an
 * output text path, then loads and deletes the text.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.media.sound.SoundMedia;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class LogografosExternal {

    File recognizer;
    File input;

    public LogografosExternal() {
        File userHome = FileTools.getUserHomeFileSpec("My Documents/projects/logografos");
        recognizer = new File(userHome, "logo.exe");
        if (!recognizer.exists()) {
            recognizer = null;
        }
    }

    public boolean isAvailable() {
        return recognizer != null;
    }

    protected File createSpeechFile(SoundMedia media) throws IOException {
        File sound = File.createTempFile("speech", ".wav");
        AudioSystem.write(media.createAudioInputStream(), AudioFileFormat.Type.WAVE, sound);
        return sound;
    }


    /**
     * Reads and discards every output line until the stream ends, then waits and returns the exit
     * code; the streams are closed even when reading fails.
     */
    protected int runProcess(Process p) throws IOException, InterruptedException {
        InputStreamReader inrd = new InputStreamReader(p.getInputStream());
        LineNumberReader rd = new LineNumberReader(inrd);
        try {
            // drain the process output
            String result = rd.readLine();
            while (result != null) {
                result = rd.readLine();
            }
            return p.waitFor();
        } finally {
            rd.close();
            p.getOutputStream().close();
            p.getErrorStream().close();
        }
    }

    public String recognize(SoundMedia media) throws IOException, InterruptedException {
        File sound = createSpeechFile(media);
        File text = File.createTempFile("text", ".txt");
        String[] params = {
                recognizer.getAbsolutePath(),
                sound.getAbsolutePath(),
                text.getAbsolutePath()
        };
        ProcessBuilder b = new ProcessBuilder(params);
        b.directory(recognizer.getParentFile());
        b.redirectErrorStream(true);   // make child process use same error and output streams
        runProcess(b.start());
        // A file that cannot be removed now is scheduled for removal at JVM exit.
        if (!sound.delete()) {
            sound.deleteOnExit();
        }
        String result = null;
        if (text.exists()) {
            // The result stays null when the text file no longer exists; otherwise the text is
            // decoded as ISO-8859-7.
            result = FileTools.loadTextFile(text, "ISO-8859-7");
            if (!text.delete()) {
                text.deleteOnExit();
            }
        }
        return result;
    }

}
