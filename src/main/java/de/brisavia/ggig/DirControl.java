/*
 * Shows and edits one path setting from an ini file as a text area, paired with a label and a ".."
 * button that the caller places in its layout. The constructor derives the ini key and label text
 * from the short name, loads the value under prefix+key (falling back to the bare key) and colours
 * it red when it fails the path check. Key releases and button choices both go through
 * setNewContent, which rechecks the path, writes it via setProperty and enables the save button.
 * Changes to the model directory or GAMS executable also make the GUI rebuild its workstep panel.
 */
package de.brisavia.ggig;

import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * Kontrollelemente der GUI. Enthält eine Textbox und einen Button.
 */
public class DirControl extends JTextArea {

	private static final long serialVersionUID = 1L;
	private JButton myButton = new JButton("..");
	private JLabel myLabel;

	/**
	 * Key under which the path is read and written; directory controls get a "Dir" suffix, e.g.
	 * shortName "res" gives "resDir", so the contains("dir") checks below treat the value as a
	 * directory.
	 */
	private String iniKey;
	/**
	 * Target of all writes; it is myIni when no separate property file is passed, while the
	 * constructor's reads and the title update in setProperty always use myIni.
	 */
	private AgpCapriIniFile prop;
	private AgpCapriIniFile myIni;
	private JButton saveButton;
	private GUI gui;
	private String prefix;


	DirControl(String shortName, boolean dir, AgpCapriIniFile myIni,
			AgpCapriIniFile propFile, String prefix, JButton saveButton,GUI gui,Font font) {
		setFont(font);
		if (propFile == null) {
			prop=myIni;
		}else{
			prop=propFile;
		}
		this.prefix=prefix;
		this.gui=gui;
		this.myIni=myIni;
		this.saveButton=saveButton;
		if (dir) {
			iniKey = shortName+"Dir";
		} else {
			iniKey = shortName;
		}
		String longName;
		if (dir) {
			if (shortName.toLowerCase().equals("dat")) {
				longName = "Data files directory";
			}else if (shortName.toLowerCase().equals("res")) {
				longName = "Result directory";
			}else if (shortName.toLowerCase().equals("restart")) {
				longName = "Restart directory";
			}else if (shortName.toLowerCase().equals("model")) {
				longName = "Model files directory";
			}else {
				longName = shortName + " directory";
			}
		} else {
			// For file controls the name is turned into a filename, e.g. "gamsExe" becomes "Path
			// to gams.exe"; (?i) matches "exe" in any case.
			longName = "Path to " + shortName.replaceAll("(?i)exe", ".exe");
		}
		this.setPreferredSize(new Dimension(350, 40));
		this.myLabel = new JLabel(longName);
		this.myLabel.setFont(font);

		String currentValue = myIni.getProperty(prefix+iniKey);
		if (currentValue==null)
			currentValue = myIni.getProperty(iniKey);  //in case we have the global settings as compare to market-scenario-settings
		this.setText(currentValue);
		
		if (currentValue!=null){
			// The text turns red if a dir key does not name a directory, or otherwise if the path
			// cannot be executed.
			if (iniKey.toLowerCase().contains("dir") && !new File(currentValue).isDirectory()){
				setForeground(Color.red);
			}else if (!new File(currentValue).canExecute()){
				setForeground(Color.red);
			}
		}
		
		this.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				super.keyReleased(keyEvent);
				// Every key release rechecks the whole text, so the property is only written once
				// the typed text forms a valid path.
				setNewContent(getText());
			}
		});
		
		myButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				String filepath="";
				if (iniKey.toLowerCase().contains("dir")){
					filepath=GigOptionsForm.ChoosFile("Select " + iniKey,getText(),true);	
				}else{
					filepath=GigOptionsForm.ChoosFile("Select " + iniKey,getText(),false);
				}
				setNewContent(filepath);
			}
					
		});
	}

		/**
		 * Aktualisiert den Inhalt der Kontrollelemente
		 * @param filepath
		 */
		private void setNewContent(String filepath) {
			// A null path leaves text, colour and property unchanged.
			if (filepath!=null){
				boolean ok=false;
				if (iniKey.toLowerCase().contains("dir")){
					ok=new File(filepath).isDirectory();
				}else if(new File(filepath).canExecute()){
					ok=true;
				}
					
				if (ok){
					// Text is replaced only when it differs, so typed input keeps its caret and
					// content.
					if (!filepath.equals(this.getText()))
						this.setText(filepath);
					this.setForeground(Color.black);
					setProperty(this.getText());
					if (saveButton!=null)
						saveButton.setEnabled(true);
				}else{
					setForeground(Color.red);
				}						
			}
		}
		
		
		private void setProperty(String s) {
			prop.setProperty(prefix+iniKey, s);
			if (gui != null) {
				// Matching is case-insensitive, but the title reads "modelDir" from myIni without
				// the prefix.
				if (iniKey.toLowerCase().equals("modeldir")) {
					String toolName =  myIni.getProperty("toolName");
					gui.setTitle(toolName+"GGIG-GUI [" + myIni.getProperty("modelDir")+ "]");
					gui.buildWorkstepPanel();
				}
				if (iniKey.toLowerCase().equals("gamsexe")) {
					// Stores the folder of the GAMS executable by cutting "gams.exe" from the
					// path, e.g. "C:\GAMS\gams.exe" gives "C:\GAMS\".
					gui.setProperty(prefix+"gamsDir",s.replace("gams.exe", ""));
					gui.setHasGAMS(true);
					gui.buildWorkstepPanel();
				}			
			}
		}
		
		public JLabel getLabel(){
			return myLabel ;
		}
		
		public JButton getButton(){
			return myButton;
		}
}
