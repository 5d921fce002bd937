package de.brisavia.graphics;

import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Two-dimensional binning of scatter observations for the density blocks of scatter plots.
 * All series are binned on one common grid over the x and y ranges of all series; the block
 * size of the last binning is kept for the renderer (getDeltaX, getDeltaY).
 */
public class XYObs {

	private static double deltaX = 1.0;
	private static double deltaY = 1.0;

	/**
	 * Bins every series of the collection on a grid of nBins x nBins cells. With nBins 0 the
	 * number of bins per axis is the square root of the largest series length, at least 1 and
	 * at most 100. Each non-empty cell gives one item: x and y at the cell's lower left corner (the
	 * block renderer's anchor) and z = series
	 * index + share of that series' observations in the cell (the share is kept just below 1 so
	 * that z stays in the series' own interval [i, i+1) of the paint scale). Series without
	 * observations give no series.
	 */
	public static DefaultXYZDataset getXZBins(XYSeriesCollection data, int nBins) {
		DefaultXYZDataset result = new DefaultXYZDataset();
		double xMin = Double.MAX_VALUE;
		double xMax = -Double.MAX_VALUE;
		double yMin = Double.MAX_VALUE;
		double yMax = -Double.MAX_VALUE;
		int maxN = 0;
		for (int s = 0; s < data.getSeriesCount(); s++) {
			XYSeries series = data.getSeries(s);
			if (series.getItemCount() == 0) {
				continue;
			}
			maxN = Math.max(maxN, series.getItemCount());
			xMin = Math.min(xMin, series.getMinX());
			xMax = Math.max(xMax, series.getMaxX());
			yMin = Math.min(yMin, series.getMinY());
			yMax = Math.max(yMax, series.getMaxY());
		}
		if (maxN == 0) {
			return result;
		}
		int m = nBins;
		if (m <= 0) {
			m = Math.max(1, Math.min((int) Math.sqrt(maxN), 100));
		}
		deltaX = (xMax > xMin) ? (xMax - xMin) / m : 1.0;
		deltaY = (yMax > yMin) ? (yMax - yMin) / m : 1.0;
		for (int s = 0; s < data.getSeriesCount(); s++) {
			XYSeries series = data.getSeries(s);
			int n = series.getItemCount();
			if (n == 0) {
				continue;
			}
			int[][] counts = new int[m][m];
			int nCells = 0;
			for (int i = 0; i < n; i++) {
				int ix = Math.min(m - 1, (int) ((series.getX(i).doubleValue() - xMin) / deltaX));
				int iy = Math.min(m - 1, (int) ((series.getY(i).doubleValue() - yMin) / deltaY));
				if (counts[ix][iy]++ == 0) {
					nCells++;
				}
			}
			double[][] xyz = new double[3][nCells];
			int k = 0;
			for (int ix = 0; ix < m; ix++) {
				for (int iy = 0; iy < m; iy++) {
					if (counts[ix][iy] == 0) {
						continue;
					}
					xyz[0][k] = xMin + ix * deltaX;
					xyz[1][k] = yMin + iy * deltaY;
					xyz[2][k] = s + Math.min(0.999, counts[ix][iy] / (double) n);
					k++;
				}
			}
			result.addSeries(series.getKey(), xyz);
		}
		return result;
	}

	/**
	 * @return the width of a cell of the last binning
	 */
	public static double getDeltaX() {
		return deltaX;
	}

	/**
	 * @return the height of a cell of the last binning
	 */
	public static double getDeltaY() {
		return deltaY;
	}
}
