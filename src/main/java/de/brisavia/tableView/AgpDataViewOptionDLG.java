/*
 * Edits the display options of one AgpDataView in a modal dialog with Format, Table and Comparison
 * tabs. Every show, including setVisible(true), rebuilds the content pane and refills each control
 * from the view and its AgpDataCube, so the dialog opens on the current state. okPressed reads the
 * controls back, writes them into the view and cube, rebuilds rows and columns and then stores the
 * options in the ini file; OK, Apply and Save all go through it. Save and Load exchange table and
 * view options with a file through the view's helper functions and remember the last file name in
 * the view.
 */
package de.brisavia.tableView;

import de.brisavia.GUIElements.AgpColorsDLG;
import de.brisavia.GUIElements.AgpGUIInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

/**
 * The options of a data view ("customize" in its toolbar): font, number of digits, decimal
 * separator, empty cells, hidden empty rows and columns, codes and/or keys, a fixed row height,
 * the comparison against an element of a dimension, and the table colours (AgpColorsDLG). OK
 * applies the options to the view and stores them in the ini file; they can also be saved to and
 * loaded from an option file (persSettings/default.opt is loaded for new views).
 * 
 * getFont returns the font chosen for the view; the view reads it in its setFont().
 */
public class AgpDataViewOptionDLG extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Texts of the comparison modes, in the order of AgpDataCube.ONLY_VALUES .. ABSOLUTE_PERCENT
	 */
	public static final String[] COMPARE_MODES = { "No comparison", "Values and percentage difference",
			"Values and absolute difference", "Values and relation", "Only percentage difference",
			"Only absolute difference", "Only relation", "Values and GTAP difference", "Only GTAP difference",
			"Absolute and percentage difference" };

	/**
	 * Texts of AgpDataCube.CODES_ONLY, CODES_AND_KEYS, KEYS_ONLY
	 */
	public static final String[] CODES_AND_KEYS = { "Codes (names)", "Codes and keys", "Keys only" };

	private AgpDataView agpDataView;
	private JFrame frame;
	/**
	 * Stays null until setFont gets a non-null font; while null, getFont falls back further to a
	 * plain 12 point Dialog font if the look and feel has no table font.
	 */
	private Font font = null;

	private JComboBox<String> fontFamily;
	/**
	 * The spinner ranges bound the input: font size 6 to 40 (default 12), fraction digits 0 to 9,
	 * row height 5 to 400 pixels; okPressed casts their values to Integer, which these integer
	 * models provide.
	 */
	private JSpinner fontSize = new JSpinner(new SpinnerNumberModel(12, 6, 40, 1));
	private JCheckBox fontBold = new JCheckBox("bold");
	private JSpinner fractionDigits = new JSpinner(new SpinnerNumberModel(2, 0, 9, 1));
	/**
	 * Index 0 is the point and 1 the comma; okPressed passes both the text and this index to the
	 * view.
	 */
	private JComboBox<String> decimalSeparator = new JComboBox<String>(new String[] { ".", "," });
	private JCheckBox zeroAsEmpty = new JCheckBox("Show zeros as empty cells");
	private JCheckBox hideEmptyRows = new JCheckBox("Hide empty rows");
	private JCheckBox hideEmptyCols = new JCheckBox("Hide empty columns");
	private JTextField realZero = new JTextField(8);
	private JComboBox<String> codesAndKeys = new JComboBox<String>(CODES_AND_KEYS);
	private JCheckBox keepRowHeight = new JCheckBox("Fixed row height (pixels)");
	private JSpinner rowHeight = new JSpinner(new SpinnerNumberModel(20, 5, 400, 1));
	private JCheckBox useDefPivot = new JCheckBox("Keep the pivot of each table for the next time");
	private JComboBox<String> compareMode = new JComboBox<String>(COMPARE_MODES);
	/**
	 * Filled on each show from the cube's dimensions; compareItem is refilled from the chosen
	 * dimension by fillCompareItems.
	 */
	private JComboBox<String> compareDim = new JComboBox<String>();
	private JComboBox<String> compareItem = new JComboBox<String>();
	private JTextField compareThreshold = new JTextField(8);

	/**
	 * @param frame
	 *            the owner
	 * @param agpDataView
	 *            the view whose options are edited
	 */
	public AgpDataViewOptionDLG(JFrame frame, AgpDataView agpDataView) {
		super(frame, "View options", true);
		this.frame = frame;
		this.agpDataView = agpDataView;
		// Lists the font families installed on this system; a view font whose family is missing
		// cannot be selected, and setSelectedItem on this non-editable box then keeps the earlier
		// choice.
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		fontFamily = new JComboBox<String>(families);
	}

	/**
	 * Sets the font of the view; null is ignored
	 */
	@Override
	public void setFont(Font f) {
		if (f != null) {
			font = f;
		}
		// The superclass still receives null, so only the stored view font ignores it.
		super.setFont(f);
	}

	/**
	 * @return the font of the view (the look and feel's table font until one is set)
	 */
	@Override
	public Font getFont() {
		if (font != null) {
			return font;
		}
		Font f = UIManager.getFont("Table.font");
		if (f == null) {
			f = new Font(Font.DIALOG, Font.PLAIN, 12);
		}
		return f;
	}

	/**
	 * Fills the controls from the view and shows the dialog
	 */
	public void show(Component owner) {
		// Removing everything first lets each call rebuild the tabs with fresh values instead of
		// stacking a second set of components.
		getContentPane().removeAll();
		getContentPane().setLayout(new BorderLayout());
		JTabbedPane tabs = new JTabbedPane();
		tabs.add("Format", buildFormatPanel());
		tabs.add("Table", buildTablePanel());
		tabs.add("Comparison", buildComparePanel());
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buildButtons(), BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
		// super.setVisible is used because the overridden setVisible(true) would call show again
		// and recurse.
		super.setVisible(true);
	}

	/**
	 * A right click on the table shows the dialog this way: the controls are filled from the view
	 * first, as in show
	 */
	@Override
	public void setVisible(boolean b) {
		// Passing the view as owner centres the dialog on the table.
		if (b)
			show(agpDataView);
		else
			super.setVisible(false);
	}

	private JPanel newGrid() {
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return p;
	}

	/**
	 * The label goes to column 0 and the control to column 1, both anchored west; a null control
	 * lets the label, usually a checkbox, span both columns. The right inset of 8 keeps labels
	 * apart from their controls.
	 */
	private void addRow(JPanel p, int row, JComponent label, JComponent control) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 8);
		if (control == null) {
			c.gridwidth = 2;
			p.add(label, c);
			return;
		}
		p.add(label, c);
		c.gridx = 1;
		p.add(control, c);
	}

	private JPanel buildFormatPanel() {
		Font f = getFont();
		fontFamily.setSelectedItem(f.getFamily());
		fontSize.setValue(f.getSize());
		fontBold.setSelected(f.isBold());
		fractionDigits.setValue(agpDataView.getFractionDigits());
		// The view's separator char is matched against the two entries; any other char leaves the
		// earlier selection.
		decimalSeparator.setSelectedItem(Character.toString(agpDataView.getISepSymbol(null)));
		zeroAsEmpty.setSelected(agpDataView.getZeroAsEmptyCell());
		JPanel p = newGrid();
		int row = 0;
		JPanel fontPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		fontPanel.add(fontFamily);
		fontPanel.add(fontSize);
		fontPanel.add(fontBold);
		addRow(p, row++, new JLabel("Font"), fontPanel);
		addRow(p, row++, new JLabel("Fraction digits"), fractionDigits);
		addRow(p, row++, new JLabel("Decimal separator"), decimalSeparator);
		addRow(p, row++, zeroAsEmpty, null);
		JButton colors = new JButton("Colors ..");
		colors.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Colours are edited in their own dialog; after its show returns, the table font
				// is reset and the view repainted, regardless of OK or Cancel in this dialog.
				new AgpColorsDLG(frame, agpDataView).show(AgpDataViewOptionDLG.this);
				agpDataView.setTableFont();
				agpDataView.repaint();
			}
		});
		addRow(p, row++, new JLabel("Table colors"), colors);
		return p;
	}

	private JPanel buildTablePanel() {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		hideEmptyRows.setSelected(cube.isHideEmptyRows());
		hideEmptyCols.setSelected(cube.isHideEmptyCols());
		realZero.setText(Float.toString(cube.getRealZero()));
		// Clamped to the three entries: a stored 5 selects Keys only (2) and -1 selects Codes (0).
		codesAndKeys.setSelectedIndex(Math.max(0, Math.min(2, cube.getCodesAndKeys())));
		keepRowHeight.setSelected(agpDataView.ViewOpt_KeepRowHight);
		// Element 1 of the row height array is used; values below 5 are raised to the spinner's
		// minimum, so a stored 0 shows as 5.
		rowHeight.setValue(Math.max(5, agpDataView.ViewOptions_Row_Hight[1]));
		useDefPivot.setSelected(agpDataView.isUseDefPivot());
		JPanel p = newGrid();
		int row = 0;
		addRow(p, row++, hideEmptyRows, null);
		addRow(p, row++, hideEmptyCols, null);
		addRow(p, row++, new JLabel("Cells up to this absolute value count as empty"), realZero);
		addRow(p, row++, new JLabel("Rows and columns show"), codesAndKeys);
		addRow(p, row++, keepRowHeight, rowHeight);
		addRow(p, row++, useDefPivot, null);
		return p;
	}

	private JPanel buildComparePanel() {
		final AgpDataCube cube = agpDataView.getAgpDataCube();
		// Clamped to 0..9, the indices of COMPARE_MODES.
		compareMode.setSelectedIndex(Math.max(0, Math.min(COMPARE_MODES.length - 1, cube.getCompareMode())));
		compareDim.removeAllItems();
		for (int iDim = 0; iDim < cube.getNDim(); iDim++) {
			compareDim.addItem(cube.getTextDataDim(iDim));
		}
		// Only the first compare dimension and item are shown; a dimension beyond the last is
		// clamped, e.g. 5 with three dimensions selects index 2.
		int dim = cube.getCompareDim()[0];
		compareDim.setSelectedIndex(Math.min(dim, cube.getNDim() - 1));
		// The item selection is restored after the dimension is chosen, since fillCompareItems
		// lists the elements of the selected dimension.
		fillCompareItems(cube.getCompareItems()[0]);
		// Listeners from earlier shows are removed first, so one change of dimension refills the
		// items once rather than once per show.
		for (ActionListener l : compareDim.getActionListeners()) {
			compareDim.removeActionListener(l);
		}
		compareDim.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A newly chosen dimension starts with its first element selected.
				fillCompareItems(0);
			}
		});
		compareThreshold.setText(Float.toString(cube.getCompareThreshold()));
		JPanel p = newGrid();
		int row = 0;
		addRow(p, row++, new JLabel("Comparison"), compareMode);
		addRow(p, row++, new JLabel("Compare along dimension"), compareDim);
		addRow(p, row++, new JLabel("with element"), compareItem);
		addRow(p, row++, new JLabel("Hide differences up to"), compareThreshold);
		return p;
	}

	/**
	 * Lists the elements of the comparison dimension
	 */
	private void fillCompareItems(int selected) {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		compareItem.removeAllItems();
		// With no dimension selected (index -1) the elements of dimension 0 are listed.
		int dim = Math.max(0, compareDim.getSelectedIndex());
		for (int i = 0; i < cube.getDimLen(dim); i++) {
			// Line breaks in codes become spaces so each entry fits on one line of the box.
			compareItem.addItem(cube.getCodeDataDim(dim, i).replace('\n', ' '));
		}
		// An index past the end leaves the box at its first element, which addItem selects on the
		// emptied model.
		if (selected < compareItem.getItemCount()) {
			compareItem.setSelectedIndex(selected);
		}
	}

	private JPanel buildButtons() {
		JPanel p = new JPanel(new FlowLayout());
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// OK applies and closes; Apply applies and leaves the dialog open; Cancel closes
				// without applying, but changes made earlier with Apply stay in the view.
				okPressed();
				dispose();
			}
		});
		p.add(ok);
		JButton apply = new JButton("Apply");
		apply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okPressed();
			}
		});
		p.add(apply);
		JButton save = new JButton("Save to file ..");
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Applying first makes the file hold the options shown in the dialog rather than
				// the view's earlier ones.
				okPressed();
				saveToFile();
			}
		});
		p.add(save);
		JButton load = new JButton("Load from file ..");
		load.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog closes only after a successful load; the controls are not refilled
				// and okPressed is not called.
				if (loadFromFile()) {
					dispose();
				}
			}
		});
		p.add(load);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		p.add(cancel);
		// Pressing Enter in a field triggers OK.
		getRootPane().setDefaultButton(ok);
		return p;
	}

	private static float parseFloat(String s, float old) {
		try {
			// Accepts a comma as decimal separator: " 0,5 " gives 0.5; text that still fails to
			// parse, such as an empty field, keeps the old value.
			return Float.parseFloat(s.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return old;
		}
	}

	/**
	 * Applies the options to the view and stores them as the view's options in the ini file
	 */
	public void okPressed() {
		AgpDataCube cube = agpDataView.getAgpDataCube();
		int style = fontBold.isSelected() ? Font.BOLD : Font.PLAIN;
		// The style is BOLD or PLAIN only; the size comes from the Integer spinner.
		setFont(new Font((String) fontFamily.getSelectedItem(), style, (Integer) fontSize.getValue()));
		agpDataView.setFractionDigits((Integer) fractionDigits.getValue());
		String sep = (String) decimalSeparator.getSelectedItem();
		agpDataView.setISepSymbol(sep);
		agpDataView.setISep(decimalSeparator.getSelectedIndex());
		agpDataView.setZeroAsEmptyCell(zeroAsEmpty.isSelected());
		// The data model's own flag is set directly as well as the view's.
		agpDataView.getDataModel().zeroAsEmptyCell = zeroAsEmpty.isSelected();
		agpDataView.setViewOpt_KeepRowHight(keepRowHeight.isSelected());
		agpDataView.setViewOptions_Row_Hight(1, (Integer) rowHeight.getValue());
		agpDataView.setUseDefPivot(useDefPivot.isSelected());
		// Unparsable text keeps the cube's current real zero.
		cube.setRealZero(parseFloat(realZero.getText(), cube.getRealZero()));
		cube.setCodesAndKeys(codesAndKeys.getSelectedIndex());
		cube.setHideEmptyRows(hideEmptyRows.isSelected());
		cube.setHideEmptyCols(hideEmptyCols.isSelected());
		int mode = compareMode.getSelectedIndex();
		// Dimension and item are replaced only when a comparison is chosen and an element is
		// selected; otherwise the cube keeps its earlier ones, while the mode is still written.
		if (mode > 0 && compareItem.getSelectedIndex() >= 0) {
			cube.setCompareDim(new int[] { compareDim.getSelectedIndex() });
			cube.getCompareItems();
			cube.setCompareItems(new int[] { compareItem.getSelectedIndex() });
		}
		cube.setCompareMode(mode);
		cube.setCompareThreshold(parseFloat(compareThreshold.getText(), cube.getCompareThreshold()));

		// rebuild: sizes of numbers and codes, then rows and columns
		agpDataView.updateCompTextField();
		agpDataView.setFont();
		cube.resetOldColRow();
		cube.buildVisibleCols(true);
		agpDataView.verticalUpdate();
		agpDataView.setDrawmode(agpDataView.getDrawmode());
		// Stored after the rebuild, so a missing GUI interface skips only the ini write, not the
		// applied options.
		storeInIni();
	}

	/**
	 * Stores the options in the view's section of the ini file
	 */
	private void storeInIni() {
		AgpGUIInterface gui = agpDataView.getAgpDataCube().getAgpGUIInterface();
		// Without a GUI interface the options stay applied but nothing is written.
		if (gui == null) {
			return;
		}
		Integer iView = agpDataView.getViewNumber();
		// The helper class is pointed at the GUI's ini and at the view's section, or DEFAULTS for
		// a view without a number, before storeViewOptions writes.
		AgpDataViewHelperFunctions.setIni(gui);
		AgpDataViewHelperFunctions.setCurTable(iView != null ? AgpDataViewHelperFunctions.getViewSection(iView)
				: AgpDataViewHelperFunctions.DEFAULTS);
		agpDataView.agpDataViewHelperFunctions.storeViewOptions(gui);
	}

	private JFileChooser getChooser() {
		File last = new File(agpDataView.getLastOptionFileName());
		// The chooser opens in the folder of the last option file with that file preselected; a
		// name without a folder gives a null parent and the chooser's default directory.
		JFileChooser chooser = new JFileChooser(last.getParentFile());
		chooser.setSelectedFile(last);
		return chooser;
	}

	/**
	 * Writes table and view options into a file chosen by the user
	 */
	private void saveToFile() {
		JFileChooser chooser = getChooser();
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		try {
			// Table options are written before view options into the same file; try-with-resources
			// closes the writer before the name is remembered, so a failing write or close leaves
			// the last file name unchanged and shows a message.
			try (BufferedWriter w = new BufferedWriter(new FileWriter(file))) {
				agpDataView.agpDataViewHelperFunctions.storeTableOptions(w);
				agpDataView.agpDataViewHelperFunctions.storeViewOptions(w);
			}
			agpDataView.setLastOptionFileName(file.getPath());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Cannot write '" + file + "': " + e.getMessage());
		}
	}

	/**
	 * Reads table and view options from a file chosen by the user
	 * 
	 * @return true if read
	 */
	private boolean loadFromFile() {
		JFileChooser chooser = getChooser();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return false;
		}
		File file = chooser.getSelectedFile();
		try {
			// The file is opened twice so each loader reads it from the start; table options are
			// loaded before view options.
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				agpDataView.agpDataViewHelperFunctions.loadTableOptions(br);
			}
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				agpDataView.agpDataViewHelperFunctions.loadViewOptions(br);
			}
			// Remembered only when both reads succeed.
			agpDataView.setLastOptionFileName(file.getPath());
			return true;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Cannot read '" + file + "': " + e.getMessage());
			return false;
		}
	}
}
