package com.elvovia.medical.apps.pacs;

import static com.elvovia.medical.imaging.ViewerFixture.findAll;
import static com.elvovia.medical.imaging.ViewerFixture.onEdt;

import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.JSwitchBar;
import com.elvovia.noah.client.rich.NoahClientFrameContext;
import com.elvovia.noah.common.tools.FileTools;

import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

/**
 * A program started as the README starts it: a JVM of its own on the class path of the tests,
 * with a copy of com/home as working folder. What a test checks, a main of the test prints
 * from inside that JVM; the program's System.exit calls end that JVM only.
 */
public class ProgramStart {

	public final File dir;
	public final int port;
	final File log;
	long seen;
	public Process process;

	/**
	 * A copy of com/home (the tests run in com) in a new temporary folder, its server.cfg
	 * set to a free HTTP port.
	 */
	public ProgramStart() throws Exception {
		dir = Files.createTempDirectory("pts-home").toFile();
		FileTools.copyTree(new File("home").getAbsoluteFile(), dir);
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File cfg = new File(dir, "server.cfg");
		String xml = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
		Files.write(cfg.toPath(), xml.replaceFirst("(\"serverPort\">\\s*<int>)\\d+", "$1" + port)
				.getBytes(StandardCharsets.UTF_8));
		new File(dir, "tmp").mkdir();
		log = new File(dir, "out.log");
	}

	/** Starts the class's main with the arguments; the JVM's temporary folder is dir/tmp. */
	public ProgramStart start(String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + new File(dir, "tmp"), mainClass));
		cmd.addAll(Arrays.asList(args));
		seen = log.length();
		process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
		return this;
	}

	/** The rest of the first new output line that starts with the prefix (waits at most 3 minutes). */
	public String await(String prefix) throws Exception {
		return waitFor(() -> {
			boolean alive = process.isAlive();
			byte[] bytes = Files.readAllBytes(log.toPath());
			String out = new String(bytes, (int) seen, bytes.length - (int) seen, StandardCharsets.UTF_8);
			for (String line : out.split("\r?\n"))
				if (line.startsWith(prefix))
					return line.substring(prefix.length());
			if (!alive)
				throw new AssertionError(prefix + "not printed; exit " + process.exitValue() + ":\n" + out);
			return null;
		});
	}

	/** The body of the server's answer to GET path, or null while nothing answers. */
	public String get(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Ends the program as its host does (SIGTERM: its shutdown hooks run) and waits for its end. */
	public void stop() throws Exception {
		process.destroy();
		if (!process.waitFor(60, TimeUnit.SECONDS))
			throw new AssertionError("did not stop");
	}

	public void close() throws Exception {
		if (process != null)
			process.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
		FileTools.deleteTree(dir);
	}

	/**
	 * In the program's JVM: waits for its logged-in client frame and prints its user, the sections
	 * of its switch bar, and whether the bar shows once the frame is wider than 1024 pixels (as
	 * when maximized on a desktop).
	 */
	public static void reportFrame() throws Exception {
		JClientFrame frame = waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JClientFrame && w.isShowing() && ((JClientFrame) w).getClientContext() != null)
					return (JClientFrame) w;
			return null;
		}));
		System.out.println("USER " + onEdt(() -> frame.getClientContext().getUser().getName()));
		JSwitchBar bar = ((NoahClientFrameContext) frame.getFrameContext()).getSwitchBar();
		StringBuilder sections = new StringBuilder();
		for (AbstractButton b : findAll(bar, AbstractButton.class))
			if (b.getName() != null && b.getName().startsWith("SECTION@"))
				sections.append(sections.length() > 0 ? " " : "").append(b.getName().substring(8));
		System.out.println("SECTIONS " + sections);
		onEdt(() -> {
			frame.setSize(1280, 900);
			return null;
		});
		System.out.println("SWITCHBAR " + waitFor(() -> onEdt(() -> bar.isShowing() ? "shown" : null)));
	}

	/** Polls until the probe gives non-null, for at most 3 minutes. */
	public static <T> T waitFor(Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + 180000;
		T value;
		while ((value = probe.call()) == null) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
		return value;
	}
}
