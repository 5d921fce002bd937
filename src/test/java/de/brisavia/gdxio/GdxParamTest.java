package de.brisavia.gdxio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gams.api.gdx;

import de.brisavia.utils.AgpHashTableString;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GdxParam lays a symbol out over the sets that hold its labels, as GamsTrac and the viewer read it.
 */
public class GdxParamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
		// DE has no record of its own in y1, yet keeps its place in r
		assertArrayEquals(new String[] { "DE", "FR", "IT" }, p.getCodes()[0]);
		assertArrayEquals(new String[] { "y2", "y1" }, p.getCodes()[1]);
		assertArrayEquals(new int[] { 3, 2 }, p.getDimSize());
		assertArrayEquals(new String[] { "DE", "France", "IT" }, p.getKeys()[0]);
		assertNull(p.getKeys()[1]);
		assertEquals(4f, p.getAgpHashTable().get(2L + 0 * 3), 0);
		assertEquals(-1.5f, p.getAgpHashTable().get(1L + 1 * 3), 0);
		assertEquals("est", p.getAcronyms().get(p.getAgpHashTable().get(0L)));
		assertEquals(-1.5f, p.getxMin(), 0);
		assertEquals(4f, p.getxMax(), 0);

		GdxParam set = new GdxParam("r", gdxFile);
		assertEquals("France", ((AgpHashTableString) set.getAgpHashTable()).getString(1L));
		assertEquals("yes", ((AgpHashTableString) set.getAgpHashTable()).getString(2L));
	}
}
