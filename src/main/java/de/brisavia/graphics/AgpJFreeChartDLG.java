/*
 * Builds and shows a modal settings dialog for charts, with one tab each for bar, line, spider and
 * pie charts, one for heat maps, histograms and scatter plots, and one for general options. Each
 * spinner and checkbox takes its starting value from the chart object under a string key. Its
 * listener writes a new value back and then passes the data view its own current draw mode, so
 * settings take effect while the dialog is open rather than when it closes. show rebuilds the
 * whole content pane through showMe, then packs, positions and displays the dialog. The ok button
 * repaints the chart panel and disposes the dialog, and the color button opens a separate color
 * dialog.
 */
package de.brisavia.graphics;

import de.brisavia.ggig.HelpSystem;
import de.brisavia.tableView.AgpDataView;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal options dialog that edits the settings of one chart object and signals one data view after
 * each edit; the controls are built by showMe, not by the constructor.
 */
public class AgpJFreeChartDLG extends JDialog {
  private static final long serialVersionUID = 1911337936953034502L;

  /**
   * Chart whose named int and boolean settings the controls read and write, and whose chart panel
   * is repainted when ok is pressed.
   */
  private AgpJFreeChart myAgpJFreeChart;
  /**
   * View that each listener calls right after storing a setting, passing it its own current draw
   * mode.
   */
  private AgpDataView myAgpDataView;
  /**
   * Owner frame kept so the color dialog opened from here can be given the same frame.
   */
  private Frame frame;

  /**
   * Only repaints the chart panel. Each control has already stored its value when it changed, so
   * there is nothing left to save here.
   */
  public void okPressed() {
    myAgpJFreeChart.getChartPanel().repaint();
  }

  /**
   * Passing true to the superclass makes the dialog modal, so it blocks input to its owner while
   * visible. Only the references are stored here; no controls exist until show calls showMe.
   */
  public AgpJFreeChartDLG(Frame frame, AgpDataView ADV, AgpJFreeChart AJFC) {
    super(frame, "Graphics settings", true);
    this.myAgpJFreeChart = AJFC;
    this.myAgpDataView = ADV;
    this.frame = frame;

    // Registers a help reference from the dialog's root pane to a section of the user guide
    // through HelpSystem.
    HelpSystem.registerHelp(this.getRootPane(),
        "jars//GGIG_user_guide.pdf#Working with graphics");    
  }

  /**
   * Rebuilds every control from the chart's current settings and adds the result to the given
   * container. It is called from show each time, so the controls always start from the stored
   * values, not from an earlier session of the dialog.
   */
  private void showMe(Container cPane) {

    // Clears anything left from an earlier call; without this, a second show would add a second
    // full panel beneath the first.
    cPane.removeAll();
    // The outer panel stacks its parts vertically with GridBagLayout. fill BOTH with weightx 1.0
    // stretches each part to the full width, and gridy gives the row.
    GridBagLayout GL = new GridBagLayout();
    JPanel content = new JPanel(GL);
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.gridy = 0;
    JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
    // gridy goes from 0 to 1, so this first button panel sits in row 1.
    c.gridy++;
    // GridBagLayout.setConstraints stores a copy of c, so later changes to c's gridy do not move a
    // component that has already been placed.
    GL.setConstraints(buttonPanel, c);
    content.add(buttonPanel);
    // The tabbed pane is added without its own constraints, so the layout uses its default
    // constraints for it.
    JTabbedPane tabbedPane = new JTabbedPane();
    content.add(tabbedPane);

    /*Bar charts*/
    JPanel JP = new JPanel(new GridLayout(6, 2));
    // Six rows by two columns: four label and spinner pairs fill rows 1 to 4, and rows 5 and 6
    // each take a subpanel of checkboxes, which comes to 12 cells.
    tabbedPane.addTab("Bar charts and histograms", JP);
    JLabel jl = new JLabel("Maximal number of plots");
    jl.setFont(getFont());
    JP.add(jl);
    // SpinnerNumberModel throws IllegalArgumentException when the start value lies outside min and
    // max. A stored BarChartMaxPlots of 0 or 21, for example, would fail against the range 1 to 20
    // and stop the dialog from being built.
    JSpinner spinner;
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart.getInt(
            "BarChartMaxPlots"), 1, 20, 1));
    // Keeps the preferred width and lowers the preferred height by 10 pixels. GridLayout uses the
    // largest preferred size among its children when it computes the panel's preferred size, so
    // this can make the rows shorter.
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    // The listener fires on each committed change, whether made by arrow or by typed value, and
    // stores it at once; there is no cancel step that would restore the old value.
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // The model was built from ints, so its value is an Integer, and Integer.hashCode returns
        // the int itself. A spinner showing 7 therefore stores 7.
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("BarChartMaxPlots", newSize);
        // Hands the view its own current mode, so the mode stays the same. The call comes after
        // putInt, so whatever the view does in response sees the new setting.
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);
    jl = new JLabel("Maximal number of bar blocks");
    jl.setFont(getFont());
    JP.add(jl);
    // Same pattern as above with the range 1 to 25. A stored value outside it fails in the model
    // constructor.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart.getInt(
            "BarChartMaxSeries"), 1, 25, 1));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("BarChartMaxSeries", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);
    jl = new JLabel("Maximal number of bars per blocks");
    jl.setFont(getFont());
    JP.add(jl);
    // Range 1 to 25, step 1, stored under BarChartMaxDomains.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart.getInt(
            "BarChartMaxDomains"), 1, 25, 1));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("BarChartMaxDomains", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);

    // Transparency spinners step by 10 within 0 to 100. From 35, the up arrow gives 45. From 95,
    // the next value would be 105, which is above the maximum, so the model returns null and the
    // spinner stays at 95.
    jl = new JLabel("Foreground transparency in %");
    jl.setFont(getFont());
    JP.add(jl);
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart.getInt(
            "BarChartForegroundTransparency"), 0, 100, 10));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("BarChartForegroundTransparency", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);

    // A one-row, two-column subpanel puts two checkboxes side by side in a single cell of the
    // six-by-two grid.
    JPanel jp = new JPanel(new GridLayout(1, 2, 0, 0));
    JP.add(jp);
    JCheckBox JCheckB;
    // The box starts checked exactly when the stored flag is true; the ternary yields the same
    // value as the call alone.
    JCheckB =
        new JCheckBox("3D effect",
            myAgpJFreeChart.getBoolean("BarChart3D") ? true : false);
    JCheckB.setFont(getFont());
    // Flips the stored flag instead of reading the box's new state. Box and flag stay in step only
    // because they start equal and each click fires exactly one item event, either SELECTED or
    // DESELECTED.
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("BarChart3D", !myAgpJFreeChart
            .getBoolean("BarChart3D"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    JCheckB =
        new JCheckBox("Stacked",
            myAgpJFreeChart.getBoolean("BarChartStacked") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("barChartStacked", !myAgpJFreeChart
            .getBoolean("BarChartStacked"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    // Second subpanel row of the bar tab, holding the vertical and cylinder boxes.
    jp = new JPanel(new GridLayout(1, 2, 0, 0));
    JP.add(jp);
    JCheckB =
        new JCheckBox("Plot vertical",
            myAgpJFreeChart.getBoolean("BarChartVertical") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("barChartVertical", !myAgpJFreeChart
            .getBoolean("BarChartVertical"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    JCheckB =
        new JCheckBox("Cylinder",
            myAgpJFreeChart.getBoolean("BarChartCylinder") ? true : false);
    JCheckB.setFont(getFont());
    // The tooltip shows the conditions under which the option applies; this code does not enforce
    // them.
    JCheckB.setToolTipText("only for 3D, non stacked");
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("barChartCylinder", !myAgpJFreeChart
            .getBoolean("BarChartCylinder"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);

    // Third subpanel row of the bar tab, holding the outline and shadow boxes.
    jp = new JPanel(new GridLayout(1, 2, 0, 0));
    JP.add(jp);
    JCheckB =
        new JCheckBox("Draw outline",
            myAgpJFreeChart.getBoolean("BarChartDrawOutline") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("barChartDrawOutline", !myAgpJFreeChart
            .getBoolean("BarChartDrawOutline"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    JCheckB =
        new JCheckBox("Draw shadow",
            myAgpJFreeChart.getBoolean("BarChartDrawShadow") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("barChartDrawShadow", !myAgpJFreeChart
            .getBoolean("BarChartDrawShadow"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    // This subpanel gets four checkboxes. GridLayout ignores the column count when rows is nonzero
    // and uses (4 + 1 - 1) / 1 = 4 columns, so all four sit in one row.
    jp = new JPanel(new GridLayout(1, 2, 0, 0));
    JP.add(jp);
    JCheckB =
        new JCheckBox("Filled bars",
            myAgpJFreeChart.getBoolean("BarChartFilledBars") ? true : false);
    JCheckB.setFont(getFont());
    // Same toggle as the other bar boxes: it negates the stored BarChartFilledBars flag and then
    // signals the view.
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("BarChartFilledBars", !myAgpJFreeChart
            .getBoolean("BarChartFilledBars"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    // Starts from the stored ShowMarkers flag. The next two boxes start from ShowMarkers90 and
    // ShowMarkers95 respectively.
    JCheckB =
        new JCheckBox("Mean/median/q1/q3", myAgpJFreeChart
            .getBoolean("ShowMarkers") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("showMarkers",
            !myAgpJFreeChart.getBoolean("ShowMarkers"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    JCheckB =
        new JCheckBox("80%", myAgpJFreeChart.getBoolean("ShowMarkers90") ? true
            : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("showMarkers90",
            !myAgpJFreeChart.getBoolean("ShowMarkers90"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    JCheckB =
        new JCheckBox("90%", myAgpJFreeChart.getBoolean("ShowMarkers95") ? true
            : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("showMarkers95",
            !myAgpJFreeChart.getBoolean("ShowMarkers95"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);

    /*
     * Line charts
     */
    JP = new JPanel(new GridLayout(6, 2));
    // Same six-by-two arrangement as the bar tab: four label and spinner pairs, then subpanels
    // that each hold two checkboxes.
    tabbedPane.addTab("Line and area charts", JP);
    jl = new JLabel("Maximal number of plots");
    jl.setFont(getFont());
    JP.add(jl);
    // Range 1 to 10 for the number of plots, stored under LineChartMaxPlots.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart
            .getInt("LineChartMaxPlots"), 1, 10, 1));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("LineChartMaxPlots", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);
    jl = new JLabel("Maximal number of series");
    jl.setFont(getFont());
    JP.add(jl);
    // Range 1 to 30, stored under LineChartMaxSeries.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart
            .getInt("LineChartMaxSeries"), 1, 30, 1));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("LineChartMaxSeries", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);
    // This spinner allows 1 to 8000 in steps of 1, a much wider range than the other count
    // spinners.
    jl = new JLabel("Maximal number of observations");
    jl.setFont(getFont());
    JP.add(jl);
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart
            .getInt("LineChartMaxObs"), 1, 8000, 1));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("LineChartMaxObs", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);

    jl = new JLabel("Foreground transparency in %");
    jl.setFont(getFont());
    JP.add(jl);
    // Same 0 to 100 range with a step of 10 as the bar transparency spinner, stored under
    // LineChartForegroundTransparency.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart.getInt(
            "LineChartForegroundTransparency"), 0, 100, 10));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("LineChartForegroundTransparency", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);

    // Each two-box subpanel fills one grid cell. Four of them follow the eight label and spinner
    // cells, which fills all 12 cells.
    jp = new JPanel(new GridLayout(1, 2, 0, 0));
    JP.add(jp);
    JCheckB =
        new JCheckBox("3D effect",
            myAgpJFreeChart.getBoolean("LineChart3D") ? true : false);
    JCheckB.setFont(getFont());
    // Toggle pattern: it negates the stored LineChart3D flag and then signals the view.
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("LineChart3D", !myAgpJFreeChart
            .getBoolean("LineChart3D"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    JCheckB =
        new JCheckBox("Plot vertical",
            myAgpJFreeChart.getBoolean("LineChartVertical") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("LineChartVertical", !myAgpJFreeChart
            .getBoolean("LineChartVertical"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);

    jp = new JPanel(new GridLayout(1, 2, 0, 0));
    JP.add(jp);
    JCheckB =
        new JCheckBox("Draw lines",
            myAgpJFreeChart.getBoolean("LineChartDrawLines") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("LineChartDrawLines", !myAgpJFreeChart
            .getBoolean("LineChartDrawLines"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    JCheckB =
        new JCheckBox("Draw Shapes",
            myAgpJFreeChart.getBoolean("LineChartDrawShapes") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("LineChartDrawShapes", !myAgpJFreeChart
            .getBoolean("LineChartDrawShapes"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);

    jp = new JPanel(new GridLayout(1, 2, 0, 0));
    JP.add(jp);
    JCheckB =
        new JCheckBox("Sort values",
            myAgpJFreeChart.getBoolean("LineChartSort") ? true : false);
    JCheckB.setFont(getFont());
    // Toggles LineChartSort from its stored value.
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("LineChartSort", !myAgpJFreeChart
            .getBoolean("LineChartSort"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    JCheckB =
        new JCheckBox("Draw cummulative",
            myAgpJFreeChart.getBoolean("LineChartCumulative") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("LineChartCumulative", !myAgpJFreeChart
            .getBoolean("LineChartCumulative"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);

    jp = new JPanel(new GridLayout(1, 2, 0, 0));
    JP.add(jp);
    JCheckB =
        new JCheckBox("Show cummulative mean",
            myAgpJFreeChart.getBoolean("LineChartCumulativeMean") ? true
                : false);
    JCheckB.setFont(getFont());
    // Toggles LineChartCumulativeMean. The next box's CommonRange key is not specific to line
    // charts.
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("LineChartCumulativeMean", !myAgpJFreeChart
            .getBoolean("LineChartCumulativeMean"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    JCheckB =
        new JCheckBox("Common range for plots",
            myAgpJFreeChart.getBoolean("CommonRange") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("CommonRange", !myAgpJFreeChart
            .getBoolean("CommonRange"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add(JCheckB);
    /*
     * Spider chart
     */
    buttonPanel = new JPanel(new GridLayout(1, 2));
    c.gridy++;
    GL.setConstraints(buttonPanel, c);
    content.add(buttonPanel);
    // Four rows by two columns hold three label and spinner pairs plus one checkbox, so seven
    // cells are used and the last cell stays empty.
    JP = new JPanel(new GridLayout(4, 2));
    tabbedPane.addTab("Spider charts", JP);
    jl = new JLabel("Maximal number of axis");
    jl.setFont(getFont());
    JP.add(jl);
    // Range 1 to 20 on start, read from SpiderChartMaxAxis.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart
            .getInt("SpiderChartMaxAxis"), 1, 20, 1));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("spiderChartMaxAxis", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);
    jl = new JLabel("Maximal number of series");
    jl.setFont(getFont());
    JP.add(jl);
    // Range 1 to 25, read from and stored under SpiderChartMaxObs.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart
            .getInt("SpiderChartMaxObs"), 1, 25, 1));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("SpiderChartMaxObs", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);

    jl = new JLabel("Foreground transparency in %");
    jl.setFont(getFont());
    JP.add(jl);
    // Same 0 to 100 range with a step of 10 as the other transparency spinners, stored under
    // SpiderChartForegroundTransparency.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart.getInt(
            "SpiderChartForegroundTransparency"), 0, 100, 10));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("SpiderChartForegroundTransparency", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);

    JCheckB =
        new JCheckBox("Filled shapes",
            myAgpJFreeChart.getBoolean("SpiderChartFilled") ? true : false);
    JCheckB.setFont(getFont());
    // Toggles SpiderChartFilled from its stored value, then signals the view.
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("SpiderChartFilled", !myAgpJFreeChart
            .getBoolean("SpiderChartFilled"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(JCheckB);

    /*
     * Pie chart
     */
    JP = new JPanel(new GridLayout(5, 2, 10, 2));
    // Five rows by two columns with a 10-pixel horizontal and 2-pixel vertical gap: three label
    // and spinner pairs, a transparency subpanel and three checkboxes, 10 cells in all.
    tabbedPane.addTab("Pie charts", JP);
    jl = new JLabel("Maximal number of plots");
    jl.setFont(getFont());
    JP.add(jl);
    // Range 1 to 10, stored under PieChartMaxPlots.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart
            .getInt("PieChartMaxPlots"), 1, 10, 1));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("PieChartMaxPlots", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);
    jl = new JLabel("Maximal number of observations");
    jl.setFont(getFont());
    JP.add(jl);
    // Range 1 to 100, read from PieChartMaxPies even though the label speaks of observations.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart
            .getInt("PieChartMaxPies"), 1, 100, 1));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("PieChartMaxPies", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);
    // Accepts 0 to 101 in steps of 1, stored under PieChartLabelMinimum. As with the others, a
    // stored value outside this range fails in the model constructor.
    jl = new JLabel("Minimum percentage to draw label");
    jl.setFont(getFont());
    JP.add(jl);
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart
            .getInt("PieChartLabelMinimum"), 0, 101, 1));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("PieChartLabelMinimum", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(spinner);

    // The label and its spinner share one grid cell through a BorderLayout subpanel. The label,
    // added without a constraint, goes to the center.
    JPanel jp1 = new JPanel();
    jp1.setLayout(new BorderLayout());
    jl = new JLabel("Foreground transparency in %");
    jl.setFont(getFont());
    jp1.add(jl);
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart.getInt(
            "PieChartForegroundTransparency"), 0, 100, 10));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("PieChartForegroundTransparency", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    // With BorderLayout the string "After" is the line-end position, so the spinner sits after the
    // label in reading direction.
    jp1.add("After", spinner);
    JP.add(jp1);

    JCheckB =
        new JCheckBox("3D effect",
            myAgpJFreeChart.getBoolean("PieChart3D") ? true : false);
    JCheckB.setFont(getFont());
    // Toggle pattern for PieChart3D. The next two boxes do the same for PieChartSimpleLabels and
    // PieChartCircular.
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("PieChart3D", !myAgpJFreeChart
            .getBoolean("PieChart3D"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(JCheckB);
    JCheckB =
        new JCheckBox("Labels inside of pies",
            myAgpJFreeChart.getBoolean("PieChartSimpleLabels") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("PieChartSimpleLabels", !myAgpJFreeChart
            .getBoolean("PieChartSimpleLabels"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(JCheckB);
    JCheckB =
        new JCheckBox("Circular pie", myAgpJFreeChart
            .getBoolean("PieChartCircular") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("PieChartCircular", !myAgpJFreeChart
            .getBoolean("PieChartCircular"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    JP.add(JCheckB);

    /*
     * Histograms, Heat Maps, Scatter Plots
     */
    jp = new JPanel();
    // Six rows by two columns with gaps, filled entirely by twelve subpanels, each of which is one
    // grid cell.
    jp.setLayout(new GridLayout(6, 2, 10, 2));
    tabbedPane.addTab("Heat maps, Histograms, Scatter plots", jp);

    // Each two-column subpanel here holds two checkboxes; the single-box one further down leaves
    // its second column empty.
    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 0, 0));
    jp.add(jp1);
    JCheckB =
        new JCheckBox("Show last column in Heat maps",
            myAgpJFreeChart.getBoolean("ShowlastColumn") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Toggles ShowlastColumn. The regression-line box below toggles showRegressionLine the
        // same way.
        myAgpJFreeChart.putBoolean("ShowlastColumn", !myAgpJFreeChart
            .getBoolean("ShowlastColumn"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);
    JCheckB =
        new JCheckBox("Show regression line in scatter plots",
            myAgpJFreeChart.getBoolean("showRegressionLine") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("showRegressionLine", !myAgpJFreeChart
            .getBoolean("showRegressionLine"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);

    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 0, 0));
    jp.add(jp1);
    // The four prediction-band boxes each toggle their own key, show50PredBand through
    // show95PredBand, independently of one another.
    JCheckB =
        new JCheckBox("Show 50% prediction band in scatter plots",
            myAgpJFreeChart.getBoolean("show50PredBand") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("show50PredBand", !myAgpJFreeChart
            .getBoolean("show50PredBand"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);
    JCheckB =
        new JCheckBox("Show 75% prediction band in scatter plots",
            myAgpJFreeChart.getBoolean("show75PredBand") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("show75PredBand", !myAgpJFreeChart
            .getBoolean("show75PredBand"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);

    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 0, 0));
    jp.add(jp1);
    JCheckB =
        new JCheckBox("Show 90% prediction band in scatter plots",
            myAgpJFreeChart.getBoolean("show90PredBand") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("show90PredBand", !myAgpJFreeChart
            .getBoolean("show90PredBand"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);
    JCheckB =
        new JCheckBox("Show 95% prediction band in scatter plots",
            myAgpJFreeChart.getBoolean("show95PredBand") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("show95PredBand", !myAgpJFreeChart
            .getBoolean("show95PredBand"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);

    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 0, 0));
    // The moving-average box and the flip box share this subpanel.
    jp.add(jp1);
    JCheckB =
        new JCheckBox("Show moving average in scatter plots",
            myAgpJFreeChart.getBoolean("showMovg") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("showMovg", !myAgpJFreeChart
            .getBoolean("showMovg"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);

    JCheckB =
        new JCheckBox("Show scatter plots above diagonal",
            myAgpJFreeChart.getBoolean("flipScatter") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("flipScatter", !myAgpJFreeChart
            .getBoolean("flipScatter"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);

    // From here the label and spinner pairs sit inside one-by-two subpanels with 10-pixel gaps.
    // These spinners keep their default height.
    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 10, 10));
    jl = new JLabel("Bins for xy-scatter (zero=default rule)");
    jl.setFont(getFont());
    jp1.add(jl);
    // Range 0 to 1000 with a step of 10, so the arrows give 0, 10, 20 and so on. A typed value
    // such as 15 is still accepted because it lies within the range.
    spinner =
        new JSpinner(new SpinnerNumberModel(
            myAgpJFreeChart.getInt("NBinsScatter"), 0, 1000, 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("NBinsScatter", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(spinner);
    jp.add(jp1);

    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 10, 10));
    jl = new JLabel("Dot size for scatter plots");
    jl.setFont(getFont());
    jp1.add(jl);
    // Range 1 to 10, stored under dotSize.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart.getInt("dotSize"),
            1, 10, 1));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("dotSize", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(spinner);
    jp.add(jp1);

    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 10, 10));
    jl = new JLabel("Bins for histograms (zero=default rule)");
    jl.setFont(getFont());
    jp1.add(jl);
    // Same 0 to 1000 range and step of 10 as the scatter bins, stored under NBins.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart.getInt("NBins"), 0,
            1000, 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("NBins", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(spinner);
    jp.add(jp1);

    // The density box sits alone in a two-column subpanel, so its second column stays empty.
    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 10, 10));
    JCheckB =
        new JCheckBox("Show density plots",
            myAgpJFreeChart.getBoolean("showDensPlots") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("showDensPlots", !myAgpJFreeChart
            .getBoolean("showDensPlots"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);
    jp.add(jp1);

    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 10, 10));
    jl = new JLabel("Probability mass of countours around median");
    jl.setFont(getFont());
    jp1.add(jl);
    // Range 0 to 100 in steps of 1, stored under Quantile.
    spinner =
        new JSpinner(new SpinnerNumberModel(
            myAgpJFreeChart.getInt("Quantile"), 0, 100, 1));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("Quantile", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(spinner);
    jp.add(jp1);

    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 10, 10));
    jl = new JLabel("Number of contours around median");
    jl.setFont(getFont());
    jp1.add(jl);
    // Range 0 to 100, stored under nQuantiles.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart
            .getInt("nQuantiles"), 0, 100, 1));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("nQuantiles", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(spinner);
    jp.add(jp1);

    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 10, 10));
    jl = new JLabel("Number of large values to exclude from axis");
    jl.setFont(getFont());
    jp1.add(jl);
    // The two range-correction spinners, HistogramRangeCorrUp here and HistogramRangeCorrLo below,
    // each accept 0 to 100.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart
            .getInt("HistogramRangeCorrUp"), 0, 100, 1));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("HistogramRangeCorrUp", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(spinner);
    jp.add(jp1);

 
    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 10, 10));
    jl = new JLabel("Number of small values to exclude from axis");
    jl.setFont(getFont());
    jp1.add(jl);
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart
            .getInt("HistogramRangeCorrLo"), 0, 100, 1));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();

        myAgpJFreeChart.putInt("HistogramRangeCorrLo", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(spinner);
    jp.add(jp1);
 
    /*
     * General settings
     */
    JP = new JPanel(new GridLayout(2, 2));
    // Declared as two rows by two columns, but five components are added. GridLayout then uses (5
    // + 2 - 1) / 2 = 3 columns, giving two rows of three cells.
    tabbedPane.addTab("General options", JP);

    jp = new JPanel();
    // Same BorderLayout arrangement as the pie transparency cell: the label in the center and the
    // spinner at the line end.
    jp.setLayout(new BorderLayout());
    JP.add(jp);
    jl = new JLabel("Font size relative to tables in %");
    jl.setFont(getFont());
    jp.add(jl);
    // Range 10 to 200 in steps of 10, so the lowest value is 10 rather than 0. A stored 5 fails in
    // the model constructor.
    spinner =
        new JSpinner(new SpinnerNumberModel(myAgpJFreeChart
            .getInt("FontSizeRelative"), 10, 200, 10));
    spinner.setPreferredSize(new Dimension(spinner.getPreferredSize().width,
        spinner.getPreferredSize().height - 10));
    spinner.setFont(getFont());
    spinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        int newSize = ((JSpinner) e.getSource()).getValue().hashCode();
        myAgpJFreeChart.putInt("FontSizeRelative", newSize);
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp.add("After", spinner);

    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 10, 10));
    JP.add(jp1);
    JCheckB =
        new JCheckBox("Use shades of blue",
            myAgpJFreeChart.getBoolean("BlueishColors") ? true : false);
    JCheckB.setFont(getFont());
    // Toggles BlueishColors. The zeros box beside it toggles zerosAsMissingValues the same way.
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("BlueishColors", !myAgpJFreeChart
            .getBoolean("BlueishColors"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);
    JCheckB =
        new JCheckBox("Treat zeros as missing values",
            myAgpJFreeChart.getBoolean("zerosAsMissingValues") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("zerosAsMissingValues", !myAgpJFreeChart
            .getBoolean("zerosAsMissingValues"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);

    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 10, 10));
    JP.add(jp1);
    JCheckB =
        new JCheckBox("Include zero in value axis range",
            myAgpJFreeChart.getBoolean("AutoRangeIncludesZero") ? true : false);
    JCheckB.setFont(getFont());
    // Toggles AutoRangeIncludesZero. The axis-title box toggles ShowAxisTitles.
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("AutoRangeIncludesZero", !myAgpJFreeChart
            .getBoolean("AutoRangeIncludesZero"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);
    JCheckB =
        new JCheckBox("Show axis titles",
            myAgpJFreeChart.getBoolean("ShowAxisTitles") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("ShowAxisTitles", !myAgpJFreeChart
            .getBoolean("ShowAxisTitles"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);
    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 10, 10));
    JP.add(jp1);
    JCheckB =
        new JCheckBox("Show domain grid lines",
            myAgpJFreeChart.getBoolean("DomainGridLinesVisible") ? true : false);
    JCheckB.setFont(getFont());
    // The two grid-line boxes toggle DomainGridLinesVisible and RangeGridLinesVisible
    // independently.
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("DomainGridLinesVisible", !myAgpJFreeChart
            .getBoolean("DomainGridLinesVisible"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);
    JCheckB =
        new JCheckBox("Show range grid lines",
            myAgpJFreeChart.getBoolean("RangeGridLinesVisible") ? true : false);
    JCheckB.setFont(getFont());
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("RangeGridLinesVisible", !myAgpJFreeChart
            .getBoolean("RangeGridLinesVisible"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);

    jp1 = new JPanel();
    jp1.setLayout(new GridLayout(1, 2, 10, 10));
    JP.add(jp1);
    JCheckB =
        new JCheckBox("Logartihmic axis",
            myAgpJFreeChart.getBoolean("logAxis") ? true : false);
    JCheckB.setFont(getFont());
    // The log-axis box is alone in its subpanel and toggles logAxis like the rest.
    JCheckB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        myAgpJFreeChart.putBoolean("logAxis", !myAgpJFreeChart
            .getBoolean("logAxis"));
        myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
      }
    });
    jp1.add(JCheckB);


 
    // The visible buttons go into a FlowLayout panel at gridy 3, below the two earlier button
    // panels at rows 1 and 2.
    buttonPanel = new JPanel(new FlowLayout());
    JButton okB = new JButton("ok");
    okB.setFont(getFont());
    // Repaints before disposing, so the chart shows the settings stored while the dialog was open.
    // dispose ends the modal wait in show.
    okB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okPressed();
        dispose();
      }
    });
    buttonPanel.add(okB);
    JButton colorB = new JButton("Set color");
    colorB.setFont(getFont());
    // The color button leaves this dialog open and opens the color dialog on top of it.
    colorB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        choseColors();
      }
    });
    buttonPanel.add(colorB);

    // Registers a separate help reference for the color button.
    HelpSystem.registerHelp(colorB,
        "jars//GGIG_user_guide.pdf#Setting colors manually");
    c.gridy++;
    GL.setConstraints(buttonPanel, c);
    content.add(buttonPanel);
    // Adds a 10-pixel empty margin on all four sides of the stacked panel.
    content.setBorder(new EmptyBorder(10, 10, 10, 10));
    // Places the whole panel in the south area of the content pane's BorderLayout through the
    // add(String, Component) form.
    cPane.add("South", content);

  }

  /**
   * Creates a new color dialog on each call with the same frame, chart and view, and passes this
   * dialog to its show method.
   */
  private void choseColors() {
    ColorsChoserDialogue dlg =
        new ColorsChoserDialogue(frame, myAgpJFreeChart, myAgpDataView);
    dlg.show(this);
  }

  /**
   * Must be used to open the dialog, since the controls are built only here. The owner is used for
   * positioning, not as the modal parent.
   */
  public void show(Container owner) {
    final Container cPane = getContentPane();
    // Builds the controls before pack, so pack sizes the dialog to fit them.
    showMe(cPane);
    this.pack();
    // Centers the dialog over the owner; a null owner centers it on the screen.
    this.setLocationRelativeTo(owner);
    // Because the dialog is modal, this call blocks until the dialog is hidden or disposed, for
    // example by the ok button.
    this.setVisible(true);
    this.toFront();
  }

}
