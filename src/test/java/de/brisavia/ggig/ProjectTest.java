package de.brisavia.ggig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > New project and Edit project (ggig.Project) on the example ini: a project is written
 * through the dialog as project_&lt;name&gt;_default.ini in the working folder, becomes the GUI's
 * project and is read back. The program writes projects into its working folder, so the dialog
 * (ProjectTest.InWorkingFolder) runs in a JVM of its own whose working folder is a temporary one.
 * Runs under xvfb-run.
 */
public class ProjectTest {

	private static final String NAME = "ElementsTestProject";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void projectWrittenInTheWorkingFolder() throws Exception {
		File log = new File(tmp.getRoot(), "project.log");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--add-exports", "java.desktop/sun.swing=ALL-UNNAMED", "-Dexample.ini="
						+ new File("example/example.ini").getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
				"org.junit.runner.JUnitCore", InWorkingFolder.class.getName()).directory(tmp.getRoot())
				.redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(90, TimeUnit.SECONDS);
		if (!ended) {
			p.destroyForcibly();
		}
		String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue("did not end: " + out, ended);
		assertEquals(out, 0, p.exitValue());
		assertTrue(out, new File(tmp.getRoot(), "project_" + NAME + "_default.ini").isFile());
	}

	/** a restart with a project set, then Set project > none: the ini's own values are back */
	@Test
	public void restartWithAProjectKeepsTheIniValues() throws Exception {
		File userIni = tmp.newFile("user.ini");
		FileWriter w = new FileWriter(userIni);
		w.write("curProject=P\nP.toolName=Mine\n");
		w.close();
		JFrame frame = new JFrame();
		GUI gui = new GUI(frame, userIni.getPath(), "example/example.ini", false, true);
		assertTrue(gui.getTitle(), gui.getTitle().startsWith("Mine GUI"));
		gui.setProject("none");
		assertTrue(gui.getTitle(), gui.getTitle().startsWith("Example GUI"));
		frame.dispose();
	}

	/** The dialog's test; its working folder is the one of ProjectTest's JVM of its own. */
	public static class InWorkingFolder {

		@Rule
		public TemporaryFolder tmp = new TemporaryFolder();

		private final File projectFile = new File("project_" + NAME + "_default.ini");
		private JFrame frame;
		private GUI gui;

		@Before
		public void setUp() throws Exception {
			File userIni = new File(tmp.getRoot(), "user.ini");
			FileWriter w = new FileWriter(userIni);
			w.write("userType=administrator\n");
			w.close();
			frame = new JFrame();
			gui = new GUI(frame, userIni.getPath(), System.getProperty("example.ini"), false, true);
		}

		@After
		public void tearDown() {
			frame.dispose();
		}

		@Test
		public void projectWrittenAndReadBack() throws Exception {
			File projectResults = tmp.newFolder("projectResults");
			JDialog dialog = new Project(gui, "", true).getDialog();
			type(textAfter(dialog, "Name"), NAME);
			type(textAfter(dialog, "Author"), "Jane Doe");
			DirControl resDir = (DirControl) named(dialog, "resDir");
			assertNotNull("System settings row resDir", resDir);
			type(resDir, projectResults.getPath());
			button(dialog, "Generate project").doClick();
			dialog.dispose();

			assertTrue(projectFile.getAbsolutePath(), projectFile.isFile());
			Properties written = new Properties();
			FileInputStream in = new FileInputStream(projectFile);
			written.load(in);
			in.close();
			assertEquals("Jane Doe", written.getProperty(NAME + ".author"));
			assertEquals(projectResults.getPath(), written.getProperty(NAME + ".resdir"));

			// the project is the GUI's current one, and its values are the settings' values
			AgpCapriIniFile ini = gui.getAgpCapriIniFile();
			assertEquals(NAME, ini.getProperty("curProject"));
			assertEquals("Jane Doe", ini.getProperty("author"));
			assertEquals(projectResults.getPath(), ini.getProperty("resDir"));

			// Edit project shows what was written
			JDialog edit = new Project(gui, NAME, false).getDialog();
			assertEquals("Jane Doe", textAfter(edit, "Author").getText());
			edit.dispose();
		}

		/** Edit project > Update keeps the keys of the project that the dialog did not change */
		@Test
		public void updateKeepsTheKeysNotChanged() throws Exception {
			FileWriter w = new FileWriter(projectFile);
			w.write(NAME + ".name=" + NAME + "\n" + NAME + ".toolName=Tool\n");
			w.close();
			JDialog edit = new Project(gui, NAME, false).getDialog();
			type(textAfter(edit, "Author"), "Jane Doe");
			button(edit, "Update project").doClick();
			edit.dispose();
			Properties written = new Properties();
			FileInputStream in = new FileInputStream(projectFile);
			written.load(in);
			in.close();
			assertEquals("Tool", written.getProperty(NAME + ".toolname"));
		}

		/** the panel shown before Edit project is stored under its own project, not the edited one */
		@Test
		public void editKeepsTheDefaultsOfTheEditedProject() throws Exception {
			FileWriter w = new FileWriter(projectFile);
			w.write(NAME + ".name=" + NAME + "\n" + NAME + ".run\\ label=own\n");
			w.close();
			new Project(gui, NAME, false).getDialog().dispose();
			gui.setTaskPanel("Base run", true);
			assertEquals("own", gui.getAgpCapriIniFile().getProperty(NAME + ".run label"));
		}
	}

	/** sets the text and hands the key release of the last character to the listeners */
	private static void type(JTextArea area, String text) {
		area.setText(text);
		KeyEvent e = new KeyEvent(area, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a');
		for (KeyListener l : area.getKeyListeners()) {
			l.keyReleased(e);
		}
	}

	/** the text area next to the label in the core info tab */
	private static JTextArea textAfter(Container root, String label) {
		for (Component c : GUITest.all(root)) {
			if (c instanceof JLabel && label.equals(((JLabel) c).getText())) {
				Container parent = c.getParent();
				for (int i = 0; i < parent.getComponentCount() - 1; i++) {
					if (parent.getComponent(i) == c && parent.getComponent(i + 1) instanceof JTextArea) {
						return (JTextArea) parent.getComponent(i + 1);
					}
				}
			}
		}
		throw new AssertionError("no text for " + label);
	}

	private static Component named(Container root, String name) {
		for (Component c : GUITest.all(root)) {
			if (name.equals(c.getName())) {
				return c;
			}
		}
		return null;
	}

	private static AbstractButton button(Container root, String text) {
		for (Component c : GUITest.all(root)) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
		}
		throw new AssertionError("no button " + text);
	}

}
