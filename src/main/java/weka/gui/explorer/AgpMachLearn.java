package weka.gui.explorer;

import de.brisavia.tableView.AgpSpread;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import weka.clusterers.ClusterEvaluation;
import weka.clusterers.SimpleKMeans;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Remove;
import weka.gui.visualize.PlotData2D;
import weka.gui.visualize.VisualizePanel;

/**
 * Machine learning on the rows of a data view with Weka: AgpDataView.calculateCluster hands the
 * shown rows over as instances (one numeric attribute per table column, the last attribute the
 * class taken from the spread's classification target), and visualizeCluster clusters them with
 * k-means (k = number of classes of the target, the class itself left out of the clustering),
 * evaluates the clusters against the classes and shows the result in a window of the spread:
 * the rows with their cluster, Weka's cluster plot and Weka's text output. The class lives in
 * Weka's explorer package because it uses the explorer's plot instances for the cluster plot.
 */
public class AgpMachLearn {

	private JDesktopPane desktopPane;
	private AgpSpread agpSpread;
	private ArrayList<Attribute> attributes;
	private boolean nominalClass;
	private Instances instances;
	private Vector<String> rowNames = new Vector<String>();
	private SimpleKMeans clusterer;
	private ClusterEvaluation evaluation;
	private JInternalFrame frame;

	/**
	 * @param desktopPane the spread's desktop, where the result window opens
	 */
	public void setDesktopPane(JDesktopPane desktopPane) {
		this.desktopPane = desktopPane;
	}

	/**
	 * @param agpSpread the spread whose classification target gives the number of clusters
	 */
	public void setAgpSpread(AgpSpread agpSpread) {
		this.agpSpread = agpSpread;
	}

	/**
	 * @param names attribute names; the last one is the class
	 * @param classNames values of a nominal class, null for a numeric class
	 */
	@SuppressWarnings("rawtypes")
	public void setAttributes(Vector<String> names, FastVector classNames) {
		attributes = new ArrayList<Attribute>();
		nominalClass = classNames != null;
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			// Weka needs distinct names
			for (int j = 0; j < i; j++) {
				if (attributes.get(j).name().equals(name)) {
					name = name + "_" + i;
				}
			}
			if (i == names.size() - 1 && nominalClass) {
				List<String> values = new ArrayList<String>();
				for (int k = 0; k < classNames.size(); k++) {
					values.add(classNames.elementAt(k).toString());
				}
				attributes.add(new Attribute(name, values));
			} else {
				attributes.add(new Attribute(name));
			}
		}
	}

	/**
	 * Starts a new set of instances (rows); the class is the last attribute.
	 */
	public void iniInstances(int nRows, String name) {
		if (name == null || name.isEmpty()) {
			name = "view";
		}
		instances = new Instances(name, attributes, Math.max(1, nRows));
		instances.setClassIndex(attributes.size() - 1);
		rowNames.clear();
	}

	/**
	 * Adds one row. NaN values are missing. With a nominal class, classValue is the row's class
	 * (missing if null or unknown); with a numeric class the last value is the class.
	 */
	public void addInstance(double[] atts, String classValue, String rowName) {
		double[] v = atts.clone();
		Instance inst = new DenseInstance(1.0, v);
		inst.setDataset(instances);
		if (nominalClass) {
			Attribute c = instances.classAttribute();
			if (classValue != null && c.indexOfValue(classValue) >= 0) {
				inst.setValue(c, classValue);
			} else {
				inst.setMissing(c);
			}
		}
		instances.add(inst);
		rowNames.add(rowName);
	}

	/**
	 * @return the instances handed over last
	 */
	public Instances getInstances() {
		return instances;
	}

	/**
	 * @return the evaluation of the last clustering (cluster of each row in row order)
	 */
	public ClusterEvaluation getEvaluation() {
		return evaluation;
	}

	/**
	 * Clusters the rows and shows the result; fewer than two rows give nothing.
	 */
	public void visualizeCluster() {
		if (instances == null || instances.numInstances() < 2) {
			return;
		}
		try {
			int k = 3;
			if (nominalClass) {
				k = instances.classAttribute().numValues();
			} else if (agpSpread != null && agpSpread.getClassNames() != null
					&& agpSpread.getClassNames().size() > 1) {
				k = agpSpread.getClassNames().size();
			}
			k = Math.max(2, Math.min(k, instances.numInstances()));

			Remove remove = new Remove();
			remove.setAttributeIndices("" + (instances.classIndex() + 1));
			remove.setInputFormat(instances);
			Instances train = Filter.useFilter(instances, remove);

			clusterer = new SimpleKMeans();
			clusterer.setNumClusters(k);
			clusterer.setPreserveInstancesOrder(true);
			clusterer.buildClusterer(train);

			evaluation = new ClusterEvaluation();
			evaluation.setClusterer(clusterer);
			evaluation.evaluateClusterer(new Instances(instances));
			show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the rows with their cluster, the cluster plot and the text output.
	 */
	private void show() throws Exception {
		double[] assignments = evaluation.getClusterAssignments();
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Row", "Cluster",
				nominalClass ? "Class" : "Value" }, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for (int i = 0; i < instances.numInstances(); i++) {
			Instance inst = instances.instance(i);
			String c = inst.classIsMissing() ? "" : (nominalClass ? inst.stringValue(inst.classIndex())
					: Double.toString(inst.classValue()));
			model.addRow(new Object[] { rowNames.get(i), "cluster" + (int) assignments[i], c });
		}
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Rows", new JScrollPane(new JTable(model)));

		ClustererAssignmentsPlotInstances plotInstances = new ClustererAssignmentsPlotInstances();
		plotInstances.setClusterer(clusterer);
		plotInstances.setInstances(instances);
		plotInstances.setClusterEvaluation(evaluation);
		plotInstances.setUp();
		String name = "SimpleKMeans (" + instances.relationName() + ")";
		VisualizePanel vp = new VisualizePanel();
		vp.setName(name);
		PlotData2D plotData = plotInstances.getPlotData(name);
		vp.addPlot(plotData);
		tabs.addTab("Plot", vp);

		JTextArea text = new JTextArea(evaluation.clusterResultsToString());
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		text.setEditable(false);
		tabs.addTab("Output", new JScrollPane(text));

		String title = "Clusters of " + instances.relationName();
		if (desktopPane != null) {
			if (frame != null) {
				frame.dispose();
			}
			frame = new JInternalFrame(title, true, true, true, true);
			frame.getContentPane().add(tabs, BorderLayout.CENTER);
			frame.setSize(new Dimension(Math.min(700, Math.max(400, desktopPane.getWidth() - 40)),
					Math.min(500, Math.max(300, desktopPane.getHeight() - 40))));
			desktopPane.add(frame);
			frame.setVisible(true);
			frame.toFront();
			if (agpSpread != null) {
				agpSpread.rebuildWindowsMenu();
			}
		} else {
			JFrame f = new JFrame(title);
			f.getContentPane().add(tabs, BorderLayout.CENTER);
			f.setSize(700, 500);
			f.setVisible(true);
		}
	}
}
