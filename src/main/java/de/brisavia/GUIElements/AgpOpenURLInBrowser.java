package de.brisavia.GUIElements;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Opens web pages in the system's browser and mails in the system's mail program.
 */
public class AgpOpenURLInBrowser {

	/**
	 * Opens url in the browser (a missing protocol is taken as http).
	 */
	public static void showInBrowser(String url) {
		if (url == null || url.trim().isEmpty()) {
			return;
		}
		String u = url.trim();
		if (!u.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			u = "http://" + u;
		}
		open(u, Desktop.Action.BROWSE);
	}

	/**
	 * Opens a new mail to address (with or without "mailto:") in the mail program.
	 */
	public static void mailTo(String address) {
		if (address == null || address.trim().isEmpty()) {
			return;
		}
		String a = address.trim();
		if (!a.toLowerCase().startsWith("mailto:")) {
			a = "mailto:" + a;
		}
		open(a, Desktop.Action.MAIL);
	}

	/**
	 * Opens what (a URL, or a mailto: URI for action MAIL) through the desktop, else through
	 * the desktop's opener.
	 */
	private static void open(String what, Desktop.Action action) {
		try {
			URI uri = new URI(what.replace(" ", "%20"));
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
				if (action == Desktop.Action.MAIL) {
					Desktop.getDesktop().mail(uri);
				} else {
					Desktop.getDesktop().browse(uri);
				}
			} else {
				open(uri.toString());
			}
		} catch (Exception e) {
			failed(what, e);
		}
	}

	/**
	 * Without desktop support: the desktop's opener (xdg-open on Linux, open on macOS).
	 */
	private static void open(String what) throws Exception {
		String os = System.getProperty("os.name").toLowerCase();
		String[] cmd;
		if (os.contains("win")) {
			cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", what };
		} else if (os.contains("mac")) {
			cmd = new String[] { "open", what };
		} else {
			cmd = new String[] { "xdg-open", what };
		}
		new ProcessBuilder(cmd).start();
	}

	private static void failed(String what, Exception e) {
		System.err.println("Cannot open " + what + ": " + e);
		if (!java.awt.GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(null, "Cannot open " + what + "\n" + e.getMessage(),
					"Open link", JOptionPane.WARNING_MESSAGE);
		}
	}
}
