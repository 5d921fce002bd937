/*
 * Writes a zip file with one named entry, so the FAO tests can build their input archives.
 */
package de.brisavia.fao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test help: writes a zip file holding one entry.
 */
class FaoZips {

	static void zip(File zipFile, String entryName, byte[] content) throws IOException {
		// Creating the parent folders lets a test put the zip in a subfolder such as prod/ of the
		// input folder.
		zipFile.getParentFile().mkdirs();
		// Closing the stream at the end of the try block finishes the archive before any parser
		// opens it.
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile))) {
			zout.putNextEntry(new ZipEntry(entryName));
			zout.write(content);
			zout.closeEntry();
		}
	}
}
