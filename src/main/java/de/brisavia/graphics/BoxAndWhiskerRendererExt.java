/*
 * Adds item labels to JFreeChart's box-and-whisker renderer. After the superclass draws the box,
 * drawItem works out the box's centre along the category axis from the category bounds, bar width
 * and item margin. It then turns the median into a screen coordinate and passes both to
 * drawItemLabel, ordered for the plot's orientation.
 */
package de.brisavia.graphics;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Box and whisker renderer of the charts. JFreeChart's renderer draws no item labels; this one
 * draws the item label (AgpJFreeChart's label generator) at the median of a box whose labels a
 * click on the chart has switched on.
 */
public class BoxAndWhiskerRendererExt extends BoxAndWhiskerRenderer {

	private static final long serialVersionUID = 1L;

	public BoxAndWhiskerRendererExt() {
		super();
	}

	/**
	 * Draws the box as JFreeChart does, then its label when visible.
	 */
	@Override
	public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea,
			CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis,
			CategoryDataset dataset, int row, int column, int pass) {
		super.drawItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column,
				pass);
		// A label needs visibility, a generator and a dataset that has medians; without all three
		// only the box is drawn.
		if (!isItemLabelVisible(row, column) || getItemLabelGenerator(row, column) == null
				|| !(dataset instanceof BoxAndWhiskerCategoryDataset)) {
			return;
		}
		Number median = ((BoxAndWhiskerCategoryDataset) dataset).getMedianValue(row, column);
		if (median == null) {
			return;
		}
		PlotOrientation orientation = plot.getOrientation();
		RectangleEdge domainEdge = plot.getDomainAxisEdge();
		int seriesCount = getRowCount();
		int categoryCount = getColumnCount();
		boolean vertical = orientation == PlotOrientation.VERTICAL;
		double size = vertical ? dataArea.getWidth() : dataArea.getHeight();
		double start = domainAxis.getCategoryStart(column, categoryCount, dataArea, domainEdge);
		double categoryWidth = domainAxis.getCategoryEnd(column, categoryCount, dataArea,
				domainEdge) - start;
		double w = state.getBarWidth();
		double pos;
		if (seriesCount > 1) {
			// Gap between boxes: the item margin's share of the axis length, split over every gap
			// of every category. Example: width 600, margin 0.2, 3 categories, 2 series gives
			// 600*0.2/3 = 40.
			double seriesGap = size * getItemMargin() / (categoryCount * (seriesCount - 1));
			double usedWidth = (w * seriesCount) + (seriesGap * (seriesCount - 1));
			// The boxes of a category are centred as one block. With category width 200, w 20 and
			// gap 40, the block is 80 wide, so row 0 is centred at start+70 and row 1 at
			// start+130.
			pos = start + (categoryWidth - usedWidth) / 2 + row * (w + seriesGap) + w / 2;
		} else {
			pos = start + categoryWidth / 2;
		}
		double valuePos = rangeAxis.valueToJava2D(median.doubleValue(), dataArea,
				plot.getRangeAxisEdge());
		// drawItemLabel takes x before y, so horizontal plots swap the domain and value
		// coordinates.
		if (vertical) {
			drawItemLabel(g2, orientation, dataset, row, column, pos, valuePos, false);
		} else {
			drawItemLabel(g2, orientation, dataset, row, column, valuePos, pos, false);
		}
	}
}
