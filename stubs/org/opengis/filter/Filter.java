/*
 * Stand-in for OpenGIS's Filter (org.opengis.filter), read side of the GeoTools stand-in used by
 * coogeneration.ShapeFileReader; called members only: INCLUDE, which keeps every feature. It is
 * not the library's code.
 */
package org.opengis.filter;

/**
 * Selects features.
 */
public interface Filter {
	/** keeps every feature */
	Filter INCLUDE = new Filter() {
		public boolean evaluate(Object feature) {
			return true;
		}
	};

	boolean evaluate(Object feature);
}
