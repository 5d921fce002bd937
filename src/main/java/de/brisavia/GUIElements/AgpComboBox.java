/*
 * Provides a string combo box whose width is capped at its preferred size and whose tooltip, when
 * built with a data cube, is refreshed from that cube each time Swing asks for it. The refresh
 * hands the current selection of dimension myDim to the cube, finds the merged data dimension and,
 * if that dimension has tooltips, shows the one for its current data index.
 */
package de.brisavia.GUIElements;

import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpPdfViewFrame;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JToolTip;

public class AgpComboBox  extends JComboBox<String> {

  private static final long serialVersionUID = 1L;

  private int         myDim         ;
  private AgpDataCube adc           ;

  public AgpComboBox( int myDim , AgpDataCube adc) {
    super();
    this.myDim = myDim;
    this.adc = adc;
  }

  public AgpComboBox() {
    super();
  }

  public AgpComboBox(String[] optionsLocal) {
    super(optionsLocal);
  }

  @Override
  public Dimension getMaximumSize(){
     return getPreferredSize();
    }
    
  @Override
  public String getToolTipText(MouseEvent event){
    updateToolTipText();
    return super.getToolTipText(event);
  }

  @Override
  public JToolTip createToolTip (){
    updateToolTipText();
    return super.createToolTip(); 
  }

  /**
   * Without a cube the tooltip stays as set directly; a null or empty cube tooltip also keeps the
   * previous text.
   */
  private void updateToolTipText(){
    if (adc==null){
      return;
    }
    
    // The selected index is -1 when nothing is selected and is passed on unchanged.
    int iSel = getSelectedIndex();
    adc.setIndexSel(myDim, iSel);
    int dataDim = adc.getMerged(myDim, 0);
    AgpPdfViewFrame.initialize(adc, dataDim);
    if (adc.getHasTooltips(dataDim)){
      String s = adc.getTooltip(adc.getDataIndex()[dataDim]);
      if (s != null && !s.isEmpty()){
        super.setToolTipText(s);
      }
    }
  }
  
}
