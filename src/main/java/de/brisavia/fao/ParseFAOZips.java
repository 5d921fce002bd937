/*
 * Converts directories of zipped comma-separated statistics tables into one GDX file and one GAMS
 * set-declaration text file per directory. The constructor walks each subdirectory of the input
 * folder. parseZipDir opens the outputs, unpacks every zip entry into a scratch file and passes it
 * to processFile, which hands each line to processLine. processLine finds the columns from a
 * header line and writes a value record and a flag record per year. The code-to-name dictionaries,
 * year ranges and flag acronyms it collects live in shared fields, and closeGDX writes them out
 * once the directory is done.
 */
package de.brisavia.fao;

import com.gams.api.gdx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All parsing state sits in instance fields that parseZipDir resets and closeGDX reads, so an
 * instance handles one directory at a time.
 */
public class ParseFAOZips {
	
	private String scratchDir;
	private String curFileName;
	
	/**
	 * Writer for the <dir>_sets.gms text file; openGDX opens it and releaseGDX or closeGDX closes
	 * it.
	 */
	private BufferedWriter br;
	
	/**
	 * Code-to-name dictionaries filled the first time a code appears in processLine; the first
	 * name seen for a code is kept and later ones are ignored.
	 */
	private HashMap<String, String> regIdents;
	private HashMap<String, String> prodIdents;
	private HashMap<String, String> itemIdents;
	private HashMap<String, String> unitIdents;
	/**
	 * Per country code: the modification time of the last zip entry that gave it a value, and its
	 * smallest and largest year with a value.
	 */
	private HashMap<String, Date> regDates;
	private HashMap<String, Integer> regMinYear;
	private HashMap<String, Integer> regMaxYear;
	/**
	 * Distinct flag strings in first-seen order; position i is registered as acronym number i+1.
	 */
	private Vector<String> acronyms;
	/**
	 * Reused key buffer for DataWriteStr: slots 0 to 5 hold country, item code, element, unit,
	 * year and record kind, and closeGDX reuses the leading slots for set and meta records.
	 */
	private String[] ele = new String[20];
	/**
	 * Only vals[0] is ever filled; it carries the value written with each key.
	 */
	private double[] vals = new double[10];
	private Date curDate;

	private boolean debug = false;
	
	private gdx gdxio = null;
	/**
	 * Number of value/flag column pairs after the unit column, set from the header line.
	 */
	private int nYear = 0;
	/**
	 * Year range over the whole directory; it starts at MAX/MIN, so a directory without values
	 * yields no years in closeGDX.
	 */
	private int firstYear; 
	private int lastYear;
	private String resDir;
	
	/**
	 * Checks that all three directories exist before any work starts; a failed check prints a
	 * message and returns without processing. Plain files in the input folder are skipped, and the
	 * first subdirectory that fails ends the JVM with status 1.
	 */
	public ParseFAOZips(String inputDir, String outputDir, String scrDir) {
		File dirInput = new File(inputDir);
		if ( ! dirInput.exists() ) {
			System.out.println(inputDir+" does not exist.");
			return;
		}
		if ( ! dirInput.isDirectory() ) {
			System.out.println(inputDir+" is not a directory.");
			return;
		}
		File dirOutput = new File(outputDir);
		if ( ! dirOutput.exists() ) {
			System.out.println(outputDir+" does not exist.");
			return;
		}
		if ( ! dirOutput.isDirectory() ) {
			System.out.println(outputDir+" is not a directory.");
			return;
		}
		resDir = dirOutput.getAbsolutePath();
		File scrInput = new File(scrDir);
		if ( ! scrInput.exists() ) {
			System.out.println(scrDir+" does not exist.");
			return;
		}
		if ( ! scrInput.isDirectory() ) {
			System.out.println(scrDir+" is not a directory.");
			return;
		}
		scratchDir = scrDir;
		for (File dir : new File(inputDir).listFiles() ) {
			if (!dir.isDirectory()) {
				continue;
			}
			if (parseZipDir (dir) != 0) {
				System.out.println("Error, stop");
				System.exit(1);
			}
		}
		System.out.println("Done with all directories.");
	}
	
	/**
	 * Converts one subdirectory into <dir>.gdx and <dir>_sets.gms and returns 0 on success or 1 on
	 * failure. Every dictionary is recreated, so nothing carries over from the previous directory.
	 */
	private int parseZipDir (File dir) {
		
		
		curFileName = dir.getName();
		regIdents = new HashMap<String, String> ();
		prodIdents = new HashMap<String, String> ();
		itemIdents = new HashMap<String, String> ();
		unitIdents = new HashMap<String, String> ();
		acronyms = new Vector<String> ();
		regDates = new HashMap<String, Date> ();
		regMinYear = new HashMap<String, Integer> ();
		regMaxYear = new HashMap<String, Integer> ();
		System.out.println("   working for directory ... "+dir.getName());
		
		try {
			openGDX(dir.getName());
			firstYear = Integer.MAX_VALUE;
			lastYear = Integer.MIN_VALUE;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		
		
		FilenameFilter filter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				
				return name.endsWith(".zip");
			}
		};
		
		boolean success = true;
		
		curFileName = dir.getName();
		regIdents = new HashMap<String, String> ();
		prodIdents = new HashMap<String, String> ();
		itemIdents = new HashMap<String, String> ();
		unitIdents = new HashMap<String, String> ();
		acronyms = new Vector<String> ();
		regDates = new HashMap<String, Date> ();
		regMinYear = new HashMap<String, Integer> ();
		regMaxYear = new HashMap<String, Integer> ();
		
		
		try {
			// Closes the handle and writer from the first open so that the second open starts from
			// empty files; any failure here ends the directory with 1.
			releaseGDX();
			openGDX(dir.getName());
			firstYear = Integer.MAX_VALUE;
			lastYear = Integer.MIN_VALUE;
		}
		catch (Exception e1) {
			e1.printStackTrace();
			return 1;
		}
		
		boolean firstFile = true;
			
		// Only names ending in .zip are visited, in the order listFiles returns, which is not
		// guaranteed. All zips of the directory share the same dictionaries and the same GDX
		// symbol.
		for (File file : dir.listFiles(filter) ) {

			if (! firstFile ) {
				continue;

			}
			System.out.println("      processing zip file... "+file);

			ZipInputStream zin = null;
			try {
				FileInputStream fis = new FileInputStream(file);
				zin = new ZipInputStream(new BufferedInputStream(fis));

				ZipEntry entry;


				while ((entry = zin.getNextEntry()) != null) {

					// The entry's modification time becomes the date recorded for each country
					// that the entry gives values to.
					curDate = new Date(entry.getTime());

					byte[] b = new byte[1000];


					// Each entry is copied in full to the same scratch file, overwriting the
					// previous one, so it must be processed before the next entry is read.
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream (new File(scratchDir, "out.txt")), b.length );
					int anz;
					while(  (anz = zin.read(b, 0, b.length) ) != -1) {
						out.write(b, 0, anz);
					}
					out.flush();
					out.close();



					// A rejected data line ends the directory at once: releaseGDX closes the
					// outputs without writing the sets, and 1 is returned.
					if( processFile (new File(scratchDir, "out.txt").getPath(), entry.getName()) != 0) {
						releaseGDX();
						return 1;
					}

				}


				zin.close();
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			} finally {
				if (zin != null) {
					try {
						zin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		
		try {
			// Writes the collected sets and meta data and closes both outputs; this also runs
			// after a failed zip.
			closeGDX();
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}

		if (!success) {
			System.out.println("   error with directory "+dir.getName());
			return 1;
		}
		System.out.println("   done with directory "+dir.getName());

		return 0;
	}
	/**
	 * Reads the scratch file line by line until the end or until processLine rejects a line. It
	 * returns 1 on that rejection or on an I/O error, and rethrows exceptions from processLine
	 * after closing the reader.
	 */
	private int processFile (String name, String zipName) throws Exception{

		try {
			// This local reader shadows the br field, which stays the .gms writer.
			BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( new File (name) ) ) );
			String s;
			int err = 0;
			int iLine = 0;

			System.out.print("           thousands lines processed: ");
			System.out.flush();
			while ( ( ( s = br.readLine() ) != null ) && err == 0) {

				// In debug mode only the first eleven lines are handled.
				if (iLine > 10 && debug) {
					break;
				}
				

				++iLine;
				if (iLine % 1000 == 0) {
					System.out.print(iLine/1000. + " ");
					System.out.flush();
				}
				if (iLine % 20000 == 0) {
					System.out.print( "\n                                     " );
					System.out.flush();
				}
				try {
					err = processLine (s, zipName);
				} catch (Exception e) {
					br.close();
					throw e;
				}

				if (err == 1) {
					br.close();
					return 1;
				}
			}

			br.close();
		} catch (IOException e) {
			System.err.println(name);
			e.printStackTrace();
			return 1;
		}
		System.out.println ("\n      done.");
		return 0;
	}

	/**
	 * Column positions from the latest header line. They stay -1 until a header is read, so a data
	 * row before any header fails with an index error and returns 1.
	 */
	private int countryCol = -1;
	private int productCol = -1;
	private int itemCol = -1;
	private int unitCol = -1;
	private int yearCol = -1;
	private String []colsFirstLine;
	/**
	 * A header line resets and locates the columns; any other line is a data row whose year fields
	 * become GDX records. Returns 0 to go on and 1 to stop, and throws when a header lacks a
	 * required column.
	 */
	private int processLine (String s, String name) throws Exception {

		if (debug) {
			System.out.println(s);
			System.out.flush();
		}
		// A header is recognised by its first quoted field, so each zip entry can bring its own
		// column layout.
		if (s.startsWith("\"CountryCode\"")) {
			// this is the first line, get country, unit and year positions
			int iCol;
			countryCol = productCol = itemCol = unitCol = -1;
			for (int i = 0; i < ele.length; ++i) {
				ele[i]="";
			}
			for (int i = 0; i < vals.length; ++i) {
				vals[i] = 0;
			}
			
			colsFirstLine = s.split(",");
			for (iCol = 0; iCol < colsFirstLine.length; iCol++) {
				if (debug) {
					System.out.println("iCol "+iCol+" "+colsFirstLine[iCol]);
				}
				if (colsFirstLine[iCol].equals("\"Unit\"")) {
					unitCol = iCol;
					continue;
				}
				if (colsFirstLine[iCol].equals("\"CountryCode\"")) {
					countryCol = iCol;
					continue;
				}
				if (colsFirstLine[iCol].equals("\"ItemCode\"")) {
					productCol = iCol;
					continue;
				}
				if (colsFirstLine[iCol].equals("\"ElementCode\"")) {
					
					// ElementCode only counts if no ElementGroup came earlier, while ElementGroup
					// always overrides it, so when both are present the element group column is
					// used.
					if (itemCol == -1) {
						itemCol = iCol;
					}
					
					continue;
				}
				if (colsFirstLine[iCol].equals("\"ElementGroup\"")) {
					itemCol = iCol;
					continue;
				}
			}

			if (countryCol == -1) {
				throw new Exception ("'CountryCode' column not found");
			}
			if (unitCol == -1) {
				throw new Exception ("'Unit' column not found");
			}
			if (itemCol == -1) {
				throw new Exception ("'ElementCode' column not found");
			}
			if (productCol == -1) {
				throw new Exception ("'ItemCode' column not found");
			}
			// Year columns must start right after the unit column and alternate between value and
			// flag.
			yearCol = unitCol+1;
			
			if (debug) {			
				System.out.println("yearCol "+yearCol);
			}
						
			nYear = 0;
			// Counts every header field from yearCol on. For example, 11 fields after Unit give
			// nYear = 11 / 2 = 5, and the odd field is dropped.
			for (iCol = yearCol; iCol < colsFirstLine.length; iCol++) {
				if (colsFirstLine[iCol] != null) {
					++nYear;
				}
			}
			// each year has a value and a flag column
			nYear /= 2;
			return 0;
		}
		// get data row
		String[] cols = new String[150];
		
		// split on commas outside of quotes
		cols = s.split(",(?=(?:(?:[^\"]*\"){2})*[^\"]*$)");
		
		// The split regex breaks only at a comma followed by an even number of quotes up to the
		// line end, so "1","A, B","2,5" gives three fields. Trailing empty fields are dropped by
		// split, which is why the year loop checks cols.length.
		try {
			// The four key codes are stored without quotes; the name for each code comes from the
			// column just right of it.
			ele[0] = cols[countryCol].replaceAll("\"", "");
			ele[1] = cols[productCol].replaceAll("\"", "");
			ele[2] = cols[itemCol].replaceAll("\"", "");
			ele[3] = cols[unitCol].replaceAll("\"", "");
			
			if (debug) {
				for (String tok : cols) {
					System.out.print("'"+tok+"',");
				}
				System.out.print("\n "+cols.length+"\n");
				System.out.flush();
			}

			// The first name wins; a later row with the same code but another name leaves the
			// dictionary unchanged.
			if (! regIdents.containsKey(ele[0]) ) {
				regIdents.put(ele[0], cols[countryCol+1].replaceAll("\"", ""));
			}
			if (! prodIdents.containsKey(ele[1]) ) {
				prodIdents.put(ele[1], cols[productCol+1].replaceAll("\"", ""));
			}
			if (! itemIdents.containsKey(ele[2]) ) {
				itemIdents.put(ele[2], cols[itemCol+1].replaceAll("\"", ""));
			}
			// Units have no separate name column, so each unit is its own name.
			if (! unitIdents.containsKey(ele[3]) ) {
				unitIdents.put(ele[3], ele[3]);
			}

			
			int iYear;
			for (iYear = 0; iYear < nYear; iYear++) {

				// Positions past cols.length were trailing empties removed by split and are
				// treated as missing.
				if (yearCol+iYear*2 < cols.length) {
					String field = cols[yearCol+iYear*2];


					if (field.trim().isEmpty()) {
						continue;
					}


					// A quoted number is read between its first two quotes with thousands
					// separators removed, so "1,234.5" gives 1234.5.
					if (field.startsWith("\"")) {
						vals[0] = Double.parseDouble (field.split("\"")[1].replace(",", ""));
					} else {


						vals[0] = Double.parseDouble(field.replace(",", ""));
					}
					ele[5] = "data";
					// The year comes from the header token by skipping two characters and taking
					// four, so "Y1961" gives 1961.
					float fYear = Float.parseFloat(colsFirstLine[yearCol+iYear*2].substring(2, 6));
					int year = Math.round(fYear);
					ele[4] = new Integer (year).toString();
					Integer maxYear = regMaxYear.get(ele[0]);
					
					// Only years that carry a value widen the ranges, because flags are read only
					// after a value was written.
					firstYear=Math.min(firstYear, year);
					lastYear=Math.max(lastYear, year);
					
					if (maxYear == null) {
						regMaxYear.put(ele[0], year);
					} else if (maxYear < year) {
						regMaxYear.put(ele[0], year);
					}

					Integer minYear = regMinYear.get(ele[0]);
					if (minYear == null) {
						regMinYear.put(ele[0], year);
					} else if (minYear > year) {
						regMinYear.put(ele[0], year);
					}

					// Overwritten on every value, so a country keeps the date of the last entry
					// that gave it a value.
					regDates.put(ele[0], curDate);

					if (debug) {
						System.out.println (cols[yearCol+iYear*2]);
					}
					// A failed write is reported but does not stop the run.
					if (gdxio.DataWriteStr (  ele , vals) == 0 ) {
						System.out.println ("error with gdxio.DataWriteStr");
					}

					// The flag sits right after its value; a missing or blank flag skips only the
					// flag record.
					int flagPos = yearCol+1+iYear*2;
					// write flags to data base
					if (flagPos >= cols.length) {
						continue;
					}
					field = cols[yearCol+1+iYear*2];

					if (field.trim().isEmpty()) {
						continue;
					}

					// Flags are stored as acronyms: '*' is spelled star and quotes are removed, so
					// "*" becomes star.
					String flag = field.trim().replace("*","star").replaceAll("\"", "");

					int index = acronyms.indexOf( flag );
					// A new flag is appended and registered as number position+1, so the first
					// flag is acronym 1. The flag record reuses ele[0..4] with kind flag.
					if (index == -1) {
						acronyms.add(flag);
						index = acronyms.indexOf( flag );
						gdxio.AcronymAdd(flag, flag, index+1);
					}

					vals[0] = gdxio.AcronymValue (index+1);
					ele[5] = "flag";		
					if (gdxio.DataWriteStr (  ele , vals) == 0 ) {
						System.out.println ("error with gdxio.DataWriteStr");
					}

				}
			}
			return 0;
		} catch ( Exception e ) {
			System.out.println("'"+s+"'"+" "+vals[0]);
			e.printStackTrace();
			return 1;
		}
		
		
	}
	/**
	 * Receives the text number from AddSetText; only N[0] is used, and it is stored as the
	 * element's value.
	 */
	private int [] N = new int[20];

	/**
	 * Closes the GDX file and the .gms writer without writing the collected sets.
	 */
	private void releaseGDX () throws IOException {
		gdxio.Close();
		gdxio.Free();
		br.close();
	}
	
	/**
	 * Creates the GDX handle, opens both outputs in resDir and starts the 6-dimensional p_faoData
	 * symbol, which processLine fills until closeGDX ends it.
	 */
	private void openGDX (String name) throws IOException {

		String []msg = new String[1];

		gdxio = new gdx();

		gdxio.CreateD (".", msg);

		int[] rcc = new int [1];

		// Outputs are <outputDir>/<dir>.gdx and <outputDir>/<dir>_sets.gms.
		String gdxFileName = new File(resDir, name+".gdx").getPath();

		br = new BufferedWriter(new FileWriter(new File(resDir, name+"_sets.gms")));



		// If the open fails, the .gms writer already created is closed before the IOException is
		// thrown.
		if (gdxio.OpenWriteEx(gdxFileName,"mySelf",1,rcc) == 0) {
			System.out.println( "error on OpenWrite " + rcc[0] );
			br.close();
			throw new IOException("error on OpenWrite " + rcc[0]);
		} else {
			System.out.println( "   "+gdxFileName+" opened" );	
		}
		if (gdxio.DataWriteStrStart("p_faoData", "Generated with Java from "+name, 6, 1, 0) == 0) {
			System.out.println ("error on OpenWriteStrStart ");
		}
		
		
	}
	/**
	 * Ends p_faoData, then writes each collected set as its own GDX symbol and as GAMS text,
	 * sorted through a TreeSet. Each symbol is closed with DataWriteDone before the next
	 * DataWriteStrStart.
	 */
	private void closeGDX () throws IOException {
		
		if (gdxio != null) {
			System.out.println( "   Store sets in GDX file." );
			TreeSet<String> ts;
			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("faoRegIds", "FAO regional IDS", 1, 0, 0) == 0) {
				System.out.println ("error on OpenWriteStrStart ");
			}

			br.write( "SET faoRegIds \"FAO regional IDS\"/\n");

			ts = new TreeSet<String> (regIdents.keySet());
			for (String s : ts ) {
				ele[0] = s;
				// The element's name is stored as set text, and its text number becomes the value.
				gdxio.AddSetText( regIdents.get(s) , N );
				vals[0] = N[0];
				if (gdxio.DataWriteStr (  ele , vals) == 0 ) {
					System.out.println ("error with gdxio.DataWriteStr");
				}

				br.write(" '"+s+"' \""+regIdents.get(s)+"\"\n");
			}
			br.write(" /;\n");
			
		
			gdxio.DataWriteDone();			
			if (gdxio.DataWriteStrStart("faoProdIds", "FAO prod IDS", 1, 0, 0) == 0) {
				System.out.println ("error on OpenWriteStrStart ");
			}
			br.write( "SET faoProdIds \"FAO prod IDs\" /\n");

			ts = new TreeSet<String> (prodIdents.keySet());
			for (String s : ts ) {
				ele[0] = s;
				gdxio.AddSetText( prodIdents.get(s) , N );
				vals[0] = N[0];
				if (gdxio.DataWriteStr (  ele , vals) == 0 ) {
					System.out.println ("error with gdxio.DataWriteStr");
				}

				br.write(" '"+s+"' \""+prodIdents.get(s)+"\"\n");
			}
			br.write(" /;\n");
		

			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("faoItemIds", "FAO prod IDS", 1, 0, 0) == 0) {
				System.out.println ("error on OpenWriteStrStart ");
			}
			br.write( "SET faoItemsIds \"FAO item IDs\" /\n");

			ts = new TreeSet<String> (itemIdents.keySet());
			for (String s : ts ) {
				ele[0] = s;
				gdxio.AddSetText( itemIdents.get(s) , N );
				vals[0] = N[0];
				if (gdxio.DataWriteStr (  ele , vals) == 0 ) {
					System.out.println ("error with gdxio.DataWriteStr");
				}

				br.write(" '"+s+"' \""+itemIdents.get(s)+"\"\n");
			}
			br.write(" /;\n");
			

			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("faoUnits", "FAO units", 1, 0, 0) == 0) {
				System.out.println ("error on OpenWriteStrStart ");
			}
			br.write( "SET faoUnits \"FAO units IDs\" /\n");
			ts = new TreeSet<String> (unitIdents.keySet());
			for (String s : ts ) {
				ele[0] = s;
				gdxio.AddSetText( unitIdents.get(s) , N );
				vals[0] = N[0];
				if (gdxio.DataWriteStr (  ele , vals) == 0 ) {
					System.out.println ("error with gdxio.DataWriteStr");
				}
				br.write(" '"+s+"' \""+unitIdents.get(s)+"\"\n");
			}
			br.write(" /;\n");
			
			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("faoYears", "Years in data set", 1, 0, 0) == 0) {
				System.out.println ("error on OpenWriteStrStart ");
			}
			br.write( "SET years \"Years on data set\" /\n");
			// Every year from first to last is listed, gaps included; without any values firstYear
			// exceeds lastYear and the set is empty.
			for (int iYear = firstYear; iYear <= lastYear; iYear++) {
				ele[0] = new Integer(iYear).toString();
				vals[0] = 0;
				if (gdxio.DataWriteStr (  ele , vals) == 0 ) {
					System.out.println ("error with gdxio.DataWriteStr");
				}
				
				br.write(" "+ele[0]+"\n");
				
			}
			br.write(" /;\n");
			

			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("flags", "flags as used by FAO and stored as acroyms", 1, 0, 0) == 0) {
				System.out.println ("error on OpenWriteStrStart ");
			}
			br.write( "acronyms \n");
			// Flags keep their first-seen order, so each position matches the acronym number used
			// in the data.
			for (String s : acronyms ) {
				ele[0] = s;
				vals[0] = 0;
				if (gdxio.DataWriteStr (  ele , vals) == 0 ) {
					System.out.println ("error with gdxio.DataWriteStr");
				}
				br.write(" "+s+"\n");
			}
			br.write(";\n");
			

			// write per region min and max year

			gdxio.DataWriteDone();
			// Two dimensions, country by MinYear or MaxYear; the .gms text labels the same rows
			// start_yr and end_yr.
			if (gdxio.DataWriteStrStart("FaoYearCoverage", "Which years are available for which countries", 2, 1, 0) == 0) {
				System.out.println ("error on OpenWriteStrStart ");
			}
			br.write( "Parameter period(*,*) \"Min and max year with reported data by country\" /\n");

			ts = new TreeSet<String> (regMinYear.keySet());
			for (String s : ts ) {
				ele[0] = s;
				ele[1] = "MinYear";

				vals[0] = regMinYear.get(s).doubleValue();
				if (gdxio.DataWriteStr (  ele , vals) == 0 ) {
					System.out.println ("error with gdxio.DataWriteStr");
				}
				br.write(" "+s+".start_yr "+regMinYear.get(s)+"\n");
			}
			

			ts = new TreeSet<String> (regMaxYear.keySet());
			for (String s : ts ) {
				ele[0] = s;
				ele[1] = "MaxYear";
				vals[0] = regMaxYear.get(s).doubleValue();
				if (gdxio.DataWriteStr (  ele , vals) == 0 ) {
					System.out.println ("error with gdxio.DataWriteStr");
				}
				
				br.write(" "+s+".end_yr "+regMaxYear.get(s)+"\n");
			}
			br.write(" /;\n");
			gdxio.DataWriteDone();

			// Four dimensions: country, workstep, title and key, with each row's text stored as
			// set text.
			if (gdxio.DataWriteStrStart("META", "Meta information", 4, 0, 0) == 0) {
				System.out.println ("error on OpenWriteStrStart ");
			}

			
			SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
			String date = SDF.format(new Date(System.currentTimeMillis()));
			
			String [][]metaInf = new String[][] {
					{"TITLE OF DATA SET",                    "FAO raw data"},
					{"DATE OF VERSION"                      ,date},
					{"WORKSTEP"                             ,"Prepare FAOSTAT data base"},
					{"TEMPORAL COVERAGE"                    , "1961-2011"},
		            {"GEOGRAPHIC COVERAGE BY NAME"          , "FAO countries"},
		            {"NAME OF EXCHANGE FORMAT"              , "GDX"},
		            {"NAME OF OWNER ORGANISATION"           , "FAO"},
		            {"NAME OF ORIGINATOR ORGANISATION"      , "FAO"},
		            {"LANGUAGE WITHIN THE DATA SET"         , "ENGLISH"},
		            {"NAME OF PROCESSOR ORGANISATION"       , "Sample Research Group"}
					};
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// The metaInf rows are edited in place for each country, so the per-country fields are
			// rewritten on each pass while the other rows keep their fixed text.
			ts = new TreeSet<String> (regIdents.keySet());
				for (String s : ts ) {
				ele[0] = s;
				ele[1] = "Prepare FAOSTAT data base";
				ele[2] = "FAO raw data";
				for (String []row : metaInf) {
					ele[3] = row[0];
					
					if (ele[3].equals("TEMPORAL COVERAGE")) {
						// A country that has a name but no value has no range entries, which gives
						// the text null - null.
						row[1] = regMinYear.get(s)+" - "+regMaxYear.get(s);
					}
					if (ele[3].equals("GEOGRAPHIC COVERAGE BY NAME")) {
						row[1] = "FAO country "+s+" "+regIdents.get(s);
					}
					if (ele[3].equals("DATE OF VERSION")) {
						
						
						// Empty when the country never got a value.
						row[1] = regDates.get(s) == null ? "" : df.format(regDates.get(s));
					}
					if (ele[3].equals("TITLE OF DATA SET")) {
						
						
						row[1] = "FAO raw data "+curFileName;
					}
					
					gdxio.AddSetText(row[1], N);
					vals[0] = N[0];
					if (gdxio.DataWriteStr (  ele , vals) == 0 ) {
						System.out.println ("error with gdxio.DataWriteStr");
					}

				}
			}
			// Ends META and releases the handle, then flushes and closes the .gms writer.
			gdxio.DataWriteDone();
			gdxio.Close();
			gdxio.Free();
			br.flush();
			br.close();	
		}
	}
	/**
	 * Takes the input, output and scratch directories as three arguments; with any other count it
	 * falls back to built-in paths.
	 */
	public static void main(String[] args) {

		String[] input = new String[3];

		if (args.length == 3) {
			input[0] = args[0];
			input[1] = args[1];
			input[2] = args[2];
		} else {
			input[0] = "R:\\data\\FAOSTAT\\Download-14-05\\fromNewFaostat";
			input[1] = "R:\\data\\FAOSTAT\\Download-14-05";
			input[2] = "d:\\temp";
		}


		new ParseFAOZips(input[0], input[1], input[2]);
	}

}
