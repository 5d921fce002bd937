/*
 * Builds a dockable panel where the user views and sets the paths of the model's input and output
 * files, each kept as a "Convert."-prefixed property of GamsTrac.agpCapriIniFile. The constructor
 * calls showMe, which creates a text area and a "Set file" button per file, plus five GDX rows
 * when the parent's useGDX flag is set, and then calls setFileNames to load the stored paths into
 * the fields. Two routes write a path back: a key listener that stores typed text once it names an
 * existing regular file, and per-field chooser dialogs that store the absolute path of an existing
 * selected file. Red text marks a path that was not an existing file when it was last checked.
 */
package de.brisavia.gamstrac1;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.utils.AgpExtFilter;

import java.awt.Color;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Dialog for choosing the files which contain the model state.
 */
public class FileSelDockable
		extends
			DefaultSingleCDockable
{
	/**
   * Instance of the GamsTrac.  
   */
	private GamsTrac		gamsTrac;
	

	/**
	 * Holds the path stored under "Convert.gamsfile"; created in showMe, so it is null until
	 * showMe has run.
	 */
	JTextArea gamsFileNameLabel;

	/**
	 * Holds the path stored under "Convert.convertfile", read and written by setFileNames, its key
	 * listener and convertFileDialog.
	 */
	JTextArea convertFileNameLabel;

	/**
	 * Holds the path stored under "Convert.dictfile", read and written by setFileNames, its key
	 * listener and dictFileDialog.
	 */
	JTextArea dictFileNameLabel;

	/**
	 * Holds the path stored under "Convert.reffile", which refFileDialog browses with the same
	 * "gms" filter as the gams file.
	 */
	JTextArea refFileNameLabel;

	/**
	 * Holds the path stored under "Convert.outputBefore", the GDX file the label describes as
	 * written before the model solve.
	 */
	JTextArea convertOutputBeforeFileNameLabel;
	
	/**
	 * Holds the path stored under "Convert.outputAfter", the GDX file the label describes as
	 * written after the model solve.
	 */
	JTextArea convertOutputAfterFileNameLabel;

	/**
	 * Allocated with five entries only when gamsTrac.useGDX is true and null otherwise; entry i is
	 * bound to the key "Convert.gdxFile" + i, so index 2 maps to "Convert.gdxFile2".
	 */
	JTextArea[] gdxFileNameLabels;
	
	/**
	 * Constructor: contains basic setup.
	 * @param frame
	 * @param Parent instance of the GamsTrac class
	 */
	protected FileSelDockable(final Frame frame, final GamsTrac Parent)
	{
		// The string passed to the superclass is the dockable's identifier, while setTitleText
		// sets the caption shown to the user.
		super("File Selection");
		
    // The parent must be stored before showMe runs, because showMe reads gamsTrac.useGDX to decide
    // whether to build the GDX rows.
    this.setTitleText("File selection");
		
		//keep reference to the GamsTrac
		this.gamsTrac = Parent;
		
		
		// initialize dialog
		this.showMe(this);
	}
	
	
	/**
	 * display file names in text fields.
	 */
	protected void setFileNames()
	{
		
		// gdx files block
		if (this.gamsTrac.useGDX) {
			// Guarded by useGDX because gdxFileNameLabels is only allocated under the same flag;
			// without the guard this loop would index a null array.
			for (int iFile = 0; iFile < 5; iFile++)
				setField(gdxFileNameLabels[iFile], "gdxFile" + iFile);
		}
		
		// convert block
		setField(convertFileNameLabel, "convertfile");
		
		// dictionary block
		setField(dictFileNameLabel, "dictfile");
		
		// convert output before block
		setField(convertOutputBeforeFileNameLabel, "outputBefore");
		
		// Convert output after block
		setField(convertOutputAfterFileNameLabel, "outputAfter");
		
		// gams file
		setField(gamsFileNameLabel, "gamsfile");
		
		// reference file
		setField(refFileNameLabel, "reffile");
		
	}
	
	/**
	 * for one field display the file if yet defined in Capri.ini
	 */
	private void setField (JTextArea label, String fileType) {
		// Looks up "Convert." + fileType, so "dictfile" reads the property "Convert.dictfile";
		// with no ini file loaded, the lookup is skipped and the placeholder is used.
		String fileName = null;
		
		if (GamsTrac.agpCapriIniFile != null)
			fileName = GamsTrac.agpCapriIniFile.getProperty("Convert." + fileType);
		
		// A missing key and an empty value both show " .. ", which is not an existing file and
		// therefore turns the field red below.
		if (fileName == null)
			fileName = " .. ";
		else if (fileName.isEmpty())
			fileName = " .. ";
			
		label.setText(fileName);
		// The background is forced to white, but the foreground is only ever set to red here.
		label.setBackground(Color.white);

		// A field turns red when its path is not an existing file, as the key listener does; this
		// method never resets it to black, which only the key listener does.
		if (!new File(label.getText()).exists() || !new File(label.getText()).isFile())
			label.setForeground(Color.red);
		
	}
	
	/**
	 * builds the panels with the file name fields and their selection buttons
	 * 
	 * @param cPane dockable the panels are placed in
	 */
	protected void showMe(DefaultSingleCDockable cPane)
	{		
		// The cPane argument is not used; every panel ends up in this dockable through the add
		// call at the end.
		JPanel topPanel = new JPanel();
    topPanel.setBackground(AgpGUIColors.creme);

		// UIManager defaults are global, so this width applies to scroll bars created afterwards
		// anywhere in the application, not just in this panel.
		UIManager.put("ScrollBar.width", new Integer(12));
		
		JPanel fileSelectionPanel = new JPanel();
		fileSelectionPanel
				.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// With a fixed row count, GridLayout ignores the column count, so the GDX block (if
		// present) and the six-row block sit side by side in one row of equal-width cells.
		fileSelectionPanel.setLayout(new GridLayout(1, 3));
		fileSelectionPanel.setOpaque(false);

		// gdx files
		if (this.gamsTrac.useGDX) {
			JPanel jp = new JPanel();
			// Five rows, one per GDX field, matching the array size and the loop bound in
			// setFileNames.
			jp.setLayout(new GridLayout(5, 1));
			
			final JPanel gdxPanel = new JPanel();
			gdxPanel.setOpaque(false);
			gdxPanel
					.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			gdxPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)); // center,
																	// hgap,
																	// vgap
			gdxPanel.add(new JLabel("GDX files"));
			
			gdxFileNameLabels = new JTextArea[5];
			for (int iFile = 0; iFile < 5; iFile++) {
				// The anonymous listeners below need an effectively final copy of the loop index;
				// j fixes which array slot and which "Convert.gdxFile" key each listener uses.
				final int j = iFile;
				JPanel jp1 = new JPanel();
				
				gdxFileNameLabels[iFile] = new JTextArea("");
				gdxFileNameLabels[iFile].setBorder(BorderFactory.createLineBorder(Color.black));
				// The width is fixed at 400 pixels while the height keeps the text area's one-line
				// preferred height, so long paths do not widen the row.
				gdxFileNameLabels[iFile].setPreferredSize(new Dimension(400, gdxFileNameLabels[iFile].getPreferredSize().height));
				gdxFileNameLabels[iFile].addKeyListener(new KeyAdapter()
				{
					@Override
					public void keyReleased(KeyEvent keyEvent) {
						super.keyReleased(keyEvent);
						// Checked on every key release, so while a path is half typed the field
						// stays red and the stored property keeps its old value; only a complete
						// path to an existing regular file is written back.
						if (new File(gdxFileNameLabels[j].getText()).exists()
								&& new File(gdxFileNameLabels[j].getText()).isFile())
						{
							gdxFileNameLabels[j].setForeground(Color.black);
							if (GamsTrac.agpCapriIniFile != null)
								GamsTrac.agpCapriIniFile.setProperty("Convert.gdxFile" + j,
										gdxFileNameLabels[j].getText());
						}
						else gdxFileNameLabels[j].setForeground(Color.red);
					}
				});
				jp1.add(gdxFileNameLabels[iFile]);
				
				AgpPushButton gdxFileButton = new AgpPushButton("Set file");
				// Each button opens the chooser for its own slot, so button 3 updates
				// gdxFileNameLabels[3] and "Convert.gdxFile3".
				gdxFileButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(final ActionEvent e)
					{
						gdxFileDialog(j);
					}
				});
				jp1.add(gdxFileButton);
				jp.add(jp1);
			}
			
			gdxPanel.add(jp);
			
			fileSelectionPanel.add(gdxPanel);
		}
		
		JPanel jp = new JPanel();
		// Six rows, filled in order: convert output, dictionary, output before solve, output after
		// solve, gams file and ref file.
		jp.setLayout(new GridLayout(6, 1));
		
		// convert gams output file
		final JPanel convertPanel = new JPanel();
		convertPanel
				.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		convertPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)); // center,
																// hgap, vgap
		convertPanel.add(new JLabel("Convert gams output"));
		convertPanel.setOpaque(false);
		
		convertFileNameLabel = new JTextArea("");
		convertFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		convertFileNameLabel.setPreferredSize(new Dimension(400, convertFileNameLabel.getPreferredSize().height));
		convertFileNameLabel.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				// Same rule as the GDX fields: text becomes black and is saved under
				// "Convert.convertfile" only when it names an existing regular file.
				if (new File(convertFileNameLabel.getText()).exists()
						&& new File(convertFileNameLabel.getText()).isFile())
				{
					convertFileNameLabel.setForeground(Color.black);
					if (GamsTrac.agpCapriIniFile != null)
						GamsTrac.agpCapriIniFile.setProperty("Convert.convertfile",
								convertFileNameLabel.getText());
				}
				else convertFileNameLabel.setForeground(Color.red);
			}
		});
		convertPanel.add(convertFileNameLabel);
		
		AgpPushButton convertFileButton = new AgpPushButton("Set file");
		convertFileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				convertFileDialog();

			}
		});
		convertPanel.add(convertFileButton);
		jp.add(convertPanel);

		// dictionary file
		final JPanel dictPanel = new JPanel();
		dictPanel
				.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		dictPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)); // center,
																// hgap, vgap
		dictPanel.setOpaque(false);
		
		dictFileNameLabel = new JTextArea("");
		dictFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		dictFileNameLabel.setPreferredSize(new Dimension(400, dictFileNameLabel.getPreferredSize().height));
		dictFileNameLabel.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				if (new File(dictFileNameLabel.getText()).exists()
						&& new File(dictFileNameLabel.getText()).isFile())
				{
					dictFileNameLabel.setForeground(Color.black);
					if (GamsTrac.agpCapriIniFile != null)
						GamsTrac.agpCapriIniFile.setProperty("Convert.dictfile",
								dictFileNameLabel.getText());
				}
				else dictFileNameLabel.setForeground(Color.red);
			}
		});
		
		// The caption is added before the text area so it appears to its left in the flow layout.
		dictPanel.add(new JLabel("Dictionary file"));
		dictPanel.add(dictFileNameLabel);
		
		AgpPushButton dictFileButton = new AgpPushButton("Set file");
		dictFileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{

				dictFileDialog();
			}
		});
		dictPanel.add(dictFileButton);
		jp.add(dictPanel);
		
		// convert output before file
		final JPanel convertOutputBefore = new JPanel();
		convertOutputBefore
				.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		convertOutputBefore.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)); // center,
																// hgap, vgap
		convertOutputBefore.setOpaque(false);
	
		convertOutputBeforeFileNameLabel = new JTextArea("");
		convertOutputBeforeFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		convertOutputBeforeFileNameLabel.setPreferredSize(new Dimension(400, convertOutputBeforeFileNameLabel.getPreferredSize().height));
		convertOutputBeforeFileNameLabel.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				// Saves under "Convert.outputBefore" only for an existing regular file; a
				// directory path stays red, as isFile rejects it.
				if (new File(convertOutputBeforeFileNameLabel.getText()).exists()
						&& new File(convertOutputBeforeFileNameLabel.getText()).isFile())
				{
					convertOutputBeforeFileNameLabel.setForeground(Color.black);
					if (GamsTrac.agpCapriIniFile != null)
						GamsTrac.agpCapriIniFile.setProperty("Convert.outputBefore",
								convertOutputBeforeFileNameLabel.getText());
				}
				else convertOutputBeforeFileNameLabel.setForeground(Color.red);
			}
		});
		
		convertOutputBefore.add(new JLabel("GDX file from CONVERT, before model solve"));
		convertOutputBefore.add(convertOutputBeforeFileNameLabel);
		
		AgpPushButton convertOutputBeforeFileButton = new AgpPushButton("Set file");
		convertOutputBeforeFileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				convertOutputBeforeFileDialog();

			}
		});

		convertOutputBefore.add(convertOutputBeforeFileButton);
		jp.add(convertOutputBefore);
		
		
		// convert output after file
		final JPanel convertOutputAfter = new JPanel();
		convertOutputAfter
				.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		convertOutputAfter.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)); // center,
																// hgap, vgap
		convertOutputAfter.setOpaque(false);
		
		convertOutputAfterFileNameLabel = new JTextArea("");
		convertOutputAfterFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		convertOutputAfterFileNameLabel.setPreferredSize(new Dimension(400, convertOutputAfterFileNameLabel.getPreferredSize().height));
		convertOutputAfterFileNameLabel.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				if (new File(convertOutputAfterFileNameLabel.getText()).exists()
						&& new File(convertOutputAfterFileNameLabel.getText()).isFile())
				{
					convertOutputAfterFileNameLabel.setForeground(Color.black);
					if (GamsTrac.agpCapriIniFile != null)
						GamsTrac.agpCapriIniFile.setProperty("Convert.outputAfter",
								convertOutputAfterFileNameLabel.getText());
				}
				else convertOutputAfterFileNameLabel.setForeground(Color.red);
			}
		});
		
		convertOutputAfter.add(new JLabel("GDX file from CONVERT, after model solve"));
		convertOutputAfter.add(convertOutputAfterFileNameLabel);
		
		AgpPushButton convertOutputAfterFileButton = new AgpPushButton("Set file");
		convertOutputAfterFileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				convertOutputAfterFileDialog();

			}
		});

		convertOutputAfter.add(convertOutputAfterFileButton);
		jp.add(convertOutputAfter);
		
		// gams file
		gamsFileNameLabel = new JTextArea("");
		gamsFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		gamsFileNameLabel.setPreferredSize(new Dimension(400, gamsFileNameLabel.getPreferredSize().height));
		gamsFileNameLabel.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				// Typing a valid path here saves it straight into the ini properties; it does not
				// go through gamsFileDialog.
				if (new File(gamsFileNameLabel.getText()).exists()
						&& new File(gamsFileNameLabel.getText()).isFile())
				{
					gamsFileNameLabel.setForeground(Color.black);
					if (GamsTrac.agpCapriIniFile != null)
						GamsTrac.agpCapriIniFile.setProperty("Convert.gamsfile",
								gamsFileNameLabel.getText());
				}
				else gamsFileNameLabel.setForeground(Color.red);
			}
		});

		final JPanel gamsPanel = new JPanel();
		gamsPanel.setOpaque(false);
		gamsPanel
				.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gamsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)); // center,
																// hgap, vgap
		gamsPanel.add(new JLabel("Gams file"));
		gamsPanel.add(gamsFileNameLabel);
		
		AgpPushButton gamsFileButton = new AgpPushButton("Set file");
		gamsFileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				gamsFileDialog();

			}
		});

		gamsPanel.add(gamsFileButton);
		jp.add(gamsPanel);
		
		
		// ref file
		refFileNameLabel = new JTextArea("");
		refFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		refFileNameLabel.setPreferredSize(new Dimension(400, refFileNameLabel.getPreferredSize().height));
		refFileNameLabel.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				// The ref field follows the same validation and save rule, using the key
				// "Convert.reffile".
				if (new File(refFileNameLabel.getText()).exists()
						&& new File(refFileNameLabel.getText()).isFile())
				{
					refFileNameLabel.setForeground(Color.black);
					if (GamsTrac.agpCapriIniFile != null)
						GamsTrac.agpCapriIniFile.setProperty("Convert.reffile",
								refFileNameLabel.getText());
				}
				else refFileNameLabel.setForeground(Color.red);
			}
		});
		
		final JPanel refPanel = new JPanel();
		refPanel.setOpaque(false);
		refPanel
				.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		refPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0)); // center,
																// hgap, vgap
		refPanel.add(new JLabel("Ref file"));
		refPanel.add(refFileNameLabel);
		
		AgpPushButton refFileButton = new AgpPushButton("Set file");
		refFileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				refFileDialog();

			}
		});

		refPanel.add(refFileButton);
		jp.add(refPanel);
		
		fileSelectionPanel.add(jp);

		// Must come after every text area is created, because setFileNames writes into each field
		// and would hit null references if called earlier.
		setFileNames();
		
		topPanel.add(fileSelectionPanel);
		// topPanel with its creme background is the only component added to the dockable; the
		// nested panels are transparent via setOpaque(false) so that background shows through.
		this.add(topPanel);
	}

	
	/**
	 * dialog for dictionary file, display the file one has chosen
	 */
	private void dictFileDialog()
	{
		File dir = null;
		File file = null;

		// The stored path seeds both the preselected file and the starting folder; without a
		// stored value, dir stays null and JFileChooser opens in the user's default directory.
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.dictfile") != null)
		{
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.dictfile"));
			dir = file.getParentFile();
		}

		JFileChooser chooser = new JFileChooser(dir);

		// Passing null when nothing is stored leaves the chooser with no preselected file.
		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		AgpExtFilter myExtFilter = new AgpExtFilter("txt");
		myExtFilter.setDescription("dictionary file generated by convert");
		// addChoosableFileFilter makes the txt filter the active one while the accept-all filter
		// stays selectable, so other extensions can still be picked.
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the dictionary file to load");

		// Blocks until the user confirms or cancels; cancel or error skips the update, leaving the
		// ini property and the field unchanged.
		int returnVal = chooser.showOpenDialog(this.getContentPane());

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			
			// An open dialog can still return a typed name that does not exist, so existence is
			// checked before anything is stored.
			if (chooser.getSelectedFile().exists())
			{
				// The ini property and the field both receive the absolute path, so the stored
				// value and the shown value agree.
				if (GamsTrac.agpCapriIniFile != null)
					GamsTrac.agpCapriIniFile.setProperty("Convert.dictfile", new File(fileName).getAbsolutePath());
				dictFileNameLabel.setText(new File(fileName).getAbsolutePath());
			}
			else
			{
				// On a missing file only this message is shown; nothing is stored and the field
				// keeps its previous text.
				JOptionPane.showMessageDialog(this.getContentPane(), "Dictionary output must exist");
			}

		}
	}

	/**
	 * dialog for all gdx file, display the file one has chosen
	 */
	private void gdxFileDialog(int iFile)
	{
		File dir = null;
		File file = null;
		
		// Prefers the file stored for this slot; if none is stored, the "resdir" property supplies
		// just a starting folder with no preselected file.
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.gdxFile"+ iFile) != null)
		{
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.gdxFile"+ iFile));
			dir = file.getParentFile();
		}
		else if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("resdir") != null)
		{
			dir = new File(GamsTrac.agpCapriIniFile.getProperty("resdir"));
		}

		// A "resdir" value that is not an existing directory is handled by JFileChooser itself,
		// which falls back to its default directory.
		JFileChooser chooser = new JFileChooser(dir);

		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		AgpExtFilter myExtFilter = new AgpExtFilter("gdx");
		myExtFilter.setDescription("gdx file with all symbols");
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the GDX file to load");

		int returnVal = chooser.showOpenDialog(this.getContentPane());

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			
			if (chooser.getSelectedFile().exists())
			{
				// Writes under the slot's own key, so choosing a file for slot 0 never touches
				// "Convert.gdxFile1" to "Convert.gdxFile4".
				if (GamsTrac.agpCapriIniFile != null)
					GamsTrac.agpCapriIniFile.setProperty("Convert.gdxFile"+ iFile, new File(fileName).getAbsolutePath());
				gdxFileNameLabels[iFile].setText(new File(fileName).getAbsolutePath());
			}
			else
			{
				JOptionPane.showMessageDialog(this.getContentPane(), "gdx file must exist");
			}
		}
	}

	/**
	 * dialog for gams file, display the file one has chosen
	 */
	private void gamsFileDialog()
	{
		File dir = null;
		File file = null;
		// Starts the chooser from the folder of the stored gams path when one exists, otherwise
		// from the default directory.
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.gamsfile") != null)
		{
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.gamsfile"));
			dir = file.getParentFile();
		}

		JFileChooser chooser = new JFileChooser(dir);

		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		AgpExtFilter myExtFilter = new AgpExtFilter("gms");
		myExtFilter.setDescription("gms file");
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the gams file to load");

		int returnVal = chooser.showOpenDialog(this.getContentPane());

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			
			if (chooser.getSelectedFile().exists())
			{
				if (GamsTrac.agpCapriIniFile != null)
					GamsTrac.agpCapriIniFile.setProperty("Convert.gamsfile", new File(fileName).getAbsolutePath());
				gamsFileNameLabel.setText(new File(fileName).getAbsolutePath());
			}
			else
			{
				JOptionPane.showMessageDialog(this.getContentPane(), "gams file must exist");
			}

		}
	}


	/**
	 * dialog for ref file, display the file one has chosen
	 */
	private void refFileDialog()
	{
		File dir = null;
		File file = null;
		// Uses the "Convert.reffile" key for both the starting location and the saved result.
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.reffile") != null)
		{
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.reffile"));
			dir = file.getParentFile();
		}

		JFileChooser chooser = new JFileChooser(dir);

		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// The ref file is filtered as a "gms" file, the same extension as the gams file.
		AgpExtFilter myExtFilter = new AgpExtFilter("gms");
		myExtFilter.setDescription("gms file");
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the ref file to load");

		int returnVal = chooser.showOpenDialog(this.getContentPane());

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			
			if (chooser.getSelectedFile().exists())
			{
				if (GamsTrac.agpCapriIniFile != null)
					GamsTrac.agpCapriIniFile.setProperty("Convert.reffile", new File(fileName).getAbsolutePath());
				refFileNameLabel.setText(new File(fileName).getAbsolutePath());
			}
			else
			{
				JOptionPane.showMessageDialog(this.getContentPane(), "ref file must exist");
			}

		}
	}


	
	/**
	 * dialog for convert output, display the file one has chosen
	 */
	private void convertFileDialog()
	{
		String fileName;
		File dir = null;
		File file = null;
		// Only the stored "Convert.convertfile" value seeds the chooser; unlike the GDX dialog
		// there is no "resdir" fallback.
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.convertfile") != null)
		{
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.convertfile"));
			dir = file.getParentFile();
		}
		// Here the selection mode is set before the preselected file, the reverse of the other
		// dialogs; both settings are in place before the dialog is shown.
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setSelectedFile(file);
		AgpExtFilter myExtFilter = new AgpExtFilter("gms");
		myExtFilter.setDescription("gams file generated by convert");
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the convert output to load");

		int returnVal = chooser.showOpenDialog(this.getContentPane());

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			// The absolute path of the chosen file is what gets stored and displayed, even if the
			// user typed a relative name.
			fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			
			if (chooser.getSelectedFile().exists())
			{
				if (GamsTrac.agpCapriIniFile != null)
					GamsTrac.agpCapriIniFile.setProperty("Convert.convertfile", new File(fileName).getAbsolutePath());
				convertFileNameLabel.setText(new File(fileName).getAbsolutePath());
			}
			else
			{
				JOptionPane.showMessageDialog(this.getContentPane(), "Convert output must exist");
			}

		}
	}

	/**
	 * dialog for GDX output from convert before model is solved
	 */
	private void convertOutputBeforeFileDialog()
	{
		File dir = null;
		File file = null;
		
		// Seeds the chooser from "Convert.outputBefore", the same key setFileNames and the field's
		// key listener use.
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.outputBefore") != null)
		{
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.outputBefore"));
			dir = file.getParentFile();
		}

		JFileChooser chooser = new JFileChooser(dir);

		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// Filters on "gdx", since both CONVERT output fields hold GDX files rather than gms files.
		AgpExtFilter myExtFilter = new AgpExtFilter("gdx");
		myExtFilter.setDescription("gdx file");
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the gdx file from CONVERT before the model solve to load");

		int returnVal = chooser.showOpenDialog(this.getContentPane());

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			
			if (chooser.getSelectedFile().exists())
			{
				if (GamsTrac.agpCapriIniFile != null)
					GamsTrac.agpCapriIniFile.setProperty("Convert.outputBefore", new File(fileName).getAbsolutePath());
				convertOutputBeforeFileNameLabel.setText(new File(fileName).getAbsolutePath());
			}
			else
			{
				JOptionPane.showMessageDialog(this.getContentPane(), "GDX file from CONVERT must exist");
			}

		}
	}

	/**
	 * dialog for GDX output from convert after model is solved
	 */
	private void convertOutputAfterFileDialog()
	{
		File dir = null;
		File file = null;
		
		// Seeds the chooser from "Convert.outputAfter", the same key setFileNames and the field's
		// key listener use.
		if (GamsTrac.agpCapriIniFile != null && GamsTrac.agpCapriIniFile.getProperty("Convert.outputAfter") != null)
		{
			file = new File(GamsTrac.agpCapriIniFile.getProperty("Convert.outputAfter"));
			dir = file.getParentFile();
		}

		JFileChooser chooser = new JFileChooser(dir);

		chooser.setSelectedFile(file);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		AgpExtFilter myExtFilter = new AgpExtFilter("gdx");
		myExtFilter.setDescription("gdx file");
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the gdx file from CONVERT after the model solve to load");

		int returnVal = chooser.showOpenDialog(this.getContentPane());

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			
			if (chooser.getSelectedFile().exists())
			{
				// The saved path reaches the ini properties only when agpCapriIniFile is loaded;
				// the field is updated either way.
				if (GamsTrac.agpCapriIniFile != null)
					GamsTrac.agpCapriIniFile.setProperty("Convert.outputAfter", new File(fileName).getAbsolutePath());
				convertOutputAfterFileNameLabel.setText(new File(fileName).getAbsolutePath());
			}
			else
			{
				// Shares its message text with the before-solve dialog, so the message alone does
				// not tell which of the two fields was being set.
				JOptionPane.showMessageDialog(this.getContentPane(), "GDX file from CONVERT must exist");
			}

		}
	}
}
