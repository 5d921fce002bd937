/*
 * Writes a three-section FlexAgg mapping file, converts it with ConvertFlexAgg.main and checks the
 * resulting GDX sets and their texts.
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
 * Converts a FlexAgg mapping file through the tool's main.
 */
public class ConvertFlexAggTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mappingsBecomeSetsWithTexts() throws Exception {
		File agg = tmp.newFile("flex.txt");
		// Each section starts with a count and a header name, followed by "aggregate ! code text"
		// lines; blank lines separate the sections.
		Files.write(agg.toPath(), List.of(
				"3 STRINGS LENGTH 12 header \"DREG\" longname \"Regional aggregation mapping\";",
				"EU           ! deu Germany",
				"ROW          ! usa United States",
				"",
				"2 STRINGS LENGTH 12 header \"DCOM\" longname \"Sectoral aggregation mapping\";",
				"AGR          ! pdr Paddy rice",
				"",
				"1 STRINGS LENGTH 12 header \"DEND\" longname \"Endowment aggregation mapping\";",
				"LAND         ! lnd Land"));
		File gdx = new File(tmp.getRoot(), "out.gdx");

		ConvertFlexAgg.main(new String[] { agg.getPath(), gdx.getPath() });

		// The DREG section becomes set reg in file order, DCOM becomes product and DEND becomes
		// factor. Each element is keyed by the code after "!" and carries the rest of the line as
		// its text.
		assertEquals(List.of("deu", "usa"), List.copyOf(GdxRead.texts(gdx, "reg").keySet()));
		assertEquals("United States", GdxRead.texts(gdx, "reg").get("usa"));
		assertEquals("Paddy rice", GdxRead.texts(gdx, "product").get("pdr"));
		assertEquals("Land", GdxRead.texts(gdx, "factor").get("lnd"));
	}
}
