/*
 * Stand-in for GeoTools' ShapefileDataStore (org.geotools.data.shapefile), the read side that
 * coogeneration.ShapeFileReader reaches through FileDataStoreFinder. Own code written from the
 * ESRI shapefile format, not the library's: it really reads the ".shp" file (null shapes, Point,
 * PolyLine and Polygon, types 1/3/5 and their Z (11/13/15) and M (21/23/25) forms; Z and M values
 * are dropped) into JTS geometries - points as Point, polylines as MultiLineString, polygons as
 * MultiPolygon with each clockwise ring an outer shell and each counter-clockwise ring a hole of
 * the shell that contains it - and the ".dbf" attributes through javadbf (charset from a ".cpg"
 * file, else ISO-8859-1). No projection (".prj" is ignored), no spatial index, no writing.
 */
package org.geotools.data.shapefile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.geotools.data.FeatureSource;
import org.geotools.data.FileDataStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.locate.IndexedPointInAreaLocator;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Location;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

import com.linuxense.javadbf.DBFReader;

/**
 * Reads one shapefile (.shp with its .dbf) as features.
 */
public class ShapefileDataStore implements FileDataStore {

	private final File shpFile;
	private final String typeName;
	private final GeometryFactory factory = new GeometryFactory();

	public ShapefileDataStore(File shpFile) {
		this.shpFile = shpFile;
		String name = shpFile.getName();
		this.typeName = name.substring(0, name.length() - 4);
	}

	public String[] getTypeNames() {
		return new String[] { typeName };
	}

	public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String name) throws IOException {
		if (!typeName.equals(name)) {
			throw new IOException("No feature type " + name + " in " + shpFile);
		}
		return new FeatureSource<SimpleFeatureType, SimpleFeature>() {
			public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures(Filter filter) throws IOException {
				final List<SimpleFeature> features = new ArrayList<SimpleFeature>();
				for (SimpleFeature f : readFeatures()) {
					if (filter == null || filter.evaluate(f)) {
						features.add(f);
					}
				}
				return new FeatureCollection<SimpleFeatureType, SimpleFeature>() {
					public FeatureIterator<SimpleFeature> features() {
						final java.util.Iterator<SimpleFeature> it = features.iterator();
						return new FeatureIterator<SimpleFeature>() {
							public boolean hasNext() {
								return it.hasNext();
							}

							public SimpleFeature next() {
								return it.next();
							}

							public void close() {
							}
						};
					}

					public int size() {
						return features.size();
					}
				};
			}
		};
	}

	public void dispose() {
	}

	/**
	 * Reads the geometries and attributes of all records
	 */
	List<SimpleFeature> readFeatures() throws IOException {
		List<Geometry> geometries = readShapes();
		List<String> names = new ArrayList<String>();
		List<Object[]> records = new ArrayList<Object[]>();
		File dbf = sibling(".dbf");
		if (dbf != null) {
			Charset charset = Charset.forName("ISO-8859-1");
			File cpg = sibling(".cpg");
			if (cpg != null) {
				try {
					charset = Charset.forName(new String(Files.readAllBytes(cpg.toPath()), "US-ASCII").trim());
				} catch (RuntimeException e) {
					// unknown code page: keep ISO-8859-1
				}
			}
			try (InputStream in = new BufferedInputStream(new FileInputStream(dbf))) {
				DBFReader reader = new DBFReader(in, charset);
				for (int i = 0; i < reader.getFieldCount(); i++) {
					names.add(reader.getField(i).getName());
				}
				Object[] row;
				while ((row = reader.nextRecord()) != null) {
					records.add(row);
				}
			} catch (RuntimeException e) {
				throw new IOException("Cannot read " + dbf + ": " + e.getMessage(), e);
			}
		}
		List<SimpleFeature> features = new ArrayList<SimpleFeature>();
		for (int i = 0; i < geometries.size(); i++) {
			List<Property> props = new ArrayList<Property>();
			props.add(new Attribute("the_geom", geometries.get(i)));
			Object[] row = i < records.size() ? records.get(i) : null;
			for (int j = 0; j < names.size(); j++) {
				props.add(new Attribute(names.get(j), row != null && j < row.length ? row[j] : null));
			}
			features.add(new Feature(typeName + "." + (i + 1), geometries.get(i), props));
		}
		return features;
	}

	/**
	 * The file beside the .shp with the other extension (either case), or null
	 */
	private File sibling(String ext) {
		String base = shpFile.getPath().substring(0, shpFile.getPath().length() - 4);
		for (String e : new String[] { ext, ext.toUpperCase() }) {
			File f = new File(base + e);
			if (f.isFile()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Reads every record of the .shp file; null shapes give null
	 */
	List<Geometry> readShapes() throws IOException {
		ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(shpFile.toPath()));
		if (buf.capacity() < 100) {
			throw new IOException("Not a shapefile (too short): " + shpFile);
		}
		buf.order(ByteOrder.BIG_ENDIAN);
		if (buf.getInt(0) != 9994) {
			throw new IOException("Not a shapefile (file code): " + shpFile);
		}
		int fileLength = Math.min(buf.capacity(), buf.getInt(24) * 2);
		List<Geometry> geometries = new ArrayList<Geometry>();
		int pos = 100;
		while (pos + 8 <= fileLength) {
			buf.order(ByteOrder.BIG_ENDIAN);
			int contentLength = buf.getInt(pos + 4) * 2;
			int start = pos + 8;
			if (start + contentLength > buf.capacity()) {
				throw new IOException("Truncated record in " + shpFile);
			}
			buf.order(ByteOrder.LITTLE_ENDIAN);
			geometries.add(readShape(buf, start));
			pos = start + contentLength;
		}
		return geometries;
	}

	private Geometry readShape(ByteBuffer buf, int start) throws IOException {
		int type = buf.getInt(start);
		switch (type) {
		case 0:
			return null;
		case 1:
		case 11:
		case 21:
			return factory.createPoint(new Coordinate(buf.getDouble(start + 4), buf.getDouble(start + 12)));
		case 3:
		case 13:
		case 23:
			return factory.createMultiLineString(readParts(buf, start).toArray(new LineString[0]));
		case 5:
		case 15:
		case 25:
			return polygons(readParts(buf, start));
		default:
			throw new IOException("Shape type " + type + " is not read (" + shpFile + ")");
		}
	}

	/**
	 * Parts of a polyline or polygon record: after the type, the box (4 doubles), the number of
	 * parts and points, the start index of each part, then the x,y pairs
	 */
	private List<LineString> readParts(ByteBuffer buf, int start) {
		int numParts = buf.getInt(start + 36);
		int numPoints = buf.getInt(start + 40);
		int[] parts = new int[numParts + 1];
		for (int i = 0; i < numParts; i++) {
			parts[i] = buf.getInt(start + 44 + 4 * i);
		}
		parts[numParts] = numPoints;
		int pointStart = start + 44 + 4 * numParts;
		List<LineString> lines = new ArrayList<LineString>();
		for (int p = 0; p < numParts; p++) {
			int m = parts[p + 1] - parts[p];
			Coordinate[] cs = new Coordinate[m];
			for (int i = 0; i < m; i++) {
				int off = pointStart + 16 * (parts[p] + i);
				cs[i] = new Coordinate(buf.getDouble(off), buf.getDouble(off + 8));
			}
			if (m >= 2) {
				lines.add(factory.createLineString(cs));
			}
		}
		return lines;
	}

	/**
	 * Rings to polygons: clockwise rings are shells, counter-clockwise rings holes of the shell
	 * that holds them (a hole outside every shell becomes a shell of its own)
	 */
	private Geometry polygons(List<LineString> rings) {
		List<LinearRing> shells = new ArrayList<LinearRing>();
		List<LinearRing> holes = new ArrayList<LinearRing>();
		for (LineString line : rings) {
			Coordinate[] cs = line.getCoordinates();
			if (!cs[0].equals2D(cs[cs.length - 1])) {
				cs = java.util.Arrays.copyOf(cs, cs.length + 1);
				cs[cs.length - 1] = new Coordinate(cs[0]);
			}
			if (cs.length < 4) {
				continue;
			}
			LinearRing ring = factory.createLinearRing(cs);
			if (Orientation.isCCW(cs)) {
				holes.add(ring);
			} else {
				shells.add(ring);
			}
		}
		List<List<LinearRing>> holesOf = new ArrayList<List<LinearRing>>();
		List<IndexedPointInAreaLocator> locators = new ArrayList<IndexedPointInAreaLocator>();
		for (LinearRing shell : shells) {
			holesOf.add(new ArrayList<LinearRing>());
			locators.add(new IndexedPointInAreaLocator(factory.createPolygon(shell)));
		}
		for (LinearRing hole : holes) {
			int found = -1;
			for (int i = 0; i < shells.size() && found < 0; i++) {
				if (locators.get(i).locate(hole.getCoordinateN(0)) != Location.EXTERIOR) {
					found = i;
				}
			}
			if (found >= 0) {
				holesOf.get(found).add(hole);
			} else {
				// a ring without shell: taken as a shell in the other orientation
				shells.add(hole.reverse());
				holesOf.add(new ArrayList<LinearRing>());
			}
		}
		Polygon[] polygons = new Polygon[shells.size()];
		for (int i = 0; i < shells.size(); i++) {
			polygons[i] = factory.createPolygon(shells.get(i), holesOf.get(i).toArray(new LinearRing[0]));
		}
		return factory.createMultiPolygon(polygons);
	}

	/** an attribute of a feature */
	private static class Attribute implements Property {
		private final String name;
		private final Object value;

		Attribute(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		public Object getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}

		public String toString() {
			return name + "=" + value;
		}
	}

	/** one record */
	private static class Feature implements SimpleFeature {
		private final String id;
		private final Object geometry;
		private final List<Property> properties;

		Feature(String id, Object geometry, List<Property> properties) {
			this.id = id;
			this.geometry = geometry;
			this.properties = properties;
		}

		public Collection<Property> getProperties() {
			return Collections.unmodifiableList(properties);
		}

		public Property getProperty(String name) {
			for (Property p : properties) {
				if (p.getName().equals(name)) {
					return p;
				}
			}
			return null;
		}

		public String getID() {
			return id;
		}

		public Object getDefaultGeometry() {
			return geometry;
		}
	}
}
