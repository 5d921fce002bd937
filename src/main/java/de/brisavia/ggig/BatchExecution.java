/*
 * Builds a Swing panel for choosing a batch text file and a directory for reference and expand
 * files, then runs that batch on a SwingWorker thread while its output goes to a console area
 * below the panel. The dialogs store their choices as properties in the ini file object taken from
 * GUI. When a run starts, doInBackground reads those properties back to configure a GamsStarter,
 * an RStarter and a BatchTaskHandler before calling parseAndExecute. The stop buttons forward to
 * the handler held by the current worker, and a stop that arrives before that handler exists is
 * remembered and applied once it is created. main builds the GUI from command-line arguments and,
 * given a readable batch file, starts it at once and exits when the run ends.
 */
package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.GUIElements.GuiHelperFunctions;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.utils.AgpExtFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * GUI for starting or stopping the batch execution,
 *  viewing and editing the batch file.
 */


public class BatchExecution extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Replaced with gui.getIniFile() at each run start, so after a run the dialogs write into
	 * whatever object GUI returned then.
	 */
	private AgpCapriIniFile myAgpCapriIniFile;

	private AgpJLabel  batchFileNameLabel;
	private AgpJLabel  docDirLabel;
	private AgpJLabel  docDirNameLabel;
	private AgpJLabel progressLabel;

	private GUI  gui;


	/**
	 * doInBackground runs on a worker thread and done on the event dispatch thread; the Integer
	 * result is 0 whenever the run returns normally, so failure is seen only as an exception from
	 * get in done.
	 */
	private class BatchExecute extends SwingWorker<Integer, Integer> {

		/**
		 * Public so the button handlers and openHTML can reach it; it stays null until
		 * doInBackground creates it.
		 */
		public BatchTaskHandler batchTaskHandler=null;
		/**
		 * Remembers a stop that came before the handler existed; written and read only under this
		 * worker's lock.
		 */
		private boolean stopRequested=false;
		/**
		 * Locks the same monitor as the block in doInBackground, so a stop either reaches the new
		 * handler or sets the flag before that block checks it.
		 */
		public synchronized void stop(){
			if (batchTaskHandler==null) {
				stopRequested=true;
				return;
			}
			batchTaskHandler.stop();
		}

		/**
		 * The deferred path only sets the same flag, which doInBackground answers with stop(), not
		 * stopImmediately().
		 */
		public synchronized void stopImmediately(){
			if (batchTaskHandler==null) {
				stopRequested=true;
				return;
			}
			batchTaskHandler.stopImmediately();
		}

		@Override
		public Integer doInBackground() {
			myAgpCapriIniFile=gui.getIniFile();

			GamsStarter gamsStarter=new GamsStarter();
			// The value goes through Integer.parseInt, so a non-numeric setting throws, ends
			// doInBackground and is reported by done.
			if (myAgpCapriIniFile.getProperty("numberOfProcessors")!=null) {
				gamsStarter.setNumberOfProcessors(Integer.parseInt(gui.getIniFile().getProperty("numberOfProcessors")));
			}
			// Creating the handler and checking the flag under one lock closes the gap in which a
			// stop request could be lost.
			synchronized (this) {
				batchTaskHandler = new BatchTaskHandler(gui, gamsStarter);
				if (stopRequested) {
					batchTaskHandler.stop();
				}
			}
			if (myAgpCapriIniFile.getProperty("editor")!=null) {
				batchTaskHandler.setEditorCall(myAgpCapriIniFile.getProperty("editor") );
			}

			RStarter rStarter	= new RStarter();
			GamsStarter.s_id=0;
			batchTaskHandler.setRStarter(rStarter);
			gamsStarter.setExpRefDir(myAgpCapriIniFile.getProperty("builddoc.refDir"));
			gamsStarter.setBatchTaskHandler(batchTaskHandler);
			// Both expand and reference generation follow the one checkbox, so they are on or off
			// together.
			gamsStarter.setGenerateExpFile(generateDocInfoCheckBox.isSelected());
			gamsStarter.setGenerateRefFile(generateDocInfoCheckBox.isSelected());

			agpConsoleArea.setVisible(true);
			gamsStarter.setAgpConsoleArea(agpConsoleArea);
			rStarter.setAgpConsoleArea(agpConsoleArea);
			batchTaskHandler.setOnlyCompileAllowed(onlyCompileAllowedCheckBox.isSelected());
			batchTaskHandler.setAgpConsoleArea(agpConsoleArea);
			batchTaskHandler.setProgressLabel(progressLabel);
			// Read at run start; the file button is disabled during a run, so the file cannot
			// change under a running batch.
			String fileToExecute=myAgpCapriIniFile.getProperty("lastBatchExecutionFile");
			// done runs only after this call returns, so the buttons stay disabled until then.
			batchTaskHandler.parseAndExecute(fileToExecute);
			return  0;
		}
		@Override
		protected void done() {
			// Re-enables only the two controls that startBatchExecution disabled; the stop and
			// kill buttons keep their state.
			batchFileButton.setEnabled(true);
			startButton.setEnabled(true);

			int exitStatus=0;
			// get rethrows any exception from doInBackground wrapped in an ExecutionException, so
			// the dialog text carries the wrapped cause.
			try {
				get();
			} catch (Exception e) {
				e.printStackTrace();
				exitStatus=1;
				// Unattended runs skip the modal dialog so it cannot hold up the exit below.
				if (!closeAfterDone) {
					JOptionPane.showMessageDialog(BatchExecution.this, "Batch execution failed: "+e.getMessage());
				}
			}
			// Set only by main when a readable batch file was passed on the command line. The
			// program then exits once the run ends, with a non-zero status if the run threw.
			if (closeAfterDone) {
				gui.parentFrame.setVisible(false);
				gui.parentFrame.dispose();
				System.exit(exitStatus);
			}
		}
	}
	/**
	 * Set only by main, and only when a readable batch file was given.
	 */
	private boolean closeAfterDone=false;

	private AgpPushButton startButton;
	private AgpPushButton stopButton;
	private AgpPushButton killButton;
	private AgpPushButton killCurButton;
	private AgpPushButton batchFileButton;
	private AgpPushButton docDirButton;
	private AgpPushButton openHTMLButton;
	private AgpConsoleArea agpConsoleArea;
	private AgpPushButton openbatchtxtFileButton;
	private JCheckBox generateDocInfoCheckBox;
	private JCheckBox onlyCompileAllowedCheckBox;




	/**
	 * Opens in the parent folder of the stored file, or the working directory if none is stored;
	 * for example a stored /runs/batch.txt opens in /runs. Only an existing file is stored, as an
	 * absolute path, in both the ini and the label.
	 */
	private void batchFileDialog(){
		File dir=null;
		String storedFileName=myAgpCapriIniFile.getProperty("lastBatchExecutionFile");
		if (storedFileName!=null) {
			dir= new File(storedFileName).getParentFile();
		}
		else {
			dir=new File(".");
		}

		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// The filter is added as a choice, so the chooser's default accept-all filter stays
		// available as well.
		AgpExtFilter myExtFilter=new AgpExtFilter("txt");
		myExtFilter.setDescription("txt files");
		chooser.addChoosableFileFilter(myExtFilter);
		chooser.setDialogTitle("Choose the batch execution file to load");
		int returnVal = chooser.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			// Catches a typed name that does not exist on disk, which the chooser can still
			// approve.
			if(chooser.getSelectedFile().exists()) {
				myAgpCapriIniFile.setProperty("lastBatchExecutionFile", (new File(fileName)).getAbsolutePath());
				batchFileNameLabel.setText((new File(fileName)).getAbsolutePath());
			}
			else {
				JOptionPane.showMessageDialog(this, "Batch execution file must exist");
			}
		}
	}



	/**
	 * Same flow as batchFileDialog but for directories, starting from the stored directory or the
	 * working directory; the result feeds builddoc.refDir, read by the next run.
	 */
	private void docDirDialog(){
		String lastDocDir=myAgpCapriIniFile.getProperty("builddoc.refDir");
		File dir=new File(".");
		if (lastDocDir!=null) {
			dir=new File(lastDocDir);
		}
		
		JFileChooser chooser = new JFileChooser(dir);
		
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Choose the directory to store reference and expand files");
		int returnVal = chooser.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			if(chooser.getSelectedFile().exists()) {
				myAgpCapriIniFile.setProperty("builddoc.refDir", (new File(fileName)).getAbsolutePath());
				docDirNameLabel.setText((new File(fileName)).getAbsolutePath());
			}
			else {
				JOptionPane.showMessageDialog(this, "Directory for reference and expand files must exist");
			}
		}
	}

	/**
	 * Replaced on each start, so the stop, kill and HTML handlers act on the most recent worker.
	 */
	private  BatchExecute batchExecute=null;


	private void stopBatchExecution(){
		batchExecute.stop();
	}


	/**
	 * disableControls runs at once, while stop, stopImmediately and handing the ini back to gui
	 * run later from the queued Runnable, in that order.
	 */
	private void killBatchExecution(){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				batchExecute.stop();
				batchExecute.stopImmediately();
				gui.setIniFile(myAgpCapriIniFile);
			}
		});
		gui.disableControls();
	}
	/**
	 * Takes the HTML file path from the handler's reporter, turns it into a file URL and passes it
	 * to rundll32's FileProtocolHandler; any exception is only printed.
	 */
	public void openHTML() {
		try {
		File htmlFile=new File(batchExecute.batchTaskHandler.getHTMLReporter().htmlFile);


			URL url;

			// Four slashes are put in front of the absolute path, whatever form that path has.
			url = new URL("file:////"+htmlFile.getAbsolutePath());

			Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+url.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Takes the path from the label rather than the ini; nothing starts unless the file exists and
	 * an editor property is set. The array form of exec keeps a path with spaces as one argument.
	 */
	public void openbatchFile() {
		//open batch file in the configured editor
		String batchFile = batchFileNameLabel.getText();
		System.err.print(batchFile);
		System.err.print(myAgpCapriIniFile.getProperty("editor"));
		if (new File(batchFile).exists() && myAgpCapriIniFile.getProperty("editor")!=null) {
			try {
				String[] cmd = { myAgpCapriIniFile.getProperty("editor"), batchFile };
				Runtime.getRuntime().exec(cmd);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * A new worker is built each time because a SwingWorker runs only once.
	 */
	private void startBatchExecution() {
		agpConsoleArea.clear();
		agpConsoleArea.setVisible(true);
		agpConsoleArea.setEnabled(true);
		batchFileButton.setEnabled(false);
		startButton.setEnabled(false);
		
		batchExecute = new BatchExecute();
		batchExecute.execute();
	}



	/**
	 * Places this panel at the top of an outer panel with the console's scroll pane in the centre,
	 * puts that into the frame and packs it, so the constructor also changes the frame's content.
	 * Missing or empty stored paths are shown as " .. ".
	 */
	public BatchExecution(JFrame frame,GUI gui) {
		myAgpCapriIniFile=gui.getIniFile();
		this.gui = gui;
		agpConsoleArea=new AgpConsoleArea();
		this.setMinimumSize(new Dimension (100,180));
		this.setLayout  (new BorderLayout());
		this.setBorder(new AgpGrayTitledBorder("Batch execution"));
		this.setBackground(AgpGUIColors.creme);
		JPanel batchFilePanel = new JPanel() ;
		batchFilePanel.setName("BatchFilePanel");
		batchFilePanel.setBackground(AgpGUIColors.creme);
		AgpJLabel fileLabel = new AgpJLabel("Batch file to execute") ;
		String fileName = myAgpCapriIniFile.getProperty("lastBatchExecutionFile");
		if (fileName==null) {
			fileName=" .. ";
		}
		else if (fileName.isEmpty()) {
			fileName=" .. ";
		}
		batchFileNameLabel = new AgpJLabel(fileName) ;
		batchFileNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		batchFileNameLabel.setPreferredSize(new Dimension(400,batchFileNameLabel.getPreferredSize().height));
		batchFileNameLabel.setBackground(Color.white);
		batchFileButton=new AgpPushButton("Set file");
		batchFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				batchFileDialog();		} 
		});
		batchFilePanel.add(fileLabel);
		batchFilePanel.add(batchFileNameLabel);
		batchFilePanel.add(batchFileButton);
		//edit button
		openbatchtxtFileButton=new AgpPushButton("Edit");
		openbatchtxtFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openbatchFile();
				openbatchtxtFileButton.setEnabled(true);
			} 
		});
		
		batchFilePanel.add(openbatchtxtFileButton);
		
		JPanel docDirPanel = new JPanel() ;
		docDirPanel.setBackground(AgpGUIColors.creme);
		docDirLabel = new AgpJLabel("Directory for exp/ref files") ;
		String docDirName = myAgpCapriIniFile.getProperty("builddoc.refDir");
		if (docDirName==null) {
			docDirName=" .. ";
		}
		else if (docDirName.isEmpty()) {
			docDirName=" .. ";
		}
		docDirNameLabel = new AgpJLabel(docDirName) ;
		docDirNameLabel.setBorder(BorderFactory.createLineBorder(Color.black));
		docDirNameLabel.setMinimumSize(new Dimension(400,docDirLabel.getPreferredSize().height));
		docDirNameLabel.setBackground(Color.white);
		docDirButton=new AgpPushButton("Set directory");
		docDirButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				docDirDialog();		} 
		});
		docDirPanel.add(docDirLabel);
		docDirPanel.add(docDirNameLabel);
		docDirPanel.add(docDirButton);
		
		JPanel checkBoxPanel=new JPanel();
		checkBoxPanel.setBackground(AgpGUIColors.creme);
		generateDocInfoCheckBox = new JCheckBox("Generate EXP and REF files for HTML documentation",false);
		checkBoxPanel.add(generateDocInfoCheckBox);
		// Checked by default; main clears it for command-line runs.
		onlyCompileAllowedCheckBox = new JCheckBox("Only compile the GAMS programs",true);
		checkBoxPanel.add(onlyCompileAllowedCheckBox);

		
		JPanel topPanel = new JPanel();
		topPanel.setBackground(AgpGUIColors.creme);
		GroupLayout layout = new GroupLayout(topPanel);
		topPanel.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(batchFilePanel)
						.addComponent(docDirPanel)
						.addComponent(checkBoxPanel)
						)
		);
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(batchFilePanel)
				.addComponent(docDirPanel)
				.addComponent(checkBoxPanel)
		);
		topPanel.doLayout();
		this.add(topPanel,BorderLayout.NORTH);
		JPanel buttonPanel = new JPanel() ;                        

		startButton=new AgpPushButton( "Start batch execution");
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startIt();
			} 
		});
		buttonPanel.add(startButton)  ;                        

		// A graceful stop disables only itself and the kill button, so the current GAMS process
		// can still be ended.
		stopButton=new AgpPushButton("End execution after next GAMS step");
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stopBatchExecution();
				stopButton.setEnabled(false);
				killButton.setEnabled(false);
			} 
		});
		stopButton.setEnabled(false);
		buttonPanel.add(stopButton)  ;                        

		killButton=new AgpPushButton("End immediately");
		killButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				killBatchExecution();
				stopButton	.  setEnabled(false);
				killButton	.  setEnabled(false);
				killCurButton.  setEnabled(false);
			} 
		});
		killButton.setEnabled(false);
		buttonPanel.add(killButton)  ;                        
		killCurButton=new AgpPushButton("End current GAMS process");
		killCurButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Acts on the handler of the most recent worker.
				batchExecute.batchTaskHandler. stopGams();
			} 
		});
		killCurButton.setEnabled(false);
		buttonPanel.add(killCurButton);
		//HTML button
		openHTMLButton=new AgpPushButton("Open HTML report");
		openHTMLButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openHTML();
				openHTMLButton.setEnabled(true);
			} 
		});
		openHTMLButton.setEnabled(false);
		buttonPanel.add(openHTMLButton);

		this.add(buttonPanel,BorderLayout.SOUTH);

		this.setVisible(true)                        ;

		JScrollPane myscrollpane = agpConsoleArea.getConsoleAreaScrollPane();
		myscrollpane.repaint();
		myscrollpane.setVisible(true);
		agpConsoleArea.setVisible(true);
		agpConsoleArea.doLayout();

		JPanel outerPanel = new JPanel();
		outerPanel .setLayout (new BorderLayout ());
		outerPanel .setPreferredSize(new Dimension (800,800))    ;
		outerPanel .add(this,BorderLayout.NORTH) ;
		outerPanel .add(myscrollpane,BorderLayout.CENTER) ;
		frame.getContentPane().add(outerPanel);
		frame.pack();
	}

	/**
	 * Enables the run controls before starting; startBatchExecution then disables the start and
	 * file buttons again.
	 */
	private void startIt() {
		startButton		.setEnabled(false);
		stopButton		.setEnabled(true);
		killButton		.setEnabled(true);
		killCurButton	.setEnabled(true);
		openHTMLButton.setEnabled(true);
		openbatchtxtFileButton.setEnabled(true);
		startBatchExecution();
	}

	/**
	 * Arguments in order: ini file, default ini file, batch file to run; with more than three, the
	 * full array also goes to gui.setArgs.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame ();
		frame.setSize(100,100);
		String iniFile = null;
		if (args.length > 0) {
			iniFile = args[0];
		}
		String defaultIniFile = null;
		if (args.length > 1) {
			defaultIniFile = args[1];
		}

		GUI gui = new GUI(frame, iniFile, defaultIniFile, false, true);

		if (args.length > 3) gui.setArgs(args);
		
		Properties props = gui.getIniFile();
		Font f = UIManager.getFont("ComboBox.font");
		// Only the presence of "font" is checked, but fontStyle and fontSize then go through
		// Integer.parseInt, so they must be present and numeric.
		if (props.get("font") != null) {
			String family = props.getProperty("fontFamily");
			int style = Integer.parseInt(props.getProperty("fontStyle"));
			int size = Integer.parseInt(props.getProperty("fontSize"));
			f = new Font(family, style, size);
		}
		gui.setCompFonts(f, false);
		
		if (!gui.iniError)
			gui.setRightsAccordingToUserType();
		frame.pack();

		GuiHelperFunctions.setRenderingHints(frame);
		frame.doLayout();
		frame.setVisible(true);
		if (gui.iniError)
			gui.showResultDirWarning();
		// The menu bar is removed, leaving only the batch panel's controls.
		gui.parentFrame.setJMenuBar(null);

		// a readable batch file given as third argument is run directly, closing the program afterwards
		String startFile;
		boolean hasStartFile=false;
		// The batch panel is always built, so a batch file can be chosen and started in it.
		if (args.length > 2) {
			startFile = args[2];
			try {
				File file = new File(startFile);
				if (file.exists() && file.canRead()) {
					// Stored as given, not made absolute, and shown in the label as such.
					gui.getAgpCapriIniFile().setProperty("lastBatchExecutionFile", startFile);

					hasStartFile=true;
				}
			}
			catch (Exception e){
				e.getMessage();
			}
		}

		// Built after the property is set, so its label already shows the command-line file.
		BatchExecution batchExecution=new BatchExecution (frame,gui) ;
		if (hasStartFile) {
			batchExecution.closeAfterDone=true;
			// Command-line runs execute the programs fully instead of only compiling them.
			batchExecution.onlyCompileAllowedCheckBox.setSelected(false);

			batchExecution.startIt();
		}
	}
}
