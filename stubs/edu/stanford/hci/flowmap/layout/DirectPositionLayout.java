/*
 * Stand-in for the flow-map library's DirectPositionLayout (edu.stanford.hci.flowmap.layout),
 * written from its callers in de.brisavia.map; called members only: the rows carry their own X
 * and Y in a space of the given size. It is not the library's code.
 */
package edu.stanford.hci.flowmap.layout;

import java.awt.Dimension;

/**
 * Positions taken directly from the X and Y columns of the rows.
 */
public class DirectPositionLayout extends PositionLayout {
	private static final long serialVersionUID = 1L;

	private final Dimension size;

	public DirectPositionLayout(Dimension size) {
		this.size = size;
	}

	public Dimension getSize() {
		return size;
	}

	public boolean doesSrcHavePosition() {
		return true;
	}
}
