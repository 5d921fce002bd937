package de.brisavia.ggig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BatchExecution's main on the example batch file (in a copy of the example and the stand-ins,
 * as its own process since it ends with System.exit): the report batch.html gets one row per
 * run, the listings, include file copies and the gdxdiff result land in the output folder; a bad
 * value is reported as an error; without a batch file the batch panel shows.
 */
public class BatchExecutionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static int count(String s, String part) {
		int n = 0;
		for (int i = s.indexOf(part); i != -1; i = s.indexOf(part, i + 1))
			n++;
		return n;
	}

	/**
	 * Copies the example and the stand-ins to the temporary folder and runs BatchExecution's main
	 * there on the batch file.
	 * 
	 * @return the one output folder of the batch
	 */
	private File runBatch(String batchFile) throws Exception {
		File root = tmp.getRoot();
		File example = new File(root, "example");
		for (String dir : new String[] { "model", "dat", "batch", "results", "scratch" })
			GUITest.copyDir(new File("example", dir).toPath(), new File(example, dir).toPath());
		Files.copy(new File("example/example.ini").toPath(), new File(example, "example.ini").toPath());
		for (String dir : new String[] { "bin", "gdxdiff", "com" })
			GUITest.copyDir(new File("stubs", dir).toPath(), new File(root, "stubs/" + dir).toPath());
		new File(root, "stubs/bin/gams").setExecutable(true);
		new File(root, "stubs/bin/gdxdiff").setExecutable(true);
		Files.deleteIfExists(new File(root, "stubs/bin/gdxdiff.exe").toPath());
		Files.createSymbolicLink(new File(root, "stubs/bin/gdxdiff.exe").toPath(), new File("gdxdiff").toPath());

		File log = new File(root, "batch.log");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--add-exports", "java.desktop/sun.swing=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"de.brisavia.ggig.BatchExecution", "example/user.ini", "example/example.ini",
				batchFile).directory(root).redirectErrorStream(true).redirectOutput(log).start();
		// within the fork timeout of the pom: a batch that hangs is ended and its log shown here
		if (!p.waitFor(90, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("batch execution did not end: " + read(log));
		}
		assertEquals(read(log), 0, p.exitValue());

		File[] outs = new File(example, "output").listFiles();
		assertNotNull(outs);
		assertEquals(1, outs.length);
		return outs[0];
	}

	@Test
	public void batchMainRunsTheExampleBatchFile() throws Exception {
		File out = runBatch("example/batch/example_batch.txt");
		File example = new File(tmp.getRoot(), "example");
		File log = new File(tmp.getRoot(), "batch.log");
		String html = read(new File(out, "batch.html"));

		// one row a run: two base runs in the loop, the compile in the if block, three parallel
		// runs and the R run; all with return code 0
		assertEquals(html, 7, count(html, "<TR style=\"font-size:0.8em\">"));
		assertEquals(html, 0, count(html, "<TR style=\"font-size:0.8em;color:red\">"));
		assertEquals(html, 0, count(html, "color:red\"><TD colspan=20>"));
		assertTrue(html, html.contains("<b>Base run for scenario high</b>"));
		Matcher m = Pattern.compile("<TD>Prepare data\n").matcher(html);
		assertTrue(html, m.find());
		assertTrue(html, html.contains("<TD>Report in R\n"));
		// the second base run is compared with the result of the first one
		assertTrue(html, html.contains("p_res # of diffs > 1.0% : 6"));
		assertTrue(new File(out, "diff_1.gdx").exists());

		// listings of the GAMS runs and copies of their include files
		for (int id = 0; id < 6; id++)
			assertTrue(id + ".lst", read(new File(out, id + ".lst")).contains("**** STATUS: Normal completion"));
		String first = read(new File(out, "incgen_runInc_0.gms"));
		assertTrue(first, first.contains("$SETGLOBAL scenario base\n"));
		assertTrue(first, first.contains("$SETGLOBAL runSeconds 0\n"));
		String second = read(new File(out, "incgen_runInc_1.gms"));
		assertTrue(second, second.contains("$SETGLOBAL scenario high\n"));
		assertTrue(second, second.contains("$SETGLOBAL runLabel batch_high\n"));
		assertTrue(read(new File(out, "incgen_runInc_2.gms")).contains("$SETGLOBAL modelSize large\n"));
		String data = read(new File(out, "incgen_data_inc_3.gms"));
		assertTrue(data, data.contains("$SETGLOBAL regionssouth ON\n"));
		assertFalse(data, data.contains("regionseast"));
		// the parallel base runs each read their own include file
		assertTrue(read(new File(out, "4.lst")).contains("%runlabel% = parallel_base\n"));
		assertTrue(read(new File(out, "5.lst")).contains("%runlabel% = parallel_high\n"));
		// the if that opens the loop's body ends at its endif, not the loop
		assertTrue(read(new File(out, "incgen_runInc_4.gms")).contains("$SETGLOBAL modelSize small\n"));
		assertTrue(read(new File(out, "incgen_runInc_5.gms")).contains("$SETGLOBAL modelSize large\n"));

		// the R task wrote its report
		assertTrue(read(log), new File(example, "results/report/yields_base.txt").exists());
	}

	@Test
	public void aBadValueEndsTheBatchAsAnError() throws Exception {
		Files.write(new File(tmp.getRoot(), "bad.txt").toPath(),
				"output dir = example/output\ntask = Base run\nnumberOfProcessors = four\n".getBytes());
		String html = read(new File(runBatch("bad.txt"), "batch.html"));
		assertTrue(html, html.contains("Error in line #3 (numberOfProcessors = four)"));
	}

	@Test
	public void batchMainWithoutBatchFileShowsTheBatchPanel() throws Exception {
		BatchExecution.main(new String[] { new File(tmp.getRoot(), "user.ini").getPath(), "example/example.ini" });
		AbstractButton start = null;
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && start == null)
				start = GUITest.button(f, "Start batch execution");
			f.dispose();
		}
		assertNotNull("no batch panel", start);
	}
}
