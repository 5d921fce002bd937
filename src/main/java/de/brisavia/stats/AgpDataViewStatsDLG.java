package de.brisavia.stats;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import weka.gui.explorer.AgpClassificationClasses;

/**
 * Statistics dialog of a data view: which statistic rows (Sum, Nobs, Mean, Median, StdDev, q1,
 * q3, min, max, minOutlier, maxOutlier, freeEval) the table appends to its last row dimension,
 * the expression of freeEval, whether only outliers are shown, whether zeros count as missing values, whether the histogram
 * window is shown, and the view's role in machine learning (the rows of a view set to Numeric,
 * Nominal or NumericWithTransformation are clustered against the classes of the view chosen with
 * "Classify current view by machine learning"). The statistics themselves are computed by the
 * cube's map classes (AgpDataCube.calculateStats).
 */
public class AgpDataViewStatsDLG extends JDialog {

	private static final long serialVersionUID = 1L;

	private AgpDataView myAgpDataView;
	private JCheckBox[] statBoxes;
	private JCheckBox outliersBox;
	private JCheckBox zerosBox;
	private JCheckBox histogramBox;
	private JComboBox<AgpClassificationClasses.classifyOptions> mlBox;
	private JTextField freeEvalField;

	/**
	 * The dialog is modal; its components are built on show.
	 */
	public AgpDataViewStatsDLG(JFrame frame, AgpDataView dataView) {
		super(frame, "Statistics", true);
		this.myAgpDataView = dataView;
	}

	/**
	 * Builds the dialog from the view's current settings and shows it relative to owner.
	 */
	public void show(Component owner) {
		getContentPane().removeAll();
		AgpDataCube cube = myAgpDataView.getAgpDataCube();
		AgpDataCube.stats[] all = AgpDataCube.stats.values();
		Vector<Integer> chosen = new Vector<Integer>();
		if (cube.getNStats() > 0) {
			for (int i : cube.getStatsIndices()) {
				chosen.add(i);
			}
		}
		JPanel statsPanel = new JPanel(new GridLayout(0, 3, 6, 2));
		statsPanel.setBorder(BorderFactory.createTitledBorder("Statistic rows"));
		statBoxes = new JCheckBox[all.length];
		for (int i = 0; i < all.length; i++) {
			statBoxes[i] = new JCheckBox(all[i].name(), chosen.contains(all[i].ordinal()));
			statBoxes[i].setFont(getFont());
			statsPanel.add(statBoxes[i]);
		}

		JPanel optPanel = new JPanel(new GridLayout(0, 1, 2, 2));
		optPanel.setBorder(BorderFactory.createTitledBorder("Options"));
		// the expression of the freeEval row, typed here
		JPanel freeEvalPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		freeEvalPanel.add(new JLabel("freeEval ="));
		freeEvalField = new JTextField(cube.getDataSet().getFreeEvalStatement(), 24);
		freeEvalField.setToolTipText("Sum, Nobs, Mean, Median, StdDev, q1, q3, min, max, minOutlier, maxOutlier and numbers with + - * / and brackets");
		freeEvalPanel.add(freeEvalField);
		optPanel.add(freeEvalPanel);
		outliersBox = new JCheckBox("Only show outliers", cube.isOnlyShowOutliers());
		optPanel.add(outliersBox);
		zerosBox = new JCheckBox("Treat zeros as missing values", cube.isZeroAsMissingValue());
		optPanel.add(zerosBox);
		histogramBox = new JCheckBox("Show histogram window", myAgpDataView.getShowHistogram());
		optPanel.add(histogramBox);
		JPanel mlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		mlPanel.add(new JLabel("Rows of this view in machine learning:"));
		mlBox = new JComboBox<AgpClassificationClasses.classifyOptions>(
				new AgpClassificationClasses.classifyOptions[] {
						AgpClassificationClasses.classifyOptions.Not,
						AgpClassificationClasses.classifyOptions.Numeric,
						AgpClassificationClasses.classifyOptions.Nominal,
						AgpClassificationClasses.classifyOptions.NumericWithTransformation });
		mlPanel.add(mlBox);
		optPanel.add(mlPanel);

		JPanel buttonPanel = new JPanel(new FlowLayout());
		JButton okB = new JButton("ok");
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
				okPressed();
			}
		});
		buttonPanel.add(okB);
		JButton cancelB = new JButton("Cancel");
		cancelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPanel.add(cancelB);

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		content.add(statsPanel, BorderLayout.NORTH);
		content.add(optPanel, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(content);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	/**
	 * Sets the chosen statistic names, e.g. {"Mean", "Median"}, and the options on the view and
	 * rebuilds it.
	 */
	public void apply(String[] statistics, boolean onlyOutliers, boolean zerosAsMissing,
			boolean showHistogram, AgpClassificationClasses.classifyOptions mlOption) {
		AgpDataCube cube = myAgpDataView.getAgpDataCube();
		cube.setZeroAsMissingValue(zerosAsMissing);
		cube.setOnlyShowOutliers(onlyOutliers);
		cube.setStatistics(statistics);
		// the histogram and classification colours need the statistics too; setShowHistogram
		// switches them on again when one of them is in use
		myAgpDataView.setShowHistogram(showHistogram);
		myAgpDataView.updateData();
		myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
		// last, so that the window with the clusters opens in front of the rebuilt view
		if (mlOption != null && mlOption != AgpClassificationClasses.classifyOptions.Not) {
			myAgpDataView.defMachLearn(mlOption);
		}
	}

	/**
	 * Takes the dialog's choices.
	 */
	public void okPressed() {
		myAgpDataView.getAgpDataCube().getDataSet().put("FreeEval", freeEvalField.getText());
		Vector<String> chosen = new Vector<String>();
		for (JCheckBox box : statBoxes) {
			if (box.isSelected()) {
				chosen.add(box.getText());
			}
		}
		apply(chosen.toArray(new String[chosen.size()]), outliersBox.isSelected(),
				zerosBox.isSelected(), histogramBox.isSelected(),
				(AgpClassificationClasses.classifyOptions) mlBox.getSelectedItem());
	}
}
