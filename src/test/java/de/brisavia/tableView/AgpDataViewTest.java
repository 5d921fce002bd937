package de.brisavia.tableView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.GUIElements.AgpTranspoSliders;
import de.brisavia.dataExport.MRPFan;
import de.brisavia.gamstrac1.AgpGDXViewer;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A data view of p_randVar(P1..P2, N1..N17) written by MRPFan: selection through the selection
 * dialog, pivot, and the views' settings stored in the ini file and read back. Runs under
 * xvfb-run.
 */
public class AgpDataViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static {
		// drag() makes this JVM's first MouseEvent on the event thread while dialogs show:
		// MouseEvent's class initialisation takes the AWT lock, and the X event thread, which
		// holds that lock, waits for the class to make the mouse entered event of a new window.
		// Made here, before any window is shown, the two cannot wait for each other.
		new MouseEvent(new JTable(), MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false);
	}

	private JFrame frame;
	private AgpGDXViewer viewer;
	private AgpCapriIniFile ini = new AgpCapriIniFile();

	@Before
	public void setUp() throws Exception {
		final File gdx = new File(tmp.getRoot(), "fan.gdx");
		MRPFan.main(new String[] { "5", "4", gdx.getPath() });
		onEdt(new Runnable() {
			public void run() {
				frame = new JFrame();
				viewer = new AgpGDXViewer(frame, ini, true);
				frame.pack();
				frame.setVisible(true);
				viewer.openFiles(new String[] { gdx.getPath() });
				viewer.setSelectedSymbol("p_randVar", false);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				frame.dispose();
			}
		});
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	private AgpDataView view() {
		return viewer.getAgpSpread().getView(0);
	}

	private static List<String> columns(AgpDataView view) {
		List<String> names = new ArrayList<String>();
		JTable table = view.getMyTable();
		for (int col = 0; col < table.getColumnCount(); col++)
			names.add(table.getColumnName(col));
		return names;
	}

	private static List<String> rows(AgpDataView view) {
		List<String> names = new ArrayList<String>();
		for (int row = 0; row < view.getDataModel().getNRow(); row++)
			names.add((String) view.getRowMergeModel().getValueAt(row, 0));
		return names;
	}

	/**
	 * Value of a table cell, read on the event thread: the model reads it through the cube's
	 * current position, which painting moves as well
	 */
	private float cell(final int row, final int col) throws Exception {
		final float[] value = new float[1];
		onEdt(new Runnable() {
			public void run() {
				value[0] = ((float[]) view().getMyTable().getValueAt(row, col))[0];
			}
		});
		return value[0];
	}

	static Component find(Container c, Class<?> type, String text) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x)
					&& (text == null || (x instanceof AbstractButton && text.equals(((AbstractButton) x).getText()))))
				return x;
			if (x instanceof Container) {
				Component r = find((Container) x, type, text);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/**
	 * The dialog of a type that the event queued before opened: this runs after that event has
	 * shown it (within the loop of a modal dialog)
	 */
	private static JDialog waitForDialog(Class<?> type) throws Exception {
		final JDialog[] d = { null };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows())
					if (type.isInstance(w) && w.isShowing())
						d[0] = (JDialog) w;
			}
		});
		if (d[0] == null)
			throw new AssertionError(type.getSimpleName() + " not shown");
		return d[0];
	}

	/**
	 * Clicks the selection button of a table dimension in the corner of the table, enters a
	 * pattern into the selection dialog, applies it and closes the dialog with OK.
	 */
	private void selectThroughDialog(final String viewportText, final String pattern) throws Exception {
		final AbstractButton button = (AbstractButton) findByTooltip(view().cornerPane, "<html>" + viewportText + ":");
		assertNotNull("selection button of " + viewportText, button);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		final JDialog d = waitForDialog(AgpCodeSel.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JTextField) find(d.getContentPane(), JTextField.class, null)).setText(pattern);
				((AbstractButton) find(d.getContentPane(), AbstractButton.class,
						"Clear selection, add pattern to labels")).doClick();
				((AbstractButton) find(d.getContentPane(), AbstractButton.class, "OK")).doClick();
			}
		});
		onEdt(new Runnable() {
			public void run() {
			}
		});
	}

	static Component findByTooltip(Container c, String start) {
		for (Component x : c.getComponents()) {
			if (x instanceof AbstractButton && ((AbstractButton) x).getToolTipText() != null
					&& ((AbstractButton) x).getToolTipText().startsWith(start))
				return x;
			if (x instanceof Container) {
				Component r = findByTooltip((Container) x, start);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/** drags a slider of the pivot dialog onto a slot, as the mouse does */
	private static void drag(AgpTranspoSliders dialog, JTextField slider, Rectangle slot) {
		Point from = slider.getLocation();
		dialog.mousePressed(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
		dialog.mouseDragged(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, 0, 5 + slot.x - from.x, 5 + slot.y
				- from.y, 1, false));
		dialog.mouseReleased(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
		dialog.paint(dialog.getGraphics());
	}

	/**
	 * Opens the pivot dialog from the view and swaps data dimensions 0 (rows) and 1 (columns) in
	 * it
	 */
	private void swapRowsAndColumnsInPivotDialog() throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				view().pivot();
			}
		});
		final AgpTranspoSliders d = (AgpTranspoSliders) waitForDialog(AgpTranspoSliders.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					Field f = AgpTranspoSliders.class.getDeclaredField("posRect");
					f.setAccessible(true);
					Rectangle[][] posRect = (Rectangle[][]) f.get(d);
					f = AgpTranspoSliders.class.getDeclaredField("sliders");
					f.setAccessible(true);
					JTextField[] sliders = (JTextField[]) f.get(d);
					// columns' dimension on top of the rows, then the former rows' one into the columns
					drag(d, sliders[1], posRect[AgpDataView.VERTICAL_DIM][0]);
					drag(d, sliders[0], posRect[AgpDataView.HORIZONTAL_DIM][0]);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
				((AbstractButton) find(d.getContentPane(), AbstractButton.class, "ok")).doClick();
			}
		});
		onEdt(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void selectionAndPivotChangeTheTable() throws Exception {
		assertEquals(17, columns(view()).size());
		assertEquals("[P1, P2]", rows(view()).toString());

		// a range of columns
		selectThroughDialog("Table columns", "N2 : N4");
		assertEquals("[N2, N3, N4]", columns(view()).toString());
		float n3 = cell(1, 1);

		// pivot: rows and columns swapped, the selection moves with its dimension
		swapRowsAndColumnsInPivotDialog();
		assertEquals("[N2, N3, N4]", rows(view()).toString());
		assertEquals("[P1, P2]", columns(view()).toString());
		assertEquals(n3, cell(1, 1), 0);

		// wildcards
		selectThroughDialog("Table rows", "N1*");
		assertEquals(9, rows(view()).size()); // N1, N10 .. N17
	}

	@Test
	public void numberFilterOfAColumnKeepsMatchingRows() throws Exception {
		// as the column header's menu "Filter rows by this column .." opens it
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new AgpFilterSel(null, "Filter rows", view().getDataModel(), 0);
			}
		});
		final JDialog d = waitForDialog(AgpFilterSel.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JTextField) find(d.getContentPane(), JTextField.class, null)).setText("1.5");
				((javax.swing.JComboBox<?>) find(d.getContentPane(), javax.swing.JComboBox.class, null))
						.setSelectedItem(">");
				((AbstractButton) find(d.getContentPane(), AbstractButton.class,
						"Clear selection and select according to filter")).doClick();
				((AbstractButton) find(d.getContentPane(), AbstractButton.class, "OK")).doClick();
			}
		});
		onEdt(new Runnable() {
			public void run() {
			}
		});
		// N1: P1 = 1.0, P2 = 2.0
		assertEquals("[P2]", rows(view()).toString());
	}

	/** a right click on the view opens its options dialog with its controls filled */
	@Test
	public void rightClickShowsTheOptionsDialog() throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				view().mouseClicked(new MouseEvent(view(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false,
						MouseEvent.BUTTON3));
			}
		});
		final JDialog d = waitForDialog(AgpDataViewOptionDLG.class);
		final Component[] cancel = new Component[1];
		onEdt(new Runnable() {
			public void run() {
				cancel[0] = find(d.getContentPane(), AbstractButton.class, "Cancel");
				d.dispose();
			}
		});
		assertNotNull(cancel[0]);
	}

	@Test
	public void settingsOfViewsAreStoredAndRead() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				AgpDataView view = view();
				view.setFractionDigits(3);
				AgpDataCube cube = view.getAgpDataCube();
				int[][] merged = cube.getMerged();
				int rowDim = merged[AgpDataView.VERTICAL_DIM][0];
				merged[AgpDataView.VERTICAL_DIM][0] = merged[AgpDataView.HORIZONTAL_DIM][0];
				merged[AgpDataView.HORIZONTAL_DIM][0] = rowDim;
				view.pivot(false);
				cube.getSelItems(AgpDataView.VERTICAL_DIM).clear();
				cube.getSelItems(AgpDataView.VERTICAL_DIM).add(4);
				view.updateDim(AgpDataView.VERTICAL_DIM);
				// choosing another symbol stores the views of this one
				viewer.setSelectedSymbol("corr", false);
			}
		});
		assertEquals("1", ini.getProperty("agpspread.agpgdxviewer.p_randvar.defaults.nviews"));

		onEdt(new Runnable() {
			public void run() {
				viewer.setSelectedSymbol("p_randVar", false);
			}
		});
		AgpDataView view = view();
		assertEquals(3, view.getFractionDigits());
		assertEquals("[N5]", rows(view).toString());
		assertEquals("[P1, P2]", columns(view).toString());
		final String[] text = new String[1];
		onEdt(new Runnable() {
			public void run() {
				text[0] = view().getDataModel().getStringValueAt(0, 0);
			}
		});
		assertTrue(text[0], text[0].matches("\\d+\\.\\d{3}"));
	}

	/** the PDF link of an item (or of F1 help) shows the page of its bookmark in the viewer */
	@Test
	public void pdfLinkShowsThePageOfItsBookmark() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				AgpPdfViewFrame.showPdf("example/doc/example_guide.pdf#Utilities: Gdx-file(s) viewer");
			}
		});
		for (Window w : Window.getWindows()) {
			if (w instanceof AgpPdfViewFrame && w.isShowing()) {
				assertEquals("Documentation: example/doc/example_guide.pdf, page 2 of 2", ((JFrame) w).getTitle());
				assertNotNull(((JLabel) find(w, JLabel.class, null)).getIcon());
				return;
			}
		}
		throw new AssertionError("no PDF viewer");
	}
}
