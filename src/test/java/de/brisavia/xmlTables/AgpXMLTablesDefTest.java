package de.brisavia.xmlTables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brisavia.gamstrac1.AgpGDXViewer;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpTableModel;
import de.brisavia.utils.AgpCapriIniFile;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

/**
 * The example table definitions (example/xml/tables.xml) applied to the example results
 * p_res(region,item) opened in the GDX viewer, as the task results and the viewer's table menu
 * do it.
 */
public class AgpXMLTablesDefTest {

	private JFrame frame;

	@After
	public void tearDown() {
		if (frame != null)
			frame.dispose();
	}

	private AgpDataView openExample() throws Exception {
		frame = new JFrame("test");
		AgpGDXViewer viewer = new AgpGDXViewer(frame, new AgpCapriIniFile(), false);
		viewer.setXMLTablesDef(new AgpXMLTablesDef("example/xml/tables.xml"));
		viewer.openFiles(new String[] { "example/dat/scenario_base.gdx" });
		viewer.setSelectedSymbol("p_res", false);
		return viewer.getAgpSpread().getView(0);
	}

	@Test
	public void definitionGivesRowsItemsAndEvaluatedValues() throws Exception {
		AgpDataView view = openExample();
		AgpDataCube cube = view.getAgpDataCube();
		AgpTableModel model = view.getDataModel();

		assertTrue(view.agpDataViewHelperFunctions.setXMLTable("Crop production", false));
		// items of the table as columns, with their units; regions with sel ALL as rows
		assertEquals(2, cube.getViewDimLen(3));
		assertEquals("Soft wheat\n[t]", model.getColumnName(0));
		assertEquals("Barley\n[t]", model.getColumnName(1));
		assertEquals(3, cube.getViewDimLen(1));
		assertEquals("Southern region", cube.getCodeSel(1, 1));
		assertEquals(200f, model.getFirstFloat(1, 1), 1e-4);

		// selection group NS keeps two regions; eval x/1000 of milk
		assertTrue(view.agpDataViewHelperFunctions.setXMLTable("Milk in 1000 t", false));
		assertEquals(2, cube.getViewDimLen(1));
		assertEquals(1, cube.getViewDimLen(3));
		assertEquals("Northern region", cube.getCodeSel(1, 0));
		assertEquals(0.15f, model.getFirstFloat(0, 0), 1e-6);
		assertEquals(0.225f, model.getFirstFloat(1, 0), 1e-6);
	}

	@Test
	public void tableWithoutMatchingItemsIsEmpty() throws Exception {
		AgpDataView view = openExample();
		AgpXMLTablesDef defs = view.getAgpDataCube().getAgpXMLTablesDef();
		// the item dimension is not in the cube: the check skips the table
		defs.setDim(2, -1);
		assertFalse(view.agpDataViewHelperFunctions.setXMLTable("Crop production", true));
	}

	@Test
	public void expressionRules() {
		assertEquals(14f, new AgpEvalExpression(null, "2+3*x^2").evaluate(2f), 1e-6);
		assertEquals(-4f, new AgpEvalExpression(null, "-x^2").evaluate(2f), 1e-6);
		assertEquals(1f, new AgpEvalExpression(null, "8/4/2").evaluate(0f), 1e-6);
		assertEquals(3f, new AgpEvalExpression(null, "max(sqrt(abs(x)), 1e0)").evaluate(-9f), 1e-6);
		// an expression that cannot be parsed leaves the value as it is
		assertEquals(5f, new AgpEvalExpression(null, "x*/2").evaluate(5f), 1e-6);
	}
}
