/*
 * Converts each subdirectory of zipped, tab-separated UTF-16 tables into one GDX file plus a text
 * file of GAMS set declarations, both named after that subdirectory. The constructor checks the
 * three directories and then drives the whole run. For each subdirectory, parseZipDir resets the
 * shared lookup maps, opens both outputs through openGDX, and extracts each entry of every
 * matching zip to a single scratch file. processFile then reads that file line by line and passes
 * each line to processLine. processLine writes value and flag records into the open
 * six-dimensional parameter, and it gathers code labels, year ranges and flags in the shared
 * fields. closeGDX must run after all lines are read, because it turns those fields into sets,
 * year coverage and metadata records and then closes both outputs.
 */
package de.brisavia.fao;

import com.gams.api.gdx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ParseFAOAllZips {
	private String scratchDir;
	private String curFileName;
	/**
	 * Text writer for the <dir>_sets.gms output. openGDX opens it and closeGDX closes it; the
	 * local br in processFile is a different reader.
	 */
	private BufferedWriter br;
	

	
	/**
	 * These maps link each code to the first label seen for it in the current directory, and later
	 * rows with the same code keep that first label. regIdents is keyed by column 0, prodIdents by
	 * column 2, itemIdents by column 4, and unitIdents maps each unit to itself.
	 */
	private HashMap<String,String> regIdents; 
	private HashMap<String, String> prodIdents; 
	private HashMap<String, String> itemIdents;
	private HashMap<String, String> unitIdents;
	/**
	 * These three maps are keyed by country code: the timestamp of the last zip entry that gave
	 * the country a value, and its smallest and largest year with a value.
	 */
	private HashMap<String,Date> regDates;
	private HashMap<String,Integer> regMinYear;
	private HashMap<String,Integer> regMaxYear;
	/**
	 * Flags in the order they were first seen; the position plus one is the acronym number given
	 * to the GDX writer.
	 */
	private Vector<String> acronyms;
	
	/**
	 * Reused key buffer. processLine fills slots 0 to 5 (country, item, element, unit, year,
	 * "data" or "flag"), and closeGDX reuses slots 0 to 3 for each symbol; vals[0] carries the
	 * value that goes with it.
	 */
	private String [] ele=new String [20];
	private double[]vals=new double[10]; 
	private Date curDate;
	private boolean debug=false;
	private gdx gdxio=null;
	/**
	 * Year bounds across all rows with a value in the current directory. They start at
	 * MAX_VALUE/MIN_VALUE, so the first year read sets both; if no row has a value, closeGDX
	 * writes no years.
	 */
	private int firstYear,lastYear;
	private String resDir;

	/**
	 * Constructor.
	 * @param inputDir - directory with all zip files
	 * @param outputDir - where to store the results
	 */
	public ParseFAOAllZips(String inputDir,String outputDir,String scrDir){
		//Prepare input and output directories
		File d=new File(inputDir);
		// If any of the three directories fails its check, the constructor prints the reason and
		// returns before it parses anything.
		if (!d.exists()){
			System.out.println(inputDir+" does not exist.");
			return;
		}
		if (!d.isDirectory()){
			System.out.println(inputDir+" is not a directory.");
			return;
		}
		d=new File(outputDir);
		if (!d.exists()){
			System.out.println(outputDir+" does not exist.");
			return;
		}
		if (!d.isDirectory()){
			System.out.println(outputDir+" is not a directory.");
			return;
		}
		resDir=d.getAbsolutePath();
		
		d=new File(scrDir);
		if (!d.exists()){
			System.out.println(scrDir+" does not exist.");
			return;
		}
		if (!d.isDirectory()){
			System.out.println(scrDir+" is not a directory.");
			return;
		}
		scratchDir=scrDir;
		
		// Each subdirectory yields one output pair, and plain files placed directly in the input
		// directory are ignored.
		for (File dir: (new File(inputDir)).listFiles()){
			if (dir.isDirectory()){
				parseZipDir(dir);
			}
		}
		System.out.println("Done with all directories.");		
	}

	private void parseZipDir(File dir) {
		curFileName=dir.getName();
		regIdents=new HashMap<String, String>();
		prodIdents=new HashMap<String, String>();
		itemIdents=new HashMap<String, String>();
		unitIdents=new HashMap<String, String>();
		acronyms=new Vector<String>();
		regDates=new HashMap<String, Date>();
		regMinYear=new HashMap<String, Integer>();
		regMaxYear=new HashMap<String, Integer>();
		
		System.out.println("   working for directory ... "+dir.getName());

		// Only zips whose names end in All_Data.zip are read; other files in the directory are
		// skipped.
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith("All_Data.zip");
			}
		};
		
		curFileName=dir.getName();
		regIdents=new HashMap<String, String>();
		prodIdents=new HashMap<String, String>();
		itemIdents=new HashMap<String, String>();
		unitIdents=new HashMap<String, String>();
		acronyms=new Vector<String>();
		regDates=new HashMap<String, Date>();
		regMinYear=new HashMap<String, Integer>();
		regMaxYear=new HashMap<String, Integer>();
		// openGDX must succeed before any line is parsed. If it fails, only this directory is
		// abandoned and the loop in the constructor moves on.
		try {
			openGDX(dir.getName());
			firstYear=Integer.MAX_VALUE;
			lastYear=Integer.MIN_VALUE;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		
		for (File file:dir.listFiles(filter)){
			System.out.println("      processing zip file... "+file);
			try {
				FileInputStream fis = new FileInputStream(file);
				ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fis));

				ZipEntry entry;
				try {
					while( (entry = zin.getNextEntry()) != null ) {
						// The entry's modification time becomes the date recorded in regDates for
						// every country that gets a value from this entry.
						curDate=new Date(entry.getTime());
						int size;
						byte[] data = new byte[1000];
						// Every entry is extracted to the same scratch file, which overwrites the
						// previous one. This works because the file is fully parsed before the
						// next entry is extracted.
						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(scratchDir, "out.txt")), 1000);
						try {
							while ((size = zin.read(data, 0, data.length)) != -1) {
								out.write(data, 0, size);
							}
							out.flush();
						} finally {
							out.close();
						}
						// A nonzero result stops all remaining entries and zips of this directory
						// and returns at once.
						if (processFile(new File(scratchDir, "out.txt").getPath(),entry.getName())!=0){
							return;
						}
					}
					zin.close();					
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						zin.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				} 
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} 
		}
		try {
			closeGDX();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("   done with directory "+dir.getName());
	}

	private int processFile(String name,String zipName) throws IOException {
		try {

			InputStream fis=new FileInputStream(new File(name));

			InputStreamReader isr=new InputStreamReader(fis,"UTF-16");

			BufferedReader br = new BufferedReader(isr);
			try {

			String s;
			int err = 0;

			int iLine = 0;
			System.out.print("           thousands lines processed: ");
			System.out.flush();
			// in debug mode only the first lines are processed
			while ((s = br.readLine()) != null && err == 0 && !(iLine > 10 && debug)) {
				iLine++;
				if (iLine % 10000 == 0) {
					System.out.print(((double)iLine / 1000) + " ");
					System.out.flush();
				}
				if (iLine % 200000 == 0) {
					System.out.print("\n                                     ");
					System.out.flush();
				}

				err = processLine(s,zipName);
				if (err==1) {
					br.close();
					return 1;
				}

			}

			br.close();

			} finally {
				br.close();
			}
		} catch (IOException e) {
			System.err.println(name);
			e.printStackTrace();
			return 1;
		}

		System.out.println("\n      done.");
		return 0;
	}

	/**
	 * Header rows that start with "CountryCode" clear both buffers and return 0. Any other row is
	 * split on tabs, and any exception returns 1, for example a row with fewer than eight columns
	 * or a year or value that is not a number.
	 */
	private int processLine(String s,String name) throws IOException {
		if (s.startsWith("CountryCode")) {
			if (debug)
				System.out.println(s);
			for (int i=0;i<ele.length;i++)
				ele[i]="";
			for (int i=0;i<vals.length;i++)
				vals[i]=0;
			return 0;
		}
		String cols []=new String [10];
		// split drops trailing empty fields, so a row whose value and flag are both empty has
		// eight columns and skips the whole value block.
		cols=s.split("\t");
		try {
			// CountryCode    CountryName	ItemCode    Item	ElementCode   Element   Year	Unit	Value	 Flag
			ele[0] = (cols[0]);
			ele[1] = (cols[2]);
			ele[2] = (cols[4]);
			ele[3] = (cols[7]);
			ele[4] = (cols[6]);
			
			if (debug)	 {
				for (String  tok:cols) {
					System.out.print("'"+tok+"',");
				}
				System.out.print("\n");
			}
			
			if (!regIdents.containsKey(ele[0])) {
				regIdents.put(ele[0],cols[1]);
			}
			
			if (!prodIdents.containsKey(ele[1])) {
				prodIdents.put(ele[1],cols[3]);
			}
			
			if (!itemIdents.containsKey(ele[2])) {
				itemIdents.put(ele[2],cols[5]);
			}
			
			if (!unitIdents.containsKey(ele[3])) {
				unitIdents.put(ele[3], ele[3]);	
			}
			
			ele[5]="data";
			if (cols.length>8) {
				// Thousands separators are removed before parsing, so "1,234.5" is read as 1234.5.
				String valStr=cols[8].replace(",", "");
				if (!valStr.trim().isEmpty()) {
					vals[0]=Double.parseDouble(valStr);
					regDates.put(ele[0],curDate);
					int year=Integer.parseInt(cols[6]);
					Integer tmp=regMaxYear.get(ele[0]);
					firstYear=Math.min(firstYear, year);
					lastYear=Math.max(lastYear, year);
					
					if (tmp==null){
						regMaxYear.put(ele[0], year);
					} else {                     
						if (tmp.intValue()<year) regMaxYear.put(ele[0], year);
					}
					tmp=regMinYear.get(ele[0]);					
					if (tmp==null){
						regMinYear.put(ele[0], year);
					} else {                     
						if (tmp.intValue()>year) regMinYear.put(ele[0], year);
					}
					// The record key is (country, item, element, unit, year, "data"). A return of
					// 0 only prints a message, and parsing goes on.
					if (gdxio.DataWriteStr(ele, vals)==0)
						System.out.println("error with gdxio.DataWriteStr");	
				}
				// A row without a flag has only nine columns.
				valStr=cols.length>9 ? cols[9] : "";
				if (!valStr.trim().isEmpty()) {
					ele[5]="flag";
					// "*" becomes "star" because the flag text is used as an acronym name.
					String flag = valStr.trim().replace("*", "star");
					int index=acronyms.indexOf(flag);
					// Each flag is added once, and index+1 gives a 1-based number, so the first
					// flag seen gets 1. The record then stores the library's encoded acronym value
					// under the same key with slot 5 set to "flag".
					if (index==-1){ // must add to table
						acronyms.add(flag);
						index=acronyms.indexOf(flag);
						gdxio.AcronymAdd(flag, flag, index+1);
					}
					vals[0] = gdxio.AcronymValue(index+1);
					if (gdxio.DataWriteStr(ele, vals)==0)
						System.out.println("error with gdxio.DataWriteStr");
				}
			}
		} catch (Exception e) {
			System.out.println("'"+s+"'" +" "+vals[0]);
			e.printStackTrace();
			return 1;
		}
		return 0;
	}
	/**
	 * AddSetText writes the text's index into N[0], which is then stored as the record value so
	 * the label is attached to the element.
	 */
	private int []N=new int [20];

	/**
	 * Creates the GDX object with "." as its directory argument, opens the .gdx and _sets.gms
	 * outputs in resDir, and starts the six-dimensional p_faoData symbol. In DataWriteStrStart,
	 * type 1 is a parameter and 0 a set.
	 */
	private void openGDX(String name) throws IOException {
		String msg[]=new String[1];
		gdxio=new gdx();
		gdxio.CreateD(".", msg);
		int[] rcc=new int [1];
		// Outputs are <outputDir>/<dir>.gdx and <outputDir>/<dir>_sets.gms.
		String ggdxFileName=new File(resDir, name+".gdx").getPath();
		br = new BufferedWriter(new FileWriter(new File(resDir, name+"_sets.gms")));

		if (gdxio.OpenWriteEx(ggdxFileName, "mySelf", 1, rcc)==0) {
			System.out.println("error on OpenWrite "+rcc[0]);
			br.close();
			// The text writer is closed before the throw, so a failed open leaves no file handle
			// behind and parseZipDir skips the directory.
			throw new IOException("error on OpenWrite "+rcc[0]);
		} else
			System.out.println("   "+ggdxFileName+" opened");
		if (gdxio.DataWriteStrStart("p_faoData", "Generated with Java from "+name, 6, 1, 0)==0)
			System.out.println("error on OpenWriteStrStart ");
	}

	/**
	 * Does nothing if gdxio was never created. Otherwise it ends p_faoData and writes each
	 * collected symbol, with every DataWriteDone/DataWriteStrStart pair enclosing one symbol while
	 * the same elements are written as text to br. Each TreeSet sorts the codes as strings.
	 */
	private void closeGDX() throws IOException {
		if (gdxio!=null) {
			System.out.println("   Store sets in GDX file.");
			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("faoRegIds", "FAO regional IDS", 1, 0, 0)==0)
				System.out.println("error on OpenWriteStrStart ");
			br.write("SET faoRegIds \"FAO regional IDS\"/\n");
			TreeSet <String> ts=new TreeSet<String>(regIdents.keySet());
			for (String s:ts){
				ele[0]=s;
				gdxio.AddSetText(regIdents.get(s),N);		
				vals[0]=N[0];
				if (gdxio.DataWriteStr(ele, vals)==0)
					System.out.println("error with gdxio.DataWriteStr");
				br.write(" '"+s+"' \""+regIdents.get(s)+"\"\n");
			}
			br.write(" /;\n");

			gdxio.DataWriteDone();			
			if (gdxio.DataWriteStrStart("faoProdIds", "FAO prod IDS", 1, 0, 0)==0)
				System.out.println("error on OpenWriteStrStart ");
			br.write("SET faoProdIds \"FAO prod IDs\" /\n");
			ts=new TreeSet<String>(prodIdents.keySet());
			for (String s:ts){
				ele[0]=s;
				gdxio.AddSetText(prodIdents.get(s),N);				
				vals[0]=N[0];
				if (gdxio.DataWriteStr(ele, vals)==0)
					System.out.println("error with gdxio.DataWriteStr");
				br.write(" '"+s+"' \""+prodIdents.get(s)+"\"\n");
			}
			br.write(" /;\n");
			
			gdxio.DataWriteDone();			
			if (gdxio.DataWriteStrStart("faoItemIds", "FAO prod IDS", 1, 0, 0)==0)
				System.out.println("error on OpenWriteStrStart ");
			br.write("SET faoItemsIds \"FAO item IDs\" /\n");
			ts=new TreeSet<String>(itemIdents.keySet());
			for (String s:ts){
				ele[0]=s;
				gdxio.AddSetText(itemIdents.get(s),N);				
				vals[0]=N[0];
				if (gdxio.DataWriteStr(ele, vals)==0)
					System.out.println("error with gdxio.DataWriteStr");
				br.write(" '"+s+"' \""+itemIdents.get(s)+"\"\n");
			}
			br.write(" /;\n");

			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("faoUnits", "FAO units", 1, 0, 0)==0)
				System.out.println("error on OpenWriteStrStart ");
			br.write("SET faoUnits \"FAO units IDs\" /\n");
			ts=new TreeSet<String>(unitIdents.keySet());
			for (String s:ts){
				ele[0]=s;
				gdxio.AddSetText(unitIdents.get(s),N);				
				vals[0]=N[0];
				if (gdxio.DataWriteStr(ele, vals)==0)
					System.out.println("error with gdxio.DataWriteStr");
				br.write(" '"+s+"' \""+unitIdents.get(s)+"\"\n");
			}
			br.write(" /;\n");
			
			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("faoYears", "Years in data set", 1, 0, 0)==0)
				System.out.println("error on OpenWriteStrStart ");
			br.write("SET years \"Years on data set\" /\n");
			
			// Years are written as a continuous range, including years missing from the data. If
			// only 1961 and 1965 occur, five elements from 1961 to 1965 are written.
			for (int iYear=firstYear;iYear<=lastYear;iYear++) {
				ele[0]=new Integer(iYear).toString();
				vals[0]=0;
				if (gdxio.DataWriteStr(ele, vals)==0)
					System.out.println("error with gdxio.DataWriteStr");
				br.write(" "+ele[0]+"\n");
			}
			br.write(" /;\n");

			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("flags", "flags as used by FAO and stored as acroyms", 1, 0, 0)==0)
				System.out.println("error on OpenWriteStrStart ");
			br.write("acronyms \n");
			// Flags are written in first-seen order, which matches the acronym numbers given
			// during parsing.
			for (String s:acronyms){
				ele[0]=s;
				vals[0]=0;
				if (gdxio.DataWriteStr(ele, vals)==0)
					System.out.println("error with gdxio.DataWriteStr");
				br.write(" "+s+"\n");
			}
			br.write(";\n");
			

			gdxio.DataWriteDone();
			// A two-dimensional parameter per country. GDX uses the labels MinYear/MaxYear, while
			// the text file uses start_yr/end_yr for the same values.
			if (gdxio.DataWriteStrStart("FaoYearCoverage", "Which years are available for which countries", 2, 1, 0)==0)
				System.out.println("error on OpenWriteStrStart ");
			br.write("Parameter period(*,*) \"Min and max year with reported data by country\" /\n");
		    ts=new TreeSet<String>(regMinYear.keySet());
			for (String s:ts){
				ele[0]=s;
				ele[1]="MinYear";
				vals[0]=regMinYear.get(s);
				if (gdxio.DataWriteStr(ele, vals)==0)
					System.out.println("error with gdxio.DataWriteStr");
				br.write(" "+s+".start_yr "+regMinYear.get(s)+"\n");
			}
			ts=new TreeSet<String>(regMaxYear.keySet());
			for (String s:ts){
				ele[0]=s;
				ele[1]="MaxYear";
				vals[0]=regMaxYear.get(s);
				if (gdxio.DataWriteStr(ele, vals)==0)
					System.out.println("error with gdxio.DataWriteStr");
				br.write(" "+s+".end_yr "+regMaxYear.get(s)+"\n");
			}
			br.write(" /;\n");


			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("META", "Meta information", 4, 0, 0)==0)
				System.out.println("error on OpenWriteStrStart ");

			// The second entries hold the record texts; four of them are overwritten for each
			// country inside the loop below.
			String [][]metaInf=
					{ //some second positions are replaced per country below
						{"TITLE OF DATA SET","FAO raw data"},
						{"DATE OF VERSION","Date"},
						{"TEMPORAL COVERAGE","1961-2007"},
						{"WORKSTEP","Build global data base"},
						{"GEOGRAPHIC COVERAGE BY NAME","FAO countries"},
						{"NAME OF EXCHANGE FORMAT","GDX"},
						{"NAME OF OWNER ORGANISATION","FAO"},
						{"NAME OF ORIGINATOR ORGANISATION","FAO"},
						{"LANGUAGE WITHIN THE DATA SET","ENGLISH"},
						{"NAME OF PROCESSOR ORGANISATION","University Bonn, Insitute for Food and Resource Economics"}
					};
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ts=new TreeSet<String>(regIdents.keySet());
			// Each country gets one META record per metaInf row, keyed by (country, workstep,
			// title, key name), with the key's text attached through AddSetText.
			for (String s:ts){
				ele[0]=s;
				ele[1]="Build global database";
				ele[2]="FAO raw data";
				for (String[] pos:metaInf){
					ele[3]=pos[0];
					if (ele[3].equals("TEMPORAL COVERAGE")) {
						pos[1]=regMinYear.get(s)+" - "+regMaxYear.get(s);
					}
					if (ele[3].equals("GEOGRAPHIC COVERAGE BY NAME")) {
						pos[1]="FAO country "+s+" "+regIdents.get(s);
					}
					if (ele[3].equals("DATE OF VERSION")) {
						// A country with no value rows has no date, and it gets an empty string
						// here.
						pos[1]=regDates.get(s)==null ? "" : df.format(regDates.get(s));
					}
					if (ele[3].equals("TITLE OF DATA SET")) {
						pos[1]="FAO raw data "+curFileName;
					}
					gdxio.AddSetText(pos[1],N);				
					vals[0]=N[0];
					if (gdxio.DataWriteStr(ele, vals)==0)
						System.out.println("error with gdxio.DataWriteStr");
				}
			}
			gdxio.DataWriteDone();
			// The GDX file is closed and the library object freed before the text writer is
			// flushed and closed.
			gdxio.Close();
			gdxio.Free();
			br.flush();
			br.close();
		}		
	}

	/**
	 * Takes the input, output and scratch directories as three arguments; with any other count it
	 * uses built-in default paths.
	 */
	public static void main(String[] args) {
		String []input=new String [3];
		if (args.length==3) {
			input[0]=args[0];
			input[1]=args[1];
			input[2]=args[2];
		} else {
			input[0]="t:\\user\\capri\\dat\\global\\faostat";
			input[1]="t:\\user\\capri\\dat\\global";
			input[2]="d:\\temp"; 
		}
		new ParseFAOAllZips(input[0],input[1],input[2]);
	}

}
