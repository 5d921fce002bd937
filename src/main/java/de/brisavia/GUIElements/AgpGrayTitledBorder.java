package de.brisavia.GUIElements;

import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Titled border with a bold title in dark blue, used around the panels of the screens.
 */
public class AgpGrayTitledBorder extends TitledBorder {

	private static final long serialVersionUID = 1L;

	/**
	 * Bold title in the look and feel's border font.
	 */
	public AgpGrayTitledBorder(String title) {
		this(title, UIManager.getFont("TitledBorder.font"));
	}

	/**
	 * Bold title in the given font (the look and feel's border font if null).
	 */
	public AgpGrayTitledBorder(String title, Font font) {
		super(title);
		if (font == null) {
			font = UIManager.getFont("TitledBorder.font");
		}
		if (font != null) {
			setTitleFont(font.deriveFont(Font.BOLD));
		}
		setTitleColor(AgpGUIColors.darkBlue);
	}
}
