package de.brisavia.gdxio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gams.api.gdx;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.utils.AgpHashTableString;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GdxParam lays a symbol out as AgpSpread/AgpDataCube take it (codes, keys, statistics places)
 * and as GamsTrac and CheckJacobian read its linear index.
 */
public class GdxParamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int M = AgpDataCube.MAXSTATS;

	@Test
	public void valuesSitAtTheirPositionInTheDomainSets() throws Exception {
		File file = new File(tmp.getRoot(), "t.gdx");
		gdx g = new gdx();
		g.OpenWrite(file.getPath(), "test", new int[1]);
		int[] txt = new int[1];
		g.DataWriteStrStart("r", "regions", 1, 0, 0);
		for (String r : new String[] { "DE", "FR", "IT" }) {
			g.AddSetText(r.equals("FR") ? "France" : "", txt);
			g.DataWriteStr(new String[] { r }, new double[] { txt[0] });
		}
		g.DataWriteDone();
		g.AcronymAdd("est", "estimated", 1);
		g.DataWriteStrStart("p", "prices", 2, 1, 0);
		g.DataWriteStr(new String[] { "IT", "y2" }, new double[] { 4 });
		g.DataWriteStr(new String[] { "FR", "y1" }, new double[] { -1.5 });
		g.DataWriteStr(new String[] { "DE", "y2" }, new double[] { g.AcronymValue(1) });
		g.DataWriteDone();
		g.Close();

		GdxFile gdxFile = new GdxFile(file.getPath(), null, g);
		GdxParam p = new GdxParam("p", gdxFile);

		assertEquals(2, p.getnDims());
		assertArrayEquals(new String[] { "r", "dim2" }, p.getDimNames());
		// each dimension ends in the places of the cube's statistics rows
		assertArrayEquals(new int[] { 3 + M, 2 + M }, p.getDimSize());
		// codes are the readable names (element texts, else labels), keys the labels where the
		// set has texts; DE has no record of its own in y1, yet keeps its place in r
		assertEquals(Arrays.asList("DE", "France", "IT"), Arrays.asList(p.getCodes()[0]).subList(0, 3));
		assertEquals(Arrays.asList("DE", "FR", "IT"), Arrays.asList(p.getKeys()[0]).subList(0, 3));
		assertEquals(AgpDataCube.stats.values()[0].name(), p.getCodes()[0][3]);
		assertEquals(Arrays.asList("y2", "y1"), Arrays.asList(p.getCodes()[1]).subList(0, 2));
		assertNull(p.getKeys()[1]);
		assertArrayEquals(new int[] { 6, 2 }, p.getCodesLen());
		// the index strides over the padded sizes
		assertEquals(4f, p.getAgpHashTable().get(2L + 0 * (3 + M)), 0);
		assertEquals(-1.5f, p.getAgpHashTable().get(1L + 1 * (3 + M)), 0);
		assertEquals("est", p.getAcronyms().get(p.getAgpHashTable().get(0L)));
		assertEquals(-1.5f, p.getxMin(), 0);
		assertEquals(4f, p.getxMax(), 0);

		// a set gives its element texts; one dimension gets a second one holding its name
		GdxParam set = new GdxParam("r", gdxFile);
		assertEquals(2, set.getnDims());
		assertEquals("r", set.getCodes()[1][0]);
		assertEquals("France", ((AgpHashTableString) set.getAgpHashTable()).getString(1L));
		assertEquals("yes", ((AgpHashTableString) set.getAgpHashTable()).getString(2L));
	}

	private File writeFile(String name, String[] labels, double[] values) {
		File file = new File(tmp.getRoot(), name);
		gdx g = new gdx();
		g.OpenWrite(file.getPath(), "test", new int[1]);
		g.DataWriteStrStart("q", "quantities", 1, 1, 0);
		for (int i = 0; i < labels.length; i++)
			g.DataWriteStr(new String[] { labels[i] }, new double[] { values[i] });
		g.DataWriteDone();
		g.Close();
		return file;
	}

	@Test
	public void severalFilesBecomeADimensionAndAreReadAgain() throws Exception {
		File a = writeFile("base.gdx", new String[] { "x1", "x2" }, new double[] { 1, 2 });
		File b = writeFile("high.gdx", new String[] { "x2", "x3" }, new double[] { 20, 30 });
		gdx g = new gdx();
		GdxParam p = new GdxParam("q", new GdxFile[] { new GdxFile(a.getPath(), null, g),
				new GdxFile(b.getPath(), null, g) });

		assertArrayEquals(new String[] { "dim1", GdxParam.FILE_DIM }, p.getDimNames());
		assertEquals(Arrays.asList("x1", "x2", "x3"), Arrays.asList(p.getCodes()[0]).subList(0, 3));
		assertEquals(Arrays.asList("base", "high"), Arrays.asList(p.getCodes()[1]).subList(0, 2));
		int size0 = p.getDimSize()[0];
		assertEquals(3 + M, size0);
		assertEquals(2f, p.getAgpHashTable().get(1L), 0);
		assertEquals(20f, p.getAgpHashTable().get(1L + size0), 0);
		assertEquals(30f, p.getAgpHashTable().get(2L + size0), 0);
		assertEquals(4, p.getAgpHashTable().getSize());

		// a model run rewrites a file with a new label: reload takes it
		writeFile("high.gdx", new String[] { "x4" }, new double[] { 40 });
		p.reload();
		assertEquals(Arrays.asList("x1", "x2", "x4"), Arrays.asList(p.getCodes()[0]).subList(0, 3));
		assertEquals(40f, p.getAgpHashTable().get(2L + p.getDimSize()[0]), 0);
		assertEquals(3, p.getAgpHashTable().getSize());
	}
}
