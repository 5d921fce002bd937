package de.brisavia.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.gamstrac1.AgpGDXViewer;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * A table of regions (example/maps/regions.gdx, p_income) opened in the GDX viewer and shown as
 * a map on the geometry made from the example shapefile: every region is painted in the colour of
 * its class.
 */
public class AgpMapPanelTest {

	@Test
	public void regionsArePaintedInTheColourOfTheirClass() throws Exception {
		JFrame frame = new JFrame();
		try {
			AgpGDXViewer viewer = new AgpGDXViewer(frame, new AgpCapriIniFile(), true);
			viewer.openFiles(new String[] { new File("example/maps/regions.gdx").getAbsolutePath() });
			assertNotNull(viewer.setSelectedSymbol("p_income", false));
			AgpSpread spread = viewer.getAgpSpread();
			AgpDataView view = spread.getMyViews().get(0);
			view.setCooFile(new File("example/maps/regions.zip").getAbsolutePath());
			view.setDrawmode("Map");
			AgpMapPanel panel = view.getMyAgpMapPanel();
			// the panel paints through an image made by the displayable component
			frame.getContentPane().add(panel);
			frame.pack();
			panel.setSize(800, 600);
			BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			panel.paint(g);
			g.dispose();

			AgpMapClasses amc = panel.getAMC();
			AgpDataCube cube = view.getAgpDataCube();
			assertEquals(6, cube.getViewDimLen(1));
			// pixels per colour in the image
			HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					counts.merge(image.getRGB(x, y) & 0xffffff, 1, Integer::sum);
				}
			}
			// each region of each year's map shows its class colour on a large area
			HashSet<Integer> classColours = new HashSet<Integer>();
			for (int row = 0; row < 6; row++) {
				for (int col = 0; col < 2; col++) {
					int rgb = amc.colorForValue(view.getDataModel().getFirstFloat(row, col)).getRGB() & 0xffffff;
					classColours.add(rgb);
					Integer n = counts.get(rgb);
					assertTrue(cube.getKeySelRaw(1, row) + "/" + col + " colour " + Integer.toHexString(rgb),
							n != null && n > 1000);
				}
			}
			assertEquals(5, amc.getInt("nClasses"));
			assertEquals(5, classColours.size());
			// the colour of a class no region falls in does not cover a region
			Color unused = new Color(1, 2, 3);
			assertTrue(!counts.containsKey(unused.getRGB() & 0xffffff));
		} finally {
			frame.dispose();
		}
	}
}
