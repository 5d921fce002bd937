package de.brisavia.GUIElements;

import javax.swing.JMenuItem;

/**
 * Menu item in the colours of the screens.
 */
public class AgpJMenuItem extends JMenuItem {

	private static final long serialVersionUID = 1L;

	public AgpJMenuItem(String text) {
		super(text);
		setForeground(AgpGUIColors.veryDarkBlue);
	}
}
