/*
 * Builds a form where the user picks a folder of reference files, some .ref files in it and an
 * output folder, then runs Builddoc in a SwingWorker and prints its messages to the console area.
 * The reference folder field drives the rest. setRefDir stores an existing folder in the ini,
 * fills a default output folder and refreshes the list through fillRefFiles. start reads the
 * selection, stores the output folder, sets up a new Builddoc and disables the start button.
 * done() then reports, keeps the run as lastBuilddoc and enables the button again.
 */
package de.brisavia.builddoc;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Panel behind Utilities &gt; Build HTML documentation: the user picks the folder with the GAMS
 * reference files (ini key builddoc.refDir, where batch runs write them), one or more .ref files
 * in it and the output folder (builddoc.docDir); Builddoc then writes the HTML documentation and
 * reports to the console.
 */
public class AgpBuilddocPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private AgpCapriIniFile agpCapriIniFile;
	private AgpConsoleArea agpConsoleArea;
	private JTextField refDirField = new JTextField(40);
	private JTextField docDirField = new JTextField(40);
	private DefaultListModel<String> refFilesModel = new DefaultListModel<String>();
	private JList<String> refFilesList = new JList<String>(refFilesModel);
	private JCheckBox useGdxBox = new JCheckBox("List GDX files read and written", true);
	private AgpPushButton startButton = new AgpPushButton("Generate documentation");
	/**
	 * Set only in done(), on the event dispatch thread. It is null until the first run ends and
	 * keeps the previous run while a new one is in progress.
	 */
	private Builddoc lastBuilddoc;

	/**
	 * @param agpCapriIniFile the ini with builddoc.refDir, builddoc.docDir and modelDir
	 * @param agpConsoleArea the console the run reports to
	 */
	public AgpBuilddocPanel(AgpCapriIniFile agpCapriIniFile, AgpConsoleArea agpConsoleArea) {
		this.agpCapriIniFile = agpCapriIniFile;
		this.agpConsoleArea = agpConsoleArea;
		setLayout(new BorderLayout());
		setBackground(AgpGUIColors.creme);

		JPanel settings = new JPanel(new GridLayout(3, 1));
		settings.setOpaque(false);
		settings.setBorder(new AgpGrayTitledBorder("Reference files and output"));

		// A missing key shows an empty field instead of the text null.
		String refDir = agpCapriIniFile.getProperty("builddoc.refDir");
		refDirField.setText(refDir == null ? "" : refDir);
		// Enter in the field goes through setRefDir, so a typed path is stored and listed like a
		// chosen one.
		refDirField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setRefDir(refDirField.getText());
			}
		});
		settings.add(row("Folder with .ref files", refDirField, true));

		String docDir = agpCapriIniFile.getProperty("builddoc.docDir");
		// The html subfolder default applies only when no docDir is stored; for example, refDir
		// C:\ref gives C:\ref\html. This default reaches the ini only when start runs.
		if (docDir == null && refDir != null) {
			docDir = new File(refDir, "html").getPath();
		}
		docDirField.setText(docDir == null ? "" : docDir);
		settings.add(row("Output folder for HTML", docDirField, false));

		JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
		options.setOpaque(false);
		useGdxBox.setOpaque(false);
		options.add(useGdxBox);
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				start();
			}
		});
		options.add(startButton);
		settings.add(options);

		JPanel top = new JPanel(new BorderLayout());
		top.setOpaque(false);
		top.add(settings, BorderLayout.NORTH);
		JScrollPane listPane = new JScrollPane(refFilesList);
		listPane.setBorder(new AgpGrayTitledBorder("Reference files to document"));
		refFilesList.setVisibleRowCount(5);
		top.add(listPane, BorderLayout.CENTER);

		add(top, BorderLayout.NORTH);
		add(agpConsoleArea.getConsoleAreaScrollPane(), BorderLayout.CENTER);
		// Lists the files of the folder read from the ini, all selected.
		fillRefFiles();
	}

	private JPanel row(String label, final JTextField field, final boolean isRefDir) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.setOpaque(false);
		JLabel l = new JLabel(label);
		// Labels are at least 160 pixels wide so the fields of both rows line up, unless a label
		// text is longer.
		l.setPreferredSize(new java.awt.Dimension(Math.max(160, l.getPreferredSize().width), l.getPreferredSize().height));
		p.add(l);
		p.add(field);
		AgpPushButton b = new AgpPushButton("Set directory");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With an empty field the chooser opens at the user's default directory, since the
				// File argument is null.
				JFileChooser chooser = new JFileChooser(field.getText().isEmpty() ? null : new File(field.getText()));
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(AgpBuilddocPanel.this) == JFileChooser.APPROVE_OPTION) {
					String dir = chooser.getSelectedFile().getAbsolutePath();
					// Only the reference folder goes through setRefDir. The output folder just
					// sets the text and is stored when a run starts.
					if (isRefDir) {
						setRefDir(dir);
					}
					else {
						field.setText(dir);
					}
				}
			}
		});
		p.add(b);
		return p;
	}

	/**
	 * Sets the folder with the reference files, stores it in the ini and lists its .ref files.
	 */
	public void setRefDir(String dir) {
		refDirField.setText(dir);
		// A path that is not a folder is still shown, but it is not stored and the output folder
		// is left alone; fillRefFiles then leaves the list empty.
		if (new File(dir).isDirectory()) {
			agpCapriIniFile.setProperty("builddoc.refDir", dir);
			// Only an empty output field is filled, so a folder the user already chose survives a
			// change of the reference folder.
			if (docDirField.getText().trim().isEmpty()) {
				docDirField.setText(new File(dir, "html").getPath());
			}
		}
		fillRefFiles();
	}

	private void fillRefFiles() {
		refFilesModel.clear();
		File dir = new File(refDirField.getText());
		// The match ignores case, so MODEL.REF is listed too.
		String[] names = dir.list(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.toLowerCase().endsWith(".ref");
			}
		});
		// list returns null when the folder is missing or can't be read; the list has already been
		// cleared.
		if (names == null) {
			return;
		}
		// String order puts upper case before lower case, for example B.ref before a.ref.
		Arrays.sort(names);
		for (String name : names) {
			refFilesModel.addElement(name);
		}
		// Every file starts selected, so a run documents all of them unless the user narrows the
		// choice.
		refFilesList.setSelectionInterval(0, names.length - 1);
	}

	/** The JList of the .ref files found in the reference folder. */
	public JList<String> getRefFilesList() {
		return refFilesList;
	}

	/** The Builddoc of the last run, or null. */
	public Builddoc getLastBuilddoc() {
		return lastBuilddoc;
	}

	/**
	 * Runs Builddoc with HTML output on the selected reference files in the background and reports
	 * to the console. Returns the worker (null when nothing is selected).
	 */
	public SwingWorker<Boolean, String> start() {
		List<String> selected = refFilesList.getSelectedValuesList();
		if (selected.isEmpty()) {
			agpConsoleArea.newLineOnConsole("No reference file selected in " + refDirField.getText() + "\n");
			return null;
		}
		final String[] refFiles = new String[selected.size()];
		for (int i = 0; i < refFiles.length; i++) {
			// Paths are built from the current field text, not from the ini, so text typed without
			// Enter still counts.
			refFiles[i] = new File(refDirField.getText(), selected.get(i)).getPath();
		}
		final String docDir = docDirField.getText().trim();
		if (!docDir.isEmpty()) {
			agpCapriIniFile.setProperty("builddoc.docDir", docDir);
		}
		final Builddoc builddoc = new Builddoc(agpCapriIniFile);
		builddoc.setHtmlOutput(true);
		builddoc.setUseGdx(useGdxBox.isSelected());
		builddoc.setFilesIncludesFromIncludeTreeView(new String[0]);
		// Without modelDir in the ini, the root source folder of Builddoc is left as it is.
		if (agpCapriIniFile.getProperty("modelDir") != null) {
			builddoc.setRootSourceDir(agpCapriIniFile.getProperty("modelDir"));
		}
		if (!docDir.isEmpty()) {
			builddoc.setOutputDir(docDir);
		}
		// Disabled before the worker starts, so a second click cannot start a parallel run; done()
		// enables it again.
		startButton.setEnabled(false);
		agpConsoleArea.clear();
		agpConsoleArea.setTitle("Building HTML documentation");
		SwingWorker<Boolean, String> worker = new SwingWorker<Boolean, String>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				try {
					// Exceptions are turned into a message and a false result. get() in done()
					// then throws only on cancellation or on failures that are not Exceptions,
					// such as an Error.
					builddoc.generateDocFromReferenceFiles(refFiles);
					return true;
				} catch (Exception e) {
					builddoc.getMessages().add("error " + e.getMessage());
					return false;
				}
			}

			@Override
			protected void done() {
				// Messages appear all at once after the run, on the event dispatch thread, not
				// while the job works.
				for (String m : builddoc.getMessages()) {
					agpConsoleArea.newLineOnConsole(m + "\n");
				}
				boolean ok = false;
				try {
					ok = get();
				} catch (Exception e) {
					agpConsoleArea.newLineOnConsole("error " + e + "\n");
				}
				if (ok) {
					// The reported path is index.html inside the output folder that Builddoc
					// holds, whether or not it was set from the field.
					agpConsoleArea.newLineOnConsole("Documentation written: "
							+ new File(builddoc.getOutputDir(), "index.html").getAbsolutePath() + "\n");
				}
				agpConsoleArea.setTitle(ok ? "HTML documentation built" : "HTML documentation failed");
				// Kept after failed runs too, so callers can read the messages of a run that went
				// wrong.
				lastBuilddoc = builddoc;
				startButton.setEnabled(true);
			}
		};
		worker.execute();
		return worker;
	}
}
