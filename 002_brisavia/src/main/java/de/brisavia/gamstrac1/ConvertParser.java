/*
 * Reads the two text outputs of a GAMS CONVERT run into in-memory collections. parseGAMS scans the
 * model listing line by line with a few flags, collecting equations, the positive-variable
 * declaration, and per-variable levels, bounds and fixed values. parseDict reads the dictionary
 * into parallel lists of short and full variable names, plus the equation names. Both methods
 * append to the same fields, so a second call adds duplicates to the vectors and overwrites map
 * entries. Progress goes to the label if one is set, otherwise to standard output.
 */
package de.brisavia.gamstrac1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JLabel;

public class ConvertParser {

	/**
	 * Each entry is one complete equation, its lines joined without separators, with log10 renamed
	 * to log and abs to absv.
	 */
	Vector<String> equations = new Vector<String>();

	/**
	 * Names of variables given a .fx value, in file order; the value is also stored as both their
	 * lower and upper bound.
	 */
	Vector<String> varFixed = new Vector<String>();

	String solveStat;

	/**
	 * Raw text of the Positive Variables declaration, with continuation lines appended until one
	 * ends with a semicolon.
	 */
	String positiveVars;

	/**
	 * Keyed by the variable name exactly as written left of .l; a repeated name keeps the last
	 * value.
	 */
	HashMap<String, Double> varLevls = new HashMap<String, Double>(10000);

	HashMap<String, Double> varUpp = new HashMap<String, Double>(10000);

	HashMap<String, Double> varLow = new HashMap<String, Double>(10000);

	/**
	 * Parallel to variableShortNames: index k holds the full name for the short name at index k,
	 * both taken from one dictionary line.
	 */
	Vector<String> variableNames = new Vector<String>(10000);

	Vector<String> variableShortNames = new Vector<String>(10000);

	Vector<String> equationNames = new Vector<String>(10000);

	private JLabel progressLabel = null;

	public void setProgressLabel(JLabel progressLabel) {
		this.progressLabel = progressLabel;
	}

	/**
	 * Reads until end of file or the first line containing .m =, whichever comes first. A missing
	 * or unopenable file raises a plain Exception, and any parse error closes the reader and is
	 * rethrown.
	 */
	public void parseGAMS(String fileName) throws Exception {
		File file = new File(fileName);
		if (!file.exists())
			throw new Exception("GAMS input file " + fileName + " does not exist");
		BufferedReader gamsReader = null;
		try {
			gamsReader = new BufferedReader(new FileReader(fileName), 64000);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("GAMS input file " + fileName + " could not be opened for reading");
		}
		if (progressLabel != null)
			progressLabel.setText("Parsing CONVERT GAMS output '" + fileName + "' .. ");
		else
			System.out.println("Parsing CONVERT GAMS output '" + fileName + "' .. ");

		boolean isEquationOpen = false;
		boolean isVariablesOpen = false;
		// Cleared by the first bound or fix line; a line with .. starts an equation only while
		// this is still set.
		boolean beforeVars = true;
		String curEquation = null;
		int iLine = 0;
		while (true) {
			String line = null;
			try {

				line = gamsReader.readLine();
				if (line == (String) null) {
					gamsReader.close();
					return;
				}
				iLine++;

				if (iLine % 10000 == 0) {
					if (progressLabel != null)
						progressLabel.setText("Parsing CONVERT GAMS output '" + fileName + "' .. " + iLine + " lines read ");
					else
						System.out.println("Parsing CONVERT GAMS output '" + fileName + "' .. " + iLine + " lines read ");
				}

				// The opening line is appended below in the same pass, so a one-line equation
				// ending in ; is stored at once.
				if (beforeVars && line.contains("..")) {
					isEquationOpen = true;
					curEquation = new String();
				} else {
					int pos;

					// The pattern .l = is five characters, so the value runs from pos + 5 to the
					// first semicolon; a line without ; makes substring throw and aborts the whole
					// parse.
					if ((pos = line.indexOf(".l = ")) != -1) {
						int lastpos = line.indexOf(";");
						String varName = line.substring(0, pos).trim();
						Double value = Double.valueOf(line.substring(pos + 5, lastpos));
						varLevls.put(varName, value);
					}

					else if ((pos = line.indexOf(".lo = ")) != -1 || line.contains(".up =")) {
						beforeVars = false;
						int lastpos = -1;
						// The patterns .lo = and .up = are six characters, so pos + 5 keeps a
						// leading space, which Double.valueOf trims.
						if (pos != -1) {
							String varName = line.substring(0, pos).trim();
							lastpos = line.indexOf(";");
							Double value;
							if (lastpos == -1)
								value = Double.valueOf(line.substring(pos + 5));
							else
								value = Double.valueOf(line.substring(pos + 5, lastpos));
							varLow.put(varName, value);

						}
						// an upper bound may follow a lower bound on the same line
						if ((pos = line.indexOf(".up = ")) != -1) {
							// For x1.lo = 0; x1.up = 10; the lower branch leaves lastpos at 9, so
							// the name runs from index 10 up to .up (x1) and the value runs to the
							// last semicolon, giving 10. With no lower bound on the line, the name
							// starts at column 0.
							if (lastpos == -1) {
								String varName = line.substring(0, pos).trim();

								lastpos = line.indexOf(";");

								Double value = Double.valueOf(line.substring(pos + 5, lastpos));
								varUpp.put(varName, value);
							} else {
								String varName = line.substring(lastpos + 1, pos).trim();

								lastpos = line.lastIndexOf(";");

								Double value = Double.valueOf(line.substring(pos + 5, lastpos));
								varUpp.put(varName, value);
							}
						}
					} else if ((pos = line.indexOf(".fx = ")) != -1) {
						beforeVars = false;
						int lastpos = line.indexOf(";");
						String varName = line.substring(0, pos).trim();
						Double value = Double.valueOf(line.substring(pos + 5, lastpos));
						varFixed.add(varName);
						varLow.put(varName, value);
						varUpp.put(varName, value);

					}

					else if (line.contains(".m = "))
						break;
					else if (line.startsWith("Positive Variables  ")) {
						// A declaration ending with ; on its own line is complete; otherwise the
						// following lines are appended until one ends with ;.
						isVariablesOpen = !line.endsWith(";");
						this.positiveVars = line;
					} else if (isVariablesOpen) {
						this.positiveVars += line;
						if (line.endsWith(";")) {
							isVariablesOpen = false;
						}
					}
				}

				// This runs for the opening line and for its continuations, which also pass
				// through the checks above.
				if (isEquationOpen) {
					curEquation += line;
					if (line.endsWith(";")) {
						isEquationOpen = false;
						curEquation = curEquation.replace("log10", "log");
						curEquation = curEquation.replace("abs", "absv");
						equations.add(curEquation);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				gamsReader.close();
				throw e;
			}
		}
		// Reached only through the break on a .m = line; end of file returns inside the loop.
		gamsReader.close();
		return;
	}

	/**
	 * Expects an Equations header before a Variables header; blank lines are skipped, and each
	 * other line after a header is one entry.
	 */
	public void parseDict(String fileName) throws Exception {
		File file = new File(fileName);
		if (!file.exists())
			throw new Exception("Dictionary input file " + fileName + " does not exist");
		BufferedReader dictReader = new BufferedReader(new FileReader(fileName));
		if (progressLabel != null)
			progressLabel.setText("Parsing CONVERT dictionary file " + fileName + " .. ");
		else
			System.out.println("Parsing CONVERT dictionary file " + fileName + " .. ");

		boolean storeEquations = false;
		boolean storeVariables = false;

		while (true) {
			String line = null;
			try {

				line = dictReader.readLine();
				if (line != (String) null) {
					if (line.isEmpty())
						;
					else if (line.contains("Equations ")) {
						storeEquations = true;
					} else if (line.contains("Variables ")) {
						storeEquations = false;
						storeVariables = true;
					} else if (storeEquations) {
						equationNames.add(line);
					} else if (storeVariables) {
						// The regex " * " splits on runs of one or more spaces, so "x1  demand(a)"
						// yields short name x1 and full name demand(a).
						if (!line.contains("dummy")) {
							String[] parts = line.trim().split(" * ");
							variableShortNames.add((String) parts[0]);
							variableNames.add((String) parts[1]);
						}
					}
				} else {
					dictReader.close();
					return;
				}
			} catch (Exception e) {
				// A failing line is printed and passed on to the caller.
				System.out.println(line);
				dictReader.close();
				e.printStackTrace();
				throw e;
			}
		}
	}

}
