/*
 * Zips a tab-separated, UTF-16 long-format CSV into the input folder, runs the parser's main with
 * input, output and scratch folders, and reads prod.gdx back to check the values, the flags stored
 * as acronyms and the sets of products and years.
 */
package de.brisavia.fao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gams.api.gdx;

import de.brisavia.gdxio.GdxRead;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parses a zipped UTF-16 long-format FAOSTAT file through the tool's main.
 */
public class ParseFAOAllZipsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rowsWithAndWithoutFlag() throws Exception {
		File in = tmp.newFolder("in");
		// The 1961 row has no Flag field at all, and the 1962 row writes its value with thousands
		// separators, 2,600,000, and carries flag F.
		FaoZips.zip(new File(in, "prod/Production_All_Data.zip"), "Production_All_Data.csv", String.join("\n",
				"CountryCode\tCountryName\tItemCode\tItem\tElementCode\tElement\tYear\tUnit\tValue\tFlag",
				"4\tAfghanistan\t15\tWheat\t5312\tArea harvested\t1961\tha\t2500000",
				"4\tAfghanistan\t15\tWheat\t5312\tArea harvested\t1962\tha\t2,600,000\tF",
				"").getBytes(StandardCharsets.UTF_16));
		File out = tmp.newFolder("out");
		File scr = tmp.newFolder("scr");

		ParseFAOAllZips.main(new String[] { in.getPath(), out.getPath(), scr.getPath() });

		File gdxFile = new File(out, "prod.gdx");
		Map<String, Double> data = GdxRead.values(gdxFile, "p_faoData");
		assertEquals(2500000.0, data.get("4.15.5312.ha.1961.data"), 0);
		// A row without a flag writes no .flag entry.
		assertFalse(data.containsKey("4.15.5312.ha.1961.flag"));
		assertEquals(2600000.0, data.get("4.15.5312.ha.1962.data"), 0);
		// F is the first flag seen, so its stored value equals the first acronym's value from the
		// GDX API.
		assertEquals(new gdx().AcronymValue(1), data.get("4.15.5312.ha.1962.flag"), 0);
		assertEquals("Wheat", GdxRead.texts(gdxFile, "faoProdIds").get("15"));
		// The two rows give two years, 1961 and 1962.
		assertEquals(2, GdxRead.texts(gdxFile, "faoYears").size());
	}
}
