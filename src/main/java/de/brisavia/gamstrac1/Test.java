/*
 * Standalone layout demo for DockingFrames: main creates a window, and the constructor fills it
 * with nine placeholder dockables named after the application's panels. Each dockable is placed at
 * a fractional location in the CControl content area. Each placeholder is a labeled panel with a
 * fixed preferred size, so the layout can be checked without loading any model data.
 */
package de.brisavia.gamstrac1;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.CAction;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Test {

  /**
   * An inner class, so it can only be created from a Test instance, as the constructor does.
   */
  private class myPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	myPanel(int w, int h) {
      add(new JLabel("bla bla bla bla"));
      // A fixed preferred size of w by h pixels, so each placeholder asks for a known area.
      setPreferredSize(new Dimension(w,h));
    }
  }

  public Test(JFrame frame) {

    frame.setLayout(new GridLayout(1, 1));
    // pack uses this preferred size, so after packing the frame is 1800 by 1200 and the setSize
    // below is superseded.
    frame.setPreferredSize(new Dimension(1800, 1200));
    frame.setSize(new Dimension(1200, 1200));
    // CControl manages all dockables for this frame, and its content area must be added to the
    // frame for them to show.
    CControl control = new CControl(frame);
    frame.add(control.getContentArea());
  
    // The three-argument form passes no actions through varargs, the same as the explicit empty
    // CAction arrays below.
    DefaultSingleCDockable equDockable = new DefaultSingleCDockable("Equ", "Equ", new myPanel(500, 200));
    control.addDockable(equDockable);
    DefaultSingleCDockable varDockable = new DefaultSingleCDockable("Var", "Var", new myPanel(500, 200), new CAction[0] );
    control.addDockable(varDockable);
    DefaultSingleCDockable treeDockable = new DefaultSingleCDockable("Tree", "Tree", new myPanel(250, 350), new CAction[0] );
    control.addDockable(treeDockable);
    DefaultSingleCDockable gamsDockable = new DefaultSingleCDockable("Gams", "Gams", new myPanel(500, 350), new CAction[0] );
    control.addDockable(gamsDockable);
    DefaultSingleCDockable refDockable = new DefaultSingleCDockable("Ref", "Ref", new myPanel(250, 350), new CAction[0] );
    control.addDockable(refDockable);
    DefaultSingleCDockable selDockable = new DefaultSingleCDockable("Selection", "Selection", new myPanel(750, 250), new CAction[0] );
    control.addDockable(selDockable);
    DefaultSingleCDockable optDockable = new DefaultSingleCDockable("Options", "Options", new myPanel(250, 250), new CAction[0] );
    control.addDockable(optDockable);
    DefaultSingleCDockable gdxDockable = new DefaultSingleCDockable("GDX", "GDX", new myPanel(500, 200), new CAction[0] );
    control.addDockable(gdxDockable);
    DefaultSingleCDockable gdxSymbolTableDockable = new DefaultSingleCDockable("GDX symbols","GDX symbols", new myPanel(500, 200), new CAction[0] );
    control.addDockable(gdxSymbolTableDockable);
    
    // Each step narrows the rectangle by a fraction: the top quarter of the base area, then the
    // lower half of that, then its east quarter.
    optDockable.setLocation(CLocation.base().normalNorth(0.25).south(0.5).east(0.25));
    optDockable.setVisible(true);

    // Uses the same strip as the options panel but takes its west three quarters.
    selDockable.setLocation(CLocation.base().normalNorth(0.25).south(0.5).west(0.75));
    selDockable.setVisible(true);

    gamsDockable.setLocation(CLocation.base().normalSouth(0.7).north(0.7).east(0.6).west(0.6));
    gamsDockable.setVisible(true);

    treeDockable.setLocation(CLocation.base().normalSouth(0.7).north(0.8).west(0.2).east(0.2));
    treeDockable.setVisible(true);

    refDockable.setLocation(CLocation.base().normalSouth(0.7).north(0.7).east(0.2));
    refDockable.setVisible(true);

    equDockable.setLocation(CLocation.base().normalSouth(0.2).south(0.2).west(0.5));
    equDockable.setVisible(true);

    varDockable.setLocation(CLocation.base().normalSouth(0.2).south(0.2).east(0.5));
    varDockable.setVisible(true);

    gdxDockable.setLocation(CLocation.base().normalNorth(0.2).north(0.5).west(0.7));
    gdxDockable.setVisible(true);

    gdxSymbolTableDockable.setLocation(CLocation.base().normalNorth(0.2).north(0.5).east(0.3));
    gdxSymbolTableDockable.setVisible(true);

    // Packs after placement so the frame takes its preferred size with all dockables added; main
    // packs again before showing.
    frame.pack();

  }

  public static void main(String[] args) {
    JFrame frame = new JFrame();
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing the window ends the JVM, since nothing else stops the program.
        System.exit(0);
      }
    });

    new Test(frame);
    frame.pack();
    frame.setVisible(true);
  }
}
