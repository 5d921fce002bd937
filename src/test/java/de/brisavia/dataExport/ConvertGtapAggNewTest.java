/*
 * Writes a header-array text aggregation with commodity, region and endowment sets and their
 * mappings. It converts this with ConvertGtapAggNew.main and checks the GDX sets built from it,
 * including activities derived when no activity sections are present.
 */
package de.brisavia.dataExport;

import static org.junit.Assert.assertEquals;

import de.brisavia.gdxio.GdxRead;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Converts the header-array text form of a GTAP aggregation through the tool's main.
 */
public class ConvertGtapAggNewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void headerArrayTextBecomesSets() throws Exception {
		File agg = tmp.newFile("agg.txt");
		Files.write(agg.toPath(), List.of(
				"2 STRINGS LENGTH 12 header \"H2\" longname \"Set TRAD_COMM traded commodities\";",
				"agr ! Agriculture",
				"mnf ! Manufactures",
				"",
				"2 STRINGS LENGTH 12 header \"DCOM\" longname \"Sectoral aggregation mapping\";",
				"agr ! pdr Paddy rice",
				"mnf ! tex Textiles",
				"",
				"2 STRINGS LENGTH 12 header \"H1\" longname \"Set REG regions\";",
				"eu ! European Union",
				"row ! Rest of world",
				"",
				"2 STRINGS LENGTH 12 header \"DREG\" longname \"Regional aggregation mapping\";",
				"eu ! deu Germany",
				"row ! usa United States",
				"",
				"1 STRINGS LENGTH 12 header \"H6\" longname \"Set ENDW_COMM endowment commodities\";",
				"Land ! Land",
				"",
				"1 STRINGS LENGTH 12 header \"DEND\" longname \"Endowment aggregation mapping\";",
				"Land ! Land Land"));
		File gdx = new File(tmp.getRoot(), "out.gdx");

		ConvertGtapAggNew.main(new String[] { agg.getPath(), gdx.getPath() });

		// Traded commodities from header H2 get a "-c" suffix, and the text after "!" becomes the
		// element's text.
		assertEquals("Manufactures", GdxRead.texts(gdx, "i").get("mnf-c"));
		// igi pairs each suffixed commodity with its plain code, in file order.
		assertEquals(List.of("agr-c.agr", "mnf-c.mnf"), List.copyOf(GdxRead.texts(gdx, "igi").keySet()));
		// ii maps each detailed product from DCOM to its suffixed aggregate, e.g. tex to mnf-c.
		assertEquals("Textiles", GdxRead.texts(gdx, "ii").get("tex.mnf-c"));
		assertEquals("United States", GdxRead.texts(gdx, "rDat").get("usa"));
		// nReg holds the count of two as its text.
		assertEquals("2", GdxRead.texts(gdx, "nReg").get("nReg"));
		// without sections 7/8 the activities come from the products
		assertEquals("Paddy rice", GdxRead.texts(gdx, "a").get("agr-a"));
		// The activity mapping uses "-a" in place of "-c", pairing each detailed product with its
		// activity aggregate.
		assertEquals(List.of("pdr.agr-a", "tex.mnf-a"), List.copyOf(GdxRead.texts(gdx, "aa").keySet()));
	}
}
