/*
 * Turns a sectioned text aggregation file into sets in one GDX file. It does this by reading the
 * same file four times through processFile, with a pass number from 0 to 3. In each pass, each
 * handled "! Section n" header opens a set whose name and shape depend on the section and the
 * pass. The data lines up to the next line containing "Section" become that set's records, and
 * each record's long text is stored through AddSetText. Region codes gathered in pass 0 stay on
 * the instance and are reused in pass 3, so the passes must run in order against one open GDX
 * writer.
 */
package de.brisavia.dataExport;

import com.gams.api.gdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class ConvertGtapAgg {
	private gdx gdxio;
	/**
	 * Region labels from section 3, filled only in pass 0 and read only in pass 3; duplicates are
	 * kept as they come.
	 */
	private Vector<String> regionCodes;

	/**
	 * Parses one full read of the file, and iLoop picks which sections are converted and how. For
	 * example, section 1 becomes "i" in pass 0, "a" in pass 1, and the two-dimensional "igi" and
	 * "iga" in passes 2 and 3. mode tracks the one symbol that may be open, which is closed before
	 * the next starts.
	 */
	private void processFile(BufferedReader b, int iLoop) throws IOException {
		String s;
		final int sector = 0;
		final int region = 1;
		final int factor = 2;
		final int nothing = -1;
		final int cross_region = 3;
		final int cross_prod = 4;
		final int cross_factor = 5;
		final int ori_region = 6;
		final int ori_sector = 7;
		final int ori_factor = 8;
		int mode;
		// Shared buffers for DataWriteStr: ele holds the index labels of one record, and vals[0]
		// holds the text number that AddSetText returns in N[0].
		String[] ele = new String[20];
		int[] N = new int[20];
		double[] vals = new double[10];
		int nFactors = 0;
		int nReg = 0;
				
		mode = nothing;
		while (b.ready()) {
			s = b.readLine();
			// Any line containing "Section" ends the open symbol, even a section this pass does
			// not handle, so its data is skipped until a handled header appears.
			if (s.contains("Section")) {
				if (mode != nothing) {
					gdxio.DataWriteDone();
					System.out.println(iLoop + " " + s + " .... close");
					// The region count is only known once rDat ends, so it is written afterwards
					// as a one-element set "nReg" whose explanatory text and element text are both
					// the count.
					if (mode == ori_region) {
						gdxio.DataWriteStrStart("nReg", new Integer(nReg).toString(), 1, 0, 0);
						ele[0] = "nReg";
						gdxio.AddSetText(new Integer(nReg).toString(), N);
						vals[0] = N[0];
						gdxio.DataWriteStr(ele, vals);
						gdxio.DataWriteDone();
					}
				}
				mode = nothing;
			}
			if (s.equals("! Section 1") && iLoop < 4) {
				// Section 1
				mode = sector;
				String setName;
				int iIndex = 1;

				// Passes 2 and 3 open two-dimensional sets that pair a suffixed sector label with
				// its bare label, as built further below.
				if (iLoop == 0)
					setName = "i";
				else if (iLoop == 1)
					setName = "a";
				else if (iLoop == 2) {
					setName = "igi";
					iIndex = 2;
				} else {
					setName = "iga";
					iIndex = 2;
				}
				if (gdxio.DataWriteStrStart(setName, "Sector", iIndex, 0, 0) == 0)
					System.out.println("error on OpenWriteStrStart ");
				System.out.println(iLoop + " " + s + " .... open");
			} else if (s.equals("! Section 2") && iLoop < 3) {
				// Section 2
				String setName;
				// In pass 2, section 2 is read as a one-dimensional list of original sectors
				// rather than as a sector mapping.
				mode = cross_prod;
				if (iLoop == 2) {
					setName = "iDat";
					mode = ori_sector;
				} else if (iLoop == 0)
					setName = "ii";
				else
					setName = "aa";

				if (mode == cross_prod) {
					if (gdxio.DataWriteStrStart(setName, "Sector by sector", 2, 0, 0) == 0)
						System.out.println("error on OpenWriteStrStart ");
				} else {
					if (gdxio.DataWriteStrStart(setName, "Original sectors", 1, 0, 0) == 0)
						System.out.println("error on OpenWriteStrStart ");
				}
				System.out.println(iLoop + " " + s + " .... open");
			} else if (s.equals("! Section 3") && iLoop == 0) {
				mode = region;
				if (gdxio.DataWriteStrStart("r", "Region", 1, 0, 0) == 0)
					System.out.println("error on OpenWriteStrStart ");
				System.out.println(iLoop + " " + s + " .... open");
			} else if (s.equals("! Section 4") && iLoop == 0) {
				// Section 4
				mode = cross_region;
				if (gdxio.DataWriteStrStart("rr", "Region_to_region", 2, 0, 0) == 0)
					System.out.println("error on OpenWriteStrStart ");
				System.out.println(iLoop + " " + s + " .... open");
			} else if (s.equals("! Section 4") && iLoop == 1) {
				// Section 4
				mode = ori_region;
				if (gdxio.DataWriteStrStart("rDat", "Original regions", 1, 0, 0) == 0)
					System.out.println("error on OpenWriteStrStart ");
				System.out.println(iLoop + " " + s + " .... open");				
			} else if (s.equals("! Section 5") && iLoop == 0) {
				mode = factor;
				if (gdxio.DataWriteStrStart("f", "Factor", 1, 0, 0) == 0)
					System.out.println("error on OpenWriteStrStart ");
				System.out.println(iLoop + " " + s + " .... open");
			} else if (s.equals("! Section 6") && iLoop == 0) {
				// Section 6
				mode = cross_factor;
				if (gdxio.DataWriteStrStart("ff", "Factor_to_factor", 2, 0, 0) == 0)
					System.out.println("error on OpenWriteStrStart ");
				System.out.println(iLoop + " " + s + " .... open");
			} else if (s.equals("! Section 6") && iLoop == 1) {
				// Section 6
				mode = ori_factor;
				if (gdxio.DataWriteStrStart("fdat", "Original factors", 1, 0, 0) == 0)
					System.out.println("error on OpenWriteStrStart ");
				System.out.println(iLoop + " " + s + " .... open");
				nFactors = 0;
			}

			// Pass 0 writes records for every open mode, while later passes write only for the
			// modes they open. Header lines starting with "!", lines starting with "=" and blank
			// lines never become records.
			if ((((mode > -1) && (iLoop == 0)) || (mode == sector) || (mode == cross_prod)
					|| (mode == ori_sector) || (mode == ori_region) || (mode == ori_factor)) && !s.startsWith("!")
					&& !s.startsWith("=") && s.trim().length() > 0) {
				int posAmper;
				String label;
				String longText;

				posAmper = s.indexOf("&");
				// Data lines are expected to hold a "&" separator, and the label is the trimmed
				// text before the first one.
				label = s.substring(0, posAmper).trim();
								
				// The suffixes keep the two sector lists apart: passes 0 and 2 add "-c", and
				// passes 1 and 3 add "-a".
				if (mode == sector) {
					if ((iLoop == 0) || (iLoop == 2))
						label = label + "-c";
					else
						label = label + "-a";
				}
				longText = s.substring(posAmper + 1).trim();
				// In the original-element lists, the part before "&" holds both code and
				// description, split at the first blank. For example, "wht Wheat & ..." gives
				// label "wht" and text "Wheat"; with no blank, the label doubles as the text.
				if ((mode == ori_sector) || (mode == ori_region) || (mode == ori_factor)) {
					int posBlank = label.indexOf(" ");
					if (posBlank != -1) {
						longText = label.substring(posBlank).trim();
						label = label.substring(0, posBlank).trim();
					} else
						longText = label;
				}

				// Text is cut at a second "&", so only the first field after the label survives.
				posAmper = longText.indexOf("&");
				if (posAmper > -1)
					longText = longText.substring(0, posAmper).trim();
				if (mode == ori_factor)
					nFactors++;
				if (mode == ori_region)
					nReg++;

				// Factor texts are fixed for unsklab, sklab and any label starting with natr,
				// compared case-insensitively; other factors use their label as text.
				if (mode == factor) {
					if (label.toLowerCase().equals("unsklab"))
						longText = "Unskilled labor";
					else if (label.toLowerCase().equals("sklab"))
						longText = "Skilled labor";
					else if (label.toLowerCase().startsWith("natr"))
						longText = "Natural resources";
					else
						longText = label;
				}

				// In mapping sections, the field after "&" is the second index and the first word
				// before it is the first index. For example, "wht Wheat & gra & x" in pass 0 gives
				// ("wht", "gra-c") with text "Wheat"; the first index gets no suffix.
				if ((mode == cross_region) || (mode == cross_prod) || (mode == cross_factor)) {
					ele[1] = longText;
					if (mode == cross_prod) {
						if (iLoop == 0)
							ele[1] = ele[1] + "-c";
						else if (iLoop == 1)
							ele[1] = ele[1] + "-a";
					}
					int pos;
					pos = label.indexOf(" ");
					if (pos != -1) {
						ele[0] = label.substring(0, pos);
						longText = label.substring(pos).trim();
					} else
						ele[0] = label;
				} else {
					// In passes 2 and 3, the second index drops the last two characters, so sector
					// label "wht-c" pairs with "wht".
					if (iLoop > 1) {
						ele[0] = label;
						ele[1] = label.substring(0, label.length() - 2);
					} else
						ele[0] = label;

				}

				if (mode == region)
					regionCodes.add(label);

				// Storing the text number from N[0] as the record value is what links the element
				// to its long text.
				gdxio.AddSetText(longText, N);
				vals[0] = N[0];
				if (gdxio.DataWriteStr(ele, vals) == 0)
					System.out.println("error with gdxio.DataWriteStr");
			}
		}
		System.out.println("mode " + mode);
		// Closes the symbol still open at end of file. If that was fdat, its count is written as
		// the one-element set nFactors, built the same way as nReg.
		if (mode != nothing)
			gdxio.DataWriteDone();

		if (mode == ori_factor) {
			gdxio.DataWriteStrStart("nFactors", new Integer(nFactors).toString(), 1, 0, 0);
			ele[0] = "nFactors";
			gdxio.AddSetText(new Integer(nFactors).toString(), N);
			vals[0] = N[0];
			gdxio.DataWriteStr(ele, vals);
			gdxio.DataWriteDone();
		}

		
					
		// Runs only after pass 3, using the region codes from pass 0. rAez lists 22 elements per
		// region, "reg_aez1" to "reg_aez22", and rAez_r_aez maps each "reg_AEZn" to the region and
		// to "AEZn".
		if (iLoop == 3) {
			if (gdxio.DataWriteStrStart("rAez", "Region_aez", 1, 0, 0) == 0)
				System.out.println("error on OpenWriteStrStart rAez");
			for (String reg : regionCodes)
				for (int iAez = 1; iAez <= 22; iAez++) {
					ele[0] = reg + "_aez" + iAez;
					String longText = ele[0];
					gdxio.AddSetText(longText, N);
					vals[0] = N[0];
					if (gdxio.DataWriteStr(ele, vals) == 0)
						System.out.println("error with gdxio.DataWriteStr");
				}
			gdxio.DataWriteDone();
			if (gdxio.DataWriteStrStart("rAez_r_aez", "Region_aez", 3, 0, 0) == 0)
				System.out.println("error on OpenWriteStrStart ");
			for (String reg : regionCodes)
				for (int iAez = 1; iAez <= 22; iAez++) {
					ele[0] = reg + "_AEZ" + iAez;
					ele[1] = reg;
					ele[2] = "AEZ" + iAez;
					String longText = ele[0];
					gdxio.AddSetText(longText, N);
					vals[0] = N[0];
					if (gdxio.DataWriteStr(ele, vals) == 0)
						System.out.println("error with gdxio.DataWriteStr");
				}
			gdxio.DataWriteDone();
		}
	}

	/**
	 * Runs the whole conversion in the constructor: it creates the GDX object in the current
	 * directory, opens gdxFileName for writing, runs the four passes, then closes and frees the
	 * handle. An IOException stops the remaining passes, but the GDX file is still closed.
	 */
	public ConvertGtapAgg(String aggFileName, String gdxFileName) {
		// creates a new gamsSystemDir and the underlying gamsapi.
		String[] msg = new String[1];
		gdxio = new gdx();
		gdxio.CreateD(".", msg);
		regionCodes = new Vector<String>();

		// opens a new, empty gdx
		int[] rcc = new int[1];
		if (gdxio.OpenWriteEx(gdxFileName, "mySelf", 1, rcc) == 0)
			System.out.println("error on OpenWrite " + rcc[0]);
		else
			System.out.println("   " + gdxFileName + " opened");

		try {
			FileReader fr;
			File f = new File(aggFileName);
			// Each pass needs a fresh reader because processFile reads to the end of the file.
			for (int iLoop = 0; iLoop < 4; iLoop++) {
				fr = new FileReader(f);
				BufferedReader b = new BufferedReader(fr);
				try {
					processFile(b, iLoop);
				} finally {
					b.close();
				}
			}

		} catch (IOException e) {
			System.err.println(e);
		}

		// stop using gdx and cleanly release resources
		gdxio.Close();
		gdxio.Free();

		System.out.println("done");

	}

	/**
	 * Expects the aggregation file path and the output GDX path as the two arguments.
	 */
	public static void main(String[] args) {
		ConvertGtapAgg capriData = new ConvertGtapAgg(args[0], args[1]);

	}

}
