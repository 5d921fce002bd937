package de.brisavia.scen;

import de.brisavia.builddoc.Taglet;
import de.brisavia.utils.AgpCapriIniFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The object is itself the output path for the generated scenario file.
 */
public class AgpScenFile extends File {

	private static final long serialVersionUID = 1L;
	private JTextArea scenDes;
	private JList<File> baseScenarioList;
	public AgpScenFile(String name, JTextArea scenDes, JList<File> baseScenarioList) {
		super(name);
		this.scenDes = scenDes;
		this.baseScenarioList = baseScenarioList;
	}
	/**
	 * Write all snippets as include modules in the scenario file 
	 * @param tree The tree of all potential scenarios
	 * @param agpCapriIniFile  The capri.ini file
	 * @param taglets          The list of taglets to be used an comments
	 */
	public void outputSnippets(JTree tree, AgpCapriIniFile agpCapriIniFile, Vector<Taglet> taglets) {
		String scenDescr = this.scenDes.getText();
		String callingFile = "CAPMOD.GMS";
		// The ini property overrides the default calling file.
		if ( agpCapriIniFile.getProperty("callingFileForScenarioEditor") != null ) {
			callingFile = agpCapriIniFile.getProperty("callingFileForScenarioEditor");
		}
		FileWriter fw = null;
		try {
			// FileWriter replaces any existing file content.
			fw = new FileWriter(this);
			SimpleDateFormat df = new SimpleDateFormat ("dd-MM-yyyy HH:mm:ss");
			/*
			 * Build header
			 */
			fw.write("**************************************************************************\n");
			fw.write("*\n");
			/*
			 * Print out the standard taglets 
			 */
			for ( Taglet taglet: taglets ) {
				String tagName = taglet.getTag();
				String content = taglet.getContent();
				// Tag names are compared case-insensitively. author, called by and date always
				// come from the ini file, the calling file and the clock.
				if ( tagName.toLowerCase().equals("author")){
					// switch to user supplied author
					content = agpCapriIniFile.getProperty("userName") != null ? agpCapriIniFile.getProperty("userName") : "";
				} else if ( tagName.toLowerCase().equals("called by")){
					// use the tool calling file
					content = callingFile;
				} else if ( tagName.toLowerCase().equals("date")){
					// current date
					content = df.format(Calendar.getInstance().getTime());
				} else if ( tagName.toLowerCase().equals("purpose") && content.trim().isEmpty()){
					// default purpose
					content = "Scenario definition";
				}
				// Left-aligns the name to 20 characters, e.g. "author" gets 14 trailing spaces so
				// the colons line up.
				tagName = String.format("%1$-20s", tagName);
				// Taglets with blank content are left out of the header.
				if ( !content.trim().isEmpty() ) {
					fw.write("*  " + tagName + ": " + content + "\n");
				}
			}
			fw.write("*\n");
			fw.write("**************************************************************************\n");
			fw.write("*\n");
			/*
			 * Fill in a comment with the user supplied text description
			 */
			if (!scenDescr.isEmpty()){
				int nLine = this.scenDes.getLineCount();
				fw.write("* User supplied description : \n*\n");
				for (int iLine=0; iLine<nLine; iLine++){
					try {
						String curLine = scenDescr.substring( this.scenDes.getLineStartOffset(iLine), this.scenDes.getLineEndOffset(iLine));
						// Split long lines into subparts
						int start=0;
						int count=0;
						for (int index=0; index<curLine.length(); index++) {
							// A break happens at the first space after more than 80 characters
							// since the last break. That space is dropped, and longer words are
							// never split.
							if ( (count > 80) && (curLine.charAt(index) == ' ') ){
								fw.write( "* " + curLine.substring(start, index) + "\n");
								start=index+1;
								count=0;
							}
							else {
								count++;
							}
						}
						fw.write( "* " + curLine.substring(start, curLine.length()) + "\n");
					} catch (BadLocationException e) {
						e.printStackTrace();
					}
				}
				fw.write("**************************************************************************\n");
			}
			/*
			 * Now output the scenario GAMS statement
			 */
			fw.write("$setglobal SCENDES " + scenDescr.replaceAll("[\\r\\n]+", " ") + "\n");
			/*
			 * Handle base line scenario first
			 */
			File baseScenario = this.baseScenarioList.getSelectedValue();
			if (baseScenario != null) {
				fw.write("*\n");
				fw.write("*  Baseline scenario\n");
				fw.write("*\n");
				fw.write("$include " + baseScenario.getPath() + "\n");
			}
			/*
			 * Iterate over selected tree paths
			 */
			TreePath[] selPaths = tree.getSelectionPaths();
			if (selPaths != null) {
				for (TreePath selPath : selPaths) {
					Object[] pathElements = selPath.getPath();
					// Find all elements that are in the category
					for (Object element: pathElements) {
						if (element instanceof DefaultMutableTreeNode ) {
							DefaultMutableTreeNode curNode = (DefaultMutableTreeNode) element; 
							if (curNode.getUserObject() instanceof AgpCodeSnippet ) {
								// Run through the include model and write a simple GAMS file based on the content
								AgpCodeSnippet curSnippet = (AgpCodeSnippet) curNode.getUserObject();
								fw.write("*\n");
								fw.write("*  Category : " + curSnippet.getMyCategory() +"\n");
								fw.write("*\n");
								// Edited snippets are written inline. Unedited ones are pulled in
								// by their file path.
								if (!curSnippet.edited){
									File selFile = curSnippet.getMyFile().getFile();
									String curName = selFile.getPath();
									fw.write("$include " + curName +"\n");
								} else {
									fw.write(curSnippet.editedContent);
								}
							}
						}
					}
				}
			}
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
