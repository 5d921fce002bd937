/*
 * Colours GAMS source shown in a Swing text area by adding highlights: red for keywords, magenta
 * for variable attribute suffixes, dark green for star-comment lines and $ontext blocks, light
 * gray for double-quoted text, and orange for lines starting with a dollar command. The
 * constructor stores the text area, and highLightSyntax makes one pass over its current text, so
 * it should run after the text is set. The pass adds highlights and removes none.
 */
package de.brisavia.scen;

import java.awt.Color;
import java.io.File;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Simple class to  highlight the syntax for internally
 * produced text - e.g. code snippets
 * Normal PLAIN TEXT
 * Red keywords
 * Magenta attributes
 * Dark green comments
 * Light gray "quoted stuff"
 * Orange $commands
 */
public class AgpGamsSyntaxHighlighter {
	
	private JTextComponent fileContent;
    
	public AgpGamsSyntaxHighlighter(JTextArea fileContent) {
		this.fileContent = fileContent;
	}
	
	/**
	 * Characters that end a token; the file separator is included so an included path is split
	 * into its parts.
	 */
	private String delim = " \t\n\r\f" + ";,(){}[]=-+*" + File.separator;
	/**
	 * Each keyword is preceded by a space, so a token padded with spaces on both sides matches
	 * only a whole word, e.g. " SET " but not " SETS ".
	 */
	private String keyWords = " PARAMETER TABLE EQUATION VARIABLE SET IF ELSE SOLVE MODEL $INCLUDE OPTION LOOP SUM SMIN SMAX AND NOT LT LE GT GE SAMEAS ALIAS";
	
	private Highlighter.HighlightPainter myHighlightPainterRed = new MyHighlightPainter(Color.red);
	private Highlighter.HighlightPainter myHighlightPainterDarkGreen = new MyHighlightPainter(Color.green.darker());
	private Highlighter.HighlightPainter myHighlightPainterLightGray = new MyHighlightPainter(Color.lightGray);
	private Highlighter.HighlightPainter myHighlightPainterOrange = new MyHighlightPainter(Color.orange);
	private Highlighter.HighlightPainter myHighlightPainterMagenta = new MyHighlightPainter(Color.magenta);
	
	public MyHighlightPainter getHighligthPainter (Color color) {
		return new MyHighlightPainter(color);
	}
	
	class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {
		public MyHighlightPainter(Color color) {
			super(color);
		}
	}
	
	/**
	 * Tracks comment, quote, $ontext and dollar-command state in one walk. The loop stops at the
	 * second-last character; the last one is taken in through the end-of-file token handling.
	 */
	void highLightSyntax() {
		Highlighter highlighter = fileContent.getHighlighter();
		String content = fileContent.getText();
		/*
		 * Now start the content
		 */
	    int end = content.length();
	    // Return on empty content
	    if (content.isEmpty())
	    	return;
	    int first = 0;
	    int last = 0;
	    int SOF = 0;
	    // A star in the very first column opens a comment at offset 0, because the line-end check
	    // below only looks at the character after a line break.
	    boolean isComment = (content.charAt(0) == '*');
	    boolean isQuote   = (content.charAt(0) == '"');
	    boolean isOntext   = false;
	    boolean preProcessor = false;
	    int firstComment = 0;
	    int firstQuote = 0;
	    try {
		    char myChars[] = content.toCharArray();
		    boolean firstPos=false;
		    /*
		     * Run through the whole code
		     */
		    for (int i=0; i<end-1; i++){
		    	char cur = myChars[i];
		    	/*
		    	 * Define end of line precisely
		    	 */
		    	firstPos=((cur == '\n') || (i==end-2) || (cur == '\r'));
		    	if (firstPos && preProcessor){
		    		highlighter.addHighlight(SOF, i+1, myHighlightPainterOrange);
					preProcessor = false;
		    	}
		    	
		    	
		    	// Comment detection: a * as first char of the next line starts a comment
		    	// isComment == false means we are not within a comment at the moment
		    	if (firstPos && (!isOntext)) {
		    		// Consecutive star lines keep one firstComment, so a run of comment lines
		    		// becomes a single green span, painted when the first non-star line ends.
		    		if (content.charAt(i+1) == '*'){
			    		if (!isComment)
			    			firstComment=i;
			    		isComment=true;
		    		} else {
			    		if (isComment){
			    			highlighter.addHighlight( firstComment, i+1, myHighlightPainterDarkGreen);
			    		}
			    		isComment=false;
		    		}
		    	}
		    					    	
		    	/*
		    	 * Deal easy with token beginnings...
		    	 */
		    	if (delim.indexOf(cur) != -1 || i == end-2){
			    	// Tokens are cut only outside comments and quotes; first..last is the text
			    	// since the previous delimiter.
			    	if (!isComment && !isQuote) {
					    last = i;
					    // Avoid end-of-file error
					    if (last == end - 2 && delim.indexOf(cur) == -1)
					    	last = delim.indexOf(myChars[end - 1]) == -1 ? end : end - 1;
					    String token = content.substring(first,last);
					    // Ignore empty strings
					    if (!token.isEmpty()) {
						    /*
							 * Handle possible onetext/offtext
							 */
						    if (token.toLowerCase().equals("$ontext")){
						    	isOntext = true;
						    	isComment = false;
						    	// $ontext starts the green block at the token itself, and $offtext
						    	// later paints up to its own delimiter.
						    	firstComment = first;
						    } else if (token.toLowerCase().equals("$offtext")){
						    	isOntext = false;
								highlighter.addHighlight( firstComment, i, myHighlightPainterDarkGreen);
						    	if (content.charAt(i+1) == '*'){
						    		firstComment=i;
						    		isComment=true;
						    	}
						    } else if (!isOntext){
								/*
								 * Check for existence of a $preprocessor at beginning of line
								 */
								if ((token.startsWith("$")) && ((first == 0) || (myChars[first-1] == '\n'))) {
									preProcessor = true;
									SOF = first;
									// Special one liners
									if (last == end || myChars[last] == '\n') {
										highlighter.addHighlight(SOF, last, myHighlightPainterOrange);
										preProcessor = false;
									}
								}
								if (!preProcessor){
									token = " " + token.toUpperCase() + " ";
									if (keyWords.indexOf(token) != -1){
										highlighter.addHighlight(first, last, myHighlightPainterRed);
									} else {
										// iPos counts the leading pad space, so iPos+first is the
										// offset just after the dot: for x.lo at first=10,
										// last=14, iPos is 2 and text 12..14 is lo, which gets
										// magenta.
										int iPos = token.indexOf("."); 
										if (iPos > -1) {
											String test = content.substring(iPos+first,last).toLowerCase();
											if ( (test.equals("l")) || 
													( test.equals("lo")) ||
													( test.equals("up")) ||
													( test.equals("fx")) ||
													( test.equals("m")) ||
													( test.equals("range")))
													highlighter.addHighlight( iPos + first, last, myHighlightPainterMagenta);
										}
									}
								}
						    }
					    }
				    	// The next token starts just after the delimiter seen here.
				    	first = last + 1;
			    	}
				}
		    	if (!isComment){
			    	// Quotes toggle only outside comments; while a quote is open no tokens are
			    	// cut, so keywords inside strings stay uncoloured.
			    	if (cur == '"'){
				    	if (isQuote){
				    		highlighter.addHighlight( firstQuote, i+1, myHighlightPainterLightGray);
				    		isQuote = false;
				    	} else {
				    		firstQuote = i;
				    		isQuote = true;
				    	}
				    }
		    	}
		    }
		} catch (BadLocationException e) {
			// A bad offset ends the whole pass; highlights added before it stay in place.
			e.printStackTrace();
		}
	}

}
