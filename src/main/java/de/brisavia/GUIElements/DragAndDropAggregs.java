/*
 * Builds a tabbed editor with one tab each for products, regions, factors and sectors, in which
 * the user groups component codes into named aggregates by drag and drop and saves or loads the
 * result as an .agg text file. Each DragAndDropAggreg tab keeps a list of unassigned codes on the
 * left, a desktop of AggregPanel frames on the right, and a table aggEles from code to AggEle in
 * which dropped codes are looked up. One ListTransferHandler shared by all tabs moves codes as a
 * semicolon-joined string: createTransferable encodes the selection, importData adds the codes to
 * the target list and records it in currentTarget, and exportDone then removes them from the
 * source list. load clears all tabs and reads numbered sections, odd ones creating aggregates and
 * even ones assigning codes to them, and output writes the same sections back after checking that
 * every code is assigned.
 */
package de.brisavia.GUIElements;

import de.brisavia.ggig.ComponentParser;
import de.brisavia.ggig.ParsedComponent;
import de.brisavia.ggig.SingleRootFileSystemView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.TransferHandler;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import sun.swing.SwingUtilities2;

/**
 * Panel in which the aggregations are done, applied to products, regions,
 * factors and sectors
 * 
 * 
 */
public class DragAndDropAggregs extends JTabbedPane {

	private static final long serialVersionUID = 1L;
	/**
	 * One tab per category; load and output address them directly by these fields, while
	 * dragAndDropAggregs holds the same four for loops.
	 */
	private DragAndDropAggreg regionDragAndDropAggreg;
	private DragAndDropAggreg productDragAndDropAggreg;
	private DragAndDropAggreg sectorDragAndDropAggreg;
	private DragAndDropAggreg factorDragAndDropAggreg;

	/**
	 * Panel in which the aggregations are done, applied to one group of
	 * mappings
	 * 
	 * 
	 */
	public class DragAndDropAggreg extends JPanel implements ActionListener {

		/**
		 * Element in a list
		 * 
		 * 
		 */
		private class AggEle implements Comparable<AggEle> {
			/**
			 * code is the key into aggEles and the token carried by drag and drop; order is the
			 * element's position within its load section and the default sort key.
			 */
			String code;
			String longText;
			Integer order;

			AggEle(int order, String code, String longText) {
				this.code = code;
				this.longText = longText;
				this.order = new Integer(order);
			}

			@Override
			public int compareTo(AggEle o) {
				// Reads the enclosing tab's useSortByAlpha at each comparison, so the same
				// elements sort differently after the checkbox changes; updateList re-sorts to
				// apply it.
				if (useSortByAlpha)
					return code.compareTo(o.code);
				else
					return order.compareTo(o.order);
			}

			/**
			 * Shows also longText, if this option is selected
			 */
			@Override
			public String toString() {
				// The list renders elements through toString, so toggling useLongTexts changes the
				// display once updateList has re-set the model and orientation.
				if (useLongTexts)
					return code + " " + longText;
				else
					return code;
			}
		}

		/**
		 * Frame with label
		 * 
		 * 
		 */
		public class AggregPanel extends JInternalFrame implements
				Comparable<AggregPanel> {

			@Override
			public void setFont(Font f) {
				// A font change reinstalls the custom title pane and refits every panel of the
				// tab, so titles and list sizes follow the new font.
				super.setFont(f);
				changeUI();
				rearrange(true);
			}

			private static final long serialVersionUID = 1L;
			/**
			 * label is the aggregate code written to the file, longText its description, and
			 * compList holds the member elements.
			 */
			JTextField label;
			JTextField longText;
			JList<AggEle> compList;
			JScrollPane listScroller;

			AggregPanel(int width, final DragAndDropAggreg mother) {
				// Kept hidden until it is sized, placed and added to the desktop at the end of the
				// constructor.
				this.setVisible(false);
				// Installs a frame UI whose title bar is a CustomPane; changeUI repeats this after
				// each fit.
				this.setUI(new BasicInternalFrameUI(this) {
					protected JComponent createNorthPane(JInternalFrame w) {
						return new CustomPane(w);
					}
				});
				// me lets the anonymous listeners below reach this frame.
				final AggregPanel me = this;
				changeUI();

				this.setMaximizable(true);
				this.setIconifiable(true);
				int cur = 0;
				// The next default label is "New" plus the lowest number no panel uses. With New0
				// and New1 present, this gives New2.
				for (boolean taken = true; taken;) {
					taken = false;
					for (AggregPanel aggregPanel : aggregPanels)
						if (aggregPanel.label.getText().equals("New" + cur)) {
							++cur;
							taken = true;
						}
				}
				this.setResizable(true);
				this.setLayout(new BorderLayout());
				label = new JTextField("New" + cur);
				// The frame title, which addAggEle matches against when loading, follows the label
				// only when the label loses focus, not on each key.
				label.addFocusListener(new FocusListener() {

					@Override
					public void focusGained(FocusEvent arg0) {
					}

					@Override
					public void focusLost(FocusEvent arg0) {
						if (label.getText() != null)
							me.setTitle(label.getText());
					}
				});
				// Sharing the transfer handler means importData refuses codes dropped onto these
				// text fields instead of inserting them as text.
				label.setTransferHandler(tf);
				longText = new JTextField("");
				longText.setTransferHandler(tf);
				JPanel labelPanel = new JPanel();
				labelPanel.setLayout(new GridLayout(1, 2));
				labelPanel.add(label);
				labelPanel.add(longText);
				this.getContentPane().add(BorderLayout.NORTH, labelPanel);

				// HORIZONTAL_WRAP lays codes out in rows; DropMode.ON reports drops over an
				// element, but importData always appends at the end.
				compList = new JList<AggEle>(new DefaultListModel<AggEle>());
				compList.setDragEnabled(true);
				compList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
				compList.setDropMode(DropMode.ON);
				compList.setTransferHandler(tf);
				// Fit and Full both call fit; Full passes true, which raises the row limit from 10
				// to 100 when long texts are shown, then relays out the tab and scrolls this frame
				// into view.
				JPopupMenu popup = new JPopupMenu();
				JMenuItem delete = new JMenuItem("Delete");
				delete.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {
						me.delete();
					}
				});
				popup.add(delete);
				JMenuItem fit = new JMenuItem("Fit");
				fit.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {
						me.fit(false);

					}
				});
				popup.add(fit);
				JMenuItem full = new JMenuItem("Full");
				full.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {
						me.fit(true);
						mother.rearrange(false);
						me.scrollRectToVisible(me.getBounds());
					}
				});
				popup.add(full);
				// The same popup opens from the list and from the label field.
				compList.setComponentPopupMenu(popup);
				label.setComponentPopupMenu(popup);
				listScroller = new JScrollPane(compList);
				listScroller.setMinimumSize(new Dimension(width, 30));
				listScroller.setPreferredSize(new Dimension(width, 30));
				listScroller.setAlignmentX(LEFT_ALIGNMENT);
				this.getContentPane().add(BorderLayout.CENTER, listScroller);
				// Placement uses the tab's row cursor and the frame's preferred size at this
				// point, before pack.
				mother.setLocation(this);

				deskTopPane.add(this);
				deskTopPane.doLayout();
				this.pack();

				// After pack the title bar is made 4 pixels lower than its packed height, through
				// both its size and its preferred size.
				Component c = ((BasicInternalFrameUI) this
						.getUI()).getNorthPane();
				Dimension d = c.getSize();
				d.height -= 4;
				c.setPreferredSize(d);
				c.setSize(d);
				this.setBorder(new LineBorder(Color.gray, 2));
				this.setVisible(true);
				if (active)
					compList.requestFocus();

			}

			/**
			 * Called from the constructor, setFont and fit; each call replaces the title pane with
			 * a new CustomPane and clears the frame icon.
			 */
			private void changeUI() {
				this.setUI(new BasicInternalFrameUI(this) {
					protected JComponent createNorthPane(JInternalFrame w) {
						return new CustomPane(w);
					}
				});
				this.setFrameIcon(null);

			}

			/**
			 * Delete one aggregate, return codes to initial list
			 */
			void delete() {
				AggregPanel me = this;
				DefaultListModel<AggEle> listModel = ((DefaultListModel<AggEle>) compList
						.getModel());
				DefaultListModel<AggEle> toModel = ((DefaultListModel<AggEle>) topCompList
						.getModel());

				// Members are appended to the unassigned list in this panel's order, not
				// re-sorted; reset or a sort toggle restores the sorted order.
				int nEle = listModel.getSize();
				for (int i = 0; i < nEle; i++)
					// Always add at the end
					toModel.add(toModel.size(), listModel.getElementAt(i));
				// rearrange(false) only repositions the remaining panels and refreshes both
				// counters.
				aggregPanels.remove(me);
				dispose();
				deskTopPane.remove(me);
				rearrange(false);
			}

			/**
			 * Rearrange shown components to fit into Panel
			 * 
			 * @param full
			 *            Use up to 100 rows
			 */
			void fit(boolean full) {
				// Clearing the preferred size lets the size be recomputed from the new row count
				// below.
				this.setPreferredSize(null);
				compList.setVisible(true);
				// An empty panel still carrying a default New label is removed from the tab.
				if (compList.getModel().getSize() == 0
						&& this.label.getText().startsWith("New"))
					this.delete();
				// A single member whose code equals the label, as in an aggregate AUS holding only
				// AUS, hides the list and leaves just the title bar.
				if (compList.getModel().getSize() == 1) {
					String code = compList.getModel().getElementAt(0).code;
					compList.setVisibleRowCount(1);
					if (code.equals(label.getText()))
						compList.setVisible(false);
				} else {

					// Row count: with long texts one element per row up to max, so 25 elements
					// give 10 rows, or 25 with full; with codes only about six per row, so 25 / 6
					// gives 4 rows, at least 1, and full has no effect.
					int max = 10;
					if (full)
						max = 100;
					if (useLongTexts)
						compList.setVisibleRowCount(Math.min(max, compList
								.getModel().getSize()));
					else
						compList.setVisibleRowCount(Math.max(1, compList
								.getModel().getSize() / 6));

				}
				// The scroller follows the list's visibility so a hidden list takes no space.
				listScroller.setVisible(compList.isVisible());
				listScroller.setPreferredSize(null);
				Dimension d = this.getPreferredSize();
				// Always at least 250 wide
				d.width = Math.max(d.width, 250);
				this.setPreferredSize(d);
				changeUI();
			}

			/**
			 * Comparison of different aggregations, order is given by their
			 * location in desktopPane
			 */
			@Override
			public int compareTo(AggregPanel o) {
				// Sorts by row, then by column: a panel at (270,10) comes after (10,10), and one
				// at (10,300) after both. It never returns 0, even for equal locations.
				Point pOther = o.getLocation();
				Point pMe = this.getLocation();
				if (pMe.y > pOther.y)
					return 1;
				if (pMe.y == pOther.y && pMe.x > pOther.x)
					return 1;

				return -1;
			}
		}

		/**
		 * Unassigned codes of this tab; reset fills it from aggEles, delete appends to it, and
		 * drags add to or remove from it.
		 */
		private JList<AggEle> topCompList = new JList<AggEle>(
				new DefaultListModel<AggEle>());
		private JButton newButton;
		private JButton rearrangeButton;
		private JButton resetButton;
		private JButton outputButton;
		private JButton loadButton;
		private JTextField aggregName;
		private JTextField searchField;
		private JCheckBox singleMode;
		private JCheckBox useLongText;
		/**
		 * Set from the useLongText checkbox; read by AggEle.toString, searchInList, fit and
		 * updateList.
		 */
		boolean useLongTexts = false;

		private JDesktopPane deskTopPane = new JDesktopPane();
		/**
		 * Placement cursor for setLocation: next x, next y and the tallest panel in the current
		 * row; rearrange resets all three to start again at (10,10).
		 */
		private int curX = 10;
		private int curY = 10;
		private int curMaxHeight = 0;
		/**
		 * Aggregates of this tab; rearrange and output sort it into screen order.
		 */
		private Vector<AggregPanel> aggregPanels = new Vector<AggregPanel>();

		private JLabel numComp;
		private JLabel numAgg;
		private JCheckBox sortByAlpha;
		private boolean useSortByAlpha = false;
		private String title;
		private JScrollPane jScrollPane;
		/**
		 * Passed to the DropTarget constructor for the desktop; the drop logic itself is in
		 * lowerPanelDropTargetListener.
		 */
		JList<String> dummyList = new JList<String>();
		/**
		 * Every code loaded into this tab, keyed by code; transfer strings carry only codes, which
		 * are resolved here, and an unknown code gives null.
		 */
		Hashtable<String, AggEle> aggEles;

		/**
		 * @return Number of aggregates in that tabbedPane
		 */
		int countAggregs() {
			return aggregPanels.size();
		}

		@Override
		public void doLayout() {
			// rearrange writes to numAgg, so it is skipped until the constructor has created that
			// label; after that each layout pass repositions the panels without fitting.
			super.doLayout();
			if (numAgg != null)
				rearrange(false);
		}

		/**
		 * Add one component (e.g. region South Asia from the input files
		 * 
		 * @param order
		 *            Original order in aggreg or mapping file
		 */
		private void addAggEle(int order, String code, String longText,
				String agg) {
			// The element is registered in aggEles and appended to each panel whose title equals
			// agg. When no such panel exists yet the code is kept only in aggEles, in no list, so
			// aggregate sections must be read before their component sections.
			AggEle newAggEle = new AggEle(order, code, longText);
			aggEles.put(code, newAggEle);
			for (AggregPanel aggregPanel : aggregPanels)
				if (aggregPanel.getTitle().equals(agg))
					((DefaultListModel<AggEle>) aggregPanel.compList.getModel())
							.addElement(newAggEle);
		}

		/**
		 * Add one aggregate (e.g. western countries)
		 * 
		 * @param code
		 *            Name of aggregate
		 * @param longText
		 *            Long text of aggregate
		 */
		private void addAggregate(String code, String longText) {
			Dimension d = new Dimension();

			// Panel width is the preferred width of the code plus that of the long text plus 10,
			// held to 200 to 400: 60 + 150 + 10 gives 220, a sum of 500 gives 400.
			JTextField test = new JTextField(code);
			d = test.getPreferredSize();
			test = new JTextField(longText);
			d.width += test.getPreferredSize().width + 10;
			AggregPanel aggregPanel = newAggreg(
					Math.max(200, Math.min(400, d.width)));
			// label is what output writes; title is what addAggEle matches when the component
			// lines arrive.
			aggregPanel.label.setText(code);
			aggregPanel.setTitle(code);
			aggregPanel.longText.setText(longText);

			// Lays the frame out again now that its texts have changed.
			if (active)
				aggregPanel.doLayout();
		}

		/**
		 * Set list window to emtpy
		 */
		private void clear() {
			// Empties the desktop, both lists and aggEles; rearrange(true) then only resets the
			// placement cursor, and setAggregName(null) rebuilds the shared name from the counts.
			for (AggregPanel aggregPanel : aggregPanels) {
				deskTopPane.remove(aggregPanel);
				aggregPanel = null;
			}
			((DefaultListModel<AggEle>) topCompList.getModel())
					.removeAllElements();
			aggregPanels.clear();
			aggEles.clear();

			this.rearrange(true);
			numAgg.setText("0");
			numComp.setText("0");
			setAggregName(null);
		}

		/**
		 * Constructor for DragAndDropAggreg object. Set basic layout, search
		 * field, text field for name of aggregate
		 */
		private DragAndDropAggreg(ParsedComponent pc, String title) {
			// Tab layout: search, output name and counters at the top, unassigned list and desktop
			// side by side in a split pane, check boxes and buttons at the bottom.
			this.title = title;
			this.setLayout(new BorderLayout());
			this.setPreferredSize(new Dimension(1300, 500));

			JPanel topPanel = new JPanel();
			topPanel.add(new JLabel("Search: "));
			searchField = new JTextField();
			searchField.setTransferHandler(tf);
			Dimension d = searchField.getPreferredSize();
			d.width = 100;
			searchField.setPreferredSize(d);

			// Selection follows the search text after every key release.
			searchField.addKeyListener(new SearchKeyListener());
			topPanel.add(searchField);

			topPanel.add(new JLabel("Output name: "));
			aggregName = new JTextField(" ");

			// Each key release pushes this field's text to setAggregName, which copies it into the
			// name field of all four tabs; typing exactly Test regenerates the default name.
			aggregName.addKeyListener(new KeyListener() {

				@Override
				public void keyPressed(KeyEvent arg0) {
				}

				@Override
				public void keyReleased(KeyEvent arg0) {
					setAggregName(DragAndDropAggreg.this.aggregName.getText());
				}

				@Override
				public void keyTyped(KeyEvent arg0) {
				}
			});
			d = aggregName.getPreferredSize();
			d.width = 250;
			aggregName.setPreferredSize(d);
			aggregName.setTransferHandler(tf);
			topPanel.add(aggregName);
			JLabel t = new JLabel("# of remaining components");
			topPanel.add(t);

			// aggEles must exist before numComp reads its size.
			aggEles = new Hashtable<String, AggEle>();
			numComp = new JLabel(Integer.valueOf(aggEles.size()).toString());
			topPanel.add(numComp);
			numAgg = new JLabel("0");
			t = new JLabel("# of aggregates");
			topPanel.add(t);
			topPanel.add(numAgg);
			this.add(BorderLayout.NORTH, topPanel);

			topCompList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			topCompList.setDragEnabled(true);
			topCompList.setTransferHandler(tf);
			// A visible row count of -1 wraps codes to the width of the scroller.
			topCompList.setVisibleRowCount(-1);

			JScrollPane listScroller = new JScrollPane(topCompList);
			listScroller.setAlignmentX(LEFT_ALIGNMENT);
			listScroller.setMinimumSize(new Dimension(200, 30));
			listScroller.setPreferredSize(new Dimension(200, 30));

			JSplitPane centerPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			centerPane.setLeftComponent(listScroller);

			// Moving a frame changes its place in compareTo order, which the next rearrange turns
			// into a new row layout.
			deskTopPane.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
			deskTopPane.setPreferredSize(new Dimension(1000, 400));
			deskTopPane.setMinimumSize(new Dimension(200, 100));
			deskTopPane.setTransferHandler(tf);
			deskTopPane.setBackground(Color.white);

			dummyList.setDragEnabled(true);
			dummyList.setTransferHandler(tf);
			// Drops on the desktop background go to lowerPanelDropTargetListener, which creates
			// new aggregates from the dropped codes.
			deskTopPane.setDropTarget(new DropTarget(dummyList,
					new lowerPanelDropTargetListener()));
			jScrollPane = new JScrollPane(deskTopPane);
			centerPane.setRightComponent(jScrollPane);

			this.add(BorderLayout.CENTER, centerPane);

			JPanel buttonPanel = new JPanel();

			// When 1:1 is ticked, a drop on the desktop makes one aggregate per dropped code.
			singleMode = new JCheckBox("1:1");
			buttonPanel.add(singleMode);

			useLongText = new JCheckBox("Show codes and longTexts", false);
			buttonPanel.add(useLongText);
			useLongText.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// Both check boxes re-sort and redraw every list of the tab through
					// updateLists.
					useLongTexts = useLongText.isSelected();
					updateLists();
				}
			});

			sortByAlpha = new JCheckBox("Sort alphabetical", false);
			buttonPanel.add(sortByAlpha);
			sortByAlpha.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					useSortByAlpha = sortByAlpha.isSelected();
					updateLists();
				}
			});
			buttonPanel.add(sortByAlpha);

			newButton = new JButton("New Aggregate");
			newButton.addActionListener(this);
			buttonPanel.add(newButton);

			rearrangeButton = new JButton("Rearrange");
			rearrangeButton.addActionListener(this);
			buttonPanel.add(rearrangeButton);

			resetButton = new JButton("Reset");
			resetButton.addActionListener(this);
			buttonPanel.add(resetButton);

			outputButton = new JButton("Save");
			outputButton.addActionListener(this);
			buttonPanel.add(outputButton);

			loadButton = new JButton("Load");
			loadButton.addActionListener(this);
			buttonPanel.add(loadButton);

			this.add(BorderLayout.SOUTH, buttonPanel);
		}

		/**
		 * Title bar that draws the frame title clipped to the space between the menu bar and the
		 * first enabled button.
		 */
		private class CustomPane extends BasicInternalFrameTitlePane {

			private static final long serialVersionUID = -8162134951705123888L;

			public CustomPane(JInternalFrame f) {
				super(f);
			}

			@Override
			public void paintComponent(Graphics g) {

				paintTitleBackground(g);

				if (frame.getTitle() != null) {
					boolean isSelected = frame.isSelected();

					Font f = g.getFont();
					g.setFont(getFont());
					if (isSelected) {
						g.setColor(selectedTextColor);
					} else {
						g.setColor(notSelectedTextColor);
					}

					FontMetrics fm = SwingUtilities2.getFontMetrics(frame, g);

					// Centres the text vertically: with height 20, ascent 12, leading 0 and
					// descent 3 the baseline is (20 + 12 - 0 - 3) / 2 = 14.
					int baseline = (getHeight() + fm.getAscent()
							- fm.getLeading() - fm.getDescent()) / 2;

					// The right limit is the first of the iconify, maximize or close buttons the
					// frame enables; every AggregPanel is iconifiable.
					Rectangle r = new Rectangle(0, 0, 0, 0);
					if (frame.isIconifiable()) {
						r = iconButton.getBounds();
					} else if (frame.isMaximizable()) {
						r = maxButton.getBounds();
					} else if (frame.isClosable()) {
						r = closeButton.getBounds();
					}
					String title = frame.getTitle();

					// With no button bounds yet, the limit falls back to the inner right edge of
					// the frame.
					if (r.x == 0)
						r.x = frame.getWidth() - frame.getInsets().right;

					int titleX = menuBar.getX() + menuBar.getWidth() + 2;
					int titleW = r.x - titleX - 3;

					// getTitle of BasicInternalFrameTitlePane shortens the text to fit titleW,
					// ending it with an ellipsis when cut.
					title = getTitle(frame.getTitle(), fm, titleW);

					SwingUtilities2.drawString(frame, g, title, titleX,
							baseline);

					// The caller's font is restored after painting.
					g.setFont(f);
				}
			}

		}

		/**
		 * Set by the desktop drop listener to the panel it last created; newAggreg uses a local of
		 * the same name.
		 */
		AggregPanel aggregPanel = null;

		/**
		 * @param width
		 *            Width of aggregate output list
		 */
		private AggregPanel newAggreg(int width) {

			// The AggregPanel constructor already places the frame and adds it to the desktop;
			// here it is registered and counted, and the shared output name is regenerated,
			// replacing any typed name.
			AggregPanel aggregPanel = new AggregPanel(width, this);

			aggregPanels.add(aggregPanel);
			Integer nAggregs = aggregPanels.size();
			numAgg.setText(nAggregs.toString());
			setAggregName(null);
			return aggregPanel;
		}

		private class SearchKeyListener implements KeyListener {

			@Override
			public void keyPressed(KeyEvent arg0) {
			}

			@Override
			public void keyReleased(KeyEvent arg0) {
				String searchText = searchField.getText();
				searchInLists(searchText);
			}

			@Override
			public void keyTyped(KeyEvent arg0) {
			}
		}

		/**
		 * Move selection in compLists to corresponding searchText
		 */
		private void searchInLists(String searchText) {
			searchInList(searchText, topCompList);
			for (AggregPanel aggregPanel : aggregPanels)
				searchInList(searchText, aggregPanel.compList);
		}

		/**
		 * Move selection in list to searchText
		 * 
		 * @param searchText
		 *            Text to search for
		 * @param list
		 *            List in which the search is done
		 */
		private boolean searchInList(String searchText,
				JList<AggEle> list) {

			DefaultListModel<AggEle> model = (DefaultListModel<AggEle>) list
					.getModel();

			// Any old selection is cleared first, so an empty search text leaves nothing selected.
			list.clearSelection();
			if (searchText.isEmpty())
				return false;

			int nEle = model.getSize();
			// Make sure that all found components are in the correct order
			Vector<Integer> indices = new Vector<Integer>();

			for (int i = 0; i < nEle; i++) {
				AggEle cur = model.get(i);
				// A code matches by prefix; a long text matches anywhere, but only when long texts
				// are shown and the search has at least 2 characters. Searching AU selects AUS and
				// AUT; with long texts, stra also selects Australia.
				if (cur.code.startsWith(searchText))
					indices.add(i);
				if (useLongTexts && searchText.length() > 1 &&
						cur.longText.contains(searchText))
					indices.add(i);
			}

			if (indices.size() > 0) {
				int[] toSelect = new int[indices.size()];
				for (int i = 0; i < indices.size(); ++i)
					toSelect[i] = indices.get(i).intValue();

				// The view scrolls to the rectangle from the first to the last selected cell.
				list.setSelectedIndices(toSelect);
				list.scrollRectToVisible(list
						.getCellBounds(list.getMinSelectionIndex(),
								list.getMaxSelectionIndex()));
				return true;
			} else
				return false;
		}

		/**
		 * Determine location of new panel
		 * 
		 * @param aggregPanel
		 *            Aggregation
		 */
		private void setLocation(AggregPanel aggregPanel) {
			// Wraps to a new row when the panel would pass the desktop's right edge: with width
			// 1000, curX 760 and a 250 wide panel, 760 + 250 + 10 > 1000, so it goes to x 10 and y
			// = curY + tallest panel of the row + 10.
			if (curX + aggregPanel.getPreferredSize().width + 10 > deskTopPane
					.getSize().width) {
				curY += curMaxHeight + 10;
				curX = 10;
				curMaxHeight = 0;
			}
			curMaxHeight = Math.max(curMaxHeight,
					aggregPanel.getPreferredSize().height);
			aggregPanel.setLocation(curX, curY);
			curX += aggregPanel.getPreferredSize().width + 10;
			// The desktop's preferred size only grows to cover the placed panel, so the enclosing
			// scroll pane can reach it; it is not shrunk here.
			Dimension d = deskTopPane.getPreferredSize();
			deskTopPane.setPreferredSize(new Dimension(Math.max(d.width, curX),
					Math.max(d.height,
							curY + aggregPanel.getPreferredSize().height)));
		}

		/**
		 * Re-sorts the unassigned list and every panel list, then refits the panels for the new
		 * text widths.
		 */
		private void updateLists() {
			updateList(topCompList);
			for (AggregPanel aggregPanel : aggregPanels)
				updateList(aggregPanel.compList);
			rearrange(true);
		}

		private void updateList(JList<AggEle> list) {
			DefaultListModel<AggEle> model = (DefaultListModel<AggEle>) list
					.getModel();

			int nEle = model.getSize();
			// Elements are copied out, the model emptied and refilled in sorted order, since
			// DefaultListModel has no sort.
			ArrayList<AggEle> temp = new ArrayList<AggEle>(nEle);

			for (int i = 0; i < nEle; i++)
				temp.add(model.getElementAt(i));

			model.removeAllElements();

			Collections.sort(temp);
			for (int i = 0; i < nEle; i++)
				model.addElement(temp.get(i));

			list.setModel(model);
			// Force update of display
			if (useLongTexts)
				list.setLayoutOrientation(JList.VERTICAL);
			else
				list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		}

		/**
		 * Arrange the lists. 'Fit' means eventually fit them to the window
		 * 
		 * @param fit
		 */
		private void rearrange(boolean fit) {
			// Sorting first makes placement follow screen order, so a frame dragged lower is
			// placed after those above it.
			Collections.sort(aggregPanels);
			// Fitting may remove an empty panel, so it runs over a copy before the layout pass.
			if (fit)
				for (AggregPanel aggregPanel : new Vector<AggregPanel>(aggregPanels))
					aggregPanel.fit(false);
			// The cursor restarts at (10,10) so each call lays out all panels from scratch.
			curX = 10;
			curY = 10;
			curMaxHeight = 0;
			for (AggregPanel aggregPanel : aggregPanels) {
				setLocation(aggregPanel);
				// pack after placement applies any preferred size set by fit.
				aggregPanel.pack();
			}
			numAgg.setText(Integer.valueOf(aggregPanels.size()).toString());
			numComp.setText(Integer.valueOf(topCompList.getModel().getSize())
					.toString());
		}

		/**
		 * Reset the list
		 */
		private void reset() {
			// Discards all aggregates and puts every known code back into the unassigned list,
			// sorted by the current mode.
			for (AggregPanel cur : aggregPanels)
				cur.dispose();
			aggregPanels.clear();
			DefaultListModel<AggEle> model = (DefaultListModel<AggEle>) topCompList
					.getModel();
			model.removeAllElements();
			// Sort again same way as originally
			List<AggEle> all = new ArrayList<AggEle>(aggEles.values());
			Collections.sort(all);
			for (AggEle s : all)
				model.add(model.size(), s);
			rearrange(false);
		}

		/**
		 * For every new component insert new Aggregate
		 * 
		 * 
		 */
		private class lowerPanelDropTargetListener implements
				DropTargetListener {

			public lowerPanelDropTargetListener() {
			}

			@Override
			public void dragEnter(DropTargetDragEvent dtde) {
			}

			@Override
			public void dragExit(DropTargetEvent dte) {
			}

			@Override
			public void dragOver(DropTargetDragEvent dtde) {
			}

			@Override
			public void drop(DropTargetDropEvent e) {
				final Transferable tr = e.getTransferable();

				try {

					String data = (String) tr
							.getTransferData(DataFlavor.stringFlavor);
					// The transfer string ends with a semicolon and split drops the trailing empty
					// part: AUS;NZL; gives AUS and NZL.
					String[] ss = data.split(";");
					// Codes are always removed from the unassigned list; removeElement does
					// nothing for codes dragged from a panel, whose removal is left to exportDone.
					DefaultListModel<AggEle> sourceListModel = (DefaultListModel<AggEle>) DragAndDropAggreg.this.topCompList
							.getModel();
					DefaultListModel<AggEle> targetListModel = null;

					Point p = e.getLocation();
					boolean first = true;

					for (String s : ss) {
						// cur is null for a code not in this tab's aggEles.
						AggEle cur = DragAndDropAggreg.this.aggEles.get(s);

						aggregPanel = null;

						// Without 1:1 only the first code creates a panel, 200 wide at the drop
						// point, and all codes go into it; with 1:1 each code gets its own 50 wide
						// panel labelled with its code and long text, each shifted 1 pixel right.
						if (first || singleMode.isSelected()) {
							first = false;

							if (singleMode.isSelected()) {
								aggregPanel = newAggreg(50);
								aggregPanel.label.setText(s);
								aggregPanel.longText.setText(cur.longText);
								aggregPanel.setTitle(s);
							} else
								aggregPanel = newAggreg(200);
							aggregPanel.setLocation(p);
							p.x++;
							targetListModel = (DefaultListModel<AggEle>) aggregPanel.compList
									.getModel();

							// Recording the new list as currentTarget lets exportDone remove the
							// codes from a source panel list.
							currentTarget = aggregPanel.compList;
						}

						targetListModel.addElement(cur);
						sourceListModel.removeElement(cur);
					}

					DragAndDropAggreg.this.numComp.setText(Integer
							.valueOf(DragAndDropAggreg.this.topCompList
									.getModel().getSize())
							.toString());

					// The drop point only sets the new panels' place in the sorted order;
					// rearrange(true) then fits them and moves them into the row layout.
					rearrange(true);

				} catch (Exception ex) {
					// Failures are printed; changes made before the failure remain.
					ex.printStackTrace();
				}

			}

			@Override
			public void dropActionChanged(DropTargetDragEvent dtde) {
			}
		}

		/**
		 * Check which button was pressed
		 */
		@Override
		public void actionPerformed(ActionEvent ae) {
			// The buttons share this listener and are told apart by event source.
			if (ae.getSource() == newButton) {
				this.newAggreg(200);
			} else if (ae.getSource() == rearrangeButton) {
				this.rearrange(true);
			} else if (ae.getSource() == resetButton) {
				this.reset();
			} else if (ae.getSource() == outputButton) {
				output();
			} else if (ae.getSource() == loadButton) {
				loadDialog();
			}
		}
	}

	/**
	 * The four tabs in creation order: products, regions, factors, sectors. This order also fixes
	 * the order of the counts in the generated name.
	 */
	private Vector<DragAndDropAggreg> dragAndDropAggregs = new Vector<DragAndDropAggreg>();

	/**
	 * Output file name shared by all tabs; each tab's name field shows it.
	 */
	String curAggregName;

	/**
	 * Give name to aggregate. We need only one name, so as soon as one is
	 * entered for one category output list, show others as well.
	 * 
	 * @param aggregName
	 *            Name of aggregation. If null, set it to actual directory and
	 *            number of aggregates
	 */
	private void setAggregName(String aggregName) {

		// null and the literal Test both build a default name from the optional subDir plus an
		// underscore and the four aggregate counts joined by x.
		if (aggregName == null)
			aggregName = "Test";

		if (aggregName.equals("Test")) {
			aggregName = "";
			if (subDir != null)
				aggregName = subDir + "_";
			for (DragAndDropAggreg dragAngDropAggreg : dragAndDropAggregs) {
				aggregName += dragAngDropAggreg.numAgg.getText() + "x";
			}
			// Drops the trailing x: subDir V10 with counts 12, 5, 2 and 0 gives V10_12x5x2x0.
			aggregName = aggregName.substring(0, aggregName.length() - 1);
		}

		curAggregName = aggregName;

		// Copied into every tab's field so switching tabs shows the same name.
		for (DragAndDropAggreg dragAngDropAggreg : dragAndDropAggregs)
			dragAngDropAggreg.aggregName.setText(curAggregName);

	}

	/**
	 * Handle Drag and Drop. From source List, remove element
	 */
	private TransferHandler tf = new ListTransferHandler();

	/**
	 * The list which is currently the transfer target
	 */
	private JList<DragAndDropAggreg.AggEle> currentTarget = null;

	/**
	 * Moves components between the lists of the aggregation panels.
	 * 
	 * 
	 */
	class ListTransferHandler extends TransferHandler {

		private static final long serialVersionUID = 1L;

		@Override
		public int getSourceActions(JComponent c) {
			// Lists offer copy and move; the source removal itself is done in exportDone, only
			// when currentTarget shows an import into another list.
			return TransferHandler.COPY_OR_MOVE;
		}

		@Override
		protected Transferable createTransferable(JComponent source) {
			// Only lists export; a drag from a text field with this handler produces no transfer.
			if (!(source instanceof JList<?>))
				return null;

			JList<DragAndDropAggreg.AggEle> sourceList = (JList<DragAndDropAggreg.AggEle>) source;
			List<DragAndDropAggreg.AggEle> data = sourceList.getSelectedValuesList();
			String toTransfer = "";
			// Codes are joined with a trailing semicolon: selection AUS, NZL gives AUS;NZL;.
			for (DragAndDropAggreg.AggEle s : data)
				toTransfer += (s.code) + ";";
			Transferable t = new StringSelection(toTransfer);

			// Cleared at each new drag so exportDone cannot act on a target left from an earlier
			// transfer.
			currentTarget = null;
			return t;
		}

		@Override
		protected void exportDone(JComponent source, Transferable data,
				int action) {
			JList<String> sourceList = (JList<String>) source;

			// Nothing is removed when no list imported the data, or when codes were dropped back
			// onto their own list.
			if (currentTarget == null)
				return;
			if (currentTarget.equals(source))
				return;

			// Removes selected rows from the highest down; each removal drops that row from the
			// selection, so the last entry is the next to go: selection 2, 5, 7 removes 7, then 5,
			// then 2, keeping the lower indices valid.
			int index = sourceList.getSelectedIndices().length - 1;

			DefaultListModel<String> listModel = (DefaultListModel<String>) sourceList
					.getModel();

			while (sourceList.getSelectedIndices().length != 0) {
				listModel.removeElementAt(sourceList
						.getSelectedIndices()[(index--)]);
			}

			// Walks up to the enclosing tab; aggregPanel stops at the first AggregPanel on the
			// way, and for the unassigned list it ends at the tab itself, which is no AggregPanel.
			Container parent = sourceList.getParent();
			Container aggregPanel = sourceList.getParent();
			while (!(parent instanceof DragAndDropAggreg)) {
				if (!(aggregPanel instanceof DragAndDropAggreg.AggregPanel))
					aggregPanel = aggregPanel.getParent();
				parent = parent.getParent();
			}

			int topCompNum = ((DragAndDropAggreg) parent).topCompList.getModel()
					.getSize();
			((DragAndDropAggreg) parent).numComp.setText(Integer.valueOf(
					topCompNum).toString());
			// Refitting the source panel removes it if it became empty and still has a New label.
			if (aggregPanel instanceof DragAndDropAggreg.AggregPanel)
				((DragAndDropAggreg.AggregPanel) aggregPanel).fit(false);
			currentTarget = null;
		}

		@Override
		public boolean canImport(TransferHandler.TransferSupport support) {
			// Only drops are accepted, no paste, and only string data.
			if (!support.isDrop())
				return false;

			return support.isDataFlavorSupported(DataFlavor.stringFlavor);
		}

		@Override
		public boolean importData(TransferHandler.TransferSupport support) {
			if (!canImport(support))
				return false;
			// Text fields sharing this handler refuse the import, so nothing is inserted into
			// them.
			if (support.getComponent() instanceof JTextField)
				return false;
			Transferable t = support.getTransferable();
			String data = null;
			try {
				data = (String) t.getTransferData(DataFlavor.stringFlavor);

				if (data == null)
					return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			JList<DragAndDropAggreg.AggEle> targetList = (JList<DragAndDropAggreg.AggEle>) support.getComponent();

			// Set before the lists change, so exportDone of the same drag removes the codes from
			// the source.
			currentTarget = targetList;
			Container parent = currentTarget.getParent();
			Container aggregPanel = currentTarget.getParent();
			// Finds the tab whose aggEles resolve the codes, and the panel to refit.
			while (!(parent instanceof DragAndDropAggreg)) {
				if (!(aggregPanel instanceof DragAndDropAggreg.AggregPanel))
					aggregPanel = parent.getParent();
				parent = parent.getParent();
			}

			DefaultListModel<DragAndDropAggreg.AggEle> listModel = (DefaultListModel<DragAndDropAggreg.AggEle>) targetList
					.getModel();

			String[] ss = data.split(";");
			Hashtable<String, DragAndDropAggreg.AggEle> aggEles = ((DragAndDropAggreg) parent).aggEles;
			for (String s : ss) {
				DragAndDropAggreg.AggEle curAgg = aggEles.get(s);
				// Do not add already in list
				if (!listModel.contains(curAgg))
					listModel.addElement(curAgg);
			}

			// Only a panel target is refitted; drops onto the unassigned list are not.
			if ((aggregPanel instanceof DragAndDropAggreg.AggregPanel))
				((DragAndDropAggreg.AggregPanel) aggregPanel).fit(false);

			return true;

		}

	}

	/**
	 * Directory for .agg files; the constructor replaces it with datDir/subDir/aggStore/ when a
	 * data base version is configured.
	 */
	private String aggDir = "/cgebox/data/GTAPV9.2_2011/aggstore/";

	private String subDir;

	/**
	 * Define panel in which aggregation is carried out. Load all last mappings
	 * for default aggregation
	 * 
	 * @param pc
	 *            Parent component
	 */
	public DragAndDropAggregs(ParsedComponent pc) {
		// datDir defaults to ../data, so subDir V10 gives ../data/V10/aggStore/. Without a data
		// base version aggDir keeps its initial value.
		ComponentParser cp = pc.getComponentParser();
		String datDir = cp.getPropertyValue("datDir");
		if (datDir == null)
			datDir = new String("../data");

		subDir = cp.getPropertyValue("Data base version");
		if (subDir != null)
			aggDir = datDir + "/" + subDir + "/aggStore/";
		// Tabs are created before the name is set and the default file loaded, since both loop
		// over or address the four tabs.
		dragAndDropAggregs.add(productDragAndDropAggreg = new DragAndDropAggreg(
				pc, "Products"));
		dragAndDropAggregs.add(regionDragAndDropAggreg = new DragAndDropAggreg(
				pc, "Regions"));
		dragAndDropAggregs.add(factorDragAndDropAggreg = new DragAndDropAggreg(
				pc, "Factors"));

		dragAndDropAggregs.add(sectorDragAndDropAggreg = new DragAndDropAggreg(
				pc, "Sectors"));
		this.addTab("Products", productDragAndDropAggreg);
		this.addTab("Regions", regionDragAndDropAggreg);
		this.addTab("Factors", factorDragAndDropAggreg);
		this.addTab("Sectors", sectorDragAndDropAggreg);
		// Builds the default name from the counts before anything is loaded.
		setAggregName("Test");
		// The default aggregation comes from default.agg in aggDir; output refuses to write under
		// that name.
		load(new File(aggDir + "default.agg"));

		// Switching tabs refits and relays out the tab being shown.
		this.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				JTabbedPane pane = (JTabbedPane) e.getSource();
				DragAndDropAggreg selected = (DragAndDropAggreg) pane.getSelectedComponent();
				selected.rearrange(true);
			}
		});
	}

	private boolean active = true;

	/**
	 * Load one existing aggregation.
	 */
	private void load(File f) {
		// A missing or unreadable file fails while the reader opens, before any tab is cleared, so
		// the current state stays.
		try (FileReader reader = new FileReader(f);
				BufferedReader buffer = new BufferedReader(reader)) {
			// Stays -1 until a Section line is seen.
			int iSec = -1;
			productDragAndDropAggreg.clear();
			regionDragAndDropAggreg.clear();
			factorDragAndDropAggreg.clear();
			sectorDragAndDropAggreg.clear();
			while (buffer.ready()) {
				String line = buffer.readLine();
				// Only the last character is taken as the section number, so sections run from 1
				// to 9: a Section 4 header gives 4.
				if (line.startsWith("! Section "))
					iSec = Integer.parseInt(line.substring(line.length() - 1));
				// A separator line starts a section body; readSection consumes it up to the
				// closing separator, so the next pass sees the lines after it.
				if (line.contains("= = = = = ="))
					readSection(buffer, iSec);
			}
			buffer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a parse failure, so partly loaded tabs are laid out.
		productDragAndDropAggreg.rearrange(true);
		regionDragAndDropAggreg.rearrange(true);
		factorDragAndDropAggreg.rearrange(true);
		sectorDragAndDropAggreg.rearrange(true);
		active = true;
	}

	/**
	 * Read one section of an aggregation file
	 */
	private void readSection(BufferedReader buffer, int iSec)
			throws IOException {
		// order counts component lines of the section and becomes each element's original sort
		// key.
		int order = 0;
		while (buffer.ready()) {
			String line = buffer.readLine();
			if (line.contains("= = = = = ="))
				return;
			if (line.isEmpty())
				continue;
			// Even sections assign codes, odd sections define aggregates. Sections 1 and 2 belong
			// to products, 3 and 4 to regions, 5 and 6 to factors, 7 and 8 to sectors; any other
			// even number, 0 included, also goes to sectors.
			if (iSec % 2 == 0) {
				// A line without an ampersand gives -1 here, and substring then throws; load
				// catches that and the load stops.
				int posAmp = line.indexOf("&", 0);
				// A line looks like "code longText & aggregate". For example, "AUS Australia &
				// Oceania" gives code "AUS", longText "Australia" and agg "Oceania". posBlank is
				// found in the trimmed comp.
				String comp = line.substring(0, posAmp).trim();
				int posBlank = comp.indexOf(" ", 0);
				// "code & aggregate" without a long text keeps the whole code
				if (posBlank == -1)
					posBlank = comp.length();
				String code = comp.substring(0, posBlank).trim();
				String longText = comp.substring(posBlank).trim();
				String agg = line.substring(posAmp + 1).trim();

				if (iSec == 2)
					productDragAndDropAggreg.addAggEle(order++, code,
							longText, agg);
				else if (iSec == 4)
					regionDragAndDropAggreg.addAggEle(order++, code, longText,
							agg);
				else if (iSec == 6)
					factorDragAndDropAggreg.addAggEle(order++, code, longText,
							agg);
				else
					sectorDragAndDropAggreg.addAggEle(order++, code, longText,
							agg);
			} else {
				// Aggregate line: code, ampersand, long text. With iSec still -1 in a file without
				// Section header, -1 % 2 is -1, so lines land here and match none of 1, 3, 5 or 7.
				int posAmp = line.indexOf("&", 0);
				String code = line.substring(0, posAmp).trim();
				String longText = line.substring(posAmp + 1).trim();

				// Factor aggregates are loaded without their long text.
				if (iSec == 1)
					productDragAndDropAggreg.addAggregate(code, longText);
				else if (iSec == 3)
					regionDragAndDropAggreg.addAggregate(code, longText);
				else if (iSec == 5)
					factorDragAndDropAggreg.addAggregate(code, "");
				else if (iSec == 7)
					sectorDragAndDropAggreg.addAggregate(code, longText);
			}
		}
	}

	/**
	 * True when the sector tab has no aggregates; output then writes the product aggregation as
	 * the sector sections.
	 */
	private boolean diagonal = false;

	/**
	 * Write output in new mapping directory
	 * 
	 * @see #load(File)
	 */
	private void output() {
		// Every tab except an empty sector tab must pass the checks; the first failure shows a
		// message and nothing is written.
		diagonal = false;
		for (DragAndDropAggreg dragAngDropAggreg : dragAndDropAggregs) {
			if (dragAngDropAggreg.equals(sectorDragAndDropAggreg)
					&& dragAngDropAggreg.countAggregs() == 0)
				diagonal = true;
			else {
				if ((dragAngDropAggreg.topCompList.getModel().getSize() > 0)) {
					JOptionPane
							.showMessageDialog(
									this,
									"Not all components "
											+ dragAngDropAggreg.title
											+ " are assigned to a aggregate.");
					return;
				}

				for (DragAndDropAggreg.AggregPanel aggregPanel : dragAngDropAggreg.aggregPanels) {
					if (aggregPanel.compList.getModel().getSize() == 0) {
						JOptionPane.showMessageDialog(this,
								dragAngDropAggreg.title
										+ " has an empty aggregate "
										+ aggregPanel.getTitle());
						return;
					}
				}

				if (curAggregName.trim().isEmpty()) {
					JOptionPane.showMessageDialog(this,
							"No name for the output specified.");
					return;
				}
				// The name is compared after trimming and lower-casing, so Default and default are
				// both refused.
				if (curAggregName.trim().toLowerCase().equals("default")) {
					JOptionPane
							.showMessageDialog(this,
									"Default is an protected name for the output file.");
					return;
				}
				// Sorting sets the file order of the aggregates to their screen order, top to
				// bottom and left to right.
				Collections.sort(dragAngDropAggreg.aggregPanels);
			}
		}

		// An existing file of that name is overwritten.
		File f = new File(aggDir + curAggregName + ".agg");
		try {
			FileWriter fw = new FileWriter(f);
			// Each call writes two sections, iSection for aggregates and iSection + 1 for their
			// members, so products use 1 and 2 up to sectors with 7 and 8, the layout readSection
			// expects.
			int section = 1;
			outputAggregPart("product", section, productDragAndDropAggreg, fw);
			section = 3;
			outputAggregPart("region", section, regionDragAndDropAggreg, fw);
			section = 5;
			outputAggregPart("factor", section, factorDragAndDropAggreg, fw);

			section = 7;
			if (diagonal)
				outputAggregPart("sector", section, productDragAndDropAggreg,
						fw);
			else
				outputAggregPart("sector", section, sectorDragAndDropAggreg, fw);

			fw.close();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not write " + f.getPath()
					+ ": " + e.getMessage());
		}
	}

	/**
	 * @param toPad
	 *            String to pad to fixedLength
	 * @param length
	 *            Padded with spaces to that length
	 * @return Padded String
	 */
	public String fixedLengthString(String toPad, int length) {
		// Cuts or pads with spaces: (AUS, 6) gives AUS followed by three spaces, (Australia, 4)
		// gives Aust.
		if (toPad.length() > length)
			return toPad.substring(0, length);
		// A new char array is filled with the zero character, which replace turns into spaces.
		return toPad
				+ new String(new char[(length - toPad.length())]).replace(
						'\0', ' ');
	}

	/**
	 * Write one section into aggregation file
	 * 
	 * @param part
	 *            product, sector, region or factor
	 * @param iSection
	 *            Section to write
	 * @param dragAndDropAggreg
	 *            Current object to add to
	 * @param fw
	 *            File for output
	 */
	private void outputAggregPart(String part, int iSection,
			DragAndDropAggreg dragAndDropAggreg, FileWriter fw) {
		try {
			fw.write("!\n");
			fw.write("! Section " + iSection++ + "\n");
			fw.write("! One line for each new " + part + "\n");
			fw.write("= = = = = =\n");
			// Aggregate lines: label padded to 20 characters, an ampersand, then the long text.
			for (DragAndDropAggreg.AggregPanel aggregPanel : dragAndDropAggreg.aggregPanels)
				fw.write(fixedLengthString(aggregPanel.label.getText(), 20)
						+ " & " + aggregPanel.longText.getText() + "\n");
			fw.write("= = = = = =\n");
			fw.write("!\n");
			fw.write("! Section " + iSection + "\n");
			fw.write("! One line for each old " + part + "\n");
			fw.write("! Old " + part + " at left, corresponding new " + part
					+ " on right" + "\n");
			fw.write("= = = = = =\n");
			for (DragAndDropAggreg.AggregPanel aggregPanel : dragAndDropAggreg.aggregPanels) {
				ListModel<DragAndDropAggreg.AggEle> model = aggregPanel.compList.getModel();

				for (int i = 0; i < model.getSize(); i++) {
					// Member lines: code padded to 14, long text padded to 32, then the label cut
					// to 20 and trimmed. Labels are cut the same way in both sections, so on
					// reload a label longer than 20 still matches its members.
					fw.write(fixedLengthString(model.getElementAt(i).code, 14)
							+ " " + fixedLengthString(model.getElementAt(i).longText,32)
							+ " & " + fixedLengthString(aggregPanel.label.getText(), 20).trim() + "\n");
				}
			}
			fw.write("= = = = = =\n");
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown unchecked so output's catch reports it and later sections are not written.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Show dialog to select aggregation name for load
	 */

	private void loadDialog() {
		// The chooser is built on a SingleRootFileSystemView of aggDir and offers an .agg filter;
		// only an approved choice is loaded.
		FileSystemView fsv = new SingleRootFileSystemView(new File(aggDir));
		JFileChooser fileChooser = new JFileChooser(fsv);

		FileFilter filter = new FileNameExtensionFilter(
				"Aggregation definitions", "agg");
		fileChooser.addChoosableFileFilter(filter);
		fileChooser.setDialogTitle("Name of agg file");
		int returnVal = fileChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
			load(fileChooser.getSelectedFile());
	}
	
	/**
	 * Shows the products tab and refreshes its scroll pane before fitting and laying out its
	 * panels.
	 */
	public void arrange() {
		this.setSelectedIndex(0);
		productDragAndDropAggreg.jScrollPane.updateUI();
		productDragAndDropAggreg.rearrange(true);
	}
}
