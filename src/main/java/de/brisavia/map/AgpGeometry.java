/*
 * Holds a map layer of regions and their features (polygons, rectangles, point labels and line
 * strings) in flat coordinate arrays, and reads or writes it in a binary stream format. A layer is
 * either built with addRegion and addPolygon and then written by outputNew, or filled as a whole
 * by load from a stream or a zipped file. Each feature owns a run of slots in xPoints/yPoints
 * starting at startPnt, and the run length, the sign of its scaler and an optional two-slot header
 * decide how that run is read. Region ids and names sit in shared character buffers indexed by
 * position tables. Loading reports progress to observers.
 */
package de.brisavia.map;

import de.brisavia.utils.AgpMinMax;

import java.applet.Applet;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Observable;
import java.util.zip.ZipInputStream;

public class AgpGeometry extends Observable {

	/**
	 * Set by load when any feature has exactly one point.
	 */
	private boolean hasPointLabel;

	/**
	 * Largest and smallest absolute scaler among single-point features, found by load; these are
	 * only meaningful when scalers are present.
	 */
	private float maxScale;

	private float minScale;

	/**
	 * Per-slot x values; in raster mode after load each slot holds a cell index instead, from
	 * which getxPoint and getyPoint derive both coordinates.
	 */
	private int xPoints[];

	/**
	 * Per-slot y values; load does not allocate it for rasters. In a polygon's second header slot
	 * it holds -1 for a hole and 0 otherwise.
	 */
	private int[] yPoints;

	private int nPnt;

	int nPol;

	/**
	 * Compressed mode only: maps each region to its entry in regNamePos, so consecutive regions
	 * sharing a name prefix share one entry.
	 */
	private int[] ptrToRegName;

	int nCharRegIds = 0;

	private String regIdBuffer;

	/**
	 * Start offset of each region id in regIdBuffer, with a closing entry nCharRegIds added by
	 * load so that entry iReg+1 ends id iReg.
	 */
	int regIdPos[];

	private int nCharRegNames = 0;

	/**
	 * One-based start offsets into the name buffer; a negative entry means the region id was cut
	 * off the name, and getRegName appends it again.
	 */
	private int[] regNamePos;

	private String regNameBuffer;

	/**
	 * Cell edge length in coordinate units; a positive value switches on raster mode.
	 */
	private int rasterSize;

	/**
	 * Cells per raster column, (h + rasterSize) / rasterSize; for example h 95 and rasterSize 10
	 * give 10.
	 */
	private int nY = 0;

	/**
	 * While features are added, w and h hold the largest x and y seen; outputNew turns them into
	 * width and height by subtracting the origin, so it must run only once per built geometry.
	 */
	public int oriX, oriY, w, h;

	private float[] scalers;

	/**
	 * Index of each feature's first slot; entry nPol is set to nPnt by outputNew and load, so the
	 * run length of the last feature can be taken as a difference.
	 */
	private int[] startPnt;

	private boolean isRaster = false;

	private boolean hasScalers = false;

	boolean compress = false;
	
	/**
	 * false in the new format, where each polygon has its own scaler
	 */
	boolean scalerPerRegion = true;

	private int nReg;

	private int[] polToReg;

	private String[] regIds;

	/**
	 * Name text collected by addRegion, written by outputNew when no names were set through
	 * setRegName.
	 */
	StringBuffer regNames;

	public int getRegion(int iPol) {
		return polToReg[iPol];
	}

	public void setRegion(int iPol, int iReg) {
		polToReg[iPol] = iReg;
	}

	@Override
	public void finalize() {
		polToReg = null;
		regIds = null;
		regNames = null;
		regNamePos = null;
		regIdPos = null;
		regNameBuffer = null;
		xPoints = null;
		yPoints = null;
	}

	/**
	 * If the table is null, as after load, the first call copies every id out of regIdBuffer so
	 * the table written by outputNew is complete.
	 */
	public void setRegId(String regId, int iReg) {
		if (regIds == null) {
			regIds = new String[nReg];
			for (int jReg = 0; jReg < nReg; jReg++) {
				regIds[jReg] = getRegId(jReg);
			}
		}
		regIds[iReg] = regId;
	}

	String[] regNameStrings = null;

	/**
	 * Collects replacement names for outputNew, which then writes these in place of the buffered
	 * names; getRegName does not read them. The first call copies all current names.
	 */
	public void setRegName(String regName, int iReg) {
		if (regNameStrings == null) {
			regNameStrings = new String[nReg];
			for (int jReg = 0; jReg < nReg; jReg++) {
				regNameStrings[jReg] = getRegName(jReg);
			}
		}
		regNameStrings[iReg] = regName;
	}

	public String getRegIdToPol(int iPol) {
		return getRegId(polToReg[iPol]);
	}

	public String getRegNameToPol(int iPol) {
		return getRegName(polToReg[iPol]);
	}

	public int getnReg() {
		return nReg;
	}

	public int getnPol() {
		return nPol;
	}

	public void removeRegNames() {
		regNamePos = null;
		regNameBuffer = null;
		nCharRegNames = 0;
	}

	/**
	 * The sign only marks line strings, so the magnitude is returned.
	 */
	public float getScaler(int iPol) {
		return Math.abs(scalers[iPol]);
	}

	public void setScaler(int iPol, float f) {
		scalers[iPol] = f;
	}

	public int getStartPoint(int iPol) {
		return startPnt[iPol];
	}

	/**
	 * <p>
	 * returns the AWT polygon representation of the agp polygon if available
	 * </p>
	 * <p>
	 * <strong>Please note that line strings are not returned by this
	 * function as they are represented by a negative scaler</strong>
	 * </p>
	 * <p>
	 * Instead use {@link #isLineString(int)} to find out the type of the
	 * poylgon and {@link #getBounds(int)} to get the bounding rectangle
	 * </p>
	 */
	public Polygon getPolygon(int iPol) {
		// Points and line strings have no AWT form here.
		int nPoints = getnPoints(iPol);
		if (nPoints == 1) {
			return null;
		}
		if (scalers[iPol] < 0) {
			return null;
		}
		// A two-slot run holds a rectangle's min and max corner, expanded here into its four
		// corners.
		if (nPoints == 2) {
			int[] x = new int[4];
			int[] y = new int[4];
			int k = startPnt[iPol];
			x[0] = getxPoint(k);
			y[0] = getyPoint(k);
			x[1] = getxPoint(k + 1);
			y[1] = getyPoint(k);
			x[2] = getxPoint(k + 1);
			y[2] = getyPoint(k + 1);
			x[3] = getxPoint(k);
			y[3] = getyPoint(k + 1);
			Polygon p = new Polygon(x, y, 4);
			x = null;
			y = null;
			return p;
		} else {
			int[] x = new int[nPoints];
			int[] y = new int[nPoints];

			// Offset by 2 to skip the centroid and area header slots.
			for (int i = 2; i < nPoints + 2; i++) {
				int k = startPnt[iPol] + i;
				x[i - 2] = getxPoint(k);
				y[i - 2] = getyPoint(k);
			}
			Polygon p = new Polygon(x, y, nPoints);
			x = null;
			y = null;
			return p;
		}
	}

	public int getnPoints(int iPol) {
		// Run length minus the two header slots for a polygon; points, rectangles and line strings
		// have no header. For example, a polygon run of 6 slots holds 4 vertices.
		int nPoints = startPnt[iPol + 1] - startPnt[iPol];
		if (nPoints > 2 && !isLineString(iPol))
			nPoints -= 2;
		return nPoints;
	}

	/**
	 * returns true if this polygon is a hole
	 */
	public boolean isHole(int iPol) {
		if (isRaster)
			return false;
		if (getnPoints(iPol) == 1)
			return false;
		// The second header slot carries the hole flag set in addPolygon.
		if (yPoints[startPnt[iPol] + 1] == -1)
			return true;
		return false;
	}

	/**
	 * returns true if this is a line string (represented by a negative scaler)
	 */
	public boolean isLineString(int iPol) {
		if (scalers[iPol] < 0) {
			return true;
		}
		return false;
	}

	public float getArea(int iPol) {
		int iPnt = startPnt[iPol];
		float area;
		if (getnPoints(iPol) == 1) {
			area = 0;
		} else if (getnPoints(iPol) == 2) {
			// Rectangle area from its two corners; (0,0) and (10,6) give 60.
			area = (float) (getxPoint(iPnt + 1) - getxPoint(iPnt))
					* (getyPoint(iPnt + 1) - getyPoint(iPnt));
		} else {
			if (!Float.isNaN(xPoints[iPnt + 1])) {
				// a negative entry holds the bits of the negated float area (see addPolygon)
				area = xPoints[iPnt + 1] < 0 ? -Float.intBitsToFloat(xPoints[iPnt + 1]) : xPoints[iPnt + 1];
			} else {
				area = 0;
			}
		}
		return area;
	}

	public int getxPoint(int iPnt) {
		if (isRaster) {
			// Raster slots hold a cell index counted column by column: with nY 10 and rasterSize
			// 10, cell 23 lies in column 2 and row 3, so x is oriX + 20 and y is oriY + 30.
			return xPoints[iPnt] / nY * rasterSize + oriX;
		} else {
			return xPoints[iPnt];
		}
	}

	public int getyPoint(int iPnt) {
		if (isRaster) {
			return xPoints[iPnt] % nY * rasterSize + oriY;
		} else {
			return yPoints[iPnt];
		}
	}

	/**
	 * Result of the last getCentroid call, reused while the same feature is asked for; callers get
	 * this shared Point, which the next call for another feature overwrites.
	 */
	Point center = new Point();

	int oldPoint = -1;

	public Point getCentroid(int iPol) {
		int iPnt = startPnt[iPol];
		if (iPnt == oldPoint)
			return center;
		oldPoint = iPnt;
		// The first slot is a polygon's stored centroid, the point itself, or the first vertex of
		// a line string or rectangle.
		center.x = getxPoint(iPnt);
		center.y = getyPoint(iPnt);
		// For a rectangle, the midpoint of its corners is used; (0,0) and (10,6) give (5,3).
		if (getnPoints(iPol) == 2) {
			int x1, y1;
			x1 = getxPoint(iPnt + 1);
			y1 = getyPoint(iPnt + 1);
			center.x = (x1 + center.x) / 2;
			center.y = (y1 + center.y) / 2;
		}
		return center;
	}

	public int getCentroidX(int iPol) {
		return getCentroid(iPol).x;
	}

	public int getCentroidY(int iPol) {
		return getCentroid(iPol).y;
	}

	public String getRegId(int iReg) {
		// Needs regIdPos and regIdBuffer, which only load fills.
		return regIdBuffer.substring(regIdPos[iReg], regIdPos[iReg + 1]);
	}

	public String getRegName(int iReg) {
		if (regNameBuffer == null)
			return null;
		int jReg;
		// In compressed files several regions share one name entry.
		if (compress) {
			jReg = ptrToRegName[iReg];
		} else {
			jReg = iReg;
		}
		// Offsets are one-based and their sign is a flag, hence the abs and minus one; the next
		// entry, or the closing entry added by load, gives the end.
		int start = Math.max(0, Math.abs(regNamePos[jReg]) - 1);
		int end = Math.abs(regNamePos[jReg + 1]) - 1;
		if (end < 0 || start < 0) {
			System.out.println(jReg + " start " + start + " end " + end + " "
					+ getRegId(iReg));
		}
		String cur = regNameBuffer.substring(start, end);
		// For example, region id 12 with the stored prefix "Town " yields "Town 12".
		if (regNamePos[jReg] < 0) {
			return cur + getRegId(iReg);
		} else {
			return cur;
		}
	}

	/**
	 * <p>
	 * can be used to get the bounding rectangle of a polygon
	 * </p>
	 * <p>
	 * The extent of the whole geometry is held in
	 * {@link #oriX}, {@link #oriY}, {@link #w}, {@link #h}
	 * </p>
	 */
	public Rectangle getBounds(int iPol) {
		int x, y, w, h;
		// Uses the raw run length, so a two-slot rectangle is read as its corners.
		if (startPnt[iPol + 1] - startPnt[iPol] == 2) {
			x = getxPoint(startPnt[iPol]);
			y = getyPoint(startPnt[iPol]);
			w = getxPoint(startPnt[iPol] + 1) - x;
			h = getyPoint(startPnt[iPol] + 1) - y;
			return new Rectangle(x, y, w, h);
		} else {
			int xo1 = Integer.MAX_VALUE;
			int yo1 = Integer.MAX_VALUE;
			int xo2 = Integer.MIN_VALUE;
			int yo2 = Integer.MIN_VALUE;
			// Polygon runs begin with two header slots that are not vertices, so the scan skips
			// them.
			int first = startPnt[iPol + 1] - startPnt[iPol] == 1 || isLineString(iPol)
					? startPnt[iPol] : startPnt[iPol] + 2;
			for (int iPnt = first; iPnt < startPnt[iPol + 1]; iPnt++) {
				x = getxPoint(iPnt);
				y = getyPoint(iPnt);
				xo1 = Math.min(xo1, x);
				xo2 = Math.max(xo2, x);
				yo1 = Math.min(yo1, y);
				yo2 = Math.max(yo2, y);
			}
			return new Rectangle(xo1, yo1, xo2 - xo1, yo2 - yo1);
		}
	}

	/**
	 * The arrays stay null until load allocates them.
	 */
	public AgpGeometry() {
		this.nPol = 0;
		this.nReg = 0;
		this.nPnt = 0;
		this.oldPoint = -1;
		this.nCharRegIds = 0;
		this.nCharRegNames = 0;
	}

	/**
	 * Same as the full constructor with rectangle simplification switched on.
	 */
	public AgpGeometry(int mReg, int mPol, int mPoints, int rasterSize,
			boolean hasScalers, boolean compress) {
		this.initialize(mReg, mPol, mPoints, rasterSize, hasScalers, compress,
				true);
	}

	public AgpGeometry(int mReg, int mPol, int mPoints, int rasterSize,
			boolean hasScalers, boolean compress, boolean simplifyRectangles) {
		this.initialize(mReg, mPol, mPoints, rasterSize, hasScalers, compress,
				simplifyRectangles);
	}

	private boolean simplifyRectangles = true;

	/**
	 * Allocates room for at most mReg regions, mPol features and mPoints slots; adding beyond
	 * these fails with an index error. The extent starts inverted so that the first added feature
	 * sets it.
	 */
	private void initialize(int mReg, int mPol, int mPoints, int rasterSize,
			boolean hasScalers, boolean compress, boolean simplifyRectangles) {
		this.simplifyRectangles = simplifyRectangles;
		this.xPoints = new int[mPoints];
		this.yPoints = new int[mPoints];
		startPnt = new int[mPol + 1];
		polToReg = new int[mPol + 1];
		regIds = new String[mReg];
		regNames = new StringBuffer();
		scalers = new float[mPol + 1];
		this.nPol = 0;
		this.nReg = 0;
		this.nPnt = 0;
		this.oldPoint = -1;
		this.oriX = Integer.MAX_VALUE;
		this.oriY = Integer.MAX_VALUE;
		this.w = Integer.MIN_VALUE;
		this.h = Integer.MIN_VALUE;
		this.nCharRegIds = 0;
		this.nCharRegNames = 0;
		this.compress = compress;
		if (compress) {
			this.ptrToRegName = new int[mReg];
		}
		this.setHasScalers(hasScalers);
		if (rasterSize > 0)
			this.isRaster = true;
		this.rasterSize = rasterSize;
		regNamePos = new int[mReg];
	}

	public void addPolygon(AgpPolygon p) {
		// startPnt and polToReg are written before it is known whether the feature is kept; a
		// dropped feature is overwritten by the next one.
		startPnt[nPol] = nPnt;
		polToReg[nPol] = p.getIReg();
		boolean isLineString = p.isLineString();
		// A negated scaler marks a line string for every reader of scalers.
		if (isLineString) {
			scalers[nPol] = -p.getScaler();
		} else {
			scalers[nPol] = p.getScaler();
		}
		if (isLineString) {
			setHasScalers(true);
		}

		Rectangle r = p.getP().getBounds();
		// Shapes of zero width or height are dropped (nPol is not advanced) unless they are single
		// points or line strings.
		if (!((r.width == 0 || r.height == 0) && p.getP().npoints != 1)
				|| isLineString) {
			if (!isLineString) {
				// Line strings do not widen the extent.
				oriX = Math.min(oriX, r.x);
				oriY = Math.min(oriY, r.y);
				w = Math.max(w, r.width + r.x);
				h = Math.max(h, r.height + r.y);
			}
			if (isLineString) {
				for (int jPnt = 0; jPnt < p.getP().npoints; jPnt++) {
					xPoints[nPnt] = p.getP().xpoints[jPnt];
					yPoints[nPnt] = p.getP().ypoints[jPnt];
					nPnt++;
				}
			} else {
				// A five-point ring that is not a hole is kept as just its bounding-box corners,
				// giving a two-slot run.
				if ((p.getP().npoints == 5) && simplifyRectangles && !p.isHole()) {
					xPoints[nPnt] = r.x;
					yPoints[nPnt] = r.y;
					xPoints[nPnt + 1] = r.width + r.x;
					yPoints[nPnt + 1] = r.height + r.y;
					nPnt += 2;
				} else {
					if (p.getP().npoints != 1) {
						// Polygon header: the centroid first, then the area bits with the hole
						// flag.
						xPoints[nPnt] = (int) p.centroidX;
						yPoints[nPnt] = (int) p.centroidY;
						nPnt++;
						// as float bits, negated to tell them from the int areas of older files
						xPoints[nPnt] = Float.floatToIntBits(-p.area);
						yPoints[nPnt] = 0;
						if (p.isHole())
							yPoints[nPnt] = -1;
						nPnt++;
					} else {
						xPoints[nPnt] = r.x;
						yPoints[nPnt] = r.y;
						nPnt++;
					}
					// The last input vertex is not stored.
					for (int jPnt = 0; jPnt < p.getP().npoints - 1; jPnt++) {
						xPoints[nPnt] = p.getP().xpoints[jPnt];
						yPoints[nPnt] = p.getP().ypoints[jPnt];
						nPnt++;
					}
				}
			}
			nPol++;
		}
	}

	String oldRegId = null;

	String oldRegName = null;

	int lastRegIdPos = 0;

	int lastRegNamePos = 0;

	private boolean hasLineStrings = false;

	/**
	 * When the name contains the id (last occurrence) after its first character, only the text
	 * before it is stored and the position is negated, so getRegName restores the id; id A1 with
	 * name "Dist A1" stores "Dist ".
	 */
	public void addRegion(String regId, String regName) {
		regIds[nReg] = regId;
		nCharRegIds += regId.length();
		int index = regName.lastIndexOf(regId);
		// Compressed: a prefix equal to the previously stored one is not appended again, and
		// region nReg points at the latest entry; "Dist A1" followed by "Dist A2" both map to
		// entry 0.
		if (compress) {
			String testName;
			if (index > 0) {
				testName = regName.substring(0, index);
			} else {
				testName = regName;
			}
			if (!testName.equals(oldRegName)) {
				regNames.append(testName);
				oldRegName = testName;
				if (index > 0) {
					regNamePos[lastRegNamePos] = -(nCharRegNames + 1);
				} else {
					regNamePos[lastRegNamePos] = nCharRegNames + 1;
				}
				nCharRegNames += testName.length();
				lastRegNamePos++;
			}
			ptrToRegName[nReg] = lastRegNamePos - 1;
		} else {
			if (index > 0) {
				regNamePos[nReg] = -(nCharRegNames + 1);
				nCharRegNames += index;
				regNames.append(regName.substring(0, index));
			} else {
				regNamePos[nReg] = nCharRegNames + 1;
				regNames.append(regName);
				nCharRegNames += regName.length();
			}
		}
		nReg++;
	}

	/**
	 * Changes the stored compress flag before writing, so later writes use it too.
	 */
	public int output(DataOutputStream bw, boolean compress) {
		this.compress = compress;
		return output(bw);
	}

	public int output(DataOutputStream bw) {
		return outputNew(bw, false);
	}

	public int outputNew(DataOutputStream bw, boolean newFormat) {
		// Closes the startPnt table so that the last run length can be computed.
		this.startPnt[nPol] = nPnt;
		// Converts the max corner into width and height; calling outputNew again would subtract
		// the origin a second time.
		w = w - oriX;
		h = h - oriY;
		if (isRaster) {
			nY = (h + rasterSize) / rasterSize;
		}
		try {
			// A negative region count tells load that names are compressed; a negative feature
			// count tells it that scalers are stored per feature.
			if (compress) {
				bw.writeInt(-nReg);
			} else {
				bw.writeInt(nReg);
			}
			if (newFormat) {
				bw.writeInt(-nPol);
			} else {
				bw.writeInt(nPol);
			}
			bw.writeInt(nPnt);

			bw.writeBoolean(isRaster);
			bw.writeInt(rasterSize);
			bw.writeInt(oriX);
			bw.writeInt(oriY);
			bw.writeInt(w);
			bw.writeInt(h);
			if (compress) {
				for (int iReg = 0; iReg < nReg; iReg++) {
					bw.writeInt(ptrToRegName[iReg]);
				}
				// The number of name entries written is one past the last region's pointer, as
				// addRegion hands entries out in order.
				lastRegNamePos = ptrToRegName[nReg - 1] + 1;
			} else {
				lastRegNamePos = nReg;
			}
			nCharRegIds = 0;
			for (int iReg = 0; iReg < nReg; iReg++) {
				nCharRegIds += regIds[iReg].length();
			}
			bw.writeInt(nCharRegIds);
			int iPos = 0;
			// Id offsets are zero-based; each id ends at the next offset or at the total.
			for (int iReg = 0; iReg < nReg; iReg++) {
				bw.writeInt(iPos);
				iPos += regIds[iReg].length();
			}
			for (int iReg = 0; iReg < nReg; iReg++) {
				// writeBytes keeps only the low eight bits of each char.
				bw.writeBytes(regIds[iReg]);
			}
			// Names set through setRegName are written plain, one entry per region with one-based
			// positive offsets, so no region id is re-appended on load.
			if (regNameStrings != null) {
				nCharRegNames = 0;
				for (int iReg = 0; iReg < nReg; iReg++) {
					nCharRegNames += regNameStrings[iReg].length();
				}
				bw.writeInt(nCharRegNames);
				iPos = 0;
				for (int iReg = 0; iReg < nReg; iReg++) {
					bw.writeInt(iPos + 1);
					iPos += regNameStrings[iReg].length();
				}
				for (int iReg = 0; iReg < nReg; iReg++) {
					bw.writeBytes(regNameStrings[iReg]);
				}

			} else {
				bw.writeInt(nCharRegNames);
				for (int iReg = 0; iReg < lastRegNamePos; iReg++) {
					bw.writeInt(regNamePos[iReg]);
				}
				bw.writeBytes(regNames.substring(0, nCharRegNames));
			}

			bw.writeBoolean(isHasScalers());
			if (isHasScalers()) {
				// The new format has one scaler per feature; the old format writes nReg values
				// indexed by region.
				if (newFormat) {
					System.out.println("Write out new format");
					for (int iPol = 0; iPol < this.nPol; iPol++) {
						bw.writeFloat(scalers[iPol]);
					}
				} else {
					for (int iReg = 0; iReg < this.nReg; iReg++) {
						bw.writeFloat(scalers[iReg]);
					}
				}
			}
			for (int iPol = 0; iPol < this.nPol; iPol++) {
				bw.writeInt(polToReg[iPol]);
			}
			for (int iPol = 0; iPol < this.nPol; iPol++) {
				int nPoints = startPnt[iPol + 1] - startPnt[iPol];
				int pointsToWrite = nPoints;
				// point counts above the short range are split into chunks
				while (pointsToWrite > Short.MAX_VALUE) {
					bw.writeShort(Short.MAX_VALUE);
					pointsToWrite -= Short.MAX_VALUE;
				}
				// For example, 70000 slots are written as 32767, 32767 and 4466; load keeps
				// reading while it sees 32767 and sums the parts.
				bw.writeShort(pointsToWrite);
				int iPnt = startPnt[iPol];
				float scaler;
				if (newFormat) {
					scaler = scalers[iPol];
				} else {
					scaler = scalers[polToReg[iPol]];
				}
				// Header of a polygon run: the centroid, then the area bits from the second slot;
				// the hole flag is not written. Outside raster mode, line strings (negative
				// scaler) have no header.
				if (nPoints > 2) {
					if (isRaster) {
						// The centroid becomes a cell index: with oriX 100, oriY 200, rasterSize
						// 10 and nY 10, point (125, 237) gives 2 * 10 + 3 = 23, which reads back
						// as (120, 230).
						int iCell = (xPoints[iPnt] - oriX) / rasterSize * nY
								+ (yPoints[iPnt] - oriY) / rasterSize;
						bw.writeInt(iCell);
						iPnt++;
						bw.writeInt(xPoints[iPnt++]);
					} else if (scaler >= 0) {
						bw.writeInt(xPoints[iPnt]);
						bw.writeInt(yPoints[iPnt]);
						iPnt++;
						bw.writeInt(xPoints[iPnt++]);
					}
				}
				if (isRaster) {
					for (; iPnt < startPnt[iPol] + nPoints; iPnt++) {
						int iCell = (xPoints[iPnt] - oriX) / rasterSize * nY
								+ (yPoints[iPnt] - oriY) / rasterSize;
						bw.writeInt(iCell);
					}
				} else {
					for (; iPnt < startPnt[iPol] + nPoints; iPnt++) {
						bw.writeInt(xPoints[iPnt]);
						bw.writeInt(yPoints[iPnt]);
					}
				}
			}
		} catch (Exception e) {
			// Any failure closes the stream and yields -1; success yields 0.
			e.printStackTrace();
			System.err.println("Error in output" + bw);
			try {
				bw.close();
			} catch (Exception e2) {
			}
			return -1;
		}
		return 0;
	}

	public int load(String fileName, Applet applet) {
		// Looks the name up as a class resource, then relative to the applet code base, then as a
		// local file, and reads the first entry of that zip archive. Returns 1 for a null name or
		// any failure here, else the code from load(DataInputStream).
		if (fileName == null)
			return 1;
		DataInputStream bufr = null;
		ZipInputStream zi = null;
		try {
			URL url = this.getClass().getResource(fileName);
			if (url == null && applet != null) {
				url = new URL(applet.getCodeBase(), fileName);
			}
			if (url != null) {
				zi = new ZipInputStream(url.openStream());
			} else {
				zi = new ZipInputStream(new FileInputStream(fileName));
			}
			zi.getNextEntry();
			bufr = new DataInputStream(new BufferedInputStream(zi));
			int rc = this.load(bufr);
			bufr.close();
			return rc;
		} catch (Exception exc) {
			exc.printStackTrace();
			System.out.println(exc);
			if (zi != null) {
				try {
					zi.close();
				} catch (IOException e2) {
				}
			}
			return 1;
		}
	}

	public int load(DataInputStream in) {
		// Replaces the whole content from a stream written by outputNew; returns 0, or -1 after
		// closing the stream on bad counts, offsets outside their ranges or a read failure.
		boolean nonZeroScalerFound = false;
		hasPointLabel = false;
		hasLineStrings = false;
		this.scalerPerRegion = true;
		int nRect = 0;
		try {
			nReg = in.readInt();
			compress = false;
			if (nReg < 0) {
				compress = true;
				nReg = -nReg;
			}
			checkCount(nReg);
			nPol = in.readInt();
			if (nPol < 0) {
				scalerPerRegion = false;
				nPol = -nPol;
			}
			checkCount(nPol);

			nPnt = checkCount(in.readInt());
			isRaster = in.readBoolean();
			rasterSize = in.readInt();
			this.setChanged();
			this.setChanged();
			// Announces the progress range; the Integer notifications that follow move within it,
			// the last ones coming from updateProgressBar.
			this.notifyObservers(new AgpMinMax(0L, this.nReg * 4 + this.nPol));
			
			oriX = in.readInt();
			oriY = in.readInt();
			w = in.readInt();
			h = in.readInt();
			if (rasterSize > 0)
				isRaster = true;
			// The stored h is already a height, so nY matches the value used when writing.
			if (isRaster)
				nY = (h + rasterSize) / rasterSize;
			int nRegName = 0;
			if (compress) {
				ptrToRegName = new int[nReg];
				for (int iReg = 0; iReg < nReg; iReg++) {
					ptrToRegName[iReg] = in.readInt();
					checkRange(ptrToRegName[iReg], 0, nReg - 1);
				}
				// The number of entries in use is one past the last region's pointer, and every
				// pointer is then checked against that count, so the last region must hold the
				// highest pointer.
				nRegName = ptrToRegName[nReg - 1] + 1;
				for (int iReg = 0; iReg < nReg; iReg++) {
					checkRange(ptrToRegName[iReg], 0, nRegName - 1);
				}
			} else {
				nRegName = nReg;
			}
			nCharRegIds = checkCount(in.readInt());
			this.setChanged();
			this.notifyObservers(Integer.valueOf(this.nReg));
			regIdPos = new int[nReg + 1];
			for (int iReg = 0; iReg < nReg; iReg++) {
				regIdPos[iReg] = in.readInt();
				// Offsets must not decrease and must stay within the id text.
				checkRange(regIdPos[iReg], iReg > 0 ? regIdPos[iReg - 1] : 0,
						nCharRegIds);
			}
			regIdPos[nReg] = nCharRegIds;
			byte buf[] = new byte[nCharRegIds];
			in.readFully(buf, 0, nCharRegIds);
			regIdBuffer = new String(buf);
			buf = null;
			nCharRegNames = checkCount(in.readInt());
			regNamePos = new int[nRegName + 1];
			for (int iReg = 0; iReg < nRegName; iReg++) {
				regNamePos[iReg] = in.readInt();
				// Absolute offsets must not decrease; the closing entry nCharRegNames + 1 ends the
				// last name.
				checkRange(Math.abs(regNamePos[iReg]),
						iReg > 0 ? Math.abs(regNamePos[iReg - 1]) : 0,
						nCharRegNames + 1);
			}
			regNamePos[nRegName] = nCharRegNames + 1;
			this.setChanged();
			this.notifyObservers(Integer.valueOf(this.nReg * 2));
			buf = new byte[nCharRegNames];
			in.readFully(buf, 0, nCharRegNames);
			regNameBuffer = new String(buf);
			buf = null;
			this.setChanged();
			this.notifyObservers(Integer.valueOf(this.nReg * 2));

			xPoints = new int[nPnt];
			// Raster slots need no y array, since coordinates come from the cell index.
			if (isRaster == false) {
				yPoints = new int[nPnt];
			}

			startPnt = new int[nPol + 1];
			polToReg = new int[nPol + 1];
			scalers = new float[nPol + 1];
			float scalersOld[] = null;
			this.setHasScalers(in.readBoolean());
			if (this.isHasScalers()) {
				maxScale = Float.MIN_VALUE;
				minScale = Float.MAX_VALUE;
				// Old format: scalers are read per region and copied to each feature through
				// polToReg below.
				if (this.scalerPerRegion) {
					scalersOld = new float[nReg + 1];
					for (int iReg = 0; iReg < nReg; iReg++) {
						scalersOld[iReg] = in.readFloat();
						if (!Float.isNaN(scalersOld[iReg])
								&& scalersOld[iReg] < 0)
							hasLineStrings = true;
					}
				} else {
					for (int iPol = 0; iPol < nPol; iPol++) {
						scalers[iPol] = in.readFloat();
						if (!Float.isNaN(scalers[iPol]) && scalers[iPol] < 0)
							hasLineStrings = true;
					}
				}
			}
			polToReg = new int[nPol];
			for (int iPol = 0; iPol < nPol; iPol++) {
				polToReg[iPol] = in.readInt();
				checkRange(polToReg[iPol], 0, nReg - 1);
				if (scalerPerRegion && scalersOld != null) {
					scalers[iPol] = scalersOld[polToReg[iPol]];
				}

			}
			scalersOld = null;
			this.setChanged();
			this.notifyObservers(Integer.valueOf(this.nReg * 2));
			nPnt = 0;
			for (int iPol = 0; iPol < nPol; iPol++) {
				if (iPol % 10000 == 0) {
					updateProgressBar(iPol + this.nReg * 4);
				}
				// readShort is signed, so a negative count fails the range check; each count must
				// also fit the slots still free.
				int nReadPoints = in.readShort();
				int nPoints = nReadPoints;
				checkRange(nPoints, 0, xPoints.length - nPnt);
				while (nReadPoints == Short.MAX_VALUE) {
					nReadPoints = in.readShort();
					checkRange(nReadPoints, 0, Short.MAX_VALUE);
					nPoints += nReadPoints;
					checkRange(nPoints, 0, xPoints.length - nPnt);
				}
				startPnt[iPol] = nPnt;
				if (nPoints == 1) {
					hasPointLabel = true;
				} else {
					// Only features with more than one point decide whether scalers count as
					// present; see the end of the method.
					if (scalers[iPol] >= 0 && this.isHasScalers()) {
						nonZeroScalerFound = true;
					}
				}
				int iPnt = startPnt[iPol];
				// Header slots as written by outputNew; runs of one or two slots are points or
				// rectangles and have none.
				if (nPoints > 2) {
					if (isRaster) {
						xPoints[iPnt++] = in.readInt();
						xPoints[iPnt++] = in.readInt();
					} else if (scalers[iPol] >= 0) {
						xPoints[iPnt] = in.readInt();
						yPoints[iPnt++] = in.readInt();
						xPoints[iPnt++] = in.readInt();
					}
				} else {
					nRect++;
				}
				if (isRaster) {
					for (; iPnt < startPnt[iPol] + nPoints; iPnt++) {
						xPoints[iPnt] = in.readInt();
					}
				} else {
					for (; iPnt < startPnt[iPol] + nPoints; iPnt++) {
						xPoints[iPnt] = in.readInt();
						yPoints[iPnt] = in.readInt();
					}
					// The scale range covers single-point labels only.
					if (nPoints == 1 && this.isHasScalers()) {
						float curScale = Math.abs(scalers[iPol]);
						maxScale = Math.max(maxScale, curScale);
						minScale = Math.min(minScale, curScale);
					}
				}
				nPnt += nPoints;
			}
			startPnt[nPol] = nPnt;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Error in output" + in + " nPnt = " + nPnt);
			try {
				in.close();
			} catch (Exception e2) {
			}
			return -1;
		}
		// Scalers are kept only if some non-point feature has a non-negative one, so a file of
		// only point labels and line strings ends with hasScalers false.
		this.setHasScalers(nonZeroScalerFound);
		this.setChanged();

		// Boolean false and then a blank string signal the end of loading to observers.
		this.notifyObservers(Boolean.valueOf(false));
		this.setChanged();
		this.notifyObservers(" ");
		return 0;
	}

	protected void updateProgressBar(int newValue) {
		this.setChanged();
		this.notifyObservers(Integer.valueOf(newValue));
	}

	/**
	 * Accepts 0 to Integer.MAX_VALUE - 1.
	 */
	private static int checkCount(int count) throws IOException {
		checkRange(count, 0, Integer.MAX_VALUE - 1);
		return count;
	}

	private static void checkRange(int value, int min, int max)
			throws IOException {
		if (value < min || value > max) {
			throw new IOException("Value " + value + " outside " + min + ".."
					+ max);
		}
	}

	public void setHasScalers(boolean hasScalers) {
		this.hasScalers = hasScalers;
	}

	public boolean isHasScalers() {
		return hasScalers;
	}

	public boolean isHasPointLabel() {
		return hasPointLabel;
	}

	public float getMinScale() {
		return minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	/**
	 * True when load read a negative scaler.
	 */
	public boolean isHasLineStings() {
		return hasLineStrings;
	}
}
