/*
 * Shows the check-box panel of gamsTrac.agpGDXViewer, reset to a four-row grid, in a 300 by 180
 * internal frame on a cream background.
 */
package de.brisavia.gamstrac;

import de.brisavia.GUIElements.AgpGUIColors;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;

class OptionsFrame extends JInternalFrame {

private static final long serialVersionUID = 1L;

	OptionsFrame(final GamsTrac gamsTrac) {

		super("Options", true, false, true, true);
	
		JPanel topPanel = new JPanel();
		topPanel.setPreferredSize(new Dimension(300, 180));
		topPanel.setBackground(AgpGUIColors.creme);

		gamsTrac.agpGDXViewer.getCheckBoxPanel().setLayout(new GridLayout(4,1));
		topPanel.add(gamsTrac.agpGDXViewer.getCheckBoxPanel());

		getContentPane().add(topPanel);
			
		setSize(topPanel.getPreferredSize());
		// Aligns the 300-wide frame with the desktop's right edge; a 1200-pixel desktop gives x =
		// 900.
		setLocation(gamsTrac.myDesktopPane.getWidth() - 300, 0);
		setVisible(true);
	}
	
}
