/*
 * Reads an aggregation mapping text file and writes its region, product and factor mappings into a
 * GDX file as three one-dimensional sets. The constructor does all the work. processFile first
 * fills three pairs of parallel label/text vectors while the reader is open. Only then is the GDX
 * file opened, and outputSet writes one set per pair in the order reg, product, factor. A read
 * error is printed and stops the run before any GDX output is opened.
 */
package de.brisavia.dataExport;

import com.gams.api.gdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/*
 * Converts FlexAgg file to a gdx file
 */

public class ConvertFlexAgg {

    /**
     * Created in the constructor only after the input has been parsed; outputSet depends on it
     * being open for writing.
     */
    private gdx gdxio = null;
    /**
     * Each label vector is parallel to its text vector, so entry k of both comes from the same
     * input line.
     */
    private Vector<String> regionTexts = new Vector<String>();
    private Vector<String> regionLabels = new Vector<String>();

    private Vector<String> productTexts = new Vector<String>();
    private Vector<String> productLabels = new Vector<String>();

    private Vector<String> factorTexts = new Vector<String>();
    private Vector<String> factorLabels = new Vector<String>();

    /**
     * Works line by line as a small state machine. A header line naming the DCOM, DREG or DEND
     * mapping selects the target vectors. A line starting with "!" or shorter than 12 characters
     * ends the current block. Header and terminator lines are never stored themselves.
     */
    private void processFile(BufferedReader buffer) throws IOException {
        String line;

        int product = 0;
        int region = 1;
        int factor = 2;
        int nothing = -1;

        int mode = nothing;

        while (buffer.ready()) {
            line = buffer.readLine();

            if (line.contains("\"DCOM\" longname \"Sectoral aggregation mapping\"")) {
                mode = product;
                continue;
            } else if (line.contains("\"DREG\" longname \"Regional aggregation mapping\"")) {
                mode = region;
                continue;
            } else if (line.contains("\"DEND\" longname \"Endowment aggregation mapping\"")) {
                mode = factor;
                continue;
            } else if (line.startsWith("!") || line.length() < 12) {
                mode = nothing;
                continue;
            }

            if (mode != nothing) {
                // The code follows "! " and the description follows the code: "x ! USA United
                // States" gives start 2 and blank 3, so the label is "USA" and the text is "United
                // States".
                int start = line.indexOf("!");
                int blank = line.substring(start + 2).indexOf(" ");
                String label = line.substring(start + 2, start + blank + 2).trim();
                String longText = line.substring(start + blank + 2, line.length()).trim();

                if (mode == region) {
                    this.regionTexts.add(longText);
                    this.regionLabels.add(label);
                } else if (mode == product) {
                    this.productTexts.add(longText);
                    this.productLabels.add(label);
                } else {
                    this.factorTexts.add(longText);
                    this.factorLabels.add(label);
                }

            }
        }
    }

    public ConvertFlexAgg(String aggFileName, String gdxFileName) {

        try {

            File f = new File(aggFileName);
            System.out.println("aggFileNAme " + aggFileName + " " + f);
            FileReader reader = new FileReader(f);
            BufferedReader buffer = new BufferedReader(reader);

            // The reader is closed even when parsing fails, and the exception then reaches the
            // outer catch before the GDX file is opened.
            try {
                processFile(buffer);
            } finally {
                buffer.close();
            }

            String[] msg = new String[1];
            this.gdxio = new gdx();
            this.gdxio.CreateD(".", msg);
            int[] rcc = new int[1];
            // A failed open is only reported, with its error code in rcc[0], and writing still
            // goes ahead.
            if (this.gdxio.OpenWriteEx(gdxFileName, "mySelf", 1, rcc) == 0) {
                System.out.println("error on OpenWrite " + rcc[0]);
            } else
                System.out.println("   " + gdxFileName + " opened");

            this.outputSet("reg", this.regionLabels, this.regionTexts);
            this.outputSet("product", this.productLabels, this.productTexts);
            this.outputSet("factor", this.factorLabels, this.factorTexts);

            this.gdxio.Close();

        } catch (IOException e) {
            System.err.println(e);
        }

    }

    /**
     * Writes one one-dimensional set. labels and texts are parallel lists matched by index, so
     * texts must hold at least as many entries as labels.
     */
    private void outputSet(String name, Vector<String> labels, Vector<String> texts) {
        String longText;
        // Only ele[0] and vals[0] are used, because every set written here has one dimension.
        String[] ele = new String[20];
        double[] vals = new double[10];
        int N[] = new int[10];

        this.gdxio.DataWriteStrStart(name, "", 1, 0, 0);
        int index = 0;

        for (java.lang.String s : labels) {
            ele[0] = s;
            vals[0] = 0;
            longText = texts.get(index++);
            // AddSetText registers the description and returns its text number in N[0]; storing
            // that number as the element value is what attaches the text to the element.
            this.gdxio.AddSetText(longText, N);
            vals[0] = N[0];
            if (this.gdxio.DataWriteStr(ele, vals) == 0) {
                System.out.println("error with gdxio.DataWriteStr " + ele[0] + " " + longText + " " + N[0]);
                // A failed element write ends the whole program with exit status 2.
                System.exit(2);
            }
        }
        this.gdxio.DataWriteDone();
    }

    public static void main(String[] args) {
        // args[0] is the aggregation file to read and args[1] is the GDX file to write.
        new ConvertFlexAgg(args[0], args[1]);
    }

}
