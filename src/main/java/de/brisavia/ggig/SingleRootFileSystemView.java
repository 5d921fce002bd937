package de.brisavia.ggig;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * File system view for a file chooser that stays inside one folder: the folder is the only
 * root, the home and default folder, and the chooser can't move above it.
 */
public class SingleRootFileSystemView extends FileSystemView {

	private final File root;
	private final File[] roots;

	/**
	 * @param root the folder the chooser is kept in
	 */
	public SingleRootFileSystemView(File root) {
		this.root = root.getAbsoluteFile();
		this.roots = new File[] { this.root };
	}

	@Override
	public File createNewFolder(File containingDir) throws IOException {
		File folder = new File(containingDir, "New Folder");
		for (int i = 2; folder.exists(); i++) {
			folder = new File(containingDir, "New Folder (" + i + ")");
		}
		if (!folder.mkdir()) {
			throw new IOException("Cannot create folder " + folder);
		}
		return folder;
	}

	@Override
	public File getDefaultDirectory() {
		return root;
	}

	@Override
	public File getHomeDirectory() {
		return root;
	}

	@Override
	public File[] getRoots() {
		return roots;
	}

	@Override
	public boolean isRoot(File f) {
		return root.equals(f == null ? null : f.getAbsoluteFile());
	}

	@Override
	public boolean isFileSystemRoot(File dir) {
		return isRoot(dir);
	}

	/**
	 * The root has no parent; folders outside the root lead back to it.
	 */
	@Override
	public File getParentDirectory(File dir) {
		if (dir == null || isRoot(dir)) {
			return null;
		}
		if (!isInside(dir)) {
			return root;
		}
		return super.getParentDirectory(dir);
	}

	@Override
	public Boolean isTraversable(File f) {
		return Boolean.valueOf(f != null && f.isDirectory() && isInside(f));
	}

	private boolean isInside(File f) {
		for (File cur = f.getAbsoluteFile(); cur != null; cur = cur.getParentFile()) {
			if (cur.equals(root)) {
				return true;
			}
		}
		return false;
	}
}
