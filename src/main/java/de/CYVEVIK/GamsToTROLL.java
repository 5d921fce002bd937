/*
 * Converts a GAMS model into a listing with readable names. parseGAMS collects each equation's
 * text, from a line containing ".." through the next line containing ";". parseDict reads a
 * dictionary file's Equations and Variables sections into name lists. output rewrites each
 * equation using those names. Lists are matched by position: the i-th equation takes the i-th
 * equation name, and a short variable name maps to the long name at the same index. main runs
 * parseGAMS and parseDict before output, which reads every list.
 */
package de.CYVEVIK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.StringTokenizer;
import java.util.Vector;

public class GamsToTROLL {

	private Vector<String> equations = new Vector<String>();
	private Vector<String> equationNames = new Vector<String>();
	/**
	 * Kept parallel with variableNames, so an index found here selects the long name.
	 */
	private Vector<String> variableShortNames = new Vector<String>();
	private Vector<String> variableNames = new Vector<String>();

	private void parseDict(String fileName) throws Exception {

		File file = new File(fileName);
		if (!file.exists())
			throw new Exception("Dictionary input file " + fileName
					+ " does not exist");

		BufferedReader dictReader = new BufferedReader(
				new FileReader(fileName));
		boolean storeEquations = false;
		boolean storeVariables = false;
		while (true) {

			String line = null;
			try {
				line = dictReader.readLine();

				if (line == null)
					break;
				else if (line.isEmpty())
					continue;
				else if (line.contains("Equations ")) {
					storeEquations = true;
					continue;
				} else if (line.contains("Variables ")) {
					storeEquations = false;
					storeVariables = true;
					continue;
				}

				if (storeEquations) {
					StringTokenizer st = new StringTokenizer(line, " (),", false);

					int nTok = st.countTokens();
					String[] toks = new String[nTok];
					int iTok = 0;

					while (st.hasMoreTokens())
						toks[iTok++] = st.nextToken();

					// With five tokens [t0..t4] the name becomes t2_t3_t1; otherwise only t1 is
					// kept, and a line with fewer than two tokens throws into the catch below.
					if (nTok == 5) {
						equationNames.add(new StringBuilder(toks[2]).append("_")
								.append(toks[3]).append("_").append(toks[1]).toString());
					}
					else {
						equationNames.add(toks[1]);
					}
				}
				else if (storeVariables) {
					// short name starts at column 2 and ends at the next blank
					int blankPos = line.substring(2).indexOf(" ");
					// blankPos is relative to column 2, hence the +2. For "  x1    cost(a,b)",
					// blankPos is 2, the short name is "x1", and the long name starts at index 8.
					variableShortNames.add(line.substring(2, blankPos + 2));

					String longName = line.substring(blankPos + 6);
					StringTokenizer st = new StringTokenizer(longName, "(),", false);

					int nTok = st.countTokens();
					String[] toks = new String[nTok];
					int iTok = 0;

					while (st.hasMoreTokens())
						toks[iTok++] = st.nextToken();

					// With four tokens [n,a,b,c] the name becomes a_b_n; otherwise only the first
					// token is kept.
					if (nTok == 4)
						variableNames.add(
								new StringBuilder(toks[1]).append("_")
										.append(toks[2]).append("_")
										.append(toks[0]).toString());
					else
						variableNames.add(toks[0]);
				}
			} catch (Exception e) {
				// A malformed line is printed and skipped; parsing goes on with the next line.
				System.out.println(line); e.printStackTrace();
			}
		}
		dictReader.close();
	}

	private void output(String fileName) throws Exception {

		File f = new File(fileName);
		if (f.exists()) f.delete();
		FileWriter fw = new FileWriter(f);
		try {

		fw.write(" Variables\n");
		for (String var : variableNames)
			fw.write("  " + var + "\n");
		fw.write(";\n\n");

		fw.write(" Equations\n");
		for (String equ : equationNames)
			fw.write("  " + equ + "\n");
		fw.write(";\n\n");

		// Each equation takes the equation name at its own index, so fewer names than equations
		// makes get throw, which stops output.
		for (int iEqu=0; iEqu < equations.size(); iEqu++) {
			String curEqu = equations.get(iEqu);
			int posDoublePoint = curEqu.indexOf("..");
			String equFullName = equationNames.get(iEqu).trim();

			String newEquation = equFullName;

			// Delimiters are returned as tokens so operators and spacing are copied. Starting at
			// ".." drops the text before it, and the full name takes its place.
			StringTokenizer st = new StringTokenizer(curEqu
					.substring(posDoublePoint), " -+*()", true);
			while (st.hasMoreTokens()) {
				String tok = st.nextToken();
				// Only tokens starting with "x" are looked up; unknown ones are copied unchanged.
				if (tok.startsWith("x")) {
					int iVar = variableShortNames.indexOf(tok);
					if (iVar != -1)
						newEquation += variableNames.get(iVar);
					else
						newEquation += tok;
				} else
					newEquation += tok;
			}

			newEquation = newEquation.replace("'", "");
			fw.write(newEquation + "\n");
		}

		fw.write("\nMODEL myModel / all /;\n");

		} finally {
			fw.close();
		}
	}

	private void parseGAMS(String fileName) throws Exception {

		File file = new File(fileName);
		if (!file.exists())
			throw new Exception("GAMS input file " + fileName
					+ " does not exist");

		BufferedReader gamsReader = new BufferedReader(
				new FileReader(fileName));
		boolean isEquationOpen = false;
		String curEquation = null;
		while (true) {

			String line = null;
			try {
				line = gamsReader.readLine();

				if (line == null)
					break;

				// A new ".." line restarts curEquation, discarding any equation not yet closed by
				// ";".
				if (line.contains("..")) {
					isEquationOpen = true;
					curEquation = new String();
				}

				// Lines are concatenated without a separator.
				if (isEquationOpen)
					curEquation += line;

				if (line.contains(";") && isEquationOpen) {
					isEquationOpen = false;

					equations.add(curEquation);
				}

			} catch (Exception e) { System.out.println(line); }
		}
		gamsReader.close();
	}

	/**
	 * Arguments are the GAMS file, the dictionary file and the output file, in that order.
	 */
	public static void main(String[] args) {

		GamsToTROLL gamsToTroll = new GamsToTROLL();
		try {
			gamsToTroll.parseGAMS(args[0]);
			gamsToTroll.parseDict(args[1]);
			gamsToTroll.output(args[2]);
		} catch (Exception e) { e.printStackTrace(); }
	}
}
