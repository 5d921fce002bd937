package de.brisavia.map;

import java.awt.Polygon;

/**
 * One polygon, line string or point of a geometry under construction, with its region, scaler
 * and hole flag. Rings (closed with their first point repeated) get their area centroid and
 * absolute area, in units of the integer coordinates, which AgpGeometry.addPolygon stores ahead
 * of the points.
 */
public class AgpPolygon {

	private final Polygon p;
	private final int iReg;
	private final float scaler;
	private final boolean isPolygon;
	private final boolean isHole;

	/** centroid of the ring (mean of the points when the ring has no area) */
	public float centroidX, centroidY;
	/** absolute area of the ring */
	public float area;

	/**
	 * @param p the points
	 * @param iReg the region the shape belongs to
	 * @param scaler the scaler (e.g. population of a point, width of a river); NaN if none
	 * @param isPolygon false for a line string
	 * @param isHole true for a hole in a polygon of the same region
	 */
	public AgpPolygon(Polygon p, int iReg, float scaler, boolean isPolygon, boolean isHole) {
		this.p = p;
		this.iReg = iReg;
		this.scaler = scaler;
		this.isPolygon = isPolygon;
		this.isHole = isHole;
		computeCentroid();
	}

	private void computeCentroid() {
		int n = p.npoints;
		if (n == 0) {
			return;
		}
		double a = 0, cx = 0, cy = 0, mx = 0, my = 0;
		for (int i = 0; i < n; i++) {
			double x0 = p.xpoints[i], y0 = p.ypoints[i];
			double x1 = p.xpoints[(i + 1) % n], y1 = p.ypoints[(i + 1) % n];
			double cross = x0 * y1 - x1 * y0;
			a += cross;
			cx += (x0 + x1) * cross;
			cy += (y0 + y1) * cross;
			mx += x0;
			my += y0;
		}
		a /= 2;
		if (isPolygon && a != 0) {
			centroidX = (float) (cx / (6 * a));
			centroidY = (float) (cy / (6 * a));
			area = (float) Math.abs(a);
		} else {
			centroidX = (float) (mx / n);
			centroidY = (float) (my / n);
			area = 0;
		}
	}

	public Polygon getP() {
		return p;
	}

	public int getIReg() {
		return iReg;
	}

	public float getScaler() {
		return scaler;
	}

	public boolean isLineString() {
		return !isPolygon;
	}

	public boolean isHole() {
		return isHole;
	}
}
