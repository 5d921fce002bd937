/*
 * Reads up to six shapefiles with GeoTools and turns their features into region-tagged shapes with
 * scaled integer coordinates. The result is written as a zipped coordinate file plus a GAMS text
 * file. Work runs in two phases driven by the buttons. getIDs reads only the first feature of each
 * file to fill the Id and Name combo boxes with attribute names. startProcessing then reads every
 * feature through processMyFile, storeLineString and storePolygon into myPolygons and the region
 * lists, sizes an AgpGeometry and hands it to output. The start button is enabled only after
 * getIDs has run, because the full read depends on the combo selections and field lists that
 * getIDs builds.
 */
package de.brisavia.coogeneration;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.map.AgpGeometry;
import de.brisavia.map.AgpPolygon;
import de.brisavia.utils.AgpCapriIniFile;
import de.brisavia.utils.AgpExtFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.geotools.data.FeatureSource;
import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.simplify.TopologyPreservingSimplifier;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Swing panel with six file rows, option fields and a console. Every array field below is indexed
 * by row number, from 0 to nFile-1.
 */
public class ShapeFileReader extends JPanel {

  /**
   * Shapes collected in read order by storePolygon and recreated by each startProcessing run.
   * Point features and line strings are tested for containment against the non-line entries
   * already in this list, so the order of the file rows decides which shapes are available to test
   * against.
   */
  private Vector<AgpPolygon> myPolygons;

  // process my file
  protected class processMyFile extends SwingWorker<Integer, Integer> {

    /**
     * Captured from the row's text area when the worker is built, so the path read is whatever
     * text the row held at that moment, typed or chosen.
     */
    private String fileName;
    private int iFile;
    /**
     * Attribute names picked in the combo boxes, or "ID" meaning the feature id. getIDs passes
     * null for both, which is safe only because the field-collection branch returns before either
     * key is read.
     */
    private String idKey;
    private String nameKey;

    /**
     * Reads the file path immediately, so it must be constructed after the row's text area exists,
     * that is after buildContentPanel.
     */
    public processMyFile(int iFile, String idKey, String nameKey) {
      this.iFile = iFile;
      this.fileName = shapeFileTxtLabel[iFile].getText();
      this.idKey = idKey;
      this.nameKey = nameKey;
    }

    /**
     * Both callers invoke this directly rather than through execute, so the read runs on the
     * calling thread and finishes before the caller continues. It returns -1 when no data store
     * handles the file and 0 otherwise. Read errors are printed and still yield 0. With
     * getAllRecords false it stops after the first feature; with it true it converts every
     * feature.
     */
    public Integer doInBackground() {

      /*
       * We use the DataStore to get an iterator over the features in the
       * shapefile
       */

      File file = new File(fileName);
      FileDataStore dataStore = null;
      try {
        // Yields null when no registered data store accepts the file, and the row is then
        // abandoned with -1.
        dataStore = FileDataStoreFinder.getDataStore(file);
        if (dataStore == null) {
          return -1;
        }

        // The counters below are reset for each type name, so the finally-block summary reports
        // each type separately.
        for (String typeName : dataStore.getTypeNames()) {

          FeatureSource<SimpleFeatureType, SimpleFeature> source = dataStore.getFeatureSource(typeName);
          Filter filter = Filter.INCLUDE;
          FeatureCollection<SimpleFeatureType, SimpleFeature> collection = source.getFeatures(filter);

          // nElem counts converted features. nOriPol counts MultiPolygon features, nTotPol their
          // parts, and nUsedPol the parts that pass the minimum-size test.
          int nElem = 0;
          int nOriPol = 0;
          int nTotPol = 0;
          int nUsedPol = 0;
          // The try-with-resources closes the iterator also when field mode leaves through the
          // early return.
          try (FeatureIterator<SimpleFeature> features = collection.features()) {

            // loop over all features
            while (features.hasNext() && (getAllRecords || nElem == 0)) {
              Object val;
              SimpleFeature feature = features.next();
              // First feature in field mode. "ID" is put first as a pseudo-field standing for
              // feature.getID(), so it is always offered at index 0. loadNumbers mirrors this by
              // placing the feature id in slot 0 of each string row.
              if (nElem == 0 && !getAllRecords) {
                stringIds[iFile].add("ID");
                nStringFields[iFile]++;
                // collect stringIds and numberIds during the first visit
                for (Iterator<Property> it = feature.getProperties().iterator(); it.hasNext();) {
                  Property property = it.next();
                  // Only String and Number values are classified. The geometry attribute and null
                  // values fall into neither branch, although the console line below still logs
                  // them.
                  if (property.getValue() instanceof String) {
                    stringIds[iFile].add(property.getName().toString());
                    nStringFields[iFile]++;
                  } else if (property.getValue() instanceof Number) {
                    System.out.println(property.getName() + " " + property.getValue() + " "
                        + nNumberedFields[iFile] + "\n");
                    nNumberedFields[iFile]++;
                    numberIds[iFile].add(property.getName().toString());
                  }
                  newLineOnConsole(property.getName().toString() + " " + property.getValue() + " "
                      + nNumberedFields[iFile] + "\n");
                }
                // The value -1 tells output to write the region index plus one as the TEST value
                // for this file. loadNumbers stores nothing numeric for it, since it acts only on
                // counts above zero.
                if (nNumberedFields[iFile] == 0) {
                  // if no numbers, insert a dummy for the region ID
                  nNumberedFields[iFile] = -1;
                }
                // and initialize combo boxes
                comboBoxIds[iFile].removeAllItems();
                comboBoxNames[iFile].removeAllItems();
                // Both combos get the same list in the same order, so "ID" is the first choice in
                // each.
                for (Enumeration<String> enu = stringIds[iFile].elements(); enu.hasMoreElements();) {
                  String cur = enu.nextElement();
                  comboBoxIds[iFile].addItem(cur);
                  comboBoxNames[iFile].addItem(cur);
                }
                // This return leaves the whole method, so only the first feature of the first type
                // name is ever examined in field mode.
                return 0;
              }
              nElem++;
              // Only MultiPolygon, Point and MultiLineString geometries are converted. Features
              // with any other geometry type still count in nElem but store nothing.
              Object geom = feature.getDefaultGeometry();
              if (getAllRecords) {
                if (geom instanceof MultiPolygon || geom instanceof Point || geom instanceof MultiLineString) {

                  // "ID" selects the feature id. Any other key must name an existing attribute,
                  // since getProperty's result is dereferenced directly.
                  if (idKey.equals("ID")) {
                    val = feature.getID();
                  } else {
                    val = feature.getProperty(idKey).getValue();
                  }
                  String regId = new String();
                  if (val == null) {
                    regId = " ";
                  } else {
                    regId = val.toString();
                  }
                  regId = replaceUml(regId);
                  // An id that is null or empty after transcription becomes a single space, so
                  // regId is never empty.
                  if (regId.isEmpty()) {
                    regId = " ";
                  }
                  // The suffixes keep line and point features apart from polygon regions with the
                  // same id. For example, id DE1 gives region "DE1" for a polygon, "DE1_" for a
                  // river line and "DE1 " for a point, each with its own region index.
                  if (geom instanceof MultiLineString) {
                    regId = regId + "_";
                  } else if (geom instanceof Point) {
                    regId = regId + " ";
                  }

                  String regName;
                  if (nameKey.equals("ID")) {
                    regName = feature.getID();
                  } else {
                    val = feature.getProperty(nameKey).getValue();
                    regName = val == null ? " " : val.toString();
                  }
                  regName = replaceUml(regName);
                  // Pads short ids with the tail of the mask. For example, mask "00000000" turns
                  // regId "DE1" (length 3) into "DE1" + "00000" = "DE100000". Ids as long as the
                  // mask or longer are left unchanged.
                  if (!mask[iFile].isEmpty()) {
                    int len = regId.length();
                    if (len < mask[iFile].length()) {
                      regId = regId + mask[iFile].substring(len);
                    }
                  }
                  // map all DEE regions to a single id
                  if (regId.startsWith("DEE")) {
                    // This test runs after padding, so every padded or unpadded id starting with
                    // DEE lands on the one region.
                    regId = "DEE00000";
                  }
                  // The first feature seen with an id creates the region and fixes its name. Later
                  // features with the same id reuse the index and their names are ignored. nReg
                  // always equals regIds.size() here.
                  Integer iReg = regIdsHT.get(regId);
                  if (iReg == null) {
                    iReg = nReg;
                    regIdsHT.put(regId, iReg);
                    regIds.add(regId);
                    regNames.add(regName);
                    nReg++;
                  }
                  if (geom instanceof MultiPolygon) {
                    nOriPol++;
                    MultiPolygon multiPolygon = (MultiPolygon) geom;
                    for (int iG = 0; iG < multiPolygon.getNumGeometries(); iG++) {
                      org.locationtech.jts.geom.Polygon polygon =
                          (org.locationtech.jts.geom.Polygon) multiPolygon.getGeometryN(iG);
                      nTotPol++;
                      // The part's area is divided by 1,000,000 and multiplied by the square of
                      // the row's scale before comparing with minimumSize. For example, an area of
                      // 40,000,000 with scale 1 gives 40, which is dropped at the default 50. With
                      // scale 2 it gives 160 and is kept.
                      if (polygon.getArea() / 1000000.0 * scale[iFile] * scale[iFile] > minimumSize) {
                        nUsedPol++;
                        if (simplifyBox.isSelected()) {
                          // A tolerance of 2500/scale in source units equals 2500 in scaled
                          // integer units. Simplification happens after the size test and before
                          // the area below is taken.
                          polygon = (org.locationtech.jts.geom.Polygon) TopologyPreservingSimplifier.simplify(polygon,
                              2500. / scale[iFile]);
                        }
                        // The stored area is the raw area times 1e-6 without the row scale. It
                        // reaches the polygon as its scaler only when the checkbox is selected;
                        // otherwise NaN is passed.
                        float area = new Float(polygon.getArea() * 0.000001);
                        LineString lineString = polygon.getExteriorRing();
                        if (storeAreaAsScaler.isSelected()) {
                          storeLineString(lineString, iReg, regId, regName, iFile, feature, true, area);
                        } else {
                          storeLineString(lineString, iReg, regId, regName, iFile, feature, true, Float.NaN);
                        }
                        // Holes are stored only for parts that passed the size test. The scaler
                        // 127 is the marker that storePolygon turns into the hole flag.
                        if (storeHoles.isSelected()) {
                          for (int iHole = 0; iHole < polygon.getNumInteriorRing(); iHole++) {
                            lineString = polygon.getInteriorRingN(iHole);
                            storeLineString(lineString, iReg, regId, regName, iFile, feature, true, 127.f);
                          }
                        }
                      }
                    }
                  }
                  if (geom instanceof MultiLineString) {
                    MultiLineString multiLineString = (MultiLineString) geom;
                    for (int iG = 0; iG < multiLineString.getNumGeometries(); iG++) {
                      LineString lineString = (LineString) multiLineString.getGeometryN(iG);
                      // Lines are always simplified with tolerance 2500 in source units,
                      // independent of the Simplify box and of the row scale.
                      lineString = (LineString) TopologyPreservingSimplifier.simplify(lineString, 2500.);
                      float scaler = 1.f;
                      // Scaler is max(1, MAINDRAIN_) * 0.001. For example, 250 gives 0.25, any
                      // value up to 1 gives 0.001, and a missing attribute leaves 1. A value
                      // Float.valueOf cannot parse throws into the catch below, which stops
                      // reading this type's remaining features.
                      if (feature.getProperty("MAINDRAIN_") != null && feature.getProperty("MAINDRAIN_").getValue() != null) {
                        scaler = (float) Math.max(1.,
                            Float.valueOf(feature.getProperty("MAINDRAIN_").getValue().toString()).floatValue())
                            * 0.001f;
                      }
                      // With isPolygon false the line is kept only if one of its vertices lies
                      // inside an earlier non-line shape.
                      storeLineString(lineString, iReg, regId, regName, iFile, feature, false, scaler);
                    }
                  }
                  if (geom instanceof Point) {
                    Point p = (Point) geom;
                    // the point is only stored if it lies inside an already stored polygon
                    ShapeFileReader.this.countOfPnts = 1;

                    int[] xPoints = new int[1];
                    int[] yPoints = new int[1];
                    // Same conversion as storeLineString: multiply by the row scale, negate y,
                    // truncate to int. Both therefore test containment in one coordinate space.
                    xPoints[0] = (int) (p.getCoordinate().x * scale[iFile]);
                    yPoints[0] = (int) (-p.getCoordinate().y * scale[iFile]);
                    boolean found = false;
                    for (AgpPolygon agpPolygon : myPolygons) {
                      if (agpPolygon.isLineString()) {
                        continue;
                      }
                      if (agpPolygon.getP().contains(xPoints[0], yPoints[0])) {
                        found = true;
                        break;
                      }
                    }
                    if (found) {
                      Property population = feature.getProperty("POPULATION");
                      // Population becomes the scaler; without it the scaler is NaN, and output
                      // then writes no scaler line for the point.
                      Float scaler = Float.NaN;
                      if (population != null && population.getValue() != null) {
                        scaler = Float.valueOf(population.getValue().toString());
                      }
                      // With a single point the closing step in storePolygon is skipped, so the
                      // shape holds exactly one vertex.
                      storePolygon(iReg, regId, regName, xPoints, yPoints, scaler, true);
                    }
                  }
                }
              }
            }
          } catch (Exception e) {
            // Any failure inside the feature loop ends only this type name. Shapes already stored
            // stay in myPolygons.
            e.printStackTrace();
          } finally {
            // The summary appears only when MultiPolygon features were met, so files with only
            // points or lines log nothing here.
            if (nOriPol > 0) {
              newLineOnConsole(new StringBuilder().append(nOriPol).append(" polygons read from ").append(fileName)
                  .append(" ").append(nUsedPol).append(" used, ")
                  .append(nTotPol - nUsedPol).append(" skipped for beeing too small.").toString());
            }
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      return 0;
    }
  }

  /**
   * Number of valid entries in the coordinate arrays handed to storePolygon. storeLineString and
   * the point branch set it, and storePolygon resets it to 0 after storing.
   */
  private int countOfPnts = 0;
  /**
   * nFile is static and is initialized with the class, before these instance arrays, so each gets
   * six slots even though nFile is declared below.
   */
  private double[] scale = new double[nFile];
  private String[] mask = new String[nFile];

  private static final long serialVersionUID = 1L;
  /**
   * Settings persist under keys beginning "ShapeFileReader."; per-row keys end with the row
   * number, e.g. "ShapeFileReader.scale3".
   */
  private AgpCapriIniFile agpCapriIniFile;
  private AgpConsoleArea agpConsoleArea;

  private static int nFile = 6;

  /** GUI elements */
  private JTextArea[] shapeFileTxtLabel = new JTextArea[nFile];
  private AgpJLabel cooFileTxtLabel;
  private AgpJLabel cooFileNameLabel;
  private AgpPushButton cooFileButton;

  private JComboBox<String>[] comboBoxIds = new JComboBox[nFile];
  private JComboBox<String>[] comboBoxNames = new JComboBox[nFile];

  /**
   * Numeric field count taken from the first feature, or -1 when it has none. nStringFields counts
   * the "ID" pseudo-field too.
   */
  private int[] nNumberedFields = new int[nFile];
  private int[] nStringFields = new int[nFile];

  private AgpPushButton testButton = new AgpPushButton("Get fields from cooFile");
  private AgpPushButton startButton = new AgpPushButton("Start coordinate generation");

  private JTextField[] scaleField = new JTextField[nFile];
  private JTextField[] maskField = new JTextField[nFile];

  /** variables needed for processing */
  /* boolean - if false only ids are extracted and returned to the GUI */
  private boolean getAllRecords;
  /**
   * numberedValues - to store the values associated to the numbered fields for
   * later output stringValues - the same for the string fields
   */
  private HashMap<Integer, Double[]>[] numberedValues = new HashMap[nFile];
  /**
   * Both maps are keyed by region index and recreated each run. A later stored ring of the same
   * region replaces the earlier row, holes included.
   */
  private HashMap<Integer, String[]>[] stringValues = new HashMap[nFile];

  /**
   * after the first read we know the string and number names we put to the
   * combo boxes
   */
  @SuppressWarnings("unchecked")
  private Vector<String>[] stringIds = new Vector[nFile];
  /**
   * Order here fixes the slot of each name in the numberedValues arrays and the field names
   * written to the TEST parameter.
   */
  @SuppressWarnings("unchecked")
  private Vector<String>[] numberIds = new Vector[nFile];

  private AgpGeometry agpGeometry = null;

  /**
   * Choose the shape file dialog
   */
  private void shapeFileDialog(int iFile) {
    // Opens in the folder of the file last stored for this row, else the working directory.
    File dir = new File(".");
    if (agpCapriIniFile.getProperty("ShapeFileReader.shapefile" + iFile) != null) {
      dir = new File(agpCapriIniFile.getProperty("ShapeFileReader.shapefile" + iFile)).getParentFile();
    }
    JFileChooser chooser = new JFileChooser(dir);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    AgpExtFilter myExtFilter = new AgpExtFilter("shp");
    myExtFilter.setDescription("shp files");
    chooser.addChoosableFileFilter(myExtFilter);
    chooser.setDialogTitle("Choose the shape file to load");
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
      if (chooser.getSelectedFile().exists()) {
        agpCapriIniFile.setProperty("ShapeFileReader.shapefile" + iFile, new File(fileName).getAbsolutePath());
        shapeFileTxtLabel[iFile].setText(new File(fileName).getAbsolutePath());
        // Forgets the previous file's field list. The start button is not disabled here, so the
        // Get fields button must be run again to rebuild stringIds and the combos.
        stringIds[iFile] = null;
        nStringFields[iFile] = 0;
      } else {
        JOptionPane.showMessageDialog(this, "Shape file must exist");
      }
    }
  }

  /**
   * Choose the cooFile file dialog
   */
  private void cooFileDialog() {
    // A null directory lets JFileChooser use its default starting folder.
    File dir = null;
    if (agpCapriIniFile.getProperty("ShapeFileReader.coofile") != null) {
      dir = new File(agpCapriIniFile.getProperty("ShapeFileReader.coofile")).getParentFile();
    }
    JFileChooser chooser = new JFileChooser(dir);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    AgpExtFilter myExtFilter = new AgpExtFilter("zip");
    myExtFilter.setDescription("zip files comprising coordinates");
    chooser.addChoosableFileFilter(myExtFilter);
    chooser.setDialogTitle("Choose the zp file for the coordinates to generate");
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      String fileName = new String(chooser.getSelectedFile().getAbsolutePath());
      // No existence check is made, since output creates or overwrites this file.
      agpCapriIniFile.setProperty("ShapeFileReader.coofile", new File(fileName).getAbsolutePath());
      cooFileTxtLabel.setText(new File(fileName).getAbsolutePath());
    }
  }

  /**
   * Constructor with an ini file name, a frame and a console area
   */
  public ShapeFileReader (JFrame frame, String iniFile, AgpConsoleArea agpConsoleArea) {
    // Every constructor ends in buildContentPanel, which reads settings from the ini object. That
    // object must therefore be assigned first.
    agpCapriIniFile = new AgpCapriIniFile(iniFile);
    this.agpConsoleArea = agpConsoleArea;
    buildContentPanel(frame);
  }

  /**
   * Constructor with a frame and an ini file object
   */
  public ShapeFileReader (JFrame frame, AgpCapriIniFile ini) {
    agpCapriIniFile = ini;
    // Without a supplied console a private one is created; it is still shown in the panel's
    // centre.
    agpConsoleArea = new AgpConsoleArea();
    buildContentPanel(frame);
  }

  /**
   * @param iniFile
   * @param frame
   * 
   *          Constructor
   */
  public ShapeFileReader (JFrame frame, String iniFile) {
    agpCapriIniFile = new AgpCapriIniFile(iniFile);
    agpConsoleArea = new AgpConsoleArea();
    buildContentPanel(frame);
  }

  /**
   * Called from the window-closing handler in main just before exit. It asks only when the ini
   * object reports unsaved changes.
   */
  private void checkForSaveDlg() {
    // Save the ini values
    if (agpCapriIniFile.hasNewProperties()) {
      int ok = JOptionPane.showConfirmDialog(null,
          "Some settings have changed.\nDo you want to store them to the ini file?");
      // No and Cancel leave the ini file unsaved.
      if (ok == JOptionPane.YES_OPTION) {
        agpCapriIniFile.saveIniFile();
      }
    }
  }

  // output messages to text area
  private void newLineOnConsole(String s) {
    // Every message gets a trailing newline, so callers that already end in "\n" produce a blank
    // line.
    agpConsoleArea.newLineOnConsole(s + "\n");
  }

  /**
   * @return
   * 
   *         Build ShapeFile panel
   */
  private JPanel buildShapeFilePanel(int iFile) {
    JPanel shapeFilePanel = new JPanel();
    // Name
    AgpJLabel shapeFileNameLabel = new AgpJLabel("ShapeFile (input)");
    // Path
    String fileName = agpCapriIniFile.getProperty("ShapeFileReader.shapefile" + iFile);
    // A missing or empty stored path is shown as " .. ", which is also the text processMyFile will
    // read for an unset row.
    if (fileName == null) {
      fileName = new String(" .. ");
    } else if (fileName.isEmpty()) {
      fileName = new String(" .. ");
    }
    // Final copy of the row number for the anonymous listeners below.
    final int myFile = iFile;
    shapeFileTxtLabel[iFile] = new JTextArea(fileName);
    shapeFileTxtLabel[iFile].setBorder(BorderFactory.createLineBorder(Color.black));
    shapeFileTxtLabel[iFile]
        .setPreferredSize(new Dimension(400, shapeFileTxtLabel[iFile].getPreferredSize().height));
    // Turns the text red while it does not name an existing regular file. Typed paths take effect
    // because processMyFile reads this text directly.
    shapeFileTxtLabel[iFile].addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent keyEvent) {
        super.keyReleased(keyEvent);
        if (new File(shapeFileTxtLabel[myFile].getText()).exists()
            && new File(shapeFileTxtLabel[myFile].getText()).isFile()) {
          shapeFileTxtLabel[myFile].setForeground(Color.black);
        } else {
          shapeFileTxtLabel[myFile].setForeground(Color.red);
        }
      }
    });
    shapeFileTxtLabel[iFile].setBackground(Color.white);
    // set file button
    AgpPushButton shapeFileButton = new AgpPushButton("Set file");
    shapeFileButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        shapeFileDialog(myFile);
      }
    });

    // Put the components together
    shapeFilePanel.add(shapeFileNameLabel);
    shapeFilePanel.add(shapeFileTxtLabel[iFile]);
    shapeFilePanel.add(shapeFileButton);

    return shapeFilePanel;
  }

  private JPanel buildIdPanel(int iFile) {
    JPanel IdPanel = new JPanel();

    IdPanel.add(new AgpJLabel("Id string"));
    comboBoxIds[iFile] = new JComboBox<String>();
    IdPanel.add(comboBoxIds[iFile]);

    IdPanel.add(new AgpJLabel("Name string"));
    comboBoxNames[iFile] = new JComboBox<String>();
    IdPanel.add(comboBoxNames[iFile]);

    AgpJLabel scaleLabel = new AgpJLabel("Scaling for coordinates");
    IdPanel.add(scaleLabel);
    // Default "1." keeps coordinates unscaled. startProcessing parses this text with
    // Double.valueOf, so it must be numeric.
    scaleField[iFile] = new JTextField("1.");
    String v = agpCapriIniFile.getProperty("ShapeFileReader.scale" + iFile);
    if (v != null) {
      scaleField[iFile].setText(v);
    }
    scaleField[iFile].setPreferredSize(new Dimension(50, scaleField[iFile].getPreferredSize().height));
    IdPanel.add(scaleField[iFile]);

    AgpJLabel maskLabel = new AgpJLabel("Fill up mask for ids");
    IdPanel.add(maskLabel);
    // An empty mask disables id padding in processMyFile.
    mask[iFile] = new String("");
    v = agpCapriIniFile.getProperty("ShapeFileReader.mask" + iFile);
    if (v != null) {
      mask[iFile] = v;
    }
    maskField[iFile] = new JTextField(mask[iFile]);
    maskField[iFile].setPreferredSize(new Dimension(100, scaleField[iFile].getPreferredSize().height));
    IdPanel.add(maskField[iFile]);

    return IdPanel;
  }

  private JPanel topPanel = new JPanel();

  private JCheckBox simplifyBox = new JCheckBox("Simplify");
  private JCheckBox storeHoles = new JCheckBox("Store holes");
  private JCheckBox storeAreaAsScaler = new JCheckBox("Store area as scaler");
  private JTextField minimumSizeField;

  /**
   * Parsed from minimumSizeField at the start of each run and compared with the scaled part area.
   */
  private double minimumSize;

  // get ids and names
  private HashMap<String, Integer> regIdsHT;
  /**
   * Entry i holds the id of region i; regNames is parallel, and both feed addRegion in index
   * order.
   */
  private Vector<String> regIds;
  private Vector<String> regNames;

  private void buildContentPanel(JFrame frame) {

    setLayout(new BorderLayout());
    setBorder(new AgpGrayTitledBorder("Coo file generation from shape file"));
    setBackground(AgpGUIColors.creme);
    setPreferredSize(new Dimension(1000, 600));
    // Top panel
    topPanel.setLayout(new BorderLayout());

    // top - top - shape files panel
    JPanel fileSelectionPanel = new JPanel();
    // One grid row per shapefile row.
    fileSelectionPanel.setLayout(new GridLayout(nFile, 1));
    for (int iFile = 0; iFile < nFile; iFile++) {
      fileSelectionPanel.add(buildShapeFilePanel(iFile));
    }
    topPanel.add(fileSelectionPanel, BorderLayout.NORTH);

    // top - center - cooFile
    JPanel cooFilePanel = new JPanel();
    // Name
    cooFileNameLabel = new AgpJLabel("Coordinate file (output)");
    // Path
    String fileName = agpCapriIniFile.getProperty("ShapeFileReader.coofile");
    if (fileName == null) {
      fileName = new String(" .. ");
    } else if (fileName.isEmpty()) {
      fileName = new String(" .. ");
    }
    cooFileTxtLabel = new AgpJLabel(fileName);
    cooFileTxtLabel.setBorder(BorderFactory.createLineBorder(Color.black));
    cooFileTxtLabel.setPreferredSize(new Dimension(400, cooFileTxtLabel.getPreferredSize().height));
    cooFileTxtLabel.setBackground(Color.white);
    // set file button
    cooFileButton = new AgpPushButton("Set file");
    cooFileButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        cooFileDialog();
      }
    });
    // Put the components together
    cooFilePanel.add(cooFileNameLabel);
    cooFilePanel.add(cooFileTxtLabel);
    cooFilePanel.add(cooFileButton);

    topPanel.setBackground(AgpGUIColors.creme);
    topPanel.add(cooFilePanel, BorderLayout.CENTER);

    // top - bottom panel
    JPanel IdPanel = new JPanel();
    // nFile rows for the per-file settings plus one for the options panel.
    IdPanel.setLayout(new GridLayout(nFile + 1, 1));
    for (int iFile = 0; iFile < nFile; iFile++) {
      IdPanel.add(buildIdPanel(iFile));
    }

    JPanel optionsPanel = new JPanel();
    optionsPanel.add(simplifyBox);
    String s = agpCapriIniFile.getProperty("ShapeFileReader.simplify");
    if (s == null) {
      s = "false";
    }
    simplifyBox.setSelected(s.equals("true"));

    optionsPanel.add(storeHoles);
    s = agpCapriIniFile.getProperty("ShapeFileReader.storeholes");
    if (s == null) {
      s = "false";
    }
    storeHoles.setSelected(s.equals("true"));
    
    optionsPanel.add(storeAreaAsScaler);
    // Key spelling must match the one written in startProcessing, or the checkbox state is not
    // restored.
    s = agpCapriIniFile.getProperty("ShapeFileReader.storeAreaAscaler");
    if (s == null) {
      s = "false";
    }
    storeAreaAsScaler.setSelected(s.equals("true"));

    optionsPanel.add(new AgpJLabel("Minimum size for polygon"));
    s = agpCapriIniFile.getProperty("ShapeFileReader.minimumPolygonSize");
    if (s == null) {
      // Default minimum polygon size when the ini file has none.
      s = "50";
    }
    minimumSizeField = new JTextField(s);
    optionsPanel.add(minimumSizeField);

    IdPanel.add(optionsPanel);

    topPanel.add(IdPanel, BorderLayout.SOUTH);

    add(topPanel, BorderLayout.NORTH);
    add(agpConsoleArea.getConsoleAreaScrollPane(), BorderLayout.CENTER);
    agpConsoleArea.setVisible(true);

    JPanel buttonPanel = new JPanel();
    // Start getting Ids and Names button
    testButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        getIDs();
      }
    });
    buttonPanel.add(testButton);
    // Start coo generation button
    startButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        startProcessing();
      }
    });
    buttonPanel.add(startButton);
    // Stays disabled until getIDs has filled the combo boxes.
    startButton.setEnabled(false);
    add(buttonPanel, BorderLayout.SOUTH);

    // The panel adds itself to the caller's frame; callers need not add it.
    frame.add(this);
  }

  /**
   * Reads all shape files, builds the geometry and writes it to the coo file
   */
  private void startProcessing() {
    // Both buttons stay disabled for the whole synchronous run and are re-enabled only if it
    // finishes.
    startButton.setEnabled(false);
    testButton.setEnabled(false);
    // Fresh containers and nReg = 0 make each run start from empty, so repeated runs do not
    // accumulate regions or shapes.
    regIds = new Vector<String>();
    regNames = new Vector<String>();
    regIdsHT = new HashMap<String, Integer>();

    myPolygons = new Vector<AgpPolygon>();
    nReg = 0;

    // Non-numeric text throws here, before any file is read or setting stored.
    minimumSize = Double.parseDouble(minimumSizeField.getText());
    agpCapriIniFile.setProperty("ShapeFileReader.minimumPolygonSize", minimumSizeField.getText());
    agpCapriIniFile.setProperty("ShapeFileReader.simplify", new Boolean(simplifyBox.isSelected()).toString());
    agpCapriIniFile.setProperty("ShapeFileReader.storeholes", new Boolean(storeHoles.isSelected()).toString());
    agpCapriIniFile.setProperty("ShapeFileReader.storeAreaAscaler", new Boolean(storeAreaAsScaler.isSelected()).toString());

    for (int iFile = 0; iFile < nFile; iFile++) {

      numberedValues[iFile] = new HashMap<Integer, Double[]>();
      stringValues[iFile] = new HashMap<Integer, String[]>();
      // collect more information
      scale[iFile] = Double.valueOf(scaleField[iFile].getText()).doubleValue();
      agpCapriIniFile.setProperty("ShapeFileReader.scale" + iFile, scaleField[iFile].getText());

      if (comboBoxIds[iFile].getSelectedItem() != null) {
        agpCapriIniFile.setProperty("ShapeFileReader.Id" + iFile, comboBoxIds[iFile].getSelectedItem().toString());
      }

      if (comboBoxNames[iFile].getSelectedItem() != null) {
        agpCapriIniFile.setProperty("ShapeFileReader.Name" + iFile,
            comboBoxNames[iFile].getSelectedItem().toString());
      }
      mask[iFile] = maskField[iFile].getText();
      agpCapriIniFile.setProperty("ShapeFileReader.mask" + iFile, maskField[iFile].getText());

      agpCapriIniFile.setProperty("ShapeFileReader.shapefile" + iFile, shapeFileTxtLabel[iFile].getText());

      // Rows without an Id selection are skipped. This covers rows whose file produced no fields
      // during getIDs.
      if (comboBoxIds[iFile].getSelectedItem() != null) {
        getAllRecords = true;

        processMyFile proc = new processMyFile(iFile, comboBoxIds[iFile].getSelectedItem().toString(),
            comboBoxNames[iFile].getSelectedItem().toString());
        // Runs to completion before the next row starts, so shapes of earlier rows are available
        // for the containment tests of later ones.
        proc.doInBackground();
      }

    }
    // The point count used to size AgpGeometry: line strings add nPoints, single points add 1,
    // 5-point rings other than holes add 2, and other rings add nPoints+1. A 10-point ring contributes 11.
    int nPol = myPolygons.size();
    int nPnt = 0;
    for (int iPol = 0; iPol < nPol; iPol++) {
      int nPoints = myPolygons.get(iPol).getP().npoints;
      if (myPolygons.get(iPol).isLineString()) {
        // add nPoints anyway
        nPnt += nPoints;
      } else if (nPoints == 1) {
        nPnt++;
      } else if (nPoints == 5 && !myPolygons.get(iPol).isHole()) {
        nPnt += 2;
      } else {
        nPnt += nPoints + 1;
      }
    }
    // Regions are added in index order, because each AgpPolygon refers to its region by the index
    // assigned in regIdsHT.
    agpGeometry = new AgpGeometry(nReg, nPol, nPnt, 0, true, false);
    for (int iReg = 0; iReg < nReg; iReg++) {
      agpGeometry.addRegion(regIds.get(iReg), regNames.get(iReg));
    }
    for (int iPol = 0; iPol < nPol; iPol++) {
      agpGeometry.addPolygon(myPolygons.get(iPol));
    }
    // Writes and re-reads the coordinate file and the GAMS test file before the buttons come back.
    output(agpGeometry);
    startButton.setEnabled(true);
    testButton.setEnabled(true);

  }

  private int nReg = 0;

  /**
   * Reads the field names of all shape files and fills the combo boxes
   */
  private void getIDs() {

    startButton.setEnabled(false);
    testButton.setEnabled(false);

    // Field mode: each worker returns after reading the first feature's attribute names.
    getAllRecords = false;

    for (int iFile = 0; iFile < nFile; iFile++) {
      // initialize
      nNumberedFields[iFile] = 0;
      nStringFields[iFile] = 0;
      // New vectors must exist before the worker appends to them.
      numberIds[iFile] = new Vector<String>();
      stringIds[iFile] = new Vector<String>();

      processMyFile proc = new processMyFile(iFile, null, null);
      proc.doInBackground();

      // Restores the previous run's choices. On a non-editable combo box, a stored name that is
      // not in the new list leaves the selection unchanged.
      String v = agpCapriIniFile.getProperty("ShapeFileReader.Id" + iFile);
      if (v != null) {
        comboBoxIds[iFile].setSelectedItem(v);
      }
      v = agpCapriIniFile.getProperty("ShapeFileReader.Name" + iFile);
      if (v != null) {
        comboBoxNames[iFile].setSelectedItem(v);
      }
    }
    // enable start button
    startButton.setEnabled(true);
    testButton.setEnabled(true);

  }

  /**
   * Stores the first countOfPnts points as a polygon, line string or point
   * 
   * @param iReg
   * @param regId
   * @param regName
   * @param xPoints
   * @param yPoints
   * @param scaler
   * @param isPolygon
   */
  private void storePolygon(int iReg, String regId, String regName, int[] xPoints,
      int[] yPoints, float scaler, boolean isPolygon) {
    if (!isPolygon) {
      newLineOnConsole("store line string " + regId + " " + iReg + " " + " " + countOfPnts + " "
          + xPoints[0] + " " + yPoints[0]);
    } else {
      newLineOnConsole("store polygon " + regId + " " + iReg + " " + " " + countOfPnts + " " + xPoints[0]
          + " " + yPoints[0] + " " + scaler);
    }
    // Closes open polygon rings by appending the first vertex. For example, 4 points ending away
    // from the start become 5. The arrays from storeLineString have one spare slot for this.
    // Already closed rings and line strings are left as they are.
    if (countOfPnts > 1 && isPolygon
        && (xPoints[0] != xPoints[countOfPnts - 1] || yPoints[0] != yPoints[countOfPnts - 1])) {
      xPoints[countOfPnts] = xPoints[0];
      yPoints[countOfPnts] = yPoints[0];
      // close line string
      countOfPnts++;
    }
    Polygon p = new Polygon(xPoints, yPoints, countOfPnts);
    // 127 is only a marker: the shape is flagged as a hole and its scaler becomes NaN.
    boolean isHole = scaler == 127.f;
    if (scaler == 127.f) {
      // 127 marks a hole, which carries no scaler
      scaler = Float.NaN;
    }
    AgpPolygon agpPolygon = new AgpPolygon(p, iReg, scaler, isPolygon, isHole);
    myPolygons.add(agpPolygon);

    // Reset so the next caller starts counting from zero.
    countOfPnts = 0;
  }

  /**
   * Writes the geometry to the coo file and a gams file for testing
   * 
   * @param geometry
   */
  private void output(AgpGeometry geometry) {
    // The ini setting read below is the one chosen in cooFileDialog, so the output path is
    // whatever the dialog last stored.
    geometry.setHasScalers(true);
    // output to coofile
    String fileName = agpCapriIniFile.getProperty("ShapeFileReader.coofile");
    newLineOnConsole("Generate CAPRI geometry " + fileName + "\n");
    ZipOutputStream zip;
    try {
      zip = new ZipOutputStream(new FileOutputStream(fileName));
      zip.setLevel(Deflater.BEST_COMPRESSION);
      // The zip holds one entry named "test" carrying the binary geometry.
      ZipEntry entry = new ZipEntry("test");
      zip.putNextEntry(entry);
      DataOutputStream bw = new DataOutputStream(new BufferedOutputStream(zip));
      geometry.outputNew(bw, true);
      bw.close();

      newLineOnConsole("CAPRI geometry generated\n");
      // Reloads the just-written file as a check. A non-zero result stops before the GAMS file is
      // written.
      if (geometry.load(fileName, null) != 0) {
        newLineOnConsole("Error loading CAPRI geometry\n");
        return;
      }
      newLineOnConsole("CAPRI geometry loaded\n");

      // Replaces the extension with .gms only when the last dot lies after the last separator. For
      // example, "out/geo.zip" gives "out/geo.gms", while "data.v/geo" gives "data.v/geo.gms".
      int indexExt = fileName.lastIndexOf('.');
      if (indexExt <= fileName.lastIndexOf(File.separatorChar)) {
        indexExt = fileName.length();
      }
      String gmsFileName = fileName.substring(0, indexExt) + ".gms";
      newLineOnConsole("Generate gams file for test purposes " + gmsFileName + "\n");

      BufferedWriter fw = new BufferedWriter(new FileWriter(gmsFileName));
      fw.write("SET r / \n");
      for (int iReg = 0; iReg < geometry.getnReg(); iReg++) {
        fw.write(" \"" + geometry.getRegId(iReg) + "\"\n");
      }
      fw.write(" / " + "\n");
      fw.write("SET rr / \n");
      for (int iReg = 0; iReg < geometry.getnReg(); iReg++) {
        fw.write(" \"" + geometry.getRegId(iReg) + "\" \"" + geometry.getRegName(iReg) + "\"\n");
      }
      fw.write(" / " + "\n");
      fw.write("PARAMETER TEST / " + "\n");
      for (int iFile = 0; iFile < nFile; iFile++) {
        for (int iReg = 0; iReg < geometry.getnReg(); iReg++) {
          // Rows with no numeric fields get the region index plus one, keyed by row number. For
          // example, the first region of row 2 is written as "DE1"."2" 1.
          if (nNumberedFields[iFile] == -1) {
            fw.write(" \"" + geometry.getRegId(iReg) + "\".\"" + iFile + "\" " + (iReg + 1) + " \n");
          } else if (nNumberedFields[iFile] > 0) {
            for (int iField = 0; iField < nNumberedFields[iFile]; iField++) {
              Double[] curValues = numberedValues[iFile].get(iReg);
              if (curValues != null && curValues[iField] != null) {
                fw.write(" \"" + geometry.getRegId(iReg) + "\".\"" + numberIds[iFile].get(iField) + "\" "
                    + curValues[iField].doubleValue() + " \n");
              }
            }
          }
        }
      }
      fw.write(" /;" + "\n");
      for (int iFile = 0; iFile < nFile; iFile++) {
        // Slot 0 of each string row is the feature id, matching the "ID" entry at index 0 of
        // stringIds.
        for (int iField = 0; iField < nStringFields[iFile]; iField++) {
          fw.write("SET r_" + stringIds[iFile].get(iField) + "(*,*) /\n");
          for (int iReg = 0; iReg < geometry.getnReg(); iReg++) {
            String[] curValues = stringValues[iFile].get(iReg);
            if (curValues != null) {
              fw.write(" \"" + geometry.getRegId(iReg) + "\"" + ".\"" + curValues[iField] + "\" " + "\n");
            }
          }
          fw.write(" /;" + "\n");
        }
      }
      // write pol_r(pol,reg)
      fw.write("SET pol /Pol0*Pol" + (geometry.getnPol() - 1) + "/" + "\n");
      fw.write("Set pol_r(pol,*) / " + "\n");
      for (int iPol = 0; iPol < geometry.getnPol(); iPol++) {
        int iReg = geometry.getRegion(iPol);
        String regId = geometry.getRegId(iReg);
        fw.write(" Pol" + iPol + ".\"" + regId + "\"" + "\n");
      }
      fw.write(" /;" + "\n");
      // write geom(pol,reg,par)
      fw.write("PARAMETER geom(Pol,*,*) / " + "\n");
      for (int iPol = 0; iPol < geometry.getnPol(); iPol++) {
        int iReg = geometry.getRegion(iPol);
        String regId = geometry.getRegId(iReg);

        float centerX = geometry.getCentroidX(iPol);
        float centerY = geometry.getCentroidY(iPol);
        float area = geometry.getArea(iPol);
        float scaler = geometry.getScaler(iPol);

        fw.write(" Pol" + iPol + ".\"" + regId + "\".centerX " + centerX + " " + "\n");
        fw.write(" Pol" + iPol + ".\"" + regId + "\".centerY " + centerY + " " + "\n");
        // Scaler and area lines are written only for non-line shapes and only when the value is
        // not NaN.
        if (!geometry.isLineString(iPol) && !Float.isNaN(scaler)) {
          fw.write(" Pol" + iPol + ".\"" + regId + "\".scaler " + scaler + " " + "\n");
        }
        if (!geometry.isLineString(iPol) && !Float.isNaN(area)) {
          fw.write(" Pol" + iPol + ".\"" + regId + "\".area " + area + " " + "\n");
        }
      }
      fw.write(" /;" + "\n");
      // break ties if necessary
      fw.write("  geom(pol,r,\"area\") $ geom(pol,r,\"area\") = geom(pol,r,\"area\") + uniform(0,0.0001);\n");
      // display size of largest region per country
      fw.write("  set polMax_r(pol,r);\n");
      // The GAMS code below picks, per region, the polygon with the largest area and displays the
      // distances between those polygons' centroids.
      fw.write("  alias(pol,pol1);\n");
      fw.write("  polMax_r(pol,r) $ (( geom(pol,r,\"area\") eq smax( pol_r(pol1,r), "
          + "geom(pol1,r,\"area\"))) $ geom(pol,r,\"area\")  $ pol_r(pol,r)) = YES;\n");

      fw.write("  parameter p_dist(r,r);\n");
      fw.write("  alias(r,r1);\n");
      fw.write("  p_dist(r,r1) $ ( sum(polMax_r(pol,r1),1) $ sum(polMax_r(pol,r),1))\n ");
      fw.write("       =  sqrt(  sqr( sum(polMax_r(pol,r), geom(pol,r,\"centerX\")) - "
          + "sum(polMax_r(pol,r1), geom(pol,r1,\"centerX\")) )\n");
      fw.write("               + sqr( sum(polMax_r(pol,r), geom(pol,r,\"centerY\")) - "
          + "sum(polMax_r(pol,r1), geom(pol,r1,\"centerY\")) ) );\n");
      fw.write("  display p_dist;\n");
      // The generated GAMS code exports only the TEST parameter.
      fw.write(" execute_unload 'test.gdx' TEST;\n");

      fw.flush();
      fw.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Printed after an I/O failure as well, but not after the load-error return.
    newLineOnConsole("Done\n");
  }

  /**
   * Converts a line string to scaled integer coordinates and stores it
   * 
   * @param lineString
   * @param iReg
   * @param regId
   * @param regName
   * @param iFile
   * @param feature
   * @param isPolygon
   * @param scaler
   * @return true if a polygon was stored
   */
  private boolean storeLineString(LineString lineString, int iReg, String regId, String regName,
      int iFile, SimpleFeature feature, boolean isPolygon, float scaler) {
    Coordinate[] cs = lineString.getCoordinates();
    int nPoints = cs.length;
    // One spare slot lets storePolygon append a closing vertex.
    int[] xPoints = new int[nPoints + 1];
    int[] yPoints = new int[nPoints + 1];

    countOfPnts = 0;
    boolean found = false;
    boolean stored = false;
    // Polygons need no containment test, so found starts true and the inner search is skipped.
    if (isPolygon) {
      found = true;
    }
    for (int iPnt = 0; iPnt < nPoints; iPnt++) {
      xPoints[countOfPnts] = (int) (cs[iPnt].x * scale[iFile]);
      yPoints[countOfPnts] = (int) (-cs[iPnt].y * scale[iFile]);
      // For lines the search stops at the first vertex found inside an earlier shape, but every
      // vertex is still converted.
      if (!found) {
        for (AgpPolygon agpPolygon : myPolygons) {
          if (agpPolygon.isLineString()) {
            continue;
          }
          if (agpPolygon.getP().contains(xPoints[countOfPnts], yPoints[countOfPnts])) {
            found = true;
            break;
          }
        }
      }
      countOfPnts++;
    }
    if (isPolygon) {
      // Rings need at least three points. Attribute values are recorded for each stored ring,
      // holes included, and overwrite those of earlier rings of the same region.
      if (countOfPnts > 2) {
        storePolygon(iReg, regId, regName, xPoints, yPoints, scaler, true);
        loadNumbers(feature, iReg, iFile);
        stored = true;
      }
    } else {
      if (found) {
        storePolygon(iReg, regId, regName, xPoints, yPoints, scaler, false);
      }
    }
    return stored;
  }

  /**
   * Replaces German umlauts and sharp s by their ASCII transcriptions
   * 
   * @param value
   * @return the transcribed value
   */
  public static String replaceUml(String value) {
    // ä = \u00e4
    // ö = \u00f6
    // ü = \u00fc
    // Ä = \u00c4
    // Ö = \u00d6
    // Ü = \u00dc
    // ß = \u00df
    String result = value;
    result = result.replaceAll("\u00F6", "oe");
    result = result.replaceAll("\u00D6", "Oe");
    result = result.replaceAll("\u00E4", "ae");
    result = result.replaceAll("\u00C4", "Ae");
    result = result.replaceAll("\u00FC", "ue");
    result = result.replaceAll("\u00DC", "Ue");
    result = result.replaceAll("\u00DF", "ss");
    return result;
  }

  /**
   * Stores the numeric and string attribute values of a feature for a region
   * 
   * @param feature
   */
  private void loadNumbers(SimpleFeature feature, int iReg, int iFile) {
    // get values as well
    int iField = 0;
    // Runs only when the first feature had numeric fields, which also excludes the -1 marker.
    if (nNumberedFields[iFile] > 0) {
      Double[] curValues = new Double[nNumberedFields[iFile]];
      for (Iterator<Property> it = feature.getProperties().iterator(); it.hasNext();) {
        Property property = it.next();
        // The slot comes from the field's position in numberIds, so values land in the same order
        // as the names written by output.
        int idx = numberIds[iFile].indexOf(property.getName().toString());
        if (idx >= 0 && property.getValue() instanceof Number) {
          curValues[idx] = new Double(property.getValue().toString());
          iField++;
        }
      }
      // When no numeric value matched, slot 0 holds the region index instead.
      if (iField == 0) {
        curValues[iField++] = new Double(iReg);
      }
      numberedValues[iFile].put(iReg, curValues);
    }
    if (nStringFields[iFile] > 0) {
      // Strings are placed by position: slot 0 gets the feature id, then each String value in
      // property order. They line up with stringIds only when this feature has String values for
      // the same fields as the first feature read. A null value is not a String and is skipped.
      String[] curStrings = new String[nStringFields[iFile]];
      iField = 0;
      curStrings[iField++] = feature.getID();
      for (Iterator<Property> it = feature.getProperties().iterator(); it.hasNext();) {
        Property property = it.next();
        if (property.getValue() instanceof String) {
          curStrings[iField++] = replaceUml((String) property.getValue());
        }
      }
      stringValues[iFile].put(iReg, curStrings);
    }

  }

  /**
   * Some main
   * 
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {

    // use the system look and feel
    try {
      // A look-and-feel failure is reported and the default look is kept.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception exc) {
      exc.printStackTrace();
      System.err.println("Error loading L&F: " + exc);
    }

    // Without an argument the ini object is built from null.
    String iniFile = null;
    if (args.length > 0) {
      iniFile = args[0];
    }

    // get the screen resolution to size the frame appropiately
    JFrame frame = new JFrame();
    Toolkit tk = Toolkit.getDefaultToolkit();
    Dimension screen = tk.getScreenSize();
    // The frame is first sized to the screen, but pack below resizes it to the panel's preferred
    // size.
    int fw = (int) screen.getWidth();
    int fh = (int) screen.getHeight();
    frame.setSize(fw, fh);

    final ShapeFileReader SFR = new ShapeFileReader(frame, iniFile);
    // Closing the window offers to save changed settings and then ends the process.
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        SFR.checkForSaveDlg();
        System.exit(0);
      }
    });

    // show frame
    frame.pack();
    frame.setVisible(true);
  }

  public Geometry transform(Geometry geom, CoordinateReferenceSystem dataCRS) {
    return null;
  }

}
