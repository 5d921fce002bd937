/*
 * Reads the .zip files in an input directory, unpacks each entry to a scratch file and parses it
 * as comma-separated rows. The header row names the country, item, element, unit, year, value and
 * flag columns, and each row's value and flag go into one GDX parameter while code-to-name sets
 * are collected along the way. The constructor checks three directories and calls parseZipDir,
 * which opens the GDX and GMS outputs with openGDX, passes each entry through processFile and
 * processLine, and ends with closeGDX. The identifier maps, year bounds, column indices and the
 * ele and vals buffers are instance fields shared by these methods. A header line must therefore
 * come before data rows, and closeGDX must run after all rows because it ends the data parameter
 * before writing the sets, year coverage and metadata symbols.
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
 * This class is used to parse the zip files in one directory and write the
 * content as SETs and PARAMETER into one GDX file and one GMS file.
 */
public class ParseFAOForest {
	/** Temporary directory */
	private String scratchDir;
	/** Name of the current file */
	private String curFileName;
	/**
	 * Writer for the <dir>_sets.gms file; openGDX opens it and closeGDX fills it with the same
	 * sets written to GDX, then closes it.
	 */
	private BufferedWriter br;
	/**
	 * Code-to-text maps for countries, items, elements and units; prodIdents is keyed by the
	 * ItemCode column and itemIdents by the element column, each code keeps the first text seen,
	 * and closeGDX writes them sorted by key.
	 */
	private HashMap<String, String> regIdents, prodIdents, itemIdents,
			unitIdents;
	/**
	 * Per country, the modification time of the last zip entry that supplied a non-empty value;
	 * closeGDX reports it as the version date in META.
	 */
	private HashMap<String, Date> regDates;
	/**
	 * Per country, the smallest and largest year that had a non-empty value.
	 */
	private HashMap<String, Integer> regMinYear, regMaxYear;
	/**
	 * Distinct flag strings in first-seen order; a flag's position plus one is its GDX acronym
	 * number.
	 */
	private Vector<String> acronyms;

	/**
	 * Label buffer reused for every GDX write; for the data parameter slots 0 to 5 hold country,
	 * item code, element, unit, year and the data/flag tag.
	 */
	private String[] ele = new String[20];
	/**
	 * Value buffer for GDX writes; only slot 0 is ever set here.
	 */
	private double[] vals = new double[10];
	/**
	 * Modification time of the zip entry currently being parsed.
	 */
	private Date curDate;

	/**
	 * When true, lines and header columns are echoed and processFile stops after eleven lines.
	 */
	private boolean debug = false;
	/** Java interface to the GDX library */
	private gdx gdxio = null;
	private int nYear = 0;
	/**
	 * Year range over all rows with values; it starts at MAX_VALUE and MIN_VALUE so the first year
	 * sets both ends, and closeGDX writes every year in between.
	 */
	private int firstYear, lastYear;
	/**
	 * Absolute output directory in which openGDX creates the GDX and GMS files.
	 */
	private String resDir;

	/**
	 * 
	 * @param inputDir
	 *            Directory where the input files reside
	 * @param outputDir
	 *            Directory where the GDX and GMS files are written
	 * @param scrDir
	 *            Scratch directory
	 */
	public ParseFAOForest(String inputDir, String outputDir, String scrDir) {

		// Make sure the directories exist
		File dirInput = new File(inputDir);
		// A bad directory only prints a message and returns, leaving the object unused; only a
		// failure inside parseZipDir ends the JVM, with exit status 1.
		if (!dirInput.exists()) {
			System.out.println(inputDir + " does not exist.");
			return;
		}
		if (!dirInput.isDirectory()) {
			System.out.println(inputDir + " is not a directory.");
			return;
		}

		File dirOutput = new File(outputDir);
		if (!dirOutput.exists()) {
			System.out.println(outputDir + " does not exist.");
			return;
		}
		if (!dirOutput.isDirectory()) {
			System.out.println(outputDir + " is not a directory.");
			return;
		}
		resDir = dirOutput.getAbsolutePath();

		File scrInput = new File(scrDir);
		if (!scrInput.exists()) {
			System.out.println(scrDir + " does not exist.");
			return;
		}
		if (!scrInput.isDirectory()) {
			System.out.println(scrDir + " is not a directory.");
			return;
		}
		scratchDir = scrDir;

		if (parseZipDir(dirInput) != 0) {
			System.out.println("Error, stop");
			System.exit(1);
		}
		System.out.println("Done with all directories.");
	}

	/**
	 * Parses one directory and the included zip files
	 * 
	 * @param dir
	 *            directory with the zip files
	 * @return 0 OK, 1 on error
	 */
	private int parseZipDir(File dir) {
		// Output files are named after the directory, so a directory named X yields X.gdx and
		// X_sets.gms.
		curFileName = dir.getName();
		// The following maps will store sets that are found in the input
		regIdents = new HashMap<String, String>();
		prodIdents = new HashMap<String, String>();
		itemIdents = new HashMap<String, String>();
		unitIdents = new HashMap<String, String>();
		acronyms = new Vector<String>();
		regDates = new HashMap<String, Date>();
		regMinYear = new HashMap<String, Integer>();
		regMaxYear = new HashMap<String, Integer>();

		// Open a GDX file that is used to store the extracted information
		System.out.println("   working for directory ... " + dir.getName());
		// A failed open returns 1 before any zip file is read; the year bounds are reset so
		// closeGDX sees an empty range if no value rows follow.
		try {
			openGDX(dir.getName());
			firstYear = Integer.MAX_VALUE;
			lastYear = Integer.MIN_VALUE;
		} catch (IOException e1) {
			e1.printStackTrace();
			return 1;
		}

		// Filnames filter, used to extract the zip filenames
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".zip");
			}
		};

		boolean success = true;
		curFileName = dir.getName();
		// The following maps will store sets that are found in the input
		regIdents = new HashMap<String, String>();
		prodIdents = new HashMap<String, String>();
		itemIdents = new HashMap<String, String>();
		unitIdents = new HashMap<String, String>();
		acronyms = new Vector<String>();
		regDates = new HashMap<String, Date>();
		regMinYear = new HashMap<String, Integer>();
		regMaxYear = new HashMap<String, Integer>();

		// Open a GDX file that is used to store the extracted information
		try {
			// gdxio is already set by the open above, so this second open is skipped and the same
			// output stays in use.
			if (gdxio == null)
				openGDX(dir.getName());
			firstYear = Integer.MAX_VALUE;
			lastYear = Integer.MIN_VALUE;
		} catch (Exception e1) {
			e1.printStackTrace();
			return 1;
		}

		boolean firstFile = true;

		// Loop over all zip files in the directory
		for (File file : dir.listFiles(filter)) {

			if (firstFile) {
				System.out.println("      processing zip file... " + file);

				// Unzip data
				FileInputStream fis;
				try {
					// Each entry is copied in 1000-byte chunks to out.txt in the scratch
					// directory, overwriting the previous entry, and then parsed from that file.
					fis = new FileInputStream(file);
					ZipInputStream zin = new ZipInputStream(
							new BufferedInputStream(fis));
					ZipEntry entry;
					while ((entry = zin.getNextEntry()) != null) {
						// The entry time is kept so processLine can record it for every country
						// with a value in this entry.
						curDate = new Date(entry.getTime());
						int count;
						byte[] data = new byte[1000];
						BufferedOutputStream out = new BufferedOutputStream(
								new FileOutputStream(new File(scratchDir, "out.txt")),
								1000);
						while ((count = zin.read(data, 0, 1000)) != -1) {
							out.write(data, 0, count);
						}
						out.flush();
						out.close();

						// Process input file
						if (processFile(new File(scratchDir, "out.txt").getPath(),
								entry.getName()) != 0) {
							// A line error closes the archive and writes what was gathered so far
							// with closeGDX, then aborts the directory without reading further zip
							// files.
							zin.close();
							try {
								closeGDX();
							} catch (IOException e) {
								e.printStackTrace();
							}
							return 1;
						}
					}
					zin.close();

				} catch (Exception e) {
					// An exception, such as a missing header column thrown by processLine, marks
					// the directory failed but lets the loop go on with the next zip file.
					e.printStackTrace();
					success = false;
				}
			}
		}
		// Store all sets and parameter in the GDX file
		try {
			// closeGDX runs even after failures, so the output gathered so far is written and the
			// files are closed.
			closeGDX();
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		if (!success) {
			System.out.println("   error with directory " + dir.getName());
			return 1;
		}
		System.out.println("   done with directory " + dir.getName());
		return 0;
	}

	/**
	 * Parses an individual file and save the content in the GDX file
	 * 
	 * @param name
	 *            name of the input file
	 * @param zipName
	 *            name of the zip entry
	 * @return 0 OK, 1 on error
	 * @throws Exception
	 */
	private int processFile(String name, String zipName) throws Exception {
		BufferedReader br;
		String s;
		int err = 0;
		int iLine = 0;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					new File(name))));
			System.out.print("           thousands lines processed: ");
			System.out.flush();
			// Reading stops at end of file or as soon as processLine reports an error.
			while ((s = br.readLine()) != null && err == 0) {
				// In debug mode the check comes before counting, so eleven lines are parsed and
				// reading the twelfth ends the loop.
				if (iLine > 10 && debug)
					break;
				else {
					iLine++;
					// Prints progress every 1000 lines, e.g. 3.0 after 3000, and starts a new
					// output line every 20000.
					if (iLine % 1000 == 0) {
						System.out.print(iLine / 1000.0 + " ");
						System.out.flush();
					}
					if (iLine % 20000 == 0) {
						System.out.print("\n                                     ");
						System.out.flush();
					}
				}
				try {
					err = processLine(s, zipName);
				} catch (Exception e) {
					// The reader is closed before the exception passes on to parseZipDir.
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
		System.out.println("\n      done.");

		return 0;
	}

	private int countryCol = -1, productCol = -1, itemCol = -1, unitCol = -1,
			yearCol = -1, valueCol = -1, flagCol = -1;
	private String[] colsFirstLine;

	/**
	 * Process an individual line of the input file
	 * 
	 * @param s
	 *            String to be processed
	 * @param zipName
	 *            Name of the zip entry
	 * @return 0 OK, 1 on error
	 * @throws Exception
	 */
	private int processLine(String s, String zipName) throws Exception {
		String[] cols;

		// Print line for debugging
		if (debug) {
			System.out.println(s);
			System.out.flush();
		}

		// Search for header line
		if (s.startsWith("\"CountryCode\"")) {
			// Clear variables
			for (int i = 0; i < ele.length; i++)
				ele[i] = "";
			// Clearing the buffers keeps labels and values of the previous entry out of the next
			// one.
			for (int i = 0; i < vals.length; i++)
				vals[i] = 0.0;

			// Use header line to determine COL numbers
			countryCol = productCol = itemCol = unitCol = yearCol = valueCol = flagCol = -1;
			// Header names are split on plain commas; all indices were reset just before, so a
			// later entry may use a different column layout.
			colsFirstLine = s.split(",");
			for (int iCol = 0; iCol < colsFirstLine.length; iCol++) {
				if (debug) {
					System.out.println("iCol " + iCol + " "
							+ colsFirstLine[iCol]);
				}
				// Names are compared with their quotes. ElementCode is taken only while itemCol is
				// unset, and ElementGroup always overwrites it, so ElementGroup wins in either
				// order; e.g. ElementCode at 4 and ElementGroup at 6 give itemCol 6.
				if (colsFirstLine[iCol].equals("\"Unit\"")) {
					unitCol = iCol;
				} else if (colsFirstLine[iCol].equals("\"CountryCode\"")) {
					countryCol = iCol;
				} else if (colsFirstLine[iCol].equals("\"ItemCode\"")) {
					productCol = iCol;
				} else if (colsFirstLine[iCol].equals("\"ElementCode\"")
						&& itemCol == -1) {
					itemCol = iCol;
				} else if (colsFirstLine[iCol].equals("\"ElementGroup\"")) {
					itemCol = iCol;
				} else if (colsFirstLine[iCol].equals("\"Year\"")) {
					yearCol = iCol;
				} else if (colsFirstLine[iCol].equals("\"Value\"")) {
					valueCol = iCol;
				} else if (colsFirstLine[iCol].equals("\"Flag\"")) {
					flagCol = iCol;
				}
			}
			// A missing column aborts with an exception rather than a return code, so processFile
			// rethrows it and parseZipDir marks the directory failed.
			if (countryCol == -1) {
				throw new Exception("'CountryCode' column not found");
			}
			if (unitCol == -1) {
				throw new Exception("'Unit' column not found");
			}
			if (itemCol == -1) {
				throw new Exception("'ElementCode' column not found");
			}
			if (productCol == -1) {
				throw new Exception("'ItemCode' column not found");
			}
			if (yearCol == -1) {
				throw new Exception("'Year' column not found");
			}
			if (valueCol == -1) {
				throw new Exception("'Value' column not found");
			}
			if (flagCol == -1) {
				throw new Exception("'Flag' column not found");
			}

			// The header row itself writes no data.
			return 0;
		}

		// Split line at , but take in account that names have , inside the
		// string value
		cols = new String[150];
		// The lookahead splits only at a comma followed by an even number of quotes up to the line
		// end, i.e. a comma outside any quoted field; e.g. "4","A, B","1" yields three fields.
		cols = s.split(",(?=(?:(?:[^\"]*\"){2})*[^\"]*$)");
		// A data row read before any header still has column indices of -1, so the lookup throws
		// and the catch below reports the line and returns 1.
		try {
			// Extract the values from the split line
			ele[0] = cols[countryCol].replaceAll("\"", "");
			ele[1] = cols[productCol].replaceAll("\"", "");
			ele[2] = cols[itemCol].replaceAll("\"", "");
			ele[3] = cols[unitCol].replaceAll("\"", "");
			ele[4] = cols[yearCol].replaceAll("\"", "");
			// A non-numeric year throws NumberFormatException and is handled the same way.
			int year = Integer.parseInt((ele[4]));

			// Debugging include printing the line
			if (debug) {
				for (String tok : cols) {
					System.out.print("'" + tok + "',");
				}
				System.out.print("\n " + cols.length + "\n");
				System.out.flush();
			}

			// Add text for each identifier to its set
			if (!regIdents.containsKey(ele[0]))
				regIdents.put(ele[0], cols[countryCol + 1].replaceAll("\"", ""));
			// The text is taken from the column right after each code column, so the name must sit
			// next to its code. A code keeps the first text seen, and units map to themselves.
			if (!prodIdents.containsKey(ele[1]))
				prodIdents.put(ele[1], cols[productCol + 1].replaceAll("\"",
						""));
			if (!itemIdents.containsKey(ele[2]))
				itemIdents
						.put(ele[2], cols[itemCol + 1].replaceAll("\"", ""));
			if (!unitIdents.containsKey(ele[3]))
				unitIdents.put(ele[3], ele[3]);

			String field = cols[valueCol];
			// Rows with a blank value write nothing and count toward no year or date, though their
			// codes were already added to the sets above.
			if (!field.trim().isEmpty()) {
				// A quoted value may hold thousands separators; the text between the first pair of
				// quotes is taken and its commas dropped, e.g. "1,234.5" becomes 1234.5.
				if (field.startsWith("\"")) {
					vals[0] = Double.parseDouble(field.split("\"")[1].replace(
							",", ""));
				} else {
					vals[0] = Double.parseDouble(field.replace(",", ""));
				}
				// The sixth label tells the value entry apart from the flag entry written for the
				// same row.
				ele[5] = "data";

				// Update min and max year for the country
				Integer maxYear = regMaxYear.get(ele[0]);
				// Overall and per-country year bounds are updated only for rows that carry a
				// value.
				firstYear = Math.min(firstYear, year);
				lastYear = Math.max(lastYear, year);
				if (maxYear == null) {
					regMaxYear.put(ele[0], year);
				} else {
					if (maxYear < year)
						regMaxYear.put(ele[0], year);
				}
				Integer minYear = regMinYear.get(ele[0]);
				if (minYear == null) {
					regMinYear.put(ele[0], year);
				} else {
					if (minYear > year)
						regMinYear.put(ele[0], year);
				}
				// Remember the date of the current zip entry
				regDates.put(ele[0], curDate);

				// Save the value
				if (gdxio.DataWriteStr(ele, vals) == 0) {
					// A zero return from DataWriteStr is only printed; parsing goes on.
					System.out.println("error with gdxio.DataWriteStr");
				}

				// Save acronym and its value for flags
				field = cols[flagCol];
				if (!field.trim().isEmpty()) {
					// Asterisks become the word star and quotes are removed, e.g. "*" becomes
					// star, before the flag is used as an acronym name.
					String flag = field.trim().replace("*", "star")
							.replaceAll("\"", "");
					int index = acronyms.indexOf(flag);
					// A new flag is appended and registered under its position plus one, so the
					// first flag gets 1; the flag entry's value is the acronym value for that
					// number.
					if (index == -1) {
						acronyms.add(flag);
						index = acronyms.indexOf(flag);
						gdxio.AcronymAdd(flag, flag, index + 1);
					}
					vals[0] = gdxio.AcronymValue(index + 1);
					ele[5] = "flag";
					if (gdxio.DataWriteStr(ele, vals) == 0) {
						System.out.println("error with gdxio.DataWriteStr");
					}
				}
			}
		} catch (Exception e) {
			// The line and the last parsed value are printed; returning 1 makes processFile stop
			// reading.
			System.out.println("'" + s + "'" + " " + vals[0]);
			e.printStackTrace();

			return 1;
		}

		return 0;
	}

	private int[] N = new int[20];

	/**
	 * Opens the GDX file for saving the output
	 * 
	 * @throws IOException
	 */
	private void openGDX(String name) throws IOException {
		String[] msg = new String[1];

		// A new gdx object is created on each call; CreateD gets the current directory and a
		// one-slot array for its message.
		gdxio = new gdx();

		gdxio.CreateD(".", msg);
		int[] rcc = new int[1];
		String gdxFileName = new File(resDir, name + ".gdx").getPath();
		// The GMS writer is opened before the GDX file, and both names derive from the same
		// directory name.
		br = new BufferedWriter(new FileWriter(new File(resDir, name
				+ "_sets.gms")));

		// A failed open is reported, the GMS writer is closed and an IOException is thrown.
		if (gdxio.OpenWriteEx(gdxFileName, "mySelf", 1, rcc) == 0) {
			System.out.println("error on OpenWrite " + rcc[0]);
			br.close();
			throw new IOException("error on OpenWrite " + rcc[0]);
		} else
			System.out.println("   " + gdxFileName + " opened");

		// Starts the data parameter with six index positions matching ele[0] to ele[5]; it stays
		// open for processLine until closeGDX calls DataWriteDone.
		if (gdxio.DataWriteStrStart("p_faoData",
				"Generated with Java from " + name, 6, 1, 0) == 0) {
			System.out.println("error on OpenWriteStrStart ");
		}
	}

	/**
	 * Writes all sets and parameter to the GDX file
	 * 
	 * @throws IOException
	 */
	private void closeGDX() throws IOException {
		TreeSet<String> ts;

		// Nothing is written if openGDX never created gdxio.
		if (gdxio == null)
			return;

		System.out.println("   Store sets in GDX file.");

		// This first DataWriteDone ends the data parameter, so no data rows can follow; each later
		// block ends the previous symbol and starts the next.
		gdxio.DataWriteDone();
		if (gdxio.DataWriteStrStart("faoRegIds", "FAO regional IDS", 1, 0, 0) == 0) {
			System.out.println("error on OpenWriteStrStart ");
		}
		// Each set is written both to GDX and as a SET declaration in the GMS file, with keys in
		// TreeSet order.
		br.write("SET faoRegIds \"FAO regional IDS\"/\n");
		ts = new TreeSet<String>(regIdents.keySet());
		for (String s : ts) {
			ele[0] = s;
			// The number AddSetText places in N[0] becomes the element's value, which ties the
			// element to its text.
			gdxio.AddSetText(regIdents.get(s), N);
			vals[0] = N[0];
			if (gdxio.DataWriteStr(ele, vals) == 0) {
				System.out.println("error with gdxio.DataWriteStr");
			}
			br.write(" '" + s + "' " + "\"" + regIdents.get(s) + "\"" + "\n");
		}
		br.write(" /;\n");

		gdxio.DataWriteDone();
		if (gdxio.DataWriteStrStart("faoProdIds", "FAO prod IDS", 1, 0, 0) == 0) {
			System.out.println("error on OpenWriteStrStart ");
		}
		br.write("SET faoProdIds \"FAO prod IDs\" /\n");
		ts = new TreeSet<String>(prodIdents.keySet());
		for (String s : ts) {
			ele[0] = s;
			gdxio.AddSetText(prodIdents.get(s), N);
			vals[0] = N[0];
			if (gdxio.DataWriteStr(ele, vals) == 0) {
				System.out.println("error with gdxio.DataWriteStr");
			}
			br.write(" '" + s + "' " + "\"" + prodIdents.get(s) + "\""
					+ "\n");
		}
		br.write(" /;\n");

		gdxio.DataWriteDone();
		if (gdxio.DataWriteStrStart("faoItemIds", "FAO prod IDS", 1, 0, 0) == 0) {
			System.out.println("error on OpenWriteStrStart ");
		}
		br.write("SET faoItemsIds \"FAO item IDs\" /\n");
		ts = new TreeSet<String>(itemIdents.keySet());
		for (String s : ts) {
			ele[0] = s;
			gdxio.AddSetText(itemIdents.get(s), N);
			vals[0] = N[0];
			if (gdxio.DataWriteStr(ele, vals) == 0) {
				System.out.println("error with gdxio.DataWriteStr");
			}
			br.write(" '" + s + "' " + "\"" + itemIdents.get(s) + "\""
					+ "\n");
		}
		br.write(" /;\n");

		gdxio.DataWriteDone();
		if (gdxio.DataWriteStrStart("faoUnits", "FAO units", 1, 0, 0) == 0) {
			System.out.println("error on OpenWriteStrStart ");
		}
		br.write("SET faoUnits \"FAO units IDs\" /\n");
		ts = new TreeSet<String>(unitIdents.keySet());
		for (String s : ts) {
			ele[0] = s;
			gdxio.AddSetText(unitIdents.get(s), N);
			vals[0] = N[0];
			if (gdxio.DataWriteStr(ele, vals) == 0) {
				System.out.println("error with gdxio.DataWriteStr");
			}
			br.write(" '" + s + "' " + "\"" + unitIdents.get(s) + "\"" + "\n");
		}
		br.write(" /;\n");

		gdxio.DataWriteDone();
		if (gdxio.DataWriteStrStart("faoYears", "Years in data set", 1, 0, 0) == 0) {
			System.out.println("error on OpenWriteStrStart ");
		}
		br.write("SET years \"Years on data set\" /\n");
		// Every year from firstYear to lastYear is written, even years without data, e.g. values
		// in 1990 and 1993 give 1990 to 1993; with no values at all firstYear exceeds lastYear and
		// the set is empty.
		for (int iYear = firstYear; iYear <= lastYear; iYear++) {
			ele[0] = new Integer(iYear).toString();
			vals[0] = 0;
			if (gdxio.DataWriteStr(ele, vals) == 0) {
				System.out.println("error with gdxio.DataWriteStr");
			}
			br.write(" " + ele[0] + "\n");
		}
		br.write(" /;\n");

		gdxio.DataWriteDone();
		if (gdxio.DataWriteStrStart("flags",
				"flags as used by FAO and stored as acroyms", 1, 0, 0) == 0) {
			System.out.println("error on OpenWriteStrStart ");
		}
		// Flags are declared as acronyms in the GMS file, in first-seen order, and as a
		// one-dimensional set in GDX.
		br.write("acronyms " + "\n");
		for (String s : acronyms) {
			ele[0] = s;
			vals[0] = 0.0;
			if (gdxio.DataWriteStr(ele, vals) == 0) {
				System.out.println("error with gdxio.DataWriteStr");
			}
			br.write(" " + s + "\n");
		}
		br.write(";\n");

		gdxio.DataWriteDone();
		if (gdxio.DataWriteStrStart("FaoYearCoverage",
				"Which years are available for which countries", 2, 1, 0) == 0) {
			System.out.println("error on OpenWriteStrStart ");
		}
		// The coverage parameter uses the labels MinYear and MaxYear in GDX but start_yr and
		// end_yr in the GMS file.
		br.write("Parameter period(*,*) \"Min and max year with reported data by country\" /\n");
		// Countries come from regMinYear, so codes seen only in rows with blank values are left
		// out.
		ts = new TreeSet<String>(regMinYear.keySet());
		for (String s : ts) {
			ele[0] = s;
			ele[1] = "MinYear";
			vals[0] = regMinYear.get(s).doubleValue();
			if (gdxio.DataWriteStr(ele, vals) == 0) {
				System.out.println("error with gdxio.DataWriteStr");
			}
			br.write(" " + s + ".start_yr " + regMinYear.get(s) + "\n");
		}
		ts = new TreeSet<String>(regMaxYear.keySet());
		for (String s : ts) {
			ele[0] = s;
			ele[1] = "MaxYear";
			vals[0] = regMaxYear.get(s).doubleValue();
			if (gdxio.DataWriteStr(ele, vals) == 0) {
				System.out.println("error with gdxio.DataWriteStr");
			}
			br.write(" " + s + ".end_yr " + regMaxYear.get(s) + "\n");
		}
		br.write(" /;\n");

		gdxio.DataWriteDone();
		if (gdxio.DataWriteStrStart("META", "Meta information", 4, 0, 0) == 0) {
			System.out.println("error on OpenWriteStrStart ");
		}
		// The run time is only the starting text of the version row; the per-country loop replaces
		// it with the entry date or an empty string.
		SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss");
		String date = SDF.format(new Date(System.currentTimeMillis()));

		// Rows are templates: for each country the loop below overwrites the text of the coverage,
		// geography, version date and title rows, while the other rows keep their fixed text.
		String[][] metaInf = {
				{ "TITLE OF DATA SET", "FAO raw data" },
				{ "DATE OF VERSION", date },
				{ "WORKSTEP", "Prepare FAOSTAT data base" },
				{ "TEMPORAL COVERAGE", "1961-2011" },
				{ "GEOGRAPHIC COVERAGE BY NAME", "FAO countries" },
				{ "NAME OF EXCHANGE FORMAT", "GDX" },
				{ "NAME OF OWNER ORGANISATION", "FAO" },
				{ "NAME OF ORIGINATOR ORGANISATION", "FAO" },
				{ "LANGUAGE WITHIN THE DATA SET", "ENGLISH" },
				{ "NAME OF PROCESSOR ORGANISATION",
						"University Bonn, Institute for Food and Resource Economics" } };
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// META is a four-dimensional set keyed by country, work step, title and field name, with
		// each field's text attached through AddSetText.
		ts = new TreeSet<String>(regIdents.keySet());
		for (String s : ts) {
			ele[0] = s;
			ele[1] = "Prepare FAOSTAT data base";
			ele[2] = "FAO raw data";
			for (String[] pos : metaInf) {
				ele[3] = pos[0];
				if (ele[3].equals("TEMPORAL COVERAGE")) {
					pos[1] = regMinYear.get(s) + " - " + regMaxYear.get(s);
				}
				if (ele[3].equals("GEOGRAPHIC COVERAGE BY NAME")) {
					pos[1] = "FAO country " + s + " " + regIdents.get(s);
				}
				if (ele[3].equals("DATE OF VERSION")) {
					// A country with no dated value row gets an empty date.
					pos[1] = regDates.get(s) == null ? "" : df.format(regDates.get(s));
				}
				if (ele[3].equals("TITLE OF DATA SET")) {
					pos[1] = "FAO raw data " + curFileName;
				}
				gdxio.AddSetText(pos[1], N);
				vals[0] = N[0];
				if (gdxio.DataWriteStr(ele, vals) == 0) {
					System.out.println("error with gdxio.DataWriteStr");
				}

			}
		}

		// The last DataWriteDone ends META before the GDX file is closed and the library handle
		// freed; the GMS writer is flushed and closed last.
		gdxio.DataWriteDone();
		gdxio.Close();
		gdxio.Free();
		br.flush();
		br.close();
	}

	/**
	 * Main method method to get provide dirs via command line
	 * 
	 * @param args
	 *            optional arguments inputdir outputdir scrachdir
	 */
	public static void main(String[] args) {
		String[] input = new String[3];
		// With exactly three arguments they become the input, output and scratch directories; any
		// other count falls back to fixed built-in paths.
		if (args.length == 3) {
			input[0] = args[0];
			input[1] = args[1];
			input[2] = args[2];
		} else {
			input[0] = "T:\\user\\forestModel\\dat\\FAOSTAT";
			input[1] = "T:\\user\\forestModel\\dat\\FAOSTAT";
			input[2] = "d:\\temp";
		}
		// The constructor does all the work, so the object is not kept.
		new ParseFAOForest(input[0], input[1], input[2]);
	}
}
