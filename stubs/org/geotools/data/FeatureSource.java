/*
 * Stand-in for GeoTools' FeatureSource (org.geotools.data), read side used by
 * coogeneration.ShapeFileReader; called members only. It is not the library's code.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.feature.FeatureCollection;
import org.opengis.filter.Filter;

/**
 * The features of one type of a data store.
 */
public interface FeatureSource<T, F> {
	FeatureCollection<T, F> getFeatures(Filter filter) throws IOException;
}
