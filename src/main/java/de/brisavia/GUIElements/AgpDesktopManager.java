package de.brisavia.GUIElements;

import java.awt.Rectangle;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * Desktop manager of the data views' desktop: an internal frame can't be dragged out of the
 * desktop, so that its title bar stays reachable. The frame handed in (the one just added) is
 * moved into the visible desktop when it is activated for the first time.
 */
public class AgpDesktopManager extends DefaultDesktopManager {

	private static final long serialVersionUID = 1L;

	private JInternalFrame newFrame;

	/**
	 * @param newFrame frame added to the desktop together with this manager
	 */
	public AgpDesktopManager(JInternalFrame newFrame) {
		this.newFrame = newFrame;
	}

	@Override
	public void activateFrame(JInternalFrame f) {
		super.activateFrame(f);
		if (f != null && f == newFrame) {
			newFrame = null;
			Rectangle r = f.getBounds();
			Rectangle inside = keepInside(f, r.x, r.y, r.width, r.height);
			if (!inside.equals(r)) {
				f.setBounds(inside);
			}
		}
	}

	@Override
	public void dragFrame(JComponent f, int newX, int newY) {
		Rectangle r = keepInside(f, newX, newY, f.getWidth(), f.getHeight());
		super.dragFrame(f, r.x, r.y);
	}

	/**
	 * Moves the bounds so that the frame's top left corner lies inside the desktop and, where
	 * the frame is narrower than the desktop, its right edge too.
	 */
	private Rectangle keepInside(JComponent f, int x, int y, int w, int h) {
		JDesktopPane desktop = null;
		if (f instanceof JInternalFrame) {
			desktop = ((JInternalFrame) f).getDesktopPane();
		} else if (f instanceof JInternalFrame.JDesktopIcon) {
			desktop = ((JInternalFrame.JDesktopIcon) f).getDesktopPane();
		}
		if (desktop == null || desktop.getWidth() <= 0 || desktop.getHeight() <= 0) {
			return new Rectangle(x, y, w, h);
		}
		int dw = desktop.getWidth();
		int dh = desktop.getHeight();
		if (x + w > dw) {
			x = dw - w;
		}
		if (y + h > dh) {
			// the title bar is what must stay visible: keep at least 30 pixels on screen
			y = Math.min(y, dh - 30);
		}
		x = Math.max(x, 0);
		y = Math.max(y, 0);
		return new Rectangle(x, y, w, h);
	}
}
