package de.brisavia.scen;

import de.brisavia.builddoc.Doclet;
import de.brisavia.builddoc.GamsSourceFile;
import de.brisavia.builddoc.Taglet;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Class to build the content for the scenario tree and
 * offer means to query taglets
 */
public class AgpBuildScenTree {
	// The specified taglet for selection
	private Vector<String> tagletTypes;
	// two maps keyed by the tag - one to the tree nodes, one to the taglet contents
	private Hashtable<String,Vector<DefaultMutableTreeNode>> tagletToNodes = new Hashtable<String, Vector<DefaultMutableTreeNode>>();
	private Hashtable<String,Vector<String>> tagletToContents = new Hashtable<String, Vector<String>>();
	// A vector of all existing nodes
	private Vector<DefaultMutableTreeNode> allNodes = new Vector<DefaultMutableTreeNode>();
	/*
	 * get the list of all taglets
	 */
	protected Vector<String> getTagletTypes(){
		// Sorts the stored list in place on every call. The blank entry " " always stays first,
		// because a space sorts before letters and digits.
		Collections.sort(tagletTypes);
		return tagletTypes;
	}
	/*
	 * get the relevant nodes for a taglet search request
	 */
	protected Vector<DefaultMutableTreeNode> getNodesForTagletContent(String tagletName, String search) {
		// a null tagletname will produce an empty tree
		if (tagletName == null)
			return null;
		/*
		 * Run a single search for any occurence in the file
		 */
		if (tagletName.trim().isEmpty()){
			// A blank taglet name means a full-text search over every line of every file. The
			// break adds each matching node only once.
			Vector<DefaultMutableTreeNode> curNodes = new Vector<DefaultMutableTreeNode>();
			for (DefaultMutableTreeNode node : allNodes){
				AgpCodeSnippet cur = (AgpCodeSnippet) node.getUserObject();
				GamsSourceFile file = cur.getMyFile();
				for(int iLine = 0; iLine < file.getFileLines(); iLine++){
					String curLine = file.getFileLine(iLine);
					// The search is case-insensitive, and search must not be null.
					if (curLine.toLowerCase().contains(search.toLowerCase())){
						curNodes.add(node);
						break;
					}
				}
			}
			return curNodes;
		}
		/*
		 * Default is a specific search in a Taglet 
		 */
		Vector<DefaultMutableTreeNode> contentToNodes = tagletToNodes.get(tagletName);
		// An unknown tag gives null rather than an empty list, so callers have to check for both.
		if (contentToNodes == null)
			return null;
		/*
		 * Now filter the search matches with the optional search 
		 */
		Vector<DefaultMutableTreeNode> curNodes = new Vector<DefaultMutableTreeNode>();
		// A node is stored once for every occurrence of the tag in its header, so it can appear
		// more than once here and in the result.
		for (DefaultMutableTreeNode node : contentToNodes){
			AgpCodeSnippet cur = (AgpCodeSnippet) node.getUserObject();
			Doclet doclet = cur.getMyFile().getHeaderDoclet();
			Taglet taglet = doclet.getTaglet(tagletName);
			String content = taglet.getContent().replaceAll("\n", "").replaceAll("\\s+", " ");
			if (content.toLowerCase().contains(search.toLowerCase())){
				curNodes.add(node);
			}
		}
		return curNodes;
		
	}
	/**
	 * Return the list of possible search entries for a tag
	 * filtered by the content of the current text field  
	 * @param tag The tag to search for
	 * @param search The optional search string
	 * @return
	 */
	protected Vector<String> getAllContentsForTag(String tag, String search){
		// The stored contents are already normalised to single spaces when the tree is built.
		Vector<String> contents = tagletToContents.get(tag);
		if (contents == null)
			return null;
		Vector<String> curContents = new Vector<String>();
		for (String content : contents){
			if (content.toLowerCase().contains(search.toLowerCase())){
				curContents.add(content);
			}
		}
		// Sorts a new filtered copy and leaves the stored list unchanged.
		Collections.sort(curContents);
		return curContents;
	}
	/**
	 * Return the list of possible search entries for a tag 
	 * @param tag The tag to search for
	 * @return
	 */
	protected Vector<String> getAllContentsForTag(String tag){
		Vector<String> contents = tagletToContents.get(tag);
		// This overload sorts the stored list itself and hands it out directly.
		if (contents != null)
			Collections.sort(contents);
		return contents;
	}
	/**
	 * Create a specific data set with only the relevant files
	 */
	public AgpBuildScenTree() {
		/*
		 * Start with empty and overall tags
		 */
		tagletTypes = new Vector<String>();
		// The blank entry selects the full-text search. author and purpose are listed even when no
		// file carries them.
		tagletTypes.add(" ");
	    tagletTypes.add("author");
	    tagletTypes.add("purpose");
	}
	/**
	 * Scan a given directory for GAMS source files
	 * @param dir
	 * @return
	 */
	File[] getGamsFiles(File dir) {
		FileFilter fileFilter = new FileFilter() {

			/*
			 * This filter only accepts files ending with .GMS
			 */
			public boolean accept(File file) {
				if (!file.isFile())
					return false;
				// Upper-casing makes the match case-insensitive, so .gms, .Gms and .GMS are all
				// accepted.
				String name = file.getName().toUpperCase();
				return name.endsWith(".GMS");
			}
		};
		// listFiles gives null when dir is not a readable directory, so callers must check.
		return dir.listFiles(fileFilter);
	}
	
	/**
	 * Run in recursive mode through the directory hierarchy starting with a given directory
	 * @param {File} startDir The directory to start with
	 * @param {DefaultMutableTreeNode} startNode The node of the tree for the current directory
	 */
	void addSubDirectoriesToNode(File startDir, DefaultMutableTreeNode startNode) {
		/*
		 * Handle base scenario and SVN directories - these are never relevant
		 */
		if (startDir.getName().contains("base_scenarios"))
			return;
		// Both checks use contains, so any name holding these substrings is skipped, not just an
		// exact match.
		if (startDir.getName().contains(".svn"))
			return;
		/**
		 * Create a file filter for directories
		 */
		FileFilter fileFilter = new FileFilter() {

			/*
			 * This filter only accepts sub directories 
			 */
			public boolean accept(File file) {
				return(file.isDirectory());
			}
		};
		/*
		 * Create a recursive tree by filling directories first
		 */
		File[] myDirs = startDir.listFiles(fileFilter);
		// Subdirectories are added before files, so category nodes come first among the children.
		if (myDirs != null){
			for (File curDir : myDirs){
				// Only cope with non-empty directories
				String[] entries = curDir.list();
				if ((entries != null) && (entries.length > 0) && (!curDir.getName().contains("base_scenarios")) && (!curDir.getName().contains(".svn"))){
					/*
					 * Set up the category and recursively build up the subtree
					 */
					DefaultMutableTreeNode category = new DefaultMutableTreeNode(curDir.getName().replace('_',' '));
					startNode.add(category);
					addSubDirectoriesToNode(curDir,category);
				}
			}
		}
		/*
		 * Continue with all GAMS files in the directory
		 */
		File[] myFiles = getGamsFiles(startDir);
		if (myFiles != null) {
			for (File curFile : myFiles) {
				AgpCodeSnippet agpCodeSnippet = new AgpCodeSnippet(startNode.toString(),curFile);
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(agpCodeSnippet);
				Doclet doclet = agpCodeSnippet.getMyFile().getHeaderDoclet();
				// Run through all taglets - sort out duplicates and map the tag to the node
				for (Taglet taglet : doclet){
					String tag = taglet.getTag();
					// The leading @ is stripped, so "@author" and "author" share one key.
					if (tag.startsWith("@")){
						tag = tag.substring(1);
					}
					// An empty tag is kept out of the type list but still recorded in both maps.
					if ((!tag.isEmpty()) && (!tagletTypes.contains(tag))){
						tagletTypes.add(tag);
					}
					/*
					 * Now store the tag-node belonging
					 */
					Vector<DefaultMutableTreeNode> curNodes = tagletToNodes.get(tag);
					if (curNodes == null) {
						curNodes = new Vector<DefaultMutableTreeNode>();
						tagletToNodes.put(tag, curNodes);
					}
					curNodes.add(node);
					/*
					 * Now store the tag-content list
					 */
					Vector<String> curContents = tagletToContents.get(tag);
					if (curContents == null) {
						curContents = new Vector<String>();
						tagletToContents.put(tag, curContents);
					}
					// Newlines are dropped, then whitespace runs collapse, e.g. "Trade\n   policy"
					// becomes "Trade   policy" and then "Trade policy".
					String content = taglet.getContent().replaceAll("\n", "");
					content = content.replaceAll("\\s+", " ");
					// Contents are kept unique per tag.
					if (!curContents.contains(content)){
						curContents.add(content);
					}
				}
				startNode.add(node);
				// allNodes feeds the full-text search in getNodesForTagletContent.
				allNodes.add(node);
			}
		}

	}

}
