/*
 * Reads a GDX file's symbol table once, in the constructor, into an in-memory table that Swing
 * views through dataModel and the by-name lookups. Set element codes and texts are read later, on
 * demand, and cached per set. Each read reopens the file through the shared gdx object and closes
 * it again, so no file handle stays open between calls. setNames, setsCodes and setsTexts are
 * index-parallel: index 0 is a blank placeholder whenever any set exists, and a null cache entry
 * means that set has not been read yet.
 */
package de.brisavia.gdxio;

import com.gams.api.gdx;

import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class GdxFile {

	/**
	 * Counts set symbols plus one for the blank placeholder, e.g. two sets give 3; stays 0 when
	 * the file has no sets.
	 */
	private int nSets                       = 0;    // number of Sets in the data
	private int nSymbols                    = 0;        /* number of symbols       */
	/**
	 * Unique-element count reported by SystemInfo plus one, so getAllUels covers indices 0..count;
	 * e.g. 5 reported gives 6.
	 */
	private int nSetElements;        /* number of elements in the data */
	private int gdxfile                     = 0;            /* handle to read gdx file */
	/**
	 * One row per symbol, with columns in columnNames order; left null when the file cannot be
	 * opened or SystemInfo fails.
	 */
	private Object[][] myTableData          = null; // to make an editable data model
	static final String[] columnNames = { "user input", "name", "type ", "dims", "records", "long text" };
	/**
	 * Parent for error dialogs; when it is null, showError prints to stderr instead.
	 */
	private Container owner;
	private String fileName                                     = null;
	/**
	 * Blank " " placeholder at index 0, followed by set names in symbol order; stays null when the
	 * file has no sets.
	 */
	private String[] setNames                                   = null;
	/**
	 * The null entries filled in at the end of the constructor mark sets whose codes have not been
	 * read yet.
	 */
	private ArrayList<ArrayList<String>> setsCodes = null;
	private ArrayList<ArrayList<String>> setsTexts = null;
	/**
	 * Maps an acronym's numeric value to its name, for getAcronymText.
	 */
	private HashMap<Double, String> acronyms;
	private boolean hasAcronyms 							= false;

	public boolean isHasAcronyms() {
		return hasAcronyms;
	}

	/**
	 * Single-element out-parameter buffers, because the gdx API returns values through arrays;
	 * reused by the constructor and getSetElement.
	 */
	private String sa[]                                         = new String[1];
	private int[] userinfo                                      = new int[1];
	private gdx gdxio;

	/**
	 * Drops references to the cached tables; it does not close gdxio.
	 */
	@Override
	public void finalize() {
		// kill all members (C++ style)
		setsCodes = null;
		setsTexts = null;
		setNames = null;
		myTableData = null;
		acronyms = null;
	}

	/**
	 * Returns a non-null argument unchanged; otherwise creates a gdx with CreateD on directory
	 * ".", queries the library version, and also stores the new object in gdxio.
	 */
	public gdx generateGdxJava(gdx gdxJava) {
		if (gdxJava == null) {
			gdxJava = new gdx();
			String[] msg = new String[1];
			gdxJava.CreateD(".", msg);
			gdxJava.GetDLLVersion(msg);
			gdxio = gdxJava;
		}
		return gdxJava;
	}

	/**
	 * Maps GDX type codes 0..5 to names and anything else to "unknown"; the constructor matches
	 * only "set", so aliased sets (4) are not counted as sets.
	 */
	protected String gamstype(int iatyp) {
		if (iatyp == 0) return "set";
		if (iatyp == 1) return "parameter";
		if (iatyp == 2) return "variable";
		if (iatyp == 3) return "equation";
		if (iatyp == 4) return "aliased set";
		if (iatyp == 5) return "cross-set";
		return "unknown";
	}

	private void showError(String err) {
		if (owner != null) {
			JOptionPane.showMessageDialog(owner, err);
		} else
			System.err.println(err);
	}

	// opens the file, reads the system info, acronyms and the symbol table
	public GdxFile(String gdxFileName, Container myOwner, gdx jc) {
		owner = myOwner;
		gdxio = jc;
		int[] ia = new int[1];
		int[] rcc = new int[1];


		// open the file named gdxFileName
		fileName = gdxFileName;
		File file = new File(gdxFileName);
		// On either early return below, nSymbols stays 0 and myTableData stays null.
		if (!file.exists()) {
			showError("'" + gdxFileName + "' does not exist");
			gdxfile = 0;
			myTableData = null;
			return;
		}
		// OpenRead returns 0 on failure and leaves the error code in rcc[0].
		if (gdxio.OpenRead(gdxFileName, rcc) == 0) {
			showError("GDX open read of '" + gdxFileName + " (" + file + ") ' failed " + rcc[0]);
			gdxfile = 0;
			myTableData = null;
			return;
		}
		gdxfile = ia[0];
		// now it's open and ready for use


		int[] ia2 = new int[1];
		// Fills ia with the symbol count and ia2 with the unique-element count; on failure the
		// file is closed before returning.
		if (gdxio.SystemInfo(ia, ia2) == 0) {
			showError("GDX systeminfo of " + gdxFileName + "failed");
			gdxio.Close();
			myTableData = null;
			return;
		}
		nSymbols = ia[0];
		nSetElements = ia2[0] + 1;

		acronyms = new HashMap<Double, String>();
		// Acronyms are numbered from 1, hence i + 1; hasAcronyms becomes true once any acronym is
		// read.
		for (int i = 0; i < gdxio.AcronymCount(); i++) {
			String[] AName = new String[1];
			String[] AText = new String[1];
			int[] Indx = new int[1];
			gdxio.AcronymGetInfo(i + 1, AName, AText, Indx);
			double d = gdxio.AcronymValue(Indx[0]);
			acronyms.put(d, AName[0]);
			hasAcronyms = true;
		}
		setsCodes = new ArrayList<ArrayList<String>>();
		setsTexts = new ArrayList<ArrayList<String>>();

		myTableData = new Object[nSymbols][6];
		ArrayList<String> setNamesVector = new ArrayList<String>();

		int[] nrec = new int[1];
		String[] explText = new String[1];
		nSets = 0;
		// Symbols are numbered 1..nSymbols: SymbolInfo gives name, dimension and type, and
		// SymbolInfoX gives the record count and explanatory text.
		for (int i = 0; i < nSymbols; i++) {
			gdxio.SymbolInfo(1 + i, sa, ia, ia2);
			gdxio.SymbolInfoX(1 + i, nrec, userinfo, explText);
			myTableData[i] = new Object[7];
			// Column 0 starts empty and is the only column the table lets the user edit.
			myTableData[i][0] = "";
			myTableData[i][1] = sa[0];
			myTableData[i][2] = gamstype(ia2[0]);
			myTableData[i][3] = new Integer(ia[0]);
			myTableData[i][4] = new Integer(nrec[0]);
			myTableData[i][5] = explText[0];
			// The first set adds the placeholder. For example, symbols i, p, j with i and j as
			// sets give [" ", "i", "j"] and nSets 3.
			if (gamstype(ia2[0]).equals("set")) {
				if (nSets == 0) {
					nSets++;
					setNamesVector.add(" ");
				}
				nSets++;
				setNamesVector.add(sa[0]);
			}
		}
		gdxio.DataReadDone();
		gdxio.Close();
		// With no sets, setNames stays null and the code and text caches stay empty.
		if (nSets == 0)  return;
		// assign values to the setNames array
		setNames = setNamesVector.toArray(new String[0]);
		// and arrays of codes and texts
		setsCodes = new ArrayList<ArrayList<String>>(nSets);
		setsTexts = new ArrayList<ArrayList<String>>(nSets);
		// A capacity argument creates no elements, so nulls are added here so that set(iSet, ...)
		// works later.
		for (int iSet = 0; iSet < nSets; iSet++) {
			setsCodes.add(null);
			setsTexts.add(null);
		}
	}


	/**
	 * Reopens the file and walks element indices 0..nSetElements-1, keeping names that are
	 * non-null, non-empty and do not start with "?".
	 */
	public Vector<String> getAllUels() {
		System.out.println("nSetElements " + nSetElements);
		int[] rcc = new int[1];
		gdxio.OpenRead(fileName, rcc);
		String[] s = new String[10];
		int[] ia = new int[1];
		int[] ia1 = new int[1];
		Vector<String> allUels = new Vector<String>(nSetElements);
		for (int iUel = 0; iUel < nSetElements; iUel++) {
			ia[0] = iUel;
			gdxio.UMUelGet(iUel, s, ia1);
			if (s[0] != null && !s[0].isEmpty() && !s[0].startsWith("?"))
				allUels.add(s[0]);
		}
		gdxio.Close();
		return allUels;
	}

	public int getnSetElements() {
		return nSetElements;
	}

	public int getnSymbols() {
		return nSymbols;
	}

	/**
	 * Names come from column 1 in symbol order.
	 */
	public String[] getSymbolNames() {
		String[] symbolNames = new String[myTableData.length];
		for (int iRow = 0; iRow < myTableData.length; iRow++)
			symbolNames[iRow] = (String) myTableData[iRow][1];
		return symbolNames;
	}

	public Container getOwner() {
		return owner;
	}

	public int getgdxFile() {
		return gdxfile;
	}

	public String getFileName() {
		return fileName;
	}

	public gdx getgdxio() {
		return gdxio;
	}

	/**
	 * Returns null when the value is not a known acronym.
	 */
	public String getAcronymText(Double d) {
		return acronyms.get(d);
	}

	public int getnSets() {
		return nSets;
	}

	public String[] getSetNames() {
		return setNames;
	}

	/**
	 * Matches the set name exactly, case-sensitively, unlike the by-symbol-name lookups below,
	 * which ignore case.
	 */
	public ArrayList<String> getSetCodes(String setName) {
		if (setNames == null)
			return null;
		for (int iSet = 0; iSet < setNames.length; iSet++)
			if (setNames[iSet].equals(setName)) {
				return getSetCodes(iSet);
			}
		return null;
	}

	public ArrayList<String> getSetTexts(String setName) {
		if (setNames == null)
			return null;
		for (int iSet = 0; iSet < setNames.length; iSet++)
			if (setNames[iSet].equals(setName)) {
				return getSetTexts(iSet);
			}
		return null;
	}

	/**
	 * On the first call, reads the set's records and caches the distinct first-index codes; later
	 * calls return the cache. On failure it returns null without caching, so the next call reads
	 * again.
	 */
	public ArrayList<String> getSetCodes(int iSet) {
		if (setsCodes.get(iSet) == null) {
			int[] symbolNumber = new int[1];
			int[] nrec = new int[1];
			int[] rcc = new int[1];
			gdxio.OpenRead(fileName, rcc);
			// Here failure is detected through rcc[0] rather than the return value; the dialog
			// appears only when owner is set.
			if (rcc[0] != 0) {
				if (owner != null)
					JOptionPane.showMessageDialog(owner, "GDX open read of '" + fileName + "' failed");
				return null;
			}
			// find the symbol for corresponding set
			if (gdxio.FindSymbol(setNames[iSet], symbolNumber) != 1) {
				showError("gdxfindsymbol '" + setNames[iSet] + "' not found in '" + fileName + "'");
				gdxio.Close();
				return null;
			}
			if (gdxio.DataReadStrStart(symbolNumber[0], nrec) != 1) {
				showError("gdxdatareadstrstart for " + setNames[iSet] + " from " + fileName + "failed.");
				gdxio.Close();
				return null;
			}
			ArrayList<String> curCodes = new ArrayList<String>();
			String[] stringData = new String[20];
			double[] doubleData = new double[20];
			int[] afdim = new int[20];
			// The 20-slot buffers hold one string per dimension of each record.
			for (int iRec = 0; iRec < nrec[0]; iRec++) {
				if (gdxio.DataReadStr(stringData, doubleData, afdim) == 0) {
					showError("gdxdatareadstrfor " + setNames[iSet] + " from "
								+ fileName + "failed, record #" + iRec);
					gdxio.DataReadDone();
					gdxio.Close();
					return null;
				}
				// Keeps first appearances only: records (a,x), (a,y), (b,x) give [a, b].
				if (!curCodes.contains(stringData[0]))
					curCodes.add(stringData[0]);
			}
			setsCodes.set(iSet, curCodes);
			gdxio.DataReadDone();
			gdxio.Close();
		}
		return setsCodes.get(iSet);
	}

	/**
	 * Returns null for the placeholder. Loads the codes first, because a record without element
	 * text falls back to its code placed at that code's position.
	 */
	public ArrayList<String> getSetTexts(int iSet) {
		if (setNames[iSet].equals(" "))
			return null;
		if (setsTexts.get(iSet) == null) {
			ArrayList<String> setCodes = getSetCodes(iSet);
			if (setCodes == null)
				return null;
			int[] symbolNumber = new int[1];
			int[] nrec = new int[1];
			int[] rcc = new int[1];
			gdxio.OpenRead(fileName, rcc);
			if (rcc[0] != 0) {
				if (owner != null)
					JOptionPane.showMessageDialog(owner, "GDX open read of '" + fileName
								+ "' failed");
				return null;
			}
			// find the symbol for corresponding set
			if (gdxio.FindSymbol(setNames[iSet], symbolNumber) != 1) {
				if (owner != null)
					JOptionPane.showMessageDialog(owner, "gdxfindsymbol '"
								+ setNames[iSet] + "' not found in '" + fileName + "'");
				gdxio.Close();
				return null;
			}
			if (gdxio.DataReadStrStart(symbolNumber[0], nrec) != 1) {
				if (owner != null)
					JOptionPane.showMessageDialog(owner, "gdxdatareadstrstart for "
								+ setNames[iSet] + " from " + fileName + "failed.");
				gdxio.Close();
				return null;
			}

			ArrayList<String> curTexts = new ArrayList<String>();
			String[] stringData = new String[20];
			String[] explText = new String[1];
			double[] doubleData = new double[20];
			int[] afdim = new int[20];
			int ia2[] = new int[1];
			for (int iRec = 0; iRec < nrec[0]; iRec++) {
				int pos;
				if (gdxio.DataReadStr(stringData, doubleData, afdim) == 0) {
					if (owner != null)
						JOptionPane.showMessageDialog(owner, "gdxdatareadstrfor "
									+ setNames[iSet] + " from " + fileName + "failed, record #" + iRec);
					gdxio.DataReadDone();
					gdxio.Close();
					return null;
				} else {
					// A set record's value holds its element-text number, which GetElemText looks
					// up.
					int k = (int) doubleData[0];
					pos = setCodes.indexOf(stringData[0]);
					// Nonzero means a text exists and is appended; otherwise the code is inserted
					// at index pos of setCodes.
					if (gdxio.GetElemText(k, explText, ia2) != 0) {
						curTexts.add(explText[0]);
					} else
						curTexts.add(pos, stringData[0]);
				}
			}
			setsTexts.set(iSet, curTexts);
			gdxio.DataReadDone();
			gdxio.Close();
		}
		return setsTexts.get(iSet);
	}

	/**
	 * Opens the file just to translate one element index into its name through the shared sa
	 * buffer.
	 */
	public String getSetElement(Integer iEle) {
		int[] rcc = new int[1];
		gdxio.OpenRead(fileName, rcc);
		gdxio.UMUelGet(iEle, sa, userinfo);
		gdxio.Close();
		return sa[0];
	}

	/**
	 * Case-insensitive, first match wins; -1 when no symbol matches.
	 */
	public Integer getDimsForSymbolName(String symbolName) {
		for (int iRow = 0; iRow < myTableData.length; iRow++)
			if (symbolName.equalsIgnoreCase(myTableData[iRow][1].toString()))
				return (Integer) myTableData[iRow][3];
		return -1;
	}

	/**
	 * Returns "" when no symbol matches.
	 */
	public String getTypeForSymbolName(String symbolName) {
		for (int iRow = 0; iRow < myTableData.length; iRow++)
			if (symbolName.equalsIgnoreCase(myTableData[iRow][1].toString()))
				return (String) myTableData[iRow][2];
		return "";
	}

	public Integer getNumberOfRecordsForSymbolName(String symbolName) {
		for (int iRow = 0; iRow < myTableData.length; iRow++)
			if (symbolName.equalsIgnoreCase(myTableData[iRow][1].toString()))
				return (Integer) myTableData[iRow][4];
		return -1;
	}

	/**
	 * Returns null for a null name or when nothing matches.
	 */
	public String getLongNameForSymbolName(String symbolName) {
		if (symbolName == null)
			return null;
		for (int iRow = 0; iRow < myTableData.length; iRow++)
			if (symbolName.equalsIgnoreCase((String) myTableData[iRow][1]))
				return (String) myTableData[iRow][5];
		return null;
	}


	/**
	 * Reads myTableData at each call, so it shows the rows as they are now; only column 0 accepts
	 * edits, which are stored as strings.
	 */
	public TableModel dataModel = new AbstractTableModel() {
		private static final long serialVersionUID = 1L;

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return myTableData.length;
		}

		public Object getValueAt(int row, int col) {
			return myTableData[row][col];
		}

		public boolean isCellEditable(int row, int col) {
			if (col == 0)
				return true;
			else
				return false;
		}

		public void setValueAt(Object aValue, int row, int col) {
			myTableData[row][col] = aValue.toString();
		}

		public String getColumnName(int column) {
			return GdxFile.columnNames[column];
		}

		// Takes the class from row 0: String for columns 0, 1, 2 and 5, and Integer for dims and
		// records.
		public Class<? extends Object> getColumnClass(int c) {
			return getValueAt(0, c).getClass();
		}
	};
	/**
	 * Only stored and returned here; nothing in this class notifies them.
	 */
	Observer[] observers = null;

	public void setObservers(Observer[] observers) {
		this.observers = observers;
	}

	public Observer[] getObservers() {
		return observers;
	}

}
