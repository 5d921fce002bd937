package de.brisavia.GUIElements;

import de.brisavia.utils.AgpMinMax;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Progress bar that follows the messages of a long running job (readers of GDX and geometry
 * files, the data cube): an AgpMinMax starts a job with its range and shows the bar, a Number
 * sets the position, a String is shown as text on the bar, and Boolean false hides the bar
 * (true shows it).
 */
public class AgpProgressBar extends JProgressBar implements Observer {

	private static final long serialVersionUID = 1L;

	public AgpProgressBar() {
		super();
		setForeground(AgpGUIColors.darkBlue);
	}

	/**
	 * Called by an Observable job; passed on to the event dispatch thread when needed.
	 */
	@Override
	public void update(Observable o, final Object arg) {
		if (SwingUtilities.isEventDispatchThread()) {
			show(arg);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					show(arg);
				}
			});
		}
	}

	/**
	 * Shows one message of a job, see the class comment.
	 */
	public void show(Object arg) {
		if (arg instanceof AgpMinMax) {
			AgpMinMax range = (AgpMinMax) arg;
			setMinimum((int) Math.max(Integer.MIN_VALUE, range.min));
			setMaximum((int) Math.min(Integer.MAX_VALUE, range.max));
			setValue(getMinimum());
			setVisible(true);
		} else if (arg instanceof Number) {
			setValue(((Number) arg).intValue());
		} else if (arg instanceof Boolean) {
			boolean on = ((Boolean) arg).booleanValue();
			if (!on) {
				setValue(getMinimum());
				setStringPainted(false);
			}
			setVisible(on);
		} else if (arg instanceof String) {
			String text = (String) arg;
			setString(text);
			setStringPainted(!text.trim().isEmpty());
		}
	}
}
