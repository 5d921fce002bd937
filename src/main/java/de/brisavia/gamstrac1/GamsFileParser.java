/*
 * Turns a GAMS source file into an HTML view with syntax colours and line numbers, and records
 * which character offsets of that view hold variable, equation, symbol or include names. parseFile
 * reads the file line by line, tokenizes each non-comment line and emits coloured spans through
 * appendTok, keeping a caret offset that counts only raw source characters. getCaretPos turns a
 * token's span into offset-to-name entries stored in maps on the GamsTrac instance, and accepted
 * include directives add child nodes to the file tree. The finished HTML goes into an
 * AgpEditorPane whose LineNumberBorder draws numbers from the offset-to-line map built during the
 * same parse.
 */
package de.brisavia.gamstrac1;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.DefaultMutableTreeNode;

public class GamsFileParser {
	
	/**
	 * Upper-cased keywords; tokens are upper-cased before lookup, so matching ignores case.
	 */
	private HashSet<String> keys = new HashSet<String>();
	/**
	 * Upper-cased built-in function names, coloured apart from keywords.
	 */
	private HashSet<String> functions = new HashSet<String>();
	/**
	 * Scroll pane of the most recent parseFile call; each call creates a new one and adds it as a
	 * tab.
	 */
	private JScrollPane sp;
	/**
	 * Maps the offset just past each line to its line number; LineNumberBorder reads it when an
	 * AgpEditorPane is built.
	 */
	private HashMap<Integer,Integer> caretToLineHashMap1;
	
	
	/**
	 * When null, progress messages go to standard output instead.
	 */
	private JLabel progressLabel = null;
	public void setProgressLabel(JLabel progressLabel) {
		this.progressLabel = progressLabel;		
	}


	GamsFileParser(){
		
		

		String keyWords[] =  {"Scalar",
				"Variable",
				"Variables",
				"Equation",
				"Equations",
				"Parameter",
				"and",
				"or",
				"$",
				"Parameters",
				"Sum",
				"Loop",
				"Set",
				"if",
				"else",
				"$if",
				"$ifi",
				"$ifthen",
				"$iftheni",
				"$else",
				"$endif",
				"optfile",
				"limcol",
				"limrow",
				"solprint",
				"solvelink",
				"file",
				"dictfile",
				"workfactor",
				"scaleopt",
				"holdfixed",
				"option",
				"domlim",
				"iterlim",
				"reslim",
				"tolinfes",
				"model",
				"using",
				"nlp",
				"lp",
				"maximizing",
				"minimizing",
				"positive",
				"negative",
				"ne",
				"eq",
				"ge",
				"le",
				"gt",
				"lt",
				"l",
				"lo",
				"up",
				"scale",
				"m",
				"fx",
				"range",
				"not",
				"eps",
				"$setglobal",
				"$setlocal",
				"setglobal",
				"setlocal",
				"$ife",
				"put",
				"putclose",
				"ap",
				"nw",
				"lw",
				"$eval",
				"$call",
				"call",
				"execute",
				"$drop",
				"$setenv",
				"$abort",
				"abort",
				"yes",
				"no",
				"alias",
				"exist",
				"pw",
				"execute_load",
				"execute_unload",
				"display",
				"elseif",
				"put_utility",
				"$label",
				"$onlisting",
				"$offlisting",
				"$goto"};
		String functions[]  = {"min","max","abs","round","ceil","log","exp","ncpcm","sqr","sqrt","sigmoid","timeElapsed"};
		for(String keyWord : keyWords) {
			keys.add(keyWord.toUpperCase());
		}
		// The local functions array shadows the field, so this.functions is needed to reach the
		// set.
		for(String func : functions) {
			this.functions.add(func.toUpperCase());
		}
	}
	/**
	 * Parses one file into maps held by gamsTrac and a new tab, adding include nodes under
	 * curNode. Returns without effect when fileIsValid yields null. Each map is registered under
	 * the resolved name before parsing, so parsing the same name again replaces the earlier maps.
	 */
	void parseFile(GamsTrac gamsTrac, String fileName1, DefaultMutableTreeNode curNode) throws Exception {
	    String fileName = gamsTrac.fileIsValid(fileName1);
	    if (fileName == null){
	    	return;
	    }
	    // Only the first node seen for a file is kept; the key is lower-cased so names differing
	    // only in case share one entry.
	    if (gamsTrac.fileToNode.get(fileName.toLowerCase()) == null){
	    	gamsTrac.fileToNode.put(fileName.toLowerCase(), curNode);
	    }

	    
	    //create hash mapping for every file
        BufferedReader gamsReader = new BufferedReader(new FileReader(fileName), 64000);
		HashMap<Integer,String> caretToVarNamesHashMap1 = new HashMap<Integer,String>();
		HashMap<Integer,String> caretToEquNamesHashMap1 = new HashMap<Integer,String>();
		HashMap<Integer,String> caretToSymbolNamesHashMap1 = new HashMap<Integer,String>();
		HashMap<Integer,String> caretToIncludeHashMap1 = new HashMap<Integer,String>();
		HashMap<Integer,Integer> lineToCaretHashMap1  = new HashMap<Integer,Integer>();
		// Replaced on every call; each pane's line-number border keeps the map of the file it
		// shows.
		caretToLineHashMap1  = new HashMap<Integer,Integer>();
		gamsTrac.fileToEquHash.put(fileName, caretToEquNamesHashMap1);
		gamsTrac.fileToVarHash.put(fileName, caretToVarNamesHashMap1);
		gamsTrac.fileToSymbolHash.put(fileName, caretToSymbolNamesHashMap1);
		gamsTrac.fileToIncludeHash.put(fileName, caretToIncludeHashMap1);
		gamsTrac.lineToCaretHash.put(fileName, lineToCaretHashMap1);
		if (progressLabel != null){
			progressLabel.setText("Parsing GAMS source file "+fileName + " .. ");
		} else {
			System.out.println("Parsing GAMS source file "+fileName + " .. ");
		}

		boolean isComment = false;
		boolean isString = false;
		boolean isBlockComment = false;
		
		// Offset into the displayed text: grows by each raw character and by one per line end. The
		// offsets stored in all maps are values of this counter.
		int caretPos = 0;
		StringBuffer s = new StringBuffer(64000);
		s.append("<html><body>");

		
		// Each character is a delimiter returned as its own token; the double quote and ';' appear
		// twice, which the set below absorbs.
		String delims = " =+-*./\\(){}[];,\",';";
		HashSet<String> delimsHS = new HashSet<String>();
		for (int pos=0;pos < delims.length();pos++){
			delimsHS.add(delims.substring(pos,pos+1));
		}
		
		int iLine=0;
    	while (true){
    		String curLine = null;
    		try {
    			curLine = gamsReader.readLine();
	    		iLine++;
	    		boolean validInclude = false;

	    		if (curLine != null){
	    			String curLineLow = curLine.toLowerCase();
	        		s.append("<p>");
		    		// Quote state restarts on each line, so a string never spans lines.
		    		isString = false;
		    		// A block comment lasts from a $ontext line up to and including the $offtext
		    		// line, since the flag is cleared only after that line is rendered.
		    		if (curLineLow.startsWith("$ontext")){
		    			isBlockComment = true;
		    		}
	    			// Comment lines are rendered whole in green without tokenizing, so names in
	    			// them are never mapped.
	    			isComment = curLine.startsWith("*") || isBlockComment;
	    				
	    			if (!isComment){

	    				// Returning delimiters as tokens means every source character is appended
	    				// and counted.
	    				StringTokenizer strTok = new StringTokenizer(curLine,delims,true);
	    				while (strTok.hasMoreElements()){
	    					String tok = strTok.nextToken();
	    					// A blank is rendered as a non-breaking space to keep indentation; it
	    					// still counts one offset.
	    					if (tok.equals(" ")){
	    						s.append("&nbsp;");
	    						caretPos++;
	    					} else if (delimsHS.contains(tok)){
	    						// A quote flips the string state and is greyed whether it opens or
	    						// closes the string.
	    						boolean isStringDelim = (tok.equals("\"")) || tok.equals("'") ;
	    						if (isStringDelim){
	    							isString = !isString; 
	    						}
	    						if (!isString && !isStringDelim){
		        					caretPos = appendTok(s,tok,caretPos,null);
	    						} else {
		        					caretPos = appendTok(s,tok,caretPos,"#585858");
	    							
	    						}
	    					} else {
		    					String tokUp = tok.toUpperCase();
	    						// Text inside quotes is greyed unless this line's include
	    						// directive was accepted, so a quoted include name still reaches
	    						// the include branch.
	    						if (isString && !validInclude){
		        					caretPos = appendTok(s,tok,caretPos,"#585858");
	    						} else {
			    					if (keys.contains(tokUp)){
			    						// Directive keywords beginning with $ get their own
			    						// colour.
			    						if (tokUp.startsWith("$")){
		    	        					caretPos = appendTok(s,tok,caretPos,"#009999");
			    						} else {
		    	        					caretPos = appendTok(s,tok,caretPos,"#900000");
			    						}
			    					} else if (functions.contains(tokUp)){
	    	        					caretPos = appendTok(s,tok,caretPos,"#CC6666");
			    					} else if (gamsTrac.variableNamesDef.contains(tokUp)){
			    						caretToVarNamesHashMap1.putAll(getCaretPos(tok,caretPos,tok));
	    	        					caretPos = appendTok(s,tok,caretPos,"blue");
			    					} else if (gamsTrac.equationNamesDef.contains(tokUp)){
			    						caretToEquNamesHashMap1.putAll(getCaretPos(tok,caretPos,tok));
	    	        					caretPos = appendTok(s,tok,caretPos,"blue");
			    					} else if (gamsTrac.gdxSymbols.contains(tokUp)){
			    						caretToSymbolNamesHashMap1.putAll(getCaretPos(tok,caretPos,tok));
	    	        					caretPos = appendTok(s,tok,caretPos,"blue");
			    					} else if (curLineLow.startsWith("$include") || curLineLow.startsWith("$batinclude")){
			    						
			    						// Drops the directive and following blanks, then cuts
			    						// after the closing quote or at the next blank. Example:
			    						// $include "a b.gms" x leaves "a b.gms" x, the closing
			    						// quote sits at index 8, and the name becomes "a b.gms".
			    						String incFileName = curLine.replaceFirst("^\\S*\\s*", "").trim();
			    						String last = " ";
			    						if (incFileName.startsWith("\"")){ 
			    							last = "\"";
			    						} else if (incFileName.startsWith("'")){ 
			    							last = "'";
			    						} 
		    							int index = incFileName.indexOf(last,1);
		    							if (index != -1){
		    								incFileName = incFileName.substring(0,index+1);
		    							}
			    						// When the name does not resolve, every remaining token on
			    						// the line is shown uncoloured and no node or link is
			    						// made.
			    						incFileName = gamsTrac.fileIsValid(incFileName);
			    						if (incFileName == null){
				        					caretPos = appendTok(s,tok,caretPos,null);
			    						} else {
			    							// The directive token itself: without a reference file
			    							// it adds a child node for the include and turns red;
			    							// with one, it is red only if the include's canonical
			    							// path is already a tree entry, else green. Red sets
			    							// validInclude for the rest of the line.
			    							if (tokUp.equals("$INCLUDE") || tokUp.equals("$BATINCLUDE")){
						    					if (!gamsTrac.hasRefFile){
							    					DefaultMutableTreeNode nextNode = new DefaultMutableTreeNode(incFileName);
					    	                        curNode.add(nextNode);
					    	    			    	gamsTrac.fileToNode.put(incFileName.toLowerCase(), nextNode);
						    						caretPos = appendTok(s,tok,caretPos,"red");
						    						validInclude = true;
					    						} else {
					    							if (gamsTrac.fileToNode.get(new File(incFileName).getCanonicalPath().toLowerCase()) != null){
						    							caretPos = appendTok(s,tok,caretPos,"red");
						    							validInclude = true;
					    							} else {
						    							caretPos = appendTok(s,tok,caretPos,"green");
					    							}
					    						}
			    							} else {
			    								// validInclude is set by the directive token earlier
			    								// on this line. The later tokens (the file name) map
			    								// their offsets to the canonical path.
			    								if (validInclude){ // value is in following tokens

			    									// Only non-delimiter pieces of the name reach here,
			    									// since characters such as . and / take the
			    									// delimiter branch and carry no link.
			    									gamsTrac.treeDockable.setVisible(true);
			    				    				caretToIncludeHashMap1.putAll(getCaretPos(tok,caretPos,new File(incFileName).getCanonicalPath()));
				    	        					caretPos = appendTok(s,tok,caretPos,"blue");
			    								} else {
				    	        					caretPos = appendTok(s,tok,caretPos,"green");
			    								}
			    							}
			    						}
			    					} else {
			    						caretPos = appendTok(s,tok,caretPos,null);
			    					}
	    						}
	    					}
	    				}

	    			} else {
	    				caretPos = appendTok(s,curLine,caretPos,"green");
	    			}
		            // Counts the line break as one offset, then records the offset just past the
		            // line in both directions.
		            caretPos++;
	    			caretToLineHashMap1.put(caretPos, iLine);
	    			lineToCaretHashMap1.put(iLine, caretPos);
					
	    			if (curLineLow.startsWith("$offtext")){
	    				isBlockComment = false;
	    			}
    			} else {
    				break;
    			}
    		} catch (Exception e){
    			System.out.println(e+ " "+curLine);
    			if (curLine == null) { // readLine failed: reading on is not possible
    				gamsReader.close();
    				throw e;
    			}
    		}
    	}
    	gamsReader.close();
    	s.append("</body></html>");

    	//end of reading gams source file
		//open documents

    	AgpEditorPane gamsTextArea = new AgpEditorPane();

    	// Lets the HTML text use the pane's font rather than the kit's default.
    	gamsTextArea.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    	gamsTextArea.setFont(gamsTrac.getFont());
		final HTMLEditorKit kit = new HTMLEditorKit();
		StyleSheet styleSheet = kit.getStyleSheet();
		styleSheet.addRule("body {font-family:monospace; }");
		// Zero paragraph margins keep each source line's <p> at one text line height.
		styleSheet.addRule("p { padding: 0px; margin:0px}");
	    	gamsTextArea.addMouseListener(gamsTrac);
	    	gamsTextArea.setEditable(false); 
	    	// The pane stays hidden until the kit and text are set on the event thread, while its
	    	// tab is added right away.
	    	gamsTextArea.setVisible(false);
	    	gamsTrac.gamsDockable.setVisible(true);
		
	      	SwingUtilities.invokeLater(
		           new Runnable() {
		       		public void run() {
	    	 			gamsTextArea.setEditorKit(kit);
	    	 			gamsTextArea.setText(s.toString());
	    	 			gamsTextArea.setCaretPosition(0);
	    	 			gamsTextArea.setVisible(true);
	    			}
		         }
	      	);

	    	sp = new JScrollPane(gamsTextArea,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	    	// The pane name and the tab title are both the resolved file name.
	    	sp.setName(fileName);
	    	gamsTrac.tabbedGamsFilePane.add(fileName, sp); 
			
	}

	/**
	 * Gap in pixels between the line numbers and the separator line.
	 */
	private static int MARGIN = 4;
	/**
	 * Draws line numbers in the left inset of an editor pane, only for the visible offset range
	 * that AgpEditorPane hands over.
	 */
	private class LineNumberBorder extends EmptyBorder {
		private static final long serialVersionUID = 1L;
		private JEditorPane filePanel ;
		/**
		 * Captured when the border is built, so it keeps the map of the parse that created the
		 * pane after later calls replace the field.
		 */
		private HashMap<Integer,Integer> caretToLine = caretToLineHashMap1;
	    private Color lineColor ;
	    private Font font ;
	    private int fontWidth ;
	    private int fontHeight ;
	 
	    public LineNumberBorder(JEditorPane filePanel){
	        // Left inset of 40 pixels for numbers plus MARGIN.
	        super(0, 40+MARGIN, 0, 0) ;
	        this.filePanel = filePanel ;
	        init() ;
	    }
	 
	    private void init(){
	        Color baseColor = filePanel.getBackground();
	        lineColor = baseColor.darker() ;
	 
	        int fontSize = 10 ;
	        font = new Font("Monospaced", Font.PLAIN, fontSize) ;
	 
	        FontMetrics fm = filePanel.getFontMetrics(font) ;
	        // Width of one digit in the monospaced font, used to right-align the numbers.
	        fontWidth = fm.stringWidth("0") ;
	        fontHeight = fm.getHeight() ;
	    }
	 
	    /**
	     * Scans each offset from startOffset up to endOffset and draws a number wherever the map
	     * has an entry. Numbers end MARGIN pixels before the separator: with left 44 and 6-pixel
	     * digits, a three-digit number starts at x = 44-18-1-4 = 21.
	     */
	    public void paint(Graphics g, int startOffset, int endOffset){
	        Rectangle clip = g.getClipBounds();

	        try {
	        	Rectangle r1 = filePanel.modelToView(startOffset) ;
	        	int lineHeight = r1.height ;
	        	// Half the gap between line and font height; heights 16 and 12 give 2, subtracted
	        	// from each number's y.
	        	int heightCorrection = (lineHeight-fontHeight)/2;
	 
	        	g.setColor(lineColor) ;
	        	g.drawLine(left-MARGIN, clip.y, left-MARGIN, clip.y+clip.height);
	        	
	        	g.setFont(font);
	        	g.setColor(Color.black);
	 
	        	for(int pos=startOffset; pos<endOffset; pos++){
	        		Integer line = caretToLine.get(pos);
	        		if (line != null){
		        		// Keys mark the offset past a line, and the drawn value is one less than
		        		// the stored line number.
		        		line--;
		        		g.drawString(line.toString(), left-fontWidth*(line.toString().length())-1-MARGIN, filePanel.modelToView(pos).y-heightCorrection);
	        		}
	        	}
	        } catch (Exception ex){
	        	ex.printStackTrace();
	        }
	    }	   
	}
	/**
	 * Editor pane that hands its visible offset range to LineNumberBorder on every border paint.
	 */
	private class AgpEditorPane extends JEditorPane{
		private static final long serialVersionUID = 1L;
		AgpEditorPane(){
			this.setBorder(new LineNumberBorder(this));
		}
		/**
		 * Maps the viewport's top-left and bottom-right corners to document offsets and paints
		 * numbers only between them. It expects the pane to sit in a JViewport, as the scroll pane
		 * of parseFile provides.
		 */
		protected void paintBorder(Graphics g) {
		    JViewport viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this) ;
		    Point startPoint = viewport.getViewPosition() ;
		    Dimension size = viewport.getExtentSize() ;
		    Point endPoint = new Point(startPoint.x+size.width, startPoint.y+size.height) ;
		 
		    int start = viewToModel(startPoint) ;
		    int end = viewToModel(endPoint) ;
		 
		    LineNumberBorder border = (LineNumberBorder)getBorder();
		    if(border != null){
		        border.paintBorder(this, g, 0, 0, getWidth(), getHeight());
		        border.paint(g,start,end);
		    }
		}
	}
	/**
	 * Maps each offset from caretPos+1 through caretPos+length of tok to val; for tok x1 at
	 * caretPos 10 that is offsets 11 and 12.
	 */
	private HashMap<Integer, String> getCaretPos(String tok, int caretPos, String val) {
		HashMap<Integer,String> caretPosHT = new HashMap<Integer,String>();
		for (Integer pos = caretPos+1; pos < caretPos + tok.length()+1;pos++){
			caretPosHT.put(pos, val);
		}
		return caretPosHT;
	}

	private int appendTok(StringBuffer s, String tok, int caretPos, String color) {
		// Advances by the raw token length before & < > and blanks become entities, so the entity
		// text never counts toward caret offsets.
		caretPos += tok.length();
		tok = tok.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		if (tok.contains(" ")){
			tok = tok.replace(" ", "&nbsp;");
		}
		// Only coloured tokens get a span; a<b with color red adds 3 to caretPos and appends <span
		// color=red>a&lt;b</span>.
		if (color != null){
			s.append("<span color=");
			s.append(color);
			s.append(">");
		}
		s.append(tok);
		if (color != null){
			s.append("</span>");
		}

		return caretPos;
	}

	
}
