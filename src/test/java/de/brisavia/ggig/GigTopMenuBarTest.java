package de.brisavia.ggig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.tableView.AgpJTable;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The menu items of GigTopMenuBar with their own logic, clicked in the window on the example ini
 * (a user ini in a temporary folder whose directories point to a copy of the example model; the
 * file choosers are answered from the test). Runs under xvfb-run.
 */
public class GigTopMenuBarTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File modelDir;
	private JFrame frame;
	private GUI gui;

	@Before
	public void setUp() throws Exception {
		final File userIni = GUITest.exampleUserIni(tmp.getRoot());
		modelDir = new File(tmp.getRoot(), "model");
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			gui = new GUI(frame, userIni.getPath(), "example/example.ini", false, false);
			frame.setSize(1000, 700);
			frame.setVisible(true);
		});
	}

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Frame f : java.awt.Frame.getFrames())
				f.dispose();
		});
	}

	/** the item of the menu bar as the window shows it now (the bar is rebuilt by some items) */
	private JMenuItem item(String... path) {
		Container c = frame.getJMenuBar();
		JMenuItem found = null;
		for (String name : path) {
			found = null;
			Component[] items = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
			for (Component i : items)
				if (i instanceof JMenuItem && ((JMenuItem) i).getText().equals(name))
					found = (JMenuItem) i;
			assertNotNull(String.join(" > ", path), found);
			c = found;
		}
		return found;
	}

	private void click(String... path) throws Exception {
		JMenuItem i = item(path);
		SwingUtilities.invokeAndWait(i::doClick);
	}

	/** clicks an item that opens a file chooser and chooses the file in it */
	private void clickAndChoose(final File file, String... path) throws Exception {
		SwingUtilities.invokeLater(item(path)::doClick);
		// runs in the loop of the modal file chooser, so it is showing
		final boolean[] chosen = { false };
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				JFileChooser c = w.isShowing() ? GUITest.find(w, JFileChooser.class) : null;
				if (c != null && !chosen[0]) {
					c.setSelectedFile(file);
					c.approveSelection();
					chosen[0] = true;
				}
			}
		});
		assertTrue("file chooser of " + String.join(" > ", path), chosen[0]);
		// runs after the rest of the item's action
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	private JTextComponent control(String title) {
		return (JTextComponent) gui.getComponentParser().getComponent(title).getControl();
	}

	@Test
	public void settingsProjectAndLookAndFeelItems() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			((javax.swing.AbstractButton) GUITest.find(frame.getContentPane(), "workstep:Simulation")).doClick();
			control("Run label").setText("from the run");
		});
		assertEquals(0, gui.startGams("compile", new AgpConsoleArea(), new GamsStarter(), -1));

		// Settings > Add settings from include file: the settings of the run come back
		SwingUtilities.invokeAndWait(() -> control("Run label").setText("changed"));
		clickAndChoose(new File(modelDir, "incgen/runInc.gms"), "Settings", "Add settings from include file");
		assertEquals("from the run", control("Run label").getText());

		// a cell edited in the table control (AgpSpread) is saved by Settings > Save current settings
		SwingUtilities.invokeAndWait(() -> {
			AgpJTable table = GUITest.find(gui.getComponentParser().getComponent("Yields").getControl(), AgpJTable.class);
			assertTrue("wheat, 2030 can be edited", table.editCellAt(0, 1));
			((JTextField) table.getEditorComponent()).setText("9.25");
			table.getCellEditor().stopCellEditing();
		});
		File saved = new File(tmp.getRoot(), "saved.ini");
		clickAndChoose(saved, "Settings", "Save current settings to ini file");
		assertEquals("7.5,5.2,9.25,6.0", new AgpCapriIniFile(saved.getPath(), "example/example.ini").getProperty("Yields"));

		// GUI > Look and Feel keeps the window as it is
		Dimension size = frame.getSize();
		click("GUI", "Look and Feel", "Nimbus");
		assertEquals(size, frame.getSize());
		click("GUI", "Look and Feel", "Metal");

		// File > Set project: the aggregation screens find the data base version of the settings
		click("File", "Set project", "Example");
		assertEquals("Example", gui.getIniFile().getProperty("curProject"));
		assertEquals("v1", gui.getComponentParser().getPropertyValue("Data base version"));
	}
}
