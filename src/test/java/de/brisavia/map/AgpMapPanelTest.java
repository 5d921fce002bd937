package de.brisavia.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.gamstrac1.AgpGDXViewer;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tables of regions (example/maps/regions.gdx) opened in the GDX viewer and shown on the geometry
 * made from the example shapefile: as a map with every region in the colour of its class, as a
 * flow map, as a bar chart map, and exported to an image; and on a geometry of squares in metres.
 */
public class AgpMapPanelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final JFrame frame = new JFrame();

	private final JFrame mapFrame = new JFrame();

	private String cooFile = new File("example/maps/regions.zip").getAbsolutePath();

	@After
	public void dispose() {
		mapFrame.dispose();
		frame.dispose();
	}

	/** Opens the symbol in the GDX viewer and shows it in the given map view type. */
	private AgpDataView open(String symbol, String drawmode) throws Exception {
		AgpGDXViewer viewer = new AgpGDXViewer(frame, new AgpCapriIniFile(), true);
		viewer.openFiles(new String[] { new File("example/maps/regions.gdx").getAbsolutePath() });
		assertNotNull(viewer.setSelectedSymbol(symbol, false));
		AgpSpread spread = viewer.getAgpSpread();
		AgpDataView view = spread.getMyViews().get(0);
		view.setCooFile(cooFile);
		view.setDrawmode(drawmode);
		// the panel paints through an image made by the displayable component
		mapFrame.getContentPane().add(view.getMyAgpMapPanel());
		view.getMyAgpMapPanel().setPreferredSize(new Dimension(800, 600));
		mapFrame.pack();
		return view;
	}

	private static BufferedImage paint(AgpMapPanel panel) {
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		panel.paint(g);
		g.dispose();
		return image;
	}

	private static HashMap<Integer, Integer> countColours(BufferedImage image) {
		HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				counts.merge(image.getRGB(x, y) & 0xffffff, 1, Integer::sum);
			}
		}
		return counts;
	}

	private static int row(AgpDataCube cube, String key) {
		for (int row = 0; row < cube.getViewDimLen(1); row++) {
			if (cube.getKeySelRaw(1, row).equalsIgnoreCase(key)) {
				return row;
			}
		}
		throw new AssertionError(key + " not a row");
	}

	@Test
	public void regionsArePaintedInTheColourOfTheirClass() throws Exception {
		AgpDataView view = open("p_income", "Map");
		AgpMapPanel panel = view.getMyAgpMapPanel();
		BufferedImage image = paint(panel);

		AgpMapClasses amc = panel.getAMC();
		AgpDataCube cube = view.getAgpDataCube();
		assertEquals(6, cube.getViewDimLen(1));
		// pixels per colour in the image
		HashMap<Integer, Integer> counts = countColours(image);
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
	}

	/**
	 * An origin x destination table without column groups (p_trade) as a flow map: each region
	 * has its own colour, the flows run in their origin's colour into the destination, where
	 * they end at the middle of its largest polygon; R2's lake is a hole in the region.
	 */
	@Test
	public void flowMapDrawsFlowsIntoRegionsWithTheirLakes() throws Exception {
		AgpDataView view = open("p_trade", "Flowmap");
		BufferedImage image = paint(view.getMyAgpMapPanel());
		AgpDataCube cube = view.getAgpDataCube();
		assertEquals(0, cube.getViewDimLen(2));
		int r2 = AgpGUIColors.getColor(row(cube, "R2")).getRGB() & 0xffffff;
		HashSet<Integer> origins = new HashSet<Integer>();
		for (String key : new String[] { "R1", "R3", "R5", "R6" }) {
			origins.add(AgpGUIColors.getColor(row(cube, key)).getRGB() & 0xffffff);
		}
		// R2's rows: on each, between its leftmost and rightmost pixel of the region colour
		int top = Integer.MAX_VALUE, bottom = -1;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if ((image.getRGB(x, y) & 0xffffff) == r2) {
					top = Math.min(top, y);
					bottom = y;
				}
			}
		}
		assertTrue("R2 shown", bottom > top);
		int white = 0, flows = 0;
		for (int y = top + (bottom - top) / 3; y < bottom - (bottom - top) / 3; y++) {
			int left = -1, right = -1;
			for (int x = 0; x < image.getWidth(); x++) {
				if ((image.getRGB(x, y) & 0xffffff) == r2) {
					right = x;
					if (left < 0) {
						left = x;
					}
				}
			}
			for (int x = left + 1; x < right; x++) {
				int rgb = image.getRGB(x, y) & 0xffffff;
				if (rgb == 0xffffff) {
					white++;
				} else if (origins.contains(rgb)) {
					flows++;
				}
			}
		}
		assertTrue("the lake is painted in the background colour: " + white, white > 500);
		assertTrue("flows from other regions end in R2: " + flows, flows > 50);
	}

	/** p_landUse (regions x land use, no column groups) as bar charts in the regions. */
	@Test
	public void barChartMapDrawsBarsWithoutColumnGroups() throws Exception {
		AgpDataView view = open("p_landUse", "Barchartmap");
		assertEquals(0, view.getAgpDataCube().getViewDimLen(2));
		HashMap<Integer, Integer> counts = countColours(paint(view.getMyAgpMapPanel()));
		// the first series (and its legend box) in the chart's first series colour
		Integer first = counts.get(0xff5555);
		assertTrue("bars drawn: " + first, first != null && first > 1000);
	}

	private static JFileChooser fileChooser(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JFileChooser) {
				return (JFileChooser) child;
			}
			if (child instanceof Container) {
				JFileChooser fc = fileChooser((Container) child);
				if (fc != null) {
					return fc;
				}
			}
		}
		return null;
	}

	private static int dark(BufferedImage image, int[] band) {
		int n = 0;
		for (int y = band[1]; y < band[3]; y++) {
			for (int x = band[0]; x < band[2]; x++) {
				Color c = new Color(image.getRGB(x, y));
				int max = Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue()));
				int min = Math.min(c.getRed(), Math.min(c.getGreen(), c.getBlue()));
				// black and grey (text and its smoothed edges), not the class colours
				if (max - min < 30 && max < 200) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Export writes the image the screen shows, with the second year's title and the numbers of
	 * the legend: the file chooser is answered from the test.
	 */
	@Test
	public void exportedMapShowsWhatTheScreenShows() throws Exception {
		AgpDataView view = open("p_income", "Map");
		final AgpMapPanel panel = view.getMyAgpMapPanel();
		BufferedImage screen = paint(panel);
		final File file = new File(tmp.getRoot(), "map.png");
		SwingUtilities.invokeLater(() -> panel.export());
		// runs in the loop of the save dialog, so it is showing
		final boolean[] chosen = { false };
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				JFileChooser fc = w.isShowing() ? fileChooser(w) : null;
				if (fc != null) {
					fc.setSelectedFile(file);
					fc.approveSelection();
					chosen[0] = true;
				}
			}
		});
		assertTrue("save dialog shown", chosen[0]);
		// runs after the export has returned
		SwingUtilities.invokeAndWait(() -> {
		});
		BufferedImage exported = ImageIO.read(file);
		assertEquals(800, exported.getWidth());
		assertEquals(600, exported.getHeight());
		// text and outlines (black and grey pixels) as on the screen: the second year's title, the
		// legend's numbers below its colours, and the second map (text is placed a little
		// differently when printing)
		int[][] bands = { { 450, 0, 800, 100 }, { 0, 566, 800, 600 }, { 400, 100, 800, 540 } };
		for (int[] b : bands) {
			int onScreen = dark(screen, b), inFile = dark(exported, b);
			assertTrue("dark pixels in " + Arrays.toString(b) + ": " + onScreen + " on screen, " + inFile
					+ " exported", onScreen > 20 && inFile > onScreen / 2 && inFile < onScreen * 2);
		}
	}

	private static Polygon ring(int... xy) {
		Polygon p = new Polygon();
		for (int i = 0; i < xy.length; i += 2) {
			p.addPoint(xy[i], xy[i + 1]);
		}
		return p;
	}

	/**
	 * Writes a geometry as ShapeFileReader does: R1 a 100 km square (in metres) with a 40 km square
	 * hole, R2 a triangle of 100 km sides, a large city C1 in R1 and a small one C2 in R2.
	 */
	private AgpGeometry squares() throws Exception {
		AgpGeometry g = new AgpGeometry(8, 5, 40, 0, true, false);
		for (String id : new String[] { "R1", "R2", "R3", "R4", "R5", "R6", "C1 ", "C2 " }) {
			g.addRegion(id, id);
		}
		g.addPolygon(new AgpPolygon(ring(0, 0, 100000, 0, 100000, 100000, 0, 100000, 0, 0), 0, Float.NaN, true, false));
		g.addPolygon(new AgpPolygon(ring(30000, 30000, 70000, 30000, 70000, 70000, 30000, 70000, 30000, 30000), 0,
				Float.NaN, true, true));
		g.addPolygon(new AgpPolygon(ring(100000, 0, 200000, 0, 100000, 100000, 100000, 0), 1, Float.NaN, true, false));
		g.addPolygon(new AgpPolygon(ring(15000, 15000), 6, 1000, true, false));
		g.addPolygon(new AgpPolygon(ring(120000, 20000), 7, 1, true, false));
		File zip = tmp.newFile("squares.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("test"));
			DataOutputStream data = new DataOutputStream(out);
			g.outputNew(data, true);
			data.flush();
		}
		cooFile = zip.getAbsolutePath();
		AgpGeometry loaded = new AgpGeometry();
		assertEquals(0, loaded.load(cooFile, null));
		return loaded;
	}

	/** The city in the rectangular region R1 gets its (red) marker and label. */
	@Test
	public void cityInRectangularRegionIsLabelled() throws Exception {
		squares();
		AgpMapPanel panel = open("p_income", "Map").getMyAgpMapPanel();
		panel.getAMC().putBoolean("ShowPointLabels", true);
		Integer red = countColours(paint(panel)).get(0xff0000);
		assertTrue("city marker: " + red, red != null && red > 20);
	}

	/** The square hole of R1 is not painted in R1's colour. */
	@Test
	public void rectangularHoleIsNotFilled() throws Exception {
		squares();
		AgpDataView view = open("p_income", "Map");
		view.getMyAgpMapPanel().getAMC().putBoolean("ShowRegionLabels", false);
		BufferedImage image = paint(view.getMyAgpMapPanel());
		int r1 = view.getMyAgpMapPanel().getAMC().colorForValue(view.getDataModel().getFirstFloat(
				row(view.getAgpDataCube(), "R1"), 0)).getRGB() & 0xffffff;
		// R1's extent in the first year's map (the left half above the legend)
		int left = Integer.MAX_VALUE, right = -1, top = Integer.MAX_VALUE, bottom = -1;
		for (int y = 0; y < 500; y++) {
			for (int x = 0; x < 400; x++) {
				if ((image.getRGB(x, y) & 0xffffff) == r1) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		int filled = 0;
		for (int y = top + (bottom - top) * 2 / 5; y < bottom - (bottom - top) * 2 / 5; y++) {
			for (int x = left + (right - left) * 2 / 5; x < right - (right - left) * 2 / 5; x++) {
				if ((image.getRGB(x, y) & 0xffffff) == r1) {
					filled++;
				}
			}
		}
		assertTrue("R1 shown", bottom - top > 50);
		assertEquals(0, filled);
	}

	/** Areas of the 100 km square and triangle, beyond the int range of square metres. */
	@Test
	public void areasOfLargeRegionsInMetres() throws Exception {
		AgpGeometry g = squares();
		assertEquals(1E10, g.getArea(0), 1E4);
		assertEquals(5E9, g.getArea(2), 1E4);
	}
}
