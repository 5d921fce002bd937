/*
 * A modal dialog lets the user pick which rows of one view dimension of an AgpDataView are
 * selected, by mouse or by typed patterns matched against each row's code or key. Each pattern
 * button runs parse, which builds selTreeSet from exact names, ":" ranges, "?"/"*" wildcards or a
 * lone "*", and then copies that set into the list selection. A second keys list is shown only
 * when some key differs from its code, and it shares the codes list's selection model, so
 * myList[0] always holds the current selection. OK, Select All and Cancel only close the dialog;
 * getSelectedIndices then writes the selection back into sel and the data cube.
 */
package de.brisavia.tableView;

import de.brisavia.ggig.HelpSystem;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

public class AgpCodeSel extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Indexes into myList and parseField, and the mode argument of indexOf and parse: match
	 * against codes or against keys.
	 */
	final int CODES = 0;
	final int KEYS = 1;

	//selection modes 
	final int CLEAR = 0;          // clear list of selected cells 
	final int ADD   = 1;          // Add items to selection list
	final int REMOVE = 2;         // remove items from selection list

	/**
	 * Number of selectable rows: the full length of the view dimension, less AgpDataCube.MAXSTATS
	 * when the dimension carries statistics.
	 */
	private int nCodes;	
	private TreeSet<Integer> selTreeSet;
	private ArrayList<Integer> sel;
	/**
	 * Copy of sel taken when the dialog opens; Cancel, and OK with an empty selection, restore it.
	 */
	private int[] oriSel;
	/**
	 * Search cursor kept between indexOf calls, so each lookup starts where the previous hit was.
	 */
	private int oldpos = 0;
	private int viewDim;
	private JList<String>[] myList = new JList[2];
	private AgpDataView myAgpDataView;
	
	
	/**
	 * Returns the first row whose code (mode CODES) or key is equal to tok, or -1. The search runs
	 * from oldpos to the end and then wraps round from 0, and a hit moves oldpos there. For
	 * example, with codes A,B,C,A and oldpos 2, looking up "A" finds row 3 before row 0.
	 */
	int indexOf(String tok, int mode) {
		int i;
		for (i = oldpos; i < nCodes; i++) {
			String compare;			
			if (mode==CODES) compare = myAgpDataView.getAgpDataCube().getCode(viewDim, i);
			else  			 compare = myAgpDataView.getAgpDataCube().getKey(viewDim, i);
			if (compare.equals(tok)) {
				oldpos = i;
				return oldpos;
			}
		}
		for (i = 0; i < oldpos; i++) {
			String compare;			
			if (mode==CODES) compare = myAgpDataView.getAgpDataCube().getCode(viewDim, i);
			else  			 compare = myAgpDataView.getAgpDataCube().getKey(viewDim, i);
			if (compare.equals(tok)) {
				oldpos = i;
				return oldpos;
			}
		}
		return -1; // not found anywhere
	}
	
	/**
	 * Converts a wildcard pattern into a regex: "*" becomes ".*", "?" becomes ".", and regex
	 * metacharacters are escaped. Example: "X*Z" gives "X.*Z", and "?B" gives "^.B". Expects a
	 * non-empty string, since the first and last characters are read.
	 */
	public static String wildCardsToPattern(String wCards)
	{	
		 StringBuffer b = new StringBuffer();
	     char[] wCardsChar = wCards.toCharArray();
	     // Anchors are added only at an end that is a wildcard; Matcher.matches in parse compares
	     // the whole string in either case.
	     if ("*?".indexOf(wCardsChar[0])!=-1)
	    	 b.append("^"); // anchoring if the first char is * or ?
	     
	     for (int i=0; i< wCardsChar.length; i++) {
	       if (wCardsChar[i] == '*') {
	         b.append(".*");
	       } 
	       else if (wCardsChar[i] == '?') {
	         b.append(".");
	       } 
	       else if ("+()^$.{}[]|\\".indexOf(wCardsChar[i]) != -1) {
	         b.append('\\').append(wCardsChar[i]);
	       } else {
	         b.append(wCardsChar[i]);
	       }
	     }
	     if ("*?".indexOf(wCardsChar[wCardsChar.length-1])!=-1)
	    	 b.append("$"); // anchoring if the last char is * or ?
	     
	     return b.toString();
	}

	/**
	 * Rebuilds selTreeSet from input and returns its size, with nCodes or 0 returned early for a
	 * lone "*". Under CLEAR it starts empty; ADD and REMOVE start from the rows selected now. If
	 * input holds "*" or "?" anywhere, every token is matched as a wildcard pattern against all
	 * rows, and ranges are not used.
	 */
	private int parse(String input, int mode, int selMode)
	{
			// start is -2 when no range is open; after a ":" token it holds the index of the row
			// that opened the range.
			int start = -2;
			int last = -1;
			// Only CLEAR starts from an empty set; ADD and REMOVE work on the rows currently
			// selected in the list.
			selTreeSet.clear();
			if (selMode!=CLEAR)
				for (int iSel : myList[0].getSelectedIndices())
					selTreeSet.add(iSel);

			// Delimiters come back as tokens, so "B : D" gives "B", " ", ":", " ", "D".
			StringTokenizer tokStr = new StringTokenizer(input, ": ", true);
			while (tokStr.hasMoreTokens()) {
				String tok = tokStr.nextToken();
				// A lone "*" selects all nCodes rows for CLEAR and ADD, or empties the set for
				// REMOVE, and ends parsing at once.
				if (tok.equals("*")) {
					if (selMode==CLEAR || selMode==ADD) {
						 // parse all into selection list
						selTreeSet.clear();
						for (int i = 0; i < nCodes; i++)
							 selTreeSet.add(i);
						return nCodes;
					} 
					else {
						// REMOVE: remove all entries from the selection list
						selTreeSet.clear();
						return 0;
					}
				} 
				else // not the '*'
				{
					if (input.indexOf("*")==-1 && input.indexOf("?")==-1){
						// no wildcards
						int index;
						// Trace "B : D" over codes A..E: "B" matches row 1 with no open range, so
						// row 1 is added and last=1. The spaces match nothing. ":" sets start=1.
						// "D" matches row 3, so rows 2..3 are added, giving {1,2,3}. If the end
						// row lies before the start row, the loop adds nothing.
						if ((index = indexOf(tok, mode)) != -1) {
							if (start == -2) {
								start = index;
							}
							else {
								// The range starts after last, because the row that opened it was
								// already handled when its own token matched.
								start = last + 1;
							}
							for (int i = start; i <= index; i++) {
								if (selMode==CLEAR || selMode==ADD) {
									if (! selTreeSet.contains(i))
									// parse all into selection list
									selTreeSet.add(i);
								}
								else {
										// REMOVE
										if (selTreeSet.contains(i))
								        // remove all from selection list
										selTreeSet.remove(i);
								}
							} // for intermediate indices
							last = index;
							start = -2;
						} // endif index matches
						else {
							// A token that names no row is ignored, except ":", which opens a
							// range from the last matched row.
							if (tok.equals(":"))
								start = last;
						}
					}
					else {
						//wildcards in tok
						String regex = wildCardsToPattern(tok);
						// Each row that matches is added or removed according to selMode, so
						// several wildcard tokens combine.
						final Pattern p = Pattern.compile(regex);
						for (int i = 0; i < nCodes; i++) {
							String compare;			
							if (mode==CODES) compare = myAgpDataView.getAgpDataCube().getCode(viewDim, i);
							else  			 compare = myAgpDataView.getAgpDataCube().getKey(viewDim, i);
							Matcher m = p.matcher(compare);
							if (m.matches()){
								if (selMode==CLEAR || selMode==ADD) {
									if (! selTreeSet.contains(i))
									// parse all into selection list
									selTreeSet.add(i);
								}
								else {
										// REMOVE
										if (selTreeSet.contains(i))
								        // remove all from selection list
										selTreeSet.remove(i);
								}
					
							}
						} // for all entries
						start = -2;	
					}				
				} // else not '*'
			} // while have more tokens
			return selTreeSet.size(); 
	}

	//search fields for codes and keys
	private JTextField[] parseField = new JTextField[2];

	JComponent parent;
	public AgpCodeSel(Frame owner, String title, AgpDataView myAgpDataView,
			int viewDim, ArrayList<Integer> sel) {
		// The true flag makes the dialog modal, so setVisible(true) below blocks until one of the
		// buttons calls dispose.
		super(owner, title, true);
		parent = myAgpDataView;
		HelpSystem.registerHelp(this.getRootPane(), "jars//GGIG_user_guide.pdf#Column and row selection");
		this.myAgpDataView = myAgpDataView;
		this.viewDim = viewDim;
		// Seeded from sel here, but each parse call clears and rebuilds this set.
		this.selTreeSet = new TreeSet<Integer>(sel);
		this.sel = sel;
		final Container cPanel;
		int n = sel.size();
		oriSel = new int[n];
		for (int i = 0; i < n; i++) {
			oriSel[i] = sel.get(i);
		}
		// Rows past nCodes are statistics rows; indexOf and parse never look at them.
		nCodes = myAgpDataView.getAgpDataCube().getFullLengthOfViewDim(viewDim);
		//is there an statistic?
		if (myAgpDataView.getAgpDataCube().hasViewDimStats(viewDim))
			nCodes =  nCodes - AgpDataCube.MAXSTATS;
		cPanel = getContentPane();
		GridBagLayout g = new GridBagLayout();
		cPanel.setLayout(g);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		c.weightx = 0;
		c.gridy = 0;

		JLabel JL = new JLabel("Enter search pattern in field and use buttons, or use mouse to define selections");
		c.fill = GridBagConstraints.NONE;
		g.setConstraints(JL, c);cPanel.add(JL);
		boolean hasKeys = false;
		// The keys list appears only if at least one row's key differs from its code; otherwise
		// lstMode stays 1 and only the codes list is built.
		for (int i = 0; i < nCodes && !hasKeys; i++)
			hasKeys = !myAgpDataView.getAgpDataCube().getCode(viewDim, i).equals(myAgpDataView.getAgpDataCube().getKey(viewDim, i));
		int lstMode = CODES + 1;
		if (hasKeys)
			lstMode++;
		JPanel selPanel = new JPanel(new GridLayout(1,lstMode));
		c.gridy++;
		c.weighty = 20;
		c.gridheight = 20;
		c.fill = GridBagConstraints.BOTH;
		g.setConstraints(selPanel, c);
		
		for (int mode =0; mode < lstMode; mode++) {
			GridBagConstraints c1 = new GridBagConstraints();
			c1.fill = GridBagConstraints.BOTH;
			c1.weighty = 1;
			c1.weightx = 0;
			c1.gridy = 0;
			
			JPanel curPanel = new JPanel();
			GridBagLayout g1 = new GridBagLayout();
			curPanel.setLayout(g1);
			final int curMode = mode;
			parseField[mode] = new JTextField();
			parseField[mode].setToolTipText("Select either with name, by '*' for all, by wildcards as 'XY?' or 'X*Z' or with ranges as 'XXX : YXZ'");
			parseField[mode].setColumns(30);
			parseField[mode].setEditable(true);
			c1.gridy++;
			c1.fill = GridBagConstraints.HORIZONTAL;
			g1.setConstraints(parseField[mode], c1);
			curPanel.add(parseField[mode]);
					
			JButton applyButton;
			if (mode == CODES)
				applyButton = new JButton("Clear selection, add pattern to labels");
			else
				applyButton = new JButton("Clear selection, add pattern to keys");
			applyButton.setToolTipText("Clear list of selected items, and define the selected items according to the selection pattern entered in the text field");
			if ( mode == CODES)
			applyButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (parse(parseField[CODES].getText(), CODES, CLEAR) != -1) {
						myList[0].clearSelection();
						for (Integer iEle : selTreeSet)
							myList[0].addSelectionInterval(iEle, iEle);
					}
				}
			});
			else 
				applyButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (parse(parseField[KEYS].getText(), 	KEYS, CLEAR) != -1) {
						myList[1].clearSelection();	
						for (Integer iEle : selTreeSet)
							myList[1].addSelectionInterval(iEle, iEle);
					}
				}
			});
			
			c1.gridy++;
			c1.fill = GridBagConstraints.NONE;
			g1.setConstraints(applyButton, c1);
			curPanel.add(applyButton);

			JButton addButton;
			if (mode == CODES)
				addButton =  new JButton("Add pattern to labels");
			else
				addButton =  new JButton("Add pattern to keys");
			addButton.setToolTipText("Add items to the selection according to the pattern entered in the text field");
			if (mode == CODES)
				addButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (parse(parseField[CODES].getText(), 	CODES, ADD) != -1) {
							myList[0].clearSelection();
							for (Integer iEle : selTreeSet)
								myList[0].addSelectionInterval(iEle, iEle);
					}
				}
			});
			else 
				addButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (parse(parseField[KEYS].getText(), KEYS, ADD) != -1) {
						myList[1].clearSelection();
						for (Integer iEle : selTreeSet)
							myList[1].addSelectionInterval(iEle, iEle);
					}
				}
			});
			
			c1.gridy++;
			c1.fill = GridBagConstraints.NONE;
			g1.setConstraints(addButton, c1);
			curPanel.add(addButton);
					
			JButton remButton;
			if (mode == CODES)
				remButton =  new JButton("Remove pattern from labels");
			else
				remButton =  new JButton("Remove pattern from keys");
			remButton.setToolTipText("Remove items from the selection according to the pattern entered in the text field");
			if ( mode == CODES)
			remButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					if (parse(parseField[CODES].getText(), CODES, REMOVE) != -1) {
						myList[0].clearSelection();
						for (Integer iEle : selTreeSet)
							myList[0].addSelectionInterval(iEle, iEle);
					}
				}
			});
			else 
				remButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					if (parse(parseField[KEYS].getText(), KEYS, REMOVE) != -1) {
						myList[1].clearSelection();
						for (Integer iEle : selTreeSet)
							myList[1].addSelectionInterval(iEle, iEle);
					}
				}
			});
			
			c1.gridy++;
			c1.fill = GridBagConstraints.NONE;
			g1.setConstraints(remButton, c1);
			curPanel.add(remButton);


			ListModel<String> myListModel = new AbstractListModel<String>() {
				@Override
				public String getElementAt(int index) {
					if ( curMode == CODES)
						return myAgpDataView.getAgpDataCube().getCode(viewDim, index);
					else
						return myAgpDataView.getAgpDataCube().getKey(viewDim, index);
				}
				
				@Override
				public int getSize() {
					return myAgpDataView.getAgpDataCube().getFullLengthOfViewDim(viewDim)
							// have statistic?
							- (myAgpDataView.getAgpDataCube().hasViewDimStats(viewDim) ? myAgpDataView.getAgpDataCube().getNStats() : 0);
				}
	
				private static final long serialVersionUID = 4559012319574991736L;
			};
			
			// The keys list takes over the codes list's selection model, so a pick in either list
			// shows in both, and every later reader uses myList[0]. Each list starts with the rows
			// held in oriSel selected.
			myList[mode] = new JList<String>(myListModel);
			if (mode == KEYS) 
				myList[1].setSelectionModel(myList[0].getSelectionModel());
			myList[mode].setToolTipText("Codes can be selected with the mouse");
			if (mode == CODES)
				myList[mode].setPrototypeCellValue(myAgpDataView.getAgpDataCube().getCode(viewDim, 0));
			else
				myList[mode].setPrototypeCellValue(myAgpDataView.getAgpDataCube().getKey(viewDim, 0));
			myList[mode].setVisibleRowCount(20);
			
			// set the selected indices from sel
			myList[mode].setSelectedIndices(oriSel);
			
			sel.size();
		
			JScrollPane JSP = new JScrollPane(myList[mode]);
			c1.gridy++;
			c1.weighty = 40;
			c1.gridheight = 40;
			c1.fill = GridBagConstraints.BOTH;
			g1.setConstraints(JSP, c1);
			curPanel.add(JSP);
		
			selPanel.add(curPanel);
		
		}
		
		cPanel.add(selPanel);
		
		JPanel JP = new JPanel();
		c.gridy += 40; 
		c.weighty = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.NONE;
		g.setConstraints(JP, c);
		cPanel.add(JP);

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// An empty selection on OK falls back to the rows that were selected when the
				// dialog opened.
				if (myList[0].getSelectedIndices().length == 0) {
					// restore original selected if nothing was selected
					copyOriginalSelection();
				} 
				dispose();
			}
		});
		JP.add(okButton);
		{
			JButton allButton = new JButton("Select All");
			allButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Runs "*" through parse in ADD mode, which selects rows 0..nCodes-1 before
					// closing.
					parseField[CODES].setText("*");
					if (parse(parseField[CODES].getText(), CODES, ADD) != -1) {
						myList[0].clearSelection();
						for (Integer iEle : selTreeSet)
							myList[0].addSelectionInterval(iEle, iEle);
					
					} 
					dispose();
				}
			});
			JP.add(allButton);
		}
		{
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					copyOriginalSelection();
					dispose();
				}
			});
			JP.add(cancelButton);
		}
		getRootPane().setDefaultButton(okButton);
		
		setSize(800,400) ;
		changeFocus();
		setLocationRelativeTo(parent);
		// Blocks here while the modal dialog is open.
		setVisible(true);

		changeFocus();
		toFront();
		changeFocus();
	}

	/**
	 * Replaces the list selection with oriSel; the shared model updates the keys list too.
	 */
	private void copyOriginalSelection() {
			myList[0].clearSelection();
			for (Integer iEle : oriSel)
				myList[0].addSelectionInterval(iEle, iEle);
	}

	/**
	 * Paints only the child components, through paintComponents.
	 */
	@Override
	public void paint(Graphics g) {
		paintComponents(g);
		return;
	}
	
	/**
	 * Called after the dialog closes. It replaces the contents of sel with the selected rows and
	 * resets the first table index for viewDim to 0 when that array reaches viewDim. It adds
	 * statistics back when the dimension has them, and for viewDim 1 with more than 500 rows
	 * selected it also passes sel to setSelItems.
	 */
	public void getSelectedIndices ()
	{
		int curSel[] = myList[0].getSelectedIndices();
		sel.clear();
		if (myAgpDataView.getFirstTableIndex().length > viewDim) {
			myAgpDataView.getFirstTableIndex()[viewDim] = 0;
		}
		for (int i = 0; i < curSel.length ; i++) {
			if (curSel[i] == -1)
				continue;
			sel.add(curSel[i]);
		}
		// check for Selection with statistics
		if ( myAgpDataView.getAgpDataCube().hasViewDimStats(viewDim))
				myAgpDataView.getAgpDataCube().addStats(viewDim);
		if (viewDim == 1  && curSel.length > 500) {
			myAgpDataView.getAgpDataCube().setSelItems(sel,viewDim);
		}
		dispose();
	}
	
	private void changeFocus()
	{
		// Deferred with invokeLater so the focus request runs after the events already queued,
		// such as showing the dialog.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				parseField[0].requestFocusInWindow();
			}
		});
		
	}
}
