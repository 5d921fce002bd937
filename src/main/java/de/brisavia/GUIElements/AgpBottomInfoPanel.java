/*
 * Shows a status bar with version, ini file, user name and user type fields, a progress label and
 * a progress bar that starts hidden. The setters rewrite each label's text behind its fixed
 * caption, and the two getters hand out the progress label and bar so callers can drive progress
 * directly. Setting a font on the panel pushes it down to every nested child component.
 */
package de.brisavia.GUIElements;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

public class AgpBottomInfoPanel extends JPanel {

  private static final long   serialVersionUID = 1L;

  private AgpJLabel                versionLabel    = new AgpJLabel ("", AgpGUIColors.veryDarkBlue ); 
  private AgpJLabel                iniFileLabel    = new AgpJLabel (" Ini file : ", AgpGUIColors.veryDarkBlue);
  private AgpJLabel                userNameLabel   = new AgpJLabel (" User name : ", AgpGUIColors.veryDarkBlue );
  private AgpJLabel                userTypeLabel   = new AgpJLabel (" User type : ", AgpGUIColors.veryDarkBlue );

  private AgpProgressBar           agpProgressBar  = new AgpProgressBar ( ) ;
  private AgpJLabel               progressLabel    = new AgpJLabel ("", AgpGUIColors.veryDarkBlue ); 

  
  public void setVersion ( String version ) {
    versionLabel.setText( version );
  }

  
  public void setIniFileName ( String fileName ) {
    iniFileLabel.setText( " Ini file : " + fileName );
  }
  
  public void setUserName ( String userName ) {
    userNameLabel.setText( " User name : " + userName );
  }

  public void setUserType ( String type ) {
    userTypeLabel.setText( " User type : " + type );
  }

  /**
   * Walks the component tree depth first and sets the font on every descendant. The panel itself
   * is skipped because calling setFont on it would re-enter the override below and recurse without
   * end.
   */
  private void setCompFont ( Component c, Font f ){
    if ( c != this) { // the panel itself is handled by super.setFont
      c.setFont( f );
    }
    
    if(c instanceof Container){
      for( int i = 0; i < ((Container)c).getComponentCount(); i++ ){
        setCompFont( ((Container)c).getComponent(i), f ); 
      }
    }    
    }
  
  @Override
  public void setFont ( Font font ) {
    super.setFont(font);
    setCompFont  (this, font);
  }

  public AgpBottomInfoPanel ( ) {
    // One constraints object is reused for every child; GridBagLayout copies it on each add, so
    // later changes to weightx and gridwidth only affect components added after them.
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.ipadx=10;
    setLayout(new GridBagLayout ( ) );
    versionLabel.setBorder(new BevelBorder (BevelBorder.LOWERED,  AgpGUIColors.lightBlue, Color.gray ) );
    add( versionLabel, c);
    iniFileLabel.setBorder(new BevelBorder (BevelBorder.LOWERED,  AgpGUIColors.lightBlue, Color.gray ) );
    add( iniFileLabel, c);
    userNameLabel.setBorder(new BevelBorder (BevelBorder.LOWERED,  AgpGUIColors.lightBlue, Color.gray ) );
    add( userNameLabel, c);
    userTypeLabel.setBorder(new BevelBorder (BevelBorder.LOWERED,  AgpGUIColors.lightBlue, Color.gray ) );
    add( userTypeLabel, c);
    // The four info labels keep weightx 0 and take only their preferred width, so extra width goes
    // to the progress label and bar in the ratio 0.5 to 1: with 300 spare pixels the label gets
    // 100 and the bar 200.
    c.weightx = 0.5;
    progressLabel.setBorder(new BevelBorder (BevelBorder.LOWERED,  AgpGUIColors.lightBlue, Color.gray ) );
    add( progressLabel, c);
    c.weightx = 1;
    // REMAINDER makes the bar the last cell of the single row.
    c.gridwidth=GridBagConstraints.REMAINDER; 
    add(agpProgressBar, c);
    agpProgressBar.setVisible(false);
  }

  public AgpProgressBar getAgpProgressBar() {
    return agpProgressBar;
  }

  public AgpJLabel getAgpProgressLabel() {
    return progressLabel;
  }
  
}
