package de.brisavia.map;

import edu.stanford.hci.flowmap.db.QueryRecord;
import edu.stanford.hci.flowmap.db.QueryRow;
import edu.stanford.hci.flowmap.model.Globals;
import edu.stanford.hci.flowmap.model.UserOptions;
import edu.stanford.hci.flowmap.structure.Graph;
import edu.stanford.hci.flowmap.utils.StrokeUtilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.Vector;

/**
 * Draws the flows of one source to its destinations. The graph holds the source as root and one
 * edge per destination; each flow is a curve bent to its right from the source to the
 * destination with an arrow head, in Globals.currentColor with the current dash pattern of
 * StrokeUtilities. The width grows with the flow value between the options "Min. Display Width"
 * and "Max. Display Width" (map units), linearly, logarithmically or by the square root
 * ("Linear Scale", "Log Scale", "Polynomial Scale"), relative to the largest value over all
 * records, so widths can be compared between sources.
 */
public class AgpFlowMap {

	/**
	 * The source node and an edge to each destination of the record. Rows without a position or
	 * with a NaN value are left out.
	 */
	public static Graph createNodes(QueryRecord record, UserOptions userOptions) {
		Graph graph = new Graph();
		QueryRow src = record.getSourceRow();
		if (src == null) {
			return graph;
		}
		Graph.Node root = graph.addNode(src.getName(), src.getX(), src.getY());
		graph.setRoot(root);
		for (QueryRow row : record.getRows()) {
			if (Double.isNaN(row.getX()) || Double.isNaN(row.getY()) || Double.isNaN(row.getValue())) {
				continue;
			}
			Graph.Node dest = graph.addNode(row.getName(), row.getX(), row.getY());
			graph.addEdge(root, dest, row.getValue(), row.getMaxValue(), row.getSncdValue());
		}
		return graph;
	}

	/**
	 * Draws the flows of the graph into g (map units).
	 *
	 * @param graph built by createNodes for record
	 * @param userOptions widths and scale model
	 * @param record the record drawn
	 * @param allRecords all records of the map, for the largest value
	 * @param g the graphics
	 */
	public static void updateDisplay(Graph graph, UserOptions userOptions, QueryRecord record,
			Vector<QueryRecord> allRecords, Graphics2D g) {
		if (graph == null || graph.getRoot() == null) {
			return;
		}
		double maxValue = 0;
		for (QueryRecord r : allRecords) {
			for (QueryRow row : r.getRows()) {
				double v = Math.max(Math.abs(row.getValue()), Math.abs(row.getMaxValue()));
				if (!Double.isNaN(v) && !Double.isInfinite(v)) {
					maxValue = Math.max(maxValue, v);
				}
			}
		}
		double minWidth = userOptions.getDouble("Min. Display Width");
		double maxWidth = userOptions.getDouble("Max. Display Width");
		if (maxWidth <= 0) {
			maxWidth = 1;
		}
		Color color = Globals.currentColor != null ? Globals.currentColor : Color.blue;
		Stroke oldStroke = g.getStroke();
		Color oldColor = g.getColor();
		for (Graph.Edge edge : graph.getEdges()) {
			double share = maxValue > 0 ? scale(Math.abs(edge.value) / maxValue, userOptions) : 0;
			float width = (float) Math.max(minWidth, minWidth + (maxWidth - minWidth) * share);
			width = (float) Math.max(width, userOptions.getDouble("Min. stroke width"));
			if (width <= 0) {
				continue;
			}
			Point2D.Double a = edge.from.position, b = edge.to.position;
			double dx = b.x - a.x, dy = b.y - a.y;
			double len = Math.hypot(dx, dy);
			if (len == 0) {
				continue;
			}
			// control point: off the middle by a fifth of the length, to the right of the flow
			double cx = (a.x + b.x) / 2 - dy * 0.2, cy = (a.y + b.y) / 2 + dx * 0.2;
			// the curve ends where the arrow head starts
			double head = Math.min(len / 3, Math.max(3 * width, maxWidth));
			double tx = b.x - cx, ty = b.y - cy, tl = Math.hypot(tx, ty);
			double ex = b.x - tx / tl * head, ey = b.y - ty / tl * head;
			g.setColor(color);
			g.setStroke(StrokeUtilities.createStroke(width));
			g.draw(new QuadCurve2D.Double(a.x, a.y, cx, cy, ex, ey));
			GeneralPath arrow = new GeneralPath();
			double nx = -ty / tl, ny = tx / tl;
			double hw = Math.max(width, head / 2);
			arrow.moveTo(b.x, b.y);
			arrow.lineTo(ex + nx * hw, ey + ny * hw);
			arrow.lineTo(ex - nx * hw, ey - ny * hw);
			arrow.closePath();
			g.fill(arrow);
		}
		g.setStroke(oldStroke);
		g.setColor(oldColor);
	}

	/**
	 * Share 0..1 of the value range after the chosen scale model
	 */
	private static double scale(double share, UserOptions userOptions) {
		if (userOptions.getBoolean("Log Scale")) {
			return Math.log1p(share * 99) / Math.log(100);
		} else if (userOptions.getBoolean("Polynomial Scale")) {
			return Math.sqrt(share);
		}
		return share;
	}
}
