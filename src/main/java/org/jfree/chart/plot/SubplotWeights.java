package org.jfree.chart.plot;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * The weight change that CombinedDomainXYPlotExt and CombinedDomainCategoryPlotExt offer in the
 * chart's popup menu, for their subplots (XYPlot or CategoryPlot, which have no common type for
 * the weight).
 */
final class SubplotWeights {

	private SubplotWeights() {
	}

	/**
	 * The setWeight of both combined plots (see there for w).
	 *
	 * @param plots the subplots of the combined plot
	 * @return false if (x, y) is on no subplot (nothing changed)
	 */
	static boolean change(List<?> plots, double x, double y, PlotRenderingInfo info, int w) {
		if (w == -1) {
			for (Object p : plots) {
				setWeight(p, 1);
			}
			return true;
		}
		int index = (info == null) ? -1 : info.getSubplotIndex(new Point2D.Double(x, y));
		if (index < 0 || index >= plots.size()) {
			return false;
		}
		Object cur = plots.get(index);
		if (w == 2) {
			setWeight(cur, getWeight(cur) + 1);
		} else if (w == 1) {
			if (getWeight(cur) > 1) {
				setWeight(cur, getWeight(cur) - 1);
			} else {
				for (Object p : plots) {
					if (p != cur) {
						setWeight(p, getWeight(p) + 1);
					}
				}
			}
		}
		return true;
	}

	private static int getWeight(Object plot) {
		return (plot instanceof XYPlot) ? ((XYPlot) plot).getWeight() : ((CategoryPlot) plot).getWeight();
	}

	private static void setWeight(Object plot, int weight) {
		if (plot instanceof XYPlot) {
			((XYPlot) plot).setWeight(weight);
		} else {
			((CategoryPlot) plot).setWeight(weight);
		}
	}
}
