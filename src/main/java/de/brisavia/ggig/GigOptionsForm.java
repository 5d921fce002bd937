package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpButtonBar;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Settings > Edit settings: the general settings (user, user type, GAMS options, processors,
 * scratch folder), the folders and programs of defaultDirs/defaultExes (DefaultDirsPanel) and,
 * where svn=yes, the SVN settings (SVNPanel). Every change is stored in the settings at once,
 * so the next run uses it; "Save settings" writes them to the ini file.
 */
public class GigOptionsForm {

	/** user types, from the fewest to the most rights */
	private static final String[] USER_TYPES = { "exploiter", "runner", "developer", "administrator" };

	private final AgpCapriIniFile ini;
	private final GUI gui;
	private final JPanel rootPanel = new JPanel(new BorderLayout());
	private final JButton saveButton = new AgpPushButton("Save settings to ini file");

	/**
	 * @param frame the window the form is shown in (closed by "Close")
	 * @param ini the settings
	 * @param gui the GUI that shows the settings, may be null
	 */
	public GigOptionsForm(JFrame frame, AgpCapriIniFile ini, GUI gui) {
		this.ini = ini;
		this.gui = gui;
		Font font = frame.getFont();
		if (font == null && gui != null && gui.getParent() != null) {
			font = gui.getParent().getFont();
		}
		if (font == null) {
			font = new JPanel().getFont();
		}

		JTabbedPane tabs = new JTabbedPane();
		tabs.setFont(font);
		tabs.addTab("General", generalPanel(font));
		JPanel dirs = new DefaultDirsPanel(ini, saveButton, null, "", gui, font);
		dirs.setBackground(AgpGUIColors.creme);
		dirs.setBorder(new AgpGrayTitledBorder("Folders and programs", font));
		tabs.addTab("Folders and programs", new JScrollPane(dirs));
		if ("yes".equals(ini.getProperty("svn"))) {
			tabs.addTab("SVN", new SVNPanel(ini, "", saveButton, null, font));
		}

		saveButton.setEnabled(false);
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});

		rootPanel.setBackground(AgpGUIColors.creme);
		rootPanel.add(tabs, BorderLayout.CENTER);
		rootPanel.add(new AgpButtonBar(frame, saveButton), BorderLayout.SOUTH);
		rootPanel.setPreferredSize(new Dimension(760, 420));
		HelpSystem.registerHelp(rootPanel, "jars//GGIG_user_guide.pdf#Initialization: General interface settings");
	}

	/**
	 * @return the panel holding the form
	 */
	public JPanel getRootPanel() {
		return rootPanel;
	}

	private JPanel generalPanel(Font font) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(AgpGUIColors.creme);
		panel.setBorder(new AgpGrayTitledBorder("General settings", font));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 5, 3, 5);
		c.anchor = GridBagConstraints.LINE_START;
		c.gridy = 0;

		final JTextField userName = textField("userName", font);
		addRow(panel, c, "User name", userName, font);
		userName.getDocument().addDocumentListener(new Changes() {
			void changed() {
				store("userName", userName.getText());
			}
		});

		final JComboBox<String> userType = new JComboBox<String>(USER_TYPES);
		userType.setFont(font);
		String curType = ini.getProperty("userType");
		if (curType != null) {
			boolean known = false;
			for (String t : USER_TYPES) {
				known |= t.equalsIgnoreCase(curType);
			}
			if (!known) {
				userType.addItem(curType);
			}
			for (int i = 0; i < userType.getItemCount(); i++) {
				if (userType.getItemAt(i).equalsIgnoreCase(curType)) {
					userType.setSelectedIndex(i);
				}
			}
		} else {
			userType.setSelectedIndex(-1);
		}
		userType.setName("userType");
		addRow(panel, c, "User type", userType, font);
		userType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (userType.getSelectedItem() != null) {
					store("userType", userType.getSelectedItem().toString());
					// menus and controls depend on the user type
					if (gui != null) {
						gui.setRightsAccordingToUserType();
					}
				}
			}
		});

		final JTextField gamsOptions = textField("gamsOptions", font);
		addRow(panel, c, "GAMS options", gamsOptions, font);
		gamsOptions.getDocument().addDocumentListener(new Changes() {
			void changed() {
				store("gamsOptions", gamsOptions.getText());
			}
		});

		int processors = 1;
		try {
			processors = Integer.parseInt(ini.getProperty("numberOfProcessors").trim());
		} catch (Exception e) {
			processors = 1;
		}
		final JSpinner nProcessors = new JSpinner(new SpinnerNumberModel(Math.max(1, processors), 1, 256, 1));
		nProcessors.setFont(font);
		nProcessors.setName("numberOfProcessors");
		addRow(panel, c, "Number of processors for parallel runs", nProcessors, font);
		nProcessors.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				store("numberOfProcessors", nProcessors.getValue().toString());
			}
		});

		// the scratch folder, checked and stored as the folders of defaultDirs (where it is one
		// of them, it has its row there)
		if (!(("," + ini.getProperty("defaultDirs") + ",").replace(" ", "").toLowerCase().contains(",scratch,"))) {
			DirControl scratch = new DirControl("scratch", true, ini, null, "", saveButton, gui, font);
			scratch.setName("scratchDir");
			DefaultDirsPanel.addRow(panel, c, scratch.getLabel(), scratch, scratch.getButton());
		}

		// keeps the rows at the top
		c.weighty = 1;
		c.gridx = 0;
		panel.add(new JPanel() {
			private static final long serialVersionUID = 1L;
			{
				setOpaque(false);
			}
		}, c);
		return panel;
	}

	private JTextField textField(String key, Font font) {
		String value = ini.getProperty(key, false);
		JTextField field = new JTextField(value == null ? "" : value, 30);
		field.setFont(font);
		field.setName(key);
		return field;
	}

	private void addRow(JPanel panel, GridBagConstraints c, String label, JComponent comp, Font font) {
		AgpJLabel l = new AgpJLabel(label);
		l.setFont(font);
		DefaultDirsPanel.addRow(panel, c, l, comp, null);
	}

	private void store(String key, String value) {
		ini.setProperty(key, value);
		saveButton.setEnabled(true);
	}

	/**
	 * Writes the settings to their ini file.
	 */
	private void save() {
		ini.saveIniFile();
		saveButton.setEnabled(false);
		if (gui != null) {
			gui.notify("Settings saved to " + ini.getIniFile());
		}
	}

	/**
	 * Any change of a text field's document.
	 */
	private abstract static class Changes implements DocumentListener {
		abstract void changed();

		public void insertUpdate(DocumentEvent e) {
			changed();
		}

		public void removeUpdate(DocumentEvent e) {
			changed();
		}

		public void changedUpdate(DocumentEvent e) {
			changed();
		}
	}

	/**
	 * Lets the user choose a file or folder.
	 * @param title title of the chooser
	 * @param current the current path, where the chooser starts
	 * @param dirOnly true: folders only, false: files only
	 * @return the chosen path, or null if the user cancelled
	 */
	public static String ChoosFile(String title, String current, boolean dirOnly) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(dirOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		if (current != null && !current.trim().isEmpty()) {
			File cur = new File(current.trim());
			if (cur.exists()) {
				chooser.setSelectedFile(cur);
			} else if (cur.getParentFile() != null && cur.getParentFile().isDirectory()) {
				chooser.setCurrentDirectory(cur.getParentFile());
			}
		}
		if (chooser.showDialog(null, "Select") == JFileChooser.APPROVE_OPTION
				&& chooser.getSelectedFile() != null) {
			return chooser.getSelectedFile().getAbsolutePath();
		}
		return null;
	}
}
