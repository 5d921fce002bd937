package de.brisavia.gdxio;

import com.gams.api.gdx;

import de.brisavia.utils.AgpHashTable;
import de.brisavia.utils.AgpHashTableString;
import de.brisavia.utils.AgpMinMax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observer;

/**
 * Reads one symbol of a GdxFile into a sparse AgpHashTable, as the data viewer (AgpSpread),
 * GamsTrac and CheckJacobian need it.
 * <p>
 * Each dimension gets its codes from the smallest one-dimensional set of the file that holds
 * every label used in that dimension (its name becomes the dimension name, its element texts
 * the keys); without such a set the codes are the labels in the order they first occur and the
 * dimension is named dim1, dim2, ... A value is stored under the linear index
 * pos(0) + pos(1)*size(0) + pos(2)*size(0)*size(1) + ..., so the first dimension varies fastest,
 * as AgpDataCube.getIndex reads it. Parameters, variables and equations store their (level)
 * value as float; sets store their element text (or "yes") in an AgpHashTableString. A scalar
 * gets one dimension holding the symbol name. Acronym values map to their names in
 * getAcronyms(); xMin/xMax span the other finite values.
 */
public class GdxParam {

	private String symbol;
	private GdxFile gdxFile;

	private AgpHashTable agpHashTable;
	private int nDims;
	private int[] dimSize;
	private String[][] codes;
	private int[] codesLen;
	private String[] dimNames;
	private String[][] keys;
	private int[] keysLen;
	private float xMin;
	private float xMax;
	private HashMap<Float, String> acronyms;

	/**
	 * Reads symbol from gdxFile at once; an unknown symbol gives one empty dimension.
	 */
	public GdxParam(String symbol, GdxFile gdxFile) {
		this.symbol = symbol;
		this.gdxFile = gdxFile;
		reload();
	}

	/**
	 * Rereads the symbol from the file (e.g. after a model run has rewritten it).
	 */
	public void reload() {
		int symDims = gdxFile.getDimsForSymbolName(symbol);
		boolean isScalar = symDims == 0;
		nDims = Math.max(1, symDims);
		acronyms = new HashMap<Float, String>();

		// labels used per dimension, in the order they first occur
		ArrayList<ArrayList<String>> used = new ArrayList<ArrayList<String>>(nDims);
		ArrayList<HashMap<String, Integer>> usedPos = new ArrayList<HashMap<String, Integer>>(nDims);
		for (int iDim = 0; iDim < nDims; iDim++) {
			used.add(new ArrayList<String>());
			usedPos.add(new HashMap<String, Integer>());
		}
		if (isScalar) {
			used.get(0).add(symbol);
			usedPos.get(0).put(symbol.toLowerCase(), 0);
		}

		int nRec = 0;
		int[][] recPos = new int[0][];
		double[] recVal = new double[0];
		String[] recText = null;
		boolean isSet = false;

		gdx gdxio = gdxFile.getgdxio();
		int[] rcc = new int[1];
		int[] symNr = new int[1];
		int[] nrec = new int[1];
		if (symDims < 0) {
			System.err.println("GdxParam: symbol '" + symbol + "' not found in " + gdxFile.getFileName());
		} else if (gdxio.OpenRead(gdxFile.getFileName(), rcc) == 0) {
			System.err.println("GdxParam: cannot read " + gdxFile.getFileName() + " (" + rcc[0] + ")");
		} else {
			for (int i = 1; i <= gdxio.AcronymCount(); i++) {
				String[] name = new String[1];
				String[] text = new String[1];
				int[] index = new int[1];
				gdxio.AcronymGetInfo(i, name, text, index);
				acronyms.put((float) gdxio.AcronymValue(index[0]), name[0]);
			}
			if (gdxio.FindSymbol(symbol, symNr) == 1 && gdxio.DataReadStrStart(symNr[0], nrec) == 1) {
				String[] sa = new String[1];
				int[] dim = new int[1];
				int[] type = new int[1];
				gdxio.SymbolInfo(symNr[0], sa, dim, type);
				isSet = type[0] == 0 || type[0] == 4;
				recPos = new int[nrec[0]][];
				recVal = new double[nrec[0]];
				if (isSet)
					recText = new String[nrec[0]];
				String[] strData = new String[Math.max(20, nDims)];
				double[] vals = new double[5];
				int[] dimFirst = new int[1];
				String[] elemText = new String[1];
				int[] node = new int[1];
				Observer[] observers = gdxFile.getObservers();
				notifyObservers(observers, new AgpMinMax(0, nrec[0]));
				while (nRec < nrec[0] && gdxio.DataReadStr(strData, vals, dimFirst) != 0) {
					int[] pos = new int[nDims];
					for (int iDim = 0; iDim < nDims && !isScalar; iDim++) {
						String code = strData[iDim];
						Integer p = usedPos.get(iDim).get(code.toLowerCase());
						if (p == null) {
							p = used.get(iDim).size();
							used.get(iDim).add(code);
							usedPos.get(iDim).put(code.toLowerCase(), p);
						}
						pos[iDim] = p;
					}
					recPos[nRec] = pos;
					recVal[nRec] = vals[0];
					if (isSet)
						recText[nRec] = (gdxio.GetElemText((int) vals[0], elemText, node) != 0 && !elemText[0].isEmpty()) ? elemText[0] : "yes";
					nRec++;
					if (nRec % 1000 == 0)
						notifyObservers(observers, Integer.valueOf(nRec));
				}
				notifyObservers(observers, Integer.valueOf(nRec));
			} else {
				System.err.println("GdxParam: cannot read records of '" + symbol + "' in " + gdxFile.getFileName());
			}
			gdxio.DataReadDone();
			gdxio.Close();
		}

		// codes, keys and names per dimension; map[iDim][used position] = final position
		dimSize = new int[nDims];
		codes = new String[nDims][];
		codesLen = new int[nDims];
		dimNames = new String[nDims];
		keys = new String[nDims][];
		keysLen = new int[nDims];
		int[][] map = new int[nDims][];
		for (int iDim = 0; iDim < nDims; iDim++) {
			ArrayList<String> usedCodes = used.get(iDim);
			String domain = isScalar ? null : findDomain(usedCodes);
			ArrayList<String> dimCodes = usedCodes;
			map[iDim] = new int[usedCodes.size()];
			if (domain != null) {
				dimCodes = gdxFile.getSetCodes(domain);
				HashMap<String, Integer> domainPos = new HashMap<String, Integer>(dimCodes.size() * 2);
				for (int i = 0; i < dimCodes.size(); i++)
					domainPos.putIfAbsent(dimCodes.get(i).toLowerCase(), i);
				for (int i = 0; i < usedCodes.size(); i++)
					map[iDim][i] = domainPos.get(usedCodes.get(i).toLowerCase());
				dimNames[iDim] = domain;
				ArrayList<String> texts = gdxFile.getSetTexts(domain);
				if (texts != null && texts.size() == dimCodes.size() && !texts.equals(dimCodes)) {
					keys[iDim] = texts.toArray(new String[0]);
					for (String k : keys[iDim])
						if (k != null)
							keysLen[iDim] = Math.max(keysLen[iDim], k.length());
				}
			} else {
				for (int i = 0; i < usedCodes.size(); i++)
					map[iDim][i] = i;
				dimNames[iDim] = isScalar ? symbol : "dim" + (iDim + 1);
			}
			codes[iDim] = dimCodes.toArray(new String[0]);
			dimSize[iDim] = codes[iDim].length;
			for (String c : codes[iDim])
				codesLen[iDim] = Math.max(codesLen[iDim], c.length());
		}

		// the values under their linear index
		int capacity = (int) (nRec * 1.3) + 10;
		if (isSet)
			agpHashTable = new AgpHashTableString(capacity, AgpHashTable.TYPE_LONG);
		else
			agpHashTable = new AgpHashTable(capacity);
		boolean found = false;
		xMin = 0;
		xMax = 0;
		for (int iRec = 0; iRec < nRec; iRec++) {
			long index = 0;
			long stride = 1;
			for (int iDim = 0; iDim < nDims; iDim++) {
				index += map[iDim][recPos[iRec][iDim]] * stride;
				stride *= dimSize[iDim];
			}
			if (isSet) {
				((AgpHashTableString) agpHashTable).put(index, recText[iRec]);
				continue;
			}
			float f = (float) recVal[iRec];
			agpHashTable.put(index, f);
			if (Float.isInfinite(f) || Float.isNaN(f) || acronyms.containsKey(f))
				continue;
			if (!found || f < xMin)
				xMin = f;
			if (!found || f > xMax)
				xMax = f;
			found = true;
		}
	}

	/**
	 * The smallest one-dimensional set of the file that holds every label in usedCodes, or null.
	 */
	private String findDomain(ArrayList<String> usedCodes) {
		String[] setNames = gdxFile.getSetNames();
		if (setNames == null || usedCodes.isEmpty())
			return null;
		ArrayList<String> candidates = new ArrayList<String>();
		for (String setName : setNames) {
			if (setName.trim().isEmpty() || gdxFile.getDimsForSymbolName(setName) != 1)
				continue;
			if (gdxFile.getNumberOfRecordsForSymbolName(setName) >= usedCodes.size())
				candidates.add(setName);
		}
		// stable sort: among sets of equal size the first in the file wins
		String[] sorted = candidates.toArray(new String[0]);
		Arrays.sort(sorted, new Comparator<String>() {
			public int compare(String a, String b) {
				return gdxFile.getNumberOfRecordsForSymbolName(a).compareTo(gdxFile.getNumberOfRecordsForSymbolName(b));
			}
		});
		for (String setName : sorted) {
			ArrayList<String> setCodes = gdxFile.getSetCodes(setName);
			if (setCodes == null)
				continue;
			HashMap<String, Boolean> inSet = new HashMap<String, Boolean>(setCodes.size() * 2);
			for (String c : setCodes)
				inSet.put(c.toLowerCase(), Boolean.TRUE);
			boolean all = true;
			for (String c : usedCodes)
				if (!inSet.containsKey(c.toLowerCase())) {
					all = false;
					break;
				}
			if (all)
				return setName;
		}
		return null;
	}

	private static void notifyObservers(Observer[] observers, Object arg) {
		if (observers == null)
			return;
		for (Observer o : observers)
			if (o != null)
				o.update(null, arg);
	}

	public AgpHashTable getAgpHashTable() {
		return agpHashTable;
	}

	/** Number of codes per dimension. */
	public int[] getDimSize() {
		return dimSize;
	}

	public int getnDims() {
		return nDims;
	}

	public String[][] getCodes() {
		return codes;
	}

	/** Longest code per dimension. */
	public int[] getCodesLen() {
		return codesLen;
	}

	/** Domain set name per dimension (dim1, dim2, ... where none is found). */
	public String[] getDimNames() {
		return dimNames;
	}

	/** Element texts per dimension, null for a dimension without texts. */
	public String[][] getKeys() {
		return keys;
	}

	public int[] getKeysLen() {
		return keysLen;
	}

	public float getxMin() {
		return xMin;
	}

	public float getxMax() {
		return xMax;
	}

	/** Acronym value (as float) to acronym name. */
	public HashMap<Float, String> getAcronyms() {
		return acronyms;
	}
}
