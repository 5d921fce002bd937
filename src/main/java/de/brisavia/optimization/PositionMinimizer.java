package de.brisavia.optimization;

import java.awt.geom.Rectangle2D;

/**
 * Label placement by minimisation. The labels (rectangles) are moved to minimise
 * <pre>
 *   sum_i |d_i|^2                      (staying at the own place)
 * + fudge * sum_i&lt;j overlap_ij        (overlap area of two labels)
 * - distWeight * sum_i&lt;j min(dist_ij, D) (distance between neighbouring labels)
 * </pre>
 * with all lengths counted in label heights (d_i the move of label i, dist_ij the distance of the
 * label centres, D two label heights). The minimum is searched by gradient steps with step
 * halving. The constructor moves the rectangles in place.
 */
public class PositionMinimizer {

	private static final int MAX_ITER = 200;

	private final Rectangle2D.Float[] bounds;
	private final double distWeight;
	private final double fudge;
	private final int[] idx;
	private final double[] x0, y0, w, h;
	private final double unit;

	/**
	 * @param bounds label rectangles, null entries are skipped; moved in place
	 * @param distWeight weight of the distances to neighbouring labels
	 * @param fudge weight of the overlaps
	 */
	public PositionMinimizer(Rectangle2D.Float[] bounds, double distWeight, double fudge) {
		this.bounds = bounds;
		this.distWeight = distWeight;
		this.fudge = fudge;
		int n = 0;
		for (Rectangle2D.Float b : bounds) {
			if (b != null) {
				n++;
			}
		}
		idx = new int[n];
		x0 = new double[n];
		y0 = new double[n];
		w = new double[n];
		h = new double[n];
		double sumH = 0;
		int k = 0;
		for (int i = 0; i < bounds.length; i++) {
			if (bounds[i] != null) {
				idx[k] = i;
				x0[k] = bounds[i].getCenterX();
				y0[k] = bounds[i].getCenterY();
				w[k] = bounds[i].width;
				h[k] = bounds[i].height;
				sumH += h[k];
				k++;
			}
		}
		unit = n > 0 && sumH > 0 ? sumH / n : 1;
		if (n > 1) {
			minimize();
		}
	}

	/**
	 * The cost of the positions (label centres, 2 values per label)
	 */
	double cost(double[] p) {
		int n = idx.length;
		double c = 0;
		for (int i = 0; i < n; i++) {
			double dx = (p[2 * i] - x0[i]) / unit, dy = (p[2 * i + 1] - y0[i]) / unit;
			c += dx * dx + dy * dy;
		}
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				double ox = Math.min(p[2 * i] + w[i] / 2, p[2 * j] + w[j] / 2)
						- Math.max(p[2 * i] - w[i] / 2, p[2 * j] - w[j] / 2);
				double oy = Math.min(p[2 * i + 1] + h[i] / 2, p[2 * j + 1] + h[j] / 2)
						- Math.max(p[2 * i + 1] - h[i] / 2, p[2 * j + 1] - h[j] / 2);
				if (ox > 0 && oy > 0) {
					c += fudge * ox * oy / (unit * unit);
				}
				double dist = Math.hypot(p[2 * i] - p[2 * j], p[2 * i + 1] - p[2 * j + 1]) / unit;
				c -= distWeight * Math.min(dist, 2);
			}
		}
		return c;
	}

	private void minimize() {
		int n = idx.length;
		double[] p = new double[2 * n];
		for (int i = 0; i < n; i++) {
			p[2 * i] = x0[i];
			p[2 * i + 1] = y0[i];
		}
		double c = cost(p);
		double step = unit;
		double eps = unit * 1e-3;
		double[] g = new double[2 * n];
		for (int iter = 0; iter < MAX_ITER && step > eps; iter++) {
			// numerical gradient
			double norm = 0;
			for (int k = 0; k < 2 * n; k++) {
				double old = p[k];
				p[k] = old + eps;
				double cp = cost(p);
				p[k] = old - eps;
				double cm = cost(p);
				p[k] = old;
				g[k] = (cp - cm) / (2 * eps);
				norm += g[k] * g[k];
			}
			norm = Math.sqrt(norm);
			if (norm == 0) {
				break;
			}
			double[] q = new double[2 * n];
			for (int k = 0; k < 2 * n; k++) {
				q[k] = p[k] - step * g[k] / norm;
			}
			double cq = cost(q);
			if (cq < c) {
				p = q;
				c = cq;
				step *= 1.5;
			} else {
				step /= 2;
			}
		}
		for (int i = 0; i < n; i++) {
			Rectangle2D.Float b = bounds[idx[i]];
			b.x = (float) (p[2 * i] - w[i] / 2);
			b.y = (float) (p[2 * i + 1] - h[i] / 2);
		}
	}
}
