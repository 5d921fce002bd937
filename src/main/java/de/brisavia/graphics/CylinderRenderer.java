/*
 * Replaces BarRenderer3D's boxes with cylinders. drawItem shrinks the data area by the 3D offsets
 * and maps the bar's base and value ends to screen coordinates. It then builds a body rectangle
 * whose ends lie on the centres of two ellipses. The body and the base ellipse are filled as one
 * shape, and the value-end ellipse is filled on top. The union of the three shapes gives the
 * bounds for the label and the entity area for tooltips and clicks.
 */
package de.brisavia.graphics;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;
import org.jfree.ui.GradientPaintTransformer;
import org.jfree.ui.RectangleEdge;

/**
 * Draws the bars of a 3D bar chart as cylinders: a body shaded across the bar (through the
 * renderer's gradient paint transformer, which AgpJFreeChart sets to the bar's orientation), an
 * ellipse at the base and a lighter ellipse at the value end. The depth of the ellipses is the
 * 3D offset of BarRenderer3D.
 */
public class CylinderRenderer extends BarRenderer3D {

	private static final long serialVersionUID = 1L;

	public CylinderRenderer() {
		super();
	}

	/**
	 * Draws the cylinder for one data item; null values draw nothing.
	 */
	@Override
	public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea,
			CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis,
			CategoryDataset dataset, int row, int column, int pass) {
		Number dataValue = dataset.getValue(row, column);
		if (dataValue == null) {
			return;
		}
		double value = dataValue.doubleValue();
		double xOff = getXOffset();
		double yOff = getYOffset();
		// The area is trimmed by the 3D offsets, as BarRenderer3D does, to leave room for the
		// depth of the ellipses.
		Rectangle2D adjusted = new Rectangle2D.Double(dataArea.getX(), dataArea.getY() + yOff,
				dataArea.getWidth() - xOff, dataArea.getHeight() - yOff);
		PlotOrientation orientation = plot.getOrientation();
		double barW0 = calculateBarW0(plot, orientation, adjusted, domainAxis, state, row, column);
		double[] barL0L1 = calculateBarL0L1(value);
		// A null result means there is no bar part to draw.
		if (barL0L1 == null) {
			return;
		}
		RectangleEdge edge = plot.getRangeAxisEdge();
		// Below the base the two ends swap, so transBase is always the base side and transValue
		// the value side, for either sign.
		double transBase = rangeAxis.valueToJava2D(value >= getBase() ? barL0L1[0] : barL0L1[1],
				adjusted, edge);
		double transValue = rangeAxis.valueToJava2D(value >= getBase() ? barL0L1[1] : barL0L1[0],
				adjusted, edge);
		// Taking the smaller screen coordinate keeps the body's length positive in both
		// directions.
		double barL0 = Math.min(transBase, transValue);
		double barLength = Math.abs(transValue - transBase);
		double w = state.getBarWidth();

		Rectangle2D body;
		Ellipse2D baseEnd;
		Ellipse2D valueEnd;
		if (orientation == PlotOrientation.HORIZONTAL) {
			// Horizontal: the ellipses are xOff wide and as tall as the bar, and the body starts
			// half an ellipse in, so its ends meet the ellipse centres.
			double y0 = barW0 - yOff / 2.0;
			body = new Rectangle2D.Double(barL0 + xOff / 2.0, y0, barLength, w);
			baseEnd = new Ellipse2D.Double(transBase, y0, xOff, w);
			valueEnd = new Ellipse2D.Double(transValue, y0, xOff, w);
		} else {
			// Vertical: the ellipses are yOff tall, with centres at transBase - yOff/2 and
			// transValue - yOff/2, where the body's ends lie.
			double x0 = barW0 + xOff / 2.0;
			body = new Rectangle2D.Double(x0, barL0 - yOff / 2.0, w, barLength);
			baseEnd = new Ellipse2D.Double(x0, transBase - yOff, w, yOff);
			valueEnd = new Ellipse2D.Double(x0, transValue - yOff, w, yOff);
		}
		// Joining the base ellipse to the body lets one fill and one outline cover both.
		Area shape = new Area(body);
		shape.add(new Area(baseEnd));

		Paint itemPaint = getItemPaint(row, column);
		Paint bodyPaint = itemPaint;
		Color topColor = null;
		// Only plain colours are shaded, from brighter to darker across the body. Without a
		// transformer the body is flat but the top is still brighter. Other paints fill flat.
		if (itemPaint instanceof Color) {
			Color c = (Color) itemPaint;
			topColor = c.brighter();
			GradientPaint gp = new GradientPaint(0f, 0f, topColor, 0f, 0f, c.darker());
			GradientPaintTransformer t = getGradientPaintTransformer();
			bodyPaint = (t != null) ? t.transform(gp, body) : c;
		}
		g2.setPaint(bodyPaint);
		g2.fill(shape);
		g2.setPaint(topColor != null ? topColor : itemPaint);
		g2.fill(valueEnd);
		if (isDrawBarOutline()) {
			g2.setStroke(getItemOutlineStroke(row, column));
			g2.setPaint(getItemOutlinePaint(row, column));
			g2.draw(shape);
			g2.draw(valueEnd);
		}

		Shape all = new Area(shape);
		((Area) all).add(new Area(valueEnd));
		CategoryItemLabelGenerator generator = getItemLabelGenerator(row, column);
		if (generator != null && isItemLabelVisible(row, column)) {
			// The label is placed against the combined bounds and goes to the negative side when
			// the value is below zero.
			drawItemLabel(g2, dataset, row, column, plot, generator, all.getBounds2D(),
					(value < 0.0));
		}
		// Entities are collected only when the chart asked for rendering info.
		if (state.getInfo() != null) {
			EntityCollection entities = state.getEntityCollection();
			if (entities != null) {
				addItemEntity(entities, dataset, row, column, all);
			}
		}
	}
}
