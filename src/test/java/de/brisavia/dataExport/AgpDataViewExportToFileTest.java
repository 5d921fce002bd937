package de.brisavia.dataExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.gamstrac1.AgpGDXViewer;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;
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
 */
public class AgpDataViewExportToFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JFrame frame;
	private AgpDataView view;

	@Before
	public void setUp() throws Exception {
		frame = new JFrame("test");
		AgpGDXViewer viewer = new AgpGDXViewer(frame, new AgpCapriIniFile(), false);
		viewer.setXMLTablesDef(new AgpXMLTablesDef("example/xml/tables.xml"));
		viewer.openFiles(new String[] { "example/dat/scenario_base.gdx" });
		viewer.setSelectedSymbol("p_res", false);
		view = viewer.getAgpSpread().getView(0);
		assertTrue(view.agpDataViewHelperFunctions.setXMLTable("Milk in 1000 t", false));
	}

	@After
	public void tearDown() {
		frame.dispose();
	}

	/**
	 * Starts the export as the view's export button does, fills in the dialog and presses Export.
	 */
	private File export(final int format, String name, final String sep) throws Exception {
		final File file = new File(tmp.getRoot(), name);
		Thread t = new Thread(new Runnable() {
			public void run() {
				new AgpDataViewExportToFile(view);
			}
		});
		t.start();
		FrmExport dlg = null;
		for (int i = 0; i < 200 && dlg == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof FrmExport && w.isShowing())
					dlg = (FrmExport) w;
		}
		assertNotNull("export dialog", dlg);
		final FrmExport d = dlg;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < FrmExport.FORMATS.length; i++)
					if (FrmExport.FORMATS[i] == format)
						d.formatBox.setSelectedIndex(i);
				d.fileField.setText(file.getPath());
				d.sepField.setText(sep);
				d.okButton.doClick();
			}
		});
		t.join(30000);
		assertTrue(name + " written", file.isFile());
		return file;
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
}
