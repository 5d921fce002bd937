package de.brisavia.map;

import java.awt.Polygon;
import java.awt.geom.Point2D;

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
		if (p.npoints == 0) {
			return;
		}
		double a = isPolygon ? AgpGeometryUtils.getPolygonSize(p) : 0;
		Point2D.Double c = (a != 0) ? AgpGeometryUtils.massCenter(p) : AgpGeometryUtils.meanPoint(p);
		centroidX = (float) c.x;
		centroidY = (float) c.y;
		area = (float) a;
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
