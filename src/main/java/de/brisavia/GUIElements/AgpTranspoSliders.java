/*
 * Modal dialog that lets the user reassign data dimensions to viewport dimensions by dragging
 * labelled text fields between slots. The constructor keeps the caller's dims, merge and nMerged
 * arrays by reference and snapshots merge and nMerged. It then lays out every slot and panel with
 * absolute coordinates and shows itself, blocking until closed. A press records the dragged field
 * and its start location, drags move it, and release calls arrangeSliders, which edits merge and
 * nMerged and repaints. paint then refreshes the size totals and snaps every field to its slot; ok
 * and window closing run check, while cancel or a failed close restore the snapshot.
 */
package de.brisavia.GUIElements;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class AgpTranspoSliders extends JDialog implements MouseMotionListener,MouseListener,WindowListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Field being dragged; viewSliders also reuses it as a loop variable, so after a paint it
	 * holds the last field placed.
	 */
	JTextField curSlider;
	JTextField sliders[];
	JTextField lengthTexts[];
	JPanel dimPanel[];
	JPanel  pane;
	/**
	 * startPoint is the press position inside the field, posPoint the field's current location,
	 * and oldPoint its location at press time, which arrangeSliders uses to find the source slot.
	 */
	Point startPoint=null,posPoint=null,oldPoint=null;
	int totWidth, totHeight;
	/**
	 * Copies of merge and nMerged taken in the constructor and written back by leave.
	 */
	int oriMerge[][], oriNMerged[]; 
	final int VERTICAL=0, HORIZONTAL=1;
	/**
	 * posRect[v][k] is the drop and display rectangle of slot k in viewport dimension v.
	 */
	Rectangle posRect[][];
	private int nDataDim;
	private int nViewportDim;
	private int dims[];
	/**
	 * merge[v][k] is the data dimension in slot k of viewport dimension v, and nMerged[v] counts
	 * the filled slots; both are the caller's arrays, so every edit reaches the caller directly.
	 */
	private int merge[][];
	private int nMerged[];
	
	int sliderWidth,sliderHeight=24,sliderYSpace, sliderXSpace=2;
	
	  
	public void mouseClicked(MouseEvent e) {
	  }
	public void mouseEntered(MouseEvent e) {
	  }
	public void mouseExited(MouseEvent e) {
	  }
	public void mouseMoved(MouseEvent e) {
	  }
	 
	public void mousePressed(MouseEvent e) {
		
		curSlider=(JTextField)e.getSource();
		startPoint=new Point(e.getX(),e.getY());
	    posPoint=curSlider.getLocation();
	    // oldPoint keeps the starting location because posPoint is replaced on every drag.
	    oldPoint=posPoint;
	  }
	public void mouseReleased(MouseEvent e) {
		if(curSlider!=null)
		{
			arrangeSliders();
		}
	}
	public void mouseDragged(MouseEvent e) {
		if(curSlider!=null)
		{
			// The mouse position is relative to the field, which already sits at posPoint, so
			// adding its offset from the grab point keeps the grabbed spot under the cursor.
			posPoint=new Point((int)(posPoint.getX()+e.getX()-startPoint.getX()),(int)(posPoint.getY()+e.getY()-startPoint.getY()));
		    curSlider.setLocation(posPoint);
		}
	  }
	public void arrangeSliders()
	{
		int iDim;
		int vIndex,dIndex;
		boolean found;
		int dataDim=0;
	    // Slots are found by the field's centre; for example, a field 80 wide and 24 high at
	    // (100,50) is looked up at (140,62).
	    Point newLookUpPoint=new Point((int)(posPoint.getX()+sliderWidth/2),(int)(posPoint.getY()+sliderHeight/2));
	    found=false;
	    for(vIndex=0;vIndex<nViewportDim;vIndex++)
	    {
	    	for(dIndex=0;dIndex<nDataDim;dIndex++)
	    	{
	    		// The break leaves only the inner loop, but found stays true once set.
	    		if(posRect[vIndex][dIndex].contains(newLookUpPoint))
	    		{
	    			found=true;
	    			break;
	    		}
	    	}
	    }
	    
	    // If the centre is in no slot, merge stays unchanged and the repaint below snaps the field
	    // back to its old slot through viewSliders.
	    if(found)
	    {
	    	Point oldLookUpPoint=new Point((int)(oldPoint.getX()+sliderWidth/2),(int)(oldPoint.getY()+sliderHeight/2));
	    
	    	// remove from old position
	    	for(vIndex=0;vIndex<nViewportDim;vIndex++)
	    	{
	    		for(dIndex=0;dIndex<nDataDim;dIndex++)
	    		{
	    			if(posRect[vIndex][dIndex].contains(oldLookUpPoint))
	    			{
	    				// Removal runs before insertion, so a move to a later slot of the same
	    				// viewport dimension lands after the shift: with merge[1]={3,5,7},
	    				// dragging 3 onto slot 2 first gives {5,7}, and since slot 2 then equals
	    				// nMerged, 3 is appended as {5,7,3}.
	    				dataDim=merge[vIndex][dIndex];
	    				for(iDim=dIndex+1;iDim<nMerged[vIndex];iDim++)
	    					merge[vIndex][iDim-1]=merge[vIndex][iDim];
	    				nMerged[vIndex]--;
	    				break;
	    			}
	    		}
	    	}
	    	// add on new position
	    	for(vIndex=0;vIndex<nViewportDim;vIndex++)
	    	{
	    		for(dIndex=0;dIndex<nDataDim;dIndex++)
	    		{
	    			if(posRect[vIndex][dIndex].contains(newLookUpPoint))
	    			{
	    				// A drop onto a filled slot shifts that slot and the later ones right by
	    				// one; a drop past the last filled slot appends, so no gaps appear.
	    				if(dIndex<nMerged[vIndex])
	    				{
	    					for(iDim=nMerged[vIndex]-1;iDim>=dIndex;iDim--)
	    						merge[vIndex][iDim+1]=merge[vIndex][iDim];
	    					merge[vIndex][dIndex]=dataDim;
	    				}
	    				else merge[vIndex][nMerged[vIndex]]=dataDim;
	    				
	    				nMerged[vIndex]++;
	    			}
	    		}
	    	}    
	    }
	    repaint();
	}
	public void viewSliders()
	{
		int vIndex,dIndex;
		for(vIndex=0;vIndex<nViewportDim;vIndex++)
		{
			for(dIndex=0;dIndex<nMerged[vIndex];dIndex++)
			{ 
				// Only the first nMerged[v] slots are visited, and each assigned field moves to
				// the top-left corner of its slot rectangle.
				curSlider=sliders[merge[vIndex][dIndex]];
				curSlider.setLocation(posRect[vIndex][dIndex].getLocation());
			}
		}
	}
	public void setTextLengths()
	{
		int vIndex,dIndex;
		Integer len = 0 ;
		
		for(vIndex=0;vIndex<nViewportDim;vIndex++)
		{
			// The length is the product of the merged dimension sizes, so sizes 4 and 3 give 12;
			// an empty viewport dimension shows 0.
			len = 0; 
			for(dIndex=0;dIndex<nMerged[vIndex];dIndex++)
			{	
				int dataIndex = merge[vIndex][dIndex];
				if (dIndex == 0)
					len = dims[dataIndex];
				else len = len * dims[dataIndex];
			}
			
			lengthTexts[vIndex].setText(len.toString());
		}
	}
	public void paint(Graphics g)
	{
		// Totals are set before the children paint, so the length fields show the current merge.
		setTextLengths();
		paintComponents(g);
		viewSliders();
	}
	
	private boolean check(){
		// Indexes viewport dimensions 0 to 3 directly, so it needs at least four. If rows (1) are
		// empty while row groups (0) are not, the groups move into rows, and the same happens for
		// columns (3) and column groups (2).
		for(int iDim=0;iDim<2;iDim++){                                     
			if(nMerged[1]==0 && nMerged[0]>0)
			{
				for(int jDim=0;jDim<nMerged[0];jDim++)
					merge[1][jDim]=merge[0][jDim];                                    
				nMerged[1]=nMerged[0];
				nMerged[0]=0;
			}
			if(nMerged[3]==0 && nMerged[2]>0)
			{
				for(int jDim=0;jDim<nMerged[2];jDim++)
					merge[3][jDim]=merge[2][jDim];
				nMerged[3]=nMerged[2];
				nMerged[2]=0;
			}
		}
		// Fails unless rows and columns each hold at least one data dimension.
		if(nMerged[1]==0 || nMerged[3]==0)
			return false;
		return true;
	}
	
	public void leave(){             
		// Copies the snapshot back into the caller's arrays, undoing every drag, before closing.
		for(int iDim=0;iDim<nViewportDim;iDim++)
		{
			nMerged[iDim]=oriNMerged[iDim];
			for(int jDim=0;jDim<nDataDim;jDim++)
				merge[iDim][jDim]=oriMerge[iDim][jDim];
		}
		dispose();
	}
	
	public AgpTranspoSliders(Frame parent, int viewportDim, int dataDim, int dims[], 
			int nMerged[], int merge[][], String dataDimTexts[], String viewportDimTexts[]){
		// The dialog is modal, so the setVisible call at the end blocks until it is disposed or
		// hidden, after which the caller reads merge and nMerged.
		super(parent, "Transposing and Merging", true);
		
		addWindowListener(this);
		

		Container cPane = getContentPane();
		int i, j, iDim;
		nDataDim=dataDim; nViewportDim=viewportDim;
		this.dims=dims; this.merge=merge; this.nMerged=nMerged;
		
		oriMerge=new int[nViewportDim][nDataDim];
		oriNMerged=new int[nViewportDim];
		for(iDim=0;iDim<nViewportDim;iDim++)
		{
			oriNMerged[iDim]=nMerged[iDim];
			for(j=0;j<nDataDim;j++)
				oriMerge[iDim][j]=merge[iDim][j];
		}
		String dataDimensionTexts[] = dataDimTexts;
		String viewportDimensionTexts[] = viewportDimTexts;
		sliders=new JTextField[nDataDim];
		pane = new JPanel();	
		pane.setFont(pane.getFont().deriveFont(Font.BOLD));
		pane.setLayout(null);
		FontMetrics fm=getFontMetrics(pane.getFont());
		sliderYSpace=fm.getHeight()+2;
		
		// width of the left row panels: the widest of the sliders and the viewport titles
		int desWidth;  
		
		// All fields share one width: the widest label of the form name(size), plus 5 pixels.
		sliderWidth=0;
		for(i=0;i<nDataDim;i++)
			sliderWidth=Math.max(sliderWidth,5+fm.stringWidth(dataDimensionTexts[i]+"("+dims[i]+")"));
		
		for(i=0;i<nDataDim;i++)
		{
            sliders[i]= new JTextField(dataDimensionTexts[i]+"("+dims[i]+")");
			sliders[i].setEditable(false);
			sliders[i].setLayout(null);
			sliders[i].setFont(pane.getFont());
			sliders[i].setHorizontalAlignment(SwingConstants.CENTER);
			sliders[i].setBackground(new Color(0xf0f8ff));
			sliders[i].setForeground(AgpGUIColors.veryDarkBlue);
			sliders[i].setToolTipText("Input data dimension, may be dragged into another viewport dimensions");
			sliders[i].setSize(sliderWidth,sliderHeight);
			sliders[i].addMouseMotionListener(this);
			sliders[i].addMouseListener(this);
			// Fields are added before the panels; in a Swing container, lower indexes paint on
			// top, so the fields stay visible above the slot panels.
			pane.add(sliders[i]);      
		}
        
		posRect=new Rectangle[nViewportDim][];
		dimPanel= new JPanel[nViewportDim];
        lengthTexts= new JTextField[nViewportDim];
		
				
		int vIndex;
		int maxY=0;
		int maxX=0;
		int x,y,w,h,xMove;
		//borders
		desWidth=sliderWidth+2;
		// desWidth, the width of the two vertical columns, is the field width plus 2 or the widest
		// viewport title, whichever is larger.
		for(vIndex=0;vIndex<nViewportDim;vIndex++)
			desWidth=Math.max(desWidth,2+fm.stringWidth(viewportDimensionTexts[vIndex]));
        int topOffset=15;
		for(vIndex=0;vIndex<nViewportDim;vIndex++)
		{
			x=0;y=0;w=0;h=0; xMove=sliderXSpace/2;
	        dimPanel[vIndex]=new JPanel();
	        posRect[vIndex]=new Rectangle[nDataDim];
			
			for(i=0;i<nDataDim;i++)
			{
				// Dimensions from 4 on are horizontal rows at the top, one per dimension; 2 and 3
				// are horizontal rows to the right of the columns, with 2 above 3; 0 and 1 are
				// vertical columns side by side on the left, below all of these.
				if(vIndex>=4)
				{
					x=2+i*(sliderWidth+sliderXSpace);
					y=topOffset+(vIndex-4)*(sliderHeight+sliderYSpace);
				}
				else if(vIndex==0)
				{
					x=2;
					y=topOffset+(nDataDim+1)*(sliderHeight+sliderYSpace)+i*(sliderHeight+2)+sliderYSpace;
				}
				else if(vIndex==1)
				{
					x=desWidth+2;
					y=topOffset+(nDataDim+1)*(sliderHeight+sliderYSpace)+i*(sliderHeight+2)+sliderYSpace;
				}
				else if(vIndex==2)
				{
					x=2+2*desWidth+i*(sliderWidth+sliderXSpace);
					y=topOffset+(nDataDim-1)*(sliderHeight+sliderYSpace)+sliderYSpace;
				}
				else if(vIndex==3)
				{
					x=2+2*desWidth+i*(sliderWidth+sliderXSpace);
					y=topOffset+(nDataDim)*(sliderHeight+sliderYSpace)+sliderYSpace;
				}
				// Column slots take the full column width, while row slots take the field width
				// plus xMove.
				if(vIndex==1||vIndex==0)posRect[vIndex][i]=new Rectangle(x+xMove,y+sliderYSpace-2,desWidth,sliderHeight+2);
				else posRect[vIndex][i]=new Rectangle(x+xMove,y+sliderYSpace-2,sliderWidth+xMove,sliderHeight+2);
				// Each viewport dimension's panel and length field are built once, from the
				// geometry of its first slot.
				if(i==0)
				{										
                    if(vIndex==1||vIndex==0)
				{										
					w=desWidth;
					h=(sliderHeight+2)*(nDataDim-1)+sliderYSpace;
				}
				else if(vIndex==3||vIndex==2)
				{

					w=(sliderWidth+sliderXSpace-1)*(nDataDim-1);
					h=sliderHeight+sliderYSpace;
				}
				else 
				{
					w=(sliderWidth+sliderXSpace-1)*(nDataDim-2);
					h=sliderHeight+sliderYSpace;
				}
                dimPanel[vIndex].setBorder( new AgpGrayTitledBorder(viewportDimensionTexts[vIndex]));
				dimPanel[vIndex].setLocation(x,y);
				dimPanel[vIndex].setSize(w,h);
				dimPanel[vIndex].setBackground(new Color(0xdcebfa));
                pane.add(dimPanel[vIndex]);
                lengthTexts[vIndex]=new JTextField("");
				lengthTexts[vIndex].setSize(60,fm.getHeight());
				lengthTexts[vIndex].setLayout(null);
				lengthTexts[vIndex].setEditable(false);
				lengthTexts[vIndex].setHorizontalAlignment(SwingConstants.RIGHT);
				lengthTexts[vIndex].setBackground(Color.white);
				lengthTexts[vIndex].setForeground(AgpGUIColors.veryDarkBlue);
				if(vIndex>=4)
				{
					lengthTexts[vIndex].setLocation(x+w,y);
				}
				else
				{
						// Column totals sit just above the column, and row and group totals sit 60
						// pixels to the left of the row; scroll-box totals go to the right of the
						// row.
						if(vIndex==1||vIndex==0)lengthTexts[vIndex].setLocation(x,y-fm.getHeight());
						else lengthTexts[vIndex].setLocation(x-60,y);
				}
				if(vIndex==1)lengthTexts[vIndex].setToolTipText("Number of elements currently put into spreadsheet rows. No maximum, but table may become slow for large list (>10000 elements)");
				else if(vIndex==0)lengthTexts[vIndex].setToolTipText("Number of elements currently put into spreadsheet rows group. No maximum, but table may become slow for large list (>10000 elements)");
				else if(vIndex==3)lengthTexts[vIndex].setToolTipText("Number of elements currently put into spreadsheet columns. No maximum, but table may become slow for large list (>10000 elements)");
				else if(vIndex==2)lengthTexts[vIndex].setToolTipText("Number of elements currently put into spreadsheet column groups. No maximum, but table may become slow for large list (>10000 elements)");
				else lengthTexts[vIndex].setToolTipText("Number of elements currently put into scroll box ("+vIndex+") above spreadsheet");

				pane.add(lengthTexts[vIndex]);
				// maxX and maxY track the furthest panel edge, which sets the dialog size below.
				maxY=Math.max(y+h,maxY);
				maxX=Math.max(x+w,maxX);
				}
			}
		}
		// middle zone
		//=========================================================================
		JPanel cellPanel;

		cellPanel=new JPanel();
		cellPanel.setBorder(new AgpGrayTitledBorder("Table cells area"));
		cellPanel.setLocation(desWidth*2+5,(nDataDim+1)*(sliderHeight+sliderYSpace)+sliderYSpace+15);
		cellPanel.setSize((sliderWidth+sliderXSpace-1)*(nDataDim-1),(sliderHeight+2)*(nDataDim-1)+sliderYSpace);
		cellPanel.setBackground(new Color(0xf0f8ff));
		pane.add(cellPanel);
		
		totWidth=maxX+sliderXSpace;
		totHeight=maxY+(sliderHeight+sliderYSpace+5);
		// upper zone
		//=========================================================================
            
		JPanel upperPanel;
		upperPanel=new JPanel();
		upperPanel.setBorder(new AgpGrayTitledBorder("Table control area"));
		upperPanel.setLocation(0,0);
		upperPanel.setSize(totWidth,(sliderHeight+sliderYSpace)*(nDataDim-1));
		upperPanel.setBackground(new Color(0xf0f8ff) );
		pane.add(upperPanel);
		
		JPanel TablePanel;
		TablePanel=new JPanel();
		TablePanel.setBorder(new AgpGrayTitledBorder("Table area"));
		TablePanel.setLocation(0,(nDataDim-1)*(sliderHeight+sliderYSpace)+15);
		TablePanel.setSize(totWidth,(sliderHeight+5)*(nDataDim+1)+sliderYSpace*2+10);
		TablePanel.setBackground(new Color(0xf0f8ff) );
		pane.add(TablePanel);
		
		///======================================================================
		JButton cB = new JButton("ok");
		cB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
					// Closes only if check accepts the assignment, which may first have moved
					// groups into rows or columns.
					if(check()){
					dispose();
				}
			}
		});
		cB.setSize(desWidth/2 +5,sliderHeight);
		cB.setLocation(totWidth/2 -desWidth-2 ,totHeight-sliderHeight-2-10);
		pane.add(cB);	
		JButton cancelB = new JButton("cancel");
		cancelB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Restores the snapshot and closes, whatever was dragged.
				leave();
			}
		});
		cancelB.setSize(desWidth/2 +5,sliderHeight);
		cancelB.setLocation(totWidth/2+desWidth/2-2 ,totHeight-sliderHeight-2-10);
		pane.add(cancelB);
		pane.setSize(totWidth+10,totHeight+20);

		cPane.add(pane);
        this.setSize(totWidth+5+10,totHeight+20+10);

        // Places the fields in their slots before the blocking setVisible.
        viewSliders();
        this.setLocationRelativeTo(parent);
		
		this.setVisible(true);
		toFront();
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}
	@Override
	public void windowClosed(WindowEvent e) {
	}
	/**
	 * check() also runs on close. If it fails, the snapshot is restored and the dialog is
	 * disposed. Otherwise the JDialog default close operation hides it and the edits are kept.
	 */
	public void windowClosing(WindowEvent e) {
		if(!check())leave();		
		
	}
	@Override
	public void windowDeactivated(WindowEvent e) {
	}
	@Override
	public void windowDeiconified(WindowEvent e) {
	}
	@Override
	public void windowIconified(WindowEvent e) {
	}
	@Override
	public void windowOpened(WindowEvent e) {
	}
}
