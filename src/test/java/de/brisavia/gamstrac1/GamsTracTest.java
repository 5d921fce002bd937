package de.brisavia.gamstrac1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.brisavia.ggig.GUITest;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The equation and variable viewer on the transport example (example/gams): CONVERT file,
 * dictionary and GDX files, and the GAMS source with its reference file. Runs under xvfb-run.
 */
public class GamsTracTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final File EXAMPLE = new File("example/gams").getAbsoluteFile();

	/** A file of the transport example: its include files sit in the example's modelDir. */
	private static File exampleFile(String name) {
		return new File(name.startsWith("include/") ? new File("example/model").getAbsoluteFile() : EXAMPLE, name);
	}

	static {
		// MouseEvent's class initialisation takes the AWT lock: done here, before a window is
		// shown, it cannot deadlock with the X event thread
		new MouseEvent(new JTree(), MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false);
	}

	private JFrame frame;
	private GamsTrac gamsTrac;

	@Before
	public void setUp() throws Exception {
		File ini = tmp.newFile("gamstrac.ini");
		FileWriter fw = new FileWriter(ini);
		fw.write("modelDir=" + EXAMPLE.getPath() + "\n");
		fw.close();
		frame = new JFrame();
		gamsTrac = new GamsTrac(frame, new AgpCapriIniFile(ini.getPath(), null), true);
	}

	@After
	public void tearDown() {
		frame.dispose();
	}

	private static void flush() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void equationShowsLongNameLevelChangeAndJacobianContribution() throws Exception {
		File gdxDir = new File(EXAMPLE, "gdx");
		String[] gdxFiles = new String[GamsTrac.maxGdxFiles];
		gdxFiles[0] = new File(gdxDir, "results.gdx").getPath();

		gamsTrac.initialize(new File(EXAMPLE, "convert/transport_convert.gms").getPath(),
				new File(gdxDir, "convert_before.gdx").getPath(),
				new File(gdxDir, "convert_after.gdx").getPath(),
				new File(EXAMPLE, "convert/transport_dict.txt").getPath(),
				gdxFiles, null, null);

		int index = gamsTrac.equNameList.indexOf("demand(new-york)");
		assertTrue("equation names from the dictionary: " + gamsTrac.equNameList, index >= 0);
		gamsTrac.equNameJList.setSelectedIndex(index);
		flush();

		JEditorPane equText = GUITest.find(gamsTrac.equDockable.getContentPane(), JEditorPane.class);
		String text = equText.getDocument().getText(0, equText.getDocument().getLength());
		// long name of the equation from the results GDX, the variables by their dictionary names
		assertTrue(text, text.contains("demand(new-york) \"satisfy demand at market j"));
		assertTrue(text, text.contains("x(seattle,new-york)"));
		// x(san-diego,new-york) rises from 275 to 307.5: level change 32.5, Jacobian 1, so its
		// contribution is 32.5 as well
		assertTrue(text, text.contains("x(san-diego,new-york){32.5,32.5"));
		assertTrue(text, text.contains("357.5"));
	}

	@Test
	public void gamsFileWithReferenceFileShowsIncludeTreeSourceAndReferences() throws Exception {
		// a copy in a folder with capitals: file names must keep their case
		File model = exampleCopy("GamsExample");
		gamsTrac.initialize(null, null, null, null, new String[GamsTrac.maxGdxFiles],
				new File(model, "transport.gms").getPath(), new File(model, "transport.ref").getPath());
		flush();

		// the include tree from the reference file
		assertNotNull("include tree built without a GDX file", gamsTrac.treeDockable);
		JTree tree = GUITest.find(gamsTrac.treeDockable.getContentPane(), JTree.class);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		assertEquals(new File(model, "transport.gms").getCanonicalPath(), root.getUserObject());
		assertEquals(4, root.getChildCount());
		assertEquals("IF EXIST " + new File(model, "include/shock.gms").getCanonicalPath(),
				((DefaultMutableTreeNode) root.getChildAt(2)).getUserObject());
		assertEquals(1, gamsTrac.tabbedGamsFilePane.getTabCount());

		// a click on include/data.gms in the tree opens it in a second tab
		frame.setVisible(true);
		clickIncludeInTree(1);
		assertEquals(2, gamsTrac.tabbedGamsFilePane.getTabCount());
		assertEquals(new File(model, "include/data.gms").getCanonicalPath(), gamsTrac.tabbedGamsFilePane.getTitleAt(1));

		// the references of a symbol: declared in data.gms line 19, assigned in line 21,
		// referenced in transport.gms lines 24 and 34 (only the first line of a file is listed)
		gamsTrac.setSelectedGdxSymbol("c", false);
		JEditorPane refText = gamsTrac.refDockable.getIdTextArea();
		String text = refText.getDocument().getText(0, refText.getDocument().getLength());
		assertTrue(text, text.matches("(?s).*Declarations.*data\\.gms\\s*19.*Assignments.*data\\.gms\\s*21.*References.*transport\\.gms\\s*24.*"));
	}

	/** A copy of the example's files in a new folder, the include files in its include/. */
	private File exampleCopy(String folder) throws Exception {
		File copy = tmp.newFolder(folder);
		for (String name : new String[] { "transport.gms", "transport.ref", "include/sets.gms", "include/data.gms",
				"include/shock.gms", "convert/transport_convert.gms", "convert/transport_dict.txt",
				"gdx/convert_before.gdx", "gdx/convert_after.gdx", "gdx/results.gdx" }) {
			new File(copy, name).getParentFile().mkdirs();
			Files.copy(exampleFile(name).toPath(), new File(copy, name).toPath());
		}
		return copy;
	}

	/** A click on the include file in the given row below the root of the file tree. */
	private void clickIncludeInTree(int child) throws Exception {
		flush();
		JTree tree = GUITest.find(gamsTrac.treeDockable.getContentPane(), JTree.class);
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(child);
		Rectangle r = tree.getPathBounds(new TreePath(node.getPath()));
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
				r.x + 2, r.y + 2, 1, false));
		flush();
	}

	/** Fills the file selection as typed (null: none) and runs File > Load. */
	private void load(File dir, String convert, String before, String after, String dict, String gdx0, String gams, String ref) {
		FileSelDockable fsd = gamsTrac.fileSelDockable;
		String[] names = { convert, before, after, dict, gdx0, gams, ref };
		JTextArea[] fields = { fsd.convertFileNameLabel, fsd.convertOutputBeforeFileNameLabel, fsd.convertOutputAfterFileNameLabel,
				fsd.dictFileNameLabel, fsd.gdxFileNameLabels[0], fsd.gamsFileNameLabel, fsd.refFileNameLabel };
		for (int i = 0; i < names.length; i++) {
			fields[i].setText(names[i] == null ? " .. " : new File(dir, names[i]).getPath());
		}
		((Menubar) frame.getJMenuBar()).load();
	}

	@Test
	public void missingFilesInFileSelectionLeaveTheOthersLoaded() throws Exception {
		// the CONVERT file, the GDX file before the solve and the reference file do not exist
		load(EXAMPLE, "convert/missing.gms", "gdx/missing.gdx", "gdx/convert_after.gdx", "convert/transport_dict.txt",
				"gdx/results.gdx", "transport.gms", "missing.ref");
		flush();
		// equations from the results GDX, the GAMS source in its tab
		assertEquals("[cost, demand, supply]", gamsTrac.equNameList.toString());
		assertEquals(1, gamsTrac.tabbedGamsFilePane.getTabCount());
	}

	@Test
	public void secondLoadShowsTheNewFilesOnce() throws Exception {
		File other = exampleCopy("other");
		Files.write(new File(other, "convert/transport_dict.txt").toPath(), Files.readString(
				new File(EXAMPLE, "convert/transport_dict.txt").toPath()).replace("demand(", "need(").getBytes());
		String[] files = { "convert/transport_convert.gms", "gdx/convert_before.gdx", "gdx/convert_after.gdx",
				"convert/transport_dict.txt", "gdx/results.gdx", "transport.gms", "transport.ref" };
		load(EXAMPLE, files[0], files[1], files[2], files[3], files[4], files[5], files[6]);
		flush();
		load(other, files[0], files[1], files[2], files[3], files[4], files[5], files[6]);
		flush();

		assertEquals("[cost, need(chicago), need(new-york), need(topeka), supply(san-diego), supply(seattle)]",
				gamsTrac.equNameList.toString());
		assertEquals(7, gamsTrac.varNameList.size());
		assertEquals("[Variables, Equations, 1, 2]", gamsTrac.dimNames.toString());
		assertEquals(1, gamsTrac.tabbedGamsFilePane.getTabCount());
		JTree tree = GUITest.find(gamsTrac.treeDockable.getContentPane(), JTree.class);
		assertEquals(new File(other, "transport.gms").getCanonicalPath(), tree.getModel().getRoot().toString());
		assertEquals(4, tree.getModel().getChildCount(tree.getModel().getRoot()));
		// the symbol table reads the new results file (the old one is closed)
		JTable symbols = GUITest.find(gamsTrac.gdxSymbolTableDockable.getContentPane(), JTable.class);
		assertEquals(12, symbols.getRowCount());
	}

	@Test
	public void reloadWithoutConvertFileHidesTheEquationsAndReopensAParsedInclude() throws Exception {
		File model = exampleCopy("model");
		frame.setVisible(true);
		// on the event thread, as the shown viewer's File > Load runs
		SwingUtilities.invokeAndWait(() -> load(model, "convert/transport_convert.gms", "gdx/convert_before.gdx",
				"gdx/convert_after.gdx", "convert/transport_dict.txt", "gdx/results.gdx", "transport.gms", "transport.ref"));
		clickIncludeInTree(1);
		SwingUtilities.invokeAndWait(() -> load(model, null, null, null, null, "gdx/results.gdx", "transport.gms", "transport.ref"));
		assertFalse(gamsTrac.equDockable.isVisible());
		// include/data.gms was parsed in the first load: a click opens it again
		clickIncludeInTree(1);
		assertEquals(2, gamsTrac.tabbedGamsFilePane.getTabCount());
	}

	@Test
	public void clicksInAnEquationWithBracketsAndAnExponentSelectTheirVariables() throws Exception {
		File convert = tmp.newFile("convert.gms");
		Files.write(convert.toPath(), "Variables  x1,x2,x3,x4;\nEquations  e1;\ne1..  x1*(x2 + 1.5E-5*x3) - x4 =E= 0;\n".getBytes());
		File dict = tmp.newFile("dict.txt");
		Files.write(dict.toPath(), ("Equations 1 to 1\n  e1  cost\n\nVariables 1 to 4\n  x1    alpha\n  x2    beta\n"
				+ "  x3    gamma\n  x4    delta\n").getBytes());
		gamsTrac.useEquationIndents = true;
		gamsTrac.initialize(convert.getPath(), null, null, dict.getPath(), new String[GamsTrac.maxGdxFiles], null, null);
		gamsTrac.equNameJList.setSelectedIndex(0);
		flush();
		JEditorPane equText = GUITest.find(gamsTrac.equDockable.getContentPane(), JEditorPane.class);
		String text = equText.getDocument().getText(0, equText.getDocument().getLength());
		// a paragraph after "(" and the exponent's sign count as shown
		for (String var : new String[] { "beta", "gamma", "delta" }) {
			equText.setCaretPosition(text.indexOf(var) + var.length() - 1);
			gamsTrac.mouseClicked(new MouseEvent(equText, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false));
			assertEquals(text, var, gamsTrac.varNameJList.getSelectedValue());
		}
	}

	@Test
	public void exampleIncludeLinesOpenTheirFiles() throws Exception {
		// the viewer on the example ini, File > Load with the files it preselects
		JFrame exampleFrame = new JFrame();
		try {
			GamsTrac viewer = new GamsTrac(exampleFrame, new AgpCapriIniFile("example/example.ini", null), true);
			((Menubar) exampleFrame.getJMenuBar()).load();
			flush();
			// a click on the name in "$include include/data.gms" opens that file in a second tab
			JEditorPane source = GUITest.find(viewer.tabbedGamsFilePane.getComponentAt(0), JEditorPane.class);
			source.setCaretPosition(source.getDocument().getText(0, source.getDocument().getLength()).indexOf("include/data.gms") + 3);
			viewer.mouseClicked(new MouseEvent(source, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false));
			assertEquals(2, viewer.tabbedGamsFilePane.getTabCount());
			assertEquals(new File("example/model/include/data.gms").getCanonicalPath(), viewer.tabbedGamsFilePane.getTitleAt(1));
		} finally {
			exampleFrame.dispose();
		}
	}
}
