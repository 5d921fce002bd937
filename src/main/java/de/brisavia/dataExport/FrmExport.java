package de.brisavia.dataExport;

import de.brisavia.tableView.AgpDataView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * The export dialog of a table view: format, file and the CSV separator. runAgpPrintDlg shows it
 * modally; afterwards getRC() is 0 when a file can be written (or, for XLS and XLSX, when the
 * dialog has written it through AgpDataViewExportToFile.init, since the exporter's interactive
 * constructor returns before init for those formats), 1 when writing failed and -1 when the
 * dialog was cancelled.
 */
public class FrmExport extends JDialog {

	private static final long serialVersionUID = 1L;

	public static final int XLS = 0;
	public static final int XLSX = 1;
	public static final int CSV = 2;
	public static final int TABF = 3;
	public static final int HTML = 4;
	public static final int GAMS = 5;
	public static final int TXT = 6;
	/** only constants: no writer exists for these */
	public static final int MSD = 7;
	public static final int BIN = 8;
	public static final int DBF = 9;

	/** The formats offered, in the order of the combo box */
	static final int[] FORMATS = { XLSX, XLS, CSV, TABF, HTML, TXT, GAMS };
	private static final String[] LABELS = { "Excel workbook (XLSX)", "Excel 97-2003 (XLS)",
			"Comma separated (CSV)", "Tab separated (TABF)", "HTML", "Fixed width text (TXT)", "GAMS table" };
	private static final String[] EXTENSIONS = { ".xlsx", ".xls", ".csv", ".txt", ".html", ".txt", ".gms" };

	/** last choices of this session */
	private static String lastFile = null;
	private static int lastFormat = -1;
	private static String lastSep = ";";

	final JComboBox<String> formatBox = new JComboBox<String>(LABELS);
	final JTextField fileField = new JTextField(36);
	final JTextField sepField = new JTextField(";", 3);
	final JButton okButton = new JButton("Export");
	private final JButton cancelButton = new JButton("Cancel");
	private final JButton browseButton = new JButton("...");

	private final AgpDataViewExportToFile exporter;
	private AgpDataView agpDataView;

	private int rc = -1;
	private String file = null;
	private int format = HTML;

	/**
	 * Builds the dialog.
	 * 
	 * @param owner
	 *            parent frame, may be null
	 * @param fileName
	 *            proposed file, may be null
	 * @param format
	 *            proposed format (one of the constants)
	 * @param agpDataView
	 *            the view to export
	 * @param exporter
	 *            the exporter that writes XLS and XLSX files from the dialog
	 */
	public FrmExport(Frame owner, String fileName, int format, AgpDataView agpDataView,
			AgpDataViewExportToFile exporter) {
		super(owner, "Export table", true);
		this.exporter = exporter;
		this.agpDataView = agpDataView;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		p.add(new JLabel("Format"), gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 2;
		p.add(formatBox, gbc);
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 1;
		p.add(new JLabel("File"), gbc);
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		p.add(fileField, gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.gridx = 2;
		p.add(browseButton, gbc);
		gbc.gridx = 0;
		gbc.gridy = 2;
		p.add(new JLabel("CSV separator"), gbc);
		gbc.gridx = 1;
		p.add(sepField, gbc);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);

		formatBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				formatChanged();
			}
		});
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browse();
			}
		});
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okAction();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rc = -1;
				file = null;
				dispose();
			}
		});
		setUp(fileName, format);
	}

	/**
	 * Fills the fields: the given file, else the last one of this session, else the table name in
	 * the working directory.
	 */
	private void setUp(String fileName, int format) {
		if (lastFormat != -1 && fileName == null)
			format = lastFormat;
		int iBox = boxIndex(format);
		formatBox.setSelectedIndex(iBox == -1 ? boxIndex(HTML) : iBox);
		if (fileName == null)
			fileName = lastFile;
		if (fileName == null) {
			String name = "table";
			if (agpDataView != null && agpDataView.getCurXMLTable() != null
					&& !agpDataView.getCurXMLTable().trim().isEmpty())
				name = agpDataView.getCurXMLTable().trim();
			else if (agpDataView != null && agpDataView.getTitle() != null && !agpDataView.getTitle().trim().isEmpty())
				name = agpDataView.getTitle().trim();
			name = name.replaceAll("[^A-Za-z0-9_\\-]+", "_");
			fileName = System.getProperty("user.dir") + File.separator + name;
		}
		fileField.setText(withExtension(fileName, EXTENSIONS[formatBox.getSelectedIndex()]));
		sepField.setText(lastSep);
		formatChanged();
	}

	private static int boxIndex(int format) {
		for (int i = 0; i < FORMATS.length; i++) {
			if (FORMATS[i] == format)
				return i;
		}
		return -1;
	}

	/**
	 * Replaces a known extension of fileName by ext, or appends ext.
	 */
	private static String withExtension(String fileName, String ext) {
		String lower = fileName.toLowerCase();
		for (String e : EXTENSIONS) {
			if (lower.endsWith(e))
				return fileName.substring(0, fileName.length() - e.length()) + ext;
		}
		if (lower.endsWith(".htm"))
			return fileName.substring(0, fileName.length() - 4) + ext;
		return fileName + ext;
	}

	private void formatChanged() {
		int iBox = formatBox.getSelectedIndex();
		String f = fileField.getText().trim();
		if (!f.isEmpty())
			fileField.setText(withExtension(f, EXTENSIONS[iBox]));
		sepField.setEnabled(FORMATS[iBox] == CSV);
	}

	private void browse() {
		JFileChooser fc = new JFileChooser();
		File cur = new File(fileField.getText().trim());
		if (cur.getParentFile() != null && cur.getParentFile().isDirectory())
			fc.setCurrentDirectory(cur.getParentFile());
		fc.setSelectedFile(cur);
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			fileField.setText(withExtension(fc.getSelectedFile().getPath(),
					EXTENSIONS[formatBox.getSelectedIndex()]));
		}
	}

	/**
	 * The Export button: takes format, file and separator; for XLS and XLSX writes the file
	 * through the exporter, for the other formats checks that the file can be written (the
	 * exporter writes it after the dialog). rc is 0 on success, 1 on failure.
	 */
	void okAction() {
		String f = fileField.getText().trim();
		if (f.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please give a file name.");
			return;
		}
		file = f;
		format = FORMATS[formatBox.getSelectedIndex()];
		lastFile = file;
		lastFormat = format;
		lastSep = sepField.getText();
		if (format == XLS || format == XLSX) {
			rc = exporter == null ? 1 : exporter.init(format);
		} else {
			try {
				FileWriter fw = new FileWriter(file);
				fw.close();
				rc = 0;
			} catch (IOException e) {
				rc = 1;
			}
		}
		dispose();
	}

	/**
	 * Shows the dialog modally and returns when it is closed.
	 * 
	 * @param owner
	 *            parent frame, may be null
	 * @param fileName
	 *            proposed file, may be null
	 * @param format
	 *            proposed format
	 * @param agpDataView
	 *            the view to export
	 */
	public void runAgpPrintDlg(Frame owner, String fileName, int format, AgpDataView agpDataView) {
		this.agpDataView = agpDataView;
		if (fileName != null)
			setUp(fileName, format);
		rc = -1;
		file = null;
		pack();
		setLocationRelativeTo(owner != null ? owner : agpDataView);
		setVisible(true);
	}

	/**
	 * @return 0 if the export may go on (or was written), 1 on failure, -1 if cancelled
	 */
	public int getRC() {
		return rc;
	}

	/**
	 * @return the chosen file, null if the dialog was cancelled
	 */
	public String getFile() {
		return file;
	}

	/**
	 * @return the chosen format (one of the constants)
	 */
	public int getFormat() {
		return format;
	}

	/**
	 * @return the chosen file as a File, null if the dialog was cancelled
	 */
	public File getOpenFile() {
		return file == null ? null : new File(file);
	}

	/**
	 * @return the CSV separator; "tab" or "\t" give a tab, an empty field ";"
	 */
	public String getCloseSep() {
		String s = sepField.getText();
		if (s.equalsIgnoreCase("tab") || s.equals("\\t"))
			return "\t";
		if (s.isEmpty())
			return ";";
		return s;
	}
}
