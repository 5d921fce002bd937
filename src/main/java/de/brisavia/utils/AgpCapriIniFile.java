/*
 * Holds the application's settings as one case-insensitive property table, merged from an ini
 * file, a defaults file (plain properties or XML) and optional project include files, and writes
 * back only the values that differ from the defaults. Keys are lowercased after every load, and
 * the overridden setProperty, getProperty and remove keep to that convention. Lookups first try a
 * key prefixed by the current project ("curproject") and then the bare key, and expand %...dir%
 * references against other entries. The constructors run initialise, which loads the ini file,
 * then fills in defaults and standard directories, then sets up the JavaHelp broker that
 * addHelpKey uses. A changed value raises a flag that saveIniFile clears.
 */
package de.brisavia.utils;

import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.ggig.GUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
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
	private String					defaultIni;
	private DefaultProperties		defaultsProps;

	/**
	 * Holds the defaults file's entries under lowercased keys; the outer class compares against it
	 * when merging and when saving.
	 */
	private class DefaultProperties extends Properties {
		private static final long	serialVersionUID	= 1L;

		DefaultProperties() throws IOException {
			// With no defaults file the table simply stays empty.
			if (defaultIni == null) {
				return;
			}

			if (defaultIni.toLowerCase().endsWith(".xml")) {
				// load PARAMS from XML
				new ParseXmlIni(this, defaultIni);
			} else {
				// A missing file throws here, and addDefaults catches it, so no defaults are
				// merged and ensureDefaults is skipped.
				File f = new File(defaultIni);
				FileInputStream in = new FileInputStream(f);
				load(in);
				in.close();
			}

			// propertyNames builds a fresh collection of names, so removing and re-adding keys
			// inside the loop does not upset the iteration.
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

	private static final long	serialVersionUID	= 1L;
	/**
	 * Relative to the working directory, for example "../javaHelp/capriHelp.hs" on Unix;
	 * addDefaults checks that this file exists before it falls back to a classpath lookup.
	 */
	private String				helpSetFileName		= (new StringBuilder("..").append(File.separator)).append("javaHelp").append(
														File.separator).append("capriHelp.hs").toString();
	private HelpSet				helpSet;

	private HelpBroker			helpBroker;
	/**
	 * Target of saveIniFile; it is set by initialise, setIniFile and the save dialog.
	 */
	private String				iniFile				= null;

	public String getIniFile() {
		return iniFile;
	}

	/**
	 * Merges the file over the current entries rather than replacing them, and also makes it the
	 * file that saveIniFile writes to.
	 */
	public void setIniFile(String iniFile) {
		this.iniFile = iniFile;
		loadIniFile(iniFile);
	}

	/**
	 * Same merge as setIniFile, but the save target stays unchanged.
	 */
	public void addProjectIniFile(String iniFile) {
		loadIniFile(iniFile);

	}

	private void initialise(String iniFile, String defaultIni) {
		this.defaultIni = defaultIni;

		// If neither the given file nor the defaults file exists, the save target becomes
		// "capri.ini", but it is still the given path that gets loaded; a missing file just loads
		// nothing.
		if (iniFile == null)
			iniFile = "capri.ini";
		boolean hasDefaultIni = false;
		if (defaultIni != null) {
			File defaultIniFile = new File(defaultIni);
			hasDefaultIni = defaultIniFile.exists();
		}
		File curFile = new File(iniFile);
		if (!curFile.exists() && !hasDefaultIni) {
			this.iniFile = "capri.ini";
		} else {
			this.iniFile = iniFile;
		}

		// Must be set before addDefaults builds the HelpSet, so help pages use this content
		// viewer.
		SwingHelpUtilities.setContentViewerUI("de.brisavia.GUIElements.ExternalLinkContentViewerUI");
		loadIniFile(iniFile);
		// Runs after the ini file is loaded, so defaults only fill keys the ini file left unset.
		addDefaults();

	}

	public AgpCapriIniFile() {
	}

	public AgpCapriIniFile(String iniFile) {

		initialise(iniFile, "default.ini");

	}

	public AgpCapriIniFile(String iniFile, String defaultIni) {
		initialise(iniFile, defaultIni);
	}

	/**
	 * Only when no "defaultDirs" entry exists, each missing directory is set to a sibling of the
	 * working directory. For example, a working directory of /home/u/gui gives
	 * resdir=/home/u/results. Keys such as "resDir" end up stored lowercased, because setProperty
	 * lowercases keys that are not present in their exact case.
	 */
	public void ensureDefaults() {

		if (getProperty("defaultDirs") == null) {
			// set all the standard directories
			if (getProperty("resDir") == null) {
				setProperty("resDir",
						new StringBuilder(String.valueOf(new File(new File("").getAbsolutePath()).getParent())).append(File.separator)
								.append("results").toString());
			}

			if (getProperty("restartDir") == null) {
				setProperty("restartDir",
						new StringBuilder(String.valueOf(new File(new File("").getAbsolutePath()).getParent())).append(File.separator)
								.append("restart").toString());
			}

			if (getProperty("datDir") == null) {
				setProperty("datDir", new StringBuilder(String.valueOf(new File(new File("").getAbsolutePath()).getParent()))
						.append(File.separator).append("dat").toString());
			}

			if (getProperty("modelDir") == null) {
				setProperty("modelDir", new StringBuilder(String.valueOf(new File(new File("").getAbsolutePath()).getParent()))
						.append(File.separator).append("gams").toString());
			}
		}

	}

	private void addDefaults() {
		try {

			defaultsProps = new DefaultProperties();

			// The check uses the raw table, so an ini value always wins over a default, and no
			// project prefix or directory expansion is involved.
			for (String key : defaultsProps.stringPropertyNames()) {
				if (super.getProperty(key) == null) {
					setProperty(key, defaultsProps.getProperty(key));
				}
			}
			ensureDefaults();
		} catch (Exception exc) {
			exc.printStackTrace();
			System.err.println((new StringBuilder("in loadIniFile ")).append(exc).toString());

		}

		URL helpSetURL = null;
		try {

			File helpFile = new File(helpSetFileName);

			if (helpFile.exists())
				helpSetURL = helpFile.toURI().toURL();

			// Searches the classpath when the file next to the working directory is absent; if
			// both fail, helpBroker stays null and addHelpKey does nothing.
			if (helpSetURL == null)
				helpSetURL = HelpSet.findHelpSet(null, "CapriHelp.hs");

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		if (helpSetURL != null) {
			try {
				helpSet = new HelpSet(null, helpSetURL);
				helpBroker = helpSet.createHelpBroker();

				helpBroker.setSize(new Dimension(1000, 600));

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Loads only the lines that follow the marker line, so a file without the marker adds nothing;
	 * loaded keys overwrite existing ones and are then lowercased.
	 */
	private void addIniFile(String iniFile) {
		try {
			if (iniFile != null && new File(iniFile).exists()) {

				BufferedReader br = new BufferedReader(new FileReader(iniFile), 512);
				StringBuffer content = new StringBuffer();

				String line;
				boolean copy = false;
				while ((line = br.readLine()) != null) {
					if (line.startsWith("#Properties from current run, can be added to end of ini file")) {
						copy = true;
						continue;
					}
					if (copy) {
						content.append((new StringBuilder(String.valueOf(line))).append("\n").toString());
					}
				}
				br.close();
				StringReader reader = new StringReader(content.toString());
				load(reader);
				reader.close();
				toLowerCase();
			}

		} catch (Exception exc) {
			exc.printStackTrace();
			System.err.println((new StringBuilder("in loadIniFile ")).append(iniFile).append(" ").append(exc).toString());

		}

	}

	/**
	 * When two keys differ only in case, the value that survives depends on the enumeration order.
	 */
	private void toLowerCase() {
		Enumeration<?> keys = propertyNames();
		while (keys.hasMoreElements()) {
			String oldKey = keys.nextElement().toString();
			String newKey = oldKey.toLowerCase();
			String setting = super.getProperty(oldKey);

			// correct the misspelled "developper" in stored values
			if (setting.contains("developper")) {
				setting = setting.replace("developper", "developer");
			}
				if (setting.contains("Developper")) {
					setting = setting.replace("Developper", "Developer");
				}

				super.remove(oldKey);
				super.put(newKey, setting);
		}
	}

	/**
	 * Entries from the file overwrite same-named entries but nothing is cleared first; the
	 * lowercasing runs even when the file is absent.
	 */
	private void loadIniFile(String iniFile) {

		try {
			if (iniFile != null && new File(iniFile).exists()) {

				BufferedReader br = new BufferedReader(new FileReader(iniFile), 512);

				try {
					load(br);
				} finally {
					br.close();
				}
			}

			toLowerCase();
		} catch (Exception exc) {
			exc.printStackTrace();
			System.err.println((new StringBuilder("in loadIniFile ")).append(iniFile).append(" ").append(exc).toString());

		}

	}

	public void addHelpKey(Component comp, String id) {
		if (helpBroker != null) {
			helpBroker.enableHelpKey(comp, id, helpSet);
		}

	}

	/**
	 * Keys ending in "c" or "C" followed by digits (for example "view.c12") are never written. A
	 * key whose value equals its default is also left out, so the saved file holds only overrides.
	 */
	public void saveIniFile() {
		Properties cleanedUp = new Properties();
		try {

			Enumeration<?> keys = this.propertyNames();
			ArrayList<String> oldKeys = new ArrayList<String>();
			while (keys.hasMoreElements()) {
				oldKeys.add(keys.nextElement().toString());
			}

			Pattern pattern = Pattern.compile("[Cc][0-9]+$");
			for (String key : oldKeys) {

				if (!pattern.matcher(key).find()) {
					String defaults = defaultsProps == null ? null : defaultsProps.getProperty(key);
					if (defaults == null) {
						cleanedUp.put(key, this.get(key));

					} else if (!defaults.equals(this.get(key))) {
						cleanedUp.put(key, this.get(key));
					}
				}
			}

			FileOutputStream out = new FileOutputStream(iniFile);
			try {
				cleanedUp.store(out, "CAPRI properties");
			} finally {
				out.close();
			}
			// Marks the table as saved, so hasNewProperties reports false until the next change.
			newProperties = false;
		} catch (Exception exc) {
			exc.printStackTrace();
			System.err.println(" in saveIniFile " + exc);
		}
	}

	private boolean	newProperties	= false;

	/**
	 * Byte j is lowered by j+1 in the platform's default charset; for example "abc" (97,98,99)
	 * becomes bytes 96,96,96. getPropertyDecrypte adds the same offsets back.
	 */
	public String setPropertyEncrypte(String key, String val) {
		byte[] bytes = val.getBytes();
		int i = 1;
		for (int j = 0; j < bytes.length; j++) {
			bytes[j] -= i++;
		}

		return this.setProperty(key.toLowerCase(), new String(bytes));
	}

	/**
	 * A null value removes the key, and the method then returns null. Otherwise it returns the new
	 * value, not the previous one. An existing key in its exact case is overwritten in that case;
	 * any other key is stored lowercased. The changed flag is set only when the value actually
	 * differs.
	 */
	@Override
	public String setProperty(String key, String val) {
		if (key == null)
			return null;
		if (val == null) {
			remove(key);
			return null;
		}

		String old = super.getProperty(key.toLowerCase());
		if (old == null) {
			old = super.getProperty(key);
		}

		boolean status;
		if (old == null) {
			status = true;
		} else {
			status = !old.equals(val);
		}

		if (status) {

			if (super.getProperty(key) != null) {
				super.setProperty(key, val);
			} else {
				super.setProperty(key.toLowerCase(), val);
			}

			newProperties = true;
		}
		return val;
	}

	/**
	 * Overloads Hashtable.put for String pairs, so these calls also go through the lowercasing and
	 * change tracking.
	 */
	public String put(String k, String v) {
		return this.setProperty(k, v);
	}

	/**
	 * Replaces the first %name% whose name contains "dir" with that property's raw value, then
	 * recurses on the result. For example, "%resdir%/out" with resdir=/r gives "/r/out". Recursion
	 * stops at the first name that has no value, and that text is left as it is.
	 */
	public String replaceDirs(String s) {

		if (s != null
				&& (s.toLowerCase().matches(".*options=%.*dir%.*") || s.toLowerCase().matches("^.*%.*dir%.*"))) {
			int percentStart = s.indexOf('%');
			int percentEnd = s.substring(percentStart + 1).indexOf('%') + percentStart + 1;
			String replace = getProperty(s.substring(percentStart + 1, percentEnd), false);
			if (replace == null) {
				return s;
			}
			s = s.substring(0, percentStart) + replace + s.substring(percentEnd + 1);
			return replaceDirs(s);
		} else {
			return s;
		}
	}

	/**
	 * Tries keys in this order: "<curproject>.key", "<curproject>.key-lowercased", key,
	 * key-lowercased. For example, with curproject "Base" and key "resDir", it tries base.resDir,
	 * base.resdir, resDir, resdir.
	 */
	public String getProperty(String key, boolean replaceDirs) {
		if (key == null)
			return null;
		String s = null;
		String curProject = super.getProperty("curproject");

		if (curProject != null && !curProject.isEmpty()) {

			s = super.getProperty((new StringBuilder(String.valueOf(curProject.toLowerCase()))).append(".").append(key)
					.toString());

			if (s == null) {
				s = super.getProperty((new StringBuilder(String.valueOf(curProject.toLowerCase()))).append(".")
						.append(key.toLowerCase()).toString());
			}
		}

		if (s == null)
			s = super.getProperty(key);
		if (s == null)
			s = super.getProperty(key.toLowerCase());
		if (s == null)
			return null;
		if (replaceDirs)
			return replaceDirs(s);
		else
			return s;
	}

	@Override
	public String getProperty(String key) {
		return getProperty(key, true);
	}

	/**
	 * Reverses the byte shift applied by setPropertyEncrypte.
	 *
	 * @param key
	 *            String
	 */
	public String getPropertyDecrypte(String key) {
		String v = this.getProperty(key.toLowerCase(), true);
		if (v == null)
			return v;
		byte[] bytes = v.getBytes();
		int i = 1;
		for (int j = 0; j < bytes.length; j++) {
			bytes[j] += i++;
		}

		return new String(bytes);
	}

	/**
	 * Stored as "width,height"; the Point overload stores "x,y" in the same format, so
	 * getDimensionProperty can read either.
	 */
	public void setDimensionProperty(String key, Dimension d) {
		if (d != null) {
			setProperty(key.toLowerCase(), new StringBuilder(String.valueOf(d.width)).append(",").append(d.height).toString());
		}
	}

	public void setDimensionProperty(String key, Point d) {
		if (d != null) {
			setProperty(key.toLowerCase(), new StringBuilder(String.valueOf(d.x)).append(",").append(d.y).toString());
		}
	}

	/**
	 * Reads the raw lowercased key with no project prefix and no expansion. "800,600" yields
	 * 800x600, and a value without a comma throws.
	 */
	public Dimension getDimensionProperty(String key) {
		String v = super.getProperty(key.toLowerCase());
		if (v != null) {
			int posComma = v.indexOf(',');
			Integer width = Integer.parseInt(v.substring(0, posComma));
			Integer height = Integer.parseInt(v.substring(posComma + 1));
			Dimension d = new Dimension(width.intValue(), height.intValue());
			return d;
		}
		return null;
	}

	/**
	 * The second argument is the name of another property, not a literal value. That fallback is
	 * looked up through getProperty, so it gets the project prefix and directory expansion that
	 * the first lookup does not.
	 */
	@Override
	public String getProperty(String key, String defaultKey) {
		String v = super.getProperty(key.toLowerCase());
		if (v == null)
			v = getProperty(defaultKey.toLowerCase());
		return v;
	}

	public String getHelpSetFileName() {
		return this.helpSetFileName;
	}

	public void setHelpSetFileName(String helpSet) {
		this.helpSetFileName = helpSet;
	}

	public HelpBroker getHelpBroker() {
		return this.helpBroker;
	}

	public void saveIniFile(Container c, AgpGUIInterface agpGUIInterface) {

		JFileChooser chooser = GUI.getFutureFileChooser();

		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		AgpExtFilter myExtFilter = new AgpExtFilter("ini");
		myExtFilter.setDescription("ini file for GGIG");
		chooser.addChoosableFileFilter(myExtFilter);

		File curFile = new File(this.getIniFile());
		if (!curFile.exists()) {
			curFile = new File("default.ini");
		}
		File parent = null;
		try {
			File f = new File(curFile.getCanonicalPath());
			parent = f.getParentFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (parent != null)
			chooser.setCurrentDirectory(parent);
		chooser.setSelectedFile(curFile);
		chooser.setDialogTitle("Choose the ini file to save settings to");
		int returnVal = chooser.showSaveDialog(c);
		if (returnVal == JFileChooser.APPROVE_OPTION) {

			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			// A name without a dot gets ".ini" appended, for example "myrun" becomes "myrun.ini".
			if (!chooser.getSelectedFile().getName().contains(".")) {
				fileName = fileName + ".ini";
			}

			if (agpGUIInterface != null) {
				agpGUIInterface.enableAllButtons();
			}
			iniFile = new File(fileName).getAbsolutePath();
			saveIniFile();
		}

	}

	public void loadIniFile(Container c, AgpGUIInterface agpGUIInterface, boolean add) {

		File curFile = new File(this.getIniFile());
		if (!curFile.exists()) {
			curFile = new File("default.ini");
		}
		// In add mode no file is preselected, and the chooser opens in the model directory so
		// include files can be picked.
		if (add)
			curFile = null;
		JFileChooser chooser = new JFileChooser(curFile);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		AgpExtFilter myExtFilter;
		if (add) {
			myExtFilter = new AgpExtFilter("gms");
			myExtFilter.setDescription("gms file with ini-statements");
			chooser.setDialogTitle("Choose the GMS include file to load");

		} else {
			myExtFilter = new AgpExtFilter("ini");
			myExtFilter.setDescription("ini file for GGIG");
			chooser.setDialogTitle("Choose the ini file to load");
		}
		chooser.addChoosableFileFilter(myExtFilter);

		if (curFile != null) {
			if (curFile.exists()) {
				chooser.setSelectedFile(curFile);
			}
		} else {
			if (this.getProperty("modeldir") != null) {
				chooser.setCurrentDirectory(new File(this.getProperty("modeldir")));
			}
		}

		int returnVal = chooser.showOpenDialog(c);
		if (returnVal == JFileChooser.APPROVE_OPTION) {

			String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
			if (chooser.getSelectedFile().exists()) {
				if (add) {
					addIniFile(new File(fileName).getAbsolutePath());
				} else {
					setIniFile(new File(fileName).getAbsolutePath());
				}
				// agpGUIInterface must not be null once a file has been chosen.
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
	 * Matches by prefix, so task "scen" also removes keys such as "scenario.x", both bare and
	 * prefixed by the lowercased current project.
	 */
	public void cleanUpTaskInIniFile(String task) {
		String curProject = this.getProperty("curproject");
		if (curProject == null) {
			curProject = "";
		}
		String projectTaskName = null;
		if (!curProject.isEmpty()) {
			projectTaskName = (new StringBuilder(String.valueOf(curProject.toLowerCase()))).append(".").append(task).toString();
		}

		Enumeration<?> keys = propertyNames();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();

			if (projectTaskName != null) {
				if (key.startsWith(projectTaskName)) {
					remove(key);
				}
			}

			if (key.startsWith(task)) {
				remove(key);
			}

		}
	}

	public void cleanUpTasksInIniFile(GUI gui) {
		String curProject = this.getProperty("curproject");
		if (curProject == null) {
			curProject = "";
		}
		// Task names are lowercased before matching, because stored keys are lowercase.
		Iterator<String> tasks = gui.getTaskParser().getTaskNames(null);
		if (tasks != null) {
			while (tasks.hasNext()) {
				String task = tasks.next();
				task = task.toLowerCase();
				cleanUpTaskInIniFile(task);
			}
		}
	}

	/**
	 * Lowercases the key first, so a key stored in mixed case by setProperty is not removed this
	 * way.
	 */
	public void remove(String key) {
		super.remove(key.toLowerCase());
	}

	public void cleanUpViewsInIniFile() {
		cleanUpViewsInIniFile(null, false);
	}

	/**
	 * With no task given, every "agpspread." key goes; otherwise only keys under
	 * "agpspread.<task>". keepDefaults spares keys containing ".defaults". The table is marked
	 * changed even when nothing is removed.
	 */
	public void cleanUpViewsInIniFile(String curTask, boolean keepDefaults) {

		newProperties = true;
		Enumeration<?> keys = propertyNames();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();

			if (curTask == null) {
				if (key.startsWith("agpspread.")) {
					if (!keepDefaults || !key.contains(".defaults")) {

						remove(key);
					}
				}
			} else {
				curTask = curTask.toLowerCase();

				if (key.startsWith((new StringBuilder("agpspread.")).append(curTask).toString())) {
					if (!keepDefaults || !key.contains(".defaults")) {
						remove(key);
					}
				}
			}
		}

	}

	@Override
	public String toString() {

		return new Integer(keySet().size()).toString();
	}

	/**
	 * Replaces each %name% in turn with the lowercased name's value, which is itself looked up
	 * with the project prefix and directory expansion. For example, "%curproject%_out" with
	 * curproject=base gives "base_out"; expansion stops at the first name with no value.
	 */
	public String replaceInternalValues(String s) {

		if (s != null && s.toLowerCase().matches(".*%.*%.*")) {
			int percentStart = s.indexOf('%');
			int relativeEnd = s.substring(percentStart + 1).indexOf('%');
			String replace = getProperty(s.substring(percentStart + 1, percentStart + relativeEnd + 1).toLowerCase());
			if (replace == null) {
				return s;
			}
			s = s.substring(0, percentStart) + replace + s.substring((percentStart + relativeEnd + 1) + 1);
			return replaceInternalValues(s);
		} else {
			return s;
		}
	}

}
