/*
 * Reads two text files written by the GAMS CONVERT tool into collections that callers read from
 * the package-visible fields. parseGAMS walks the scalar model file as a line-based state machine.
 * Before a line containing "non-default" it collects equation definitions and positive-variable
 * declarations; after it, it collects variable levels, bounds and fixings, stopping at the first
 * marginal (.m) line. parseDict reads the dictionary's equation entries and its pairs of variable
 * short and long names into parallel vectors. Progress goes to an optional Swing label, otherwise
 * to standard output.
 */
package de.brisavia.gamstrac1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JLabel;

/**
 * A parser for the output of the GAMS CONVERT tool.
 * It parses model equations and reads model solution parameters.
 * 
 *
 */
public class ConvertParser {

    /**
     * Complete equation texts, each joined from its lines up to the terminating ';', with log10
     * and abs renamed.
     */
    Vector<String> equations = new Vector<String>();
    /**
     * Names from .fx lines; their value is also stored as both the lower and the upper bound.
     */
    Vector<String> varFixed = new Vector<String>(); //variables fixed in the model
    String solveStat;
    /**
     * Concatenated text of every "Positive Variables" declaration, with the declaration lines
     * joined without separators.
     */
    String positiveVars = "";
    //levels, upper and lower bounds of variables
    HashMap<String, Double> varLevls = new HashMap<String, Double>(10000);
    HashMap<String, Double> varUpp = new HashMap<String, Double>(10000);
    HashMap<String, Double> varLow = new HashMap<String, Double>(10000);

    //Equations and variables of the dictionary
    Vector<String> variableNames = new Vector<String>(10000);
    /**
     * variableShortNames and variableNames are filled together and stay index-aligned;
     * equationNames keeps the dictionary's order.
     */
    Vector<String> variableShortNames = new Vector<String>(10000);
    Vector<String> equationNames = new Vector<String>(10000);

    /**
     * When null, progress messages go to standard output.
     */
    private JLabel progressLabel = null;

    /**
     * Set progress label (in a GUI interface)
     * @param progressLabel
     */
    public void setProgressLabel(JLabel progressLabel) {
        this.progressLabel = progressLabel;
    }
    /**
     * Parses the GAMS input, equations, variable
     * levels and bounds
     * @param fileName
     * @throws Exception
     */
    public void parseGAMS(String fileName) throws Exception {

        File file = new File(fileName);

        if (!file.exists())
            throw new Exception("GAMS input file " + fileName + " does not exist");

        BufferedReader gamsReader = null;
        try {
            gamsReader = new BufferedReader(new FileReader(fileName),64000);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("GAMS input file " + fileName + " could not be opened for reading");
        }


        // isEquationOpen marks a multi-line equation in progress, isVariablesOpen a multi-line
        // positive-variable declaration, and beforeVars the declaration section.
        boolean isEquationOpen = false;
        boolean isVariablesOpen = false;
        boolean beforeVars = true;
        StringBuilder builder = null;
        String curEquation = null;
        String S = null;

        if (progressLabel != null) {
            progressLabel.setText("Parsing CONVERT GAMS output '" + fileName + "' .. ");
        } else
            System.out.println("Parsing CONVERT GAMS output '" + fileName + "' .. ");
        int iLine = 0;
        while (true) {
            try {
                S = gamsReader.readLine();
            if (S == null) {
                gamsReader.close();
                return;
                }
            iLine++;
            if (iLine % 10000 == 0) {
                if (progressLabel != null) {
                    progressLabel.setText("Parsing CONVERT GAMS output '" + fileName + "' .. "+  iLine + " lines read ");
                } else
                    System.out.println("Parsing CONVERT GAMS output '" + fileName + "' .. "+  iLine + " lines read ");

            }
            // Checked first, so an equation's continuation lines are never mistaken for section
            // markers; lines are appended without a separator.
            if (isEquationOpen) {
                builder.append(S);
                if (S.endsWith(";")) {
                    isEquationOpen = false;
                    curEquation = builder.toString();
                    // log10 becomes log, and any "abs" substring becomes "absv".
                    curEquation = curEquation.replace("log10","log");
                    curEquation = curEquation.replace("abs", "absv");
                    equations.add(curEquation);
                }
            } else if (S.contains("non-default")) {
                // The first line containing "non-default" ends the declaration section; later
                // lines are read as value assignments.
                beforeVars = false;
            } else if (beforeVars) {
                // Equation definitions are recognized by a leading "e" and the ".." separator; a
                // single line ending in ';' is complete at once.
                if (S.startsWith("e") && S.contains("..")) {
                    if (S.endsWith(";")) {
                        curEquation = S;
                        curEquation = curEquation.replace("log10","log");
                        curEquation = curEquation.replace("abs", "absv");
                        equations.add(curEquation);
                    } else {
                        isEquationOpen = true;
                        builder = new StringBuilder();
                        builder.append(S);
                    }
                } else if (S.startsWith("Positive Variables  ")) {
                    // A declaration that ends on its own line is stored directly; otherwise later
                    // lines are appended until one ends with ';'.
                    isVariablesOpen = !S.endsWith(";");
                    builder = new StringBuilder();
                    builder.append(S);
                    if (!isVariablesOpen) positiveVars = positiveVars + builder.toString();
                } else if (S.startsWith("Variables ")) {
                    //normal variables and objective variable are not stored
                    builder = new StringBuilder();
                    builder.append(S);
                } else if (S.startsWith("Negative Variables ")) {
                    //these are not needed, therefore only a new string builder is started
                    builder = new StringBuilder();
                    builder.append(S);
                } else if (isVariablesOpen) {
                    builder.append(S);
                    if (S.endsWith(";")) {
                        isVariablesOpen = false;
                        positiveVars = positiveVars + builder.toString();
                    }
                } else
                    continue;
            } else {
                int pos, lastpos;
                // ".l = " is five characters, so the value runs from pos+5 to the ';'; e.g. "x1.l
                // = 2.5;" stores x1→2.5.
                if ((pos = S.indexOf(".l = ")) != -1) {
                    lastpos = S.indexOf(";");
                    String varName = S.substring(0, pos).trim();
                    Double d = Double.valueOf(S.substring(pos + 5, lastpos));
                    varLevls.put(varName, d);
                } else if ((pos = S.indexOf(".lo = ")) != -1
                        || S.contains(".up =")) {
                    beforeVars = false;
                    lastpos = -1;
                    if (pos != -1) {
                        String varName = S.substring(0, pos).trim();
                        lastpos = S.indexOf(";");
                        // ".lo = " is six characters, so pos+5 keeps the blank after '=';
                        // Double.valueOf ignores surrounding whitespace.
                        Double d = (lastpos == -1) ? Double.valueOf(S.substring(pos + 5)) : Double.valueOf(S.substring(pos + 5, lastpos));
                        varLow.put(varName, d);
                    }
                    // A line may hold both bounds, as in "x1.lo = 0; x1.up = 10;": the upper-bound
                    // name then lies between the first ';' and ".up", and its value ends at the
                    // last ';'.
                    pos = S.indexOf(".up = ");
                    if (pos != -1) {
                        if (lastpos == -1) {
                            String varName = S.substring(0, pos).trim();
                            lastpos = S.indexOf(";");
                            Double d = Double.valueOf(S.substring(pos + 5, lastpos));
                            varUpp.put(varName, d);
                        } else {
                            String varName = S.substring(lastpos + 1, pos).trim();
                            lastpos = S.lastIndexOf(";");
                            Double d = Double.valueOf(S.substring(pos + 5, lastpos));
                            varUpp.put(varName, d);
                        }
                    }
                } else if ((pos = S.indexOf(".fx = ")) != -1) {
                    beforeVars = false;
                    lastpos = S.indexOf(";");
                    // The fixed name is trimmed like the other bounds; the value sets both bounds.
                    String varName = S.substring(0, pos).trim();
                    Double d = Double.valueOf(S.substring(pos + 5, lastpos));
                    varFixed.add(varName);
                    varLow.put(varName, d);
                    varUpp.put(varName, d);
                } else if (S.contains(".m = ")) {
                    // The first marginal line ends parsing; nothing after it is read.
                    gamsReader.close();
                    return;
                }
            }
            } catch (Exception e) {
                // Any parse error, such as a missing ';' or a non-numeric value, closes the reader
                // and is rethrown to the caller.
                e.printStackTrace();
                gamsReader.close();
                throw e;
            }
        }

    }

    /**
     * Parse the dictionary files: The short names of the equations and variables and 
     * their text references.
     * @param fileName
     * @throws Exception
     */
    public void parseDict(String fileName) throws Exception {
        File file = new File(fileName);

        if (!file.exists())
            throw new Exception("Dictionary input file " + fileName + " does not exist");

        BufferedReader dictReader = new BufferedReader(new FileReader(fileName));

        if (progressLabel != null) {
            progressLabel.setText("Parsing CONVERT dictionary file " + fileName + " .. ");
        } else
            System.out.println("Parsing CONVERT dictionary file " + fileName + " .. ");


        boolean storeEquations = false, storeVariables=false;
        while (true) {
            String S = null;
            try {
            S = dictReader.readLine();
            if (S == null) {
                dictReader.close();
                return;
            }
            // Blank lines are skipped before the header checks.
            if (S.isEmpty()) continue;
            // Header lines switch the mode: following lines are equation entries until the
            // variable header, then variable entries until the end of the file.
            if (S.contains("Equations ")) {
                storeEquations = true;
            } else if (S.contains("Variables ")) {
                storeEquations = false;
                storeVariables = true;
            } else if (storeEquations) {
                equationNames.add(deQuote(S));
            } else if (storeVariables) {
                if (! S.contains("dummy")) {
                // The regex " * " matches one or more blanks, so "x1   price" gives parts x1 and
                // price; a line with one token makes parts[1] throw, which is reported with the
                // line and rethrown.
                String [] parts = S.trim().split(" * ");
                variableShortNames.add(parts[0]);
                variableNames.add(deQuote(parts[1]));
                }
            }
            } catch (Exception e) {
                // Prints the offending line before the stack trace.
                System.out.println(S);
                dictReader.close();
                e.printStackTrace();
                // the reader is closed, reading on is not possible
                throw e;
            }
        }

     }

    /**
     * Removes single and double quotes
     * @param S
     * @return
     */
    private String deQuote(String S) {
        // indexOf from start returns start itself, so each pass removes one quote character; the
        // loops end when no single and then no double quote remains, e.g. 'x' becomes x.
        while (S.contains("'")) {
            int start = S.indexOf("'");
            int end = S.indexOf("'", start);
            S = S.substring(0,start) + S.substring(start,end) + S.substring(end+1, S.length());
        }
        while (S.contains("\"")) {
            int start = S.indexOf("\"");
            int end = S.indexOf("\"", start);
            S = S.substring(0,start) + S.substring(start,end) + S.substring(end+1, S.length());
        }
        return S;
    }

}
