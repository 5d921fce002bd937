/*
 * Writes two equation lines to a temporary input file, runs the converter's main on it while
 * standard output is captured, and checks that the GAMS text printed for them holds one equation
 * over both region and product pairs.
 */
package de.brisavia.gamstrac1;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Turns two equation lines into GAMS text through the tool's main.
 */
public class VB_to_GAMSTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void linesBecomeOneEquationOverRegionsAndProducts() throws Exception {
		File in = tmp.newFile("troll.txt");
		Files.write(in.toPath(), List.of(
				"q_{DE}_{wheat}_supply: q_{DE}_{wheat}_supply = 2 * price_{DE}_{wheat}_level(-1) + 1",
				"q_{FR}_{maize}_supply: q_{FR}_{maize}_supply = 2 * price_{FR}_{maize}_level(-1) + 1"));
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output goes to a UTF-8 print stream with autoflush, so everything main prints reaches
		// buf before it is decoded below.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			VB_to_GAMS.main(new String[] { in.getPath() });
		} finally {
			// Restored in finally, so a throwing main doesn't leave later tests writing into this
			// buffer.
			System.setOut(old);
		}
		String out = buf.toString("UTF-8");

		assertTrue(out, out.contains("e_qsupply.(set.DE).(set.wheat)"));
		assertTrue(out, out.contains("e_qsupply.(set.FR).(set.maize)"));
		// The lag (-1) must come out as t-1, and the braced region and product as the indices r
		// and p.
		assertTrue(out, out.contains("v_var(\"q\",r,p,\"supply\",t) =e= 2 * v_var(\"price\",r,p,\"level\",t-1) + 1;"));
	}
}
