package de.brisavia.GUIElements;

import java.awt.Color;

/**
 * Colours shared by the screens: fixed colours for backgrounds, borders and texts, unique
 * colours per region index, and a two-dimensional colour grid for positions in a x/y layout.
 */
public class AgpGUIColors {

	/** light blue of borders and tool bars */
	public static final Color lightBlue = new Color(0xDCEBFA);
	/** light blue for rivers in maps */
	public static final Color LIGHT_BLUE = new Color(0x9CC8F0);
	/** text colour of labels */
	public static final Color veryDarkBlue = new Color(0x000066);
	/** colour of titles */
	public static final Color darkBlue = new Color(20, 20, 180);
	/** background of panels */
	public static final Color creme = new Color(0xFFFBF0);

	/** colour grid built by generateXYColors, indexed [x][y] */
	private static Color[][] xyColors = new Color[0][0];

	/**
	 * A colour unique to an index (e.g. a region), spread over the hue circle by the golden
	 * ratio so that neighbouring indices get clearly different colours.
	 * @param i index, 0 or more
	 * @return the colour of the index
	 */
	public static Color getColor(int i) {
		float hue = (float) ((Math.abs(i) * 0.618033988749895) % 1.0);
		// every third index is a little darker, which separates colours of close hue
		float brightness = (i % 3 == 2) ? 0.75f : 0.95f;
		return Color.getHSBColor(hue, 0.55f, brightness);
	}

	/**
	 * A gray unique to an index (e.g. a region), in eight steps between light and middle gray,
	 * used as background for charts drawn into map regions.
	 * @param i index, 0 or more
	 * @return the gray of the index
	 */
	public static Color getColorGray(int i) {
		int level = 240 - (Math.abs(i) % 8) * 12;
		return new Color(level, level, level);
	}

	/**
	 * Builds the colour grid for nX positions on the x axis and nY positions on the y axis: the
	 * hue changes along x, the saturation and brightness along y.
	 * @param nX number of x positions
	 * @param nY number of y positions
	 */
	public static void generateXYColors(int nX, int nY) {
		nX = Math.max(nX, 1);
		nY = Math.max(nY, 1);
		xyColors = new Color[nX][nY];
		for (int x = 0; x < nX; x++) {
			float hue = (float) x / nX * 0.85f;
			for (int y = 0; y < nY; y++) {
				float share = nY == 1 ? 0f : (float) y / (nY - 1);
				float saturation = 0.9f - 0.6f * share;
				float brightness = 0.65f + 0.3f * share;
				xyColors[x][y] = Color.getHSBColor(hue, saturation, brightness);
			}
		}
	}

	/**
	 * @return the colour of position (x,y) in the grid built by generateXYColors; gray if a
	 * position is missing or outside the grid
	 */
	public static Color getXYColor(Integer x, Integer y) {
		if (x == null || y == null || x < 0 || y < 0 || x >= xyColors.length
				|| y >= xyColors[x].length) {
			return Color.gray;
		}
		return xyColors[x][y];
	}
}
