/*
 * Shows the variables selected in gamsTrac.varNameJList as an HTML table in a read-only editor
 * pane, inside a dockable titled "Variables". updateVarView reads each variable's level and bounds
 * from gamsTrac.convertParser and writes one table row per variable. At the same time it refills
 * gamsTrac.caretToEquNamesHashMap, so that a text offset in the pane maps back to a variable name;
 * the pane reports its mouse events to gamsTrac. The finished HTML is installed later on the Swing
 * event thread.
 */
package de.brisavia.gamstrac1;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.CAction;

import java.text.ParseException;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;

public class VarDockable extends DefaultSingleCDockable {
	private JEditorPane varTextArea;
	GamsTrac gamsTrac;
	private JScrollPane sp;

	VarDockable(GamsTrac gamsTrac) {
		super("Variables", new CAction[0]);
		setTitleText("Variables");
		this.gamsTrac = gamsTrac;
		// The pane starts as empty HTML; updateVarView replaces its text.
		setVarTextArea(new JEditorPane("text/html", ""));
		getVarTextArea().addMouseListener(gamsTrac);
		getVarTextArea().setEditable(false);
		sp = new JScrollPane(getVarTextArea(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.add(sp);
	}

	public JEditorPane getVarTextArea() {
		return varTextArea;
	}

	public void setVarTextArea(JEditorPane varTextArea) {
		this.varTextArea = varTextArea;
	}

	void updateVarView() {
		NumberFormatter nf = new NumberFormatter();

		// While gamsTrac.processVarUpdates is false nothing changes, not even the caret map.
		if (!this.gamsTrac.processVarUpdates) {
			return;
		}
		int caretPos = 0;
		gamsTrac.caretToEquNamesHashMap.clear();

		try {
			final StringBuilder s = new StringBuilder("<table border=0 cellspacing=1 cellpadding=1>");
			int nVars = 0;
			for (Integer index : gamsTrac.varNameJList.getSelectedIndices()) {
				// nVars still counts the skipped selections, so the notice after the table
				// appears. With a limit of 2 and three selected names, two rows are built and
				// nVars ends at 3.
				if (nVars++ >= gamsTrac.maxVariablesOutputted) {
					continue;
				}
				s.append("<span style=" + "font-family:" + "monospace" + ">" + "<tr>");
				caretPos += 1;

				String curVarName = gamsTrac.varNameList.get(index);
				String curVarGamsName = curVarName;

				// The symbol name is the part before the first '(', so "x(a,b)" gives "x". The
				// full name stays the row label and the lookup key.
				int posBracket = curVarName.indexOf("(");
				if (posBracket != -1) {
					curVarGamsName = curVarGamsName.substring(0, posBracket);
				}

				// sets can have long names which we need to retrieve via gdx
				// first
				if (gamsTrac.useGDX) {
					curVarGamsName = gamsTrac.gdxFiles[0].getLongNameForSymbolName(curVarGamsName);
				}

				// no variable positions known: nothing to display
				if (gamsTrac.longVarPosHashMap.size() == 0) {
					// This returns from the whole method, so the pane keeps its old content even
					// though the caret map was already cleared.
					return;
				}

				int jIndex = gamsTrac.longVarPosHashMap.get(curVarName);
				String shortName = gamsTrac.variableShortNames.get(jIndex);

				s.append("<td>" + "<span color=blue>" + curVarName + "</span>" + "</td>");
				// Every offset covered by the name, plus one more, maps to that name.
				for (int pos = caretPos; pos < caretPos + curVarName.length() + 1; pos++) {
					gamsTrac.caretToEquNamesHashMap.put(pos, curVarName);
				}
				caretPos += curVarName.length();

				if (curVarGamsName != null) {
					curVarGamsName = curVarGamsName.trim();
					caretPos += curVarGamsName.length();
					s.append("<td>" + "<span style=" + "font-family:" + "monospace"
							+ ";font-size:10>" + curVarGamsName + "</span>" + "</td>");
				}

				// A fixed variable shows a single .fx cell, taken from its lower bound, in place
				// of separate level and bound cells.
				if (gamsTrac.convertParser.varFixed.contains(shortName)) {
					Double d = gamsTrac.convertParser.varLow.get(shortName);
					if (d != null) {
						String num = nf.valueToString(d);
						s.append("<td></td><td>" + "<span color=red>" + ".fx=" + "</span>" + num
								+ "</td>" + "<td></td>");
						// The added constants are the label lengths: 4 for ".fx=", 3 for ".l=", 4
						// for ".lo=" and 5 for ".upp=". The offset therefore follows the visible
						// text, not the HTML markup.
						caretPos += num.length() + 4;
					}
				} else {
					Double d = gamsTrac.convertParser.varLevls.get(shortName);
					if (d != null) {
						String num = nf.valueToString(d);
						s.append("<td>" + "<span color=green>" + ".l=" + "</span>" + num + "</td>");
						caretPos += num.length() + 3;
					} else {
						s.append("<td></td>");
					}

					d = gamsTrac.convertParser.varLow.get(shortName);
					if (d != null) {
						String num = nf.valueToString(d);
						s.append("<td>" + "<span color=red>" + ".lo=" + "</span>" + num + "</td>");
						caretPos += num.length() + 4;
					} else {
						s.append("<td></td>");
					}

					d = gamsTrac.convertParser.varUpp.get(shortName);
					if (d != null) {
						String num = nf.valueToString(d);
						s.append("<td>" + "<span color=red>" + ".upp" + "</span>" + "=" + num
								+ "</td>");
						caretPos += num.length() + 5;
					} else {
						s.append("<td></td>");
					}
				}
				s.append("</tr>" + "</span>");
				caretPos += 3;
			}
			s.append("</table>");
			if (nVars >= gamsTrac.maxVariablesOutputted) {
				s.append("Maximum number of varibales (" + gamsTrac.maxVariablesOutputted
						+ ") reached.");
			}
			// update textpane
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					// The HTML is swapped while the pane is hidden and the vertical scrollbar is
					// forced on. Resetting the caret to 0 shows the first row, and then the old
					// scrollbar policy and the visibility are restored.
					varTextArea.setVisible(false);
					int oldScrollPanePolicy = sp.getVerticalScrollBarPolicy();
					sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
					varTextArea.setText(s.toString());
					varTextArea.setCaretPosition(0);

					sp.setVerticalScrollBarPolicy(oldScrollPanePolicy);
					varTextArea.setVisible(true);
				}
			});

		} catch (ParseException e) {
			// Here only NumberFormatter.valueToString throws ParseException; when it does, the
			// pane is left unchanged.
			e.printStackTrace();
		}
	}
}
