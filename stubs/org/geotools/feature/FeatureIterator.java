/*
 * Stand-in for GeoTools' FeatureIterator (org.geotools.feature), read side used by
 * coogeneration.ShapeFileReader; called members only. It is not the library's code.
 */
package org.geotools.feature;

/**
 * Runs over the features of a collection; close it after use.
 */
public interface FeatureIterator<F> extends AutoCloseable {
	boolean hasNext();

	F next();

	void close();
}
