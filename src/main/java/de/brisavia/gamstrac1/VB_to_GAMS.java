/*
 * Turns lines of a text file into GAMS set and equation text, which it prints to standard output.
 * Each line holds a name carrying a region set and a product set in braces, then a ':' and an
 * expression. processLine cuts out both sets and derives an equation name, and it rewrites every
 * identifier in the expression as a v_var(...) term. It stores the results in three collections,
 * which processFile resets before reading and output prints after the last line.
 */
package de.brisavia.gamstrac1;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * quick hack to convert lines with variable names like
 * p_price.a{Korn}_{EUR:2008} into GAMS style equations
 */
public class VB_to_GAMS {
	/**
	 * Holds one entry per input line, in input order, so one name can map to several region and
	 * product pairs.
	 */
	private Vector<String> equMaps;
	/**
	 * Holds each name only once, in first-seen order, which is the order output prints them in.
	 */
	private Vector<String> equNames;
	private HashMap<String, String> equs;

	private static boolean VERBOSE = false;

	private void processLine(String line) {
		if (VERBOSE) {
			System.out.println(" ---- input \n'" + line + "'");
		}

		// The first brace group is taken as the region set, and it must be followed directly by
		// "_{" and the product set, because endPos + 3 skips "}_{". A line without braces makes
		// substring throw, which ends the program.
		int startPos = line.indexOf("{") + 1;
		int endPos = line.indexOf("}");
		String regSet = line.substring(startPos, endPos);
		if (VERBOSE) {
			System.out.println("regSet = '" + regSet + "'");
		}

		String rest = line.substring(endPos + 3);
		endPos = rest.indexOf("}");
		String prodSet = rest.substring(0, endPos);
		if (VERBOSE) {
			System.out.println("prodSet = '" + prodSet + "'");
		}

		// Each set group, together with its trailing underscore, becomes the &r& or &p&
		// placeholder wherever it occurs on the line.
		String lineClean = line.replace("{" + regSet + "}_", "&r&");
		lineClean = lineClean.replace("{" + prodSet + "}_", "&p&");
		if (VERBOSE) {
			System.out.println("lineClean = '" + lineClean + "'");
		}

		// The name comes from the text before the last ':' with its underscores and placeholders
		// removed, so "p_x.a&r&&p&b" gives "e_px.ab".
		int iPos = lineClean.lastIndexOf(':');
		String equName = "e_" + lineClean.substring(0, iPos).replace("_", "");

		equName = equName.replace("&r&", "");
		equName = equName.replace("&p&", "");

		if (VERBOSE) {
			System.out.println("equName = '" + equName + "'");
		}

		String removedUnderLines = lineClean.substring(iPos + 1).trim();
		// Inside the class, "+-/" is a range that also covers ',' and '.'. Digits separate tokens
		// too, so number literals never become tokens.
		Pattern p = Pattern.compile("[ *+-/()=\\d]");
		String[] result = p.split(removedUnderLines);
		String output = removedUnderLines;
		int pos = 0;
		for (int i = 0; i < result.length; i++) {
			if (!result[i].isEmpty()) {
				// The token "&r&&p&a_b" becomes "r,p,a,b", and after quoting and lower-casing it
				// turns into v_var(r,p,"a","b",t).
				String tok = result[i].replace("_", ",");
				tok = tok.replace("&r&", "r,");
				tok = tok.replace("&p&", "p,");
				if (VERBOSE) {
					System.out.println(i + " : '" + result[i] + "' : '" + tok + "'");
				}
				String[] split = tok.split("\\,");
				String out = "";
				for (String s : split) {
					if (s.equals("r") || s.equals("p")) {
						out += s + ",";
					} else {
						out += "\"" + s + "\"" + ",";
					}
				}
				String gamsLike = "v_var(" + out.toLowerCase() + "t)";
				// Replaces only the occurrence at this split position, searching after the previous
				// replacement.
				int at = output.indexOf(result[i], pos);
				output = output.substring(0, at) + gamsLike + output.substring(at + result[i].length());
				// Moving pos past the inserted text keeps later tokens from matching inside it.
				pos = at + gamsLike.length();
			}
		}
		// turn expressions like ")(1)" into "1)"
		for (int i = -3; i < 4; i++) {
			String pat = ")(" + i + ")";
			output = output.replace(pat, i + ")");
		}

		output = output.replace("=", "=e=");
		output += ";";
		if (VERBOSE) {
			System.out.println("equ = '" + output + "'");
		}
		// check equation
		int type = 1;
		String newEquName = equName;
		if (equs.get(newEquName) != null) {
			while (equs.get(newEquName) != null && !equs.get(newEquName).equals(output)) {
				newEquName = equName + (type++);
			}
			equs.put(newEquName, output);
		} else {
			equs.put(newEquName, output);
		}

		if (!equNames.contains(newEquName)) {
			equNames.add(newEquName);
		}

		// The entry has the form "e_x.(set.Korn).(set.EUR)".
		String equMap = newEquName + ".(set." + regSet + ").(set." + prodSet + ")";
		if (VERBOSE) {
			System.out.println("equMap = '" + equMap + "'");
		}
		equMaps.add(equMap);
	}

	/**
	 * Prints the equation set, then the mapping set, then one definition per name, restricted by
	 * that mapping.
	 */
	private void output() {
		System.out.println("\nSET eq 'equations' / ");
		for (String s : equNames) {
			System.out.println(" " + s);
		}
		System.out.println("/;\n");

		System.out.println("\nSET eq_r_p(eq,r,p) / ");
		for (String s : equMaps) {
			System.out.println(s);
		}
		System.out.println("/;\n");

		for (String s : equNames) {
			System.out.println(" " + s + "[rr(r),pp(p),yy(y)] $ eq_r_p('" + s + "',r,p)..");
			System.out.println("      " + equs.get(s) + "\n");
		}
	}

	/**
	 * Any exception prints its message and exits with status 1 before the equations are printed.
	 */
	private void processFile(String fileName) {
		equMaps = new Vector<>();
		equNames = new Vector<>();
		equs = new HashMap<>();
		try {
			FileInputStream fstream = new FileInputStream(fileName);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;

			while ((strLine = br.readLine()) != null) {
				processLine(strLine);
			}
			// Close the input stream
			in.close();
			output();
		}

		catch (Exception e) {// Catch exception if any
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}

	}

	/**
	 * The input file path must be the first argument.
	 */
	public static void main(String[] args) {
		VB_to_GAMS vb_to_GAMS = new VB_to_GAMS();
		vb_to_GAMS.processFile(args[0]);
	}
}
