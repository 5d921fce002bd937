package de.brisavia.GUIElements;

import java.net.URL;

import javax.help.JHelpContentViewer;
import javax.help.plaf.basic.BasicContentViewerUI;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Content viewer of the JavaHelp window (set by AgpCapriIniFile through
 * SwingHelpUtilities.setContentViewerUI): links to web pages and mail addresses are opened in
 * the system's browser or mail program; links inside the help set stay in the help window.
 */
public class ExternalLinkContentViewerUI extends BasicContentViewerUI {

	private static final long serialVersionUID = 1L;

	public ExternalLinkContentViewerUI(JHelpContentViewer viewer) {
		super(viewer);
	}

	/**
	 * Called by the look and feel for each help content viewer.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new ExternalLinkContentViewerUI((JHelpContentViewer) c);
	}

	@Override
	protected void linkActivated(URL u) {
		String protocol = u.getProtocol().toLowerCase();
		if (protocol.equals("mailto")) {
			AgpOpenURLInBrowser.mailTo(u.toString());
		} else if (protocol.equals("http") || protocol.equals("https") || protocol.equals("ftp")) {
			AgpOpenURLInBrowser.showInBrowser(u.toString());
		} else {
			super.linkActivated(u);
		}
	}
}
