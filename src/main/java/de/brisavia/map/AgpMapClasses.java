package de.brisavia.map;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.utils.AgpDecimalFormat;
import de.brisavia.utils.AgpHashTableBuilder;
import de.brisavia.utils.AgpPropertyHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.jfree.chart.renderer.PaintScale;
import org.jfree.data.statistics.BoxAndWhiskerItem;

/**
 * Observations, their statistics and their classification into coloured classes.
 * <p>
 * Maps hand their region values with areas through {@link #setData}; charts and the statistics
 * rows of a table collect the values of the current column of the data cube ({@link #addObs()},
 * {@link #calculateStats()}, {@link #calculateOutliers()}, {@link #addStatsToCube}). The class
 * limits follow the class mode (quantiles, equal intervals, natural breaks, standard deviations,
 * rounded intervals or manual limits); the class colours run from the start over the mid to the
 * end colour of the colour mode. {@link #draw} paints the legend below a map, and the object is
 * also the paint scale of heat maps. The settings are properties and can be stored to and loaded
 * from ".leg" text files.
 * </p>
 * <p>
 * Class limits hold nClasses + 1 entries: entry 0 is the smallest value, entry k the upper limit
 * of class k. Class colours and class sizes are indexed from 1 like the limits; class labels from
 * 0.
 * </p>
 */
public class AgpMapClasses extends AgpPropertyHandler implements PaintScale {

	private static final long serialVersionUID = 1L;

	/** label modes: codes, long texts, long texts followed by the code in brackets */
	public static final int CODES = 0;
	public static final int LONGTEXTS = 1;
	public static final int CODES_LONGTEXTS = 2;
	public static final String[] labelModes = { "Codes", "Long texts", "Long texts (codes)" };

	/** class mode whose limits are edited by hand */
	public static final int MANUAL_CLASSES = 5;
	/** colour mode using the user's start, mid and end colour */
	public static final int USER_COLORS = 12;
	/** colour mode with colours set per class by hand */
	public static final int MANUAL_COLORS = 13;

	private static final String[] classModes = { "Quantiles (equal number of observations)",
			"Equal intervals", "Natural breaks", "Standard deviations around the mean",
			"Rounded equal intervals", "Manual class limits" };

	private static final String[] colorModes = { "Red - yellow - green", "Green - yellow - red",
			"Blue - white - red", "Red - white - blue", "White - blue", "White - green", "White - red",
			"Yellow - brown", "Gray scale", "Blue - yellow - red", "Green - white - purple",
			"Yellow - orange - dark red", "Own start, mid and end color", "Manual colors per class" };

	/** start, mid and end colours of the predefined colour modes 0 .. 11 */
	private static final Color[][] ramps = {
			{ new Color(215, 25, 28), new Color(255, 255, 191), new Color(26, 150, 65) },
			{ new Color(26, 150, 65), new Color(255, 255, 191), new Color(215, 25, 28) },
			{ new Color(44, 123, 182), new Color(247, 247, 247), new Color(215, 25, 28) },
			{ new Color(215, 25, 28), new Color(247, 247, 247), new Color(44, 123, 182) },
			{ new Color(239, 243, 255), new Color(107, 174, 214), new Color(8, 69, 148) },
			{ new Color(237, 248, 233), new Color(116, 196, 118), new Color(0, 90, 50) },
			{ new Color(254, 229, 217), new Color(251, 106, 74), new Color(153, 0, 13) },
			{ new Color(255, 255, 212), new Color(254, 153, 41), new Color(102, 37, 6) },
			{ new Color(247, 247, 247), new Color(150, 150, 150), new Color(37, 37, 37) },
			{ new Color(43, 131, 186), new Color(255, 255, 191), new Color(215, 25, 28) },
			{ new Color(27, 120, 55), new Color(247, 247, 247), new Color(118, 42, 131) },
			{ new Color(255, 255, 178), new Color(253, 141, 60), new Color(189, 0, 38) } };

	private static final String[] legendModes = { "Boxes of equal width with class limits",
			"Boxes of equal width with class labels", "Box widths proportional to class shares",
			"No legend" };

	private static final String[] outlineModes = { "Outline all regions",
			"Show all regions, outline selected ones", "No outlines",
			"Fast drawing, outline in fill color", "Show all regions, non-selected in gray" };

	public static final HashMap<String, String> defaults = AgpHashTableBuilder.build(
			"ClassMode", "0",
			"ColorMode", "0",
			"nClasses", "5",
			"nOriClasses", "5",
			"NMinExcludeRegions", "0",
			"NMaxExcludeRegions", "0",
			"ZerosAsMissingValues", "false",
			"UseAreaWeights", "false",
			"UseRenderQuality", "true",
			"UsePolygonScale", "false",
			"UseShrinkByValue", "false",
			"ShrinkByValue", "false",
			"ShrinkEvaluator", "",
			"Emboss", "0",
			"ChangeColoratValue", "false",
			"ColorChangeValue", "0",
			"StartColor", Integer.toString(ramps[0][0].getRGB()),
			"MidColor", Integer.toString(ramps[0][1].getRGB()),
			"EndColor", Integer.toString(ramps[0][2].getRGB()),
			"LegendMode", "0",
			"DrawOutline", "0",
			"Title", "Standard map title with dimension text",
			"ShowDistCircles", "true",
			"ShowDistRects", "false",
			"ShowRegionLabels", "true",
			"ShowPointLabels", "false",
			"ShowRivers", "false",
			"RiverMinWidth", "1",
			"MinCitySize", "0",
			"ShowRegionWindow", "false",
			"ColumnIndexForRegionWindow", "3",
			"RowIndexForRegionWindow", "4",
			"iResMul", "1",
			"FontSizeForLabels", "15",
			"XForLabels", "0",
			"YForLabels", "0",
			"LabelMode", "0",
			"ShowNumbers", "false",
			"LabelShadow", "false",
			"MassCenter", "true",
			"breakRegionLabels", "false",
			"distWeight", "0",
			"fudge", "1",
			"colorFlows", "false",
			"supplierName", "",
			"FreeEval", "StdDev/Mean*100");

	/** maximal number of quantiles, so getQuantiles() keeps one length */
	public static final int MAX_QUANTILES = 100;

	private AgpDataCube ADC;
	private String modelDir;

	/** the map drawn with these classes, if any */
	public AgpMapPanel myChart = null;

	// observations
	private float[] x = new float[0];
	private float[] w = new float[0];
	private float[] s = new float[0];
	private String[] codes = new String[0];
	private long[] idx = new long[0];
	private int n = 0;
	private float[] xs = new float[0];
	private float[] ws = new float[0];

	private boolean storeOutlierValues = false;
	private HashSet<Long> outliers = new HashSet<Long>();
	private List<Float> outlierValues = new ArrayList<Float>();

	// statistics
	private float xmin = Float.NaN, xmax = Float.NaN, xmean = Float.NaN, xmedian = Float.NaN;
	private float q05, q1, q10, q3, q90, q95;
	private float stdDev = Float.NaN, sum = 0, xn = 0, xnw = 0;
	private float minInWhisker = Float.NaN, maxInWhisker = Float.NaN;
	private float quantile = 0.25f;
	private int nQuantiles = 20;
	private float[] quantiles = new float[2 + MAX_QUANTILES];

	// classes
	private Vector<Float> classLimits = new Vector<Float>();
	private Vector<Color> classColors = new Vector<Color>();
	private Vector<String> classLabels = new Vector<String>();
	private Vector<String> classLabelsMan = new Vector<String>();
	private float[] classSizes = new float[1];

	private int nVisiblePolygons = 0;
	private boolean hasPolygonScale = false;
	private AgpDecimalFormat decimalFormat;
	private String lastOptionFileName;

	/**
	 * Classes for the data of the cube, without a model directory
	 */
	public AgpMapClasses(AgpDataCube ADC) {
		this(ADC, null);
	}

	/**
	 * Classes for the data of the cube; settings files are proposed in the model directory
	 */
	public AgpMapClasses(AgpDataCube ADC, String modelDir) {
		super();
		className = "AgpMapClasses";
		setDefaultProps(defaults);
		this.ADC = ADC;
		this.modelDir = modelDir;
		decimalFormat = new AgpDecimalFormat();
		decimalFormat.setMaximumFractionDigits(2);
		if (modelDir != null) {
			lastOptionFileName = new File(modelDir, "mapSettings.leg").getPath();
		} else {
			lastOptionFileName = "mapSettings.leg";
		}
		resetStats();
	}

	public static String[] getColorModes() {
		return colorModes;
	}

	public String[] getClassModes() {
		return classModes;
	}

	public String[] getLegendModes() {
		return legendModes;
	}

	public String[] getOutlineModes() {
		return outlineModes;
	}

	// ------------------------------------------------------------------ observations

	/**
	 * Empties the observations and makes room for capacity values. nVar is the number of values
	 * per observation; one value is held.
	 */
	public void ini(int nVar, int capacity) {
		capacity = Math.max(capacity, 1);
		x = new float[capacity];
		w = new float[capacity];
		s = new float[capacity];
		codes = new String[capacity];
		idx = new long[capacity];
		n = 0;
		outliers.clear();
		outlierValues.clear();
		resetStats();
	}

	/**
	 * Empties the observations; storeOutliers makes calculateOutliers remember the cube indices
	 * of outliers for {@link #isOutlier(long)}.
	 */
	public void ini(int nVar, boolean storeOutliers) {
		ini(nVar, 16);
		storeOutlierValues = storeOutliers;
	}

	public void setStoreOutlierValues(boolean b) {
		storeOutlierValues = b;
	}

	private void ensureCapacity(int m) {
		if (m <= x.length) {
			return;
		}
		int cap = Math.max(m, x.length * 2);
		x = java.util.Arrays.copyOf(x, cap);
		w = java.util.Arrays.copyOf(w, cap);
		s = java.util.Arrays.copyOf(s, cap);
		codes = java.util.Arrays.copyOf(codes, cap);
		idx = java.util.Arrays.copyOf(idx, cap);
	}

	private boolean isMissing(float v) {
		return Float.isNaN(v) || Float.isInfinite(v) || (v == 0 && getBoolean("ZerosAsMissingValues"));
	}

	private void add(float v, float weight, float scaler, String code, long index) {
		if (isMissing(v)) {
			return;
		}
		ensureCapacity(n + 1);
		x[n] = v;
		w[n] = weight;
		s[n] = scaler;
		codes[n] = code;
		idx[n] = index;
		n++;
	}

	/**
	 * Adds one observation with weight 1; NaN, infinite values and (if set) zeros are skipped.
	 */
	public void addObs(float v) {
		add(v, 1, Float.NaN, null, -1);
	}

	/**
	 * Adds all values of the array as observations
	 */
	public void addObs(double[] v) {
		if (v == null) {
			return;
		}
		ensureCapacity(n + v.length);
		for (double d : v) {
			add((float) d, 1, Float.NaN, null, -1);
		}
	}

	/**
	 * Adds the values of the current cube column: every row of the row dimension at the current
	 * row group, column group and column, leaving out the statistics rows.
	 */
	public void addObs() {
		if (ADC == null) {
			return;
		}
		int nRow = ADC.getViewDimLen(1);
		ADC.storeIndices();
		for (int iRow = 0; iRow < nRow; iRow++) {
			ADC.setIndexSel(1, iRow);
			if (isStatisticsRow()) {
				continue;
			}
			long index = ADC.getIndex();
			float v = ADC.getFloatValue();
			add(v, 1, Float.NaN, ADC.getCodeSelRaw(1, iRow), index);
		}
		ADC.restoreIndices();
	}

	/**
	 * The cube reserves the last AgpDataCube.MAXSTATS positions of the statistics dimension for
	 * the statistics rows.
	 */
	private boolean isStatisticsRow() {
		if (ADC.getAgpHashTable() == null) {
			return false;
		}
		int statDim = ADC.getStatDim();
		if (statDim < 0 || statDim >= ADC.getNDim()) {
			return false;
		}
		int firstStat = ADC.getDims()[statDim] - (ADC.isShowStatics(statDim) ? ADC.getNStats() : 0);
		return ADC.getDataIndex(statDim) >= firstStat;
	}

	/**
	 * Values of the current cube column in row order (one per row, statistics rows left out), as
	 * charts pair the rows of two row groups.
	 */
	public double[] getObsAsDoubles() {
		if (ADC == null) {
			return null;
		}
		int nRow = ADC.getViewDimLen(1);
		double[] obs = new double[nRow];
		int m = 0;
		ADC.storeIndices();
		for (int iRow = 0; iRow < nRow; iRow++) {
			ADC.setIndexSel(1, iRow);
			if (isStatisticsRow()) {
				continue;
			}
			obs[m++] = ADC.getFloatValue();
		}
		ADC.restoreIndices();
		return java.util.Arrays.copyOf(obs, m);
	}

	/**
	 * Ends the collection: sorts the observations, computes the statistics and classifies them.
	 */
	public void doneAddingObs() {
		computeStats();
		classify();
	}

	/**
	 * The map's data: one value per region with its area (weight), scaler and code. Computes
	 * statistics, classes, colours and labels.
	 */
	public void setData(float[] data, float[] areas, float[] scalers, String[] regCodes, int nData) {
		ini(1, nData);
		for (int i = 0; i < nData; i++) {
			float area = areas != null ? Math.abs(areas[i]) : 1;
			add(data[i], area, scalers != null ? scalers[i] : Float.NaN,
					regCodes != null ? regCodes[i] : null, -1);
		}
		calculate();
	}

	/**
	 * Statistics, class limits, colours and labels from the current observations
	 */
	public void calculate() {
		computeStats();
		classify();
	}

	/**
	 * Collects the current cube column and computes its statistics
	 */
	public void calculateStats() {
		boolean store = storeOutlierValues;
		n = 0;
		outlierValues.clear();
		addObs();
		storeOutlierValues = store;
		computeStats();
	}

	/**
	 * Statistics of the current cube column; the cube indices of values outside the whiskers
	 * (1.5 inter-quartile ranges beyond the quartiles) are remembered when outliers are stored.
	 */
	public void calculateOutliers() {
		calculateStats();
		if (!storeOutlierValues || n == 0) {
			return;
		}
		float iqr = q3 - q1;
		float lo = q1 - 1.5f * iqr;
		float hi = q3 + 1.5f * iqr;
		for (int i = 0; i < n; i++) {
			if ((x[i] < lo || x[i] > hi) && idx[i] != -1) {
				outliers.add(idx[i]);
			}
		}
	}

	/**
	 * True if the cube cell was found to be an outlier by calculateOutliers
	 */
	public boolean isOutlier(long index) {
		return outliers.contains(index);
	}

	/**
	 * Writes the statistics of the current column into the reserved statistics positions
	 * firstStat .. firstStat + MAXSTATS - 1 of dimension statDim and adds their cube indices.
	 */
	public void addStatsToCube(int firstStat, int statDim, TreeSet<Long> indicesForStats) {
		int[] dataIndex = ADC.getDataIndex();
		int old = dataIndex[statDim];
		for (AgpDataCube.stats stat : AgpDataCube.stats.values()) {
			dataIndex[statDim] = firstStat + stat.ordinal();
			ADC.setValue(Float.valueOf(getStat(stat)));
			if (indicesForStats != null) {
				indicesForStats.add(ADC.getIndex(dataIndex));
			}
		}
		dataIndex[statDim] = old;
	}

	private float getStat(AgpDataCube.stats stat) {
		switch (stat) {
		case Sum:
			return sum;
		case Nobs:
			return xn;
		case Mean:
			return xmean;
		case Median:
			return xmedian;
		case StdDev:
			return stdDev;
		case q1:
			return q1;
		case q3:
			return q3;
		case min:
			return xmin;
		case max:
			return xmax;
		case minOutlier:
			return minInWhisker;
		case maxOutlier:
			return maxInWhisker;
		default:
			return evalFree(get("FreeEval"));
		}
	}

	/**
	 * The statement of the free statistic: an expression over Sum, Nobs, Mean, Median, StdDev,
	 * q1, q3, min, max, minOutlier, maxOutlier and numbers with + - * / and brackets
	 */
	public String getFreeEvalStatement() {
		return get("FreeEval");
	}

	private String expr;
	private int exprPos;

	private float evalFree(String statement) {
		expr = statement.replace(" ", "");
		exprPos = 0;
		try {
			float v = parseSum();
			return exprPos == expr.length() ? v : Float.NaN;
		} catch (RuntimeException e) {
			return Float.NaN;
		}
	}

	private float parseSum() {
		float v = parseProduct();
		while (exprPos < expr.length() && (expr.charAt(exprPos) == '+' || expr.charAt(exprPos) == '-')) {
			char op = expr.charAt(exprPos++);
			float r = parseProduct();
			v = op == '+' ? v + r : v - r;
		}
		return v;
	}

	private float parseProduct() {
		float v = parseFactor();
		while (exprPos < expr.length() && (expr.charAt(exprPos) == '*' || expr.charAt(exprPos) == '/')) {
			char op = expr.charAt(exprPos++);
			float r = parseFactor();
			v = op == '*' ? v * r : v / r;
		}
		return v;
	}

	private float parseFactor() {
		char c = expr.charAt(exprPos);
		if (c == '-') {
			exprPos++;
			return -parseFactor();
		}
		if (c == '(') {
			exprPos++;
			float v = parseSum();
			exprPos++; // ')'
			return v;
		}
		int start = exprPos;
		if (Character.isDigit(c) || c == '.') {
			while (exprPos < expr.length() && (Character.isDigit(expr.charAt(exprPos)) || expr.charAt(exprPos) == '.')) {
				exprPos++;
			}
			return Float.parseFloat(expr.substring(start, exprPos));
		}
		while (exprPos < expr.length() && Character.isLetterOrDigit(expr.charAt(exprPos))) {
			exprPos++;
		}
		String name = expr.substring(start, exprPos);
		for (AgpDataCube.stats stat : AgpDataCube.stats.values()) {
			if (stat != AgpDataCube.stats.freeEval && stat.name().equalsIgnoreCase(name)) {
				return getStat(stat);
			}
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * Box and whisker item of the current cube column
	 */
	public BoxAndWhiskerItem generateItem() {
		calculateStats();
		List<Float> outs = new ArrayList<Float>();
		float iqr = q3 - q1;
		for (int i = 0; i < n; i++) {
			if (xs[i] < q1 - 1.5f * iqr || xs[i] > q3 + 1.5f * iqr) {
				outs.add(xs[i]);
			}
		}
		return new BoxAndWhiskerItem(xmean, xmedian, q1, q3, minInWhisker, maxInWhisker, xmin, xmax, outs);
	}

	private void resetStats() {
		xmin = xmax = xmean = xmedian = stdDev = Float.NaN;
		q05 = q1 = q10 = q3 = q90 = q95 = Float.NEGATIVE_INFINITY;
		minInWhisker = maxInWhisker = Float.NaN;
		sum = 0;
		xn = 0;
		xnw = 0;
		xs = new float[0];
		ws = new float[0];
		java.util.Arrays.fill(quantiles, Float.NEGATIVE_INFINITY);
	}

	/**
	 * Sorts a copy of the observations and computes sums, moments, quantiles and whiskers
	 */
	private void computeStats() {
		resetStats();
		xs = java.util.Arrays.copyOf(x, n);
		ws = java.util.Arrays.copyOf(w, n);
		String[] cs = java.util.Arrays.copyOf(codes, n);
		if (n == 0) {
			return;
		}
		quicksort(xs, ws, null, null, cs, 0, n - 1);
		double dsum = 0, dsumw = 0, dsq = 0;
		for (int i = 0; i < n; i++) {
			dsum += xs[i];
			dsumw += ws[i];
		}
		sum = (float) dsum;
		xn = n;
		xnw = (float) dsumw;
		xmean = (float) (dsum / n);
		for (int i = 0; i < n; i++) {
			dsq += (xs[i] - xmean) * (double) (xs[i] - xmean);
		}
		stdDev = n > 1 ? (float) Math.sqrt(dsq / (n - 1)) : 0;
		xmin = xs[0];
		xmax = xs[n - 1];
		xmedian = quantileOf(0.5);
		q1 = quantileOf(0.25);
		q3 = quantileOf(0.75);
		if (n >= 10) {
			q10 = quantileOf(0.10);
			q90 = quantileOf(0.90);
		}
		if (n >= 20) {
			q05 = quantileOf(0.05);
			q95 = quantileOf(0.95);
		}
		quantiles[0] = quantileOf(quantile);
		quantiles[1] = quantileOf(1 - quantile);
		for (int k = 1; k < Math.min(nQuantiles, MAX_QUANTILES + 1); k++) {
			quantiles[1 + k] = quantileOf(k / (double) nQuantiles);
		}
		float iqr = q3 - q1;
		minInWhisker = Float.NaN;
		maxInWhisker = Float.NaN;
		for (int i = 0; i < n; i++) {
			if (xs[i] >= q1 - 1.5f * iqr) {
				minInWhisker = xs[i];
				break;
			}
		}
		for (int i = n - 1; i >= 0; i--) {
			if (xs[i] <= q3 + 1.5f * iqr) {
				maxInWhisker = xs[i];
				break;
			}
		}
	}

	/**
	 * Quantile p of the sorted observations by linear interpolation between order statistics
	 */
	private float quantileOf(double p) {
		if (n == 0) {
			return Float.NEGATIVE_INFINITY;
		}
		double pos = p * (n - 1);
		int lo = (int) Math.floor(pos);
		int hi = Math.min(n - 1, lo + 1);
		double f = pos - lo;
		return (float) (xs[lo] * (1 - f) + xs[hi] * f);
	}

	/**
	 * Sorts a ascending by value (NaN last), moving the entries of the other arrays that are not
	 * null along with it, between the positions lo and hi inclusive.
	 */
	public void quicksort(float[] a, float[] b, float[] c, long[] d, String[] e, int lo, int hi) {
		while (lo < hi) {
			float pivot = a[(lo + hi) >>> 1];
			int i = lo, j = hi;
			while (i <= j) {
				while (Float.compare(a[i], pivot) < 0) {
					i++;
				}
				while (Float.compare(a[j], pivot) > 0) {
					j--;
				}
				if (i <= j) {
					swap(a, b, c, d, e, i, j);
					i++;
					j--;
				}
			}
			// recurse into the smaller part, loop on the larger one
			if (j - lo < hi - i) {
				quicksort(a, b, c, d, e, lo, j);
				lo = i;
			} else {
				quicksort(a, b, c, d, e, i, hi);
				hi = j;
			}
		}
	}

	private static void swap(float[] a, float[] b, float[] c, long[] d, String[] e, int i, int j) {
		float t = a[i];
		a[i] = a[j];
		a[j] = t;
		if (b != null) {
			t = b[i];
			b[i] = b[j];
			b[j] = t;
		}
		if (c != null) {
			t = c[i];
			c[i] = c[j];
			c[j] = t;
		}
		if (d != null) {
			long l = d[i];
			d[i] = d[j];
			d[j] = l;
		}
		if (e != null) {
			String str = e[i];
			e[i] = e[j];
			e[j] = str;
		}
	}

	// ------------------------------------------------------------------ classification

	/**
	 * Class limits from the observations according to ClassMode and nOriClasses, then colours,
	 * sizes and labels. Equal limits are merged, so nClasses may end below nOriClasses. Manual
	 * limits (class mode 5) are kept as they are.
	 */
	public void classify() {
		int nOri = Math.max(1, getInt("nOriClasses"));
		int mode = getInt("ClassMode");
		if (n == 0) {
			if (mode != MANUAL_CLASSES || classLimits.size() < 2) {
				classLimits.clear();
				classLimits.add(0f);
				classLimits.add(0f);
			}
		} else if (mode != MANUAL_CLASSES || classLimits.size() < 2) {
			// observations left out of the limits: the smallest and largest ones as asked
			int first = Math.min(n - 1, Math.max(0, getInt("NMinExcludeRegions")));
			int last = Math.max(first, n - 1 - Math.max(0, getInt("NMaxExcludeRegions")));
			float lo = xs[first], hi = xs[last];
			Vector<Float> limits = new Vector<Float>();
			limits.add(xs[0]);
			if (mode == 0) {
				double totW = 0;
				boolean weighted = getBoolean("UseAreaWeights");
				for (int i = first; i <= last; i++) {
					totW += weighted ? ws[i] : 1;
				}
				double cum = 0;
				int k = 1;
				for (int i = first; i <= last && k < nOri; i++) {
					cum += weighted ? ws[i] : 1;
					while (k < nOri && cum >= totW * k / nOri - 1e-9) {
						limits.add(xs[i]);
						k++;
					}
				}
			} else if (mode == 1) {
				for (int k = 1; k < nOri; k++) {
					limits.add(lo + (hi - lo) * k / nOri);
				}
			} else if (mode == 2) {
				for (float f : naturalBreaks(first, last, nOri)) {
					limits.add(f);
				}
			} else if (mode == 3) {
				// classes of one standard deviation, centred on the mean
				float sd = stdDev > 0 ? stdDev : 1;
				double start = xmean - sd * (nOri / 2.0 - 1);
				for (int k = 0; k < nOri - 1; k++) {
					float l = (float) (start + k * sd);
					if (l > lo && l < hi) {
						limits.add(l);
					}
				}
			} else {
				// equal intervals rounded to a step of 1, 2 or 5 times a power of ten
				double step = niceStep((hi - lo) / nOri);
				double start = Math.floor(lo / step) * step;
				for (int k = 1; k < nOri; k++) {
					float l = (float) (start + k * step);
					if (l > lo && l < hi) {
						limits.add(l);
					}
				}
			}
			limits.add(xs[n - 1]);
			// limits must grow; equal ones are merged
			classLimits.clear();
			classLimits.add(limits.get(0));
			for (int k = 1; k < limits.size(); k++) {
				float l = limits.get(k);
				if (l > classLimits.lastElement()) {
					classLimits.add(l);
				} else if (k == limits.size() - 1 && classLimits.size() == 1) {
					classLimits.add(l);
				}
			}
		}
		putInt("nClasses", classLimits.size() - 1);
		computeClassSizes();
		defineColors();
		defineLabels();
	}

	private static double niceStep(double raw) {
		if (raw <= 0 || Double.isNaN(raw)) {
			return 1;
		}
		double p = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / p;
		return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * p;
	}

	/**
	 * Jenks natural breaks of xs[first..last] (on at most 1000 evenly picked values)
	 */
	private float[] naturalBreaks(int first, int last, int k) {
		int m = last - first + 1;
		int step = Math.max(1, m / 1000);
		int len = (m + step - 1) / step;
		double[] v = new double[len];
		for (int i = 0; i < len; i++) {
			v[i] = xs[first + i * step];
		}
		k = Math.min(k, len);
		if (k <= 1) {
			return new float[0];
		}
		double[][] var = new double[len + 1][k + 1];
		int[][] lower = new int[len + 1][k + 1];
		for (int j = 1; j <= k; j++) {
			lower[1][j] = 1;
			for (int i = 2; i <= len; i++) {
				var[i][j] = Double.MAX_VALUE;
			}
		}
		for (int l = 2; l <= len; l++) {
			double s1 = 0, s2 = 0, cnt = 0, va = 0;
			for (int m2 = 1; m2 <= l; m2++) {
				int i3 = l - m2 + 1;
				double val = v[i3 - 1];
				s2 += val * val;
				s1 += val;
				cnt++;
				va = s2 - s1 * s1 / cnt;
				int i4 = i3 - 1;
				if (i4 != 0) {
					for (int j = 2; j <= k; j++) {
						if (var[l][j] >= va + var[i4][j - 1]) {
							lower[l][j] = i3;
							var[l][j] = va + var[i4][j - 1];
						}
					}
				}
			}
			lower[l][1] = 1;
			var[l][1] = va;
		}
		float[] breaks = new float[k - 1];
		int kk = len;
		for (int j = k; j >= 2; j--) {
			int id = lower[kk][j] - 2;
			breaks[j - 2] = (float) v[Math.max(0, id)];
			kk = lower[kk][j] - 1;
		}
		return breaks;
	}

	private void computeClassSizes() {
		int nClasses = classLimits.size() - 1;
		classSizes = new float[nClasses + 1];
		boolean weighted = getBoolean("UseAreaWeights");
		for (int i = 0; i < n; i++) {
			classSizes[classOf(xs[i])] += weighted ? ws[i] : 1;
		}
	}

	/**
	 * The class (1 .. nClasses) of a value: the first class whose upper limit is not below it
	 */
	private int classOf(float v) {
		int nClasses = classLimits.size() - 1;
		for (int k = 1; k < nClasses; k++) {
			if (v <= classLimits.get(k)) {
				return k;
			}
		}
		return Math.max(nClasses, 1);
	}

	/**
	 * Class colours from the colour mode: the ramp runs from the start over the mid to the end
	 * colour; with ChangeColoratValue the mid colour goes to the class whose upper limit is
	 * ColorChangeValue. Manual colours (mode 13) are kept while their count fits.
	 */
	public void defineColors() {
		int nClasses = classLimits.size() - 1;
		int mode = getInt("ColorMode");
		if (mode == MANUAL_COLORS && classColors.size() == nClasses + 1) {
			return;
		}
		if (mode >= 0 && mode < ramps.length) {
			setStartColor(ramps[mode][0]);
			setMidColor(ramps[mode][1]);
			setEndColor(ramps[mode][2]);
		}
		Color start = getStartColor(), mid = getMidColor(), end = getEndColor();
		Vector<Color> colors = new Vector<Color>();
		colors.add(start);
		int midClass = -1;
		if (getBoolean("ChangeColoratValue")) {
			float change = getColorChangeValue();
			for (int k = 1; k <= nClasses; k++) {
				if (Math.abs(classLimits.get(k) - change) <= 1e-6 * Math.max(1, Math.abs(change))) {
					midClass = k;
				}
			}
		}
		for (int k = 1; k <= nClasses; k++) {
			double t;
			if (midClass > 0) {
				// classes up to the mid class run from start to mid, the rest from mid to end
				if (k <= midClass) {
					t = midClass == 1 ? 0.5 : 0.5 * (k - 1) / (midClass - 1);
				} else {
					t = 0.5 + 0.5 * (k - midClass) / (nClasses - midClass);
				}
			} else {
				t = nClasses == 1 ? 0.5 : (k - 1) / (double) (nClasses - 1);
			}
			colors.add(t <= 0.5 ? mix(start, mid, t * 2) : mix(mid, end, (t - 0.5) * 2));
		}
		classColors.clear();
		classColors.addAll(colors);
	}

	private static Color mix(Color a, Color b, double t) {
		return new Color((int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
				(int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
				(int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
	}

	/**
	 * Automatic labels "lower - upper" of each class in the decimal format
	 */
	public void defineLabels() {
		int nClasses = classLimits.size() - 1;
		classLabels.clear();
		for (int k = 1; k <= nClasses; k++) {
			classLabels.add(decimalFormat.formatIt(classLimits.get(k - 1)) + " - "
					+ decimalFormat.formatIt(classLimits.get(k)));
		}
	}

	/**
	 * Colour of the class holding the value; white for NaN
	 */
	public Color colorForValue(float v) {
		if (Float.isNaN(v)) {
			return Color.white;
		}
		if (classColors.size() < 2 || classLimits.size() < 2) {
			return getStartColor();
		}
		int k = classOf(v);
		return classColors.get(Math.min(k, classColors.size() - 1));
	}

	public Vector<Float> getClassLimits() {
		return classLimits;
	}

	public float getClassLimit(int iClass) {
		if (iClass < 0 || iClass >= classLimits.size()) {
			return Float.NaN;
		}
		return classLimits.get(iClass);
	}

	public Vector<String> getClassLabels() {
		return classLabels;
	}

	public Vector<String> getClassLabelsMan() {
		return classLabelsMan;
	}

	public Vector<Color> getClassColors() {
		return classColors;
	}

	/**
	 * Number of observations (or their summed area with area weights) in class iClass (1 ..
	 * nClasses)
	 */
	public float getClassSize(int iClass) {
		computeClassSizes();
		if (iClass < 0 || iClass >= classSizes.length) {
			return 0;
		}
		return classSizes[iClass];
	}

	private Color getColor(String key) {
		return new Color(getInt(key), true);
	}

	public Color getStartColor() {
		return getColor("StartColor");
	}

	public void setStartColor(Color c) {
		putInt("StartColor", c.getRGB());
	}

	public Color getMidColor() {
		return getColor("MidColor");
	}

	public void setMidColor(Color c) {
		putInt("MidColor", c.getRGB());
	}

	public Color getEndColor() {
		return getColor("EndColor");
	}

	public void setEndColor(Color c) {
		putInt("EndColor", c.getRGB());
	}

	public float getColorChangeValue() {
		return getFloat("ColorChangeValue");
	}

	// ------------------------------------------------------------------ PaintScale

	public double getLowerBound() {
		return classLimits.isEmpty() ? 0 : classLimits.firstElement();
	}

	public double getUpperBound() {
		return classLimits.isEmpty() ? 1 : classLimits.lastElement();
	}

	public Paint getPaint(double value) {
		return colorForValue((float) value);
	}

	// ------------------------------------------------------------------ legend

	/**
	 * Draws the legend into the rectangle r (logical units of g). Text goes to gText, whose
	 * coordinates are those of g multiplied by fx and fy. The boxes show the class colours; the
	 * legend mode chooses equal or share-proportional boxes and limits or labels as texts.
	 * ShowDistRects adds a bar per class for its share, ShowDistCircles a circle per
	 * observation inside the box of its class.
	 */
	public void draw(Graphics2D g, Graphics2D gText, double fx, double fy, Rectangle r) {
		int mode = getInt("LegendMode");
		int nClasses = classLimits.size() - 1;
		if (mode == 3 || nClasses < 1) {
			return;
		}
		computeClassSizes();
		float total = 0;
		for (int k = 1; k <= nClasses; k++) {
			total += classSizes[k];
		}
		int boxTop = r.y + r.height / 3;
		int boxH = r.height / 3;
		double[] xPos = new double[nClasses + 1];
		xPos[0] = r.x;
		for (int k = 1; k <= nClasses; k++) {
			double share = (mode == 2 && total > 0) ? classSizes[k] / total : 1.0 / nClasses;
			xPos[k] = xPos[k - 1] + r.width * share;
		}
		Font oldFont = gText.getFont();
		gText.setFont(oldFont.deriveFont(oldFont.getSize2D() * 0.8f));
		for (int k = 1; k <= nClasses; k++) {
			int x0 = (int) xPos[k - 1];
			int wBox = (int) Math.round(xPos[k] - xPos[k - 1]);
			g.setColor(classColors.size() > k ? classColors.get(k) : Color.white);
			g.fillRect(x0, boxTop, wBox, boxH);
			g.setColor(Color.black);
			g.drawRect(x0, boxTop, wBox, boxH);
			if (getBoolean("ShowDistRects") && total > 0) {
				int h = (int) ((r.height / 3 - 2) * classSizes[k] / total * nClasses / 2);
				h = Math.min(h, r.height / 3 - 2);
				g.setColor(Color.darkGray);
				g.fillRect(x0 + wBox / 4, boxTop - h, Math.max(1, wBox / 2), h);
			}
			if (getBoolean("ShowDistCircles")) {
				float lo = classLimits.get(k - 1), hi = classLimits.get(k);
				int rad = Math.max(2, boxH / 8);
				g.setColor(Color.black);
				for (int i = 0; i < n; i++) {
					if (classOf(xs[i]) == k) {
						double f = hi > lo ? (xs[i] - lo) / (hi - lo) : 0.5;
						int cx = (int) (x0 + rad + f * Math.max(0, wBox - 2 * rad));
						g.drawOval(cx - rad, boxTop + boxH / 2 - rad, 2 * rad, 2 * rad);
					}
				}
			}
			String text;
			if (mode == 1) {
				text = classLabelsMan.size() >= k && classLabelsMan.get(k - 1) != null
						&& !classLabelsMan.get(k - 1).isEmpty() ? classLabelsMan.get(k - 1)
								: classLabels.size() >= k ? classLabels.get(k - 1) : "";
				drawCentered(gText, text, (x0 + wBox / 2.) * fx, (boxTop + boxH) * fy);
			} else {
				if (classLabelsMan.size() >= k && classLabelsMan.get(k - 1) != null
						&& !classLabelsMan.get(k - 1).isEmpty()) {
					drawCentered(gText, classLabelsMan.get(k - 1), (x0 + wBox / 2.) * fx, (boxTop + boxH) * fy);
				} else {
					if (k == 1) {
						drawCentered(gText, decimalFormat.formatIt(classLimits.get(0)), x0 * fx, (boxTop + boxH) * fy);
					}
					drawCentered(gText, decimalFormat.formatIt(classLimits.get(k)), (x0 + wBox) * fx,
							(boxTop + boxH) * fy);
				}
			}
		}
		String supplier = get("supplierName");
		if (supplier != null && !supplier.isEmpty()) {
			gText.setColor(Color.darkGray);
			gText.drawString(supplier, (int) (r.x * fx), (int) ((r.y + r.height) * fy + gText.getFontMetrics().getAscent()));
		}
		gText.setFont(oldFont);
	}

	private static void drawCentered(Graphics2D g, String text, double cx, double top) {
		g.setColor(Color.black);
		int wText = g.getFontMetrics().stringWidth(text);
		g.drawString(text, (int) (cx - wText / 2.), (int) (top + g.getFontMetrics().getAscent() + 2));
	}

	// ------------------------------------------------------------------ statistics access

	public float[] getQuantiles() {
		return quantiles;
	}

	/**
	 * The band of getQuantiles()[0..1] runs from quantile q to 1 - q
	 */
	public void setQuantile(float q) {
		quantile = q;
	}

	/**
	 * getQuantiles()[2 ..] holds the quantiles k / nQuantiles, k = 1 .. nQuantiles - 1 (at most
	 * MAX_QUANTILES)
	 */
	public void setNQuantiles(int nQuantiles) {
		this.nQuantiles = Math.max(1, Math.min(MAX_QUANTILES, nQuantiles));
	}

	public float getQ05() {
		return q05;
	}

	public float getQ1() {
		return q1;
	}

	public float getQ10() {
		return q10;
	}

	public float getQ3() {
		return q3;
	}

	public float getQ90() {
		return q90;
	}

	public float getQ95() {
		return q95;
	}

	public float getXmean() {
		return xmean;
	}

	public float getXmedian() {
		return xmedian;
	}

	public float getXmin() {
		return xmin;
	}

	public float getXmax() {
		return xmax;
	}

	/** number of observations */
	public float getXn() {
		return xn;
	}

	/** summed weights (areas) of the observations */
	public float getXnw() {
		return xnw;
	}

	public int getNObs() {
		return n;
	}

	/** the observations, sorted ascending */
	public float[] getXs() {
		return xs;
	}

	// ------------------------------------------------------------------ accessors

	public void setChart(AgpMapPanel chart) {
		myChart = chart;
	}

	public AgpMapPanel getChart() {
		return myChart;
	}

	public int getNVisiblePolygons() {
		return nVisiblePolygons;
	}

	public void setNVisiblePolygons(int nVisiblePolygons) {
		this.nVisiblePolygons = nVisiblePolygons;
	}

	public boolean getHasPolygonScale() {
		return hasPolygonScale;
	}

	public void setHasPolygonScale(boolean hasPolygonScale) {
		this.hasPolygonScale = hasPolygonScale;
	}

	public AgpDecimalFormat getDecimalFormat() {
		return decimalFormat;
	}

	public void setDecimalFormat(AgpDecimalFormat decimalFormat) {
		if (decimalFormat != null) {
			this.decimalFormat = decimalFormat;
		}
	}

	public String getLastOptionFileName() {
		return lastOptionFileName;
	}

	public void setLastOptionFileName(String lastOptionFileName) {
		this.lastOptionFileName = lastOptionFileName;
	}

	// ------------------------------------------------------------------ .leg files

	/**
	 * Writes the settings as "key=value" lines, followed by the class limits, colours and manual
	 * labels (lines "limit=", "color=", "label=").
	 */
	public void store(BufferedWriter bw) throws IOException {
		for (String key : new TreeSet<String>(properties.keySet())) {
			bw.write(key + "=" + escape(properties.get(key)));
			bw.newLine();
		}
		for (Float f : classLimits) {
			bw.write("limit=" + f);
			bw.newLine();
		}
		for (Color c : classColors) {
			bw.write("color=" + c.getRGB());
			bw.newLine();
		}
		for (String l : classLabelsMan) {
			bw.write("label=" + (l == null ? "" : escape(l)));
			bw.newLine();
		}
		bw.flush();
	}

	/**
	 * Reads settings written by {@link #store}; unknown keys are skipped. Limits, colours and
	 * manual labels are taken over when the file has them; then the observations are classified
	 * again.
	 */
	public void load(BufferedReader br) throws IOException {
		Vector<Float> limits = new Vector<Float>();
		Vector<Color> colors = new Vector<Color>();
		Vector<String> labels = new Vector<String>();
		String line;
		while ((line = br.readLine()) != null) {
			int pos = line.indexOf('=');
			if (pos <= 0) {
				continue;
			}
			String key = line.substring(0, pos).trim();
			String value = unescape(line.substring(pos + 1));
			try {
				if (key.equals("limit")) {
					limits.add(Float.valueOf(value));
				} else if (key.equals("color")) {
					colors.add(new Color(Integer.parseInt(value.trim()), true));
				} else if (key.equals("label")) {
					labels.add(value.isEmpty() ? null : value);
				} else if (allowedKeys.contains(key.toLowerCase())) {
					put(key, value);
				}
			} catch (NumberFormatException e) {
				System.err.println("Map settings: line skipped: " + line);
			}
		}
		if (limits.size() >= 2) {
			classLimits.clear();
			classLimits.addAll(limits);
		}
		if (colors.size() >= 2) {
			classColors.clear();
			classColors.addAll(colors);
		}
		classLabelsMan.clear();
		classLabelsMan.addAll(labels);
		if (n > 0 || limits.size() >= 2) {
			classify();
		}
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\n", "\\n");
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char d = s.charAt(++i);
				b.append(d == 'n' ? '\n' : d);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** codes of the observations in the order they were added */
	public String[] getCodes() {
		return java.util.Arrays.copyOf(codes, n);
	}

	/** values of the observations in the order they were added */
	public float[] getValues() {
		return java.util.Arrays.copyOf(x, n);
	}
}
