package de.brisavia.coogeneration;

import static de.brisavia.ggig.GUITest.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.map.AgpGeometry;
import de.brisavia.utils.AgpCapriIniFile;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Shapefile to geometry through the dialog's own buttons: the example shapefiles of
 * example/maps (six regions, one with a lake, one with an island; cities; a river) become a
 * geometry zip that AgpGeometry loads back.
 */
public class ShapeFileReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AgpGeometry convert() throws Exception {
		File zip = new File(tmp.getRoot(), "regions.zip");
		AgpCapriIniFile ini = new AgpCapriIniFile();
		ini.setProperty("ShapeFileReader.shapefile0", new File("example/maps/regions.shp").getAbsolutePath());
		ini.setProperty("ShapeFileReader.shapefile1", new File("example/maps/cities.shp").getAbsolutePath());
		ini.setProperty("ShapeFileReader.shapefile2", new File("example/maps/rivers.shp").getAbsolutePath());
		ini.setProperty("ShapeFileReader.Id0", "CODE");
		ini.setProperty("ShapeFileReader.Name0", "NAME");
		ini.setProperty("ShapeFileReader.Id1", "CODE");
		ini.setProperty("ShapeFileReader.Name1", "NAME");
		ini.setProperty("ShapeFileReader.Id2", "CODE");
		ini.setProperty("ShapeFileReader.Name2", "NAME");
		ini.setProperty("ShapeFileReader.storeholes", "true");
		ini.setProperty("ShapeFileReader.coofile", zip.getAbsolutePath());
		JFrame frame = new JFrame();
		try {
			ShapeFileReader reader = new ShapeFileReader(frame, ini);
			button(reader, "Get fields from cooFile").doClick();
			button(reader, "Start coordinate generation").doClick();
		} finally {
			frame.dispose();
		}
		assertTrue("geometry written", zip.isFile());
		AgpGeometry geometry = new AgpGeometry();
		assertEquals(0, geometry.load(zip.getAbsolutePath(), null));
		return geometry;
	}

	@Test
	public void shapefileBecomesGeometryWithRegionsPolygonsAndHole() throws Exception {
		AgpGeometry g = convert();
		// regions R1..R6, the four cities ("C1 ") and the river ("W1_")
		HashMap<String, Integer> regions = new HashMap<String, Integer>();
		for (int iReg = 0; iReg < g.getnReg(); iReg++) {
			regions.put(g.getRegId(iReg), iReg);
		}
		for (String id : new String[] { "R1", "R2", "R3", "R4", "R5", "R6", "C1 ", "C2 ", "C3 ", "C4 ", "W1_" }) {
			assertNotNull(id, regions.get(id));
		}
		assertEquals(11, g.getnReg());
		assertEquals("Lakeland", g.getRegName(regions.get("R2")));

		int holes = 0, lines = 0, points = 0;
		HashMap<Integer, Integer> shells = new HashMap<Integer, Integer>();
		for (int iPol = 0; iPol < g.getnPol(); iPol++) {
			int iReg = g.getRegion(iPol);
			if (g.isHole(iPol)) {
				holes++;
				assertEquals("the hole is R2's lake", regions.get("R2").intValue(), iReg);
			} else if (g.isLineString(iPol)) {
				lines++;
			} else if (g.getnPoints(iPol) == 1) {
				points++;
			} else {
				shells.merge(iReg, 1, Integer::sum);
			}
		}
		assertEquals(1, holes);
		assertEquals(1, lines);
		assertEquals(4, points);
		// R6 has an island
		assertEquals(2, shells.get(regions.get("R6")).intValue());
		assertEquals(1, shells.get(regions.get("R1")).intValue());
		// coordinates are metres with y turned downwards
		int lake = -1;
		for (int iPol = 0; iPol < g.getnPol(); iPol++) {
			if (g.isHole(iPol)) {
				lake = iPol;
			}
		}
		assertTrue(g.getPolygon(lake).contains(4045000, -2845000));
		assertTrue(g.getBounds(lake).width > 12000 && g.getBounds(lake).width < 14100);
	}

	/**
	 * The dialog's settings stored on closing keep the rest of the user's ini, also where no
	 * default ini is in the working folder.
	 */
	@Test
	public void storedSettingsKeepTheUsersIni() throws Exception {
		File user = tmp.newFile("user.ini");
		Files.write(user.toPath(), List.of("gamsExe=/opt/gams/gams"));
		AgpCapriIniFile ini = new AgpCapriIniFile(user.getPath());
		ini.setProperty("ShapeFileReader.coofile", "regions.zip");
		ini.saveIniFile();
		AgpCapriIniFile back = new AgpCapriIniFile(user.getPath());
		assertEquals("/opt/gams/gams", back.getProperty("gamsExe"));
		assertEquals("regions.zip", back.getProperty("ShapeFileReader.coofile"));
	}

	/** The river (four points after simplifying) keeps all of them for the map's river loop. */
	@Test
	public void riverKeepsAllItsPoints() throws Exception {
		AgpGeometry g = convert();
		for (int iPol = 0; iPol < g.getnPol(); iPol++) {
			if (g.isLineString(iPol)) {
				assertEquals(4, g.getnPoints(iPol));
			}
		}
	}
}
