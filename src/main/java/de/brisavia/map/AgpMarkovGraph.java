/*
 * Paints a grid diagram in which each group placed by the table definitions becomes a filled
 * circle, and positive cube values between groups become flow arrows. fill does all the work on
 * each paint. First, loadPosition reads grid indices for the keys of view dimensions 3 and 1 into
 * xPosOri and yPosOri. Then fill reads each group's size from the cell where row and column key
 * match, draws axis labels and separators, and draws the circles. Finally it builds one
 * AgpQueryRecord per source row for the flow map library to render. shiftXY reads the same maps,
 * so it only works after loadPosition has filled them for the current paint.
 */
package de.brisavia.map;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.xmlTables.AgpXMLTablesDef;

import edu.stanford.hci.flowmap.db.QueryRecord;
import edu.stanford.hci.flowmap.model.Globals;
import edu.stanford.hci.flowmap.model.UserOptions;
import edu.stanford.hci.flowmap.structure.Graph;
import edu.stanford.hci.flowmap.utils.StrokeUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;

public class AgpMarkovGraph extends JPanel {

	/**
	 * Size of the logical drawing area; fill scales it, plus a 20-unit margin, onto the given
	 * width and height.
	 */
	private int xMaxp, yMaxp;
	public AgpMarkovGraph(AgpDataView agpDataView) {
		super();

		xMaxp = 1000;
		yMaxp = 1000;

		ADVTparent = agpDataView;
		ADC = ADVTparent.getAgpDataCube();

		// The flow map library reads these scale flags and width percentages through userOptions;
		// fill later adds the absolute widths.
		userOptions.putBoolean("Linear Scale", false);	
		userOptions.putBoolean("Log Scale", false);
		userOptions.putBoolean("Polynomial Scale", true);
		userOptions.putDouble("Max. Display Width %", 2.0);
		userOptions.putDouble("Min. Display Width %", 0.0);
		userOptions.putDouble("Min. stroke width", 0.0);
	}

	public void init( AgpDataView agpDataView ) {
	}


	public void redraw() {
		repaint();
	}

	AgpDataCube ADC;

	public void fill(Graphics g, int xo, int yo, int w, int h) {

		Graphics2D g2 = (Graphics2D) g;
		g2.setFont(getFont());
		// The parent view's row height follows the panel font: ascent times 1.2, so a 15-pixel
		// ascent gives 18.
		ADVTparent.rowHeight = (int)(((g2.getFontMetrics().getAscent()) * 1.2));

		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

		g2.translate(xo,yo);

		// A 1020-wide area gives sx = 1020/1020 = 1, so one logical unit is one pixel.
		sx = (double) w / ((double) xMaxp + 20);
		sy = (double) h / (double) (yMaxp + 20);

		g2.scale(sx, sy); 

		AgpDataCube ADC = ADVTparent.getAgpDataCube();

		xPosOri = new HashMap<String, Integer>();
		yPosOri = new HashMap<String, Integer>();

		// Counts are reset so each paint derives them only from the current keys; if no key on
		// dimension 3 or on dimension 1 has a position, nothing is drawn.
		nXPos = 0; nYPos = 0;

		if( ! loadPosition( 3 ) )
			return;

		if( !loadPosition( 1 ) )
			return;

		// First: Get the groups and size
		HashMap< String, Float > groupSizes = new HashMap<String, Float>();
		float maxGroupSize = Float.NEGATIVE_INFINITY;
		// Diagonal cells, where the column key equals the row key, give a group's size. Rows
		// without a grid position are skipped, and the largest size drives circleScale.
		for( int iRow=0; iRow<ADC.getViewDimLen(1); iRow++ ){
			String rowLabel = ADC.getKeySelRaw( 1, iRow );
			if(xPosOri.get(rowLabel)==null) continue;

			for( int iCol=0; iCol<ADC.getViewDimLen(3); iCol++ ){
				// search Column-Key
				if( ADC.getKeySelRaw(3, iCol).equals( rowLabel ) ){

					Float groupSize = (Float)ADC.getValue();
					groupSizes.put( rowLabel, groupSize );
					maxGroupSize = Math.max( groupSize, maxGroupSize );
				}
			}
		}

		int nGroup = (nXPos+1)*(nYPos+1);

		AgpGUIColors.generateXYColors( nXPos+1, nYPos+1 );
		// With nXPos = nYPos = 2 and maxGroupSize = 100, nGroup is 9 and circleScale is
		// 1000/(9*10) ≈ 11.1. A size-100 group then gets radius 111 and a size-25 group radius 56,
		// so circle area tracks size.
		double circleScale =  Math.min(xMaxp,yMaxp) / ( nGroup * Math.sqrt( maxGroupSize ) );

		// Paint Background
		g2.setColor( getBackground() );
		g2.setColor(Color.white);
		g2.fillRect(0, 0, xo + xMaxp + 20, yo + yMaxp + 20);
		g2.setColor(Color.black);

		AgpXMLTablesDef tableDefs = ADC.getAgpXMLTablesDef();

		// Y-Axis
		Integer x1, x2, xd;
		// addY reserves room for the x labels at the bottom; addX, 1.5 times the widest y label,
		// reserves room for the y labels on the right.
		double addY = (g2.getFontMetrics().getHeight()) * 1.5;
		double addX = 0;
		for( String yLabel : yPosOri.keySet() ){

			String toDraw = tableDefs.getYString( yLabel );
			addX = Math.max( addX, g2.getFontMetrics().getStringBounds(toDraw, g2).getWidth()  );
		}
		addX *= 1.5;
		// y labels start at xd, five sixths of addX from the right edge; horizontal separators run
		// from addX/6 to addX/6 short of the right edge.
		xd = (int) ( xMaxp- (addX)*5.0/6.0);
		x1 = (int)( (addX)/6.0 );
		x2 = (int) ( xMaxp-(addX)*1.0/6.0 );
		Integer y1;

		// Compute Position
		yPos = new HashMap<String, Integer>();
		xPos = new HashMap<String, Integer>();

		// Each y index gets a band of (yMaxp-addY)/nYPos, with the label at the band's middle and
		// a separator at its lower edge. With addY = 30, nYPos = 3 and index 1, the band is 323.3,
		// the label sits at 485 and the line at 646.
		for( String yLabel : yPosOri.keySet() ){
			String toDraw = tableDefs.getYString( yLabel );
			// Center is in:
			Integer y= (int) ( (yMaxp-addY ) / nYPos * (yPosOri.get( yLabel ) +.5));

			// End a half rowHeight below
			y1 = (int) (  (yMaxp-addY ) / nYPos * (yPosOri.get( yLabel ) +1.));
			g2.drawLine(x1, y1, x2, y1 );

			g2.drawString( toDraw, xd, y );
			yPos.put( yLabel, y );
		}


		Integer yd, y2;
		yd = (int) ( yMaxp- (addY)*1.0/6.0);
		y1 = (int)( (addY)/6.0 );
		y2 = (int) ( yMaxp-(addY)*1.0/6.0 );
		// Compute Position
		for( String xLabel : xPosOri.keySet() ){
			// The same banding runs across the width: the x label is centered on the band middle
			// and a vertical separator sits at the band's right edge.
			String toDraw = tableDefs.getXString( xLabel );
			Integer x= (int) ( (xMaxp-addX ) / nXPos * (xPosOri.get( xLabel ) +.5));

			// End a half rowHeight below
			x1 = (int) (  (xMaxp-addX ) / nXPos * (xPosOri.get( xLabel ) +1.));
			g2.drawLine(x1, y1, x1, y2 );

			g2.drawString( toDraw, (int) ( x-g2.getFontMetrics().getStringBounds(toDraw, g2).getWidth()*.5 ), yd );
			xPos.put( xLabel, x );
		}

		// Paint the group circles
		for( int iRow=0; iRow<ADC.getViewDimLen(1); iRow++ ){
			// Get the labels
			String rowLabel = ADC.getKeySelRaw( 1, iRow );

			// Starting position of the middle of the circle
			Integer x = xPos.get( rowLabel );
			Integer y = yPos.get( rowLabel );
			// Only positioned groups are drawn; loadPosition fills both maps together, so xPos and
			// yPos hold the same keys and checking x is enough.
			if( x == null ) continue;

			// Shift, to enhance display
			Point center = shiftXY( x, y, rowLabel );
			x = center.x;
			y = center.y;

			// Get the size
			Float groupSize = groupSizes.get( rowLabel );
			if (groupSize != null){
				// Get the color
				Color curColor = AgpGUIColors.getXYColor( xPosOri.get( rowLabel ) , yPosOri.get( rowLabel ) );
				float[] rgb=curColor.getColorComponents(null);

				// Rebuilds the grid color with alpha 1 so the circle is opaque.
				curColor = new Color(rgb[0],rgb[1],rgb[2],1f);
				g2.setColor(curColor);

				// Size
				int radius = (int)Math.round( Math.sqrt( groupSize ) * circleScale );

				g2.drawOval((x-radius),(y-radius),2*radius,2*radius);
				g2.fillOval((x-radius),(y-radius),2*radius,2*radius);
				// From here on the map holds the drawn radius
				groupSizes.put( rowLabel, (float)radius );
			}

		}

		Vector<QueryRecord> agpQueryRecords = new Vector<QueryRecord>( nGroup );

		double curScale = g2.getTransform().getScaleX();
		// Stroke widths are a percentage of the smaller panel side, turned into logical units. An
		// 800 by 600 panel has scale 800/1020 ≈ 0.784, so 600/0.784 ≈ 765, and 2 % of that is
		// about 15.3.
		Double maxWidth = ( Math.min( getSize().getWidth(), getSize().height ) / curScale ) * userOptions.getDouble( "Max. Display Width %" ) / 100.0 ;
		Double minWidth = ( Math.min( getSize().getWidth(), getSize().height ) / curScale ) * userOptions.getDouble( "Min. Display Width %" ) / 100.0 ;

		// Disable dash pattern
		StrokeUtilities.setDashPattern( null );
		// Stored so the flow map library can read absolute widths from userOptions.
		userOptions.putDouble("Max. Display Width", maxWidth);
		userOptions.putDouble("Min. Display Width", minWidth);

		Vector<String> flows = new Vector< String >();
		// Now go by the keys again
		for( int iRow=0; iRow<ADC.getViewDimLen(1); iRow++ ){

			// Get the labels
			String rowLabel = ADC.getKeySelRaw( 1, iRow );
			// Get Position
			Integer xR = xPos.get( rowLabel );
			if (xR == null) continue;

			Integer yR = yPos.get( rowLabel );

			// Calculate the src-point
			Point srcPoint = shiftXY( xR, yR, rowLabel );
			// Created lazily, so rows without any qualifying flow add no record.
			AgpQueryRecord agpQueryRecord=null;
			for( int iCol=0; iCol<ADC.getViewDimLen(3); iCol++ ){

				// Get the labels
				String colLabel = ADC.getKeySelRaw( 3, iCol );
				float curValue = ((Float)ADC.getValue()).floatValue();
				Integer x = xPos.get( colLabel );
				Integer y = yPos.get( colLabel );
				if( x == null ) continue;

				Point destPoint = shiftXY( x, y, colLabel );

				// Only positive values between two distinct positioned groups become flows.
				if( curValue > 0  && !colLabel.equals( rowLabel ) && x!=null ){

					// Lazy Compute the Record
					if( agpQueryRecord == null ){
						agpQueryRecord = new AgpQueryRecord( iRow, 0);
						// Put source
						agpQueryRecord.addSource( rowLabel, srcPoint, groupSizes.get( rowLabel ) != null ? (double) groupSizes.get( rowLabel ) : 0.0 );
					}


					if( groupSizes.get( colLabel ) != null ){
						// Modify the destPoint to be at the boundary of the circle.
						// at = destPoint + (srcPoint- destPoint) * groupSizes.get( colLabel )
						double distr = groupSizes.get( colLabel ) / Math.sqrt( (destPoint.getX() - srcPoint.getX() ) * (destPoint.getX() - srcPoint.getX() ) + ( destPoint.getY() - srcPoint.getY() )* (destPoint.getY() - srcPoint.getY() ) ) ;
						// distr is the target radius divided by the source-target distance, and
						// moving that fraction toward the source lands on the circle's edge. With
						// source (0,0), target (300,400) and radius 50, the distance is 500, distr
						// is 0.1, and the new target is (270,360).
						destPoint.setLocation( destPoint.getX() +  (srcPoint.getX() - destPoint.getX() ) * distr,
								destPoint.getY() + (srcPoint.getY()  - destPoint.getY() ) * distr  );
					}

					// The flow value doubles as the max value; the second value is NaN.
					agpQueryRecord.addDest( colLabel, destPoint, curValue, Float.NaN, curValue );
					flows.add( colLabel );
					flows.add( rowLabel );

				}
			}

			if(agpQueryRecord!=null){
				agpQueryRecord.done();
				agpQueryRecords.add( agpQueryRecord );
			}
		}

		for (QueryRecord queryRecord : agpQueryRecords) {
			if (queryRecord != null){
				// Each record is laid out and drawn on its own. Globals.currentColor is set to the
				// source group's grid color before updateDisplay, which also receives the full
				// record list.
				Graph graph = AgpFlowMap.createNodes(queryRecord, userOptions);

				String srcLabel = queryRecord.getSourceName();
				Color curColor = AgpGUIColors.getXYColor( xPosOri.get( srcLabel ), yPosOri.get( srcLabel ) );
				Globals.currentColor = curColor;
                AgpFlowMap.updateDisplay(graph, userOptions, queryRecord, agpQueryRecords, g2);
			}
		}

	}

	/**
	 * Number of grid columns and rows, each one past the largest index loadPosition has seen.
	 */
	int nXPos, nYPos;
	/**
	 * Grid indices per key from loadPosition; xPos and yPos hold the logical centers that fill
	 * computes from them.
	 */
	private HashMap<String, Integer> xPosOri;
	private HashMap<String, Integer> yPosOri;
	private HashMap<String, Integer> xPos;
	private HashMap<String, Integer> yPos;

	/**
	 * Adds each key of view dimension dim that has both an x and a y index (-1 means none) to the
	 * position maps and logs the others. Returns whether any key was added, and false when there
	 * are no table definitions. It appends to maps that fill has just cleared.
	 */
	public boolean loadPosition(int dim){

		AgpXMLTablesDef tableDefs = ADC.getAgpXMLTablesDef();
		if( tableDefs==null )
			return false;

		boolean found = false;

		for( int iEle=0; iEle<ADC.getViewDimLen(dim); iEle++ ){
			String rowLabel = ADC.getKeySel( dim, iEle );

			Integer curXPos = tableDefs.getXPos( rowLabel );
			if( curXPos!=-1 ){

				Integer curYPos = tableDefs.getYPos( rowLabel );
				if( curYPos!=-1 ){
					yPosOri.put( rowLabel, curYPos );
					xPosOri.put( rowLabel, curXPos );
					// A key at index 2 raises the count to at least 3.
					nXPos = Math.max( nXPos, curXPos+1 );
					nYPos = Math.max( nYPos, curYPos+1 );
					found = true;
				}else{
					System.out.println("rowLabel "+rowLabel+" not found in Y");
				}
			}else{
				System.out.println("rowLabel "+rowLabel+" not found in X");
			}
		}
		return found;
	}


	@Override
	public void paint(Graphics g) {
		// Paints over the whole bounds from origin 0,0, then draws children on top.
		Rectangle r = getBounds();
		fill(g, 0, 0, r.width, r.height);
		super.paintChildren(g);
	}

	private static final long serialVersionUID = 1L;

	private UserOptions userOptions = new UserOptions();
	double sx;
	double sy;
	AgpDataView ADVTparent;
	@Override
	public void paintImmediately(int x, int y, int w, int h) {
		// Uses a fresh Graphics from getGraphics and disposes it at the end; the region's offset
		// and size feed fill's translate and scale.
		Graphics g = getGraphics();
		fill(g, x, y, w, h);
		super.paintChildren(g);
		g.dispose();
	}

	/**
	 * Nudges a point off its band center. x moves left by xMaxp/(20*(nYPos+0.5)*d), where d is the
	 * row's distance from the middle row nYPos/2, and y moves up the same way by column distance;
	 * the middle row or column stays put. With nYPos = 3, row 0 shifts x by -14.29, so 100 becomes
	 * 85 after truncation. The label must be in both position maps.
	 */
	public Point shiftXY( int x, int y, String label ){

		if( nYPos/2 != yPosOri.get( label ) )
			x += -(xMaxp) / ( 20.*(nYPos+.5) * Math.abs( nYPos/2 - yPosOri.get( label ) ) );
		if( nXPos/2 != xPosOri.get( label ) )
			y += -(yMaxp) / ( 20.*(nXPos+.5) * Math.abs( nXPos/2 - xPosOri.get( label ) ) );

		return new Point( x, y );
	}

}
