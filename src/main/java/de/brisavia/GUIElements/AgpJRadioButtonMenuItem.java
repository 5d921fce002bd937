package de.brisavia.GUIElements;

import javax.swing.JRadioButtonMenuItem;

/**
 * Radio button menu item in the colours of the screens.
 */
public class AgpJRadioButtonMenuItem extends JRadioButtonMenuItem {

	private static final long serialVersionUID = 1L;

	public AgpJRadioButtonMenuItem(String text) {
		super(text);
		setForeground(AgpGUIColors.veryDarkBlue);
	}
}
