package de.brisavia.graphics;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.utils.ImageSelection;
import de.brisavia.vectorGraphics.AgpGraphicsExportDialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.jfree.chart.ChartColor;

/**
 * Network chart of a data view ("Network" in the view menu). The view's data are read as flows
 * between nodes, as the Markov chart reads them, but the nodes are laid out on a circle, so no
 * X/Y positions from the table definition are needed:
 * <ul>
 * <li>When the table rows carry node attributes (items with "node" and "edge" in the XML table
 * definition), every shown row is a node (no edge attribute) or a flow from its node to the node
 * named by its edge attribute, with the value of the first shown column.</li>
 * <li>Otherwise the table is a matrix: the row code is the source, the column code the target, the
 * cell the flow; a cell whose row and column codes are equal gives the size of that node.</li>
 * </ul>
 * Zero and missing values give no flow. The line width grows with the flow; the area of a node
 * grows with its size.
 */
public class AgpNetworkChart {

	/** One flow between two nodes. */
	public static class Edge {
		public final String from;
		public final String to;
		public final float value;

		Edge(String from, String to, float value) {
			this.from = from;
			this.to = to;
			this.value = value;
		}
	}

	/** Node name to node size (NaN if the data give none). */
	private LinkedHashMap<String, Float> nodes = new LinkedHashMap<String, Float>();
	private List<Edge> edges = new ArrayList<Edge>();
	private String title = "";
	private DecimalFormat DF = new DecimalFormat("#,##0.##");
	private AgpDataView ADVTparent;

	private int maxLineWidth = 8;
	private int minSharePercent = 0;
	private boolean showValues = true;

	private final JPanel panel = new JPanel() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			draw((Graphics2D) g, getWidth(), getHeight());
		}
	};

	/**
	 * The panel exists from the start; init fills it with a view's data.
	 */
	public AgpNetworkChart() {
		panel.setBackground(Color.white);
		panel.setPreferredSize(new Dimension(600, 500));
		panel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				popup(e);
			}
		});
	}

	private void popup(MouseEvent e) {
		if (!e.isPopupTrigger() || ADVTparent == null) {
			return;
		}
		JPopupMenu menu = new JPopupMenu();
		JMenuItem item = new JMenuItem("Customize graph .. ");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				showDlg(ADVTparent);
			}
		});
		menu.add(item);
		ADVTparent.addGeneralPopupMenuItem(menu);
		menu.show(panel, e.getX(), e.getY());
	}

	/**
	 * Reads nodes and flows from the view's current table.
	 */
	public void init(AgpDataView dataView) {
		ADVTparent = dataView;
		AgpDataCube cube = dataView.getAgpDataCube();
		if (dataView.getDF() != null) {
			DF = dataView.getDF();
		}
		panel.setFont(dataView.getFont());
		nodes.clear();
		edges.clear();
		int iRow = dataView.getFirstTableIndex()[0];
		int startCol = dataView.getFirstTableIndex()[2];
		int startInnerCol = dataView.getFirstTableIndex()[3];
		int nInnerRow = cube.getViewDimLen(1);
		int nInnerCol = cube.getViewDimLen(3);
		if (nInnerRow == 0 || nInnerCol == 0) {
			title = "No data to display";
			panel.repaint();
			return;
		}
		boolean hasNodes = false;
		for (int i = 0; i < nInnerRow && !hasNodes; i++) {
			cube.getValue(i, iRow, startInnerCol, startCol);
			hasNodes = cube.getNode(1) != null;
		}
		if (hasNodes) {
			title = cube.getTextViewDim(1) + " : " + cube.getCodeSel(3, startInnerCol);
			for (int i = 0; i < nInnerRow; i++) {
				Float v = toFloat(cube.getValue(i, iRow, startInnerCol, startCol));
				String node = cube.getNode(1);
				String edge = cube.getEdge(1);
				if (node == null) {
					continue;
				}
				if (!nodes.containsKey(node)) {
					nodes.put(node, Float.NaN);
				}
				if (edge == null || edge.equals(node)) {
					if (v != null) {
						nodes.put(node, v);
					}
				} else {
					if (!nodes.containsKey(edge)) {
						nodes.put(edge, Float.NaN);
					}
					if (v != null) {
						edges.add(new Edge(node, edge, v));
					}
				}
			}
		} else {
			title = cube.getTextViewDim(1) + " -> " + cube.getTextViewDim(3);
			String[] rowKeys = new String[nInnerRow];
			String[] rowCodes = new String[nInnerRow];
			for (int i = 0; i < nInnerRow; i++) {
				rowKeys[i] = cube.getKeySel(1, i);
				rowCodes[i] = cube.getCodeSel(1, i);
			}
			String[] colKeys = new String[nInnerCol];
			String[] colCodes = new String[nInnerCol];
			for (int j = 0; j < nInnerCol; j++) {
				colKeys[j] = cube.getKeySel(3, j);
				colCodes[j] = cube.getCodeSel(3, j);
			}
			// nodes are named by their code; a column is the same node as the row with its key
			LinkedHashMap<String, String> keyToNode = new LinkedHashMap<String, String>();
			for (int i = 0; i < nInnerRow; i++) {
				keyToNode.put(rowKeys[i], rowCodes[i]);
				nodes.put(rowCodes[i], Float.NaN);
			}
			for (int j = 0; j < nInnerCol; j++) {
				if (!keyToNode.containsKey(colKeys[j])) {
					keyToNode.put(colKeys[j], colCodes[j]);
					nodes.put(colCodes[j], Float.NaN);
				}
			}
			for (int i = 0; i < nInnerRow; i++) {
				for (int j = 0; j < nInnerCol; j++) {
					Float v = toFloat(cube.getValue(i, iRow, j, startCol));
					if (v == null) {
						continue;
					}
					String from = keyToNode.get(rowKeys[i]);
					String to = keyToNode.get(colKeys[j]);
					if (from.equals(to)) {
						nodes.put(from, v);
					} else {
						edges.add(new Edge(from, to, v));
					}
				}
			}
		}
		panel.repaint();
	}

	/**
	 * @return the value as a float, or null for zero, missing and non-numbers
	 */
	private Float toFloat(Object o) {
		if (!(o instanceof Number)) {
			return null;
		}
		float f = ((Number) o).floatValue();
		if (f == 0 || Float.isNaN(f) || Float.isInfinite(f)) {
			return null;
		}
		return f;
	}

	/**
	 * @return the panel that shows the network
	 */
	public JComponent getPanel() {
		return panel;
	}

	/**
	 * @return node names in drawing order with their sizes (NaN: none given)
	 */
	public LinkedHashMap<String, Float> getNodes() {
		return nodes;
	}

	/**
	 * @return the flows read by init
	 */
	public List<Edge> getEdges() {
		return edges;
	}

	/**
	 * Draws the network into g2 on an area of w x h.
	 */
	public void draw(Graphics2D g2, int w, int h) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(Color.white);
		g2.fillRect(0, 0, w, h);
		Font font = panel.getFont() != null ? panel.getFont() : g2.getFont();
		g2.setFont(font);
		FontMetrics fm = g2.getFontMetrics();
		g2.setColor(Color.black);
		g2.drawString(title, 10, fm.getAscent() + 5);
		int n = nodes.size();
		if (n == 0) {
			return;
		}
		String[] names = nodes.keySet().toArray(new String[n]);
		String[] labels = new String[n];
		int maxLabel = 0;
		for (int i = 0; i < n; i++) {
			float s = nodes.get(names[i]);
			labels[i] = names[i];
			if (showValues && !Float.isNaN(s)) {
				labels[i] += " (" + DF.format(s) + ")";
			}
			maxLabel = Math.max(maxLabel, fm.stringWidth(labels[i]));
		}
		double cx = w / 2.0;
		double cy = (h + fm.getHeight()) / 2.0;
		double outer = Math.max(30, Math.min(w / 2.0 - maxLabel - 10, (h - fm.getHeight()) / 2.0 - fm.getHeight() - 10));
		// node radii: area proportional to size, the largest at a quarter of the spacing
		double spacing = (n > 1) ? 2 * outer * Math.sin(Math.PI / n) : outer;
		double maxR = Math.max(6, Math.min(spacing / 4.0, outer / 5.0));
		double radius = Math.max(20, outer - maxR);
		double[] x = new double[n];
		double[] y = new double[n];
		LinkedHashMap<String, Integer> index = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < n; i++) {
			double a = -Math.PI / 2 + 2 * Math.PI * i / n;
			x[i] = cx + radius * Math.cos(a);
			y[i] = cy + radius * Math.sin(a);
			index.put(names[i], i);
		}
		float maxSize = 0;
		for (Float s : nodes.values()) {
			if (!Float.isNaN(s)) {
				maxSize = Math.max(maxSize, Math.abs(s));
			}
		}
		double[] r = new double[n];
		for (int i = 0; i < n; i++) {
			float s = nodes.get(names[i]);
			r[i] = (Float.isNaN(s) || maxSize == 0) ? 5 : Math.max(3, maxR * Math.sqrt(Math.abs(s) / maxSize));
		}
		Paint[] paints = ChartColor.createDefaultPaintArray();
		float maxFlow = 0;
		for (Edge e : edges) {
			maxFlow = Math.max(maxFlow, Math.abs(e.value));
		}
		for (Edge e : edges) {
			if (maxFlow == 0 || Math.abs(e.value) * 100f < minSharePercent * maxFlow) {
				continue;
			}
			int i = index.get(e.from);
			int j = index.get(e.to);
			float width = Math.max(0.5f, maxLineWidth * Math.abs(e.value) / maxFlow);
			// bend each flow to its right, so flows in both directions stay apart
			double mx = (x[i] + x[j]) / 2, my = (y[i] + y[j]) / 2;
			double dx = x[j] - x[i], dy = y[j] - y[i];
			double len = Math.max(1e-6, Math.sqrt(dx * dx + dy * dy));
			double bend = len * 0.12;
			double qx = mx - dy / len * bend, qy = my + dx / len * bend;
			// end at the rim of the target node
			double ex = x[j] - (x[j] - qx) / Math.hypot(x[j] - qx, y[j] - qy) * r[j];
			double ey = y[j] - (y[j] - qy) / Math.hypot(x[j] - qx, y[j] - qy) * r[j];
			Color c = (Color) paints[i % paints.length];
			g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 170));
			g2.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
			g2.draw(new QuadCurve2D.Double(x[i], y[i], qx, qy, ex, ey));
			// arrow head along the last part of the curve
			double ax = ex - qx, ay = ey - qy;
			double al = Math.max(1e-6, Math.sqrt(ax * ax + ay * ay));
			ax /= al;
			ay /= al;
			double head = 6 + width * 1.5;
			Path2D.Double arrow = new Path2D.Double();
			arrow.moveTo(ex, ey);
			arrow.lineTo(ex - ax * head - ay * head / 2, ey - ay * head + ax * head / 2);
			arrow.lineTo(ex - ax * head + ay * head / 2, ey - ay * head - ax * head / 2);
			arrow.closePath();
			g2.fill(arrow);
			if (showValues) {
				g2.setColor(Color.darkGray);
				String s = DF.format(e.value);
				g2.drawString(s, (float) (qx - fm.stringWidth(s) / 2.0), (float) qy);
			}
		}
		g2.setStroke(new BasicStroke(1f));
		for (int i = 0; i < n; i++) {
			Color c = (Color) paints[i % paints.length];
			Ellipse2D circle = new Ellipse2D.Double(x[i] - r[i], y[i] - r[i], 2 * r[i], 2 * r[i]);
			g2.setColor(c);
			g2.fill(circle);
			g2.setColor(Color.darkGray);
			g2.draw(circle);
			String label = labels[i];
			double lx = x[i] + (x[i] >= cx ? r[i] + 4 : -r[i] - 4 - fm.stringWidth(label));
			double ly = y[i] + (y[i] >= cy ? r[i] + fm.getAscent() : -r[i] - 2);
			if (Math.abs(x[i] - cx) > radius * 0.3) {
				ly = y[i] + fm.getAscent() / 2.0;
			} else {
				lx = x[i] - fm.stringWidth(label) / 2.0;
			}
			g2.setColor(Color.black);
			g2.drawString(label, (float) lx, (float) ly);
		}
	}

	/**
	 * Puts an image of the panel on the system clipboard.
	 */
	public void copyToClipboard() {
		int w = Math.max(1, panel.getWidth());
		int h = Math.max(1, panel.getHeight());
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bi.createGraphics();
		draw(g2, w, h);
		g2.dispose();
		try {
			ImageSelection imgSel = new ImageSelection(bi);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports the panel through the graphics export dialog.
	 */
	public void export() {
		AgpGraphicsExportDialog export = new AgpGraphicsExportDialog();
		Properties props = null;
		if (ADVTparent != null && ADVTparent.getAgpDataCube().getAgpGUIInterface() != null) {
			props = ADVTparent.getAgpDataCube().getAgpGUIInterface().getAgpCapriIniFile();
		}
		export.setUserProperties(props);
		export.export(panel, "network");
	}

	/**
	 * Settings: largest line width, smallest flow drawn (in % of the largest), values shown.
	 */
	public void showDlg(AgpDataView dataView) {
		JPanel p = new JPanel(new GridLayout(3, 2, 10, 4));
		p.add(new JLabel("Maximal line width"));
		JSpinner width = new JSpinner(new SpinnerNumberModel(maxLineWidth, 1, 50, 1));
		p.add(width);
		p.add(new JLabel("Smallest flow drawn in % of largest"));
		JSpinner share = new JSpinner(new SpinnerNumberModel(minSharePercent, 0, 100, 1));
		p.add(share);
		JCheckBox values = new JCheckBox("Show values", showValues);
		p.add(values);
		if (JOptionPane.showConfirmDialog(dataView, p, "Network settings",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			setOptions(((Number) width.getValue()).intValue(), ((Number) share.getValue()).intValue(),
					values.isSelected());
		}
	}

	/**
	 * Sets what the settings dialog sets and redraws.
	 */
	public void setOptions(int maxLineWidth, int minSharePercent, boolean showValues) {
		this.maxLineWidth = maxLineWidth;
		this.minSharePercent = minSharePercent;
		this.showValues = showValues;
		panel.repaint();
	}
}
