/*
 * Converts a text aggregation file, made of sections of label and long-text lines, into a GAMS GDX
 * file of sets with element texts. The constructor opens the GDX for writing and reads the file
 * twice through processFile: pass 0 writes the base sets and region and factor mappings, and pass
 * 1 writes the suffixed-to-bare maps, original-code sets, counts and region AEZ sets. Inside
 * processFile a mode value records which GDX set is open, and a blank line or a "Section" line
 * closes it. Fields filled in pass 0 feed pass 1 and the constructor's fallback, which builds
 * activity sets when no sector section exists.
 */
package de.brisavia.dataExport;

import com.gams.api.gdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class ConvertGtapAggNew {
	private gdx gdxio = null;
	/**
	 * Filled only in pass 0 while reading regions; pass 1 needs it to generate the rAez sets, so
	 * the pass order matters.
	 */
	private Vector<String> regionCodes = new Vector<String>();
	private Vector<String> originalActivityCodes = new Vector<String>();
	/**
	 * Bare product codes from pass 0, used by the fallback to build the new activity set "a".
	 */
	private Vector<String> products = new Vector<String>();
	/**
	 * Long texts of original products from pass 0, read in the fallback by position alongside
	 * products, so both lists need the same order and at least as many entries.
	 */
	private Vector<String> activityLongTexts = new Vector<String>();
	/**
	 * Filled from the pass 1 product-by-product mapping, with each target's "-c" replaced by "-a".
	 */
	private Vector<String[]> activityPairs = new Vector<String[]>();
	/**
	 * Set by "! Section 7" in either pass; if it stays false the constructor writes aDat, a and aa
	 * itself.
	 */
	private boolean hasSectors = false;
	/**
	 * A field, not a local, so after a header line switches it to "!" the change also holds for
	 * pass 1.
	 */
	private String sep = "&";

	private void processFile(BufferedReader buffer, int iLoop)
			throws IOException {
		// Mode codes are distinct, and nothing is -1, so a mode above -1 means a GDX set is
		// currently open.
		int product = 0;
		int region = 1;
		int factor = 2;
		int sector = 4;
		int nothing = -1;
		int cross_prod = 5;
		int cross_region = 6;
		int cross_factor = 7;
		int cross_sect = 8;
		int ori_region = 9;
		int ori_sector = 10;
		int ori_factor = 11;
		int ori_product = 12;

		int nFactors = 0;
		int nReg = 0;


		// ele holds the element's index labels; AddSetText returns a text number in textIndex[0],
		// which is stored as the element's value in vals[0].
		String[] ele = new String[20];
		int[] textIndex = new int[20];
		double[] vals = new double[10];

		int mode = nothing;
		while (buffer.ready()) {
			String line = buffer.readLine();
			// files with a header line use "!" instead of "&" as separator
			if (line.contains("STRINGS LENGTH 12 header")) {
				sep = "!";
			}
			// A "! Section N" line also contains "Section", so the open set is closed here before
			// the same line opens the next set below.
			if (line.trim().isEmpty() || line.contains("Section")) {
				if (mode != nothing) {
					gdxio.DataWriteDone();
					System.out.println(iLoop+" "+line + " .... close");
					// Writes a one-element set named after the count, e.g. three original regions
					// give set nReg with element "3" whose text is also "3".
					if (mode == ori_region) {
						gdxio.DataWriteStrStart("nReg",
								new Integer(nReg).toString(), 1, 0, 0);
						ele[0] = "nReg";
						gdxio.AddSetText(new Integer(nReg).toString(),
								textIndex);
						vals[0] = textIndex[0];
						gdxio.DataWriteStr(ele, vals);
						gdxio.DataWriteDone();
					}
					if (mode == ori_factor) {
						gdxio.DataWriteStrStart("nFactors",
								new Integer(nFactors).toString(), 1, 0, 0);
						ele[0] = "nFactors";
						gdxio.AddSetText(new Integer(nFactors).toString(),
								textIndex);
						vals[0] = textIndex[0];
						gdxio.DataWriteStr(ele, vals);
						gdxio.DataWriteDone();
					}
				}

				mode = nothing;
			}
			// product mapping
			if (line.equals("! Section 1")
					|| line.contains("12 header \"H2\" longname \"Set TRAD_COMM traded commodities\"")) {
				mode = product;

				String setName;
				int iIndex = 1;
				if (iLoop == 0) {
					setName = "i";
				} else {
					setName = "igi";
					iIndex = 2;
				}
				if (gdxio.DataWriteStrStart(setName, "Product", iIndex, 0, 0) == 0) {
					System.out.println("error on OpenWriteStrStart ");
				}
				System.out.println(iLoop+" "+line + " " + setName + ".... open");
				// sectoral aggregation mapping
			} else if (line.equals("! Section 2")
					|| line.contains("12 header \"DCOM\" longname \"Sectoral aggregation mapping\"")) {
				String setName;
				if (iLoop == 0) {
					setName = "iDat";
					mode = ori_product;
				} else {
					setName = "ii";
					mode = cross_prod;
				}
				if (mode == cross_prod) {
					if (gdxio.DataWriteStrStart(setName,
							"Product by product", 2, 0, 0) == 0) {
						System.out.println("error on OpenWriteStrStart ");
					}
				} else {
					if (gdxio.DataWriteStrStart(setName, "Original products", 1,
							0, 0) == 0) {
						System.out.println("error on OpenWriteStrStart ");
					}

				}
				System.out.println(iLoop+" "+line + " " + setName + " .... open");
			} else if (((line.equals("! Section 3") || line
					.contains("12 header \"H1\" longname \"Set REG regions\"")) && iLoop == 0)) {
				mode = region;
				if (gdxio.DataWriteStrStart("r", "Region", 1, 0, 0) == 0) {
					System.out.println("error on OpenWriteStrStart ");
				}
				System.out.println(iLoop+" "+line + " r .... open");
			} else if (((line.equals("! Section 4") || line
					.contains("12 header \"DREG\" longname \"Regional aggregation mapping\"")) && iLoop == 0)) {
				mode = cross_region;
				if (gdxio.DataWriteStrStart("rr", "Region_to_region", 2, 0, 0) == 0) {
					System.out.println("error on OpenWriteStrStart ");
				}
				System.out.println(iLoop+" "+line + " rr .... open");
			} else if (((line.equals("! Section 4") || line
					.contains("12 header \"DREG\" longname \"Regional aggregation mapping\"")) && iLoop == 1)) {
				mode = ori_region;
				if (gdxio.DataWriteStrStart("rDat", "Original regions", 1, 0, 0) == 0) {
					System.out.println("error on OpenWriteStrStart ");
				}
				System.out.println(iLoop+" "+line + " rDat .... open");
			} else if ((line.equals("! Section 5") || line.contains("12 header \"H6\" longname \"Set ENDW_COMM endowment commodities\"")) && iLoop == 0) {
				mode = factor;
				if (gdxio.DataWriteStrStart("f", "Factor", 1, 0, 0) == 0) {
					System.out.println("error on OpenWriteStrStart ");
				}
				System.out.println(iLoop+" "+line  + " f .... open");
			} else if ((line.equals("! Section 6") || line
					.contains("12 header \"DEND\" longname \"Endowment aggregation mapping\"")) && iLoop == 0) {
				mode = cross_factor;
				if (gdxio.DataWriteStrStart("ff", "Factor_to_factor", 2, 0, 0) == 0) {
					System.out.println("error on OpenWriteStrStart ");
				}
				System.out.println(iLoop+" "+line + " ff .... open");
			} else if ((line.equals("! Section 6") || line
					.contains("12 header \"DEND\" longname \"Endowment aggregation mapping\"")) && iLoop == 1) {
				mode = ori_factor;
				if (gdxio.DataWriteStrStart("fdat", "Original factors", 1, 0, 0) == 0) {
					System.out.println("error on OpenWriteStrStart ");
				}
				System.out.println(iLoop+" "+line + " fdat .... open");
				// nFactors restarts at each fdat section; nReg is counted only in pass 1, because
				// only pass 1 reaches the ori_region mode.
				nFactors = 0;				
			} else if (line.equals("! Section 7")) {
				mode = sector;
				hasSectors = true;
				
				int iIndex = 1;
				String setName;
				if (iLoop == 0) {
					setName = "a";
				} else {
					setName = "aga";
					iIndex = 2;
				}
				if (gdxio.DataWriteStrStart(setName, "sector", iIndex, 0, 0) == 0) {
					System.out.println("error on OpenWriteStrStart ");
				}
				System.out.println(iLoop+" "+line + " " + setName + ".... open");
			} else if (line.equals("! Section 8")) {
				String setName;
				if (iLoop == 0) {
					setName = "aDat";
					mode = ori_sector;
				} else {
					setName = "aa";
					mode = cross_sect;
				}
				if (mode == cross_sect) {
					if (gdxio.DataWriteStrStart(setName, "Activity by activity", 2, 0, 0) == 0) {
						System.out.println("error on OpenWriteStrStart ");
					}
				} else {
					if (gdxio.DataWriteStrStart(setName, "Original activities", 1, 0, 0) == 0) {
						System.out.println("error on OpenWriteStrStart ");
					}

				}
				System.out.println(iLoop+" "+line + " " + setName + " .... open");
			}

			// && binds tighter than ||, so in pass 0 any open mode qualifies and in pass 1 only
			// the listed modes do; header, "!" and "=" lines are never written as elements.
			if ((mode > -1 && iLoop == 0 || mode == product || mode == sector
					|| mode == cross_prod || mode == cross_sect
					|| mode == ori_sector || mode == ori_region
					|| mode == ori_factor || mode == ori_product)
					&& !line.trim().isEmpty()
					&& !line.contains("STRINGS LENGTH 12 header")
					&& !line.startsWith("!") && !line.startsWith("=")) {

				// Each data line must contain sep, otherwise substring(0, -1) throws.
				int posAmper = line.indexOf(sep);
				String label = null;
				String longText = null;
				if (sep.equals("&")) {
					label = line.substring(0, posAmper).trim();
					longText = line.substring(posAmper + 1).trim();
				} else {
					longText = line.substring(posAmper + 1).trim();
					label = line.substring(0, posAmper).trim();

				}
				if (mode == product && iLoop == 0) {
					products.add(label);
				}

				// Commodity and activity codes get a suffix, so "wht" becomes "wht-c" or "wht-a"
				// and both can share one code. products keeps the bare code.
				if (mode == product) {
					label += "-c";
				}
				if (mode == sector) {
					label += "-a";
				}
				// With "!" the code comes from the text after the separator; it is then split at
				// the first blank, e.g. "wht Wheat" gives label "wht" and text "Wheat", and with
				// no blank the text equals the label.
				if (mode == ori_product || mode == ori_sector
						|| mode == ori_region || mode == ori_factor) {
					if (sep.equals("!")) {
						label = line.substring(posAmper + 1).trim();

					}
					int posBlank = label.indexOf(" ");
					if (posBlank != -1) {
						longText = label.substring(posBlank).trim();
						label = label.substring(0, posBlank).trim();
					} else {
						longText = label;
					}
				}
				if (mode == ori_product && iLoop == 0) {
					originalActivityCodes.add(label);
				}
				if (mode == ori_product && iLoop == 0) {
					activityLongTexts.add(longText);
				}
				
				// Cuts the text at any further separator, e.g. "Wheat & extra" becomes "Wheat".
				posAmper = longText.indexOf(sep);
				if (posAmper > -1) {
					longText = longText.substring(0, posAmper).trim();
				}
				
				if (mode == ori_factor) {
					nFactors++;
				}
				if (mode == ori_region) {
					System.out.println(nReg + " " + longText + " " + label);
					nReg++;
				}

				// Factor texts are fixed names matched case-insensitively; other factors use their
				// code as text.
				if (mode == factor) {
					if (label.toLowerCase().equals("unsklab")) {
						longText = "Unskilled labor";
					} else if (label.toLowerCase().equals("sklab")) {
						longText = "Skilled labor";
					} else if (label.toLowerCase().startsWith("natr")) {
						longText = "Natural resources";
					} else {
						longText = label;
					}
				}

				// label and long text ready
				if (mode == cross_region || mode == cross_prod
						|| mode == cross_factor || mode == cross_sect) {
					if (sep.equals("!")) {
						String temp = longText;
						longText = label;
						label = temp;
					}
					ele[1] = longText;
					if (mode == cross_prod && iLoop == 1) {
						ele[1] += "-c";
					}
					if (mode == cross_sect && iLoop == 1) {
						ele[1] += "-a";
					}
					// The source code is the first word of label; any rest replaces the element
					// text, otherwise the text stays the target code.
					int pos = label.indexOf(" ");
					if (pos != -1) {
						ele[0] = label.substring(0, pos);
						longText = label.substring(pos).trim();
					} else {
						ele[0] = label;
					}
					if (mode == cross_prod) {
						String[] ss = new String[2];
						ss[0] = new String(ele[0]);
						ss[1] = new String(ele[1].replace("-c", "-a"));
						activityPairs.add(ss);
					}
				} else {
					// igi and aga (pass 1) map the suffixed code to the bare one: ("wht-c","wht").
					if (iLoop > 0 && (mode == product || mode == sector)) {
						ele[0] = label;
						// Dropping the last two characters strips the "-c" or "-a" suffix added
						// above.
						ele[1] = label.substring(0, label.length() - 2);
					} else {
						// One-dimensional sets use only ele[0]; ele[1] keeps an older value but is
						// not written.
						ele[0] = label;
					}
				}

				if (mode == region) {
					regionCodes.add(label);
				}
				// Every element written here gets the number of its text as its value.
				gdxio.AddSetText(longText, textIndex);
				vals[0] = textIndex[0];
				if (gdxio.DataWriteStr(ele, vals) == 0) {
					System.out.println("error with gdxio.DataWriteStr");
				}
			}
		}
		// At end of file the open set is closed; a trailing fdat section also gets its nFactors
		// set here, since no closing line triggered it.
		if (mode != nothing) {
			gdxio.DataWriteDone();
		}
		if (mode == ori_factor) {
			gdxio.DataWriteStrStart("nFactors", new Integer(nFactors)
					.toString(), 1, 0, 0);
			ele[0] = "nFactors";
			gdxio.AddSetText(new Integer(nFactors).toString(), textIndex);
			vals[0] = textIndex[0];
			gdxio.DataWriteStr(ele, vals);
			gdxio.DataWriteDone();
		}
		// Generates 22 zones per region from pass 0 region codes. Region "usa" gives "usa_aez1" to
		// "usa_aez22" in rAez, and ("usa_AEZ1", "usa", "AEZ1") in the three-dimensional
		// rAez_r_aez, which uses upper case.
		if (iLoop == 1) {
			if (gdxio.DataWriteStrStart("rAez", "Region_aez", 1, 0, 0) == 0) {
				System.out.println("error on OpenWriteStrStart rAez");
			}
			for (String reg : regionCodes) {
				for (int iAez = 1; iAez <= 22; iAez++) {
					ele[0] = reg + "_aez" + iAez;
					String longText = ele[0];
					gdxio.AddSetText(longText, textIndex);
					vals[0] = textIndex[0];
					if (gdxio.DataWriteStr(ele, vals) == 0) {
						System.out.println("error with gdxio.DataWriteStr");
					}
				}
			}
			gdxio.DataWriteDone();

			if (gdxio.DataWriteStrStart("rAez_r_aez", "Region_aez", 3, 0, 0) == 0) {
				System.out.println("error on OpenWriteStrStart ");
			}
			for (String reg : regionCodes) {
				for (int iAez = 1; iAez <= 22; iAez++) {
					ele[0] = reg + "_AEZ" + iAez;
					ele[1] = reg;
					ele[2] = "AEZ" + iAez;
					String longText = ele[0];
					gdxio.AddSetText(longText, textIndex);
					vals[0] = textIndex[0];
					if (gdxio.DataWriteStr(ele, vals) == 0) {
						System.out.println("error with gdxio.DataWriteStr");
					}
				}
			}
			gdxio.DataWriteDone();
		}
	}

	/**
	 * Opens the GDX output in the working directory with the producer name "mySelf" and exits with
	 * status 1 if it cannot be opened.
	 */
	public ConvertGtapAggNew(String aggFileName, String gdxFileName) {

		String[] message = new String[1];

		gdxio = new gdx();
		gdxio.CreateD(".", message);
		int[] errorCode = new int[1];
		if (gdxio.OpenWriteEx(gdxFileName, "mySelf", 1, errorCode) == 0) {
			System.out.println("error on OpenWrite " + errorCode[0]);
			System.exit(1);
		} else {
			System.out.println("   " + gdxFileName + " opened");
		}

		try {
			File aggFile = new File(aggFileName);
			// the aggregation file is read twice, each pass writes different sets
			for (int iLoop = 0; iLoop < 2; ++iLoop) {
				FileReader reader;
				reader = new FileReader(aggFile);
				BufferedReader buffer = new BufferedReader(reader);

				this.processFile(buffer, iLoop);
				buffer.close();
			}
		} catch (IOException e) {
			System.err.println(e);
			gdxio.Close();
			gdxio.Free();
			System.exit(1);
		}
		// Without a sector section, aDat lists the original product codes with value 0, "a" adds
		// "-a" to each bare product code and takes its text from the same position in
		// activityLongTexts, and aa writes the stored pairs.
		if(!hasSectors){
			String[] ele = new String[20];
			double[] vals = new double[10];
			int[] textIndex = new int[10];
			gdxio.DataWriteStrStart("aDat", "Original activities", 1, 0, 0);
			for (String s: originalActivityCodes) {
				ele[0] = s;
				vals[0] = 0;
				if (gdxio.DataWriteStr(ele, vals) == 0) {
					System.out.println("error with gdxio.DataWriteStr");
				}
			}
			gdxio.DataWriteDone();
			
			gdxio.DataWriteStrStart("a", "New activities", 1, 0, 0);
			{
				int i = 0;
				for (String s: products) {
					ele[0] = s+"-a";
					vals[0] = 0;
					String longText = activityLongTexts.get(i++);
					gdxio.AddSetText(longText, textIndex);
					vals[0] = textIndex[0];
					if (gdxio.DataWriteStr(ele, vals) == 0) {
						System.out.println("error with gdxio.DataWriteStr "+
								ele[0]+" "+longText+" "+textIndex[0]);
						// A failed write in this set exits with status 2, while the other write
						// errors are only printed.
						System.exit(2);
					}
				}
			}
			gdxio.DataWriteDone();
			
			gdxio.DataWriteStrStart("aa", "Original activities to new ones", 2, 0, 0);
			for (String[] ss: activityPairs) {
				ele[0] = ss[0];
				ele[1] = ss[1];
				vals[0] = 0;
				if (gdxio.DataWriteStr(ele, vals) == 0) {
					System.out.println("error with gdxio.DataWriteStr");
				}
			}
			gdxio.DataWriteDone();
		}

		gdxio.Close();
		gdxio.Free();
		System.out.println("done");
	}

	/**
	 * args[0] is the aggregation file and args[1] the GDX file to write.
	 */
	public static void main(String[] args) {
		new ConvertGtapAggNew(args[0], args[1]);
	}
}
