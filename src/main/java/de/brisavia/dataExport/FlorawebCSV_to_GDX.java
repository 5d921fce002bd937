/*
 * Collects records from every CSV file in a folder into p_floraweb, indexed by plant label, region
 * code and the last character of the region cell, each with value 1. openGDX must run first, and
 * processFile then appends records while filling two label maps that closeGDX turns into sets.
 */
package de.brisavia.dataExport;

import com.gams.api.gdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Reads every .csv file in the folder given into the three-dimensional p_floraweb of the GDX file
 * given. The plants and dtknr sets are written when the file is closed.
 */
public class FlorawebCSV_to_GDX {
	private gdx gdxio;
	/**
	 * Reused record buffers: ele holds the index labels, and vals[0] holds the record value or a
	 * text number.
	 */
	private String[] ele;
	private double[] vals;
    private int[] N;
    /**
     * Maps a truncated plant label to the full plant name, filled only from the first data row of
     * each file.
     */
    private HashMap<String, String> cropIdents;
    /**
     * Region codes, where key and value are the same string.
     */
    private HashMap<String, String> regIdents;
    private String gdxFileName;

  
    
    /**
     * Any IOException, whether from listing the folder, a duplicate plant or a write error, prints
     * the trace and ends the JVM with status 1. Files are processed in the order listFiles returns
     * them.
     */
    public FlorawebCSV_to_GDX(String inputDir, String gdxFileName) {
    	this.gdxFileName = gdxFileName;
    	gdxio = null;
		ele = new String[20];
		vals = new double[10];
		N = new int[20];	
		cropIdents = new HashMap<String, String>();
		regIdents = new HashMap<String, String>();
		
		try {
			openGDX();
			File[] files = new File(inputDir).listFiles();
			if (files == null)
				throw new IOException("Cannot list directory " + inputDir);
			for (File file : files)
				if (file.isFile()) {
					if (file.getAbsolutePath().endsWith(".csv"))
						processFile(file.getAbsolutePath());
				}
			closeGDX();
		}
		catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
						
    }
    
    
    /**
     * Lines up to and including the first line longer than 8 characters with "ID" in its first 8
     * are treated as header and skipped.
     */
    public void processFile(String inputFileName) throws IOException {        
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(inputFileName)), "UTF-8"));
        String s;
		int err = 0;
		int iLine = 0;
		boolean header = true;
		boolean first = true;
		int len;
		
		vals[0] = 1.0;
		System.out.println("Process " + inputFileName);
		while (((s = br.readLine())!=null) && (err == 0)) {
			iLine++;
			if ((iLine % 100000) == 0)
				System.out.println((iLine / 1e6) + " mio lines processed ..");
			if (iLine < 50)
				System.out.println(s);
			if (header && (s.length() > 8) && s.substring(0, 8).contains("ID")) {
				header = false;
				System.out.println("header " + s.substring(0, Math.min(10, s.length())));
				continue;
			}
			// Rows made only of separators and empty lines are skipped. Cells are split on commas,
			// or on semicolons when the line has no comma.
			if (!header && (!s.contains(";;;;;;;")) && (!s.contains(",,,,,")) && !s.isEmpty()) {
				String[] cells = s.split(",");
				if (!s.contains(","))
					cells = s.split(";");
				// Plant labels longer than 15 characters are cut to their first 14, so a
				// 20-character name becomes 14 characters, while one of exactly 15 stays whole.
				len = cells[2].length();
				if (len > 15)
					ele[0] = cells[2].substring(0, 14);
				else 
					ele[0] = cells[2];
				// Only the first data row of a file registers its plant, so each file is taken as
				// one plant. A file whose label is already registered aborts the whole run.
				if (first) {
					if (cropIdents.get(ele[0]) != null) {
						br.close();
						throw new IOException("Duplicate plant " + ele[0]);				
					}
					cropIdents.put(ele[0], cells[2]);
					first = false;
				}
				// The fourth cell is split before its last character, so "12345" gives region
				// "1234" and third index "5".
				len = cells[3].length();
				ele[1] = cells[3].substring(0, len-1);
				if (regIdents.get(ele[1]) == null)
					regIdents.put(ele[1], ele[1]);
				ele[2] = cells[3].substring(len-1);
				if (gdxio.DataWriteStr(ele, vals) == 0) {
					br.close();
					throw new IOException("error with gdxio.DataWriteStr");
				}
			}
				
		}
		br.close();
		System.out.println("done");
            
    }

	public void openGDX() throws IOException {
		// creates a new gamsSystemDir and the underlying gamsapi.
		String[] msg = new String[1];
		gdxio = new gdx();
		gdxio.CreateD(".", msg);

		// opens a new, empty gdx
		int[] rcc = new int[1];
		if (gdxio.OpenWriteEx(gdxFileName, "mySelf", 1, rcc) == 0)
			throw new IOException("error on OpenWrite " + rcc[0]);
		else
			System.out.println(gdxFileName + " opened");

		// Type 1 starts a three-dimensional parameter, while the sets written later use type 0.
		if (gdxio.DataWriteStrStart("p_floraweb", "Generated with Java", 3, 1, 0) == 0)
			throw new IOException("error on OpenWriteStrStart ");
		else 
			System.out.println("OpenWriteStrStart succeeded");
		// Clears the buffers so that unused index positions and values start empty.
		for (int i=0; i<ele.length; i++) 
        	ele[i] = "";
        for (int i=0; i<vals.length; i++) 
        	vals[i] = 0;

	}
	
	/**
	 * Ends p_floraweb and then writes both sets in sorted key order via TreeSet. Plants get the
	 * full name as text, and dtknr gets the code itself. Nothing is written if openGDX never
	 * created the object.
	 */
	public void closeGDX() throws IOException {
		if (gdxio != null) {
			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("plants", "", 1, 0, 0) == 0)
				System.out.println("error on OpenWriteStrStart ");
			else 
				System.out.println("OpenWriteStrStart succeeded");
			TreeSet<String> ts = new TreeSet<String>(cropIdents.keySet());
			for (String s:ts) {
				ele[0] = s;
				gdxio.AddSetText(cropIdents.get(s),N);
				vals[0] = N[0];
				if (gdxio.DataWriteStr(ele, vals) == 0)
					System.out.println("error with gdxio.DataWriteStr");
			}
			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("dtknr", "", 1, 0, 0) == 0)
				System.out.println("error on OpenWriteStrStart ");
			else 
				System.out.println("OpenWriteStrStart dtnkr succeeded");
			ts = new TreeSet<String>(regIdents.keySet());
			for (String s:ts) {
				ele[0] = s;
				gdxio.AddSetText(regIdents.get(s),N);
				vals[0] = N[0];
				if (gdxio.DataWriteStr(ele, vals) == 0)
					System.out.println("error with gdxio.DataWriteStr");
			}
			gdxio.DataWriteDone();
			gdxio.Close();
		}	



	}
    
    /**
     * Takes the input folder and the output GDX path as the two arguments.
     */
    public static void main(String[] args) {
        FlorawebCSV_to_GDX glimref = new FlorawebCSV_to_GDX(args[0], args[1]);
	}

}
