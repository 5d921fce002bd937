package de.brisavia.GUIElements;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Push button in the colours of the screens.
 */
public class AgpPushButton extends JButton {

	private static final long serialVersionUID = 1L;

	public AgpPushButton(String text) {
		super(text);
		setForeground(AgpGUIColors.veryDarkBlue);
	}

	/**
	 * Lets a press of the button run job in a new thread of the given name; the button stays
	 * disabled until the job has ended.
	 */
	public void setBackgroundJob(final String threadName, final Runnable job) {
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setEnabled(false);
				new Thread(new Runnable() {
					public void run() {
						try {
							job.run();
						} finally {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									setEnabled(true);
								}
							});
						}
					}
				}, threadName).start();
			}
		});
	}
}
