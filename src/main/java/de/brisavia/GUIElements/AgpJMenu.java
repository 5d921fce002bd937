package de.brisavia.GUIElements;

import javax.swing.JMenu;

/**
 * Menu in the colours of the screens.
 */
public class AgpJMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	public AgpJMenu(String text) {
		super(text);
		setForeground(AgpGUIColors.veryDarkBlue);
	}
}
