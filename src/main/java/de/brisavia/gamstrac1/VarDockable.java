/*
 * Renders the selected variables as an HTML table. Each row holds the name, its long GAMS name,
 * and either the fixed value or the level, lower and upper bounds, looked up in the convert parser
 * by short name. While building the table, it fills the shared caretToEquNamesHashMap from
 * estimated text offsets to variable names, so clicks in the pane can be resolved to a variable.
 * The finished text is swapped in on the Swing event thread, and the first listed variable can
 * then be passed on to select its equations. Nothing happens unless processVarUpdates is set.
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

	VarDockable( GamsTrac gamsTrac ) {
		super( "Variables", new CAction[]{} );

		setTitleText( "Variables" );

		this.gamsTrac = gamsTrac;

		setVarTextArea( new JEditorPane( "text/html", "" ) );
		getVarTextArea().addMouseListener( gamsTrac );
		getVarTextArea().setEditable( false );

		sp = new JScrollPane( getVarTextArea()
				,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
				,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
		);

		add( sp );
	}

	public JEditorPane getVarTextArea() {
		return varTextArea;
	}

	public void setVarTextArea( JEditorPane varTextArea ) {
		this.varTextArea = varTextArea;
	}

	/**
	 * Holds the first rendered variable and is read later by the posted Runnable; it stays null
	 * when nothing is selected.
	 */
	String firstVar = null;

	void updateVarView( boolean selectFirstEquation ) {

		NumberFormatter nf = new NumberFormatter();

		if( gamsTrac.processVarUpdates != true ) {
			return;
		}

		firstVar = null;

		int caretPos = 0;
		// Cleared before rebuilding, so offsets from the previous page cannot resolve.
		gamsTrac.caretToEquNamesHashMap.clear();
		try {
			final StringBuilder s = new StringBuilder( "<table border=0 cellspacing=1 cellpadding=1>" );
			int curVar;
			int nVars = 0;
			for( Integer index : gamsTrac.varNameJList.getSelectedIndices() ) {
				// nVars counts every selected index, but only the first maxVariablesOutputted
				// become rows.
				if( nVars++ < gamsTrac.maxVariablesOutputted ) {
					s.append( "<span style=font-family:monospace><tr>" );
					caretPos++;

					curVar = index;

					String curVarName = gamsTrac.varNameList.get( curVar );
					String curVarGamsName = curVarName;
					// A name such as "x(i)" is cut to "x" before the long-name lookup.
					int posBracket = curVarName.indexOf( "(" );

					if( posBracket != -1 ) {
						curVarGamsName = curVarGamsName.substring( 0 , posBracket );
					}

					if( gamsTrac.useGDX && (gamsTrac.gdxFiles[ 0 ] != null) ) {
						curVarGamsName = gamsTrac.gdxFiles[ 0 ].getLongNameForSymbolName( curVarGamsName );
					}

					// With no positions loaded the method stops here, after the offset map was
					// cleared and without touching the pane.
					if( gamsTrac.longVarPosHashMap.size() == 0 ) return;
					// Every listed name must be a key of longVarPosHashMap; a missing one unboxes
					// null and throws.
					int jIndex = gamsTrac.longVarPosHashMap.get( curVarName );
					String shortName = gamsTrac.variableShortNames.get( jIndex );

					s.append( "<td><span color=blue>" + curVarName + "</span></td>" );

					// Each name claims its length plus one offsets starting at caretPos; for
					// example, "x(i)" at caretPos 1 maps offsets 1..5.
					for( int pos = caretPos; pos < caretPos + curVarName.length() + 1; pos++ )
						gamsTrac.caretToEquNamesHashMap.put( pos , curVarName );

					if( firstVar == null ) {
						firstVar = curVarName;
					}

					caretPos += curVarName.length();

					if( curVarGamsName != null ) {
						curVarGamsName = curVarGamsName.trim();
						caretPos += curVarGamsName.length();
						s.append( "<td><span style=font-family:monospace;font-size:10>" + curVarGamsName + "</span></td>" );
					}

					// Fixed variables show only their lower bound, labelled .fx. The amounts 4, 3,
					// 4 and 5 added to caretPos below are the lengths of ".fx=", ".l=", ".lo=" and
					// ".upp=".
					if( gamsTrac.convertParser.varFixed.contains( shortName ) ) {
						Double d = gamsTrac.convertParser.varLow.get( shortName );
						if( d != null ) {
							String num = nf.valueToString( d );
							s.append( "<td></td><td><span color=red>.fx=</span>" + num + "</td><td></td>" );
							caretPos += num.length() + 4;
						}
					}
					else {
						Double d = gamsTrac.convertParser.varLevls.get( shortName );
						if( d != null ) {
							final String num = nf.valueToString( d );
							s.append( "<td><span color=green>.l=</span>" + num + "</td>" );
							caretPos += num.length() + 3;
						}
						else s.append( "<td></td>" );

						d = gamsTrac.convertParser.varLow.get( shortName );
						if( d != null ) {
							String num = nf.valueToString( d );
							s.append( "<td><span color=red>.lo=</span>" + num + "</td>" );
							caretPos += num.length() + 4;
						}
						else s.append( "<td></td>" );

						d = gamsTrac.convertParser.varUpp.get( shortName );
						if( d != null ) {
							String num = nf.valueToString( d );
							s.append( "<td><span color=red>.upp</span>=" + num + "</td>" );
							caretPos += num.length() + 5;
						}
						else s.append( "<td></td>" );
					}

					s.append( "</tr></span>" );

					caretPos += 3;
				}
			}
			s.append( "</table>" );

			// This is also true when exactly maxVariablesOutputted are selected: with a limit of
			// 50 and 50 selections, all rows show and the notice is added.
			if( nVars >= gamsTrac.maxVariablesOutputted ) {
				s.append( "Maximum number of variables (" + gamsTrac.maxVariablesOutputted + ") reached." );
			}

			// The pane is hidden and its vertical scrollbar held on while the text is replaced,
			// then the prior policy and visibility are restored, and setCaretPosition(0) puts the
			// view back at the top.
			SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							varTextArea.setVisible( false );
							int oldScrollPanePolicy = sp.getVerticalScrollBarPolicy();
							sp.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
							varTextArea.setText( s.toString() );
							varTextArea.setCaretPosition( 0 );
							sp.setVerticalScrollBarPolicy( oldScrollPanePolicy );
							varTextArea.setVisible( true );
							if( selectFirstEquation ) {
								// The second argument is always false here, since this branch runs
								// only when selectFirstEquation is true.
								gamsTrac.selectEquationsForVar( firstVar, ! selectFirstEquation );
							}
						}
					}
			);
		}
		catch( ParseException e ) {
			// A formatting failure lands here before invokeLater is reached, so the pane keeps its
			// old text.
			e.printStackTrace();
		}
	}
}
