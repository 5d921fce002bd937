package org.jfree.chart.plot;

import java.awt.geom.Point2D;
import java.util.List;

import org.jfree.chart.axis.CategoryAxis;

/**
 * The program's own extension of JFreeChart's CombinedDomainCategoryPlot (bar, line, area and
 * box charts): the weight of the subplot at a clicked point can be changed from the chart's
 * popup menu.
 */
public class CombinedDomainCategoryPlotExt extends CombinedDomainCategoryPlot {

	private static final long serialVersionUID = 1L;

	/**
	 * @param domainAxis the shared category axis
	 */
	public CombinedDomainCategoryPlotExt(CategoryAxis domainAxis) {
		super(domainAxis);
	}

	/**
	 * Changes the weight of the subplot at (x, y) in chart coordinates: 2 increases it by one,
	 * 1 decreases it by one (at weight 1 all other subplots grow instead), -1 resets all weights
	 * to 1.
	 */
	public void setWeight(double x, double y, PlotRenderingInfo info, int w) {
		@SuppressWarnings("unchecked")
		List<CategoryPlot> plots = getSubplots();
		if (w == -1) {
			for (CategoryPlot p : plots) {
				p.setWeight(1);
			}
			fireChangeEvent();
			return;
		}
		int index = (info == null) ? -1 : info.getSubplotIndex(new Point2D.Double(x, y));
		if (index < 0 || index >= plots.size()) {
			return;
		}
		CategoryPlot cur = plots.get(index);
		if (w == 2) {
			cur.setWeight(cur.getWeight() + 1);
		} else if (w == 1) {
			if (cur.getWeight() > 1) {
				cur.setWeight(cur.getWeight() - 1);
			} else {
				for (CategoryPlot p : plots) {
					if (p != cur) {
						p.setWeight(p.getWeight() + 1);
					}
				}
			}
		}
		fireChangeEvent();
	}
}
