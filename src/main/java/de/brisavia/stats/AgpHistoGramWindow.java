package de.brisavia.stats;

import de.brisavia.map.AgpMapClasses;
import de.brisavia.tableView.AgpDataView;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;

/**
 * Window beside a data view with the histogram of the values the view's map classes hold (the
 * observations of the table, the map or the chart). Bars take the colour of the class they fall
 * in, the class limits are drawn as grey lines, mean (solid) and median (dashed) in black; the
 * subtitle gives number of observations, mean, median and standard deviation. It shows itself only
 * while the view's "show histogram" is on.
 */
public class AgpHistoGramWindow extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	private AgpMapClasses AMC;
	private AgpDataView ADVTparent;
	private ChartPanel chartPanel;
	private JFreeChart chart;

	/**
	 * The window is created hidden; show places and fills it.
	 */
	public AgpHistoGramWindow(AgpMapClasses AMC, AgpDataView dataView) {
		super("Histogram", true, true, true, true);
		this.AMC = AMC;
		this.ADVTparent = dataView;
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		setSize(new Dimension(420, 300));
		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameClosing(InternalFrameEvent e) {
				// closing the window switches the view's histogram off
				if (ADVTparent != null && ADVTparent.getShowHistogram()) {
					ADVTparent.setShowHistogram(false);
				}
			}
		});
	}

	/**
	 * @param AMC the classes whose observations are shown from now on
	 */
	public void setAgpMapClasses(AgpMapClasses AMC) {
		this.AMC = AMC;
	}

	/**
	 * Redraws the histogram from the current observations and shows the window on the spread's
	 * desktop beside the view, or hides it when the view's histogram is switched off.
	 */
	public void show(Component owner) {
		if (ADVTparent != null && !ADVTparent.getShowHistogram()) {
			setVisible(false);
			return;
		}
		update();
		if (getParent() == null && ADVTparent != null && ADVTparent.getMyAgpSpread() != null) {
			JDesktopPane desktop = ADVTparent.getMyAgpSpread().getMyDesktopPane();
			if (desktop != null) {
				desktop.add(this);
				int x = ADVTparent.getX() + ADVTparent.getWidth();
				if (x + getWidth() > desktop.getWidth()) {
					x = Math.max(0, desktop.getWidth() - getWidth());
				}
				setLocation(x, ADVTparent.getY());
			}
		}
		setVisible(true);
		toFront();
	}

	/**
	 * @return the chart drawn last (null before the first show)
	 */
	public JFreeChart getChart() {
		return chart;
	}

	/**
	 * Builds the histogram chart from the map classes.
	 */
	public void update() {
		HistogramDataset dataset = new HistogramDataset();
		dataset.setType(HistogramType.FREQUENCY);
		float[] xs = (AMC != null) ? AMC.getXs() : null;
		int n = (AMC != null) ? AMC.getNObs() : 0;
		if (xs != null && n > 0) {
			double[] values = new double[Math.min(n, xs.length)];
			for (int i = 0; i < values.length; i++) {
				values[i] = xs[i];
			}
			// bins: n/5, at least 1 and at most 50
			int bins = Math.max(1, Math.min(values.length / 5, 50));
			dataset.addSeries("Observations", values, bins);
		}
		XYBarRenderer renderer = new XYBarRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Paint getItemPaint(int series, int item) {
				if (AMC == null) {
					return super.getItemPaint(series, item);
				}
				double x = getPlot().getDataset().getXValue(series, item);
				return AMC.colorForValue((float) x);
			}
		};
		renderer.setBarPainter(new StandardXYBarPainter());
		renderer.setShadowVisible(false);
		renderer.setDrawBarOutline(true);
		renderer.setBaseOutlinePaint(Color.darkGray);
		NumberAxis xAxis = new NumberAxis("");
		xAxis.setAutoRangeIncludesZero(false);
		NumberAxis yAxis = new NumberAxis("Frequency");
		yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		XYPlot plot = new XYPlot(dataset, xAxis, yAxis, renderer);
		plot.setOrientation(PlotOrientation.VERTICAL);
		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinePaint(Color.lightGray);
		if (AMC != null && n > 0) {
			Vector<Float> limits = AMC.getClassLimits();
			for (int i = 1; limits != null && i < limits.size() - 1; i++) {
				plot.addDomainMarker(new ValueMarker(limits.get(i), Color.gray, new BasicStroke(1f)));
			}
			plot.addDomainMarker(new ValueMarker(AMC.getXmean(), Color.black, new BasicStroke(1.5f)));
			plot.addDomainMarker(new ValueMarker(AMC.getXmedian(), Color.black, new BasicStroke(1.5f,
					BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6f }, 0f)));
		}
		Font font = (ADVTparent != null && ADVTparent.getFont() != null) ? ADVTparent.getFont()
				: getFont();
		xAxis.setTickLabelFont(font);
		yAxis.setTickLabelFont(font);
		yAxis.setLabelFont(font);
		chart = new JFreeChart(null, font, plot, false);
		chart.setBackgroundPaint(Color.white);
		if (AMC != null && n > 0) {
			String f = "n=" + n + "  mean=" + format(AMC.getXmean()) + "  median="
					+ format(AMC.getXmedian()) + "  std.dev.=" + format(stdDev(xs, n));
			TextTitle sub = new TextTitle(f, font);
			chart.addSubtitle(sub);
		}
		if (chartPanel == null) {
			chartPanel = new ChartPanel(chart);
			getContentPane().add(chartPanel, BorderLayout.CENTER);
		} else {
			chartPanel.setChart(chart);
		}
	}

	private String format(double d) {
		if (ADVTparent != null && ADVTparent.getDF() != null) {
			return ADVTparent.getDF().format(d);
		}
		return String.format("%.4g", d);
	}

	/**
	 * Sample standard deviation of the first n values
	 */
	private static double stdDev(float[] xs, int n) {
		if (n < 2) {
			return 0;
		}
		double sum = 0;
		for (int i = 0; i < n; i++) {
			sum += xs[i];
		}
		double mean = sum / n;
		double ss = 0;
		for (int i = 0; i < n; i++) {
			ss += (xs[i] - mean) * (xs[i] - mean);
		}
		return Math.sqrt(ss / (n - 1));
	}
}
