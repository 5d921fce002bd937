package de.brisavia.ggig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileWriter;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Settings > Edit settings (GigOptionsForm with its DefaultDirsPanel of DirControl rows) on a
 * small ini file whose result folder doesn't exist. Runs under xvfb-run.
 */
public class GigOptionsFormTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File iniFile;
	private File modelDir;
	private File missingDir;
	private AgpCapriIniFile ini;
	private JFrame frame;
	private GigOptionsForm form;

	@Before
	public void setUp() throws Exception {
		modelDir = tmp.newFolder("model");
		missingDir = new File(tmp.getRoot(), "results-missing");
		iniFile = new File(tmp.getRoot(), "test.ini");
		FileWriter w = new FileWriter(iniFile);
		w.write("defaultDirs=model,res\n");
		w.write("defaultExes=gamsExe\n");
		w.write("modelDir=" + modelDir.getPath() + "\n");
		w.write("resDir=" + missingDir.getPath() + "\n");
		w.write("userType=runner\n");
		w.close();
		ini = new AgpCapriIniFile(iniFile.getPath(), null);
		frame = new JFrame("Option");
		form = new GigOptionsForm(frame, ini, null);
		frame.setContentPane(form.getRootPanel());
	}

	@After
	public void tearDown() {
		frame.dispose();
	}

	/** a folder typed into a row of the form is stored in the settings and saved to the ini file */
	@Test
	public void typedFolderLandsInIniFile() throws Exception {
		File resDir = tmp.newFolder("results");
		DirControl row = (DirControl) find(form.getRootPanel(), "resDir");
		assertNotNull("a row for resDir (defaultDirs=model,res)", row);
		row.setText(resDir.getPath());
		typed(row);

		assertEquals(resDir.getPath(), ini.getProperty("resDir"));
		button("Save settings to ini file").doClick();
		assertEquals(resDir.getPath(), new AgpCapriIniFile(iniFile.getPath(), null).getProperty("resDir"));
	}

	/** a path that is no folder is shown red and not stored */
	@Test
	public void wrongFolderIsNotStored() throws Exception {
		DirControl row = (DirControl) find(form.getRootPanel(), "modelDir");
		row.setText(new File(tmp.getRoot(), "nothing-here").getPath());
		typed(row);

		assertEquals(modelDir.getPath(), ini.getProperty("modelDir"));
		assertEquals(Color.red, row.getForeground());
	}

	/**
	 * A folder chosen with ".." (GigOptionsForm.ChoosFile) replaces the wrong one the row held
	 * and is stored.
	 */
	@Test
	public void chosenFolderReplacesWrongOne() throws Exception {
		final File resDir = tmp.newFolder("chosen-results");
		DirControl row = (DirControl) find(form.getRootPanel(), "resDir");
		assertEquals(Color.red, row.getForeground());
		// the button opens the file chooser modally on the event thread, as a click does
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				row.getButton().doClick();
			}
		});
		// runs in the loop of the file chooser, so it is showing: pick resDir
		final boolean[] picked = { false };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						JFileChooser chooser = (JFileChooser) findType(w, JFileChooser.class);
						if (chooser != null) {
							chooser.setSelectedFile(resDir);
							chooser.approveSelection();
							picked[0] = true;
						}
					}
				}
			}
		});
		assertTrue("file chooser shown", picked[0]);
		// runs after the button's action has returned
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});

		assertEquals(resDir.getPath(), row.getText());
		assertEquals(resDir.getPath(), ini.getProperty("resDir"));
		assertTrue(button("Save settings to ini file").isEnabled());
	}

	/** a password typed into the SVN tab is stored whole (encrypted) */
	@Test
	public void typedSvnPasswordIsStoredWhole() throws Exception {
		ini.setProperty("svn", "yes");
		JFrame svnFrame = new JFrame("Option");
		try {
			GigOptionsForm svnForm = new GigOptionsForm(svnFrame, ini, null);
			JPasswordField password = null;
			for (Component c : GUITest.all(svnForm.getRootPanel())) {
				if (c instanceof JPasswordField) {
					password = (JPasswordField) c;
				}
			}
			assertNotNull("SVN tab with user id and password fields", password);
			// each key: pressed, the character lands in the field, released
			for (char ch : "secret".toCharArray()) {
				KeyEvent pressed = new KeyEvent(password, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
						KeyEvent.getExtendedKeyCodeForChar(ch), ch);
				for (KeyListener l : password.getKeyListeners()) {
					l.keyPressed(pressed);
				}
				password.setText(new String(password.getPassword()) + ch);
				KeyEvent released = new KeyEvent(password, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
						KeyEvent.getExtendedKeyCodeForChar(ch), ch);
				for (KeyListener l : password.getKeyListeners()) {
					l.keyReleased(released);
				}
			}
		} finally {
			svnFrame.dispose();
		}
		assertEquals("secret", ini.getPropertyDecrypte("SVNPwd"));
	}

	/** the key release of the last typed character, as the row's key listener gets it */
	private static void typed(DirControl row) {
		KeyEvent e = new KeyEvent(row, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_S, 's');
		for (KeyListener l : row.getKeyListeners()) {
			l.keyReleased(e);
		}
	}

	private JButton button(String text) {
		for (Component c : GUITest.all(form.getRootPanel())) {
			if (c instanceof JButton && text.equals(((AbstractButton) c).getText())) {
				return (JButton) c;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static Component find(Container root, String name) {
		for (Component c : GUITest.all(root)) {
			if (name.equals(c.getName())) {
				return c;
			}
		}
		return null;
	}

	private static Component findType(Container root, Class<?> type) {
		for (Component c : GUITest.all(root)) {
			if (type.isInstance(c)) {
				return c;
			}
		}
		return null;
	}

}
