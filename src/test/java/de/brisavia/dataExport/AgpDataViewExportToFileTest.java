package de.brisavia.dataExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.ggig.GUITest;
import de.brisavia.gamstrac1.AgpGDXViewer;
import de.brisavia.graphics.ChartsTestData;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exports the example table "Milk in 1000 t" (one data column: regions north 0.15 and south
 * 0.225) through the export dialog in each format and reads each file back; copies the table.
 * With both example scenarios side by side: the scenario the box shows, and GAMS headers of
 * column groups.
 */
public class AgpDataViewExportToFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JFrame frame;
	private AgpDataView view;

	@Before
	public void setUp() throws Exception {
		final boolean[] table = { false };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new JFrame("test");
				AgpGDXViewer viewer = new AgpGDXViewer(frame, new AgpCapriIniFile(), false);
				try {
					viewer.setXMLTablesDef(new AgpXMLTablesDef("example/xml/tables.xml"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				viewer.openFiles(new String[] { "example/dat/scenario_base.gdx" });
				viewer.setSelectedSymbol("p_res", false);
				view = viewer.getAgpSpread().getView(0);
				table[0] = view.agpDataViewHelperFunctions.setXMLTable("Milk in 1000 t", false);
			}
		});
		assertTrue(table[0]);
	}

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.dispose();
			}
		});
	}

	/**
	 * Presses the view's export button, fills in the export dialog and presses Export. The
	 * button's action shows the dialog modally on the event thread and writes the file after it,
	 * so the export has ended when that action has returned.
	 */
	private File export(final int format, String name, final String sep) throws Exception {
		final File file = new File(tmp.getRoot(), name);
		final AbstractButton exportButton = button(view, "export");
		assertNotNull("export button", exportButton);
		final boolean[] ended = { false };
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				exportButton.doClick();
				ended[0] = true;
			}
		});
		// runs in the modal loop of the dialog, so the dialog is showing
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				FrmExport d = (FrmExport) showingDialog(FrmExport.class);
				assertNotNull("export dialog", d);
				for (int i = 0; i < FrmExport.FORMATS.length; i++)
					if (FrmExport.FORMATS[i] == format)
						d.formatBox.setSelectedIndex(i);
				d.fileField.setText(file.getPath());
				d.sepField.setText(sep);
				d.okButton.doClick();
			}
		});
		// runs after the button's action has returned, or in the loop of a message it shows
		final String[] message = { null };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JDialog d = (JDialog) showingDialog(JDialog.class);
				if (!ended[0] && d != null) {
					JOptionPane pane = GUITest.find(d.getContentPane(), JOptionPane.class);
					message[0] = String.valueOf(pane == null ? d.getTitle() : pane.getMessage());
					d.dispose();
				}
			}
		});
		assertNull(name + ": the export showed a message", message[0]);
		assertTrue(name + ": the export has not ended", ended[0]);
		assertTrue(name + " written", file.isFile());
		return file;
	}

	private static Window showingDialog(Class<?> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return w;
		return null;
	}

	/** the tool bar button of the view with that name */
	private static AbstractButton button(Container c, String name) {
		for (Component x : c.getComponents()) {
			if (x instanceof AbstractButton && name.equals(x.getAccessibleContext().getAccessibleName()))
				return (AbstractButton) x;
			if (x instanceof Container) {
				AbstractButton r = button((Container) x, name);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void eachFormatIsWrittenAndReadBack() throws Exception {
		// XLS (jxl): values as numbers; the width fix-up with one data column
		File xls = export(FrmExport.XLS, "t.xls", ";");
		jxl.Workbook wb = jxl.Workbook.getWorkbook(xls);
		jxl.Sheet s = wb.getSheet("Milk in 1000 t");
		assertNotNull(s);
		assertEquals("Milk", s.getCell(2, 3).getContents());
		assertEquals(" Northern region", s.getCell(1, 6).getContents());
		assertEquals(0.15, ((jxl.NumberCell) s.getCell(2, 6)).getValue(), 1e-6);
		assertEquals(0.225, ((jxl.NumberCell) s.getCell(2, 7)).getValue(), 1e-6);
		wb.close();

		// XLSX (POI): no quotes around the codes, a single data column
		File xlsx = export(FrmExport.XLSX, "t.xlsx", ";");
		XSSFWorkbook xw = new XSSFWorkbook(new FileInputStream(xlsx));
		Sheet xs = xw.getSheet("Milk in 1000 t");
		assertEquals("Milk", xs.getRow(3).getCell(2).getStringCellValue());
		assertEquals("Southern region", xs.getRow(7).getCell(1).getStringCellValue());
		assertEquals(0.225, xs.getRow(7).getCell(2).getNumericCellValue(), 1e-6);
		xw.close();

		String csv = read(export(FrmExport.CSV, "t.csv", "|"));
		assertTrue(csv, csv.contains("'Northern region'|0.15|"));
		String tab = read(export(FrmExport.TABF, "t.txt", ";"));
		assertTrue(tab, tab.contains("'Southern region'\t0.22\t"));
		String html = read(export(FrmExport.HTML, "t.html", ";"));
		assertTrue(html, html.contains("<TD class=\"rowname\">'Northern region'</TD><TD class=\"cell\">0.15</TD>"));
		assertTrue(html.endsWith("</HTML>"));
		String txt = read(export(FrmExport.TXT, "f.txt", ";"));
		assertTrue(txt, txt.matches("(?s).*\\n 'Southern region' +0\\.22 +\\n.*"));

		// GAMS: the TABLE statement holds the rows and ends before the comment lines
		String gms = read(export(FrmExport.GAMS, "t.gms", ";"));
		String statement = gms.substring(gms.indexOf("TABLE Output(*,*)"));
		statement = statement.substring(0, statement.indexOf(';') + 1);
		assertTrue(gms, statement.matches("(?s).*\\n 'Northern region' +0\\.15 +\\n.*"));
		assertTrue(gms, statement.endsWith("\n;"));
	}

	@Test
	public void copyPutsTableOnClipboard() throws Exception {
		view.copyToClipBoard(false);
		String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertEquals("\tMilk - [1000 t]\t\nNorthern region\t0.15\t\nSouthern region\t0.22\t\n", text);
	}

	/** p_res of both example scenarios side by side: the files are the box above the table */
	private void openBothScenarios() throws Exception {
		tearDown();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new JFrame("test");
				AgpGDXViewer viewer = new AgpGDXViewer(frame, new AgpCapriIniFile(), false);
				viewer.openFiles(new String[] { "example/dat/scenario_base.gdx", "example/dat/scenario_high.gdx" });
				viewer.setSelectedSymbol("p_res", false);
				view = viewer.getAgpSpread().getView(0);
			}
		});
	}

	@Test
	public void exportWritesTheBoxElementShownAndLeavesTheView() throws Exception {
		openBothScenarios();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JComboBox<?>) view.getMyBoxes()[0]).setSelectedIndex(1);
			}
		});
		String csv = read(export(FrmExport.CSV, "high.csv", ";"));
		// milk of the north: 150 in scenario_base, 180 in scenario_high
		assertTrue(csv, csv.contains("'north';100.00;125.00;180.00;"));
		final float[] milk = new float[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				milk[0] = ((float[]) view.getMyTable().getValueAt(0, 2))[0];
			}
		});
		assertEquals(180f, milk[0], 0f);
	}

	@Test
	public void gamsColumnHeadersOfColumnGroupsStayApart() throws Exception {
		openBothScenarios();
		// files in the rows, items as column groups, regions as columns: 'barley'.'north' ..
		ChartsTestData.pivot(view, ";2;1;0;;");
		String gms = read(export(FrmExport.GAMS, "groups.gms", ";"));
		assertTrue(gms, gms.contains("'barley'.'north' "));
		assertFalse(gms, gms.contains("''"));
	}
}
