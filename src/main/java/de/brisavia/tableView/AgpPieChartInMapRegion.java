package de.brisavia.tableView;

import de.brisavia.graphics.AgpJFreeChart;
import de.brisavia.map.AgpMapClasses;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.text.AttributedString;
import java.text.DecimalFormat;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleInsets;

/**
 * A pie chart of one region of a map view: one slice per column (inner column dimension) of the
 * column group shown by the map, in the chart colours; slice labels use the decimal format of the
 * map's classes.
 */
public class AgpPieChartInMapRegion extends AgpJFreeChart {

	private JFreeChart jFreeChart;
	private PiePlot piePlot = null;

	/**
	 * Map pies are circular with simple labels and, by default, no slice labels (the map's legend
	 * names the slices), as AgpMapPanel sizes them.
	 */
	public AgpPieChartInMapRegion() {
		super();
		putBoolean("PieChartCircular", true);
		putBoolean("PieChartSimpleLabels", true);
		putInt("PieChartLabelMinimum", 101);
	}

	/**
	 * Sets up the chart.
	 *
	 * @param ADVTparent the map view; its first table index [2] is the column group
	 * @param AMC the classes of the map (decimal format of the labels)
	 * @param startInnerRow the region (row) whose values are shown
	 */
	public void init(AgpDataView ADVTparent, AgpMapClasses AMC, int startInnerRow) {
		agpDataCube = ADVTparent.getAgpDataCube();
		agpDataCube.setUpEvalDims();

		final DecimalFormat DF = AMC != null && AMC.getDecimalFormat() != null ? AMC.getDecimalFormat()
				: ADVTparent.getDF();
		int iRow = 0;
		int iCol = ADVTparent.getFirstTableIndex()[2];
		int nInnerCol = agpDataCube.getViewDimLen(3);
		int endInnerCol = Math.min(nInnerCol, getInt("PieChartMaxPies"));

		DefaultPieDataset dataset = new DefaultPieDataset();
		for (int iInnerCol = 0; iInnerCol < endInnerCol; iInnerCol++) {
			String columnKey = agpDataCube.getCodeSel(3, iInnerCol);
			Object o = agpDataCube.getValue(startInnerRow, iRow, iInnerCol, iCol);
			float curVal = (o instanceof Float) ? (Float) o : Float.NaN;
			// negative, missing and (if asked) zero values get no slice
			if (Float.isNaN(curVal) || curVal < 0 || (curVal == 0 && getBoolean("zerosAsMissingValues"))) {
				dataset.setValue(columnKey, null);
			} else {
				dataset.setValue(columnKey, curVal);
			}
		}

		if (getBoolean("PieChart3D")) {
			piePlot = new PiePlot3D(dataset);
		} else {
			piePlot = new PiePlot(dataset);
		}
		Font curFont = getChartPanel().getFont();
		piePlot.setLabelFont(curFont.deriveFont(curFont.getSize() * 0.5f));
		piePlot.setSimpleLabels(getBoolean("PieChartSimpleLabels"));
		piePlot.setCircular(getBoolean("PieChartCircular"));
		piePlot.setForegroundAlpha((100.0f - getInt("PieChartForegroundTransparency")) * 0.01f);
		piePlot.setBackgroundPaint(null);
		piePlot.setOutlineVisible(false);
		piePlot.setShadowPaint(null);
		piePlot.setInsets(new RectangleInsets(0.0, 0.0, 0.0, 0.0));
		piePlot.setNoDataMessage("");
		// AgpMapPanel enlarges the box by 2 (3D) or 1.5 to leave room for labels: the pie keeps
		// the size it had before
		if (getBoolean("PieChartSimpleLabels") || getInt("PieChartLabelMinimum") == 100) {
			piePlot.setInteriorGap(getBoolean("PieChart3D") ? 0.25 : 1 / 6.0);
		}

		Paint[] paints = getPaints();
		int nSlices = Math.max(1, endInnerCol);
		int step = 160 / nSlices;
		for (int iInnerCol = 0; iInnerCol < endInnerCol; iInnerCol++) {
			String columnKey = agpDataCube.getCodeSel(3, iInnerCol);
			int reduce = step * iInnerCol;
			if (getBoolean("blueishColors")) {
				piePlot.setSectionPaint(columnKey, new Color(160 - reduce, 160 - reduce, 255 - reduce));
			} else {
				piePlot.setSectionPaint(columnKey, paints[iInnerCol % paints.length]);
			}
		}
		piePlot.setLabelGenerator(new PieSectionLabelGenerator() {
			public String generateSectionLabel(PieDataset dataset, @SuppressWarnings("rawtypes") Comparable key) {
				Number value = dataset.getValue(key);
				if (value == null) {
					return null;
				}
				float total = 0;
				for (Object k : dataset.getKeys()) {
					Number v = dataset.getValue((Comparable<?>) k);
					if (v != null) {
						total += v.floatValue();
					}
				}
				// slices under pieChartLabelMinimum percent get no label
				if (total == 0 || value.floatValue() / total < 0.01f * getFloat("pieChartLabelMinimum")) {
					return null;
				}
				return key.toString() + " " + DF.format(value.floatValue());
			}

			public AttributedString generateAttributedSectionLabel(PieDataset dataset,
					@SuppressWarnings("rawtypes") Comparable key) {
				return null;
			}
		});

		jFreeChart = new JFreeChart("", curFont, piePlot, false);
		super.setJFreeChart(jFreeChart);
		jFreeChart.setBorderVisible(false);
		jFreeChart.setBackgroundPaint(null);
		jFreeChart.setAntiAlias(true);
		jFreeChart.setTextAntiAlias(true);
	}

	public void paint(Graphics2D g, Rectangle r) {
		jFreeChart.draw(g, r);
	}

	public Plot getPiePlot() {
		return piePlot;
	}
}
