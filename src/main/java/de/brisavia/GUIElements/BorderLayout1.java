/*
 * BorderLayout that clamps the preferred width to the parent's width. When that clamped size
 * changes, it caps WrapLayout children at the new width and requests a fresh layout instead of
 * laying out in the same pass.
 */
package de.brisavia.GUIElements;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JComponent;

public class BorderLayout1 extends BorderLayout {
	
	private static final long serialVersionUID = 1L;
	private Dimension preferredLayoutSize;
	
    @Override
    public void layoutContainer(Container target) 
    {	
        // Needs a parent. preferredLayoutSize starts null, so the first call always takes the
        // change branch. On a change, the children are only revalidated; the next pass sees the
        // same size and runs the normal BorderLayout layout.
        Dimension size = preferredLayoutSize( target );
        size.width=Math.min(size.width,target.getParent().getWidth());
    	if(!size.equals( preferredLayoutSize  ) )
    	{
    		preferredLayoutSize=size ;
    	
    		System.out.println("Borderlayout "+target.getName() +" "+size+" "+preferredLayoutSize+" "+target.getParent().getSize());
    		
    		for ( Component c : target.getComponents() )
    			if(c instanceof JComponent && ((JComponent)c).getLayout() instanceof WrapLayout) 
    			{
    				Dimension d = c.getPreferredSize();
    			    d.width=Math.min(d.width, size.width);
    				c.setMaximumSize(d );
    				System.out.println("Componnent : "+c.getName());
    				c.revalidate();
    				c.repaint();
    			}
    		target.revalidate();
    		target.repaint();
    	}
    	else super.layoutContainer(target);

    }
}
