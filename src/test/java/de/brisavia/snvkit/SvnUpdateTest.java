/*
 * Runs a Subversion update of a working copy against a throwaway local repository. setUp makes the
 * repository with svnadmin, imports two GAMS files as revision 1 under "model" and checks out the
 * working copy wc. The test commits a change from a second checkout, which makes revision 2. It
 * writes an ini file that points SvnUpdate at wc and an empty data folder, ticks "Data files" and
 * runs the update. It then checks revisions and file contents on disk.
 */
package de.brisavia.snvkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brisavia.ggig.GUITest;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Utilities > SVN update on a local repository made with Subversion's svnadmin (file:// URL),
 * with working copies checked out by the svn client. Needs the Debian package subversion; runs
 * under xvfb-run.
 */
public class SvnUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String url;
	private File wc;

	@Before
	public void setUp() throws Exception {
		File repo = new File(tmp.getRoot(), "repo");
		run(tmp.getRoot(), "svnadmin", "create", repo.getPath());
		File src = tmp.newFolder("src");
		write(new File(src, "model.gms"), "set i / a, b /;\n");
		write(new File(src, "data.gms"), "parameter p(i) / a 1, b 2 /;\n");
		url = repo.toURI().toString().replaceFirst("^file:/+", "file:///") + "model";
		run(tmp.getRoot(), "svn", "import", "-q", "-m", "initial", src.getPath(), url);
		wc = new File(tmp.getRoot(), "wc");
		run(tmp.getRoot(), "svn", "checkout", "-q", url, wc.getPath());
	}

	/**
	 * The update brings the model folder to the newest revision and checks out the data folder,
	 * which is empty, from the URL of the SVN settings.
	 */
	@Test
	public void updateAndCheckout() throws Exception {
		File other = new File(tmp.getRoot(), "other");
		run(tmp.getRoot(), "svn", "checkout", "-q", url, other.getPath());
		write(new File(other, "data.gms"), "parameter p(i) / a 10, b 20 /;\n");
		// This commit creates revision 2, so both folders must report "2" after the update.
		run(other, "svn", "commit", "-q", "-m", "new data");
		File datDir = tmp.newFolder("dat");

		File iniFile = new File(tmp.getRoot(), "svn.ini");
		write(iniFile, "svn=yes\nmodelDir=" + wc.getPath() + "\ndatDir=" + datDir.getPath()
				+ "\nSvnURLforDat=" + url + "\n");
		AgpCapriIniFile ini = new AgpCapriIniFile(iniFile.getPath(), null);
		JFrame frame = new JFrame();
		try {
			SvnUpdate svnUpdate = new SvnUpdate(frame, ini);
			// Searches the frame's whole component tree for the check box by its label, so the
			// update also covers datDir.
			for (Component c : GUITest.all(frame.getContentPane())) {
				if (c instanceof JCheckBox && ((JCheckBox) c).getText().equals("Data files")) {
					((JCheckBox) c).setSelected(true);
				}
			}
			assertEquals(0, svnUpdate.runUpdate());
		} finally {
			frame.dispose();
		}
		assertEquals("2", AgpSvnClient.getSVNRev(wc));
		assertEquals("parameter p(i) / a 10, b 20 /;\n", read(new File(wc, "data.gms")));
		assertEquals("2", AgpSvnClient.getSVNRev(datDir));
		assertTrue(new File(datDir, "model.gms").isFile());
	}

	public static void run(File dir, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// The whole output is read before waitFor, which drains the pipe so a talkative command
		// cannot block. Standard error is merged in, so a failing command's message shows in the
		// assertion text.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(String.join(" ", cmd) + ": " + out, 0, p.waitFor());
	}

	public static void write(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

}
