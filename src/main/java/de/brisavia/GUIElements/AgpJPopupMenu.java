package de.brisavia.GUIElements;

import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;

/**
 * Popup menu in the colours of the screens.
 */
public class AgpJPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;

	public AgpJPopupMenu() {
		super();
		setForeground(AgpGUIColors.veryDarkBlue);
		setBorder(new BevelBorder(BevelBorder.RAISED, AgpGUIColors.lightBlue, java.awt.Color.gray));
	}
}
