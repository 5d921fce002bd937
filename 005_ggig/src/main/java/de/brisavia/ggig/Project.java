/*
 * Holds the settings of one project as properties and builds the modal dialog that creates or
 * edits it. The constructor seeds the fixed core keys from defaults. In the dialog, the Core info
 * tab shows those keys through getDefaultsPanel, and the Defaults tab builds one editor per entry
 * from the GUI's component parser. Each editor writes its changes back into the project with put.
 * The save button then calls generateProject, which writes the stored keys, plus the keys of the
 * shared prop file used by the settings panels, to project_<name>_default.ini and switches the GUI
 * to that project.
 */
package de.brisavia.ggig;

import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.utils.AgpHashTableBuilder;
import de.brisavia.utils.AgpPropertyHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Project extends AgpPropertyHandler {
	
	/**
	 * Core keys shown on the Core info tab, each starting with the text "null" rather than a null
	 * value; getDefaultsPanel builds one grid row per key, in the map's iteration order.
	 */
	private static final HashMap<String, String> defaults = AgpHashTableBuilder.build("Name",          "New project",
			 																	      "Author",        "null",
			 																	      "Webpage",       "null",
																				      "Pdf",           "null",
																				      "MailTo",        "null",
																				      "Start date",    "null",
																				      "End date",      "null",
																				      "Policy context","null");
	
	private GUI gui;
	private String name;
	/**
	 * True when the object was created for a new project; it picks the dialog title and button
	 * label, and whether core values are loaded from the GUI's ini file.
	 */
	private boolean newProject;
	
	public Project(GUI gui, String name, boolean newProject) {
		this.gui = gui;
		this.name = name;
		this.newProject = newProject;
		setDefaultProps(defaults);
	}
		
	public JDialog getDialog() {
		return new ProjectDialog(gui.getParent(), this);
	}
	
	/**
	 * Builds a two-column grid with one label and text area per core key. The text comes from this
	 * object's value and, for an existing project, is overridden by the ini entry "<name>.<key>",
	 * which is also copied into this object. Edits go to the passed project on each key release,
	 * not necessarily to this object; with allowEdit false the areas are read-only.
	 */
	public JPanel getDefaultsPanel(final Project project, boolean allowEdit) {
		
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(defaults.keySet().size(), 2));
		for(final String settingName : defaults.keySet()) {
			// first letter capital
			String settingName1 = settingName.substring(0, 1).toUpperCase() + settingName.substring(1);
			JLabel label = new JLabel(settingName1);
			panel.add(label);
			final JTextArea textField = new JTextArea();
			if (get(settingName) != null)
				textField.setText(get(settingName));
			if (!newProject) {
				String value = gui.getAgpCapriIniFile().getProperty(name + "." + settingName);
				if (value != null) {
					textField.setText(value);
					put(settingName, value);
				}
			}
			// Only the width is fixed, at 400 pixels; the height stays the area's preferred height
			// for its current text.
			Dimension d = textField.getPreferredSize();			
 		    d.width = 400;
		    textField.setPreferredSize(d);
		    if (allowEdit)
		       textField.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					project.put(settingName, textField.getText());
				}
			});
		    else
		    	textField.setEditable(false);
			panel.add(textField);			
		}
		
		JPanel outerPanel = new JPanel();
		outerPanel.add(panel);
		return outerPanel;
	}
	
	/**
	 * Passed to the System settings and SVN panels of the dialog; generateProject writes each key
	 * found in it into the project file.
	 */
	AgpCapriIniFile prop = new AgpCapriIniFile();	
	
	/**
	 * Modal dialog owned by the GUI's parent frame. For an existing project it registers the
	 * project ini file and sets curproject before any tab is built, and it hands the save button
	 * to the settings panels before giving the button its label and listener.
	 */
	private class ProjectDialog extends JDialog {
		
		private static final long serialVersionUID = 1L;

		ProjectDialog(Frame frame, final Project project) {
			super(frame, "New project", true);
			if(!newProject) {
				// If we are not in a "new project" mode, we need to add
				// properties from current project definition.
				super.setTitle("Edit project " + name);				
				AgpCapriIniFile iniFile = gui.getAgpCapriIniFile();
				iniFile.put("curproject", name);
				String projectIniFile = "project_" + name +"_default.ini";
				iniFile.addProjectIniFile(projectIniFile);
			}
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.setAutoscrolls(true);
			tabbedPane.setVisible(true);			

			tabbedPane.add("Core info",  project.getDefaultsPanel(project, true));
			getContentPane().add(tabbedPane, BorderLayout.CENTER);
			
			JPanel panel = new JPanel();
			// Each element is an array read by index: [0] is the label and property key, [1] a
			// reference value, [2] the initial value and [3] the editor component. An editor turns
			// red whenever its value differs from [1] and black when it matches; with [1] null the
			// colour never changes after setup.
			Iterator<Object[]> titles = gui.getComponentParser().getAllTitlesAndDefaults(name, true);
			int nTitle=0;
			if (titles != null)
				while (titles.hasNext()) {
					// Counts rows for the GridLayout set after the loop; with no titles it stays
					// 0, which GridLayout accepts as any number of rows.
					nTitle++;
					final Object[] title = titles.next();
					JLabel label = new JLabel(title[0].toString());
					panel.add(label);
					project.addDefaultKey(title[0].toString());
					final JComponent component3 = (JComponent)  title[3];
					if (component3 instanceof JComboBox ||
						component3 instanceof JCheckBox) {
						JComboBox<String> jb;
						// A check box is replaced by a new true/false combo box, so the parser's
						// check box itself is never shown.
						if (component3 instanceof JCheckBox)
							jb = new JComboBox<>(new String[] {"true", "false"});
						else
							jb = (JComboBox<String>) title[3];
						final JComboBox<String> cur = jb;
						cur.setSelectedItem(title[2]);
						if (title[1] != null && title[2] != null && !title[1].equals(title[2])) 
							cur.setForeground(Color.red);
						cur.addActionListener(new ActionListener () {
						  public void actionPerformed(ActionEvent e) {
							      String value = ((JComboBox<?>) e.getSource()).getSelectedItem().toString();
								  project.put(title[0].toString(), value);
								  if (title[1] != null)
									  if (!title[1].equals(value))
										  cur.setForeground(Color.red);
									  else
										  cur.setForeground(Color.black);
								  cur.updateUI();
						  }
						});						  
						// Only the first item decides whether the combo accepts typed text, e.g.
						// items "10%" and "20%" make it editable.
						if (cur.getItemAt(0).contains("%"))
							cur.setEditable(true);
						panel.add(cur);
						continue;
					}
					else if (component3 instanceof JList) {
						@SuppressWarnings("unchecked")
						JList<String> list = (JList<String>) component3;
						if (title[1] != null && title[2] != null && !title[1].equals(title[2])) 
							list.setForeground(Color.red);
						  list.addListSelectionListener(new ListSelectionListener() {

							@Override
							public void valueChanged(ListSelectionEvent e) {
								// Skips the intermediate events while a selection is being made,
								// so the value is stored once when it settles; getValueFromList
								// joins the selected items into one string.
								if (e.getValueIsAdjusting() == false) {
									@SuppressWarnings("unchecked")
									JList<String> l = ((JList<String>) (e.getSource()));
									List<String> vals = l.getSelectedValuesList();
									String value = ParsedComponent.getValueFromList(vals);
									project.put(title[0].toString(), value);
									if (title[1] != null)
										if (!title[1].equals(value))
											  list.setForeground(Color.red);
										  else
											  list.setForeground(Color.black);
								}
							}
							  
						  });
						  // Shows one row at a time; the scroll pane lets the user reach the other
						  // entries.
						  list.setVisibleRowCount(1);
						  list.setLayoutOrientation(JList.VERTICAL);
						  JScrollPane p = new JScrollPane(list);
						  panel.add(p);
						  continue;
					}
					else if (component3 instanceof JSpinner) {
						// The parser's own spinner is added as is, and the toString of its value
						// is stored on each change.
						panel.add(component3);
						if (title[1] != null && title[2] != null && !title[1].equals(title[2])) 
							component3.setForeground(Color.red);
						((JSpinner) component3).addChangeListener(new ChangeListener() {
							
							@Override
							public void stateChanged(ChangeEvent e) {
								String value = ((JSpinner) e.getSource()).getValue().toString();
								project.put(title[0].toString(), value);
								if (title[1] != null)
									if (!title[1].equals(value))
										component3.setForeground(Color.red);
									else
										component3.setForeground(Color.black);
							}
						});
						continue;
					}
					// Any other component type falls through to a plain text area holding [2]; the
					// component in [3] is then not shown.
					final JTextArea textField = new JTextArea((String) title[2]);
					Dimension d = textField.getPreferredSize();
					if (title[1] != null && title[2] != null && !title[1].equals(title[2])) 
						textField.setForeground(Color.red);
		 		    d.width = 400;
				    textField.setPreferredSize(d);				    
				    textField.addKeyListener(new KeyAdapter() {
						public void keyReleased(KeyEvent e) {
							String value = textField.getText();
							project.put(title[0].toString(), value);							
							if (title[1] != null)
								if (!title[1].equals(value))
									  textField.setForeground(Color.red);
								  else
									  textField.setForeground(Color.black);
						}
					});
					panel.add(textField);	
				}
			panel.setLayout(new GridLayout(nTitle, 2));
			JScrollPane scrollPane = new JScrollPane(panel);
			// The scroll pane is the grid's width plus 25 pixels and at most 200 pixels high, e.g.
			// a 600-pixel-tall grid scrolls inside a 200-pixel view.
			int w = panel.getPreferredSize().width+25;
			int h = Math.min(200, panel.getPreferredSize().height);
			scrollPane.setMaximumSize(new Dimension(w, h));
			scrollPane.setPreferredSize(new Dimension(w, h));
			tabbedPane.add("Defaults", scrollPane);
			
			// The SVN tab appears only when the GUI ini file's svn entry is exactly yes; a missing
			// entry counts as no.
			String svn="no";
			AgpCapriIniFile myIni = gui.getAgpCapriIniFile();
			final JButton saveButton = new JButton();			
			tabbedPane.add("System settings", new DefaultDirsPanel(myIni, saveButton, prop, "", null, getFont()));
			if (myIni.getProperty("svn")!=null) 
				svn = myIni.getProperty("svn");
			if (svn.equals("yes")) 
					tabbedPane.addTab("SVN", new SVNPanel(myIni, "", saveButton, prop, getFont()));		
		
			saveButton.setHorizontalAlignment(SwingConstants.CENTER);
			saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
			saveButton.setText("");
			if (newProject)
				 saveButton.setText("Generate project");
			 else
				 saveButton.setText("Update project");
			saveButton.setMnemonic('S');
			saveButton.setDisplayedMnemonicIndex(0);
			// Any RuntimeException from generateProject, including wrapped I/O errors, is shown in
			// an error dialog and leaves the label unchanged; after a success the label reads
			// Update project, though newProject keeps its value.
			saveButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try {
						project.generateProject();
					} catch (RuntimeException exc) {
						JOptionPane.showMessageDialog(ProjectDialog.this, "Project could not be saved: " + exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					saveButton.setText("Update project");
				 }
			 });
			
			JPanel buttonPanel = new JPanel();
			buttonPanel.add(saveButton);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		}

	}

	/**
	 * Writes the project to project_<name>_default.ini relative to the working directory, with
	 * each key prefixed by the value stored under "name", e.g. key Author of project demo becomes
	 * demo.Author. Every failure is printed and rethrown as a RuntimeException for the dialog to
	 * report.
	 */
	private void generateProject() {
		
		String name = get("name");
		try {			
			String fileName = "project_" + name + "_default.ini";
			try (FileOutputStream out = new FileOutputStream(fileName)) {
	
			Properties myProperties = new Properties();
			// Properties rejects null values, so a key whose get returns null makes this put throw
			// and the save fail; the loop below checks for null instead.
			for(String key : properties.keySet()) 
				myProperties.put(name + "." + key, get(key));
			// Inside this loop the local prop shadows the field; only the loop header reads the
			// shared file's keys, each registered as a default key before its value is looked up
			// in this project.
			for(Object key : prop.keySet()) {
				addDefaultKey(key.toString());
				String prop = get(key.toString());
				if (prop != null)
					myProperties.put(name +"."+key.toString(), prop);	        
			}
			
			myProperties.store(out, "GGIG properties for project " + get("name"));
			
			out.close();
			}
			// Reached only after the file has been written and closed.
			gui.setProject(name);
		} catch (Exception exc) {
			exc.printStackTrace();
			throw new RuntimeException(exc);
		}
	}
}
