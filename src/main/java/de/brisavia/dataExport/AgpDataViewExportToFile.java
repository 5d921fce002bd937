/*
 * Writes the table currently shown by an AgpDataView to a file, or to a given writer, as
 * tab-separated text, CSV, HTML, fixed-width text, a GAMS TABLE statement, an XLS workbook (jxl)
 * or an XLSX workbook (POI). init saves the view state and switches on quoted codes and visible
 * empty columns for the export, then sets separators and field widths for the chosen form and
 * calls runIt once a file name is known. runIt writes title lines, calls printTable on the top
 * view dimension and writes a date trailer. printTable recurses through the view dimensions above
 * 3 and writes one table per selected slice. Text goes into a shared StringBuffer that newLine
 * flushes line by line to the writer. Spreadsheet cells are placed at the shared
 * iExcelRow/iExcelCol cursor, using formats that generateFormats or generateXLSXFormats must build
 * before printTable runs.
 */
package de.brisavia.dataExport;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpTableModel;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import jxl.CellView;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class AgpDataViewExportToFile {

	/**
	 * Writer for the text forms: either handed in by the GAMS constructor, where openFile is false
	 * and this class never closes it, or opened on fileName by runIt and closed there. While it is
	 * null, newLine writes nothing and keeps the text in the buffer.
	 */
	private BufferedWriter myBufferedWriter = null;

	/**
	 * Supplies the data cells; the code treats its row count as that of rowMergeModel and its
	 * column count as the number of column groups times the columns of view dim 3.
	 */
	private AgpTableModel dataModel;

	/**
	 * Supplies the row-header codes of each data row, one column per row dimension shown;
	 * printTable joins or emits these before the data fields.
	 */
	private AbstractTableModel rowMergeModel;
	/**
	 * Holds the text of the current output line; newLine appends a line break, writes the buffer
	 * and empties it, so each buffer holds at most one pending line.
	 */
	private StringBuffer buffer;

	private XSSFWorkbook xlsxWorkbook;
	private XSSFSheet xlsxSheet;

	/**
	 * jxl workbook and sheet for XLS output; the sheet is inserted at index 0, which the width fix
	 * in runIt relies on when it reopens the file.
	 */
	private WritableWorkbook xlsWorkbook;
	private WritableSheet xlsSheet;
	/**
	 * Existing XLS file read in runIt and copied into xlsWorkbook; runIt closes it after the write
	 * and sets it to null.
	 */
	private jxl.Workbook xlsSourceWorkbook;

	/**
	 * Field, line and table delimiters. They all start empty, so forms that init does not set,
	 * such as TXT and GAMS, get bare fields separated only by padding.
	 */
	private String openSep = "";
	private String closeSep = "";
	private String openLine = "";
	private String closeLine = "";
	private String openTable = "";
	private String closeTable = "";
	/**
	 * fieldWidth spaces; fixed-width output pads each data field and column header with a prefix
	 * of it so that every field is exactly fieldWidth wide when the value fits.
	 */
	private String emtpyDataField = "";
	/**
	 * rowCodesFieldWidth spaces, used to pad the joined row codes and to leave the row-code area
	 * blank in header and comparison lines.
	 */
	private String emptyRowCodesField = "";

	/**
	 * Spaces as wide as all outer-dimension codes plus one separator each, so header lines and
	 * rows with a shorter GAMS prefix line up with the longest prefix.
	 */
	private String emptyPrefix = "";
	private int iForm;
	/**
	 * View dimension at which the first table was opened, or -1 before that; runIt resets it, and
	 * printTable compares against it to decide when to close and reopen a table.
	 */
	private int firstDim = -1;
	private boolean fixedFieldWidth = false;
	/**
	 * Set by runIt; only the GAMS branch of printTable clears it, so GAMS writes the header block
	 * once while all other forms repeat it for every table slice.
	 */
	private boolean firstHeader = true;
	private int fieldWidth;
	private int rowCodesFieldWidth;

	/**
	 * Combo-box index of each view dimension saved by init, indexed by view dim, and restored by
	 * reset; dims without a box keep 0.
	 */
	private int oldSelection[];
	private boolean oldHideEmptyCols;
	/**
	 * Export dialog that supplies file name, format and CSV separator; it stays null in the GAMS
	 * constructor, so init must not reach the CSV branch in that case.
	 */
	private FrmExport myDlg;

	/**
	 * XLSX data styles. The First style draws the medium left edge of a column group, the Last
	 * style the medium right edge and the plain style thin lines on both sides. The Second
	 * variants format the comparison line in a smaller italic font.
	 */
	private XSSFCellStyle wcxData;
	private XSSFCellStyle wcxDataLast;
	private XSSFCellStyle wcxDataFirst;

	private XSSFCellStyle wcxDataSecond;
	private XSSFCellStyle wcxDataSecondLast;
	private XSSFCellStyle wcxDataSecondFirst;

	private XSSFCellStyle wcxRowHeader;

	private XSSFCellStyle wcxColumnHeader;
	private XSSFCellStyle wcxColumnHeaderLast;
	private XSSFCellStyle wcxColumnHeaderUnit;
	private XSSFCellStyle wcxColumnHeaderUnitLast;
	private XSSFCellStyle wcxColumnGroupHeader;
	private XSSFCellStyle wcxSource;
	private XSSFCellStyle wcxLowerLeft;
	/**
	 * Makes printTable auto-size the XLSX columns only once per workbook, right after the first
	 * header block exists.
	 */
	private boolean firstAutoSize;

	/**
	 * jxl counterparts of the XLSX styles with the same roles, using hair lines where the XLSX
	 * styles use thin ones.
	 */
	private WritableCellFormat wcData;
	private WritableCellFormat wcDataLast;
	private WritableCellFormat wcDataFirst;

	private WritableCellFormat wcDataSecond;
	private WritableCellFormat wcDataSecondLast;
	private WritableCellFormat wcDataSecondFirst;

	private WritableCellFormat wcRowHeader;

	private WritableCellFormat wcColumnHeader;
	private WritableCellFormat wcColumnHeaderLast;
	private WritableCellFormat wcColumnHeaderUnit;
	private WritableCellFormat wcColumnHeaderUnitLast;
	private WritableCellFormat wcColumnGroupHeader;
	private WritableCellFormat wcSource;
	private WritableCellFormat wcLowerLeft;
	/**
	 * Handed to setCodesAndKeys when printTable skips a slice that has no non-empty cell.
	 */
	private int storecodeandkeys;

	/**
	 * Builds every XLSX cell style from xlsxWorkbook, so it must run after runIt has created or
	 * loaded the workbook and before printTable writes cells. Each number format is the pattern of
	 * the view's DF; in compare mode 1 the three comparison styles use that pattern followed by "
	 * %", so a pattern of "0.0" becomes "0.0 %". All styles share Times Roman fonts of 8 to 11
	 * points created here.
	 */
	private void generateXLSXFormats() {

		Font font = xlsxWorkbook.createFont();
		font.setFontHeightInPoints((short) 10);
		font.setFontName("Times Roman");

		DataFormat format = xlsxWorkbook.createDataFormat();

		// Each new workbook needs one auto-size pass, so the flag is armed together with the
		// styles.
		firstAutoSize = true;

		wcxDataFirst = xlsxWorkbook.createCellStyle();
		wcxDataFirst.setFont(font);
		// The format id is registered once and shared by the three main data styles.
		short id = format.getFormat(agpDataView.getDF().toPattern());
		wcxDataFirst.setDataFormat(id);
		// With a single data column the first column is also the last, so it takes the medium
		// right border that otherwise only wcxDataLast has.
		if (adc.getViewDimLen(3) == 1) {
			wcxDataFirst.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
		} else {
			wcxDataFirst.setBorderRight(XSSFCellStyle.BORDER_THIN);
		}
		wcxDataFirst.setBorderLeft(XSSFCellStyle.BORDER_MEDIUM);

		wcxData = xlsxWorkbook.createCellStyle();
		wcxData.setFont(font);
		wcxData.setDataFormat(id);
		wcxData.setBorderRight(XSSFCellStyle.BORDER_THIN);
		wcxData.setBorderLeft(XSSFCellStyle.BORDER_THIN);

		wcxDataLast = xlsxWorkbook.createCellStyle();
		wcxDataLast.setFont(font);
		wcxDataLast.setDataFormat(id);
		wcxDataLast.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
		wcxDataLast.setBorderLeft(XSSFCellStyle.BORDER_THIN);

		Font fontDataSecond = xlsxWorkbook.createFont();
		fontDataSecond.setFontHeightInPoints((short) 8);
		fontDataSecond.setFontName("Times Roman");
		fontDataSecond.setItalic(true);

		wcxDataSecond = xlsxWorkbook.createCellStyle();
		wcxDataSecond.setFont(fontDataSecond);
		// Compare mode 1 shows the second line with a percent suffix; the other modes reuse the
		// plain data pattern.
		if (agpDataView.getAgpDataCube().getCompareMode() == 1) {
			wcxDataSecond.setDataFormat(format.getFormat(agpDataView.getDF().toPattern() + " %"));
		} else {
			wcxDataSecond.setDataFormat(format.getFormat(agpDataView.getDF().toPattern()));
		}

		wcxDataSecond.setBorderRight(XSSFCellStyle.BORDER_THIN);
		wcxDataSecond.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		wcxDataSecond.setFont(fontDataSecond);

		wcxDataSecondLast = xlsxWorkbook.createCellStyle();
		if (agpDataView.getAgpDataCube().getCompareMode() == 1) {
			wcxDataSecondLast.setDataFormat(format.getFormat(agpDataView.getDF().toPattern() + " %"));
		} else {
			wcxDataSecondLast.setDataFormat(format.getFormat(agpDataView.getDF().toPattern()));
		}
		wcxDataSecondLast.setFont(fontDataSecond);
		wcxDataSecondLast.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
		wcxDataSecondLast.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		wcxDataSecondLast.setFont(fontDataSecond);

		wcxDataSecondFirst = xlsxWorkbook.createCellStyle();
		if (agpDataView.getAgpDataCube().getCompareMode() == 1) {
			wcxDataSecondFirst.setDataFormat(format.getFormat(agpDataView.getDF().toPattern() + " %"));
		} else {
			wcxDataSecondFirst.setDataFormat(format.getFormat(agpDataView.getDF().toPattern()));
		}
		// Same single-column rule as for wcxDataFirst, here for the comparison line.
		if (adc.getViewDimLen(3) == 1) {
			wcxDataSecondFirst.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
		} else {
			wcxDataSecondFirst.setBorderRight(XSSFCellStyle.BORDER_THIN);
		}
		wcxDataSecondFirst.setBorderLeft(XSSFCellStyle.BORDER_MEDIUM);
		wcxDataSecondFirst.setFont(fontDataSecond);

		Font fontRowHeader = xlsxWorkbook.createFont();
		fontRowHeader.setFontHeightInPoints((short) 10);
		fontRowHeader.setFontName("Times Roman");
		fontRowHeader.setItalic(true);

		// Row-header cells wrap text, which lets the multi-line caption of outer dimensions built
		// in printTable show one entry per line.
		wcxRowHeader = xlsxWorkbook.createCellStyle();
		wcxRowHeader.setFont(fontRowHeader);
		wcxRowHeader.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
		wcxRowHeader.setBorderLeft(XSSFCellStyle.BORDER_MEDIUM);
		wcxRowHeader.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
		wcxRowHeader.setWrapText(true);

		// Closes the row-header columns at the bottom of each table; printTable also uses it for
		// the comparison-text cell under the caption.
		wcxLowerLeft = xlsxWorkbook.createCellStyle();
		wcxLowerLeft.setFont(font);
		wcxLowerLeft.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
		wcxLowerLeft.setBorderLeft(XSSFCellStyle.BORDER_MEDIUM);
		wcxLowerLeft.setBorderBottom(XSSFCellStyle.BORDER_MEDIUM);
		wcxLowerLeft.setWrapText(true);

		Font fontColumnHeader = xlsxWorkbook.createFont();
		fontColumnHeader.setFontHeightInPoints((short) 11);
		fontColumnHeader.setFontName("Times Roman");
		fontColumnHeader.setBoldweight(Font.BOLDWEIGHT_BOLD);

		wcxColumnHeader = xlsxWorkbook.createCellStyle();
		wcxColumnHeader.setFont(fontColumnHeader);
		wcxColumnHeader.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		wcxColumnHeader.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
		wcxColumnHeader.setAlignment(XSSFCellStyle.ALIGN_CENTER);

		wcxColumnHeaderLast = xlsxWorkbook.createCellStyle();
		wcxColumnHeaderLast.setFont(fontColumnHeader);
		wcxColumnHeaderLast.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		wcxColumnHeaderLast.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
		wcxColumnHeaderLast.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
		wcxColumnHeaderLast.setAlignment(XSSFCellStyle.ALIGN_CENTER);

		Font fontColumnHeaderUnit = xlsxWorkbook.createFont();
		fontColumnHeaderUnit.setFontHeightInPoints((short) 9);
		fontColumnHeaderUnit.setFontName("Times Roman");

		// The unit row is the last header row, so its medium bottom border separates the header
		// block from the data.
		wcxColumnHeaderUnit = xlsxWorkbook.createCellStyle();
		wcxColumnHeaderUnit.setFont(fontColumnHeaderUnit);
		wcxColumnHeaderUnit.setBorderBottom(XSSFCellStyle.BORDER_MEDIUM);
		wcxColumnHeaderUnit.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		wcxColumnHeaderUnit.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
		wcxColumnHeaderUnit.setAlignment(XSSFCellStyle.ALIGN_CENTER);

		wcxColumnHeaderUnitLast = xlsxWorkbook.createCellStyle();
		wcxColumnHeaderUnitLast.setFont(fontColumnHeaderUnit);
		wcxColumnHeaderUnitLast.setBorderBottom(XSSFCellStyle.BORDER_MEDIUM);
		wcxColumnHeaderUnitLast.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		wcxColumnHeaderUnitLast.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
		wcxColumnHeaderUnitLast.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
		wcxColumnHeaderUnitLast.setAlignment(XSSFCellStyle.ALIGN_CENTER);

		wcxSource = xlsxWorkbook.createCellStyle();
		wcxSource.setFont(font);
		wcxSource.setVerticalAlignment(XSSFCellStyle.VERTICAL_BOTTOM);
		wcxSource.setAlignment(XSSFCellStyle.ALIGN_LEFT);

		// Group headers carry a medium top border and medium sides, framing each group of columns
		// that printTable merges.
		wcxColumnGroupHeader = xlsxWorkbook.createCellStyle();
		wcxColumnGroupHeader.setFont(fontColumnHeader);
		wcxColumnGroupHeader.setBorderTop(XSSFCellStyle.BORDER_MEDIUM);
		wcxColumnGroupHeader.setAlignment(XSSFCellStyle.ALIGN_CENTER);
		wcxColumnGroupHeader.setBorderLeft(XSSFCellStyle.BORDER_MEDIUM);
		wcxColumnGroupHeader.setBorderRight(XSSFCellStyle.BORDER_MEDIUM);
	}

	/**
	 * Builds the jxl cell formats for XLS output with the same roles and border rules as
	 * generateXLSXFormats; runIt calls it after the XLS workbook and sheet exist. Unlike the XLSX
	 * styles, the last data column gets a dark blue right border. Outside compare mode 1 the
	 * comparison formats share firstNumberFormat instead of a pattern with " %".
	 */
	private void generateFormats() throws WriteException {

		WritableFont wfData = new WritableFont(WritableFont.TIMES, 10);

		NumberFormat firstNumberFormat = new NumberFormat(agpDataView.getDF().toPattern());

		// Create a WritableCellFormat object using the number format
		wcDataFirst = new WritableCellFormat(firstNumberFormat);
		wcDataFirst.setFont(wfData);
		// One data column means first and last column coincide, so the right edge is medium.
		if (adc.getViewDimLen(3) == 1) {
			wcDataFirst.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
		} else {
			wcDataFirst.setBorder(Border.RIGHT, BorderLineStyle.HAIR);
		}
		wcDataFirst.setBorder(Border.LEFT, BorderLineStyle.MEDIUM);

		// data
		wcData = new WritableCellFormat(firstNumberFormat);
		wcData.setFont(wfData);
		wcData.setBorder(Border.RIGHT, BorderLineStyle.HAIR);
		wcData.setBorder(Border.LEFT, BorderLineStyle.HAIR);

		wcDataLast = new WritableCellFormat(firstNumberFormat);
		wcDataLast.setFont(wfData);
		wcDataLast.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM, Colour.DARK_BLUE);
		wcDataLast.setBorder(Border.LEFT, BorderLineStyle.HAIR);

		WritableFont wfDataSecond = new WritableFont(WritableFont.TIMES, 8);
		wfDataSecond.setItalic(true);

		NumberFormat secondNumberFormat;
		// Compare mode 1 adds " %" to the data pattern, so "#,##0" becomes "#,##0 %"; all other
		// modes reuse the first format object.
		if (agpDataView.getAgpDataCube().getCompareMode() == 1) {
			secondNumberFormat = new NumberFormat(agpDataView.getDF().toPattern() + " %");
		} else {
			secondNumberFormat = firstNumberFormat;
		}
		wcDataSecond = new WritableCellFormat(secondNumberFormat);
		wcDataSecond.setBorder(Border.RIGHT, BorderLineStyle.HAIR);
		wcDataSecond.setBorder(Border.LEFT, BorderLineStyle.HAIR);
		wcDataSecond.setFont(wfDataSecond);

		wcDataSecondLast = new WritableCellFormat(secondNumberFormat);
		wcDataSecondLast.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
		wcDataSecondLast.setBorder(Border.LEFT, BorderLineStyle.HAIR);
		wcDataSecondLast.setFont(wfDataSecond);

		wcDataSecondFirst = new WritableCellFormat(secondNumberFormat);
		if (adc.getViewDimLen(3) == 1) {
			wcDataSecondFirst.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
		} else {
			wcDataSecondFirst.setBorder(Border.RIGHT, BorderLineStyle.HAIR);
		}
		wcDataSecondFirst.setBorder(Border.LEFT, BorderLineStyle.MEDIUM);
		wcDataSecondFirst.setFont(wfDataSecond);

		WritableFont wfRowHeader = new WritableFont(WritableFont.TIMES, 10);
		wfRowHeader.setItalic(true);
		// Row headers are vertically centred and wrapped, so the multi-line caption of the outer
		// dimensions keeps its line breaks.
		wcRowHeader = new WritableCellFormat(wfRowHeader);
		wcRowHeader.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
		wcRowHeader.setBorder(Border.LEFT, BorderLineStyle.MEDIUM);
		wcRowHeader.setVerticalAlignment(VerticalAlignment.CENTRE);
		wcRowHeader.setWrap(true);

		// Uses the italic row-header font; its bottom border closes the row-header columns.
		wcLowerLeft = new WritableCellFormat(wfRowHeader);
		wcLowerLeft.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
		wcLowerLeft.setBorder(Border.LEFT, BorderLineStyle.MEDIUM);
		wcLowerLeft.setBorder(Border.BOTTOM, BorderLineStyle.MEDIUM);
		wcLowerLeft.setWrap(true);

		// column header
		WritableFont wfColumnHeader = new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD);
		wcColumnHeader = new WritableCellFormat(wfColumnHeader);
		wcColumnHeader.setBorder(Border.LEFT, BorderLineStyle.HAIR);
		wcColumnHeader.setVerticalAlignment(VerticalAlignment.CENTRE);
		wcColumnHeader.setAlignment(Alignment.CENTRE);

		wcColumnHeaderLast = new WritableCellFormat(wfColumnHeader);
		wcColumnHeaderLast.setBorder(Border.LEFT, BorderLineStyle.HAIR);
		wcColumnHeaderLast.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
		wcColumnHeaderLast.setVerticalAlignment(VerticalAlignment.CENTRE);
		wcColumnHeaderLast.setAlignment(Alignment.CENTRE);

		// column header units
		WritableFont wfColumnHeaderUnit = new WritableFont(WritableFont.TIMES, 9);
		wcColumnHeaderUnit = new WritableCellFormat(wfColumnHeaderUnit);
		wcColumnHeaderUnit.setBorder(Border.BOTTOM, BorderLineStyle.MEDIUM);
		wcColumnHeaderUnit.setBorder(Border.LEFT, BorderLineStyle.HAIR);
		wcColumnHeaderUnit.setVerticalAlignment(VerticalAlignment.CENTRE);
		wcColumnHeaderUnit.setAlignment(Alignment.CENTRE);

		wcColumnHeaderUnitLast = new WritableCellFormat(wfColumnHeaderUnit);
		wcColumnHeaderUnitLast.setBorder(Border.BOTTOM, BorderLineStyle.MEDIUM);
		wcColumnHeaderUnitLast.setBorder(Border.LEFT, BorderLineStyle.HAIR);
		wcColumnHeaderUnitLast.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
		wcColumnHeaderUnitLast.setVerticalAlignment(VerticalAlignment.CENTRE);
		wcColumnHeaderUnitLast.setAlignment(Alignment.CENTRE);

		// source
		wcSource = new WritableCellFormat(wfRowHeader);
		wcSource.setVerticalAlignment(VerticalAlignment.CENTRE);
		wcSource.setAlignment(Alignment.LEFT);

		// Shares the bold column-header font; printTable merges these cells across every column of
		// a group.
		wcColumnGroupHeader = new WritableCellFormat(wfColumnHeader);
		wcColumnGroupHeader.setBorder(Border.TOP, BorderLineStyle.MEDIUM);
		wcColumnGroupHeader.setAlignment(Alignment.CENTRE);
		wcColumnGroupHeader.setBorder(Border.LEFT, BorderLineStyle.MEDIUM);
		wcColumnGroupHeader.setBorder(Border.RIGHT, BorderLineStyle.MEDIUM);
	}

	/**
	 * Restores the view state changed for the export: it turns off quoted codes, sets every dim
	 * that has a box back to its saved index, clears the selected items of combo-box dims, shows
	 * the boxes' old choice again, and switches hiding of empty columns back on if init turned it
	 * off. When empty rows are hidden it rebuilds the visible rows and refreshes the tables. runIt
	 * and newLine call it when writing fails.
	 */
	protected void reset() {

		agpDataView.getAgpDataCube().setCodesWithQuotes(false);
		int iBox = 0;
		// View dims from BOXES up to the second-to-last one map to box slots 0, 1, 2, … in order;
		// iBox advances even for an empty slot so slot and dim stay aligned.
		for (int viewDim = AgpDataView.BOXES; viewDim < agpDataView.getAgpDataCube().getNViewportDim() - 1; viewDim++) {
			if (agpDataView.getMyBoxes()[iBox] != null) {
				agpDataView.getAgpDataCube().setIndex(viewDim, oldSelection[viewDim]);
				if (agpDataView.getMyBoxes()[iBox] instanceof JComboBox) {
					agpDataView.getAgpDataCube().setSelItems(null, viewDim);

					JComboBox<String> myBox = (JComboBox<String>) agpDataView.getMyBoxes()[iBox];
					myBox.setModel(myBox.getModel());
					// A saved -1, meaning no selection, is restored as the first item.
					myBox.setSelectedIndex(Math.max(0, oldSelection[viewDim]));
				}
			}
			iBox++;
		}

		// init only turns hiding of empty columns off when it was on, so only then is it turned
		// back on and the visible columns rebuilt.
		if (oldHideEmptyCols) {
			agpDataView.getAgpDataCube().setHideEmptyCols(true);
			agpDataView.getAgpDataCube().buildVisibleCols(false);
		}

		if (agpDataView.getAgpDataCube().isHideEmptyRows()) {

			agpDataView.getAgpDataCube().buildVisibleRows(true);

			// Compute new number of rows and repaint table

			int nRows = 1;
			// Row count handed to the row header: 1 unless dim 0 is merged, in which case it is
			// the length of dim 1, for example 12.
			if (agpDataView.getAgpDataCube().getNMerged(0) != 0) {
				nRows = agpDataView.getAgpDataCube().getViewDimLen(1);
			}

			agpDataView.getRowHeaderTable().setnRows(nRows);

			rowMergeModel.fireTableDataChanged();
			dataModel.fireTableDataChanged();

			agpDataView.getMyAgpMapPanel().setBi(null);

			agpDataView.repaint();
		}
	}

	/**
	 * Name written after "TABLE " in GAMS output; the GAMS constructor replaces it.
	 */
	private String gamsTableName = "Output";

	/**
	 * Prepares an export in the given form and, when a file name is already known, runs it.
	 * Returns runIt's result, or 1 when there is no file name yet; the GAMS constructor gets this
	 * 1 on purpose and calls runIt itself. Must run before runIt because it sets iForm,
	 * separators, field widths and the GAMS table head.
	 */
	public int init(int iForm) {
		this.iForm = iForm;
		// do not generate quotes for excel types
		if (iForm != FrmExport.XLS && iForm != FrmExport.XLSX) {
			adc.setCodesWithQuotes(true);
		}

		// Sized by viewport dims so that reset can index it directly by view dim.
		oldSelection = new int[adc.getNViewportDim()];
		oldHideEmptyCols = adc.isHideEmptyCols();
		int iBox = 0;
		for (int viewDim = AgpDataView.BOXES; viewDim < adc.getNViewportDim() - 1; viewDim++) {
			if (agpDataView.getMyBoxes()[iBox] != null) {
				if (agpDataView.getMyBoxes()[iBox] instanceof JComboBox) {
					oldSelection[viewDim] = ((JComboBox<String>) agpDataView.getMyBoxes()[iBox]).getSelectedIndex();
				} else {
					// A box that is not a combo box has no selected index, so 0 is recorded.
					oldSelection[viewDim] = 0;
				}
			}
			iBox++;
		}
		// Empty columns are shown during the export so that every column is written; reset
		// switches hiding back on from oldHideEmptyCols.
		if (adc.isHideEmptyCols()) {
			adc.setHideEmptyCols(false);
			adc.buildVisibleCols(false);
		}

		// Dimension lengths are recomputed after the change in visible columns, because field
		// widths and header loops below read them.
		adc.computeViewDimLens();

		// Only the dialog supplies a file name; without a dialog fileName stays null and no output
		// happens here.
		if (myDlg != null) {
			fileName = myDlg.getFile();
			myDlg.getOpenFile();
		}

		// TABF uses a tab and CSV the separator chosen in the dialog; HTML wraps each field, line
		// and table in tags. TXT and GAMS keep empty delimiters and rely on padding instead.
		if (iForm == FrmExport.TABF) {
			closeSep = new String("\t");
		} else if (iForm == FrmExport.CSV) {
			closeSep = myDlg.getCloseSep();
		} else if (iForm == FrmExport.HTML) {
			openSep = new String("<TD>");
			closeSep = new String("</TD>");
			openLine = new String("<TR>");
			closeLine = new String("</TR>");
			openTable = new String("<TABLE class=\"table\" align=\"center\" width=\"100%\">");
			closeTable = new String("</TABLE><BR/><BR/>");
		}

		// Fixed-width forms pad every field with spaces. Example: 10 number chars, codes of dim 3
		// of 6 and of dim 2 of 12 give a fieldWidth of 13. For GAMS a header joins group code,
		// ".", and column code (code lengths count their quotes), and a blank must follow it, so
		// the width is at least 12 + 6 + 2 = 20.
		if (iForm == FrmExport.GAMS || iForm == FrmExport.TXT) {
			fixedFieldWidth = true;
			// determine max data and field width
			fieldWidth = Math.max(agpDataView.getNumberChars(), Math.max(adc.getCodesLen(3),
					adc.getCodesLen(2))) + 1;
			if (iForm == FrmExport.GAMS)
				fieldWidth = Math.max(fieldWidth, adc.getCodesLen(3) + adc.getCodesLen(2)
						+ 2);
			emtpyDataField = new String();
			// Builds the padding string one space at a time; later substring calls cut prefixes of
			// it.
			for (int ipos = 0; ipos < fieldWidth; ipos++)
				emtpyDataField += ' ';

			// Room for codes of dim 1 and dim 0, each followed by a separator or blank; code
			// lengths 8 and 4 give 14.
			rowCodesFieldWidth = adc.getCodesLen(1) + 1 + adc.getCodesLen(0) + 1;
			emptyRowCodesField = new String();
			for (int ipos = 0; ipos < rowCodesFieldWidth; ipos++)
				emptyRowCodesField += ' ';

			// Sums code length plus one for every outer dim from the last viewport dim down to dim
			// 4; two such dims with codes of 5 and 3 characters give 10 spaces.
			int len = 0;
			for (int viewDim = adc.getNViewportDim() - 1; viewDim > 3; viewDim--) {
				len += adc.getCodesLen(viewDim) + 1;
			}
			emptyPrefix = new String();
			for (int ipos = 0; ipos < len; ipos++)
				emptyPrefix += ' ';

			if (iForm == FrmExport.GAMS) {
				// GAMS joins the row codes, group and column codes with dots, so dimSeparator is
				// set to "." here.
				adc.setDimSeparator(".");

				final String start = "TABLE " + gamsTableName + "(";
				openTable = start;

				if (adc.getDimSeparator().equals("")) {
					for (int viewDim = 0; viewDim < adc.getNViewportDim(); viewDim++) {
						if (adc.getViewDimLen(viewDim) > 0) {
							if (openTable.equals(start))
								openTable += "*";
							else
								openTable += ",*";
						}
					}
				} else {
					// One "*" per data dimension: three dimensions give "TABLE Output(*,*,*)".
					for (int dataDim = 0; dataDim < adc.getNDim(); dataDim++) {
						if (openTable.equals(start))
							openTable += "*";
						else
							openTable += ",*";
					}
				}
				openTable += ")";
				// A description without a double quote is put in quotes, so Costs becomes "Costs";
				// one that already contains a double quote is appended unchanged between blanks.
				if (gamsTableDescription != null)
					if (!gamsTableDescription.contains("\""))
						openTable += " \"" + gamsTableDescription + "\" ";
					else
						openTable += " " + gamsTableDescription + " ";
				// The semicolon ends the GAMS TABLE statement; runIt writes it after the table.
				closeTable = ";";
			}
		}
		// A file name from the dialog starts the export at once.
		if (fileName != null)
			return runIt();

		return 1;
	}

	/**
	 * Optional GAMS description placed after the table head; null leaves it out.
	 */
	private String gamsTableDescription = null;
	/**
	 * False when the caller passed the writer; runIt then neither opens nor closes it, so the
	 * caller owns it.
	 */
	private boolean openFile = true;
	/**
	 * When true, GAMS column and row codes are cut at their first double quote, which removes the
	 * unit text that follows it.
	 */
	private boolean removeUnits = false;

	// constructor for GAMS output into a given writer, removes unit names
	public AgpDataViewExportToFile(AgpDataView agpDataView, String tableName, String tableDes, BufferedWriter fw) {
		this.gamsTableName = tableName;
		this.gamsTableDescription = tableDes;
		this.agpDataView = agpDataView;
		this.dataModel = agpDataView.getDataModel();
		this.rowMergeModel = agpDataView.getRowMergeModel();
		adc = agpDataView.getAgpDataCube();
		iForm = FrmExport.GAMS;
		myBufferedWriter = fw;
		openFile = false;
		removeUnits = true;
		// With no dialog, init leaves fileName null and returns 1 without writing, so the
		// following runIt call does the actual writing into fw; fw is flushed but not closed here.
		init(iForm);
		runIt();
	}

	/**
	 * Asks for file and format. A cancelled dialog writes nothing; on another non-zero dialog
	 * result a message is shown. For MSD, BIN, DBF, XLS and XLSX this constructor does not call
	 * init: FrmExport has already written XLS and XLSX.
	 */
	public AgpDataViewExportToFile(AgpDataView mySelf) {
		agpDataView = mySelf;
		dataModel = agpDataView.getDataModel();
		rowMergeModel = agpDataView.getRowMergeModel();
		adc = agpDataView.getAgpDataCube();

		fileName = null;

		// assume html

		iForm = FrmExport.HTML;

		// Kept so that the spreadsheet forms can set the XML table back after the dialog.
		String curTable = agpDataView.getCurXMLTable();
		myDlg = new FrmExport(null, fileName, iForm, mySelf, this);
		myDlg.runAgpPrintDlg(null, fileName, iForm, mySelf);
		// -1: the dialog was cancelled
		if (myDlg.getRC() == -1)
			return;
		if (myDlg.getRC() != 0) {
			// Quoted codes are switched off before the error message because no export follows.
			adc.setCodesWithQuotes(false);

			JOptionPane.showMessageDialog(mySelf, "Filename " + myDlg.getFile()
					+ " failed. Check if directory exist is or if file is open in another application.");
			return;
		}

		iForm = myDlg.getFormat();

		if (iForm == FrmExport.MSD || iForm == FrmExport.BIN || iForm == FrmExport.DBF || iForm == FrmExport.XLS
				|| iForm == FrmExport.XLSX) {
			// FrmExport has handled these formats, so only the current XML table is set back and
			// init is skipped.
			agpDataView.agpDataViewHelperFunctions.setXMLTable(curTable, false);
			return;
		}
		// init still reads the file name and CSV separator from the dialog, so the dialog is
		// disposed only afterwards.
		init(iForm);
		myDlg.dispose();
	}

	/**
	 * Zero-based spreadsheet cursor shared by runIt and every printTable call, so tables stack
	 * down one sheet; runIt resets it to row 0, column 0.
	 */
	int iExcelRow = 0;
	int iExcelCol = 0;

	/**
	 * Taken once per run so that the trailer and every source line show the same date, formatted
	 * with the long date style of the default locale.
	 */
	private Date myDate;
	private DateFormat dff;
	/**
	 * Maps each XLSX row index to its Row so that later cells are added to an existing row; POI's
	 * createRow on an index that already holds a row replaces it and its cells.
	 */
	private HashMap<Integer, Row> rows;

	/**
	 * Runs one export with the state prepared by init and returns 0 on success or 1 on failure. It
	 * writes the title and table-name lines, lets printTable write all slices from the top view
	 * dimension with an empty prefix, then writes the date trailer and saves the output. On any
	 * exception it prints the trace, closes the writer if it opened it, calls reset and returns 1.
	 */
	public int runIt() {
		firstHeader = true;
		firstDim = -1;
		iExcelRow = 0;
		iExcelCol = 0;

		try {
			String curTable = agpDataView.getCurXMLTable();
			// An empty table name becomes a single blank, so the sheet name and the first cell are
			// not empty.
			if (curTable.isEmpty())
				curTable = " ";

			myDate = Calendar.getInstance().getTime();
			dff = DateFormat.getDateInstance(DateFormat.LONG);

			// Only the text forms need the writer, and only when this class owns it.
			if (openFile && iForm != FrmExport.XLS && iForm != FrmExport.XLSX)
				myBufferedWriter = new BufferedWriter(new FileWriter(fileName));

			buffer = new StringBuffer(64000);
			if (iForm == FrmExport.HTML) {
				buffer.append("<HTML>");

				// When jars/table_styles.xsl exists, its lines are copied into the HTML head, each
				// flushed through newLine.
				File styleXSL = new File("jars" + File.separator + "table_styles.xsl");
				if (styleXSL.exists()) {
					buffer.append("<HEAD>");
					BufferedReader br = new BufferedReader(new FileReader("jars" + File.separator + "table_styles.xsl"), 512);
					String nextLine = "";
					while ((nextLine = br.readLine()) != null) {
						buffer.append(nextLine);
						newLine();
					}
					br.close();
					buffer.append("</HEAD>");
				}
			}
			if (iForm == FrmExport.XLS) {
				// Create a new workbook, copying an existing file if present

				File test = new File(fileName);

				// An existing file is read and its sheets are copied into a new writable workbook
				// at the same path; when reading fails a message is shown and 1 is returned before
				// anything is written.
				if (test.exists()) {
					try {
						java.io.FileInputStream fs;

						fs = new java.io.FileInputStream(test);

						jxl.Workbook old;
						try {
							old = jxl.Workbook.getWorkbook(fs);
						} finally {
							fs.close();
						}
						xlsSourceWorkbook = old;
						xlsWorkbook = jxl.Workbook.createWorkbook(new File(fileName), old);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(
								null,
								"File "
										+ fileName
										+ " does exist,\n but could not be openend as an EXCEL workbook.\n\nProbably open in EXCEL or not an EXCEL spreadsheet.",
								"File open error", JOptionPane.ERROR_MESSAGE);
						return 1;
					}
				} else {
					xlsWorkbook = jxl.Workbook.createWorkbook(new File(fileName));
				}
				// write info to excel file

				xlsSheet = xlsWorkbook.createSheet(curTable, 0);

				xlsSheet.addCell(new Label(iExcelCol, iExcelRow, curTable));

				// remove older sheets with the same name
				String curName = xlsSheet.getName();
				WritableSheet[] sheets = xlsWorkbook.getSheets();
				// Every other sheet whose name equals the new sheet's name is removed, so repeated
				// exports of one table leave a single sheet.
				for (int ipos = 0; ipos < sheets.length; ipos++) {
					if (!sheets[ipos].equals(xlsSheet) && sheets[ipos].getName().equals(curName)) {
						xlsWorkbook.removeSheet(ipos);
					}
				}

				iExcelRow++;

				// Formats are built only now because they depend on the view's number format and
				// on dim 3.
				generateFormats();

			} else if (iForm == FrmExport.XLSX) {

				File file = new File(fileName);
				File sameFileName = new File(fileName);

				// Renaming the file onto its own name is used as a check; when it fails, a message
				// is shown and 1 is returned.
				if (file.exists() && !file.renameTo(sameFileName)) {
					JOptionPane.showMessageDialog(null, "File " + fileName
							+ " does exist,\n but could not be openend as an EXCEL workbook.\n\n"
							+ "Probably open in EXCEL or not an EXCEL spreadsheet.", "File open error",
							JOptionPane.ERROR_MESSAGE);
					return 1;
				}

				if (file.exists()) {
					try {

						xlsxWorkbook = new XSSFWorkbook(new FileInputStream(fileName));

						// replace an existing sheet of the same name at its position
						int pos = xlsxWorkbook.getSheetIndex(curTable);
						if (pos != -1) {
							xlsxWorkbook.setActiveSheet(pos);
							xlsxWorkbook.removeSheetAt(pos);
						}

						xlsxSheet = xlsxWorkbook.createSheet(curTable);
						// The new sheet is moved to the index of the removed one, so a re-exported
						// table keeps its place among the sheets.
						if (pos != -1)
							xlsxWorkbook.setSheetOrder(curTable, pos);

					} catch (Exception e) {
						e.printStackTrace();
						return 1;
					}
				} else {
					xlsxWorkbook = new XSSFWorkbook();
					xlsxSheet = xlsxWorkbook.createSheet(curTable);
				}

				// Row map and first row start fresh for every run; row 0 holds the table name and
				// the cursor then moves to row 1.
				rows = new HashMap<>();
				Row row = xlsxSheet.createRow((short) iExcelRow);
				rows.put(iExcelRow, row);

				Cell cell = row.createCell(iExcelCol);
				cell.setCellValue(curTable);

				iExcelRow++;

				generateXLSXFormats();

			} else {
				// Text forms write the view title on its own line, as a table of its own except in
				// GAMS, where openTable is the TABLE head and "* " turns the line into a GAMS
				// comment.
				if (iForm != FrmExport.GAMS)
					buffer.append(openTable);
				buffer.append(openLine);
				buffer.append(openSep);
				if (iForm == FrmExport.GAMS)
					buffer.append("* ");
				buffer.append(agpDataView.getTitle());
				buffer.append(closeSep);
				buffer.append(closeLine);
				if (iForm != FrmExport.GAMS)
					buffer.append(closeTable);
				newLine();
			}

			// A second line with the XML table name is written only when that name is not empty.
			if (!agpDataView.getCurXMLTable().equals("")) {

				if (iForm != FrmExport.GAMS)
					buffer.append(openTable);
				buffer.append(openLine);
				buffer.append(openSep);
				if (iForm == FrmExport.GAMS)
					buffer.append("* ");
				buffer.append(agpDataView.getCurXMLTable());
				buffer.append(closeSep);
				buffer.append(closeLine);
				if (iForm != FrmExport.GAMS)
					buffer.append(closeTable);
				newLine();
			}

			printTable(adc.getNViewportDim() - 1, "");

			// GAMS: the semicolon must end the TABLE statement before the "*" comment lines
			if (iForm == FrmExport.GAMS)
				buffer.append(closeTable);
			// Date trailer: both lines are GAMS comment lines, and for the other text forms they
			// share one table that closeTable ends.
			newLine();

			buffer.append(openLine);
			buffer.append(openSep);
			if (iForm == FrmExport.GAMS)
				buffer.append("* ");
			buffer.append("Date and Time : ");
			buffer.append(closeSep);
			buffer.append(closeLine);

			newLine();

			buffer.append(openLine);
			buffer.append(openSep);
			if (iForm == FrmExport.GAMS)
				buffer.append("* ");
			buffer.append(dff.format(myDate));

			buffer.append(closeSep);
			buffer.append(closeLine);

			if (iForm != FrmExport.GAMS)
				buffer.append(closeTable);

			if (iForm == FrmExport.HTML)
				buffer.append("</HTML>");

			// XLSX is saved in one go by writing the whole workbook over fileName.
			if (iForm == FrmExport.XLSX) {

				BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(fileName), 128000);

				try {
					xlsxWorkbook.write(fileOut);
					fileOut.flush();
				} finally {
					fileOut.close();
				}
			} else if (iForm != FrmExport.XLS) {
				myBufferedWriter.write(buffer.toString());

				myBufferedWriter.flush();
				if (openFile)
					myBufferedWriter.close();
			} else if (xlsWorkbook != null) {
				xlsWorkbook.write();

				// Column 1 holds the first row-header column and, when dim 0 has codes, column 2
				// the second; startCol is the last row-header column. With dim 0 and 5 data
				// columns, startCol is 2 and nExcelCol is 8, so columns 1 to 7 are handled and 3
				// to 7 hold data.
				int startCol = 1;
				if (adc.getViewDimLen(0) != 0) {
					startCol++;
				}

				int nExcelCol = adc.getViewDimLen(3) + startCol + 1;
				// slot 3 collects the widest data column even when fewer columns exist
				int[] maxLen = new int[Math.max(4, nExcelCol)];

				for (int iColGroup = 0; iColGroup < Math.max(1, adc.getViewDimLen(2)); iColGroup++) {

					for (int iCol = 1; iCol < nExcelCol; iCol++) {
						if (iCol == 1)
							maxLen[1] = xlsSheet.getColumnView(iCol).getSize();
						else if (startCol == 2 && iCol == 2)
							maxLen[2] = xlsSheet.getColumnView(iCol).getSize();
						else
							maxLen[3] = Math.max(maxLen[3], xlsSheet.getColumnView(iCol).getSize());
					}
				}
				// Every data column gets the widest data-column width, so all data columns end up
				// equally wide.
				for (int iCol = startCol + 1; iCol < nExcelCol; iCol++) {
					maxLen[iCol] = maxLen[3];
				}
				xlsWorkbook.close();
				if (xlsSourceWorkbook != null) {
					xlsSourceWorkbook.close();
					xlsSourceWorkbook = null;
				}

				// reopen the written workbook to fix the column widths
				File test = new File(fileName);
				java.io.FileInputStream fs;
				fs = new java.io.FileInputStream(test);

				jxl.Workbook old;
				try {
					old = jxl.Workbook.getWorkbook(fs);
				} finally {
					fs.close();
				}
				xlsWorkbook = jxl.Workbook.createWorkbook(new File(fileName), old);
				// Sheet 0 is the sheet just written, because runIt created it at index 0.
				xlsSheet = xlsWorkbook.getSheet(0);
				for (int iCol = 1; iCol < nExcelCol; iCol++) {
					CellView cview = xlsSheet.getColumnView(iCol);
					cview.setSize(maxLen[iCol]);
					cview.setAutosize(false);
					xlsSheet.setColumnView(iCol, cview);
				}

				xlsWorkbook.write();
				xlsWorkbook.close();
				old.close();
			}

			// Quoted codes were turned on for the export only.
			adc.setCodesWithQuotes(false);
		} catch (Exception exc) {
			exc.printStackTrace();
			System.out.println("Error printing: " + exc);
			if (openFile && myBufferedWriter != null) {
				try {
					myBufferedWriter.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			reset();
			return 1;
		}
		return 0; // everything is fine
	}

	/**
	 * Ends the current line: appends a line break, writes the buffer to the writer and empties it.
	 * Without a writer it returns at once and the text stays in the buffer. A write failure is
	 * printed and reset is called, but the buffer is still cleared and the export goes on.
	 */
	private void newLine() {

		if (myBufferedWriter == null)
			return;

		buffer.append('\n');

		try {
			myBufferedWriter.write(buffer.toString());
		} catch (Exception exc) {
			System.out.println("Error printing: " + exc);
			reset();

		}

		buffer.setLength(0);

	}

	private String fileName;

	private AgpDataView agpDataView;

	private AgpDataCube adc;

	/**
	 * GAMS-only sets, created anew with the first header: prefixes holds the text of every data
	 * line already written up to its row codes, uniqueColumns every column header already written,
	 * and uniqueColumnIds the data-column positions whose header was written, the only columns
	 * whose values GAMS writes.
	 */
	private HashSet<String> prefixes = null;
	private HashSet<String> uniqueColumns = null;
	private HashSet<Integer> uniqueColumnIds = null;

	/**
	 * Writes the slice tree below viewDim. For view dims above 3 it iterates over the selected
	 * items, selects each one, writes a caption line for text forms or extends the GAMS prefix,
	 * and recurses. At dim 3 and below it writes the header block of groups (dim 2) and columns
	 * (dim 3), one line per row that has data, a second comparison line in compare modes 1 to 3,
	 * and a spreadsheet footer. The shared cursor and firstDim carry state between calls, so
	 * slices follow one another in one sheet or file.
	 */
	private void printTable(int viewDim, String prefix) throws Exception {

		if (iExcelRow > 64000 && iForm == FrmExport.XLS)
			return;

		// An auto-sizing view is reset on the first three XLS columns at every call, so jxl sizes
		// them to their content.
		CellView cv = new CellView();
		cv.setAutosize(true);
		if (xlsSheet != null) {
			xlsSheet.setColumnView(0, cv);
			xlsSheet.setColumnView(1, cv);
			xlsSheet.setColumnView(2, cv);
		}

		// Initial guess from cell (0,0); the data loop sets it again for each cell.
		boolean isString = dataModel.getValueAt(0, 0) instanceof String;
		String nextPrefix = prefix;

		if (viewDim > 3) {
			ArrayList<Integer> curSel = adc.getSelItems(viewDim);

			// a box dim (5 and up) has no selection: the element its box shows is written, which
			// leaves the view there; an empty outer dim has an empty selection: its one slice is
			// still written
			if (curSel == null || curSel.isEmpty()) {
				curSel = new ArrayList<Integer>(1);
				// Only dims above ANIMATION have a box, found at slot viewDim - BOXES; a combo box
				// with no selection counts as item 0.
				JComponent box = viewDim > AgpDataView.ANIMATION ? agpDataView.getMyBoxes()[viewDim - AgpDataView.BOXES] : null;
				curSel.add(box instanceof JComboBox ? Math.max(0, ((JComboBox<?>) box).getSelectedIndex()) : 0);
			}
			for (int iTable : curSel) {

				// The first slice opens the table. When the recursion comes back to that outermost
				// dim, every form but GAMS and XLS closes the table and opens a new one, so each
				// outer slice gets its own table.
				if (firstDim == -1) {
					firstDim = viewDim;
					buffer.append(openTable);
					newLine();
				} else if (firstDim == viewDim && iForm != FrmExport.GAMS && iForm != FrmExport.XLS) {
					buffer.append(closeTable);
					buffer.append(openTable);
					newLine();
				}

				// A dim of length 0 sets no selection and writes no caption, but its single slice
				// is still recursed into.
				if (adc.getViewDimLen(viewDim) > 0) {
					adc.setIndexSel(viewDim, iTable);
					if (iForm != FrmExport.XLSX) {
						if (iForm == FrmExport.GAMS) {
							// The GAMS prefix grows by this dim's code and a dot. When the code
							// holds a line break, only its first line is kept and a quote is added
							// before the dot, so a first line 'DE gives 'DE'.
							String code = adc.getCodeAndOrKey(viewDim);
							if (code == null)
								code = adc.getCode(viewDim);

							int pos = code.indexOf("\n");
							if (pos > -1) {
								nextPrefix = prefix + code.substring(0, pos) + "'.";
							} else {
								nextPrefix = prefix + code + ".";
							}
						} else {
							// Other text forms write a caption line of two fields: the dimension's
							// text and its code or key.
							buffer.append(openSep);
							buffer.append(adc.getTextViewDim(viewDim));
							buffer.append(closeSep);
							buffer.append(openSep);
							buffer.append(adc.getCodeAndOrKey(viewDim));
							buffer.append(closeSep);
							newLine();
						}
					}
				}

				// nextPrefix is rebuilt from prefix for each item, so sibling slices do not pile
				// up codes; after each slice the spreadsheet cursor moves down one row.
				printTable(viewDim - 1, nextPrefix);
				iExcelRow++;
			}
			return;
		} else {

			// Double check has data and hide empty rows

			if (adc.isHideEmptyRows()) {

				// Rows are rebuilt for the current slice and the tables refreshed; the slice is
				// then scanned for any non-empty data cell.
				adc.buildVisibleRows(true);

				// Compute new number of rows and repaint table

				int nRows = 1;
				if (adc.getNMerged(0) != 0) {
					nRows = adc.getViewDimLen(1);
				}

				agpDataView.getRowHeaderTable().setnRows(nRows);

				rowMergeModel.fireTableDataChanged();
				dataModel.fireTableDataChanged();

				Boolean outRows = false;
				for (int iCol = 0; iCol < dataModel.getColumnCount(); iCol++) {
					for (int iRow = 0; iRow < rowMergeModel.getRowCount(); iRow++) {
						if (dataModel.getStringValueAt(iRow, iCol) != "") {
							outRows = true;
							break;
						}
					}

				}
				// A slice without data writes nothing, not even a header.
				if (!outRows) {
					adc.setCodesAndKeys(storecodeandkeys);
					return;

				}

			}

			// Without outer dims the table is opened here; with outer dims it is already open, and
			// HTML then closes and reopens it for each further slice.
			if (firstDim == -1) {
				firstDim = viewDim;
				buffer.append(openTable);
			} else
				if (iForm == FrmExport.HTML) {
					if (firstDim != -1) {
						buffer.append(closeTable);
						buffer.append(openTable);
					}
				}

			if (firstHeader) {

				// GAMS sets and flag are reset here, so the header below is written once and later
				// slices only add data lines.
				if (iForm == FrmExport.GAMS) {
					if (prefixes == null || firstHeader)
						prefixes = new HashSet<String>();

					if (uniqueColumns == null || firstHeader) {
						uniqueColumns = new HashSet<String>();
						uniqueColumnIds = new HashSet<Integer>();
					}
					firstHeader = false;
				}

				// The comparison text is the first header line; in GAMS the leading "*" makes it a
				// comment line.
				newLine();
				buffer.append(openLine);
				buffer.append(openSep);
				if (iForm == FrmExport.GAMS)
					buffer.append('*');
				buffer.append(agpDataView.getCompText());

				buffer.append(closeSep);
				buffer.append(closeLine);
				buffer.append(closeLine);
				newLine();

				// The group-header line starts with blanks for the row-code area and prefix, so
				// group codes line up with the data columns below.
				buffer.append(openLine);
				Row row = null;

				int datCol = 0;

				buffer.append(openSep);
				buffer.append(emptyRowCodesField);
				buffer.append(closeSep);
				if (adc.getViewDimLen(0) > 0) {
					buffer.append(openSep);
					buffer.append(closeSep);
				}
				buffer.append(emptyPrefix);

				// XLS group-header row: "Table x: " with the table name in column 1, an empty
				// framed cell in column 2 when dim 0 has codes, and, when there is no dim 2, one
				// merged empty header spanning all data columns.
				if (iForm == FrmExport.XLS) {

					iExcelRow++;
					iExcelCol = 1;
					xlsSheet.addCell(new Label(iExcelCol, iExcelRow, "Table x: " + agpDataView.getCurXMLTable(),
							wcColumnGroupHeader));
					if (adc.getViewDimLen(0) != 0) {
						xlsSheet.addCell(new Label(iExcelCol + 1, iExcelRow, "", wcColumnGroupHeader));
						iExcelCol++;
					}
					iExcelCol++;

					if (adc.getViewDimLen(2) == 0) {

						int firstCol = iExcelCol;
						for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {

							xlsSheet.addCell(new Label(iExcelCol, iExcelRow, "", wcColumnGroupHeader));
							iExcelCol++;
						}
						xlsSheet.mergeCells(firstCol, iExcelRow, iExcelCol - 1, iExcelRow);

						iExcelRow++;
					}
				} else
					if (iForm == FrmExport.XLSX) {
						iExcelRow++;
						iExcelCol = 1;

						row = rows.get(iExcelRow);
						if (row == null) {
							row = xlsxSheet.createRow((short) iExcelRow);
							rows.put(iExcelRow, row);
						}
						Cell c;
						c = row.createCell(iExcelCol);
						c.setCellValue("Table x: " + agpDataView.getCurXMLTable());
						c.setCellStyle(wcxColumnGroupHeader);

						if (adc.getViewDimLen(0) != 0) {
							c = row.createCell(iExcelCol + 1);
							c.setCellValue("");
							c.setCellStyle(wcxColumnGroupHeader);
							iExcelCol++;
						}
						iExcelCol++;

						if (adc.getViewDimLen(2) == 0) {

							int firstCol = iExcelCol;
							for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {
								c = row.createCell(iExcelCol);
								c.setCellValue("");
								c.setCellStyle(wcxColumnGroupHeader);
								iExcelCol++;
							}
							// POI refuses a merged region of one cell (a single data column)
							if (iExcelCol - 1 > firstCol)
							xlsxSheet.addMergedRegion(new CellRangeAddress(iExcelRow, // first
									// row
									// (0-based)
									iExcelRow, // last row (0-based)
									firstCol, // first column (0-based)
									iExcelCol - 1 // last column (0-based)
							));
							iExcelRow++;
						}
					}

				// scenario
				for (int iColGroup = 0; iColGroup < adc.getViewDimLen(2); iColGroup++) {

					// Text forms show a multi-line code on one line with " - " between the lines;
					// spreadsheet forms below take the raw code.
					String curCode = adc.getCodeSel(2, iColGroup).replace("\n", " - ");
					// XLS: the group code is placed in the group's first column and merged across
					// all its columns; 4 columns starting at column 3 give a merge over 3 to 6 and
					// leave the cursor at 7.
					if (iForm == FrmExport.XLS) {
						int firstCol = iExcelCol;

						curCode = adc.getCodeSel(2, iColGroup);

						xlsSheet.addCell(new Label(iExcelCol, iExcelRow, curCode, wcColumnGroupHeader));
						for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {
							iExcelCol++;
						}
						xlsSheet.mergeCells(firstCol, iExcelRow, iExcelCol - 1, iExcelRow);

					} else
						if (iForm == FrmExport.XLSX) {

							// XLSX: the group code cell is followed by empty framed cells for the
							// rest of the group, merged only when the group has more than one
							// column; the cursor then moves past the group.
							row = rows.get(iExcelRow);
							if (row == null) {
								row = xlsxSheet.createRow((short) iExcelRow);
								rows.put(iExcelRow, row);
							}

							curCode = adc.getCodeSel(2, iColGroup);

							Cell c = row.createCell(iExcelCol);
							c.setCellValue(curCode);
							c.setCellStyle(wcxColumnGroupHeader);

							int firstCol = iExcelCol;

							for (int iCol = 1; iCol < adc.getViewDimLen(3); iCol++) {
								iExcelCol++;
								c = row.createCell(iExcelCol);
								c.setCellValue("");
								c.setCellStyle(wcxColumnGroupHeader);
							}
							if (iExcelCol > firstCol)
							xlsxSheet.addMergedRegion(new CellRangeAddress(iExcelRow, // first
									// row
									// (0-based)
									iExcelRow, // last row (0-based)
									firstCol, // first column (0-based)
									iExcelCol // last column (0-based)
							));
							iExcelCol++;

						} else
							// text output files
						if (fixedFieldWidth) {
							if (iForm != FrmExport.GAMS) {
								buffer.append(curCode);
								buffer.append(emtpyDataField.substring(0, fieldWidth - curCode.length()));
							}
						} else
							// merge fields
							if (iForm != FrmExport.HTML) {
								// Group code in the first field, then empty fields for the group's
								// other columns, so the code stands above the group's first
								// column.
								buffer.append(openSep);
								buffer.append(curCode);
								buffer.append(closeSep);
								for (int iCol = 0; iCol < adc.getViewDimLen(3) - 1; iCol++) {
									buffer.append(openSep);
									buffer.append(emtpyDataField);
									buffer.append(closeSep);
								}
							} else {
								// HTML spans the group code over the group's columns with colspan.
								buffer.append("<TD class=\"columnname\" colspan=\""
										+ adc.getViewDimLen(3) + "\">");
								buffer.append(curCode);
								buffer.append(closeSep);
							}
				}

				buffer.append(closeLine);
				newLine();
				// Without dim 2 the cursor has already moved past the merged header row, so it
				// moves only when group headers were written.
				if (adc.getViewDimLen(2) > 0)
					iExcelRow++;

				buffer.append(openLine);
				buffer.append(openSep);
				buffer.append(emptyRowCodesField);
				buffer.append(closeSep);
				if (adc.getViewDimLen(0) > 0) {
					buffer.append(openSep);
					buffer.append(closeSep);
				}
				buffer.append(emptyPrefix);

				// XLS caption cell: every outer dim that is not marked "hide" and has a code adds
				// "text : code", each on its own line, and a trailing line separator is cut off;
				// two dims give, for example, " Year : 2020\n Region : DE". The comparison text
				// goes below it in the lower-left style.
				if (iForm == FrmExport.XLS) {
					iExcelCol = 1;
					String viewDimText = " ";

					for (int myViewDim = 4; myViewDim < adc.getNViewportDim(); myViewDim++)
						if (!adc.getTextViewDim(myViewDim).equals("hide") && !adc.getCode(myViewDim).isEmpty()) {
							viewDimText += adc.getTextViewDim(myViewDim) + " : " + adc.getCodeAndOrKey(myViewDim);
							if (myViewDim != adc.getNViewportDim() - 2)
								viewDimText += "\n ";
						}
					if (viewDimText.endsWith("\n ")) {
						viewDimText = viewDimText.substring(0, viewDimText.length() - 2);
					}

					xlsSheet.addCell(new Label(iExcelCol, iExcelRow, viewDimText, wcRowHeader));
					xlsSheet.addCell(new Label(iExcelCol, iExcelRow + 1, agpDataView.getCompText(), wcLowerLeft));
					if (adc.getViewDimLen(0) != 0) {
						xlsSheet.addCell(new Label(iExcelCol + 1, iExcelRow, "", wcRowHeader));
						xlsSheet.addCell(new Label(iExcelCol + 1, iExcelRow + 1, "", wcLowerLeft));
						iExcelCol++;
					}
					iExcelCol++;
				} else
					if (iForm == FrmExport.XLSX) {
						iExcelCol = 1;
						String viewDimText = " ";

						for (int myViewDim = 4; myViewDim < adc.getNViewportDim(); myViewDim++)
							if (!adc.getTextViewDim(myViewDim).equals("hide") && !adc.getCode(myViewDim).isEmpty()) {
								viewDimText += adc.getTextViewDim(myViewDim) + " : " + adc.getCodeAndOrKey(myViewDim);
								if (myViewDim != adc.getNViewportDim() - 2)
									viewDimText += "\n ";
							}

						if (viewDimText.endsWith("\n ")) {
							viewDimText = viewDimText.substring(0, viewDimText.length() - 2);
						}

						row = rows.get(iExcelRow);
						if (row == null) {
							row = xlsxSheet.createRow((short) iExcelRow);
							rows.put(iExcelRow, row);
						}

						Cell c = row.createCell(iExcelCol);
						c.setCellValue(viewDimText);

						c.setCellStyle(wcxRowHeader);

						row = rows.get(iExcelRow + 1);
						if (row == null) {
							row = xlsxSheet.createRow((short) iExcelRow + 1);
							rows.put(iExcelRow + 1, row);
						}

						c = row.createCell(iExcelCol);
						c.setCellValue(agpDataView.getCompText());
						c.setCellStyle(wcxLowerLeft);

						if (adc.getViewDimLen(0) != 0) {

							row = rows.get(iExcelRow);
							if (row == null) {
								row = xlsxSheet.createRow((short) iExcelRow);
								rows.put(iExcelRow, row);
							}
							c = row.createCell(iExcelCol + 1);
							c.setCellValue("");

							c.setCellStyle(wcxRowHeader);

							row = rows.get(iExcelRow + 1);
							if (row == null) {
								row = xlsxSheet.createRow((short) iExcelRow + 1);
								rows.put(iExcelRow + 1, row);
							}
							c = row.createCell(iExcelCol + 1);
							c.setCellValue("");
							c.setCellStyle(wcxLowerLeft);
							iExcelCol++;
						}
						iExcelCol++;
					}

				// The column headers of dim 3 are repeated for each group; without dim 2 the loop
				// runs once.
				for (int iColGroup = 0; iColGroup < Math
						.max(1, adc.getViewDimLen(2)); iColGroup++) {

					for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {

						boolean output = false;

						if (iForm == FrmExport.XLS) {

							// column code in the first line, unit in the second
							String[] tokens = adc.getCodeSel(3, iCol).split("\n");
							String content = tokens[0];
							String unit = "";
							if (tokens.length > 1)
								unit = tokens[1];

							// XLS data columns auto-size so that runIt can read their widths
							// afterwards.
							xlsSheet.setColumnView(iExcelCol, cv);
							// The last column of each group gets the medium right border of the
							// group frame.
							if (iCol == adc.getViewDimLen(3) - 1) {
								xlsSheet.addCell(new Label(iExcelCol, iExcelRow, content, wcColumnHeaderLast));
								xlsSheet.addCell(new Label(iExcelCol, iExcelRow + 1, unit, wcColumnHeaderUnitLast));
							} else {
								xlsSheet.addCell(new Label(iExcelCol, iExcelRow, content, wcColumnHeader));
								xlsSheet.addCell(new Label(iExcelCol, iExcelRow + 1, unit, wcColumnHeaderUnit));
							}
							iExcelCol++;

						} else
							if (iForm == FrmExport.XLSX) {
								// XLSX places the column code at the cursor and the unit from the
								// code's second line in the row below, with the same first-line
								// and second-line split as XLS.
								String[] tokens = adc.getCodeSel(3, iCol).split("\n");
								String content = tokens[0];
								String unit = "";
								if (tokens.length > 1)
									unit = tokens[1];

								if (iCol == adc.getViewDimLen(3) - 1) {
									row = rows.get(iExcelRow);
									if (row == null) {
										row = xlsxSheet.createRow((short) iExcelRow);
										rows.put(iExcelRow, row);
									}
									Cell c = row.createCell(iExcelCol);
									c.setCellValue(content);
									c.setCellStyle(wcxColumnHeaderLast);

									row = rows.get(iExcelRow + 1);
									if (row == null) {
										row = xlsxSheet.createRow((short) iExcelRow + 1);
										rows.put(iExcelRow + 1, row);
									}
									c = row.createCell(iExcelCol);
									c.setCellValue(unit);
									c.setCellStyle(wcxColumnHeaderUnitLast);
								} else {
									row = rows.get(iExcelRow);
									if (row == null) {
										row = xlsxSheet.createRow((short) iExcelRow);
										rows.put(iExcelRow, row);
									}
									Cell c = row.createCell(iExcelCol);
									c.setCellValue(content);
									c.setCellStyle(wcxColumnHeader);
									row = rows.get(iExcelRow + 1);
									if (row == null) {
										row = xlsxSheet.createRow((short) iExcelRow + 1);
										rows.put(iExcelRow + 1, row);
									}
									c = row.createCell(iExcelCol);
									c.setCellValue(unit);
									c.setCellStyle(wcxColumnHeaderUnit);
								}
								iExcelCol++;
								Cell c = row.createCell(iExcelCol);
								c.setCellValue("");

							} else
								if (fixedFieldWidth) {
									// Fixed width: GAMS joins the group code and the column code
									// with a dot, so group S1 and column GDP give S1.GDP; TXT
									// writes the column code alone.
									String curCode = "";
									if (iForm == FrmExport.GAMS) {
										if (adc.getViewDimLen(2) > 0)
											curCode = adc.getCodeSel(2, iColGroup).replace("\n", " - ") + ".";
									}
									curCode += adc.getCodeSel(3, iCol).replace("\n", " - ");

									// Cuts at the first double quote and closes a single quote if
									// that cut removed it, so 'GDP"bn"' becomes 'GDP'. A quote at
									// index 0 is left in place.
									if (removeUnits) {
										// remove Units
										int iPos = curCode.indexOf(34/*
										 * '"'
										 */);
										if (iPos > 0) {
											curCode = curCode.substring(0, iPos);

										}
										if (curCode.startsWith("'") && !curCode.endsWith("'"))
											curCode += "'";

									}

									// GAMS: write each column code only once
									if (iForm == FrmExport.GAMS && !uniqueColumns.contains(curCode)) {
										uniqueColumns.add(curCode);
										uniqueColumnIds.add(datCol);
										output = true;
									}

									// A header longer than the field is written unpadded.
									if (output || iForm != FrmExport.GAMS) {

										buffer.append(curCode);
										if (fieldWidth > curCode.length())
											buffer.append(emtpyDataField.substring(0, fieldWidth - curCode.length()));
									}
								} else {

									if (iForm == FrmExport.HTML) {

										// Inside merged column groups HTML uses the
										// innercolumnname class.
										if (adc.getNMerged(2) > 0)
											buffer.append("<TD class=\"innercolumnname\">");
										else
											buffer.append("<TD class=\"columnname\">");

										buffer.append(adc.getCodeSel(3, iCol).replace("\n", " - "));
										buffer.append(closeSep);
									} else {
										buffer.append(openSep);
										buffer.append(adc.getCodeSel(3, iCol).replace("\n", " - "));
										buffer.append(closeSep);
									}
								}
						// Counts every data column across groups, giving the same position that
						// the data loop checks in uniqueColumnIds.
						datCol++;
					}
					// The third header row holds framed empty cells: row-header cells for the
					// first group only, and a header-style cell for each data column. The cursor
					// is first moved back to the group's first column.
					if (iForm == FrmExport.XLS) {
						if (iColGroup == 0) {
							xlsSheet.addCell(new Label(1, iExcelRow + 2, "", wcRowHeader));

							if (adc.getViewDimLen(0) != 0) {
								xlsSheet.addCell(new Label(2, iExcelRow + 2, "", wcRowHeader));
							}
						}
						iExcelCol -= adc.getViewDimLen(3);
						for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {
							if (iCol == adc.getViewDimLen(3) - 1) {

								xlsSheet.addCell(new Label(iExcelCol, iExcelRow + 2, "", wcColumnHeaderLast));
							} else {
								xlsSheet.addCell(new Label(iExcelCol, iExcelRow + 2, "", wcColumnHeader));
							}
							iExcelCol++;
						}
					} else
						if (iForm == FrmExport.XLSX) {
							if (iColGroup == 0) {
								Cell c;

								row = rows.get(iExcelRow + 2);
								if (row == null) {
									row = xlsxSheet.createRow((short) iExcelRow + 2);
									rows.put(iExcelRow + 2, row);
								}

								c = row.createCell(1);
								c.setCellValue("");
								c.setCellStyle(wcxRowHeader);

								if (adc.getViewDimLen(0) != 0) {
									c = row.createCell(2);
									c.setCellValue("");
									c.setCellStyle(wcxRowHeader);
								}
							}
							iExcelCol -= adc.getViewDimLen(3);

							row = rows.get(iExcelRow + 2);
							if (row == null) {
								row = xlsxSheet.createRow((short) iExcelRow + 2);
								rows.put(iExcelRow + 2, row);
							}
							Cell c;
							for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {

								c = row.createCell(iExcelCol);
								c.setCellValue("");
								if (iCol == adc.getViewDimLen(3) - 1) {
									c.setCellStyle(wcxColumnHeaderLast);
								} else {
									c.setCellStyle(wcxColumnHeader);
								}
								iExcelCol++;
							}
						}
				}

				// The header block spans three rows: codes, units and the framed blank row.
				iExcelRow += 3;
			}
		}

		buffer.append(closeLine);
		newLine();

		// XLSX columns are auto-sized once, counting cells in row 4, which holds the units of the
		// first header block after the name in row 0, the group header in row 2 and the column
		// codes in row 3.
		if (firstAutoSize && iForm == FrmExport.XLSX) {
			for (int x = 0; x < xlsxSheet.getRow(4).getPhysicalNumberOfCells(); x++) {
				xlsxSheet.autoSizeColumn(x);
			}
			firstAutoSize = false;
		}

		// First data row of this slice; the XLS and XLSX footer merges the first row-header column
		// from here down to the last data row.
		int startExcelRow = iExcelRow;

		for (int iRow = 0; iRow < rowMergeModel.getRowCount(); iRow++) {
			Row row = null;
			if (iForm == FrmExport.XLSX) {
				row = rows.get(iExcelRow);
				if (row == null) {
					row = xlsxSheet.createRow((short) iExcelRow);
					rows.put(iExcelRow, row);
				}
			}

			// only the first non-empty column decides whether the row is written
			for (int jCol = 0; jCol < dataModel.getColumnCount(); jCol++) {
				String curString = dataModel.getStringValueAt(iRow, jCol);
				// Null cells are skipped; empty cells are skipped only while empty rows are
				// hidden. The loop body ends in a break, so each row is written at most once.
				if (curString == null || (dataModel.getStringValueAt(iRow, jCol) == "" && adc.isHideEmptyRows()))
					continue;

				buffer.append(openLine);

				iExcelCol = 1;

				// Fixed width: the GAMS prefix is padded to emptyPrefix, then the row codes are
				// joined with the dim separator, so DE and GDP give DE.GDP in GAMS, and are padded
				// to rowCodesFieldWidth.
				if (fixedFieldWidth) {
					buffer.append(prefix);
					if (emptyPrefix.length() > prefix.length())
						buffer.append(emptyPrefix.substring(0, emptyPrefix.length() - prefix.length()));

					String curCode = "";
					for (int iCol = 0; iCol < rowMergeModel.getColumnCount(); iCol++) {

						if (iCol != 0)
							curCode += adc.getDimSeparator();
						curCode += (String) rowMergeModel.getValueAt(iRow, iCol);
					}

					// Same unit removal as for the column headers: cut at the first double quote
					// and add a closing single quote when needed.
					if (removeUnits) {
						// remove Units
						int iPos = curCode.indexOf(34/* '"' */);
						if (iPos > 0) {
							curCode = curCode.substring(0, iPos);

						}
						if (curCode.startsWith("'") && !curCode.endsWith("'"))
							curCode += "'";

					}

					buffer.append(curCode.replaceAll("\n", " - "));
					if (rowCodesFieldWidth > (curCode.length()))
						buffer.append(emptyRowCodesField.substring(0, rowCodesFieldWidth - curCode.length()));

				} else {
					if (iForm == FrmExport.XLSX) {
						row = rows.get(iExcelRow);
						if (row == null) {
							row = xlsxSheet.createRow((short) iExcelRow);
							rows.put(iExcelRow, row);
						}
					}

					// Non-fixed forms emit one field or cell per row-header column.
					for (int iCol = 0; iCol < rowMergeModel.getColumnCount(); iCol++) {
						if (iForm == FrmExport.XLS) {
							// XLS prefixes each row-header text with a blank.
							xlsSheet.addCell(new Label(iExcelCol, iExcelRow, " "
									+ (String) rowMergeModel.getValueAt(iRow, iCol), wcRowHeader));
							iExcelCol++;
						} else
							if (iForm == FrmExport.XLSX) {
								Cell c = row.createCell(iExcelCol);
								c.setCellValue((String) rowMergeModel.getValueAt(iRow, iCol));
								c.setCellStyle(wcxRowHeader);

								iExcelCol++;
							} else
								if (iForm == FrmExport.HTML) {
									// With dim 0 merged, HTML writes the first row-header cell
									// only on the first row of each block, spanning the length of
									// dim 1; with length 3, rows 0, 3 and 6 get a cell with
									// rowspan 3.
									if (adc.getNMerged(0) > 0) {
										if (iCol == 0) {
											if (iRow % adc.getViewDimLen(1) == 0) {
												buffer.append("<TD class=\"rowname\" rowspan=\""
														+ adc.getViewDimLen(1) + "\">");
												buffer.append(((String) rowMergeModel.getValueAt(iRow, iCol)).replace("\n", " - "));
												buffer.append(closeSep);
											}
										} else {

											buffer.append("<TD class=\"innerrowname\">");
											buffer.append(((String) rowMergeModel.getValueAt(iRow, iCol)).replace("\n", " - "));
											buffer.append(closeSep);
										}

									} else {
										buffer.append("<TD class=\"rowname\">");
										buffer.append(((String) rowMergeModel.getValueAt(iRow, iCol)).replace("\n", " - "));
										buffer.append(closeSep);
									}
								} else {
									buffer.append(openSep);
									String curCode = (String) rowMergeModel.getValueAt(iRow, iCol);
									buffer.append(curCode.replace("\n", " - "));
									buffer.append(closeSep);
								}
					}
				}
				boolean output = true;

				// GAMS: skip row codes that were already written
				if (iForm == FrmExport.GAMS) {
					// In GAMS the buffer holds only this line's prefix and row codes, because
					// newLine emptied it; a line already seen is dropped whole, with its data.
					String code = buffer.toString();
					if (prefixes.contains(code)) {
						output = false;
						buffer.setLength(0);
					} else {
						prefixes.add(code);
					}
				}

				if (output) {

					// In compare modes 1 to 3 every data row is followed by a comparison line; the
					// spreadsheet forms prepare the row-header cell of that line here.
					if ((adc.getCompareMode() == 1
							|| adc.getCompareMode() == 2 || adc.getCompareMode() == 3)) {
						if (iForm == FrmExport.XLS) {
							xlsSheet.mergeCells(iExcelCol - 1, iExcelRow, 1, iExcelRow + 1);
						} else
							if (iForm == FrmExport.XLSX) {
								row = rows.get(iExcelRow + 1);
								if (row == null) {
									row = xlsxSheet.createRow((short) iExcelRow + 1);
									rows.put(iExcelRow + 1, row);
								}

								Cell c = row.createCell(iExcelCol - 1);
								c.setCellStyle(wcxDataSecondFirst);
							}
					}

					// The data columns start here; the comparison line restarts at this column.
					final int firstExcelCol = iExcelCol;

					WritableCellFormat wcDataF = null;
					XSSFCellStyle wcxDataF = null;
					for (int iCol = 0; iCol < dataModel.getColumnCount(); iCol++) {
						isString = dataModel.getValueAt(iRow, iCol) instanceof String;

						int jjCol;
						// The code treats this as the column's position inside its group: 0 picks
						// the first style, the group's last column the last style, any other the
						// plain style.
						jjCol = dataModel.convertColumn(iCol);

						if (iForm == FrmExport.XLSX) {
							if (jjCol == 0)
								wcxDataF = wcxDataFirst;
							else if (jjCol == adc.getViewDimLen(3) - 1)
								wcxDataF = wcxDataLast;
							else
								wcxDataF = wcxData;

						} else
							if (iForm == FrmExport.XLS) {
								if (jjCol == 0)
									wcDataF = wcDataFirst;
								else if (jjCol == adc.getViewDimLen(3) - 1)
									wcDataF = wcDataLast;
								else
									wcDataF = wcData;
							}

						// The text forms take the first-line string of the cell; the spreadsheet
						// and HTML branches read the raw value instead.
						String curValue = dataModel.getFirstString(iRow, iCol);

						if (fixedFieldWidth) {
							// GAMS writes only columns whose header was written; a value at least
							// as long as the field is written without padding, and a longer one is
							// also reported on standard output.
							if (iForm != FrmExport.GAMS || uniqueColumnIds.contains(iCol)) {
								buffer.append(curValue);
								if (curValue.length() > emtpyDataField.length()) {
									System.out.println("TOO LONG2 " + curValue);
								} else {
									buffer.append(emtpyDataField.substring(0, fieldWidth - curValue.length()));
								}
							}
						} else
							if (iForm == FrmExport.XLS) {
								// Strings become labels; any other value is read as a float array
								// whose first element is written as a number.
								if (isString)
									xlsSheet.addCell(new Label(iExcelCol, iExcelRow,
											(String) dataModel.getValueAt(iRow, iCol), wcDataF));
								else
									xlsSheet.addCell(new jxl.write.Number(iExcelCol, iExcelRow, ((float[]) dataModel
											.getValueAt(iRow, iCol))[0], wcDataF));

								iExcelCol++;
							} else
								if (iForm == FrmExport.XLSX) {
									// XLSX writes the same way: strings as text, otherwise the
									// first element of the float array.
									row = rows.get(iExcelRow);
									if (row == null) {
										row = xlsxSheet.createRow((short) iExcelRow);
										rows.put(iExcelRow, row);
									}
									Cell c = row.createCell(iExcelCol);
									c.setCellStyle(wcxDataF);

									if (isString)
										c.setCellValue((String) dataModel.getValueAt(iRow, iCol));
									else
										c.setCellValue(((float[]) dataModel.getValueAt(iRow, iCol))[0]);

									iExcelCol++;
								} else {
									if (iForm == FrmExport.HTML) {
										buffer.append("<TD class=\"cell\">");

										String content;
										if (isString) {
											content = (String) dataModel.getValueAt(iRow, iCol);
										} else {
											content = dataModel.convertToString(((float[]) dataModel.getValueAt(iRow, iCol)));
										}
										// Text after a line break goes on a new line in a percent
										// span, so "12.5\n3 %" becomes 12.5<BR/><span
										// class='percent'>3 %</span>; a break at index 0 is not
										// split.
										final int posLineBreak = content.indexOf("\n");
										if (posLineBreak > 0) {
											buffer.append(content.substring(0, posLineBreak));
											buffer.append("<BR/><span class='percent'>");
											buffer.append(content.substring(posLineBreak + 1));
											buffer.append("</span>");
										} else {
											buffer.append(content);
										}
									} else {
										buffer.append(openSep);
										buffer.append(curValue);
									}
									buffer.append(closeSep);
								}
					}

					// The line is finished and the spreadsheet cursor moves to the row of the
					// comparison line.
					buffer.append(closeLine);
					newLine();
					iExcelRow++;

					if (iForm == FrmExport.XLSX) {
						row = rows.get(iExcelRow);
						if (row == null) {
							row = xlsxSheet.createRow((short) iExcelRow);
							rows.put(iExcelRow, row);
						}
					}

					// This local shadows the field, so the comparison line restarts at the first
					// data column without moving the shared cursor.
					int iExcelCol = firstExcelCol;

					if ((adc.getCompareMode() == 1
							|| adc.getCompareMode() == 2 || adc.getCompareMode() == 3)) {

						// second line with the comparison values
						if (iForm != FrmExport.HTML) {
							buffer.append(openLine);

							// GAMS writes the comparison line as a "*" comment line, so it does
							// not enter the table values.
							if (iForm == FrmExport.GAMS) {
								buffer.append('*');
							}
							buffer.append(emptyPrefix);

							// One empty field per row-header column, padded in fixed-width forms,
							// keeps the comparison values under their data columns.
							for (int iCol = 0; iCol < rowMergeModel.getColumnCount(); iCol++) {
								buffer.append(openSep);
								buffer.append("");
								if (fixedFieldWidth) {
									buffer.append(emptyRowCodesField);
								}
								buffer.append(closeSep);
							}

							for (int iCol = 0; iCol < dataModel.getColumnCount(); iCol++) {
								if (fixedFieldWidth) {
									String curCode = dataModel.getSecondString(iRow, iCol);
									buffer.append(curCode);
									if (curCode.length() > emtpyDataField.length()) {
										System.out.println("TOO LONG " + curCode);
									} else {
										buffer.append(emtpyDataField.substring(0, fieldWidth - curCode.length()));
									}
								} else
									if (iForm == FrmExport.XLS) {
										// XLS picks the comparison formats by position in the
										// group; an infinite or NaN value becomes an empty label
										// instead of a number.
										int jjCol = dataModel.convertColumn(iCol);

										if (jjCol == 0)
											wcDataF = wcDataSecondFirst;
										else if (jjCol == adc.getViewDimLen(3) - 1)
											wcDataF = wcDataSecondLast;
										else
											wcDataF = wcDataSecond;

										double d = dataModel.getSecondFloat(iRow, iCol);
										if (Double.isInfinite(d) || Double.isNaN(d))
											xlsSheet.addCell(new Label(iExcelCol, iExcelRow, "", wcDataF));
										else
											xlsSheet.addCell(new jxl.write.Number(iExcelCol, iExcelRow, d, wcDataF));

										iExcelCol++;
									} else
										if (iForm == FrmExport.XLSX) {
											// XLSX does the same with the comparison styles,
											// writing an empty string for infinite or NaN values.
											int jjCol = dataModel.convertColumn(iCol);

											if (jjCol == 0)
												wcxDataF = wcxDataSecondFirst;
											else if (jjCol == adc.getViewDimLen(3) - 1)
												wcxDataF = wcxDataSecondLast;
											else
												wcxDataF = wcxDataSecond;

											row = rows.get(iExcelRow);
											if (row == null) {
												row = xlsxSheet.createRow((short) iExcelRow);
												rows.put(iExcelRow, row);
											}
											Cell c = row.createCell(iExcelCol);
											c.setCellStyle(wcxDataF);

											double d = dataModel.getSecondFloat(iRow, iCol);
											if (Double.isInfinite(d) || Double.isNaN(d))
												c.setCellValue("");
											else
												c.setCellValue(d);
											iExcelCol++;
										} else {
											// Other text forms write the second-line string of the
											// cell in its own field.
											buffer.append(openSep);
											buffer.append(dataModel.getSecondString(iRow, iCol));
											buffer.append(closeSep);
										}
							}
							buffer.append(closeLine);
							newLine();

							iExcelRow++;
						}
					}
				}
				break;
			}

		}

		// After the rows, HTML closes the table and opens the next one.
		if (iForm == FrmExport.HTML) {

			buffer.append(closeTable);
			buffer.append(openTable);

		} else
			if (iForm == FrmExport.XLS) {
				iExcelCol = 1;
				xlsSheet.addCell(new Label(iExcelCol, iExcelRow, "", wcLowerLeft));
				if (adc.getViewDimLen(0) != 0) {
					xlsSheet.addCell(new Label(iExcelCol + 1, iExcelRow, "", wcLowerLeft));
					iExcelCol++;

					xlsSheet.mergeCells(1, startExcelRow, 1, iExcelRow - 1);

				}
				iExcelCol++;

				for (int iColGroup = 0; iColGroup < Math.max(1, adc.getViewDimLen(2)); iColGroup++) {
					for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {
						if (iCol == adc.getViewDimLen(3) - 1)
							xlsSheet.addCell(new Label(iExcelCol, iExcelRow, "", wcColumnHeaderUnitLast));
						else
							xlsSheet.addCell(new Label(iExcelCol, iExcelRow, "", wcColumnHeaderUnit));

						iExcelCol++;
					}
				}
				iExcelRow++;

				xlsSheet.addCell(new Label(1, iExcelRow, "Source : GGGIG, " + dff.format(myDate), wcSource));

				iExcelRow++;
			} else
				if (iForm == FrmExport.XLSX) {
					// XLSX footer with the same layout; the row-header merge is added only when it
					// covers more than one row, because POI rejects a single-cell region.
					iExcelCol = 1;

					Row row = rows.get(iExcelRow);
					if (row == null) {
						row = xlsxSheet.createRow((short) iExcelRow);
						rows.put(iExcelRow, row);
					}
					Cell c = row.createCell(iExcelCol);
					c.setCellStyle(wcxLowerLeft);
					c.setCellValue("");

					if (adc.getViewDimLen(0) != 0) {
						c = row.createCell(iExcelCol + 1);
						c.setCellStyle(wcxLowerLeft);
						c.setCellValue("");
						iExcelCol++;

						if (iExcelRow - 1 > startExcelRow)
						xlsxSheet.addMergedRegion(new CellRangeAddress(startExcelRow, // first
								// row
								// (0-based)
								iExcelRow - 1, // last row (0-based)
								1, // first column (0-based)
								1 // last column (0-based)
						));
					}
					iExcelCol++;

					row = rows.get(iExcelRow);
					if (row == null) {
						row = xlsxSheet.createRow((short) iExcelRow);
						rows.put(iExcelRow, row);
					}

					for (int iColGroup = 0; iColGroup < Math.max(1, adc.getViewDimLen(2)); iColGroup++) {

						for (int iCol = 0; iCol < adc.getViewDimLen(3); iCol++) {

							c = row.createCell(iExcelCol);
							c.setCellStyle(wcxLowerLeft);
							c.setCellValue("");

							if (iCol == adc.getViewDimLen(3) - 1)
								c.setCellStyle(wcxColumnHeaderUnitLast);
							else
								c.setCellStyle(wcxColumnHeaderUnit);

							iExcelCol++;
						}
					}
					iExcelRow++;

					row = rows.get(iExcelRow);
					if (row == null) {
						row = xlsxSheet.createRow((short) iExcelRow);
						rows.put(iExcelRow, row);
					}
					c = row.createCell(1);
					c.setCellStyle(wcxSource);
					c.setCellValue("Source : GGIG, " + dff.format(myDate));
					iExcelRow++;

				}

		// One blank row separates this slice from the next.
		iExcelRow++;

	}
}
