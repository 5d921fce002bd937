/*
 * Stand-in for the flow-map library's Globals (edu.stanford.hci.flowmap.model), written from its
 * callers in de.brisavia.map; called members only: shared drawing settings. The edge routing and
 * layout adjustment these flags switch are not part of the stand-in. It is not the library's code.
 */
package edu.stanford.hci.flowmap.model;

import java.awt.Color;

/**
 * Settings shared by every flow map.
 */
public class Globals {
	/** colour of the flows drawn next */
	public static Color currentColor = Color.blue;
	/** asks for routed edges; the stand-in draws direct flows */
	public static boolean runNodeEdgeRouting = true;
	/** asks for layout adjustment; the stand-in keeps the given positions */
	public static boolean useLayoutAdjustment = false;
}
