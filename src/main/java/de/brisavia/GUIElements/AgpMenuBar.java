package de.brisavia.GUIElements;

import java.awt.Color;

import javax.swing.JMenuBar;
import javax.swing.border.BevelBorder;

/**
 * Menu bar in the colours of the screens (as the GUI's top menu bar).
 */
public class AgpMenuBar extends JMenuBar {

	private static final long serialVersionUID = 1L;

	public AgpMenuBar() {
		super();
		setBackground(new Color(225, 225, 255));
		setBorder(new BevelBorder(BevelBorder.LOWERED, AgpGUIColors.lightBlue, Color.gray));
	}
}
