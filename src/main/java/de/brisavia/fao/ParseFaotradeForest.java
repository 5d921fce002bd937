/*
 * Converts downloaded FAO forest trade zip files into a GAMS GDX file and a companion GAMS source
 * file of sets. The constructor checks the directories, then openGDX opens the output and starts
 * the seven-dimensional trade symbol. parseZipDir extracts each zip entry to a scratch file, and
 * processFile passes that file line by line to processLine. processLine maps the header columns to
 * flows and years, writes every non-zero data cell at once, and gathers region names, product
 * names and each reporter's year range in shared maps. closeGDX must come last: it ends the trade
 * symbol, writes metadata, id sets and year ranges from those maps, and resets gdxio to null so a
 * repeat call does nothing.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ParseFaotradeForest
{
  private String inputDir;
  private String outputFileName;
  private String scratchDir;
  private String curFileName;
  /**
   * Maps each reporter and partner code to its name. The first name seen for a code is kept. In
   * closeGDX, its keys decide which regions get metadata and id entries.
   */
  private HashMap<String,String> regIdents = new HashMap<String,String>();
  /**
   * Holds the earliest year with a non-zero value, keyed only by reporter code (ele[0]). A region
   * seen only as a partner gets no entry here or in regMaxYear.
   */
  private HashMap<String,Integer> regMinYear = new HashMap<String,Integer>();
  private HashMap<String,Integer> regMaxYear = new HashMap<String,Integer>();
  private HashMap<String,String> prodIdents = new HashMap<String,String>();
  /**
   * Writer for outputFileName + "_sets.gms". openGDX opens it, and only closeGDX writes to it and
   * closes it.
   */
  private BufferedWriter brSets;
  /**
   * Null until openGDX runs and null again after closeGDX, which tests it to skip a second close.
   */
  private gdx gdxio = null;
  // element 0: reporter
  // element 1: partner
  // element 2: product
  // element 3: year
  // element 4: flow, e.g. "importQuant" or "importVal"
  // element 5: unit
  // element 6: column following the value, or "cur"
  private String ele[] = new String[20];
  /**
   * Only vals[0] is ever set; it carries the level of each record passed to DataWriteStr.
   */
  private double vals[] = new double[10];
  
  // inputDir : directory with the downloaded zip files
  // outputFileName : results end up here ..
  // scratchDir : directory for the unzipped temporary file
  public ParseFaotradeForest(String inputDir, String outputFileName, String scratchDir) {       
	  // Each failed check prints a message and returns, so no output is opened and nothing is
	  // parsed.
	  File importDir = new File(inputDir); 
	  if (!importDir.exists()) {
      System.out.println(inputDir+" does not exist.");
      return;
    }
	  if (!importDir.isDirectory()) {
      System.out.println(inputDir+" is not a directory.");
      return;
	  }
    this.inputDir = inputDir;
    this.outputFileName = outputFileName;
	  File scratchDirFile = new File(scratchDir); 
	  if (!scratchDirFile.exists()) {
      System.out.println(scratchDir+" does not exist.");
      return;
    }
	  if (!scratchDirFile.isDirectory()) {
      System.out.println(scratchDir+" is not a directory.");
      return;
    }
    this.scratchDir = scratchDir;  
	  // The output must be open before parsing because processLine writes each record straight to
	  // gdxio. A non-zero parse result ends the JVM with status 1, while an IOException from
	  // opening is only printed.
	  try {
			this.openGDX();
	    if (this.parseZipDir(importDir)!=0)
	    {
	    	System.out.println ("Error, stop");
	    	System.exit(1);
	    }
		} catch (IOException e) {
			e.printStackTrace();
		}            

  }
  
  /**
   * process all lines of one file
   * @return 0 on success, otherwise 1
   */
  public int processFile(String fname)  throws java.lang.Exception
  {
  	try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fname))))) {
  	  //
  	  // Input Stream
  	  //
  		String s;
  		int iLine=0,err=0;
  		// Reading stops at the first line processLine rejects. With debug on, iLine is tested
  		// before it is incremented, so values 0 through 10 pass and 11 lines are read.
  		while ( ( (s= br.readLine()) != null) && (err==0) && (( iLine<=10 ) || (!debug)) ){
  			iLine++;
  			// Prints progress every 100,000 lines, in millions, so 200,000 lines prints "0.2 mio
  			// lines processed".
  			if (iLine % 100000 == 0) {
          System.out.println ((iLine/1000000.0)+" mio lines processed ..");
  			}
  			err = this.processLine (s);
  		}
  		br.close();
  		// Only IOException is caught here; anything else, such as a NumberFormatException from a
  		// header year, passes to the caller.
  		if (err!=0)
  			return 1;
  	} catch (IOException e) {
			System.err.println(fname);
			e.printStackTrace();
  		return 1;
  	}
  	System.out.println ("done with "+fname);
  	return 0;
  }	

  private boolean debug = false;
  /**
   * Set by the header branch of processLine. They stay 0 until a header is seen, so a data row
   * read before any header takes column 0 for every role.
   */
  private int reporterCol, partnerCol, productCol, quantUnitCol, valUnitCol;
  private String[] colsFirstLine;
  private int nCols;
  
  /**
   * Resets the name and year maps, then handles every .zip file in the directory. listFiles gives
   * no guaranteed order, and the GDX output is closed before returning on every path.
   */
  private int parseZipDir(File zipDir) {
  	this.curFileName = zipDir.getName();
  	this.regIdents = new HashMap<String,String>();
  	this.prodIdents = new HashMap<String,String>();
  	this.regMinYear = new HashMap<String,Integer>();
  	this.regMaxYear = new HashMap<String,Integer>();
    System.out.println ("   working for directory ... "+zipDir.getName());
  	// only zip-files
    FilenameFilter filter = new FilenameFilter() 
    {
      public boolean accept(File dir, String name) 
      {
      	return name.endsWith(".zip");
      }
    };
    boolean success=true;
		this.curFileName = zipDir.getName();
		this.regIdents = new HashMap<String,String>();
		this.prodIdents = new HashMap<String,String>();
		this.regMinYear = new HashMap<String,Integer>();
		this.regMaxYear = new HashMap<String,Integer>();			
		boolean firstFile = true;
    // firstFile is never cleared, so the test lets every zip file through.
    for (File file : zipDir.listFiles(filter)) {
    	if (firstFile) {
        System.out.println ("      processing zip file... "+file);
        try {
		      FileInputStream fis = new FileInputStream (file);
          ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fis));
          ZipEntry entry;
          // Each entry is fully copied to out.txt in the scratch directory before it is parsed.
          // The next entry overwrites that file, so entries are handled one at a time in archive
          // order.
          while((entry = zin.getNextEntry()) != null)
          {
            byte[] data = new byte[1000];
            // Write the files to the disk
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(this.scratchDir, "out.txt")), 1000);
            int count;
            while ((count = zin.read(data, 0, 1000)) != -1) {
               out.write(data, 0, count);
            }
            // Close the streams
            out.flush();
            out.close();
            // A rejected line closes the output and ends the whole directory at once, leaving the
            // remaining entries and zip files unread.
            if (this.processFile(new File(this.scratchDir, "out.txt").getPath())!=0) {
            	zin.close();
            	this.closeGDX();
            	return 1;
            } 
          }
          zin.close();		     
        } 
        catch (Exception e) {
          e.printStackTrace();
          success = false;
        }        
    	}	    		
    }
    try {
			// Runs after all zip files so the metadata and id sets cover every file read. It
			// returns at once if processLine's error path already closed the output.
			this.closeGDX();
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}  
    if (!success) {
      System.out.println ("   error with directory "+zipDir.getName());
      return 1;
    } 
    System.out.println ("   done with directory "+zipDir.getName());
  	return 0;
  }
  

  /**
   * Each map goes from a header column index to the year parsed from that column's name. The
   * header branch fills them and the data branch looks each cell up in them.
   */
  private HashMap<Integer,Integer> importQuantPos = new HashMap<Integer,Integer>();
  private HashMap<Integer,Integer> importValuePos = new HashMap<Integer,Integer>(); 
  private HashMap<Integer,Integer> exportQuantPos = new HashMap<Integer,Integer>();
  private HashMap<Integer,Integer> exportValuePos = new HashMap<Integer,Integer>();

  // splits at commas outside double quotes and drops the quotes; trailing empty fields are dropped as with String.split
  private static String[] splitCsv(String s) {
    ArrayList<String> parts = new ArrayList<String>();
    boolean inQuotes = false;
    int start = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"')
        inQuotes = !inQuotes;
      else if (c == ',' && !inQuotes) {
        parts.add(s.substring(start, i).replace("\"", ""));
        start = i + 1;
      }
    }
    // Adds the text after the last comma. For the input a,"b,c",, this gives the parts a, b,c and
    // two empty strings, and the trailing empties are then dropped to leave two fields.
    parts.add(s.substring(start).replace("\"", ""));
    int n = parts.size();
    while (n > 0 && parts.get(n-1).isEmpty())
      n--;
    return parts.subList(0, n).toArray(new String[0]);
  }
  
  /**
   * parse the header line to find the columns, otherwise parse a data row
   * @return 0 on success, otherwise 1
   */
  public int processLine(String s) throws java.lang.Exception
  {	
  	if (debug) {
      System.out.println (s);
  	}
  	// header line
  	if (s.startsWith("ReporterCode")) {
  		System.out.println (s);
  		// set empty elements
  		for (int i=0;i<this.ele.length;i++)
  			this.ele[i] = "";
  		for (int i=0;i<this.vals.length;i++)
  			this.vals[i] = 0.0;
  		// The header is split on plain commas, not with splitCsv, so header names must hold no
  		// quoted commas for their indexes to line up with the data rows.
  		this.colsFirstLine = s.split(",");
  		this.nCols = this.colsFirstLine.length;
  		this.importQuantPos.clear();
  		this.importValuePos.clear();
  		this.exportQuantPos.clear();
  		this.exportValuePos.clear();
  		// Exact names are tested before the suffix matches. The position maps are cleared first,
  		// so a later header replaces all positions.
  		for (int iCol=0; iCol<this.colsFirstLine.length;iCol++) {
  			if (debug) {
  	  		System.out.println ("iCol "+iCol+" "+this.colsFirstLine[iCol]);
  			}
  			if (this.colsFirstLine[iCol].equals("ReporterCode"))
  				this.reporterCol = iCol;
  			else if (this.colsFirstLine[iCol].equals("PartnerCode"))
  				this.partnerCol = iCol;
			else if (this.colsFirstLine[iCol].equals("ItemCode")) {
				this.productCol = iCol;
			}
  			else if (this.colsFirstLine[iCol].equals("QuantityUnit"))
  				this.quantUnitCol = iCol;
  			else if (this.colsFirstLine[iCol].equals("ValueUnit"))
  				this.valUnitCol = iCol;
  			else if (this.colsFirstLine[iCol].endsWith("Import_Quantity")) {
  				// The year is the name's first four characters, so "2005_Import_Quantity" maps its
  				// column to 2005. A name not starting with digits throws here, outside the try
  				// below, and the exception leaves processLine.
  				Integer year = Integer.parseInt(this.colsFirstLine[iCol].substring(0,4));
  				this.importQuantPos.put(iCol, year);
  			}
  			else if (this.colsFirstLine[iCol].endsWith("Import_Value")) {
  				Integer year = Integer.parseInt(this.colsFirstLine[iCol].substring(0,4));
  				this.importValuePos.put(iCol, year);
  			}
  			else if (this.colsFirstLine[iCol].endsWith("Export_Quantity")) {
  				Integer year = Integer.parseInt(this.colsFirstLine[iCol].substring(0,4));
  				this.exportQuantPos.put(iCol, year);
  			}
  			else if (this.colsFirstLine[iCol].endsWith("Export_Value")) {
  				Integer year = Integer.parseInt(this.colsFirstLine[iCol].substring(0,4));
  				this.exportValuePos.put(iCol, year);
  			}
  		}
      System.out.println ("reporterCol "+reporterCol+" partnerCol "+partnerCol);
  		return 0;
  	}
  	// data row
  	String cols[] = splitCsv(s);
  	
  	try {
  		// ele[5] is first set to the product code, but each written cell replaces it with the
  		// quantity or value unit.
  		this.ele[0] = cols[this.reporterCol ];
    	this.ele[1] = cols[this.partnerCol ];
    	this.ele[2] = cols[productCol ];
    	this.ele[5] = cols[productCol ];
    	// unknown entry, take the name from the following column
    	if (!regIdents.containsKey(ele[0]))
    		regIdents.put(this.ele[0], cols[this.reporterCol+1]);
    	if (!regIdents.containsKey(ele[1]))
    		regIdents.put(this.ele[1], cols[this.partnerCol+1]);
    	if (!prodIdents.containsKey(ele[2]))
    		prodIdents.put(this.ele[2], cols[this.productCol+1]);
    	// Scans every column right of the product column. Only columns whose index is in one of
    	// the four position maps produce records.
    	Integer iCol = this.productCol + 1;
    	while (iCol<cols.length ) {
				// The maps are checked in this order: import quantity, export quantity, import
				// value, export value. For a column in none of them, the last lookup leaves year
				// null, so the cell is skipped even though ele[4] and ele[5] were changed.
				if (!cols[iCol].isEmpty()) {
		    	Integer year = this.importQuantPos.get(iCol);
		    	if (year!=null) {
		    		this.ele[4] = "importQuant";
		    		this.ele[5] = cols[this.quantUnitCol];
		    	}
		    	else {
			    	year = this.exportQuantPos.get(iCol);
			    	if (year!=null) {
			    		this.ele[4] = "exportQuant";
			    		this.ele[5] = cols[this.quantUnitCol];
			    	}
			    	else {
				    	year = this.importValuePos.get(iCol);
				    	if (year!=null) {
				    		this.ele[4] = "importVal";
				    	}
				    	else {
				    		year = this.exportValuePos.get(iCol);				    		
				    		this.ele[4] = "exportVal";
				    	} 
				    	this.ele[5] = cols[this.valUnitCol];
			    	}
		    	}    	
		    	if (year!=null) {
		    		// A zero cell is parsed but neither written nor counted in the year range.
		    		this.vals[0] = Double.parseDouble(cols[iCol]);
		    		// value is non-zero so update the year range of the reporter
		    		if (this.vals[0]!=0.0) {
		    			// If a reporter has non-zero cells for 1995 and then 1990, the max stays
		    			// 1995 and the min drops to 1990.
		    			Integer maxYear = this.regMaxYear.get(this.ele[0]);
		    			if (maxYear==null)
		    				this.regMaxYear.put(this.ele[0], year);
		    			else if (maxYear<year)	    				
		    				this.regMaxYear.put(this.ele[0], year);
		    			Integer minYear = this.regMinYear.get(this.ele[0]);
		    			if (minYear==null)
		    				this.regMinYear.put(this.ele[0], year);
		    			else if (minYear>year)	    				
		    				this.regMinYear.put(this.ele[0], year);
		    			ele[3] = year.toString();
		    			// Each non-zero value is written twice with the same level: once with the
		    			// text of the column after the value as the seventh index, and once with
		    			// "cur". A value in the row's last column indexes past the end and goes to
		    			// the catch.
		    			ele[6] = cols[iCol+1];
	    		    vals[0] = Double.parseDouble(cols[iCol]);
		    			if (this.gdxio.DataWriteStr(ele, vals) == 0)	      					
		    				System.out.println ("error with gdxio.DataWriteStr");		    				
		    			ele[6] = "cur";
	    		    vals[0] = Double.parseDouble(cols[iCol]);		    				    		
	            if (this.gdxio.DataWriteStr(ele, vals) == 0)	      					
	              System.out.println ("error with gdxio.DataWriteStr");		    				
		    		}	    			
		    	}
				}
    		iCol++;
    	}
    	if (debug) {
	      for (String tok : cols)
	  		  System.out.print("'"+tok+"',");
	      System.out.print("\n");
    	}
    	return 0;
  	}
  	catch (Exception e) {
  		// Any parse or index error closes the output, including metadata for the regions gathered
  		// so far, and returns 1. The caller's later closeGDX then returns at the null check.
  		this.closeGDX();
  		System.out.println ("'"+s+"'"+" "+this.vals[0]);
  		e.printStackTrace();
  		return 1;
  	}
  }
  
  // some stuff for GDX

  private int textIndex[] = new int[20];
  public void closeGDX() throws IOException {
    if (this.gdxio == null)
      return;
  	// Ends the trade symbol before META starts, because records go to one open symbol at a time.
  	this.gdxio.DataWriteDone();
    // write the meta information
    if (this.gdxio.DataWriteStrStart("META", "Meta information", 4, 0, 0) == 0)
      System.out.println ("error on OpenWriteStrStart META");
    SimpleDateFormat SDF = new SimpleDateFormat ("yyyy.MM.dd 'at' HH:mm:ss");
    String date		= SDF.format(new Date(System.currentTimeMillis()));
    String[][] metaInf = {
        {"TITLE OF DATA SET" ,                     "FAO raw bilateral trade matrix"},
        {"DATE OF VERSION"   ,                     date},
        {"TEMPORAL COVERAGE" ,                     "1961-2011"},
        {"WORKSTEP"          ,                     "Prepare FAOSTAT data base"},
        {"GEOGRAPHIC COVERAGE BY NAME",            "FAO countries"},
        {"NAME OF EXCHANGE FORMAT", "GDX"},
        {"NAME OF OWNER ORGANISATION", "FAO"},
        {"NAME OF ORIGINATOR ORGANISATION", "FAO"},
        {"TEMPORAL COVERAGE", "1961-2007"},
        {"LANGUAGE WITHIN THE DATA SET", "ENGLISH"},
        {"NAME OF PROCESSOR ORGANISATION", "Example College, Department of Agri Studies"}
    };
    // Writes one META block per region code, reporters and partners alike, in sorted code order.
    TreeSet<String> ts = new TreeSet<String>(this.regIdents.keySet());
    for (String s : ts) {
      for (String[] pos : metaInf) {
      	ele[0] = s;
      	ele[1] = "Prepare FAOSTAT data base";
      	ele[2] = "FAO raw data";
        ele[3] = pos[0];
        // overwrite a couple of entries
        if (ele[3].equals("TEMPORAL COVERAGE"))
        	pos[1] = this.regMinYear.get(s)+" - "+this.regMaxYear.get(s);
        if (ele[3].equals("GEOGRAPHIC COVERAGE BY NAME"))
        	pos[1] = "FAO country "+s+" "+this.regIdents.get(s);
        gdxio.AddSetText(pos[1], textIndex);
        vals[0] = textIndex[0];
        if (textIndex[0] != 0) {
          if (this.gdxio.DataWriteStr(ele, vals) == 0)
            System.out.println ("error with gdxio.DataWriteStr metaInf "+vals[0]+" "+ele[0] +" "+ele[1]+" "+ele[2]+" "+ele[3]);
        }
        else {
            System.out.println ("succeeded gdxio.DataWriteStr metaInf "+vals[0]+" "+ele[0] +" "+ele[1]+" "+ele[2]+" "+ele[3]);
        }
      }
    }
    this.gdxio.DataWriteDone();
    // now the region identifiers
    if (this.gdxio.DataWriteStrStart("faoRegIds", "FAO regional IDS", 1, 0, 0) == 0)
      System.out.println ("error on OpenWriteStrStart faoRegIds");
    else
      System.out.println ("OpenWriteStrStart succeeded faoRegIds");

    // Mirrors the GDX id set as GAMS source, one line per code such as  4 "name", closed by " /;".
    brSets.write ("SET faoRegIds \"FAO regional IDS\"/\n");
    ts = new TreeSet<String>(this.regIdents.keySet());
    for (String s : ts) {
  		ele[0] = s;
      gdxio.AddSetText(this.regIdents.get(s), textIndex);
  		vals[0] = textIndex[0];
      if (this.gdxio.DataWriteStr(ele, vals) == 0)
        System.out.println ("error with gdxio.DataWriteStr faoRegIds");
      brSets.write (" "+s+" \""+this.regIdents.get(s)+"\"\n");
    }
    brSets.write (" /;\n");
    this.gdxio.DataWriteDone();    
    // now the product identifiers
    if (this.gdxio.DataWriteStrStart("faoProdIds", "FAO prod IDS", 1, 0, 0) == 0)
      System.out.println ("error on OpenWriteStrStart faoProdIds ");
    else
      System.out.println ("OpenWriteStrStart succeeded faoProdIds");

    brSets.write ("SET faoProdIds \"FAO prod IDs\" /\n");
    ts = new TreeSet<String>(this.prodIdents.keySet());
    for (String s : ts) {
  		ele[0] = s;
      gdxio.AddSetText(this.prodIdents.get(s), textIndex);
  		vals[0] = textIndex[0];
      if (this.gdxio.DataWriteStr(ele, vals) == 0)
        System.out.println ("error with gdxio.DataWriteStr faoProdIds");
      brSets.write (" "+s+" \""+this.prodIdents.get(s)+"\"\n");
    }
    brSets.write (" /;\n");

    this.gdxio.DataWriteDone();
    
    // write start and max year
    brSets.write ("Parameter period(*,*) \"Max year with reported data by reporter\" /\n");
    ts = new TreeSet<String>(this.regMaxYear.keySet());
    for (String s : ts) {
  		ele[0] = s;
      brSets.write (" "+s+".end_yr "+this.regMaxYear.get(s)+"\n");
    }
    ts = new TreeSet<String>(this.regMinYear.keySet());
    for (String s : ts) {
  		ele[0] = s;
      brSets.write (" "+s+".start_yr "+this.regMinYear.get(s)+"\n");
    }
    brSets.write (" /;\n");
    
    // Clearing gdxio after Close makes any later closeGDX call return at once.
    this.gdxio.Close();
    brSets.flush();        
    brSets.close();    
    this.gdxio = null;
		
  }
  
	/**
	 * Loads the GDX library from the working directory, then opens outputFileName + ".gdx" with
	 * "mySelf" as producer. The sets writer is created first, so a failed open closes it before
	 * throwing.
	 */
	public void openGDX() throws IOException
	{
  	String sErrMsg[] = new String[1];
    gdxio = new gdx();
    gdxio.CreateD(  ".", sErrMsg);
    int rcc[] = new int[1];
    String fno=this.outputFileName+".gdx";
    this.brSets  = new BufferedWriter(new FileWriter(this.outputFileName+"_sets.gms"));
    // A return of 0 is treated as a failed open, with the error code in rcc[0]. Processing
    // stops there.
    if (gdxio.OpenWriteEx(fno, "mySelf", 1, rcc) == 0)
  	{
      System.out.println ("error on OpenWrite "+rcc[0]);
      brSets.close();
      throw new IOException("error on OpenWrite "+rcc[0]);
    }
    else
    {
      System.out.println (fno + " opened");
    }
    // The symbol's seven index positions match ele[0] to ele[6]. It must be started before
    // processLine's first DataWriteStr.
    if (this.gdxio.DataWriteStrStart ("p_faoTradeMatrix", "Generated with Java from "+this.inputDir,
        7, 1, 0) ==0)
      System.out.println ("error on OpenWriteStrStart ");    	
    else
      System.out.println ("OpenWriteStrStart succeeded");
	}
	
  /**
   * Takes exactly three arguments: input directory, output base name without extension, and
   * scratch directory; any other count uses the built-in defaults. All work happens inside the
   * constructor.
   */
  public static void main(String[] args) {
  	String[] input = new String[3];
  	if (args.length==3) {
  		input[0] = args[0];
    	input[1] = args[1];
    	input[2] = args[2];
  	}
  	// default settings
  	else {
    	input[0] = "t:\\user1\\forestmodel\\dat\\faotrade";
    	input[1] = "t:\\user1\\forestmodel\\dat\\faotrade\\tradematrix";
    	input[2] = "d:\\temp";
  	}
  	
  	new ParseFaotradeForest(input[0],input[1],input[2]);
  }
  
}
