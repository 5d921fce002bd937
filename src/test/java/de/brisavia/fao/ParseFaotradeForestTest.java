/*
 * Zips a bilateral trade CSV whose column names start with the year, runs the parser's main with
 * an output stem, and reads the stem's .gdx back to check the trade matrix keys, the skipped zero
 * entry and the region and product texts.
 */
package de.brisavia.fao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.brisavia.gdxio.GdxRead;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parses a zipped bilateral trade CSV through the tool's main.
 */
public class ParseFaotradeForestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tradeMatrixWithReporterAndPartnerNames() throws Exception {
		File in = tmp.newFolder("trade");
		// Each year has quantity and value columns, each with a flag column ending in F.
		FaoZips.zip(new File(in, "trade.zip"), "trade.csv", String.join("\n",
				"ReporterCode,Reporter,PartnerCode,Partner,ItemCode,Item,QuantityUnit,ValueUnit,"
						+ "2001Import_Quantity,2001Import_QuantityF,2001Import_Value,2001Import_ValueF",
				"4,Afghanistan,5,Albania,1861,Roundwood,m3,1000 US$,120,A,35,B",
				"5,Albania,4,Afghanistan,1861,Roundwood,m3,1000 US$,0,A,7,C",
				"6,Algeria,5,Republic of Albania,1861,Roundwood (other),m3,1000 US$,1,A,2,B",
				"").getBytes(StandardCharsets.UTF_8));
		// The stem has no extension; the parser adds .gdx itself, as the read below shows.
		File stem = new File(tmp.newFolder("out"), "matrix");
		File scr = tmp.newFolder("scr");

		ParseFaotradeForest.main(new String[] { in.getPath(), stem.getPath(), scr.getPath() });

		File gdxFile = new File(stem.getPath() + ".gdx");
		Map<String, Double> data = GdxRead.values(gdxFile, "p_faoTradeMatrix");
		// Key parts: reporter, partner, item, year, import kind, unit, and last a flag part;
		// quantity flag A shows up as cur.
		assertEquals(120.0, data.get("4.5.1861.2001.importQuant.m3.cur"), 0);
		// Value flag B stays B in the key.
		assertEquals(35.0, data.get("4.5.1861.2001.importVal.1000 US$.B"), 0);
		// Albania's import quantity of 0 from Afghanistan is not stored.
		assertFalse(data.containsKey("5.4.1861.2001.importQuant.m3.cur"));
		// the first name seen for a code is kept
		Map<String, String> regions = GdxRead.texts(gdxFile, "faoRegIds");
		// Code 5 appears first as Albania in row one and later as Republic of Albania in row
		// three; the first name stays.
		assertEquals("Albania", regions.get("5"));
		assertEquals("Algeria", regions.get("6"));
		// Item 1861 likewise keeps Roundwood, not Roundwood (other).
		assertEquals("Roundwood", GdxRead.texts(gdxFile, "faoProdIds").get("1861"));
	}
}
