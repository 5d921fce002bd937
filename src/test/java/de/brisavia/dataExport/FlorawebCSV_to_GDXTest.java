/*
 * Writes two small CSV files into a temporary folder, runs the converter's main on that folder and
 * an output GDX path, and reads the GDX back with GdxRead to check the parameter p_floraweb and
 * the sets plants and dtknr.
 */
package de.brisavia.dataExport;

import static org.junit.Assert.assertEquals;

import de.brisavia.gdxio.GdxRead;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a folder of Floraweb CSV files through the tool's main.
 */
public class FlorawebCSV_to_GDXTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void plantOccurrencesByGridCell() throws Exception {
		File in = tmp.newFolder("csv");
		// The first file has a title line above its comma-separated header, and its two rows share
		// one plant code; MTB 56783 turns into the key part 5678.3, its first four digits and its
		// last digit.
		Files.write(new File(in, "bellis.csv").toPath(), List.of(
				"Floraweb export",
				"TAXON_ID,NAME,PLANT,MTB",
				"1,Bellis perennis,BELLPERE,12341",
				"2,Bellis perennis,BELLPERE,56783"));
		// The second file is separated by semicolons and ends with a row of empty fields; the
		// expected three keys show that this row adds no value.
		Files.write(new File(in, "achillea.csv").toPath(), List.of(
				"TAXON_ID;NAME;PLANT;MTB",
				"7;Achillea;ACHILLEAMILLEFOLIUM;12342",
				";;;;;;;;"));
		File gdx = new File(tmp.getRoot(), "plants.gdx");

		FlorawebCSV_to_GDX.main(new String[] { in.getPath(), gdx.getPath() });

		Map<String, Double> data = GdxRead.values(gdx, "p_floraweb");
		assertEquals(3, data.size());
		assertEquals(1.0, data.get("BELLPERE.5678.3"), 0);
		// Keys cut ACHILLEAMILLEFOLIUM to its first 14 characters, ACHILLEAMILLEF, while the set
		// plants keeps the full code as that element's text.
		assertEquals(1.0, data.get("ACHILLEAMILLEF.1234.2"), 0);
		assertEquals("ACHILLEAMILLEFOLIUM", GdxRead.texts(gdx, "plants").get("ACHILLEAMILLEF"));
		// Comparing lists also checks the order in which the four-digit prefixes are read back.
		assertEquals(List.of("1234", "5678"), List.copyOf(GdxRead.texts(gdx, "dtknr").keySet()));
	}
}
