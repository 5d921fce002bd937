package de.brisavia.map;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Static helpers on the polygons of a map: the largest polygon of each region, label and chart
 * positions inside polygons, polygon areas and the emboss effect on a map image.
 */
public class AgpGeometryUtils {

	/**
	 * The index of the largest polygon (by area) of each region. Polygons that are null or belong
	 * to no region (-1) are skipped.
	 *
	 * @param ptrPolygonToRegion region of each polygon
	 * @param polygons the polygons, null where none
	 * @return region index to polygon index
	 */
	public static HashMap<Integer, Integer> getLargPolforRegion(int[] ptrPolygonToRegion, Polygon[] polygons) {
		HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
		HashMap<Integer, Double> sizes = new HashMap<Integer, Double>();
		if (ptrPolygonToRegion == null || polygons == null) {
			return result;
		}
		for (int iPol = 0; iPol < polygons.length && iPol < ptrPolygonToRegion.length; iPol++) {
			int iReg = ptrPolygonToRegion[iPol];
			if (polygons[iPol] == null || iReg == -1) {
				continue;
			}
			double size = getPolygonSize(polygons[iPol]);
			Double old = sizes.get(iReg);
			if (old == null || size > old) {
				sizes.put(iReg, size);
				result.put(iReg, iPol);
			}
		}
		return result;
	}

	/**
	 * The polygons that get a label: for each region its largest drawn entry. Polygons are
	 * compared by area; entries drawn as bounds (not a Polygon) count only for a region without a
	 * drawn polygon.
	 *
	 * @param ptrPolygonToRegion region of each polygon
	 * @param polygonsScaled per polygon null, a Polygon, or an Integer for shapes drawn as bounds
	 * @return polygon indices, in polygon order
	 */
	public static Vector<Integer> getVectorOfLargePolygonsPerRegion(int[] ptrPolygonToRegion, Object[] polygonsScaled) {
		HashMap<Integer, Integer> best = new HashMap<Integer, Integer>();
		HashMap<Integer, Double> sizes = new HashMap<Integer, Double>();
		if (ptrPolygonToRegion != null && polygonsScaled != null) {
			for (int iPol = 0; iPol < polygonsScaled.length && iPol < ptrPolygonToRegion.length; iPol++) {
				Object o = polygonsScaled[iPol];
				int iReg = ptrPolygonToRegion[iPol];
				if (o == null || iReg == -1) {
					continue;
				}
				double size = (o instanceof Polygon) ? getPolygonSize((Polygon) o) : -1;
				Double old = sizes.get(iReg);
				if (old == null || size > old) {
					sizes.put(iReg, size);
					best.put(iReg, iPol);
				}
			}
		}
		Vector<Integer> result = new Vector<Integer>(best.values());
		java.util.Collections.sort(result);
		return result;
	}

	/**
	 * The room a label may take: the median width and height of the bounding boxes of the
	 * labelled polygons (100 x 100 if there is none).
	 */
	public static Point2D getMaxRecforLabeling(Object[] polygonsScaled, Vector<Integer> labelled) {
		int m = 0;
		double[] widths = new double[labelled.size()];
		double[] heights = new double[labelled.size()];
		for (int iPol : labelled) {
			if (iPol >= 0 && iPol < polygonsScaled.length && polygonsScaled[iPol] instanceof Polygon) {
				Rectangle r = ((Polygon) polygonsScaled[iPol]).getBounds();
				widths[m] = r.width;
				heights[m++] = r.height;
			}
		}
		if (m == 0) {
			return new Point2D.Double(100, 100);
		}
		Arrays.sort(widths, 0, m);
		Arrays.sort(heights, 0, m);
		return new Point2D.Double(widths[m / 2], heights[m / 2]);
	}

	/**
	 * Area centroid of the polygon; the mean of its points when it has no area
	 */
	public static Point2D.Double massCenter(Polygon p) {
		double a = 0, cx = 0, cy = 0;
		int n = p.npoints;
		for (int i = 0; i < n; i++) {
			double x0 = p.xpoints[i], y0 = p.ypoints[i];
			double x1 = p.xpoints[(i + 1) % n], y1 = p.ypoints[(i + 1) % n];
			double cross = x0 * y1 - x1 * y0;
			a += cross;
			cx += (x0 + x1) * cross;
			cy += (y0 + y1) * cross;
		}
		if (a == 0) {
			return meanPoint(p);
		}
		return new Point2D.Double(cx / (3 * a), cy / (3 * a));
	}

	/**
	 * Mean of the points of the polygon; (0, 0) when it has none
	 */
	static Point2D.Double meanPoint(Polygon p) {
		double mx = 0, my = 0;
		int n = p.npoints;
		for (int i = 0; i < n; i++) {
			mx += p.xpoints[i];
			my += p.ypoints[i];
		}
		return n == 0 ? new Point2D.Double() : new Point2D.Double(mx / n, my / n);
	}

	/**
	 * A point inside the polygon: on the vertical line through the median x of its points, the
	 * middle of the longest stretch that lies inside.
	 */
	public static Point2D.Double getMedianPoint(Polygon p) {
		int n = p.npoints;
		if (n == 0) {
			return new Point2D.Double();
		}
		int[] xs = Arrays.copyOf(p.xpoints, n);
		Arrays.sort(xs);
		double x = xs[n / 2];
		if (n > 1 && xs[0] != xs[n - 1]) {
			// keep off a vertex, where the crossings are ambiguous
			x = (n % 2 == 0) ? (xs[n / 2 - 1] + xs[n / 2]) / 2.0 : x + 0.5;
			if (x >= xs[n - 1]) {
				x = (xs[0] + xs[n - 1]) / 2.0;
			}
		}
		double[] ys = new double[n];
		int m = 0;
		for (int i = 0; i < n; i++) {
			double x0 = p.xpoints[i], y0 = p.ypoints[i];
			double x1 = p.xpoints[(i + 1) % n], y1 = p.ypoints[(i + 1) % n];
			if ((x0 <= x && x < x1) || (x1 <= x && x < x0)) {
				ys[m++] = y0 + (x - x0) * (y1 - y0) / (x1 - x0);
			}
		}
		if (m < 2) {
			Rectangle r = p.getBounds();
			return new Point2D.Double(r.getCenterX(), r.getCenterY());
		}
		Arrays.sort(ys, 0, m);
		double bestLen = -1, bestY = ys[0];
		for (int i = 0; i + 1 < m; i += 2) {
			if (ys[i + 1] - ys[i] > bestLen) {
				bestLen = ys[i + 1] - ys[i];
				bestY = (ys[i] + ys[i + 1]) / 2;
			}
		}
		return new Point2D.Double(x, bestY);
	}

	/**
	 * {@link #getMedianPoint(Polygon)} rounded to integers
	 */
	public static Point getMedianPointInt(Polygon p) {
		Point2D.Double d = getMedianPoint(p);
		return new Point((int) Math.round(d.x), (int) Math.round(d.y));
	}

	/**
	 * Absolute area of the polygon
	 */
	public static double getPolygonSize(Polygon p) {
		double a = 0;
		int n = p.npoints;
		for (int i = 0; i < n; i++) {
			a += (double) p.xpoints[i] * p.ypoints[(i + 1) % n] - (double) p.xpoints[(i + 1) % n] * p.ypoints[i];
		}
		return Math.abs(a) / 2;
	}

	/**
	 * Embosses the part (x, y, width, height) of the image as if lit from the upper left. A
	 * positive factor turns the part into a gray relief, a negative one adds the relief to the
	 * colours; the size of the factor sets the strength. The image is changed and returned.
	 */
	public static BufferedImage emboss(BufferedImage bi, int x, int y, int width, int height, float factor) {
		if (bi == null || factor == 0) {
			return bi;
		}
		int x1 = Math.max(1, x), y1 = Math.max(1, y);
		int x2 = Math.min(bi.getWidth(), x + width), y2 = Math.min(bi.getHeight(), y + height);
		if (x2 <= x1 || y2 <= y1) {
			return bi;
		}
		int w = x2 - x1 + 1, h = y2 - y1 + 1;
		int[] src = bi.getRGB(x1 - 1, y1 - 1, w, h, null, 0, w);
		int[] dst = new int[(w - 1) * (h - 1)];
		float strength = Math.abs(factor);
		for (int j = 1; j < h; j++) {
			for (int i = 1; i < w; i++) {
				int c = src[j * w + i];
				int ul = src[(j - 1) * w + i - 1];
				float relief = (lum(c) - lum(ul)) * strength;
				int out;
				if (factor > 0) {
					int g = clamp(128 + relief);
					out = (c & 0xff000000) | (g << 16) | (g << 8) | g;
				} else {
					out = (c & 0xff000000) | (clamp(((c >> 16) & 0xff) + relief) << 16)
							| (clamp(((c >> 8) & 0xff) + relief) << 8) | clamp((c & 0xff) + relief);
				}
				dst[(j - 1) * (w - 1) + i - 1] = out;
			}
		}
		bi.setRGB(x1, y1, w - 1, h - 1, dst, 0, w - 1);
		return bi;
	}

	private static float lum(int c) {
		return 0.299f * ((c >> 16) & 0xff) + 0.587f * ((c >> 8) & 0xff) + 0.114f * (c & 0xff);
	}

	private static int clamp(float v) {
		return Math.max(0, Math.min(255, Math.round(v)));
	}
}
