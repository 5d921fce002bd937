package de.brisavia.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies a file, or a folder with everything in it.
 */
public class AgpCopyDirectory {

	/**
	 * Copies source to target: a file to the file target (replacing it), a folder with its
	 * content into the folder target (created where missing).
	 * @return true if everything was copied; failures are reported on stderr
	 */
	public static boolean copyFiles(String source, String target) {
		try {
			copy(new File(source), new File(target));
			return true;
		} catch (IOException e) {
			System.err.println("Cannot copy " + source + " to " + target + ": " + e);
			return false;
		}
	}

	private static void copy(File source, File target) throws IOException {
		if (source.isDirectory()) {
			if (!target.isDirectory() && !target.mkdirs()) {
				throw new IOException("cannot create " + target);
			}
			String[] names = source.list();
			if (names != null) {
				for (String name : names) {
					copy(new File(source, name), new File(target, name));
				}
			}
		} else {
			File parent = target.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory()) {
				parent.mkdirs();
			}
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);
		}
	}
}
