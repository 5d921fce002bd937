/*
 * Converts polygons loaded by AgpGeometry from the first entry of a zip archive into a shapefile
 * in WGS84, with one feature per polygon and Id and name attributes. The private run method does
 * the work in order: it defines the feature type, loads the archive entry, and turns each non-null
 * java.awt.Polygon into a closed JTS polygon with y negated. It then writes the collected features
 * into a new ShapefileDataStore inside one transaction. listFilesForFolder recursively gathers the
 * regular files below a directory, and main collects them.
 */
package de.brisavia.coogeneration;

import de.brisavia.map.AgpGeometry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureStore;
import org.geotools.data.FileDataStoreFactorySpi;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
* This class is used to convert a zipped CAPRI coordinate file to a shape-file
*/

public class AgpExportToShapeFile  {
	public static void main(String[] args){
		File folder= new File("D:\\public\\jdoe\\WB1\\ggig\\de\\capri\\jars");
		ArrayList<File> list = new ArrayList<File>();
		AgpExportToShapeFile test= new AgpExportToShapeFile();
		list = test.listFilesForFolder(folder);
		for(int count = 0; list.size() > count; count++) {
       
		}
	}
	
	public ArrayList<File> listFilesForFolder(final File folder) {
		ArrayList<File> list=new ArrayList<File>();
		// The folder must be a readable directory, because listFiles returns null otherwise and
		// the loop would then throw a NullPointerException.
		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				// The contents of a subdirectory are appended at the point where it occurs, in the
				// order listFiles returns entries, which is not guaranteed to be sorted.
				list.addAll(listFilesForFolder(fileEntry));
			} else {
				list.add(fileEntry);
				System.out.print(fileEntry.getName()+"\n");
			}
		}
		
		return list;
	}
	/**
	 * This function creates a shape-file from a zipped coordinate file
	 * @param ZipFile		:The name of the target zipped coordinate file
	 * @param OutputFile	: The name of the output shape-file
	 */
	private void run(File ZipFile,File OutputFile) {
		// Any exception from loading or writing ends the method and is only printed to standard
		// output, so nothing is thrown to the caller.
		try{
			
		   DefaultFeatureCollection collection = new DefaultFeatureCollection();
	       SimpleFeatureTypeBuilder fbuilder=new SimpleFeatureTypeBuilder();
	       fbuilder.setName("species_rec");
	       fbuilder.setCRS(DefaultGeographicCRS.WGS84);
	       // The builder.add calls in the polygon loop must supply values in this attribute order:
	       // geometry, then Id, then name.
	       fbuilder.add("the_geom", Polygon.class);
	       fbuilder.add("Id",String.class);
	       fbuilder.add("name",String.class);
	       SimpleFeatureType featureType=fbuilder.buildFeatureType();
	       GeometryFactory geomFactory = new GeometryFactory();
	       AgpGeometry coo= new AgpGeometry();
      
	       ZipInputStream zi=new ZipInputStream(new FileInputStream(ZipFile.getAbsoluteFile()));
	       try {
	       // Only the first zip entry is read, and getNextEntry positions the stream at that
	       // entry's data.
	       zi.getNextEntry();

	       DataInputStream bufr = new DataInputStream(new BufferedInputStream(zi));
	       System.out.println(coo.load(bufr));
	       } finally {
	       zi.close();
	       }
	       System.out.println("Coordinate file loaded "+coo.getnPol());
	       
	       SimpleFeatureBuilder builder  = new SimpleFeatureBuilder(featureType);
	       // Null polygons are skipped, so feature ids can have gaps; if polygon 1 is null, the
	       // ids run fid0, fid2 and so on.
	       for(int iPol=0;iPol<coo.getnPol();iPol++){
	    	   java.awt.Polygon p = coo.getPolygon(iPol);
	    	   if(p!=null){
	    		   // the ring is closed by repeating the first point; y is flipped
	    		   Coordinate[] coos=new Coordinate[p.npoints+1];
		    	   // A triangle (0,0),(4,0),(0,3) becomes the four coordinates
		    	   // (0,0),(4,0),(0,-3),(0,0). JTS rejects a ring of one to three coordinates, so
		    	   // a polygon with fewer than three points ends run through the catch.
		    	   for(int i=0;i<p.npoints;i++){
		    		   coos[i]=new Coordinate(p.xpoints[i], -p.ypoints[i]);
		    	   }
		    	   coos[p.npoints]=new Coordinate(p.xpoints[0], -p.ypoints[0]);
		    	   LinearRing shell = geomFactory.createLinearRing( coos );
			       // Passing null for the holes gives a polygon with only the outer shell.
			       Polygon pp=geomFactory.createPolygon(shell, null);
			       builder.add(pp);
			       builder.add(coo.getRegIdToPol(iPol));
			       builder.add(coo.getRegNameToPol(iPol));
			       // buildFeature also resets the builder, so the next polygon starts with empty
			       // attribute values.
			       SimpleFeature feature=builder.buildFeature("fid"+iPol);
			       System.out.println("fid"+iPol);
			       collection.add(feature);
	    	   }
	       }
	       System.out.println(" size "+collection.size());
           String newfile = OutputFile.getAbsolutePath();
           // Every "zip" in the file name is replaced; the directory part is kept. For example,
           // "C:\zipdata\a.zip" becomes "C:\zipdata\a.shp".
           File newFile= new File(OutputFile.getAbsoluteFile().getParentFile(), OutputFile.getName().replace("zip","shp"));
           // ShapefileDataStoreFactory reads the target file location from the "url" key.
           Map<String,URL> params=new HashMap<String,URL>();
           params.put("url",newFile.toURI().toURL());
           FileDataStoreFactorySpi factory = new ShapefileDataStoreFactory();
           ShapefileDataStore dataStore = (ShapefileDataStore)factory.createNewDataStore(params);
           try {
           CoordinateReferenceSystem crs = DefaultGeographicCRS.WGS84;
           // Forcing the CRS makes the store write the WGS84 projection alongside the shapefile.
           dataStore.forceSchemaCRS(crs); 
           dataStore.createSchema(featureType);
           Transaction transaction = new DefaultTransaction("create");
           // A shapefile store holds a single type, so index 0 is the schema just created.
           String typeName = dataStore.getTypeNames()[0];
           FeatureStore<SimpleFeatureType, SimpleFeature> featureStore;
           featureStore = (FeatureStore<SimpleFeatureType, SimpleFeature>) dataStore.getFeatureSource(typeName);
           featureStore.setTransaction(transaction);
     
           try {
     
            featureStore.addFeatures((FeatureCollection<SimpleFeatureType, SimpleFeature>) collection);
            transaction.commit();
           } catch (Exception problem) {
            problem.printStackTrace();
            // A failed add or commit is rolled back, so the shapefile keeps its empty schema.
            transaction.rollback();
     
           } finally {
            transaction.close();
           }
           } finally {
            // Disposing releases the store's file handles even when writing failed.
            dataStore.dispose();
           }
	}catch(Exception e){System.out.println(e);} 
	}
}
