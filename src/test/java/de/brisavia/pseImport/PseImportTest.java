/*
 * Builds a one-sheet PSE workbook with jxl, runs the importer's main on its folder and reads the
 * written pse.gdx back to check values keyed by region, product, item and year, and the element
 * texts.
 */
package de.brisavia.pseImport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.brisavia.gdxio.GdxRead;

import java.io.File;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports a small PSE workbook through the tool's main.
 */
public class PseImportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sheetValuesByCountryProductItemAndYear() throws Exception {
		File dir = tmp.newFolder("pse");
		// The region code DE comes from the file name's prefix, and the product code WHT and its
		// text from the sheet name.
		WritableWorkbook wb = Workbook.createWorkbook(new File(dir, "DE_pse.xls"));
		WritableSheet s = wb.createSheet("WHT Wheat", 0);
		s.addCell(new Label(1, 0, "Germany"));
		s.addCell(new Label(1, 1, "2.1. Wheat: PSE"));
		// Years 2000 to 2004 head columns 6 to 10 of row 4, so a value in column 6 is stored for
		// 2000 and one in column 10 for 2004.
		for (int i = 0; i < 5; i++)
			s.addCell(new Label(6 + i, 4, Integer.toString(2000 + i)));
		s.addCell(new Label(0, 6, "A"));
		s.addCell(new Label(1, 6, "A1. Market price support"));
		s.addCell(new Number(6, 6, 12.5));
		// Zero and the text n.a. give no entry, which is why only two values are stored.
		s.addCell(new Number(7, 6, 0));
		s.addCell(new Label(8, 6, "n.a."));
		// This row has neither a group in column 0 nor a code in its label: its key keeps group A
		// from the row above and uses the whole label.
		s.addCell(new Label(1, 7, "Payments based on output"));
		s.addCell(new Number(10, 7, 3));
		wb.createSheet("Notes", 1).addCell(new Label(1, 6, "not read"));
		wb.write();
		wb.close();

		PseImport.main(new String[] { dir.getPath() });

		File gdx = new File(dir, "pse.gdx");
		Map<String, Double> data = GdxRead.values(gdx, "p_pseData");
		assertEquals(2, data.size());
		assertEquals(12.5, data.get("DE.WHT.A_A1.2000"), 0);
		assertEquals(3.0, data.get("DE.WHT.A_Payments based on output.2004"), 0);
		assertFalse(data.containsKey("DE.WHT.A_A1.2001"));
		assertEquals("A1. Market price support", GdxRead.texts(gdx, "pseItems").get("A_A1"));
		assertEquals("Germany", GdxRead.texts(gdx, "pseRegions").get("DE"));
		assertEquals("Wheat", GdxRead.texts(gdx, "pseProducts").get("WHT"));
	}
}
