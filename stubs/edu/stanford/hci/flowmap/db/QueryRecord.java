/*
 * Stand-in for the flow-map library's QueryRecord (edu.stanford.hci.flowmap.db), written from its
 * callers in de.brisavia.map; called members only. It holds one source row and its flow rows. It
 * is not the library's code.
 */
package edu.stanford.hci.flowmap.db;

import java.io.Serializable;
import java.util.Vector;

/**
 * The flows of one source: the source row and one row per destination.
 */
public class QueryRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private static int nextId = 0;

	private final int id;
	private RowSchema rowSchema;
	private QueryRow sourceRow;
	private final Vector<QueryRow> rows = new Vector<QueryRow>();
	private boolean done = false;

	public QueryRecord() {
		synchronized (QueryRecord.class) {
			id = nextId++;
		}
	}

	public int getId() {
		return id;
	}

	public void setRowSchema(RowSchema rowSchema) {
		this.rowSchema = rowSchema;
	}

	public RowSchema getRowSchema() {
		return rowSchema;
	}

	public void setSourceRow(QueryRow sourceRow) {
		this.sourceRow = sourceRow;
	}

	public QueryRow getSourceRow() {
		return sourceRow;
	}

	/** name of the source, null without a source row */
	public String getSourceName() {
		return sourceRow == null ? null : sourceRow.getName();
	}

	public void addFlowRow(QueryRow row) {
		rows.add(row);
	}

	/** the flow rows; callers may change the list */
	public Vector<QueryRow> getRows() {
		return rows;
	}

	/** marks the record as complete */
	public void rowsDone() {
		done = true;
	}

	public boolean isDone() {
		return done;
	}
}
