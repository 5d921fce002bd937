package de.brisavia.map;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Classification of known map values into classes and colours, and the .leg settings.
 */
public class AgpMapClassesTest {

	private static final float[] VALUES = { 5, 1, 8, 3, 2, 7, 4, 6 };

	private static AgpMapClasses classesFor(float[] values, float[] areas) {
		AgpMapClasses amc = new AgpMapClasses(null);
		amc.putInt("nOriClasses", 4);
		String[] codes = new String[values.length];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = "r" + i;
		}
		amc.setData(values, areas, null, codes, values.length);
		return amc;
	}

	@Test
	public void quantileClassesAndColours() {
		AgpMapClasses amc = classesFor(VALUES, null);
		assertEquals(4, amc.getInt("nClasses"));
		assertEquals("[1.0, 2.0, 4.0, 6.0, 8.0]", amc.getClassLimits().toString());
		for (int k = 1; k <= 4; k++) {
			assertEquals(2f, amc.getClassSize(k), 0f);
		}
		// colour mode 0 runs red - yellow - green: first class start, last class end colour
		assertEquals(amc.getStartColor(), amc.colorForValue(1));
		assertEquals(amc.getStartColor(), amc.colorForValue(2));
		assertEquals(amc.getEndColor(), amc.colorForValue(7));
		assertEquals(new Color(215, 25, 28), amc.colorForValue(1.5f));
		assertEquals(new Color(26, 150, 65), amc.colorForValue(8));
		// class 2 is a third of the way: two thirds from start to mid colour
		assertEquals(new Color(242, 178, 137), amc.colorForValue(3));
		assertEquals("2 - 4", amc.getClassLabels().get(1));
	}

	@Test
	public void areaWeightsMoveQuantileLimitsAndEqualLimitsMerge() {
		float[] values = { 1, 2, 3, 4 };
		float[] areas = { 1, 1, 1, 97 };
		AgpMapClasses amc = new AgpMapClasses(null);
		amc.putInt("nOriClasses", 2);
		amc.setData(values, areas, null, null, 4);
		assertEquals("[1.0, 2.0, 4.0]", amc.getClassLimits().toString());
		amc.putBoolean("UseAreaWeights", true);
		amc.calculate();
		// half of the area is reached only by the last value: one class is left
		assertEquals("[1.0, 4.0]", amc.getClassLimits().toString());
		assertEquals(1, amc.getInt("nClasses"));
		assertEquals(100f, amc.getClassSize(1), 0f);
	}

	@Test
	public void midColourAtChosenClassLimit() {
		AgpMapClasses amc = classesFor(VALUES, null);
		amc.putBoolean("ChangeColoratValue", true);
		amc.putFloat("ColorChangeValue", 2);
		amc.calculate();
		assertEquals(amc.getMidColor(), amc.colorForValue(2));
		assertEquals(amc.getEndColor(), amc.colorForValue(8));
	}

	@Test
	public void settingsStoredAndLoadedWithManualLimitsAndColours() throws Exception {
		AgpMapClasses amc = classesFor(VALUES, null);
		amc.putInt("ClassMode", AgpMapClasses.MANUAL_CLASSES);
		amc.getClassLimits().set(2, 3.5f);
		amc.putInt("ColorMode", AgpMapClasses.MANUAL_COLORS);
		amc.getClassColors().set(3, Color.magenta);
		amc.getClassLabelsMan().add("low");
		amc.putBoolean("ShowRegionLabels", false);
		StringWriter sw = new StringWriter();
		amc.store(new BufferedWriter(sw));

		AgpMapClasses loaded = classesFor(VALUES, null);
		loaded.load(new BufferedReader(new StringReader(sw.toString())));
		assertEquals("[1.0, 2.0, 3.5, 6.0, 8.0]", loaded.getClassLimits().toString());
		assertEquals(Color.magenta, loaded.colorForValue(5));
		assertEquals("low", loaded.getClassLabelsMan().get(0));
		assertEquals(false, loaded.getBoolean("ShowRegionLabels"));
		// 4, 5 and 6 lie in the third class after the manual limit 3.5
		assertEquals(3f, loaded.getClassSize(3), 0f);
	}
}
