/*
 * Shows the selected variables with their level, lower and upper bounds as an HTML table in a
 * read-only internal frame. updateVarView reads the selection from gamsTrac.varNameJList and looks
 * each name up through gamsTrac's maps and convertParser. While building the HTML it fills
 * gamsTrac.caretToEquNamesHashMap with the caret positions each variable name covers. The new text
 * is set on the Swing event thread, and gamsTrac also receives mouse events from the pane.
 */
package de.brisavia.gamstrac;

import java.awt.Dimension;
import java.text.ParseException;

import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.NumberFormatter;

public class VarFrame extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	private JEditorPane varTextArea;

		GamsTrac gamsTrac;
		private JScrollPane sp;

		/**
		 * Starts hidden, placed one frame width from the desktop's left edge at locationY, and
		 * adds itself to gamsTrac's desktop.
		 */
		VarFrame(GamsTrac gamsTrac, int frameHeight, int frameWidth, int locationY) {

			super("Variables", true, false, true, true);
	
			this.gamsTrac = gamsTrac;
			setVarTextArea(new JEditorPane("text/html", "")); // HTML styles are used
			
			getVarTextArea().addMouseListener(gamsTrac);
			getVarTextArea().setEditable(false);
			sp = new JScrollPane(getVarTextArea(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			sp.setPreferredSize(new Dimension(frameWidth,frameHeight));

			getContentPane().add(sp);
			
			setSize(frameWidth, frameHeight);
			setLocation(frameWidth, locationY);
			setVisible(false);
			gamsTrac.myDesktopPane.add(this);
		}
	
	public JEditorPane getVarTextArea() {
		return varTextArea;
	}
	public void setVarTextArea(JEditorPane varTextArea) {
		this.varTextArea = varTextArea;
	}

	void updateVarView() {

	NumberFormatter nf = new NumberFormatter();
	// Nothing is rebuilt while processVarUpdates is false, including the caret map.
	if(!gamsTrac.processVarUpdates)
		return;

	int caretPos = 0;
	gamsTrac.caretToEquNamesHashMap.clear();
	
	try {

		final StringBuilder s = new StringBuilder("<table border=0 cellspacing=1 cellpadding=1>");
		final String blue = "blue";
		int nVars = 0;
		// nVars counts every selected index, but only the first maxVariablesOutputted produce
		// rows.
		for(Integer index : gamsTrac.varNameJList.getSelectedIndices()) {
			if(nVars++ < gamsTrac.maxVariablesOutputted) {
				s.append("<span style=font-family:monospace><tr>");
				caretPos++;
				String curVarName = gamsTrac.varNameList.get(index);
				String curVarGamsName = curVarName;
				// Drops the index part, so "x(i1)" becomes "x".
				int posBracket = curVarName.indexOf("(");
				if(posBracket != -1)
					curVarGamsName = curVarGamsName.substring(0,posBracket);
				
				if(gamsTrac.useGDX) {
					// The long-name lookup may give null; the name cell below is added only when
					// it does not.
					curVarGamsName = gamsTrac.gdxFiles[0].getLongNameForSymbolName(curVarGamsName);
				}
				
				// With no positions mapped the method returns before setting any text, leaving the
				// old view and an empty caret map.
				if(gamsTrac.longVarPosHashMap.size() == 0)
					return;
				// curVarName must be a key here; a missing entry unboxes null and throws.
				int jIndex = gamsTrac.longVarPosHashMap.get(curVarName);
				String shortName = gamsTrac.variableShortNames.get(jIndex);
				s.append("<td><span color=" + blue + ">" + curVarName + "</span></td>");
				// fill caret map
				for(int pos=caretPos; pos < caretPos + curVarName.length() + 1; pos++) { 
					gamsTrac.caretToEquNamesHashMap.put(pos, curVarName);
				}
				// caretPos tracks text offsets by adding each printed value's length plus its
				// label's: 4 for ".fx=" and ".lo=", 3 for ".l=", 5 for ".upp=", and 3 per row end.
				caretPos += curVarName.length();
				if(curVarGamsName != null) {
					curVarGamsName = curVarGamsName.trim();
					caretPos += curVarGamsName.length();
					s.append("<td><span style=font-family:monospace;font-size:10>" + curVarGamsName + "</span></td>");
				}
				// A fixed variable shows its lower bound as the fixed value instead of level and
				// bounds.
				if(gamsTrac.convertParser.varFixed.contains(shortName)) {
					Double d = gamsTrac.convertParser.varLow.get(shortName);
					if(d != null) {
						// valueToString may throw ParseException, caught below, which abandons
						// this update.
						String num = nf.valueToString(d);
						s.append("<td></td><td><span color=" + "red" + ">.fx=</span>");
						s.append(num + "</td><td></td>");			
						caretPos += num.length() + 4;
					}
				} else {
					Double d = gamsTrac.convertParser.varLevls.get(shortName);
					if(d != null) {
						String num = nf.valueToString(d);
						s.append("<td><span color=" + "green" + ">.l=</span>");
						s.append(num + "</td>");
						caretPos += num.length() + 3;
					} else {
						s.append("<td></td>");					
					}
	
					d = gamsTrac.convertParser.varLow.get(shortName);
					if(d != null) {
						String num = nf.valueToString(d);
						s.append("<td><span color=" + "red" + ">.lo=</span>");
	    				s.append(num + "</td>");			
						caretPos += num.length() + 4;
					} else {
						s.append("<td></td>");
					}
				
					d = gamsTrac.convertParser.varUpp.get(shortName);
					if(d != null) {
						String num = nf.valueToString(d);
						s.append("<td><span color=" + "red" + ">.upp" + "</span>=");
	    				s.append(num + "</td>");			
						caretPos += num.length() + 5;
					} else {
						s.append("<td></td>");
					}
				}
				s.append("</tr></span>");
				caretPos += 3;
				
			}
		}
		s.append("</table>");
		if(nVars >= gamsTrac.maxVariablesOutputted)
			s.append("Maximum number of varibales (" + gamsTrac.maxVariablesOutputted + ") reached.");
		
		// The finished HTML is applied later on the event thread, after this method has returned.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Hide the pane while its text is replaced
				varTextArea.setVisible(false);
				// Pin the vertical scroll bar policy while the new text is set
				// and the caret is moved to the top
				int oldScrollPanePolicy = sp.getVerticalScrollBarPolicy();
				sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				varTextArea.setText(s.toString());
				varTextArea.setCaretPosition(0);
				sp.setVerticalScrollBarPolicy(oldScrollPanePolicy);
				varTextArea.setVisible(true);
			}
		});


	} catch(ParseException e1 ) {
		e1.printStackTrace();
	}

		
	}

}
