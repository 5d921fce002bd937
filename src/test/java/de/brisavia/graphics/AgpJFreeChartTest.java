package de.brisavia.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.map.AgpMarkovGraph;
import de.brisavia.tableView.AgpDataView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlotExt;
import org.jfree.chart.plot.CombinedDomainXYPlotExt;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.chart.renderer.category.WaterfallBarRenderer;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.chart.renderer.xy.XYBlockRendererExt;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.data.xy.XYZDataset;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every chart type of the view menu, and the chart's export, drawn from p_results of
 * example/charts/charts.gdx opened in the GDX viewer (rows R1..R12, columns YIELD, AREA, PROD,
 * PRICE, year 2010 in the box).
 */
public class AgpJFreeChartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static AgpDataView view;

	@BeforeClass
	public static void openTable() throws Exception {
		view = ChartsTestData.open("p_results", null);
	}

	private static JFreeChart chart(String mode) throws Exception {
		ChartsTestData.draw(view, mode);
		JFreeChart chart = view.getMyAgpJFreeChart().getChartPanel().getChart();
		assertNotNull(mode, chart);
		// drawing must not fail either
		paint(chart, new ChartRenderingInfo());
		return chart;
	}

	/**
	 * Draws the chart on the event thread (the panel may be painting it at the same time)
	 */
	private static void paint(final JFreeChart chart, final ChartRenderingInfo info) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				BufferedImage bi = new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = bi.createGraphics();
				chart.draw(g2, new Rectangle2D.Double(0, 0, 800, 800), info);
				g2.dispose();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static List<CategoryPlot> subplots(JFreeChart chart) {
		return ((CombinedDomainCategoryPlotExt) chart.getPlot()).getSubplots();
	}

	@Test
	public void categoryCharts() throws Exception {
		// line: one line per row (at most 10) over the four items
		CategoryDataset line = subplots(chart("Line chart")).get(0).getDataset();
		assertEquals(10, line.getRowCount());
		assertEquals("R1", line.getRowKey(0));
		assertEquals(4, line.getColumnCount());
		assertEquals(11.69, line.getValue("R1", "YIELD").doubleValue(), 1e-4);

		List<CategoryPlot> bars = subplots(chart("Bar chart"));
		assertEquals(4, bars.size());
		assertTrue(bars.get(0).getRenderer() instanceof BarRenderer3D);
		assertEquals(5, bars.get(0).getDataset().getColumnCount());
		view.getMyAgpJFreeChart().putBoolean("BarChartCylinder", true);
		assertTrue(subplots(chart("Bar chart")).get(0).getRenderer() instanceof CylinderRenderer);
		view.getMyAgpJFreeChart().putBoolean("BarChartCylinder", false);

		assertTrue(subplots(chart("Area chart")).get(0).getRenderer() instanceof StackedAreaRenderer);

		CategoryPlot waterfall = subplots(chart("Waterfall chart")).get(0);
		assertTrue(waterfall.getRenderer() instanceof WaterfallBarRenderer);
		// R1..R5 and their sum as last bar
		assertEquals("sum", waterfall.getDataset().getColumnKey(5));
		assertEquals(11.69 + 11.16 + 9.24 + 12.88 + 11.33,
				waterfall.getDataset().getValue(0, 5).doubleValue(), 1e-3);

		CategoryDataset spider = ((SpiderWebPlot) chart("Spider chart").getPlot()).getDataset();
		assertEquals(4, spider.getColumnCount());

		CategoryDataset pie = ((MultiplePiePlot) chart("Pie chart").getPlot()).getDataset();
		assertEquals(4, pie.getRowCount());
		assertEquals(26.57, pie.getValue("PRICE", pie.getColumnKey(0)).doubleValue(), 1e-4);

		CategoryPlot box = subplots(chart("Box & Whisker")).get(0);
		assertTrue(box.getRenderer() instanceof BoxAndWhiskerRendererExt);
		BoxAndWhiskerCategoryDataset boxes = (BoxAndWhiskerCategoryDataset) box.getDataset();
		assertEquals(4, boxes.getRowCount());
		// mean of YIELD over the twelve regions
		assertEquals(371.24 / 12, boxes.getMeanValue(0, 0).doubleValue(), 1e-3);
	}

	@Test
	public void xyCharts() throws Exception {
		XYPlot histogram = (XYPlot) ((CombinedDomainXYPlotExt) chart("Histogram").getPlot()).getSubplots().get(0);
		assertEquals(4, histogram.getDataset().getSeriesCount());
		// leaving out the two largest values: the axis ends at the third largest (PRICE of R11)
		view.getMyAgpJFreeChart().putInt("HistogramRangeCorrUp", 2);
		histogram = (XYPlot) ((CombinedDomainXYPlotExt) chart("Histogram").getPlot()).getSubplots().get(0);
		view.getMyAgpJFreeChart().putInt("HistogramRangeCorrUp", 0);
		assertEquals(124.48, histogram.getDomainAxis().getUpperBound(), 1e-3);

		JFreeChart heat = chart("HeatMap");
		XYPlot heatPlot = (XYPlot) heat.getPlot();
		assertTrue(heatPlot.getRenderer() instanceof XYBlockRendererExt);
		assertEquals(12 * 4, heatPlot.getDataset().getItemCount(0));
		assertTrue(heat.getSubtitle(heat.getSubtitleCount() - 1) instanceof PaintScaleLegend
				|| heat.getSubtitle(0) instanceof PaintScaleLegend);
		// without the last column the blocks of the other three stay, and none sits at (0, 0)
		// with the value 0
		view.getMyAgpJFreeChart().putBoolean("ShowlastColumn", false);
		XYZDataset blocks = (XYZDataset) ((XYPlot) chart("HeatMap").getPlot()).getDataset();
		view.getMyAgpJFreeChart().putBoolean("ShowlastColumn", true);
		assertEquals(12 * 3, blocks.getItemCount(0));
		for (int i = 0; i < blocks.getItemCount(0); i++) {
			assertTrue(blocks.getZValue(0, i) > 5);
		}

		XYPlot deviation = (XYPlot) chart("Deviation").getPlot();
		assertTrue(deviation.getRenderer() instanceof DeviationRenderer);
		assertEquals(4, deviation.getDataset().getItemCount(0));
	}

	@Test
	public void scatterMatrixWithRegressionAndWeights() throws Exception {
		// items as row groups: a 4 x 4 grid, histograms on the diagonal
		ChartsTestData.pivot(view, "1;0;;2;;");
		try {
			JFreeChart chart = chart("Scatter plots");
			CombinedDomainXYPlotExt plot = (CombinedDomainXYPlotExt) chart.getPlot();
			assertEquals(16, plot.getSubplots().size());
			int blocks = 0, withRegression = 0;
			for (Object o : plot.getSubplots()) {
				XYPlot p = (XYPlot) o;
				if (p.getRenderer() instanceof XYBlockRendererExt) {
					blocks++;
				}
				if (p.getDatasetCount() > 1 && p.getDataset(1) != null
						&& "Fitted Regression Line".equals(p.getDataset(1).getSeriesKey(0))) {
					withRegression++;
				}
			}
			assertEquals(6, blocks);
			assertEquals(12, withRegression);
			// the legend names every series once
			assertEquals(7, plot.getLegendItems().getItemCount());

			// a larger weight for the subplot at a point of its data area
			ChartRenderingInfo info = new ChartRenderingInfo();
			paint(chart, info);
			PlotRenderingInfo plotInfo = info.getPlotInfo();
			Rectangle2D area = plotInfo.getSubplotInfo(5).getDataArea();
			plot.setWeight(area.getCenterX(), area.getCenterY(), plotInfo, 2);
			assertEquals(2, ((XYPlot) plot.getSubplots().get(5)).getWeight());
			plot.setWeight(0, 0, plotInfo, -1);
			assertEquals(1, ((XYPlot) plot.getSubplots().get(5)).getWeight());
		} finally {
			ChartsTestData.pivot(view, ";0;;1;;2");
		}
	}

	private static Component find(Container c, Class<?> type, String accessibleName) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && (accessibleName == null
					|| accessibleName.equals(x.getAccessibleContext().getAccessibleName())))
				return x;
			if (x instanceof Container) {
				Component r = find((Container) x, type, accessibleName);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/**
	 * The view's export button asks for the file (answered from the test) and writes the chart
	 * in the format of the file's extension.
	 */
	@Test
	public void exportButtonWritesTheChartAsSvg() throws Exception {
		chart("Bar chart");
		final File svg = new File(tmp.getRoot(), "chart.svg");
		final AbstractButton export = (AbstractButton) find(view, AbstractButton.class, "export");
		assertNotNull("export button", export);
		SwingUtilities.invokeLater(export::doClick);
		// runs in the loop of the save dialog, so it is showing
		final boolean[] chosen = { false };
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				JFileChooser fc = w.isShowing() ? (JFileChooser) find(w, JFileChooser.class, null) : null;
				if (fc != null) {
					fc.setSelectedFile(svg);
					fc.approveSelection();
					chosen[0] = true;
				}
			}
		});
		assertTrue("save dialog shown", chosen[0]);
		// runs after the button's action has returned
		SwingUtilities.invokeAndWait(() -> {
		});
		String text = new String(Files.readAllBytes(svg.toPath()), "UTF-8");
		// at the size of the chart on the screen, with the bars' items and regions as text
		Dimension size = view.getMyAgpJFreeChart().getChartPanel().getSize();
		String svgStart = text.substring(0, Math.min(400, text.length()));
		assertTrue(svgStart, text.contains("<svg ")
				&& text.contains("width=\"" + size.width + "\" height=\"" + size.height + "\""));
		assertTrue("item and region names", text.contains(">YIELD</text>") && text.contains(">R1</text>"));
	}

	@Test
	public void networkAndMarkovOfFlows() throws Exception {
		AgpDataView flows = ChartsTestData.open("flows", ChartsTestData.XML);
		ChartsTestData.draw(flows, "Network");
		AgpNetworkChart network = flows.getMyAgpNetworkChart();
		assertEquals(5, network.getNodes().size());
		assertEquals(100f, network.getNodes().get("AGRI"), 0f);
		assertEquals(9, network.getEdges().size());
		AgpNetworkChart.Edge first = network.getEdges().get(0);
		assertEquals("AGRI", first.from);
		assertEquals("FOOD", first.to);
		assertEquals(40f, first.value, 0f);

		ChartsTestData.draw(flows, "Markov chart");
		assertTrue(flows.getCentralView() instanceof AgpMarkovGraph);
		final AgpMarkovGraph markov = (AgpMarkovGraph) flows.getCentralView();
		// on the event thread, which paints the graph on the screen with the same state
		SwingUtilities.invokeAndWait(() -> {
			BufferedImage bi = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
			markov.setSize(600, 600);
			markov.paint(bi.createGraphics());
		});
	}
}
