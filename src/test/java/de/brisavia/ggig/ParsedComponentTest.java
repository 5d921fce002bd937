/*
 * Builds five controls for task T from an ini held in memory and checks how ParsedComponent takes
 * new values and how IncludeFileGenerator.generateMeta writes them. setUp runs before each test,
 * so every test starts from the ini's own values. checkAndSetValue returns null when it takes a
 * value and otherwise returns a string naming what it rejected: "north,west" gives "west" and
 * leaves the value unchanged.
 */
package de.brisavia.ggig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Color;
import java.awt.Font;
import java.io.StringWriter;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the batch and the include file rest on: which settings a control takes, which count
 * as its default and where a table cell goes.
 */
public class ParsedComponentTest {

	private AgpCapriIniFile ini;
	private ComponentParser cp;

	@Before
	public void setUp() {
		ini = new AgpCapriIniFile();
		ini.setProperty("specificSettingsPerTask", "ON");
		ini.setProperty("c01", "type=multilist;title=Regions;gamsName=regions;options=north\"Northern region\",south,east;value=all;tasks=all");
		ini.setProperty("c02", "type=singlelist;title=Model size;options=small\"Small model\",large\"Large model\";tasks=all");
		ini.setProperty("c03", "type=checkbox;title=Write report;value=true;tasks=all");
		ini.setProperty("c04", "type=table;title=Yields;gamsName=p_yield;rows=wheat,barley;cols=2020,2030;dim3=base,high;value=1,2,3,4,5,6,7,8;tasks=all");
		ini.setProperty("c05", "type=multilist;title=Countries;options=DE\"Germany\",FR\"France\",PL;value=DE,FR;tasks=all");
		cp = new ComponentParser(ini);
		cp.setFont(new Font("Dialog", Font.PLAIN, 12));
		cp.buildComponents("T", Color.white);
	}

	@Test
	public void settingsAreCheckedBeforeTheyAreTaken() {
		ParsedComponent regions = cp.getComponent("Regions");
		// value=all stands for every option, so all three come back, with north's label still in
		// quotes.
		assertEquals("north\"Northern region\",south,east", regions.getValue());
		assertEquals("west", regions.checkAndSetValue("north,west"));
		assertEquals("north\"Northern region\",south,east", regions.getValue());
		// Matching ignores case and spaces, keeps the order given and adds north's label back.
		assertNull(regions.checkAndSetValue("SOUTH , north"));
		assertEquals("south,north\"Northern region\"", regions.getValue());

		// The control titled Model size is also found under "modelsize"; with no value in its
		// definition, it starts at its first option.
		ParsedComponent size = cp.getComponent("modelsize");
		assertEquals("small\"Small model\"", size.getValue());
		assertNull(size.checkAndSetValue("LARGE"));
		assertEquals("large\"Large model\"", size.getValue());
		assertEquals("medium", size.checkAndSetValue("medium"));

		assertEquals("maybe", cp.getComponent("Write report").checkAndSetValue("maybe"));
		assertEquals("1,2,3", cp.getComponent("Yields").checkAndSetValue("1,2,3"));
	}

	@Test
	public void aTableCellIsWrittenUnderItsOwnLabels() throws Exception {
		ParsedComponent yields = cp.getComponent("Yields");
		// row barley, block high, column 2030 of the table model
		yields.getTableModel().setValueAt(42f, 3, 3);
		StringWriter meta = new StringWriter();
		// The empty string and "\n" are the prefix and line end; the trailing false is passed as
		// generateMeta expects.
		IncludeFileGenerator.generateMeta(meta, "", "\n", ini, cp, false);
		assertTrue(meta.toString(), meta.toString().contains("'Yields.barley.high.2030' '42.0'"));
		// Cell (3, 3) is the eighth and last entry of the value list, so 8 becomes 42.0 while the
		// other seven stay.
		assertEquals("1.0,2.0,3.0,4.0,5.0,6.0,7.0,42.0", yields.getValue());
	}

	@Test
	public void aListPickedBackToItsDefaultIsNotListedAsChanged() throws Exception {
		ParsedComponent countries = cp.getComponent("Countries");
		assertNull(countries.checkAndSetValue("PL"));
		// Picking PL and then DE,FR again restores the default, so generateMeta leaves Countries
		// out.
		assertNull(countries.checkAndSetValue("DE,FR"));
		StringWriter meta = new StringWriter();
		IncludeFileGenerator.generateMeta(meta, "", "\n", ini, cp, false);
		assertFalse(meta.toString(), meta.toString().contains("Countries"));
	}
}
