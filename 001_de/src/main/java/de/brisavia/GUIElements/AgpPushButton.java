package de.brisavia.GUIElements;

import javax.swing.JButton;

/**
 * Push button in the colours of the screens.
 */
public class AgpPushButton extends JButton {

	private static final long serialVersionUID = 1L;

	public AgpPushButton(String text) {
		super(text);
		setForeground(AgpGUIColors.veryDarkBlue);
	}
}
