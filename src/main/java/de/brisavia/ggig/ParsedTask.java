/*
 * Turns a task definition string of semicolon-separated key=value pairs into a set of task
 * settings. Other code then reads these settings back: putDimsToIniFile copies the dimension
 * settings into an ini object, and getToolTipText renders a summary in HTML. Keys are matched
 * case-insensitively. Tokens without an equals sign and unknown keys are ignored. A repeated key
 * overwrites the earlier value, except filter, whose values accumulate. Component names are kept
 * in a separate list, normalised so that lookups ignore case and blanks.
 */
package de.brisavia.ggig;

import de.brisavia.utils.AgpCapriIniFile;

import java.io.File;
import java.util.Vector;

public class ParsedTask {
	private String type = "GAMS";
	private String name;
	private String pdfLinkText = "";
	private String tooltipText = "";
	private String gamsFile = "";
	private String resDir = "";
	private boolean runParallel = false;
	private String curDir = null;

	/**
	 * Fields not named in rTask keep their declared defaults, for example type "GAMS", gdxSymbol
	 * "p_res" and userLevels "all".
	 */
	public ParsedTask(String rTask) {
		myComponents = new Vector<String>();
		// An empty rTask gives one empty token, which has no equals sign and so is skipped.
		String[] posStrings = rTask.split(";");

		for (String tok : posStrings) {
			// Only the first equals sign separates key from value. For example, "gamsoptions=a=b"
			// gives the key "gamsoptions" and the value "a=b".
			int index = tok.indexOf("=");
			if (index == -1)
				continue;

			// Keys are lowercased but not trimmed, so a token such as " name=x" with a leading
			// blank matches no key.
			String key = tok.substring(0, index);
			String value = tok.substring(index + 1);

			// The name check stands outside the else-if chain below; the chain then finds no match
			// for "name" and does nothing more.
			if (key.toLowerCase().equals("name"))
				name = value;

			// For the two boolean keys, runparallel compares the lowercased value and usemeta and
			// usesettings use equalsIgnoreCase; in each case only the text "true" in any case
			// gives true.
			if (key.toLowerCase().equals("gamsoptions"))
				gamsOptions = value;
			else
				if (key.toLowerCase().equals("pdflink"))
					pdfLinkText = value;
				else
					if (key.toLowerCase().equals("tooltip"))
						tooltipText = value;
					else
						if (key.toLowerCase().equals("gamsfile"))
							gamsFile = value;
						else
							if (key.toLowerCase().equals("type"))
								type = value;
							else
								if (key.toLowerCase().equals("resdir"))
									resDir = value;
								else
									if (key.toLowerCase().equals("runparallel"))
										runParallel = value.toLowerCase().equals("true");
									else
										if (key.toLowerCase().equals("curdir"))
											curDir = value;
										else
											if (key.toLowerCase().equals("instances"))
												instancesString = value;
											else
												if (key.toLowerCase().equals("filemask"))
													fileMask = value;
												else
													if (key.toLowerCase().equals("gdxsymbol"))
														gdxSymbol = value;
													else
														if (key.toLowerCase().equals("regiondim"))
															regionDim = value;
														else
															if (key.toLowerCase().equals("activitydim"))
																activityDim = value;
															else
																if (key.toLowerCase().equals("productdim"))
																	productDim = value;
																else
																	if (key.toLowerCase().equals("yeardim"))
																		yearDim = value;
																	else
																		if (key.toLowerCase().equals("scendim"))
																			scenDim = value;
																		else {
																			if (key.toLowerCase().equals("dim5dim"))
																				dim5Dim = value;
																			else
																				if (key.toLowerCase().equals(
																						"dim6dim"))
																					dim6Dim = value;
																				else
																					if (key.toLowerCase().equals(
																							"dim7dim"))
																						dim7Dim = value;
																					else
																						if (key.toLowerCase().equals(
																								"dim8dim"))
																							dim8Dim = value;
																						else
																							if (key.toLowerCase()
																									.equals("dim9dim"))
																								dim9Dim = value;
																							else
																								if (key.toLowerCase()
																										.equals("incfile"))
																									incFile = value;
																								else
																									if (key
																											.toLowerCase()
																											.equals("usemeta"))
																										useMeta = value
																												.equalsIgnoreCase("true");
																									else
																										if (key
																												.toLowerCase()
																												.equals("usesettings"))
																											useSettings = value
																													.equalsIgnoreCase("true");
																										else
																											if (key.toLowerCase()
																													.equals("filter"))
																												filters.add(value);
																											else
																												if (key.toLowerCase()
																														.equals("userlevls"))
																													userLevels = value;
																												else
																													if (key.toLowerCase()
																															.equals("xmltabledef"))
																														xmlTableDef = value;
																		}
		}
	}

	public String getPdfLink() {
		return pdfLinkText;
	}

	public String getGamsFile() {
		return gamsFile;
	}

	public void setGamsFile(String gamsFile) {
		this.gamsFile = gamsFile;
	}

	public String getCurDir() {
		return curDir;
	}

	public boolean runParallel() {
		return runParallel;
	}

	public String getResDir() {
		return resDir;
	}

	public void setResDir(String resDir) {
		this.resDir = resDir;
	}

	public String getName() {
		return name;
	}

	public String getIncFile() {
		return incFile;
	}

	public String getType() {
		return type.toLowerCase();
	}

	private String yearDim = "";
	private String regionDim = "";
	private String activityDim = "";
	private String productDim = "";
	private String scenDim = "";

	public String getInstancesString() {
		return instancesString;
	}

	public String getFileMask() {
		return fileMask;
	}

	public String getGdxSymbol() {
		return gdxSymbol;
	}

	private String dim5Dim = "";
	private String dim6Dim = "";
	private String dim7Dim = "";
	private String dim8Dim = "";
	private String dim9Dim = "";

	/**
	 * Writes cur<dimNameLocal>Dim and cur<dimNameLocal>DimName into rIni. It returns whether the
	 * dimension is in use, which is the case when input is not empty.
	 */
	private boolean setDimName(AgpCapriIniFile rIni, String dimNameLocal, String input, String defaultValue) {
		if (input.isEmpty()) {
			rIni.setProperty("cur" + dimNameLocal + "Dim", "-1");
			return false;
		}
		// Takes input as an index followed optionally by a display name. For example, "3,Crops"
		// sets the Dim key to "3" and the DimName key to "Crops".
		String[] s = input.split("[,]");
		rIni.setProperty("cur" + dimNameLocal + "Dim", s[0]);

		// A name is taken only when there are exactly two parts, and the literal two-character
		// text "" stands for an empty name. Because split drops trailing empty parts, "3," yields
		// one part, and "3,a,b" yields three; both fall to the default name.
		if (s.length == 2) {
			if (s[1].equals("\"\""))
				rIni.setProperty("cur" + dimNameLocal + "DimName", "");
			else
				rIni.setProperty("cur" + dimNameLocal + "DimName", s[1]);
		} else {
			rIni.setProperty("cur" + dimNameLocal + "DimName", defaultValue);
		}
		return true;
	}

	/**
	 * xmlTableDef is written before the dimensions, and nDim ends up as the number of non-empty
	 * dimension settings, from 0 to 10. Empty dimensions are still written, with an index of "-1".
	 */
	public void putDimsToIniFile(AgpCapriIniFile rIni) {
		rIni.setProperty("tableDefForTask", xmlTableDef);
		Integer nDim = 0;
		if (setDimName(rIni, "Dim5", dim5Dim, "Dim5"))
			nDim++;
		if (setDimName(rIni, "Dim6", dim6Dim, "Versions"))
			nDim++;
		if (setDimName(rIni, "Dim7", dim7Dim, "Dim7"))
			nDim++;
		if (setDimName(rIni, "Dim8", dim8Dim, "Dim8"))
			nDim++;
		if (setDimName(rIni, "Dim9", dim9Dim, "Dim9"))
			nDim++;
		if (setDimName(rIni, "Activity", activityDim, "Activity"))
			nDim++;
		if (setDimName(rIni, "Product", productDim, "Product"))
			nDim++;
		if (setDimName(rIni, "Year", yearDim, "Year"))
			nDim++;
		if (setDimName(rIni, "Region", regionDim, "Region"))
			nDim++;
		if (setDimName(rIni, "Scen", scenDim, "Scen"))
			nDim++;

		rIni.setProperty("nDim", nDim.toString());
	}

	private String xmlTableDef = "";

	/**
	 * @return the userLevels
	 */
	protected String getUserLevels() {
		return userLevels;
	}

	private String userLevels = "all";

	/**
	 * @return the filters
	 */
	public Vector<String> getFilters() {
		return filters;
	}

	private Vector<String> filters = new Vector<String>();

	private String incFile = "";
	private String instancesString = "";
	private String fileMask = "";
	private String gdxSymbol = "p_res";

	private Vector<String> myComponents;

	/**
	 * Both this method and addComponent normalise the name the same way, so "Market Model " and
	 * "marketmodel" count as the same component.
	 */
	boolean comprisesComponent(String compName) {
		compName = compName.trim().replace(" ", "").toLowerCase();
		return this.myComponents.contains(compName);
	}

	/**
	 * The contains check keeps each normalised name in the list at most once.
	 */
	void addComponent(String compName) {
		compName = compName.trim().replace(" ", "").toLowerCase();
		if (!this.myComponents.contains(compName))
			this.myComponents.add(compName);
	}

	private boolean useMeta = false;
	private boolean useSettings = false;
	private String gamsOptions = null;

	/**
	 * @return the gamsOptions
	 */
	protected String getGamsOptions() {
		return gamsOptions;
	}

	public boolean isUseMeta() {
		return useMeta;
	}

	public boolean isUseSettings() {
		return useSettings;
	}

	/**
	 * Each line is added only when its value is present, and all lines are joined inside one HTML
	 * element for Swing tooltips.
	 */
	public String getToolTipText() {
		String toolTip = "<HTML>";
		// The file line appears whenever gamsFile is not null, including when it is empty, which
		// is its default.
		if (getGamsFile() != null)
			toolTip += "<I>File to start</I>=<B>'" + getGamsFile() + "'</B><BR>";
		if (!getIncFile().isEmpty())
			toolTip += "<I>Include file</I>=<B>'" + getIncFile() + "'</B><BR>";
		if (!getInstancesString().isEmpty())
			toolTip += "<I>Instances</I>=<B>'" + getInstancesString() + "'</B><BR>";
		// Output files are shown as resDir joined with fileMask by the platform separator. For
		// example, "res" and "*.gdx" on Windows give res\*.gdx.
		if (!getFileMask().isEmpty())
			toolTip += "<I>Output files</I>=<B>'" + getResDir() + File.separator + getFileMask() + "'</B><BR>";
		if (!this.pdfLinkText.isEmpty())
			toolTip += "<BR><I>Press F1 to open PDF (bookmark)</I>=<B>'" + this.pdfLinkText + "</B>'";
		if (!this.tooltipText.isEmpty())
			toolTip += "<BR> " + this.tooltipText;
		toolTip += "</HTML>";
		return toolTip;
	}
}
