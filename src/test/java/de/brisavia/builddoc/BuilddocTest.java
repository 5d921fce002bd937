/*
 * Copies the example GAMS tree into a temporary folder and writes an ini whose modelDir and
 * builddoc.refDir both point at that copy. It then builds an AgpBuilddocPanel on that ini and
 * starts its worker on the event thread, waiting until the worker reports DONE. Finally it checks
 * the parsed include tree, the header doclet and where symbols are declared, assigned and used,
 * and reads the generated HTML pages back from the copy's html folder.
 */
package de.brisavia.builddoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.utils.AgpCapriIniFile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Code documentation (AgpBuilddocPanel, Builddoc) on the reference file of the transport example
 * (example/gams/transport.ref).
 */
public class BuilddocTest {

	/**
	 * JUnit creates a fresh folder before the test and deletes it afterwards, so the copied
	 * example and the generated pages never touch the real example folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Made absolute so that relativize below works against the absolute paths Files.walk yields
	 * from it.
	 */
	private static final File EXAMPLE = new File("example/gams").getAbsoluteFile();

	/**
	 * Concatenates, for each reference, the bare file name of its source file and its getLines()
	 * text, e.g. "data.gms" plus "[19]" gives "data.gms[19]"; each reference's object must be a
	 * GamsSourceFile or the cast throws.
	 */
	private static String linesOf(GamsObject o, List<CodeReference> refs) {
		StringBuilder b = new StringBuilder();
		for (CodeReference ref : refs) {
			b.append(((GamsSourceFile) ref.getGamsObject()).getFile().getName()).append(ref.getLines());
		}
		return b.toString();
	}

	@Test
	public void panelWritesTheHtmlDocumentation() throws Exception {
		// a copy of the example, so the pages land in the temporary folder
		File refDir = tmp.newFolder("gams");
		// Try-with-resources closes the directory stream that Files.walk keeps open.
		try (Stream<Path> paths = Files.walk(EXAMPLE.toPath())) {
			// Files.walk visits a directory before its contents, so each target folder exists
			// before files are copied into it.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = refDir.toPath().resolve(EXAMPLE.toPath().relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				}
				else {
					// REPLACE_EXISTING lets the copy overwrite a target that is already there
					// instead of failing.
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// the include files sit in the example's modelDir
		new File(refDir, "include").mkdir();
		for (String name : new String[] { "sets.gms", "data.gms", "shock.gms" }) {
			Files.copy(new File("example/model/include", name).toPath(), new File(refDir, "include/" + name).toPath());
		}
		File ini = tmp.newFile("doc.ini");
		FileWriter fw = new FileWriter(ini);
		fw.write("modelDir=" + refDir.getPath() + "\nbuilddoc.refDir=" + refDir.getPath() + "\n");
		fw.close();
		// The panel reads its folders from the ini, so the ref file list is filled from the copied
		// tree.
		final AgpBuilddocPanel panel = new AgpBuilddocPanel(new AgpCapriIniFile(ini.getPath(), null), new AgpConsoleArea());
		assertEquals(Arrays.asList("transport.ref"), panel.getRefFilesList().getSelectedValuesList());
		// started on the event thread, as its button does; the worker's state turns DONE after
		// its done() has run there
		final CountDownLatch done = new CountDownLatch(1);
		// SwingWorker fires its state changes on the event thread, so adding the listener in the
		// same event-thread task as start() means the DONE event cannot arrive before the listener
		// is there.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.start().addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent e) {
						if (e.getNewValue() == SwingWorker.StateValue.DONE)
							done.countDown();
					}
				});
			}
		});
		// The 60 second bound makes a worker that never finishes fail the test instead of hanging
		// it.
		assertTrue("documentation built", done.await(60, TimeUnit.SECONDS));

		// the include tree, the header's purpose and where the symbols are declared and used
		Builddoc builddoc = panel.getLastBuilddoc();
		GamsSourceFile start = builddoc.getParents().get(0);
		assertEquals(new File(refDir, "transport.gms").getCanonicalPath(), start.getFileName());
		String inc = new File(refDir, "include").getCanonicalPath() + File.separator;
		// The shock include is listed twice, once with an " IF EXIST" suffix and once plain.
		assertEquals(Arrays.asList(inc + "sets.gms", inc + "data.gms", inc + "shock.gms IF EXIST", inc + "shock.gms"),
				start.getIncludes());
		assertEquals("Small transport model: plants ship cases to markets\nat least cost (example for the code documentation)",
				start.getHeaderDoclet().getTaglet("@purpose").getContent());
		GamsObject c = builddoc.getIds().get("c");
		assertEquals("transport cost in thousands of dollars per case", c.getText());
		assertEquals("data.gms[19]", linesOf(c, c.getFileDeclares()));
		assertEquals("data.gms[21]", linesOf(c, c.getFileAssigns()));
		assertEquals("transport.gms[24, 34]", linesOf(c, c.getFileRefs()));
		GamsObject b = builddoc.getIds().get("b");
		assertEquals("data.gms[9]shock.gms[7]", linesOf(b, b.getFileDefines()) + linesOf(b, b.getFileAssigns()));

		File html = new File(refDir, "html");
		List<String> pages = Arrays.asList(html.list());
		// Source pages are named "file", a running number, "_" and the file name, numbered in
		// include order.
		assertTrue(pages.toString(), pages.containsAll(Arrays.asList("index.html", "symbols.html",
				"file1_transport.gms.html", "file2_sets.gms.html", "file3_data.gms.html", "file4_shock.gms.html")));
		String index = new String(Files.readAllBytes(new File(html, "index.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(index, index.contains("<a href=\"file3_data.gms.html\">include/data.gms</a>"));
		String shock = new String(Files.readAllBytes(new File(html, "file4_shock.gms.html").toPath()), StandardCharsets.UTF_8);
		// the source line with its symbols linked and ">" escaped
		assertTrue(shock, shock.contains("<a name=\"L7\"></a>"));
		// In the page's source text each symbol links to its anchor on symbols.html, and ">"
		// appears escaped as "&gt;".
		assertTrue(shock, shock.contains("<a href=\"symbols.html#b\">b</a>(<a href=\"symbols.html#j\">j</a>) &gt; 300)"));
		String symbols = new String(Files.readAllBytes(new File(html, "symbols.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(symbols, symbols.contains("<a href=\"file3_data.gms.html#L19\">include/data.gms 19</a>"));
	}
}
