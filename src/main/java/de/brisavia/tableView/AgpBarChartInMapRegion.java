package de.brisavia.tableView;

import de.brisavia.graphics.AgpJFreeChart;
import de.brisavia.graphics.CylinderRenderer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.DecimalFormat;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleInsets;

/**
 * A graphical representation of the selected set of data in a table for a cell
 * in a mapview
 */

public class AgpBarChartInMapRegion extends AgpJFreeChart {
	private JFreeChart jFreeChart;
	private CategoryPlot SP = null;
	/**
	 * These limits are shared by every instance. Before any reset they are both 0.0, so any range
	 * found without a reset includes zero.
	 */
	private static double xmin = 0.0;
	private static double xmax = 0.0;

	/**
	 * use these methods to make sure that bar charts share the same value axis
	 * range
	 *
	 * first an appropriate range has to be found by calling
	 * addDataToAxisRange() for each chart and afterwards
	 * 
	 * init() can be called for all charts, using the last found range
	 */
	static public void resetAxisRange() {
		xmin = Double.POSITIVE_INFINITY;
		xmax = Double.NEGATIVE_INFINITY;
	}

	/**
	 * Scans the same cells init() plots: row 0 of startInnerRow, with inner columns and columns
	 * capped by this view's BarChartMaxPlots and BarChartMaxDomains. Charts with other caps get a
	 * range from a different cell window.
	 */
	static public void addDataToAxisRange(AgpDataView ADVTparent, int startInnerRow) {
		// the data
		AgpDataCube ADC = ADVTparent.getAgpDataCube();

		ADC.setUpEvalDims();
		AgpJFreeChart chart = ADVTparent.getMyAgpJFreeChart();

		int iRow = 0, startCol = 0, startInnerCol = 0;

		int nInnerCol = ADC.getViewDimLen(3);
		// at least one column group, as in AgpJFreeChart: tables without one get bars too
		int nCol = Math.max(1, ADC.getViewDimLen(2));
		int endInnerCol = Math.min(nInnerCol, startInnerCol + chart.getInt("BarChartMaxPlots"));
		int endCol = Math.min(nCol, startCol + chart.getInt("BarChartMaxDomains"));

		for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol; iInnerCol++)
			for (int iCol = startCol; iCol < endCol; iCol++) {
				// getValue must return a Float here. A null makes the unboxing throw.
				float curVal = (Float) ADC.getValue(startInnerRow, iRow, iInnerCol, iCol);
				xmin = Math.min(curVal, xmin);
				xmax = Math.max(curVal, xmax);
			}
	}

	/**
	 * Sets up the chart.
	 *
	 * @param ADVTparent
	 *            The DataViewTable to use
	 * 
	 * @param startInnerRow
	 *            data from this row is used
	 */
	public void init(AgpDataView ADVTparent, int startInnerRow) {

		agpDataCube = ADVTparent.getAgpDataCube();

		agpDataCube.setUpEvalDims();

		DecimalFormat DF = ADVTparent.getDF();

		if (ADVTparent.myAgpSpread.getAgpGUIInterface() != null)
			ADVTparent.myAgpSpread.getAgpGUIInterface().setHelpId(getChartPanel(),
					"Exploitation.graphView");

		// data to use
		int iRow = 0, startCol = 0, startInnerCol = 0;

		int nInnerCol = agpDataCube.getViewDimLen(3);
		int nCol = Math.max(1, agpDataCube.getViewDimLen(2));
		int endInnerCol = Math.min(nInnerCol, startInnerCol + getInt("BarChartMaxPlots"));
		int endCol = Math.min(nCol, startCol + getInt("BarChartMaxDomains"));

		final DefaultCategoryDataset cd = new DefaultCategoryDataset();
		NumberAxis NA = new NumberAxis();

		BarRenderer renderer;
		if (getBoolean("BarChartStacked")) { // stacked bar chart?

			if (getBoolean("BarChart3D"))
				renderer = new StackedBarRenderer3D();
			else
				renderer = new StackedBarRenderer();

		} else {
			if (getBoolean("BarChart3D")) {
				if (getBoolean("BarChartCylinder"))
					renderer = new CylinderRenderer();
				else
					renderer = new BarRenderer3D();
			} else {
				renderer = new BarRenderer();
			}
		}

		// set appearance of the graphic elements
		Font curFont = getChartPanel().getFont();
		// Bar item labels and value-axis text use half the panel font size.
		Font smallFont = curFont.deriveFont(curFont.getSize() * 0.5f);

		// Panels under 50 pixels wide hide the value-axis tick labels and tick marks.
		if (getChartPanel().getPreferredSize().width < 50) {
			NA.setTickLabelsVisible(false);
			NA.setTickMarksVisible(false);
		}

		renderer.setDrawBarOutline(false);
		renderer.setBaseItemLabelFont(smallFont);
		NA.setLabelFont(smallFont);
		NA.setTickLabelFont(smallFont);

		// use the custom decimal format of this table
		NA.setNumberFormatOverride(DF);

		// use global value range
		if (xmin != Double.POSITIVE_INFINITY && xmin < xmax)
			NA.setRange(xmin, xmax);

		NA.setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));

		for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol; iInnerCol++) {
			String columnKey = "";
			if (agpDataCube.getViewDimLen(3) > 0)
				columnKey = agpDataCube.getCodeSel(3, iInnerCol);

			if (getBoolean("BlueishColors")) { // blueish colors
				// Integer steps darken each series. With 4 series the step is 40, giving
				// (160,160,255), (120,120,215), (80,80,175) and (40,40,135). Beyond 160 series the
				// step becomes 0 and all series share one colour.
				int reduce = (iInnerCol - startInnerCol)
						* (160 / (endInnerCol - startInnerCol));
				renderer.setSeriesPaint(iInnerCol - startInnerCol,
						new Color(160 - reduce, 160 - reduce, 255 - reduce));
			}

			for (int iCol = startCol; iCol < endCol; iCol++) {
				String rowKey = agpDataCube.getCodeSel(2, iCol);

				float curVal = (Float) agpDataCube.getValue(startInnerRow, iRow, iInnerCol, iCol);
				// With ZeroAsMissingValue set, a zero is stored as null and no bar is drawn for
				// it.
				if (curVal == 0 && getBoolean("ZeroAsMissingValue"))
					cd.addValue(null, columnKey, rowKey);
				else
					cd.addValue(curVal, columnKey, rowKey);
			}
		}

		CategoryAxis domainAxis = new CategoryAxis(null);

		SP = new CategoryPlot(cd, domainAxis, NA, renderer);
		// Converts a transparency percentage to alpha. For example, 30 gives 0.7, and 100 makes
		// the bars invisible.
		SP.setForegroundAlpha((100 - getInt("BarChartForegroundTransparency")) * 0.01f);

		// A font at 1% of the panel size effectively hides the category labels.
		Font verySmallFont = curFont.deriveFont(curFont.getSize() * 0.01f);
		domainAxis.setLabelFont(verySmallFont);
		domainAxis.setTickLabelFont(verySmallFont);

		domainAxis.setMaximumCategoryLabelLines(1);
		domainAxis.setLabel(null);

		if (getBoolean("BarChartVertical")) {
			SP.setOrientation(PlotOrientation.VERTICAL);
		} else {
			SP.setOrientation(PlotOrientation.HORIZONTAL);
		}

		// false suppresses the legend.
		jFreeChart = new JFreeChart("", getChartPanel().getFont(), SP, false);
		super.setJFreeChart(jFreeChart);

		jFreeChart.setBorderVisible(false);

		jFreeChart.setBackgroundPaint(null);

		SP.setInsets(new RectangleInsets(0.0, 0.0, 0.0, 0.0), true);

		SP.setOutlineVisible(false);
		SP.setOutlineVisible(false);
		SP.setBackgroundPaint(null);
		SP.setBackgroundPaint(null);

		jFreeChart.setAntiAlias(true);
		jFreeChart.setTextAntiAlias(true);
	}

	public void paint(Graphics2D g, Rectangle r) {
		jFreeChart.draw(g, r);
	}

	public CategoryPlot getCategoryPlot() {
		return SP;
	}
}
