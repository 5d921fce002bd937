package de.brisavia.map;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.LinkedHashMap;

/**
 * Places one chart per region on a map: each region's chart is centred inside its polygon and
 * sized so that it does not reach into the charts of its neighbours. All positions are map
 * units; getRectangle converts them to device units.
 */
public class AgpPolygonPositioner {

	private final Rectangle clip;
	private final LinkedHashMap<Integer, Point2D.Double> centers = new LinkedHashMap<Integer, Point2D.Double>();
	private final LinkedHashMap<Integer, Double> sizes = new LinkedHashMap<Integer, Double>();
	private final LinkedHashMap<Integer, Double> radii = new LinkedHashMap<Integer, Double>();
	private final LinkedHashMap<Integer, Rectangle> rects = new LinkedHashMap<Integer, Rectangle>();

	/**
	 * @param clip the visible map part (map units); charts of regions outside it are left out,
	 *            null keeps all
	 */
	public AgpPolygonPositioner(Rectangle clip) {
		this.clip = clip;
	}

	/**
	 * Adds the polygon that carries the chart of a region; its centre is the mass centre, or a
	 * point inside when the mass centre falls outside the polygon
	 */
	public void addPolygon(int iReg, Polygon p) {
		if (p == null || (clip != null && !clip.intersects(p.getBounds()))) {
			return;
		}
		Point2D.Double c = AgpGeometryUtils.massCenter(p);
		if (!p.contains(c)) {
			c = AgpGeometryUtils.getMedianPoint(p);
		}
		centers.put(iReg, c);
		sizes.put(iReg, Math.sqrt(AgpGeometryUtils.getPolygonSize(p)));
	}

	public boolean contains(int iReg) {
		return centers.containsKey(iReg);
	}

	/**
	 * Gives every chart a circle around its centre: at most maxX / 2 by maxY / 2, and towards each
	 * other chart at most its share of the distance, the share being its sqrt(area) over the sum of
	 * both.
	 */
	public void circlePositioning(double maxX, double maxY) {
		radii.clear();
		double max = Math.min(maxX, maxY) / 2;
		for (Integer i : centers.keySet()) {
			Point2D.Double ci = centers.get(i);
			double r = max;
			for (Integer j : centers.keySet()) {
				if (i.equals(j)) {
					continue;
				}
				double share = sizes.get(i) / Math.max(1e-12, sizes.get(i) + sizes.get(j));
				r = Math.min(r, ci.distance(centers.get(j)) * share);
			}
			radii.put(i, r);
		}
	}

	/**
	 * Turns each circle into the square inscribed in it, moved inside the clip where possible.
	 */
	public void rectPositioning() {
		rects.clear();
		for (Integer i : centers.keySet()) {
			double r = radii.containsKey(i) ? radii.get(i) : 0;
			double half = r / Math.sqrt(2);
			Point2D.Double c = centers.get(i);
			double x = c.x - half, y = c.y - half;
			if (clip != null) {
				x = Math.max(clip.x, Math.min(x, clip.x + clip.width - 2 * half));
				y = Math.max(clip.y, Math.min(y, clip.y + clip.height - 2 * half));
			}
			rects.put(i, new Rectangle((int) Math.round(x), (int) Math.round(y), (int) Math.round(2 * half),
					(int) Math.round(2 * half)));
		}
	}

	/**
	 * The chart rectangle of the region in device units (map units times scale); null if the
	 * region has none
	 */
	public Rectangle getRectangle(int iReg, double scale) {
		Rectangle r = rects.get(iReg);
		if (r == null) {
			return null;
		}
		return new Rectangle((int) Math.round(r.x * scale), (int) Math.round(r.y * scale),
				Math.max(1, (int) Math.round(r.width * scale)), Math.max(1, (int) Math.round(r.height * scale)));
	}
}
