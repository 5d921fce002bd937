package de.brisavia.ggig;

import de.brisavia.tableView.AgpPdfViewFrame;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Context help from the user guide: a component registered with an id
 * "&lt;pdf file&gt;#&lt;bookmark&gt;" (the PDF file relative to the working folder, e.g.
 * "jars//user_guide.pdf#Working with maps") opens that PDF at the bookmark in the PDF viewer
 * when F1 is pressed on it. "On it" is, in this order: the armed item of an open menu, the
 * component under the mouse pointer, the component that has the keyboard focus; each looked up
 * with its parents, so that a registered root pane covers its whole window. Where the PDF file
 * doesn't exist, F1 does nothing beyond a note on stderr.
 */
public class HelpSystem {

	/** client property holding the help id of a registered component */
	private static final String HELP_ID = "de.brisavia.ggig.HelpSystem.id";

	private static boolean dispatcherInstalled = false;

	/**
	 * Registers the help id of a component.
	 * @param comp component (menu item, button, root pane ...)
	 * @param id "&lt;pdf file&gt;#&lt;bookmark&gt;"
	 */
	public static void registerHelp(JComponent comp, String id) {
		if (comp == null) {
			return;
		}
		comp.putClientProperty(HELP_ID, id);
		installDispatcher();
	}

	/**
	 * One key dispatcher for all registered components, installed with the first one.
	 */
	private static synchronized void installDispatcher() {
		if (dispatcherInstalled) {
			return;
		}
		dispatcherInstalled = true;
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				if (e.getID() != KeyEvent.KEY_PRESSED || e.getKeyCode() != KeyEvent.VK_F1
						|| e.getModifiersEx() != 0) {
					return false;
				}
				String id = findHelpId(e);
				if (id == null) {
					return false;
				}
				e.consume();
				showHelp(id);
				return true;
			}
		});
	}

	/**
	 * @return the id for an F1 key event, see the class comment, or null
	 */
	private static String findHelpId(KeyEvent e) {
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		for (int i = path.length - 1; i >= 0; i--) {
			Component c = path[i].getComponent();
			if (!(c instanceof JPopupMenu)) {
				String id = lookUp(c);
				if (id != null) {
					return id;
				}
			}
		}
		if (path.length > 0) {
			return null;
		}
		PointerInfo pointer = MouseInfo.getPointerInfo();
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (pointer != null && window != null && window.isShowing()) {
			Point p = pointer.getLocation();
			SwingUtilities.convertPointFromScreen(p, window);
			if (window.contains(p)) {
				String id = lookUp(SwingUtilities.getDeepestComponentAt(window, p.x, p.y));
				if (id != null) {
					return id;
				}
			}
		}
		return lookUp(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
	}

	/**
	 * @return the id of c or of its nearest registered parent, or null
	 */
	private static String lookUp(Component c) {
		while (c != null) {
			if (c instanceof JComponent) {
				Object id = ((JComponent) c).getClientProperty(HELP_ID);
				if (id != null) {
					return id.toString();
				}
			}
			c = c instanceof JPopupMenu ? ((JPopupMenu) c).getInvoker() : c.getParent();
		}
		return null;
	}

	/**
	 * Opens the PDF of the id at its bookmark, where the file exists.
	 */
	private static void showHelp(String id) {
		int hash = id.indexOf('#');
		String file = hash < 0 ? id : id.substring(0, hash);
		if (!new File(file).exists()) {
			System.err.println("Help file " + new File(file).getAbsolutePath() + " not found (help id " + id + ")");
			return;
		}
		AgpPdfViewFrame.showPdf(id);
	}
}
