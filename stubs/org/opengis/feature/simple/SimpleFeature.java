/*
 * Stand-in for OpenGIS's SimpleFeature (org.opengis.feature.simple), read side of the GeoTools
 * stand-in used by coogeneration.ShapeFileReader; called members only. It is not the library's
 * code.
 */
package org.opengis.feature.simple;

import java.util.Collection;

import org.opengis.feature.Property;

/**
 * One record of a shapefile: its geometry and its attributes.
 */
public interface SimpleFeature {
	/** the attributes in file order, the geometry first */
	Collection<Property> getProperties();

	/** the attribute of that name, null if there is none */
	Property getProperty(String name);

	/** "typeName.recordNumber", counting from 1 */
	String getID();

	/** the JTS geometry, null for a null shape */
	Object getDefaultGeometry();
}
