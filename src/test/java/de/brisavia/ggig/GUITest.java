/*
 * Opens the real main window on the event thread for each test, against a copy of the example
 * model in a temporary folder. setUp first writes the user ini through exampleUserIni and only
 * then calls openGui, which reads it; tearDown disposes every frame. Tests pick a workstep and a
 * task by clicking named buttons, then change controls, store settings, or compile and run through
 * startGams and startR, and check the include file, the console text or the ini file read back.
 * Tests that append to the user ini call tearDown and openGui themselves so the window is rebuilt
 * from the changed file. The static helpers copyDir, exampleUserIni, all and button are also
 * called from BatchExecutionTest and GigOptionsFormTest.
 */
package de.brisavia.ggig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.tableView.AgpSpread;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window on the example ini (example/example.ini as default ini, a user ini in a
 * temporary folder whose directories point to a copy of the example model): worksteps and
 * tasks switch the panel, a changed value is saved and read back, a compile writes the include
 * file with each control type and leaves out a control off by its trigger, a run can be stopped,
 * an R task runs with lists and shows R's errors, and a wrong GAMS path gives a message.
 */
public class GUITest {

	/**
	 * JUnit gives each test a fresh root folder and deletes it afterwards, so model copies and ini
	 * changes never leak into another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Path handed to GUI by openGui; anRTaskInAFolderWithABlankRuns replaces it with an ini in
	 * another folder before reopening.
	 */
	private File userIni;
	/**
	 * The compile writes incgen/runInc.gms here, and anRErrorIsShownInTheConsole overwrites
	 * report.R in it; it is set only in setUp.
	 */
	private File modelDir;
	/**
	 * Assigned inside openGui's event-thread lambda; click and the console lookups search its
	 * content pane.
	 */
	private JFrame frame;
	/**
	 * Replaced on every openGui, so the tests always query the window that is showing.
	 */
	private GUI gui;

	/**
	 * Files.walk yields a folder before anything inside it, so each target directory is created
	 * before its files are copied into it.
	 */
	static void copyDir(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			// A Stream isn't Iterable; the method reference adapts it so the loop body can throw
			// IOException, which a forEach lambda could not.
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Resolving the relative path's string form keeps this working when the two paths
				// belong to different file systems.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Copies the example's model and data into root and writes root/user.ini, which points at
	 * them, at new result and scratch folders and at the GAMS stand-in
	 * 
	 * @return the user ini file
	 */
	static File exampleUserIni(File root) throws IOException {
		// Source paths are relative, so the tests must run with the project folder, which holds
		// example/ and stubs/, as the working directory.
		copyDir(new File("example/model").toPath(), new File(root, "model").toPath());
		copyDir(new File("example/dat").toPath(), new File(root, "dat").toPath());
		// Results and scratch start empty; only model and dat are copied.
		new File(root, "results").mkdirs();
		new File(root, "scratch").mkdirs();
		File userIni = new File(root, "user.ini");
		try (FileWriter w = new FileWriter(userIni)) {
			w.write("modelDir=" + new File(root, "model").getPath() + "\n");
			w.write("resDir=" + new File(root, "results").getPath() + "\n");
			w.write("datDir=" + new File(root, "dat").getPath() + "\n");
			w.write("scratchDir=" + new File(root, "scratch").getPath() + "\n");
			// getAbsolutePath pins the executable to the working directory at test time, so the
			// ini entry stays valid whatever directory is current when it is used.
			w.write("gamsExe=" + new File("stubs/bin/gams").getAbsolutePath() + "\n");
		}
		return userIni;
	}

	@Before
	public void setUp() throws Exception {
		userIni = exampleUserIni(tmp.getRoot());
		modelDir = new File(tmp.getRoot(), "model");
		gui = openGui();
	}

	/**
	 * GUI must be built on the event dispatch thread; the one-element array carries the instance
	 * out of the lambda, because a captured local must be effectively final.
	 */
	private GUI openGui() throws Exception {
		final GUI[] g = new GUI[1];
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			g[0] = new GUI(frame, userIni.getPath(), "example/example.ini", false, false);
			frame.pack();
			frame.setVisible(true);
		});
		return g[0];
	}

	/**
	 * Disposes every frame of the program, not just this.frame; tests also call it mid-test before
	 * reopening.
	 */
	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Frame f : java.awt.Frame.getFrames())
				f.dispose();
		});
	}

	/**
	 * Depth-first in pre-order, checking c itself first, so the first matching name wins; an
	 * unnamed component has a null name and never matches.
	 */
	static Component find(Component c, String name) {
		if (name.equals(c.getName()))
			return c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				Component found = find(child, name);
				if (found != null)
					return found;
			}
		return null;
	}

	/** the first component of that type in c or below it, null if none */
	public static <T> T find(Component c, Class<T> type) {
		// Same walk by type: for find(frame, AgpConsoleArea.class) the frame is checked first,
		// then its children in order.
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** c's components and all below them */
	public static List<Component> all(Container c) {
		// Pre-order list of the descendants without c itself; nothing is skipped, so hidden
		// components are included too.
		List<Component> list = new ArrayList<Component>();
		for (Component child : c.getComponents()) {
			list.add(child);
			if (child instanceof Container)
				list.addAll(all((Container) child));
		}
		return list;
	}

	/** the first button in c or below it with that text, null if none */
	public static AbstractButton button(Container c, String text) {
		for (Component b : all(c))
			if (b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()))
				return (AbstractButton) b;
		return null;
	}

	/**
	 * Counts by simple class name, so only classes named exactly AggregPanel count, wherever they
	 * sit under tab.
	 */
	private static int aggregates(Container tab) {
		int n = 0;
		for (Component c : all(tab))
			if (c.getClass().getSimpleName().equals("AggregPanel"))
				n++;
		return n;
	}

	/**
	 * invokeAndWait returns only after the button's action listeners have run; a failed assertion
	 * inside comes back wrapped and fails the test.
	 */
	private void click(String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			AbstractButton b = (AbstractButton) find(frame.getContentPane(), name);
			assertNotNull(name, b);
			b.doClick();
		});
	}

	/**
	 * The workstep button is clicked before the task button; afterwards the GUI's current task
	 * must carry the task's name.
	 */
	private void chooseTask(String workstep, String task) throws Exception {
		click("workstep:" + workstep);
		click("task:" + task);
		assertEquals(task, gui.getCurrentTask().getName());
	}

	@Test
	public void tasksSwitchThePanelAndValuesAreSavedAndReadBack() throws Exception {
		chooseTask("Simulation", "Report in R");
		// Report in R has no Model size control but does have Report format, so the parser holds
		// only the chosen task's controls.
		assertNull(gui.getComponentParser().getComponent("Model size"));
		assertNotNull(gui.getComponentParser().getComponent("Report format"));

		chooseTask("Simulation", "Base run");
		final ParsedComponent size = gui.getComponentParser().getComponent("Model size");
		assertNotNull(size);
		final ParsedComponent format = gui.getComponentParser().getComponent("Report format");
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) gui.getComponentParser().getComponent("Run label").getControl()).setText("changed");
			((JComboBox<?>) size.getControl()).setSelectedItem("large\"Large model\"");
			// Report format is enabled while Write report is on; clicking the check box must
			// disable it.
			assertTrue(format.getControl().isEnabled());
			// the report format depends on "Write report"
			((AbstractButton) gui.getComponentParser().getComponent("Write report").getControl()).doClick();
		});
		// Read after invokeAndWait has returned, so the click's listeners have already run.
		assertFalse(format.getControl().isEnabled());
		assertEquals("false", gui.getComponentParser().getComponent("Write report").getValue());

		// what "Save current settings" stores before choosing the file
		SwingUtilities.invokeAndWait(() -> gui.getComponentParser().storeSettings());

		// Read back with the same user and default ini paths that the GUI was given, so the values
		// come from the user ini that storeSettings wrote.
		AgpCapriIniFile saved = new AgpCapriIniFile(userIni.getPath(), "example/example.ini");
		assertEquals("changed", saved.getProperty("Run label"));
		assertEquals("large\"Large model\"", saved.getProperty("Model size"));
		assertEquals("false", saved.getProperty("Write report"));
		assertEquals("Base run", saved.getProperty("curTask"));

		// Rebuilding the window from the saved file shows that task, text, list choice and the
		// disabled Report format are all restored.
		tearDown();
		gui = openGui();
		assertEquals("Base run", gui.getCurrentTask().getName());
		assertEquals("changed", ((JTextField) gui.getComponentParser().getComponent("Run label").getControl()).getText());
		assertEquals("large\"Large model\"", ((JComboBox<?>) gui.getComponentParser().getComponent("Model size").getControl())
				.getSelectedItem());
		assertFalse(gui.getComponentParser().getComponent("Report format").getControl().isEnabled());
	}

	/** Aggregation: Rearrange drops a new aggregate that is still empty */
	@Test
	public void rearrangeDropsANewEmptyAggregate() throws Exception {
		chooseTask("Data preparation", "Aggregation");
		SwingUtilities.invokeAndWait(() -> {
			AbstractButton newAggregate = button(frame.getContentPane(), "New Aggregate");
			// The tab is taken to be the New Aggregate button's grandparent; aggregates are
			// counted only inside it.
			Container tab = newAggregate.getParent().getParent();
			int before = aggregates(tab);
			newAggregate.doClick();
			assertEquals(before + 1, aggregates(tab));
			// Rearrange is searched among the New Aggregate button's siblings; afterwards the
			// count must drop back to before.
			button(newAggregate.getParent(), "Rearrange").doClick();
			assertEquals(before, aggregates(tab));
		});
	}

	/** the views of task results shown in place of the task panel are saved on closing */
	@Test
	public void taskResultViewsAreSavedWhenTheWindowCloses() throws Exception {
		// Gives the base run a results file, so the results button has data to show in the spread.
		new File(tmp.getRoot(), "results/base").mkdirs();
		Files.copy(new File("example/dat/scenario_base.gdx").toPath(), new File(tmp.getRoot(), "results/base/results.gdx").toPath());
		chooseTask("Simulation", "Base run");
		click("resultsButton");
		SwingUtilities.invokeAndWait(() -> {
			find(frame.getContentPane(), AgpSpread.class).getView(0).setFractionDigits(3);
			// what closing the window does before the program exits
			try {
				// saveSettings is private, so it is called by reflection instead of closing the
				// window.
				Method save = GUI.class.getDeclaredMethod("saveSettings");
				save.setAccessible(true);
				save.invoke(gui);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		AgpCapriIniFile saved = new AgpCapriIniFile(userIni.getPath(), "example/example.ini");
		// The key is built from the lower-cased task name and the view index 0.
		assertEquals("3", saved.getProperty("agpspread.base run.defaults0.fractiondigits"));
	}

	@Test
	public void compileWritesTheIncludeFileWithEachControlType() throws Exception {
		chooseTask("Simulation", "Base run");
		AgpConsoleArea console = new AgpConsoleArea();
		// startGams returns the process's return code; 0 means the compile ended normally.
		int rc = gui.startGams("compile", console, new GamsStarter(), -1);
		assertEquals(0, rc);

		String inc = new String(Files.readAllBytes(new File(modelDir, "incgen/runInc.gms").toPath()), StandardCharsets.UTF_8);
		// tab and separator
		assertTrue(inc, inc.contains("*     General\n"));
		assertTrue(inc, inc.contains("* ---- Scenario and regions\n"));
		// single lists: the text of an option is cut off
		assertTrue(inc, inc.contains("$SETGLOBAL scenario base\n"));
		assertTrue(inc, inc.contains("$SETGLOBAL modelSize small\n"));
		// multilist: a set and one global per element
		assertTrue(inc, inc.contains("SET  regions(*) \"Regions\" / \n"));
		assertTrue(inc, inc.contains("'north' \"Northern region\""));
		assertTrue(inc, inc.contains("$SETGLOBAL regionseast ON\n"));
		// text, spinner, check box, file selection
		assertTrue(inc, inc.contains("$SETGLOBAL runLabel example\n"));
		assertTrue(inc, inc.contains("$SETGLOBAL runSeconds 1\n"));
		assertTrue(inc, inc.contains("$SETGLOBAL writeReport true\n"));
		// the stored file name comes back with %datDir% replaced
		assertTrue(inc, inc.contains("$SETGLOBAL dataFile " + new File(tmp.getRoot(), "dat").getPath() + "/scenario_base.gdx\n"));
		// table: row set with the text of a row, values by row and column
		assertTrue(inc, inc.contains("'wheat' \"Soft wheat\""));
		assertTrue(inc, inc.contains("'wheat'.'2020' 7.5"));
		assertTrue(inc, inc.contains("'barley'.'2030' 6.0"));
		// directories from the ini file
		assertTrue(inc, inc.contains("$SETGLOBAL curDir  '" + modelDir.getCanonicalPath() + "'\n"));

		String log = console.getText();
		assertTrue(log, log.contains("*** Status: Normal completion"));
		// A compile stops before the execution phase, so the run's own output must not appear.
		assertFalse(log, log.contains("Starting execution"));
	}

	@Test
	public void aRunningTaskIsStopped() throws Exception {
		chooseTask("Simulation", "Base run");
		// A null result means the value 30 was accepted; the run then sleeps long enough to be
		// stopped while it works.
		assertEquals(null, gui.getComponentParser().getComponent("Run time in seconds").checkAndSetValue("30"));
		final AgpConsoleArea console = new AgpConsoleArea();
		final int[] rc = { 0 };
		long start = System.currentTimeMillis();
		// startGams blocks until the run ends, so it runs on its own thread; rc carries the return
		// code out.
		Thread run = new Thread(() -> rc[0] = gui.startGams("run", console, new GamsStarter(), -1));
		run.start();
		// Polls every 100 ms for up to 20 s until the sleep call has started.
		while (!console.getText().contains("--- Call sleep 30") && System.currentTimeMillis() - start < 20000)
			Thread.sleep(100);
		assertTrue(console.getText(), console.getText().contains("--- Call sleep 30"));

		gui.stopGams();
		// Waits at most 15 s; the stopped run must have ended with a non-zero code and without
		// normal completion.
		run.join(15000);
		assertFalse("the run still goes on", run.isAlive());
		assertTrue(rc[0] != 0);
		assertFalse(console.getText(), console.getText().contains("Normal completion"));
	}

	@Test
	public void aControlOffByItsTriggerIsLeftOutWhenThePanelIsBuilt() throws Exception {
		chooseTask("Simulation", "Report in R");
		// Write report is switched off while Report in R is current, and the Base run compile must
		// then leave out the report format.
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) gui.getComponentParser().getComponent("Write report").getControl()).doClick());
		chooseTask("Simulation", "Base run");
		assertEquals(0, gui.startGams("compile", new AgpConsoleArea(), new GamsStarter(), -1));
		String inc = new String(Files.readAllBytes(new File(modelDir, "incgen/runInc.gms").toPath()), StandardCharsets.UTF_8);
		assertFalse(inc, inc.contains("$SETGLOBAL reportFormat"));
	}

	@Test
	public void anRTaskWithListsWithTextsRuns() throws Exception {
		// Opens the ini in append mode, adding two list controls for Report in R, one of whose
		// options carries a quoted text.
		try (FileWriter w = new FileWriter(userIni, true)) {
			w.write("c21=type=multilist;title=Countries;options=DE\"Germany\",FR;value=all;tasks=Report in R\n");
			w.write("c22=type=singlelist;title=Crop;options=rice\"Paddy rice\";tasks=Report in R\n");
		}
		tearDown();
		gui = openGui();
		chooseTask("Simulation", "Report in R");
		AgpConsoleArea console = new AgpConsoleArea();
		assertEquals(console.getText(), 0, gui.startR("run", console, new RStarter(), -1));
	}

	@Test
	public void anRTaskInAFolderWithABlankRuns() throws Exception {
		// The folder name contains a blank; modelDir still points at the first copy.
		userIni = exampleUserIni(tmp.newFolder("my models"));
		tearDown();
		gui = openGui();
		chooseTask("Simulation", "Report in R");
		AgpConsoleArea console = new AgpConsoleArea();
		assertEquals(console.getText(), 0, gui.startR("run", console, new RStarter(), -1));
	}

	@Test
	public void anRErrorIsShownInTheConsole() throws Exception {
		// report.R is replaced by an unfinished expression, so R fails and startR must return 1.
		Files.write(new File(modelDir, "report.R").toPath(), "x <- c(1,,\n".getBytes(StandardCharsets.UTF_8));
		chooseTask("Simulation", "Report in R");
		AgpConsoleArea console = new AgpConsoleArea();
		assertEquals(1, gui.startR("run", console, new RStarter(), -1));
		assertTrue(console.getText(), console.getText().contains("Error"));
	}

	@Test
	public void aClickInTheConsolePlacesTheCaret() throws Exception {
		AgpConsoleArea console = find(frame, AgpConsoleArea.class);
		SwingUtilities.invokeAndWait(() -> console.setText("first line\nsecond line"));
		// The press lands one pixel inside the bounds of text offset 4, so the caret must move to
		// 4.
		Rectangle r = console.modelToView2D(4).getBounds();
		SwingUtilities.invokeAndWait(() -> console.dispatchEvent(new MouseEvent(console, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, r.x + 1, r.y + 1, 1, false, MouseEvent.BUTTON1)));
		assertEquals(4, console.getCaretPosition());
	}

	@Test
	public void aWrongGamsPathGivesTheMessage() throws Exception {
		// A second gamsExe line after the valid one; the test relies on this later, missing path
		// being used.
		try (FileWriter w = new FileWriter(userIni, true)) {
			w.write("gamsExe=" + new File(tmp.getRoot(), "nowhere/gams").getPath() + "\n");
		}
		tearDown();
		gui = openGui();
		chooseTask("Simulation", "Base run");
		click("compileButton");
		AgpConsoleArea console = find(frame.getContentPane(), AgpConsoleArea.class);
		// Waits up to 50 × 100 ms = 5 s for the message, since the compile button starts its work
		// asynchronously.
		for (int i = 0; i < 50 && !console.getText().contains("Cannot execute GAMS"); i++)
			Thread.sleep(100);
		assertTrue(console.getText(), console.getText().contains("Cannot execute GAMS"));
	}
}
