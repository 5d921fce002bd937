package de.brisavia.gdxio;

import com.gams.api.gdx;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.utils.AgpHashTable;
import de.brisavia.utils.AgpHashTableString;
import de.brisavia.utils.AgpMinMax;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observer;

/**
 * Reads one symbol of one or more GdxFiles into a sparse AgpHashTable laid out as an AgpDataCube
 * takes it, so that its members feed an AgpSpread directly (constructor, setKeys, setxMinxMax,
 * setGdxParam) and AgpSpread.reload() can read the symbol again; GamsTrac and CheckJacobian read
 * the same layout.
 * <p>
 * Each dimension of the symbol is laid out over the smallest one-dimensional set of the files
 * that holds every label used in it (its name becomes the dimension name), in the order of that
 * set; without such a set the labels keep the order in which they first occur and the dimension
 * is named dim1, dim2, ... The codes of a dimension are the readable names shown in the tables:
 * the set's element texts, or the label where an element has no text. The keys are the labels,
 * which table definitions (AgpCheckXMLTables) and map geometries (AgpMapPanel) match on; a
 * dimension whose set has no texts has no keys (the cube then takes its codes, the labels, as
 * keys).
 * <p>
 * When several files hold the symbol, they become one more dimension ("File", one code per file
 * name). A cube needs two dimensions: a one-dimensional symbol or a scalar gets dimensions
 * "Value" holding the symbol name. Each dimension ends in AgpDataCube.MAXSTATS places for the
 * cube's statistics rows, named like the statistics; getDimSize() counts them. A value is stored
 * under the linear index pos(0) + pos(1)*size(0) + pos(2)*size(0)*size(1) + ..., so the first
 * dimension varies fastest, as AgpDataCube.getIndex, GamsTrac and CheckJacobian read it.
 * <p>
 * Parameters, variables and equations store their (level) value as float; sets store their
 * element text (or "yes") in an AgpHashTableString. Acronym values map to their names in
 * getAcronyms(); xMin/xMax span the other finite values.
 */
public class GdxParam {

	/** Text of the dimension of the files when several files hold the symbol */
	public static final String FILE_DIM = "File";

	/** Text of a dimension added to give a cube its two dimensions */
	public static final String VALUE_DIM = "Value";

	private String symbol;
	private GdxFile[] gdxFiles;
	private boolean read = false;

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
	 * Reads symbol from gdxFile at once; an unknown symbol gives an empty table.
	 */
	public GdxParam(String symbol, GdxFile gdxFile) {
		this(symbol, new GdxFile[] { gdxFile });
	}

	/**
	 * Reads symbol from each of the files holding it (with the dimension count of the first of
	 * them) at once; several such files give the dimension "File".
	 */
	public GdxParam(String symbol, GdxFile[] gdxFiles) {
		this.symbol = symbol;
		this.gdxFiles = gdxFiles.clone();
		reload();
	}

	/**
	 * Reads the symbol again from the files (e.g. after a model run has rewritten them).
	 */
	public void reload() {
		if (read) {
			reopenFiles();
		}
		read = true;
		acronyms = new HashMap<Float, String>();

		// the files holding the symbol
		int symDims = -1;
		ArrayList<GdxFile> files = new ArrayList<GdxFile>();
		for (GdxFile f : gdxFiles) {
			if (f == null) {
				continue;
			}
			int d = f.getDimsForSymbolName(symbol);
			if (d >= 0 && (symDims == -1 || d == symDims)) {
				symDims = d;
				files.add(f);
			}
		}
		if (files.isEmpty()) {
			System.err.println("GdxParam: symbol '" + symbol + "' not found");
		}
		int nOwn = Math.max(0, symDims);
		boolean fileDim = files.size() > 1;
		nDims = Math.max(2, nOwn + (fileDim ? 1 : 0));

		// labels used per dimension of the symbol, in the order they first occur
		ArrayList<ArrayList<String>> used = new ArrayList<ArrayList<String>>(nOwn);
		ArrayList<HashMap<String, Integer>> usedPos = new ArrayList<HashMap<String, Integer>>(nOwn);
		for (int iDim = 0; iDim < nOwn; iDim++) {
			used.add(new ArrayList<String>());
			usedPos.add(new HashMap<String, Integer>());
		}

		// the records: positions in used, file, value or text
		ArrayList<int[]> recPos = new ArrayList<int[]>();
		ArrayList<Double> recVal = new ArrayList<Double>();
		ArrayList<String> recText = new ArrayList<String>();
		boolean isSet = false;
		for (int iFile = 0; iFile < files.size(); iFile++) {
			isSet |= readRecords(files.get(iFile), iFile, nOwn, used, usedPos, recPos, recVal, recText);
		}

		// codes, keys and names per dimension; map[iDim][used position] = final position
		dimSize = new int[nDims];
		codes = new String[nDims][];
		codesLen = new int[nDims];
		dimNames = new String[nDims];
		keys = new String[nDims][];
		keysLen = new int[nDims];
		int[][] map = new int[nOwn][];
		// element combinations of all dimensions and the shortest dimension, for the statistics
		long combinations = 1;
		int shortest = Integer.MAX_VALUE;
		for (int iDim = 0; iDim < nDims; iDim++) {
			ArrayList<String> dimCodes = new ArrayList<String>();
			ArrayList<String> dimKeys = null;
			if (iDim < nOwn) {
				ArrayList<String> usedCodes = used.get(iDim);
				map[iDim] = new int[usedCodes.size()];
				ArrayList<String> labels = usedCodes;
				ArrayList<String> texts = null;
				dimNames[iDim] = "dim" + (iDim + 1);
				for (GdxFile f : files) {
					String domain = findDomain(f, usedCodes);
					if (domain != null) {
						dimNames[iDim] = domain;
						labels = f.getSetCodes(domain);
						texts = f.getSetTexts(domain);
						break;
					}
				}
				HashMap<String, Integer> labelPos = new HashMap<String, Integer>(labels.size() * 2);
				for (int i = 0; i < labels.size(); i++) {
					labelPos.putIfAbsent(labels.get(i).toLowerCase(), i);
				}
				for (int i = 0; i < usedCodes.size(); i++) {
					map[iDim][i] = labelPos.get(usedCodes.get(i).toLowerCase());
				}
				boolean hasTexts = false;
				for (int i = 0; i < labels.size(); i++) {
					String label = labels.get(i);
					String text = texts != null && texts.size() == labels.size() ? texts.get(i) : null;
					if (text == null || text.trim().isEmpty()) {
						text = label;
					}
					hasTexts |= !text.equals(label);
					dimCodes.add(text);
				}
				if (hasTexts) {
					dimKeys = new ArrayList<String>(labels);
				}
			} else if (iDim == nOwn && fileDim) {
				for (GdxFile f : files) {
					dimCodes.add(fileLabel(f.getFileName()));
				}
				dimNames[iDim] = FILE_DIM;
			} else {
				dimCodes.add(symbol);
				dimNames[iDim] = VALUE_DIM;
			}

			// the places of the statistics rows
			int n = dimCodes.size();
			combinations *= Math.max(1, n);
			shortest = Math.min(shortest, Math.max(1, n));
			dimSize[iDim] = n + AgpDataCube.MAXSTATS;
			codes[iDim] = new String[dimSize[iDim]];
			for (int i = 0; i < n; i++) {
				codes[iDim][i] = dimCodes.get(i);
				codesLen[iDim] = Math.max(codesLen[iDim], codes[iDim][i].length());
			}
			if (dimKeys != null) {
				keys[iDim] = new String[dimSize[iDim]];
				for (int i = 0; i < n; i++) {
					keys[iDim][i] = dimKeys.get(i);
					keysLen[iDim] = Math.max(keysLen[iDim], keys[iDim][i].length());
				}
			}
			for (int j = 0; j < AgpDataCube.MAXSTATS; j++) {
				codes[iDim][n + j] = AgpDataCube.stats.values()[j].name();
				if (keys[iDim] != null) {
					keys[iDim][n + j] = codes[iDim][n + j];
				}
			}
		}

		// the values under their linear index, and the MAXSTATS statistics cells that each column
		// of a view gets: a view has at most one column per element combination of the dimensions
		// other than its rows (most with the shortest dimension in the rows), and at most one
		// column with values per record
		int nRec = recPos.size();
		long columns = Math.min(nRec, combinations / shortest);
		int capacity = (int) ((nRec + AgpDataCube.MAXSTATS * columns) * 1.3) + 10;
		if (isSet) {
			agpHashTable = new AgpHashTableString(capacity, AgpHashTable.TYPE_LONG);
		} else {
			agpHashTable = new AgpHashTable(capacity);
		}
		boolean found = false;
		xMin = 0;
		xMax = 0;
		for (int iRec = 0; iRec < nRec; iRec++) {
			int[] pos = recPos.get(iRec);
			long index = 0;
			long stride = 1;
			for (int iDim = 0; iDim < nOwn; iDim++) {
				index += map[iDim][pos[iDim]] * stride;
				stride *= dimSize[iDim];
			}
			if (fileDim) {
				index += pos[nOwn] * stride;
			}
			if (isSet) {
				((AgpHashTableString) agpHashTable).put(index, recText.get(iRec) != null ? recText.get(iRec) : "yes");
				continue;
			}
			float f = recVal.get(iRec).floatValue();
			agpHashTable.put(index, f);
			if (Float.isInfinite(f) || Float.isNaN(f) || acronyms.containsKey(f)) {
				continue;
			}
			if (!found || f < xMin) {
				xMin = f;
			}
			if (!found || f > xMax) {
				xMax = f;
			}
			found = true;
		}
	}

	/**
	 * Reads the records of the symbol in one file; positions of the labels in used (entered there
	 * when new) and the file number go to recPos.
	 * 
	 * @return true if the symbol is a set
	 */
	private boolean readRecords(GdxFile gdxFile, int iFile, int nOwn, ArrayList<ArrayList<String>> used,
			ArrayList<HashMap<String, Integer>> usedPos, ArrayList<int[]> recPos, ArrayList<Double> recVal,
			ArrayList<String> recText) {
		boolean isSet = false;
		gdx gdxio = gdxFile.getgdxio();
		int[] rcc = new int[1];
		int[] symNr = new int[1];
		int[] nrec = new int[1];
		if (gdxio.OpenRead(gdxFile.getFileName(), rcc) == 0) {
			System.err.println("GdxParam: cannot read " + gdxFile.getFileName() + " (" + rcc[0] + ")");
			return false;
		}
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
			String[] strData = new String[Math.max(20, nOwn)];
			double[] vals = new double[5];
			int[] dimFirst = new int[1];
			String[] elemText = new String[1];
			int[] node = new int[1];
			Observer[] observers = gdxFile.getObservers();
			notifyObservers(observers, new AgpMinMax(0, nrec[0]));
			int nRec = 0;
			while (nRec < nrec[0] && gdxio.DataReadStr(strData, vals, dimFirst) != 0) {
				int[] pos = new int[nOwn + 1];
				for (int iDim = 0; iDim < nOwn; iDim++) {
					String code = strData[iDim];
					Integer p = usedPos.get(iDim).get(code.toLowerCase());
					if (p == null) {
						p = used.get(iDim).size();
						used.get(iDim).add(code);
						usedPos.get(iDim).put(code.toLowerCase(), p);
					}
					pos[iDim] = p;
				}
				pos[nOwn] = iFile;
				recPos.add(pos);
				recVal.add(vals[0]);
				if (isSet) {
					recText.add(gdxio.GetElemText((int) vals[0], elemText, node) != 0 && !elemText[0].isEmpty()
							? elemText[0] : "yes");
				} else {
					recText.add(null);
				}
				nRec++;
				if (nRec % 1000 == 0) {
					notifyObservers(observers, Integer.valueOf(nRec));
				}
			}
			notifyObservers(observers, Integer.valueOf(nRec));
		} else {
			System.err.println("GdxParam: cannot read records of '" + symbol + "' in " + gdxFile.getFileName());
		}
		gdxio.DataReadDone();
		gdxio.Close();
		return isSet;
	}

	/**
	 * Opens the files anew, so that sets and symbols rewritten since are read
	 */
	private void reopenFiles() {
		for (int i = 0; i < gdxFiles.length; i++) {
			GdxFile f = gdxFiles[i];
			if (f != null && new File(f.getFileName()).isFile()) {
				gdxFiles[i] = new GdxFile(f.getFileName(), f.getOwner(), f.getgdxio());
				gdxFiles[i].setObservers(f.getObservers());
			}
		}
	}

	/**
	 * The smallest one-dimensional set of gdxFile that holds every label in usedCodes, or null.
	 */
	private static String findDomain(final GdxFile gdxFile, ArrayList<String> usedCodes) {
		String[] setNames = gdxFile.getSetNames();
		if (setNames == null || usedCodes.isEmpty()) {
			return null;
		}
		ArrayList<String> candidates = new ArrayList<String>();
		for (String setName : setNames) {
			if (setName.trim().isEmpty() || gdxFile.getDimsForSymbolName(setName) != 1) {
				continue;
			}
			if (gdxFile.getNumberOfRecordsForSymbolName(setName) >= usedCodes.size()) {
				candidates.add(setName);
			}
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
			if (setCodes == null) {
				continue;
			}
			HashMap<String, Boolean> inSet = new HashMap<String, Boolean>(setCodes.size() * 2);
			for (String c : setCodes) {
				inSet.put(c.toLowerCase(), Boolean.TRUE);
			}
			boolean all = true;
			for (String c : usedCodes) {
				if (!inSet.containsKey(c.toLowerCase())) {
					all = false;
					break;
				}
			}
			if (all) {
				return setName;
			}
		}
		return null;
	}

	/**
	 * @return the name of a file without directory and extension (its code in the dimension "File")
	 */
	public static String fileLabel(String fileName) {
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static void notifyObservers(Observer[] observers, Object arg) {
		if (observers == null) {
			return;
		}
		for (Observer o : observers) {
			if (o != null) {
				o.update(null, arg);
			}
		}
	}

	public AgpHashTable getAgpHashTable() {
		return agpHashTable;
	}

	/** Places per dimension: the codes and then AgpDataCube.MAXSTATS places for statistics. */
	public int[] getDimSize() {
		return dimSize;
	}

	public int getnDims() {
		return nDims;
	}

	/** Readable names per dimension (element texts, else labels), then the statistics names. */
	public String[][] getCodes() {
		return codes;
	}

	/** Longest code per dimension (statistics names not counted). */
	public int[] getCodesLen() {
		return codesLen;
	}

	/** Domain set name per dimension (dim1, dim2, ... where none is found; File; Value). */
	public String[] getDimNames() {
		return dimNames;
	}

	/** Labels per dimension whose set has element texts, then the statistics names; null for others. */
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
