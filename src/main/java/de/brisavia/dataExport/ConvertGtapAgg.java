/*
 * Converts a sectioned aggregation text file into GDX sets by reading the same file four times
 * into one open GDX writer. A line equal to "! Section n" opens a symbol, and the next line
 * containing "Section" closes it. The pass number iLoop decides which sections are read and under
 * which names. Pass 0 writes i, ii, r, rr, f and ff. Pass 1 writes a, aa, rDat, nReg and fdat,
 * plus nFactors when fdat ends the file. Pass 2 writes igi and iDat, and pass 3 writes iga and the
 * region-by-AEZ sets built from region codes kept since pass 0.
 */
package de.brisavia.dataExport;

import com.gams.api.gdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/*
 * Converts a GTAP aggregation file to a gdx file
 */

public class ConvertGtapAgg {

    /**
     * Opened once in the constructor and shared by all four passes.
     */
    private gdx gdxio = null;
    /**
     * Filled by the region section in pass 0 and read in pass 3 to build the AEZ sets; it is never
     * cleared.
     */
    private Vector<String> regionCodes = new Vector<String>();

    /**
     * Handles one pass over the file. mode holds the section currently open, with nothing (-1)
     * when none is open. ele, vals and N are scratch buffers reused for every element write.
     * nFactors and nReg count the original-factor and original-region entries for the one-element
     * count sets.
     */
    private void processFile(BufferedReader buffer, int iLoop) throws IOException {
        String line;

        int product = 0;
        int region = 1;
        int factor = 2;
        int nothing = -1;
        int cross_region = 3;
        int cross_prod = 4;
        int cross_factor = 5;
        int ori_region = 6;
        int ori_sector = 7;
        int ori_factor = 8;
        int nFactors = 0;
        int nReg = 0;

        String ele[] = new String[20];
        int[] N = new int[20];
        double[] vals = new double[10];

        int mode = nothing;

        while (buffer.ready()) {
            line = buffer.readLine();

            // Closing here pairs each DataWriteStrStart with one DataWriteDone. Sections that this
            // pass does not handle leave mode at nothing, so their lines are skipped.
            if (line.contains("Section")) {
                // close the previous data section
                if (mode != nothing) {
                    this.gdxio.DataWriteDone();
                    System.out.println(iLoop + " " + line + " .... close");
                    // Closing rDat also writes a one-element set nReg whose explanatory text and
                    // element text are the count, e.g. "12" after twelve region entries.
                    if (mode == ori_region) {
                        this.gdxio.DataWriteStrStart("nReg", new Integer(nReg).toString(), 1, 0, 0);
                        ele[0] = "nReg";
                        this.gdxio.AddSetText(new Integer(nReg).toString(), N);
                        vals[0] = N[0];
                        this.gdxio.DataWriteStr(ele, vals);
                        this.gdxio.DataWriteDone();
                    }

                }
                mode = nothing;
            }
            String longText;
            String setName;
            int iIndex;
            // Section 1 is read in every pass. The sets i and a are one-dimensional, while igi and
            // iga, in passes 2 and 3, map each suffixed sector to its bare code.
            if (line.equals("! Section 1") && iLoop < 4) {
                mode = product;
                iIndex = 1;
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

                if (this.gdxio.DataWriteStrStart(setName, "Sector", iIndex, 0, 0) == 0)
                    System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop + " " + line + " .... open");
            } else if (line.equals("! Section 2") && iLoop < 3) {
                // In pass 2, Section 2 yields the one-dimensional iDat list of original sectors
                // instead of a sector-to-sector mapping.
                mode = cross_prod;
                if (iLoop == 2) {
                    setName = "iDat";
                    mode = ori_sector;
                } else if (iLoop == 0)
                    setName = "ii";
                else
                    setName = "aa";
                if (mode == cross_prod) {
                    if (this.gdxio.DataWriteStrStart(setName, "Sector by sector", 2, 0, 0) == 0)
                        System.out.println("error on OpenWriteStrStart ");
                } else {
                    if (this.gdxio.DataWriteStrStart(setName, "Original sectors", 1, 0, 0) == 0)
                        System.out.println("error on OpenWriteStrStart ");
                }
                System.out.println(iLoop + " " + line + " .... open");
            } else if (line.equals("! Section 3") && iLoop == 0) {
                mode = region;
                if (this.gdxio.DataWriteStrStart("r", "Region", 1, 0, 0) == 0)
                    System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop + " " + line + " .... open");
            } else if (line.equals("! Section 4") && iLoop == 0) {
                mode = cross_region;
                if (this.gdxio.DataWriteStrStart("rr", "Region_to_region", 2, 0, 0) == 0)
                    System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop + " " + line + " .... open");
            } else if (line.equals("! Section 4") && iLoop == 1) {
                mode = ori_region;
                if (this.gdxio.DataWriteStrStart("rDat", "Original regions", 1, 0, 0) == 0)
                    System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop + " " + line + " .... open");
            } else if (line.equals("! Section 5") && iLoop == 0) {
                mode = factor;
                if (this.gdxio.DataWriteStrStart("f", "Factor", 1, 0, 0) == 0)
                    System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop + " " + line + " .... open");
            } else if (line.equals("! Section 6") && iLoop == 0) {
                mode = cross_factor;
                if (this.gdxio.DataWriteStrStart("ff", "Factor_to_factor", 2, 0, 0) == 0)
                    System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop + " " + line + " .... open");
            } else if (line.equals("! Section 6") && iLoop == 1) {
                mode = ori_factor;
                if (this.gdxio.DataWriteStrStart("fdat", "Original factors", 1, 0, 0) == 0)
                    System.out.println("error on OpenWriteStrStart ");
                System.out.println(iLoop + " " + line + " .... open");
                // Reset so the count covers only this section's entries.
                nFactors = 0;
            }
            // Every mode that any pass can open is accepted here, so each open section has its
            // data lines written.
            if ((mode > -1 && iLoop == 0) ||
                    mode == product ||
                    mode == cross_prod ||
                    mode == ori_sector ||
                    mode == ori_region ||
                    mode == ori_factor) {
                // Blank lines, "!" comment lines and "=" lines carry no entry.
                if (!line.trim().isEmpty() && !line.startsWith("!") && !line.startsWith("=")) {
                    // The code is the text before the first "&", and the description is the text
                    // after it.
                    int posAmper = line.indexOf("&");
                    String label = line.substring(0, posAmper).trim();
                    // Product codes get "-c" in passes 0 and 2 and "-a" in passes 1 and 3, which
                    // keeps commodity and activity elements distinct; e.g. "agr & Agriculture"
                    // becomes "agr-a" in pass 1.
                    if (mode == product) {
                        if (iLoop == 0 || iLoop == 2)
                            label += "-c";
                        else
                            label += "-a";
                    }
                    longText = line.substring(posAmper + 1).trim();

                    // In the original lists the part before "&" holds both code and name. "USA
                    // United States & usa" gives label "USA" and text "United States", and a
                    // single word serves as both.
                    if (mode == ori_sector || mode == ori_region
                            || mode == ori_factor) {
                        int posBlank = label.indexOf(" ");
                        if (posBlank == -1) {
                            longText = label;
                        } else {
                            longText = label.substring(posBlank).trim();
                            label = label.substring(0, posBlank).trim();
                        }
                    }
                    // Any further "&" field is dropped from the description.
                    posAmper = longText.indexOf("&");
                    if (posAmper > -1)
                        longText = longText.substring(0, posAmper).trim();

                    if (mode == ori_factor) {
                        nFactors++;
                    }

                    if (mode == ori_region) {
                        nReg++;
                    }
                    // Factor descriptions get fixed names for these codes, matched
                    // case-insensitively, and otherwise fall back to the code itself.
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
                    // Mapping sections pair the first word on the left with the right side. In
                    // pass 0, "wht & agr" gives ele[0] "wht" and ele[1] "agr-c" with text "agr";
                    // any further left-side words replace that text.
                    if (mode == cross_region || mode == cross_prod
                            || mode == cross_factor) {
                        ele[1] = longText;
                        if (mode == cross_prod) {
                            if (iLoop == 0)
                                ele[1] += "-c";
                            else if (iLoop == 1)
                                ele[1] += "-a";
                        }
                        int pos = label.indexOf(" ");
                        if (pos != -1) {
                            ele[0] = label.substring(0, pos);
                            longText = label.substring(pos).trim();
                        } else
                            ele[0] = label;
                    } else if (iLoop > 1) {
                        ele[0] = label;
                        ele[1] = label.substring(0, label.length() - 2);
                    } else
                        ele[0] = label;

                    if (mode == region) {
                        this.regionCodes.add(label);
                    }
                    // The text number returned in N[0] is stored as the element value to attach
                    // the description.
                    this.gdxio.AddSetText(longText, N);
                    vals[0] = N[0];

                    if (this.gdxio.DataWriteStr(ele, vals) == 0)
                        System.out.println("error with gdxio.DataWriteStr");
                }
            }
        }
        System.out.println("mode " + mode);

        // The last section has no later "Section" line, so it is closed here. If that section was
        // fdat, the nFactors count set is written the same way as nReg.
        if (mode != nothing)
            this.gdxio.DataWriteDone();
        if (mode == ori_factor) {
            this.gdxio.DataWriteStrStart("nFactors", new Integer(nFactors).toString(), 1, 0, 0);
            ele[0] = "nFactors";
            this.gdxio.AddSetText(new Integer(nFactors).toString(), N);
            vals[0] = N[0];
            this.gdxio.DataWriteStr(ele, vals);
            this.gdxio.DataWriteDone();
        }

        // The final pass adds rAez, with 22 elements per region from "usa_aez1" to "usa_aez22". It
        // also adds rAez_r_aez, whose tuples such as ("usa_AEZ1", "usa", "AEZ1") link each
        // combined code to its region and AEZ number.
        if (iLoop == 3) {
            if (this.gdxio.DataWriteStrStart("rAez", "Region_aez", 1, 0, 0) == 0)
                System.out.println("error on OpenWriteStrStart rAez");
            for (String reg : this.regionCodes) {
                for (int iAez = 1; iAez <= 22; iAez++) {
                    ele[0] = reg + "_aez" + iAez;
                    String longText = ele[0];
                    this.gdxio.AddSetText(longText, N);
                    vals[0] = N[0];
                    if (this.gdxio.DataWriteStr(ele, vals) == 0)
                        System.out.println("error with gdxio.DataWriteStr");
                }
            }
            this.gdxio.DataWriteDone();
            if (this.gdxio.DataWriteStrStart("rAez_r_aez", "Region_aez", 3, 0, 0) == 0)
                System.out.println("error on OpenWriteStrStart ");
            for (String reg : this.regionCodes) {
                for (int iAez = 1; iAez <= 22; iAez++) {
                    ele[0] = reg + "_AEZ" + iAez;
                    ele[1] = reg;
                    ele[2] = "AEZ" + iAez;
                    String longText = ele[0];
                    this.gdxio.AddSetText(longText, N);
                    vals[0] = N[0];
                    if (this.gdxio.DataWriteStr(ele, vals) == 0)
                        System.out.println("error with gdxio.DataWriteStr");
                }
            }
            this.gdxio.DataWriteDone();
        }
    }

    /**
     * The GDX file is opened before any reading, and a failed open is only reported. An
     * IOException stops the remaining passes, but the file is still closed and the library object
     * freed, Close before Free.
     */
    public ConvertGtapAgg(String aggFileName, String gdxFileName) {

        String[] msg = new String[1];
        this.gdxio = new gdx();
        this.gdxio.CreateD(".", msg);
        int[] rcc = new int[1];
        if (this.gdxio.OpenWriteEx(gdxFileName, "mySelf", 1, rcc) == 0) {
            System.out.println("error on OpenWrite " + rcc[0]);
        } else {
            System.out.println("   " + gdxFileName + " opened");
        }

        try {
            File f = new File(aggFileName);
            // Each pass opens a new reader so that reading starts from the top of the file again.
            for (int iLoop = 0; iLoop < 4; iLoop++) {
            	FileReader reader = new FileReader(f);
            	BufferedReader buffer = new BufferedReader(reader);
            	try {
            		processFile(buffer, iLoop);
            	} finally {
            		buffer.close();
            	}
            }
        } catch (IOException e) {
            System.err.println(e);
        }
        this.gdxio.Close();
        this.gdxio.Free();
        System.out.println("done");
    }

    /**
     * args[0] is the aggregation file to read and args[1] is the GDX file to write.
     */
    public static void main(String[] args) {
        new ConvertGtapAgg(args[0], args[1]);
    }

}
