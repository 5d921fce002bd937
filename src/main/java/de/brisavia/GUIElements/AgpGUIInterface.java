package de.brisavia.GUIElements;

import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * What a hosting window (the GUI, the scenario editor) offers to the panels and viewers it
 * shows: rights, buttons, settings, help ids, progress messages and re-arranging of its content.
 */
public interface AgpGUIInterface {

	/**
	 * Enables or hides controls according to the user type of the current settings.
	 */
	public void setRightsAccordingToUserType();

	/**
	 * Enables all buttons again, e.g. after a long running job ended.
	 */
	public void enableAllButtons();

	/**
	 * @param key settings key
	 * @return the value stored under key, or null
	 */
	public String getProperty(String key);

	/**
	 * Stores a value under a settings key.
	 */
	public void setProperty(String key, String val);

	/**
	 * Binds a help id to a component (JavaHelp context help).
	 */
	public void setHelpId(Component comp, String id);

	/**
	 * Progress messages of long running jobs: a String (shown as text), an AgpMinMax (range of a
	 * new job), an Integer (current position) or a Boolean (false ends the progress display).
	 */
	public void notify(Object arg);

	/**
	 * @return true if the window can reload its content
	 */
	public boolean hasReload();

	/**
	 * Reloads the content of the window.
	 */
	public void reload();

	/**
	 * Called when a panel shown inside the window was closed.
	 */
	public void reArrangeAfterClosing();

	/**
	 * Called before newPanel is shown inside the window.
	 */
	public void reArrangeBeforeOpening(JComponent newPanel);

	/**
	 * Sets the title of the window.
	 */
	public void setTitle(String s);

	/**
	 * @return the title of the window
	 */
	public String getTitle();

	/**
	 * @return the settings (ini file) the window works on
	 */
	public AgpCapriIniFile getAgpCapriIniFile();
}
