/*
 * Builds a GDX file from a folder of spreadsheets. The constructor opens a four-dimensional
 * parameter, reads each qualifying workbook, and writes every non-zero numeric cell keyed by
 * country, product, item and year label. While reading, it collects long texts for items, regions
 * and products in three maps, then writes them as three one-dimensional sets sorted by key. The
 * arrays ele and vals are shared write buffers filled in stages: processXLS sets ele[0],
 * processSCTSheet sets ele[1], then ele[2] and ele[3] per cell. So the sheet must be processed
 * after its workbook sets the country.
 */
package de.brisavia.pseImport;

import com.gams.api.gdx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import jxl.Cell;
import jxl.CellType;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

/**
 * Parse the PSE item files ...
 *
 */
public class PseImport {
	// the gdx used
	private gdx gdxio = null;
	// the strings for writing to gdx
	private String [] ele = new String [20];
	// the value for writing to gdx
	private double [] vals = new double[10];
	/**
	 * Identifier to long text; the containsKey checks below keep the first text seen for each key.
	 */
	private HashMap<String,String> pseIdents = new HashMap<String,String> ();
	private HashMap<String,String> regIdents = new HashMap<String,String> ();
	private HashMap<String,String> proIdents = new HashMap<String,String> ();
	// init
	PseImport(String pseDir, String gdxFileName) {
		// msg receives any error text from CreateD and rcc the error code from OpenWriteEx.
		String [] msg = new String [1];
		gdxio = new gdx();
		gdxio.CreateD(".", msg);
		int [] rcc = new int [1];
		if(0==gdxio.OpenWriteEx(gdxFileName, "mySelf", 1, rcc))
			System.out.println("error on OpenWrite " + rcc[0]);
		else
			System.out.println(gdxFileName + " opened");
		// open the data
		if(0==gdxio.DataWriteStrStart("p_pseData", "Generated with Java", 4, 1, 0))
			System.out.println("error on OpenWriteStrStart ");
		else
			System.out.println("OpenWriteStrStart succeeded");
		// Only the first four ele slots carry labels for the parameter and only ele[0] for the
		// sets.
		for (int i=0;i<ele.length;i++)
			ele[i] = "";
		for (int i=0;i<vals.length;i++)
			vals[i] = 0;
		try {
			File dir = new File(pseDir);
			String [] children = dir.list();
			// list() returns null for a missing path or a non-directory; the file is then just
			// closed.
			if (children == null) {
			    // Either dir does not exist or is not a directory
			    gdxio.Close();
			} else {
			    // Only the first 50 listing entries are examined, in the order list() returns
			    // them, and non-.xls entries also use up the 50; with 60 entries, a workbook at
			    // position 55 is never read.
			    for (int i=0; i<Math.min(50, children.length); i++) {
			        if (children[i].endsWith(".xls")) {
			        	processXLS(new File(dir, children[i]).getAbsolutePath());
			        }
			    }
			    // the parameter
			    gdxio.DataWriteDone();
			    // the set items
			    if(0==gdxio.DataWriteStrStart("pseItems", "PSE item identifiers and longtexts", 1, 0, 0))
					System.out.println("error on OpenWriteStrStart ");
				else
					System.out.println("OpenWriteStrStart succeeded");
			    // AddSetText puts the number assigned to a text in N[0]; storing it as the
			    // element's value links the element to its long text.
			    int [] N = new int [20];
			    // The TreeSet writes elements in ascending string order.
			    TreeSet<String> ts = new TreeSet<String>(pseIdents.keySet());
			    Iterator<String> it = ts.iterator();
			    while (it.hasNext()) {
			    	String s = it.next();
			    	ele[0] = s; 
			    	gdxio.AddSetText (pseIdents.get(s), N);
			    	vals[0] = N[0];
			    	if(gdxio.DataWriteStr(ele, vals) == 0)
						System.out.println("error with gdxio.DataWriteStr");
			     }
			    gdxio.DataWriteDone();
			    // the set items
			    if(0==gdxio.DataWriteStrStart("pseRegions", "PSE region identifiers and longtexts", 1, 0, 0))
					System.out.println("error on OpenWriteStrStart ");
				else
					System.out.println("OpenWriteStrStart succeeded");
			    ts = new TreeSet<String>(regIdents.keySet());
			    it = ts.iterator();
			    while (it.hasNext()) {
			    	String s = it.next();
			    	ele[0] = s;
			    	gdxio.AddSetText (regIdents.get(s), N);
			    	vals[0] = N[0];
			    	if(gdxio.DataWriteStr(ele, vals) == 0)
						System.out.println("error with gdxio.DataWriteStr");
			     }
			    gdxio.DataWriteDone();   
			    // the set items
			    if(0==gdxio.DataWriteStrStart("pseProducts", "PSE product identifiers and longtexts", 1, 0, 0))
					System.out.println("error on OpenWriteStrStart ");
				else
					System.out.println("OpenWriteStrStart succeeded");
			    ts = new TreeSet<String>(proIdents.keySet());
			    it = ts.iterator();
			    while (it.hasNext()) {
			    	String s = it.next();
			    	ele[0] = s;
			    	gdxio.AddSetText (proIdents.get(s), N);
			    	vals[0] = N[0];
			    	if(gdxio.DataWriteStr(ele, vals) == 0)
						System.out.println("error with gdxio.DataWriteStr");
			     }
			    gdxio.DataWriteDone();
			    gdxio.Close();
				return;
			}
		
		} catch (Exception e) {
			// Any exception while reading a workbook aborts all remaining files.
			e.printStackTrace();
			gdxio.Close();
		}
	}
	
	private void processXLS(String fileName) throws BiffException, IOException {
		File file = new File(fileName);
		System.out.println("processing : " + file);
		Workbook workbook =  Workbook.getWorkbook(file);
		try {
		// country code is the file name part before the first underscore
		String country = file.getName().substring(0, file.getName().indexOf('_'));
		ele[0] = country;
		for (int iSheet=0;iSheet<workbook.getNumberOfSheets();iSheet++) {
			Sheet curSheet = workbook.getSheet(iSheet);
			String sheetName = curSheet.getName();
			// Sheets without a space are skipped; for the rest, the text before the first space is
			// the product identifier.
			if (sheetName.indexOf(' ')!=-1) {
				String proName = sheetName.substring(0,sheetName.indexOf(' '));
				processSCTSheet(proName,curSheet);
			}
		}
		} finally {
			workbook.close();
		}
	}
	
	/*
	 * process one SCT sheet
	 */
	private void processSCTSheet(String proName, Sheet s) {
		System.out.println("    ... sheet " +s.getName());
		int nOut = 0;
		ele[1] = proName;
		// Cell B2 (jxl takes column, row). The text between the last '.' and the last ':' is kept,
		// so "Table 1. Maize: x" yields "Maize".
		String productCell = s.getCell(1,1).getContents().trim();
		// store
		if (!productCell.isEmpty()) {
			int textStart = productCell.lastIndexOf(".")+1;
			int textEnd = productCell.lastIndexOf(":");
			if (textStart <= textEnd && textEnd != -1 && !proIdents.containsKey(ele[1]) ) {
				proIdents.put(ele[1], productCell.substring(textStart, textEnd).trim());
			}
		}
		String countryCell = s.getCell(1,0).getContents().trim();
		// Cell B1 names the region unless it is empty or a "TABLE" caption.
		if (!countryCell.isEmpty() && !countryCell.startsWith("TABLE"))
			if (!regIdents.containsKey(ele[0]))
				regIdents.put(ele[0], countryCell);
		// find years
		int yearRow=0;
		// The year row is the first row from index 3 whose column K is non-empty; if none is found
		// it stays 0, and labels are read from the first row.
		for (int iRow = 3; iRow < s.getRows(); iRow++) { 
			if (!s.getCell(NUM_COL,iRow).getContents().isEmpty()){
				yearRow = iRow;
				break;
			}
		}
		// process rows
		String prefix = "";
		// Data rows start at index 6.
		for (int iRow = 6; iRow < s.getRows(); iRow++) {
			String desCell = s.getCell(1,iRow).getContents().trim();
			// we have a line
			if (!desCell.isEmpty()) {
				String firstCell = s.getCell(0,iRow).getContents().trim();
				// A column A entry becomes the prefix for this row and following rows until the
				// next entry.
				if (!firstCell.isEmpty())
					prefix = firstCell;
				int len=desCell.length();
				// The item id is the prefix, "_", and the description up to its first '.': "1.1
				// Support" under "PSE" gives "PSE_1". Without a '.', the first 30 characters are
				// used. Items sharing an id keep the first description.
				int posPoint = desCell.toString().indexOf('.');
				if (posPoint != -1){
					ele[2]= prefix + "_" + desCell.substring(0, posPoint);
				} else {
					ele[2]= prefix + "_" + desCell.substring(0, Math.min(30, len));
				}
				// store
				if (!pseIdents.containsKey(ele[2]) ) {
					pseIdents.put(ele[2],desCell);						
				}
				// Values start in column G, each labelled by the year row of its column.
				// Non-numeric cells count as 0, and zeros are not written.
				for (int iCol = 6; iCol < s.getColumns(); iCol++) {
					ele[3] = s.getCell(iCol,yearRow).getContents();
					if (!ele[3].isEmpty()) {
						vals[0] = 0;
						Cell nCell = s.getCell(iCol,iRow);
						if (nCell.getType() == CellType.NUMBER) {
							NumberCell nc = (NumberCell) nCell; 
					        vals[0] = nc.getValue(); 
						}
						if (vals[0] != 0) {
									if(gdxio.DataWriteStr(ele, vals) == 0)
										System.out.println("error with gdxio.DataWriteStr");
									nOut++;
						}
					}
				}
			}
		}
		System.out.println("    " + nOut + " non-zeros stored");
	}
	
	/**
	 * Column K, scanned to locate the year header row.
	 */
	private static final int NUM_COL = 10;


	public static void main(String[] args) {
		System.out.println("before PSEImport()");
		// arguments: folder with the .xls files [output gdx, by default pse.gdx in that folder]
		PseImport p = new PseImport(args[0], args.length > 1 ? args[1] : new File(args[0], "pse.gdx").getPath());
		System.out.println(p);
		System.out.println("after PSEImport()");
	}
}
