/*
 * Draws table rows as a region map: geometry polygons are matched to row keys and coloured by
 * class value, or overlaid with flow lines, pie charts or bar charts. openCoord and readCoord load
 * the geometry, build the lowercased key table and the polygon-to-row table, derive the map bounds
 * and pass values to AMC through updateData. Each paint runs fill, which sets the per-column scale
 * and offsets, rebuilds polygonsScaled when the scale or shrink options change, and calls
 * fillPolygons into a cached BufferedImage that is then copied to the screen. Mouse handlers
 * change the zoom fields, then set oldscale to -1 and the image to null so the next paint renders
 * again.
 */
package de.brisavia.map;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.graphics.AgpJFreeChart;
import de.brisavia.optimization.PositionMinimizer;
import de.brisavia.tableView.AgpBarChartInMapRegion;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpPieChartInMapRegion;
import de.brisavia.tableView.AgpTableModel;
import de.brisavia.utils.AgpDecimalFormat;
import de.brisavia.utils.AgpExtFilter;
import de.brisavia.utils.AgpHashTable;
import de.brisavia.utils.AgpHashTableO;
import de.brisavia.utils.ImageSelection;
import de.brisavia.vectorGraphics.AgpGraphicsExportDialog;
import de.brisavia.xmlTables.AgpEvalExpression;

import edu.stanford.hci.flowmap.db.QueryRecord;
import edu.stanford.hci.flowmap.db.QueryRow;
import edu.stanford.hci.flowmap.model.Globals;
import edu.stanford.hci.flowmap.model.UserOptions;
import edu.stanford.hci.flowmap.structure.Graph;
import edu.stanford.hci.flowmap.utils.StrokeUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;

/**
 * Displays the map view
 * 
 */
public class AgpMapPanel extends JPanel implements MouseListener,
        MouseMotionListener, Printable {

    private static final long              serialVersionUID = 1L;

    /**
     * Number of map columns drawn side by side, set by redraw from the layout; yInterval is the
     * logical height of one column slot, set in fill to yMaxp.
     */
    private int                            nCol, yInterval;

    // max resolution for the paint routines
    private int xMaxp                       = 1000, yMaxp = 1000;

    // TODO: move flags for drawer to subroutines
    protected boolean                      useFirst         = false;
    /**
     * Layout flags chosen by updateData from the parent's draw mode; the four mode strings differ,
     * so at most one flag is true after updateData, and fillPolygons picks colours and overlays
     * from them.
     */
    protected boolean                      isMapFlowLayout  = false;
    protected boolean                      isMapPieLayout   = false;
    protected boolean                      isMapBarLayout   = false;
    protected boolean                      isMapLayout      = true;

    /**
     * ng draws in the logical (xMaxp + 20) by (yMaxp + 20) space stretched by sx and sy; on screen
     * ngText is scaled evenly by min(sx, sy) so titles and legend text keep their proportions.
     * Both are created in fill and draw into the cached image, or into the printer graphics while
     * printing.
     */
    private Graphics2D                     ng, ngText;
    /**
     * xOffset (a third of xMaxp, 333 by default) enters only the zoom factor in mouseReleased;
     * xInterval is the logical width of one column slot, xMaxp divided by the number of drawn
     * columns.
     */
    private int                            xOffset          = xMaxp / 3, xInterval;
    /**
     * sx and sy map logical units to pixels, set in fill as panel size over (xMaxp + 20): a 510 by
     * 1020 pixel panel gives sx 0.5 and sy 1. scaleTextX and scaleTextY are the matching factors
     * for ngText.
     */
    private double                         sx               = 1, sy = 1, scaleTextX = 1, scaleTextY = 1;
    /**
     * Panel origin passed to the last full render; mouse positions become logical units as p / sx
     * - xr.
     */
    private int                            xr               = 0, yr = 0;

    /**
     * Holds the loaded polygons with their bounds, areas, centroids, scalers and region ids; the
     * code here addresses polygons by index 0 to nPol - 1.
     */
    private AgpGeometry agpGeometry = new AgpGeometry();
    
    protected AgpGeometry getAgpGeometry() {
        return agpGeometry;
    }

    /**
     * Column left out of drawing and of updateData, or -1 for none; set only in map layout when
     * the second value is compared (useFirst false), from the cube's excluded position of
     * dimension 3.
     */
    private int                            excludeCol       = -1;
    /**
     * Polygon count of the loaded geometry, copied in readCoord; the per-polygon arrays here have
     * this length.
     */
    private int                            nPol;
    /**
     * Per-polygon render list rebuilt by setShrinkToPolygons: null means hidden (unmatched,
     * outside the zoomed view or too small), a Polygon is filled as is, and any other object is
     * drawn as the polygon's bounding rectangle.
     */
    private Object[]                       polygonsScaled   = null;
    /**
     * Lowercased region key to index: row keys map to the row index and, in flow layout,
     * destination keys to column index plus row count. Lookups compare the result with -1 to
     * detect a missing key.
     */
    private AgpHashTableO                      regKeysHashMap    = null;
    /**
     * Per-column offsets in logical units computed in fill; fillPolygons, highlight and
     * getMouseRegion all translate by xScale - xShift * scaleX (and likewise for y) so the zoom
     * centre lands in the middle of the column.
     */
    private double[]                       xScale, yScale;
    /**
     * Bounds of all polygons matched to a row, in map units: xMap and yMap are the minimum x and
     * y, wMap and hMap the maximum right and bottom edges, not widths. setPtrPolygonToRegion
     * leaves xMap at Integer.MAX_VALUE when nothing matched, which openCoord treats as missing
     * coordinates.
     */
    private double                         xMap, yMap, wMap, hMap;
    /**
     * Set by defineZoomShift: xMap (or yMap) plus the distance of the zoom centre from the map
     * centre.
     */
    private double                         xShift, yShift;
    /**
     * zoomX and zoomY are the zoom centre in map units; zoom divides the scale in fill, so zoom 1
     * fits the whole map and values below 1 magnify.
     */
    private double                         zoomX, zoomY, zoom;
    /**
     * Scale at the last rebuild of polygonsScaled; -1 forces the next setShrinkToPolygons to
     * rebuild.
     */
    private double oldscale = 1;
    /**
     * Device pixels per map unit for the current column, computed in fill before each column is
     * drawn.
     */
    private double scale = 1;
    /**
     * Cached rendering of the whole panel; null, or a size change, makes fill render again instead
     * of only copying it.
     */
    private BufferedImage                  bi               = null;
    private AgpDataView                        ADVTparent;
    private AgpDataCube                        ADC;
    /**
     * Legend box in logical units, set in fill; a click inside opens the class dialog and a press
     * inside starts a legend drag.
     */
    private Rectangle                      colorLegend      = new Rectangle();
    /**
     * Each column's drawing box in logical units, used for clipping and hit tests.
     */
    private Rectangle[]                    mapRects         = null;
    /**
     * The same boxes converted to map units, used to cull polygons outside the zoomed view.
     */
    private Rectangle[]                    mapRectsScaled   = null;
    /**
     * Mouse mode set by zoom: 0 shows the whole map, 1 zooms in with a rubber band, 3 selects
     * regions and shows the region window, 4 moves the map; any other value zooms out on click.
     */
    private int                            zoomMode         = 0;
    /**
     * True while export runs; fill then draws straight into the given graphics and renders every
     * time, and fillPolygons draws on ng without making a copy.
     */
    private boolean                        isPrinting       = false;
    private AgpTableModel                      dataModel;
    private AgpDecimalFormat                   DF;
    private AgpMapClasses                  AMC;
    private AgpMapRegionWindow             agpMapRegionWindow;
    
    /**
     * Drops the references to the data model, cached image and render list, then lets the geometry
     * release its own data.
     */
    @Override
    public void finalize() {
    	dataModel = null;
    	bi = null;
    	polygonsScaled = null;
    	agpGeometry.finalize();
    }

    /**
     * Field initializers, including userOptions, run before this body, so the flow width options
     * can be set here; drawFlowMap turns the percentages into map-unit widths. The data cube,
     * class object, region window, table model and number format all come from the parent view.
     */
    public AgpMapPanel(AgpDataView ADVTparent) {

        userOptions.putBoolean("Linear Scale", false);
        userOptions.putBoolean("Log Scale", false);
        userOptions.putBoolean("Polynomial Scale", true);
        userOptions.putDouble("Max. Display Width %", 2);
        userOptions.putDouble("Min. Display Width %", 0);
        this.ADVTparent = ADVTparent;
        // register the map view in the help set
        if (this.ADVTparent.getMyAgpSpread().getAgpGUIInterface() != null) {
            this.ADVTparent.getMyAgpSpread().getAgpGUIInterface().setHelpId(this,
                    "Exploitation.mapView");
        }

        ADC = ADVTparent.getAgpDataCube();
        AMC = ADVTparent.getAgpMapClasses(); // has to be set after view is defined
        this.agpMapRegionWindow = ADVTparent.getAgpMapRegionWindow();
        dataModel = ADVTparent.getDataModel();
        DF = ADVTparent.getDF();
    }

    /**
     * 1 while drawing for the screen, 0 while print renders page 0; fillPolygons only refreshes
     * the screen during long renders when it is 1.
     */
    private int paintMode = 1;

    /**
     * Printable callback with a single page. The graphics are shifted to the imageable area and
     * shrunk by 1 / iResMul, while fill is given a size iResMul times larger, so the map is
     * rendered at that finer resolution: with iResMul 2 and a 500-point wide area, fill draws 1000
     * units that land on 500 points. Any exception is printed and the page is still reported as
     * existing.
     */
    public int print(Graphics g, PageFormat pf, int pi) {
        try {
            if (pi > 0) {
                // A request for the next page ends the job, so screen painting mode is restored
                // here.
                paintMode = 1;
                return NO_SUCH_PAGE;
            }
            paintMode = 0;

            Graphics2D g2 = (Graphics2D) g;

            g2.translate(pf.getImageableX(), pf.getImageableY());
            g2.scale(1. / AMC.getInt("iResMul"), 1. / AMC.getInt("iResMul"));

            fill(g2, 0, 0, (int) (pf.getImageableWidth() * AMC.getInt("iResMul")),
                    (int) pf.getImageableHeight() * AMC.getInt("iResMul"));
            return PAGE_EXISTS;
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println(" print failed ");
            return PAGE_EXISTS;
        }
    }
    
    /**
     * isPrinting is set while the export dialog renders this panel, so fill draws straight into
     * the export graphics and renders from scratch, then reset for screen painting. The dialog
     * takes its settings from the application's ini properties.
     */
    public void export() {
        isPrinting = true;
        AgpGraphicsExportDialog export = new AgpGraphicsExportDialog();
        Properties props = ADC.getAgpGUIInterface().getAgpCapriIniFile();
        export.setUserProperties(props);
        export.export(this,AMC);
        isPrinting = false;
    }

    /**
     * Renders the map into the cached image at iResMul times the panel size and puts the image
     * that getBi returns afterwards on the system clipboard; fill replaces the cache with a new
     * image when the size differs. Any failure is only printed.
     */
    public void copyToClipboard() {
    	try {
    		Graphics g = getBi().getGraphics();
    		g.create(0, 0, getBounds().width * AMC.getInt("iResMul"), 
                getBounds().height * AMC.getInt("iResMul"));
    		fill(g, 0, 0, getBounds().width * AMC.getInt("iResMul"),
    			getBounds().height * AMC.getInt("iResMul"));
    		ImageSelection imgSel = new ImageSelection(getBi());
    		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Offset between zoom centre and map centre, measured from xMap: with xMap 100, wMap 900 and
     * zoomX 700 the centre is 500, so xShift is 300. With the zoom centred the shift equals xMap
     * and yMap.
     */
    private void defineZoomShift() {
        xShift =
                xMap + (zoomX - ((wMap - xMap) / 2 + xMap));
        yShift =
                yMap + (zoomY - ((hMap - yMap) / 2 + yMap));
    }

    /**
     * Copies another panel's zoom so both show the same part of the map. zoom(zoomMode) runs first
     * for its cursor and region window effects (and resets the zoom in mode 0), then the copied
     * values overwrite it; oldscale -1 and a null image force a full render.
     */
    public void setZoomWindow(AgpMapPanel agpMapPanel) {
        this.zoom(this.zoomMode);
        this.zoom = agpMapPanel.zoom;
        this.zoomX = agpMapPanel.zoomX;
        this.zoomY = agpMapPanel.zoomY;
        this.defineZoomShift();
        this.oldscale = -1;
        this.setBi( null ); 
        this.repaint();
    }

    /**
     * Option holder for the pie charts, created on the first pie draw and kept, so its options
     * persist between paints.
     */
    AgpJFreeChart agpJFreePieChart = null;

    /**
     * Draws one pie per region at the mass centre of the region's largest polygon, sized so
     * neighbouring pies do not overlap, then a key of the slice colours. g is in map units, scaled
     * by scale; each pie is painted in pixel units by undoing that scaling around it. iColGrp is
     * stored as the parent's first table index for mouse-over data.
     */
    private void drawPieCharts(Graphics2D g, int iColGrp) {
        // compute the "first" index of the data, i.e. the indices of the first "mouse over" object data
        // currently only the row and column group. Expand Vector, if other data indizes are to be used
        // (or even better, use an array of appropriate size).
        ADVTparent.getFirstTableIndex()[2] = iColGrp;

        // Circular pies with simple labels; these options are set only once, when the holder is
        // created.
        if (agpJFreePieChart == null) {
            agpJFreePieChart = new AgpJFreeChart();
            agpJFreePieChart.putBoolean("PieChartCircular", true);
            agpJFreePieChart.putBoolean("PieChartSimpleLabels", true);
            agpJFreePieChart.putInt("PieChartLabelMinimum", 101);
        }

        // Determine size of pies and place them. 
        // TODO: Currently, we determine _one_ fitting mass center for each pie (given the area weighting of all polygons).
        // Better: Use different centers (if available) for area and pie to avoid/minimize overlap of pie and area.
        Polygon[] polygons = new Polygon[nPol];
        // Holes get no entry, so they are never chosen as a region's polygon.
        for (int iPol = 0; iPol < nPol; iPol++) {
            if (!agpGeometry.isHole(iPol)) {
                polygons[iPol] = agpGeometry.getPolygon(iPol);
            }
        }
        // Region index to the index of that region's largest polygon, as chosen by
        // getLargPolforRegion from the non-hole polygons.
        HashMap<Integer,Integer> polygonIds = AgpGeometryUtils.getLargPolforRegion(ptrPolygonToRegion, polygons);
        int nReg = dataModel.getNRow();
        AgpPieChartInMapRegion curPie = null;
        HashMap<Integer,Point2D.Double> region_center = new HashMap<Integer,Point2D.Double>();
        HashMap<Integer,Double> region_size = new HashMap<Integer,Double>();
        double myScale = scale;
        int drawOutLine = AMC.getInt("drawOutLine");
        // Collect centre and size for each row that has a region key and a polygon; size is the
        // square root of the polygon area, a length comparable to the pie radius.
        for (int iReg = 0; iReg < nReg; iReg++) {
            String srcLabel = ADC.getKeySel(1, iReg).toLowerCase();
            Integer curReg = regKeysHashMap.get(srcLabel);
            if (curReg != null) {
                Integer o = polygonIds.get(curReg);
                // A region takes part unless outline mode 4 is set, in which case only regions
                // selected while all are visible get a pie.
                boolean store = drawOutLine != 4 && curReg != -1;
                if (!store && curReg != -1) {
                    store = ADC.isSelectedWhileAllVisible(curReg);
                }
                if (store) {
                    if (o != null) {
                        Polygon p = polygons[o];
                        region_center.put(iReg, AgpGeometryUtils.massCenter(p));
                        region_size.put(iReg, Math.sqrt(AgpGeometryUtils.getPolygonSize(p)));
                    }
                }
            }
        }
        for (int iReg = 0; iReg < nReg; iReg++) {
            Point2D.Double massCenter = region_center.get(iReg);
            if (massCenter != null) {
                // compute minimum radius:
                Double rr = xMaxp / 2. / myScale;
                // Radius starts at an upper bound of xMaxp / 2 pixels, then for every other pie it
                // is cut to the distance between centres times this pie's share of the two sizes:
                // with distance 100 and sizes 30 and 10 the radii are 75 and 25, which just touch.
                for (int jReg = 0; jReg < nReg; jReg++) {
                    Point2D.Double pnt1 = region_center.get(jReg);
                    if (pnt1 != null && jReg != iReg) {
                        double dist = Math.sqrt((massCenter.x - pnt1.x) * (massCenter.x - pnt1.x) + (massCenter.y - pnt1.y)
                                * (massCenter.y - pnt1.y));
                        double share = region_size.get(iReg)
                                / (region_size.get(iReg) + region_size.get(jReg));
                        rr = Math.min(rr, dist * share);
                    }
                }
                    Rectangle r = new Rectangle();
                    // Diameter in pixels, the radius doubled and converted from map units by
                    // scale; with labels it is enlarged by 2 for 3D pies and by 1.5 otherwise,
                    // giving the labels room in the chart box.
                    double size = rr * 2 * myScale;
                    // add room for labels, if necessary:
                    if (this.agpJFreePieChart.getBoolean("PieChart3D")
                            && (agpJFreePieChart.getBoolean("PieChartSimpleLabels") 
                                || agpJFreePieChart.getInt("PieChartLabelMinimum") == 100)) {
                        size *= 2; // room for labels, probably much more than required
                    } else if (!this.agpJFreePieChart.getBoolean("PieChart3D")
                            && (agpJFreePieChart.getBoolean("PieChartSimpleLabels") 
                                    || agpJFreePieChart.getInt("PieChartLabelMinimum") == 100)) {
                        size *= 1.5; // arbitrarily chosen
                    }
                    r.width = (int) size;
                    r.height = (int) size;
                    // draw pie small:
                    g.scale(1 / myScale, 1 / myScale); // reverse scaling of map
                    // Moves the origin to the pie's top-left corner in pixels; the width is used
                    // for both axes because the box is square.
                    g.translate(massCenter.x * myScale - r.width / 2, massCenter.y
                            * myScale - r.width / 2); // shift position to pie center, scaled to small scale
                    // A new chart per region, sized to the box before init and paint.
                    curPie = new AgpPieChartInMapRegion();
                    curPie.getChartPanel().setPreferredSize(new Dimension(r.width, r.height));
                    curPie.getChartPanel().setSize(new Dimension(r.width, r.height));
                    
                    curPie.init(ADVTparent, AMC, iReg);
                    curPie.paint(g, r);
                    // The exact inverse translate and scale restore g for the next pie and for the
                    // drawing that follows.
                    g.translate(-(massCenter.x * myScale - r.width / 2), 
                            -(massCenter.y * myScale - r.width / 2)); // reset shift
                    g.scale(myScale, myScale); // restore scale
            }
        }
        // The key takes its colours from the last pie drawn; with no pie drawn there is no key.
        if (curPie != null) {
            drawLegendForBarsOrPies(g, curPie.getPiePlot());
        }
    }

    /**
     * Plans the wrapped legend lines: each distinct key needs its text width plus 30 units, a line
     * is closed when the next key would pass the panel width in legend units, and each line's
     * start centres it. With width 1000 and three keys of 400, the first line holds two keys
     * (start 100) and the second one (start 300).
     */
    private Vector<Integer> getStartPositions(int iDim,Graphics g, double myScale) {
        Vector<String> uniqueKeys = new Vector<String>();
        Vector<Integer> startPositions = new Vector<Integer>();
        int totLen = 0;
        for (int iEle = 0; iEle < ADC.getViewDimLen(iDim); iEle++) {

            String columnKey = ADC.getCodeSel(3, iEle);
            int curLen = g.getFontMetrics().stringWidth(columnKey) + 30;
            if (!uniqueKeys.contains(columnKey)) {
                if (totLen  + curLen > getWidth() / myScale) {
                    int xStart = (int) (getWidth() / myScale - totLen) / 2;
                    startPositions.add(xStart);
                    totLen = 0;
                }
                totLen += curLen;
                uniqueKeys.add(columnKey);
            }
        }
        int xStart = (int) (getWidth() / myScale - totLen) / 2;
        startPositions.add(xStart);
        return startPositions;
    }

    /**
     * Option holder for the bar charts, created once; the plot and domain limits are raised to at
     * least the column count (up to 12) and the column group count (up to 10).
     */
    AgpJFreeChart agpJFreeChart = null;
    /**
     * Places and draws one bar chart per region within the column box: each region's largest
     * polygon goes into the positioner, one shared axis range is gathered over all placed regions
     * so bars are comparable, then the positioner fixes a box per region before each chart is
     * painted in pixel units. fillPolygons calls it for column 0 only.
     */
    private void drawBarCharts(Graphics2D g, Rectangle clipBounds) {
        // compute the "first" index of the data, i.e. the indices of the first "mouse over" object data
        // currently only the row and column group. Expand Vector, if other data indizes are to be used
        // (or even better, use an array of appropriate size).
        ADVTparent.getFirstTableIndex()[2] = 0;

        if (agpJFreeChart == null) {
            agpJFreeChart = new AgpJFreeChart();
            agpJFreeChart.putInt("BarChartMaxPlots", Math.max(agpJFreeChart.getInt("BarChartMaxPlots"), 
                    Math.min(12, ADC.getViewDimLen(3))));
            agpJFreeChart.putInt("BarChartMaxDomains", Math.max(agpJFreeChart.getInt("BarChartMaxDomains"), 
                    Math.min(10, ADC.getViewDimLen(2))));
        }

        // Determine size of bar charts and place them. 
        Polygon[] polygons = new Polygon[nPol];
        for (int iPol = 0; iPol < nPol; iPol++) {
            if (!agpGeometry.isHole(iPol)) {
                polygons[iPol] = agpGeometry.getPolygon(iPol);
            }
        }
        HashMap<Integer,Integer> polygonIds = AgpGeometryUtils.getLargPolforRegion(ptrPolygonToRegion, polygons);
        int nReg = dataModel.getNRow();
        AgpBarChartInMapRegion curBar = null;
        double myScale = scale;
        int drawOutLine = AMC.getInt("drawOutLine");
        // Positions are limited to clipBounds, the first column's box in map units.
        AgpPolygonPositioner agpPolygonPositioner = new AgpPolygonPositioner(clipBounds);
        for (int iReg = 0; iReg < nReg; iReg++) {
            String srcLabel = ADC.getKeySel(1, iReg);
            int curReg = regKeysHashMap.get(srcLabel.toLowerCase());
            Integer o = polygonIds.get(curReg);
            boolean store = drawOutLine != 4 && curReg != -1;
            if (!store && curReg != -1) {
                store = ADC.isSelectedWhileAllVisible(curReg);
            }
            if (store) {
                if (o != null) {
                    agpPolygonPositioner.addPolygon(iReg, polygons[o]);
                }
            }
        }
        // find and store min max values for all plots in all regions:
        AgpBarChartInMapRegion.resetAxisRange();
        for (int iReg = 0; iReg < nReg; iReg++) {
            if (agpPolygonPositioner.contains(iReg)) {
                AgpBarChartInMapRegion.addDataToAxisRange(ADVTparent, iReg);
            }
        }
        // circlePositioning starts from a quarter of the logical width and height in map units;
        // rectPositioning then works on its result.
        agpPolygonPositioner.circlePositioning(xMaxp / 4. / myScale, yMaxp / 4. / myScale);
        agpPolygonPositioner.rectPositioning();
        for (int iReg = 0; iReg < nReg; iReg++) {
            if (agpPolygonPositioner.contains(iReg)) {
                // Rectangle in pixels, converted from map units with the current scale.
                Rectangle r = agpPolygonPositioner.getRectangle(iReg, myScale);
                g.scale(1 / myScale, 1 / myScale); // reverse scaling of map
                curBar = new AgpBarChartInMapRegion();
                curBar.getChartPanel().setPreferredSize(new Dimension(r.width, r.height));
                curBar.getChartPanel().setSize(new Dimension(r.width, r.height));
                curBar.init(ADVTparent, iReg);
                curBar.paint(g, r);
                g.scale(myScale, myScale); // restore scale
            }
        }
        // As with pies, the key uses the series colours of the last chart drawn.
        if (curBar != null) {
            drawLegendForBarsOrPies(g, curBar.getCategoryPlot());
        }
    }

    /**
     * Draws the colour key at the bottom of the panel in panel units, independent of the map zoom.
     * It undoes the map translate (dividing by the x scale for both axes) and rescales to
     * min(width / xMaxp, height / yMaxp), and divides the font size by the same factor to keep the
     * panel font size on screen. Transform and clip are restored at the end.
     */
    private void drawLegendForBarsOrPies(Graphics2D g, Plot curPlot) {
        // store old transforms:
        AffineTransform affineTransform = g.getTransform();

        // Zoom is: 1/scale, therefore we need a relative scale in relation to screen scale (NOT scale, as this is the fixed map zoom:)
        double myScale = Math.min((double) getWidth() / xMaxp, (double) getHeight() / yMaxp);
        double curScale = affineTransform.getScaleX();
        Shape curClip = g.getClip();
        // draw bar type key:
        g.setClip(null);
        g.translate(-affineTransform.getTranslateX() / curScale, -affineTransform.getTranslateY() / curScale);
        g.scale(myScale / curScale, myScale / curScale); // reverse scaling of map

        g.setFont(g.getFont().deriveFont((float)(getFont().getSize2D() / myScale)));
        Vector<Integer> startPositions = getStartPositions(3, g, myScale); 
        
        // Key lines start 100 units above the bottom and move down one text height plus 10 per
        // wrapped line.
        int yPos = (int) (getHeight() / myScale - 100);
        int iLine = 0;
        int xStart = startPositions.get(iLine);

        Vector<String> uniqueKeys = new Vector<String>();
        // Each distinct key of dimension 3 is drawn once; bar plots give its colour by series
        // index, pie plots by key, and a key with no colour is skipped.
        for (int iInnerCol = 0; iInnerCol < ADC.getViewDimLen(3); iInnerCol++) {

            String columnKey = ADC.getCodeSel(3, iInnerCol);
            if (!uniqueKeys.contains(columnKey)) {
                uniqueKeys.add(columnKey);
                Paint p = null;
                if (curPlot instanceof CategoryPlot) {
                    p = ((CategoryPlot) curPlot).getRenderer().getSeriesPaint(iInnerCol);
                }else if (curPlot instanceof PiePlot) {
                    p = ((PiePlot) curPlot).getSectionPaint(columnKey);
                }
                if (p != null) {
                    int curLen = g.getFontMetrics().stringWidth(columnKey) + 30;
                    // Wrap to the next planned line when this box would pass the right edge.
                    if (xStart  + curLen > getWidth() / myScale) {
                        yPos += g.getFontMetrics().getHeight() + 10;
                        iLine++;
                        xStart = startPositions.get(iLine);
                    }
                    g.setPaint(p);
                    // Box in the key colour with a black border, text inset by 10 units.
                    g.fillRect(xStart, yPos, curLen,  
                            g.getFontMetrics().getHeight() + 10);
                    g.setColor(Color.BLACK);
                    g.drawRect(xStart, yPos, curLen,  
                            g.getFontMetrics().getHeight() + 10);
                    g.drawString(columnKey, xStart + 10, 
                            yPos + g.getFontMetrics().getHeight());
                    xStart += curLen;
                }
            }
        }

        g.setTransform(affineTransform); // reset scaling of map
        g.setClip(curClip);
    }

    /**
     * Builds the flow records for column group iCol and appends them to agpQueryRecords: one
     * AgpQueryRecord per selected source region, starting at the median point of its largest
     * polygon, with one destination per non-zero, finite value to another region that has a
     * polygon. Values are read at column nDest * iCol + iDest, so with 3 destinations group 1,
     * destination 2 is column 5.
     */
    private void updateDataForFlowLayout(int iCol) {
        int nReg = dataModel.getNRow();
        int nDest = ADC.getViewDimLen(3);
        Polygon[] polygons = new Polygon[nPol];
        for (int iPol = 0; iPol < nPol; iPol++) {
            if (!agpGeometry.isHole(iPol)) {
                polygons[iPol] = agpGeometry.getPolygon(iPol);
            }
        }
        HashMap<Integer,Integer> polygonIds = AgpGeometryUtils.getLargPolforRegion(ptrPolygonToRegion, polygons);
        // Regions already turned into a record; a source key and its disaggregation keys can map
        // to the same region, which gets only one record.
        HashSet<Integer> regions = new HashSet<Integer>((int) (nReg * 1.2 + 2));
        // -2 matches no region, so the first source is never skipped as a repeat.
        int oldReg = -2;

        // TODO: remove condition on drawOutLine, in theory it should not be necessary
        int drawOutLine = AMC.getInt("drawOutLine");
        // NaN unless the cube has second values.
        float scndValue = Float.NaN;
        for (int iSrc = 0; iSrc < nReg; iSrc++) {
            String srcLabel = ADC.getKeySel(1, iSrc).toLowerCase();
            // Only keys that readCoord put into selectedSources can start flows.
            if (isSelectedSource(srcLabel)) {
                int curReg = regKeysHashMap.get(srcLabel);
                if (curReg != -1) { 
                    Integer o = polygonIds.get(curReg);
                    // Consecutive rows mapping to the same region are skipped, as are regions
                    // without a polygon.
                    if (o != null && oldReg != curReg) {
                        // Outline mode 4 limits flows to regions selected while all are visible.
                        boolean store =  drawOutLine != 4;
                        if (!store) {
                            store = ADC.isSelectedWhileAllVisible(curReg);
                        }
                        if (store && !regions.contains(curReg)) {
                            regions.add(curReg);
                           
                            int jPol = polygonIds.get(curReg);
                            Polygon p = polygons[jPol];
                            AgpQueryRecord agpQueryRecord = null;
                            for (int iDest = 0; iDest < nDest && p != null; iDest++) {
                                // get the index [0] of the first data value
                                ADC.setIndexSel(2, iCol);
                                float curValue = dataModel.getFirstFloat(curReg,
                                        nDest * iCol + iDest);
                                if (ADC.hasSecondFloat()) {
                                    scndValue = 
                                        dataModel.getSecondFloat(curReg, nDest * iCol + iDest);
                                }
                                // maxValue is the largest first value of this destination over all
                                // column groups (one without column groups, as in drawFlowMap), so
                                // flow widths stay comparable between groups.
                                // The loop leaves the group index on the last group; the next
                                // destination sets it back to iCol before reading.
                                float maxValue = Float.NEGATIVE_INFINITY;
                                for (int iColGrp = 0; iColGrp < Math.max(1, ADC.getViewDimLen(2)); iColGrp++) {
                                    ADC.setIndexSel(2, iColGrp);
                                    maxValue = Math.max(
                                            dataModel.getFirstFloat(curReg,
                                                    nDest * iColGrp + iDest), maxValue);
                                }
                                // only draw flows with non-zero, finite values 
                                if ((curValue != 0 || maxValue != 0)
                                    && !Float.isNaN(curValue) && !Float
                                    .isNaN(maxValue)
                                        && !Float.isInfinite(curValue)
                                        && !Float.isInfinite(maxValue)) {
                                    String destLabel = ADC.getKeySel(3, iDest).toLowerCase();
                                    int iReg = regKeysHashMap.get(destLabel);
                                    // A destination in the source's own region draws no flow.
                                    if (curReg != iReg) {
                                        o = polygonIds.get(curReg);
                                        if (o != null 
                                                && polygonIds.containsKey(iReg)) {
                                            jPol = polygonIds.get(iReg);
                                            if (jPol != -1) {
                                                // The record is created with the first drawn
                                                // destination, so sources without flows add nothing
                                                // to the list.
                                                if (agpQueryRecord == null) {
                                                    agpQueryRecord = new AgpQueryRecord(curReg, iCol);
                                                    agpQueryRecord.addSource(srcLabel, 
                                                            AgpGeometryUtils.getMedianPointInt(p), null);
                                                }
                                                agpQueryRecord.addDest(destLabel, 
                                                        AgpGeometryUtils.getMedianPointInt(
                                                                polygons[jPol]), curValue, scndValue, maxValue);
                                            }
                                        }
                                    }
                                }
                            }
                            // done is called on each record before it is stored for drawing.
                            if (agpQueryRecord != null) {
                                agpQueryRecord.done();
                                agpQueryRecords.add(agpQueryRecord);
                            }
                        }
                        oldReg = curReg;
                    }
                }
            }
        }
        regions = null;
    }

    /**
     * Lowercased keys allowed as flow sources, filled by readCoord in flow layout only:
     * destination keys, row keys and their disaggregation keys.
     */
    private Vector<String>                 selectedSources  = new Vector<String>();
    
    private boolean isSelectedSource(String srcLabel) {
        return selectedSources.contains(srcLabel);
    }

    protected Vector<String> getSelectedSources() {
        return selectedSources;
    }
        
    /**
     * Sets the layout flags from the parent's draw mode and registers this panel with AMC; only
     * plain map layout goes on. It gathers one entry per region and drawn column, holding the
     * value, the summed area of the region's polygons, the polygon scaler and the region code, and
     * passes the filled entries to AMC for classification. Compare modes 0, 4, 5, 6, 8 and 9 read
     * the first value of each cell, all others the second.
     */
    public void updateData() {

        isMapFlowLayout = ADVTparent.getDrawmode().equalsIgnoreCase( "Flowmap");
        isMapPieLayout = ADVTparent.getDrawmode().equalsIgnoreCase( "Piemap");
        isMapBarLayout = ADVTparent.getDrawmode().equalsIgnoreCase( "Barchartmap");
        isMapLayout = ADVTparent.getDrawmode().equalsIgnoreCase( "Map");
        AMC.setChart(this);

        if (!isMapLayout) { // no updateData required for layouts other than the plain map
            return;
        }
        useFirst = (ADC.getCompareMode() == 0
                || ADC.getCompareMode() == 4 || ADC.getCompareMode() == 5
                || ADC.getCompareMode() == 9 || ADC.getCompareMode() == 8 
                || ADC.getCompareMode() == 6);
        int nReg = ADC.getViewDimLen(1);
        // With no rows or no columns the method returns before AMC gets new data.
        if (nReg == 0)
            return;
        int nDest = ADC.getViewDimLen(3);
        if (nDest <= 0)
            return;

        // The vector data of AMC is set in this method !!!
        String[] codes = new String[nDest * nReg];
        // Room for every row in every column; index counts the filled entries across all columns.
        float[] data = new float[nDest * nReg];
        float[] curAreas = new float[nDest * nReg];
        float[] scalers = new float[nDest * nReg];
        int oldIndex = -1;
        int drawOutLine = AMC.getInt("drawOutLine");
        int index = 0;
        excludeCol = -1;
        // TODO: allow for flow layout (do not exclude columns or rows) (?)
        if (!useFirst // only one column in case of DIFF making sense, exclude the full-sum in this case
                && isMapLayout) {
            excludeCol = ADC.getExcludedPosition(3);
        }
        for (int iCol = 0; iCol < nCol; iCol++) {
            if (iCol != excludeCol) {
                // Per column, regions maps a region to its entry index plus 1, so the table's 0
                // marks a region not yet stored in this column.
                AgpHashTable regions = new AgpHashTable((int) ((nReg + nDest) * 1.2 + 2), AgpHashTable.TYPE_INT);
                int oldReg = -2;
                // Polygons of one region may follow each other; the first one stores the entry,
                // later ones add their absolute area to the entry held in oldIndex.
                for (int iPol = 0; iPol < nPol; iPol++) {
                    int curReg = getRegionFromPolygon(iPol);
                    // Polygons without a region, or of flow destinations (index at or above nReg),
                    // are ignored.
                    if (curReg != -1 && curReg < nReg) {
                    if (oldReg != curReg) {
                            // get the index [0] of first data
                            float curValue;
                            if (useFirst) {
                                curValue = dataModel.getFirstFloat(curReg, iCol);
                            } else {
                                curValue = dataModel.getSecondFloat(curReg, iCol);
                            }
                            // NaN and infinite values get no entry, so they take no part in
                            // classification.
                            if (!Float.isNaN(curValue) && !Float.isInfinite(curValue)) {

                                boolean store = drawOutLine != 4;
                                if (!store) {
                                    store = ADC.isSelectedWhileAllVisible(curReg);
                                }
                                if (store) {
                                    oldIndex = (int) regions.get(curReg);
                                    // 0 means this column has no entry for the region yet.
                                    if (oldIndex == 0) {
                                        oldIndex = (int) regions.put(curReg, index + 1);
                                        curAreas[index] = agpGeometry.getArea(iPol);
                                        if (agpGeometry.isHasScalers()) {
                                            scalers[index] = agpGeometry.getScaler(iPol);
                                        }
                                        codes[index] = ADC.getCodeSelRaw(1, curReg);
                                        if (useFirst) {
                                            data[index++] = dataModel.getFirstFloat(curReg, iCol);
                                        } else {
                                            data[index++] = dataModel.getSecondFloat(curReg, iCol);
                                        }
                                    } else {
                                        curAreas[oldIndex - 1] += Math.abs(agpGeometry.getArea(iPol));
                                    }
                                }
                                oldReg = curReg;
                            }
                     } else if (oldIndex > 0) {
                         curAreas[oldIndex - 1] += Math.abs(agpGeometry.getArea(iPol));
                     }
                    }
                }
                regions = null;
            }
        }
        // AMC gets the number format before the data; if this view drives the classification, the
        // other views are then told of the change.
        AMC.setDecimalFormat(DF);
        ADVTparent.updateSupplierName();
        AMC.setData(data, curAreas, scalers, codes, index);
        if (ADVTparent.isClassificationTarget()) {
            ADVTparent.getMyAgpSpread().updateClassification(AMC);
            ADVTparent.getMyAgpSpread().alertViewsAboutClasificationChange();
        }

        if (ADVTparent.getAgpHistogramWindow() != null) {
            ADVTparent.getAgpHistogramWindow().show(this);
        }
    }

    /**
     * Row of a polygon, read from the cached table on the desktop; see the two-argument version.
     */
    private int getRegionFromPolygon(int iPol) {
        return this.getRegionFromPolygon(iPol, false);
    }

    /**
     * Returns the row index for polygon iPol or -1. Without an applet and with ini false it reads
     * ptrPolygonToRegion; otherwise it looks up the polygon's region id lowercased, retrying
     * without a trailing ", Stadt", and with ini true stores the result. setPtrPolygonToRegion
     * calls it with ini true for every polygon before the table is read.
     */
    private int getRegionFromPolygon(int iPol, boolean ini) {
        if (iPol < 0 || iPol > nPol) return -1;
        if (ADVTparent.myApplet == null && !ini) {
            return ptrPolygonToRegion[iPol];
        }
        String cur = agpGeometry.getRegIdToPol(iPol);
        int iReg = regKeysHashMap.get(cur.toLowerCase());
        if (iReg == -1) {
            if (cur.contains(", Stadt")) {
                int lstPos = cur.length() - ", Stadt".length();
                iReg = regKeysHashMap.get(cur.toLowerCase().substring(0, lstPos));
            }
        } 
        if (ini) {
            ptrPolygonToRegion[iPol] = iReg;
        }
        return iReg;
    }

    /**
     * Row index per polygon or -1, filled by setPtrPolygonToRegion; allocated only when no applet
     * is set, and applet runs look ids up on every call instead.
     */
    private int[] ptrPolygonToRegion;
    /**
     * Number of polygons kept in polygonsScaled at the last rebuild, reported to AMC.
     */
    private int nPolVisible;

    /**
     * Fills ptrPolygonToRegion and computes the map bounds over matched polygons. The bounds start
     * at the opposite extremes, so when no polygon matches xMap stays at Integer.MAX_VALUE, which
     * openCoord reports as missing coordinates.
     */
    private void setPtrPolygonToRegion() {
        xMap = Integer.MAX_VALUE;
        yMap = Integer.MAX_VALUE;
        wMap = Integer.MIN_VALUE;
        hMap = Integer.MIN_VALUE;
        if (ADVTparent.myApplet == null) {
            ptrPolygonToRegion = new int[nPol];
        }
        for (int iPol = 0; iPol < nPol; iPol++) {
            if (ADVTparent.myApplet == null) {
                ptrPolygonToRegion[iPol] = getRegionFromPolygon(iPol, true);
            }
            if (getRegionFromPolygon(iPol) != -1) {
                Rectangle r = agpGeometry.getBounds(iPol);
                xMap = Math.min(xMap, r.x);
                yMap = Math.min(yMap, r.y);
                wMap = Math.max(wMap, r.x + r.width);
                hMap = Math.max(hMap, r.y + r.height);
            }
        }
    }
    
    /**
     * Makes sure a geometry file is known, loads it and handles failure. Without a file the user
     * picks from a fixed list of names (loaded as name plus ".ZIP") or with a file chooser that
     * remembers the last directory and file; cancelling turns the view into a table. A load result
     * of -1 marks coordinates as unread; any other error or a map with no matched region offers
     * another file, which recurses, or a table view.
     */
    public void openCoord() {

        if (ADVTparent.getCooFile() == null) {
            if (ADVTparent.getMyAgpSpread().isUsePredefinedListOfCooFiles()) {
                String[] cooFiles = {
                        "NUTSII",
                        "MS",
                        "HSMU",
                        "USA",
                        "RM",
                        "RMS",
                        "LAU2",
                        "NUTS3"};
                String s = (String) JOptionPane.showInputDialog(null,
                        "Choose coordinate set to use", " ",
                        JOptionPane.INFORMATION_MESSAGE, null, cooFiles, cooFiles[0]);
                if (s == null) {
                    JOptionPane.showMessageDialog(new JOptionPane(),
                            "no file selected, view type changed to table ");
                    ADVTparent.setDrawmode( "Table");
                    return;
                }
                ADVTparent.setCooFile(s + ".ZIP");
            } else {
                File dir = new File(".");
                String lastFileDir = ADVTparent.getMyAgpSpread().getAgpGUIInterface()
                        .getProperty("AgpGDXViewer.lastCooFileDir");
                JFileChooser chooser = new JFileChooser(dir);
                // Starts in the last used directory and file when they still exist.
                if (lastFileDir != null && new File(lastFileDir).exists()) {
                    chooser.setCurrentDirectory(new File(lastFileDir));
                }
                String lastFile = ADVTparent.getMyAgpSpread().getAgpGUIInterface()
                        .getProperty("AgpGDXViewer.lastCooFile");
                if (lastFile != null && new File(lastFile).exists()) {
                    chooser.setSelectedFile(new File(lastFile));
                }
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                AgpExtFilter myExtFilter = new AgpExtFilter("zip");
                myExtFilter.setDescription("zip CAPRI geometry files");
                chooser.addChoosableFileFilter(myExtFilter);
                chooser
                .setDialogTitle("Choose the geometry file to load (extension should be zip");
                int returnVal = chooser.showOpenDialog(ADVTparent);
                if (!(returnVal == JFileChooser.APPROVE_OPTION)) { // not ok ?
                    JOptionPane.showMessageDialog(ADVTparent,
                    "no file selected, view type changed to table ");
                    ADVTparent.setDrawmode( "Table");
                    return;
                }
                String fileName = new String(chooser.getSelectedFile()
                        .getAbsolutePath());
                if (chooser.getSelectedFile().exists()) {
                    ADVTparent.setCooFile(fileName);
                    ADVTparent.getMyAgpSpread().getAgpGUIInterface()
                            .setProperty("AgpGDXViewer.lastCooFileDir",
                                    chooser.getSelectedFile().getParent());
                    ADVTparent.getMyAgpSpread().getAgpGUIInterface()
                            .setProperty("AgpGDXViewer.lastCooFile",
                                    chooser.getSelectedFile()
                                            .getAbsolutePath());
                } else {
                    JOptionPane.showMessageDialog(ADVTparent,
                            "Shape file must exist");
                }
            }
        }
        String fileName = ADVTparent.getCooFile();
        setCursor(new Cursor(Cursor.WAIT_CURSOR)); // set cursor to hour-glass while
        // reading file
        int rc = readCoord(fileName, true);
        if (rc == -1) { // error
            ADVTparent.setCooRead(false);
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            return;
        }

        // Results other than 0 and -1 go into the same dialog by setting xMap to the empty-bounds
        // marker.
        if (rc != 0) // unexpected error
            xMap = Integer.MAX_VALUE;
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); // stop hour-glass cursor

        if (xMap == Integer.MAX_VALUE) // error
        { // show information and let the user choose how to resolve the error
            ADVTparent.setVisible(true);

            Object[] options = {
                    "Load other map coordinates",
                    "Show data as table"};
            int answer = JOptionPane
            .showOptionDialog(
                    this,
                    "No map co-ordinates found: either the regions are not in the rows of the tables,"
                            + "\n"
                            + "or there are no co-ordinates for these regions available in currently used COO file '"
                            + ADVTparent.getCooFile() + "'" + "\n\n"
                            + "Would like to chose another coordinate set or turn the view into a table?",
                            "Map co-ordinate error",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.WARNING_MESSAGE, null, options,
                            options[0]);

            if (answer == 0) { // open new file
                ADVTparent.setCooFile(null);
                // let the user choose another coordinate file
                openCoord();
            } else {
                ADVTparent.setCooRead(false);
                ADVTparent.setCooFile(null);
                ADVTparent.setDrawmode( "Table");
            }
            return;
        }
    }

    /**
     * Loads the geometry file and maps the region keys of the table to its polygons.
     *
     * @param fileName The file name.
     * @param loadNew true, if new coordinates have to be loaded
     *
     * @return 0 on success, -1 if there are no regions, 1 if the file could not be loaded.
     */
    private int readCoord(String fileName, boolean loadNew) {
        // Printing of unmatched geometry ids is switched on by the agpmappanel.debugmaps property
        // set to true.
        boolean debug = false;
        String debugMaps = ADC.getAgpGUIInterface().getProperty("agpmappanel.debugmaps");
        if (debugMaps != null && debugMaps.toLowerCase().equals("true")) {
            debug = true;
        }

        // Reuses the loaded geometry when polygons exist and no reload is asked; otherwise load
        // must return 0. Any other result falls through to return 1.
        if (agpGeometry.getnPol() != 0 && !loadNew
                || agpGeometry.load(fileName, ADVTparent.myApplet) == 0) {
            nPol = agpGeometry.getnPol();
            // Set the dimension of the supplies geometry:
            int nReg = ADC.getViewDimLen(1);
            // Without rows nothing can be matched.
            if (nReg == 0)
                return -1;
                ADVTparent.setCooRead(true);

                // Key table capacity: rows plus their disaggregation keys, and in flow layout also
                // columns and theirs, with 20 % headroom plus 2.
                int HashMapLength = nReg;
                int rowDim = ADC.getMerged(1, 0);
                Vector[] disAggs = ADC.getDisAggs()[rowDim];
                if (disAggs != null) {

                    for (int iReg = 0; iReg < nReg; iReg++) {
                        // The returned value is discarded; the disaggregation list below is chosen
                        // by ADC.getDataIndex(rowDim), read right after this call.
                        dataModel.getFirstFloat(iReg,
                                0);

                        // resolve disaggregations:
                        Vector<String> dis = (Vector<String>) disAggs[ADC
                                .getDataIndex(rowDim)];
                        if (dis != null) {
                            HashMapLength += dis.size();
                        }
                    }
                }
                int nDest = ADC.getViewDimLen(3);
                isMapFlowLayout = ADVTparent.getDrawmode().equalsIgnoreCase(
                "Flowmap");

                // add columns:
                int colDim = isMapFlowLayout ? ADC.getMerged(3, 0) : -1;
                Vector[] colDisAggs = isMapFlowLayout ? ADC.getDisAggs()[colDim] : null;
                if (isMapFlowLayout) {
                    HashMapLength += nCol;
                    for (int iCol = 0; iCol < nDest; iCol++) {
                        dataModel.getFirstFloat(
                                0, iCol);

                        if (colDisAggs != null) {
                            // resolve disaggregations:
                            Vector<String> dis = (Vector<String>) colDisAggs[ADC
                                    .getDataIndex(colDim)];
                            if (dis != null) {
                                HashMapLength += dis.size();
                            }
                        }
                    }
                }
                
                /** NUTSII shape files may contain more detailed region ids than
                 * the NUTSII table uses. Therefore region ids with more than
                 * 5 characters are reduced to their first 5 characters plus "000". */
                boolean isNUTSII = ADVTparent.getCooFile().toUpperCase().contains("NUTSII");
                
                // Put the supply regions into a Hashtable:
                regKeysHashMap = new AgpHashTableO( (int) (HashMapLength * 1.2 + 2) );
                // In flow layout destination keys are stored first, at column index plus row
                // count, so destinations get indices after all rows; only keys not yet present are
                // stored, and each becomes an allowed flow source.
                if (isMapFlowLayout) {
                    // Map row keys to regions:
                    selectedSources.removeAllElements();
                    for (int iCol = 0; iCol < nDest; iCol++) {
                        String testKey = ADC.getKeySelRaw(3, iCol).toLowerCase();
                        // Same truncation as for row keys: a key "abcdefg" becomes "abcde000".
                        if (isNUTSII && testKey.length() > 5) {
                            testKey = testKey.substring(0,5) + "000";
                        }
                        if (regKeysHashMap.get(testKey) == -1) {
                            regKeysHashMap.put(testKey, iCol + nReg);
                            
                            dataModel.getFirstFloat(
                                    0,iCol);
                            
                            if (colDisAggs != null) {
                            // resolve disaggregations:
                            Vector<String> dis = (Vector<String>) colDisAggs[ADC
                                                                          .getDataIndex(colDim)];
                            if (dis != null) {
                                for (String s : dis) {
                                    regKeysHashMap.put(s.toLowerCase(), iCol + nReg);
                                }
                            }
                            }
                            selectedSources.add(testKey);
                        }
                    }
                }

                // Map row keys to regions:
                nDest = 0;
                // nDest is 0 from here, so rows are stored at their own index. A row gets a key
                // when selected while all are visible, or when not only the selection is visible
                // and outline mode is not 4; its disaggregation keys map to the same row, except
                // with NUTSII files, where only the truncated or short key is stored.
                int drawOutLine = AMC.getInt("drawOutLine");
                for (int iReg = 0; iReg < nReg; iReg++) {
                    dataModel.getFirstFloat(iReg, 0);

                    if (ADC.isSelectedWhileAllVisible(iReg)
                            || (!ADC.isOnlySelectionVisible() && drawOutLine != 4)) {
                        String regKey = ADC.getKeySelRaw(1, iReg).toLowerCase();
                        if (isNUTSII) {
                            if (regKey.length() > 5) {
                                regKeysHashMap.put(regKey.substring(0,5) + "000", iReg + nDest);
                            } else {
                                regKeysHashMap.put(regKey, iReg + nDest);
                            }
                        } else {
                            regKeysHashMap.put(regKey, iReg + nDest);
                            if (disAggs != null) {
                                // resolve disaggregations:
                                Vector<String> dis = (Vector<String>) disAggs[ ADC
                                                                               .getDataIndex(rowDim)];
                                if (dis != null) {
                                    for (String s : dis) {
                                        regKeysHashMap.put(s.toLowerCase(), iReg + nDest);
                                        if (isMapFlowLayout) {
                                            selectedSources.add(s.toLowerCase());
                                        }
                                    }
                                }
                            }
                        }
                        if (isMapFlowLayout) {
                            selectedSources.add(regKey);
                        }
                    }
                }

                // Outline mode 4: every unselected row whose key is still missing is added too, so
                // fillPolygons can paint those regions grey.
                if (drawOutLine == 4) {
                    String testKey;
                    for (int iReg = 0; iReg < nReg; iReg++) {
                        String regKey = ADC.getKeySelRaw(1, iReg).toLowerCase();
                        dataModel.getFirstFloat(iReg, 0);
                        testKey = regKey;
                        if (isNUTSII && regKey.length() > 5) {
                            testKey = regKey.substring(0,5) + "000";
                        }
                        if (regKeysHashMap.get(testKey) == -1 
                                && !ADC.isSelectedWhileAllVisible(iReg)) {
                            regKeysHashMap.put(testKey, iReg + nDest);
                            // resolve disaggregations:
                            Vector<String> dis = disAggs != null ? disAggs[ADC
                                                         .getDataIndex(rowDim)] : null;
                            if (dis != null) {
                                for (String s : dis) {
                                    regKeysHashMap.put(s.toLowerCase(), iReg + nDest);
                                    if (isMapFlowLayout) {
                                        selectedSources.add(s.toLowerCase());
                                    }
                                }
                            }
                            if (isMapFlowLayout) {
                                selectedSources.add(testKey);
                            }
                        }
                    }
                }

                // With one merged row dimension on the desktop, when the dimension has no separate
                // keys, the codes become keys and codes are replaced by the geometry's region
                // names where a geometry id matches a row key, so labels can show names. Otherwise
                // region names are dropped from the geometry.
                if (ADC.getNMerged(1) == 1 && ADVTparent.myApplet == null) {
                    // map the codes to the keys in the tables in case the geometry file
                    // has no other IDs than the readable names of the regions.
                    int dataDim = ADC.getMerged(1, 0);
                    String[] codes = ADC.getCodes(dataDim);
                    if (!ADC.getHasKeys(dataDim) || ADC.getKeys(dataDim) == ADC.getCodes(dataDim)) {
                        String[] keys = new String[codes.length];
                        String[] keysN = new String[codes.length];
                            // Lowercased code to its position, used to find which code a matched
                            // geometry id belongs to.
                            HashMap<String, Integer> regkeysToOriPos = new HashMap<String, Integer>();
                        for (int i=0; i<codes.length; i++) {
                                if (keys[i] != null && keys[i].equalsIgnoreCase(codes[i])) {
                                    keys[i] = codes[i];
                                } else {
                                    keys[i] = codes[i].toLowerCase();
                                }
                                keysN[i] = codes[i];
                                regkeysToOriPos.put(keys[i], i);
                        }
                        // keysN is a separate array, so writing names into codes below leaves
                        // these keys as the original codes.
                        ADC.setKeys(dataDim, keysN); // now keys are different from codes
                        ADC.setHasKeys(true, dataDim);

                        // map labels in geometry file to key 
                        for (int jReg = 0; jReg < agpGeometry.getnReg(); jReg++) {
                            String regKey = agpGeometry.getRegId(jReg);
                            int iReg = regKeysHashMap.get(regKey.toLowerCase());
                            if (iReg == -1) {
                                // also match region ids ending in ", Stadt" without that suffix
                                if (regKey.contains(", Stadt")) {
                                 int lstPos = regKey.length() - ", Stadt".length();
                                 iReg = regKeysHashMap.get(regKey.toLowerCase().substring(0, lstPos));
                                }
                            }
                            if (iReg != -1) {
                                Integer iPos = regkeysToOriPos.get(regKey.toLowerCase());
                                if (iPos != null) {
                                    codes[iPos] = agpGeometry.getRegName(jReg);
                                }
                            } else if (debug == true) {
                                System.out.println(jReg + " \'"
                                        + regKey + "\' not found.");
                            }
                        }
                        keys = null;
                        regkeysToOriPos = null;
                    }
                    codes = null;
                } else {
                    agpGeometry.removeRegNames();
                }

                // map polygons to regions and determine the map bounds:
                setPtrPolygonToRegion();
                AMC.setHasPolygonScale(agpGeometry.isHasScalers());

                // create polygonCur polygons array:
                polygonsScaled = new Object[nPol];

                // oldscale -1 makes the next setShrinkToPolygons fill the new, empty render list.
                oldscale = -1;
                updateData(); // update data vector needs ptrPolys
                // (and getRegionFromPolygon(i))

                // improve performance by switching to faster polygon display
                if (nPol > 2000) {
                    // Above 2000 polygons, outline mode 3 is set and distance circles and region
                    // labels are turned off.
                    AMC.putInt("DrawOutline",3);
                    AMC.putBoolean("ShowDistCircles", false);
                    AMC.putBoolean("ShowRegionLabels", false);
                }
                return 0;
            }
        return 1;
    }

    /**
     * Shrink options seen at the last rebuild of polygonsScaled; a change forces the next rebuild.
     */
    private boolean oldShrink = true;
    private boolean oldShrinkByValue = true;
    /**
     * Half the smallest bounding-box side among matched polygons, set by determineShrink;
     * shrinkPolygon keeps shrunk polygons at least this thick.
     */
    private int minW;

    /**
     * Rebuilds polygonsScaled (clip, drop tiny shapes, shrink) only when the scale changed by more
     * than about 10 % or a shrink option changed: |ln(scale / oldscale)| < 0.1 means a ratio
     * between 0.905 and 1.105. With oldscale -1 the ratio is negative, the log is NaN, the test
     * fails and a rebuild follows.
     */
    private void setShrinkToPolygons() {

        if (scale == 0) {
            return; // avoid minimum scale problem caused by infinity
        }
        if (Math.abs(Math.log(scale / oldscale)) < 0.1
                && oldShrink == AMC.getBoolean("UsePolygonScale") 
                && oldShrinkByValue == AMC.getBoolean("UseShrinkByValue")) {
            return;
        }
        // Unmatched polygons are not revisited and keep their previous entry.
        nPolVisible = 0;
        for (int iPol = 0; iPol < nPol; iPol++) {
            if (getRegionFromPolygon(iPol) != -1) {
                // When the entry is null, shrinkPolygon returns before using the rectangle, so a
                // null result from checkClipAndSimplify is never read.
                shrinkPolygon(checkClipAndSimplify(iPol),iPol);
            }
        }
        oldShrink = AMC.getBoolean("UsePolygonScale");
        oldShrinkByValue = AMC.getBoolean("UseShrinkByValue");
        oldscale = scale;
        AMC.setNVisiblePolygons(nPolVisible);
    }

    /**
     * Clears the polygon's entry, then keeps it through removeIfSmall only if it can show: when
     * zoomed, its bounds must lie in or cross a column's box in map units; unzoomed, every polygon
     * is tried. Returns the bounds of a kept polygon or null.
     */
    private Rectangle checkClipAndSimplify(int iPol) {

        Rectangle r = agpGeometry.getBounds(iPol);
        polygonsScaled[iPol] = null;
        if (zoomMode != 0) { // check if polygon is inside, if zoomed in
            for (int iCol = 0; iCol < nCol; iCol++) {
                if ( mapRectsScaled[iCol] != null &&
                        (mapRectsScaled[iCol].contains(r)
                                || mapRectsScaled[iCol
                                                  ].intersects(r))) {
                    agpGeometry.getnPoints(iPol);
                    return removeIfSmall(iPol, r);
                }
            }
        } else {
            // show polygonCur only if they are visible in approximation
            agpGeometry.getnPoints(iPol);

            return removeIfSmall(iPol, r);
        }
        return null;
    }

    /**
     * Keeps a polygon when its bounding box is at least a tenth of a device pixel in either
     * direction; at scale 0.01 that means a width or height of 10 map units. A kept entry is
     * stored as a Polygon (holes too, which fillPolygons paints over their region), or as an
     * Integer for two-point shapes, points and line strings. The painters test only instanceof
     * Polygon and draw every other entry from the polygon's bounds. Each kept polygon increments
     * nPolVisible.
     */
    private Rectangle removeIfSmall(int iPol, Rectangle r) {
        // remove small polygons (uses less memory, faster display):
        if (r.width * 10 * scale >= 1 || r.height * 10 * scale >= 1) {
            int nPoints = agpGeometry.getnPoints(iPol);
            nPolVisible++;
            if (nPoints == 2) { // draw line using fillPolygon to avoid uncanny
                // jumps caused by stroke:
                polygonsScaled[iPol] = iPol;
            } else if (nPoints == 1 || agpGeometry.isLineString(iPol)) { // draw rectangle:
                polygonsScaled[iPol] = -iPol;
            } else {
                polygonsScaled[iPol] = agpGeometry.getPolygon(iPol);
            }
            return r;
        }
        return null;
    }

    /**
     * Switches the mouse mode, effective at once for the handlers. Mode 3 shows the region window
     * and the others hide it, rebuilding the parent's window menu either way; mode 0 also resets
     * the zoom to the whole map, centred on its bounds, and repaints, while the other modes only
     * change the cursor.
     */
    public void zoom(int mode) {
        zoomMode = mode; // set here, don't delay!

        if (mode != 3) {
            AMC.putBoolean("ShowRegionWindow",false);
            this.agpMapRegionWindow = ADVTparent.getAgpMapRegionWindow();
            if (agpMapRegionWindow != null) {
                agpMapRegionWindow.setVisible(false);
            }
            ADVTparent.getMyAgpSpread().rebuildWindowsMenu();
        } else {
            AMC.putBoolean("showRegionWindow",true);
            this.agpMapRegionWindow = ADVTparent.getAgpMapRegionWindow();
            if (this.agpMapRegionWindow != null) {
                agpMapRegionWindow.setVisible( true );
            }
            ADVTparent.getMyAgpSpread().rebuildWindowsMenu();
        }

        if (mode == 0) { // zoom all
            zoom = 1;
            zoomX = ((wMap - xMap) / 2 + xMap);
            zoomY = ((hMap - yMap) / 2 + yMap);
            defineZoomShift();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            this.oldscale = -1;
            this.setBi( null );
            repaint();
        } else if (mode == 3) {
            setCursor(ADVTparent.infoCursor);
        } else if (mode == 1) {
            setCursor(ADVTparent.zoomInCursor);
        } else if (mode == 4) {
            setCursor( new Cursor( Cursor.MOVE_CURSOR) );
        } else {
            setCursor(ADVTparent.zoomOutCursor);
        }
    }

    /**
     * Evaluator for the ShrinkEvaluator expression, built the first time a non-empty expression is
     * seen and reused afterwards.
     */
    private AgpEvalExpression shrinkEvaluator = null;

    /**
     * Sets each matched polygon's scaler from its values when ShrinkByValue is on: value per area,
     * keeping the largest over columns (column 0 overwrites the old scaler). Without an expression
     * scalers are divided by the largest and raised to at least 0.2: densities 10, 40 and 4 become
     * 0.25, 1 and 0.2. oldscale is set to twice the scale so setShrinkToPolygons rebuilds, and
     * minW ends as half the smallest box side.
     */
    private void determineShrink() {
        if (!AMC.getBoolean("ShrinkByValue")) {
            return;
        }
        float maxScale = Float.MIN_VALUE;
        float minScale = Float.MAX_VALUE;
        minW = Integer.MAX_VALUE;
        oldscale = 2 * scale;
        for (int iPol = 0; iPol < nPol; iPol++) {
            int iReg = getRegionFromPolygon(iPol);
            if (iReg != -1) {
                minW = Math.min(minW, agpGeometry.getBounds(iPol).width);
                minW = Math.min(minW, agpGeometry.getBounds(iPol).height);
                for (int iCol = 0; iCol < nCol; iCol++) {
                    float curVal = dataModel.getFirstFloat(iReg,
                            iCol);
                    if (!AMC.get("ShrinkEvaluator").isEmpty()) {
                        if (shrinkEvaluator == null) {
                            shrinkEvaluator = new AgpEvalExpression(
                                    ADVTparent.getAgpDataCube(),
                                    AMC.get("ShrinkEvaluator"));
                        }
                        // The expression transforms the value before it is divided by the area.
                        curVal = shrinkEvaluator.evaluate(curVal);
                    }
                    float curScale = Math.abs(curVal)
                            / agpGeometry.getArea(iPol);
                    if (curScale != 0) { // Does not work with scale
                        // equals 0!!!!i.e. if there
                        // is negative and positive
                        // data - for instance
                        // result of a comparison
                        minScale = Math.min(minScale, curScale);
                    }
                    if (curScale > agpGeometry.getScaler(iPol)
                            || iCol == 0) { // or absoluteMax
                        agpGeometry.setScaler(iPol, curScale);
                        maxScale = Math.max(maxScale, curScale);
                    }
                }
            }
        }
        // With an expression, the normalising loop below is skipped, so the expression's densities
        // are used as scalers directly.
        if (shrinkEvaluator != null) { // normalisation inhibits shrinking
            maxScale = 1;
        }
        if (AMC.get("ShrinkEvaluator").isEmpty()) {
            for (int iPol = 0; iPol < nPol; iPol++) {
                int iReg = getRegionFromPolygon(iPol);
                if (iReg != -1) {
                    float curScale = Math.max(0.2f, agpGeometry.getScaler(iPol)
                            / maxScale);
                    agpGeometry.setScaler(iPol, curScale);
                }
            }
        }
        minW = minW / 2;
    }

    // Shrinks a polygon around its centroid according to its scaler and
    // removes it if it becomes too small to be visible.
    private int shrinkPolygon(Rectangle r, int iPol) {
        // Returns -1 when nothing applies (no shrink option, a hole, a hidden entry), 1 when left
        // unchanged (NaN scaler or scaler above 0.975), -2 when removed and 2 otherwise.
        if (!AMC.getBoolean("UsePolygonScale") 
                && !AMC.getBoolean("UseShrinkByValue"))
            return -1;
        if (Float.isNaN(agpGeometry.getScaler(iPol)))
            return 1;
        if (agpGeometry.isHole(iPol))
            return -1;
        Object polCur = polygonsScaled[iPol];
        if (polCur == null)
            return -1;
        int nPoints = 2;
        if ( polCur instanceof Polygon) {
            nPoints = ((Polygon)polCur).npoints;
        }
        if (agpGeometry.getScaler(iPol) == 0.000001) {
            nPolVisible--;
            polygonsScaled[iPol] = null;
            return -2;
        }
        if (agpGeometry.getScaler(iPol) > 0.975)
            return 1;

        // By-value shrink without expression uses the scaler as a length factor; otherwise it is
        // an area factor and its square root is taken: scaler 0.25 halves width and height and
        // quarters the area.
        float curScale;
        if (AMC.getBoolean("ShrinkByValue") 
                && AMC.getBoolean("UseShrinkByValue")
                && (AMC.get("ShrinkEvaluator").isEmpty()) ) {
            curScale = agpGeometry.getScaler(iPol);
        } else {
            curScale = (float) Math.sqrt(agpGeometry.getScaler(iPol));
        }
        // Hidden when both shrunk sides stay under half a pixel.
        if (r.width * 2 * scale * curScale < 1
                && r.height * 2 * scale * curScale < 1) {
            // too small to be visible after shrinking
            polygonsScaled[iPol] = null;
            return -2;
        }
        if (nPoints > 2) {
            Polygon p = (Polygon) polCur;
            // if no ShrinkEvaluator has been used, ensure that small
            // visible parts of polygonCur get suitable size
            float curScaleX = curScale, curScaleY = curScale;
            // By-value shrink without expression squeezes only across the narrower side, never
            // below minW: a 100 by 300 box with factor 0.2 and minW 30 gets x factor 0.3 and y
            // factor 1.
            if ( AMC.getBoolean("ShrinkByValue")
                    && (AMC.get("ShrinkEvaluator").isEmpty()) ) {
                if (p.getBounds().width < p.getBounds().height) {
                    curScaleY = 1;
                    curScaleX = Math.max(curScaleX,
                            ((float) minW) / p.getBounds().width);
                } else {
                    curScaleX = 1;
                    curScaleY = Math.max(curScaleY,
                            ((float) minW) / p.getBounds().height);
                }
            }
            // x' = cx (1 - s) + x s scales each point towards the centroid: cx 100, s 0.5 and x
            // 200 give 150.
            float centroidX = agpGeometry.getCentroidX(iPol)
                    * (1 - curScaleX);
            float centroidY = agpGeometry.getCentroidY(iPol)
                    * (1 - curScaleY);

            for (int i = 0; i < p.npoints; i++) {
                p.xpoints[i] = (int) (centroidX + p.xpoints[i] * curScaleX);
                p.ypoints[i] = (int) (centroidY + p.ypoints[i] * curScaleY);
            }
            // invalidate discards the Polygon's cached bounds, which would otherwise still
            // describe the old points.
            p.invalidate();
            return 2;
        }
        return 2;
    }

    // show information on mouse over or selected regions
    private int iPolOld = 0;
    /**
     * Region under the mouse now and at the last highlight; highlight does nothing while they are
     * equal.
     */
    private int curRegInfo = 0;
    private int lastRegInfo = -1;

    /**
     * Finds the row and column under a mouse point, as Point(row, column) or (-1, 0). The point
     * goes to logical units, then per column, last to first, to map units by inverting
     * fillPolygons' translate and scale, and is tested against visible entries: polygons by shape,
     * others by bounds. The search walks outward from iPolOld (iPolOld, +1, -1, +2, -2, ...) and
     * can test up to 2 * nPol entries per column.
     */
    private Point getMouseRegion(Component c, Point pe) {
        Point p =
                SwingUtilities.convertPoint(c, pe, this);
        int x = (int) (p.x / sx) - xr;
        int y = (int) (p.y / sy) - yr;
        int x1, y1;
        for (int iCol = nCol - 1; iCol > -1; iCol--) {
            x1 = (int) (x / scaleX - (xScale[iCol] - xShift * scaleX)
                    / scaleX);
            y1 = (int) (y / scaleY - (yScale[iCol] - yShift * scaleY)
                    / scaleY);

            // we use iDist, as most mouse moves will lead to polygons
            // near the last used one
            for (int iDist = 0; iDist < nPol; iDist++) {
                // move out from starting polygon
                int testPol = 0;
                for (int iMove = 0; iMove < 2; iMove++) {
                    if (iMove == 0) {
                        testPol = iPolOld + iDist;
                    } else {
                        testPol = iPolOld - iDist;
                    }
                    if (testPol < nPol && testPol > -1
                            && polygonsScaled[testPol] != null) {
                        int curReg = getRegionFromPolygon(testPol);
                        if (curReg != -1) {

                            Shape s;
                            if (polygonsScaled[testPol] instanceof Polygon) {
                                s = (Polygon) polygonsScaled[testPol];
                            } else {
                                s = agpGeometry.getBounds(testPol);
                            }
                            if (s.contains(x1, y1)) {
                                return new Point(curReg, iCol);
                            }
                        }
                    }
                }
            }
        }
        return new Point(-1, 0);
    }

    /**
     * Ignored with the right button and when no region window is shown. Updates the window with
     * the row under the mouse, then highlights in every column; lastRegInfo may only change after
     * all columns, since highlight returns early once both are equal.
     */
    public void mouseMoved(MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) ==
                InputEvent.BUTTON3_MASK) {
            return;
        }
        this.agpMapRegionWindow = ADVTparent.getAgpMapRegionWindow();
        if ( this.agpMapRegionWindow == null || ! AMC.getBoolean( "ShowRegionWindow" ) ) return;
        Point rowCol =
                getMouseRegion(
                        (Component) e.getSource(), new Point(e.getX(), e
                                .getY()));
        if (rowCol.x != -1) {
            dataModel.getFirstFloat(rowCol.x,
                            rowCol.y);
            agpMapRegionWindow.newData( rowCol.x );
        } else {
            agpMapRegionWindow.newData( -1 );
        }
        curRegInfo = rowCol.x;

        for (int iCol = 0; iCol < nCol; iCol++) {
            highlight(iCol);
        }
        lastRegInfo = curRegInfo;
    }

    /**
     * Draws straight on the screen with XOR and a 4-unit stroke, repeating fillPolygons' clip,
     * translate and scale for the column. The previous and the current region are both outlined:
     * XOR twice restores pixels, so the old highlight vanishes while the new one appears. The XOR
     * colour is cyan in outline mode 0, black for selected regions in mode 1, the finite value's
     * class colour in map layout, otherwise white.
     */
    private void highlight(int iCol) {
        if (curRegInfo == lastRegInfo) {
            return;
        }

        Graphics2D g = (Graphics2D) getGraphics();
        g.scale(sx, sy); // current scale
        g.setClip(null);
        g.setClip(mapRects[iCol]); // set clip shape for current map region
        g.translate(xScale[iCol] - xShift * scaleX, yScale[iCol] - yShift
                * scaleY); // translate the map to the requested position
        g.scale(scaleX, scaleY); // scale 1 as everything should have draw in
        // this scale
        g.setStroke(new BasicStroke(4));
        int drawOutLine = AMC.getInt("DrawOutline");
        for (int iPol = 0; iPol < nPol; iPol++) {
            if (polygonsScaled[iPol] != null) {
                if (getRegionFromPolygon(iPol) == lastRegInfo || getRegionFromPolygon(iPol) == curRegInfo) {
                    int curReg = getRegionFromPolygon(iPol);
                    if (drawOutLine == 0) {
                        g.setXORMode(Color.cyan);
                    } else {
                        if (ADC.isSelectedWhileAllVisible(curReg) && !ADC.isOnlySelectionVisible() &&
                                drawOutLine == 1) {
                            g.setXORMode(Color.black);
                        } else {
                            float curValue;
                            if (useFirst) {
                                curValue = dataModel.getFirstFloat(curReg, iCol);
                            } else {
                                curValue = dataModel.getSecondFloat(curReg, iCol);
                            }
    
                            if (!Float.isNaN(curValue) && !Float.isInfinite(curValue) && isMapLayout) {
                                g.setXORMode(AMC.colorForValue(curValue));
                            } else {
                                g.setXORMode(Color.white);
                            }
                        }
                    }
                    if (polygonsScaled[iPol] instanceof Polygon) {
                        g.drawPolygon((Polygon) polygonsScaled[iPol]);
                    } else {
                        // Non-polygon entries are outlined as their bounds shrunk by the square
                        // root of the scaler around the centre, matching the boxes fillPolygons
                        // fills with UsePolygonScale.
                        Rectangle r = agpGeometry.getBounds(iPol);
                        float curScale = (float) Math.sqrt(agpGeometry.getScaler(iPol));
                        r.x += (int) (r.width * (1 - curScale) / 2);
                        r.y += (int) (r.height * (1 - curScale) / 2);
                        r.width *= curScale;
                        r.height *= curScale;
                        g.drawRect(r.x, r.y, r.width, r.height);
                    }
                }
            }
        }
        g.dispose();
    }

    /**
     * Drag state: startDragPoint and endDragPoint hold positions in map units for moving, start
     * and end the raw panel points.
     */
    boolean isDraggingLegend = false;
    private Point startDragPoint = new Point();
    private Point endDragPoint = new Point();
    private Point start = null;
    private Point end = null;

    /**
     * Starts a drag, ignoring the right button. Zoom-in mode opens a rubber band at the pixel
     * position; move mode or a press inside the legend records the start in map units (pixel times
     * sx / scale), and a legend press also starts a rubber band of the legend's size in pixels.
     */
    public void mousePressed(MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) ==
                InputEvent.BUTTON3_MASK) {
            return;
        }
        Point p = SwingUtilities.convertPoint((Component) e.getSource(), 
                    new Point(e.getX(), e.getY()), this);
        int x = (int) (p.x / sx) - xr;
        int y = (int) (p.y / sy) - yr;
        if (zoomMode == 1) { // zooming in not decided yet
            x = p.x; // in pixel, not logical coordinates!
            y = p.y;
            currentRect = new Rectangle(x, y, 0, 0);
            rectToDraw = null;
            updateDrawableRect(getWidth(), getHeight());
        } else if (zoomMode == 4 || colorLegend.contains(x, y)) { // move map or color legend?
            // TODO: restrict move to map area?
            // logical point scaled into current zoom:
            start = SwingUtilities.convertPoint((Component) e.getSource(), 
                    new Point(e.getX(), e.getY()), this);
            startDragPoint.x = (int) (start.x * sx / scale);
            startDragPoint.y = (int) (start.y * sy / scale);
            isDraggingLegend = colorLegend.contains(x, y);
            if (isDraggingLegend) {
                currentRect = new Rectangle(colorLegend);
                currentRect.setSize((int)(colorLegend.width * sx), 
                        (int)(colorLegend.height * sy));
                rectToDraw = null;
                updateDrawableRect(getWidth(), getHeight());
            }
        }
    }

    /**
     * Zoom-in updates the rubber band; move mode previews by drawing the cached image shifted by
     * the drag distance on the screen without rendering; a legend drag moves the XOR rectangle.
     */
    public void mouseDragged(MouseEvent e) {
        if (zoomMode != 1 && zoomMode != 4 && !isDraggingLegend)
            return;
        if (zoomMode == 1) {
            updateSize(e);
        }
        end = SwingUtilities.convertPoint((Component) e.getSource(), 
                new Point(e.getX(), e.getY()), this);
        if (zoomMode == 4) {
            getGraphics().drawImage(getBi(), end.x - start.x, end.y - start.y, this);
        } else if ( isDraggingLegend ) {
            currentRect.setLocation(end);
            updateDrawableRect(getWidth(), getHeight());
            paintComponent(getGraphics());
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Ends a zoom, move or legend drag, ignoring the right button. For a rubber band, its centre
     * becomes the zoom centre in map units of the column containing it, and a box of at least 2 by
     * 2 pixels multiplies zoom by the smaller ratio of box size to column size. The map is then
     * rendered from scratch.
     */
    public void mouseReleased(MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) ==
                InputEvent.BUTTON3_MASK) {
            return;
        }
        if (zoomMode == 1 || zoomMode == 4 || isDraggingLegend) {
            endDragPoint = SwingUtilities.convertPoint((Component) e.getSource(), 
                    new Point(e.getX(), e.getY()), this);
            if (zoomMode != 4) {
                updateSize(e);
                int x = currentRect.x + currentRect.width / 2;
                int y = currentRect.y + currentRect.height / 2;

                // transform x,y back to size of mapRects
                x = (int) (x / sx) - xr;
                y = (int) (y / sy) - yr;

                for (int iCol = 0; iCol < nCol; iCol++) {
                    if ( mapRects[iCol] != null 
                        && mapRects[iCol].contains(x, y)) {
                            zoomX =  (int) ((x - xScale[iCol]) * sx
                                    / scale + xShift);
                            zoomY =  (int) ((y - yScale[iCol]) * sy
                                    / scale + yShift);
                    }
                }

                // compute zoom factor - i.e. which box to show with which
                // scale factor (which gives the zoom factor)
                if (currentRect.width >= 2 && currentRect.height >= 2) {
                    // Column size here is (xMaxp - xOffset - xOffset / 20) / nCol by yMaxp - 240
                    // units: with defaults 651 by 760, a 325 by 380 box gives min(0.499, 0.5), so
                    // zoom roughly halves and the map doubles in size.
                    zoom *= Math.min((float) currentRect.width
                            / ((xMaxp - xOffset - xOffset
                                    / 20) / nCol),
                                    (float) currentRect.height
                                    / (yMaxp - 240 * (float) (yMaxp / 1000.)));
                } else { // smaller rectangle: zoom out
                    zoom /= 1.25;
                }
                defineZoomShift();
            } else {
                // standard drag in region map mode:
                // Point p = scaled mouse pos in zoom:
                endDragPoint.x = (int) (endDragPoint.x * sx / scale);
                endDragPoint.y = (int) (endDragPoint.y * sy / scale);

                zoomX -= 1. * (endDragPoint.x - startDragPoint.x);
                zoomY -= 1. * (endDragPoint.y - startDragPoint.y);
            }
            defineZoomShift();
            this.oldscale = -1;
            this.setBi( null ); // set buffered image to null, use it to avoid
            // loading image again
            repaint();
            isDraggingLegend = false;
        }
    }

    /**
     * Ignored with the right button or without polygons. A click on the legend in map layout opens
     * the class dialog; in mode 3 it toggles the selection of the region under the mouse unless
     * only the selection is visible; in any mode other than 0, 1, 3 and 4 a click inside a column
     * multiplies zoom by 1.25, shrinking the map around the click.
     */
    public void mouseClicked(MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) ==
                InputEvent.BUTTON3_MASK) {
            return;
        }
        Point p = SwingUtilities.convertPoint((Component) e.getSource(), 
                new Point(e.getX(), e.getY()), this);
        int x = (int) (p.x / sx) - xr;
        int y = (int) (p.y / sy) - yr;
        if (nPol == 0)
            return;

        if (colorLegend.contains(x, y) && isMapLayout) {
            AgpMapDLG AMD = new AgpMapDLG( AMC, ADVTparent );
            AMD.setFont(ADVTparent.getFont());
            AMD.show(this);
        } else if (zoomMode == 3) {
            // mouse click switches selection status
            if (!ADC.isOnlySelectionVisible()) {
                p = getMouseRegion(
                        (Component) e.getSource(), new Point(e.getX(), e
                                .getY()));
                if (p.x != -1) {
                    ADC.switchSelection(1, p.x);
                    ADC.computeViewDimLens();
                    ADVTparent.verticalUpdate();
                }
            }
        } else {
            if (zoomMode == 1 || zoomMode == 4) {
                return;
            }
            if ( zoomMode != 0 ) {
                for (int iCol = 0; iCol < nCol; iCol++) {
                    if ( mapRects[iCol] != null && mapRects[iCol].contains(x, y)) {
                        if (zoomMode == 1) {
                            zoom /= 1.25;
                        } else {
                            zoom *= 1.25;
                        }
                        zoomX =  (int) ((x - xScale[iCol]) * sx
                                / scale + xShift);
                        zoomY =  (int) ((y - yScale[iCol]) * sy
                                / scale + yShift);
                        defineZoomShift();
                        oldscale = -1;
                        this.setBi( null );
                        repaint();
                    }
                }
            }
        }
    }

    /**
     * Area of the last fill call in pixels; fillPolygons repaints it during long renders.
     */
    private int y2 = 0;
    private int x2 = 0;
    private int w2 = 0;
    private int h2 = 0;

    /**
     * Paints one map column: region fills, outlines and holes, optional rivers, the flow, pie or
     * bar overlay, region labels and point labels. When printing it draws straight into ng and
     * undoes its transform, font and hints at the end. Otherwise it works on a copy of ng, so its
     * clip, transform and hints do not leak.
     */
    private void fillPolygons(int iCol) {

        Graphics2D ng1;
        // the labels below change font and hints; when printing, the next column, titles and
        // legend use ng's after
        Font oldFont = ng.getFont();
        RenderingHints oldHints = ng.getRenderingHints();
        if (isPrinting) {
            ng1 = ng;
        } else {  // use separate copy of ng otherwise
            ng1 = (Graphics2D) ng.create();
        }
        // Without UseRenderQuality the column is drawn with speed hints and no antialiasing.
        if (!AMC.getBoolean("UseRenderQuality")) {
            ng1.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_SPEED);
            ng1.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            ng1.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            ng1.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                    RenderingHints.VALUE_COLOR_RENDER_SPEED);
            ng1.setRenderingHint(RenderingHints.KEY_DITHERING,
                    RenderingHints.VALUE_DITHER_DISABLE);
        }

        // used to pop up data in case of mouse clicks
        ng1.setClip(null);
        // Zoomed views are clipped to the column box so neighbouring columns are not drawn over.
        if (zoomMode != 0) {
            ng1.setClip(mapRects[iCol]);
        } else {
            ng1.setClip(null);
        }

        // ng is already scaled by sx and sy, so an extra scale / sx gives a total of scale pixels
        // per map unit: sx 0.5 and scale 0.02 give scaleX 0.04.
        scaleX = this.scale / sx;
        scaleY = this.scale / sy;
        ng1.translate(xScale[iCol] - xShift * scaleX, yScale[iCol] - yShift
                * scaleY); // translate the map to the requested position
        // after zoom-out requested = 0,0
        ng1.scale(scaleX, scaleY); // scale 1 as everything should have drawn in
        // this scale

        float curValue = 0;
        int curReg = 0;
        boolean found = true;
        Rectangle r = null;
        int oldReg = -1;
        Color fillColor = null, outLineColor = null;
        long start = System.currentTimeMillis();
        long current;
        boolean usePolygonScale = AMC.getBoolean("UsePolygonScale");
        // First pass fills every visible non-hole polygon in its region colour.
        for (int iPol = 0; iPol < nPol; iPol++) {
            if (!agpGeometry.isHole(iPol)) {
                Object p = polygonsScaled[iPol];
                if ( p != null && (curReg = getRegionFromPolygon(iPol)) != -1) {
                    // Every 10000 polygons, if more than half a second has passed, the partly
                    // drawn image is shown: on screen the nested fill finds the cached image
                    // already at this size and only copies it.
                    if (paintMode == 1 && iPol % 10000 == 1) {
                        current = System.currentTimeMillis();
                        if (current - start > 500) { // more than half a sec
                            paintImmediately(x2, y2, w2, h2);
                            start = current; // start new measuring interval
                        }
                    }

                    // get region (bounding box) of polygon
                    if (zoomMode != 0) { // not zoomMode, i.e. indicates zooming
                        // in
                        r = agpGeometry.getBounds(iPol);
                        // Zoomed: polygons whose bounds neither lie in nor cross the column box
                        // are skipped.
                        found = mapRectsScaled[iCol].contains(r);
                        if (!found)
                            found = mapRectsScaled[iCol].intersects(r);
                        if (!found)
                            continue; // not found
                    }

                    // apply shrink if no polygon:
                    if (!(p instanceof Polygon)) {
                        // Non-polygon entries are drawn as their bounds; with UsePolygonScale the
                        // box shrinks by the square root of the scaler around its centre, so
                        // scaler 0.25 turns a 40-unit width into 20, moved in by 10.
                        if (zoomMode == 0) {
                            r = agpGeometry.getBounds(iPol);
                        }
                        if (usePolygonScale) {
                            float curScale = (float) Math.sqrt(agpGeometry.getScaler(iPol));
                            r.x += (int) (r.width * (1 - curScale) / 2);
                            r.y += (int) (r.height * (1 - curScale) / 2);
                            r.width *= curScale;
                            r.height *= curScale;
                            
                        }
                    }

                    // retrieve outline strategy here, such that the piemaps will draw it
                    int drawOutLine = AMC.getInt("drawOutLine");
                    // Colours are worked out once per run of polygons of the same region.
                    if (oldReg != curReg) {
                        // update color
                        fillColor = null;
                        // set the value according to the data:
                        if (isMapLayout) {
                            if (useFirst) {
                                curValue = dataModel
                                .getFirstFloat(curReg, iCol);
                            } else {
                                curValue = dataModel
                                .getSecondFloat(curReg, iCol);
                            }
                        } else {
                            curValue = Float.NaN;    //no values required
                        }
                        
                        // Outline mode 4 greys out unselected regions while all are visible.
                        if (drawOutLine == 4 && !ADC.isOnlySelectionVisible() 
                                && !ADC.isSelectedWhileAllVisible(curReg)) {
                            fillColor = Color.gray;
                        }
                        if (fillColor == null) {
                            if ( isMapFlowLayout ) {
                                // do not use colors as data value, but as region unique color!
                                fillColor = AgpGUIColors.getColor(getRegionFromPolygon(iPol));
                            } else if (isMapPieLayout || isMapBarLayout) {
                                // do not use colors as data value, but as region unique gray
                                fillColor = AgpGUIColors.getColorGray(
                                        getRegionFromPolygon(iPol));
                            } else {
                                if (!Float.isNaN(curValue) && !Float.isInfinite(curValue)) {
                                    fillColor = AMC.colorForValue(curValue);
                                } else { // mark NaN and + or - Infinity as white:
                                    fillColor = Color.white;
                                }
                            }
                        }
                    }

                    // fill curReg:
                    ng1.setColor(fillColor);
                    if ( p instanceof Polygon) {
                        ng1.fillPolygon((Polygon) p);
                        // Mode 3 outlines each shape in its own fill colour.
                        if (drawOutLine == 3) { // draw polygon outline (in border
                            // color)
                            ng1.drawPolygon((Polygon) p);
                        }
                    } else if ( p != null ) {
                        // not Polygon
                        ng1.fillRect( r.x, r.y, r.width, r.height );
                        if (drawOutLine == 3) { // draw polygon outline (in border
                            // color)
                            ng1.drawRect( r.x, r.y, r.width, r.height );
                        }
                    }
                    oldReg = curReg;
                    r = null;
                }
            }
        } // for polygons loop
        ng1.setColor(Color.white);
        // draw region's outlines and offsets
        oldReg = -1;
        // Second pass draws outlines: cyan for selected regions in map layout with modes 0 or 1
        // while all are visible, black in modes 0 and 4, none otherwise. Holes are then filled and
        // outlined in white, erasing the region fill and outlines beneath them.
        for (int iPol = 0; iPol < nPol; iPol++) {
            Object p = polygonsScaled[iPol];
            if (p != null) {
                if ( (curReg = getRegionFromPolygon(iPol)) != -1 ) {
                    if (oldReg != curReg) {
                        // update color
                        int drawOutLine = AMC.getInt("drawOutLine");
                        outLineColor = null;
                        if (drawOutLine == 0 
                                || drawOutLine == 1 
                                || drawOutLine == 4 ) {
                            if ( isMapLayout && !ADC.isOnlySelectionVisible()
                                    && (drawOutLine == 1
                                            || drawOutLine == 0)
                                            && ADC.isSelectedWhileAllVisible(curReg) ) {
                                outLineColor = Color.cyan;
                            } // else no selection sensitive color available
                        }
                        if ( outLineColor == null ) {
                            if (drawOutLine == 0 || drawOutLine == 4) { 
                                outLineColor = Color.black;
                            }
                        }
                    }
                    
                    if ( !agpGeometry.isHole(iPol) && outLineColor != null ) {
                        // Stroke of 0.1 / scaleX map units, which is 0.1 logical units whatever
                        // the zoom.
                        float thickness = 1 / (float) (scaleX) * 0.1f;
                        Stroke oldStroke = ng1.getStroke(); // save stroke for restoration
                        ng1.setStroke( new BasicStroke(thickness) );
                        ng1.setColor(outLineColor);
                        if ( p instanceof Polygon) {
                            ng1.drawPolygon((Polygon) p);
                        } else if ( p != null ) {
                            // not Polygon
                            r = agpGeometry.getBounds(iPol);
                            ng1.drawRect( r.x, r.y, r.width, r.height );
                        }
                        ng1.setStroke( oldStroke ); // restore old stroke
                    }
                    oldReg = curReg;
                    if ( agpGeometry.isHole(iPol)) {
                        p = polygonsScaled[iPol];
                        if (p != null && (p instanceof Polygon)) {
                            // holes outlines in background color, all inner holes only:
                            // erase color of outer polygonCur (the outlines above change the color)
                            ng1.setColor(Color.white);
                            ng1.fillPolygon((Polygon) p);
                            ng1.drawPolygon((Polygon) p);
                        }
                    }
                }
            }
        }

        // draw rivers
        if ( AMC.getBoolean("ShowRivers") ) {
            // Line strings whose scaler reaches RiverMinWidth are drawn as polylines with a stroke
            // of scaler * 0.25 / scale map units, that is scaler / 4 pixels at any zoom: scaler 8
            // gives 2 pixels. The stroke is only replaced when the scaler changes.
            float oldScaler = 0;
            ng1.setColor(AgpGUIColors.LIGHT_BLUE);
            for (int iPol = 0; iPol < nPol; iPol++) {
                // rivers are not clipped
                if (agpGeometry.isLineString(iPol)) {
                    float scaler = agpGeometry.getScaler(iPol);
                    if (scaler >= AMC.getInt("RiverMinWidth")) {

                        if (oldScaler != scaler) {
                            BasicStroke s =
                            new BasicStroke(
                                    (float)(scaler * 0.25 / this.scale));
                            ng1.setStroke(s);
                            oldScaler = scaler;
                        }

                        int nPoint = agpGeometry.getnPoints(iPol), first =
                                agpGeometry.getStartPoint(iPol);

                                int lastX = agpGeometry.getxPoint(first);
                                int lastY = agpGeometry.getyPoint(first);
                                int curX, curY;
                                for (int iPnt = first + 1; iPnt < first + nPoint; iPnt++) {
                                    curX = agpGeometry.getxPoint(iPnt);
                                    curY = agpGeometry.getyPoint(iPnt);
                                    ng1.drawLine(lastX, lastY, curX, curY);
                                    lastX = curX;
                                    lastY = curY;
                                }
                    }

                }
            }
        }

        // draw data
        if (isMapFlowLayout) {
            // Overlay per layout; bar charts are drawn once, in column 0, within its box.
            drawFlowMap(ng1, iCol);
        } else if (isMapPieLayout) {
            drawPieCharts(ng1, iCol);
        } else if (isMapBarLayout && iCol == 0) {
            drawBarCharts(ng1, this.mapRectsScaled[iCol]);
        }

        fillRegName(ng1, iCol);

        // show city labels and scalable point markers if requested
        if (AMC.getBoolean("ShowPointLabels")) {
            // Point markers: points with a scaler of at least MinCitySize that lie in a visible
            // region entry get a red circle and their id. Font size is FontSizeForLabels percent
            // of 100 / scale map units: 10 at scaleX 0.05 gives 200 map units, 10 logical units;
            // it is raised to the region label size when region labels are shown.
            BasicStroke s = new BasicStroke(1.f);
            ng1.setStroke(s);
            double scale = Math.max(scaleX, scaleY);
            int fontSize = (int)(Math.ceil(100 / scale * AMC.getDouble("FontSizeForLabels") 
                    / 100));
            // the fontsize for point labels should be >= than the fontsize for regions!
            if (AMC.getBoolean("ShowRegionLabels")) {
                fontSize = Math.max(fontSize, regNameFontSize);
            }
            Font font = new Font("Arial", Font.BOLD, fontSize);
            ng1.setFont(font);
            ng1.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_SPEED);
            ng1.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
            ng1.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            ng1.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                    RenderingHints.VALUE_COLOR_RENDER_SPEED);
            ng1.setRenderingHint(RenderingHints.KEY_DITHERING,
                    RenderingHints.VALUE_DITHER_DISABLE);

            float minScale = agpGeometry.getMinScale();
            float maxScale = agpGeometry.getMaxScale();
            for (int iPol = 0; iPol < nPol; iPol++) {
                if (agpGeometry.getnPoints(iPol) == 1 ) {
                    float curScale = agpGeometry.getScaler(iPol);
                    if (curScale < AMC.getDouble("MinCitySize")) continue; // plot only "Nodes"
                    int x = agpGeometry.getCentroidX(iPol);
                    int y = agpGeometry.getCentroidY(iPol);
                    // only draw point, if it is inside region:
                    boolean drawPoint = false;
                    Point pnt = new Point(x, y);
                    for (int jPol = 0; jPol < nPol && !drawPoint; jPol++) {
                        curReg = getRegionFromPolygon(jPol);
                        if (curReg != -1) { 
                            Object p = polygonsScaled[jPol];
                            if (p != null) {
                                if (p instanceof Polygon) {
                                    drawPoint = ((Polygon) p).contains(pnt); 
                                } else {
                                    drawPoint = agpGeometry.getBounds(jPol).contains(pnt);
                                }
                            }
                        }
                    }
                    if (drawPoint) {
                        String label = agpGeometry.getRegIdToPol(iPol);
                        // Radius is 10 / scale map units (10 logical units) times the fourth root
                        // of the scaler's position between the geometry's smallest and largest
                        // scaler: position 0.0625 gives 5 units.
                        int radius = (int) Math.ceil(10 / scale * 
                                Math.sqrt(Math.sqrt((curScale - minScale) /  (maxScale - minScale))));
                        ng1.setColor(Color.red);
                        ng1.fillOval(x - radius, y - radius, 2 * radius,
                                2 * radius);
                        ng1.setColor(Color.black);
                        ng1.drawOval(x - radius, y - radius, 2 * radius,
                                2 * radius);
                        ng1.drawString(label, x + radius / 2, y - radius / 2);
                    }
                }
            }
        }
        // restore
        if (isPrinting) {
            // Printing drew on ng itself, so transform, clip, font and hints are undone for the
            // next column, the titles and the legend.
            ng1.scale(1.0 / scaleX, 1.0 / scaleY); 
            // translate the map back to original position
            ng1.translate( -(xScale[iCol] - xShift * scaleX), -(yScale[iCol] -
                yShift * scaleY)); 
            ng1.setClip(null);
            ng1.setFont(oldFont);
            ng1.setRenderingHints(oldHints);
        }
    }

    /**
     * Font size used for region labels by the last fillRegName; point labels are not smaller when
     * region labels are shown.
     */
    int regNameFontSize = 0;
    private void fillRegName(Graphics2D ng1, int iCol) {
        // Draws region labels. Each region's largest visible polygon gets one label anchored at
        // its mass centre or median point (bounds centroid for non-polygons), the text box centred
        // horizontally on it. distWeight picks the layout: positive hands the boxes to
        // PositionMinimizer, negative runs AgpMapLabeller up to three times while it returns true,
        // zero keeps them. Font size is FontSizeForLabels percent of the x value from
        // getMaxRecforLabeling, or 10 when that gives 0.
        if (!AMC.getBoolean("ShowRegionLabels")) return;
        // draw region's labels
        double Awidth = 100;
        double Aheight = 100;
        Vector<Integer> VLPolygons = null;
         if (VLPolygons == null) {
         VLPolygons = AgpGeometryUtils.getVectorOfLargePolygonsPerRegion(
         ptrPolygonToRegion, polygonsScaled);
         Point2D MaxRecforLabeling = AgpGeometryUtils.
         getMaxRecforLabeling(this.polygonsScaled, VLPolygons);
         Awidth = MaxRecforLabeling.getX();
         Aheight = MaxRecforLabeling.getY();
         
         ng1.setColor(Color.black);
         // consistent with the point labels:
         regNameFontSize = (int) (Awidth * AMC.getDouble("FontSizeForLabels") / 100);
         
         if (regNameFontSize == 0)
         regNameFontSize = 10;
         Font font =
         new Font("Arial", Font.PLAIN, regNameFontSize );
         ng1.setFont( font );
         ng1.setRenderingHint(RenderingHints.KEY_RENDERING,
         RenderingHints.VALUE_RENDER_SPEED);
         ng1.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
         RenderingHints.VALUE_ANTIALIAS_OFF);
         ng1.setRenderingHint(
         RenderingHints.KEY_ALPHA_INTERPOLATION,
         RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
             ng1.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
         RenderingHints.VALUE_COLOR_RENDER_SPEED);
         ng1.setRenderingHint(
         RenderingHints.KEY_DITHERING,
         RenderingHints.VALUE_DITHER_DISABLE);
         }

        if (VLPolygons == null)
            return;

        // Text boxes per polygon in map units; null entries get no label.
        java.awt.geom.Rectangle2D.Float[] bounds = new java.awt.geom.Rectangle2D.Float[nPol];
        for (int iPol = 0; iPol < nPol; iPol++) {
            if (polygonsScaled[iPol] == null) continue;
            Point2D.Double mass = null;
            if (VLPolygons.contains(iPol)) {
                if (polygonsScaled[iPol] instanceof Polygon) {
                    mass = getLabelPositionForPolygon(iPol, VLPolygons);
                } else { // Rectangle (bounds):
                    Point p = agpGeometry.getCentroid(iPol);
                    mass = new Point2D.Double(p.x,p.y);
                }
            }
            if (mass != null) {
                String label = getLabel(getRegionFromPolygon(iPol));

                bounds[iPol] = (Rectangle2D.Float) ng1.getFontMetrics().getStringBounds(
                        label, ng1);
                bounds[iPol].x += mass.x;
                bounds[iPol].x -= bounds[iPol].width / 2;
                bounds[iPol].y += mass.y;
            } else {
                bounds[iPol] = null;
            }
        }

        double distWeight = AMC.getDouble("distWeight");
        if (distWeight > 0) {
            // uses a multivariate optimisation engine to find 'best' label positions.
            new PositionMinimizer(bounds, distWeight,
                    AMC.getDouble("fudge"));
        } else if ((distWeight < 0)
                && AgpMapLabeller.setLabels(bounds, polygonsScaled)) {
            // do it again to find a better solution.
            if (AgpMapLabeller.setLabels(bounds, polygonsScaled)) {
                AgpMapLabeller.setLabels(bounds, polygonsScaled);
            }

        }

        for (int iPol = 0; iPol < nPol; iPol++) {
            if (bounds[iPol] == null)
                continue;

            int curReg = getRegionFromPolygon(iPol);
            Rectangle2D polBounds = null;
            if (polygonsScaled[iPol] instanceof Polygon) {
                polBounds = ((Polygon)polygonsScaled[iPol]).getBounds2D();
            } else {
                polBounds = bounds[iPol];
            }
            String label = getLabel(curReg);
            Rectangle2D.Float f = (Rectangle2D.Float) ng1.getFontMetrics().getStringBounds(label,
                    ng1);
            // Final position shifts the box by XForLabels and YForLabels percent of the labelling
            // width and height.
            int x = (int) (bounds[iPol].getMinX() -
                    Awidth * AMC.getInt("XForLabels") / 100);
            int y = (int) (bounds[iPol].getMaxY() -
                    Aheight * AMC.getInt("YForLabels") / 100);
            // 2 pixel position shadow:
            if (AMC.getBoolean("LabelShadow")) {
                x += 2 / scale;
                y += 2 / scale;
                ng1.setColor(Color.DARK_GRAY);
                if (AMC.getBoolean("breakRegionLabels")
                        && f.width > polBounds.getWidth()) {
                    int count = label.length() - label.replace(" ", "").length();
                    y -= ng1.getFontMetrics().getHeight() * (count + 1);
                    for (String line : label.split(" ")) {
                        f = (Rectangle2D.Float) ng1.getFontMetrics().getStringBounds(line, ng1);
                        int offset = (int) (f.width - bounds[iPol].width) / 2;
                        ng1.drawString(line, x - offset, y += ng1.getFontMetrics().getHeight());
                    }
                } else {
                    ng1.drawString(label, x, y);
                }
                x -= 2 / scale;
                y -= 2 / scale;
            }
            ng1.setColor(Color.BLACK);
            // When breaking is on and the text is wider than the polygon, the label is split at
            // spaces, one word per line: y first moves up one line more than the number of spaces,
            // then each word is drawn one text height lower, centred on the box. For "a b c" it
            // moves up three lines, so the last word ends on the original baseline.
            if (AMC.getBoolean("breakRegionLabels")
                    && f.width > polBounds.getWidth()) {
                int count = label.length() - label.replace(" ", "").length();
                y -= ng1.getFontMetrics().getHeight() * (count + 1);
                for (String line : label.split(" ")) {
                    f = (Rectangle2D.Float) ng1.getFontMetrics().getStringBounds(line, ng1);
                    int offset = (int) (f.width - bounds[iPol].width) / 2;
                    ng1.drawString(line, x - offset, y += ng1.getFontMetrics().getHeight());
                }
            } else {
                ng1.drawString(label, x, y);
            }

            // draw the values below the label:
            if (AMC.getBoolean("ShowNumbers")) {
                // The cell's values, converted to text by the model, are drawn line by line below
                // the label.
                Object curValue = dataModel.getValueAt(curReg, iCol);
                if ( curValue instanceof float[]) {
                    String num =
                        dataModel.convertToString((float[])curValue);
                    for (String line : num.split("\n")) {
                        f = (Rectangle2D.Float) ng1.getFontMetrics().getStringBounds(line, ng1);
                        int offset = (int) (f.width - bounds[iPol].width) / 2;
                        ng1.drawString(line, x - offset, y += ng1.getFontMetrics().getHeight());
                    }
                }
            }
        }
    }

    /**
     * Label text by LabelMode: code with key in brackets, code only, or key only.
     */
    private String getLabel(int curReg) {
        String label;
        if (AMC.getInt("LabelMode") == AgpMapClasses.CODES_LONGTEXTS) {
            label = ADC.getCodeSelRaw(1, curReg) + "(" 
                    + ADC.getKeySelRaw(1, curReg) + ")";
        } else if (AMC.getInt("LabelMode") == AgpMapClasses.LONGTEXTS) {
            label = ADC.getCodeSelRaw(1, curReg);
        } else {
            label = ADC.getKeySelRaw(1, curReg);
        }
        return label;
    }

    /**
     * Anchor for a polygon's label: mass centre when MassCenter is on, otherwise the median point;
     * null if the polygon is not its region's largest.
     */
    private Point2D.Double getLabelPositionForPolygon(
            int iPol, Vector<Integer> VLPolygons) {
        Point2D.Double mass = null;
        if (VLPolygons.contains(iPol)) {
            if (AMC.getBoolean("MassCenter")) {
                mass = AgpGeometryUtils.massCenter(
                        (Polygon) polygonsScaled[iPol]);
            } else {
                mass =
                    AgpGeometryUtils.getMedianPoint(
                            (Polygon) polygonsScaled[iPol]);
            }
        }
        return mass;
    }

    /**
     * Chooses the number of map columns and resets the zoom, which repaints: map layout uses the
     * column groups when dimension 2 is merged, else the columns; pie layout one column per group,
     * at least one; all other layouts one.
     */
    public void redraw() {
        this.setBi( null );
        if (isMapLayout) {
            if (ADC.getNMerged(2) != 0) {
                nCol = ADC.getViewDimLen(2);
            } else {
                nCol = ADC.getViewDimLen(3);
            }
        } else if (isMapPieLayout) {
            nCol = Math.max(1,ADC.getViewDimLen(2));
        } else {
            nCol = 1;
        }
        zoom(0);
    }

	/**
	 * Flow options passed to the flow drawer; the constructor sets scale type and width
	 * percentages, and drawFlowMap writes the absolute widths.
	 */
	private UserOptions userOptions = new UserOptions();

	/**
	 * Draws flows for every column group into g. Max and min widths go from percent of the smaller
	 * panel side to map units: a 600-pixel side at a g scale of 0.03 and 2 % gives 400 units,
	 * which are 12 pixels. With colorFlows the second values of all flows are classified in AMC
	 * first. Per group, records are built and drawn: without colorFlows each record once in its
	 * region colour, with it each row on its own.
	 */
	private void drawFlowMap(Graphics2D g, int iCol) {

		int nColGrp = ADC.getViewDimLen(2);
		if (nColGrp == 0) nColGrp = 1;
        // Rebuilt on each call; updateDataForFlowLayout appends one batch per group, and the
        // drawing loops pick records by group.
        agpQueryRecords = new Vector<QueryRecord>(nPol*nColGrp);	
        
		// Calculate initial maxWidth (Min/Max Display Width) of arrows 
		double curScale = g.getTransform().getScaleX();
		Double maxWidth = Math.min(this.getSize().getWidth(),
				this.getSize().height) / curScale * userOptions.getDouble("Max. Display Width %") / 100;
		Double minWidth = Math.min(this.getSize().getWidth(),
				this.getSize().height) / curScale * userOptions.getDouble("Min. Display Width %") / 100;
		StrokeUtilities.setDashPattern(null);

		userOptions.putDouble("Max. Display Width", maxWidth);
		userOptions.putDouble("Min. Display Width",minWidth);
		if (AMC.getBoolean("colorFlows")) {
            Polygon[] polygons = new Polygon[nPol];
            for (int iPol = 0; iPol < nPol; iPol++) {
                if (!agpGeometry.isHole(iPol)) {
                    polygons[iPol] = agpGeometry.getPolygon(iPol);
                }
            }
            HashMap<Integer,Integer> polygonIds = AgpGeometryUtils.getLargPolforRegion(ptrPolygonToRegion, polygons);
            int nReg = dataModel.getNRow();
            int nDest = ADC.getViewDimLen(3);
            AMC.putBoolean("useAreaWeights",false);
            float curValue;
            int oldReg = -1;
            AMC.ini(1,nReg * nDest * nColGrp);

            // Only finite second values of the selected sources' flows are added as observations
            // before classify.
            for (int iColGrp = 0 ; iColGrp< nColGrp; iColGrp++) {
                ADC.setIndexSel( 2, iColGrp );
                for (int iSrc = 0; iSrc < nReg; iSrc++) {
                    String srcLabel = ADC.getKeySel(1, iSrc).toLowerCase();
                    if (isSelectedSource(srcLabel)) {
                        int curReg = regKeysHashMap.get(srcLabel);	
                        if (curReg != -1) {
                            Integer o2 = polygonIds.get(curReg);
                            if (o2 != null) {				
                                if (oldReg != curReg) {
                                    int jPol = polygonIds.get(curReg);
                                    Polygon p = polygons[jPol];
                                    for (int iDest = 0; iDest < nDest && p != null; iDest++) {
                                        ADC.setIndexSel( 2, iColGrp );
                                        curValue = dataModel.getSecondFloat(
                                                curReg, nDest * iColGrp + iDest);
                                        if (!Float.isNaN(curValue) && !Float.isInfinite(curValue)) {
                                            AMC.addObs(curValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            AMC.doneAddingObs();
            AMC.classify();
		}
        
        for (int iColGrp = 0 ; iColGrp< nColGrp; iColGrp++) {
			ADC.setIndexSel( 2, iColGrp );
			updateDataForFlowLayout(iColGrp);
			StrokeUtilities.setDashPattern( getDashPattern(iColGrp + 1) );
			Color curColor = null;

			// Round 0 draws plain flows when colorFlows is off and round 1 coloured flows when it
			// is on, so for a given setting only one round draws.
			for (int iRound = 0; iRound < 2; iRound++) {

				for (QueryRecord queryRecord : agpQueryRecords) {
                    if ( queryRecord != null && ((AgpQueryRecord) queryRecord).iCol == iColGrp) {
	
						if (iRound == 0 && !AMC.getBoolean("colorFlows")) { // draw flows in region colors
	
							StrokeUtilities.setDashPhase(0);
                            curColor = AgpGUIColors.getColor(
                                    ((AgpQueryRecord) queryRecord).iReg);								
                            // Groups after the first are drawn at 95 % opacity.
                            if (iColGrp > 0) {
                                float[] rgb = curColor.getColorComponents(null);
                                curColor = new Color(rgb[0], rgb[1], rgb[2], 0.95f);
							}
							Globals.currentColor = curColor;
							
							Graph graph = AgpFlowMap.createNodes(queryRecord, userOptions);
							AgpFlowMap.updateDisplay(graph, userOptions, queryRecord, agpQueryRecords, g);

                        } else if (iRound > 0 && AMC.getBoolean("colorFlows")) {
							
							int curReg = ((AgpQueryRecord) queryRecord).iReg;
							ADC.setIndexSel( 1, curReg );
							Vector<QueryRecord> curRecord = new Vector<QueryRecord>(1);
							// Rows are copied so the record can be narrowed to one row at a time
							// and restored afterwards.
							Vector<QueryRow> C = new Vector<QueryRow>(queryRecord.getRows());
                            curColor = AgpGUIColors.getColor(((AgpQueryRecord) queryRecord).iReg);								
							
							if (iColGrp > 0) {
                                float[] rgb = curColor.getColorComponents(null);
                                curColor = new Color(rgb[0], rgb[1], rgb[2], 0.95f);
							}
							// draw each row on its own, skipping rows without a second value
							Globals.currentColor = curColor;
							for (QueryRow row: C) {
								
                                float second = (float)row.getSncdValue();
								// Rows without a second value are not drawn in coloured mode.
								if (!Float.isNaN(second)) {
								queryRecord.getRows().clear();
								queryRecord.getRows().add(row);
								curRecord.clear();
								curRecord.add(queryRecord);
								
                                curColor = AgpGUIColors.getColor(
                                    ((AgpQueryRecord) queryRecord).iReg);								
								if (iColGrp > 0) {
                                    float[] rgb = curColor.getColorComponents(null);
                                    curColor = new Color(rgb[0], rgb[1], rgb[2], 0.95f);
								}
								Graph graph = null;
								// The graph is built from the one-row record in the first pass,
								// with the region colour and dash order 2g (solid for group 0),
								// and drawn again in the second with the class colour and dash
								// order 2g + 1.
								for (int iRoundValue=0; iRoundValue < 2; iRoundValue ++){
									
                                    if (iRoundValue == 1) {
                                        StrokeUtilities.setDashPattern(
                                                getDashPattern((iColGrp+1)*2-1));
                                        curColor = AMC.colorForValue(second);
                                    } else {
                                        StrokeUtilities.setDashPattern(
                                                getDashPattern((iColGrp+1)*2-2));
                                        curColor = AgpGUIColors.getColor(
                                            ((AgpQueryRecord) queryRecord).iReg);
                                        graph = AgpFlowMap.createNodes(queryRecord, userOptions);
                                    }
									Globals.currentColor = curColor;
									AgpFlowMap.updateDisplay(graph, userOptions, queryRecord, curRecord, g);
								}
							}
							}
							// Restore the record's full row list.
							queryRecord.getRows().clear();
							queryRecord.getRows().addAll(C);
						}
					}
				}
			}
		}
	}

	/**
	 * One dash length for a stroke pattern, or null (solid) for order 0 or below: order times 2 %
	 * of the smaller panel side divided by scale * sx. In a graphics with scale pixels per unit
	 * that is order * 2 % of the side over sx pixels; with sx 1, a 600-pixel side and order 1 it
	 * is 12 pixels.
	 */
	private float[] getDashPattern(int order) {
		if (order >0 ) {
            float[] dashPattern = new float[1];
            dashPattern[0] = (float) 
                    (Math.min(this.getSize().getWidth(),
                    this.getSize().height) / (scale * sx) * order * 0.02f);
            return dashPattern;
		} else return null;
	}

    // renders the maps into a buffered image (or directly into g when printing)
    // and copies the image to g
    private void fill(Graphics g, int xx, int yy, int w1, int h1) {
        // Nothing is drawn until coordinates have been read.
        if (!ADVTparent.isCooRead()) {
            return;
        }
        int x = xx;
        int y = yy;
        int w = w1;
        int h = h1;
        // Remembered for the progressive repaints from fillPolygons.
        x2 = xx;
        y2 = yy;
        w2 = w;
        h2 = h;
        
        // Columns actually drawn: the excluded one does not count; with none left nothing is
        // drawn.
        int nColCor = nCol;
        if ( excludeCol != -1 && isMapLayout ) {
            nColCor--;
        }
        if (nColCor == 0) return;
        Cursor oldCursor = getCursor();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // Full render only without a cache, on a size change or while printing; otherwise the
        // cached image is only copied to g below.
        if (getBi() == null || getBi().getWidth() != w1
                || getBi().getHeight() != h1 || isPrinting) {
        	mapRects = new Rectangle[nCol];
        	mapRectsScaled = new Rectangle[nCol];
            if ( isPrinting ) {
               ng = (Graphics2D) g;
               ngText = ng;
            } else {
                setBi( (BufferedImage) createImage(w1, h1) );
                ng = getBi().createGraphics();
                ngText = getBi().createGraphics();
            }
            ng.setFont(getFont());
            // Text uses 1.5 times the panel font; the parent's row height follows it.
            float newFontSize =  ng.getFont().getSize() * 1.5f;
            
            Font newFont = ng.getFont().deriveFont(newFontSize);
            ng.setFont(newFont);
            ngText.setFont( newFont );
            ADVTparent.rowHeight = (int) (ng.getFontMetrics().getAscent() * 1.2);

            ng.setRenderingHint(RenderingHints.KEY_RENDERING, 
                    RenderingHints.VALUE_RENDER_QUALITY);
            ngText.setRenderingHint(RenderingHints.KEY_RENDERING, 
                    RenderingHints.VALUE_RENDER_QUALITY);
            ng.setRenderingHint(RenderingHints.KEY_DITHERING, 
                    RenderingHints.VALUE_DITHER_ENABLE);
            ng.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                    RenderingHints.VALUE_ANTIALIAS_ON);
            ng.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, 
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            ng.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            ng.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, 
                    RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            ng.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, 
                    RenderingHints.VALUE_COLOR_RENDER_QUALITY);

            // Logical space is (xMaxp + 20) by (yMaxp + 20) units stretched over w1 by h1 pixels
            // after a shift to (xx, yy).
            xr = xx;
            yr = yy;
            ng.translate(xx, yy);
            sx = w1 / (double) (xMaxp + 20);
            sy =
                    h1 / (double) (yMaxp + 20);
            ng.scale(sx, sy);
            scaleTextX = sx;
            scaleTextY = sy;
            // On screen text uses the smaller factor on both axes; when printing it shares ng's
            // uneven scale and the font is shrunk by min / max of the factors instead.
            if (!isPrinting) {
                scaleTextX = Math.min(sx, sy);
                scaleTextY = Math.min(sx, sy);
                ngText.translate(xx, yy);
                ngText.scale(scaleTextX, scaleTextY);
            }  else {
                // adjust font size to mul-page:
                float newFontSize1= (float) ng.getFont().getSize()
                * (float)(Math.min(sx, sy) / Math.max(sx, sy));
                Font newFont1= ng.getFont().deriveFont(newFontSize1 );
                ng.setFont( newFont1 );
            }
            // x is now the left edge of the next column slot in logical units.
            x = 0;
            y = 0;

            ng.setColor(getBackground());
            
            ng.setColor(Color.white);
            ng.fillRect( 0,
                    0,
                    xx + xMaxp + 20,
                    yy + yMaxp + 20);
            // Slot width is xMaxp over the drawn columns with integer division: 3 columns give
            // 333.
            int mCol = Math.max(nColCor, 1);
            xInterval = Math.round(xMaxp / mCol);
            yInterval = Math.round(yMaxp);

            xScale = new double[nCol];
            yScale = new double[nCol];

            String title = AMC.get("Title");
            // The standard title adds the dimension 3 text centred over all columns, 40 units per
            // 1000 from the top.
            if (title.equals("Standard map title with dimension text")
            // add text to map title for dimension
                    && (isMapLayout || AMC.getBoolean("colorFlows") && isMapFlowLayout)) {
                ng.setColor(Color.black);
                String dimText = new String(ADC.getTextViewDim(3) + " : ");
                // use text context instead of graphics render context:
                ngText.drawString(dimText,
                        (int) ( (x + xInterval * nColCor / 2) * sx / 
                        scaleTextX - 
                        ngText.getFontMetrics().getStringBounds(dimText,ngText).getWidth()/2),
                        (int) (40 *
                                (float) (yMaxp / 1000.) * sy / scaleTextY));
            }

            // Legend band from 10 % to 90 % of the width, 80 units per 1000 above the bottom and
            // 60 high.
            colorLegend =
                new Rectangle((int) (xMaxp * 0.1),
                        (int) (yMaxp - 80 * (float) (yMaxp / 1000.)),
                        (int) (xMaxp * 0.8),
                        (int) (60 * (float) (yMaxp / 1000.)));
            // Flow layout: one labelled key per column group, in slots of half the width divided
            // by the group count, starting at a quarter of the width, drawn with the group's dash
            // pattern.
            if (isMapFlowLayout) {
                // draw one colour per color Group
                int yPos = (int) (40 * (float) (yMaxp / 1000.)
                        * sy / scaleTextY);
                int nColGrp = ADC.getViewDimLen(2);
                if (nColGrp == 0) nColGrp = 1;
                int dist = ((int) colorLegend.getWidth()) / (nColGrp + 1);

                for (int iColGrp = 0; iColGrp < nColGrp; iColGrp++) {
                    String label = ADC.getCodeSel(2, iColGrp);
                    label = label.replace('\n',' ');
                    int length = (int) ngText.getFontMetrics()
                    .getStringBounds(label, ngText).getWidth();
                    int xInt = (int)Math.round((xMaxp * 0.5/Math.max(nColGrp, 1)));
                    int xStart = (int)((xMaxp * 0.25 + xInt*iColGrp + (xInt-length)/2));

                    ngText.setColor(Color.BLACK);
                    ngText.drawString(label, (int) (xStart * sx
                            / scaleTextX), yPos);
                    int height = ngText.getFontMetrics().getHeight();
                    Rectangle rL = new Rectangle((int) (xStart * sx / scaleTextX),
                            (int) (yPos * sy / scaleTextY), length, height);
                    ngText.draw(rL);
                    ngText.setColor(Color.GRAY);
                    if ( getDashPattern((iColGrp+1)) != null) {
                        // scale is set to 1 so the key's dashes depend on the panel only; the
                        // per-column scale is computed again below before any map is drawn.
                        scale = 1;
                        Stroke curStroke = ngText.getStroke();
                        BasicStroke bs;
                        bs = new BasicStroke(height, BasicStroke.CAP_BUTT,
                                BasicStroke.JOIN_ROUND, 0.0f, 
                                getDashPattern((iColGrp+1)), 0.0f);                        
                        ngText.setStroke(bs);
                        ngText.drawLine(rL.x, rL.y + rL.height / 2, 
                                rL.x+rL.width,
                                rL.y + rL.height / 2);
                        ngText.drawLine(rL.x, rL.y + rL.height / 2, 
                                rL.x+rL.width, rL.y + rL.height / 2);
                        ngText.setStroke(curStroke);
                        
                    } else ngText.fill(rL);
                    xStart += dist;
                }
            }
            // Per drawn column: title, scale, offsets and boxes, then shrink, render list and
            // drawing, in this order because setShrinkToPolygons needs the new scale and box and
            // fillPolygons the render list.
            for (int iCol = 0; iCol < nCol; iCol++) {
                if ( iCol != excludeCol ) {

                    if (!title.equals("No map title") && isMapLayout) {
                        ng.setColor(Color.black);
                        String label;
                        if (title.startsWith("Standard map title")) {
                            label = ADC.getCodeSel(3, iCol);
                            label = label.replace('\n',' ');
                        } else {
                            label = title;
                        }
                        ngText.drawString(label,
                               (int) ((x + xInterval / 2) *
                               sx / scaleTextX
                               - ngText.getFontMetrics()
                               .getStringBounds(label,ngText).getWidth() / 2),
                               (int) (60 *
                                (float) (yMaxp / 1000.) * sy / scaleTextY));
                    }
                    // Pixels per map unit that fit the zoomed map bounds into the slot less its
                    // margins on both axes: a 980-unit slot at sx 1 for a map 50000 units wide at
                    // zoom 1 gives 0.0196; the slot height less 220 units per 1000 limits it as
                    // well.
                    scale = Math.min(
                                (xInterval - 20/mCol * 
                                        (float)(xMaxp / 1000.))
                                      * sx / (wMap * zoom - xMap * zoom),
                            (yInterval - 220 * (float)(yMaxp / 1000.))
                                      * sy / (hMap * zoom - yMap * zoom) );
                    // Chosen so that map point zoomX lands mid-slot: xScale + (zoomX - xShift) *
                    // scaleX works out to xr plus the slot's left edge plus about half its width,
                    // and for y to yr plus half the slot height.
                    xScale[iCol] = xr + xInterval/2 - 10/mCol * 
                                    (float)(xMaxp / 1000.) - 
                                    (zoomX - xShift) * scale / sx +
                                    x + 10/mCol;
                    yScale[iCol] = yr + yInterval/2 - 110 * 
                                    (float)(yMaxp / 1000.) - 
                                    (zoomY - yShift) * scale / sy +
                                    110 * (float)(yMaxp / 1000.);
                    // Column box in logical units: starts 20 / mCol units in and 110 down, and is
                    // 220 units shorter than the slot.
                    mapRects[iCol] = new Rectangle((int) (x + 20/mCol * 
                                    (float)(xMaxp / 1000.)),
                                    (int) (y + 110 * yMaxp / 1000.),
                                    (int) (xInterval -  
                                            0/mCol * 
                                            (float)(xMaxp / 1000.)),
                                    (int) (yInterval - 220 * 
                                            (float)(yMaxp / 1000.)));
                    // The same box in map units, found by inverting the column's translate and
                    // scale; used to cull polygons.
                    mapRectsScaled[iCol] = new Rectangle(
                            (int) ((x + 20/mCol * 
                                    (float)(xMaxp / 1000.) - 
                                    xScale[iCol]) * sx / scale + 
                                    xShift),
                                    (int) ((y + 110 * (float)(yMaxp / 1000.) - 
                                            yScale[iCol]) * sy / scale + 
                                            yShift),
                                    (int) ((xInterval - 0/mCol * 
                                            (float)(xMaxp / 1000.)) * sx / 
                                            scale),
                                    (int) ((yInterval - 220 * 
                                            (float)(yMaxp / 1000.)) * 
                                            sy / scale));

                    determineShrink(); // determine shrinking in relation to sum
                    // of the values:
                    setShrinkToPolygons();
                    fillPolygons(iCol);
                    x += xInterval + 20/mCol;
                }
            }


            // Class legend for map layout or coloured flows; otherwise only the legend's outline
            // in white.
            if (isMapLayout ||
                    (AMC.getBoolean("ColorFlows") && isMapFlowLayout)) {
                AMC.draw(ng, ngText, sx / scaleTextX, sy / scaleTextY,
                        colorLegend);
            } else {
                ng.setColor(Color.white);
                ng.draw(colorLegend);
            }
            // Emboss covers the band from 13 % to 87 % of the image height, leaving title and
            // legend areas flat.
            if (AMC.getDouble("Emboss") != 0) {
                // emboss only the inner part of the image, without the border
                int left =  0;
                    int top = (int) (getBi().getHeight() * 0.13);
                    int width = getBi().getWidth();
                    int height = (int) (getBi().getHeight() * 0.74);
                    bi = AgpGeometryUtils.emboss(getBi(), left, top, width, height,
                            AMC.getFloat("Emboss"));
            }
        }

        // On screen the image is copied to the area of the last fill; when printing the drawing
        // already went into g.
        if ( ! isPrinting ) {
            // copy requested rectangle into shown image
        	Graphics ng2 = g.create();
            ng2.drawImage(getBi(), x2, y2, this);
            ng2.dispose();
        }
        setCursor(oldCursor);
    }

    /**
     * super.paintComponent clears the background, fill renders or copies the map, then children
     * are painted; this class's paintComponent (the rubber band) is not part of it and is called
     * directly by the drag handlers. Printing multiplies the size by iResMul.
     */
    public void paint( Graphics g ) {
    	super.paintComponent(g);

        Rectangle bounds = this.getBounds();
        if ( ! isPrinting ) {
        	fill( g, bounds.x, bounds.y, bounds.width, bounds.height );
        } else {
            fill( g, bounds.x, bounds.y,
                    bounds.width * AMC.getInt("iResMul"),
                    bounds.height * AMC.getInt("iResMul") );
        }
        super.paintChildren( g );
    }

    /**
     * Also used by fillPolygons during long renders; on screen the nested fill finds the image
     * already at the requested size and only copies it.
     */
    public void paintImmediately(int x, int y, int w, int h) {
    	Graphics g = getGraphics();
    	super.paintComponent(g);
        fill( g, x, y, w, h );
        super.paintChildren( g );
    }

    /**
     * Flow records of the current drawFlowMap call, over all column groups.
     */
    private Vector<QueryRecord> agpQueryRecords; 

    protected AgpDataCube getADC() {
        return ADC;
    }

    /**
     * Sets the rubber band's size to the drag point, which may be negative, and redraws it with
     * XOR.
     */
    private void updateSize(MouseEvent e) {
        Point p = SwingUtilities.convertPoint((Component) e.getSource(),
                new Point(e.getX(), e.getY()), this);
        int x = p.x;
        int y = p.y;

        currentRect.setSize(x - currentRect.x,
                y - currentRect.y);
        updateDrawableRect(getWidth(), getHeight());

        paintComponent(getGraphics());
    }

    /**
     * XOR outline of the previous box first, which erases it, then the current one; only runs once
     * a rubber band exists.
     */
    protected void paintComponent(Graphics g) {
        if (currentRect != null) {

            // Draw a rect to the screen following the recommended painting
            // practices by overriding paintComponent().
            g.setXORMode(Color.white); // Color of line varies
            // depending on image color

            g.drawRect(previousRectDrawn.x, previousRectDrawn.y,
                    previousRectDrawn.width - 1, previousRectDrawn.height - 1);

            g.setXORMode(Color.white); // Color of line varies
            // depending on image color

            g.drawRect(rectToDraw.x, rectToDraw.y,
                    rectToDraw.width - 1, rectToDraw.height - 1);

        }
    }

    /**
     * Raw rubber band in pixels, possibly with negative size; rectToDraw is its normalised,
     * clipped copy and previousRectDrawn the last one drawn, kept for erasing.
     */
    private Rectangle currentRect = null;
    private Rectangle rectToDraw = null;


    private Rectangle previousRectDrawn = new Rectangle();
    /**
     * Map-to-logical factors scale / sx and scale / sy, set per column in fillPolygons and reused
     * by highlight and getMouseRegion.
     */
    private double scaleX;
    private double scaleY;

    /**
     * Turns currentRect into a positive-size box within the component: x 100 with width -30 gives
     * x 71 and width 30; parts left of or above 0 and past the width or height are cut. The old
     * box goes to previousRectDrawn before the new one is stored.
     */
    private void updateDrawableRect(int compWidth, int compHeight) {
        int x = currentRect.x;
        int y = currentRect.y;
        int width = currentRect.width;
        int height = currentRect.height;

        // Make the width and height positive, if necessary.
        if (width < 0) {
            width = 0 - width;
            x = x - width + 1;
            if (x < 0) {
                width += x;
                x = 0;
            }
        }
        if (height < 0) {
            height = 0 - height;
            y = y - height + 1;
            if (y < 0) {
                height += y;
                y = 0;
            }
        }

        // The rectangle shouldn't extend past the drawing area.
        if ( (x + width) > compWidth) {
            width = compWidth -
                    x;
        }
        if ( (y + height) > compHeight) {
            height = compHeight - y;
        }

        if (rectToDraw != null) {
            previousRectDrawn.setBounds(rectToDraw.x,
                    rectToDraw.y,
                    rectToDraw.width,
                    rectToDraw.height);
            rectToDraw.setBounds(x, y, width, height);
        } else {
            rectToDraw = new Rectangle(x, y, width, height);
        }
    }

    public BufferedImage getBi() {
        return bi;
    }

    protected UserOptions getUserOptions() {
        return userOptions;
    }

    public AgpMapClasses getAMC() {
        return AMC;
    }

    public void setAMC(AgpMapClasses aMC) {
        AMC = aMC;
    }

    /**
     * A null image forces the next fill to render from scratch.
     */
    public void setBi(BufferedImage bi) {
        this.bi = bi;
    }


}
