/*
 * Reads the two text files written by the GAMS CONVERT tool, the scalar model and its dictionary,
 * into collections held in package-visible fields. parseGAMS collects the equation texts, variable
 * levels, lower and upper bounds, fixed variables and the Positive Variables declaration.
 * parseDict pairs each short variable name with its full name and lists the equation names. Both
 * methods report progress to an optional JLabel, or to standard output when none is set. Neither
 * method clears the collections, so repeated calls add to them.
 */
package de.brisavia.gamstrac;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JLabel;

public class ConvertParser {

	/**
	 * Full text of each equation, from its ".." line through the line that ends with ";".
	 */
	Vector<String> equations = new Vector<String>();
	Vector<String> varFixed = new Vector<String>();
	String solveStat;
	String positiveVars;

	HashMap<String,Double> varLevls = new HashMap<String,Double>(10000);
	HashMap<String,Double> varUpp = new HashMap<String,Double>(10000);
	HashMap<String,Double> varLow = new HashMap<String,Double>(10000);

	/**
	 * Filled in step by parseDict, so index i in variableShortNames belongs to index i here.
	 */
	Vector<String> variableNames = new Vector<String>(10000);
	Vector<String> variableShortNames = new Vector<String>(10000);
	Vector<String> equationNames = new Vector<String>(10000);
	private JLabel progressLabel = null; 

	public void setProgressLabel(JLabel progressLabel) {
		this.progressLabel = progressLabel;
	}

	

	public void parseGAMS(String fileName) throws Exception {
		// parse "CONVERT" output in GAMS format
		
		File file = new File(fileName);
		if (!file.exists() ) {
			throw new Exception("GAMS input file " + fileName + " does not exist");
		}
		BufferedReader gamsReader = null;
		try {
			gamsReader = new BufferedReader(new FileReader(fileName),64000);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Exception("GAMS input file " + fileName + " could not be opened for reading");
		}
		if ( progressLabel !=null ) progressLabel.setText("Parsing CONVERT GAMS output '" + fileName + "' .. ");
		else System.out.println("Parsing CONVERT GAMS output '" + fileName + "' .. ");
		boolean isEquationOpen = false;
		boolean isVariablesOpen=false;
		// Equations are recognised only until the first bound or fix line sets this to false.
		boolean beforeVars = true;
		String curEquation = null;
		int iLine = 0;
		while(true) {
			String S = null;
			try {
				S = gamsReader.readLine();
				if (S == null ) {
					break;
				}
				iLine++;
				if ( iLine % 10000 == 0 ) {
					if ( progressLabel !=null ) progressLabel.setText("Parsing CONVERT GAMS output '" + fileName + "' .. " + iLine + " lines read ");
					else System.out.println("Parsing CONVERT GAMS output '" + fileName + "' .. " + iLine + " lines read ");
				}
				if (beforeVars && S.contains("..")) {
					isEquationOpen = true;
					curEquation = new String();
				}			
				else if ((S.indexOf(".l = ")!=-1)) {
					int pos=S.indexOf(".l = ");
					int lastpos=S.indexOf(";");
					String varName = S.substring(0,pos).trim();
					// pos+5 skips ".l = ", so "x1.l = 2.5;" stores x1 with the value 2.5.
					Double d = Double.valueOf(S.substring(pos+5,lastpos));
					varLevls.put(varName, d);

				}
				else if (   ((S.indexOf(".lo = ")!=-1)) 
						||  (S.contains(".up ="))
						) {
					beforeVars=false;
					// ".lo = " is six characters, so pos+5 keeps a leading space, which
					// Double.valueOf trims.
					int pos=S.indexOf(".lo = ");
					int lastpos=-1;
					if ((pos!=-1)){
						String varName = S.substring(0,pos).trim();
						lastpos=S.indexOf(";");
						Double d=-0d;
						if (lastpos==-1)d = Double.valueOf(S.substring(pos+5));
						else d = Double.valueOf(S.substring(pos+5,lastpos));
						varLow.put(varName, d);
					}
					pos=S.indexOf(".up = ");
					if ((pos!=-1)){
						if (lastpos==-1) {
							String varName = S.substring(0,pos).trim();
							lastpos=S.indexOf(";");
							Double d = Double.valueOf(S.substring(pos+5,lastpos));
							varUpp.put(varName, d);
						}else {
							// For "x2.lo = 0; x2.up = 10;" the lower bound ends at the first ";",
							// the name lies between that ";" and ".up", and the upper bound runs
							// to the last ";", giving 0 and 10.
							String varName = S.substring(lastpos+1,pos).trim();
							lastpos=S.lastIndexOf(";");
							Double d = Double.valueOf(S.substring(pos+5,lastpos));
							varUpp.put(varName, d);
						}

					}
				}
				else if ((S.indexOf(".fx = ")!=-1)) {
					beforeVars=false;
					int lastpos=-1;
					int pos=S.indexOf(".fx = ");
					lastpos=S.indexOf(";");
					String varName = S.substring(0,pos).trim();
					Double d = Double.valueOf(S.substring(pos+5,lastpos));
					// A fixed value is stored as both the lower and the upper bound.
					varFixed.add(varName);
					varLow.put(varName, d);
					varUpp.put(varName, d);
				}
				else if ((S.contains(".m = "))) {
					// The first marginal line ends parsing, so no line after it is read.
					break;
				}
				else if ((S.startsWith("Positive Variables  "))){
					// The declaration may span several lines, which are joined without separators
					// until a line ends with ";".
					isVariablesOpen=!S.endsWith(";");
					positiveVars=S;
				}
				else if (isVariablesOpen)
				{
					positiveVars=positiveVars+S;
					if (S.endsWith(";")) {
						isVariablesOpen=false;	
					}
				}
				// Because this check runs after the chain above, the line that opened the equation
				// is included in its text.
				if (isEquationOpen) {
					curEquation += S;
					if (S.endsWith(";")) {
						isEquationOpen = false;
						// correct R expression to make GAMS equation
						curEquation = curEquation.replace("log10","log");
						curEquation = curEquation.replace("abs","absv");

						equations.add(curEquation);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				gamsReader.close();
				throw e;
			}
		}
		gamsReader.close();
	}

	public void parseDict(String fileName) throws Exception {
		// parse "CONVERT" dictionary file
		File file = new File(fileName);
		if (!file.exists() ) {
			throw new Exception("Dictionary input file " + fileName + " does not exist");
		}
		BufferedReader dictReader = new BufferedReader(new FileReader(fileName));
		if ( progressLabel !=null ) progressLabel.setText("Parsing CONVERT dictionary file " + fileName + " .. ");
		else System.out.println("Parsing CONVERT dictionary file " + fileName + " .. ");
		boolean storeEquations = false;
		boolean storeVariables = false;
		while(true) {
			String S = null;
			try {
				S = dictReader.readLine();
				if (S==null) break;
				if (S.isEmpty()) continue;
				// Section headers are found by substring, so any line containing "Equations " or
				// "Variables " switches the mode.
				if (S.contains("Equations ")) {
					storeEquations = true;
					continue;
				}
				else if (S.contains("Variables ")) {
					storeEquations = false;
					storeVariables = true;
					continue;
				}
				if ( storeEquations ) {
					this.equationNames.add(S);
				}
				else if ( storeVariables && !S.contains("dummy") ) {
					// The regex " * " matches one or more spaces, so "x1   price(a)" gives x1 and
					// price(a); a line with a single token fails at parts[1] and is handled by the
					// catch block.
					String [] parts = S.trim().split(" * ");
					this.variableShortNames.add(parts[0]);
					this.variableNames.add(parts[1]);
				}
			}
			catch (Exception e) {
				// On error, the line is printed and the exception passed on to the caller.
				System.out.println(S);
				dictReader.close();
				e.printStackTrace();
				throw e;
			}
		}
		dictReader.close();
	}
}
