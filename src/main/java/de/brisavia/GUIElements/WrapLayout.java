package de.brisavia.GUIElements;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JViewport;

/**
 * A FlowLayout whose preferred size follows the wrapped rows: when the container is narrower
 * than one row of all components, the components go on further rows and the preferred height
 * grows accordingly (FlowLayout itself always asks for one single row).
 */
public class WrapLayout extends FlowLayout {

	private static final long serialVersionUID = 1L;

	public WrapLayout() {
		super();
	}

	public WrapLayout(int align) {
		super(align);
	}

	public WrapLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return wrappedSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension d = wrappedSize(target, false);
		// allows the container to shrink below its preferred width
		d.width -= getHgap() + 1;
		return d;
	}

	/**
	 * Size of the rows the components fill at the width available to the target.
	 */
	private Dimension wrappedSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			int availableWidth = availableWidth(target);
			Insets insets = target.getInsets();
			int hgap = getHgap();
			int vgap = getVgap();
			int maxRowWidth = availableWidth - (insets.left + insets.right + hgap * 2);

			Dimension size = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;

			for (int i = 0; i < target.getComponentCount(); i++) {
				Component c = target.getComponent(i);
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				if (rowWidth > 0 && rowWidth + hgap + d.width > maxRowWidth) {
					addRow(size, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0) {
					rowWidth += hgap;
				}
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			addRow(size, rowWidth, rowHeight);

			size.width += insets.left + insets.right + hgap * 2;
			size.height += insets.top + insets.bottom + vgap * 2;

			return size;
		}
	}

	/**
	 * Width that the target may use: the visible width when it is the view of a scroll pane,
	 * else its own width, or while it has none yet its parent's, or unlimited when neither is
	 * known.
	 */
	private int availableWidth(Container target) {
		if (target.getParent() instanceof JViewport) {
			int viewportWidth = target.getParent().getWidth();
			if (viewportWidth > 0) {
				return viewportWidth;
			}
		}
		int width = target.getSize().width;
		Container container = target;
		while (width == 0 && container.getParent() != null) {
			container = container.getParent();
			width = container.getSize().width;
		}
		if (width == 0) {
			width = Integer.MAX_VALUE;
		}
		return width;
	}

	private void addRow(Dimension size, int rowWidth, int rowHeight) {
		if (rowWidth == 0 && rowHeight == 0) {
			return;
		}
		size.width = Math.max(size.width, rowWidth);
		if (size.height > 0) {
			size.height += getVgap();
		}
		size.height += rowHeight;
	}
}
