package de.brisavia.ggig;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Panel whose background runs from white at the top to its background colour at the bottom
 * (the GUI's settings panel).
 */
public class JGradientPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public JGradientPanel() {
		super();
		setOpaque(true);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Color background = getBackground();
		if (background == null) {
			super.paintComponent(g);
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0, 0, Color.white, 0, Math.max(getHeight(), 1), background));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
