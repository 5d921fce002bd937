package de.brisavia.ggig;

import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The folders and programs of the settings, one DirControl row each (label, path, ".." to
 * choose): a row per name in the ini's defaultDirs (key &lt;name&gt;Dir, e.g. model gives
 * modelDir) and per key in its defaultExes (e.g. gamsExe). A path is checked as it is typed
 * or chosen (a folder must exist, a program must be executable; a wrong one turns red) and
 * only a good one is stored.
 */
public class DefaultDirsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * @param myIni the settings the current values are read from
	 * @param saveButton enabled when a value was stored, may be null
	 * @param prop where values are stored; null stores into myIni
	 * @param prefix put before each key when storing (e.g. a project's settings), may be ""
	 * @param gui the GUI to update when the model folder or GAMS changes, may be null
	 * @param font font of the rows
	 */
	public DefaultDirsPanel(AgpCapriIniFile myIni, JButton saveButton, AgpCapriIniFile prop,
			String prefix, GUI gui, Font font) {
		super(new GridBagLayout());
		if (prefix == null) {
			prefix = "";
		}
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 5, 3, 5);
		c.gridy = 0;
		c.anchor = GridBagConstraints.LINE_START;
		addRows(myIni.getProperty("defaultDirs"), true, myIni, prop, prefix, saveButton, gui, font, c);
		addRows(myIni.getProperty("defaultExes"), false, myIni, prop, prefix, saveButton, gui, font, c);
		if (c.gridy == 0) {
			add(new JLabel("No defaultDirs or defaultExes in the settings"), c);
		}
	}

	private void addRows(String names, boolean dir, AgpCapriIniFile myIni, AgpCapriIniFile prop,
			String prefix, JButton saveButton, GUI gui, Font font, GridBagConstraints c) {
		if (names == null) {
			return;
		}
		for (String name : names.split(",")) {
			name = name.trim();
			if (name.isEmpty()) {
				continue;
			}
			DirControl dirControl = new DirControl(name, dir, myIni, prop, prefix, saveButton, gui, font);
			dirControl.setName(dir ? name + "Dir" : name);
			addRow(this, c, dirControl.getLabel(), dirControl, dirControl.getButton());
		}
	}

	/**
	 * Adds a row to a panel with a GridBagLayout: the label, the field (which takes the width
	 * left) and, unless null, the button; then c points to the next row.
	 *
	 * @param c the constraints of the panel, c.gridy is the row
	 */
	public static void addRow(JPanel panel, GridBagConstraints c, JComponent label, JComponent field,
			JComponent button) {
		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		panel.add(label, c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(field, c);
		if (button != null) {
			c.gridx = 2;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			panel.add(button, c);
		}
		c.gridy++;
	}
}
