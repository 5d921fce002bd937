/*
 * Stand-in for GeoTools' FileDataStore (org.geotools.data), read side used by
 * coogeneration.ShapeFileReader; called members only. It is not the library's code.
 */
package org.geotools.data;

import java.io.IOException;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * A data store of one file holding one feature type.
 */
public interface FileDataStore {
	String[] getTypeNames() throws IOException;

	FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String typeName) throws IOException;

	void dispose();
}
