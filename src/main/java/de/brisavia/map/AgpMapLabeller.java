package de.brisavia.map;

import java.awt.Polygon;
import java.awt.geom.Rectangle2D;

/**
 * Moves overlapping region labels apart: a label that overlaps another is tried above, below,
 * left and right of its place (by its own height or half its width), and the candidate with the
 * least overlap that keeps its centre inside its polygon is taken.
 */
public class AgpMapLabeller {

	/**
	 * One pass over all labels.
	 *
	 * @param bounds label rectangles (map units), null for polygons without label; moved in place
	 * @param polygons per polygon null, a Polygon, or another object for shapes without outline
	 * @return true if a label was moved, so another pass may find a better solution
	 */
	public static boolean setLabels(Rectangle2D.Float[] bounds, Object[] polygons) {
		boolean moved = false;
		for (int i = 0; i < bounds.length; i++) {
			Rectangle2D.Float b = bounds[i];
			if (b == null) {
				continue;
			}
			double best = overlap(bounds, i, b);
			if (best == 0) {
				continue;
			}
			float[][] moves = { { 0, -b.height }, { 0, b.height }, { -b.width / 2, 0 }, { b.width / 2, 0 } };
			Rectangle2D.Float bestRect = null;
			for (float[] m : moves) {
				Rectangle2D.Float c = new Rectangle2D.Float(b.x + m[0], b.y + m[1], b.width, b.height);
				if (i < polygons.length && polygons[i] instanceof Polygon
						&& !((Polygon) polygons[i]).contains(c.getCenterX(), c.getCenterY())) {
					continue;
				}
				double o = overlap(bounds, i, c);
				if (o < best) {
					best = o;
					bestRect = c;
				}
			}
			if (bestRect != null) {
				bounds[i] = bestRect;
				moved = true;
			}
		}
		return moved;
	}

	private static double overlap(Rectangle2D.Float[] bounds, int i, Rectangle2D.Float r) {
		double sum = 0;
		for (int j = 0; j < bounds.length; j++) {
			if (j != i && bounds[j] != null && bounds[j].intersects(r)) {
				Rectangle2D inter = bounds[j].createIntersection(r);
				sum += inter.getWidth() * inter.getHeight();
			}
		}
		return sum;
	}
}
