/*
 * Lets the user pick the colors of the data view's tables and maps in a modal dialog. The
 * constructor takes the color set from the given AgpDataView, and show builds the content through
 * showMe, which adds one row per color with a label and a sample button painted with the current
 * colors. Clicking a sample opens a color chooser whose OK writes the pick into that button's
 * background or foreground. The dialog's ok button copies the button colors back into the color
 * set through okPressed and repaints the view; closing the window another way leaves the color set
 * unchanged.
 */
package de.brisavia.GUIElements;

import de.brisavia.tableView.AgpDataView;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class AgpColorsDLG extends JDialog {

  private static final long serialVersionUID = 1L;
  AgpDataView         myParent;
  /**
   * Color set obtained from the view in the constructor; it seeds the sample buttons and okPressed
   * writes into it.
   */
  AgpColors           myAgpColors;

  /**
   * Sample buttons, one per editable color. Each keeps its color in either its background or its
   * foreground, matching the flag given to its colorActionListener and the getter okPressed reads.
   */
  AgpColorButton      tableGridColor            = new AgpColorButton(" ");
  AgpColorButton      tableBackground           = new AgpColorButton(" ");
  AgpColorButton      tableHeaderForeground     = new AgpColorButton(" ");
  AgpColorButton      tableHeaderBackground     = new AgpColorButton(" ");
  AgpColorButton      cellAggregBackground      = new AgpColorButton(" ");
  AgpColorButton      cellBoldBackground        = new AgpColorButton(" ");
  AgpColorButton      cellNormalForeground      = new AgpColorButton(" ");
  AgpColorButton      cellLinkForeground        = new AgpColorButton(" ");
  AgpColorButton      cellSelectedForeground    = new AgpColorButton(" ");
  AgpColorButton      cellLinkSelectedForeground = new AgpColorButton(" ");
  AgpColorButton      cellFirstColumnInGroup    = new AgpColorButton(" ");
  
  /**
   * Reads every sample button back from the same side it was edited on: background colors through
   * getBackground, text colors through getForeground. Swapping one of these getters would store
   * the preview's companion color instead of the chosen one.
   */
  public void okPressed () {
    myAgpColors.setTableGridColor           ( tableGridColor.getBackground() );
    myAgpColors.setTableBackground          ( tableBackground.getBackground() );
    myAgpColors.setTableHeaderForeground    ( tableHeaderForeground.getForeground() );
    myAgpColors.setTableHeaderBackground    ( tableHeaderBackground.getBackground() );
    myAgpColors.setCellNormalForeground     ( cellNormalForeground.getForeground() );
    myAgpColors.setCellSelectedForeground   ( cellSelectedForeground.getForeground() );
    myAgpColors.setCellLinkForeground       ( cellLinkForeground.getForeground() );
    myAgpColors.setCellLinkSelectedForeground( cellLinkSelectedForeground.getForeground() );
    myAgpColors.setCellBoldBackground       ( cellBoldBackground.getBackground() );
    myAgpColors.setCellAggregBackground     ( cellAggregBackground.getBackground() );
    myAgpColors.setCellFirstColumnInGroup   ( cellFirstColumnInGroup.getBackground() );
    
    myParent.repaint();
  }

  public AgpColorsDLG (JFrame frame, AgpDataView Parent ) {

    super (frame, "Set colors used in tables and maps", true);  //  parent, modal 
    myParent = Parent;
    // showMe reads every initial color from this set, so the view must already hold one when the
    // dialog is built.
    myAgpColors = myParent.getMyAgpColors() ;

    }
 
  /**
   * Serves two events. A click on the sample button, recognized by the action command "color" that
   * the constructor assigns, opens the chooser preloaded with the button's current color; any
   * other command, such as the one sent by the chooser dialog's OK button, copies the chosen color
   * onto the button. Cancel has no handler, so it leaves the button unchanged.
   */
  public class colorActionListener implements ActionListener{
    AgpColorButton colorButton; 
    JColorChooser  colorChooser = new JColorChooser();
    JDialog        dialog;
    /**
     * True when the button's background holds the color, false when its foreground does.
     */
    boolean        background;
    
    public colorActionListener(AgpColorButton colorButton , boolean background){
      this.colorButton = colorButton;
      this.background = background;
      colorButton.setActionCommand("color");
      // The chooser dialog is created once per listener and reused on every click of the same
      // button.
      this.dialog = JColorChooser.createDialog(
                                               colorButton,
                                               "Pick a Color",
                                               true,  //modal
                                               colorChooser,
                                               this,  //OK button handler
                                               null); //no CANCEL button handler
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (e.getActionCommand().equals("color")){
        if (background){
          colorChooser.setColor(colorButton.getBackground());
          }
        else {
          colorChooser.setColor(colorButton.getForeground());
        }
        // The dialog is modal, so this blocks until OK or Cancel; OK runs actionPerformed again
        // with the chooser's command before this call returns.
        dialog.setVisible(true);
        }
      else {
        if (background){
          colorButton.setBackground(colorChooser.getColor());
          }
        else {
          colorButton.setForeground(colorChooser.getColor());
        }
      }
      
    }
  }
  
  /**
   * Rebuilds the dialog content in cPane, clearing it first so that a second call does not stack a
   * copy under the first. Rows are placed by stepping gridy; with gridx left relative, each label
   * lands in the first column and its sample button beside it.
   */
  public void showMe(Container cPane ) {
    cPane.removeAll();
    GridBagLayout GL = new GridBagLayout();
    JPanel content = new JPanel(GL);
    GridBagConstraints c = new GridBagConstraints();
        
    c.fill = GridBagConstraints.BOTH;
    c.weightx=1;
    c.gridy=0;
    JLabel JL = new JLabel ("Color for table background");
    c.fill = -1;
    GL.setConstraints(JL, c); 
    content.add(JL);
    // Each sample shows " 123 " in the foreground and background it would have in a table cell, so
    // the edited color is previewed against its partner; here the table background is shown with
    // normal cell text.
    tableBackground.setText(" 123 ");
    tableBackground.addActionListener (new colorActionListener(tableBackground, true));
    tableBackground.setBackground(myAgpColors.getTableBackground());
    tableBackground.setForeground(myAgpColors.getCellNormalForeground());
    c.fill = GridBagConstraints.NONE;
    GL.setConstraints(tableBackground, c);
    content.add(tableBackground);
    c.gridy += 1;

    JL = new JLabel ("Foreground color for normal table cells");
    c.fill = -1;
    GL.setConstraints(JL, c);
    content.add(JL);
    cellNormalForeground.setText(" 123 ");
    cellNormalForeground.addActionListener (new colorActionListener(cellNormalForeground, false));
    cellNormalForeground.setForeground(myAgpColors.getCellNormalForeground());
    // Foreground samples sit on the table background, the color normal cells are drawn on.
    cellNormalForeground.setBackground(myAgpColors.getTableBackground());
    c.fill = GridBagConstraints.NONE;
    GL.setConstraints(cellNormalForeground, c);
    content.add(cellNormalForeground);
    c.gridy += 1;

    JL = new JLabel ("Background color for table cells showing aggregates");
    c.fill = -1;
    GL.setConstraints(JL, c); 
    content.add(JL);
    cellAggregBackground.setText(" 123 ");
    cellAggregBackground.addActionListener (new colorActionListener(cellAggregBackground, true));
    cellAggregBackground.setForeground(myAgpColors.getCellNormalForeground());
    cellAggregBackground.setBackground(myAgpColors.getCellAggregBackground());
    c.fill = GridBagConstraints.NONE;
    GL.setConstraints(cellAggregBackground, c);
    content.add(cellAggregBackground);
    c.gridy += 1;
    
    JL = new JLabel ("Background color for table cells showing in bold");
    c.fill = -1;
    GL.setConstraints(JL, c); 
    content.add(JL);
    cellBoldBackground.setText(" 123 ");
    cellBoldBackground.addActionListener (new colorActionListener(cellBoldBackground, true));
    cellBoldBackground.setForeground(myAgpColors.getCellNormalForeground());
    cellBoldBackground.setBackground(myAgpColors.getCellBoldBackground());
    c.fill = GridBagConstraints.NONE;
    GL.setConstraints(cellBoldBackground, c);
    content.add(cellBoldBackground);
    c.gridy += 1;

    JL = new JLabel ("Foreground color for selected table cells");
    c.fill = -1;
    GL.setConstraints(JL, c); 
    content.add(JL);
    cellSelectedForeground.setText(" 123 ");
    cellSelectedForeground.addActionListener (new colorActionListener(cellSelectedForeground, false));
    cellSelectedForeground.setForeground(myAgpColors.getCellSelectedForeground());
    cellSelectedForeground.setBackground(myAgpColors.getTableBackground());
    c.fill = GridBagConstraints.NONE;
    GL.setConstraints(cellSelectedForeground, c);
    content.add(cellSelectedForeground);
    c.gridy += 1;

    JL = new JLabel ("Foreground color for selected table cells with a link");
    c.fill = -1;
    GL.setConstraints(JL, c); 
    content.add(JL);
    cellLinkSelectedForeground.setText(" 123 ");
    cellLinkSelectedForeground.addActionListener (new colorActionListener(cellLinkSelectedForeground, false));
    cellLinkSelectedForeground.setForeground(myAgpColors.getCellLinkSelectedForeground());
    cellLinkSelectedForeground.setBackground(myAgpColors.getTableBackground());
    c.fill = GridBagConstraints.NONE;
    GL.setConstraints(cellLinkSelectedForeground, c);
    content.add(cellLinkSelectedForeground);
    c.gridy += 1;

    JL = new JLabel ("Foreground color for non selected table cells with a link");
    c.fill = -1;
    GL.setConstraints(JL, c); 
    content.add(JL);
    cellLinkForeground.setText(" 123 ");
    cellLinkForeground.addActionListener (new colorActionListener(cellLinkForeground, false));
    cellLinkForeground.setForeground(myAgpColors.getCellLinkForeground());
    cellLinkForeground.setBackground(myAgpColors.getTableBackground());
    c.fill = GridBagConstraints.NONE;
    GL.setConstraints(cellLinkForeground, c);
    content.add(cellLinkForeground);
    c.gridy += 1;

    JL = new JLabel ("Background color for first cell in a group of columns");
    c.fill = -1;
    GL.setConstraints(JL, c); 
    content.add(JL);
    cellFirstColumnInGroup.setText(" 123 ");
    cellFirstColumnInGroup.addActionListener (new colorActionListener(cellFirstColumnInGroup, true));
    cellFirstColumnInGroup.setForeground(myAgpColors.getCellNormalForeground());
    cellFirstColumnInGroup.setBackground(myAgpColors.getCellFirstColumnInGroup());
    c.fill = GridBagConstraints.NONE;
    GL.setConstraints(cellFirstColumnInGroup, c);
    content.add(cellFirstColumnInGroup);
    c.gridy += 1;

    
    JL = new JLabel ("Color for table grid");
    c.fill = -1;
    GL.setConstraints(JL, c); 
    content.add(JL);
    // The grid color is only a swatch: the button keeps its single-space label and no foreground
    // is set.
    tableGridColor.addActionListener (new colorActionListener(tableGridColor, true));
    tableGridColor.setBackground(myAgpColors.getTableGridColor());
    c.fill = GridBagConstraints.NONE;
    GL.setConstraints(tableGridColor, c);
    content.add(tableGridColor);
    c.gridy += 1;

    JL = new JLabel ("Foreground color for row and column description cells");
    c.fill = -1;
    GL.setConstraints(JL, c); 
    content.add(JL);
    // The two header samples pair header foreground and background, so a change to one is
    // previewed against the stored value of the other.
    tableHeaderForeground.setText(" row/colum name ");
    tableHeaderForeground.addActionListener (new colorActionListener(tableHeaderForeground, false));
    tableHeaderForeground.setForeground(myAgpColors.getTableHeaderForeground());
    tableHeaderForeground.setBackground(myAgpColors.getTableHeaderBackground());
    c.fill = GridBagConstraints.NONE;
    GL.setConstraints(tableHeaderForeground, c);
    content.add(tableHeaderForeground);
    c.gridy += 1;

    JL = new JLabel ("Background color for row and column description cells");
    c.fill = -1;
    GL.setConstraints(JL, c); 
    content.add(JL);
    tableHeaderBackground.setText(" row/colum name ");
    tableHeaderBackground.addActionListener (new colorActionListener(tableHeaderBackground, true));
    tableHeaderBackground.setForeground(myAgpColors.getTableHeaderForeground());
    tableHeaderBackground.setBackground(myAgpColors.getTableHeaderBackground());
    c.fill = GridBagConstraints.NONE;
    GL.setConstraints(tableHeaderBackground, c);
    content.add(tableHeaderBackground);
    
    
    // The ok button applies the colors through okPressed and then disposes the dialog.
    JPanel buttonPanel = new JPanel (new FlowLayout() );
    JButton okB = new AgpColorButton ("ok");
    okB.addActionListener( new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e) {
        okPressed ( );
        dispose();
      }
    });
    buttonPanel.add(okB);
    // The button panel goes into the row after the last color row.
    c.gridy += 1;
    
    
    GL.setConstraints(buttonPanel, c);
    content.add(buttonPanel);
    content.setBorder(new EmptyBorder (10,10,10,10));
    // The whole grid goes into the south area of the content pane, which uses BorderLayout in a
    // JDialog.
    cPane.add( BorderLayout.SOUTH, content );
  }

  /**
   * Builds the content, sizes the dialog to it and centers it on the view; because the dialog was
   * created modal, setVisible blocks until it is closed. The owner argument is not used.
   */
  public void show(Container owner) {
    Container cPane = getContentPane();
    showMe(cPane);
    pack ( );
    setLocationRelativeTo(myParent);
    setVisible (true);
    toFront();
  }

}
