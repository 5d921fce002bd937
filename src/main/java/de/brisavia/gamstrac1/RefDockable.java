/*
 * Shows where a GAMS object is declared, defined, assigned and referenced, as rows of file name
 * and line number in a read-only HTML pane. setId rebuilds the page. It also rebuilds two maps
 * from estimated caret offsets in the rendered text to each row's file name and line, so the mouse
 * listener passed in can resolve a click to a source location. The offset counter grows by each
 * heading's length plus one and by each row's visible text plus its breaks.
 */
package de.brisavia.gamstrac1;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.CAction;

import de.brisavia.builddoc.CodeReference;
import de.brisavia.builddoc.GamsObject;
import de.brisavia.builddoc.GamsSourceFile;

import java.util.HashMap;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class RefDockable extends DefaultSingleCDockable {

	HashMap< Integer, String > caretToRefHashMap;
	HashMap< Integer, Integer > caretToLineHashMap;
	private JPanel topPanel;
	private JEditorPane idTextArea;
	private StringBuffer s;
	private int caretPos;
	private int defCaretPos;

	protected JEditorPane getIdTextArea() {
		return idTextArea;
	}

	RefDockable( GamsTrac gamsTrac ) {
		super( "References", new CAction[]{} );

		setTitleText( "References" );

		topPanel = new JPanel();

		idTextArea = new JEditorPane( "text/html", "" );
		idTextArea.addMouseListener( gamsTrac );
		idTextArea.setEditable( false );

		JScrollPane sp = new JScrollPane( idTextArea
				,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
				,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
		);
		topPanel.add( sp );

		add( sp );
	}

	int setId( GamsObject o ) {
		// Stays -1, and is returned as such, when the object has no definitions.
		defCaretPos = -1;

		// Fresh maps, so offsets left from a previously shown object never match clicks on the new
		// page.
		caretToRefHashMap = new HashMap<>();
		caretToLineHashMap = new HashMap<>();
		idTextArea.setText( "" );

		s = new StringBuffer( 64000 );
		caretPos = 0;

		setTitleText( "References : " + o.getName() );
		s.append( "<html><head><style type='text/css'>p { padding: 0px; margin:0px} td {color:blue}</style></head><body>" );

		startTable( "Declarations" );
		for( CodeReference ref : o.getFileDeclares() ) {
			addRef( ref );
		}
		s.append( "</table>" );

		if( o.getFileDefines().size() > 0 ) {
			startTable( "Definitions" );
			for( CodeReference ref : o.getFileDefines() ) {
				addRef( ref );
				// Only the first definition sets this; caretPos - 1 is the last offset inside that
				// row. For example, from caretPos 30 the row "a.gms 7" covers offsets 31..37 and
				// moves caretPos to 38, so 37 is returned.
				if( defCaretPos == -1 ) defCaretPos = caretPos - 1;
			}
			s.append( "</table>" );
		}

		if( o.getFileAssigns().size() > 0 ) {
			startTable( "Assignments (first)" );
			for( CodeReference ref : o.getFileAssigns() )
				addRef( ref );

			s.append( "</table>" );
		}

		if( o.getFileRefs().size() > 0 ) {
			startTable( "References (first)" );
			for( CodeReference ref : o.getFileRefs() ) addRef( ref );
			s.append( "</table>" );
		}

		s.append( "</body></html>" );
		idTextArea.setText( s.toString() );
		this.setVisible( true );

		return defCaretPos;
	}

	private void startTable( String heading ) {
		s.append( "<h4>" + heading + "</h4>" );
		caretPos += heading.length() + 1;
		s.append( "<table>" );
	}

	private void addRef( CodeReference ref ) {

		// Only the first line of each reference is shown and mapped, and getGamsObject must yield
		// a GamsSourceFile or the cast throws.
		Integer curLine = ref.getLines().get( 0 );
		String curLineStr = curLine.toString();
		String name = ((GamsSourceFile)ref.getGamsObject()).getFileName();

		caretToRefHashMap.putAll( getCaretPos( name + " " + curLineStr, caretPos, name ) );
		s.append( "<tr><td>"+name+"<td>" + curLineStr + "</tr>" );
		caretToLineHashMap.putAll( getCaretPos( name + " " + curLineStr, caretPos, curLine ) );
		// Advances by the row text "name line" plus one more for the row break: name, space, line,
		// break.
		caretPos += name.length() + 1 + curLineStr.length() + 1;

	}

	/**
	 * Maps each of the offsets caretPos+1 through caretPos+tok.length() to val; for example, tok
	 * "a.gms 7" at caretPos 20 gives keys 21..27.
	 */
	private HashMap< Integer, String > getCaretPos( String tok, int caretPos, String val ) {
		HashMap< Integer, String > caretPosHT;
		caretPosHT = new HashMap<>();
		for( Integer pos = caretPos + 1; pos < caretPos + tok.length() + 1; pos++ ) {
			caretPosHT.put( pos, val );
		}
		return caretPosHT;
	}

	/**
	 * Same offset range as the String overload; addRef reaches this one with the Integer line
	 * number, which unboxes to int.
	 */
	private HashMap< Integer, Integer > getCaretPos( String tok, int caretPos, int val ) {
		HashMap< Integer, Integer > caretPosHT;
		caretPosHT = new HashMap<>();
		for( Integer pos = caretPos + 1; pos < caretPos + tok.length() + 1; pos++ ) {
			caretPosHT.put( pos, val );
		}
		return caretPosHT;
	}
}
