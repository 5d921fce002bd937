/*
 * Holds eleven colours of one table view, each with a getter and a setter, starting from fixed
 * defaults. Every instance gets its own fields, so changing the colours of one instance leaves
 * others untouched. A getter returns whatever its setter last stored, null included.
 */
package de.brisavia.GUIElements;

import java.awt.Color;

/**
 * The colours of one table view: grid, background and header of the table, and the cell
 * colours for normal, bold, aggregated, linked and selected cells and for the first column of
 * a column group. Edited with AgpColorsDLG.
 */
public class AgpColors {

	/**
	 * Defaults are set in the field initialisers, so every new instance starts from the same
	 * palette before any setter runs.
	 */
	private Color tableGridColor = new Color(0xC0C8D8);
	private Color tableBackground = Color.white;
	/**
	 * Same value as AgpGUIColors.veryDarkBlue, the label text colour, so by default headers match
	 * the labels of the screens.
	 */
	private Color tableHeaderForeground = new Color(0x000066);
	/**
	 * Same value as AgpGUIColors.lightBlue, the border and tool bar colour.
	 */
	private Color tableHeaderBackground = new Color(0xDCEBFA);
	private Color cellAggregBackground = new Color(0xEEF4FC);
	private Color cellBoldBackground = new Color(0xFFF4D8);
	private Color cellNormalForeground = Color.black;
	private Color cellLinkForeground = Color.blue;
	private Color cellSelectedForeground = Color.red;
	/**
	 * Has its own field, so a cell that is both linked and selected gets a third colour instead of
	 * the link or the selection colour.
	 */
	private Color cellLinkSelectedForeground = new Color(0x990099);
	/**
	 * Unlike the other cell colours, the name does not say whether this colours foreground or
	 * background; its users decide that.
	 */
	private Color cellFirstColumnInGroup = new Color(0xF4F4F4);

	public Color getTableGridColor() {
		return tableGridColor;
	}

	/**
	 * Stores the reference as passed. Color objects are immutable, so the stored colour cannot
	 * change afterwards through another reference.
	 */
	public void setTableGridColor(Color tableGridColor) {
		this.tableGridColor = tableGridColor;
	}

	public Color getTableBackground() {
		return tableBackground;
	}

	public void setTableBackground(Color tableBackground) {
		this.tableBackground = tableBackground;
	}

	public Color getTableHeaderForeground() {
		return tableHeaderForeground;
	}

	public void setTableHeaderForeground(Color tableHeaderForeground) {
		this.tableHeaderForeground = tableHeaderForeground;
	}

	public Color getTableHeaderBackground() {
		return tableHeaderBackground;
	}

	public void setTableHeaderBackground(Color tableHeaderBackground) {
		this.tableHeaderBackground = tableHeaderBackground;
	}

	public Color getCellAggregBackground() {
		return cellAggregBackground;
	}

	public void setCellAggregBackground(Color cellAggregBackground) {
		this.cellAggregBackground = cellAggregBackground;
	}

	public Color getCellBoldBackground() {
		return cellBoldBackground;
	}

	public void setCellBoldBackground(Color cellBoldBackground) {
		this.cellBoldBackground = cellBoldBackground;
	}

	public Color getCellNormalForeground() {
		return cellNormalForeground;
	}

	public void setCellNormalForeground(Color cellNormalForeground) {
		this.cellNormalForeground = cellNormalForeground;
	}

	public Color getCellLinkForeground() {
		return cellLinkForeground;
	}

	public void setCellLinkForeground(Color cellLinkForeground) {
		this.cellLinkForeground = cellLinkForeground;
	}

	public Color getCellSelectedForeground() {
		return cellSelectedForeground;
	}

	public void setCellSelectedForeground(Color cellSelectedForeground) {
		this.cellSelectedForeground = cellSelectedForeground;
	}

	public Color getCellLinkSelectedForeground() {
		return cellLinkSelectedForeground;
	}

	public void setCellLinkSelectedForeground(Color cellLinkSelectedForeground) {
		this.cellLinkSelectedForeground = cellLinkSelectedForeground;
	}

	public Color getCellFirstColumnInGroup() {
		return cellFirstColumnInGroup;
	}

	public void setCellFirstColumnInGroup(Color cellFirstColumnInGroup) {
		this.cellFirstColumnInGroup = cellFirstColumnInGroup;
	}
}
