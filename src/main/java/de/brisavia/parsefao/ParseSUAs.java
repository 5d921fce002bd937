/*
 * Converts a comma/semicolon text export into one flat CSV by running a line-driven mode machine:
 * marker lines switch the mode, which then persists for the following lines. Country and year
 * captured from marker lines are prepended to each table row written. The first header line is
 * copied once, and reading stops mattering at a NOTES line until the next marker.
 */
package de.brisavia.parsefao;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Parse the fucking SUA database ...
 *
 */
public class ParseSUAs {

	/**
	 * Parser modes; a line's prefix selects one, and it stays in force for later lines until
	 * another marker appears.
	 */
	private static int COUNTRY = 0;
	private static int YEAR = 1;
	private static int HEADER = 2;
	private static int TABLE = 3;
	private static int DONE = 4;

	boolean first = true;
	public ParseSUAs(String fileName, String outFileName) {
		
		// read the file
		int mode = DONE;
		String country = "";
		String year = "";
		File f = new File(fileName);
		// open output
		File out = new File(outFileName);
		try (FileWriter writer = new FileWriter(out);
				BufferedWriter br = new BufferedWriter(writer);
				FileReader reader = new FileReader(f);
				BufferedReader buffer = new BufferedReader(reader)) {
			int iLine = 0;
			while (buffer.ready()) {
				String line = buffer.readLine();
				// either swtich modes
				if (line.trim().startsWith(",COUNTRY")) {
					mode = COUNTRY;
				} else if (line.trim().startsWith(",TABLE")) {
					mode = YEAR;
				} else if (line.trim().startsWith(", FOOD")) {
					mode = HEADER;
				} else if (line.trim().startsWith("WHEA")) {
					mode = TABLE;
				} else if (line.trim().startsWith("NOTES")) {
					mode = DONE;
				} 
				// split line up
				String[] splits = line.split("[;,]");
				// Written once per run; the ",," pads for the country and year columns added to
				// data rows.
				if (mode == HEADER && first) {
					br.append(",," + line + "\n");
					first = false;
				}
				if (mode == TABLE) {
					if (!line.startsWith("GDP") && !line.trim().isEmpty()) {
						br.append(country + "," + year + "," +line + "\n");
						// Only the first 100 data rows (iLine 0 to 99) are echoed to the console.
						if (iLine++ < 100) {
							System.out.println(country + "," + year + "," +line);
						}
					}
				} else if (mode == COUNTRY) {
					// Country is the fourth field of the line.
					country = splits[3];
				} else if (mode == YEAR) {
					// Year is the tenth field, with any '*' markers removed.
					year = splits[9].replace("*","");
				}
			}
			buffer.close();
			reader.close();
			br.close();
			writer.close();
		} catch (IOException e) {
			System.err.println(e);
		}
		System.out.println ("done");
	}
	 public static void main(String[] args) {
		    new ParseSUAs(args[0], args[1]);
	 }
}
