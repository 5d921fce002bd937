package de.brisavia.tableView;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.map.AgpMapClasses;
import de.brisavia.utils.AgpHashTable;
import de.brisavia.utils.AgpHashTableString;
import de.brisavia.utils.AgpMinMax;
import de.brisavia.xmlTables.AgpEvalExpression;
import de.brisavia.xmlTables.AgpXMLTableDef;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.table.TableCellEditor;

/**
 * This class stores the 2-n dimensional table values and maps them to a one
 * dimensional index: it stores the length of each of the dimensions and maps
 * the coordinates of one cell to a certain index within a one dimensional
 * array.
 * 
 * In addition to the data AgpDataCube contains many additional type of
 * information for example:
 * 
 * -codes/texts and so on for each rows, columns, pages and groups -color-maps
 * -aggregate styles -selection list (for viewing only a subset) -...
 */
public class AgpDataCube {

	/**
	 * The specified statistics
	 */
	public enum stats {
		/**
		 * The sum of the values
		 */
		Sum,
		/**
		 * The number of observations .
		 */
		Nobs,
		/**
		 * The the arithmetic mean over the values .
		 */
		Mean,
		/**
		 * The median .
		 */
		Median,
		/**
		 * The standard deviation .
		 */
		StdDev,
		/**
		 * The first quartile .
		 */
		q1,
		/**
		 * The third quartile .
		 */
		q3,
		/**
		 * The minimum of the values.
		 */
		min,
		/**
		 * The maximum of the values.
		 */
		max,
		/**
		 * The minimal value of values within the whisker
		 */
		minOutlier,
		/**
		 * The maximal value of values within the whisker
		 */
		maxOutlier,
		/**
		 * A free evaluator
		 */
		freeEval
	};

	/**
	 * Maximum number or statistics
	 */
	public final static int MAXSTATS = AgpDataCube.stats.values().length;

	// Dimensions :
	static final int VERTICAL_DIM_GROUP = 0;
	static final int VERTICAL_DIM = 1;
	static final int HORIZONTAL_DIM_GROUP = 2;
	static final int HORIZONTAL_DIM = 3;

	static final int ANIMATION = 4;
	static final int BOXES = 5;

	/**
	 * True if only selected rows/cols should be displayed otherwise all but assume
	 * all are selected
	 */
	private boolean onlySelectionVisible = true;

	public boolean isOnlySelectionVisible() {
		return onlySelectionVisible;
	}

	public void setOnlySelectionVisible(boolean selectionVisible) {
		onlySelectionVisible = selectionVisible;
	}

	/**
	 * Remove the empty rows
	 */
	private boolean hideEmptyRows = false;

	public boolean isHideEmptyRows() {
		return hideEmptyRows;
	}

	public void setHideEmptyRows(boolean hideEmptyRows) {
		this.hideEmptyRows = hideEmptyRows;
	}

	/**
	 * Remove the empty cols
	 */
	private boolean hideEmptyCols = false;

	public boolean isHideEmptyCols() {
		return hideEmptyCols;
	}

	public void setHideEmptyCols(boolean hideEmptyCols) {
		this.hideEmptyCols = hideEmptyCols;
	}

	private float realZero = 0;

	public float getRealZero() {
		return realZero;
	}

	public void setRealZero(float realZero) {
		this.realZero = realZero;
	}

	private AgpMapClasses agpMapClasses;

	private String dimSeparator = " ";

	private int nViewportDim;

	private int dataIndex[];

	private int oldDataIndex[];

	/**
	 * ArrayList of the rows which are visible
	 */
	private ArrayList<Integer> visibleRows;

	/**
	 * ArrayList of the columns which are visible in the table
	 */
	private ArrayList<Integer> visibleCols;

	@SuppressWarnings("unchecked")
	private ArrayList<Integer> selItems[];

	// for fast selCodes lookup
	@SuppressWarnings("unchecked")
	private HashSet<Integer> selItemsTreeSet[];

	public String getDimSeparator() {
		return dimSeparator;
	}

	public void setDimSeparator(String dimSeparator) {
		this.dimSeparator = dimSeparator;
	}

	public int getNViewportDim() {
		return nViewportDim;
	}

	public void setDataIndex(int viewDim, int pos) {
		dataIndex[viewDim] = pos;
	}

	@SuppressWarnings("unchecked")
	protected ArrayList<Integer>[] getSelItems() {
		return selItems;
	}

	public ArrayList<Integer> getSelItems(int iDim) {
		return selItems[iDim];
	}

	@SuppressWarnings("unchecked")
	public void setSelItems(ArrayList<Integer> items, int iDim) {
		selItems[iDim] = items;
		if (items == null)
			return;
		// The hash set copy is built only for the vertical dimension, and only for selections of
		// more than 100 items that do not cover the full axis. Otherwise it is null, and lookups
		// use a linear contains on the list.
		if (selItems[iDim].size() > 100 && selItems[iDim].size() != getFullLengthOfViewDim(iDim) && iDim == VERTICAL_DIM)
			selItemsTreeSet[iDim] = new HashSet<Integer>(items);
		else
			selItemsTreeSet[iDim] = null;
	}

	/**
	 * for comparison between dimensions
	 */
	private int compareDim[] = null;
	private int compareItems[];
	public final static int ONLY_VALUES = 0;
	public final static int VALUES_PERCENT = 1;
	public final static int VALUES_ABSOLUTE = 2;
	public final static int VALUES_NORMALIZE = 3;
	public final static int ONLY_PERCENT = 4;
	public final static int ONLY_ABSOLUTE = 5;
	public final static int NORMALISE = 6;
	public final static int VALUES_GTAP = 7;
	public final static int ONLY_GTAP = 8;
	public final static int ABSOLUTE_PERCENT = 9;

	/**
	 * @return the dimensions used for the comparison
	 */
	public int[] getCompareDim() {
		if (compareDim == null)
			compareDim = new int[1];
		return compareDim;
	}

	/**
	 * Return the position which is not filtered when using the compareDim
	 * Manipulations
	 * 
	 * @param viewDim
	 * @return
	 */
	public int getExcludedPosition(int viewDim) {
		// Looks for the view position whose data position equals the compared item, translating
		// through dimIndex when present. Returns -1 when no compare dimension is merged on this
		// view dimension or when the item is not within its length.
		for (int i = 0; i < getCompareDim().length; i++) {
			int dataDim = getCompareDim()[i];
			for (int iColDim = 0; iColDim < getNMerged(viewDim); iColDim++) {
				if (getMerged(viewDim, iColDim) == dataDim) { // there is the
																// compare Dim
					for (int iCol = 0; iCol < getViewDimLen(viewDim); iCol++) {
						int curIndex = iCol;
						if (getDimIndex(dataDim) != null)
							curIndex = getDimIndex(dataDim, curIndex);
						if (curIndex == getCompareItems()[i]) {
							return iCol;
						}
					}
				}
			}

		}
		return -1;
	}

	public void setCompareDim(int compareDim[]) {
		this.compareDim = compareDim;
	}

	public String getCompareDimTextsWithComma() {
		String ss[] = getCompareDimTexts();
		if (ss == null)
			return null;
		String output = "";
		for (String s : ss) {
			// Commas inside a text become semicolons so the result stays a comma-separated list.
			// Every entry is followed by a comma, so {"a", "b,c"} gives "a,b;c,".
			output += s.replaceAll(",", ";") + ",";
		}
		return output;
	}

	public String getCompareItemsWithComma() {
		String ss[] = getCompareDimTexts();
		if (ss == null)
			return null;
		String output = "";
		try {
			for (int i = 0; i < compareDim.length; i++) {
				if (getCompareDim() != null && getCompareItems() != null)
					output += getCodeDataDim(getCompareDim()[i], getCompareItems()[i]).replaceAll(",", ";") + ",";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * 
	 * 
	 * @return null if empty otherwise an array with the Names of the dimensions
	 */
	public String[] getCompareDimTexts() {
		if (compareDim == null)
			return null;
		String s[] = new String[compareDim.length];
		int j = 0;
		for (int i : compareDim) {
			s[j++] = getTexts()[i];
		}
		return s;
	}

	/**
	 * Sets the compare dimension directly based on strings
	 * 
	 * @param compareDims
	 *            An array of Strings
	 */
	public void setCompareDimStrings(String compareDims[]) {
		// An empty array leaves the compare dimensions unchanged. For a name starting with "dim"
		// regardless of case, the first four characters are dropped from both sides before
		// comparing. Commas in texts become semicolons, as in getCompareDimTextsWithComma. A text
		// already matched is not matched again. Requested names with no match leave 0 in their
		// slot.
		if (compareDims.length == 0)
			return;
		String texts[] = getTexts();
		Vector<String> oldTexts = new Vector<String>();
		compareDim = new int[compareDims.length];
		int j = 0;
		for (String c : compareDims) {
			String stripped = c;
			if (c.toLowerCase().startsWith("dim") && c.length() >= 4) {
				stripped = c.substring(4);
			}
			// find the proper position
			for (int i = 0; i < texts.length; i++) {
				String toCompare = texts[i].replaceAll(",", ";");
				if (c.toLowerCase().startsWith("dim") && c.length() >= 4 && toCompare.length() >= 4) {
					toCompare = toCompare.substring(4);
				}
				if (toCompare.equals(stripped) && !oldTexts.contains(toCompare)) {
					oldTexts.add(toCompare);
					compareDim[j++] = i;
				}
			}
		}
	}

	public int[] getCompareItems() {
		// Created lazily with nDim zeros, which selects the first item of each compare dimension.
		if (compareItems == null)
			compareItems = new int[nDim];
		return compareItems;
	}

	public void setCompareItems(int compareItem[]) {
		// Copies into the array created by getCompareItems, so that array must already exist.
		for (int iDim = 0; iDim < compareItem.length; iDim++)
			compareItems[iDim] = compareItem[iDim];
	}

	/**
	 * Takes a list of strings describing the compared items and sets the
	 * positions of the compared items
	 * 
	 * @param comp
	 */
	public void setCompareItemStrings(String comp[]) {
		if (comp == null)
			return;
		if (comp.length == 0)
			return;
		getCompareItems(); // initalize array
		// Codes are compared with commas replaced by semicolons, matching the format of
		// getCompareItemsWithComma. The loop does not stop at a hit, so a code that appears twice
		// resolves to its last position. Dimensions with no match keep their previous item.
		for (int compDims = 0; compDims < Math.min(comp.length, getCompareDim().length); compDims++) {
			for (int i = 0; i < getDimLen(getCompareDim()[compDims]); i++) {

				if (getCodeDataDim(getCompareDim()[compDims], i).replaceAll(",", ";").equals(comp[compDims])) {

					compareItems[compDims] = i;

				}
			}
		}
		setCompareItems(compareItems);
	}

	private int compareMode = 0;

	/**
	 * Is used to know if only the codes, only the key or both have to be display :
	 */
	public final static int CODES_ONLY = 0;
	public final static int CODES_AND_KEYS = 1;
	public final static int KEYS_ONLY = 2;

	public int getCompareMode() {
		return compareMode;
	}

	public void setCompareMode(int compareMode) {
		this.compareMode = compareMode;
	}

	/*
	 * Returns true if this is a valid selections
	 */
	public boolean isValidSel(String curSel, int iDim, int iEle) {
		// A missing selection vector for a dimension or an item means every selection is valid.
		if (itemSels[iDim] == null)
			return true;
		if (itemSels[iDim][iEle] == null)
			return true;
		return itemSels[iDim][iEle].contains(curSel);
	}

	// if the codes should be with quotes
	private boolean codesWithQuotes = false;

	public void setCodesWithQuotes(boolean state) {
		codesWithQuotes = state;
	}

	public boolean isCodesWithQuotes() {
		return codesWithQuotes;
	}

	private int codesAndKeys = 0;

	private int nDim;
	private AgpPivot agpPivot;

	private int viewIndex[];

	private int viewDimLen[];

	public final static int FLOAT = 0;
	public final static int STRING = 1;

	public int getCodesAndKeys() {
		return codesAndKeys;
	}

	public void setCodesAndKeys(int codesAndKeys) {
		this.codesAndKeys = codesAndKeys;
	}

	public int getNDim() {
		return nDim;
	}

	public void setNMerged(int nMerged[]) {
		agpPivot.setNMerged(nMerged);
	}

	public void setMerged(final int merged[][]) {
		agpPivot.setMerged(merged);
		// The full lengths are recomputed because they depend on which data dimensions are merged
		// where.
		fullViewDimLen = new int[merged.length];
		// Recalculate
		for (int viewDim = 0; viewDim < viewDimLen.length; viewDim++)
			fullViewDimLen[viewDim] = calculateFullViewDimLen(viewDim);

	}

	public void setViewDimLen(int iDim, int len) {
		viewDimLen[iDim] = len;
	}

	public int getViewDimLen(int iDim) {
		return viewDimLen[iDim];
	}

	public void setViewDimIndex(int iDim, int i) {
		viewIndex[iDim] = i;
	}

	private int type = FLOAT;

	private int dims[];

	public int getType() {
		return type;
	}

	/**
	 * The Data Cube can store different kind of information, at the moment it is
	 * only capable to store Strings or Floats
	 * 
	 * @param value
	 *            FLOAT or STRING
	 */
	public void setType(int value) {
		// Any value other than STRING selects FLOAT.
		if (value == AgpDataCube.STRING)
			type = AgpDataCube.STRING;
		else
			type = AgpDataCube.FLOAT;
	}

	/*
	 * Return the length of the data dimension
	 */
	public int getDataDimLen(int iDim) {
		return dims[iDim];
	}

	private int totLength = 0;

	// for viewIndex
	private long maxIndex;

	private boolean hasKeys[];

	private boolean hasAggregs[];

	private int aggregs[][] = null;

	private boolean hasStyles[];

	public void setAggregs(int iDim, int aggregs[]) {
		hasAggregs[iDim] = true;
		this.aggregs[iDim] = aggregs;
	}

	/**
	 * Returns the Aggregation mode
	 * 
	 * @param iDim
	 * @param i
	 * 
	 * @return the Aggregation mode
	 */
	public int getAggregMode(int iDim, int i) {
		if (i >= 0 && i < aggregs[iDim].length)
			return aggregs[iDim][i];
		else
			return -1;
	}

	private int styles[][] = null;

	private boolean hasEdges[];

	public void setStyles(int iDim, int styles[]) {
		hasStyles[iDim] = true;
		this.styles[iDim] = styles;
	}

	private String edges[][] = null;

	private boolean hasNodes[];

	public void setEdges(int iDim, String edges[]) {
		hasEdges[iDim] = true;
		this.edges[iDim] = edges;
	}

	public String getEdge(int iDim) {
		// The first merged data dimension that has edges decides. Positions outside its array give
		// null.
		for (int i = 0; i < agpPivot.getNMerged(iDim); i++) {
			int jDim = agpPivot.getMerged(iDim, i);
			if (hasEdges[jDim]) {
				int k = dataIndex[jDim];
				if (k >= 0 && k <= edges[jDim].length - 1)
					return edges[jDim][k];
				else
					return null;
			}
		}
		return null;
	}

	private String nodes[][] = null;

	private boolean hasLinks[];

	public void setNodes(int iDim, String nodes[]) {
		hasNodes[iDim] = true;
		this.nodes[iDim] = nodes;
	}

	public String getNode(int iDim) {
		try {

			for (int i = 0; i < agpPivot.getNMerged(iDim); i++) {
				int jDim = agpPivot.getMerged(iDim, i);
				// The first merged data dimension that has nodes decides. Positions outside its
				// array give null.
				if (hasNodes[jDim]) {
					int k = dataIndex[jDim];
					if (k >= 0 && k <= nodes[jDim].length - 1)
						return nodes[jDim][k];
					else
						return null;
				}
			}
			return null;
		} catch (Exception e) {
			System.out.println(e.getStackTrace());
			return null;
		}
	}

	/**
	 * @param iDim
	 * @param i
	 * @return the style mode of element i of dimension iDim, -1 if there is none
	 */
	public int getStyleMode(int iDim, int i) {
		if (i >= 0 && i < styles[iDim].length)
			return styles[iDim][i];
		else
			return -1;
	}

	/**
	 * @param iDim
	 * 
	 * @return true if there are hyperlinks for that dimension
	 */
	public boolean getHasLinks(int iDim) {
		return hasLinks[iDim];
	}

	private String links[] = null;

	private boolean hasPdfs[];

	/**
	 * @param iDim
	 * @param links
	 */
	public void setLinks(int iDim, String links[]) {
		// Links, tooltips, pdfs and color modes belong to one dimension at a time. Setting them
		// for one dimension clears the flag for all the others, and the array is indexed by
		// position in that dimension.
		for (int j = 0; j < hasLinks.length; j++)
			hasLinks[j] = false;
		hasLinks[iDim] = true;
		this.links = links;
	}

	public String getLink(int i) {
		if (i >= 0 && i < links.length)
			return links[i];
		else
			return "";
	}

	private String pdfs[] = null;

	private boolean hasTooltips[];

	/**
	 * @param iDim
	 * 
	 * @return true if there are pdfs for that dimension
	 */
	public boolean getHasPdfs(int iDim) {
		return hasPdfs[iDim];
	}

	private String tooltips[] = null;

	/**
	 * @param iDim
	 * 
	 * @return true if there are tooltips for that dimension
	 */
	public boolean getHasTooltips(int iDim) {
		return hasTooltips[iDim];
	}

	private boolean hasEvaluators = false;
	private boolean hasItemEvaluators[];
	private AgpEvalExpression[] itemEvaluators = null;

	public boolean hasEvaluators(int iDim) {
		return hasItemEvaluators[iDim];
	}

	/**
	 * @param dim
	 * @param itemEvaluators
	 */
	public void setItemEvaluators(int dim, AgpEvalExpression[] itemEvaluators) {
		// Only one dimension carries evaluators at a time, so all flags are cleared first. If the
		// array holds only nulls, evaluators stay disabled.
		setHasEvaluators(false);
		for (int iDim = 0; iDim < hasItemEvaluators.length; iDim++)
			hasItemEvaluators[iDim] = false;
		if (itemEvaluators == null)
			return;
		this.itemEvaluators = itemEvaluators;
		setHasEvaluators(true);
		hasItemEvaluators[dim] = false;
		for (AgpEvalExpression cur : itemEvaluators) {
			if (cur != null)
				hasItemEvaluators[dim] = true;
		}

		if (!hasItemEvaluators[dim]) {
			setHasEvaluators(false);
			itemEvaluators = null;
		}
	}

	/**
	 * @param iPos
	 * @return the evaluator at position iPos, null if there is none
	 */
	public AgpEvalExpression getItemEvaluator(int iPos) {
		// Evaluators are indexed by position within their dimension. A position outside the array
		// is logged and treated as having no evaluator.
		if (!hasEvaluators)
			return null;
		try {
			return itemEvaluators[iPos];
		} catch (Exception e) {

			for (int iDim = 0; iDim < nDim; iDim++) {
				if (hasItemEvaluators[iDim])
					System.out.println("Error with getItem evaluator " + iDim + " " + hasItemEvaluators[iDim]
							+ " " + iPos + " " + viewDimLen[iDim]);
			}
			return null;
		}
	}

	private Vector<Integer> evalDims = null;
	private TreeSet<Long> indicesForStats = null;

	public Vector<Integer> getEvalDims() {
		return evalDims;
	}

	/**
	 * Collects the dimensions which have evaluators
	 */
	public void setUpEvalDims() {
		// evaluate only consults the dimensions collected here. Run this again after
		// setItemEvaluators or a pivot change.
		evalDims = null;
		if (isHasEvaluators()) {
			evalDims = new Vector<Integer>();
			for (int iDim = 0; iDim < nViewportDim; iDim++) {
				for (int i = 0; i < agpPivot.getNMerged(iDim); i++) {
					int jDim = getMerged(iDim, i);
					if (hasEvaluators(jDim))
						evalDims.add(jDim);
				}
			}
		}
	}

	public float evaluate(float f) {
		if (!usesTableDefs)
			return f;
		if (!hasEvaluators)
			return f;
		long index = getIndex(dataIndex);
		return evaluate(f, index);
	}

	/**
	 * Returns true if the array index belongs to the computed stats
	 * 
	 * @param index
	 *            the position within the computes stats
	 * @return true if the the array index belongs to the computed stats .
	 */
	public boolean isStatistics(long index) {
		if (indicesForStats == null)
			return false;
		return indicesForStats.contains(index);
	}

	/**
	 * Evaluates the values if there is a expression in the current position
	 * 
	 * @param f
	 * @return
	 */
	protected float evaluate(float f, long index) {
		AgpEvalExpression evaluator = null;
		// Statistics cells filled by calculateStats are returned unchanged and never passed
		// through an evaluator.
		if(isStatistics(index))
			return f;
		if (usesTableDefs && isHasEvaluators() && evalDims != null) { // We do a
																		// slow
																		// lookup
			for (Integer iDim : evalDims) {
				// Each evaluator is looked up by the current position in its dimension and names
				// the item whose value it reads. That item's dimIndex entry is pointed at the
				// evaluator's source index and the position is moved to the item. The value is
				// then read and evaluated. Both entries are restored before the next dimension, so
				// the cube addresses the original cell again.
				evaluator = getItemEvaluator(dataIndex[iDim]);
				if (evaluator != null) {
					int iItem = evaluator.getiItem();
					int old = dimIndex[iDim][iItem];
					int oldPos = dataIndex[iDim];
					dimIndex[iDim][iItem] = evaluator.getIndex();
					dataIndex[iDim] = iItem;
					f = (Float) getValue();
					f = evaluator.evaluate(f);
					dimIndex[iDim][iItem] = old; // restore old dimIndex
					dataIndex[iDim] = oldPos; // restore old dataIndex
				}
			}
		}
		return f;
	}

	/**
	 * Sets the tooltips
	 * 
	 * @param iDim
	 * @param tooltips
	 */
	public void setTooltips(int iDim, String tooltips[]) {
		for (int jDim = 0; jDim < hasTooltips.length; jDim++)
			hasTooltips[jDim] = false;

		hasTooltips[iDim] = true;
		this.tooltips = tooltips;
	}

	/**
	 * 
	 * 
	 * @param i
	 * 
	 * @return the tooltip at the cube element i
	 */
	public String getTooltip(int i) {
		if (tooltips == null)
			return "";

		if (i >= 0 && i < tooltips.length)
			return tooltips[i];
		else
			return "";
	}

	/**
	 * @param iDim
	 * @param pdfs
	 */
	public void setPdfs(int iDim, String pdfs[]) {
		for (int j = 0; j < hasPdfs.length; j++)
			hasPdfs[j] = false;
		hasPdfs[iDim] = true;
		this.pdfs = pdfs;
	}

	/**
	 * 
	 * 
	 * @param i
	 * 
	 * @return the pdf of the cube element i
	 */
	public String getPdf(int i) {
		if (pdfs == null)
			return "";

		if (i >= 0 && i < pdfs.length)
			return pdfs[i];
		else
			return "";
	}

	private boolean hasColorModes[];

	private int colorModes[] = null;

	/**
	 * @param iDim
	 * 
	 * @return true if there are color modes for that dimension
	 */
	public boolean hasColorMode(int iDim) {
		return hasColorModes[iDim];
	}

	public void setHasColorMode(int iDim, boolean value) {
		hasColorModes[iDim] = value;
	}

	/**
	 * @param iDim
	 * @param colorModes
	 */
	public void setColorModes(int iDim, int colorModes[]) {
		for (int j = 0; j < hasColorModes.length; j++)
			hasColorModes[j] = false;
		hasColorModes[iDim] = true;
		this.colorModes = colorModes;
	}

	/**
	 * 
	 * @param i
	 * @return the color mode for the ith cube entry
	 */
	public int getColorMode(int i) {
		if (i >= 0 && i < colorModes.length)
			return colorModes[i];
		else
			return -1;// No mark
	}

	private String theme = null;

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getTheme() {
		return theme;
	}

	private float[] x;

	public void setX(float x[]) {
		this.x = x;
	}

	private boolean hasAgpHashTable = false;
	private AgpHashTable myAgpHashTable = null;
	private HashMap<Float, String> acronyms;

	public void setAcronyms(HashMap<Float, String> acronyms) {
		this.acronyms = acronyms;
	}

	public HashMap<Float, String> getAcronyms() {
		return acronyms;
	}

	public long getMaxIndex() {
		return maxIndex;

	}

	/**
	 * @param agpHashTable
	 */
	public void setAgpHashTable(AgpHashTable agpHashTable) {
		// null only clears the flag, and the previous table stays referenced. Dimension lengths
		// are recalculated because a hash table reserves statistics slots.
		if (agpHashTable == null)
			hasAgpHashTable = false;
		else {
			hasAgpHashTable = true;
			myAgpHashTable = agpHashTable;
			calculateDimLens();// Update the dimension lengths
			if (myAgpHashTable instanceof AgpHashTableString)
				setType(AgpDataCube.STRING);
			else
				setType(AgpDataCube.FLOAT);
		}
	}

	public AgpHashTable getAgpHashTable() {
		return myAgpHashTable;
	}

	private AgpXMLTablesDef xmlTables = null;

	/**
	 * Returns the table definition
	 * 
	 * @return
	 */
	public AgpXMLTablesDef getAgpXMLTablesDef() {
		return xmlTables;
	}

	private Vector<String> xmlTableNames = new Vector<String>();

	public Vector<String> getxmlTablesNames() {
		return xmlTableNames;
	}

	/**
	 * @param xmlTables
	 *            The table definitions to set.
	 */
	public void setAgpXMLTablesDef(AgpXMLTablesDef xmlTables) {
		this.xmlTables = xmlTables;
		if (xmlTables == null)
			return;
		xmlTableNames.removeAllElements();
		AgpXMLTableDef[] tables = xmlTables.getXMLTables();
		if (tables != null) {
			for (int i = 0; i < tables.length; i++) {
				xmlTableNames.add(tables[i].getBlank("Name"));
			}
		}
	}

	private boolean usesTableDefs = false;

	private String[][] itemNames;

	private Vector<String>[][] itemSels;

	private Vector<String>[][] disAggs;

	private String[][] itemKeys;

	public String[][] getItemNames() {
		return itemNames;
	}

	public Vector<String>[][] getItemSels() {
		return itemSels;
	}

	public Vector<String>[][] getDisAggs() {
		return disAggs;
	}

	public String[][] getItemKeys() {
		return itemKeys;
	}

	/**
	 * In order to output codes with equal length
	 */
	private boolean fillUpMergedDims = false;

	private int codesLen[];

	private int oriCodesLen[];

	private int itemsLen[];

	// Lengths of the keys
	private int keysLen[];

	/**
	 * The DimIndex for defining sub-tables
	 *
	 */
	private int dimIndex[][];

	private int dimIndexLen[];

	/**
	 * The codes of each dimension
	 */
	public String codes[][] = null;

	/**
	 * Keys These correspond to the more detailed information about the rows
	 */
	private String keys[][] = null;

	private String texts[];

	private String[] tableTexts;

	private int dimLen[];

	protected String[][] getKeys() {
		return keys;
	}

	/**
	 * Set the key arrays
	 * 
	 * @param Keys
	 * @param keysLen
	 */
	public void setKeys(String Keys[][], int keysLen[]) {
		if (keys == null)
			keys = new String[nDim][];
		if (getKeysLen() == null)
			setKeysLen(new int[nDim]);
		for (int iDim = 0; iDim < Keys.length; iDim++) {
			if (Keys[iDim] != null)
				setKeys(iDim, Keys[iDim]);
		}
	}

	/**
	 * Set the key a certain dimension
	 * 
	 * @param iDim
	 * @param newKeys
	 */
	public void setKeys(int iDim, String newKeys[]) {
		hasKeys[iDim] = true;
		if (keys == null)
			keys = new String[nDim][];
		if (getKeysLen() == null)
			setKeysLen(new int[nDim]);
		keys[iDim] = newKeys;

		// The key length is the longest non-null key. It never shrinks, because the stored maximum
		// is kept across calls.
		for (int i = 0; i < newKeys.length; i++) {
			if (newKeys[i] != null)
				getKeysLen()[iDim] = Math.max(getKeysLen()[iDim], newKeys[i].length());
		}
	}

	/**
	 * Set the array of codes
	 * 
	 * @param Codes
	 * @param codesLen
	 */
	public void setCodes(String Codes[][], int codesLen[]) {
		codes = Codes;
		for (int iDim = 0; iDim < Codes.length; iDim++) {
			if (Codes[iDim] != null)
				setCodes(iDim, Codes[iDim]);
		}
	}

	public boolean hasCodes(int iDim) {
		if (codes == null)
			return false;
		if (codes[iDim] == null)
			return false;
		return true;
	}

	/**
	 * Set the array of codes for a certain dimension
	 * 
	 * @param iDim
	 * @param codes
	 */
	public void setCodes(int iDim, String codes[]) {
		if (this.codes == null)
			this.codes = new String[nDim][];
		this.codes[iDim] = codes;
	}

	/**
	 * Return the text for a specified data dimension
	 * 
	 * @param iDim
	 *            the dimension
	 * @return the text
	 */
	public String getTextDataDim(int iDim) {
		if (usesTableDefs && dimIndex[iDim] != null && tableTexts[iDim] != null) {
			return tableTexts[iDim];
		} else
			return texts[iDim];
	}

	/**
	 * Set the text for a specified data dimension
	 * 
	 * @param iDim
	 *            the dimension
	 * @param newText
	 *            the new text
	 */
	public void setTableText(int iDim, String newText) {
		// An empty text removes the override, so the text given to the constructor is shown again.
		if (!newText.isEmpty()) {
			tableTexts[iDim] = newText;
		} else
			tableTexts[iDim] = null;

	}

	/**
	 * Return all the Texts of the table
	 * 
	 * @return the texts
	 */
	public String[] getTexts() {
		// In table-definition mode a new array is built on each call. Overrides are taken only for
		// dimensions that have a dimIndex table.
		if (!usesTableDefs)
			return texts;
		String curTexts[] = new String[nDim];
		for (int iDim = 0; iDim < nDim; iDim++) {
			if (usesTableDefs && dimIndex[iDim] != null && tableTexts[iDim] != null) {
				curTexts[iDim] = tableTexts[iDim];
			} else
				curTexts[iDim] = texts[iDim];
		}
		return curTexts;
	}

	/**
	 * Constructor
	 * 
	 * @param x1
	 * @param nDim1
	 * @param dims1
	 * @param codes1
	 * @param codesLen1
	 * @param texts1
	 */
	@SuppressWarnings("unchecked")
	public AgpDataCube(float x1[], int nDim1, int dims1[], String[] codes1[], int codesLen1[], String texts1[]) {

		nDim = nDim1;
		dims = new int[nDim];
		dimLen = new int[nDim];
		// This runs before dims is filled and before showStatistics exists. With no hash table and
		// no table definitions it only reads dims, so every dimLen starts at 0. The lengths are
		// recomputed by setAgpHashTable, setUsesTableDefs and setDimIndex.
		calculateDimLens();
		codesLen = new int[nDim];
		oriCodesLen = new int[nDim];
		itemsLen = new int[nDim];
		hasKeys = new boolean[nDim];
		hasLinks = new boolean[nDim];
		hasTooltips = new boolean[nDim];
		hasPdfs = new boolean[nDim];
		hasItemEvaluators = new boolean[nDim];
		hasColorModes = new boolean[nDim];
		hasAggregs = new boolean[nDim];
		hasStyles = new boolean[nDim];
		hasEdges = new boolean[nDim];
		hasNodes = new boolean[nDim];
		showStatistics = new boolean[nDim];
		dataSet = new AgpMapClasses(this);
		// The data dimensions plus three extra view slots, so nDim = 2 gives 5 entries each for
		// selItems, dataIndex, viewIndex and viewDimLen.
		nViewportDim = nDim + BOXES - 2;

		/**
		 * to store selected items
		 */
		selItems = (ArrayList<Integer>[]) new ArrayList[nViewportDim];
		selItemsTreeSet = (HashSet<Integer>[]) new HashSet[nViewportDim];

		agpPivot = new AgpPivot(nViewportDim, nDim);
		aggregs = new int[nViewportDim][];
		styles = new int[nViewportDim][];
		nodes = new String[nViewportDim][]; // The presence of nodes is mandatory
											// for displaying Graphs
		edges = new String[nViewportDim][];
		x = x1;

		texts = new String[nDim];
		this.tableTexts = new String[nDim];
		dimIndex = new int[nDim][];

		setDataIndex(new int[nViewportDim]);

		setOldDataIndex(new int[nViewportDim]);
		setViewIndex(new int[nViewportDim]);
		viewDimLen = new int[nViewportDim];
		agpPivot.storeMergedLst(); // Store MergedLst to restore it

		dimIndexLen = new int[nDim];
		itemNames = new String[nDim][];
		itemKeys = new String[nDim][];
		itemSels = new Vector[nDim][];
		disAggs = new Vector[nDim][];

		maxIndex = 1;
		for (int iDim = 0; iDim < nDim; iDim++) {

			dims[iDim] = dims1[iDim];

			texts[iDim] = texts1[iDim];
			codesLen[iDim] = codesLen1[iDim];
			oriCodesLen[iDim] = codesLen1[iDim];

			// maxIndex is the product of all dimension lengths, e.g. 3 x 4 = 12.
			maxIndex *= dims[iDim];

			hasKeys[iDim] = false;
			hasLinks[iDim] = false;
			hasColorModes[iDim] = false;
			hasTooltips[iDim] = false;
			hasPdfs[iDim] = false;
			hasAggregs[iDim] = false;
		}
		codes = codes1;

		fullViewDimLen = new int[nViewportDim];
		for (int iDim = 0; iDim < nViewportDim; iDim++) {
			fullViewDimLen[iDim] = calculateFullViewDimLen(iDim);
        }
		
		updateRows();
		updateCols();

	}

	@Override
	protected void finalize() {

		// Delete all string stuff
		if (itemNames == null)
			return;
		for (int iDim = 0; iDim < nDim; iDim++) {
			texts[iDim] = null;
			itemNames[iDim] = null;
			itemKeys[iDim] = null;
			itemSels[iDim] = null;
			disAggs[iDim] = null;
			selItemsTreeSet[iDim] = null;
		}
		itemNames = null;
		itemKeys = null;
		itemSels = null;
		selItems = null;
		selItemsTreeSet = null;

	}

	/**
	 * Used to map multidimensional indices to one index and vice versa
	 * 
	 * @return index component
	 */
	public long getIndex() {
		return getIndex(dataIndex);
	}

	/**
	 * Used to map multidimensional indices to one index and vice versa
	 * 
	 * @param myDataIndex
	 *            component
	 */
	public long getIndex(int myDataIndex[]) {
		// Maps the position in each dimension to one flat position, with the first data dimension
		// varying fastest. With dims {3,4} and positions {2,1} the result is 2 + 1*3 = 5. In
		// table-definition mode, a dimension with a dimIndex table is first translated through it,
		// so sub-tables and reordered items still address the original storage. Only the first
		// nDim entries of the array are read.
		long len = 1;
		long index = 0;
		for (int iDim = 0; iDim < nDim; iDim++) {
			if (usesTableDefs && dimIndex[iDim] != null)
				index += dimIndex[iDim][myDataIndex[iDim]] * len;
			else
				index += myDataIndex[iDim] * len;
			len *= dims[iDim];
		}

		return index;
	}

	/**
	 * Fills the myDataIndex array with the indices of myIndex
	 * 
	 * @param myIndex
	 * @param myDataIndex
	 */
	public void getIndices(long myIndex, int[] myDataIndex) {
		// Inverse of getIndex, but without the dimIndex translation. With dims {3,4}, index 5
		// gives 5 % 3 = 2 and (5 - 2) / 3 = 1, then 1 % 4 = 1, so {2,1}. The array must hold at
		// least nDim entries.
		for (int iDim = 0; iDim < nDim; iDim++) {
			myDataIndex[iDim] = (int) (myIndex % dims[iDim]);
			myIndex = (int) ((myIndex - myDataIndex[iDim]) / dims[iDim]);

		}

	}

	/**
	 * Index -1 means outside the screen and reads as 0. With onlyShowOutliers, cells that are not
	 * outliers read as 0. A float with an entry in acronyms is shown as that text, and the text
	 * "empty" stands for an empty cell. Without a hash table the plain array is read, and indices
	 * past its end read the last element.
	 */
	public Object getValue(long index) {
		if (index == -1)
			return 0.f;

		if (hasAgpHashTable) {
			if (onlyShowOutliers && dataSet != null && !dataSet.isOutlier(index)) { // Only return values which are
																					// outliers
				return 0.f;
			}
			if (myAgpHashTable instanceof AgpHashTableString)
				return ((AgpHashTableString) myAgpHashTable).getString(index);
			else {
				float f = Float.valueOf(myAgpHashTable.get(index));
				// Return acronyms instead of values (if we have)
				if (acronyms != null) {
					String s = acronyms.get(Float.valueOf(f));
					if (s == null)
						return f;
					else if (s.equals("empty"))
						return "";
					else
						return s;
				} else
					return f;
			}
		} else
			return x[Math.min((int) index, x.length - 1)];
	}

	/**
	 * Return the length of dimension iDim
	 * 
	 * @param iDim
	 * @return
	 */
	public int getDimLen(int iDim) {
		return dimLen[iDim];
	}

	/**
	 * Store the length of all dimensions in here
	 */
	public void calculateDimLens() {
		for (int iDim = 0; iDim < nDim; iDim++)
			dimLen[iDim] = calculateDimLen(iDim); // statistics

	}

	/**
	 * return the length of the dimension iDim, this might differ from dims[iDim]:
	 * if the iDim is a group of vertical dimension this length might be larger than
	 * the sum of dims if the user has selected this dimension many kinds of
	 * manipulations can change this
	 * 
	 * @param iDim
	 *            The index of the dimension
	 * @return the length of dimension iDim
	 */
	public int calculateDimLen(int iDim) {
		// When a hash table or a dimIndex table is in use, the last MAXSTATS positions of every
		// dimension are reserved for statistics. They are hidden unless this dimension shows
		// statistics, and then only nStats of them count. With dims 20, MAXSTATS 12 and 3 chosen
		// statistics, the length is 8 when hidden and 20 - 9 = 11 when shown.
		if (usesTableDefs && dimIndex[iDim] != null)
			return dimIndexLen[iDim] - (showStatistics[iDim] ? MAXSTATS - getNStats() : MAXSTATS);
		if (myAgpHashTable == null)
			return dims[iDim];
		else
			return dims[iDim] - (showStatistics[iDim] ? MAXSTATS - getNStats() : MAXSTATS);
	}

	/**
	 * Return the lengths of each dimension in an array
	 * 
	 * @return lengths
	 */
	public int[] getDims() {
		if (!usesTableDefs) {
			int curDims[] = new int[nDim];
			for (int iDim = 0; iDim < nDim; iDim++) {
				if (myAgpHashTable == null)
					curDims[iDim] = dims[iDim];
				else
					curDims[iDim] = dims[iDim] - (showStatistics[iDim] ? MAXSTATS - getNStats() : MAXSTATS);
			}
			return curDims;

		} else {
			int curDims[] = new int[nDim];
			for (int iDim = 0; iDim < nDim; iDim++) {
				if (myAgpHashTable == null)
					curDims[iDim] = dims[iDim];
				else if (usesTableDefs && dimIndex[iDim] != null)
					curDims[iDim] = dimIndexLen[iDim] - (showStatistics[iDim] ? MAXSTATS - getNStats() : MAXSTATS);
				else
					curDims[iDim] = dims[iDim] - (showStatistics[iDim] ? MAXSTATS - getNStats() : MAXSTATS);
			}
			return curDims;
		}

	}

	/**
	 * 
	 * 
	 * @param iDim
	 * @param iPos
	 * 
	 * @return name of current dim
	 */
	public String getCodeDataDim(int iDim, int iPos) {
		if (debug)
			System.out.println(usesTableDefs + " " + dimIndex[iDim] + " "
					+ hasKeys[iDim]);
		// In table-definition mode, positions beyond the item list fall back to the first item. If
		// the dimension has keys and the item name equals the key at that position (ignoring
		// case), the code at that position is shown instead of the item name.
		if (usesTableDefs && dimIndex[iDim] != null) {
			if (iPos > itemNames[iDim].length - 1) {
				iPos = 0;
			}
			if (hasKeys[iDim]) {
				int jPos = iPos;
				if (jPos > keys[iDim].length - 1) {
					jPos = 0;
				}
				if (debug)
					System.out.println(jPos + " " + itemNames[iDim][iPos] + " "
							+ keys[iDim][jPos] + " " + codes[iDim][jPos]);

				try {
					if (itemNames[iDim][iPos].equalsIgnoreCase(keys[iDim][jPos]))
						return codes[iDim][jPos];
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("iDim " + iDim + " " + jPos + " " + iPos + " (" + itemNames[iDim].length
							+ ") " + " " + codes[iDim][jPos] + " " + keys[iDim][jPos] + " "
							+ itemNames[iDim][iPos]);
					System.out.flush();

				}
			}

			return itemNames[iDim][iPos];
		} else {
			if (printIt)
				System.out.println(usesTableDefs + "iDim " + iDim + " iPos " + iPos + " " + codes[iDim] + " "
						+ texts[iDim]);
			iPos = Math.min(iPos, codes[iDim].length - 1);
			return codes[iDim][iPos];
		}
	}

	public boolean printIt = false;

	/**
	 * 
	 * 
	 * @param iDim
	 * @param iPos
	 * @return the key at position iPos, the code if there is no key
	 */
	public String getKeyDataDim(int iDim, int iPos) {
		if (printIt)
			System.out.println(" usesTableDefs " + usesTableDefs + " hasKeys " + hasKeys[iDim]);
		// Falls back to the code when the dimension has no keys or the key at this position is
		// null.
		if (usesTableDefs && dimIndex[iDim] != null) {
			iPos = Math.min(iPos, itemKeys[iDim].length - 1);

			return itemKeys[iDim][iPos];
		} else
        if (hasKeys[iDim]) {
			iPos = Math.min(iPos, keys[iDim].length - 1);
			if (keys[iDim][iPos] != null) {

				return keys[iDim][iPos];
			} else
				return getCodeDataDim(iDim, iPos); // return the Code
		} else
			return getCodeDataDim(iDim, iPos); // return the Code
	}

	/**
	 * 
	 * 
	 * @param iDim
	 * 
	 * @return current length of codes
	 */
	public int getCodesLenDataDim(int iDim) {
		if (usesTableDefs && dimIndex[iDim] != null)
			return itemsLen[iDim];
		else
			return codesLen[iDim];
	}

	/**
	 * Return the codes of the dimension iDim
	 * 
	 * @param iDim
	 *            The index of the dimension, e.g. iDim = 0: vertical dimension, iDim
	 *            = 1 : horizontal dimension and so on
	 * @return codes
	 */
	public String[] getCodes(int iDim) {
		return codes[iDim];
	}

	/**
	 * 
	 * 
	 * @param iDim
	 * 
	 * @return the keys of the dimension iDim
	 */
	public String[] getKeys(int iDim) {
		return keys[iDim];
	}

	/**
	 * Return the longest keys of the dimension iDim
	 * 
	 * @param iDim
	 *            The index of the dimension, e.g. iDim = 0: vertical dimension, iDim
	 *            = 1 : horizontal dimension and so on
	 * @return length of codes
	 */
	public int getKeysLen(int iDim) {
		if (hasKeys[iDim]) {
			return keysLen[iDim];
		} else {
			return getCodesLen(iDim);
		}
	}

	private boolean oldResult = true;

	public static final int NO_AGGREG = 0;
	public static final int AGGREG_TOP = 1;
	public static final int AGGREG_BOTTOM = 2;
	public static final int BOLD = 1;
	public static final int NOT_BOLD = 0;

	/**
	 * to test if an row is selected (and its aggregation is 0)
	 * 
	 * @param row
	 *            the row
	 * @return true if the row is selected (and its aggregation is 0)
	 */
	public boolean isSelectedWhileAllVisible(int row) {
		// The answer is cached per row. setIndexSel resets oldRow, so the row is stored again
		// right after positioning.
		if (row != oldRow) {
			setIndexSel(VERTICAL_DIM, row);
			oldRow = row;
			oldResult = true;

			// Optimize case there is one vertical dim
			if (viewIndex[VERTICAL_DIM] < selItems[VERTICAL_DIM].size()) { // normal case
				if (selItems[VERTICAL_DIM].get(viewIndex[VERTICAL_DIM]) == viewIndex[VERTICAL_DIM]) {
					return true;
				}
			}

			if (selItemsTreeSet[VERTICAL_DIM] != null) {
				if (selItemsTreeSet[VERTICAL_DIM].contains(viewIndex[VERTICAL_DIM]))
					return true;
			} else {
				if (selItems[VERTICAL_DIM].contains(viewIndex[VERTICAL_DIM]))
					return true;

			}
			if (agpPivot.getNMerged(VERTICAL_DIM_GROUP) != 0) {
				if (selItems[VERTICAL_DIM_GROUP].contains(viewIndex[VERTICAL_DIM_GROUP]))
					return true;
			}
			oldResult = false;
			return false;
		} else
			return oldResult;
	}

	/**
	 * to test if an row is selected (and is aggregation is 0 or 2)
	 * 
	 * @param row
	 *            the row
	 * @return true if the row is selected (and its aggregation is 0 or 2)
	 * 
	 */
	public boolean isSelected(int row) {
		if (!onlySelectionVisible)
			return true;

		if (selItemsTreeSet[VERTICAL_DIM] != null) {
			if (selItemsTreeSet[VERTICAL_DIM].contains(viewIndex[VERTICAL_DIM]))
				return true;
		} else {
			if (selItems[VERTICAL_DIM].contains(viewIndex[VERTICAL_DIM]))
				return true;

		}
		if (agpPivot.getNMerged(VERTICAL_DIM_GROUP) != 0) {
			if (selItems[VERTICAL_DIM_GROUP].contains(viewIndex[VERTICAL_DIM_GROUP]))
				return true;
		}

		return false;
	}

	/**
	 * Used when you want to aggregated with several dimension (but ony in case of
	 * one dimension), then it takes the mode of the first aggregated position
	 * 
	 * @param firstDim
	 * @param lastDim
	 * @return
	 */
	public int getAggregDim(int firstDim, int lastDim) {

		for (int iDim = firstDim; iDim < lastDim + 1; iDim++) {
			for (int i = 0; i < agpPivot.getNMerged(iDim); i++) {
				int jDim = agpPivot.getMerged(iDim, i);
				if (hasAggregs[jDim])
					return getAggregMode(jDim, dataIndex[jDim]);
			}
		}
		return NO_AGGREG;
	}

	/**
	 * Used when you want to aggregated with several dimension (but ony in case of
	 * one dimension), then it takes the mode of the first aggregated position
	 * 
	 * @param firstDim
	 * @param lastDim
	 * @return
	 */
	public int getStyleDim(int firstDim, int lastDim) {

		for (int iDim = firstDim; iDim < lastDim + 1; iDim++) {
			for (int i = 0; i < agpPivot.getNMerged(iDim); i++) {
				int jDim = agpPivot.getMerged(iDim, i);
				if (hasStyles[jDim])
					return getStyleMode(jDim, dataIndex[jDim]);
			}
		}
		return -1; // No style
	}

	/**
	 * @param firstDim
	 * @param lastDim
	 * @return true if one of the view dimensions has aggregations
	 */
	public boolean hasAggregDim(int firstDim, int lastDim) {
		for (int iDim = firstDim; iDim < lastDim + 1; iDim++) {
			for (int i = 0; i < agpPivot.getNMerged(iDim); i++) {
				int jDim = agpPivot.getMerged(iDim, i);
				if (hasAggregs[jDim])
					return true;
			}
		}
		return false;
	}

	public boolean hasStyleDim(int firstDim, int lastDim) {
		for (int iDim = firstDim; iDim < lastDim + 1; iDim++) {
			for (int i = 0; i < agpPivot.getNMerged(iDim); i++) {
				int jDim = agpPivot.getMerged(iDim, i);
				if (hasStyles[jDim])
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the aggregation mode of this cell
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public int getAggreg(int row, int col) {
		// Aggregation defined on the vertical view dimension takes precedence. Otherwise the first
		// merged dimension with aggregations among view dimensions 0 to 4 decides. The result is
		// NO_AGGREG when there is none.
		if (hasAggregDim(1, 1))
			return getAggregDim(1, 1);

		return getAggregDim(0, 4);
	}

	/**
	 * Returns the style for this cell; -1 = style, default 0 = standard 1,2,3,4 ->
	 * Style 1 to 4
	 * 
	 * @param row
	 * @param col
	 * @return
	 */
	public int getStyle(int row, int col) {
		// Same precedence as getAggreg. The result is -1 when no dimension defines styles.
		if (hasStyleDim(1, 1))
			return getStyleDim(1, 1);

		return getStyleDim(0, 4); // Check Vertical Dimension Groups and Statistics
	}

	//
	// (0) Vertical groups (COUNTRIES)
	// (1) Vertical codes (GTAP sector)
	// (2) Horizontal groups (BAU etc)
	// (3) Horizontal codes (year)
	// (4) Data Dims (shocks etc)
	// (5) Boxes
	//

	/**
	 * Return length of this viewdim, this length only take into account the lengths
	 * of dimensions which are associated to this viewDim. For example In case there
	 * is no dimension associated to the viewDim VERTICAL_DIM_GROUP then the length
	 * will be zero, in the case to VERTICAL_DIM viewDim there is only one dimension
	 * associated to it then the length is equal to the length of that dimension.
	 * 
	 * @param viewDim
	 *            the viewDim
	 * @return the length associated to viewDim
	 */
	private int[] fullViewDimLen;

	/**
	 * The full length of a view dimension is the product of the lengths of its merged data
	 * dimensions, so 3 and 4 give 12. A view dimension with nothing merged has length 0, not 1.
	 */
	int calculateFullViewDimLen(int viewDim) {
		if (agpPivot.getNMerged(viewDim) == 0)
			return 0;

		int len = 1;
		for (int iMerg = 0; iMerg < agpPivot.getNMerged(viewDim); iMerg++) {
			int dataDim = agpPivot.getMerged(viewDim, iMerg);
			len *= getDimLen(dataDim);
		}
		return len;
	}

	public int getFullLengthOfViewDim(int viewDim) {
		return fullViewDimLen[viewDim];
	}

	/**
	 *  Calculates ViewDimLens
	 */
	public void computeViewDimLens() {
		// Calculate the length
		for (int viewDim = 0; viewDim < nViewportDim; viewDim++)
			fullViewDimLen[viewDim] = calculateFullViewDimLen(viewDim);

		setShowStatistics(showStats);

		// Optimize case only selected rows/columns are visible
		// or compute view lens for all
		for (int viewDim = 0; viewDim < nViewportDim; viewDim++) {
			// With hidden rows or outlier filtering, the row count is the number of visible rows
			// found by buildVisibleRows, capped at the full length. Before the first scan it is
			// the full length.
			if (viewDim == 1 && (hideEmptyRows || onlyShowOutliers)) { // special option for hiding all empty rows
				if (visibleRows != null) {
					viewDimLen[viewDim] = Math.min(getFullLengthOfViewDim(1), visibleRows.size());
				} else
					viewDimLen[viewDim] = getFullLengthOfViewDim(1);
			} else if (viewDim == 3 && hideEmptyCols) {
				if (visibleCols != null)
					viewDimLen[viewDim] = visibleCols.size();
				else
					viewDimLen[viewDim] = getFullLengthOfViewDim(3);
			} else if (viewDim == 1) {
				// With nothing merged on the vertical view dimension, it has no rows.
				if (agpPivot.getNMerged(viewDim) == 0)
					viewDimLen[viewDim] = 0;
				else if (selItems[viewDim] != null && onlySelectionVisible) {
					viewDimLen[viewDim] = Math.min(getFullLengthOfViewDim(viewDim), (selItems[viewDim].size()));
				} else
					viewDimLen[viewDim] = getFullLengthOfViewDim(viewDim);

			} else if (selItems[viewDim] != null) {
				viewDimLen[viewDim] = Math.min(getFullLengthOfViewDim(viewDim), (selItems[viewDim].size()));
			} else
				viewDimLen[viewDim] = getFullLengthOfViewDim(viewDim);
		}

	}

	public void computeViewDimLensWithoutHide() {
		for (int viewDim = 0; viewDim < nViewportDim; viewDim++) {
				{
					if (selItems[viewDim] != null && onlySelectionVisible) {
						if (agpPivot.getNMerged(viewDim) == 0)
							viewDimLen[viewDim] = 0;
						else
							viewDimLen[viewDim] = selItems[viewDim].size();
					} else
						viewDimLen[viewDim] = getFullLengthOfViewDim(viewDim);
				}
		}
	}

	/**
	 * SetIndex, this save for fast lookups
	 * 
	 * @param viewDim
	 *            0,1,2,3
	 * @param i
	 *            the index
	 */
	public void setIndex(int viewDim, int i) {
		if (i < 0)
			return;
		if (agpPivot.getNMerged(viewDim) == 0)
			return;

		viewIndex[viewDim] = i;
		int len = getFullLengthOfViewDim(viewDim);
		if (len == 0)
			return;

		// Splits the view position into one position per merged data dimension, with the first
		// merged dimension the most significant. With merged lengths 3 and 4 (full length 12) and
		// i = 7: len becomes 4, the first dimension gets 7 / 4 = 1 and i becomes 3. Then len
		// becomes 1 and the second dimension gets 3.
		for (int iMerg = 0; iMerg < agpPivot.getNMerged(viewDim); iMerg++) {
			// only increment in iIndex
			int dataDim = agpPivot.getMerged(viewDim, iMerg);
			int dimLen = getDimLen(dataDim);
			// An empty or too short dimension is only reported. Its data index keeps its previous
			// value, and the remaining merged dimensions are still processed.
			if (dimLen <= 0) {
				System.out.println(" empty dimension , in setIndex " + viewDim + " " + dataDim);
            } else
			if (len < dimLen) {
				System.out.println(" len < dimLen , in setIndex " + viewDim + " " + dataDim + " " + len
						+ " " + dimLen);

			} else {
				len /= dimLen;
				dataIndex[dataDim] = i / len;
				i %= len;
			}
		}
	}

	/**
	 * Switch the selection of an items in a Viewdim.
	 * 
	 * @param viewDim
	 * @param i
	 */
	public void switchSelection(int viewDim, int i) {
		i = getSelectedItem(viewDim, i);
		if (selItems[viewDim].contains(i))
			selItems[viewDim].remove((Integer) i);
		else
			selItems[viewDim].add(Integer.valueOf(i));

	}

	/**
	 * Returns the real position of a position in a ViewDim considering selections
	 * @param viewDim
	 * @param i
	 * @return
	 */
	public int getSelectedItem(int viewDim, int i) {

		if (i < 0)
			return -1;

		// Maps a visible position to a full axis position. With hidden empty rows, visibleRows
		// holds positions into the selection list, so both steps apply. With visibleRows {0,2} and
		// selection {5,7,9}, row 1 maps to 2 and then to 9. Positions beyond visibleRows are
		// returned unchanged.
		if (viewDim == 1) {

			if (hideEmptyRows || onlyShowOutliers) {
				if (visibleRows == null || visibleRows.size() == 0)
					return selItems[VERTICAL_DIM].get(i);
				if (i >= visibleRows.size())
					return i;
				i = visibleRows.get(i);
				if (onlySelectionVisible && selItems[VERTICAL_DIM].size() > 0) {
					i = Math.min(selItems[VERTICAL_DIM].size() - 1, i);
					return selItems[VERTICAL_DIM].get(i).intValue();
				} else
					return i;
			} else {
				if (selItems[VERTICAL_DIM] == null)
					return i;
				else if (onlySelectionVisible && selItems[VERTICAL_DIM].size() > i)
					return selItems[VERTICAL_DIM].get(i);
				else
					return i;
			}
		} else if (viewDim == 3 && hideEmptyCols) {
			if (visibleCols == null || visibleCols.size() == 0)
				return selItems[HORIZONTAL_DIM].get(i);
			if (i >= visibleCols.size())
				return i;
			i = visibleCols.get(i);
			if (onlySelectionVisible && selItems[HORIZONTAL_DIM].size() > 0) {
				i = Math.min(selItems[HORIZONTAL_DIM].size() - 1, i);
				return selItems[HORIZONTAL_DIM].get(i);
			} else
				return i;
		} else {
			if (selItems[viewDim] != null) {
				if (selItems[viewDim].size() > i)
					return selItems[viewDim].get(i);
				else
					return i;
			} else
				return i;
		}
	}

	private int oldRow = -1;
	private int oldCol = -1;

	// For the Optimisation of finding codes
	private Hashtable<String, Integer> hashTableSelRowCodes;
	private Vector<String> vectorSelRowCodes;
	private Hashtable<String, Integer> hashTableSelColCodes;
	private Vector<String> vectorSelColCodes;

	/**
	 * To prevent looking up again the position of the items
	 */
	public void resetOldColRow() {
		oldRow = -1;
		oldCol = -1;
	}

	/**
	 * Takes care of the selection when the dimension restricted
	 * 
	 * @param viewDim
	 * @param iSel
	 * @return Return the real index considering the lookup vectors
	 */
	public int setIndexSel(int viewDim, int iSel) {
		if (agpPivot.getNMerged(viewDim) == 0)
			return -1;
		int i = getSelectedItem(viewDim, iSel);
		setIndex(viewDim, i);
		if (viewDim != VERTICAL_DIM || viewDim != HORIZONTAL_DIM) {
			oldCol = -1;
			oldRow = -1;
		}

		return i;
	}

	/**
	 * Builds a look up vector visibleRows containing all row which are not empty
	 * 
	 * @param start
	 */
	public void buildVisibleRows(boolean start) {
		oldRow = -1;
		oldCol = -1;
		boolean oldHideEmptyCols = hideEmptyCols; //
		// Store the number of columns, so when hide empty columns is turned off the
		// correct number of columns can still be displayed, without going through the
		// whole dataset again to calculate the number of columns
		int oldnCols = viewDimLen[3];

		// The hide flags are switched off during the scan so that computeViewDimLens and
		// setIndexSel see every selected row and column. They are switched back at the end.
		// onlyShowOutliers is restored only around calculateStats and then turned off again, so
		// that getValue returns real values, not 0 for non-outliers, while scanning.
		if (hideEmptyRows || onlyShowOutliers) {
			hideEmptyCols = false;
			boolean oldOnlyShowOutliers = onlyShowOutliers;
			boolean oldHideEmptyRows = hideEmptyRows;
			hideEmptyRows = false;
			onlyShowOutliers = false; // would avoid the case that we have to compute the statistics twice
			computeViewDimLens();
			int nRows = getViewDimLen(1);
			int nCols = getViewDimLen(3);

			int nColGroups = Math.max(1, getViewDimLen(HORIZONTAL_DIM_GROUP));
			int nRowGroups = Math.max(1, getViewDimLen(VERTICAL_DIM_GROUP));
			onlyShowOutliers = oldOnlyShowOutliers;

			this.calculateStats();
			onlyShowOutliers = false;

			// totRec is the maximum number of cells the scan can visit and is used only for the
			// progress display.
			visibleRows = new ArrayList<Integer>(nRows / 10 + 1);
			int totRec = Math.max(1, getViewDimLen(0)) * Math.max(1, getViewDimLen(2)) * nRows * nCols;

			if (agpGUIInterface != null) {
				agpGUIInterface.notify("Determine empty rows ..");
				agpGUIInterface.notify(new AgpMinMax(0, totRec));
			}
			int iRec = 0;

			for (int iRow = 0; iRow < nRows; iRow++) {
				boolean found = false;
				setIndexSel(1, iRow);
				// The first nStats rows are the statistics rows that addStats placed at the head
				// of the selection. They stay visible whether or not they hold values.
				if (iRow < nStats) {
					visibleRows.add(new Integer(iRow));
					continue;
				}

				// The search stops at the first cell in the row that checkIfEmpty reports as
				// filled, so each row is added at most once.
				for (int iRowGroup = 0; !found && iRowGroup < nRowGroups; iRowGroup++) {
					setIndexSel(0, iRowGroup);
					if (!found)
					for (int iColGroup = 0; !found && iColGroup < nColGroups; iColGroup++) {
						setIndexSel(2, iColGroup);
						if (!found)
						for (int iCol = 0; !found && iCol < nCols; iCol++) {
							setIndexSel(3, iCol);
							if (iRec++ % 1000 == 0 && agpGUIInterface != null)
								agpGUIInterface.notify(iRec);
							found = checkIfEmpty(oldOnlyShowOutliers);

							if (found) {
								visibleRows.add(new Integer(iRow));
							}
						}
					}
				}
			}
			viewDimLen[1] = visibleRows.size();
			hideEmptyRows = oldHideEmptyRows;
			onlyShowOutliers = oldOnlyShowOutliers;
			if (agpGUIInterface != null) {
				agpGUIInterface.notify("");
				agpGUIInterface.notify(false);
			}
		} else {
			visibleRows = null;
			computeViewDimLens();
			this.calculateStats();
		}
		// Puts back the column count saved before the scan, because the scan recomputed
		// viewDimLen[3] with hideEmptyCols off.
		if (oldHideEmptyCols)
			// Set old values, so when I hide empty columns I can still display the correct
			// number of columns
			{
			hideEmptyCols = true;
			viewDimLen[3] = oldnCols;
		}
		updateRows();
	}

	/**
	 * Build up a lookup table with the visible rows, this improves speed.
	 */
	public void updateRows() {
		// Update row lookup table
		hashTableSelRowCodes = new Hashtable<String, Integer>(viewDimLen[1]);
		// If a code occurs more than once, the map holds its last row, because later puts
		// overwrite earlier ones. getCodeSel stores and restores the indices, so the current
		// position is kept.
		vectorSelRowCodes = new Vector<String>(viewDimLen[1]);
		// Update the right positions
		for (int iRow = 0; iRow < viewDimLen[1]; iRow++) {
			String code = getCodeSel(1, iRow);
			hashTableSelRowCodes.put(code, iRow);
			vectorSelRowCodes.add(code);
		}
	}

	/**
	 * Build up a lookup table with the visible columns, this improves speed.
	 */
	public void updateCols() {
		// Update column lookup table
		hashTableSelColCodes = new Hashtable<String, Integer>(viewDimLen[3]);
		vectorSelColCodes = new Vector<String>(viewDimLen[3]);
		// Update the right positions
		for (int iCol = 0; iCol < viewDimLen[3]; iCol++) {
			String code = getCodeSel(3, iCol);
			hashTableSelColCodes.put(code, iCol);
			vectorSelColCodes.add(code);
		}
	}

	/**
	 * Takes a row code as string, looks up the table for the current selection and
	 * returns the first appearance in the table
	 * 
	 * and returns its position in the table.
	 * 
	 * @param rowCode
	 * @return the position in the table
	 */
	public int findFirstPosOfRowCode(String rowCode) {
		// This first lookup in Hash Table is criticall for speed
		// in case we have just one occurrence
		if (rowCode == null)
			return -1;
		if (rowCode.isEmpty())
			return -1;
		// Lookup order: the exact code first, then the first visible code that starts with
		// rowCode, then a wildcard match with ? and *. If translating the wildcards leaves the
		// input unchanged, the result is -1.
		Integer i = hashTableSelRowCodes.get(rowCode);
		if (i == null) {
			// Check for instancve in the case that a row is starting with rowCode
			for (int iRow = 0; iRow < vectorSelRowCodes.size(); iRow++) {
				if (vectorSelRowCodes.get(iRow).startsWith(rowCode))
					return hashTableSelRowCodes.get(vectorSelRowCodes.get(iRow));
			}

			// Check for wildcards
			if (rowCode.contains("?") || rowCode.contains("*")) {
				String regex = AgpCodeSel.wildCardsToPattern(rowCode);
				if (!regex.equals(rowCode)) { // check for wildcards
					Pattern p = Pattern.compile(regex);
					for (int iRow = 0; iRow < vectorSelRowCodes.size(); iRow++) {
						if (p.matcher(vectorSelRowCodes.get(iRow)).matches()) {
							return hashTableSelRowCodes.get(vectorSelRowCodes.get(iRow));
						}
					}
				} else
					return -1;
			} else
				return -1;
		} else return i;

		return -1;// not found
	}

	/**
	 * Takes a column  as string, looks up the table for the current selection and
	 * returns the first appearance in the table
	 * 
	 * and returns its position in the table.
	 * 
	 * @param colCode
	 * @return the position in the table
	 */
	public int findFirstPosOfColumnCode(String colCode) {
		// This first lookup in Hash Table is criticall for speed
		// in case we have just one occurrence
		if (colCode == null)
			return -1;
		if (colCode.isEmpty())
			return -1;
		// Same lookup order as findFirstPosOfRowCode, over the visible column codes.
		Integer i = hashTableSelColCodes.get(colCode);
		if (i == null) {
			// Check for instancve in the case that a row is starting with colCode
			for (int iCol = 0; iCol < vectorSelColCodes.size(); iCol++) {
				if (vectorSelColCodes.get(iCol).startsWith(colCode))
					return hashTableSelColCodes.get(vectorSelColCodes.get(iCol));
			}

			// Check for wildcards
			if (colCode.contains("?") || colCode.contains("*")) {
				String regex = AgpCodeSel.wildCardsToPattern(colCode);
				if (!regex.equals(colCode)) { // check for wildcards
					Pattern p = Pattern.compile(regex);
					for (int iCol = 0; iCol < vectorSelColCodes.size(); iCol++) {
						if (p.matcher(vectorSelColCodes.get(iCol)).matches()) {
							return hashTableSelColCodes.get(vectorSelColCodes.get(iCol));
						}
					}
				} else
					return -1;
			} else
				return -1;
		} else
			return i;

		return -1;// not found
	}

	/**
	 * Checks if the cells are empty
	 * 
	 * @param oldOnlyShowOutliers
	 * @return
	 */
	private boolean checkIfEmpty(boolean oldOnlyShowOutliers) {
		// Returns true when the cell counts as filled. In outlier mode that means the cell is an
		// outlier. Otherwise it means the value is not a Float, or its magnitude after evaluation
		// and comparison exceeds realZero. With realZero 0.001, a value of 0.0005 counts as empty.
		Long index = getIndex(dataIndex);
		if (oldOnlyShowOutliers && dataSet != null) {
			if (dataSet.isOutlier(index)) {
				return true;
			}
		} else {
			Object o = getValue(index);
			if (!(o instanceof Float))
				return true;
			else {
				float f = (Float) o;
				if(usesTableDefs && isHasEvaluators()) { //evaluate always
					// evaluate moves dataIndex and dimIndex entries temporarily, so storing and
					// restoring keeps the scan position intact.
					storeIndices(); // need indices for evaluating at this position
					f = evaluate(f,index);
					restoreIndices();
				}
				f = getFloatValue(f, index);
				if (Math.abs(f) > realZero)
					return true;
			}

		}
		return false;
	}

	/**
	 * Builds a lookup table for the columns
	 * 
	 * @param start
	 */
	public void buildVisibleCols(boolean start) {
		oldRow = -1;
		oldCol = -1;
		if (hideEmptyCols) {
			hideEmptyCols = false;
			computeViewDimLens();
			int nRows = getViewDimLen(1);
			int nColGroups = Math.max(1, getViewDimLen(HORIZONTAL_DIM_GROUP));
			int nRowGroups = Math.max(1, getViewDimLen(VERTICAL_DIM_GROUP));

			int nCols = getViewDimLen(3);
			visibleCols = new ArrayList<Integer>(nCols / 10 + 1);
			int totRec = Math.max(1, getViewDimLen(0)) * Math.max(1, getViewDimLen(2)) * nCols * nRows;
			int iRec = 0;
			if (agpGUIInterface != null) {
				agpGUIInterface.notify("Determine empty cols ..");
				agpGUIInterface.notify(new AgpMinMax(0, totRec));
			}
			for (int iCol = 0; iCol < nCols; iCol++) {
				boolean found = false;
				setIndexSel(3, iCol);
				for (int iRowGroup = 0; !found && iRowGroup < nRowGroups; iRowGroup++) {
					setIndexSel(0, iRowGroup);
					if (!found)
					for (int iColGroup = 0; !found && iColGroup < nColGroups; iColGroup++) {
						setIndexSel(2, iColGroup);
						if (!found)
						for (int iRow = 0; !found && iRow < nRows; iRow++) {
							setIndexSel(1, iRow);
							if (iRec++ % 1000 == 0 && agpGUIInterface != null)
								agpGUIInterface.notify(iRec);
							found = checkIfEmpty(onlyShowOutliers);
							if (found)

								visibleCols.add(new Integer(iCol));
							;
						}

					}
				}

			}
			if (agpGUIInterface != null) {
				agpGUIInterface.notify("");
				agpGUIInterface.notify(false);
			}
			viewDimLen[3] = visibleCols.size();

			hideEmptyCols = true;
		} else {
			visibleCols = null;
			computeViewDimLens();
			int nRows = getViewDimLen(1);
			int nCols = getViewDimLen(3);
		}
		updateCols();
	}

	/**
	 * returns a text corresponding to the current index
	 * 
	 * @param viewDim
	 *            the index of the view dimension
	 * @return text corresponding to the current index
	 */
	public String getTextViewDim(int viewDim) {
		String cur = new String();
		for (int iMerg = 0; iMerg < agpPivot.getNMerged(viewDim); iMerg++) {
			int dataDim = agpPivot.getMerged(viewDim, iMerg);
			cur += getTextDataDim(dataDim);
		}
		return cur;
	}

	/**
	 * returns a Key corresponding to the current index
	 * 
	 * @param viewDim
	 *            the index of the view dimension
	 * @return Unique Key corresponding to the current index
	 */
	public String getKey(int viewDim) {
		// With a single merged dimension the key is returned without separators.
		if (agpPivot.getNMerged(viewDim) == 1) {
			int dataDim = agpPivot.getMerged(viewDim, 0);
			return getKeyDataDim(dataDim, dataIndex[dataDim]);
		} else {

			StringBuilder cur = new StringBuilder(totLength);
			for (int iMerg = 0; iMerg < agpPivot.getNMerged(viewDim); iMerg++) {
				int dataDim = agpPivot.getMerged(viewDim, iMerg);
				cur.append(getKeyDataDim(dataDim, dataIndex[dataDim]));
				if (iMerg < agpPivot.getNMerged(viewDim) - 1)
					cur.append(dimSeparator);
			}
			return cur.toString();
		}
	}

	/**
	 * returns a Key corresponding to the index i
	 * 
	 * @param viewDim
	 *            the index of the view dimension
	 * @param i
	 *            the new index
	 * @return Unique Key corresponding to the current index
	 */
	public String getKey(int viewDim, int i) {
		if (i == -1)
			return "";
		setIndex(viewDim, i);
		return getKey(viewDim);
	}

	/**
	 * Returns a key to be displayed
	 * 
	 * @param viewDim
	 * @param iSel
	 *            position in the view
	 * @return
	 */
	public String getKeySelRaw(int viewDim, int iSel) {
		return getKey(viewDim, setIndexSel(viewDim, iSel));
	}

	/**
	 * Returns a Key for a certain Row, keeping the current indices
	 * 
	 * @param viewDim
	 * @param iSel
	 * @return
	 */
	public String getKeySel(int viewDim, int iSel) {
		storeIndices();
		String code = getKeySelRaw(viewDim, iSel);
		restoreIndices();
		return code;
	}

	private boolean isEmpty = false;

	public boolean isEmpty() {
		return isEmpty;
	}

	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	int nError = 0;

	/**
	 * set the value at the current index
	 * 
	 * @param o
	 *            new item
	 */
	public void setValue(Object o) {
		// Only the hash table is written, so without one nothing is stored. A put returning -1 is
		// counted and logged as a full table.
		long index = getIndex(dataIndex);
		int rc = 0;
		if (hasAgpHashTable) {
			if (myAgpHashTable instanceof AgpHashTableString)
				rc = ((AgpHashTableString) myAgpHashTable).put(index, (String) o);
			else
				rc = myAgpHashTable.put(index, (Float) o);
		}
		if (rc == -1)
			System.out.println(" Unexpected error, hash table full " + (++nError));

	}

	/**
	 * return the value at the current index
	 * 
	 * @return value at the current index
	 */
	public Object getValue() {
		if (isEmpty)
			return 0f;
		long index = getIndex(dataIndex);

		if (index == -1)
			return 0.f; // Outside screen bound.

		return getValue(index);

	}

	/**
	 * Returns the data value of cell (row, col)
	 * 
	 * @param row
	 *            the row
	 * @param col
	 *            the column
	 * @param mode
	 *            true if the value has to be returned, false: only the index
	 *            should be set (faster)
	 * @return the data value of cell (row, col)
	 */
	public Object getValue(int row, int col, boolean mode) {
		if (isEmpty)
			return 0f;
		if (row != oldRow) {
			setIndexSel(1, row);
			oldRow = row;
		}
		if (col != oldCol) {
			setIndexSel(3, col);
			oldCol = col;
		}
		long index = getIndex(dataIndex);
		if (!mode)
			return null;
		if (index == -1)
			return 0.f; // Outside screen bound.

		return getValue(index);

	}

	/**
	 * Returns the value at the given positions of the view dimensions
	 * 
	 * @param innerRow
	 * @param row
	 * @param innerCol
	 * @param col
	 * @return
	 */
	public Object getValue(int innerRow, int row, int innerCol, int col) {
		setIndexSel(VERTICAL_DIM_GROUP, row);
		setIndexSel(VERTICAL_DIM, innerRow);

		// With no horizontal group dimension, only the inner column is positioned.
		if (agpPivot.getNMerged(HORIZONTAL_DIM_GROUP) != 0) {
			setIndexSel(HORIZONTAL_DIM_GROUP, col);
			setIndexSel(HORIZONTAL_DIM, innerCol);
		} else
			setIndexSel(HORIZONTAL_DIM, innerCol);

		if (getType() == STRING) {
			long index = getIndex(dataIndex);
			if (index == -1)
				return ""; // Outside screen bound.
			return (String) getValue(index);
		} else
			return getFloatValue();

	}

	/**
	 * f[0] receives the evaluated current value. f[1] receives the evaluated value of the compared
	 * cell, or NaN when the compare mode is ONLY_VALUES or the compared cell is the current one.
	 */
	public float[] getFloat(float f[]) {
		f[0] = evaluate(f[0]);
		f[1] = Float.NaN;
		if (getCompareMode() != ONLY_VALUES) {
			long oldIndex = getIndex();
			int j = 0;
			for (int i : getCompareDim()) {
				oldDataIndex[i] = dataIndex[i];
				dataIndex[i] = getCompareItems()[j++];
			}
			long index = getIndex(dataIndex);
			if (index == oldIndex) {
				for (int i : getCompareDim())
					dataIndex[i] = oldDataIndex[i];
				return f;
			}
			Object o1 = getValue(index);
			if (o1 instanceof Float) {
				if (index != oldIndex)
					f[1] = (Float) o1;
				if (!Float.isNaN(f[1]))
					f[1] = evaluate(f[1], index);

			}

			for (int i : getCompareDim())
				dataIndex[i] = oldDataIndex[i];
			return f;
		} else
			return f;

	}

	public float getFirstFloat(float f[]) {
		if (getCompareMode() == ONLY_VALUES)
			return f[0];
		// In the VALUES_* modes the first figure is the plain value, and the comparison is
		// produced by getSecondFloat.
		if (hasSecondFloat())
			return f[0];

		float value = f[0];
		float compValue = f[1];
		if (Float.isNaN(compValue)) {
			return compValue;
		}

		// For value 110 and comparison 100: ONLY_PERCENT gives 10, ONLY_ABSOLUTE and
		// ABSOLUTE_PERCENT give 10, NORMALISE gives 1.1. A NaN comparison is passed through
		// unchanged, and magnitudes below compareThreshold become 0.
		float toReturn;
		if (getCompareMode() == ONLY_PERCENT) {
			toReturn = (value - compValue) / Math.abs(compValue) * 100;
		} else if (getCompareMode() == ONLY_ABSOLUTE || getCompareMode() == ABSOLUTE_PERCENT) {
			toReturn = (value - compValue);
		} else if (getCompareMode() == NORMALISE) {
			toReturn = value / Math.abs(compValue);
		} else if (getCompareMode() == ONLY_GTAP) {
			toReturn = (float) (Math.signum(value - compValue) * Math
					.abs((Math.log(Math.abs(value) + 1e-10) - Math.log(Math.abs(compValue) + 1e-10)) //
							* (value - compValue)));
		} else
			return 0f;
		if (Math.abs(toReturn) < getCompareThreshold()) {
			return 0f;
		} else
			return toReturn;

	}

	public boolean isFirstDimCompare() {
		if (getCompareMode() == ONLY_PERCENT || getCompareMode() == ONLY_ABSOLUTE || getCompareMode() == ONLY_GTAP
				|| getCompareMode() == NORMALISE)
			return true;
		else
			return false;
	}

	public boolean hasSecondFloat() {
		if (getCompareMode() == VALUES_PERCENT || getCompareMode() == VALUES_ABSOLUTE
				|| getCompareMode() == VALUES_NORMALIZE || getCompareMode() == ABSOLUTE_PERCENT
				|| getCompareMode() == VALUES_GTAP)
			return true;
		else
			return false;
	}
	
    /**
     * Returns the second float value of the comparison on the fly, e.g. for the
     * percentual change, the absolute change etc.
     * 
     * @param f
     * @return
     */
	public float getSecondFloat(float f[]) {
		if (!hasSecondFloat())
			return Float.NaN;
		float value = f[0];
		float compValue = f[1];
		if (Float.isNaN(compValue)) {
			return compValue;
		}

		// This is the second figure shown next to the value. For 110 against 100, VALUES_PERCENT
		// and ABSOLUTE_PERCENT give 10 (percent), VALUES_NORMALIZE gives 1.1, and VALUES_ABSOLUTE
		// gives 10. Modes without a second figure return NaN.
		float toReturn;
		if (getCompareMode() == VALUES_PERCENT || getCompareMode() == ABSOLUTE_PERCENT) {
			toReturn = (value - compValue) / Math.abs(compValue) * 100;
		} else if (getCompareMode() == VALUES_NORMALIZE) {
			toReturn = value / Math.abs(compValue);
		} else if (getCompareMode() == VALUES_ABSOLUTE) {
			toReturn = (value - compValue);
		} else if (getCompareMode() == VALUES_GTAP) {
			toReturn = (float) (Math.signum(value - compValue) * Math.abs((//
					Math.log(Math.abs(value) + 1e-10) - Math.log(Math.abs(compValue) + 1e-10)) //
							* (value - compValue)));

		} else
			return 0f;
		if (Math.abs(toReturn) < getCompareThreshold()) {
			return 0f;
		} else
			return toReturn;
	}

	/**
	 * Returns the float value of the compared value on the fly, e.g. for the percent
	 * values there is no need to store the all comparison tuple for each value.
	 * 
	 * @return percentual change of dataCod
	 */

	public float getFloatValue() {
		return getFloatValue(null, 0); // no objects

	}

	public float getFloatValue(Float o1, long index1) {
		long index;
		float value;
		if (o1 == null) {
			index = getIndex(dataIndex);
			if (index == -1)
				return Float.POSITIVE_INFINITY; // Outside screen bound.

			Object o = getValue(index);
			if (o instanceof String)
				return Float.NaN;

			value = (Float) o;
			value = evaluate(value, index);

			if (compareMode == 0)
				return value;
		} else {
			if (compareMode == 0)
				return o1;
			value = o1;
			index = index1;
		}

		// The compare dimensions are switched to the compared items to read the comparison cell,
		// then switched back. When that lands on the current cell, the value is compared with
		// itself.
		float compValue = Float.NaN;
		int j = 0;
		for (int i : getCompareDim()) {
			oldDataIndex[i] = dataIndex[i];
			dataIndex[i] = getCompareItems()[j++];
		}
		long indexnew = getIndex(dataIndex);
		if (index != indexnew) {

			Object f = getValue(indexnew);
			if (!(f instanceof Float)) {
				for (int i : getCompareDim())
					dataIndex[i] = oldDataIndex[i];
				return 0f;
			}
			compValue = (Float) getValue(indexnew);
			compValue = evaluate(compValue, indexnew);

			for (int i : getCompareDim()) {
				dataIndex[i] = oldDataIndex[i];
			}
		} else {
			if (o1 != null)
				return 0f;
			compValue = value;
		}

		float toReturn = 0f;
		if (Float.isNaN(compValue)) {
			toReturn = compValue;
		} else {
			// Results for value 110 and comparison 100: NORMALISE gives 1.1, or NaN when the value
			// is 0. ONLY_PERCENT gives 10, or 0 when the value is 0. ONLY_ABSOLUTE gives 10.
			// ONLY_GTAP gives sign(10) * |ln 110 - ln 100| * 10, about 0.95. For the other modes
			// toReturn stays 0, so they return 0 when compareThreshold is positive and the plain
			// value otherwise.
			if (compareMode == NORMALISE) {
				if (value != 0)
					return (value / compValue);
				else
					return Float.NaN; // Field is not defined here
			} else if (compareMode == ONLY_PERCENT)
				if (value != 0)
					toReturn = (value - compValue) / Math.abs(compValue) * 100;
				else
					toReturn = 0f; // Field is not defined here
			else if (compareMode == ONLY_GTAP) {
				toReturn = (float) (Math.signum(value - compValue) * Math
						.abs((Math.log(Math.abs(value) + 1e-10) - Math.log(Math.abs(compValue) + 1e-10)) //
								* (value - compValue)));
			} else if (compareMode == ONLY_ABSOLUTE)
				toReturn = (value - compValue);
		}
		// Results with a magnitude below compareThreshold are shown as 0. NORMALISE has already
		// returned and is not subject to this.
		if (Math.abs(toReturn) < compareThreshold)
			return 0f;
		if (compareMode == ONLY_PERCENT || compareMode == ONLY_GTAP || compareMode == ONLY_ABSOLUTE)
			return toReturn;
		else
			return value;

	}

	private boolean debug = false;
	private boolean[] showStatistics;

	/**
	 * @param viewDim
	 * 
	 * @return the code, the key or both, depending on codesAndKeys
	 */
	public String getCodeAndOrKey(int viewDim) {
		if (codesAndKeys == CODES_ONLY)
			return getCode(viewDim);
		else if (codesAndKeys == CODES_AND_KEYS)
			return getCode(viewDim) + " " + getKey(viewDim);
		else
			// KEYS_ONLY
			return getKey(viewDim);
	}

	/**
	 * returns a code corresponding to the current index, takes care of codesWithQuotes
	 * 
	 * @param viewDim
	 *            The ViewDim: 0,1,2,3
	 * @return code
	 */
	public String getCode(int viewDim) {
		String next;
		StringBuilder cur = new StringBuilder(totLength);
		if (codesWithQuotes)
			cur.append("'");

		if (agpPivot.getNMerged(viewDim) != 1) { // more than one dimension
													// merged on this level
			for (int iMerg = 0; iMerg < agpPivot.getNMerged(viewDim); iMerg++) {
				int dataDim = agpPivot.getMerged(viewDim, iMerg);
				next = getCodeDataDim(dataDim, dataIndex[dataDim]);
				cur.append(next);
				// Pads each merged code with spaces to its dimension's code length, so merged
				// codes line up in columns.
				if (fillUpMergedDims) {
					int addSpaces = codesLen[dataDim] - next.length();
					for (int i = 0; i < addSpaces; i++) {
						cur.append(" ");
					}
				}
				if (iMerg < agpPivot.getNMerged(viewDim) - 1
						&& !dimSeparator.equals("")) {
					if (codesWithQuotes) {
						cur.append("'");
						cur.append(dimSeparator);
						cur.append("'");
					} else
						cur.append(dimSeparator);
				}
			}
		} else // if there is only one dimension, no need for separators
		{
			int dataDim = agpPivot.getMerged(viewDim, 0);
			if (debug)
				System.out.println(viewDim + " " + dataDim + " " + dataIndex[dataDim]);
			cur.append((getCodeDataDim(dataDim, dataIndex[dataDim])));
		}

		if (codesWithQuotes)
			cur.append("'");

		return cur.toString();
	}

	/**
	 * returns a code corresponding to the index i
	 * 
	 * @param viewDim
	 *            The ViewDim: 0,1,2,3
	 * @param i
	 *            the new index
	 * @return the code
	 */
	public String getCode(int viewDim, int i) {
		if (i == -1)
			return "";
		setIndex(viewDim, i);
		return getCode(viewDim);
	}

	/**
	 * returns a code and Key corresponding to index i
	 * 
	 * @param viewDim
	 *            The ViewDim: 0,1,2,3
	 * @param i
	 * @return the code
	 */
	public String getCodeAndOrKey(int viewDim, int i) {
		if (i == -1)
			return "";
		setIndex(viewDim, i);
		return getCodeAndOrKey(viewDim);
	}

	/**
	 * Returns the length of the code corresponding to the current index
	 * 
	 * @param viewDim
	 * @return length of the code at the current index
	 */
	public int getCodesLen(int viewDim) {
		int totlen = 0;
		// Separators count 1, or 3 when codes are quoted, and quoted codes get 2 more for the
		// outer quotes. Two merged dimensions with code lengths 3 and 4 give 3 + 1 + 4 = 8, or 3 +
		// 3 + 4 + 2 = 12 with quotes. Each separator is counted as one character.
		if (agpPivot.getNMerged(viewDim) != 1) { // more than one dimension
													// merged on this level
			for (int iMerg = 0; iMerg < agpPivot.getNMerged(viewDim); iMerg++) {
				int dataDim = agpPivot.getMerged(viewDim, iMerg);
				totlen += getCodesLenDataDim(dataDim);
				if (iMerg < agpPivot.getNMerged(viewDim) - 1
						&& !dimSeparator.equals("")) {
					if (codesWithQuotes)
						totlen += 3;
					else
						totlen++;
				}
			}
		} else // if there is only one dimension, no need for separators
		{
			int dataDim = agpPivot.getMerged(viewDim, 0);
			totlen = getCodesLenDataDim(dataDim);
		}
		if (agpPivot.getNMerged(viewDim) > 0 && codesWithQuotes)
			totlen = totlen + 2; // extra quote quotes
		return totlen;
	}

	/**
	 * @param viewDim
	 *            the dimension of the current axis
	 * @param iSel
	 * 
	 *            the index
	 * @return Returns the code which is not the selected item of a certain view
	 *         axis
	 */
	public String getCodeSelRaw(int viewDim, int iSel) {
		if (codesAndKeys == CODES_ONLY)
			return getCode(viewDim, setIndexSel(viewDim, iSel));
		else if (codesAndKeys == CODES_AND_KEYS)
			return getCode(viewDim, setIndexSel(viewDim, iSel)) + " "
					+ getKey(viewDim, setIndexSel(viewDim, iSel));
		else
			// KEYS_ONLY
			return getKey(viewDim, setIndexSel(viewDim, iSel));
	}

	/**
	 * Gets the Code at the selected position
	 * 
	 * @param viewDim
	 * @param iSel
	 * @return
	 */
	public String getCodeSel(int viewDim, int iSel) {
		storeIndices();
		String code = getCodeSelRaw(viewDim, iSel);
		restoreIndices();
		if (code != null)
			return code;
		else
			// Empty cell
			return new String("");
	}

	/**
	 * Returns the position of toFind
	 * 
	 * @param viewDim
	 * @param toFind
	 * @return the position of toFind, -1 if not found
	 */
	public int findCodeSelPos(int viewDim, String toFind) {
		if (toFind == null)
			return -1;
		if (toFind.equals(""))
			return -1;
		storeIndices();
		int ipos = -1;
		for (int i = 0; i < getViewDimLen(viewDim); i++) {
			if (toFind.equals(getCodeSelRaw(viewDim, i))) {
				ipos = i;
				break;

			}
		}
		restoreIndices();

		return ipos;
	}

	/**
	 * Returns the position of the code
	 * 
	 * @param viewDim
	 * @param toFind
	 * @return the position of toFind, -1 if not found
	 */
	public int findCodePos(int viewDim, String toFind) {
		if (toFind == null)
			return -1;
		if (toFind.equals(""))
			return -1;
		storeIndices();
		int ipos = -1;
		for (int i = 0; i < getViewDimLen(viewDim); i++) {
			if (toFind.equals(getCodeSel(viewDim, i))) {
				ipos = i;
				break;

			}
		}
		restoreIndices();

		return ipos;
	}

	/**
	 * Store the current index in the oldDataIndex so it can by restored by
	 * restoreIndices
	 */
	public void storeIndices() {
		// getFloat and getFloatValue write this same buffer for the compare dimensions. Calling
		// them between a store and its restore can change what is restored.
		for (int iDim = 0; iDim < nViewportDim; iDim++)
			oldDataIndex[iDim] = dataIndex[iDim];

	}

	/** Restore the old index */
	public void restoreIndices() {
		for (int iDim = 0; iDim < nViewportDim; iDim++)
			dataIndex[iDim] = oldDataIndex[iDim];
	}

	public int getMerged(int dim, int i) {
		return agpPivot.getMerged(dim, i);
	}

	public int[][] getMerged() {
		return agpPivot.getMerged();
	}

	public int getNMerged(int iDim) {
		return agpPivot.getNMerged(iDim);
	}

	public void setDataIndex(int[] dataIndex) {
		this.dataIndex = dataIndex;
	}

	public int[] getDataIndex() {
		return dataIndex;
	}

	public int getDataIndex(int iDim) {
		return dataIndex[iDim];
	}

	/**
	 * Sets the DimIndex table which allows to make sub-tables and to rearrange the
	 * order of elements
	 * 
	 * @param iDim
	 * @param dimIndex
	 */
	public void setDimIndex(int iDim, int dimIndex[]) {
		this.dimIndex[iDim] = dimIndex;
		calculateDimLens();
	}

	/**
	 * Sets an element of the DimIndex table
	 * 
	 * @param iDim
	 * @param iEle
	 * @param v
	 */
	public void setDimIndex(int iDim, int iEle, int v) {
		dimIndex[iDim][iEle] = v;
	}

	public int[] getDimIndex(int iDim) {
		return dimIndex[iDim];
	}

	public int getDimIndex(int iDim, int iEle) {
		return dimIndex[iDim][iEle];
	}

	public void setHasLinks(int iDim, boolean hasLinks) {
		for (int j = 0; j < this.hasLinks.length; j++)
			this.hasLinks[j] = false;
		this.hasLinks[iDim] = hasLinks;
	}

	public void setHasTooltips(int iDim, boolean hasTooltips) {
		this.hasTooltips[iDim] = hasTooltips;
	}

	public void setHasPdfs(int iDim, boolean hasPdfs) {
		this.hasPdfs[iDim] = hasPdfs;
	}

	/**
	 * Sets the length of the DimIndex table
	 * 
	 * @param iDim
	 * @param dimIndexLen
	 */
	public void setDimIndexLen(int iDim, int dimIndexLen) {
		this.dimIndexLen[iDim] = dimIndexLen;
		dimLen[iDim] = calculateDimLen(iDim);
	}

	public int getDimIndexLen(int iDim) {
		return dimIndexLen[iDim];
	}

	public void setViewIndex(int[] viewIndex) {
		this.viewIndex = viewIndex;
	}

	public int[] getViewIndex() {
		return viewIndex;
	}

	/**
	 * The selection is dropped (null, meaning every position is shown) when no merged dimension
	 * has aggregations. Otherwise it is rebuilt from every position whose aggregation mode is not
	 * AGGREG_BOTTOM.
	 */
	public void deselectBottomAggregates(int viewDim) {

		selItems[viewDim] = null;
		boolean isAggreg = false;
		for (int i = 0; i < agpPivot.getNMerged(viewDim) && !isAggreg; i++) {
			int jDim = agpPivot.getMerged(viewDim, i);
			isAggreg = hasAggregs[jDim];
		}

		if (!isAggreg)
			return;

		selItems[viewDim] = new ArrayList<Integer>();
		for (int i = 0; i < getViewDimLen(viewDim); i++) {
			setIndex(viewDim, i);

			if (!(getAggregDim(viewDim, viewDim) == AGGREG_BOTTOM))
				selItems[viewDim].add(i);
		}

		computeViewDimLens();

	}

	public void setHasAggregs(int iDim, boolean hasAggregs) {
		this.hasAggregs[iDim] = hasAggregs;
	}

	public boolean getHasAggregs(int iDim) {
		return hasAggregs[iDim];
	}

	public void setUsesTableDefs(boolean usesTableDefs) {
		this.usesTableDefs = usesTableDefs;
		// Update dimension lens
		calculateDimLens();
	}

	public boolean isUsesTableDefs() {
		return usesTableDefs;
	}

	public void setKeys(String[][] keys) {
		this.keys = keys;
	}

	public void setHasKeys(boolean hasKeys, int iDim) {
		this.hasKeys[iDim] = hasKeys;
	}

	public boolean getHasKeys(int iDim) {
		return hasKeys[iDim];
	}

	public void setOldDataIndex(int[] oldDataIndex) {
		this.oldDataIndex = oldDataIndex;
	}

	public void setKeysLen(int[] keysLen) {
		this.keysLen = keysLen;
	}

	public int[] getKeysLen() {
		return keysLen;
	}

	private boolean showStats = false;
	private ArrayList<String> statistics = new ArrayList<String>();
	private int nStats = 0;

	/**
	 * 
	 * 
	 * @param viewDim
	 * @return A boolean depending if the view dimension contains a statistics dim
	 * 
	 */
	public boolean hasViewDimStats(int viewDim) {
		for (int iDim = 0; iDim < agpPivot.getNMerged(viewDim); iDim++) {
			if (showStatistics[agpPivot.getMerged(viewDim, iDim)]) {
				return true;
			}

		}
		return false;
	}

	/**
	 * 
	 * Translate the statistics string into an array of indices
	 * @return an array of indices
	 */
	public int[] getStatsIndices() {
		int[] ii = new int[statistics.size()];
		int nStat = 0;
		for (String s : statistics) {
			int ipos = stats.valueOf(s).ordinal();
			if (ipos != -1)
				ii[nStat++] = ipos;
		}
		return ii;
	}

	private boolean zeroAsMissingValue = true;

	public boolean isZeroAsMissingValue() {
		return zeroAsMissingValue;
	}

	public void setZeroAsMissingValue(boolean v) {
		zeroAsMissingValue = v;
	}

	boolean onlyShowOutliers = false;
	private AgpMapClasses dataSet;
	private int statDim;

	public boolean isOnlyShowOutliers() {
		return onlyShowOutliers;
	}

	public void setOnlyShowOutliers(boolean v) {
		onlyShowOutliers = v;
	}

	/**
	 * Sort of a wrapper for setStatistics
	 * 
	 * @param newStatistics:
	 *            A string containing different statistics.
	 * @return false if newStatistics is null, otherwise true.
	 */
	public boolean setStatistics(String newStatistics) {
		if (newStatistics == null)
			return false;

		Vector<String> sss = new Vector<String>();
		// Splits on any non-word character, so "Mean, Median" becomes {Mean, Median}. Names must
		// match the stats constants exactly, because getStatsIndices uses Enum.valueOf, which
		// throws IllegalArgumentException for unknown names.
		for (String s : newStatistics.split("\\W"))
			if (!s.isEmpty())
				sss.add(s);
		return setStatistics(sss.toArray());
	}

	public boolean setStatistics(Object newStatistics[]) {
		// An empty array turns the statistics display off. null keeps the previous list but also
		// turns the display off.
		boolean test = (newStatistics != null) ? newStatistics.length != 0 : false; // Check for
																					// correct
																					// statistics;

		if (newStatistics != null) {
			statistics.clear(); // clear old statistics
			for (Object o : newStatistics) {
				statistics.add(o.toString());
			}
		}
		nStats = statistics.size();
		setShowStatistics(test);

		return true;
	}

	protected ArrayList<String> getStatistics() {
		return statistics;
	}

	public void setShowStatistics(boolean v) {
		for (int iDim = 0; iDim < nDim; iDim++)
			showStatistics[iDim] = false;

		showStats = v;
		if (v == true) {
			// Statistics always live on the last data dimension merged on the vertical axis. Only
			// that dimension's flag is set.
			int nLastPos = agpPivot.getNMerged(VERTICAL_DIM) - 1;
			showStatistics[agpPivot.getMerged(VERTICAL_DIM, nLastPos)] = true;
		}
		addStats(VERTICAL_DIM);
	}

	public boolean isShowStatics(int iDim) {
		return showStatistics[iDim];
	}

	public int getNStats() {
		return nStats;
	}

	public void addStats(int viewDim) {
		// Keep track of the dimension which will have the statistics
		dimLen[statDim] = calculateDimLen(statDim);
		if (selItems[viewDim] == null)
			return;
		int nLastPos = agpPivot.getNMerged(VERTICAL_DIM) - 1;
		int iDim = agpPivot.getMerged(VERTICAL_DIM, nLastPos);
		statDim = iDim;
		nStats = 0;
		dimLen[iDim] = calculateDimLen(iDim);
		// start is the full length with no statistics counted, because nStats is 0 here. When the
		// statistics dimension is the only one merged on this view dimension, start is the first
		// statistics slot. Every possible slot from start to start + MAXSTATS - 1 is removed from
		// the selection. The chosen statistics are then put at the head of the selection in the
		// given order. With 8 data rows and Mean, Median chosen, the selection becomes {10, 11, 0,
		// 1, ...}.
		int start = fullViewDimLen[viewDim] = calculateFullViewDimLen(viewDim);
		for (int j = 0; j < MAXSTATS; j++) // remove last elements
			selItems[viewDim].remove((Integer) (j + start));
		int pos = 0;
		for (int j : getStatsIndices()) {
			// Add the freeEval
			if (j == stats.freeEval.ordinal()) {
				if (usesTableDefs && dimIndex[statDim] != null)
					itemNames[statDim][dimIndexLen[iDim] - MAXSTATS + j] = dataSet
							.getFreeEvalStatement();
				else
					codes[statDim][dims[statDim] - MAXSTATS + j] = dataSet
							.getFreeEvalStatement();
			}
			selItems[viewDim].add(pos++, j + start);
		}
		nStats = statistics.size();
		dimLen[iDim] = calculateDimLen(iDim); // update
		fullViewDimLen[viewDim] = calculateFullViewDimLen(viewDim);

	}

	/**
	 * Returns number of cells on the current selection
	 * 
	 * @return
	 */
	public long getCells() {
		// Group axes count at least once even when empty, so with no groups, 10 rows and 5 columns
		// give 50 cells.
		return Math.max(1, getViewDimLen(0)) * Math.max(1, getViewDimLen(2)) * getViewDimLen(3) * getViewDimLen(1);
	}

	public int getStatDim() {
		return statDim;
	}

	/**
	 * Calculates the statistics
	 */
	public void calculateStats() {
		dataSet.ini(1, isOnlyShowOutliers()); // Reset the data
		if (type != FLOAT)
			return;
		if ((showStats || onlyShowOutliers)) {
			if (myAgpHashTable != null) {

				// Outlier mode is off while computing so that getValue returns real values and the
				// rows are all rows of the selection, not only the outlier rows (which hidden empty
				// rows then are too, so that is off as well). Both are restored afterwards.
				boolean isOnlyshowOutliersOld = isOnlyShowOutliers();
				boolean hideEmptyRowsOld = hideEmptyRows;
				hideEmptyRows &= !isOnlyshowOutliersOld;
				setOnlyShowOutliers(false);
				computeViewDimLens();
				dataSet.putBoolean("ZerosAsMissingValues", zeroAsMissingValue);
				int firstStat;
				int nLastPos = agpPivot.getNMerged(VERTICAL_DIM) - 1;
				statDim = agpPivot.getMerged(VERTICAL_DIM, nLastPos);

				// firstStat is the first reserved statistics slot, e.g. dims 20 and MAXSTATS 12
				// give 8.
				if (usesTableDefs && dimIndex[statDim] != null)
					firstStat = dimIndexLen[statDim] - MAXSTATS;
				else
					firstStat = dims[statDim] - MAXSTATS;
				// totRec counts column cells over all groups, excluding rows. It sizes the progress
				// bar and, with the MAXSTATS statistics cells of each column, the temporary hash
				// table storage (so that the next computation removes all of them), while
				// agpMapClasses gets room for every row as well.
				int totRec = Math.max(1, getViewDimLen(0)) * Math.max(1, getViewDimLen(2)) * getViewDimLen(3);
				myAgpHashTable.storeTemp(totRec * MAXSTATS); // store temporary hash table

				agpMapClasses.ini(1, totRec * getViewDimLen(1));
				if (agpGUIInterface != null) {
					agpGUIInterface.notify("Outlier detection ..");
					agpGUIInterface.notify(new AgpMinMax(0, totRec));
				}
				int iRec = 0;
				// Initalize indices for the statistics calulation
				indicesForStats = new TreeSet<Long>();
				for (int iRowGroup = 0; iRowGroup < Math.max(1, getViewDimLen(0)); iRowGroup++) {
					setIndexSel(0, iRowGroup);
					for (int iCCol = 0; iCCol < Math.max(1, getViewDimLen(2)); iCCol++) {
						setIndexSel(2, iCCol);
						for (int iCol = 0; iCol < getViewDimLen(3); iCol++) {
							if (iRec++ % 100 == 0 && agpGUIInterface != null)
								agpGUIInterface.notify(iRec);
							setIndexSel(3, iCol);
							dataSet.calculateOutliers();
							dataSet.addStatsToCube(firstStat, statDim, indicesForStats);
							agpMapClasses.addObs();
						}
					}
				}
				agpMapClasses.doneAddingObs();
				setOnlyShowOutliers(isOnlyshowOutliersOld);
				hideEmptyRows = hideEmptyRowsOld;
				computeViewDimLens();
			}
		} else if (myAgpHashTable != null)
			// Only this version to trigger garbage collection
			myAgpHashTable.storeTemp(-1); // Global version

		if (agpGUIInterface != null)
			agpGUIInterface.notify(false);

	}

	private AgpGUIInterface agpGUIInterface;

	/**
	 * @param agpGUIInterface
	 *            The agpGUIInterface to set.
	 */
	public void setAgpGUIInterface(AgpGUIInterface agpGUIInterface) {
		this.agpGUIInterface = agpGUIInterface;
	}

	/**
	 * @return Returns the dataSet.
	 */
	public AgpMapClasses getDataSet() {
		return dataSet;
	}

	protected AgpMapClasses getAgpMapClasses() {
		return agpMapClasses;
	}

	protected void setAgpMapClasses(AgpMapClasses agpMapClasses) {
		this.agpMapClasses = agpMapClasses;
	}

	public int[] getItemsLen() {
		return itemsLen;
	}

	public AgpGUIInterface getAgpGUIInterface() {
		return agpGUIInterface;
	}

	public String getLanguage() {
		if (agpGUIInterface != null) {
			String language = agpGUIInterface.getProperty("language");
			if (language == null)
				return "English";
			else if (language.isEmpty())
				return "English";
			else
				return language;
		} else
			return "English";
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Whether to use or do not evaluate the string
	 * 
	 * @param hasEvaluators
	 */

	public void setHasEvaluators(boolean hasEvaluators) {
		this.hasEvaluators = hasEvaluators;
	}

	public boolean isHasEvaluators() {
		return hasEvaluators;
	}

	private boolean editable = false;

	/**
	 * Whether the table can be edited or not
	 * 
	 * @param b
	 */
	public void setEditable(boolean b) {
		editable = b;
	}

	public boolean isEditable() {
		return editable;
	}

	private DefaultCellEditor tableCellEditor = null;

	private DefaultCellEditor[] tableCellEditors = null;

	public TableCellEditor getDefaultEditor() {
		return tableCellEditor;
	}

	/**
	 * The editor is chosen by the position in data dimension 1 after positioning on the column. A
	 * missing editor array or an out-of-range position falls back to the default editor.
	 */
	public DefaultCellEditor getDefaultEditor(int iCol) {
		setIndex(3, iCol);
		int column = dataIndex[1];

		if (tableCellEditors == null)
			return tableCellEditor;
		if (column >= tableCellEditors.length)
			return tableCellEditor;
		return tableCellEditors[column];

	}

	public void setDefaultEditor(DefaultCellEditor newTableCellEditor) {
		this.tableCellEditor = newTableCellEditor;
	}

	public void setDefaultEditors(DefaultCellEditor newTableCellEditors[]) {
		this.tableCellEditors = newTableCellEditors;
	}

	float[] defaults = null;

	public void setDefaults(float defaults[]) {
		this.defaults = defaults;
	}

	public boolean hasDefaults() {
		if (defaults != null)
			return true;
		else
			return false;
	}

	public int getDefaultsLength() {
		if (defaults != null)
			return defaults.length;
		else
			return 0;
	}

	/**
	 * Positions the column and the row by full position, with no selection mapping, and uses the
	 * flat index into defaults. Indices past the array give null.
	 */
	public Float getDefaults(int iCol, int iRow) {
		setIndex(3, iCol);
		setIndex(1, iRow);
		int index = (int) getIndex();
		if (defaults == null)
			return null;
		if (index >= defaults.length)
			return null;
		return defaults[index];

	}

	/**
	 * Writes into the plain array x and never into the hash table.
	 */
	public void setValue(int row, int col, float o) {
		if (row != oldRow) {
			setIndexSel(1, row);
			oldRow = row;
		}
		if (col != oldCol) {
			setIndexSel(3, col);
			oldCol = col;
		}
		long index = getIndex(dataIndex);
		if (index != -1)
			x[(int) index] = o;

	}

	private float compareThreshold = 0;

	public float getCompareThreshold() {
		return compareThreshold;
	}

	public void setCompareThreshold(float f) {
		compareThreshold = f;
	}

	public void resetCodeLen() {
		for (int iDim = 0; iDim < nDim; iDim++)
			codesLen[iDim] = oriCodesLen[iDim];
	}

	public void setCodeLen(int iDim, int codeLen) {
		codesLen[iDim] = codeLen;
	}

	public void setFillUpMergedDims(boolean b) {
		this.fillUpMergedDims = b;
	}

	public boolean isFillUpMergedDims() {
		return this.fillUpMergedDims;
	}

	public int[] getNMerged() {
		return agpPivot.getNMerged();
	}

	public void resetTableInfo() {
		for (int j = 0; j < hasLinks.length; j++)
			hasLinks[j] = false;
		links = null;

		for (int j = 0; j < hasTooltips.length; j++)
			hasTooltips[j] = false;
		tooltips = null;

		for (int j = 0; j < hasPdfs.length; j++)
			hasPdfs[j] = false;
		pdfs = null;

		for (int j = 0; j < hasColorModes.length; j++)
			hasColorModes[j] = false;
		colorModes = null;

		for (int j = 0; j < hasAggregs.length; j++) {
			hasAggregs[j] = false;
			aggregs[j] = null;
		}
		for (int j = 0; j < hasStyles.length; j++) {
			hasStyles[j] = false;
			styles[j] = null;
		}

		for (int j = 0; j < hasEdges.length; j++) {
			hasEdges[j] = false;
			edges[j] = null;
		}

		for (int j = 0; j < hasNodes.length; j++) {
			hasNodes[j] = false;
			nodes[j] = null;
		}

	}

	public AgpPivot getAgpPivot() {
		return agpPivot;
	}

	public void setAgpPivot(AgpPivot agpPivot) {
		this.agpPivot = agpPivot;
	}
}
