/*
 * Copies the example scenario folder into a temporary folder before each test and writes an ini
 * pointing there, so the tests read and write only the copy. They check the category tree shown by
 * the editor, the taglet and full-text search of a tree built straight from the folder, and the
 * scenario file written from selected snippets, a base scenario, a description and taglets. The
 * helpers name nodes as parent/label and find a child by its label.
 */
package de.brisavia.scen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brisavia.builddoc.Taglet;
import de.brisavia.ggig.GUITest;
import de.brisavia.utils.AgpCapriIniFile;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scenario editor on a copy of the example scenario folder (example/scenarios). The editor
 * test runs under xvfb-run.
 */
public class AgpPolicyEditorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File scenDir;
	private File ini;

	/**
	 * Runs before each test, so every test starts from a fresh copy.
	 */
	@Before
	public void setUp() throws Exception {
		File example = new File("example/scenarios").getAbsoluteFile();
		scenDir = tmp.newFolder("scenarios");
		// Files.walk gives the example folder first, whose relative path is empty and resolves to
		// scenDir, and gives each directory before its entries, so target folders exist before
		// their files are copied; try-with-resources closes the stream.
		try (Stream<Path> paths = Files.walk(example.toPath())) {
			// The method reference turns the stream into an Iterable so a for-each loop can walk
			// it.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = scenDir.toPath().resolve(example.toPath().relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				}
				else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		ini = tmp.newFile("scen.ini");
		FileWriter fw = new FileWriter(ini);
		// modelDir is the temporary root holding the copied scenarios folder; the user name is the
		// one the stored header shows as author.
		fw.write("modelDir=" + tmp.getRoot().getPath() + "\nscenarioDir=scenarios\nuserName=Jane Analyst\n");
		fw.close();
	}

	/**
	 * Labels each node as parent/name so results compare as category/snippet; every node passed in
	 * must have a parent.
	 */
	private static List<String> names(List<DefaultMutableTreeNode> nodes) {
		List<String> names = new ArrayList<String>();
		for (DefaultMutableTreeNode node : nodes) {
			names.add(node.getParent().toString() + "/" + node.toString());
		}
		return names;
	}

	/**
	 * Returns the first child whose label equals name exactly and fails the test when none does.
	 */
	private static DefaultMutableTreeNode child(DefaultMutableTreeNode node, String name) {
		for (int i = 0; i < node.getChildCount(); i++) {
			if (node.getChildAt(i).toString().equals(name)) {
				return (DefaultMutableTreeNode) node.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not under " + node);
	}

	@Test
	public void editorFromIniShowsTheCategoryTree() throws Exception {
		JFrame frame = new JFrame();
		try {
			// The editor builds its tree from the ini; GUITest finds its JTree, whose root
			// children are the categories.
			AgpPolicyEditor editor = new AgpPolicyEditor(frame, new AgpCapriIniFile(ini.getPath(), null));
			JTree tree = GUITest.find(editor, JTree.class);
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			List<String> categories = new ArrayList<String>();
			for (int i = 0; i < root.getChildCount(); i++) {
				categories.add(root.getChildAt(i).toString());
			}
			// Sorted into natural order, so the check does not depend on the order the folders
			// were read in.
			categories.sort(null);
			// base_scenarios is the main scenario list, not a category
			assertEquals(Arrays.asList("capacities", "costs", "demand", "user scenarios"), categories);
			assertEquals("new york boom", child(child(root, "demand"), "new york boom").toString());
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void searchByTagletAndFullText() {
		// Builds the same kind of tree without the editor, to call the search methods directly.
		AgpBuildScenTree scenTree = new AgpBuildScenTree();
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("Scenario categories");
		scenTree.addSubDirectoriesToNode(scenDir, top);

		assertTrue(scenTree.getTagletTypes().containsAll(Arrays.asList("keywords", "policy area")));
		// The second argument is the text looked for in the keywords taglet; results are sorted
		// before comparing.
		List<String> found = names(scenTree.getNodesForTagletContent("keywords", "FREIGHT"));
		found.sort(null);
		assertEquals(Arrays.asList("costs/freight increase", "costs/road toll topeka"), found);
		assertEquals(Arrays.asList("Jane Analyst"), scenTree.getAllContentsForTag("author", "jane"));
		// full text: only the category snippet, not the base scenario that holds the same line
		assertEquals(Arrays.asList("demand/demand shock 10pct"), names(scenTree.getNodesForTagletContent(" ", "b(j) = b(j)")));
	}

	@Test
	public void storeScenarioWritesHeaderBaseAndSnippets() throws Exception {
		// Writes a scenario from two selected snippets, one base scenario, a description and three
		// taglets, and compares every line of the file.
		AgpBuildScenTree scenTree = new AgpBuildScenTree();
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("Scenario categories");
		scenTree.addSubDirectoriesToNode(scenDir, top);
		JTree tree = new JTree(top);
		DefaultMutableTreeNode freight = child(child(top, "costs"), "freight increase");
		DefaultMutableTreeNode boom = child(child(top, "demand"), "new york boom");
		// the boom snippet was edited and its changes kept
		AgpCodeSnippet boomSnippet = (AgpCodeSnippet) boom.getUserObject();
		// Because edited is set, the file holds editedContent itself instead of an include of the
		// snippet's file, as the last expected line shows.
		boomSnippet.edited = true;
		boomSnippet.editedContent = "b('new-york') = b('new-york') * 1.5 ;\n";
		tree.setSelectionPaths(new TreePath[] { new TreePath(freight.getPath()), new TreePath(boom.getPath()) });

		File base = new File(scenDir, "base_scenarios/baseline.gms");
		JList<File> baseList = new JList<File>(new File[] { base });
		baseList.setSelectedIndex(0);
		JTextArea description = new JTextArea("Higher freight rates and a New York boom");
		Vector<Taglet> taglets = new Vector<Taglet>();
		// Empty taglets: author is filled from the ini's userName, while keywords does not appear
		// in the header.
		taglets.add(new Taglet("author", ""));
		taglets.add(new Taglet("purpose", "Freight and demand"));
		taglets.add(new Taglet("keywords", ""));

		File out = new File(scenDir, "user_scenarios/freight_and_boom.gms");
		new AgpScenFile(out.getPath(), description, baseList)
				.outputSnippets(tree, new AgpCapriIniFile(ini.getPath(), null), taglets);

		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		// The freight snippet is unedited, so its own file is written as an include by path.
		String freightPath = ((AgpCodeSnippet) freight.getUserObject()).getMyFile().getFile().getPath();
		assertEquals(Arrays.asList(
				"**************************************************************************",
				"*",
				"*  author              : Jane Analyst",
				"*  purpose             : Freight and demand",
				"*",
				"**************************************************************************",
				"*",
				"* User supplied description : ",
				"*",
				"* Higher freight rates and a New York boom",
				"**************************************************************************",
				"$setglobal SCENDES Higher freight rates and a New York boom",
				"*",
				"*  Baseline scenario",
				"*",
				"$include " + base.getPath(),
				"*",
				"*  Category : costs",
				"*",
				"$include " + freightPath,
				"*",
				"*  Category : demand",
				"*",
				"b('new-york') = b('new-york') * 1.5 ;"), lines);
	}
}
