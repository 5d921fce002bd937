/*
 * Runs GamsToTROLL.main on a CONVERT model and its dictionary, checking the lines of the
 * translated file: one pair is written into a temporary folder, the other comes from the example
 * directory. Each test writes or names its inputs before calling main, then reads the output back.
 */
package de.CYVEVIK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Translates a small CONVERT model with its dictionary through the tool's main.
 */
public class GamsToTROLLTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void equationsComeOutWithTheDictionaryNames() throws Exception {
		File conv = tmp.newFile("conv.gms");
		Files.write(conv.toPath(), List.of(
				"Variables  x1,x2,x3;",
				"e1..  x1 + x2",
				"     - 2*x3 =E= 0;",
				"e2..  x3 =G= 5;"));
		File dict = tmp.newFile("dict.txt");
		Files.write(dict.toPath(), List.of(
				"Equations 1 to 2",
				"  e1  balance(r1,wheat)",
				"  e2  stock(r1,wheat,y2)",
				"",
				"Variables 1 to 3",
				"  x1    supply(r1,wheat)",
				"  x2    imports(r1,wheat,y2)",
				"  x3    demand(r1,wheat)"));
		File out = new File(tmp.getRoot(), "out.gms");

		GamsToTROLL.main(new String[] { conv.getPath(), dict.getPath(), out.getPath() });

		List<String> lines = Files.readAllLines(out.toPath());
		// The variables come first, in dictionary order; a name with two indices stays bare
		// (supply), while one with three takes its first two indices as a prefix
		// (r1_wheat_imports).
		assertEquals(" Variables", lines.get(0));
		assertEquals("  supply", lines.get(1));
		assertEquals("  r1_wheat_imports", lines.get(2));
		assertTrue(lines.contains("  r1_wheat_stock"));
		// The continuation line of e1 is joined to it with its leading spaces kept, and the
		// equation names are renamed too.
		assertTrue(lines.contains("balance..  supply + r1_wheat_imports     - 2*demand =E= 0;"));
		assertTrue(lines.contains("r1_wheat_stock..  demand =G= 5;"));
		assertEquals("MODEL myModel / all /;", lines.get(lines.size() - 1));
	}

	@Test
	public void readmeExampleComesOutWithTheDictionaryNames() throws Exception {
		File out = new File(tmp.getRoot(), "out.gms");

		GamsToTROLL.main(new String[] { "example/gams/convert/transport_convert.gms",
				"example/gams/convert/transport_dict.txt", out.getPath() });

		List<String> lines = Files.readAllLines(out.toPath());
		// x1..x6 are x(i,j) in the dictionary, x7 is z
		assertEquals("  z", lines.get(7));
		assertTrue(lines.contains("cost..  - 0.225*x - 0.153*x - 0.162*x - 0.225*x - 0.162*x - 0.126*x      + z =E= 0;"));
	}
}
