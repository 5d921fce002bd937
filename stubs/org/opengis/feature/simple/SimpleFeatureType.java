/*
 * Stand-in for OpenGIS's SimpleFeatureType (org.opengis.feature.simple), read side of the GeoTools
 * stand-in used by coogeneration.ShapeFileReader; called members only (a type parameter there).
 * It is not the library's code.
 */
package org.opengis.feature.simple;

/**
 * The type of the features of one shapefile.
 */
public interface SimpleFeatureType {
	String getTypeName();
}
