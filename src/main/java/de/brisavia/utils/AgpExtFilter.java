package de.brisavia.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one file extension (any letter case); folders stay visible so that
 * the user can move through them.
 */
public class AgpExtFilter extends FileFilter {

	private final String ext;
	private String description;

	/**
	 * @param ext extension without the dot, e.g. "gdx"
	 */
	public AgpExtFilter(String ext) {
		this.ext = ext.startsWith(".") ? ext.substring(1) : ext;
		this.description = "*." + this.ext;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 && name.substring(dot + 1).equalsIgnoreCase(ext);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
