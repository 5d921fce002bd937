/*
 * Builds an internal window that shows and edits a set of file paths, each kept in the shared
 * settings object GamsTrac.agpCapriIniFile under a key such as Convert.gamsfile, Convert.reffile
 * or Convert.gdxFile0. The constructor calls showMe once, which reads every stored path, puts it
 * in an editable text area and adds a Set file button that opens one of the private dialog
 * methods. Both typing and the dialogs write back to the same keys, but only for a path that names
 * an existing regular file. The text colour shows whether the current text is valid: black if it
 * names an existing file, red if not.
 */
package de.brisavia.gamstrac;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.utils.AgpExtFilter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Internal frame holding up to eleven path editors: five optional GDX slots plus six fixed rows
 * (convert output, dictionary, GDX before solve, GDX after solve, gams file, ref file).
 */
public class FileFrame extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Owning application object, set once in the constructor and read by showMe for the useGDX
	 * switch.
	 */
	private GamsTrac gamsTrac;
	/**
	 * Each text area is both the display and the input for one path, and its text is taken as a
	 * file path by the key listener and the initial colour check; the dialog methods replace the
	 * text on a successful choice.
	 */
	JTextArea gamsFileNameLabel;
	JTextArea convertFileNameLabel;
	JTextArea dictFileNameLabel;
	JTextArea refFileNameLabel;
	JTextArea convertOutputBeforeFileNameLabel;
	JTextArea convertOutputAfterFileNameLabel;
	/**
	 * Five slots, where index i belongs to key Convert.gdxFile i; the array is created only when
	 * gamsTrac.useGDX is true and stays null otherwise, which is fine because the only code that
	 * indexes it belongs to the GDX rows.
	 */
	JTextArea[] gdxFileNameLabels;
	
	/**
	 * gamsTrac must be assigned before showMe runs, because showMe reads gamsTrac.useGDX to decide
	 * whether to build the GDX column; swapping these two steps would throw a
	 * NullPointerException.
	 */
	protected FileFrame(Frame frame, GamsTrac Parent) {
		// The flags make the frame resizable, not closable, maximizable and iconifiable, so the
		// user can shrink it but not close it from its title bar.
		super("Files in use", true, false, true,true);
		gamsTrac = Parent;
		
		Container cPane = getContentPane();		
		showMe(cPane);
	}
	
	/**
	 * Builds the whole content in one pass: an optional GDX column, then a six-row column, both
	 * placed in a one-row grid inside a cream top panel, and finally sizes the frame from that
	 * panel.
	 */
	protected void showMe(Container cPane){
		
		JPanel topPanel = new JPanel();
		// A fixed 1200 by 250 preferred size drives both the content pane size here and the frame
		// size set at the end of this method.
		topPanel.setPreferredSize(new Dimension(1200,250)) ;
		cPane.setSize(topPanel.getPreferredSize());
		topPanel.setBackground(AgpGUIColors.creme);
				
		// This changes the UIManager default for the whole application, so scroll bars created
		// after this call anywhere also get the 12-pixel width.
		UIManager.put("ScrollBar.width", new Integer(12));
		
		
		JPanel fileSelectionPanel = new JPanel();
		fileSelectionPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// Three columns are reserved but at most two are filled: the GDX column when enabled, then
		// the fixed-file column.
		fileSelectionPanel.setLayout(new GridLayout(1,3)) ;
		fileSelectionPanel.setOpaque(false);
		
		
		/*
		 *   GDX Files
		 */
		
		if (gamsTrac.useGDX) {
			// Five GDX rows stacked in a 5-by-1 grid, one row per Convert.gdxFile key.
			JPanel jp = new JPanel();
			jp.setLayout(new GridLayout(5,1));
			
			JPanel gdxPanel = new JPanel();
			gdxPanel.setOpaque(false);
			gdxPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			gdxPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)) ;
			gdxPanel.add(new JLabel("GDX files"));
			
			gdxFileNameLabels = new JTextArea[5];
			
			for (int iFile=0;iFile<5;iFile++){
				// The loop variable changes on every pass, so each listener captures its own final
				// copy j; slot 2's button and key listener therefore always act on index 2 and key
				// Convert.gdxFile2.
				final int j = iFile;
				JPanel jp1 = new JPanel();
				String fileName   = null;
				// Without a settings object every slot starts with the placeholder; a missing key
				// (null) and an empty value are treated the same way.
				if (GamsTrac.agpCapriIniFile != null) {
					fileName=GamsTrac.agpCapriIniFile.getProperty("Convert.gdxFile"+j);
				}
				if (fileName == null) {
					fileName= " .. ";
				}else if (fileName.isEmpty()){
					fileName= " .. ";
				}
				// The placeholder text " .. " is checked like any other path below, so unless a
				// file of that name exists the slot starts in red.
				gdxFileNameLabels[iFile] = new JTextArea(fileName);
				
				gdxFileNameLabels[iFile].setBorder(BorderFactory.createLineBorder(Color.black));			
				// Width is fixed at 400 pixels while the height is kept from the area's own
				// preferred size, so long paths are clipped rather than widening the row.
				gdxFileNameLabels[iFile].setPreferredSize(new Dimension(400, gdxFileNameLabels[iFile].getPreferredSize().height ));
				// On every key release the whole text is checked again, so the colour follows the
				// text as it is typed.
				gdxFileNameLabels[iFile].addKeyListener(new KeyAdapter() {
		            public void keyReleased(KeyEvent keyEvent) {
		                super.keyReleased(keyEvent);
		    			// Both exists and isFile must hold, so a directory path turns red and is
		    			// never stored.
		    			if (new File(gdxFileNameLabels[j].getText()).exists() && new File(gdxFileNameLabels[j].getText()).isFile()) {
		    				gdxFileNameLabels[j].setForeground(Color.black);
		    				if (GamsTrac.agpCapriIniFile != null) {
		    					// Only valid text is written back; while the user types a partial
		    					// path the key keeps its last valid value, so abandoning an edit
		    					// halfway leaves the stored setting unchanged.
		    					GamsTrac.agpCapriIniFile.setProperty("Convert.gdxFile"+j, gdxFileNameLabels[j].getText());
		    				}
		    			}else{
		    				gdxFileNameLabels[j].setForeground(Color.red);
		    			}
		            }
		        });
				
				gdxFileNameLabels[iFile].setBackground(Color.white);
				
				// Sets the starting colour once; later updates come only from the key listener or,
				// for a valid choice, from the dialog writing a path.
				if (!(new File(gdxFileNameLabels[iFile].getText()).exists()) || (!new File(gdxFileNameLabels[iFile].getText()).isFile())){
					gdxFileNameLabels[j].setForeground(Color.red);
				}
				
				jp1.add(gdxFileNameLabels[iFile]);
				// The button opens the chooser for this slot only, passing the captured index j.
				AgpPushButton gdxFileButton = new AgpPushButton("Set file") ;
				gdxFileButton.addActionListener( new ActionListener() {
					public void  actionPerformed( ActionEvent e ) {
						gdxFileDialog(j) ;
					}
				} ) ;
				jp1.add(gdxFileButton);
				 
				jp.add(jp1);
			}
			gdxPanel.add(jp);
			fileSelectionPanel.add(gdxPanel);
		}
		
		// Second column with six rows, filled in order: convert output, dictionary, GDX before
		// solve, GDX after solve, gams file and ref file.
		JPanel jp = new JPanel();
		jp.setLayout(new GridLayout(6,1));
		
		
		
		
		//
		//   Convert output file
		//
		  
		JPanel convertPanel = new JPanel();
		convertPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		convertPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)) ;
		convertPanel.add(new JLabel("Convert gams output"));
		convertPanel.setOpaque(false);
		
		// Same fallback as for the GDX slots: no settings object, no key or an empty value all
		// give the " .. " placeholder.
		String fileName   = null;
		if (GamsTrac.agpCapriIniFile != null) {
			fileName=GamsTrac.agpCapriIniFile.getProperty("Convert.convertfile");
		}
		if (fileName == null) {
			fileName= " .. ";
		}else if (fileName.isEmpty()){ 
			fileName = " .. " ;
		}
		convertFileNameLabel = new JTextArea(fileName);
		
		convertFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));			
		convertFileNameLabel.setPreferredSize(new Dimension(400, convertFileNameLabel.getPreferredSize().height ));
		
		
		// Same validate-then-store pattern as the GDX slots, writing the key Convert.convertfile.
		convertFileNameLabel.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent keyEvent) {
                super.keyReleased(keyEvent);
    			if (new File(convertFileNameLabel.getText()).exists() && new File(convertFileNameLabel.getText()).isFile()) {
    				convertFileNameLabel.setForeground(Color.black);
    				if (GamsTrac.agpCapriIniFile != null) {
    					GamsTrac.agpCapriIniFile.setProperty("Convert.convertfile",convertFileNameLabel.getText());
    				}
    			}else{
    				convertFileNameLabel.setForeground(Color.red);
    			}
            }
        });
		convertFileNameLabel.setBackground(Color.white);
		
		// Gives the red starting colour when the stored or placeholder path is not an existing
		// regular file.
		if (!(new File(convertFileNameLabel.getText()).exists()) || (!new File(convertFileNameLabel.getText()).isFile())){
			convertFileNameLabel.setForeground(Color.red);
		}

		convertPanel.add(convertFileNameLabel) ;
		AgpPushButton convertFileButton = new AgpPushButton("Set file") ;
		convertFileButton.addActionListener( new ActionListener() {
			public void  actionPerformed( ActionEvent e ) {
				convertFileDialog() ;
			}
		} ) ;
		convertPanel.add(convertFileButton);
		 
		jp.add(convertPanel) ;
		
		  
		
		//
		//   Dictionary Files
		//
		
		JPanel dictPanel = new JPanel();
		dictPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		dictPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)) ;
		dictPanel.setOpaque(false);
		
		// fileName is reused for each row, so it must be reset to null before each lookup;
		// otherwise a missing settings object would leave the previous row's path in this field.
		fileName   = null;
		if (GamsTrac.agpCapriIniFile != null) {
			fileName=GamsTrac.agpCapriIniFile.getProperty("Convert.dictfile");
		}
		if (fileName == null) {
			fileName= " .. ";
		}else if (fileName.isEmpty()){
			fileName= " .. ";
		}
		dictFileNameLabel = new JTextArea(fileName);
		
		dictFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));			
		dictFileNameLabel.setPreferredSize(new Dimension(400, dictFileNameLabel.getPreferredSize().height ));
		dictFileNameLabel.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent keyEvent) {
                super.keyReleased(keyEvent);
    			if (new File(dictFileNameLabel.getText()).exists() && new File(dictFileNameLabel.getText()).isFile()) {
    				dictFileNameLabel.setForeground(Color.black);
    				if (GamsTrac.agpCapriIniFile != null) {
    					// Stores under Convert.dictfile, the same key dictFileDialog reads to pick
    					// its starting directory.
    					GamsTrac.agpCapriIniFile.setProperty("Convert.dictfile",dictFileNameLabel.getText());
    				}
    			}else{
    				dictFileNameLabel.setForeground(Color.red);
    			}
            }
        });

		dictFileNameLabel.setBackground(Color.white);
		 
		if (!(new File(dictFileNameLabel.getText()).exists()) || (!new File(dictFileNameLabel.getText()).isFile())){
			dictFileNameLabel.setForeground(Color.red);
		}

		dictPanel.add(new JLabel("Dictionary file")) ;
		dictPanel.add(dictFileNameLabel) ;
		AgpPushButton dictFileButton = new AgpPushButton("Set file") ;
		dictFileButton.addActionListener( new ActionListener() {
			public void  actionPerformed( ActionEvent e ) {
				dictFileDialog() ;
			}
		} ) ;
		dictPanel.add(dictFileButton);
		
		jp.add(dictPanel) ;
		
				
		
		// Row for the GDX file written before the model solve, stored under Convert.outputBefore.
		JPanel convertOutputBefore = new JPanel();
		convertOutputBefore.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		convertOutputBefore.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)) ;
		convertOutputBefore.setOpaque(false);
		
		fileName   = null;
		if (GamsTrac.agpCapriIniFile != null) {
			fileName=GamsTrac.agpCapriIniFile.getProperty("Convert.outputBefore");
		}
		if (fileName == null) {
			fileName= " .. ";
		}else if (fileName.isEmpty()){ 
			fileName = " .. " ;
		}
		convertOutputBeforeFileNameLabel = new JTextArea(fileName);
		
		convertOutputBeforeFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));			
		convertOutputBeforeFileNameLabel.setPreferredSize(new Dimension(400, convertOutputBeforeFileNameLabel.getPreferredSize().height ));
		
		
		convertOutputBeforeFileNameLabel.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent keyEvent) {
                super.keyReleased(keyEvent);
    			if (new File(convertOutputBeforeFileNameLabel.getText()).exists() && new File(convertOutputBeforeFileNameLabel.getText()).isFile()) {
    				convertOutputBeforeFileNameLabel.setForeground(Color.black);
    				if (GamsTrac.agpCapriIniFile != null) {
    					// Valid typed text updates Convert.outputBefore, the key
    					// convertOutputBeforeFileDialog reads and writes.
    					GamsTrac.agpCapriIniFile.setProperty("Convert.outputBefore",convertOutputBeforeFileNameLabel.getText());
    				}
    			}else{
    				convertOutputBeforeFileNameLabel.setForeground(Color.red);
    			}
            }
        });
		
		convertOutputBeforeFileNameLabel.setBackground(Color.white);
		 
		if (!(new File(convertOutputBeforeFileNameLabel.getText()).exists()) || (!new File(convertOutputBeforeFileNameLabel.getText()).isFile())){
			convertOutputBeforeFileNameLabel.setForeground(Color.red);
		}

		convertOutputBefore.add(new JLabel("GDX file from CONVERT, before model solve")) ;
		convertOutputBefore.add(convertOutputBeforeFileNameLabel) ;
		AgpPushButton convertOutputBeforeFileButton = new AgpPushButton("Set file") ;
		convertOutputBeforeFileButton.addActionListener( new ActionListener() {
			public void  actionPerformed( ActionEvent e ) {
				convertOutputBeforeFileDialog() ;
			}
		} ) ;
		convertOutputBefore.add(convertOutputBeforeFileButton);
		 
		jp.add(convertOutputBefore) ;
		
		
		
		// Row for the GDX file written after the model solve, stored under Convert.outputAfter.
		JPanel convertOutputAfter = new JPanel();
		convertOutputAfter.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		convertOutputAfter.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)) ;
		convertOutputAfter.setOpaque(false);
		
		fileName   = null; 
		if (GamsTrac.agpCapriIniFile != null) {
			fileName=GamsTrac.agpCapriIniFile.getProperty("Convert.outputAfter");
		}
		if (fileName == null) {
			fileName= " .. ";
		}else if (fileName.isEmpty()) {
			fileName= " .. ";
		}    
		convertOutputAfterFileNameLabel = new JTextArea(fileName);
		    
		convertOutputAfterFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));			
		convertOutputAfterFileNameLabel.setPreferredSize(new Dimension(400, convertOutputAfterFileNameLabel.getPreferredSize().height ));
		
		
		convertOutputAfterFileNameLabel.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent keyEvent) {
                super.keyReleased(keyEvent);
    			if (new File(convertOutputAfterFileNameLabel.getText()).exists() && new File(convertOutputAfterFileNameLabel.getText()).isFile()) {
    				convertOutputAfterFileNameLabel.setForeground(Color.black);
    				if (GamsTrac.agpCapriIniFile != null) {
    					// Valid typed text updates Convert.outputAfter, the key
    					// convertOutputAfterFileDialog reads and writes.
    					GamsTrac.agpCapriIniFile.setProperty("Convert.outputAfter",convertOutputAfterFileNameLabel.getText());
    				}
    			}else{
    				convertOutputAfterFileNameLabel.setForeground(Color.red);
    			}
            }
        });
		convertOutputAfterFileNameLabel.setBackground(Color.white);
		
		if (!(new File(convertOutputAfterFileNameLabel.getText()).exists()) || (!new File(convertOutputAfterFileNameLabel.getText()).isFile())){
			convertOutputAfterFileNameLabel.setForeground(Color.red);
		}

		convertOutputAfter.add(new JLabel("GDX file from CONVERT, after model solve")) ;
		convertOutputAfter.add(convertOutputAfterFileNameLabel) ;
		AgpPushButton convertOutputAfterFileButton = new AgpPushButton("Set file") ;
		convertOutputAfterFileButton.addActionListener( new ActionListener() {
			public void  actionPerformed( ActionEvent e ) {
				convertOutputAfterFileDialog() ;
			}
		} ) ;
		convertOutputAfter.add(convertOutputAfterFileButton);
		   
		jp.add(convertOutputAfter) ;
		
		
		
		//
		// GAMS Files
		//
		
		fileName   = null; 
		// The gams file row is built like the others, but its panel is created after the text area
		// is finished.
		if (GamsTrac.agpCapriIniFile != null) {
			fileName=GamsTrac.agpCapriIniFile.getProperty("Convert.gamsfile");
		}
		if (fileName == null) {
			fileName= " .. ";
		}else if (fileName.isEmpty()) {
			fileName= " .. ";
		}
		gamsFileNameLabel = new JTextArea(fileName);
		
		gamsFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));			
		gamsFileNameLabel.setPreferredSize(new Dimension(400, gamsFileNameLabel.getPreferredSize().height ));
		
		
		gamsFileNameLabel.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent keyEvent) {
                super.keyReleased(keyEvent);
    			if (new File(gamsFileNameLabel.getText()).exists() && new File(gamsFileNameLabel.getText()).isFile()) {
    				gamsFileNameLabel.setForeground(Color.black);
    				if (GamsTrac.agpCapriIniFile != null) {
    					// Stores under Convert.gamsfile, shared with gamsFileDialog.
    					GamsTrac.agpCapriIniFile.setProperty("Convert.gamsfile",gamsFileNameLabel.getText());
    				}
    			}else{
    				gamsFileNameLabel.setForeground(Color.red);
    			}
            }
        });
		gamsFileNameLabel.setBackground(Color.white);
		
		if (!(new File(gamsFileNameLabel.getText()).exists()) || (!new File(gamsFileNameLabel.getText()).isFile())){
			gamsFileNameLabel.setForeground(Color.red);
		}
		
		JPanel gamsPanel = new JPanel();
		gamsPanel.setOpaque(false);
		gamsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gamsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)) ;
		
		gamsPanel.add(new JLabel("Gams file")) ;
		gamsPanel.add(gamsFileNameLabel) ;
		AgpPushButton gamsFileButton = new AgpPushButton("Set file") ;
		gamsFileButton.addActionListener( new ActionListener() {
			public void  actionPerformed( ActionEvent e ) {
				gamsFileDialog() ;
			}
		} ) ;
		gamsPanel.add(gamsFileButton);
		  
		jp.add(gamsPanel) ;
		
		//
		// Ref File
		//
		
		fileName   = null; 
		// The ref file row reads Convert.reffile with the same null and empty fallback.
		if (GamsTrac.agpCapriIniFile != null) {
			fileName=GamsTrac.agpCapriIniFile.getProperty("Convert.reffile");
		}
		if (fileName == null) {
			fileName= " .. ";
		}else if (fileName.isEmpty()) {
			fileName= " .. ";
		}
		refFileNameLabel = new JTextArea(fileName);
		
		refFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));			
		refFileNameLabel.setPreferredSize(new Dimension(400, refFileNameLabel.getPreferredSize().height ));
		refFileNameLabel.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent keyEvent) {
                super.keyReleased(keyEvent);
    			if (new File(refFileNameLabel.getText()).exists() && new File(refFileNameLabel.getText()).isFile()) {
    				refFileNameLabel.setForeground(Color.black);
    				if (GamsTrac.agpCapriIniFile != null) {
    					// Stores under Convert.reffile, shared with refFileDialog.
    					GamsTrac.agpCapriIniFile.setProperty("Convert.reffile", refFileNameLabel.getText());
    				}
    			}else{
    				refFileNameLabel.setForeground(Color.red);
    			}
            }
        });    
		refFileNameLabel.setBackground(Color.white);        
		if (!(new File(refFileNameLabel.getText()).exists()) || (!new File(refFileNameLabel.getText()).isFile())){
			refFileNameLabel.setForeground(Color.red);
		}
		  
		JPanel refPanel = new JPanel();
		refPanel.setOpaque(false);
		refPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		refPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)) ;
		
		refPanel.add(new JLabel("Ref file")) ;
		refPanel.add(refFileNameLabel) ;
		AgpPushButton refFileButton = new AgpPushButton("Set file") ;
		refFileButton.addActionListener( new ActionListener() {
			public void  actionPerformed( ActionEvent e ) {
				refFileDialog() ;
			}
		} ) ;
		refPanel.add(refFileButton);
		  
		
		jp.add(refPanel) ;
		
		// Fill Files

		fileSelectionPanel.add(jp);
		
		// The grid holding one or two columns goes into the top panel, which is the only component
		// added to the content pane.
		topPanel.add(fileSelectionPanel);       
		
		
		getContentPane().add(topPanel) ; 
		// The frame is made a little larger than the panel's preferred size: 1200 plus 50 by 250
		// plus 10 gives 1250 by 260.
		setSize(new Dimension(topPanel.getPreferredSize().width+50, topPanel.getPreferredSize().height+10));
	}
	
	/**
	 * Opens a chooser for the dictionary file, starting at the directory of the stored path, and
	 * on approval stores and shows the absolute path only if the file exists.
	 */
	private void dictFileDialog() {
		File   dir   = null,file = null;
		
		if (GamsTrac.agpCapriIniFile != null){
			// The stored path is only a starting point: it may be relative or point to a file that
			// no longer exists.
			if (GamsTrac.agpCapriIniFile.getProperty("Convert.dictfile") != null) {
				file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.dictfile"));
				// For a bare file name such as dict.txt getParentFile returns null, and
				// JFileChooser then opens in its default directory.
				dir  = file.getParentFile();
			}
		}

		JFileChooser chooser = new JFileChooser( dir) ;
		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode( JFileChooser.FILES_ONLY ) ;
		// The txt filter is added to the chooser's list, so the user can still pick the accept-all
		// filter and choose another kind of file.
		AgpExtFilter myExtFilter = new AgpExtFilter( "txt" ) ;
		myExtFilter.setDescription( "dictionary file generated by convert" ) ;
		chooser.addChoosableFileFilter( myExtFilter ) ;
		chooser.setDialogTitle( "Choose the dictionary file to load" ) ;

		// Modal: this call blocks until the user approves or cancels, and cancel leaves both the
		// setting and the text area unchanged.
		int returnVal = chooser.showOpenDialog( this ) ;
		String fileName = "" ;
		if ( returnVal == JFileChooser.APPROVE_OPTION ) {
			fileName = new String( chooser.getSelectedFile().getAbsolutePath() ) ;
			// The chooser can return a typed name that does not exist, so existence is checked
			// here before anything is stored.
			if (chooser.getSelectedFile().exists())
			{
				if (GamsTrac.agpCapriIniFile != null) {
					GamsTrac.agpCapriIniFile.setProperty("Convert.dictfile",new File(fileName).getAbsolutePath());
				}
				// The text area is updated even when there is no settings object, so the display
				// can then differ from what is stored.
				dictFileNameLabel.setText(new File(fileName).getAbsolutePath());
			}
			else
				JOptionPane.showMessageDialog( this ,"Dictionary output must exist") ;
		}
	}
	/**
	 * iFile selects the slot from 0 to 4 and builds the key Convert.gdxFile plus iFile; it is only
	 * called from the GDX buttons, so gdxFileNameLabels has been created by then.
	 */
	private void gdxFileDialog(int iFile) {
		File   dir   = null,file = null;
		
		// The two null checks are joined with &&, so getProperty is never reached when the
		// settings object is missing.
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.gdxFile"+iFile) != null) {
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.gdxFile"+iFile));
			dir  = file.getParentFile();
		}
		
		JFileChooser chooser = new JFileChooser( dir) ;
		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode( JFileChooser.FILES_ONLY ) ;
		AgpExtFilter myExtFilter = new AgpExtFilter( "gdx" ) ;
		myExtFilter.setDescription( "gdx file with all symbols" ) ;
		chooser.addChoosableFileFilter( myExtFilter ) ;
		chooser.setDialogTitle( "Choose the GDX file to load" ) ;

		int returnVal = chooser.showOpenDialog( this ) ;
		String fileName = "" ;
		if ( returnVal == JFileChooser.APPROVE_OPTION ) {
			fileName = new String( chooser.getSelectedFile().getAbsolutePath() ) ;
			if (chooser.getSelectedFile().exists())
			{
				if (GamsTrac.agpCapriIniFile != null) {
					GamsTrac.agpCapriIniFile.setProperty("Convert.gdxFile"+iFile,new File(fileName).getAbsolutePath());
				}
				// Setting the text does not fire the key listener, so the colour is not updated
				// here and may stay red after a valid choice.
				gdxFileNameLabels[iFile].setText(new File(fileName).getAbsolutePath());
			}
			else
				JOptionPane.showMessageDialog( this ,"gdx file must exist") ;
		}
	}
	
	/**
	 * Same flow as the dictionary dialog, using key Convert.gamsfile and a gms filter.
	 */
	private void gamsFileDialog() {
		File   dir   = null,file = null;
		
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.gamsfile") != null) {
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.gamsfile"));
			dir  = file.getParentFile();
		}
		
		JFileChooser chooser = new JFileChooser( dir) ;
		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode( JFileChooser.FILES_ONLY ) ;
		AgpExtFilter myExtFilter = new AgpExtFilter( "gms" ) ;
		myExtFilter.setDescription( "gms file" ) ;
		chooser.addChoosableFileFilter( myExtFilter ) ;
		chooser.setDialogTitle( "Choose the gams file to load" ) ;

		int returnVal = chooser.showOpenDialog( this ) ;
		String fileName = "" ;
		if ( returnVal == JFileChooser.APPROVE_OPTION ) {
			fileName = new String( chooser.getSelectedFile().getAbsolutePath() ) ;
			if (chooser.getSelectedFile().exists())
			{
				if (GamsTrac.agpCapriIniFile != null) {
					GamsTrac.agpCapriIniFile.setProperty("Convert.gamsfile",new File(fileName).getAbsolutePath());
				}
				// Stored and shown as an absolute path, so a relative stored value becomes
				// absolute after one successful choice.
				gamsFileNameLabel.setText(new File(fileName).getAbsolutePath());
			}
			else
				JOptionPane.showMessageDialog( this ,"gams file must exist") ;
		}
	}
	
	/**
	 * Same flow for the ref file under Convert.reffile; it also offers a gms filter.
	 */
	private void refFileDialog() {
		File   dir   = null,file = null;
		
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.reffile") != null) {
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.reffile"));
			dir  = file.getParentFile();
		}
		
		JFileChooser chooser = new JFileChooser( dir) ;
		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode( JFileChooser.FILES_ONLY ) ;
		AgpExtFilter myExtFilter = new AgpExtFilter( "gms" ) ;
		myExtFilter.setDescription( "gms file" ) ;
		chooser.addChoosableFileFilter( myExtFilter ) ;
		chooser.setDialogTitle( "Choose the ref file to load" ) ;

		int returnVal = chooser.showOpenDialog( this ) ;
		String fileName = "" ;
		if ( returnVal == JFileChooser.APPROVE_OPTION ) {
			fileName = new String( chooser.getSelectedFile().getAbsolutePath() ) ;
			if (chooser.getSelectedFile().exists())
			{
				if (GamsTrac.agpCapriIniFile != null) {
					GamsTrac.agpCapriIniFile.setProperty("Convert.reffile",new File(fileName).getAbsolutePath());
				}
				refFileNameLabel.setText(new File(fileName).getAbsolutePath());
			}
			else
				JOptionPane.showMessageDialog( this ,"ref file must exist") ;
		}
	}
	
	/**
	 * Same flow for the convert output file under Convert.convertfile, with a gms filter.
	 */
	private void convertFileDialog() {
		File   dir   = null,file = null;
		
		if (GamsTrac.agpCapriIniFile != null) {
			if (GamsTrac.agpCapriIniFile.getProperty("Convert.convertfile") != null) {
				file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.convertfile"));
				dir  = file.getParentFile();
			}
		}
		
		JFileChooser chooser = new JFileChooser( dir) ;
		chooser.setFileSelectionMode( JFileChooser.FILES_ONLY ) ;
		chooser.setSelectedFile(file);
		AgpExtFilter myExtFilter = new AgpExtFilter( "gms" ) ;
		myExtFilter.setDescription( "gams file generated by convert" ) ;
		chooser.addChoosableFileFilter( myExtFilter ) ;
		chooser.setDialogTitle( "Choose the convert output to load" ) ;

		int returnVal = chooser.showOpenDialog( this ) ;
		String fileName = "" ;
		if ( returnVal == JFileChooser.APPROVE_OPTION ) {
			fileName = new String( chooser.getSelectedFile().getAbsolutePath()) ;
			if (chooser.getSelectedFile().exists())
			{
				if (GamsTrac.agpCapriIniFile != null) {
					GamsTrac.agpCapriIniFile.setProperty("Convert.convertfile", new File(fileName).getAbsolutePath());
				}
				convertFileNameLabel.setText(new File(fileName).getAbsolutePath());
			}
			else
				JOptionPane.showMessageDialog( this ,"Convert output must exist") ;
		}
	}
	
	/**
	 * Same flow for the GDX file from before the solve, key Convert.outputBefore, with a gdx
	 * filter.
	 */
	private void convertOutputBeforeFileDialog() {
		File   dir   = null,file = null;
		
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.outputBefore") != null) {
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.outputBefore"));
			dir  = file.getParentFile();
		}
		
		JFileChooser chooser = new JFileChooser( dir) ;
		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode( JFileChooser.FILES_ONLY ) ;
		AgpExtFilter myExtFilter = new AgpExtFilter( "gdx" ) ;
		myExtFilter.setDescription( "gdx file" ) ;
		chooser.addChoosableFileFilter( myExtFilter ) ;
		chooser.setDialogTitle( "Choose the gdx file from CONVERT before the model solve to load" ) ;

		int returnVal = chooser.showOpenDialog( this ) ;
		String fileName = "" ;
		if ( returnVal == JFileChooser.APPROVE_OPTION ) {
			fileName = new String( chooser.getSelectedFile().getAbsolutePath() ) ;
			if (chooser.getSelectedFile().exists())
			{
				if (GamsTrac.agpCapriIniFile != null) {
					GamsTrac.agpCapriIniFile.setProperty("Convert.outputBefore",new File(fileName).getAbsolutePath());
				}
				convertOutputBeforeFileNameLabel.setText(new File(fileName).getAbsolutePath());
			}
			else
				JOptionPane.showMessageDialog( this ,"GDX file from CONVERT must exist") ;
		}
	}
	
	/**
	 * Same flow for the GDX file from after the solve, key Convert.outputAfter, with a gdx filter;
	 * a missing file gives a message and changes nothing.
	 */
	private void convertOutputAfterFileDialog() {
		File   dir   = null,file = null;
		
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.outputAfter") != null) {
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.outputAfter"));
			dir  = file.getParentFile();
		}
		
		JFileChooser chooser = new JFileChooser( dir) ;
		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode( JFileChooser.FILES_ONLY ) ;
		AgpExtFilter myExtFilter = new AgpExtFilter( "gdx" ) ;
		myExtFilter.setDescription( "gdx file" ) ;
		chooser.addChoosableFileFilter( myExtFilter ) ;
		chooser.setDialogTitle( "Choose the gdx file from CONVERT before the model solve to load" ) ;

		int returnVal = chooser.showOpenDialog( this ) ;
		String fileName = "" ;
		if ( returnVal == JFileChooser.APPROVE_OPTION ) {
			fileName = new String( chooser.getSelectedFile().getAbsolutePath() ) ;
			if (chooser.getSelectedFile().exists())
			{
				if (GamsTrac.agpCapriIniFile != null) {
					GamsTrac.agpCapriIniFile.setProperty("Convert.outputAfter",new File(fileName).getAbsolutePath());
				}
				// As in the other dialogs, the text is replaced without running the key listener's
				// check, so the foreground colour is left as it was.
				convertOutputAfterFileNameLabel.setText(new File(fileName).getAbsolutePath());
			}
			else
				JOptionPane.showMessageDialog( this ,"GDX file from CONVERT must exist") ;
		}
	}

}
