package de.brisavia.GUIElements;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The row of buttons at the bottom of a form (settings, CSV to GDX, SVN update): the form's own
 * buttons, then "Close", which disposes the form's window.
 */
public class AgpButtonBar extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * @param window the window that "Close" disposes
	 * @param buttons the buttons put before "Close"
	 */
	public AgpButtonBar(final Window window, JButton... buttons) {
		super(new FlowLayout());
		setBackground(AgpGUIColors.creme);
		for (JButton button : buttons) {
			add(button);
		}
		JButton closeButton = new AgpPushButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				window.dispose();
			}
		});
		add(closeButton);
	}
}
