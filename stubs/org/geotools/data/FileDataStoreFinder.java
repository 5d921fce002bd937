/*
 * Stand-in for GeoTools' FileDataStoreFinder (org.geotools.data), read side used by
 * coogeneration.ShapeFileReader; called members only. It knows one format, ESRI shapefiles
 * (org.geotools.data.shapefile.ShapefileDataStore). It is not the library's code.
 */
package org.geotools.data;

import java.io.File;
import java.io.IOException;

import org.geotools.data.shapefile.ShapefileDataStore;

/**
 * Finds the data store for a file.
 */
public class FileDataStoreFinder {

	/**
	 * A store for an existing ".shp" file, null for any other file
	 */
	public static FileDataStore getDataStore(File file) throws IOException {
		if (file == null || !file.isFile() || !file.getName().toLowerCase().endsWith(".shp")) {
			return null;
		}
		return new ShapefileDataStore(file);
	}
}
