/*
 * Builds a modal dialog whose controls edit the label settings held in the map dialog's classes
 * object, each under its own string key. Every listener writes the new value back and then calls
 * the map dialog's okPressed, so no change waits for the ok button. The controls are rebuilt from
 * the stored values on each call to show.
 */
package de.brisavia.map;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Small dialog for the region labels of a map (on, size, position, texts, shadow), working on
 * the classes of a map dialog; every change is applied at once through the map dialog.
 */
public class AgpMapLabelsDLG extends JDialog {

	private static final long serialVersionUID = 1L;

	private final AgpMapDLG mapDLG;

	public AgpMapLabelsDLG(AgpMapDLG mapDLG) {
		// Modal, so the setVisible call at the end of show blocks until the dialog is disposed or
		// closed.
		super(mapDLG, "Map labels", true);
		this.mapDLG = mapDLG;
	}

	/**
	 * Builds the controls from the current settings and shows the dialog near the owner
	 */
	public void show(Container owner) {
		final AgpMapClasses AMC = mapDLG.getAgpMapClasses();
		JPanel p = new JPanel(new GridLayout(0, 2, 5, 5));

		final JCheckBox showB = new JCheckBox("Region labels", AMC.getBoolean("ShowRegionLabels"));
		showB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AMC.putBoolean("ShowRegionLabels", showB.isSelected());
				mapDLG.okPressed();
			}
		});
		p.add(showB);
		final JCheckBox shadowB = new JCheckBox("Use shadow effect", AMC.getBoolean("LabelShadow"));
		shadowB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AMC.putBoolean("LabelShadow", shadowB.isSelected());
				mapDLG.okPressed();
			}
		});
		p.add(shadowB);

		p.add(new JLabel("Font size for region labels"));
		// A double model makes getValue return a Double, which the cast below needs; a stored size
		// outside 0 to 100 makes this constructor throw IllegalArgumentException.
		final JSpinner size = new JSpinner(new SpinnerNumberModel(AMC.getDouble("FontSizeForLabels"), 0.0, 100.0, 1.0));
		size.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				AMC.putDouble("FontSizeForLabels", (Double) size.getValue());
				mapDLG.okPressed();
			}
		});
		p.add(size);

		addLocation(p, AMC, "x location for region labels", "XForLabels");
		addLocation(p, AMC, "y location for region labels", "YForLabels");

		p.add(new JLabel("Labels"));
		final JComboBox<String> modes = new JComboBox<String>(AgpMapClasses.labelModes);
		// Set before the listener is added, so building the dialog triggers no okPressed; the
		// stored int must be a valid index into labelModes or this throws.
		modes.setSelectedIndex(AMC.getInt("LabelMode"));
		modes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AMC.putInt("LabelMode", modes.getSelectedIndex());
				mapDLG.okPressed();
			}
		});
		p.add(modes);

		JButton ok = new JButton("ok");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only closes the dialog, since every setting has already been written by its
				// control.
				dispose();
			}
		});
		p.add(ok);

		// Clears the panel of an earlier show call so controls do not pile up.
		getContentPane().removeAll();
		getContentPane().add(p);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	/**
	 * Adds the label and a spinner (-100 .. 100) for the integer setting key of the map classes.
	 */
	private void addLocation(JPanel p, final AgpMapClasses AMC, String label, final String key) {
		p.add(new JLabel(label));
		// An int model makes getValue return an Integer for the cast below; a stored value outside
		// -100 to 100 throws here.
		final JSpinner spinner = new JSpinner(new SpinnerNumberModel(AMC.getInt(key), -100, 100, 1));
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				AMC.putInt(key, (Integer) spinner.getValue());
				mapDLG.okPressed();
			}
		});
		p.add(spinner);
	}
}
