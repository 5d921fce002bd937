package de.brisavia.ggig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brisavia.snvkit.SvnUpdateTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SVN information that the include file of a run gets with snvInfoInIncludeFile=true
 * (IncludeFileGenerator through snvkit.AgpSvnClient): local path, revision, URL and the locally
 * changed files of the model folder, a working copy of a local repository made with
 * Subversion's svnadmin. Needs the Debian package subversion; runs under xvfb-run.
 */
public class SvnInfoInIncludeFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JFrame frame;

	@Before
	public void setUp() {
		frame = new JFrame();
	}

	@After
	public void tearDown() {
		frame.dispose();
	}

	@Test
	public void includeFileReportsWorkingCopy() throws Exception {
		File repo = new File(tmp.getRoot(), "repo");
		SvnUpdateTest.run(tmp.getRoot(), "svnadmin", "create", repo.getPath());
		String url = repo.toURI().toString().replaceFirst("^file:/+", "file:///") + "model";
		SvnUpdateTest.run(tmp.getRoot(), "svn", "import", "-q", "-m", "initial", new File("example/model").getAbsolutePath(), url);
		File wc = new File(tmp.getRoot(), "wc");
		SvnUpdateTest.run(tmp.getRoot(), "svn", "checkout", "-q", url, wc.getPath());
		SvnUpdateTest.write(new File(wc, "model.gms"), "* changed locally\n");
		SvnUpdateTest.write(new File(wc, "new.gms"), "* new\n");
		SvnUpdateTest.run(wc, "svn", "add", "-q", "new.gms");
		SvnUpdateTest.write(new File(wc, "unversioned.txt"), "not in svn\n");

		File userIni = new File(tmp.getRoot(), "user.ini");
		SvnUpdateTest.write(userIni, "modelDir=" + wc.getPath() + "\nsnvInfoInIncludeFile=true\n");
		GUI gui = new GUI(frame, userIni.getPath(), "example/example.ini", false, true);
		gui.setCurrentTask("Base run");
		File inc = new File(tmp.getRoot(), "runInc.gms");
		IncludeFileGenerator.generateGAMSIncludeFile(gui, "base", inc.getPath(), gui.getIniFile(),
				gui.getCurrentTask(), gui.getComponentParser());

		String text = new String(Files.readAllBytes(inc.toPath()), StandardCharsets.UTF_8);
		String path = wc.getCanonicalPath();
		assertTrue(text, text.contains("'local path modelDir' '" + path + "'"));
		assertTrue(text, text.contains("'svnRev modelDir' '1'"));
		assertTrue(text, text.contains("'svnURL modelDir' '" + url + "'"));
		assertTrue(text, text.contains("'" + new File(path, "model.gms").getPath() + "'"));
		assertTrue(text, text.contains("'" + new File(path, "new.gms").getPath() + "'"));
		assertTrue(text, !text.contains("unversioned.txt"));
		assertEquals(2, text.split("'svnLocalMod").length - 1);
		// the data folder of the example is no working copy
		assertTrue(text, text.contains("'svnRev datDir' 'not under version control'"));
	}


}
