/*
 * Stand-in for GeoTools' FeatureCollection (org.geotools.feature), read side used by
 * coogeneration.ShapeFileReader; called members only. It is not the library's code.
 */
package org.geotools.feature;

/**
 * The features selected from a source.
 */
public interface FeatureCollection<T, F> {
	FeatureIterator<F> features();

	int size();
}
