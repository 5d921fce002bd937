package de.brisavia.gamstrac1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.dataExport.MRPFan;
import de.brisavia.gdxio.GdxFile;
import de.brisavia.gdxio.GdxRead;
import de.brisavia.ggig.GUI;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The GDX viewer on files written by a converter (MRPFan), and a task's results opened from the
 * GUI's task panel. Runs under xvfb-run.
 */
public class AgpGDXViewerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JFrame frame;

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (frame != null)
					frame.dispose();
			}
		});
	}

	/** value shown in a table cell (the model gives {value, compared value}) */
	static float cell(JTable table, int row, int col) {
		return ((float[]) table.getValueAt(row, col))[0];
	}

	/** code of a table row as the row header shows it */
	static String rowCode(AgpDataView view, int row) {
		return (String) view.getRowMergeModel().getValueAt(row, view.getRowMergeModel().getColumnCount() - 1);
	}

	private AgpGDXViewer openViewer(final String... files) throws Exception {
		final AgpGDXViewer[] viewer = new AgpGDXViewer[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new JFrame();
				viewer[0] = new AgpGDXViewer(frame, new AgpCapriIniFile(), true);
				frame.pack();
				frame.setVisible(true);
				viewer[0].openFiles(files);
			}
		});
		return viewer[0];
	}

	private String select(final AgpGDXViewer viewer, final String symbol) throws Exception {
		final String[] longName = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				longName[0] = viewer.setSelectedSymbol(symbol, true);
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		return longName[0];
	}

	@Test
	public void symbolOfConverterOutputShowsItsCells() throws Exception {
		File gdx = new File(tmp.getRoot(), "fan.gdx");
		MRPFan.main(new String[] { "5", "4", gdx.getPath() });
		Map<String, Double> expected = GdxRead.values(gdx, "p_randVar");

		AgpGDXViewer viewer = openViewer(gdx.getPath());
		assertEquals("Random realizations", select(viewer, "p_randVar"));

		AgpDataView view = viewer.getAgpSpread().getView(0);
		JTable table = view.getMyTable();
		int nCells = 0;
		for (int row = 0; row < view.getDataModel().getNRow(); row++) {
			for (int col = 0; col < table.getColumnCount(); col++) {
				Double value = expected.get(rowCode(view, row) + "." + table.getColumnName(col));
				if (value != null) {
					assertEquals(value, cell(table, row, col), 1e-5);
					nCells++;
				}
			}
		}
		assertEquals(expected.size(), nCells);
		assertEquals(2, view.getDataModel().getNRow());

		// a symbol of another file name does not exist
		assertNull(select(viewer, "no_such_symbol"));
	}

	@Test
	public void twoFilesStandSideBySide() throws Exception {
		File gdx1 = new File(tmp.getRoot(), "fan1.gdx");
		File gdx2 = new File(tmp.getRoot(), "fan2.gdx");
		MRPFan.main(new String[] { "3", "2", gdx1.getPath() });
		MRPFan.main(new String[] { "3", "2", gdx2.getPath(), "4.0", "3.0" });
		Map<String, Double> second = GdxRead.values(gdx2, "p_randVar");

		AgpGDXViewer viewer = openViewer(gdx1.getPath(), gdx2.getPath());
		select(viewer, "p_randVar");
		final AgpDataView view = viewer.getAgpSpread().getView(0);
		// the files are one more dimension, shown in the box above the table
		@SuppressWarnings("unchecked")
		final JComboBox<String> box = (JComboBox<String>) view.getMyBoxes()[0];
		assertEquals(2, box.getItemCount());
		assertEquals("fan1", box.getItemAt(0));
		assertEquals("fan2", box.getItemAt(1));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				box.setSelectedIndex(1);
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		JTable table = view.getMyTable();
		for (int row = 0; row < view.getDataModel().getNRow(); row++) {
			for (int col = 0; col < table.getColumnCount(); col++) {
				Double value = second.get(rowCode(view, row) + "." + table.getColumnName(col));
				if (value != null)
					assertEquals(value, cell(table, row, col), 1e-5);
			}
		}
		assertEquals(3.0, second.get("P1.N1"), 1e-9);
		assertEquals(3.0, cell(table, 0, 0), 1e-5);
	}

	@Test
	public void gamsTracGetsEachNewSpread() throws Exception {
		final File gdx = new File(tmp.getRoot(), "fan.gdx");
		MRPFan.main(new String[] { "3", "2", gdx.getPath() });
		final java.util.List<PropertyChangeEvent> events = new java.util.ArrayList<PropertyChangeEvent>();
		final AgpGDXViewer[] viewer = new AgpGDXViewer[1];
		SwingUtilities.invokeAndWait(new Runnable() {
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

	@Test
	public void taskResultsOpenInPlaceOfTheTaskPanel() throws Exception {
		final File userIni = tmp.newFile("user.ini");
		Files.write(userIni.toPath(), "userType=user\n".getBytes());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new JFrame();
				GUI gui = new GUI(frame, userIni.getPath(), "example/example.ini", true, false);
				gui.setTaskPanel("Base run", false);
				((AbstractButton) find(frame.getContentPane(), AbstractButton.class, "resultsButton")).doClick();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		AgpSpread spread = (AgpSpread) find(frame.getContentPane(), AgpSpread.class, null);
		assertNotNull("results shown", spread);
		AgpDataView view = spread.getView(0);
		// the task's table definition (example/xml/tables.xml) is applied: its first table
		assertEquals("Crop production", view.getCurXMLTable());
		JTable table = view.getMyTable();
		assertEquals("Northern region", rowCode(view, 0));
		assertTrue(table.getColumnName(0).startsWith("Soft wheat"));
		assertEquals(100f, cell(table, 0, 0), 1e-5);
		assertEquals(275f, cell(table, 2, 1), 1e-5);
	}
}
