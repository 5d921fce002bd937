/*
 * Zips a comma-separated, quoted long-format forestry CSV, runs the parser's main with input,
 * output and scratch folders, and reads forest.gdx back to check the values, the flags, the
 * product texts and the year coverage.
 */
package de.brisavia.fao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brisavia.gdxio.GdxRead;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parses a zipped long-format forestry CSV through the tool's main.
 */
public class ParseFAOForestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void longCsvBecomesDataInTheOutputFolder() throws Exception {
		File in = tmp.newFolder("forest");
		// The 2001 row quotes the value 1,750 so its comma stays inside the field and leaves Flag
		// empty; the 2002 row has flag F.
		FaoZips.zip(new File(in, "forest.zip"), "forest.csv", String.join("\n",
				"\"CountryCode\",\"Country\",\"ItemCode\",\"Item\",\"ElementCode\",\"Element\",\"Year\",\"Unit\",\"Value\",\"Flag\",\"FlagD\"",
				"\"4\",\"Afghanistan\",\"1861\",\"Roundwood\",\"5516\",\"Production\",\"2001\",\"m3\",\"1,750\",,\"Official data\"",
				"\"4\",\"Afghanistan\",\"1861\",\"Roundwood\",\"5516\",\"Production\",\"2002\",\"m3\",\"1800\",\"F\",\"FAO estimate\"",
				"").getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");
		File scr = tmp.newFolder("scr");

		ParseFAOForest.main(new String[] { in.getPath(), out.getPath(), scr.getPath() });

		File gdxFile = new File(out, "forest.gdx");
		Map<String, Double> data = GdxRead.values(gdxFile, "p_faoData");
		// Three entries: data for 2001 and 2002, and the 2002 flag; the empty 2001 flag adds none.
		assertEquals(3, data.size());
		// The quoted 1,750 parses to 1750 once the separator is dropped.
		assertEquals(1750.0, data.get("4.1861.5516.m3.2001.data"), 0);
		assertTrue(data.containsKey("4.1861.5516.m3.2002.flag"));
		assertEquals("Roundwood", GdxRead.texts(gdxFile, "faoProdIds").get("1861"));
		// 2001 is country 4's earliest year, so it becomes MinYear.
		assertEquals(2001.0, GdxRead.values(gdxFile, "FaoYearCoverage").get("4.MinYear"), 0);
	}
}
