/*
 * Declares the native hooks openImpl, recognize(in, out) and closeImpl, which bind to functions of
 * a loaded native library, beside the SpeechRecognizer methods. main calls them in order: it loads
 * logo.dll, opens with the folder path, recognizes a WAV file into a text file and closes.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.media.sound.SoundMedia;

import java.io.File;

public class LogografosInternal implements SpeechRecognizer {
    public LogografosInternal() {
    }

    public void open(NoahContext nctx) throws NoahException {
    }

    public String recognize(NoahContext nctx, SoundMedia speech) throws NoahException {
        return null;
    }

    public void close(NoahContext nctx) throws NoahException {
    }

    protected native void openImpl(String path);

    protected native int recognize(String in, String out);

    protected native void closeImpl();


    /**
     *  just to test
     *
     * @param args - arguments
     */
    public static void main(String[] args) {
        File home = FileTools.getUserHomeFileSpec("My Documents/projects/logografos");
        File cudadlldll = new File(home, "virecdll.dll");
        File logodll = new File(home, "logo.dll");
        // System.load needs an absolute path and must run before the first native call, otherwise
        // that call fails with UnsatisfiedLinkError.
        System.load(logodll.getAbsolutePath());

        LogografosInternal lk = new LogografosInternal();
        lk.openImpl(home.getAbsolutePath());

        File sp = new File(home, "speech-demo.wav");
        File tx = new File(home, "speech-demo.txt");
        lk.recognize(sp.getAbsolutePath(), tx.getAbsolutePath());

        lk.closeImpl();

    }

}
