package de.brisavia.gamstrac1;

import de.brisavia.gdxio.GdxFile;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * The symbol tables of the GDX files of a viewer: one tab per file, each a table over
 * GdxFile.dataModel (name, type, dimensions, records, explanatory text; sortable by a click on a
 * column header). Selecting a symbol shows it in the viewer. The tables are handed to the viewer
 * on construction (AgpGDXViewer.getSymbolTableScrollPane), so GamsTrac can place them itself.
 */
public class GdxTableFrame extends JPanel {

	private static final long serialVersionUID = 1L;

	/** column of the symbol names in GdxFile.dataModel */
	private static final int NAME_COLUMN = 1;

	private AgpGDXViewer viewer;
	private ArrayList<JTable> tables = new ArrayList<JTable>();
	private ArrayList<JScrollPane> scrollPanes = new ArrayList<JScrollPane>();

	/**
	 * @param frame
	 *            the frame of the viewer
	 * @param gdxFiles
	 *            the files (null entries are skipped)
	 * @param viewer
	 *            the viewer the files and tables are handed to
	 */
	public GdxTableFrame(JFrame frame, GdxFile[] gdxFiles, AgpGDXViewer viewer) {
		super(new BorderLayout());
		this.viewer = viewer;
		JTabbedPane tabs = new JTabbedPane();
		int iFile = 0;
		for (GdxFile gdxFile : gdxFiles) {
			if (gdxFile == null || gdxFile.getnSymbols() == 0) {
				continue;
			}
			JTable table = buildTable(gdxFile.dataModel, iFile++);
			JScrollPane scrollPane = new JScrollPane(table);
			tables.add(table);
			scrollPanes.add(scrollPane);
			tabs.addTab(new File(gdxFile.getFileName()).getName(), null, scrollPane, gdxFile.getFileName());
		}
		add(tabs, BorderLayout.CENTER);
		viewer.setGdxFiles(gdxFiles, this);
	}

	private JTable buildTable(TableModel model, final int iFile) {
		final JTable table = new JTable(model);
		table.setAutoCreateRowSorter(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		int[] widths = { 40, 110, 70, 40, 60, 250 };
		for (int iCol = 0; iCol < widths.length && iCol < table.getColumnCount(); iCol++) {
			table.getColumnModel().getColumn(iCol).setPreferredWidth(widths[iCol]);
		}
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting() || viewer.isSelecting()) {
					return;
				}
				int row = table.getSelectedRow();
				if (row == -1) {
					return;
				}
				Object name = table.getModel().getValueAt(table.convertRowIndexToModel(row), NAME_COLUMN);
				if (name != null) {
					viewer.setSelectedFile(iFile);
					viewer.setSelectedSymbol(name.toString(), false);
				}
			}
		});
		return table;
	}

	/**
	 * @return the scroll pane with the table of file iFile, null if there is none
	 */
	public JScrollPane getScrollPane(int iFile) {
		if (iFile < 0 || iFile >= scrollPanes.size()) {
			return null;
		}
		return scrollPanes.get(iFile);
	}

	/**
	 * Selects the row of a symbol in the table of a file
	 */
	void selectSymbol(int iFile, String symbol) {
		if (iFile < 0 || iFile >= tables.size()) {
			return;
		}
		JTable table = tables.get(iFile);
		for (int row = 0; row < table.getRowCount(); row++) {
			Object name = table.getValueAt(row, table.convertColumnIndexToView(NAME_COLUMN));
			if (name != null && name.toString().equalsIgnoreCase(symbol)) {
				table.setRowSelectionInterval(row, row);
				table.scrollRectToVisible(table.getCellRect(row, 0, true));
				return;
			}
		}
	}
}
