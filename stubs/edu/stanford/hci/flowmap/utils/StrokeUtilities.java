/*
 * Stand-in for the flow-map library's StrokeUtilities (edu.stanford.hci.flowmap.utils), written
 * from its callers in de.brisavia.map; called members only: the dash pattern and phase for the
 * flows drawn next, and strokes made from them. It is not the library's code.
 */
package edu.stanford.hci.flowmap.utils;

import java.awt.BasicStroke;

/**
 * Dash settings shared by the flows drawn next.
 */
public class StrokeUtilities {
	private static float[] dashPattern = null;
	private static int dashPhase = 0;

	/** null draws solid lines */
	public static void setDashPattern(float[] pattern) {
		dashPattern = pattern;
	}

	public static float[] getDashPattern() {
		return dashPattern;
	}

	public static void setDashPhase(int phase) {
		dashPhase = phase;
	}

	public static int getDashPhase() {
		return dashPhase;
	}

	/**
	 * A stroke of the given width with the current dash pattern and phase
	 */
	public static BasicStroke createStroke(float width) {
		if (dashPattern == null) {
			return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
		}
		return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, dashPattern, dashPhase);
	}
}
