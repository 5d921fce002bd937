/*
 * Keeps application settings in a Properties map whose keys are stored in lower case, layered from
 * a user ini file, an optional defaults file and computed directory defaults. The one- and
 * two-argument constructors call initialise, which loads the user file first; addDefaults then
 * fills only the gaps from DefaultProperties and sets up the JavaHelp broker. getProperty(key,
 * boolean) prefers a key prefixed by the "curproject" value and can substitute a %...dir%
 * reference in the value. setProperty and cleanUpViewsInIniFile raise newProperties, which a
 * successful saveIniFile clears after writing only the entries that differ from the defaults.
 */
package de.brisavia.utils;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.ggig.GUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.SwingHelpUtilities;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class AgpCapriIniFile extends Properties {

	/**
	 * Reads the outer defaultIni field, so it can only be built after initialise has set that
	 * field; addDefaults is where this happens.
	 */
	private class DefaultProperties extends Properties {
		private static final long serialVersionUID = 1L;
		/**
		 * Loads the default ini file. Files ending in .xml are parsed with the
		 * ParseXmlIni class, any other file is loaded as a properties file.
		 * All keys are converted to lower case afterwards.
		 * 
		 * @throws IOException
		 */
		DefaultProperties() throws IOException {
			// A missing name or file leaves this map empty, so addDefaults copies nothing and
			// saveIniFile keeps every key.
			if (defaultIni == null || !new File(defaultIni).exists()) return;

			if(defaultIni.toLowerCase().endsWith(".xml")) {
				new ParseXmlIni(this,defaultIni);
			}
			else {
				File f=new File(defaultIni);
				// Create an input stream for the file, load the ini file and close the stream
				FileInputStream in = new FileInputStream(f);
				try {
					this.load(in);
				} finally {
					in.close();
				}
			}
			// Keys are lower-cased so that the lower-case lookups in addDefaults and saveIniFile
			// find them.
			Enumeration<?> keys = propertyNames();
			while (keys.hasMoreElements()) {
				String oldKey = keys.nextElement().toString();
				String newKey = oldKey.toLowerCase();
				Object setting = super.getProperty(oldKey);
				super.remove(oldKey);
				super.put(newKey, setting);	
			}

		}
	}

	/**
	 * Set by initialise; stays null with the no-argument constructor.
	 */
	private String defaultIni;
	/**
	 * Stays null until addDefaults runs; saveIniFile then treats every key as having no default.
	 */
	private DefaultProperties defaultsProps;

	private static final long serialVersionUID = 1L;

	/**
	 * Relative to the working directory; each '?' becomes the platform separator.
	 */
	private String helpSetFileName = "..?javaHelp?capriHelp.hs".replace("?", 
			File.separator); // path to configuration file for helpSystem
	private HelpSet helpSet;
	private HelpBroker helpBroker;

	/**
	 * Target of saveIniFile; null with the no-argument constructor until setIniFile or the save
	 * dialog assigns it.
	 */
	private String iniFile = null;

	/**
	 * @return Returns the iniFile.
	 */
	public String getIniFile() {
		return iniFile;
	}

	/**
	 * Load the properties of the file to be used as ini.
	 * @param iniFile The iniFile to set.
	 */
	public void setIniFile(String iniFile) {
		// Loading merges into the current entries instead of clearing them, so keys absent from
		// the new file keep their old values.
		this.iniFile = iniFile;
		loadIniFile(iniFile);
	}

	/**
	 * Merges another file without changing the save target.
	 */
	public void addProjectIniFile(String iniFile) {
		loadIniFile(iniFile);
	}

	/**
	 * If neither the given file nor the defaults file exists, the save target becomes "capri.ini";
	 * otherwise the given name is kept even when only the defaults exist. A null iniFile is loaded
	 * as "capri.ini".
	 */
	private void initialise(String iniFile, String defaultIni) {	
		this.defaultIni=defaultIni;
		if (iniFile == null) iniFile = "capri.ini";
		boolean hasDefaultIni = false;
		if (defaultIni != null) {
			File defaultIniFile = new File(defaultIni);
			hasDefaultIni = defaultIniFile.exists();
		}
		File curFile = new File(iniFile);
		if (! curFile.exists() && !hasDefaultIni) {
			this.iniFile = "capri.ini";
		}	else {
			this.iniFile = iniFile;
		}
		// make sure help system switches to default browser
		SwingHelpUtilities.setContentViewerUI("de.brisavia.GUIElements.ExternalLinkContentViewerUI");
		// The user file is loaded before addDefaults so that defaults only fill keys the user file
		// lacks.
		loadIniFile(iniFile);
		addDefaults();
	}

	public AgpCapriIniFile() {
	}

	public AgpCapriIniFile(String iniFile) {
		initialise(iniFile,"default.ini");
	}

	public AgpCapriIniFile(String iniFile, String defaultIni) {
		initialise(iniFile,defaultIni);
	}

	/**
	 * Fills in missing settings from the default ini file and the default
	 * directories, then initialises the help system.
	 */
	private void addDefaults() {
		try {
			defaultsProps = new DefaultProperties();
			for (String key : defaultsProps.stringPropertyNames()) {
				if (getProperty(key) == null) {
					setProperty(key, defaultsProps.getProperty(key));
				}
			}
			// A "defaultDirs" entry turns off all four directory defaults. Each default is a
			// sibling of the working directory, e.g. working directory /opt/app/bin gives resDir
			// /opt/app/results.
			if (getProperty("defaultDirs") == null) {
				if (getProperty("resDir") == null) {
					setProperty("resDir", (new File(new File("").getAbsolutePath())).getParent()+File.separator+"results");
				}
				if (getProperty("restartDir") == null) {
					setProperty("restartDir", (new File(new File("").getAbsolutePath())).getParent()+File.separator+"restart");
				}
				if (getProperty("datDir") == null) {
					setProperty("datDir", (new File(new File("").getAbsolutePath())).getParent()+File.separator+"dat");
				}
				if (getProperty("modelDir") == null) {
					setProperty("modelDir", (new File(new File("").getAbsolutePath())).getParent()+File.separator+"gams");
				}
			}
		}
		catch (Exception exc) { 
			exc.printStackTrace(); 
			System.err.println("in loadIniFile "+exc);
		}
		// Initialising the help functionality

		URL helpSetURL = null;
		try {
			File helpFile = new File(helpSetFileName);
			// A help set file on disk is preferred; only when it is absent is "CapriHelp.hs"
			// searched for with HelpSet.findHelpSet.
			if (helpFile.exists()) helpSetURL=helpFile.toURI().toURL();
			if (helpSetURL == null) {
				helpSetURL = 
					HelpSet.findHelpSet(null,"CapriHelp.hs");
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		// When no help set is found, helpBroker stays null and addHelpKey does nothing.
		if (helpSetURL != null) {
			try {
				helpSet = new HelpSet(null, helpSetURL);
				helpBroker = helpSet.createHelpBroker();
				helpBroker.setSize(new Dimension(1000,600));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// end of initialising the help functionality
	}

	/**
	 * Load the properties of the file to be used as ini.
	 * @param iniFile The iniFile to set.
	 */
	private void loadIniFile(String iniFile) {
		// A null or missing file is skipped without a message, but the key normalisation below
		// still runs over all current entries.
		try {
			if (iniFile != null && 
					(new File(iniFile)).exists()) {
				BufferedReader br = new BufferedReader(new FileReader(iniFile), 512);
				try {
					this.load(br);
				} finally {
					br.close();
				}
			}
		}
		catch (Exception exc) { exc.printStackTrace(); System.err.println
		("in loadIniFile "+iniFile+" "+exc);
		}
		// for case insensitivity, transform loaded ini file entries to 
		// lowercase, so as to make them code independent
		Enumeration<?> keys = propertyNames();
		// Every key is rewritten in lower case; if two keys differ only in case, the one handled
		// later overwrites the other.
		while (keys.hasMoreElements()) {
			String oldKey = keys.nextElement().toString();
			String newKey = oldKey.toLowerCase();
			String setting = super.getProperty(oldKey);
			// Values containing "developper" or "Developper" are stored with the single-p
			// spelling.
			if (setting.contains("developper")) setting = setting.replace("developper","developer");
			if (setting.contains("Developper")) setting = setting.replace("Developper","Developer");
			super.remove(oldKey);
			super.put(newKey, setting);
		}
	}
	public void addHelpKey(Component comp, String id) {
		if (helpBroker!=null) helpBroker.enableHelpKey(comp, id, helpSet);
	}

	/**
	 * Save the properties to the ini file of origin.
	 */
	public void saveIniFile() {
		// Only keys not matching the pattern below, and whose value is absent from the defaults or
		// differs from them, are written. For example, "x.c12" is dropped, as is "resdir" when its
		// value equals the default.
		Properties cleanedUp = new Properties();
		try {
			Enumeration<?> keys = propertyNames();
			ArrayList<String> oldKeys = new ArrayList<String>();
			while (keys.hasMoreElements()) oldKeys.add(keys.nextElement().toString());
			// find with the "$" anchor matches any key ending in 'c' or 'C' followed by digits.
			Pattern pattern = Pattern.compile("[Cc][0-9]+$");
			for (String key: oldKeys) {
				if (!pattern.matcher(key).find()) {
					String defaults=defaultsProps==null?null:defaultsProps.getProperty(key);
					if (defaults==null) cleanedUp.put(key, get(key));
					else if (!defaults.equals(get(key))) {
						cleanedUp.put(key, get(key));
					}
				}
			}
			// A null iniFile makes this throw; the catch prints it and newProperties stays true.
			FileOutputStream out = new FileOutputStream(iniFile);
			try {
				cleanedUp.store(out,"CAPRI properties");
			} finally {
				out.close();
			}
			// Cleared only after the store and close succeed.
			newProperties=false;
		} catch (Exception exc) {
			exc.printStackTrace(); 
			System.err.println(" in saveIniFile "+exc);
		}
	}

	private boolean newProperties = false;

	/**
	 * An encryprion utility
	 * 
	 * calls set property to add the value encrypted (i.e. each byte of the string is decreased
	 * by its position, starting with 1)
	 * @param key
	 * @param val
	 * @return
	 */
	public String setPropertyEncrypte(String key, String val) {
		// Each byte at index j, in the platform's default charset, is lowered by j+1, e.g. "ab"
		// (97, 98) becomes bytes 96, 96; getPropertyDecrypte adds the same amounts back.
		byte[] bytes = val.getBytes();
		int i=1;
		for (int j=0;j<bytes.length;j++) bytes[j]-=i++;
		return setProperty(key.toLowerCase(),new String(bytes));
	}

	/* (non-Javadoc)
	 * @see java.util.Properties#setProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public String setProperty(String key, String val) {
		// A null key is ignored, and a null value removes the lower-cased key. Unlike Properties,
		// the new value is returned rather than the previous one.
		if (key == null) {
			return null;
		}

		if (val == null) {
			remove(key);
			return null;
		}

		String old = super.getProperty(key.toLowerCase()); 

		if (old == null) super.getProperty(key);

		// Only a missing or different value is written and marks newProperties, so setting an
		// unchanged value leaves the flag alone.
		boolean status = old==null?true:!old.equals(val);

		if (status) {		
			// An existing key in the exact case given is updated in place; otherwise the value is
			// stored under the lower-case key.
			if (super.getProperty(key) != null) super.setProperty(key,val);
			else super.setProperty(key.toLowerCase(),val);
			newProperties=true;
		}
		return val;
	}

	/**
	 * String puts go through setProperty's case handling and change tracking.
	 */
	public String put(String k, String v) {
		return setProperty(k,v);
	}

	/**
	 * Only the first %name% is replaced, and only when the value starts with '%' or contains
	 * "options=%" followed by "dir%". For example, "%resDir%/x" with resdir=/r gives "/r/x". The
	 * lookup passes false, so the replacement itself is not substituted again, and an unknown name
	 * leaves the value unchanged.
	 */
	public String replaceDirs(String s) {
		if (s!=null && (s.toLowerCase().matches(".*options=%.*dir%.*") || s.toLowerCase().matches("^%.*dir%.*"))) {
			int firstPercent = s.indexOf('%');
			int secondPercent =
				s.substring(firstPercent+1).indexOf('%')+firstPercent+1;
			String replace = 
				getProperty(s.substring(firstPercent+1, secondPercent),false);
			if (replace != null) s = s.substring(0, firstPercent) +
			replace + s.substring(secondPercent+1);
		}
		return s;
	}

	/**
	 * Lookup order, e.g. with curproject "Test" and key "resDir": "test.resDir", "test.resdir",
	 * "resDir", "resdir". An empty curproject skips the project forms.
	 */
	public String getProperty(String key, boolean replaceDirs) {
		if (key == null) return null;
		String s=null;
		String curProject = super.getProperty("curproject");
		if (curProject !=null && !curProject.isEmpty()) {
			s = super.getProperty(curProject.toLowerCase()+"."+key);
			if (s==null) s= super.getProperty(curProject.toLowerCase()+"."+key.toLowerCase());
		}
		if (s==null) {
			s= super.getProperty(key);
			if (s==null) s= super.getProperty(key.toLowerCase());
		}
		if (s==null) return null;
		if (replaceDirs) return replaceDirs(s);
		return s;
	}

	/**
	 * Always substitutes directories; the null checks in addDefaults use this form.
	 */
	public String getProperty(String key) {
		return getProperty(key,true);
	}

	public String getPropertyDecrypte(String key) {
		String v = getProperty(key.toLowerCase(),true);
		if (v==null) return v;
		byte[] bytes = v.getBytes();
		int i=1;
		for (int j=0;j<bytes.length;j++) bytes[j]+=i++;
		return new String(bytes);
	}

	/**
	 * Stored as "width,height"; the Point overload uses the same "x,y" form, so
	 * getDimensionProperty reads either back as a Dimension.
	 */
	public void setDimensionProperty(String key, Dimension d) {
		if (d==null) return;
		setProperty(key.toLowerCase(),d.width+","+d.height);
	}

	public void setDimensionProperty(String key, Point d) {
		if (d==null) return;
		setProperty(key.toLowerCase(),d.x+","+d.y);
	}

	/**
	 * assumes that dimension property is recorded as number,number
	 * @param key
	 * @return
	 */
	public Dimension getDimensionProperty(String key) {
		// Reads only the lower-cased key, with no project prefix. "800,600" gives
		// Dimension(800,600); a value without a comma or with a non-number makes parsing throw.
		String v = super.getProperty(key.toLowerCase());
		if (v != null) {
			int posComma=v.indexOf(',');
			Integer width = Integer.parseInt(v.substring(0, posComma));
			Integer height = Integer.parseInt(v.substring(posComma+1));
			Dimension d = new Dimension(width.intValue(),height.intValue());
			return d;
		}
		return null;
	}

	/**
	 * The first key is read directly, with no project prefix and no substitution; only the
	 * fallback uses the full lookup with substitution.
	 */
	public String getProperty(String key, String defaultKey) {
		String v =super.getProperty(key.toLowerCase());
		if (v == null)v=getProperty(defaultKey.toLowerCase());
		return v;
	}

	/**
	 * @return the help set file name
	 */
	public String getHelpSetFileName() {
		return helpSetFileName;
	}

	/**
	 * @param helpSet the help set file name to set
	 */
	public void setHelpSetFileName(String helpSet) {
		this.helpSetFileName = helpSet;
	}

	public HelpBroker getHelpBroker() {
		return helpBroker;
	}

	/**
	 * The chooser starts at the current ini file or "default.ini" and preselects "capri.ini" when
	 * the current file is missing. A chosen name without a dot gets ".ini" appended, e.g.
	 * "mysettings" becomes "mysettings.ini".
	 */
	public void saveIniFile(AgpGUIInterface agpGUIInterface) {
		File curFile = new File(getIniFile());
		if (! curFile.exists()) curFile = new File("default.ini");
		final JFileChooser chooser = new JFileChooser(curFile);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		AgpExtFilter myExtFilter = new AgpExtFilter("ini");
		myExtFilter.setDescription("ini file for GGIG");
		chooser.addChoosableFileFilter(myExtFilter);

		curFile = new File(getIniFile());
		if (curFile.exists()) {
			chooser.setSelectedFile(curFile);
		} else {
			chooser.setSelectedFile(new File("capri.ini"));
		}
		chooser.setDialogTitle("Choose the ini file to save settings to");
		int returnVal = chooser.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			if (! chooser.getSelectedFile().getName().contains(".")) fileName += ".ini";
			if (agpGUIInterface!=null) agpGUIInterface.enableAllButtons();
			iniFile = (new File(fileName)).getAbsolutePath();
			saveIniFile();
		}
	}

	/**
	 * Only an existing file is accepted; setIniFile merges it into the current settings. Unlike
	 * the save dialog, agpGUIInterface must not be null here.
	 */
	public void loadIniFile(AgpGUIInterface agpGUIInterface) {
		File curFile = new File(getIniFile());
		if (! curFile.exists()) curFile = new File("default.ini");
		final JFileChooser chooser = new JFileChooser(curFile);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		AgpExtFilter myExtFilter = new AgpExtFilter("ini");
		myExtFilter.setDescription("ini file for CAPRI");
		chooser.addChoosableFileFilter(myExtFilter);

		curFile = new File(getIniFile());
		if (curFile.exists()) {
			chooser.setSelectedFile(curFile);
		} 
		chooser.setDialogTitle("Choose the ini file to load");
		int returnVal = chooser.showOpenDialog(null);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			if (chooser.getSelectedFile().exists()) {
				setIniFile((new File(fileName)).getAbsolutePath());
				agpGUIInterface.setRightsAccordingToUserType();
			} else {
				JOptionPane.showMessageDialog(null, "Ini file must exist");
			}
		}
	}

	public boolean hasNewProperties() {
		return newProperties;
	}

	/**
	 * Removes all settings belonging to the tasks known to the task parser of the gui.
	 * @param gui
	 */
	public void cleanUpTasksInIniFile(GUI gui) {
		// Removal is by prefix, so every key that begins with a lower-case task name, or with
		// curproject plus "." plus that name, is removed.
		String curProject = getProperty("curproject");
		if (curProject == null) curProject = "";
		Iterator<String> tasks = gui.getTaskParser().getTaskNames(null);
		if (tasks != null) {
			while (tasks.hasNext()) {
				String taskName = tasks.next().toLowerCase();
				String projectTaskName = null;
				if (! curProject.isEmpty()) projectTaskName = curProject.toLowerCase()+"."+taskName;
				Enumeration<?> keys = propertyNames();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement().toString();
					if (projectTaskName != null) {
						if (key.startsWith(projectTaskName)) remove(key);
					}
					if (key.startsWith(taskName)) remove(key);
				}
			}
		}
	}

	/**
	 * Keys are removed only under their lower-case form.
	 */
	public void remove(String key) {
		super.remove(key.toLowerCase());
	}

	public void cleanUpViewsInIniFile() {
		cleanUpViewsInIniFile(null,false);
	}

	/**
	 * With no task, every "agpspread." key goes; with a task, only those starting with
	 * "agpspread." plus the task name. keepDefaults spares keys containing ".defaults".
	 * newProperties is set even when nothing is removed.
	 */
	public void cleanUpViewsInIniFile(String curTask,boolean keepDefaults) {
		newProperties = true;
		Enumeration<?> keys = propertyNames();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if (curTask == null) {
				if (key.startsWith("agpspread.") && (!keepDefaults || !key.contains(".defaults"))) {
					remove(key);
				}
			}	else {
				curTask = curTask.toLowerCase();
				if (key.startsWith("agpspread."+curTask) && (!keepDefaults || !key.contains(".defaults"))) {
					remove(key);
				}
			}
		}
	}

	/**
	 * Returns the entry count as text, e.g. "3".
	 */
	public String toString() {
		return new Integer(keySet().size()).toString();
	}

	/**
	 * The whole span from the first '%' to the last is treated as one name, lower-cased and looked
	 * up directly; e.g. "a%ResDir%b" looks up "resdir". At least two '%' are needed.
	 */
	public String replaceInternalValues(String s) {
		if (s!=null && s.toLowerCase().matches(".*%.*%.*")) {
			int firstPercent = s.indexOf('%');
			int lastPercent =
				s.lastIndexOf('%');
			String replace = 
				super.getProperty(s.substring(firstPercent+1, lastPercent).toLowerCase());
			if (replace != null) s = s.substring(0, firstPercent) +
			replace + s.substring(lastPercent+1);
		}
		return s;
	}



}
