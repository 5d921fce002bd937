package de.brisavia.GUIElements;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * Button that shows its background and foreground colours as they are (a colour sample), in
 * every look and feel: it paints its own opaque background instead of the look and feel's.
 */
public class AgpColorButton extends JButton {

	private static final long serialVersionUID = 1L;

	public AgpColorButton(String text) {
		super(text);
		setContentAreaFilled(false);
		setOpaque(true);
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
				BorderFactory.createEmptyBorder(2, 6, 2, 6)));
	}
}
