/*
 * Runs the SUA parser's main on a small two-country printout in a temporary folder and checks
 * every line it writes to the output file.
 */
package de.brisavia.parsefao;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Flattens a small SUA printout through the tool's main.
 */
public class ParseSUAsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tableRowsGetCountryAndYear() throws Exception {
		File in = tmp.newFile("sua.csv");
		// Each country block starts with a COUNTRY line and a TABLE line with the year after the
		// YEAR field; the star after 1999 is not part of the expected year.
		Files.write(in.toPath(), List.of(
				"SUA printout",
				",COUNTRY,:,Germany",
				",TABLE,1,SUPPLY,UTILIZATION,ACCOUNTS,,,YEAR,1999*",
				", FOOD,PRODUCTION,IMPORTS",
				"WHEA,Wheat,20000,1000",
				"BARL,Barley,12000,300",
				"GDP,1,2",
				"NOTES",
				",COUNTRY,:,France",
				",TABLE,1,SUPPLY,UTILIZATION,ACCOUNTS,,,YEAR,2000",
				", FOOD,PRODUCTION,IMPORTS",
				"WHEA,Wheat,30000,50"));
		File out = new File(tmp.getRoot(), "out.csv");

		ParseSUAs.main(new String[] { in.getPath(), out.getPath() });

		// The header is written once, with two empty fields put in front for country and year, and
		// the GDP and NOTES lines do not reach the output.
		assertEquals(List.of(
				",,, FOOD,PRODUCTION,IMPORTS",
				"Germany,1999,WHEA,Wheat,20000,1000",
				"Germany,1999,BARL,Barley,12000,300",
				"France,2000,WHEA,Wheat,30000,50"), Files.readAllLines(out.toPath()));
	}
}
