/*
 * Stand-in for OpenGIS's Property (org.opengis.feature), read side of the GeoTools stand-in used by
 * coogeneration.ShapeFileReader; called members only: an attribute's name and value. It is not
 * the library's code.
 */
package org.opengis.feature;

/**
 * A named attribute value of a feature.
 */
public interface Property {
	/** the attribute name */
	Object getName();

	/** the value: String, Number, Boolean, Date, a JTS Geometry or null */
	Object getValue();
}
