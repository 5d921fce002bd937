package de.brisavia.tableView;

/**
 * The pivot of a data cube: which data dimensions are merged into which viewport dimension.
 * Viewport dimensions are 0 row groups, 1 rows, 2 column groups, 3 columns, 4 animation and 5 and
 * up the combo boxes above the table. merged[v][k] is the data dimension in slot k of viewport v,
 * nMerged[v] counts the occupied slots. The arrays are handed out as they are, so the pivot dialog
 * (GUIElements.AgpTranspoSliders) edits them in place.
 * 
 * The default pivot puts data dimension 0 into the rows, 1 into the columns and every further
 * data dimension into a box of its own (data dimension 2 into viewport 5, 3 into 6 ...).
 */
public class AgpPivot {

	private int nViewportDim;
	private int nDim;

	/**
	 * merged[viewDim][slot] = data dimension; each row has room for all data dimensions
	 */
	private int[][] merged;

	/**
	 * number of occupied slots per viewport dimension
	 */
	private int[] nMerged;

	/**
	 * Copy kept by storeMergedLst
	 */
	private int[][] storedMerged;
	private int[] storedNMerged;

	/**
	 * Creates the default pivot
	 * 
	 * @param nViewportDim
	 *            number of viewport dimensions (data dimensions + 3)
	 * @param nDim
	 *            number of data dimensions
	 */
	public AgpPivot(int nViewportDim, int nDim) {
		this.nViewportDim = nViewportDim;
		this.nDim = nDim;
		merged = new int[nViewportDim][Math.max(1, nDim)];
		nMerged = new int[nViewportDim];
		for (int iDim = 0; iDim < nDim; iDim++) {
			int viewDim;
			if (iDim == 0) {
				viewDim = AgpDataCube.VERTICAL_DIM;
			} else if (iDim == 1) {
				viewDim = AgpDataCube.HORIZONTAL_DIM;
			} else {
				viewDim = AgpDataCube.BOXES + iDim - 2;
			}
			if (viewDim < nViewportDim) {
				merged[viewDim][nMerged[viewDim]++] = iDim;
			}
		}
	}

	/**
	 * @return the data dimension in slot i of viewport dimension viewDim
	 */
	public int getMerged(int viewDim, int i) {
		return merged[viewDim][i];
	}

	/**
	 * @return the merged lists of all viewport dimensions (the live array)
	 */
	public int[][] getMerged() {
		return merged;
	}

	/**
	 * @return number of data dimensions merged into viewport dimension viewDim
	 */
	public int getNMerged(int viewDim) {
		return nMerged[viewDim];
	}

	/**
	 * @return the number of merged data dimensions per viewport dimension (the live array)
	 */
	public int[] getNMerged() {
		return nMerged;
	}

	/**
	 * Copies the given lists into the pivot; rows shorter than the number of data dimensions are
	 * padded with 0.
	 */
	public void setMerged(int[][] newMerged) {
		for (int viewDim = 0; viewDim < nViewportDim; viewDim++) {
			for (int i = 0; i < merged[viewDim].length; i++) {
				if (viewDim < newMerged.length && i < newMerged[viewDim].length) {
					merged[viewDim][i] = newMerged[viewDim][i];
				} else {
					merged[viewDim][i] = 0;
				}
			}
		}
	}

	/**
	 * Copies the given counts into the pivot; missing entries count 0.
	 */
	public void setNMerged(int[] newNMerged) {
		for (int viewDim = 0; viewDim < nViewportDim; viewDim++) {
			if (viewDim < newNMerged.length) {
				nMerged[viewDim] = Math.min(newNMerged[viewDim], merged[viewDim].length);
			} else {
				nMerged[viewDim] = 0;
			}
		}
	}

	/**
	 * Keeps a copy of the current pivot (the callers take it before the pivot changes)
	 */
	public void storeMergedLst() {
		storedMerged = new int[nViewportDim][];
		storedNMerged = new int[nViewportDim];
		for (int viewDim = 0; viewDim < nViewportDim; viewDim++) {
			storedMerged[viewDim] = merged[viewDim].clone();
			storedNMerged[viewDim] = nMerged[viewDim];
		}
	}

	/**
	 * @return the number of data dimensions
	 */
	public int getNDim() {
		return nDim;
	}

	/**
	 * Writes the pivot as text, viewport dimensions separated by ';', slots by ','. Example:
	 * ";0;;1;;2" for the default pivot of three data dimensions.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (int viewDim = 0; viewDim < nViewportDim; viewDim++) {
			if (viewDim > 0) {
				b.append(';');
			}
			for (int i = 0; i < nMerged[viewDim]; i++) {
				if (i > 0) {
					b.append(',');
				}
				b.append(merged[viewDim][i]);
			}
		}
		return b.toString();
	}

	/**
	 * Reads a pivot written by toString. It is taken only if it names every data dimension exactly
	 * once and rows and columns are not empty.
	 * 
	 * @return true if the pivot was taken
	 */
	public boolean fromString(String s) {
		if (s == null) {
			return false;
		}
		String[] viewDims = s.split(";", -1);
		if (viewDims.length != nViewportDim) {
			return false;
		}
		int[][] newMerged = new int[nViewportDim][merged[0].length];
		int[] newNMerged = new int[nViewportDim];
		boolean[] used = new boolean[nDim];
		try {
			for (int viewDim = 0; viewDim < nViewportDim; viewDim++) {
				if (viewDims[viewDim].trim().isEmpty()) {
					continue;
				}
				for (String tok : viewDims[viewDim].split(",")) {
					int dataDim = Integer.parseInt(tok.trim());
					if (dataDim < 0 || dataDim >= nDim || used[dataDim]) {
						return false;
					}
					used[dataDim] = true;
					newMerged[viewDim][newNMerged[viewDim]++] = dataDim;
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}
		for (boolean u : used) {
			if (!u) {
				return false;
			}
		}
		if (newNMerged[AgpDataCube.VERTICAL_DIM] == 0 || (nDim > 1 && newNMerged[AgpDataCube.HORIZONTAL_DIM] == 0)) {
			return false;
		}
		setMerged(newMerged);
		setNMerged(newNMerged);
		return true;
	}
}
