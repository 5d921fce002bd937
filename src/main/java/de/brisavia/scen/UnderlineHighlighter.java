package de.brisavia.scen;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Holds a highlight painter that underlines a text range with a coloured line; the scenario
 * editor marks edited text with it.
 */
public class UnderlineHighlighter {

	/** The painter to pass to Highlighter.addHighlight. */
	public Highlighter.HighlightPainter painter;

	public UnderlineHighlighter(Color color) {
		painter = new UnderlinePainter(color);
	}

	private static class UnderlinePainter extends LayeredHighlighter.LayerPainter {

		private Color color;

		UnderlinePainter(Color color) {
			this.color = color;
		}

		@Override
		public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
			// painting is done per view in paintLayer
		}

		@Override
		public Shape paintLayer(Graphics g, int p0, int p1, Shape bounds, JTextComponent c, View view) {
			g.setColor(color == null ? c.getSelectionColor() : color);
			Rectangle r;
			if (p0 == view.getStartOffset() && p1 == view.getEndOffset()) {
				r = (bounds instanceof Rectangle) ? (Rectangle) bounds : bounds.getBounds();
			}
			else {
				try {
					Shape s = view.modelToView(p0, Position.Bias.Forward, p1, Position.Bias.Backward, bounds);
					r = (s instanceof Rectangle) ? (Rectangle) s : s.getBounds();
				} catch (BadLocationException e) {
					return null;
				}
			}
			int y = r.y + r.height - 2;
			g.drawLine(r.x, y, r.x + r.width, y);
			g.drawLine(r.x, y + 1, r.x + r.width, y + 1);
			return r;
		}
	}
}
