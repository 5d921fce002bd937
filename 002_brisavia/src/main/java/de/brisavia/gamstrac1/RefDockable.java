/*
 * Builds an HTML listing of where a GAMS object is declared, defined, assigned and referenced. The
 * listing is shown in a read-only editor pane inside a dockable titled with the object's name. For
 * each caret offset of the displayed text, it records which source file and line that row names.
 * setId drives the build: startTable and addRef append HTML to the shared buffer and advance
 * caretPos, which tracks the plain-text offset, and getCaretPos turns one row's span into map
 * entries. Mouse clicks on the pane go to the GamsTrac passed to the constructor.
 */
package de.brisavia.gamstrac1;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import de.brisavia.builddoc.CodeReference;
import de.brisavia.builddoc.GamsObject;
import de.brisavia.builddoc.GamsSourceFile;

import java.util.HashMap;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel to display the references of a GAMS object
 */
public class RefDockable extends DefaultSingleCDockable {

	/**
	 * Maps a caret offset to the file name of the row under it; setId replaces it with a fresh
	 * map, and entries from every row of all tables end up here.
	 */
	HashMap<Integer, String>  caretToRefHashMap;
	/**
	 * Maps a caret offset to the first line number of that row's reference, over the same offsets
	 * as caretToRefHashMap.
	 */
	HashMap<Integer, Integer> caretToLineHashMap;
	
	private JPanel topPanel;
	private JEditorPane idTextArea;
	
	/**
	 * HTML under construction, used only during setId; caretPos follows its length as displayed
	 * text, not its markup length.
	 */
	private StringBuffer s;
	private int caretPos;

	protected JEditorPane getIdTextArea() {
		return idTextArea;
	}

	protected void setIdTextArea(JEditorPane varTextArea) {
		this.idTextArea = varTextArea;
	}

	RefDockable(GamsTrac gamsTrac) {
		super("References");

		setTitleText("References");

		topPanel = new JPanel();
		// The HTML content type makes the built tables render; the pane only displays, and clicks
		// go to gamsTrac as its mouse listener.
		idTextArea = new JEditorPane("text/html","");
		idTextArea.addMouseListener(gamsTrac);
		idTextArea.setEditable(false);
		JScrollPane sp = new JScrollPane(idTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		topPanel.add(sp);
		add(sp);
	}

	void setId(GamsObject o) {
	    // Both maps and the offset counter start over, so entries from a previously shown object
	    // cannot map offsets in the new text.
	    caretToRefHashMap = new HashMap<>();
        caretToLineHashMap = new HashMap<>();
        idTextArea.setText(""); // clear existing text
        s = new StringBuffer(64000);
        caretPos = 0;
        setTitleText("References : "+o.getName());
        s.append("<html><head><style type='text/css'>"+
                "p { padding: 0px; margin:0px} td {color:blue}"+
                "</style></head><body>");
        
        // The Declarations table is always written, even when empty; the other three appear only
        // when they have entries.
        startTable("Declarations");
        for(CodeReference ref : o.getFileDeclares()) addRef(ref);
        s.append("</table>");
        
        if (o.getFileDefines().size()>0) {
            startTable("Definitions");
            for(CodeReference ref : o.getFileDefines()) addRef(ref);
            s.append("</table>");
        }

        if (o.getFileAssigns().size()>0) {
            startTable("Assignments (first)");
            for(CodeReference ref : o.getFileAssigns()) addRef(ref);
            s.append("</table>");
        }
        
        if (o.getFileRefs().size()>0) {
            startTable("References (first)");
            for(CodeReference ref : o.getFileRefs()) addRef(ref);
            s.append("</table>");
        }
        
        s.append("</body></html>");
        idTextArea.setText(s.toString());
        setVisible(true );
        
    }

    private void startTable(String heading) {
        s.append("<h4>"+heading+"</h4>");
        // Adds the heading text plus one position for the break after it; starting from 0,
        // "Declarations" (12 characters) moves caretPos to 13. Tags add nothing because they do
        // not show as text.
        caretPos = caretPos + heading.length() + 1;  
        s.append("<table>");

    }

    private void addRef(CodeReference ref) {
        // Only the first line of the reference is used, so each reference must carry at least one
        // line, and its owner must be a GamsSourceFile or the cast fails.
        Integer curLine = (Integer) ref.getLines().get(0);
        String curLineStr = curLine.toString();
        String name = ((GamsSourceFile)ref.getGamsObject()).getFileName();
        caretToRefHashMap.putAll(getCaretPos(name+" "+curLineStr, caretPos, name));
        s.append("<tr><td>"+name+"<td>"+curLineStr+"</tr>");
        caretToLineHashMap.putAll(getCaretPos(name+" "+curLineStr, caretPos, curLine));
        caretPos = caretPos + name.length()+1 + curLineStr.length()+1;  
    }

	/**
	 * Repeatedly add the string val for all positions starting at caretPos(exclusive) to caretPos+tok.length()(inclusive)
	 * 
	 * @param tok e.g. variable reference
	 * @param caretPos
	 * @param val
	 * @return a hash table with caret positions as keys
	 */
    private HashMap<Integer, String> getCaretPos(String tok, int caretPos, String val) {
        HashMap<Integer, String> caretPosHT = new HashMap<>();
        // An empty tok yields an empty map; addRef merges the result with putAll, so a later row
        // with overlapping offsets would replace earlier entries.
        for(Integer pos=caretPos+1; pos < caretPos+tok.length()+1; pos++) caretPosHT.put(pos, val);
        return caretPosHT;
    }
    
    /**
     * Repeatedly add the val for all positions starting at caretPos(exclusive) to caretPos+tok.length()(inclusive)
     * 
     * @param tok e.g. variable reference
     * @param caretPos
     * @param val
     * @return a hash table with caret positions as keys
     */
    private HashMap<Integer, Integer> getCaretPos(String tok, int caretPos, int val) {
        HashMap<Integer, Integer> caretPosHT = new HashMap<>();
        for(Integer pos=caretPos+1; pos < caretPos+tok.length()+1; pos++) caretPosHT.put(pos, val);
        return caretPosHT;
    }

}
