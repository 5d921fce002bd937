/*
 * Hosts a drag-and-drop editor, the single "Regions" tab, in which component codes are grouped
 * into named aggregates that are loaded from and saved to a sectioned text file whose sections are
 * delimited by "= = = = = =" lines. Loading reads the file twice: the first pass takes the show
 * flags from section 4, and the second pass builds aggregate panels from section 3 and elements
 * from section 4, keeping lines that are not shown verbatim. Users move codes between the
 * unassigned list and the aggregate lists, or onto the desktop to create aggregates, through one
 * shared ListTransferHandler that carries codes as semicolon-joined strings. The handler and the
 * desktop drop listener use currentTarget to tell exportDone when to remove codes from their
 * source list. Saving writes sections 3 and 4 back, appends the kept hidden lines in their
 * original order, and then builds a gdx file through ConvertAgg, passing it the two show tables.
 */
package de.brisavia.GUIElements;

import de.brisavia.dataExport.ConvertAgg;
import de.brisavia.ggig.ComponentParser;
import de.brisavia.ggig.ParsedComponent;
import de.brisavia.ggig.SingleRootFileSystemView;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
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
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import sun.swing.SwingUtilities2;

/**
 * Allows multiple aggregates.
 *
 */
public class DragAndDropAggregsCapri extends JTabbedPane {
    private static final long serialVersionUID = 1L;
    /**
     * The only editor this class creates; load, readSection and output address it directly rather
     * than through dragAndDropAggregs.
     */
    private DragAndDropAggreg regionDragAndDropAggreg;

    /**
     * One editor: a search and name bar on top, the unassigned codes on the left, a desktop of
     * AggregPanel frames on the right, and option checkboxes and buttons at the bottom, whose
     * clicks are dispatched by actionPerformed.
     */
    private class DragAndDropAggreg extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Each element in a list (can be a long text or short names)
	 *
	 */
	private class AggEle implements Comparable<AggEle> {
	    /**
	     * The code is the key in aggEles and the text that drags transfer, so it must be unique
	     * among the loaded elements.
	     */
	    String code; // short name
	    String longText;
	    /**
	     * Counts only the elements actually added while section 4 is read, and gives the default
	     * sort order when alphabetical sorting is off.
	     */
	    Integer order; // order in file

	    AggEle(int order, String code, String longText) {
		this.code = code;
		this.longText = longText;
		this.order = new Integer(order);
	    }

	    @Override
	    public int compareTo(AggEle o) {
		// Reads the enclosing editor's flag on every comparison, so toggling the checkbox changes
		// how the same elements sort; updateList re-sorts the lists afterwards.
		if (useSortByAlpha) {
		    return code.compareTo(o.code);
		} else
		    return order.compareTo(o.order);
	    }

	    @Override
	    public String toString() {
		// JList renders elements through toString, so flipping useLongTexts changes the displayed
		// text; updateLists repaints by rebuilding every model.
		if (useLongTexts) {
		    return code + " " + longText;
		}
		return code;
	    }
	}

	/**
	 * The panel for aggregates
	 *
	 */
	private class AggregPanel extends JInternalFrame implements Comparable<AggregPanel> {
	    private static final long serialVersionUID = 1L;
	    /**
	     * The aggregate code: it is written as the first column of section 3 and the right-hand
	     * column of section 4, and it is the key in showcountriesAgg.
	     */
	    JTextField label;
	    JTextField longText;
	    /**
	     * Written to section 3 as the EU flag, TRUE when ticked and FALSE otherwise.
	     */
	    JCheckBox checkBox;
	    /**
	     * Holds the label text at focus gain, so that after a rename the stale key can be dropped
	     * from showcountriesAgg.
	     */
	    String oldtitle = "";

	    JList<AggEle> compList; // contains names of comp.
	    JScrollPane listScroller;

	    @Override
	    public void setFont(Font f) {
		super.setFont(f);
		changeUI();
		rearrange(true);
	    }

	    /**
	     * Width fixes the list scroller's minimum and preferred width: 200 for a new aggregate, 50
	     * in 1:1 mode, 200 to 400 for loaded ones. The panel adds itself to the desktop but not to
	     * aggregPanels; newAggreg does that.
	     */
	    AggregPanel(int width, DragAndDropAggreg mother) {
		// Replaces the title bar with CustomPane, which draws the title left-aligned next to the
		// buttons.
		setUI(new BasicInternalFrameUI(this) {
		    @Override
		    protected JComponent createNorthPane(JInternalFrame w) {
			return (new CustomPane(w));
		    }

		});
		// Captures the frame itself for the anonymous listeners below, where this refers to the
		// listener.
		DragAndDropAggreg.AggregPanel me = this;

		changeUI(); // title of internal Frame
		setMaximizable(true);
		setIconifiable(true);
		int cur = 0;
		// Takes the lowest unused "New" number for a fresh name, e.g. with New0 and New1 present
		// this panel becomes New2; it is not yet in aggregPanels itself.
		boolean taken = true;
		while (taken) {
		    taken = false;
		    for (AggregPanel aggregPanel : aggregPanels) {
			if (aggregPanel.label.getText().equals("New" + cur)) {
			    cur++;
			    taken = true;
			}
		    }
		}
		setResizable(true);
		setLayout(new BorderLayout());
		label = new JTextField("New" + cur);
		// On focus loss the title follows the label, the trimmed text is marked TRUE in
		// showcountriesAgg, and the old key is removed when the name actually changed, e.g.
		// renaming New0 to R1 adds R1 and removes New0.
		label.addFocusListener(new FocusListener() {

		    @Override
		    public void focusGained(FocusEvent e) {
			oldtitle = label.getText();
		    }

		    @Override
		    public void focusLost(FocusEvent e) {
			if (label.getText() != null) {
			    me.setTitle(label.getText());
			    showcountriesAgg.put((label.getText()).trim(), "TRUE");
			    if (oldtitle.equalsIgnoreCase(label.getText().trim())) {
				return;
			    } else if (oldtitle != "" && showcountriesAgg.containsKey(oldtitle)) {
				showcountriesAgg.remove(oldtitle);
			    }

			}
		    }

		});
		// The shared handler's importData returns false for text fields, so codes dropped onto
		// these fields are not inserted.
		label.setTransferHandler(tf);
		longText = new JTextField("");
		longText.setTransferHandler(tf);
		checkBox = new JCheckBox("in EU");

		JPanel labelPanel = new JPanel();
		// With a non-zero row count GridLayout ignores the column count, so the three components
		// form one row of three cells.
		labelPanel.setLayout(new GridLayout(1, 2));
		labelPanel.add(label);
		labelPanel.add(longText);
		labelPanel.add(checkBox);
		getContentPane().add("North", labelPanel);

		// Drops onto this list go to importData, which appends codes that are not already present.
		compList = new JList<AggEle>(new DefaultListModel<AggEle>());
		compList.setDragEnabled(true);
		compList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		compList.setDropMode(DropMode.ON);
		compList.setTransferHandler(tf);
		// The popup on the list and the label offers Delete, which returns all codes to the
		// unassigned list; Fit, which resizes to at most 10 rows; and Full, which allows up to 100
		// rows, reflows, and scrolls to this panel.
		JPopupMenu popup = new JPopupMenu();
		JMenuItem delete = new JMenuItem("Delete");
		delete.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			delete();
		    }
		});
		popup.add(delete);
		JMenuItem fit = new JMenuItem("Fit");
		fit.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			fit(false);
		    }
		});
		popup.add(fit);

		JMenuItem full = new JMenuItem("Full");
		full.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			fit(true);
			rearrange(false);
			me.scrollRectToVisible(me.getBounds());
		    }
		});
		popup.add(full);

		compList.setComponentPopupMenu(popup);
		label.setComponentPopupMenu(popup);

		listScroller = new JScrollPane(compList);
		listScroller.setMinimumSize(new Dimension(width, 30));
		listScroller.setPreferredSize(new Dimension(width, 30));
		listScroller.setAlignmentX(LEFT_ALIGNMENT);

		getContentPane().add("Center", listScroller);
		// Places the panel in the desktop's row flow using its preferred size before it is packed.
		mother.setLocation(this);
		deskTopPane.add(this);
		deskTopPane.doLayout();
		pack();
		setVisible(true);
		// Shrink height of title pane
		BasicInternalFrameTitlePane c = (BasicInternalFrameTitlePane) (((BasicInternalFrameUI) getUI())
			.getNorthPane());
		Dimension d = c.getSize();
		d.height -= 4;
		c.setPreferredSize(d);
		c.setSize(d);
		setBorder(new LineBorder(Color.gray, 2));
		compList.requestFocus();
	    }

	    public String getLabelText() {
		return label.getText();
	    }

	    /**
	     * Installs a fresh UI whose title bar is a CustomPane, and removes the frame icon so the
	     * title starts at the left edge; fit and setFont call this to rebuild the title bar after
	     * size or font changes.
	     */
	    private void changeUI() {
		setUI(new BasicInternalFrameUI(this) {
		    @Override
		    protected JComponent createNorthPane(JInternalFrame w) {
			return (new CustomPane(w));
		    }
		});
		setFrameIcon(null);
	    }

	    /**
	     * Moves every code back to the end of the unassigned list, unsorted until the next
	     * updateList, then unregisters the aggregate name, removes the panel from aggregPanels and
	     * the desktop, and reflows without refitting.
	     */
	    void delete() {
		DragAndDropAggreg.AggregPanel me = this;
		@SuppressWarnings("unchecked")
		DefaultListModel<AggEle> listModel = (DefaultListModel<AggEle>) compList.getModel();
		@SuppressWarnings("unchecked")
		DefaultListModel<AggEle> toModel = (DefaultListModel<AggEle>) topCompList.getModel();
		int nEle = listModel.getSize();
		for (int i = 0; i < nEle; i++) {
		    toModel.add(toModel.size(), listModel.getElementAt(i));
		}
		showcountriesAgg.remove(me.getLabelText());
		aggregPanels.remove(me);
		dispose();
		deskTopPane.remove(me);
		rearrange(false);
	    }

	    /**
	     * Sizes the panel to its contents. An empty panel still named New* is deleted. A single
	     * element equal to the label, as 1:1 mode creates, hides the list. Otherwise long texts
	     * get min(max, n) rows and codes get n/6 rows with at least one, e.g. 20 codes give 3 rows
	     * and 25 long texts give 10 rows, or 25 with Full.
	     */
	    void fit(boolean full) {
		// Clearing the preferred size lets getPreferredSize below recompute it from the current
		// layout.
		setPreferredSize(null);
		compList.setVisible(true);
		if (compList.getModel().getSize() == 0 && label.getText().startsWith("New")) {
		    delete();
		}
		if (compList.getModel().getSize() == 1) {
		    String code = compList.getModel().getElementAt(0).code;
		    compList.setVisibleRowCount(1);
		    if (code.equals(label.getText()))
			compList.setVisible(false);
		} else {
		    int max = 10;
		    if (full)
			max = 100;
		    if (useLongTexts)
			compList.setVisibleRowCount(Math.min(max, compList.getModel().getSize()));
		    else
			compList.setVisibleRowCount(Math.max(1, compList.getModel().getSize() / 6));

		}
		// Hiding the scroller along with the list collapses the frame to its title and label row.
		listScroller.setVisible(compList.isVisible());
		listScroller.setPreferredSize(null);
		Dimension d = getPreferredSize();
		// Keeps every panel at least 250 pixels wide so the label, long text and checkbox stay
		// usable.
		d.width = Math.max(d.width, 250);
		setPreferredSize(d);
		changeUI();
	    }

	    /**
	     * Orders panels top to bottom, then left to right, by screen position, so dragging a frame
	     * changes its place in the flow and in the saved file. It never returns 0; panels at equal
	     * positions compare as -1.
	     */
	    @Override
	    public int compareTo(AggregPanel o) {
		Point pOther = o.getLocation();
		Point pMe = getLocation();
		if (pMe.y > pOther.y)
		    return 1;
		if (pMe.y == pOther.y && pMe.x > pOther.x)
		    return 1;
		return -1;
	    }

	}

	/**
	 * Codes not yet assigned to any aggregate; output refuses to save while this list is
	 * non-empty.
	 */
	private JList<AggEle> topCompList = new JList<AggEle>(new DefaultListModel<AggEle>());

	private JButton newButton;
	private JButton rearrangeButton;
	private JButton resetButton;
	private JButton outputButton;
	private JButton loadButton;
	private JTextField aggregName;
	private JTextField searchField;
	private JCheckBox singleMode;
	private JCheckBox useLongText;
	boolean useLongTexts = false;
	private JDesktopPane deskTopPane = new JDesktopPane();
	/**
	 * Cursor of the row-flow layout used by setLocation: next free x, current row's y, and the
	 * tallest panel in the current row.
	 */
	private int curX = 10;
	private int curY = 10;
	private int curMaxHeight = 0; // max height of current row;
	/**
	 * The order of this vector is the order of aggregates in the saved file; rearrange and output
	 * sort it by screen position.
	 */
	private Vector<AggregPanel> aggregPanels = new Vector<AggregPanel>();
	private JLabel numComp;
	private JLabel numAgg;
	private JCheckBox sortByAlpha;
	private boolean useSortByAlpha = false;
	private String title;

	JList<String> dummyList = new JList<String>(); // helper component for the drop target of the desktop pane
	/**
	 * Maps each shown code to its single element object; transferred strings are resolved through
	 * it, and reset rebuilds the unassigned list from it.
	 */
	Hashtable<String, AggEle> aggEles;

	/**
	 * Registers the element and appends it to every panel whose title matches agg, ignoring case.
	 * The panels must already exist, which holds when section 3 precedes section 4 as output
	 * writes them; codes with no matching panel stay only in aggEles.
	 */
	private void addAggEle(int order, String code, String longText, String agg) {
	    DragAndDropAggreg.AggEle newAggEle = new DragAndDropAggreg.AggEle(order, code, longText);
	    aggEles.put(code, newAggEle);
	    for (AggregPanel aggregPanel : aggregPanels) {
		if (aggregPanel.getTitle().equalsIgnoreCase(agg)) {
		    System.err.println(aggregPanel.getTitle() + " ->  " + code);
		    DefaultListModel<AggEle> model = (DefaultListModel<AggEle>) aggregPanel.compList.getModel();
		    model.addElement(newAggEle);
		}
	    }
	}

	/**
	 * Sizes the panel from the preferred widths of text fields holding the code and the long text
	 * plus 10, clamped to 200 to 400, e.g. 40 + 150 + 10 gives 200. EU is trimmed and compared
	 * with TRUE ignoring case.
	 */
	private void addAggregate(String code, String longText, String EU) {
	    Dimension d = new Dimension();
	    JTextField test = new JTextField(code);
	    d = test.getPreferredSize();
	    test = new JTextField(longText);
	    d.width += test.getPreferredSize().width + 10;

	    AggregPanel aggregPanel = newAggreg(Math.max(200, Math.min(400, d.width)));
	    aggregPanel.label.setText(code);
	    showcountriesAgg.put(code, "TRUE");

	    aggregPanel.setTitle(code);

	    aggregPanel.longText.setText(longText);
	    if (EU.trim().equalsIgnoreCase("TRUE"))
		aggregPanel.checkBox.setSelected(true);
	    aggregPanel.doLayout();
	}

	/**
	 * Empties the editor before a load: panels are removed from the desktop, the lists and aggEles
	 * are cleared, the counters are reset, and the output name returns to the derived default.
	 */
	private void clear() {
	    for (AggregPanel aggregPanel : aggregPanels) {
		deskTopPane.remove(aggregPanel);
		aggregPanel = null;
	    }
	    ((DefaultListModel<AggEle>) topCompList.getModel()).removeAllElements();
	    aggregPanels.clear();
	    aggEles.clear();
	    rearrange(true);
	    numAgg.setText("0");
	    numComp.setText("0");
	    setAggregName(null);
	}

	private DragAndDropAggreg(ParsedComponent pc, String title) {
	    this.title = title;
	    setLayout(new BorderLayout());
	    setPreferredSize(new Dimension(1500, 500));

	    // Search & Output
	    JPanel topPanel = new JPanel();
	    topPanel.add(new JLabel("Search: "));
	    searchField = new JTextField();
	    searchField.setTransferHandler(tf);
	    Dimension d = searchField.getPreferredSize();
	    d.width = 100;
	    searchField.setPreferredSize(d);
	    // Searches on key release, so the field's text already includes the typed character.
	    searchField.addKeyListener(new SearchKeyListener());
	    topPanel.add(searchField);

	    topPanel.add(new JLabel("OutputName: "));
	    aggregName = new JTextField(" ");
	    // Every key release pushes the typed text through setAggregName, which mirrors it into
	    // each editor's name field and into curAggregName.
	    aggregName.addKeyListener(new KeyListener() {

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
		    setAggregName(aggregName.getText());
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}
	    });

	    d = aggregName.getPreferredSize();
	    d.width = 250;
	    aggregName.setPreferredSize(d);
	    aggregName.setTransferHandler(tf);
	    topPanel.add(aggregName);

	    JLabel t = new JLabel("# of remaining components");
	    topPanel.add(t);
	    aggEles = new Hashtable<String, AggEle>();

	    numComp = new JLabel(Integer.valueOf(aggEles.size()).toString());
	    topPanel.add(numComp);
	    numAgg = new JLabel("0");
	    t = new JLabel("# of aggregates");
	    topPanel.add(t);
	    topPanel.add(numAgg);
	    add("North", topPanel);

	    // Center: dragging
	    topCompList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
	    topCompList.setDragEnabled(true);

	    topCompList.setTransferHandler(tf);
	    // With HORIZONTAL_WRAP, a visible row count of -1 fits as many cells per row as the width
	    // allows, then wraps.
	    topCompList.setVisibleRowCount(-1);
	    JScrollPane listScroller = new JScrollPane(topCompList);
	    listScroller.setAlignmentX(LEFT_ALIGNMENT);
	    listScroller.setMinimumSize(new Dimension(200, 30));
	    listScroller.setPreferredSize(new Dimension(200, 30));

	    JSplitPane centerPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	    centerPane.setLeftComponent(listScroller);
	    deskTopPane.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);

	    deskTopPane.setPreferredSize(new Dimension(1000, 400));
	    deskTopPane.setMinimumSize(new Dimension(200, 100));

	    deskTopPane.setTransferHandler(tf);
	    dummyList.setDragEnabled(true);
	    dummyList.setTransferHandler(tf);
	    // Drops on the desktop itself, outside any panel's list, reach
	    // lowerPanelDropTargetListener and create new aggregates.
	    deskTopPane.setDropTarget(new DropTarget(dummyList, new lowerPanelDropTargetListener()));
	    centerPane.setRightComponent(new JScrollPane(deskTopPane));
	    add("Center", centerPane);

	    // Somethings at Bottom
	    JPanel buttonPanel = new JPanel();
	    // In 1:1 mode every code dropped on the desktop gets its own aggregate, named after the
	    // code.
	    singleMode = new JCheckBox("1:1");
	    buttonPanel.add(singleMode);
	    useLongText = new JCheckBox("Show codes and longTexts", false);
	    buttonPanel.add(useLongText);
	    useLongText.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
		    useLongTexts = useLongText.isSelected();
		    updateLists();
		}
	    });
	    sortByAlpha = new JCheckBox("Sort alphabetical", false);
	    buttonPanel.add(sortByAlpha);
	    sortByAlpha.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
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
	    add("South", buttonPanel);
	}

	private class CustomPane extends BasicInternalFrameTitlePane {
	    private static final long serialVersionUID = -8162134951705123888L;

	    public CustomPane(JInternalFrame f) {
		super(f);
	    }

	    @Override
	    public void paintComponent(Graphics g) {
		// Paints the title left-aligned after the menu bar and clipped to the space before the
		// first right-hand button.
		paintTitleBackground(g);
		if (frame.getTitle() != null) {
		    boolean isSelected = frame.isSelected();
		    Font f = g.getFont();
		    g.setFont(getFont());
		    int titleX;
		    int titleW;

		    if (isSelected)
			g.setColor(selectedTextColor);
		    else
			g.setColor(notSelectedTextColor);

		    // Center text vertically.
		    FontMetrics fm = SwingUtilities2.getFontMetrics(frame, g);
		    // Vertical centring, e.g. height 20, ascent 12, leading 0 and descent 3 give (20 + 12
		    // - 0 - 3) / 2 = 14.
		    int baseline = (getHeight() + fm.getAscent() - fm.getLeading() - fm.getDescent()) / 2;

		    // Get location of first button on the right
		    Rectangle r = new Rectangle(0, 0, 0, 0);
		    if (frame.isIconifiable()) {
			r = iconButton.getBounds();
		    } else if (frame.isMaximizable()) {
			r = maxButton.getBounds();
		    } else if (frame.isClosable()) {
			r = closeButton.getBounds();
		    }
		    String title = frame.getTitle();

		    // With no visible button bounds, the title may extend to the frame's inner right edge.
		    if (r.x == 0) {
			r.x = frame.getWidth() - frame.getInsets().right;
		    }

		    titleX = menuBar.getX() + menuBar.getWidth() + 2;
		    // The 3-pixel gap keeps the text clear of the first button; getTitle then shortens the
		    // title to fit titleW.
		    titleW = r.x - titleX - 3;

		    title = getTitle(frame.getTitle(), fm, titleW);

		    SwingUtilities2.drawString(frame, g, title, titleX, baseline);
		    g.setFont(f);
		}
	    }
	}

	/**
	 * 
	 * @param width
	 *            of the panel
	 * @return the new panel
	 */
	private AggregPanel newAggreg(int width) {
	    // The constructor runs before the panel joins aggregPanels, so its "New" numbering search
	    // skips itself. Resetting the name afterwards derives the default from the new count and
	    // replaces any name typed earlier.
	    AggregPanel aggregPanel = new AggregPanel(width, this);
	    aggregPanels.add(aggregPanel);
	    Integer nAggregs = aggregPanels.size();
	    numAgg.setText(nAggregs.toString());
	    setAggregName(null);
	    return aggregPanel;
	}

	private class SearchKeyListener implements KeyListener {
	    @Override
	    public void keyPressed(KeyEvent e) {
	    }

	    @Override
	    public void keyReleased(KeyEvent e) {
		String searchText = searchField.getText();
		searchInLists(searchText);
	    }

	    @Override
	    public void keyTyped(KeyEvent e) {
	    }
	}

	private void searchInLists(String searchText) {
	    searchInList(searchText, topCompList);
	    for (AggregPanel aggregPanel : aggregPanels) {
		searchInList(searchText, aggregPanel.compList);
	    }
	}

	/**
	 * Clears the selection, then selects every code starting with the text and, when long texts
	 * are shown and the text has at least two characters, every long text containing it, e.g. "DE"
	 * selects DE1 and DE2. It scrolls to the span of the selection and reports whether anything
	 * matched.
	 */
	private boolean searchInList(String searchText, JList<AggEle> list) {
	    @SuppressWarnings("unchecked")
	    DefaultListModel<AggEle> model = (DefaultListModel<AggEle>) list.getModel();
	    list.clearSelection();
	    if (searchText.isEmpty())
		return false;
	    int nEle = model.getSize();
	    Vector<Integer> indices = new Vector<Integer>();
	    for (int i = 0; i < nEle; i++) {
		AggEle cur = model.get(i);
		if (cur.code.startsWith(searchText))
		    indices.add(i);
		if (useLongTexts && searchText.length() > 1) {
		    if (cur.longText.contains(searchText))
			indices.add(i);
		}
	    }
	    if (indices.size() > 0) {
		int[] toSelect = new int[indices.size()];
		for (int i = 0; i < indices.size(); i++) {
		    toSelect[i] = indices.get(i);
		}
		list.setSelectedIndices(toSelect);
		list.scrollRectToVisible(list.getCellBounds(list.getMinSelectionIndex(), list.getMaxSelectionIndex()));
		return true;
	    } else
		return false;
	}

	/**
	 * Row-flow placement: a panel that would pass the desktop's right edge starts a new row below
	 * the tallest panel of the current row. E.g. with width 1000, curX 760 and a 250-wide panel,
	 * 760 + 250 + 10 > 1000, so curX becomes 10. The desktop's preferred size then grows so the
	 * scroll pane can reach the panel.
	 */
	private void setLocation(AggregPanel aggregPanel) {
	    if (curX + aggregPanel.getPreferredSize().width + 10 > deskTopPane.getSize().width) {
		curY += curMaxHeight + 10;
		curX = 10;
		curMaxHeight = 0;
	    }
	    curMaxHeight = Math.max(curMaxHeight, aggregPanel.getPreferredSize().height);
	    aggregPanel.setLocation(curX, curY);
	    curX += aggregPanel.getPreferredSize().width + 10;
	    Dimension d = deskTopPane.getPreferredSize();
	    deskTopPane.setPreferredSize(new Dimension(Math.max(d.width, curX), Math.max(d.height, curY
		    + aggregPanel.getPreferredSize().height)));
	}

	/**
	 * Re-sorts every list under the current comparator and display mode, then refits and reflows
	 * the panels.
	 */
	private void updateLists() {
	    updateList(topCompList);
	    for (AggregPanel aggregPanel : aggregPanels) {
		updateList(aggregPanel.compList);
	    }
	    rearrange(true);
	}

	/**
	 * Copies, clears, sorts and refills the model in place; long texts are laid out one per row,
	 * codes wrap horizontally.
	 */
	private void updateList(JList<AggEle> list) {
	    @SuppressWarnings("unchecked")
	    DefaultListModel<AggEle> model = (DefaultListModel<AggEle>) list.getModel();
	    int nEle = model.getSize();
	    ArrayList<AggEle> temp = new ArrayList<AggEle>(nEle);
	    for (int i = 0; i < nEle; i++) {
		temp.add(model.getElementAt(i));
	    }
	    model.removeAllElements();
	    Collections.sort(temp);
	    for (int i = 0; i < nEle; i++) {
		model.addElement(temp.get(i));
	    }
	    list.setModel(model);
	    if (useLongTexts)
		list.setLayoutOrientation(JList.VERTICAL);
	    else
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
	}

	/**
	 * Sorts panels by position and reflows them from (10, 10). Fitting iterates over a copy
	 * because fit may delete an empty New panel, which removes it from aggregPanels during the
	 * loop.
	 */
	private void rearrange(boolean fit) {
	    Collections.sort(aggregPanels);
	    if (fit) {
		for (AggregPanel aggregPanel : new ArrayList<AggregPanel>(aggregPanels)) {
		    aggregPanel.fit(false);
		}
	    }
	    curX = 10;
	    curY = 10;
	    curMaxHeight = 0;
	    for (AggregPanel aggregPanel : aggregPanels) {
		setLocation(aggregPanel);
		aggregPanel.pack();
	    }
	    numAgg.setText(Integer.valueOf(aggregPanels.size()).toString());
	    numComp.setText(Integer.valueOf(topCompList.getModel().getSize()).toString());

	}

	/**
	 * Disposes every panel and puts all loaded codes back into the unassigned list in sorted
	 * order. It then drops every TRUE entry from both show tables, leaving only the hidden ones.
	 */
	private void reset() {
	    for (AggregPanel cur : aggregPanels) {
		cur.dispose();
	    }
	    aggregPanels.clear();
	    @SuppressWarnings("unchecked")
	    DefaultListModel<DragAndDropAggreg.AggEle> model = (DefaultListModel<DragAndDropAggreg.AggEle>) topCompList
		    .getModel();
	    model.removeAllElements();
	    List<DragAndDropAggreg.AggEle> all = new ArrayList<DragAndDropAggreg.AggEle>(aggEles.values());
	    Collections.sort(all);

	    for (DragAndDropAggreg.AggEle s : all) {
		model.add(model.size(), s);
	    }
	    rearrange(false);

	    Enumeration<String> enumeration = showcountriesAgg.keys();
	    String key;

	    while (enumeration.hasMoreElements()) {
		key = enumeration.nextElement();
		if (showcountriesAgg.get(key).equalsIgnoreCase("TRUE")) {
		    showcountriesAgg.remove(key);
		}

	    }
	    Enumeration<String> enumeration1 = showcountries.keys();
	    String key1;

	    while (enumeration1.hasMoreElements()) {
		key1 = enumeration1.nextElement();
		if (showcountries.get(key1).equalsIgnoreCase("TRUE")) {
		    showcountries.remove(key1);
		}

	    }

	}

	/**
	 * The panel most recently created by a desktop drop.
	 */
	DragAndDropAggreg.AggregPanel aggregPanel = null;

	/***
	 * Process droped codes
	 *
	 */
	private class lowerPanelDropTargetListener implements DropTargetListener {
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
		Transferable tr = e.getTransferable();
		try {
		    String data = (String) tr.getTransferData(DataFlavor.stringFlavor);
		    // The transfer string ends with ";" and split drops trailing empty strings, so "A;B;"
		    // yields A and B.
		    String[] ss = data.split(";");
		    @SuppressWarnings("unchecked")
		    DefaultListModel<DragAndDropAggreg.AggEle> sourceListModel = (DefaultListModel<DragAndDropAggreg.AggEle>) topCompList
			    .getModel();
		    DefaultListModel<DragAndDropAggreg.AggEle> targetListModel = null;
		    boolean first = true;
		    for (String s : ss) {
			DragAndDropAggreg.AggEle cur = aggEles.get(s);
			aggregPanel = null;
			if (first || singleMode.isSelected()) {
			    first = false;
			    if (singleMode.isSelected()) {
				aggregPanel = newAggreg(50);
				aggregPanel.label.setText(s);
				aggregPanel.longText.setText(cur.longText);

				aggregPanel.setTitle(s);
			    }

			    else
				aggregPanel = newAggreg(200);

			    targetListModel = (DefaultListModel<DragAndDropAggreg.AggEle>) aggregPanel.compList
				    .getModel();
			    // Setting currentTarget makes exportDone remove the codes from their source list;
			    // when they came from another aggregate, removing them from the unassigned model
			    // finds nothing and that removal does the move.
			    currentTarget = aggregPanel.compList;
			    showcountriesAgg.put(aggregPanel.getLabelText(), "TRUE");
			}
			targetListModel.addElement(cur);
			sourceListModel.removeElement(cur);
			showcountries.put(s.trim(), "TRUE");
		    }
		    numComp.setText(Integer.valueOf(topCompList.getModel().getSize()).toString());
		    rearrange(true);

		} catch (Exception exc) {
		    exc.printStackTrace();
		}
	    }

	    @Override
	    public void dropActionChanged(DropTargetDragEvent dtde) {
	    }
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
	    // Dispatches the bottom buttons by event source.
	    if (ae.getSource() == newButton) {
		newAggreg(200);
	    } else if (ae.getSource() == rearrangeButton) {
		rearrange(true);
	    } else if (ae.getSource() == resetButton) {
		reset();
	    } else if (ae.getSource() == outputButton) {
		output();
	    } else if (ae.getSource() == loadButton) {
		loadDialog();
	    }
	}

    }

    /**
     * Every editor created; setAggregName and output iterate over it, and only the Regions editor
     * is ever added.
     */
    private Vector<DragAndDropAggreg> dragAndDropAggregs = new Vector<DragAndDropAggreg>();
    /**
     * Base file name for output, without the ".agg" extension; it is set only through
     * setAggregName.
     */
    String curAggregName;

    /**
     * the Handler rules the drag and drop actions
     */
    private TransferHandler tf = new ListTransferHandler();

    /**
     * Set by importData or a desktop drop and cleared at drag start and in exportDone; the source
     * loses its selected codes only when this is non-null and differs from the source, so a drop
     * on the same list or a rejected drop leaves the source intact.
     */
    private JList<DragAndDropAggreg.AggEle> currentTarget = null;
    /**
     * Relative default directory, replaced in the constructor when a database version is
     * configured.
     */
    private String aggDir = "../gams/aggregation/";

    /**
     * Hashtable contains all countries to be shown in the GUI
     */
    Hashtable<String, String> showcountries = new Hashtable<String, String>();
    /**
     * Aggregate code to show flag; the first element line of each aggregate sets it, and GUI edits
     * add TRUE entries.
     */
    Hashtable<String, String> showcountriesAgg = new Hashtable<String, String>();

    /* Lines for later output of Agg not shown in GUI */
    Hashtable<Integer, String> Agglines = new Hashtable<Integer, String>();
    /**
     * Hidden section-4 element lines, keyed by read order from 1; the section-3 lines for hidden
     * aggregates are kept the same way and are written back after the GUI's own lines.
     */
    Hashtable<Integer, String> AggAndElelines = new Hashtable<Integer, String>();

    private String subDir;

    /**
     * Transfers the codes of the selected list elements as a string
     *
     */
    class ListTransferHandler extends TransferHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public int getSourceActions(JComponent c) {
	    // MOVE is already part of COPY_OR_MOVE, so this returns COPY_OR_MOVE; the move effect
	    // itself is carried out by exportDone.
	    return TransferHandler.MOVE | COPY_OR_MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent source) {
	    // Only lists export, so dragging from a text field produces no transfer.
	    if (!(source instanceof JList))
		return null;
	    @SuppressWarnings("unchecked")
	    JList<DragAndDropAggreg.AggEle> sourceList = (JList<DragAndDropAggreg.AggEle>) source;
	    List<DragAndDropAggreg.AggEle> data = sourceList.getSelectedValuesList();
	    String toTransfer = "";
	    for (DragAndDropAggreg.AggEle s : data) {
		// Each code is followed by ";", e.g. DE and FR give "DE;FR;".
		toTransfer += s.code + ";";
	    }
	    Transferable t = new StringSelection(toTransfer);
	    // Clearing here ensures exportDone acts only if this drag's drop sets a new target.
	    currentTarget = null;
	    return t;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
	    JList<String> sourceList = (JList<String>) source;
	    if (currentTarget == null)
		return;
	    if (currentTarget.equals(source))
		return;
	    // Removal walks the selection from its last entry so earlier indices stay valid, e.g.
	    // selected [1, 4, 7] removes 7, then 4, then 1.
	    int index = sourceList.getSelectedIndices().length - 1;
	    DefaultListModel<String> listModel = (DefaultListModel<String>) sourceList.getModel();
	    // Note: requires list to be called backwards
	    while (sourceList.getSelectedIndices().length != 0) {
		listModel.removeElementAt(sourceList.getSelectedIndices()[index--]);
	    }
	    // Climbs the parents to the enclosing editor while noting the first AggregPanel on the
	    // way; the unassigned list has none, so only the counter is updated.
	    Container parent = sourceList.getParent();
	    Container aggregPanel = sourceList.getParent();

	    while (!(parent instanceof DragAndDropAggreg)) {
		if (!(aggregPanel instanceof DragAndDropAggreg.AggregPanel)) {
		    aggregPanel = aggregPanel.getParent();
		}
		parent = parent.getParent();
	    }

	    int topCompNum = ((DragAndDropAggreg) parent).topCompList.getModel().getSize();
	    ((DragAndDropAggreg) parent).numComp.setText(Integer.valueOf(topCompNum).toString());
	    // Refits the source panel after it lost codes, which deletes it if it is an empty New
	    // panel.
	    if (aggregPanel instanceof DragAndDropAggreg.AggregPanel)
		((DragAndDropAggreg.AggregPanel) aggregPanel).fit(false);
	    currentTarget = null;
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
	    // Accepts only drag-and-drop of text, not paste.
	    if (!support.isDrop()) {
		return false;
	    }
	    return support.isDataFlavorSupported(DataFlavor.stringFlavor);
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
	    if (!canImport(support)) {
		return false;
	    }
	    if (support.getComponent() instanceof JTextField)
		return false; // Title
	    Transferable t = support.getTransferable();
	    String data = null;
	    try {
		data = (String) t.getTransferData(DataFlavor.stringFlavor);
		if (data == null) {
		    return false;
		}
	    } catch (Exception e) {
		e.printStackTrace();
		return false;
	    }

	    @SuppressWarnings("unchecked")
	    JList<DragAndDropAggreg.AggEle> targetList = (JList<DragAndDropAggreg.AggEle>) support.getComponent();
	    // Records the target so exportDone on the source side removes the moved codes.
	    currentTarget = targetList;
	    Container parent = currentTarget.getParent();
	    Container aggregPanel = currentTarget.getParent();
	    while (!(parent instanceof DragAndDropAggreg)) {
		if (!(aggregPanel instanceof DragAndDropAggreg.AggregPanel)) {
		    aggregPanel = parent.getParent();
		}
		parent = parent.getParent();
	    }

	    @SuppressWarnings("unchecked")
	    DefaultListModel<DragAndDropAggreg.AggEle> listModel = (DefaultListModel<DragAndDropAggreg.AggEle>) targetList
		    .getModel();
	    String ss[] = data.split(";");
	    Hashtable<String, DragAndDropAggreg.AggEle> aggEles = ((DragAndDropAggreg) parent).aggEles;
	    // Codes resolve to the shared objects in aggEles, so contains skips codes already in the
	    // target, e.g. when a list is dropped onto itself.
	    for (String s : ss) {
		DragAndDropAggreg.AggEle curAgg = aggEles.get(s);
		if (!listModel.contains(curAgg))
		    listModel.addElement(curAgg);
	    }
	    if (aggregPanel instanceof DragAndDropAggreg.AggregPanel)
		((DragAndDropAggreg.AggregPanel) aggregPanel).fit(false);
	    return true;
	}
    }

    /**
     * A null name or "Test" is replaced by a derived name: the database version plus "_" when
     * present, then each editor's aggregate count joined by "x", e.g. version v2 with 5 aggregates
     * gives "v2_5". Any other text is used as given, and the result is shown in every editor's
     * name field.
     */
    private void setAggregName(String aggregName) {
	if (aggregName == null) {
	    aggregName = "Test";
	}
	if (aggregName.equals("Test")) {
	    aggregName = "";
	    if (subDir != null) {
		aggregName = subDir + "_";
	    }
	    for (DragAndDropAggreg dragAngDropAggreg : dragAndDropAggregs) {
		aggregName += dragAngDropAggreg.numAgg.getText() + "x";
	    }
	    aggregName = aggregName.substring(0, aggregName.length() - 1);
	}
	curAggregName = aggregName;
	for (DragAndDropAggreg dragAngDropAggreg : dragAndDropAggregs) {
	    dragAngDropAggreg.aggregName.setText(curAggregName);
	}
    }

    public DragAndDropAggregsCapri(ParsedComponent pc) {

	ComponentParser cp = pc.getComponentParser();
	// Without a configured datDir, "../dat" is used; with a database version v2 the store becomes
	// "../dat/v2/aggStore/".
	String datDir = cp.getPropertyValue("datDir");
	if (datDir == null)
	    datDir = new String("../dat");
	subDir = cp.getPropertyValue("Data base version");
	if (subDir != null)
	    aggDir = datDir + "/" + subDir + "/aggStore/";

	dragAndDropAggregs.add(regionDragAndDropAggreg = new DragAndDropAggreg(pc, "Regions"));
	addTab("Regions", regionDragAndDropAggreg);

	setAggregName("Test");// Default: Test
	// Switching tabs refits and reflows the newly selected editor.
	addChangeListener(new ChangeListener() {
	    @Override
	    public void stateChanged(ChangeEvent e) {
		(((DragAndDropAggreg) getSelectedComponent())).rearrange(true);
	    }
	});
    }

    /**
     * loads a new aggregation from an existing agg-file.
     */
    private void load(File f) {
	// Files ending in .gdx, .bak or .txt are skipped without any message.
	if (f.getName().toString().endsWith(".gdx"))
	    return;
	if (f.getName().toString().endsWith(".bak"))
	    return;
	if (f.getName().toString().endsWith(".txt"))
	    return;

	BufferedReader buffer = null;
	try {
	    FileReader reader = new FileReader(f);
	    buffer = new BufferedReader(reader);
	    int iSec = -1; // no Section yet
	    String nameofloadedAggFile = f.getName();
	    // All editor and show state is reset before reading, so a load replaces the current work
	    // rather than merging with it.
	    regionDragAndDropAggreg.clear();
	    Agglines.clear();
	    AggAndElelines.clear();
	    showcountries.clear();
	    showcountriesAgg.clear();

	    while (buffer.ready()) {
		String line = buffer.readLine();
		if (line.startsWith("! Section ")) {
		    // The section number is the line's last character, e.g. "! Section 3" gives 3, so only
		    // single-digit sections are recognised.
		    iSec = Integer.parseInt(line.substring(line.length() - 1));
		}
		if (line.contains("= = = = = =") & iSec == 4) {
		    readifShown(buffer, iSec);
		}
	    }
	    buffer.close();
	    // The second pass needs the show flags from the first, because readSection filters both
	    // aggregates and elements by them.
	    reader = new FileReader(f);
	    buffer = new BufferedReader(reader);
	    while (buffer.ready()) {
		String line = buffer.readLine();

		if (line.startsWith("! Section ")) {
		    iSec = Integer.parseInt(line.substring(line.length() - 1));
		}
		if (line.contains("= = = = = =")) {
		    readSection(buffer, iSec);
		}
	    }
	    buffer.close();
	    // The file name without ".agg" becomes the output name, e.g. "v2_5.agg" gives "v2_5".
	    setAggregName(nameofloadedAggFile.replace(".agg", ""));

	} catch (Exception e) {
	    e.printStackTrace();
	    JOptionPane.showMessageDialog(this, "Could not load " + f.getName());
	} finally {
	    if (buffer != null) {
		try {
		    buffer.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}
	// Runs after the finally block, so the editor is refitted even when loading failed partway.
	regionDragAndDropAggreg.rearrange(true);
    }

    /**
     * Reads one section-4 block up to its closing delimiter, recording each code's show flag and
     * the first flag seen for each aggregate. Lines whose flag is not TRUE are kept verbatim in
     * AggAndElelines, numbered from 1.
     */
    private void readifShown(BufferedReader buffer, int iSec) throws IOException {
	int lineno = 0;
	while (buffer.ready()) {
	    String line = buffer.readLine();
	    if (line.contains("= = = = = ="))
		return;
	    if (iSec == 4) {
		// Lines read code, long text, &, aggregate, &, show flag; the code is everything before
		// the first blank of the trimmed text before the first &.
		int posAmp = line.indexOf("&", 0);
		String comp = line.substring(0, posAmp).trim();
		int posBlank = comp.indexOf(" ", 0);
		if (posBlank == -1)
		    posBlank = comp.length();
		String code = comp.substring(0, posBlank).trim();
		// E.g. "DE1 Some text & DE & TRUE" gives code DE1, aggregate DE and show TRUE.
		String agg1 = line.substring(posAmp + 1).trim();
		String agg = agg1.split("&")[0].trim();
		String show = agg1.split("&")[1].trim();
		if (!show.equalsIgnoreCase("TRUE")) {
		    lineno++;
		    AggAndElelines.put(lineno, line);
		}
		showcountries.put(code, show);
		if (!showcountriesAgg.containsKey(agg)) {
		    showcountriesAgg.put(agg, show);
		}
	    }
	}
    }

    /**
     * Reads one block up to its closing delimiter; only sections 3 and 4 produce content. A
     * section-4 element is added only when its show flag is TRUE, and order counts only added
     * elements.
     */
    private void readSection(BufferedReader buffer, int iSec) throws IOException {
	int order = 0;
	int lineno = 0;

	while (buffer.ready()) {
	    String line = buffer.readLine();
	    if (line.contains("= = = = = ="))
		return;
	    if ((iSec % 2) == 0) { // even Sections contain codes
		int posAmp = line.indexOf("&", 0);
		String comp = line.substring(0, posAmp).trim();
		int posBlank = comp.indexOf(" ", 0);
		if (posBlank == -1)
		    posBlank = comp.length();

		String code = comp.substring(0, posBlank).trim();

		String longText = comp.substring(posBlank).trim();
		String agg1 = line.substring(posAmp + 1).trim();
		String agg = agg1.split("&")[0].trim();

		if (iSec == 4 && showcountries.get(code).equalsIgnoreCase("TRUE"))
		    regionDragAndDropAggreg.addAggEle(order++, code, longText, agg);
	    } else { // odd sections
		int posAmp = line.indexOf("&", 0);
		String code = line.substring(0, posAmp).trim();
		String longText = line.substring(posAmp + 1).trim();

		String EU = "FALSE";
		// Splitting on "&" with any surrounding blanks, e.g. "R1 & Region one & TRUE" gives R1,
		// "Region one" and TRUE.
		code = (line.split(" *& *")[0]);
		longText = (line.split(" *& *")[1]);
		EU = (line.split(" *& *")[2]);
		if (iSec == 3) {
		    // Shown aggregates become panels; the others are kept verbatim so output can write
		    // them back unchanged.
		    if (showcountriesAgg.get(code).equalsIgnoreCase("TRUE"))
			regionDragAndDropAggreg.addAggregate(code, longText, EU);

		    else {
			lineno++;
			Agglines.put(lineno, line);
		    }
		}

	    }
	}
    }

    /**
     * output agg file
     */
    private void output() {
	for (DragAndDropAggreg dragAngDropAggreg : dragAndDropAggregs) {
	    if (dragAngDropAggreg.topCompList.getModel().getSize() > 0) {
		JOptionPane.showMessageDialog(this, "Not all components " + dragAngDropAggreg.title
			+ " are assigned to a aggregate.");
		return;
	    }
	    for (DragAndDropAggreg.AggregPanel aggregPanel : dragAngDropAggreg.aggregPanels) {
		if (aggregPanel.compList.getModel().getSize() == 0) {
		    JOptionPane.showMessageDialog(this, dragAngDropAggreg.title + " has an empty aggregate "
			    + aggregPanel.getTitle());
		    return;
		}
	    }
	    if (curAggregName.trim().isEmpty()) {
		JOptionPane.showMessageDialog(this, "No name for the output specified.");
		return;
	    }
	    if (curAggregName.trim().toLowerCase().equals("default")) {
		JOptionPane.showMessageDialog(this, "Default is an protected name for the output file.");
		return;

	    }
	    Collections.sort(dragAngDropAggreg.aggregPanels);
	}

	File f = new File(aggDir + curAggregName + ".agg");
	String fileagg = aggDir + curAggregName + ".agg";

	String filegdx = aggDir + curAggregName + ".gdx";
	try {
	    FileWriter fw = new FileWriter(f);
	    // The editor's aggregates are written as section 3 and their elements as section 4.
	    int section = 3;

	    outputAggregPart("region", section, regionDragAndDropAggreg, fw);
	    fw.close();
	    // building gdx file
	    new ConvertAgg(fileagg, filegdx, showcountriesAgg, showcountries);
	    JOptionPane.showMessageDialog(null, "File :" + fileagg + "\n" + filegdx + " saved");
	} catch (IOException | RuntimeException e) {
	    e.printStackTrace();
	    JOptionPane.showMessageDialog(this, "Could not write " + fileagg + ": " + e.getMessage());
	}
    }

    /**
     * returns a string padded with trailing blanks
     * 
     * @param toPad
     *            - short string to be padded
     * @param length
     *            - requested length
     * @return Padded String
     */
    public String fixedLengthString(String toPad, int length) {
	// The new char array is filled with NUL characters, which become blanks; e.g. "R1" at length
	// 20 gains 18 blanks, and strings at or beyond the length stay unchanged.
	return toPad + (new String(new char[Math.max(0, length - toPad.length())])).replace('\0', ' ');
    }

    /**
     * Write this section of the agg file which is causing Aggregation
     * 
     * @param dragAndDropAggreg
     *            -panel with relevant aggregation
     * @param fw
     *            - handle to the aggregation file
     */
    private void outputAggregPart(String part, int iSection, DragAndDropAggreg dragAndDropAggreg, FileWriter fw) {

	String aggLongText;
	try {
	    fw.write("!\n");
	    // The post-increment prints the first section number, e.g. 3, and leaves iSection at 4 for
	    // the element section.
	    fw.write("! Section " + (iSection++) + "\n");
	    fw.write("! One line for each new " + part + "\n");
	    fw.write("= = = = = =\n");

	    // In this part the aggregates will be made.

	    for (DragAndDropAggreg.AggregPanel aggregPanel : dragAndDropAggreg.aggregPanels) {

		aggLongText = aggregPanel.longText.getText();
		if (aggLongText.trim().equals(""))
		    aggLongText = "Y";
		String euFlag = "";
		if (aggregPanel.checkBox.isSelected())
		    euFlag = "TRUE";
		else
		    euFlag = "FALSE";

		// E.g. label R1, long text "Region one" and a ticked box give "R1" padded to 20, " & ",
		// the long text padded to 50, " & ", and "TRUE" padded to 32.
		fw.write(fixedLengthString(aggregPanel.label.getText(), 20)
			+ " & "
			+ fixedLengthString(aggLongText, 50) + " & " + fixedLengthString(euFlag, 32) + "\n");

	    }

	    // Write into each file the information of aggregates that
	    // are not shown in the GUI
	    // but together belong to one agg file

	    Enumeration<Integer> enumeration = Collections.enumeration(new TreeSet<Integer>(Agglines.keySet()));
	    int key;

	    while (enumeration.hasMoreElements()) {
		key = enumeration.nextElement();
		fw.write(Agglines.get(key) + "\n");
	    }
	    fw.write("= = = = = =\n");
	    fw.write("!\n");
	    fw.write("! Section " + (iSection) + "\n");
	    fw.write("! One line for each old " + part + "\n");
	    fw.write("! Old " + part + " at left, corresponding new " + part + " on right\n");
	    fw.write("= = = = = =\n");
	    String eleLongText;

	    // In this part of file we print the elemetents corsponding to the
	    // aggregates

	    for (DragAndDropAggreg.AggregPanel aggregPanel : dragAndDropAggreg.aggregPanels) {
		ListModel<DragAndDropAggreg.AggEle> model = aggregPanel.compList.getModel();

		for (int i = 0; i < model.getSize(); i++) {
		    eleLongText = model.getElementAt(i).longText;
		    if (eleLongText.trim().equals(""))
			eleLongText = "Y";

		    // E.g. code DE1 with long text "Some text" in aggregate R1 gives DE1 padded to 14, a
		    // blank, the text padded to 32, " & ", R1 padded to 32, and "& TRUE".
		    fw.write(fixedLengthString(model.getElementAt(i).code, 14) + " " + fixedLengthString(eleLongText, 32)
			    + " & " + fixedLengthString(aggregPanel.label.getText(), 32) + "& TRUE" + "\n");
		}

	    }

	    // In this part of file we print all the elements not shown in the GUI

	    Enumeration<Integer> enumeration1 = Collections.enumeration(new TreeSet<Integer>(AggAndElelines.keySet()));

	    while (enumeration1.hasMoreElements()) {
		key = enumeration1.nextElement();
		fw.write(AggAndElelines.get(key) + "\n");
	    }

	    fw.write("= = = = = =\n");

	} catch (IOException e) {
	    // Write failures are rethrown unchecked, and output's RuntimeException handler reports
	    // them.
	    throw new RuntimeException(e);
	}
    }

    /**
     * A dialog for selecting a previous stored aggregation
     */
    private void loadDialog() {
	// The chooser browses through a file system view built on the store directory; a file is
	// loaded only when the dialog is approved.
	FileSystemView fsv = new SingleRootFileSystemView(new File(aggDir));
	JFileChooser fileChooser = new JFileChooser(fsv);
	fileChooser.setDialogTitle("Name of agg file");
	if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	    load(fileChooser.getSelectedFile());
	}
    }

}
