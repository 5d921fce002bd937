package de.brisavia.csvtogdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brisavia.gdxio.GdxRead;
import de.brisavia.utils.AgpCapriIniFile;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Utilities > CSV to GDX on the example farm data (example/csvtogdx): the form's inputs come
 * from the settings, FADNtoGDX writes the GDX file (through the gdx stand-in) and the inputs are
 * kept in the settings. Runs under xvfb-run.
 */
public class csvtogdxTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void formWritesGdxFile() throws Exception {
		File example = new File("example/csvtogdx").getAbsoluteFile();
		File out = new File(tmp.getRoot(), "gdx");
		File iniFile = new File(tmp.getRoot(), "csv.ini");
		FileWriter w = new FileWriter(iniFile);
		w.write("csvtogdx.dataFile=" + new File(example, "farms.csv").getPath() + "\n");
		w.write("csvtogdx.codeFile=" + new File(example, "columns.txt").getPath() + "\n");
		w.write("csvtogdx.codeDescFile=" + new File(example, "columns_desc.txt").getPath() + "\n");
		w.write("csvtogdx.exportDir=" + out.getPath() + "\n");
		w.write("csvtogdx.crossSet1Index=4\ncsvtogdx.crossSet1Name=A1\n");
		w.write("csvtogdx.dim3Index=3\ncsvtogdx.dim3Name=YEAR\n");
		w.close();
		AgpCapriIniFile ini = new AgpCapriIniFile(iniFile.getPath(), null);

		JFrame frame = new JFrame();
		List<File> written;
		try {
			written = new csvtogdx(frame, ini).createGdx();
		} finally {
			frame.dispose();
		}

		// folder, FADN, the year of the first record and its country
		File expected = new File(out, "FADN2004DE.gdx");
		assertEquals(1, written.size());
		assertEquals(expected.getAbsoluteFile(), written.get(0).getAbsoluteFile());
		assertEquals(180.4, GdxRead.values(expected, "DATA").get("1004.MILK.2004"), 1e-9);
		// the inputs are kept in the settings
		assertEquals(out.getPath(), ini.getProperty("csvtogdx.exportDir"));
		assertEquals("4", ini.getProperty("csvtogdx.crossSet1Index"));
	}

	/** two runs in one form: the second file holds the farms of its own CSV file only */
	@Test
	public void secondRunWritesItsOwnDataOnly() throws Exception {
		File out = new File(tmp.getRoot(), "gdx");
		File codes = tmp.newFile("columns.txt");
		Files.write(codes.toPath(), "ID,REGION,NUTS2,YEAR,A1,\nAREA,COWS,MILK,\n".getBytes());
		Files.write(tmp.newFile("three.csv").toPath(), ("ID,REGION,NUTS2,YEAR,A1,AREA,COWS,MILK\n"
				+ "F1,1,N1,2010,DE,1,1,1\nF2,1,N1,2010,DE,2,2,2\nF3,1,N1,2010,DE,3,3,3\n").getBytes());
		Files.write(tmp.newFile("one.csv").toPath(), "ID,REGION,NUTS2,YEAR,A1,AREA,COWS,MILK\nG7,2,N2,2011,FR,5,5,5\n".getBytes());
		AgpCapriIniFile ini = new AgpCapriIniFile();
		ini.setProperty("csvtogdx.codeFile", codes.getPath());
		ini.setProperty("csvtogdx.exportDir", out.getPath());
		ini.setProperty("csvtogdx.crossSet1Index", "4");
		ini.setProperty("csvtogdx.dim3Index", "3");
		JFrame frame = new JFrame();
		try {
			for (String csv : new String[] { "three.csv", "one.csv" }) {
				ini.setProperty("csvtogdx.dataFile", new File(tmp.getRoot(), csv).getPath());
				new csvtogdx(frame, ini).createGdx();
			}
		} finally {
			frame.dispose();
		}
		assertEquals("[G7]", GdxRead.texts(new File(out, "FADN2011FR.gdx"), "KEY").keySet().toString());
	}

	/** a column that is no number stops the run before anything is written */
	@Test
	public void wrongColumnNumberWritesNothing() throws Exception {
		File example = new File("example/csvtogdx").getAbsoluteFile();
		File out = new File(tmp.getRoot(), "gdx");
		AgpCapriIniFile ini = new AgpCapriIniFile();
		ini.setProperty("csvtogdx.dataFile", new File(example, "farms.csv").getPath());
		ini.setProperty("csvtogdx.codeFile", new File(example, "columns.txt").getPath());
		ini.setProperty("csvtogdx.exportDir", out.getPath());
		ini.setProperty("csvtogdx.key2", "second");
		JFrame frame = new JFrame();
		try {
			assertTrue(new csvtogdx(frame, ini).createGdx().isEmpty());
		} finally {
			frame.dispose();
		}
		assertTrue(!out.exists() || out.list().length == 0);
	}
}
