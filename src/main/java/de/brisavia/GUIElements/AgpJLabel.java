package de.brisavia.GUIElements;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * Label in the colours of the screens.
 */
public class AgpJLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	/**
	 * Label with the text colour of the screens (very dark blue).
	 */
	public AgpJLabel(String text) {
		this(text, AgpGUIColors.veryDarkBlue);
	}

	/**
	 * Label with the given text colour.
	 */
	public AgpJLabel(String text, Color foreground) {
		super(text);
		setForeground(foreground);
	}
}
