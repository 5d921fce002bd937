package de.brisavia.GUIElements;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Read-only log of a form whose job runs in the background (Utilities &gt; CSV to GDX, SVN
 * update): lines may be added from any thread, and the view follows the last line.
 */
public class AgpLogArea extends JTextArea {

	private static final long serialVersionUID = 1L;

	/**
	 * @param rows rows shown
	 * @param columns columns shown
	 */
	public AgpLogArea(int rows, int columns) {
		super(rows, columns);
		setEditable(false);
	}

	/**
	 * Appends a line (on the event dispatch thread) and scrolls to it.
	 */
	public void log(final String line) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				append(line + "\n");
				setCaretPosition(getDocument().getLength());
			}
		});
	}

	/**
	 * @param size the preferred size of the scroll pane
	 * @return the log in a scroll pane with the title "Log"
	 */
	public JScrollPane inScrollPane(Dimension size) {
		JScrollPane pane = new JScrollPane(this);
		pane.setBorder(new AgpGrayTitledBorder("Log"));
		pane.setPreferredSize(size);
		return pane;
	}
}
