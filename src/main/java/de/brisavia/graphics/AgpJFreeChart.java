/*
 * Builds an interactive chart of the data cube behind an AgpDataView, picking scatter-plot
 * matrices, histograms, heat maps, deviation bands, box plots, spider, pie, bar, waterfall, line
 * or area charts from the view's draw-mode string. init reads the view's starting indexes and
 * dimension lengths, fills JFreeChart datasets, axes and renderers for the chosen mode, then
 * applies shared styling and wraps the result in a new ChartPanel with popup actions. Settings
 * come from the defaults map through the inherited getters, and the palette in paints colours
 * every mode. The mouse callbacks toggle item labels and record right-click points that
 * changeSubPlotWeight uses to resize subplots. The heat map orders rows through the inner Row and
 * Directive sorting state, and scatter cells get least-squares lines, t-table prediction bands and
 * moving averages through addReg and the regression fields.
 */
package de.brisavia.graphics;

import de.brisavia.map.AgpMapClasses;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.utils.AgpHashTableBuilder;
import de.brisavia.utils.AgpPropertyHandler;
import de.brisavia.utils.ImageSelection;
import de.brisavia.vectorGraphics.AgpGraphicsExportDialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.CategoryLabelEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.labels.BoxAndWhiskerToolTipGenerator;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.StandardXYZToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlotExt;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CombinedDomainXYPlotExt;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.LineRenderer3D;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.category.WaterfallBarRenderer;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYBlockRendererExt;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.function.Function2D;
import org.jfree.data.function.LineFunction2D;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;
import org.jfree.data.time.MovingAverage;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;
import org.jfree.data.xy.YIntervalSeries;
import org.jfree.data.xy.YIntervalSeriesCollection;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.StandardGradientPaintTransformer;
import org.jfree.ui.TextAnchor;
import org.jfree.util.TableOrder;

public class AgpJFreeChart extends
        AgpPropertyHandler implements ChartMouseListener, MouseListener {

    /**
     * Default string value for each setting the chart reads; the constructor installs it through
     * setDefaultProps, getKeys exposes its key set, and init parses entries with getInt,
     * getBoolean and getFloat. Percent-style entries are turned into fractions in init:
     * FontSizeRelative 60 scales a 20 pt view font to 20 * 60 / 100 = 12 pt, and a
     * ForegroundTransparency of 10 becomes an alpha of (100 - 10) * 0.01 = 0.9.
     */
    public static final HashMap<String, String> defaults =
        AgpHashTableBuilder.build(
        		"FontSizeRelative", "60",
                "zerosAsMissingValues", "false",
                "blueishColors", "false",
                "showMarkers", "false",
                "showMarkers90", "false",
                "showMarkers95", "false",
                "domainGridLinesVisible", "true",
                "rangeGridLinesVisible", "true",
               "showAxisTitles", "true",
               "ShowlastColumn", "true",
                "commonRange", "false",
                "autoRangeIncludesZero", "true",
                "nBins", "0",
                "nBinsScatter", "0",
                "dotSize", "1",
                "showRegressionLine", "true",
                "show95PredBand", "true",
                "show90PredBand", "true",
                "show75PredBand", "true",
                "show50PredBand", "true",
                "showMovg", "true",
                "flipScatter", "false",
                "showDensPlots", "true",
                "quantile", "50",
                "nQuantiles", "20",
                "spiderChartMaxAxis", "6",
                "spiderChartMaxObs",  "5",
                "SpiderChartFilled", "true",
				"SpiderChartForegroundTransparency", "10",
				"pieChartMaxPlots", "10",
				"pieChartMaxPies", "25",
				"pieChartLabelMinimum", "5",
				"PieChart3D", "true",
				"PieChartSimpleLabels", "false",
				"PieChartCircular", "false",
				"PieChartForegroundTransparency", "20",
				"barChartMaxPlots", "4",
				"barChartMaxDomains", "10",
				"barChartmaxSeries", "5",
				"barChart3D", "true",
				"barChartStacked", "false",
				"barChartVertical", "true",
				"BarChartCylinder", "false",
				"BarChartForegroundTransparency", "10",
				"barChartDrawOutline", "false",
				"barChartDrawShadow", "false",
				"barChartFilledBars", "true",
				"LineChartMaxObs", "40",
				"LineChartMaxPlots", "5",
				"LineChartMaxSeries", "10",
				"LineChart3D", "false",
				"LineChartVertical", "true",
				"strokeWidth", "2f",
				"LineChartDrawLines", "true",
				"LineChartDrawShapes", "true",
				"LineChartForegroundTransparency", "0",
				"LineChartCumulative", "false",
				"LineChartSort", "false",
				"LineChartCumulativeMean", "false",
				"iResMul", "1",
				"HistogramRangeCorrUp", "0",
				"HistogramRangeCorrLo", "0",
				"LogAxis", "false"
				);

	/**
	 * Palette that every mode cycles through by series index modulo its length; the density colour
	 * ramps and regression colours also take their hue from it, so entries are cast to Color
	 * there.
	 */
	private Paint[] paints = ChartColor.createDefaultPaintArray();

	/**
	 * Stores the given array reference; the new palette only shows in charts that init builds
	 * afterwards, because paints are copied into renderers at build time.
	 */
	public void setPaints(Paint[] paints) {
		this.paints = paints;
	}

	public Paint[] getPaints() {
		return paints;
	}

    /**
     * Returns the key set of the static defaults map, so every instance reports the same keys
     * regardless of values set later.
     */
    @Override
    public Collection<String> getKeys() {
        return defaults.keySet();
    }

    /**
     * Installs defaults and a placeholder panel around an empty combined XY plot, so getChartPanel
     * and copyToClipboard have a component before init runs.
     */
    public AgpJFreeChart() {
        super();
        className="AgpJFreeChart";
        setDefaultProps(defaults);
        // Local variable that shadows the field; the field stays null until init assigns it, and
        // the mouse and weight handlers read the field.
        JFreeChart jFreeChart =
            new JFreeChart("", null, new CombinedDomainXYPlot(),
                          true);
        // The five flags switch on the properties, save, print, zoom and tooltip features of the
        // panel's built-in popup and behaviour.
        chartPanel = new ChartPanel(jFreeChart, true, true, true, true, true);
    }

    /**
     * Chart built by the most recent init; chartMouseClicked and changeSubPlotWeight dereference
     * it, and both are only wired up by init.
     */
    private JFreeChart jFreeChart = null;
    /**
     * Replaces the field only; the chart shown by chartPanel stays the one it was constructed
     * with.
     */
    protected void setJFreeChart(JFreeChart jFreeChart){
        this.jFreeChart=jFreeChart;
    }

    /**
     * Replaced by a fresh panel at the end of each init, so a panel obtained earlier through
     * getChartPanel keeps showing the older chart.
     */
    private ChartPanel chartPanel = null;
    private CategoryPlot cPlot = null;
    /**
     * Set from the view in init; export, sortAndOrCumulate and the Row snapshots read it, so they
     * need init to have run first.
     */
    protected AgpDataCube agpDataCube;
    /**
     * Source of the draw mode, fonts, number format and first table index used throughout init.
     */
    private AgpDataView ADVTparent;


    /**
     * Copies the panel as a bitmap of its current on-screen size to the system clipboard; failures
     * while setting the clipboard are printed and otherwise ignored.
     */
    public void copyToClipboard() {
        final int w = chartPanel.getSize().width;
        final int h = chartPanel.getSize().height;
        // Component.createImage only returns an image for a displayable component, so this needs
        // the panel to be shown with a nonzero size.
        BufferedImage bi = (BufferedImage) chartPanel.createImage(w, h);
        // Painting the panel into the image's graphics produces the pixels handed to
        // ImageSelection.
        Graphics2D g = bi.createGraphics();
        chartPanel.paint(g);
        try {
            ImageSelection imgSel = new ImageSelection(bi);
            // A null owner means nothing is notified when another program later replaces the
            // clipboard contents.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel,
                null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes the user's ini properties, the current panel and this handler to the export dialog;
     * agpDataCube must be set, so init has to run first.
     */
    public void export() {

        // load dialog
        Properties props = agpDataCube.getAgpGUIInterface().getAgpCapriIniFile();
        AgpGraphicsExportDialog export = new AgpGraphicsExportDialog();
        export.setUserProperties(props);
        export.export(chartPanel, this);
    }

    /**
     * Longest dashes; used for the 5 % and 95 % quantile lines in Deviation mode.
     */
    private BasicStroke dashed95 = new BasicStroke(1.5f, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_MITER, 30.0f, new float[] { 30.0f }, 0.0f);
    /**
     * Medium dashes; used for the 10 % and 90 % quantile lines in Deviation mode.
     */
    private BasicStroke dashed90 = new BasicStroke(1.5f, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_MITER, 20.0f, new float[] { 20.0f }, 0.0f);
    /**
     * Short dashes; used for median and quartile lines in Deviation mode and for Q1 and Q3 markers
     * on histograms.
     */
    private BasicStroke dashed = new BasicStroke(1.5f, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_MITER, 10.0f, new float[] { 10.0f }, 0.0f);
    /**
     * Round dots; used for the mean line in Deviation mode, median markers on histograms and
     * weak-stroke moving averages.
     */
    private BasicStroke dotted = new BasicStroke(1.5f, BasicStroke.CAP_ROUND,
        BasicStroke.JOIN_ROUND, 1.0f, new float[] { 2.0f }, 0.0f);

    /**
     * Rebuilds the whole chart for the view's current draw mode, then replaces chartPanel and
     * fills its popup menu. Each call starts from fresh datasets and renderers; the only state
     * carried between calls is paints, the sort directives and the fields set here.
     */
    public void init(final AgpDataView dataView) {
        ADVTparent = dataView;
        agpDataCube = ADVTparent.getAgpDataCube();
        // Called before any dimension length, code or value is read from the cube below.
        agpDataCube.setUpEvalDims();
        final DecimalFormat DF = ADVTparent.getDF();
        // The help ID is registered only when a GUI interface exists, so init also runs without
        // one.
        if (ADVTparent.getMyAgpSpread().getAgpGUIInterface()!=null) ADVTparent.getMyAgpSpread().getAgpGUIInterface().setHelpId(chartPanel, "Exploitation.graphView");
        Font font = ADVTparent.getFont();
        // Example: a 20 pt view font with FontSizeRelative 60 gives 1200 / 100.0f = 12.0 pt for
        // every axis, label and title built below.
        float newFontSize = font.getSize() * getInt("FontSizeRelative") / 100.0f;
        Font newFont = font.deriveFont(newFontSize);
        chartPanel.setFont(newFont);
        // The first-index array is laid out as outer row, inner row, column, inner column,
        // matching dimensions 0, 1, 2 and 3 in the getViewDimLen and getCodeSel calls.
        int iRow = ADVTparent.getFirstTableIndex()[0];
        int startCol = ADVTparent.getFirstTableIndex()[2];
        int startInnerRow = ADVTparent.getFirstTableIndex()[1];
        int startInnerCol = ADVTparent.getFirstTableIndex()[3];
        // Clamped to at least 1 so column loops still run once when dimension 2 is empty; the
        // column key then stays the empty string.
        int nCol = Math.max(1,agpDataCube.getViewDimLen(2));
        int nInnerCol = agpDataCube.getViewDimLen(3);
        int nInnerRow = agpDataCube.getViewDimLen(1);
        // Centred labels are also used as the fallback, so bar labels stay centred when they do
        // not fit.
        ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.CENTER,TextAnchor.CENTER,TextAnchor.CENTER, 0.0);
        ItemLabelPosition fallBackPosition = position;

        // Only the HeatMap branch assigns these; they set the range of its colour legend.
        double minVal = 0.0;
        double maxVal = 0.0;

        // Scatter plots and Histogram share this branch: both lay out a square grid of subplots
        // over pairs of outer rows, and Histogram keeps only the diagonal cells.
        if (ADVTparent.getDrawmode().equalsIgnoreCase("Scatter plots") || ADVTparent.getDrawmode().equalsIgnoreCase("Histogram")) {

            // Helper that extracts the observations of the currently selected outer row; it is
            // configured here before the first getObsAsDoubles call below.
            final AgpMapClasses helpDataSet = new AgpMapClasses(agpDataCube);
            helpDataSet.putBoolean("ZerosAsMissingValues",getBoolean("zerosAsMissingValues"));

            helpDataSet.ini(1, false);
            helpDataSet.setStoreOutlierValues(true);
            // Caps on observations and series: with startInnerCol 0, 100 inner columns and
            // LineChartMaxObs 40, inner columns 0..39 are used; the column range keeps at least
            // one column.
            int endInnerCol = Math.min(nInnerCol, startInnerCol + getInt("LineChartMaxObs"));
            int endCol = Math.max(Math.min(nCol, startCol + getInt("LineChartMaxSeries")),startCol+1);
            // Example: iRow 0, limit 5 and 3 rows give max(min(0+5,3), 1) = 3. At least one row is
            // always used.
            int mRow = Math.max(Math.min(iRow + getInt("lineChartMaxPlots"), agpDataCube.getViewDimLen(0)),iRow+1);
            // One slot per ordered row pair (jRow1, jRow), indexed by iPlot in the same loop order
            // in the build and styling passes. Example: 3 rows give 9 slots, and Histogram fills
            // only slots 0, 4 and 8.
            final XYPlot[] SP = new XYPlot[(mRow - iRow)*(mRow - iRow)];
            final NumberAxis[] NA = new NumberAxis[(mRow - iRow)*(mRow - iRow)];

            final NumberAxis[] NA1 = new NumberAxis[(mRow - iRow)*(mRow - iRow)];
            XYBarRenderer[] BR = new XYBarRenderer[(mRow - iRow)*(mRow - iRow)];

            CategoryAxis domainAxis = new CategoryAxis(agpDataCube.getTextViewDim(3));
            domainAxis.setLabelFont(chartPanel.getFont());
            domainAxis.setTickLabelFont(chartPanel.getFont());
            domainAxis.setMaximumCategoryLabelLines(2);

            // Scatter grids use the default orientation here; histograms take theirs from
            // BarChartVertical and can share one domain axis when commonRange is set.
            CombinedDomainXYPlotExt plot;
            if (ADVTparent.getDrawmode().equalsIgnoreCase("Scatter plots"))
            	plot = new CombinedDomainXYPlotExt();
            else {
            	PlotOrientation orientation;
            	if (getBoolean("BarChartVertical")) orientation = PlotOrientation.VERTICAL;
            	else orientation = PlotOrientation.HORIZONTAL;
                plot = new CombinedDomainXYPlotExt(orientation);
                plot.setCommonDomainAxis(getBoolean("commonRange"));

            }

            HistogramDataset dataSet = null;

            // Per-row axis bounds for the histogram range corrections, indexed by absolute row
            // number, hence length mRow; both start at 0, so zero stays inside the range.
            double[] maxRangeVal = new double[mRow];
            double[] minRangeVal = new double[mRow];
            // Rows whose subplot has already been created; later subplots for the same jRow1 hide
            // their series from the legend so each series is listed once.
            Vector<Integer> storedRows = new Vector<Integer>();

            // First pass caches every row's observations under "column inner-column row" so the
            // pair loops below can combine any two rows without reading the cube again.
            Hashtable<String,double[]> xySeriesHash = new Hashtable<String,double[]>();
            for (int jRow = iRow; jRow < mRow; jRow++) {
                // rrKey names the outer row and becomes the last part of the cache key.
                String rrKey = agpDataCube.getCodeSelRaw(0, jRow);
                for (int iCol = startCol; iCol < endCol; iCol++) {
                    try {
                        String columnKey = "";
                        if (agpDataCube.getViewDimLen(2) > 0)
                            columnKey = agpDataCube.getCodeSelRaw(2, iCol);
                        for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol; iInnerCol++) {
                            String rowKey = agpDataCube.getCodeSelRaw(3, iInnerCol);
                            // Selects outer row jRow in the cube before the helper reads
                            // observations.
                            agpDataCube.setIndexSel(0, jRow);
                            double[] obs = helpDataSet.getObsAsDoubles();
                            // A null observation array ends init at once, before any chart or
                            // panel is built, so the previous panel stays in use.
                            if (obs == null)
                                return;
                            String key = columnKey + " " + rowKey+ " " + rrKey;
                            xySeriesHash.put(key, obs);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Box-and-whisker summaries from the histogram cells, keyed by both axis titles plus
            // column and inner-column codes; the styling pass rebuilds the same key to place mean,
            // median and quartile markers.
            HashMap<String,BoxAndWhiskerItem> items = new HashMap<String,BoxAndWhiskerItem>();

            // iPlot is advanced before the diagonal test so skipped pairs still use up their slot
            // and the numbering matches the styling pass.
            int iPlot=-1;
            for (int jRow1 = iRow; jRow1 < mRow; jRow1++) {
                for (int jRow = iRow; jRow < mRow; jRow++) {
                	iPlot++;
	            // Histogram mode skips off-diagonal pairs; Scatter mode keeps them all, and its
	            // diagonal cells fall through to the histogram code further below.
	            if (jRow != jRow1 && !ADVTparent.getDrawmode().equalsIgnoreCase("Scatter plots")) continue;

                    XYDataset xySeriesData = new XYSeriesCollection();

                    // A bar renderer is prepared for every cell but is only attached when a
                    // histogram is drawn as filled or outlined bars.
                    BR[iPlot] = new XYBarRenderer();
                    // Outlines are drawn whenever bars are unfilled or outlines are requested.
                    if (!getBoolean("BarChartFilledBars") || getBoolean("BarChartDrawOutline")) BR[iPlot].setDrawBarOutline(true);
                    BR[iPlot].setShadowVisible(getBoolean("BarChartDrawShadow"));
                    // Without the 3D option the flat StandardXYBarPainter replaces the default
                    // painter.
                    if (!getBoolean("BarChart3D")) {
                        BR[iPlot].setBarPainter(new StandardXYBarPainter());
                    }

                    // The first subplot of each jRow1 keeps its legend entries; repeats are
                    // hidden.
                    if (storedRows.contains(jRow1))
                        BR[iPlot].setBaseSeriesVisibleInLegend(false);
                    storedRows.add(jRow1);

	            // Title of the vertical axis, from the code of jRow1 or the name of dimension 1
	            // when that code is empty.
	            String axisText = agpDataCube.getCodeSelRaw(0, jRow1-iRow);
	            if (axisText.isEmpty()) axisText = agpDataCube.getTextViewDim(1);
	            // Kept before titles may be blanked, because it is part of the key into items.
	            final String axisText1=axisText;
	            if (!getBoolean("showAxisTitles")) axisText = "";

                // NA is the range axis for row jRow1; it is logarithmic only off the diagonal,
                // since diagonal cells plot relative frequencies.
                if (getBoolean("LogAxis") && jRow != jRow1){
	                NA[iPlot] = new LogarithmicAxis(axisText);
	                ((LogarithmicAxis)NA[iPlot]).setAllowNegativesFlag(true);
	            }
	            else{
	                NA[iPlot] = new NumberAxis(axisText);
	            }
	            NA[iPlot].setLabelFont(chartPanel.getFont());
	            NA[iPlot].setTickLabelFont(chartPanel.getFont());
	            NA[iPlot].setLabelFont(chartPanel.getFont());
	            NA[iPlot].setTickLabelFont(chartPanel.getFont());
	            // Reads the key "AutoRangeIncludesZero", while the defaults map spells it
	            // "autoRangeIncludesZero".
	            NA[iPlot].setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));

	            // Title of the horizontal axis NA1, taken from row jRow in the same way.
	            axisText = agpDataCube.getCodeSelRaw(0, jRow-iRow);
	            if (axisText.isEmpty()) axisText = agpDataCube.getTextViewDim(1);
	            final String axisText2=axisText;
	            if (!getBoolean("showAxisTitles")) axisText = "";
	            // NA1 becomes logarithmic whenever LogAxis is set, including diagonal histogram
	            // cells, with negative values allowed.
	            if (getBoolean("LogAxis")){
	            	NA1[iPlot] = new LogarithmicAxis(axisText);
	            	((LogarithmicAxis)NA1[iPlot]).setAllowNegativesFlag(true);
	            }
	            else
	            	NA1[iPlot] = new NumberAxis(axisText);
	            NA1[iPlot].setLabelFont(chartPanel.getFont());
	            NA1[iPlot].setTickLabelFont(chartPanel.getFont());
	            NA1[iPlot].setLabelFont(chartPanel.getFont());
	            NA1[iPlot].setTickLabelFont(chartPanel.getFont());
	            NA1[iPlot].setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));

                    // Off-diagonal scatter cell: x values come from row jRow, y values from row
                    // jRow1.
                    if (jRow != jRow1 && ADVTparent.getDrawmode().equalsIgnoreCase("Scatter plots")) {

                        XYDotRenderer DR  = null;
                        XYBlockRendererExt BB = null;
                        // Cells on one side of the diagonal show density blocks with strong
                        // strokes, the other side shows dots; flipScatter swaps the sides. Example
                        // without flip: jRow 2, jRow1 0 gives blocks, and jRow 0, jRow1 2 gives
                        // dots.
                        boolean XYBlocksAndStrongStroke = (getBoolean("flipScatter")) ?
                        		(jRow < jRow1) : (jRow > jRow1);

                        // Prediction bands are only drawn on the dot side.
                        boolean addPredBand=!XYBlocksAndStrongStroke;

                        // Block cells render a binned XYZ dataset; dot cells render the raw points
                        // with dotSize-pixel dots.
                        if (XYBlocksAndStrongStroke){
                        	BB = new XYBlockRendererExt();
                        }
                        else{
                        	DR = new XYDotRenderer();
	                        DR.setDotHeight(getInt("dotSize"));
	                        DR.setDotWidth(getInt("dotSize"));
                        }

                        // One series per column and inner-column pair, named by those two codes.
                        for (int iCol =startCol;iCol < endCol; iCol++){
                            try {
                                String columnKey = "";
                                if (agpDataCube.getViewDimLen(2) > 0)
                                    columnKey = agpDataCube.getCodeSelRaw(2, iCol);
                                for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol; iInnerCol++) {
                                    String rowKey = agpDataCube.getCodeSelRaw(3, iInnerCol);
                                    // With autoSort and duplicate x values both off, addOrUpdate
                                    // keeps one point per x: x values 1, 1 with y 3, 5 leave the
                                    // single point (1, 5).
                                    XYSeries xy = new XYSeries(columnKey + " " + rowKey,false,false);
                                    String rrKey = agpDataCube.getCodeSelRaw(0, jRow);
                                    // Observations of the two rows are paired by index; a missing
                                    // cache entry or a shorter y array raises an exception that
                                    // the catch below prints, dropping the remaining series of
                                    // that column.
                                    double[] x = xySeriesHash.get(columnKey + " " + rowKey+ " " + rrKey);
                                    rrKey = agpDataCube.getCodeSelRaw(0, jRow1);
                                    double[] y = xySeriesHash.get(columnKey + " " + rowKey+ " " + rrKey);
                                    for (int k = 0; k < x.length; k++) {
                                        // With zeros treated as missing, a pair is dropped when
                                        // either coordinate is zero.
                                        if (getBoolean("zerosAsMissingValues") && (x[k] == 0 || y[k] == 0))
                                            continue;
                                        xy.addOrUpdate(x[k], y[k]);
                                    }

                                    // Empty series are not added, so getSeriesCount below counts
                                    // only series with points.
                                    if (!xy.isEmpty()) {
                                        ((XYSeriesCollection) xySeriesData).addSeries(xy);
                                    }
                                }
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }
                        // The dot side plots raw points; the block side plots a binned XYZ dataset
                        // whose z value is the series index plus the share of observations in the
                        // cell.
                        if (!XYBlocksAndStrongStroke && xySeriesData.getSeriesCount() != 0) {
                         // plot points
                            SP[iPlot] = new XYPlot(xySeriesData, NA1[iPlot],NA[iPlot], DR);
                        } else if (XYBlocksAndStrongStroke && xySeriesData.getSeriesCount() != 0) {
                         // plot blocks
                            DefaultXYZDataset dDataSet = XYObs.getXZBins((
                            		XYSeriesCollection) xySeriesData,
                            		getInt("nBinsScatter"));
                        	// Blocks are coloured through a lookup scale with one unit-wide band
                        	// of shades per series.
                        	int nSeries = dDataSet.getSeriesCount();
                            // The block size is read from XYObs after the binning call; with
                            // showDensPlots off no paint scale is set.
                            if(nSeries > 0 && getBoolean("showDensPlots")){
                            	BB.setBlockHeight(XYObs.getDeltaY());
                            	BB.setBlockWidth(XYObs.getDeltaX());
                            	// The scale covers 0..nSeries and falls back to white for z values
                            	// outside any added step.
                            	LookupPaintScale scale  = new LookupPaintScale(0, 1.0 * nSeries, Color.white);
                            	for (int iSeries = 0; iSeries < nSeries; iSeries++) {
                            		// Each series' ramp uses the hue of its palette colour; the
                            		// cast requires palette entries to be Color objects.
                            		float[] hsb = getHsb((Color) getPaints()[iSeries % getPaints().length]);
	                                // About a hundred steps per series: z = iSeries + x picks the
	                                // shade for a cell holding share x of that series.
	                                for (float x=0;x<=1;x+=0.01f){
	                                	Paint p;
	                                	// Denser cells get more saturated and darker: x 0.25 gives
	                                	// saturation min(1, 0.5 + 0.05) = 0.55 and brightness 1 -
	                                	// 0.0625 = 0.9375, while x 0 stays white.
	                                	if (x!=0){
		                                	float saturation=  (float) Math.min(1.0, Math.sqrt(x)+0.05f);
		                                	float brightness = Math.max(0,1f-x*x);
		                                	p = Color.getHSBColor(hsb[0], saturation, brightness);
	                                    }
		                                else
		                                	p = Color.white;
	                                	// Steps for series k occupy k..k+1, so several series
	                                	// share one scale without overlapping.
	                                	scale.add((double) x + iSeries, p);
	                                }
                            		BB.setSeriesStroke(iSeries, null);
                            	}
                            	// The scale is set only when there are series and density plots
                            	// are enabled.
                            	BB.setPaintScale(scale);
                            }
                         // setup derived dataset
                            if (nSeries > 0) SP[iPlot] = new XYPlot(dDataSet, NA1[iPlot],NA[iPlot], BB);
                        }
                        // Regression lines, bands and moving averages are added on both sides of
                        // the diagonal; addReg draws block-side lines stronger and adds bands only
                        // when addPredBand is set.
                        if (xySeriesData.getSeriesCount() != 0) {
                         // add regress line and prediction bands
                        	if(getBoolean("showRegressionLine") || getBoolean("show50PredBand") || getBoolean("show75PredBand") || getBoolean("show90PredBand") || getBoolean("show95PredBand") ||getBoolean("showMovg")){
	                           final XYPlot curPlot = SP[iPlot];
	                           // The slot is null when binning produced no series, so no overlay
	                           // is added.
	                           if (curPlot != null)
                               addReg(curPlot, (XYSeriesCollection)xySeriesData, XYBlocksAndStrongStroke, addPredBand);
                        	}
                        }
                    } else {
                        // Diagonal cell: a relative-frequency histogram of row jRow for each
                        // column and inner column.
                        dataSet = new HistogramDataset();
                        // RELATIVE_FREQUENCY makes the bar heights of each series sum to 1.
                        dataSet.setType(HistogramType.RELATIVE_FREQUENCY);
                        try {
                            for (int iCol = startCol; iCol < endCol; iCol++) {
                                String columnKey = "";
                                if (agpDataCube.getViewDimLen(2) > 0)
                                    columnKey = agpDataCube.getCodeSelRaw(2, iCol);
                                for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol; iInnerCol++) {
                                    String rowKey = agpDataCube.getCodeSelRaw(3, iInnerCol);
                                    String rrKey = agpDataCube.getCodeSelRaw(0, jRow);
                                    // Auto-sorted by x; used for the curve drawn instead of bars.
                                    XYSeries xy = new XYSeries(rowKey,true);
                                    double[] obs = xySeriesHash.get(columnKey + " " + rowKey+ " " + rrKey);
                                    // obs is in row order, so the bounds are read from an
                                    // ascending copy. The corrections drop
                                    // that many values from the top and bottom of the axis range,
                                    // clamped to length-1. Example: 100 observations with corUp 2
                                    // put the upper bound at the 98th smallest. The range starts at 0, so
                                    // zero always stays inside it.
                                    int corUp = getInt("HistogramRangeCorrUp");
                                    corUp = Math.min(corUp, obs.length-1);
                                    int corLo = getInt("HistogramRangeCorrLo");
                                    corLo = Math.min(corLo, obs.length-1);
                                    double[] sortedObs = obs.clone();
                                    Arrays.sort(sortedObs);
                                    maxRangeVal[jRow] = Math.max(maxRangeVal[jRow], sortedObs[obs.length-1-corUp]);
                                    minRangeVal[jRow] = Math.min(minRangeVal[jRow], sortedObs[corLo]);
                                    if (obs!=null && obs.length!=0) {
                                        // Bin count: with nBins 0 it is obs.length / 5 limited to
                                        // 1..100, then capped by the observation count. Example:
                                        // 37 observations give 7 bins, 1000 give 100, 3 give 1.
                                        int mBins = getInt("nBins");
                                        if (getInt("nBins")==0)
                                            mBins = Math.max(1,Math.min(obs.length/5, 100));
                                        mBins = Math.min(obs.length,mBins);
                                        // The series key joins column and inner-column codes;
                                        // addSeries bins the raw observations into mBins bins
                                        // between their minimum and maximum.
                                        dataSet.addSeries(columnKey + " " + rowKey, obs, mBins);
                                        // Index of the series just added, used to read back its
                                        // bins.
                                        int nSeries = dataSet
                                                      .getSeriesCount();
                                        // Carries the running value between bins for the curve
                                        // below.
                                        double lastY=0;
                                        // Unfilled bars without outline turn the histogram into a
                                        // spline through the bin start points.
                                        if (!getBoolean("barChartFilledBars") && !getBoolean("barChartDrawOutline")) {
                                            double y;
                                            for (int k = 0;k < dataSet.getItemCount(nSeries-1); k++){
                                                y = dataSet.getStartY(nSeries-1, k).doubleValue();
                                                // In cumulative mode each point holds the total of
                                                // the bins before it: frequencies 0.2, 0.5, 0.3 give
                                                // points 0, 0.2 and 0.7. Otherwise each point is
                                                // that bin's own frequency.
                                                if (getBoolean("lineChartCumulative"))
                                                    y = y+lastY;
                                                else
                                                	lastY = y;
                                                xy.add(dataSet.getStartX(nSeries-1, k),lastY);
                                                lastY = y;
                                            }
                                        }
                                    }
                                    // The curve series only joins the plot dataset when the curve
                                    // form is active and it has points.
                                    if (!getBoolean("BarChartFilledBars") && !getBoolean("BarChartDrawOutline") && !xy.isEmpty())
    	                                ((XYSeriesCollection) xySeriesData).addSeries(xy);
                                    // Summary used for the mean, median and quartile markers; its
                                    // key is built from the unblanked axis titles.
                                    BoxAndWhiskerItem item1 = helpDataSet.generateItem();
                                    items.put(axisText1 + " " + axisText2 + " " + columnKey + " " + rowKey,item1);
                                }
                            }
                        } catch (Exception e1) {
                        }

                        // The catch above is empty, so an exception leaves dataSet with only the
                        // series added before it.
                        if (getBoolean("BarChartFilledBars") || getBoolean("BarChartDrawOutline")){
                            // Only non-empty histograms get a subplot; a null slot is skipped in
                            // the styling pass.
                            if (dataSet.getSeriesCount() > 0)
	                            SP[iPlot] = new XYPlot(dataSet, NA1[iPlot],NA[iPlot], BR[iPlot]);
	                        }
                        else {
                            // Spline renderer for the curve form, with white-filled shapes and a
                            // 2-pixel stroke per inner-column series.
                            XYItemRenderer LR = new XYSplineRenderer();
                            ((XYSplineRenderer)LR).setBaseLinesVisible(getBoolean("LineChartDrawLines"));
                            ((XYSplineRenderer)LR).setBaseShapesVisible(getBoolean("LineChartDrawShapes"));
        				 	((XYSplineRenderer)LR).setUseFillPaint(true);
        				 	((XYSplineRenderer)LR).setBaseFillPaint(Color.white);
                            for(int iInnerCol = startInnerCol; iInnerCol < endInnerCol; iInnerCol++)
                                LR.setSeriesStroke(iInnerCol - startInnerCol, new BasicStroke(2.0f));
                            SP[iPlot] = new XYPlot(xySeriesData, NA1[iPlot],NA[iPlot], LR);
                        }
                    	// The vertical axis label is cleared on every histogram, and on diagonal
                    	// cells of a scatter grid unless commonRange is set.
                    	if (!ADVTparent.getDrawmode().equalsIgnoreCase("Scatter plots") || !getBoolean("commonRange"))
                    		NA[iPlot].setLabel("");
                    }
                    // Shared styling for every cell that produced a subplot.
                    if (SP[iPlot] != null){
	                    // Example: BarChartForegroundTransparency 10 gives an alpha of 0.9.
	                    SP[iPlot].setForegroundAlpha((100.0f - getInt("BarChartForegroundTransparency")) * 0.01f);
	                    SP[iPlot].setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
	                    SP[iPlot].setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
	                    SP[iPlot].setForegroundAlpha((100.0f - getInt("BarChartForegroundTransparency")) * 0.01f);
	                    SP[iPlot].setRangeZeroBaselineVisible(true);
	                    SP[iPlot].setDomainZeroBaselineVisible(true);
	                    // Each subplot joins the combined plot with weight 1; the weight menu can
	                    // change weights later.
	                    plot.add(SP[iPlot], 1);
                    }
                }
            }

            // The combined plot's own domain axis is styled when it has one.
            NumberAxis rangeAxis = (NumberAxis)plot.getDomainAxis();
            if (rangeAxis != null){
                rangeAxis.setLabelFont(chartPanel.getFont());
                rangeAxis.setTickLabelFont(chartPanel.getFont());
                rangeAxis.setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));
            }

            // Orientation is applied to the combined plot here for both scatter and histogram
            // grids.
            if (getBoolean("BarChartVertical")) plot.setOrientation(PlotOrientation.VERTICAL);
            else plot.setOrientation(PlotOrientation.HORIZONTAL);

            // The domain crosshair follows the domain gridline setting.
            plot.setDomainCrosshairVisible(getBoolean("domainGridLinesVisible"));
            final String DEFAULT_TOOL_TIP_FORMAT = "Series: {0} Value: {1} Nobs: {2}";
            // One colour per inner column, filled as the subplots are styled.
            Paint[] seriesPaint = new Paint[endInnerCol-startInnerCol];
            iPlot=-1;
            // Reset so the styling loop creates the chart; the check after the loop covers grids
            // where every slot is null.
            jFreeChart=null;

            // Walks the same pair order as the build pass, so iPlot points at the same slots.
            for (int jRow1 = iRow; jRow1 < mRow; jRow1++) {
                for (int jRow = iRow; jRow < mRow; jRow++) {
                iPlot++;
                // Cells that produced no subplot are skipped.
                if (SP[iPlot] == null) continue;
                XYItemRenderer cir = SP[iPlot].getRenderer();

                // Domain bounds come from the per-row extremes gathered while building histograms,
                // indexed by the x row jRow.
                ValueAxis r = SP[iPlot].getDomainAxis();
                // A nonzero correction replaces the automatic bound; with a correction of 0 the
                // axis keeps its automatic range.
                if (getInt("HistogramRangeCorrUp") != 0)
                	r.setUpperBound(maxRangeVal[jRow]);
                if (getInt("HistogramRangeCorrLo") != 0)
                	r.setLowerBound(minRangeVal[jRow]);

                // Block cells get XYZ tooltips showing the cell share of the series as a
                // percentage.
                if (cir instanceof XYBlockRendererExt){
                	cir.setBaseToolTipGenerator(new StandardXYZToolTipGenerator(
                			"Series: {0},XY: {1},{2}, Nobs: {3}%",
                			ADVTparent.getDF(),ADVTparent.getDF(),new DecimalFormat("0.00")){

						private static final long serialVersionUID = 1L;
						// Two decimals for the percentage.
						DecimalFormat zFormat = new DecimalFormat("0.00");

			            public String generateLabelString(XYDataset dataset, int series,
			                    int item) {
			                    Object[] items = createItemArray((XYZDataset)dataset, series, item);
			                    // the z value holds the series index plus the share of observations
			                    Double z = (Double) ((XYZDataset)dataset).getZ(series, item);
			                    // Example: z 2.37 in series 2 gives (2.37 - 2) * 100, shown as
			                    // 37.00.
			                    items[3] = zFormat.format((z-series)*100);
			                    return MessageFormat.format(getFormatString(), items);
			            }
                	});
                }
                else{
                	// Dot, bar and spline cells show the series key with x and y formatted by the
                	// view's number format.
                	cir.setBaseToolTipGenerator(new StandardXYToolTipGenerator(
                			"Series: {0} Value: {1} Nobs: {2}",DF,DF));
	                // Item labels use the same three fields; they stay hidden until toggled by a
	                // click.
	                StandardXYItemLabelGenerator generator = new StandardXYItemLabelGenerator("{0} {1} {2}",ADVTparent.getDF(), ADVTparent.getDF());
	                cir.setBaseItemLabelGenerator(generator);
                }
                for (int iCol = startCol; iCol < endCol; iCol++) {
                    String columnKey = "";
                    if (agpDataCube.getViewDimLen(2) > 0)
                        columnKey = agpDataCube.getCodeSelRaw(2, iCol);
	                for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol; iInnerCol++){
	                    String rowKey = agpDataCube.getCodeSelRaw(3, iInnerCol);
	                    // The renderer's current paint is read first because outline mode reuses
	                    // it for the outline.
	                    Paint paint = cir.getItemPaint(iInnerCol - startInnerCol, 0);
	                    // In outline mode the fill becomes almost fully transparent white so only
	                    // the coloured outline shows.
	                    if (!getBoolean("barChartfilledBars") && getBoolean("BarChartDrawOutline")){
	                        cir.setSeriesOutlinePaint(iInnerCol - startInnerCol, paint);
	                        paint = new Color(255, 255, 255, 1);
	                     }
	                    else
						if (getBoolean("blueishColors")){
							// Blue ramp: with 4 series the step is 160 / 4 = 40, so series 2 gets
							// (80, 80, 175). Integer division gives a step of 0 once there are
							// more than 160 series.
							int reduce = (iInnerCol-startInnerCol)*(160/(endInnerCol-startInnerCol));
							paint= new Color(160-reduce,160-reduce,255-reduce);
						}
	                    else
	                    	paint = paints[(iInnerCol-startInnerCol)%paints.length];
	                    // Recorded for every series; every colour branch above ends here.
	                    seriesPaint[iInnerCol-startInnerCol] = paint;
	                    cir.setSeriesPaint(iInnerCol - startInnerCol,paint);
	                    // Marker lines are drawn on dot and histogram cells when a matching
	                    // summary exists; items is only filled by histogram cells, so scatter
	                    // cells rarely match.
	                    if (getBoolean("showMarkers") && !(cir instanceof XYBlockRendererExt)) {
	                        String axisText1 = agpDataCube.getCodeSelRaw(0, jRow1-iRow);
	                        if (axisText1.isEmpty()) axisText1 = agpDataCube.getTextViewDim(1);
	                        String axisText2 = agpDataCube.getCodeSelRaw(0, jRow-iRow);
	                        if (axisText2.isEmpty()) axisText2 = agpDataCube.getTextViewDim(1);
	                        // The key must be rebuilt from the same pieces and in the same order
	                        // as when the summary was stored.
	                        BoxAndWhiskerItem item1 = items.get(axisText1+" "+axisText2+ " "+columnKey + " " + rowKey);
	                        if (item1 != null) {

	                        	// Vertical markers on the domain axis: mean as a thin solid line,
	                        	// median dotted, Q1 and Q3 dashed, all in the series colour.
	                        	ValueMarker mark = new ValueMarker(item1.getMean().doubleValue(),paint, new BasicStroke(0.5f));
	            				SP[iPlot].addDomainMarker(mark);

	                            mark = new ValueMarker(item1.getMedian().doubleValue(),paint, dotted);
	            				SP[iPlot].addDomainMarker(mark);

	                            mark = new ValueMarker(item1.getQ1().doubleValue(),paint, dashed);
	            				SP[iPlot].addDomainMarker(mark);

	                            mark = new ValueMarker(item1.getQ3().doubleValue(),paint, dashed);
	            				SP[iPlot].addDomainMarker(mark);
	                        }
	                    }
	                }
                }
                // A chart is created for each styled subplot around the same combined plot; the
                // last one remains.
                jFreeChart = new JFreeChart("", chartPanel.getFont(), plot, true);
           }
           }

        // Ensures a chart exists when every slot was empty.
        if (jFreeChart == null) jFreeChart = new JFreeChart("", chartPanel.getFont(), plot, true);

    }


        else if (ADVTparent.getDrawmode().equalsIgnoreCase("HeatMap")) {

        	// Heat map rows are ordered by the last inner column, descending; clearing the cached
        	// order first forces getViewToModel to rebuild it with the new directive.
        	setclearSortingState();
        	// Replaces any earlier directive for this column; directives for other columns left by
        	// earlier calls stay in sortingColumns and still take part in the comparison.
        	setSortingStatus(nInnerCol-1, DESCENDING);

            // Row.compareTo only compares when DF is non-null, so this assignment has to happen
            // before the order is built.
            this.DF = DF;
            // Maps each displayed inner-row position to its model row through modelIndex.
            final Row[] sortedIndex = getViewToModel();
            final AgpMapClasses helpDataSet = new AgpMapClasses(agpDataCube);
            helpDataSet.ini(1, false);
            helpDataSet.setStoreOutlierValues(true);
            helpDataSet.putBoolean("ZerosAsMissingValues",getBoolean("zerosAsMissingValues"));
            int endInnerCol = nInnerCol;
            int endCol = nCol;
            // Every outer row from iRow on is visited, with no cap, and at least one.
            int mRow = Math.max(agpDataCube.getViewDimLen(0),iRow+1);
            // One block renderer per row; plot is reassigned for each row, so the chart below
            // wraps the plot of the last row.
            XYBlockRendererExt[] BB = new XYBlockRendererExt[mRow-iRow];

            XYPlot plot = null;

            // Builds one XYZ dataset per outer row with one cell per column, inner column and
            // inner row.
            for (int jRow = iRow; jRow < mRow; jRow++) {
                final DefaultXYZDataset dDataSet = new DefaultXYZDataset();
                // Example: 3 inner columns, 4 inner rows and 2 columns give 3 * 4 * 2 = 24 cells.
                final int nObs = (endInnerCol-startInnerCol)*(nInnerRow-startInnerRow)*(endCol-startCol);
                final double[][] XYZdataSet = new double[3][nObs];
                // Reset per row, so the legend range reflects the last row built.
                minVal = Double.MAX_VALUE;
                maxVal = -Double.MAX_VALUE;

                // Axis title from the row code, or dimension 1's name when that code is empty.
                BB[jRow-iRow] = new XYBlockRendererExt();
                String axisText = agpDataCube.getCodeSelRaw(0, jRow-iRow);
                if (axisText.isEmpty()) axisText = agpDataCube.getTextViewDim(1);
                if (!getBoolean("showAxisTitles")) axisText = "";
                int iObs = 0;
                // Cell x is the inner-column offset plus the column block times the inner-column
                // count, and y is the inner-row position. Example: 3 inner columns, column 1,
                // inner column 2 gives x = 2 + 1 * 3 = 5.
                for (int iCol=startCol;iCol<endCol;iCol++)
                    for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol; iInnerCol++)
                        for (int iInnerRow = startInnerRow; iInnerRow < nInnerRow ; iInnerRow++){
                            // Values are read in sorted row order through modelIndex, for outer
                            // row iRow.
                            final float curVal = (Float)agpDataCube.getValue(sortedIndex[iInnerRow].modelIndex,iRow, iInnerCol, iCol);
                            // With showlastColumn off the last inner column is skipped without
                            // using a slot; the trimming below removes the unused tail.
                            if ((iInnerCol==nInnerCol-1) & (getBoolean("showlastColumn")?false:true))continue;
                            XYZdataSet[1][iObs]= iInnerRow-startInnerRow;
                            XYZdataSet[0][iObs]= (iInnerCol-startInnerCol)+(iCol-startCol)*(endInnerCol-startInnerCol);
                            XYZdataSet[2][iObs++] = curVal;
                            minVal = Math.min(minVal, curVal);
                            maxVal = Math.max(maxVal, curVal);
                        }
                // Skipped last-column cells leave unused slots, which would be drawn at (0, 0).
                for (int k = 0; k < 3; k++)
                    XYZdataSet[k] = Arrays.copyOf(XYZdataSet[k], iObs);
                // Single series per dataset, keyed by the row's axis title.
                dDataSet.addSeries(axisText, XYZdataSet);
                // The helper is the paint scale; its observations and classes are set further
                // below, before the chart is drawn.
                BB[jRow-iRow].setPaintScale(helpDataSet);
                BB[jRow-iRow].setPaint(paints[(jRow-iRow)%paints.length]);

                // Horizontal title names dimension 3, plus dimension 2 when columns exist.
                String axisText1 = agpDataCube.getTextViewDim(3);
                if (agpDataCube.getViewDimLen(2)>0)
                	axisText1 +=" "+agpDataCube.getTextViewDim(2);
                if (!getBoolean("showAxisTitles")) axisText1 = "";
                final NumberAxis xAxis;
                // With LogAxis the x axis is logarithmic and accepts negative values.
                if (getBoolean("LogAxis")){
                	xAxis = new LogarithmicAxis(axisText1);
                	((LogarithmicAxis)xAxis).setAllowNegativesFlag(true);
                }
                else
                	xAxis = new NumberAxis(axisText1);
                // The axis spans exactly the cells of one row: 3 inner columns times 2 columns
                // gives 0..6.
                xAxis.setLowerBound(0);
                xAxis.setUpperBound((endInnerCol-startInnerCol)*(endCol-startCol));
                xAxis.setLabelFont(chartPanel.getFont());
                xAxis.setTickLabelFont(chartPanel.getFont());

                // With columns, tick units are multiples of the inner-column count so major ticks
                // fall on column block boundaries, with minor ticks between.
                if (agpDataCube.getViewDimLen(2)>0) {
                // A copy of the view's pattern without fraction digits for whole-number ticks.
                DecimalFormat DF1 = new DecimalFormat(DF.toPattern());
                DF1.setMaximumFractionDigits(0);
                TickUnits units = new TickUnits();
                int curObs = 0;
                // Example: 3 inner columns and 2 columns give tick units 3 and 6.
                for (int iCol=startCol+1;iCol<endCol+1;iCol++){
                    curObs+=  endInnerCol-startInnerCol;
                    units.add(new NumberTickUnit(curObs,DF1));
                }
                xAxis.setStandardTickUnits(units);
                xAxis.setMinorTickCount(1);
                xAxis.setMinorTickMarksVisible(true);
                }
                else
                	xAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                final NumberAxis yAxis;
                if (getBoolean("LogAxis")){
                	yAxis = new LogarithmicAxis(axisText);
                	((LogarithmicAxis)yAxis).setAllowNegativesFlag(true);
                }
                else
                	yAxis = new NumberAxis(axisText);
                yAxis.setLabelFont(chartPanel.getFont());
                yAxis.setTickLabelFont(chartPanel.getFont());
                // Integer ticks on y, since y is an inner-row position.
                yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

                // This row's cell values are handed to the helper, which is then split into 20
                // classes to drive the colours.
                helpDataSet.addObs(XYZdataSet[2]);
                helpDataSet.doneAddingObs();
                helpDataSet.putInt("nOriClasses",20);
                helpDataSet.classify();

                // Plot for this row; only the last one is placed into the chart.
                plot = new XYPlot(dDataSet, xAxis, yAxis,
                                            BB[jRow-iRow]);
                plot.setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
                plot.setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
                plot.setRangeZeroBaselineVisible(true);
                plot.setDomainZeroBaselineVisible(true);
            }

        // Built from the plot of the last row.
        jFreeChart =
            new JFreeChart("", chartPanel.getFont(), plot, true);
        // Axis of the colour legend, spanning the value range of the last row.
        NumberAxis NA = new NumberAxis("");
        NA.setLabelFont(chartPanel.getFont());
        NA.setTickLabelFont(chartPanel.getFont());
        NA.setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));
        // Equal bounds would make an empty range, so it is widened by 0.01: all values 5 give
        // 5..5.01.
        if(minVal<maxVal) NA.setRange(minVal, maxVal);
        else NA.setRange(minVal, maxVal+0.01);
        // The legend uses the classified helper as its scale, so its colours match the blocks.
        PaintScaleLegend psl = new PaintScaleLegend(helpDataSet, NA);

        psl.setMargin(new RectangleInsets(3, 10, 3, 10));
        // Placed at the bottom with small margins and a gap to the plot.
        psl.setPosition(RectangleEdge.BOTTOM);
        psl.setAxisOffset(5.0);
        jFreeChart.addSubtitle(psl);

        }
        else if (ADVTparent.getDrawmode().equalsIgnoreCase("Deviation")) {
            // Deviation mode uses every column and inner column, without caps.
            final int endCol = nCol;
            final int endInnerCol = nInnerCol;

            // Three band collections: the chosen quantile band, the 10..90 band and the 5..95
            // band.
            final YIntervalSeriesCollection dataset = new YIntervalSeriesCollection();
            final YIntervalSeriesCollection dataset90 = new YIntervalSeriesCollection();
            final YIntervalSeriesCollection dataset95 = new YIntervalSeriesCollection();
            // Deviation renderers draw lines and shaded intervals without shapes.
            final DeviationRenderer DR = new DeviationRenderer(true, false);
            String axisTitle= agpDataCube.getTextViewDim(3);
            if (!getBoolean("showAxisTitles")) axisTitle = "";
            final NumberAxis domainAxis = new NumberAxis(axisTitle);
            // Whole-number format for x values.
            DecimalFormat DF1 = new DecimalFormat(DF.toPattern());
            DF1.setMaximumFractionDigits(0);
            domainAxis.setNumberFormatOverride(DF1);
            domainAxis.setLabelFont(chartPanel.getFont());
            domainAxis.setTickLabelFont(chartPanel.getFont());
            domainAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            domainAxis.setMinorTickCount(1);
            // The x axis is not forced to include zero, so it fits positions or numeric codes.
            domainAxis.setAutoRangeIncludesZero(false);

            axisTitle= agpDataCube.getTextViewDim(1);
            if (!getBoolean("showAxisTitles")) axisTitle = "";
            final NumberAxis valueAxis;
            if (getBoolean("LogAxis")){
            	valueAxis = new LogarithmicAxis(axisTitle);
            	((LogarithmicAxis)valueAxis).setAllowNegativesFlag(true);
            }
            else
            	valueAxis  = new NumberAxis(axisTitle);
            valueAxis.setNumberFormatOverride(DF);
            valueAxis.setLabelFont(chartPanel.getFont());
            valueAxis.setTickLabelFont(chartPanel.getFont());
            valueAxis.setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));

            // Extremes of the x values, applied to the domain axis after the loop.
            double xmin = Double.MAX_VALUE;
            double xmax = Double.MIN_VALUE;
            String obsKey;
            // Numeric codes are used as x values only when every inner-column code parses as a
            // number: codes "10" and "20" become x 10 and 20, while codes "a" and "b" become
            // positions 1 and 2.
            boolean isNumber = true;
            for (int iInnerCol = startInnerCol; iInnerCol <
                     endInnerCol; iInnerCol++) {
                obsKey = agpDataCube.getCodeSelRaw(3, iInnerCol);
                try{
                    // Only the parse result matters; x itself is discarded.
                    final float x = Float.valueOf(obsKey.trim());
                }catch(final java.lang.NumberFormatException nfe){
                    isNumber = false;
                }
            }
            // Renderer for the mean, quartile and quantile lines, without shapes.
            final XYLineAndShapeRenderer LR = new XYLineAndShapeRenderer();
           LR.setBaseShapesVisible(false);

            XYSeries[] xyQ = null;
            final XYDataset xySeriesData = new XYSeriesCollection();
            final XYDataset xySeriesAll = new XYSeriesCollection();
            // Repeated column codes are processed once, since their series names would clash.
            final Vector<String> columnKeys = new Vector<String>();

            for(int iCol = startCol; iCol < endCol; iCol++) {
                String columnKey="";
                if (agpDataCube.getViewDimLen(2)>0)
                    columnKey = agpDataCube.getCodeSelRaw(2,iCol);
                // A duplicate code skips the whole column.
                if (columnKeys.contains(columnKey)) continue;
                columnKeys.add(columnKey);

                final XYSeries xyMean = new XYSeries(columnKey + " mean");
                final XYSeries xyMedian = new XYSeries(columnKey + " median");
                final XYSeries xyQ1 = new XYSeries(columnKey + " q25");
                final XYSeries xyQ3 = new XYSeries(columnKey + " q75");
                final XYSeries xy05 = new XYSeries(columnKey + " q05");
                final XYSeries xy10 = new XYSeries(columnKey + " q10");
                final XYSeries xy90 = new XYSeries(columnKey + " q90");
                final XYSeries xy95 = new XYSeries(columnKey + " q95");
                 // Cleared per column so quantile series are recreated under this column's key.
                 xyQ = null;
                final XYSeries allObs = new XYSeries(columnKey + " all ");
                final YIntervalSeries series = new YIntervalSeries(columnKey);
                final YIntervalSeries all90 = new YIntervalSeries(columnKey + " all90");
                final YIntervalSeries all95 = new YIntervalSeries(columnKey + " all95");
                for (int iInnerCol = startInnerCol; iInnerCol <
                         endInnerCol; iInnerCol++) {
                    obsKey = agpDataCube.getCodeSelRaw(3, iInnerCol);
                    final AgpMapClasses helpDataSet = new AgpMapClasses(agpDataCube);
                    // Quantile series are created on the first inner column of each column, one
                    // per entry of the helper's quantile array, with "&&" in their keys so the
                    // styling loop can recognise them.
                    if (xyQ==null){
                    	xyQ =
                    		new XYSeries[helpDataSet.getQuantiles().length];
                    	for (int i = 0; i < xyQ.length; i++)
                    		xyQ[i] = new XYSeries(columnKey + "&&" + i);
                    }
                    // The helper is configured before ini and calculateStats, and every statistic
                    // below is read after them.
                    helpDataSet.setNQuantiles(getInt("nQuantiles"));
                    helpDataSet.putBoolean("ZerosAsMissingValues",getBoolean("zerosAsMissingValues"));
                    // Example: quantile 50 passes 0.5 - 50 / 200 = 0.25, and quantile 90 passes
                    // 0.05.
                    helpDataSet.setQuantile(0.5f-getInt("quantile")/200.0f);
                    helpDataSet.ini(1, false);
                    helpDataSet.calculateStats();
                    // Inner columns without observations add no points, leaving gaps in every
                    // series.
                    if (helpDataSet.getNObs()>0) {
                        float[] quantiles = helpDataSet.getQuantiles();
                        // Default x is the 1-based position of the inner column.
                        double x = new Double(iInnerCol - startInnerCol) + 1;
                        if (isNumber)
                            x = Double.valueOf(obsKey.trim()).floatValue();
                        xmin = Math.min(xmin, x);
                        xmax = Math.max(xmax, x);
                        xyMean.add(x,new Double(helpDataSet.getXmean()));
                        xyMedian.add(x,new Double(helpDataSet.getXmedian()));
                        // NEGATIVE_INFINITY marks a statistic the helper could not provide; such
                        // points are left out.
                        if (helpDataSet.getQ1()!=Float.NEGATIVE_INFINITY)
                            xyQ1.add(x,new Double(helpDataSet.getQ1()));
                        if (helpDataSet.getQ3()!=Float.NEGATIVE_INFINITY)
                            xyQ3.add(x, new Double(helpDataSet.getQ3()));
                        if (helpDataSet.getQ05()!=Float.NEGATIVE_INFINITY)
                            xy05.add(x, new Double(helpDataSet.getQ05()));
                        if (helpDataSet.getQ10()!=Float.NEGATIVE_INFINITY)
                            xy10.add(x, new Double(helpDataSet.getQ10()));
                        if (helpDataSet.getQ90()!=Float.NEGATIVE_INFINITY)
                            xy90.add(x, new Double(helpDataSet.getQ90()));
                        if (helpDataSet.getQ95()!=Float.NEGATIVE_INFINITY)
                            xy95.add(x, new Double(helpDataSet.getQ95()));
                        // The band runs from quantiles[0] to quantiles[1] around the median and
                        // collapses onto the median when either end is missing.
                        if (quantiles[0]==Float.NEGATIVE_INFINITY || quantiles[1]==Float.NEGATIVE_INFINITY)
                            series.add(x, new Double(helpDataSet.getXmedian()),
                                         new Double(helpDataSet.getXmedian()),
                                            new Double(helpDataSet.getXmedian()));
                        else series.add(x, new Double(helpDataSet.getXmedian()),
                                             new Double(quantiles[0]), new Double(quantiles[1]));
                        // The 10..90 and 5..95 bands are only added when both of their ends exist.
                        if (helpDataSet.getQ90()!=Float.NEGATIVE_INFINITY &&
                        		helpDataSet.getQ10()!=Float.NEGATIVE_INFINITY)
                            all90.add(x, new Double(helpDataSet.getXmedian()),
                               helpDataSet.getQ10(),
                               helpDataSet.getQ90());
                        if (helpDataSet.getQ95()!=Float.NEGATIVE_INFINITY &&
                        		helpDataSet.getQ05()!=Float.NEGATIVE_INFINITY)
                            all95.add(x, new Double(helpDataSet.getXmedian()),
                            		helpDataSet.getQ05(),
                            		helpDataSet.getQ95());
                        // In unfilled mode the raw observations inside the quantile band are kept
                        // for a dot plot.
                        if(!getBoolean("barChartFilledBars")){
                        	float[] xs = helpDataSet.getXs();
	                        for (int i=0;i<xs.length;i++){
	                            if (xs[i] <= quantiles[1] &&
	                            		xs[i] >= quantiles[0])
	                            allObs.add(x, new Double(xs[i]));
	                        }
                        }
                        // Quantile entries from index 2 onwards go into the "&&" series, offset by
                        // two.
                        if (xyQ!=null && getBoolean("LineChartDrawShapes")){
                        for (int i = 2; i < quantiles.length; i++){
                            if (quantiles[i]!=Float.NEGATIVE_INFINITY)
                                xyQ[i-2].add(x, new Double(quantiles[i]));
                    }}}
                }
                // Each column adds one series to each band collection.
                dataset.addSeries(series);
                dataset90.addSeries(all90);
                dataset95.addSeries(all95);
                // Line series are appended per column in a fixed order: mean, q25, q75, median,
                // then q10 and q90, then q05 and q95, then the quantile series. The count n below
                // must match this order.
                if (getBoolean("showMarkers")) {
                    	((XYSeriesCollection) xySeriesData).
                    		addSeries(xyMean);
                    	((XYSeriesCollection) xySeriesData).
                        	addSeries(xyQ1);
                    	((XYSeriesCollection) xySeriesData).
                        	addSeries(xyQ3);
                    	((XYSeriesCollection) xySeriesData).
                        	addSeries(xyMedian);
                }
                if (getBoolean("showMarkers90")) {
                	((XYSeriesCollection) xySeriesData).
                    	addSeries(xy10);
                	((XYSeriesCollection) xySeriesData).
                    	addSeries(xy90);
                }
                if (getBoolean("showMarkers95")) {
                	((XYSeriesCollection) xySeriesData).
                    	addSeries(xy05);
                	((XYSeriesCollection) xySeriesData).
                    	addSeries(xy95);
                }
                // The raw-dot series is only collected in unfilled mode.
                if (!getBoolean("barChartFilledBars"))
                	((XYSeriesCollection) xySeriesAll).addSeries(allObs);
                if (getBoolean("LineChartDrawShapes") &&  xyQ!=null){
                for (int i=0;i<xyQ.length;i++){
                    ((XYSeriesCollection) xySeriesData).
                        addSeries(xyQ[i]);
                }}
            }
            // The domain axis is fixed to the x extremes gathered above.
            domainAxis.setLowerBound(xmin);
            domainAxis.setUpperBound(xmax);
            // One-by-two-pixel dots for the raw observations.
            XYDotRenderer DotR = new XYDotRenderer();
            DotR.setDotHeight(1);
            DotR.setDotWidth(2);
            XYPlot devPlot;
            // Filled mode plots the quantile band per column; unfilled mode plots the raw dots.
            if (getBoolean("barChartFilledBars")){
            	devPlot = new XYPlot(dataset, domainAxis, valueAxis, DR);
            }else
            	devPlot = new XYPlot(xySeriesAll, domainAxis, valueAxis, DotR);

            // Example: transparency 10 gives alpha 0.9.
            devPlot.setForegroundAlpha ((100-getInt("BarChartForegroundTransparency"))*0.01f);

            devPlot.setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
            devPlot.setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
            devPlot.setRangeZeroBaselineVisible(true);
            devPlot.setDomainZeroBaselineVisible(true);
            int nSet = 0;

            // Dataset index 1 holds the line series; the styling loop below reads their keys
            // through getDataset(1).
            if (getBoolean("showMarkers") || getBoolean("LineChartDrawShapes")){
	            nSet++;
	            devPlot.setDataset(nSet,xySeriesData);
	            devPlot.setRenderer(nSet, LR);
            }

            // Separate renderers so each band keeps its own alpha.
            final DeviationRenderer DR90 = new DeviationRenderer(true, false);
            final DeviationRenderer DR95 = new DeviationRenderer(true, false);
            // The 90 band needs filled mode and showMarkers90; the 95 band is nested inside, so
            // showMarkers95 alone draws no 95 band.
            if (getBoolean("barChartFilledBars") && getBoolean("showMarkers90")) {
            	DR90.setAlpha(0.3f);
	            nSet++;
	            devPlot.setDataset(nSet,dataset90);
	            devPlot.setRenderer(nSet, DR90);
	            if (getBoolean("showMarkers95")) {
	            	DR95.setAlpha(0.2f);
	                nSet++;
	                devPlot.setDataset(nSet,dataset95);
	                devPlot.setRenderer(nSet, DR95);
	            }
            }

            jFreeChart =
                new JFreeChart("", chartPanel.getFont(), devPlot, true);
            // Tooltips show x and y as "x:y", with x in whole numbers.
            DR.setBaseToolTipGenerator(
            		new StandardXYToolTipGenerator("{1}:{2}",DF1, DF));
            DR.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
            if (getBoolean("barChartFilledBars")){
	            DR90.setBaseToolTipGenerator(
	            		new StandardXYToolTipGenerator("{1}:{2}",DF1, DF));
	            DR90.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
	            DR95.setBaseToolTipGenerator(
	            		new StandardXYToolTipGenerator("{1}:{2}",DF1, DF));
	            DR95.setBaseItemLabelGenerator(new StandardXYItemLabelGenerator());
            }

            // Lines per column block in dataset 1: 4 for markers, 2 each for the 90 and 95 lines,
            // plus the quantile series.
            int n = 0;
            if (getBoolean("showMarkers"))n += 4;
            if (getBoolean("showMarkers90"))n += 2;
            if (getBoolean("showMarkers95"))n += 2;
            if (getBoolean("LineChartDrawShapes") && xyQ!=null)n += xyQ.length;

            for (int i = 0; i < devPlot.getDataset().getSeriesCount(); i++){
                final Paint p = paints[i%paints.length];
                DR.setSeriesPaint(i, p);
                DR.setSeriesFillPaint(i, p);
                DR90.setSeriesPaint(i, p);
                DR90.setSeriesFillPaint(i, p);
                DR95.setSeriesPaint(i, p);
                DR95.setSeriesFillPaint(i, p);
             if (getBoolean("showMarkers") || getBoolean("LineChartDrawShapes"))
            	 for (int j = i*n;j<i*n+n;j++){
            		 // Quantile series get a thin stroke and no legend entry.
            		 if (devPlot.getDataset(1).getSeriesKey(j).
            				 toString().contains("&&")){
            			 LR.setSeriesStroke(j, new BasicStroke(0.4f));
            			 LR.setSeriesVisibleInLegend(j, false);
            		 }
            	 }
             // Each line gets its column's colour and a stroke chosen by its key suffix; quantile
             // series match none of the suffixes and keep the thin stroke.
             for (int j = i*n;j<i*n+n;j++){
                LR.setSeriesPaint(j, p);
                if (devPlot.getDataset(1).getSeriesKey(j).
                    toString().contains(" median"))
                    LR.setSeriesStroke(j, dashed);
                else if (devPlot.getDataset(1).getSeriesKey(j).
                         toString().contains(" mean"))
                    LR.setSeriesStroke(j, dotted);
                else if (devPlot.getDataset(1).getSeriesKey(j).
                         toString().contains(" q25"))
                    LR.setSeriesStroke(j, dashed);
                else if (devPlot.getDataset(1).getSeriesKey(j).
                         toString().contains(" q75"))
                    LR.setSeriesStroke(j, dashed);
                else if (devPlot.getDataset(1).getSeriesKey(j).
                        toString().contains(" q10"))
                   LR.setSeriesStroke(j, dashed90);
                else if (devPlot.getDataset(1).getSeriesKey(j).
                        toString().contains(" q90"))
                   LR.setSeriesStroke(j, dashed90);
                else if (devPlot.getDataset(1).getSeriesKey(j).
                         toString().contains(" q05"))
                    LR.setSeriesStroke(j, dashed95);
                else if (devPlot.getDataset(1).getSeriesKey(j).
                         toString().contains(" q95"))
                    LR.setSeriesStroke(j, dashed95);
            }}
            // The chart was created with a legend, so getLegend is non-null here.
            jFreeChart.getLegend().setFrame(BlockBorder.NONE);
        }
        else if (ADVTparent.getDrawmode().equalsIgnoreCase("Box & Whisker")) {
            // Placeholders are series, mean, median, min, max, Q1 and Q3; {1}, the category, is
            // left out.
            final String DEFAULT_TOOL_TIP_FORMAT = "Series: {0} Mean: {2} Median: {3} Min: {4} Max: {5} Q1: {6} Q3: {7} ";
            final AgpMapClasses dataSet = new AgpMapClasses(agpDataCube);
            dataSet.ini(1, false);
            dataSet.putBoolean("ZerosAsMissingValues",getBoolean("zerosAsMissingValues"));
            // Same caps as the scatter branch: LineChartMaxObs inner columns, LineChartMaxSeries
            // columns with at least one, LineChartMaxPlots rows with at least one.
            int endInnerCol = Math.min(nInnerCol,
                                       startInnerCol + getInt("LineChartMaxObs"));
            int endCol = Math.max(Math.min(nCol,
                    startCol + getInt("LineChartMaxSeries")),
                    startCol+1);
            int mCol = endCol - startCol;
            int mRow = Math.max(Math.min(iRow + getInt("LineChartMaxPlots"), agpDataCube.getViewDimLen(0)),iRow+1);
            // One box-plot subplot per outer row.
            final CategoryPlot[] SP = new CategoryPlot[mRow-iRow];
            final DefaultBoxAndWhiskerCategoryDataset[] DS = new
                DefaultBoxAndWhiskerCategoryDataset[mRow-iRow];
            final NumberAxis[] NA = new NumberAxis[mRow-iRow];
            // the renderers
            final BoxAndWhiskerRenderer[] BR = new BoxAndWhiskerRenderer[mRow-iRow];
            String axisTitle = agpDataCube.getTextViewDim(3);
            if (!getBoolean("showAxisTitles")) axisTitle = "";
            final CategoryAxis domainAxis = new CategoryAxis(axisTitle);
            final CombinedDomainCategoryPlotExt plot = new CombinedDomainCategoryPlotExt(domainAxis);
            domainAxis.setLabelFont(chartPanel.getFont());
            domainAxis.setTickLabelFont(chartPanel.getFont());
            domainAxis.setMaximumCategoryLabelLines(2);

            for (int jRow = iRow; jRow < mRow; jRow++) {

                // Stored as a BoxAndWhiskerRenderer; unfilled boxes with grey mean and outlier
                // marks.
                BR[jRow-iRow] = new BoxAndWhiskerRendererExt();
                BR[jRow-iRow].setFillBox(false);
                BR[jRow-iRow].setArtifactPaint(Color.GRAY);

                // Only the first subplot contributes legend entries.
                if (jRow!=iRow) BR[jRow-iRow].setBaseSeriesVisibleInLegend(false);

                DS[jRow-iRow] = new DefaultBoxAndWhiskerCategoryDataset();
                String axisText = agpDataCube.getCodeSelRaw(0, jRow-iRow);
                if (axisText.isEmpty()) axisText = agpDataCube.getTextViewDim(1);
                if (!getBoolean("showAxisTitles")) axisText = "";
                if (getBoolean("LogAxis")){
                	NA[jRow-iRow] = new LogarithmicAxis(axisText);
                	((LogarithmicAxis)NA[jRow-iRow]).setAllowNegativesFlag(true);
                }
                else
                	NA[jRow-iRow] = new NumberAxis(axisText);
                NA[jRow-iRow].setLabelFont(chartPanel.getFont());
                NA[jRow-iRow].setTickLabelFont(chartPanel.getFont());
                NA[jRow-iRow].setNumberFormatOverride(DF);
                NA[jRow-iRow].setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));

                for (int iCol = startCol; iCol < endCol; iCol++) {

                    String columnKey="";
                    if (agpDataCube.getViewDimLen(2)>0) columnKey = agpDataCube.getCodeSelRaw(2,iCol);

                    for (int iInnerCol = startInnerCol; iInnerCol <
                             endInnerCol; iInnerCol++) {
                        String rowKey = agpDataCube.getCodeSelRaw(3,
                                                   iInnerCol);
                        // One box per inner column and column, keyed by inner-column code followed
                        // by column code, all under the single category " ": codes "A" and "X"
                        // give series "AX".
                        DS[jRow-iRow]
                            .add(dataSet.generateItem(),
                        		 rowKey + columnKey, " ");
                    }
                }
                // No domain axis of its own; the combined plot supplies the shared one.
                SP[jRow-iRow] = new CategoryPlot(DS[jRow-iRow],
                                                    null, NA[jRow-iRow], BR[jRow-iRow]);
                SP[jRow-iRow].setForegroundAlpha ((100-getInt("BarChartForegroundTransparency"))*0.01f);
                SP[jRow-iRow].setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
                SP[jRow-iRow].setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
                SP[jRow-iRow].setRangeZeroBaselineVisible(true);

                // Weight 1 for every subplot at first.
                plot.add(SP[jRow-iRow], 1);

            }

            if (getBoolean("BarChartVertical")) plot.setOrientation(PlotOrientation.VERTICAL);
            else plot.setOrientation(PlotOrientation.HORIZONTAL);
            plot.setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
            plot.setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
            jFreeChart = new JFreeChart("", chartPanel.getFont(), plot, true);
            // One colour slot per column.
            Paint[] seriesPaint = new Paint[mCol];
            for (int jRow = iRow; jRow < mRow; jRow++) {
                // Tooltips and two-decimal item labels go on every subplot's renderer.
                CategoryItemRenderer cir = SP[jRow-iRow].getRenderer();
            	cir.setBaseToolTipGenerator(new BoxAndWhiskerToolTipGenerator(
            			DEFAULT_TOOL_TIP_FORMAT, DF));
                CategoryItemLabelGenerator generator = new StandardCategoryItemLabelGenerator("{0},{1},{2}",new DecimalFormat("0.00"));
                cir.setBaseItemLabelGenerator(generator);

	            // Subplots after the first take palette colours; the first keeps its renderer's
	            // colours, or the blue ramp, and records them.
	            for (int iInnerCol = startCol; iInnerCol < mCol; iInnerCol++) {
	            	seriesPaint[iInnerCol-startCol] = paints[(iInnerCol-startCol)%paints.length];
	            	if (iRow!=jRow){
		            	cir.setSeriesPaint(iInnerCol-startCol,seriesPaint[iInnerCol-startCol]);
	            	}
	            	else{
	            		if (getBoolean("blueishColors")){
							final int reduce = (iInnerCol-startCol)*(160/(endCol-startCol));
							cir.setSeriesPaint(iInnerCol-startCol,new Color(160-reduce,160-reduce,255-reduce));
	            		}
	            		seriesPaint[iInnerCol-startCol] = cir.getItemPaint(iInnerCol-startCol,0);
	                }
	            }
            }
        }else if (ADVTparent.getDrawmode().toLowerCase().indexOf("spider") > -1) {

            // Spider axes are inner columns capped by spiderChartMaxAxis; the drawn series are
            // columns capped by SpiderChartMaxObs.
            int endInnerCol = Math.min(nInnerCol,
                                       startInnerCol + getInt("spiderChartMaxAxis"));
            int endCol = Math.min(nCol,
                                  startCol + getInt("SpiderChartMaxObs"));

            // Per-axis extremes used for min-max scaling.
            final float[] mins = new float[endInnerCol - startInnerCol];
            final float[] maxs = new float[endInnerCol - startInnerCol];

            // Only the first inner row is shown; the subtitle below names it.
            final int iInnerRow = startInnerRow;
            for (int iCol = startCol; iCol < endCol; iCol++) {
                for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol;
                             iInnerCol++) {
                    float curVal = (Float) agpDataCube.
                        getValue(iInnerRow, iRow, iInnerCol, iCol);
                    // Extremes are initialised while reading the first column so zero values
                    // skipped afterwards cannot leave an axis uninitialised.
                    if (iCol == startCol){
                        mins[iInnerCol-startInnerCol] = Float.MAX_VALUE;
                        maxs[iInnerCol-startInnerCol] = -Float.MAX_VALUE;
                    }
                    // With zeros as missing, zero values do not affect the extremes.
                    if (curVal==0 && getBoolean("zerosAsMissingValues")) continue;
                    mins[iInnerCol-startInnerCol] =
                        Math.min(curVal,mins[iInnerCol-startInnerCol]);
                    maxs[iInnerCol-startInnerCol] =
                        Math.max(curVal,maxs[iInnerCol-startInnerCol]);
                }
            }
            for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol;
                         iInnerCol++) {
                // Each axis range is widened by 20 % on both sides so no point sits on the centre
                // or the rim: min 10 and max 20 become 8..22.
                float range = maxs[iInnerCol - startInnerCol] -
                    mins[iInnerCol - startInnerCol];
                // A flat axis gets range 0.1: all values 5 become 4.98..5.02.
                if (range==0) range=0.1f;
                mins[iInnerCol - startInnerCol] -= range*0.2;
                maxs[iInnerCol - startInnerCol] += range*0.2;
            }

            // simple approach to min max scaling
            final DefaultCategoryDataset dataset = new
                DefaultCategoryDataset();
            for (int iCol = startCol; iCol < endCol; iCol++) {
                String rowKey = agpDataCube.getCodeSel(2,iCol);
                for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol;
                             iInnerCol++) {
                    String columnKey = agpDataCube.getCodeSel(3,iInnerCol);
                    float curVal = (Float) agpDataCube.
                        getValue(iInnerRow, iRow, iInnerCol, iCol);
                    // The cell is first set to null so skipped values stay as gaps.
                    dataset.setValue(null,rowKey,columnKey);
                    if (curVal==0 && getBoolean("zerosAsMissingValues"))continue;
                    if ((maxs[iInnerCol-startInnerCol] -
                        mins[iInnerCol-startInnerCol])==0) continue;
                    // Scaled into 0..1 of the widened range: value 15 on 8..22 gives 7 / 14 = 0.5.
                    curVal=(curVal - mins[iInnerCol-startInnerCol])/
                        (maxs[iInnerCol-startInnerCol] -
                        mins[iInnerCol-startInnerCol]);
                    dataset.setValue(curVal,rowKey,columnKey);
                }
            }

            // Web filled according to SpiderChartFilled, with alpha from its transparency setting.
            final SpiderWebPlot spiderWebPlot = new SpiderWebPlot(dataset);
            spiderWebPlot.setWebFilled(getBoolean("SpiderChartFilled"));
            spiderWebPlot.setForegroundAlpha((100.0f-getInt("SpiderChartForegroundTransparency"))*0.01f);
            // Tooltips show the raw cube value, not the scaled one; row and column indexes are
            // offset back by startCol and startInnerCol, which relies on the dataset keeping
            // insertion order.
            spiderWebPlot.setToolTipGenerator(new CategoryToolTipGenerator()
            {
                public String generateToolTip(CategoryDataset dataset,
                        int row,        int column) {
                	Float curVal = (Float)agpDataCube.getValue(
                            iInnerRow, iRow,
                            column+startInnerCol, row+startCol);

                    return agpDataCube.getCodeSel(2,row+startCol) + " "+curVal.toString();
                }});
            // Built with JFreeChart's default font and a legend.
            jFreeChart = new JFreeChart(spiderWebPlot);
            // The subtitle names dimension 1 and the inner row shown.
            TextTitle subTitle = new TextTitle(agpDataCube.getTextViewDim(1) +" : "+agpDataCube.getCodeSel(1, iInnerRow));
            subTitle.setFont(chartPanel.getFont());
            spiderWebPlot.setLabelFont(chartPanel.getFont());
            jFreeChart.addSubtitle(subTitle);
        }

        else if (ADVTparent.getDrawmode().equalsIgnoreCase("Pie chart")) {

            // Slices are inner columns (rows of the dataset) and pies are columns (its columns);
            // BY_COLUMN below draws one pie per column.
            final DefaultCategoryDataset dataset = new
                DefaultCategoryDataset();
            int iInnerRow = startInnerRow;
            // Inner columns are capped by PieChartMaxPies and columns by PieChartMaxPlots.
            int endInnerCol = Math.min(nInnerCol,
                                       startInnerCol + getInt("PieChartMaxPies"));
            int endCol = Math.min(nCol,
                                  startCol + getInt("PieChartMaxPlots"));
            for (int iCol = startCol; iCol < endCol; iCol++) {
                String rowKey = agpDataCube.getCodeSel(2,iCol);
                for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol;
                             iInnerCol++) {
                    String columnKey = agpDataCube.getCodeSel(3,iInnerCol);
                    final float curVal = (Float) agpDataCube.
                        getValue(iInnerRow, iRow, iInnerCol, iCol);
                    // A null value leaves the slice out of its pie.
                    if (curVal==0 && getBoolean("zerosAsMissingValues"))
                    	dataset.addValue(null,columnKey,rowKey);
                    else
                    	dataset.addValue(curVal,columnKey,rowKey);
                }
            }

            // Both factory calls enable legend and tooltips and disable URLs.
            if (getBoolean("PieChart3D"))

                jFreeChart = ChartFactory.createMultiplePieChart3D(
                        "",
                        dataset,
                        TableOrder.BY_COLUMN,
                        true,
                        true,
                        false);
            else
                jFreeChart = ChartFactory.createMultiplePieChart(
                        "",
                        dataset,
                        TableOrder.BY_COLUMN,
                        true,
                        true,
                        false);
            TextTitle subTitle = new TextTitle(agpDataCube.getTextViewDim(1) +" : "+agpDataCube.getCodeSel(1, iInnerRow));
            subTitle.setFont(chartPanel.getFont());
            jFreeChart.addSubtitle(subTitle);

            final
            MultiplePiePlot plot = (MultiplePiePlot) jFreeChart.getPlot();
            // Every pie is drawn through this template chart's plot, so the settings below apply
            // to all pies.
            final PiePlot piePlot = (PiePlot) (plot.getPieChart().getPlot());

            piePlot.setLabelFont(chartPanel.getFont());
            piePlot.setToolTipGenerator(
            		new StandardPieToolTipGenerator());
            // Simple or circular label and pie forms follow the settings.
            piePlot.setSimpleLabels(getBoolean("PieChartSimpleLabels"));
            piePlot.setCircular(getBoolean("PieChartCircular"));
            // Example: 4 slices give a blue step of 160 / 4 = 40; colours are set per slice key so
            // the same slice matches across pies.
            final int step = 160/(endInnerCol - startInnerCol);
            for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol;iInnerCol++){
                String columnKey = agpDataCube.getCodeSel(3,iInnerCol);
                int reduce = step*(iInnerCol-startInnerCol);
                if (getBoolean("blueishColors"))
                    piePlot.setSectionPaint(columnKey, new Color(160-reduce,160-reduce,255-reduce));
                else
                    piePlot.setSectionPaint(columnKey, paints[(iInnerCol-startInnerCol)%paints.length]);
            }

            // Title font of each small pie.
            TextTitle tt = plot.getPieChart().getTitle();
            if (tt != null) tt.setFont(chartPanel.getFont());
            ((PiePlot) plot.getPieChart().getPlot()).setForegroundAlpha ((100.0f-getInt("PieChartForegroundTransparency"))*0.01f);
            ((PiePlot) plot.getPieChart().getPlot()).setNoDataMessage("No data to display");
            ((PiePlot) plot.getPieChart().getPlot()).setLabelGenerator(new PieSectionLabelGenerator() {
                // Labels show key and value and are omitted for missing values, a zero total or
                // shares below pieChartLabelMinimum percent. Example: minimum 5 and total 200, a
                // slice of 8 (4 %) gets no label while 12 gets "key 12".
                public String generateSectionLabel(PieDataset dataset, Comparable key) {
                    // Missing slices get no label.
                    if (dataset.getValue(key)==null) return null;
                    List<String> keys = dataset.getKeys();
                    Float total = 0f;
                    for (Comparable iKey : keys) {
                        Number number = dataset.getValue(iKey);
                        if (number==null) continue;
                        total = total+number.floatValue();
                    }
                    Float curValue = dataset.getValue(key).floatValue();
                    if (total==0) return null;
                    // The percentage threshold is turned into a fraction before comparing.
                    if (curValue/total < 0.01f*getFloat("pieChartLabelMinimum") ) return null;
                    return key.toString()+" "+DF.format (curValue);
                }
                // No attributed labels are supplied.
                public AttributedString generateAttributedSectionLabel(PieDataset dataset, Comparable key) {
                    return null;
                }
            });
        }

        else if (ADVTparent.getDrawmode().equalsIgnoreCase("Bar chart") || ADVTparent.getDrawmode().equalsIgnoreCase("Waterfall chart")) {
            // One subplot per inner column (capped by BarChartMaxPlots), one series per column
            // (capped by BarChartMaxDomains) and one category per inner row (capped by
            // BarChartMaxSeries).
            final int endInnerCol = Math.min(nInnerCol,
                                             startInnerCol +
                                             getInt("BarChartMaxPlots"));
            final int endCol = Math.min(nCol,
                                        startCol + getInt("BarChartMaxDomains"));
            final int endInnerRow = Math.min(nInnerRow,
                                             startInnerRow +
                                             getInt("BarChartMaxSeries"));
            final int mInnerCol = endInnerCol - startInnerCol;
            final int mCol = endCol - startCol;

            final CategoryPlot[] SP = new CategoryPlot[mInnerCol];
            final DefaultCategoryDataset[] cd = new
                DefaultCategoryDataset[mInnerCol];
            final NumberAxis[] NA = new NumberAxis[mInnerCol];

// the renderers
            final Object[] CR;
	        // The array type matches the renderer class created for each element below; each
	        // element is later cast to BarRenderer.
	        if (ADVTparent.getDrawmode().equalsIgnoreCase("Waterfall chart"))
	        	CR = new WaterfallBarRenderer[mInnerCol];
	        else
		        if (getBoolean("BarChartStacked")) {
		            if (getBoolean("BarChart3D"))
		                CR = new StackedBarRenderer3D[mInnerCol];
		            else
		                CR = new StackedBarRenderer[mInnerCol];
		        } else {
		            if (getBoolean("BarChart3D")){
		                if (getBoolean("BarChartCylinder"))
		                    CR = new CylinderRenderer[mInnerCol];
		                else
		                    CR = new BarRenderer3D[mInnerCol];
		            }
		            else
		                CR = new BarRenderer[mInnerCol];
		        }
            final Paint[] seriesPaint = new Paint[mCol];
            // When the cube compares against its first dimension, the excluded inner column gets
            // no subplot and is skipped in every later loop.
            int excludeCol = -1;
            if (agpDataCube.isFirstDimCompare()) excludeCol = agpDataCube.getExcludedPosition(3);

            for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol;
            iInnerCol++) {
                // Excluded slots stay null.
                if (excludeCol == iInnerCol) continue;
                cd[iInnerCol - startInnerCol] = new
                    DefaultCategoryDataset();
                // Each subplot's value axis is titled with its inner-column code.
                final String axisTitle = agpDataCube.getCodeSel(3,
                        iInnerCol);
                // With LogAxis the value axis is logarithmic and accepts negative values.
                if (getBoolean("LogAxis")){
                	NA[iInnerCol - startInnerCol] = new LogarithmicAxis(axisTitle);
                	((LogarithmicAxis)NA[iInnerCol - startInnerCol]).setAllowNegativesFlag(true);
                }
                else
                	NA[iInnerCol - startInnerCol] = new NumberAxis(axisTitle);
                NA[iInnerCol - startInnerCol].setLabelFont(chartPanel.getFont());
                NA[iInnerCol - startInnerCol].setNumberFormatOverride(DF);
                NA[iInnerCol - startInnerCol].setTickLabelFont(chartPanel.getFont());
                NA[iInnerCol - startInnerCol].setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));
                if (ADVTparent.getDrawmode().equalsIgnoreCase("Waterfall chart"))
                	CR[iInnerCol - startInnerCol] = new WaterfallBarRenderer();
                else
                    if (getBoolean("BarChartStacked")) {
                        if (getBoolean("BarChart3D"))
                            CR[iInnerCol - startInnerCol] = new
                                StackedBarRenderer3D();
                        else
                            CR[iInnerCol - startInnerCol] = new StackedBarRenderer();
                    } else {
                        if (getBoolean("BarChart3D")){
                            if (getBoolean("BarChartCylinder")){
                                CR[iInnerCol - startInnerCol] = new CylinderRenderer();
				                // Cylinder shading follows the bars: vertical bars shade across
				                // their width, horizontal bars across their height.
				                if (getBoolean("BarChartVertical"))
                                    ((BarRenderer)CR[iInnerCol - startInnerCol]).setGradientPaintTransformer(
                                    new
                                StandardGradientPaintTransformer( GradientPaintTransformType.CENTER_HORIZONTAL));
				                else
                                    ((BarRenderer)CR[iInnerCol - startInnerCol]).setGradientPaintTransformer(
                                    new
                                StandardGradientPaintTransformer( GradientPaintTransformType.CENTER_VERTICAL));
                            }
                            else
                                CR[iInnerCol - startInnerCol] = new BarRenderer3D();
                        }
                        else
                            CR[iInnerCol - startInnerCol] = new BarRenderer();
                    }

                ((BarRenderer)CR[iInnerCol - startInnerCol]).setDrawBarOutline(getBoolean("BarChartDrawOutline"));
                ((BarRenderer)CR[iInnerCol - startInnerCol]).setShadowVisible(getBoolean("BarChartDrawShadow"));
                ((BarRenderer)CR[iInnerCol - startInnerCol]).setBaseItemLabelFont(chartPanel.getFont());

                ((BarRenderer)CR[iInnerCol - startInnerCol]).setBarPainter(new StandardBarPainter());

                // Each column becomes one coloured series in this subplot.
                for (int iCol = startCol; iCol < endCol; iCol++) {
                    String columnKey="";
                    if (agpDataCube.getViewDimLen(2)>0) columnKey = agpDataCube.getCodeSel(2, iCol);
                    if (getBoolean("blueishColors")) {
						// Blue ramp: 5 columns give a step of 32, so column 2 gets (96, 96, 191).
						int reduce = (iCol-startCol)*(160/(endCol-startCol));
						((BarRenderer)CR[iInnerCol - startInnerCol]).setSeriesPaint(iCol - startCol,new Color(160-reduce,160-reduce,255-reduce));
                    }else ((BarRenderer)CR[iInnerCol - startInnerCol]).setSeriesPaint(iCol - startCol,paints[(iCol-startCol)%paints.length]);
                    // Unfilled bars move the series colour to the outline and fill with white.
                    if (!getBoolean("BarChartFilledBars")){
                    	((BarRenderer)CR[iInnerCol - startInnerCol]).setSeriesOutlinePaint(iCol - startCol, ((BarRenderer)CR[iInnerCol - startInnerCol]).getSeriesPaint(iCol - startCol));
                    	((BarRenderer)CR[iInnerCol - startInnerCol]).setSeriesPaint(iCol - startCol, Color.white);
                    	((BarRenderer)CR[iInnerCol - startInnerCol]).setDrawBarOutline(true);
                    }

                    // sum collects every category value; curVal ends as the last category's value
                    // for the waterfall check.
                    float sum = 0;
                    float curVal=0;
                    for (int iInnerRow = startInnerRow; iInnerRow < endInnerRow;
                                 iInnerRow++) {
                         String rowKey = agpDataCube.getCodeSel(1, iInnerRow);
                         // Cube values are read as Float, indexed by inner row, outer row, inner
                         // column and column.
                         curVal = (Float) agpDataCube.getValue(iInnerRow, iRow,
                                 iInnerCol, iCol);
                         sum+=curVal;
                         if (curVal==0 && getBoolean("zerosAsMissingValues"))
                        	 cd[iInnerCol-startInnerCol].addValue(null,columnKey,rowKey);
                         else
                        	 cd[iInnerCol - startInnerCol].addValue(curVal, columnKey, rowKey);
                    }

                    if (ADVTparent.getDrawmode().equalsIgnoreCase("Waterfall chart")) {
                    	// add a sum bar unless the last value already is the total of the others
                    	if (curVal < sum / 2 * 0.99f || curVal > sum / 2 * 1.01f) {
                        	String rowKey = "sum";
                        	// A zero sum is stored as missing when zeros count as missing.
                        	if (sum==0 && getBoolean("zerosAsMissingValues"))
                      	 cd[iInnerCol-startInnerCol].addValue(null,columnKey,rowKey);
                           else
                           cd[iInnerCol - startInnerCol].addValue(sum, columnKey, rowKey);
                    	}
                    }
                }


                // Subplots get no domain axis of their own; the combined plot supplies one.
                SP[iInnerCol - startInnerCol] = new CategoryPlot(cd[iInnerCol - startInnerCol],
                        null, NA[iInnerCol - startInnerCol], (CategoryItemRenderer)
                                        CR[iInnerCol - startInnerCol]);
                SP[iInnerCol - startInnerCol].setForegroundAlpha ((100.0f-getInt("BarChartForegroundTransparency"))*0.01f);
                SP[iInnerCol - startInnerCol].setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
                SP[iInnerCol - startInnerCol].setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
                SP[iInnerCol - startInnerCol].setRangeZeroBaselineVisible(true);
            }


            // The shared domain axis names dimension 1, the categories.
            String axisTitle = agpDataCube.getTextViewDim(1);
            if (!getBoolean("showAxisTitles")) axisTitle = "";
            final CategoryAxis domainAxis = new CategoryAxis(axisTitle);
            final CombinedDomainCategoryPlotExt plot = new CombinedDomainCategoryPlotExt(domainAxis);
            domainAxis.setLabelFont(chartPanel.getFont());
            domainAxis.setTickLabelFont(chartPanel.getFont());
            domainAxis.setMaximumCategoryLabelLines(2);

            if (getBoolean("BarChartVertical")) plot.setOrientation(PlotOrientation.VERTICAL);
            else plot.setOrientation(PlotOrientation.HORIZONTAL);
            plot.setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
            plot.setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
            // Excluded slots are null and must not be added.
            for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol;iInnerCol++){
            if (iInnerCol == excludeCol) continue;
                plot.add(SP[iInnerCol - startInnerCol], 1);
            }
            jFreeChart =
                new JFreeChart("", chartPanel.getFont(), plot, true);
            // Labels are centred; the first subplot records its series colours and later ones
            // reuse them so each column keeps one colour across subplots.
            for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol;iInnerCol++){
                if (iInnerCol == excludeCol) continue;
                final BarRenderer cir = (BarRenderer) SP[iInnerCol - startInnerCol].getRenderer();
                cir.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
                CategoryItemLabelGenerator generator = new StandardCategoryItemLabelGenerator("{0} {2}",ADVTparent.getDF());
                cir.setBaseItemLabelGenerator(generator);
                // Positive and negative labels share the centred position.
                cir.setBasePositiveItemLabelPosition(position);
                cir.setBaseNegativeItemLabelPosition(position);
                cir.setPositiveItemLabelPositionFallback(
                		fallBackPosition);
                cir.setNegativeItemLabelPositionFallback(
                		fallBackPosition);
                for (int iCol = startCol; iCol <
                endCol; iCol++) {
                    cir.setSeriesItemLabelGenerator(iCol-startCol,generator);
                    cir.setSeriesNegativeItemLabelPosition(iCol-startCol,position);
                    cir.setSeriesPositiveItemLabelPosition(iCol-startCol,position);
                    if (iInnerCol!=startInnerCol)
                        cir.setSeriesPaint(iCol-startCol,seriesPaint[iCol-startCol]);
                    else seriesPaint[iCol-startCol] = cir.getItemPaint(iCol-startCol,0);
                }
            }
        }

        else {
            // Line and area charts: series are inner rows (capped by LineChartMaxSeries),
            // categories are inner columns (LineChartMaxObs), subplots are columns
            // (LineChartMaxPlots).
            int endInnerRow = Math.min(nInnerRow,
                                       startInnerRow + getInt("LineChartMaxSeries"));
            int mInnerRow = Math.max(0,endInnerRow - startInnerRow);
            int endInnerCol = Math.min(nInnerCol,
                                       startInnerCol + getInt("LineChartMaxObs"));
            int endCol = Math.min(nCol, startCol + getInt("LineChartMaxPlots"));
            // At least one subplot slot even without columns.
            int mCol = Math.max(1,endCol - startCol);
            final CategoryPlot[] SP = new CategoryPlot[mCol];
            final DefaultCategoryDataset[] cd = new
                DefaultCategoryDataset[mCol];
            final NumberAxis[] NA = new NumberAxis[mCol];
            // Only one of these renderers is used per subplot, depending on the draw mode.
            CategoryItemRenderer CR = null;
            StackedAreaRenderer SR = null;

            final Paint[] seriesPaint = new Paint[mInnerRow];
            final Shape[] seriesShape = new Shape[mInnerRow];

            int excludeRow = -1;
            // When the cube compares against its first dimension, the excluded inner row is left
            // out of every subplot.
            if (agpDataCube.isFirstDimCompare()) excludeRow = agpDataCube.getExcludedPosition(1);
            for (int iCol = startCol; iCol < endCol; iCol++) {

                // The value axis is titled "Values" when there are no columns.
                String axisText="Values";
                if (agpDataCube.getViewDimLen(2)>0) axisText = agpDataCube.getCodeSel(2,iCol);
                if (!getBoolean("showAxisTitles")) axisText = "";
                cd[iCol - startCol] = new
                    DefaultCategoryDataset();
                if (getBoolean("LogAxis")){
                	NA[iCol - startCol] = new LogarithmicAxis(axisText);
                	((LogarithmicAxis)NA[iCol - startCol]).setAllowNegativesFlag(true);
                }
                else
                	NA[iCol - startCol] = new NumberAxis(axisText);
                NA[iCol - startCol].setNumberFormatOverride(DF);
                NA[iCol - startCol].setLabelFont(chartPanel.getFont());
                NA[iCol - startCol].setTickLabelFont(chartPanel.getFont());
                NA[iCol - startCol].setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));

                // "Line chart" uses line renderers; every other mode reaching this branch is drawn
                // as stacked areas.
                if (ADVTparent.getDrawmode().equalsIgnoreCase("Line chart")){
	                if (getBoolean("LineChart3D"))
	                    CR = new LineRenderer3D();
	                else
	                    CR = new LineAndShapeRenderer();
	                ((LineAndShapeRenderer)CR).setDrawOutlines(true);
	                ((LineAndShapeRenderer)CR).setBaseShapesVisible(true);
	                ((LineAndShapeRenderer)CR).setBaseLinesVisible(getBoolean("LineChartDrawLines"));
	                ((LineAndShapeRenderer)CR).setBaseShapesVisible(getBoolean("LineChartDrawShapes"));
	 			 	((LineAndShapeRenderer)CR).setUseFillPaint(true);
	 			 	((LineAndShapeRenderer)CR).setBaseFillPaint(Color.white);
	                ((LineAndShapeRenderer)CR).setBaseItemLabelFont(chartPanel.getFont());
	                // Only the first subplot shows legend entries.
	                if (iCol != startCol) ((LineAndShapeRenderer)CR).setBaseSeriesVisibleInLegend(false);
                } else {
                	SR = new StackedAreaRenderer();
                    SR.setBaseItemLabelFont(chartPanel.getFont());
                    if (iCol != startCol) SR.setBaseSeriesVisibleInLegend(false);
                }

                for (int iInnerRow = startInnerRow; iInnerRow < endInnerRow;
                             iInnerRow++) {
                	if (iInnerRow == excludeRow) continue;
                	float sum = 0;
                	float nObs= 0;

                    Paint paint;
                    // Blue ramp: 4 series give a step of 40, so series 3 gets (40, 40, 135).
                    if (getBoolean("blueishColors")) {
						int reduce = (iInnerRow-startInnerRow)*(160/(endInnerRow-startInnerRow));
						paint= new Color(160-reduce,160-reduce,255-reduce);
                    } else
                        paint = paints[(iInnerRow-startInnerRow)%paints.length];
                    if (ADVTparent.getDrawmode().equalsIgnoreCase("Line chart"))
                    	((LineAndShapeRenderer)CR).setSeriesPaint(iInnerRow - startInnerRow,paint);
	                else
	                	SR.setSeriesPaint(iInnerRow - startInnerRow,paint);

                    // Line width comes from strokeWidth.
                    if (ADVTparent.getDrawmode().equalsIgnoreCase("Line chart")){
	                    ((LineAndShapeRenderer)CR).setSeriesStroke(iInnerRow-startInnerRow,new
	                        BasicStroke(getFloat("strokeWidth")));
	                }
                    String rowKey = agpDataCube.getCodeSel(1, iInnerRow);

                    for (int iInnerCol = startInnerCol; iInnerCol < endInnerCol;
                                 iInnerCol++) {
                        String columnKey = agpDataCube.getCodeSel(3,
                                                                  iInnerCol);
                        float curVal = (Float) agpDataCube.getValue(iInnerRow, iRow,
                                                          iInnerCol, iCol);
                        // Zeros as missing, NaN and infinite values become gaps and do not count
                        // toward the cumulative mean.
                        if ((curVal==0 && getBoolean("zerosAsMissingValues")) || Float.isNaN(curVal) || Float.isInfinite(curVal))
                        	cd[iCol-startCol].addValue(null,rowKey,columnKey);
                        else{
                        	cd[iCol - startCol].addValue(curVal, rowKey, columnKey);
                        	nObs++;
 	                        sum += curVal;
                        }
                        // Adds a " cumMean" series holding the running mean of the valid values so
                        // far: 2, missing, 4 give 2, 2, 3; before any valid value it is 0 / 0.
                        if (getBoolean("LineChartCumulativeMean"))
                        	cd[iCol-startCol].addValue(sum/nObs , rowKey + " cumMean", columnKey);
                    }
                }

                // Sorting or cumulating rebuilds the dataset before the plot is made.
                if (getBoolean("lineChartSort") || getBoolean("lineChartCumulative"))
                	cd[iCol-startCol] = sortAndOrCumulate(cd[iCol-startCol]);

                if (ADVTparent.getDrawmode().equalsIgnoreCase("Line chart"))
                	SP[iCol - startCol] = new CategoryPlot(cd[iCol - startCol],
		                null, NA[iCol - startCol], CR);
                else
                	SP[iCol - startCol] = new CategoryPlot(cd[iCol - startCol],
		                null, NA[iCol - startCol], SR);
                SP[iCol - startCol].setForegroundAlpha ((100.0f-getInt("LineChartForegroundTransparency"))*0.01f);
                SP[iCol - startCol].setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
                SP[iCol - startCol].setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
                SP[iCol - startCol].setRangeZeroBaselineVisible(true);
            }
            // Styling pass: the first subplot records its series colours and shapes and later
            // subplots copy them, so each series looks the same in every subplot.
            for (int iCol = startCol; iCol < endCol; iCol++) {
                final CategoryItemRenderer cir = SP[iCol-startCol].getRenderer();
            	cir.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
            	cir.setBasePositiveItemLabelPosition(position);
                cir.setBaseNegativeItemLabelPosition(position);
                CategoryItemLabelGenerator generator = new StandardCategoryItemLabelGenerator("{2}",ADVTparent.getDF());
                cir.setBaseItemLabelGenerator(generator);
                cir.setBaseItemLabelsVisible(false);
            	for (int iInnerRow = startInnerRow; iInnerRow < endInnerRow;
                iInnerRow++) {
                    if (iInnerRow == excludeRow) continue;
                	seriesPaint[iInnerRow - startInnerRow] = paints[(iInnerRow - startInnerRow)%paints.length];
                    cir.setSeriesItemLabelsVisible(iInnerRow - startInnerRow, false);
                    // Later subplots take the recorded colour and shape; the recorded colour is
                    // the palette entry, overwritten by the first subplot's renderer paint.
                    if (iCol!=startCol){
	                    	cir.setSeriesPaint(iInnerRow - startInnerRow,seriesPaint[iInnerRow-startInnerRow]);
	                    	cir.setSeriesShape(iInnerRow - startInnerRow,seriesShape[iInnerRow-startInnerRow]);
                    }
                    else {
                    	seriesPaint[iInnerRow - startInnerRow] = cir.getItemPaint(iInnerRow-startInnerRow,0);
                    	seriesShape[iInnerRow - startInnerRow] = cir.getItemShape(iInnerRow-startInnerRow,0);
                    }
	            }
            }
            String axisText = agpDataCube.getTextViewDim(3);
            if (!getBoolean("showAxisTitles")) axisText = "";
            CategoryAxis domainAxis = new CategoryAxis(axisText);
            domainAxis.setLabelFont(chartPanel.getFont());
            domainAxis.setTickLabelFont(chartPanel.getFont());
            domainAxis.setMaximumCategoryLabelLines(2);
            // Area charts nearly close the gaps between categories.
            if (ADVTparent.getDrawmode().equalsIgnoreCase("Area chart")) domainAxis.setCategoryMargin(0.01);

            final CombinedDomainCategoryPlotExt plot = new CombinedDomainCategoryPlotExt(domainAxis);
            plot.setForegroundAlpha ((100.0f-getInt("LineChartForegroundTransparency"))*0.01f);
            plot.setDomainGridlinesVisible(getBoolean("domainGridLinesVisible"));
            plot.setRangeGridlinesVisible(getBoolean("rangeGridLinesVisible"));
            if (getBoolean("LineChartVertical")) plot.setOrientation(PlotOrientation.VERTICAL);
            else plot.setOrientation(PlotOrientation.HORIZONTAL);
            // Extremes over all subplot range axes, used when commonRange is set.
            double low = Double.MAX_VALUE;
            double high = Double.MIN_VALUE;

            for (int iCol = startCol; iCol < endCol; iCol++) {
                plot.add(SP[iCol - startCol], 1);
                domainAxis = plot.getDomainAxis(iCol-startCol);
                low = Math.min(low, SP[iCol-startCol].getRangeAxis().getLowerBound());
                high = Math.max(high, SP[iCol-startCol].getRangeAxis().getUpperBound());
                if (domainAxis != null){
                domainAxis.setLabelFont(chartPanel.getFont());
                domainAxis.setMaximumCategoryLabelLines(2);
                }
            }
            // Every subplot gets the same value range so subplots can be compared directly.
            if (getBoolean("commonRange")){
                for (int iCol = startCol; iCol < endCol; iCol++){
                    SP[iCol-startCol].getRangeAxis().setLowerBound(low);
                    SP[iCol-startCol].getRangeAxis().setUpperBound(high);
                }
            }
            plot.setOutlinePaint(plot.getOutlinePaint());
            jFreeChart =
                new JFreeChart("", chartPanel.getFont(), plot, true);
        }

        // Without a chart the current panel and menus are left as they are.
        if (jFreeChart == null) return;

        // Shared look for every mode.
        jFreeChart.setBorderVisible(false);
        jFreeChart.setBackgroundPaint(Color.white);
        jFreeChart.setAntiAlias(true);
        jFreeChart.setTextAntiAlias(true);
        if (jFreeChart.getLegend() != null) {
            jFreeChart.getLegend().setItemFont(chartPanel.getFont());
            jFreeChart.getLegend().setFrame(BlockBorder.NONE);
        }
        TextTitle textTitle = jFreeChart.getTitle();
        if (textTitle != null) textTitle.setFont(chartPanel.getFont());

                // Outer-row subtitle for modes that show one outer row; box plots, histograms and
                // scatter grids lay rows out as subplots instead.
                if (agpDataCube.getViewDimLen(0) > 0
                	&& !ADVTparent.getDrawmode().equalsIgnoreCase("Box & Whisker")
                	&& !ADVTparent.getDrawmode().equalsIgnoreCase("Histogram")
                	&& !ADVTparent.getDrawmode().equalsIgnoreCase("Scatter plots")){
                    textTitle = new TextTitle(agpDataCube.getTextViewDim(0) +
                    					" : " + agpDataCube.getCodeSel(0, iRow));
                    textTitle.setFont(chartPanel.getFont());
                    jFreeChart.addSubtitle(textTitle);
                }

        // A new panel replaces the old one on every call.
        chartPanel = new ChartPanel(jFreeChart, true, true, true, true, true);
        // The panel keeps the unscaled font; the chart texts already use the scaled one read
        // before.
        chartPanel.setFont(font);
        // Registers the chart-click and raw mouse handlers; the raw handler records right-click
        // points for the weight menu.
        chartPanel.addChartMouseListener(this);
        chartPanel.setDomainZoomable(true);
        chartPanel.setRangeZoomable(true);
        chartPanel.addMouseListener(this);
        JMenuItem item1;
        JPopupMenu menu = chartPanel.getPopupMenu();
        // Extra popup entries open the colour and customisation dialogs.
        item1 = new JMenuItem("Chose colors ..");
        item1.addActionListener(new java.awt.
                                event.ActionListener() {
            public void actionPerformed(final java.awt.event.ActionEvent e) {
                showColorChoserDialogue();
            }
        });
        menu.add(item1);
        item1 = new JMenuItem("Customize graph .. ");
        item1.addActionListener(new java.awt.
                                event.ActionListener() {
            public void actionPerformed(final java.awt.event.ActionEvent e) {
                showJFreeChartDlg();
            }
        });
        menu.add(item1);

        // The view adds its own general entries to the same menu.
        ADVTparent.addGeneralPopupMenuItem(menu);

        Plot plot = jFreeChart.getPlot();
        // Combined plots get a weight submenu: Increase passes 2, Decrease 1 and Reset -1 to
        // changeSubPlotWeight.
        if (plot instanceof CombinedDomainXYPlotExt || plot instanceof CombinedDomainCategoryPlot){
            final JMenu subMenu = new JMenu("Change weights ..");
            menu.add(subMenu);
            item1 = new JMenuItem("Increase");
            item1.addActionListener(new java.awt.
                                    event.ActionListener() {
                public void actionPerformed(final java.awt.event.ActionEvent e) {
                    changeSubPlotWeight(2);
                }
            });
            subMenu.add(item1);
            item1 = new JMenuItem("Decrease");
            item1.addActionListener(new java.awt.
                                    event.ActionListener() {
                public void actionPerformed(final java.awt.event.ActionEvent e) {
                    changeSubPlotWeight(1);
                }
            });
            subMenu.add(item1);
            item1 = new JMenuItem("Reset");
            item1.addActionListener(new java.awt.
                                    event.ActionListener() {
                public void actionPerformed(final java.awt.event.ActionEvent e) {
                    changeSubPlotWeight(-1);
                }
            });
            subMenu.add(item1);
        }

            if (cPlot != null) {
                cPlot.setBackgroundPaint(Color.lightGray);
                cPlot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
                cPlot.setDomainGridlinePaint(Color.white);
                cPlot.setRangeGridlinePaint(Color.white);
                CategoryItemRenderer crenderer = cPlot.getRenderer();
                crenderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
                CategoryItemLabelGenerator generator = new StandardCategoryItemLabelGenerator("{0},{1},{2}",new DecimalFormat("0.00"));
                crenderer.setBaseItemLabelGenerator(generator);
                CategoryAxis domainAxis = cPlot.getDomainAxis();
                ValueAxis valueAxis = cPlot.getRangeAxis();
                domainAxis.setLabelFont(chartPanel.getFont());
                domainAxis.setMaximumCategoryLabelLines(2);
                domainAxis.setTickLabelFont(chartPanel.getFont());
                valueAxis.setLabelFont(chartPanel.getFont());
                valueAxis.setTickLabelFont(chartPanel.getFont());
                NumberAxis numberAxis = (NumberAxis) cPlot.getRangeAxis();
                numberAxis.setNumberFormatOverride(ADVTparent.getDF());
                numberAxis.setAutoRangeIncludesZero(getBoolean("AutoRangeIncludesZero"));
            }
        chartPanel.setBackground(Color.white);
    }

    /**
     * Opens the customisation dialog with no owner frame, in the view's font, and hands it this
     * handler.
     */
    private void showJFreeChartDlg() {
        final AgpJFreeChartDLG chartDlg = new AgpJFreeChartDLG((java.awt.Frame) null,
            ADVTparent,
            this);
        chartDlg.setFont(ADVTparent.getFont());
        chartDlg.show(ADVTparent);
    }

    /**
     * Opens the colour dialog with this handler and the view.
     */
    private void showColorChoserDialogue() {
        ColorsChoserDialogue dlg = new ColorsChoserDialogue((java.awt.Frame) null, this, ADVTparent);
        dlg.show(ADVTparent);
    }

    /**
     * Returns a new dataset whose columns follow the order of the first row that holds any value,
     * sorted when lineChartSort is set, and cumulated per row when lineChartCumulative is set.
     */
    private DefaultCategoryDataset sortAndOrCumulate(DefaultCategoryDataset cd) {
        int nObs = cd.getColumnCount();
        int nRows = cd.getRowCount();
        float[] obs = new float[nObs];
        String[] codes = new String[nObs];
        boolean empty = true;
        // Rows are read until one contains a non-null value; obs and codes then hold that row's
        // values and column keys.
        for (int iRow = 0; iRow < nRows; iRow++) {
            if(!empty) break;
            for (int i = 0; i < nObs; i++) {
            	Number n = cd.getValue(iRow, i);
            	if (n!=null){
	                obs[i] = (cd.getValue(iRow, i)).floatValue();
	                empty = false;
            	}
            	else obs[i] = Float.NaN;
                codes[i] = (String) cd.getColumnKey(i);
            }
        }
        // The sort reorders codes together with obs, so the new column order follows that row's
        // values.
        if (getBoolean("lineChartSort")){
            AgpMapClasses amc = new AgpMapClasses(agpDataCube);
            amc.putBoolean("zerosAsMissingValues",getBoolean("zerosAsMissingValues"));
            amc.quicksort(obs, null, null, null, codes, 0, nObs - 1);
        }

        // Columns are added in codes order, which fixes the category order of every row.
        DefaultCategoryDataset cnew = new DefaultCategoryDataset();
        @SuppressWarnings("unchecked")
		List<Comparable> rowKeys = cd.getRowKeys();
        for (Comparable rowKey : rowKeys) {
            double sum = 0;
            // Cumulative mode adds the running sum, skipping missing, NaN and infinite values: 3,
            // missing, 2 give 3, 3, 5.
            for (String s : codes) {
            	Number n = cd.getValue(rowKey, s);
	            if (n!=null && !Double.isNaN(n.doubleValue()) && ! Double.isInfinite(n.doubleValue()))
            		sum+=n.doubleValue();
	            // Otherwise the original value, including nulls, is copied in the new order.
	            if (getBoolean("lineChartCumulative"))
	                cnew.addValue(sum, rowKey, s);
	            else
	                cnew.addValue(n, rowKey, s);
            }
        }
        return cnew;
    }

    /**
     * Screen position of the latest right mouse press or click; changeSubPlotWeight uses it to
     * find the subplot under the popup.
     */
    private Point lastRightMouseClick = null;

    /**
     * Toggles item labels for the clicked series, label or legend entry; plain clicks hide other
     * labels, Ctrl keeps them, Shift toggles all.
     */
    public void chartMouseClicked(ChartMouseEvent e){
        ChartEntity ce = e.getEntity();
        Plot plot = jFreeChart.getPlot();
        // Modifier state is taken from the AWT event that triggered the chart event.
        boolean crtlOn = (e.getTrigger().getModifiers() & InputEvent.CTRL_MASK)
                         == InputEvent.CTRL_MASK;
        boolean shiftOn = (e.getTrigger().getModifiers() & InputEvent.SHIFT_MASK)
                          == InputEvent.SHIFT_MASK;

        // Clicks on category labels or legend items in a combined category plot are turned into a
        // CategoryItemEntity for the first subplot's dataset, so they reach the toggle code below.
        if ((ce instanceof CategoryLabelEntity || ce  instanceof LegendItemEntity)
        		&&  plot instanceof CombinedDomainCategoryPlot){

			// Row and column keys of the new entity are both the clicked key; the lookup below
			// tries it as a row key and then as a column key.
			CategoryDataset dataset = ((CategoryPlot)((CombinedDomainCategoryPlot) plot).getSubplots().get(0)).getDataset();
			Comparable rkey;
			Comparable ckey;
			// A label click yields a category key and a legend click a series key.
			if (ce instanceof CategoryLabelEntity){
				rkey = ((CategoryLabelEntity)ce).getKey();
				ckey = ((CategoryLabelEntity)ce).getKey();
			}
			else{
				rkey = ((LegendItemEntity)ce).getSeriesKey();
				ckey = ((LegendItemEntity)ce).getSeriesKey();
			}
			// Nothing to toggle without a key.
			if (rkey==null) return;
			if (dataset instanceof CategoryDataset)
				ce = new CategoryItemEntity(
					ce.getArea(),			ce.getToolTipText(), ce.getURLText(),
					(CategoryDataset)dataset,rkey,ckey);
			else
				ce = new CategoryItemEntity(
	            	ce.getArea(),			ce.getToolTipText(), ce.getURLText(),
	                (CategoryDataset)dataset,rkey,ckey);
        }
        // XY legend clicks: Shift toggles every series, a plain click toggles the clicked series
        // and hides the rest, Ctrl toggles it and leaves the rest. Example: clicking B with all
        // hidden shows B only.
        if (ce  instanceof LegendItemEntity && plot instanceof XYPlot){
        	XYDataset d = ((XYPlot) plot).getDataset();
        	XYItemRenderer r = ((XYPlot) plot).getRenderer();
        	Comparable key = ((LegendItemEntity)ce).getSeriesKey();
        	for (int i=0;i<d.getSeriesCount();i++)
        		if (shiftOn) r.setSeriesItemLabelsVisible(i, !r.isSeriesItemLabelsVisible(i));
        		else if (d.getSeriesKey(i).equals(key))
        			r.setSeriesItemLabelsVisible(i, !r.isSeriesItemLabelsVisible(i));
        		else if (!crtlOn) r.setSeriesItemLabelsVisible(i, false);
        }

        // Pie sections reach only the repaint at the end.
        if (ce instanceof CategoryItemEntity || ce  instanceof PieSectionEntity) {
            if (plot instanceof CombinedDomainCategoryPlot &&
            		ce instanceof CategoryItemEntity){

                List<CategoryPlot> plots = ((CombinedDomainCategoryPlot) plot).getSubplots();

                for (CategoryPlot p: plots){
                    int index;
                    // Box plots index the clicked box by its column key.
                    if (p.getDataset() instanceof DefaultBoxAndWhiskerCategoryDataset){
                        DefaultBoxAndWhiskerCategoryDataset cds = (DefaultBoxAndWhiskerCategoryDataset) p.getDataset();
                        CategoryItemRenderer cRenderer = p.getRenderer();
                        index = cds.getColumnIndex(((CategoryItemEntity) ce).getColumnKey());
                        if (shiftOn){
                        	for (int i=0;i<cds.getColumnCount();i++)
                        		cRenderer.setSeriesItemLabelsVisible(i, !cRenderer.isSeriesItemLabelsVisible(i));
                        }
                        else if (!crtlOn)
                        	for (int i=0;i<cds.getColumnCount();i++)
                        		cRenderer.setSeriesItemLabelsVisible(i, false);
			            // Without Shift the clicked box's labels are toggled after the others were
			            // hidden (no Ctrl) or left alone (Ctrl).
			            if (!shiftOn) cRenderer.setSeriesItemLabelsVisible(index, !cRenderer.isSeriesItemLabelsVisible(index));
        			}
                    else{
	                    DefaultCategoryDataset cds = (DefaultCategoryDataset) p.getDataset();
	                    CategoryItemRenderer cRenderer = p.getRenderer();
	                    // For other datasets the key is tried as a series (row) first.
	                    index = cds.getRowIndex(((CategoryItemEntity) ce).getRowKey());
	                    if (index!=-1){
	                        if (shiftOn){
	                        	for (int i=0;i<cds.getRowCount();i++)
	                        		cRenderer.setSeriesItemLabelsVisible(i, !cRenderer.isSeriesItemLabelsVisible(i));
	                        }
	                        else if (!crtlOn) for (int i=0;i<cds.getRowCount();i++) cRenderer.setSeriesItemLabelsVisible(i, false);
	                    }
	                    else {
		                    // A category label click does not match a row, so its column index is
		                    // used.
		                    index = cds.getColumnIndex( ((CategoryItemEntity) ce).getColumnKey());
	                        if (shiftOn){
	                        	for (int i=0;i<cds.getColumnCount();i++)
	                        		cRenderer.setSeriesItemLabelsVisible(i, !cRenderer.isSeriesItemLabelsVisible(index));
	                        }
	                        else if (!crtlOn) for (int i=0;i<cds.getColumnCount();i++) cRenderer.setSeriesItemLabelsVisible(i, false);
	                    }
			            // Toggles the matched series when Shift is not held.
			            if (!shiftOn) cRenderer.setSeriesItemLabelsVisible(index, !cRenderer.isSeriesItemLabelsVisible(index));
                    }
                }
                // The shared domain axis is attached to the chart's category plot again.
                CategoryAxis domainAxis = jFreeChart.getCategoryPlot().getDomainAxis();
                domainAxis.setPlot(jFreeChart.getCategoryPlot());
            }
            // Forces a repaint so the toggled labels appear.
            jFreeChart.fireChartChanged();
        }
    }

    /**
     * Mouse movement needs no action.
     */
    public void chartMouseMoved(ChartMouseEvent arg0) {
    }

    /**
     * Sort directives for the heat-map row order, in priority order; Row reads them when built and
     * compared, and they persist across init calls.
     */
    private java.util.List<Directive> sortingColumns =
    	new ArrayList<Directive>();
    /**
     * Set by the heat-map branch; while null every Row compares equal.
     */
    private DecimalFormat DF = null;

    /**
     * DESCENDING flips a comparison; NOT_SORTED removes a directive.
     */
    private final int DESCENDING = -1;
    private final int NOT_SORTED = 0;
    /**
     * Cached row order, rebuilt by getViewToModel when null.
     */
    private Row[] viewToModel;
    /**
     * Sentinel compared by identity to mean no directive exists.
     */
    private Directive EMPTY_DIRECTIVE = new Directive(-1, NOT_SORTED);

    /**
     * Snapshot of one inner row's sort values, ordered by sortingColumns.
     */
    private class Row implements Comparable<Object> {
        private int modelIndex;
        /**
         * One value per directive, read when the Row is built.
         */
        float[] fo;

        /**
         * Values come from outer row 0 and column 0 of the cube at the directive's inner column,
         * so later directive changes need new Rows.
         */
        public Row(int index) {
            this.modelIndex = index;
            this.fo = new float[sortingColumns.size()];
            int i=0;
            for (Directive directive: sortingColumns) {
                int column = directive.column;
                // The cube value is cast to Float.
                float f = (Float)
                        agpDataCube.getValue(index, 0, column,0);
                this.fo[i++]=f;
            }
        }

        /**
         * Directives are compared in order and the first difference decides; descending flips it.
         * Example: with one descending directive, 5 against 3 gives 1, flipped to -1, so 5 comes
         * first.
         */
        public int compareTo(final Object o) {
            int i=0;
            for (Directive directive: sortingColumns) {
                int comparison = 0;
                if (DF != null) {
                    float o1 = this.fo[i];
                    float o2 = ((Row) o).fo[i++];
                    if (o1 == o2) {
                        comparison = 0;
                    } else if (o1 < o2) {
                        comparison = -1;
                    } else {
                        comparison = 1;
                    }
                }
                // Ties fall through to the next directive, and full ties return 0.
                if (comparison != 0) {
                    return directive.direction == DESCENDING ? -comparison : comparison;
                }
            }
            return 0;
        }
    }


    /**
     * Builds one Row per inner row and sorts them; object sorting is stable, so equal rows keep
     * model order.
     */
    private Row[] getViewToModel() {
        if (viewToModel == null) {
            int tableModelRowCount = agpDataCube.getViewDimLen(1);
            viewToModel = new Row[tableModelRowCount];
            for (int row = 0; row < tableModelRowCount; row++) {
                viewToModel[row] = new Row(row);
            }
            // Sorting reads DF, so DF must be set before the first call.
            Arrays.sort(viewToModel);
        }
        return viewToModel;
    }

    /**
     * Drops the cached order so the next getViewToModel rebuilds it.
     */
    private void setclearSortingState() {
        viewToModel = null;
    }

    /**
     * Linear search by column; returns the sentinel when none matches.
     */
    private Directive getDirective(int column) {
        for (int i = 0; i < sortingColumns.size(); i++) {
            Directive directive = sortingColumns.get(i);
            if (directive.column == column) {
                return directive;
            }
        }
        return EMPTY_DIRECTIVE;
    }

    /**
     * Replaces any directive for the column; a new directive is appended and so compared after the
     * existing ones.
     */
    private void setSortingStatus(int column, int status) {
        Directive directive = getDirective(column);
        if (directive != EMPTY_DIRECTIVE) {
            sortingColumns.remove(directive);
        }
        // NOT_SORTED only removes.
        if (status != NOT_SORTED) {
            sortingColumns.add(new Directive(column, status));
        }
    }

    /**
     * The panel from the latest init, or the placeholder before it.
     */
    public ChartPanel getChartPanel(){
        return chartPanel;
    }

    /**
     * Pairs a column index with a direction.
     */
    private class Directive {
        private int column;
        private int direction;

        public Directive(int column, int direction) {
            this.column = column;
            this.direction = direction;
        }
    }
    /**
     * Returns hue, saturation and brightness of a colour; the hue seeds the density ramps and
     * regression colours. Example: pure red gives hue 0, saturation 1, brightness 1.
     */
    private float[] getHsb(Color color){
    	final float[] rgbComps = new float[3];
    	color.getColorComponents(rgbComps);
    	float[] hsb = new float[3];
    	// components are in 0..1, RGBtoHSB expects 0..255
    	hsb = Color.RGBtoHSB((int) (rgbComps[0] * 255), (int) (rgbComps[1] * 255),
                (int) (rgbComps[2] * 255), hsb);
    	// Components are truncated when scaled to 0..255.
    	return hsb;
    }

    /**
     * A renderer of its own for each prediction band, so that each keeps its alpha. The band
     * outline is drawn with a near-zero width in white, so only the translucent fill shows.
     */
    private DeviationRenderer createPredBandRenderer(Paint p, float alpha) {
        DeviationRenderer r = new DeviationRenderer(true, false);
        r.setSeriesStroke(0, new BasicStroke(0.000001f));
        r.setSeriesPaint(0, Color.white);
        r.setSeriesFillPaint(0, p);
        // addReg passes 0.3 down to 0.05 from the widest to the narrowest band, so areas covered
        // by several bands appear darker near the line.
        r.setAlpha(alpha);
        return r;
    }

    /**
     * Regression state written by getOLSRegression and read by getTValue and getPredRange, so the
     * regression must be computed for a series before its bands.
     */
    private double xbar, denominator, stddev;
    private int n;

    /**
     * Least squares: slope = Sxy / Sxx, intercept = ybar - slope * xbar. Example: points (1,2),
     * (2,4), (3,5) give Sxx 2, Sxy 3, slope 1.5, intercept 0.667.
     */
    private double[] getOLSRegression(final XYDataset data, final int series) {
        n = data.getItemCount(series);
        // Fewer than two points throw; addReg only calls this when the x range is not degenerate,
        // and with duplicate x values disallowed that means two distinct points.
        if (n < 2) {
            throw new IllegalArgumentException("Not enough data.");
        }
        double sumX = 0.0;
        double sumY = 0.0;
        double sumXX = 0.0;
        double sumXY = 0.0;
        for (int i = 0; i < n; i++) {
            double x = data.getXValue(series, i);
            double y = data.getYValue(series, i);
            sumX += x;
            sumY += y;
            sumXX += x * x;
            sumXY += x * y;
        }
        // Centred sums of squares and products; Sxx of zero would make the slope infinite or NaN.
        double sxx = sumXX - sumX * sumX / n;
        double sxy = sumXY - sumX * sumY / n;
        xbar = sumX / n;
        double ybar = sumY / n;
        double[] result = new double[2];
        // result[0] is the intercept and result[1] the slope, matching LineFunction2D's argument
        // order.
        result[1] = sxy / sxx;
        result[0] = ybar - result[1] * xbar;
        double rss = 0.0;
        denominator = 0.0;
        for (int i = 0; i < n; i++) {
            double x = data.getXValue(series, i);
            double y = data.getYValue(series, i);
            double fit = result[1] * x + result[0];
            rss += (fit - y) * (fit - y);
            // denominator ends equal to Sxx, used by getPredRange.
            denominator += Math.pow(x - xbar, 2);
        }
        // Residual standard error with n - 2 degrees of freedom: the example gives sqrt(0.1667 /
        // 1) = 0.408; exactly two points give 0 / 0.
        stddev = Math.sqrt(rss / (n - 2));
        return result;
    }

    /**
     * Looks up a table value by one-sided probability and n - 2 degrees of freedom. Example: 97.5
     * picks column 5, and n 12 gives 10 degrees of freedom, returning 2.228.
     */
    private double getTValue(double oneSideProb){
    	int tTableCol = 0;
    	// Each threshold selects a column; probabilities above 99.5 use the last column.
    	if (oneSideProb<= 75) tTableCol = 1;
    	else if (oneSideProb<= 87.5) tTableCol = 2;
    	else if (oneSideProb<= 90) tTableCol = 3;
    	else if (oneSideProb<= 95) tTableCol = 4;
    	else if (oneSideProb<= 97.5) tTableCol = 5;
    	else if (oneSideProb<= 99) tTableCol = 6;
    	else if (oneSideProb<= 99.5) tTableCol = 7;
    	else tTableCol = 8;

    	int nRows = tValues.length;
        for (int i = 0; i < nRows; i++) {
        	double[] curTTableRow = tValues[i];
        	// Takes the first row whose first entry is at least n - 2, so 43 degrees of freedom
        	// use the row for 50.
        	if (curTTableRow[0]>=n-2)
        		return curTTableRow[tTableCol];
        }
        // Beyond the last row the last row's value is used.
        return tValues[nRows-1][tTableCol];
    }

    /**
     * Builds one interval series around the sampled regression line: at each sample point the band
     * spans the fitted y plus and minus the prediction range.
     */
    private YIntervalSeriesCollection getPredBands(final XYSeriesCollection points, final int iSeries, double oneSideProb) {

        final YIntervalSeriesCollection dataset = new YIntervalSeriesCollection();
        final YIntervalSeries series = new YIntervalSeries("");

        // The t value is looked up once for all points because n does not change within a series.
        double tValue = getTValue(oneSideProb);

        for (int i = 0; i < points.getItemCount(iSeries); i++) {
            double x = points.getXValue(iSeries, i);
            double y = points.getYValue(iSeries, i);
            double range = getPredRange(x, tValue);
            // The interval is centred on the fitted value of the regression line, not on data
            // points.
            series.add(x, y, y - range, y + range);
        }
        dataset.addSeries(series);
        return dataset;
    }

    /**
     * Half-width t * s * sqrt(1 + 1/n + (x - xbar)^2 / Sxx), so bands widen away from xbar.
     * Example: n 3, s 0.408, x = xbar and t 12.706 give about 5.98.
     */
    private double getPredRange(final double xk, double tValue) {

        final double numerator = Math.pow(xk - xbar, 2);
        final double firstPart = tValue * stddev;

        // Sxx of zero divides by zero, so callers rely on addReg's x-range check.
        final double inSquareRoot = 1 + (1.0 / n) + (numerator / denominator);
        final double secondPart = Math.sqrt(inSquareRoot);

        return firstPart * secondPart;
    }

    /**
     * Rows are looked up by their first entry as degrees of freedom; the remaining columns are
     * picked by getTValue's probability thresholds.
     */
    private static double[][] tValues = {
    	{1,1,2.414,3.078,6.314,12.706,31.821,63.657,	318.309},
    	{2,0.816,1.604,1.886,2.920,4.303,6.965,9.925,	22.327},
    	{3,0.765,1.423,1.638,2.353,3.182,4.541,5.841,	10.215},
    	{4,0.741,1.344,1.533,2.132,2.776,3.747,4.604,	7.173},
    	{5,0.727,1.301,1.476,2.015,2.571,3.365,4.032,	5.893},
    	{6,0.718,1.273,1.440,1.943,2.447,3.143,3.707,	5.208},
    	{7,0.711,1.254,1.415,1.895,2.365,2.998,3.499,	4.785},
    	{8,0.706,1.240,1.397,1.860,2.306,2.896,3.355,	4.501},
    	{9,0.703,1.230,1.383,1.833,2.262,2.821,3.250,	4.297},
    	{10,0.700,1.221,1.372,1.812,2.228,2.764,3.169,	4.144},
    	{11,0.697,1.214,1.363,1.796,2.201,2.718,3.106,	4.025},
    	{12,0.695,1.209,1.356,1.782,2.179,2.681,3.055,	3.930},
    	{13,0.694,1.204,1.350,1.771,2.160,2.650,3.012,	3.852},
    	{14,0.692,1.200,1.345,1.761,2.145,2.624,2.977,	3.787},
    	{15,0.691,1.197,1.341,1.753,2.131,2.602,2.947,	3.733},
    	{16,0.690,1.194,1.337,1.746,2.120,2.583,2.921,	3.686},
    	{17,0.689,1.191,1.333,1.740,2.110,2.567,2.898,	3.646},
    	{18,0.688,1.189,1.330,1.734,2.101,2.552,2.878,	3.610},
    	{19,0.688,1.187,1.328,1.729,2.093,2.539,2.861,	3.579},
    	{20,0.687,1.185,1.325,1.725,2.086,2.528,2.845,	3.552},
    	{21,0.686,1.183,1.323,1.721,2.080,2.518,2.831,	3.527},
    	{22,0.686,1.182,1.321,1.717,2.074,2.508,2.819,	3.505},
    	{23,0.685,1.180,1.319,1.714,2.069,2.500,2.807,	3.485},
    	{24,0.685,1.179,1.318,1.711,2.064,2.492,2.797,	3.467},
    	{25,0.684,1.178,1.316,1.708,2.060,2.485,2.787,	3.450},
    	{26,0.684,1.177,1.315,1.706,2.056,2.479,2.779,	3.435},
    	{27,0.684,1.176,1.314,1.703,2.052,2.473,2.771,	3.421},
    	{28,0.683,1.175,1.313,1.701,2.048,2.467,2.763,	3.408},
    	{29,0.683,1.174,1.311,1.699,2.045,2.462,2.756,	3.396},
    	{30,0.683,1.173,1.310,1.697,2.042,2.457,2.750,	3.385},
    	{40,0.681,1.167,1.303,1.684,2.021,2.423,2.704,	3.307},
    	{50,0.679,1.164,1.299,1.676,2.009,2.403,2.678,	3.261},
    	{60,0.679,1.162,1.296,1.671,2.000,2.390,2.660,	3.232},
    	{70,0.678,1.160,1.294,1.667,1.994,2.381,2.648,	3.211},
    	{80,0.678,1.159,1.292,1.664,1.990,2.374,2.639,	3.195},
    	{90,0.677,1.158,1.291,1.662,1.987,2.368,2.632,	3.183},
    	{100,0.677,1.157,1.290,1.660,1.984,2.364,2.626,	3.174},
    	{200,0.676,1.154,1.286,1.653,1.972,2.345,2.601,	3.131},
    	{300,0.675,1.153,1.284,1.650,1.968,2.339,2.592,	3.118},
    	{400,0.675,1.152,1.284,1.649,1.966,2.336,2.588,	3.111},
    	{500,0.675,1.152,1.283,1.648,1.965,2.334,2.586,	3.107}};


    /**
     * Adds overlays to a scatter cell, one set per series: regression line, prediction bands and
     * moving average, each at the next free dataset and renderer index.
     */
    private void addReg(XYPlot curPlot,
        final XYSeriesCollection xySeriesData, boolean strongStroke, boolean addPredBand){

		// Index 0 holds the cell's points or blocks, so overlays start at 1.
		int iRenderer=1;
        for (int iSeries = 0; iSeries < xySeriesData.getSeriesCount(); iSeries++) {
        	final XYSeries data = xySeriesData.getSeries(iSeries);
		        // Skips series whose x range is degenerate: min 1 and max 1 give 1.0001 < 0.9999,
		        // false.
		        if (data.getMinX()*1.0001 < data.getMaxX()*0.9999){
		        	float[] hsb = getHsb((Color) getPaints()[iSeries % getPaints().length]);
		        	// Overlays use the series hue at full saturation and brightness.
		        	Paint p = Color.getHSBColor(hsb[0], 1, 1);

					if (getBoolean("showRegressionLine") || getBoolean("show50PredBand") || getBoolean("show75PredBand") || getBoolean("show90PredBand") || getBoolean("show95PredBand")){
		            // calculate the regression parameters
		            final double[] coefficients = getOLSRegression(xySeriesData, iSeries);
		        	// The fitted line is sampled at 5 points over a slightly narrowed x range.
		        	Function2D curve = new LineFunction2D(coefficients[0], coefficients[1]);
		            XYDataset regressionData = DatasetUtilities.sampleFunction2D(
		                    curve, data.getMinX()*1.0001, data.getMaxX()*0.9999, 5, "Fitted Regression Line");
		            if (getBoolean("showRegressionLine")){
			            XYLineAndShapeRenderer trendLineRenderer = new XYLineAndShapeRenderer(
			                    true, false);
			            // Block cells draw the line at 1.5 pixels, dot cells at 0.5.
			            if (strongStroke)
				           trendLineRenderer.setSeriesStroke(0, new BasicStroke(1.5f));
				           else trendLineRenderer.setSeriesStroke(0, new BasicStroke(0.5f));
			            trendLineRenderer.setSeriesPaint(0, p);
			            trendLineRenderer.setBaseLinesVisible(true);
			            trendLineRenderer.setBaseShapesVisible(false);
			            if (regressionData != null)
					   		curPlot.setDataset(iRenderer, regressionData);
			            curPlot.setRenderer(iRenderer, trendLineRenderer);
			            iRenderer++;
		        	}
		            // Band datasets are built from the sampled line, so each band has 5 points.
		            if (getBoolean("show95PredBand") || getBoolean("show90PredBand") || getBoolean("show75PredBand") || getBoolean("show50PredBand")){
		            // Bands are only added on dot cells.
		            if (addPredBand){
			            if (getBoolean("show95PredBand")){
			            	// Two-sided levels map to one-sided probabilities (100 + level) / 2:
			            	// 95 uses 97.5, 90 uses 95, 75 uses 87.5, 50 uses 75.
			            	YIntervalSeriesCollection predBandData = getPredBands((XYSeriesCollection)regressionData, 0, 97.5);
			            	curPlot.setDataset(iRenderer, predBandData);
				            curPlot.setRenderer(iRenderer, createPredBandRenderer(p, 0.3f));
				            iRenderer++;
			            }
			            if (getBoolean("show90PredBand")){
			            	YIntervalSeriesCollection predBandData = getPredBands((XYSeriesCollection)regressionData, 0, 95);
			            	curPlot.setDataset(iRenderer, predBandData);
				            curPlot.setRenderer(iRenderer, createPredBandRenderer(p, 0.2f));
				            iRenderer++;
			            }
			            if (getBoolean("show75PredBand")){
			            	YIntervalSeriesCollection predBandData = getPredBands((XYSeriesCollection)regressionData, 0, 87.5);
			            	curPlot.setDataset(iRenderer, predBandData);
				            curPlot.setRenderer(iRenderer, createPredBandRenderer(p, 0.1f));
				            iRenderer++;
			            }
			            if (getBoolean("show50PredBand")){
			            	YIntervalSeriesCollection predBandData = getPredBands((XYSeriesCollection)regressionData, 0, 75);
			            	curPlot.setDataset(iRenderer, predBandData);
				            curPlot.setRenderer(iRenderer, createPredBandRenderer(p, 0.05f));
				            iRenderer++;
			            }
		            }}
	       		}
		   		// The moving average works even when the regression was skipped for another reason
		   		// than the x range.
		   		if (getBoolean("showMovg")){
	                // Bins follow the histogram rule: with nBinsScatter 0, 250 points give min(50,
	                // 100) = 50 bins.
	                int mBins = getInt("nBinsScatter");
	        		if (getInt("nBinsScatter")==0)
	        			mBins = Math.max(1,Math.min(data.getItemCount()/5, 100));
	                mBins = Math.min(data.getItemCount(),mBins);
		   			// The period is the x range divided by the bins: x from 0 to 100 with 50 bins
		   			// averages over windows of 2.
		   			XYSeries series = MovingAverage.createMovingAverage(
	        				xySeriesData, iSeries, "MOVG",
        					(data.getMaxX()-data.getMinX())/mBins, 0);
			   		XYDataset dataset2 = new XYSeriesCollection();
	        		((XYSeriesCollection) dataset2).addSeries(series);
	        		curPlot.setDataset(iRenderer, dataset2);
	        		final StandardXYItemRenderer movgRenderer = new StandardXYItemRenderer();
		            movgRenderer.setSeriesPaint(0, p);
			        // Block cells use a dashed 1-pixel line, dot cells the dotted stroke.
			        if (strongStroke)
		        		movgRenderer.setSeriesStroke( 0,new BasicStroke(1.0f,
    	        		BasicStroke.CAP_ROUND,
        	    		BasicStroke.JOIN_ROUND,
            	       	2f, new float[] {4.0f}, 0.0f));
			        else movgRenderer.setSeriesStroke( 0, dotted);
        			curPlot.setRenderer(iRenderer, movgRenderer);
		   			iRenderer++;
		   		}}
        }
    }

	/**
	 * Records right clicks in screen coordinates so the position survives until a popup item is
	 * chosen.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
        if ((e.getSource() instanceof Component) &&
                SwingUtilities.isRightMouseButton(e)) {
            // Converted in place to screen coordinates.
            lastRightMouseClick = e.getPoint();
            SwingUtilities.convertPointToScreen(lastRightMouseClick,
                                                    (Component) e.getSource());
        }
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
	}

	/**
	 * Also records on press, since the popup opens on press on some platforms.
	 */
	@Override
	public void mousePressed(MouseEvent e) {

        if ((e.getSource() instanceof Component) &&
                SwingUtilities.isRightMouseButton(e)) {
            lastRightMouseClick = e.getPoint();
            SwingUtilities.convertPointToScreen(lastRightMouseClick,
                                                    (Component) e.getSource());
        }
	}

	@Override
	public void mouseReleased(MouseEvent arg0) {
	}

    /**
     * Changes the weight of the subplot under the last right click: 2 from Increase, 1 from
     * Decrease, -1 from Reset.
     */
    private void changeSubPlotWeight(int w) {

        Plot plot = jFreeChart.getPlot();

        if (plot instanceof CombinedDomainXYPlotExt)
        	{
        	// Works on the stored point itself, so after conversion it holds panel coordinates
        	// until the next right click.
        	Point p1 = lastRightMouseClick;
            // Screen coordinates go back into this panel's space.
            SwingUtilities.convertPointFromScreen(p1,
                                                          chartPanel);
            PlotRenderingInfo info = chartPanel
                                                        .getChartRenderingInfo()
                                                        .getPlotInfo();

	    // Dividing by the panel scale turns panel pixels into chart coordinates before the
	    // combined plot finds the subplot.
	    if (info != null && plot != null) {
	            ((CombinedDomainXYPlotExt) plot).setWeight(p1.x / chartPanel.getScaleX(),// x
	                                               p1.y / chartPanel.getScaleY(), // y
	                                               info, w);
	        }
        }
        // Same lookup for combined category plots.
        if (plot instanceof CombinedDomainCategoryPlotExt)
    	{
    	Point p1 = lastRightMouseClick;
        SwingUtilities.convertPointFromScreen(p1,
                                                      chartPanel);
        PlotRenderingInfo info = chartPanel
                                                    .getChartRenderingInfo()
                                                    .getPlotInfo();

    if (info != null && plot != null) {
            ((CombinedDomainCategoryPlotExt) plot).setWeight(p1.x / chartPanel.getScaleX(),// x
                                               p1.y / chartPanel.getScaleY(), // y
                                               info, w);
        }
    	}
   }
}
