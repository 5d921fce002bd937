/*
 * Runs FADNtoGDX.main on a two-row CSV with positional arguments and reads the written GDX file
 * back through GdxRead. The assertions cover data values, column texts, key sets and meta entries.
 */
package de.brisavia.csvtogdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brisavia.gdxio.GdxRead;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Converts a small FADN CSV through the tool's main, with two of the six key columns in use.
 */
public class FADNtoGDXTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dataAndKeySetsFromTwoKeyColumns() throws Exception {
		File data = tmp.newFile("data.csv");
		Files.write(data.toPath(), List.of(
				"ID,REGION,YEAR,SIZE,A_VAL,B_VAL",
				"1,DE1,2004,S,10.5,0",
				"2,DE2,2004,L,3,."));
		File codes = tmp.newFile("codes.txt");
		Files.write(codes.toPath(), List.of("ID,REGION,YEAR,SIZE,A_VAL,B_VAL,"));
		File desc = tmp.newFile("desc.txt");
		Files.write(desc.toPath(), List.of("A_VAL 'Value of A';"));
		File out = tmp.newFolder("out");

		// The six values after the separator make columns 0 (ID) and 1 (REGION) keys and leave the
		// other four unused with -1. The output folder is passed with a trailing separator.
		FADNtoGDX.main(new String[] { ".", data.getPath(), codes.getPath(), desc.getPath(), "false", ",",
				"0", "1", "-1", "-1", "-1", "-1",
				"1", "REG", "-1", "X2", "-1", "X3", "-1", "X4", "-1", "X5", "-1", "X6",
				"2", "YEARS", out.getPath() + File.separator });

		// Both records end up in one file, named from the year and region of the first record.
		File gdx = new File(out, "FADN2004DE1.gdx");
		Map<String, Double> values = GdxRead.values(gdx, "DATA");
		// The key columns are joined with "_", so "1" and "DE1" give "1_DE1", followed by the
		// column and the year.
		assertEquals(10.5, values.get("1_DE1.A_VAL.2004"), 0);
		// The "." cell comes back as 2e300, while the "0" cell of row 1 leaves no entry at all.
		assertEquals(2e300, values.get("2_DE2.B_VAL.2004"), 0);
		assertFalse(values.containsKey("1_DE1.B_VAL.2004"));
		// The description "Value of A" loses its spaces; a column without a description keeps its
		// name as text.
		assertEquals("ValueofA", GdxRead.texts(gdx, "COLUMN").get("A_VAL"));
		assertEquals("B_VAL", GdxRead.texts(gdx, "COLUMN").get("B_VAL"));
		assertTrue(GdxRead.texts(gdx, "KEY_KEY1_KEY2").containsKey("2_DE2.2.DE2"));
		assertEquals(Arrays.asList("DE1", "DE2"), GdxRead.texts(gdx, "KEY2").keySet().stream().sorted().toList());
		assertEquals("2_DE2", GdxRead.texts(gdx, "KEY_TO_REG").get("2_DE2.DE2"));
		assertTrue(GdxRead.texts(gdx, "META").get("workstep csvtogdx java.Input File").endsWith("data.csv"));
	}
}
