package de.brisavia.gamstrac1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gams.api.gdx;

import de.brisavia.dataExport.MRPFan;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.gdxio.GdxRead;
import de.brisavia.ggig.GUI;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The GDX viewer on files written by a converter (MRPFan), a table definition and Reload on a
 * symbol whose sets have element texts, and a task's results opened from the GUI's task panel.
 * Runs under xvfb-run; a modal dialog is closed by the test and fails it.
 */
public class AgpGDXViewerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JFrame frame;

	/** messages of the modal dialogs that act closed */
	private final List<String> dialogs = new ArrayList<String>();

	/**
	 * Runs the action on the event thread, as a click does, and closes the modal dialogs it shows:
	 * each check runs in the loop of such a dialog, else after the action and what it queued.
	 */
	private void act(Runnable action) throws Exception {
		SwingUtilities.invokeLater(action);
		for (int i = 0; i < 2; i++) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
							JOptionPane pane = (JOptionPane) find((JDialog) w, JOptionPane.class, null);
							dialogs.add(((JDialog) w).getTitle() + ": " + (pane != null ? pane.getMessage() : ""));
							w.dispose();
						}
					}
				}
			});
		}
	}

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (frame != null)
					frame.dispose();
			}
		});
		assertTrue("modal dialogs " + dialogs, dialogs.isEmpty());
	}

	/** code of a table row as the row header shows it */
	private static String rowCode(AgpDataView view, int row) {
		return (String) view.getRowMergeModel().getValueAt(row, view.getRowMergeModel().getColumnCount() - 1);
	}

	/**
	 * The cells the table shows (a number as a Float), by row code and column name joined with
	 * ".", read on the event thread, which paints them with the same model
	 */
	private static Map<String, Object> cells(final AgpDataView view) throws Exception {
		final Map<String, Object> cells = new HashMap<String, Object>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTable table = view.getMyTable();
				for (int row = 0; row < view.getDataModel().getNRow(); row++) {
					for (int col = 0; col < table.getColumnCount(); col++) {
						Object value = table.getValueAt(row, col);
						cells.put(rowCode(view, row) + "." + table.getColumnName(col),
								value instanceof float[] ? (Object) ((float[]) value)[0] : value);
					}
				}
			}
		});
		return cells;
	}

	/** each value of the symbol is shown in its cell */
	private static void assertCells(Map<String, Double> values, AgpDataView view) throws Exception {
		Map<String, Object> cells = cells(view);
		for (Map.Entry<String, Double> e : values.entrySet())
			assertEquals(e.getKey(), e.getValue(), (Float) cells.get(e.getKey()), 1e-5);
	}

	/** the viewer as Utilities &gt; GDX Viewer opens it, with the table definitions defs (or null) */
	private AgpGDXViewer openViewer(final AgpXMLTablesDef defs, final String... files) throws Exception {
		final AgpGDXViewer[] viewer = new AgpGDXViewer[1];
		act(new Runnable() {
			public void run() {
				frame = new JFrame();
				viewer[0] = new AgpGDXViewer(frame, new AgpCapriIniFile(), true);
				if (defs != null)
					viewer[0].setXMLTablesDef(defs);
				frame.pack();
				frame.setVisible(true);
				viewer[0].openFiles(files);
			}
		});
		return viewer[0];
	}

	private String select(final AgpGDXViewer viewer, final String symbol) throws Exception {
		final String[] longName = new String[1];
		act(new Runnable() {
			public void run() {
				longName[0] = viewer.setSelectedSymbol(symbol, true);
			}
		});
		return longName[0];
	}

	@Test
	public void symbolOfConverterOutputShowsItsCells() throws Exception {
		File gdx = new File(tmp.getRoot(), "fan.gdx");
		MRPFan.main(new String[] { "5", "4", gdx.getPath() });
		Map<String, Double> expected = GdxRead.values(gdx, "p_randVar");

		AgpGDXViewer viewer = openViewer(null, gdx.getPath());
		assertEquals("Random realizations", select(viewer, "p_randVar"));

		AgpDataView view = viewer.getAgpSpread().getView(0);
		assertEquals(2, view.getDataModel().getNRow());
		assertCells(expected, view);

		// a symbol of another file name does not exist
		assertNull(select(viewer, "no_such_symbol"));

		// a set shows "yes" where it holds an element
		select(viewer, "anc");
		Map<String, Object> set = cells(viewer.getAgpSpread().getView(0));
		set.values().removeAll(Collections.singleton(""));
		assertEquals(GdxRead.texts(gdx, "anc").keySet(), set.keySet());
		assertEquals(Collections.singleton("yes"), new HashSet<Object>(set.values()));
	}

	@Test
	public void twoFilesStandSideBySide() throws Exception {
		File gdx1 = new File(tmp.getRoot(), "fan1.gdx");
		File gdx2 = new File(tmp.getRoot(), "fan2.gdx");
		MRPFan.main(new String[] { "3", "2", gdx1.getPath() });
		MRPFan.main(new String[] { "3", "2", gdx2.getPath(), "4.0", "3.0" });
		Map<String, Double> second = GdxRead.values(gdx2, "p_randVar");

		AgpGDXViewer viewer = openViewer(null, gdx1.getPath(), gdx2.getPath());
		select(viewer, "p_randVar");
		final AgpDataView view = viewer.getAgpSpread().getView(0);
		// the files are one more dimension, shown in the box above the table
		@SuppressWarnings("unchecked")
		final JComboBox<String> box = (JComboBox<String>) view.getMyBoxes()[0];
		assertEquals(2, box.getItemCount());
		assertEquals("fan1", box.getItemAt(0));
		assertEquals("fan2", box.getItemAt(1));

		act(new Runnable() {
			public void run() {
				box.setSelectedIndex(1);
			}
		});
		assertCells(second, view);
		assertEquals(3.0, second.get("P1.N1"), 1e-9);
	}

	@Test
	public void gamsTracGetsEachNewSpread() throws Exception {
		final File gdx = new File(tmp.getRoot(), "fan.gdx");
		MRPFan.main(new String[] { "3", "2", gdx.getPath() });
		final java.util.List<PropertyChangeEvent> events = new java.util.ArrayList<PropertyChangeEvent>();
		final AgpGDXViewer[] viewer = new AgpGDXViewer[1];
		act(new Runnable() {
			public void run() {
				frame = new JFrame();
				viewer[0] = new AgpGDXViewer(frame, new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						events.add(evt);
					}
				}, new AgpCapriIniFile());
				GdxFile[] files = new GdxFile[GamsTrac.maxGdxFiles];
				files[0] = new GdxFile(gdx.getPath(), frame, AgpGDXViewer.getGdx());
				new GdxTableFrame(frame, files, viewer[0]);
			}
		});
		assertNotNull(viewer[0].getSymbolTableScrollPane(0));
		assertEquals("Correction for log process compared to level", select(viewer[0], "corr"));
		assertEquals(1, events.size());
		assertEquals("new agpspread", events.get(0).getPropertyName());
		AgpDataView view = ((AgpSpread) events.get(0).getNewValue()).getView(0);
		assertEquals(2, view.getDataModel().getNRow());
		assertEquals(1, view.getMyTable().getColumnCount());
	}

	static Component find(Container c, Class<?> type, String name) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && (name == null || name.equals(x.getName())))
				return x;
			if (x instanceof Container) {
				Component r = find((Container) x, type, name);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/** writes p(r,i) over the sets r and i, whose elements have texts; south's value is acronym est */
	private static void writeRegionsWithTexts(File file, float north) {
		gdx g = new gdx();
		g.OpenWrite(file.getPath(), "test", new int[1]);
		int[] txt = new int[1];
		g.DataWriteStrStart("r", "regions", 1, 0, 0);
		for (String[] e : new String[][] { { "n", "Northern region" }, { "s", "Southern region" } }) {
			g.AddSetText(e[1], txt);
			g.DataWriteStr(new String[] { e[0] }, new double[] { txt[0] });
		}
		g.DataWriteDone();
		g.DataWriteStrStart("i", "items", 1, 0, 0);
		g.AddSetText("Soft wheat", txt);
		g.DataWriteStr(new String[] { "w" }, new double[] { txt[0] });
		g.DataWriteDone();
		g.AcronymAdd("est", "estimated", 1);
		g.DataWriteStrStart("p", "production", 2, 1, 0);
		g.DataWriteStr(new String[] { "n", "w" }, new double[] { north });
		g.DataWriteStr(new String[] { "s", "w" }, new double[] { g.AcronymValue(1) });
		g.DataWriteDone();
		g.Close();
	}

	static JMenuItem menuItem(Container c, String text) {
		JMenuBar bar = (JMenuBar) find(c, JMenuBar.class, null);
		for (int i = 0; bar != null && i < bar.getMenuCount(); i++) {
			JMenu menu = bar.getMenu(i);
			for (int j = 0; menu != null && j < menu.getItemCount(); j++) {
				if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText()))
					return menu.getItem(j);
			}
		}
		return null;
	}

	@Test
	public void tableDefinitionMatchesLabelsAlsoAfterReload() throws Exception {
		final File gdx = new File(tmp.getRoot(), "texts.gdx");
		writeRegionsWithTexts(gdx, 10);
		File xml = tmp.newFile("tables.xml");
		Files.write(xml.toPath(), ("<xmlTables>\n  <dims region=\"0\" product=\"1\"/>\n"
				+ "  <regions><item key=\"n\" name=\"North\" sel=\"ALL\"/><item key=\"s\" name=\"South\" sel=\"ALL\"/></regions>\n"
				+ "  <products><item key=\"w\" name=\"Wheat\" sel=\"ALL\"/></products>\n"
				+ "  <table Name=\"Wheat\" Theme=\"Production\" itemDim=\"product\" regionSel=\"ALL\">\n"
				+ "    <item key=\"w\" name=\"Wheat\" Unit=\"t\"/>\n  </table>\n</xmlTables>\n").getBytes());
		AgpGDXViewer viewer = openViewer(new AgpXMLTablesDef(xml.getPath()), gdx.getPath());
		select(viewer, "p");
		final AgpDataView view = viewer.getAgpSpread().getView(0);
		// the definition's keys name the labels n, s and w, not the element texts
		final boolean[] applied = { false };
		act(new Runnable() {
			public void run() {
				applied[0] = view.agpDataViewHelperFunctions.setXMLTable("Wheat", false);
			}
		});
		assertTrue(applied[0]);
		assertEquals(2, view.getDataModel().getNRow());
		Map<String, Object> cells = cells(view);
		assertEquals(10f, cells.get("North.Wheat\n[t]"));
		assertEquals("est", cells.get("South.Wheat\n[t]"));

		// a model run rewrites the file; View Handling > Reload reads it again, the view comes back
		writeRegionsWithTexts(gdx, 15);
		final JMenuItem reload = menuItem(viewer.getAgpSpread(), "Reload");
		assertNotNull(reload);
		act(new Runnable() {
			public void run() {
				reload.doClick();
			}
		});
		AgpDataView reloaded = viewer.getAgpSpread().getView(0);
		assertEquals("Wheat", reloaded.getCurXMLTable());
		cells = cells(reloaded);
		assertEquals(15f, cells.get("North.Wheat\n[t]"));
		assertEquals("est", cells.get("South.Wheat\n[t]"));
	}

	@Test
	public void taskResultsOpenInPlaceOfTheTaskPanel() throws Exception {
		// the task's results in a folder of the test: resDir of a copy of the example ini
		File resDir = tmp.newFolder("results");
		new File(resDir, "base").mkdir();
		Files.copy(Paths.get("example/dat/scenario_base.gdx"), new File(resDir, "base/results.gdx").toPath());
		String ini = new String(Files.readAllBytes(Paths.get("example/example.ini")), "UTF-8");
		final File iniCopy = new File(tmp.getRoot(), "example.ini");
		Files.write(iniCopy.toPath(), ini.replaceFirst("(?m)^resDir=.*$", Matcher.quoteReplacement("resDir="
				+ resDir.getPath())).getBytes("UTF-8"));
		final File userIni = tmp.newFile("user.ini");
		Files.write(userIni.toPath(), "userType=user\n".getBytes());
		act(new Runnable() {
			public void run() {
				frame = new JFrame();
				GUI gui = new GUI(frame, userIni.getPath(), iniCopy.getPath(), true, false);
				gui.setTaskPanel("Base run", false);
				((AbstractButton) find(frame.getContentPane(), AbstractButton.class, "resultsButton")).doClick();
			}
		});
		assertTrue("modal dialogs " + dialogs, dialogs.isEmpty());
		AgpSpread spread = (AgpSpread) find(frame.getContentPane(), AgpSpread.class, null);
		assertNotNull("results shown", spread);
		AgpDataView view = spread.getView(0);
		// the task's table definition (example/xml/tables.xml) is applied: its first table
		assertEquals("Crop production", view.getCurXMLTable());
		Map<String, Object> cells = cells(view);
		assertEquals(100f, cells.get("Northern region.Soft wheat\n[t]"));
		assertEquals(275f, cells.get("Eastern region.Barley\n[t]"));
	}
}
