package de.brisavia.tableView;

import de.brisavia.GUIElements.AgpColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the data cells of a view. A cell holds the float[] of the table model (value and the
 * value it is compared with) or a text (acronyms, string cubes); it is shown with the view's
 * number format as one or more right-aligned lines. The colours come from the view's AgpColors:
 * rows of aggregates and rows in bold get their backgrounds, the first column of each column
 * group is marked, and cells linked to another table use the link colour. With classification
 * colours switched on, the background is the class colour of the value.
 */
public class AgpLinkCellRenderer implements TableCellRenderer {

	private AgpDataView agpDataView;
	private CellComponent cell = new CellComponent();
	private Font font;
	private Font boldFont;

	/**
	 * @param agpDataView
	 *            the view whose cells are rendered
	 */
	public AgpLinkCellRenderer(AgpDataView agpDataView) {
		this.agpDataView = agpDataView;
		setFont();
	}

	/**
	 * Takes the font of the view (plain for normal rows, bold for rows in bold style)
	 */
	public void setFont() {
		font = agpDataView.compFont;
		if (font == null) {
			font = agpDataView.getFont();
		}
		if (font != null) {
			boldFont = font.deriveFont(Font.BOLD);
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		AgpColors colors = agpDataView.getMyAgpColors();
		AgpDataCube cube = agpDataView.getAgpDataCube();
		String text;
		if (value == null) {
			text = "";
		} else if (value instanceof float[]) {
			text = agpDataView.getDataModel().convertToString((float[]) value);
		} else {
			text = value.toString();
		}
		int modelColumn = table.convertColumnIndexToModel(column);
		int modelRow = agpDataView.getSorter() != null ? agpDataView.getSorter().modelIndex(row) : row;
		boolean isDataRow = modelRow < agpDataView.getDataModel().getNRow();

		Color background = colors.getTableBackground();
		Color foreground = colors.getCellNormalForeground();
		Font cellFont = font;
		if (isDataRow) {
			// The style and aggregation of a row are read from its row header cells.
			int style = agpDataView.getStyleCell(modelRow);
			if (style == 1) {
				background = colors.getCellBoldBackground();
				cellFont = boldFont;
			} else if (agpDataView.getAggregCell(modelRow) == AgpDataCube.AGGREG_BOTTOM) {
				background = colors.getCellAggregBackground();
			}
			int nColsInGroup = cube.getViewDimLen(AgpDataView.HORIZONTAL_DIM);
			if (cube.getNMerged(AgpDataView.HORIZONTAL_DIM_GROUP) != 0 && nColsInGroup > 1
					&& modelColumn % nColsInGroup == 0) {
				background = colors.getCellFirstColumnInGroup();
			}
			if (agpDataView.isUseClassificationColors() && value instanceof float[]
					&& agpDataView.getAgpMapClasses() != null) {
				float shown = cube.getFirstFloat((float[]) value);
				if (!Float.isNaN(shown)) {
					Color c = agpDataView.getAgpMapClasses().colorForValue(shown);
					if (c != null) {
						background = c;
					}
				}
			}
			boolean isLink = cube.getAgpXMLTablesDef() != null && !text.isEmpty()
					&& !agpDataView.getLink(row, column).isEmpty();
			if (isSelected) {
				foreground = isLink ? colors.getCellLinkSelectedForeground() : colors.getCellSelectedForeground();
				background = mix(background, table.getSelectionBackground());
			} else if (isLink) {
				foreground = colors.getCellLinkForeground();
			}
		}
		cell.set(text, cellFont, foreground, background, hasFocus);
		return cell;
	}

	/**
	 * Half-way colour between the cell's background and the selection background
	 */
	private static Color mix(Color c1, Color c2) {
		if (c1 == null) {
			return c2;
		}
		if (c2 == null) {
			return c1;
		}
		return new Color((c1.getRed() + c2.getRed()) / 2, (c1.getGreen() + c2.getGreen()) / 2,
				(c1.getBlue() + c2.getBlue()) / 2);
	}

	/**
	 * Paints the lines of a cell right-aligned (a text area cannot align right, and html labels are
	 * slow in large tables)
	 */
	private static class CellComponent extends JComponent {
		private static final long serialVersionUID = 1L;
		private String[] lines = new String[0];
		private boolean hasFocus;

		void set(String text, Font font, Color foreground, Color background, boolean hasFocus) {
			lines = text.split("\n", -1);
			setFont(font);
			setForeground(foreground);
			setBackground(background);
			this.hasFocus = hasFocus;
			setOpaque(true);
		}

		@Override
		public Dimension getPreferredSize() {
			FontMetrics fm = getFontMetrics(getFont());
			int w = 0;
			for (String line : lines) {
				w = Math.max(w, fm.stringWidth(line));
			}
			return new Dimension(w + 6, fm.getHeight() * Math.max(1, lines.length) + 2);
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setFont(getFont());
			g.setColor(getForeground());
			FontMetrics fm = g.getFontMetrics();
			int lineHeight = fm.getHeight();
			// The lines are centred vertically as a block.
			int y = (getHeight() - lineHeight * lines.length) / 2 + fm.getAscent();
			for (String line : lines) {
				int x = getWidth() - fm.stringWidth(line) - 3;
				g.drawString(line, x, y);
				y += lineHeight;
			}
			if (hasFocus) {
				g.setColor(getForeground());
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			}
		}

		// The renderer is stamped, these events are not needed
		@Override
		public void invalidate() {
		}

		@Override
		public void validate() {
		}

		@Override
		public void revalidate() {
		}

		@Override
		public void repaint(long tm, int x, int y, int width, int height) {
		}

		@Override
		public void repaint() {
		}
	}
}
