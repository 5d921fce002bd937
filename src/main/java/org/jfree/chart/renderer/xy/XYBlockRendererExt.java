package org.jfree.chart.renderer.xy;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;
import org.jfree.ui.RectangleAnchor;

/**
 * The program's own extension of JFreeChart's XYBlockRenderer, used for heat maps and for the
 * density blocks of scatter plots. Unlike the super class it leaves out blocks whose z value is
 * not a number, and it outlines a block only with the series stroke set for its series (a series
 * stroke of null, as the scatter plots set, draws no outline), so neighbouring blocks of several
 * series do not hide each other behind one-pixel frames. Blocks are anchored at their lower left
 * corner.
 */
public class XYBlockRendererExt extends XYBlockRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * A block spans [x, x + block width] and [y, y + block height]: the data point is its lower
	 * left corner (anchor BOTTOM_LEFT), so heat map columns 0 .. n-1 fill the axis 0 .. n.
	 */
	public XYBlockRendererExt() {
		super();
		setBlockAnchor(RectangleAnchor.BOTTOM_LEFT);
	}

	/**
	 * Offset of the block's lower left corner from the data point, following the block anchor.
	 */
	private double[] getOffsets() {
		double w = getBlockWidth();
		double h = getBlockHeight();
		RectangleAnchor a = getBlockAnchor();
		double xo = -w / 2.0;
		double yo = -h / 2.0;
		if (a.equals(RectangleAnchor.BOTTOM_LEFT) || a.equals(RectangleAnchor.LEFT)
				|| a.equals(RectangleAnchor.TOP_LEFT)) {
			xo = 0.0;
		} else if (a.equals(RectangleAnchor.BOTTOM_RIGHT) || a.equals(RectangleAnchor.RIGHT)
				|| a.equals(RectangleAnchor.TOP_RIGHT)) {
			xo = -w;
		}
		if (a.equals(RectangleAnchor.BOTTOM_LEFT) || a.equals(RectangleAnchor.BOTTOM)
				|| a.equals(RectangleAnchor.BOTTOM_RIGHT)) {
			yo = 0.0;
		} else if (a.equals(RectangleAnchor.TOP_LEFT) || a.equals(RectangleAnchor.TOP)
				|| a.equals(RectangleAnchor.TOP_RIGHT)) {
			yo = -h;
		}
		return new double[] { xo, yo };
	}

	/**
	 * Draws one block in the colour the paint scale gives for its z value.
	 */
	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea,
			PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis,
			XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {
		double x = dataset.getXValue(series, item);
		double y = dataset.getYValue(series, item);
		double z = 0.0;
		if (dataset instanceof XYZDataset) {
			z = ((XYZDataset) dataset).getZValue(series, item);
		}
		if (Double.isNaN(z) || Double.isNaN(x) || Double.isNaN(y)) {
			return;
		}
		double[] off = getOffsets();
		Paint p = getPaintScale().getPaint(z);
		double xx0 = domainAxis.valueToJava2D(x + off[0], dataArea, plot.getDomainAxisEdge());
		double yy0 = rangeAxis.valueToJava2D(y + off[1], dataArea, plot.getRangeAxisEdge());
		double xx1 = domainAxis.valueToJava2D(x + getBlockWidth() + off[0], dataArea,
				plot.getDomainAxisEdge());
		double yy1 = rangeAxis.valueToJava2D(y + getBlockHeight() + off[1], dataArea,
				plot.getRangeAxisEdge());
		Rectangle2D block;
		PlotOrientation orientation = plot.getOrientation();
		if (orientation.equals(PlotOrientation.HORIZONTAL)) {
			block = new Rectangle2D.Double(Math.min(yy0, yy1), Math.min(xx0, xx1),
					Math.abs(yy1 - yy0), Math.abs(xx0 - xx1));
		} else {
			block = new Rectangle2D.Double(Math.min(xx0, xx1), Math.min(yy0, yy1),
					Math.abs(xx1 - xx0), Math.abs(yy1 - yy0));
		}
		g2.setPaint(p);
		g2.fill(block);
		Stroke stroke = getSeriesStroke(series);
		if (stroke != null) {
			g2.setStroke(stroke);
			g2.draw(block);
		}
		if (isItemLabelVisible(series, item)) {
			drawItemLabel(g2, orientation, dataset, series, item, block.getCenterX(),
					block.getCenterY(), y < 0.0);
		}
		int domainAxisIndex = plot.getDomainAxisIndex(domainAxis);
		int rangeAxisIndex = plot.getRangeAxisIndex(rangeAxis);
		double transX = domainAxis.valueToJava2D(x, dataArea, plot.getDomainAxisEdge());
		double transY = rangeAxis.valueToJava2D(y, dataArea, plot.getRangeAxisEdge());
		updateCrosshairValues(crosshairState, x, y, domainAxisIndex, rangeAxisIndex, transX, transY,
				orientation);
		EntityCollection entities = state.getEntityCollection();
		if (entities != null) {
			addEntity(entities, block, dataset, series, item, 0.0, 0.0);
		}
	}
}
