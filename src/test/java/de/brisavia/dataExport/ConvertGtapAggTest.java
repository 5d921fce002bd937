/*
 * Writes a six-section GTAP aggregation file, converts it with ConvertGtapAgg.main and checks the
 * sets, counts and region-AEZ pairs written to the GDX file.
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
 * Converts a small GTAP aggregation file through the tool's main.
 */
public class ConvertGtapAggTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sectionsBecomeSetsWithTexts() throws Exception {
		File agg = tmp.newFile("test.agg");
		// Sections are marked by "! Section n" comment lines. Aggregates are written "code &
		// text", and mappings "code text & aggregate".
		Files.write(agg.toPath(), List.of(
				"! Aggregation file",
				"! Section 1",
				"agr & Agriculture",
				"mnf & Manufactures",
				"",
				"! Section 2",
				"pdr Paddy rice & agr",
				"tex Textiles & mnf",
				"! Section 3",
				"eu & European Union",
				"row & Rest of world",
				"! Section 4",
				"deu Germany & eu",
				"fra France & eu",
				"usa United States & row",
				"! Section 5",
				"UnSkLab & Unskilled",
				"! Section 6",
				"UnSkLab Unskilled labour & UnSkLab"));
		File gdx = new File(tmp.getRoot(), "out.gdx");

		ConvertGtapAgg.main(new String[] { agg.getPath(), gdx.getPath() });

		assertEquals("Agriculture", GdxRead.texts(gdx, "i").get("agr-c"));
		assertEquals("Paddy rice", GdxRead.texts(gdx, "ii").get("pdr.agr-c"));
		assertEquals("France", GdxRead.texts(gdx, "rr").get("fra.eu"));
		// The factor text read back differs from both texts given in the file.
		assertEquals("Unskilled labor", GdxRead.texts(gdx, "f").get("UnSkLab"));
		// nReg is 3, matching the three detailed regions of section 4 rather than the two
		// aggregates of section 3.
		assertEquals("3", GdxRead.texts(gdx, "nReg").get("nReg"));
		assertEquals("1", GdxRead.texts(gdx, "nFactors").get("nFactors"));
		// The first igi element pairs agr-c with agr.
		assertEquals("agr-c.agr", GdxRead.texts(gdx, "igi").keySet().iterator().next());
		Map<String, String> rAez = GdxRead.texts(gdx, "rAez_r_aez");
		assertEquals(44, rAez.size());
		// labels match case-insensitively: rAez wrote row_aez22 first
		assertEquals("row_AEZ22", rAez.get("row_aez22.row.AEZ22"));
	}
}
