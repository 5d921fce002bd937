/*
 * Stand-in for OpenGIS's CoordinateReferenceSystem (org.opengis.referencing.crs), named only in a
 * method signature of coogeneration.ShapeFileReader; no member is called and nothing is projected.
 * It is not the library's code.
 */
package org.opengis.referencing.crs;

/**
 * A coordinate reference system (only a type here).
 */
public interface CoordinateReferenceSystem {
}
