package org.jfree.chart.plot;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.ui.RectangleInsets;

/**
 * The program's own extension of JFreeChart's CombinedDomainXYPlot, used for histograms and
 * scatter plots. Subplot weights can be changed at a clicked point (setWeight). Without a common
 * domain axis, every subplot keeps the x axis it was built with and the subplots are laid out
 * as a grid when their number is a square (a 3 x 3 scatter matrix), else in one column. The
 * legend lists each label once, although every subplot repeats the same series.
 */
public class CombinedDomainXYPlotExt extends CombinedDomainXYPlot {

	private static final long serialVersionUID = 1L;

	/** True: one domain axis for all subplots, drawn as JFreeChart does. */
	private boolean commonDomainAxis = false;

	/**
	 * A combined plot whose subplots keep their own domain axes.
	 */
	public CombinedDomainXYPlotExt() {
		super();
	}

	/**
	 * @param orientation the orientation of the plot and its subplots
	 */
	public CombinedDomainXYPlotExt(PlotOrientation orientation) {
		super();
		setOrientation(orientation);
	}

	/**
	 * @param common true: the subplots share the domain axis of this plot; false: each keeps its
	 *            own. Call it before adding subplots.
	 */
	public void setCommonDomainAxis(boolean common) {
		this.commonDomainAxis = common;
		if (getDomainAxis() != null) {
			getDomainAxis().setVisible(common);
		}
	}

	/**
	 * Adds a subplot. Without a common domain axis the subplot's own axis is given back to it
	 * after the super class has cleared it.
	 */
	@Override
	public void add(XYPlot subplot, int weight) {
		ValueAxis own = subplot.getDomainAxis();
		super.add(subplot, weight);
		if (!commonDomainAxis && own != null) {
			subplot.setDomainAxis(own);
		}
	}

	/**
	 * Changes the weight of the subplot at (x, y) in chart coordinates: 2 increases it by one,
	 * 1 decreases it by one (at weight 1 all other subplots grow instead), -1 resets all weights
	 * to 1.
	 */
	public void setWeight(double x, double y, PlotRenderingInfo info, int w) {
		if (SubplotWeights.change(getSubplots(), x, y, info, w)) {
			fireChangeEvent();
		}
	}

	/**
	 * The legend items of all subplots, each label only the first time it occurs; items without
	 * a label (the prediction bands) are left out.
	 */
	@Override
	public LegendItemCollection getLegendItems() {
		LegendItemCollection all = super.getLegendItems();
		LegendItemCollection result = new LegendItemCollection();
		HashSet<String> seen = new HashSet<String>();
		@SuppressWarnings("unchecked")
		Iterator<LegendItem> it = all.iterator();
		while (it.hasNext()) {
			LegendItem item = it.next();
			if (item.getLabel() != null && !item.getLabel().trim().isEmpty()
					&& seen.add(item.getLabel())) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Columns of the grid: the square root of n when n is a square, else 1.
	 */
	private int getGridColumns(int n) {
		int k = (int) Math.round(Math.sqrt(n));
		return (k * k == n) ? k : 1;
	}

	/**
	 * With a common domain axis this is JFreeChart's drawing. Otherwise every subplot draws itself
	 * with its own axes in a cell of the grid; a row is as high as its largest weight asks, a
	 * column as wide as its largest weight asks.
	 */
	@Override
	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState,
			PlotRenderingInfo info) {
		if (commonDomainAxis) {
			super.draw(g2, area, anchor, parentState, info);
			return;
		}
		if (info != null) {
			info.setPlotArea(area);
		}
		RectangleInsets insets = getInsets();
		insets.trim(area);
		@SuppressWarnings("unchecked")
		List<XYPlot> plots = getSubplots();
		int n = plots.size();
		if (n == 0) {
			drawNoDataMessage(g2, area);
			return;
		}
		int nCols = getGridColumns(n);
		int nRows = (n + nCols - 1) / nCols;
		double[] colW = new double[nCols];
		double[] rowH = new double[nRows];
		for (int i = 0; i < n; i++) {
			int weight = plots.get(i).getWeight();
			colW[i % nCols] = Math.max(colW[i % nCols], weight);
			rowH[i / nCols] = Math.max(rowH[i / nCols], weight);
		}
		double sumW = 0, sumH = 0;
		for (double d : colW) {
			sumW += d;
		}
		for (double d : rowH) {
			sumH += d;
		}
		double gap = getGap();
		double usableW = Math.max(0, area.getWidth() - gap * (nCols - 1));
		double usableH = Math.max(0, area.getHeight() - gap * (nRows - 1));
		double[] x0 = new double[nCols];
		double[] y0 = new double[nRows];
		double x = area.getX();
		for (int c = 0; c < nCols; c++) {
			x0[c] = x;
			x += usableW * colW[c] / sumW + gap;
		}
		double y = area.getY();
		for (int r = 0; r < nRows; r++) {
			y0[r] = y;
			y += usableH * rowH[r] / sumH + gap;
		}
		for (int i = 0; i < n; i++) {
			int c = i % nCols;
			int r = i / nCols;
			Rectangle2D cell = new Rectangle2D.Double(x0[c], y0[r], usableW * colW[c] / sumW,
					usableH * rowH[r] / sumH);
			PlotRenderingInfo subInfo = null;
			if (info != null) {
				subInfo = new PlotRenderingInfo(info.getOwner());
				info.addSubplotInfo(subInfo);
			}
			plots.get(i).draw(g2, cell, anchor, parentState, subInfo);
		}
		if (info != null) {
			info.setDataArea(area);
		}
	}

	/**
	 * Without a common domain axis a domain zoom goes to the subplot under the source point.
	 */
	@Override
	public void zoomDomainAxes(double factor, PlotRenderingInfo info, Point2D source,
			boolean useAnchor) {
		XYPlot sub = commonDomainAxis ? null : findSubplot(info, source);
		if (sub != null) {
			sub.zoomDomainAxes(factor, info.getSubplotInfo(info.getSubplotIndex(source)), source,
					useAnchor);
		} else {
			super.zoomDomainAxes(factor, info, source, useAnchor);
		}
	}

	@Override
	public void zoomDomainAxes(double lowerPercent, double upperPercent, PlotRenderingInfo info,
			Point2D source) {
		XYPlot sub = commonDomainAxis ? null : findSubplot(info, source);
		if (sub != null) {
			sub.zoomDomainAxes(lowerPercent, upperPercent,
					info.getSubplotInfo(info.getSubplotIndex(source)), source);
		} else {
			super.zoomDomainAxes(lowerPercent, upperPercent, info, source);
		}
	}
}
