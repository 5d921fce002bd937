package de.brisavia.GUIElements;

import de.brisavia.ggig.HelpSystem;
import de.brisavia.tableView.AgpDataView;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Image;
import java.awt.Insets;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * Tool bar of a data view. Its buttons are named by their command ("copy", "export", "pivot",
 * "Zoom in" ...): the name is the button's accessible name, which AgpDataView.actionPerformed
 * reads to tell the buttons apart. A button shows the image images/&lt;name&gt;.png (or .gif) from
 * the class path next to this class where one exists, else its name as text.
 */
public class AgpToolBar extends JToolBar {

	private static final long serialVersionUID = 1L;

	/** folder of the button images, relative to this class */
	private static final String IMAGE_DIR = "images/";

	private final Applet applet;
	private final AgpDataView agpDataView;
	private String pdfLink = "";

	/**
	 * @param applet the applet the view runs in, or null
	 * @param agpDataView the view whose actions the buttons start
	 * @param name name of the tool bar (title when floating)
	 */
	public AgpToolBar(Applet applet, AgpDataView agpDataView, String name) {
		super(name);
		this.applet = applet;
		this.agpDataView = agpDataView;
	}

	/**
	 * Adds a button whose clicks go to the view's actionPerformed.
	 * @param name command name of the button
	 * @param enabled initial state
	 * @return the button
	 */
	public JComponent addButton(String name, boolean enabled) {
		JButton button = makeButton(name, enabled);
		if (agpDataView != null) {
			button.addActionListener(agpDataView);
		}
		add(button);
		return button;
	}

	/**
	 * Adds a button whose mouse clicks go to mouseListener (the view's mouseClicked tells the
	 * mouse buttons apart, e.g. left click transposes, right click opens the pivot dialog).
	 * @param name command name of the button
	 * @param enabled initial state
	 * @param mouseListener view receiving the mouse clicks
	 * @return the button
	 */
	public JComponent addButton(String name, boolean enabled, AgpDataView mouseListener) {
		JButton button = makeButton(name, enabled);
		if (mouseListener != null) {
			button.addMouseListener(mouseListener);
		}
		add(button);
		return button;
	}

	private JButton makeButton(String name, boolean enabled) {
		JButton button = new JButton();
		Icon icon = loadImageIcon(name);
		if (icon != null) {
			button.setIcon(icon);
		} else {
			button.setText(name);
		}
		button.getAccessibleContext().setAccessibleName(name);
		button.setToolTipText(name);
		button.setFont(getFont());
		button.setMargin(new Insets(2, 2, 2, 2));
		button.setFocusable(false);
		button.setEnabled(enabled);
		return button;
	}

	/**
	 * Shows the named image on a button, or, where the image is missing, the name as text; such a
	 * button takes the size and border of a text button when it is added (not those set for the
	 * image).
	 */
	public void setImage(AbstractButton button, String name) {
		Icon icon = loadImageIcon(name);
		button.setIcon(icon);
		if (icon == null) {
			button.setText(name);
			button.putClientProperty(NO_IMAGE, Boolean.TRUE);
		}
	}

	private static final String NO_IMAGE = "AgpToolBar.noImage";

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		if (comp instanceof AbstractButton && ((AbstractButton) comp).getClientProperty(NO_IMAGE) != null) {
			comp.setPreferredSize(null);
			((AbstractButton) comp).setBorder(UIManager.getBorder("Button.border"));
		}
		super.addImpl(comp, constraints, index);
	}

	/**
	 * @return the image of the named button, or null if none is on the class path
	 */
	public Image loadImage(String name) {
		ImageIcon icon = loadImageIcon(name);
		return icon == null ? null : icon.getImage();
	}

	/**
	 * @return the icon of the named button, or null if no image is on the class path
	 */
	public ImageIcon loadImageIcon(String name) {
		URL url = findImage(name);
		return url == null ? null : new ImageIcon(url, name);
	}

	private URL findImage(String name) {
		String file = name.replace(' ', '_');
		for (String ext : new String[] { ".png", ".gif" }) {
			URL url = AgpToolBar.class.getResource(IMAGE_DIR + file + ext);
			if (url == null && applet != null) {
				url = applet.getClass().getResource(IMAGE_DIR + file + ext);
			}
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	/**
	 * Sets the PDF (with bookmark, "file.pdf#bookmark") documenting the view: F1 on the tool
	 * bar opens it.
	 */
	public void setPdfLink(String pdfLink) {
		this.pdfLink = pdfLink == null ? "" : pdfLink;
		if (!this.pdfLink.isEmpty()) {
			HelpSystem.registerHelp(this, this.pdfLink);
			setToolTipText(getName() + " (F1: " + this.pdfLink + ")");
		}
	}

	public String getPdfLink() {
		return pdfLink;
	}
}
