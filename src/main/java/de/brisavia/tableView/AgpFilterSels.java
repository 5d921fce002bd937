package de.brisavia.tableView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

/**
 * Applies the predefined groups picked in AgpFilterSelsDiag to one viewport dimension: only the
 * elements whose selection list (the "sel" of their XML item) holds one of the picked group keys
 * stay selected. "show all" selects every element again.
 */
public class AgpFilterSels {

	/**
	 * Entry of AgpFilterSelsDiag that selects all elements
	 */
	public static final String SHOW_ALL = "show all";

	private AgpDataView agpDataView;
	private int myDim;

	/**
	 * Filters and redraws the view
	 * 
	 * @param agpDataView
	 *            the view
	 * @param sels
	 *            the picked list entries, e.g. "EU   ( 27 European Union)"; the key is the text
	 *            before the first blank
	 * @param myDim
	 *            the viewport dimension filtered
	 */
	public AgpFilterSels(AgpDataView agpDataView, Object[] sels, int myDim) {
		this.agpDataView = agpDataView;
		this.myDim = myDim;
		ArrayList<Integer> selection = getSelection(sels);
		if (selection == null) {
			return;
		}
		AgpDataCube cube = agpDataView.getAgpDataCube();
		cube.setSelItems(selection, myDim);
		if (cube.hasViewDimStats(myDim)) {
			cube.addStats(myDim);
		}
		agpDataView.getFirstTableIndex()[Math.min(myDim, agpDataView.getFirstTableIndex().length - 1)] = 0;
		agpDataView.updateDim(myDim);
	}

	/**
	 * @return the positions of the viewport dimension that belong to one of the picked groups,
	 *         null if nothing can be filtered
	 */
	ArrayList<Integer> getSelection(Object[] sels) {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		if (sels == null || cube.getNMerged(myDim) == 0) {
			return null;
		}
		HashSet<String> keys = new HashSet<String>();
		boolean showAll = false;
		for (Object o : sels) {
			String s = o.toString().trim();
			if (s.equals(SHOW_ALL)) {
				showAll = true;
			}
			int blank = s.indexOf(' ');
			keys.add(blank == -1 ? s : s.substring(0, blank));
		}
		int len = cube.getFullLengthOfViewDim(myDim);
		if (cube.hasViewDimStats(myDim)) {
			len -= AgpDataCube.MAXSTATS;
		}
		int dataDim = cube.getMerged(myDim, 0);
		Vector<String>[] itemSels = cube.getItemSels()[dataDim];
		ArrayList<Integer> selection = new ArrayList<Integer>();
		cube.storeIndices();
		for (int i = 0; i < len; i++) {
			if (showAll) {
				selection.add(i);
				continue;
			}
			cube.setIndex(myDim, i);
			int index = cube.getDataIndex(dataDim);
			if (itemSels != null && index < itemSels.length && itemSels[index] != null) {
				for (String key : itemSels[index]) {
					if (keys.contains(key)) {
						selection.add(i);
						break;
					}
				}
			}
		}
		cube.restoreIndices();
		return selection;
	}
}
