package com.elvovia.medical.apps.pacs.startup;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

/**
 * Does a browser plug-in's part for JViewerApplet: it creates the applet in a frame, then calls
 * init and start. The page's parameters come as name=value arguments, e.g. "host=localhost
 * port=20000" for the server to log in to; the page itself is the working folder.
 */
public class JViewerAppletHost {

    public static void main(final String[] args) throws Exception {
        final URL page = new File(System.getProperty("user.dir")).toURI().toURL();
        JViewerApplet applet = new JViewerApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return page;
            }

            public URL getCodeBase() {
                return page;
            }

            public String getParameter(String name) {
                for (String arg : args)
                    if (arg.startsWith(name + "="))
                        return arg.substring(name.length() + 1);
                return null;
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        JFrame frame = new JFrame(JViewerApplet.NODE_NAME);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(400, 300);
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
    }
}
