package de.brisavia.csvtogdx;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Merges the FADN CSV of Belgium with the one of Luxemburg into one "bl" file, as FADNtoGDX
 * treats both as the region BL. For the Belgian file .../BEL2004.csv the Luxemburg file is the
 * one with "bel" replaced by "lux" in its name (.../LUX2004.csv) and the merged file the one
 * FADNtoGDX reads next: the path lower-cased with "bel" replaced by "bl" (.../bl2004.csv). The
 * merged file holds the Belgian header and rows, then the Luxemburg rows without their header.
 * start() does the whole work before it returns.
 */
public class bel_lux_to_GDX {

	private String belFile;

	public bel_lux_to_GDX(String csv) {
		belFile = csv;
	}

	/** The Luxemburg file beside the Belgian one. */
	String getLuxFile() {
		File bel = new File(belFile);
		String name = bel.getName();
		int pos = name.toLowerCase().indexOf("bel");
		String luxName = name.substring(0, pos) + (name.substring(pos, pos + 3).equals("BEL") ? "LUX" : "lux") + name.substring(pos + 3);
		return new File(bel.getParentFile(), luxName).getPath();
	}

	/** The merged file, named as FADNtoGDX expects it. */
	String getBlFile() {
		return belFile.toLowerCase().replace("bel", "bl");
	}

	/**
	 * Writes the merged file; a missing Luxemburg file leaves the Belgian rows alone.
	 */
	public void start() {
		File out = new File(getBlFile());
		if (out.getParentFile() != null)
			out.getParentFile().mkdirs();
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(out))) {
			int nBel = copy(belFile, bw, true);
			int nLux = 0;
			if (new File(getLuxFile()).exists())
				nLux = copy(getLuxFile(), bw, false);
			else
				System.out.println("\nno Luxemburg file " + getLuxFile());
			System.out.println("\n" + nBel + " rows from " + belFile + " and " + nLux + " rows from " + getLuxFile() + " written to " + out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Copies the data rows of file (and its header line when withHeader); returns the row count. */
	private int copy(String file, BufferedWriter bw, boolean withHeader) throws IOException {
		int n = 0;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line = br.readLine();
			if (line != null && withHeader) {
				bw.write(line);
				bw.newLine();
			}
			while ((line = br.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				bw.write(line);
				bw.newLine();
				n++;
			}
		}
		return n;
	}
}
