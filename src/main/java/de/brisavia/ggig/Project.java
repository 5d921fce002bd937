/*
 * Holds a project's settings as key/value pairs and builds a modal dialog to create or edit them.
 * The dialog has a Core info tab from the static defaults, a Defaults tab with one editor for each
 * entry from the GUI's component parser, a System settings tab and an optional SVN tab. Each
 * editor listener stores a value in the project when it differs from its baseline and removes it
 * when it matches again, colouring its label red or black. The save button calls generateProject,
 * which writes the stored keys, prefixed with the project name, to an ini file and then makes that
 * project current in the GUI.
 */
package de.brisavia.ggig;

import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpJTable;
import de.brisavia.tableView.AgpSpread;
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

import javax.swing.BoxLayout;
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
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Wrapper Class for project related properties
 *
 */

public class Project extends AgpPropertyHandler{

   /**
    * Core fields shown on the Core info tab. The constructor installs them as default properties,
    * and getDefaultsPanel builds one grid row per key here, so adding an entry adds a row.
    */
   private static final HashMap<String,String> defaults = AgpHashTableBuilder.build(
			"Name","New project", "Author","null",
			"Webpage","null","Pdf","null",
			"MailTo","null","Start date","null",
			"End date","null","Policy context","null");
   
private GUI gui = null;
/**
 * Decides whether the dialog first loads the existing ini file, whether core values are read from
 * it, and the save button's first label.
 */
private boolean newProject = false;
/**
 * Used in the ini file name, as the key prefix when loading, and in the edit dialog's title.
 */
private String name;

   /**
    * Only stores its arguments and installs the defaults; nothing is read from disk until a dialog
    * is built.
    */
   public	Project(GUI gui,String name,boolean newProject){
		this.gui = gui;
		this.name = name;
		this.newProject = newProject;
		setDefaultProps(defaults);
	}
public void remove(String key,String val){
prop.remove(key);
super.remove(key);
}
   /**
    * Returns a new modal dialog on each call, owned by the GUI's parent frame; for an existing
    * project, building it already switches the GUI's current project.
    */
   public JDialog getDialog(){
	   return new ProjectDialog(gui.getParent(),this);
   }
   
private class ProjectDialog extends JDialog{
private static final long serialVersionUID = 1L;

   ProjectDialog(Frame frame,final Project project){
      super(frame,"New project",true);
		AgpCapriIniFile iniFile = gui.getAgpCapriIniFile();
// Editing only: makes this project current (the panel shown so far is stored under its own
// project first) and registers its ini file before any tab is built. The file name matches the
// one generateProject writes; its keys are taken over, so an update keeps those not changed here.
if(!newProject){
	super.setTitle("Edit project "+name);
	gui.setProject(name);
	iniFile.cleanUpTasksInIniFile(gui);
   String projectIniFile = "project_"+name+"_default.ini";
	iniFile.addProjectIniFile(projectIniFile);
	AgpCapriIniFile projectKeys = new AgpCapriIniFile();
	projectKeys.addProjectIniFile(projectIniFile);
	for(String key : projectKeys.stringPropertyNames()){
		// Keys are matched against the lowercased name but cut by the name's length, so for
		// project "Alpha" the key "alpha.Pdf" becomes "Pdf".
		if(key.startsWith(name.toLowerCase()+".")){
			project.addDefaultKey(key.substring(name.length()+1));
			project.put(key.substring(name.length()+1), projectKeys.getProperty(key, false));
		}
	}
}
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setAutoscrolls(true);
		tabbedPane.setVisible(true);
		// Built after the ini keys are loaded, so in edit mode its fields show the stored values;
		// typing writes straight into the project.
		tabbedPane.add("Core info",project.getDefaultsPanel(project,true));
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
	   JPanel panel = new JPanel ();
	   // Each entry is read by index below: 0 is the key and label text, 1 the baseline the edits
	   // are compared with, 2 the value shown first, 3 the editor component and 4 the parsed
	   // component that spreadsheet editors read.
	   Iterator<Object [] > titles = gui.getComponentParser().getAllTitlesAndDefaults(name,true);
	   if(titles != null) {
		   while (titles.hasNext()) { 
		   JPanel jp = new JPanel();
		   Object [] title = titles.next();
		   final JLabel label =new JLabel(title[0].toString());
		   jp.add(label);
		   project.addDefaultKey(title[0].toString());
		    JComponent component = (JComponent) title[3];
		   // Red marks a key whose shown value differs from its baseline, e.g. baseline "10" and
		   // shown "12"; a null baseline with a non-null shown value also counts as changed.
		   if(title[1] != null && title[2] != null){
			   if(!title[1].equals(title[2])){
				   label.setForeground(Color.red);
			   }
		   } else if(title[1] == null && title[2] != null){
			   label.setForeground(Color.red);
		   }
		   if(component instanceof JComboBox || component instanceof JCheckBox){
			   JComboBox<String> jb;
			   // A check box is replaced by a true/false combo box, so on/off settings are stored
			   // as the text "true" or "false"; the parsed check box is not added to the panel.
			   if(component instanceof JCheckBox){
				   jb = new JComboBox<String>(new String[]{"true","false"});
			   } else {
			   jb = (JComboBox<String>) title[3];
			   }
			   jb.setSelectedItem(title[2]);
			   jb.addActionListener(
				        new ActionListener()
				        {
				          public void actionPerformed(ActionEvent e)
				          {
				        	  jb.setVisible(true);
				        	  jb.setPopupVisible(true);
				        	  String value = ((JComboBox)e.getSource()).getSelectedItem().toString();
				        	  // With a null baseline the choice is neither stored nor recoloured.
				        	  if(title[1] != null){ 
				        		  if(!title[1].equals(value)){
				        			  project.put(title[0].toString(), value);
				        			  label.setForeground(Color.red);
				        		  } else {
				        			  project.remove(title[0].toString(),value);
				        			  label.setForeground(Color.black);
				        		  }
				        	  }
				        	  jb.updateUI();
				          }
				        }
				      );
			   // A first entry containing a percent sign makes the box editable, so free text can
			   // be typed.
			   if (jb.getItemAt(0) != null && jb.getItemAt(0).contains("%")){
				   jb.setEditable(true);
			   }
		   jp.add(jb);
		   } else if(component instanceof JList){
			   final JList<String> list = (JList<String>) component;
			   List<String> vals = list.getSelectedValuesList();
			   // A baseline of "all" matches a full selection, so a list that starts fully
			   // selected shows as unchanged.
			   if(title[1] != null && ((String)title[1]).toLowerCase().equals("all")){
			   if(vals.size()==list.getModel().getSize()){
				   label.setForeground(Color.black); // change color to fit defaults
			   }
			   }
			   list.addListSelectionListener(new ListSelectionListener() {
				      public void valueChanged(ListSelectionEvent e) {
				         if (!e.getValueIsAdjusting()) {
				            @SuppressWarnings("unchecked")
							JList<String> l = (JList<String>)e.getSource();
				            List<String> vals = l.getSelectedValuesList();
				            String value = ParsedComponent.getValueFromList(vals);
				            // A null baseline becomes empty text, so a non-empty selection counts
				            // as changed and is stored.
				            if(title[1] == null){
				            	title[1] = new String("");
				            	}
				            if(((String)title[1]).toLowerCase().equals("all")){
				            	if(vals.size()==list.getModel().getSize()){
				            	// The "all" baseline is replaced by the joined text of the full
				            	// selection and stays replaced for later events; selecting all
				            	// items then equals the baseline, so the override is removed.
				            	title[1] = value;
				            	}
				            }
				        	  if(!title[1].equals(value)){
				        		  project.put(title[0].toString(), value);
				        		  label.setForeground(Color.red); // change color to fit defaults
				        	  } else {
				        		  project.remove(title[0].toString(),value);
				        		  label.setForeground(Color.black); // change color to fit defaults
				        	  }

				         }
				      }
				   });
			    
			   list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			   // With horizontal wrap, -1 lets the list use as many rows as its width needs.
			   list.setVisibleRowCount(-1);
			   JScrollPane p = new JScrollPane(list);
			   jp.add(p);
		   } else if(component instanceof JSpinner){
			   final JSpinner spinner = (JSpinner) title[3];
			   jp.add(component);
			    spinner.addChangeListener(new ChangeListener() {
			        public void stateChanged(ChangeEvent e) {
			            String value = ((JSpinner)e.getSource()).getValue().toString();
			        	  if(title[1] != null){ 
			        		  if(!title[1].equals(value)){
			        			  project.put(title[0].toString(), value);
			        			  label.setForeground(Color.red);
			        		  } else {
			        			  project.remove(title[0].toString(),value);
			        			  label.setForeground(Color.black);
			        		  }
			        	  }
			        }
			        });
		   } else if(component instanceof AgpSpread){ 
			   final AgpSpread myAgpSpread = (AgpSpread) component;
			   AgpDataView av = (AgpDataView) myAgpSpread.getComponent(0);
			   jp.add(av);
			   AgpJTable table = av.getMyTable();
			   table.getModel().addTableModelListener(new TableModelListener(){

				   public void tableChanged(TableModelEvent e) {

						// The value is taken from the parsed component, not from the table event.
						ParsedComponent pc = (ParsedComponent) title[4];
						
						String value = pc.getValue();
			        	  if(title[1] != null){ 
			        		  String [] oldValues = ((String)title[1]).split(",");
			        		  String [] newValues = value.split(",");
			        		  int i = 0;
			        		  boolean same = true;
			        		  // Comma-separated baselines are compared item by item as floats, so
			        		  // "1,2.5" and "1.0,2.50" count as the same; a baseline without a
			        		  // comma counts as changed.
			        		  if(((String)title[1]).contains(",")){
			        			 for(String old : oldValues){
			        				  if(Float.parseFloat(old) != Float.parseFloat(newValues[i++])){
			        					  same  = false;
			        					  break;
			        				  }
			        			 }
			        		  } else {
			        			  same = false;
			        	  }
			        		  if(!same){
			        			  project.put(title[0].toString(), value);
			        			  label.setForeground(Color.red);
			        		  } else {
			        			  project.remove(title[0].toString(),value);
			        			  label.setForeground(Color.black);
			        		  }
			        	  }
			        	  // The current value is stored after the comparison in every case, so
			        	  // here the comparison only sets the label colour.
			        	  project.put(title[0].toString(), value);
			          }
			        });
		   } else {
			   	final JTextArea textField = new JTextArea((String) title[2]);
			   	Dimension d = textField.getPreferredSize();
			   	d.width = 400;
			   	textField.setPreferredSize(d);
			   	textField.addKeyListener(new KeyAdapter()
			        {
			         public void keyReleased(KeyEvent e) 
			         {
			     		String value = textField.getText();
			        	  if(title[1] != null){ 
			        		  if(!title[1].equals(value)){
			        			  project.put(title[0].toString(), value);
			        			  label.setForeground(Color.red);
			        		  } else {
			        			  project.remove(title[0].toString(),value);
			        			  label.setForeground(Color.black);
			        		  }
			        	  }
			         }
			        });
			   	jp.add(textField);
		   
		   }
		   // Two equal columns: label on the left, editor on the right.
		   jp.setLayout(new GridLayout(1,2));
		   panel.add(jp);
		   } // while components
	   }
	   panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
	   JScrollPane scrollPane = new JScrollPane(panel);
	   // The width is the panel's own plus 25 pixels; the height is capped at 200, so a 650-pixel
	   // panel scrolls while a 120-pixel one is shown whole.
	   int w = panel.getPreferredSize().width + 25;
	   int h = Math.min(200, panel.getPreferredSize().height);
	   scrollPane.setMaximumSize(new Dimension(w, h));
	   scrollPane.setPreferredSize(new Dimension(w, h));
	   tabbedPane.add("Defaults",scrollPane);
	   String svn = "no";
	   final AgpCapriIniFile myIni = gui.getAgpCapriIniFile();		// for SVN and system settings
	   final JButton saveButton = new JButton();
	   // The system settings and SVN panels get the save button and the settings field that
	   // generateProject reads.
	   tabbedPane.add("System settings",new DefaultDirsPanel(myIni,saveButton,prop,"",null,getFont()));
	   // The SVN tab appears only if the ini value "svn" is exactly "yes"; a missing key leaves
	   // "no".
	   if(myIni.getProperty("svn") != null){
		   svn = myIni.getProperty("svn");
	   }
	   if(svn.equals("yes")){
	   tabbedPane.addTab("SVN", new SVNPanel(myIni,"",saveButton,prop,getFont()));
	   }
	   saveButton.setHorizontalAlignment(SwingConstants.CENTER);
      saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
      saveButton.setText("");
      if(newProject){
          saveButton.setText("Generate project");
      } else {
          saveButton.setText("Update project");
      }
      saveButton.setMnemonic('S');
      saveButton.setDisplayedMnemonicIndex(0);
	   saveButton.addActionListener(new ActionListener()
	    {
	      public void actionPerformed(ActionEvent e)
	      {
	    	  // A failed save shows the error and leaves the button text and dialog as they are; a
	    	  // successful one relabels the button for later saves.
	    	  try {
	    		  project.generateProject();
	    	  } catch(RuntimeException exc){
	    		  JOptionPane.showMessageDialog(ProjectDialog.this, "Project could not be saved: "+exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	    		  return;
	    	  }
              saveButton.setText("Update project");
	      }
	    }
	    );
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(saveButton);
		getContentPane().add(buttonPanel,BorderLayout.SOUTH);
   }
}

/**
 * Builds one label and text row per core key, filled from the project and, when editing,
 * overridden by the ini value under "<name>.<key>", which is also copied into the project. With
 * allowEdit false the fields are read-only and nothing is written back.
 */
public JPanel getDefaultsPanel(final Project project,boolean allowEdit){
	   JPanel panel = new JPanel(); 
	   panel.setLayout(new GridLayout(defaults.keySet().size(),2));
	   for(final String settingName : defaults.keySet()){
		   // Capitalizes only the first character, so each key must be non-empty.
		   String capitalized = settingName.substring(0,1).toUpperCase() + settingName.substring(1);
		   JLabel label = new JLabel(capitalized);
		   panel.add(label);
		   final JTextArea textField = new JTextArea();
		   if(get(settingName) != null){
		   textField.setText(get(settingName));
		   }
		   if(!newProject){ // if we are editing a project get values from Inifile
				String value = gui.getAgpCapriIniFile().getProperty(name+"."+settingName);
			   if(value != null){
				   textField.setText(value);
				   put(settingName, value);
			   }
		   }
		   Dimension d = textField.getPreferredSize();
		   d.width = 400;
		   textField.setPreferredSize(d);
		   if(allowEdit){
		   textField.addKeyListener(new KeyAdapter()
	        {
	         public void keyReleased(KeyEvent e) 
	         {
	        	 // Stores the text on every key release, so the project holds what was typed last
	        	 // without waiting for focus to leave.
	        	 project.put(settingName,textField.getText());
	         }
	        });
		   } else {
			   textField.setEditable(false);
		   }
		   panel.add(textField);
	   }
	   // Wrapping the grid in a second panel keeps the grid at its preferred size instead of
	   // stretching it over the whole tab.
	   JPanel outerPanel = new JPanel();
	   outerPanel.add(panel);

	return outerPanel;
}

   AgpCapriIniFile prop = new AgpCapriIniFile(); // settings shown in the system settings and SVN tabs


/**
 * Writes project_<name>_default.ini to the working directory. Every key is prefixed with the
 * project name, matching the lookup in getDefaultsPanel. Any exception is printed and rethrown
 * unchecked, and then the project is not switched.
 */
private void generateProject(){
	  String name = get("name");
	  try (FileOutputStream out = new FileOutputStream("project_"+name+"_default.ini")) {
			Properties myProperties = new Properties();
			// Project keys are written first and settings keys after, so a key present in both
			// ends with the settings value, because Properties.put replaces.
			for(String key : properties.keySet()){
				System.out.println("key "+key);
				// A null value makes Properties.put throw NullPointerException, which is rethrown
				// unchecked and shown by the save button's error dialog.
				myProperties.put(name+"."+key, get(key));
			}
			for(Object key : prop.keySet()){
				System.out.println("prop key "+key);
				// Each settings key also becomes a default key of the project.
				addDefaultKey(key.toString()); 
				// The values of the system settings and SVN tabs are held in the settings field.
				String prop = this.prop.getProperty(key.toString(), false);
				if(prop != null){
				myProperties.put(name+"."+key.toString(), prop);
				}
			}
			myProperties.store(out, "GGIG properties for project "+get("name"));
			out.close();
			// The project is made current only after the file was stored without error.
			gui.setProject(name);
		   }catch(Exception exc){ exc.printStackTrace(); throw new RuntimeException(exc);}
	   
}
}
