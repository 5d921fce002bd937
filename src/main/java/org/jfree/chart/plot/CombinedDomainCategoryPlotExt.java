package org.jfree.chart.plot;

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
		if (SubplotWeights.change(getSubplots(), x, y, info, w)) {
			fireChangeEvent();
		}
	}
}
