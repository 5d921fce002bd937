package de.brisavia.ggig;

import java.io.File;

import javax.swing.JFileChooser;

/**
 *
 * Creates a file chooser that does not allow to move above its root dir.
 * The chooser is restricted to the single dir set in the constructor.
 */

public class SingleRootFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	/** The directory the chooser is restricted to; null while the super constructor runs. */
	private File root;

	/**
	 * Constructs an instance of JFileChooser based on the given current dir.
	 * The file chooser is only able to browse down current dir. It is not possible to go up
	 * or to change to a new root.
	 * Furthermore it is always a multi select chooser!
	 *
	 * @param currentDir the directory the chooser is restricted to
	 */

	SingleRootFileChooser(File currentDir) {
		super(currentDir);
		root = getCurrentDirectory().getAbsoluteFile();
		// Disabling navigation and folder creation keeps browsing inside currentDir.
		this.getActionMap().get("Go Up").setEnabled(false);
		this.getActionMap().get("New Folder").setEnabled(false);
		// These actions exist only under some look-and-feels, hence the null checks.
		if (this.getActionMap().get("Look in") != null)
			this.getActionMap().get("Look in").setEnabled(false);
		if (this.getActionMap().get("Home") != null)
			this.getActionMap().get("Home").setEnabled(false);
		if (this.getActionMap().get("Up One Level") != null)
			this.getActionMap().get("Up One Level").setEnabled(false);
		if (this.getActionMap().get("Open folder") != null)
			this.getActionMap().get("Open folder").setEnabled(false);
		if (this.getActionMap().get("viewTypeDetails") != null)
			this.getActionMap().get("viewTypeDetails").setEnabled(false);
		// Selection is always multiple, so callers should read getSelectedFiles.
		setMultiSelectionEnabled(true);

	}

	/**
	 * A directory outside the root, chosen in the "Look in" box or typed as a path, opens the
	 * root instead.
	 */
	@Override
	public void setCurrentDirectory(File dir) {
		if (root != null && (dir == null
				|| !dir.getAbsoluteFile().toPath().normalize().startsWith(root.toPath().normalize()))) {
			dir = root;
		}
		super.setCurrentDirectory(dir);
	}
}
