/*
 * Zips a wide FAOSTAT CSV, with one value column and one flag column per year, runs the parser's
 * main, and checks prod.gdx and prod_sets.gms in the output folder: data, acronym flags, region
 * and element texts, year coverage and META text.
 */
package de.brisavia.fao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gams.api.gdx;

import de.brisavia.gdxio.GdxRead;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parses a zipped wide FAOSTAT CSV through the tool's main.
 */
public class ParseFAOZipsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wideCsvBecomesDataFlagsAndSetsInTheOutputFolder() throws Exception {
		File in = tmp.newFolder("in");
		// Albania's row has 1,234 with flag * in 1961 and empty 1962 fields, while Afghanistan's
		// row has both years and flag F only in 1962.
		FaoZips.zip(new File(in, "prod/prod.zip"), "prod.csv", String.join("\n",
				"\"CountryCode\",\"Country\",\"ItemCode\",\"Item\",\"ElementCode\",\"Element\",\"Unit\",\"Y1961\",\"Y1961F\",\"Y1962\",\"Y1962F\"",
				"\"4\",\"Afghanistan\",\"15\",\"Wheat\",\"5312\",\"Area harvested\",\"ha\",\"2500000\",,\"2600000\",\"F\"",
				"\"5\",\"Albania\",\"15\",\"Wheat\",\"5312\",\"Area harvested\",\"ha\",\"1,234\",\"*\",,",
				"").getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");
		File scr = tmp.newFolder("scr");

		ParseFAOZips.main(new String[] { in.getPath(), out.getPath(), scr.getPath() });

		File gdxFile = new File(out, "prod.gdx");
		// The parser also writes a GAMS set file named after the input subfolder next to the GDX.
		assertTrue(new File(out, "prod_sets.gms").exists());
		Map<String, Double> data = GdxRead.values(gdxFile, "p_faoData");
		// 1,234 parses to 1234.
		assertEquals(1234.0, data.get("5.15.5312.ha.1961.data"), 0);
		assertEquals(2600000.0, data.get("4.15.5312.ha.1962.data"), 0);
		// flags are acronyms: F first, then star
		gdx g = new gdx();
		// The Afghanistan row comes first in the file, so its F gets acronym 1 before Albania's *
		// gets acronym 2.
		assertEquals(g.AcronymValue(1), data.get("4.15.5312.ha.1962.flag"), 0);
		assertEquals(g.AcronymValue(2), data.get("5.15.5312.ha.1961.flag"), 0);
		assertEquals("Albania", GdxRead.texts(gdxFile, "faoRegIds").get("5"));
		assertEquals("Area harvested", GdxRead.texts(gdxFile, "faoItemIds").get("5312"));
		// Afghanistan's last year with data is 1962, its MaxYear.
		assertEquals(1962.0, GdxRead.values(gdxFile, "FaoYearCoverage").get("4.MaxYear"), 0);
		// Albania's only year with a value is 1961, so its coverage reads 1961 - 1961; the META
		// key joins the country code with three fixed labels.
		assertEquals("1961 - 1961", GdxRead.texts(gdxFile, "META")
				.get("5.Prepare FAOSTAT data base.FAO raw data.TEMPORAL COVERAGE"));
	}
}
