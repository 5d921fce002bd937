/*
 * Wraps one source and its destinations as flow map query rows carrying positions and values. The
 * constructor builds the seven-column schema and a direct position layout. Callers then call
 * addSource once, addDest for each destination, and done to close the rows.
 */
package de.brisavia.map;

import edu.stanford.hci.flowmap.db.QueryRecord;
import edu.stanford.hci.flowmap.db.QueryRow;
import edu.stanford.hci.flowmap.db.RowSchema;
import edu.stanford.hci.flowmap.layout.DirectPositionLayout;
import edu.stanford.hci.flowmap.layout.PositionLayout;
import edu.stanford.hci.flowmap.model.Globals;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Query with one source row and one flow row per destination, all sharing a seven-column schema.
 */
public class AgpQueryRecord extends QueryRecord {
	private static final long serialVersionUID = 1L;
	public RowSchema agpRowSchema;
	PositionLayout posLayout;
	QueryRow srcRow, destRow;
	int iReg, iCol;

	/**
	 * Create an empty Query
	 */
	AgpQueryRecord(int iReg, int iCol ){
		super();
		this.iReg = iReg;
		this.iCol = iCol;

		// create layout but without input information
		posLayout = new DirectPositionLayout( new Dimension( 1200, 1200) );
		// These are static flags on Globals, so building any record turns edge routing on and
		// layout adjustment off for every record, not just this one.
		Globals.runNodeEdgeRouting = true;
		Globals.useLayoutAdjustment = false;

		agpRowSchema = new RowSchema();
		final String[] sNames = { "Name", "X", "Y", "Value", "MaxValue",  "CircleSize", "ScndValue" };
		// Only Name is marked 1; layout column mappings count from 1, so Name is column 1 and
		// ScndValue column 7.
		int[] iDefaultColumns = { 1, 0, 0, 0, 0, 0, 0 };

		for (int i = 0; i < sNames.length; i++) {
			agpRowSchema.addSchema(sNames[i], iDefaultColumns[i]);
			posLayout.setColumnMapping(i + 1, sNames[i], agpRowSchema);
		}

		this.setRowSchema(agpRowSchema);
		agpRowSchema.setPositionLayout(posLayout);
	}


	/**
	 * Identity by default, so point coordinates pass through unchanged unless the setters are
	 * used.
	 */
	private double scaleX = 1.;
	private double scaleY = 1.;

	private double translateX = 0.;
	private double translateY = 0.;

	public void setScaleX( double scaleX ){ this.scaleX = scaleX;	}
	public void setScaleY( double scaleY ){ this.scaleY = scaleY;	}
	public void setTranslateX( double translateX ){ this.translateX = translateX;	}
	public void setTranslateY( double translateY ){ this.translateY = translateY;	}

	public boolean addSource(String source, Point sourcePoint, Double size ) {

		srcRow = new QueryRow(agpRowSchema, getId());
		srcRow.setInfo(agpRowSchema.getDefaultNameId(), source);

		// Coordinates are written only when the layout reports that sources have positions.
		if (posLayout.doesSrcHavePosition())
			addPoint(srcRow, sourcePoint);

		// Zero value, only needed to create the source
		srcRow.setInfo("Value", 0.);
		srcRow.setInfo("MaxValue", 0.);
		srcRow.setInfo("CircleSize", size );

		setSourceRow(srcRow);
		return true;
	}


	public boolean addDest(String dest, Point destPoint, float value, float scndValue, float maxValue ) {
		destRow = new QueryRow(agpRowSchema, getId());
		// Each call adds a new flow row; destRow keeps only the last one.
		addFlowRow(destRow);

		addPoint(destRow, destPoint);
		destRow.setInfo(agpRowSchema.getDefaultNameId(), dest);

		destRow.setInfo(agpRowSchema.getDefaultValueId(), (double) value);
		destRow.setInfo(agpRowSchema.getScndValueId(), (double) scndValue);
		destRow.setInfo(agpRowSchema.getDefaultMaxValueId(), (double) maxValue);

		return true;
	}

	private void addPoint(QueryRow row, Point point) {
		// Translation comes before scaling: with translateX 10 and scaleX 2, x = 5 becomes 30.
		row.setInfo(agpRowSchema.getDefaultX(), (translateX + point.x) * scaleX );
		row.setInfo(agpRowSchema.getDefaultY(), (translateY + point.y) * scaleY);
	}



	public void done() {
		this.rowsDone();
	}

}
