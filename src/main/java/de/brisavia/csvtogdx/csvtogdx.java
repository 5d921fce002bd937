package de.brisavia.csvtogdx;

import de.brisavia.GUIElements.AgpButtonBar;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.AgpJLabel;
import de.brisavia.GUIElements.AgpLogArea;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.ggig.DefaultDirsPanel;
import de.brisavia.ggig.GigOptionsForm;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Utilities > CSV to GDX: the form for FADNtoGDX, which turns a farm data CSV file into a GDX
 * file. It takes the program's inputs (GAMS system folder, data file, column names file,
 * column descriptions file, CAPRI specifics, delimiter, six key columns, six cross sets as
 * column and name, the third dimension's column and name, export folder), keeps them in the
 * settings under csvtogdx.&lt;field&gt; and runs FADNtoGDX with them; its messages go to the log
 * of the form. Column numbers count from 0; -1 switches a key or cross set off; paths may hold
 * %xxxDir% (a folder of the settings).
 */
public class csvtogdx {

	private final AgpCapriIniFile ini;
	private final Map<String, JTextField> fields = new HashMap<String, JTextField>();
	private final JCheckBox capri = new JCheckBox("Apply CAPRI specifics (regions, Belgium/Luxemburg)");
	private final AgpLogArea log = new AgpLogArea(10, 60);
	private final AgpPushButton startButton = new AgpPushButton("Create GDX file");

	/**
	 * Puts the form into frame (the caller packs and shows it).
	 */
	public csvtogdx(JFrame frame, AgpCapriIniFile ini) {
		this.ini = ini;

		JPanel files = new JPanel(new GridBagLayout());
		files.setBackground(AgpGUIColors.creme);
		files.setBorder(new AgpGrayTitledBorder("Files"));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 5, 2, 5);
		c.anchor = GridBagConstraints.LINE_START;
		c.gridy = 0;
		addFileRow(files, c, "sysDir", "GAMS system folder", true, defaultSysDir());
		addFileRow(files, c, "dataFile", "Data file (CSV, first line is skipped)", false, "");
		addFileRow(files, c, "codeFile", "Column names file", false, "");
		addFileRow(files, c, "codeDescFile", "Column descriptions file", false, "");
		addFileRow(files, c, "exportDir", "Export folder", true, "");

		JPanel columns = new JPanel(new GridBagLayout());
		columns.setBackground(AgpGUIColors.creme);
		columns.setBorder(new AgpGrayTitledBorder("Columns (counted from 0, -1 = off)"));
		c = new GridBagConstraints();
		c.insets = new Insets(2, 5, 2, 5);
		c.anchor = GridBagConstraints.LINE_START;
		c.gridy = 0;
		addField(columns, c, 0, "delimiter", "Delimiter", ",", 3);
		capri.setOpaque(false);
		capri.setSelected(Boolean.parseBoolean(ini.getProperty("csvtogdx.capri", false)));
		c.gridx = 2;
		c.gridwidth = 4;
		columns.add(capri, c);
		c.gridwidth = 1;
		c.gridy++;
		for (int i = 1; i <= 6; i++) {
			addField(columns, c, 0, "key" + i, "Key column " + i, i == 1 ? "0" : "-1", 4);
			addField(columns, c, 2, "crossSet" + i + "Index", "Cross set " + i + " column", "-1", 4);
			addField(columns, c, 4, "crossSet" + i + "Name", "name", "CrossSet" + i, 10);
			c.gridy++;
		}
		addField(columns, c, 2, "dim3Index", "Third dimension column", "-1", 4);
		addField(columns, c, 4, "dim3Name", "name", "YEAR", 10);

		startButton.setBackgroundJob("CSV to GDX", new Runnable() {
			public void run() {
				createGdx();
			}
		});

		JPanel top = new JPanel(new BorderLayout());
		top.add(files, BorderLayout.NORTH);
		top.add(columns, BorderLayout.CENTER);
		JPanel content = new JPanel(new BorderLayout());
		content.setBackground(AgpGUIColors.creme);
		content.add(top, BorderLayout.NORTH);
		content.add(log.inScrollPane(new Dimension(700, 180)), BorderLayout.CENTER);
		content.add(new AgpButtonBar(frame, startButton), BorderLayout.SOUTH);
		frame.setContentPane(content);
	}

	/**
	 * The folder of the GAMS program of the settings (gamsExe), if any.
	 */
	private String defaultSysDir() {
		String gamsExe = ini.getProperty("gamsExe");
		if (gamsExe != null && new File(gamsExe).getParentFile() != null) {
			return new File(gamsExe).getParentFile().getPath();
		}
		return "";
	}

	private JTextField field(String key, String defaultValue, int columns) {
		String value = ini.getProperty("csvtogdx." + key, false);
		JTextField field = new JTextField(value == null ? defaultValue : value, columns);
		field.setName(key);
		fields.put(key, field);
		return field;
	}

	private void addField(JPanel panel, GridBagConstraints c, int gridx, String key, String label,
			String defaultValue, int columns) {
		c.gridx = gridx;
		c.fill = GridBagConstraints.NONE;
		panel.add(new AgpJLabel(label), c);
		c.gridx = gridx + 1;
		panel.add(field(key, defaultValue, columns), c);
	}

	private void addFileRow(JPanel panel, GridBagConstraints c, String key, String label,
			final boolean dir, String defaultValue) {
		final JTextField field = field(key, defaultValue, 40);
		final String title = label;
		JButton choose = new JButton("..");
		choose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String path = GigOptionsForm.ChoosFile("Select " + title, field.getText(), dir);
				if (path != null) {
					field.setText(path);
				}
			}
		});
		DefaultDirsPanel.addRow(panel, c, new AgpJLabel(label), field, choose);
	}

	private String text(String key) {
		return fields.get(key).getText().trim();
	}

	/**
	 * @return the path in the field of key, with %xxxDir% replaced by the folder of the settings
	 */
	private String path(String key) {
		return ini.replaceDirs(text(key));
	}

	/**
	 * Stores the inputs in the settings and runs FADNtoGDX with them; called by the start
	 * button in a background thread.
	 * @return the GDX files written (new or changed in the export folder); empty on failure
	 */
	List<File> createGdx() {
		List<File> written = new ArrayList<File>();
		for (String key : fields.keySet()) {
			ini.setProperty("csvtogdx." + key, text(key));
		}
		ini.setProperty("csvtogdx.capri", String.valueOf(capri.isSelected()));

		String[] args;
		File exportDir = new File(path("exportDir"));
		try {
			if (!new File(path("dataFile")).isFile()) {
				throw new IllegalArgumentException("data file " + path("dataFile") + " not found");
			}
			if (!new File(path("codeFile")).isFile()) {
				throw new IllegalArgumentException("column names file " + path("codeFile") + " not found");
			}
			if (text("exportDir").isEmpty()) {
				throw new IllegalArgumentException("no export folder");
			}
			if (text("delimiter").isEmpty()) {
				throw new IllegalArgumentException("no delimiter");
			}
			exportDir.mkdirs();
			args = new String[27];
			args[0] = path("sysDir");
			args[1] = path("dataFile");
			args[2] = path("codeFile");
			args[3] = path("codeDescFile");
			args[4] = String.valueOf(capri.isSelected());
			args[5] = text("delimiter");
			for (int i = 1; i <= 6; i++) {
				args[5 + i] = String.valueOf(number("key" + i));
				args[10 + 2 * i] = String.valueOf(number("crossSet" + i + "Index"));
				args[11 + 2 * i] = text("crossSet" + i + "Name");
			}
			args[24] = String.valueOf(number("dim3Index"));
			args[25] = text("dim3Name");
			// FADNtoGDX puts the file name right after the folder
			args[26] = exportDir.getAbsolutePath() + File.separator;
		} catch (IllegalArgumentException e) {
			log("Error: " + e.getMessage());
			return written;
		}

		Map<File, Long> before = gdxFiles(exportDir);
		PrintStream out = System.out;
		PrintStream err = System.err;
		PrintStream logStream = new PrintStream(new LogStream(out), true);
		PrintStream errStream = new PrintStream(new LogStream(err), true);
		System.setOut(logStream);
		System.setErr(errStream);
		try {
			FADNtoGDX.main(args);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logStream.flush();
			errStream.flush();
			System.setOut(out);
			System.setErr(err);
		}
		for (Map.Entry<File, Long> now : gdxFiles(exportDir).entrySet()) {
			Long then = before.get(now.getKey());
			if (then == null || !then.equals(now.getValue())) {
				written.add(now.getKey());
				log("GDX file written: " + now.getKey().getPath());
			}
		}
		if (written.isEmpty()) {
			log("No GDX file was written.");
		}
		return written;
	}

	/**
	 * @return the integer in the field of key
	 */
	private int number(String key) {
		try {
			return Integer.parseInt(text(key));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(key + " must be a column number, not '" + text(key) + "'");
		}
	}

	private static Map<File, Long> gdxFiles(File dir) {
		Map<File, Long> files = new HashMap<File, Long>();
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isFile() && f.getName().toLowerCase().endsWith(".gdx")) {
					files.put(f, f.lastModified() * 31 + f.length());
				}
			}
		}
		return files;
	}

	private void log(String line) {
		log.log(line);
	}

	/**
	 * Passes output on to the original stream and collects it line by line for the log.
	 */
	private class LogStream extends OutputStream {
		private final PrintStream original;
		private final StringBuilder line = new StringBuilder();

		LogStream(PrintStream original) {
			this.original = original;
		}

		@Override
		public synchronized void write(int b) {
			original.write(b);
			if (b == '\n') {
				log(line.toString());
				line.setLength(0);
			} else if (b != '\r') {
				line.append((char) b);
			}
		}

		@Override
		public synchronized void flush() {
			original.flush();
			if (line.length() > 0) {
				log(line.toString());
				line.setLength(0);
			}
		}
	}
}
