package de.brisavia.xmlTables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brisavia.gamstrac1.AgpGDXViewer;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpTableModel;
import de.brisavia.utils.AgpCapriIniFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Table definitions applied to the example results p_res(region,item) opened in the GDX viewer,
 * as the task results and the viewer's table menu do it: the example's (example/xml/tables.xml)
 * and tables that don't fit the data.
 */
public class AgpXMLTablesDefTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JFrame frame;

	@After
	public void tearDown() {
		if (frame != null)
			frame.dispose();
	}

	/** p_res of the example results in the GDX viewer with the table definitions of xml */
	private AgpDataView openExample(String xml) throws Exception {
		frame = new JFrame("test");
		AgpGDXViewer viewer = new AgpGDXViewer(frame, new AgpCapriIniFile(), false);
		viewer.setXMLTablesDef(new AgpXMLTablesDef(xml));
		viewer.openFiles(new String[] { "example/dat/scenario_base.gdx" });
		viewer.setSelectedSymbol("p_res", false);
		return viewer.getAgpSpread().getView(0);
	}

	@Test
	public void definitionGivesRowsItemsAndEvaluatedValues() throws Exception {
		AgpDataView view = openExample("example/xml/tables.xml");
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

	/**
	 * The check by which the table menu leaves out tables without data: a table naming an item
	 * dimension the data lacks, or only items the data lacks, fails it; one with an item passes.
	 */
	@Test
	public void tablesThatDontFitTheDataFailTheCheck() throws Exception {
		AgpDataView view = openExample(unfitTables("  <table Name=\"Wheat\" itemDim=\"product\"><item key=\"wheat\" name=\"Wheat\"/></table>\n"));
		assertFalse(view.agpDataViewHelperFunctions.setXMLTable("By activity", true));
		assertFalse(view.agpDataViewHelperFunctions.setXMLTable("Rye", true));
		assertTrue(view.agpDataViewHelperFunctions.setXMLTable("Wheat", true));
	}

	/** The next-table button ends after one round where no table fits the data. */
	@Test(timeout = 30000)
	public void nextTableEndsWhereNoTableFitsTheData() throws Exception {
		AgpDataView view = openExample(unfitTables(""));
		view.setNextTable(true);
	}

	/** a definition file with two tables that don't fit the example data, then more */
	private String unfitTables(String more) throws Exception {
		File xml = tmp.newFile("tables.xml");
		Files.write(xml.toPath(), ("<xmlTables>\n  <dims region=\"0\" product=\"1\"/>\n"
				+ "  <table Name=\"By activity\" itemDim=\"activity\"><item key=\"wheat\" name=\"Wheat\"/></table>\n"
				+ "  <table Name=\"Rye\" itemDim=\"product\"><item key=\"rye\" name=\"Rye\"/></table>\n"
				+ more + "</xmlTables>\n").getBytes(StandardCharsets.UTF_8));
		return xml.getPath();
	}
}
