/*
 * Swing panel in which a user browses GAMS policy code snippets arranged as a tree of scenario
 * categories, edits them, searches them by doc tags and combines a selection into a new scenario
 * file. The constructors resolve the scenario and user-scenario directories and then call init.
 * init builds the tree, the search row, the base scenario list, the editor area and the buttons.
 * Double-clicking a tree leaf loads a snippet into the editor. Typed edits are recorded on that
 * snippet and highlighted, and Store scenario validates the input, asks for a target file and tag
 * texts, writes the scenario and rebuilds the tree. The handlers share curShownCodeSnippet, the
 * ignoreDocumentEvents guard and the remembered tree path. The visibility of saveChangesButton
 * doubles as the marker for unsaved edits.
 */
package de.brisavia.scen;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGUIInterface;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.AgpJPopupMenu;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.builddoc.Doclet;
import de.brisavia.builddoc.GamsSourceFile;
import de.brisavia.builddoc.Taglet;
import de.brisavia.ggig.HelpSystem;
import de.brisavia.ggig.SingleRootFileSystemView;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * GUI that allows the user to define policy scenarios, i.e. aggregate
 * the policy code parts produced in the interface.
 */
public class AgpPolicyEditor extends JPanel implements AgpGUIInterface {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Scenario name typed by the user; checkSettingsAndOutputScenFile turns it into the
		 * proposed file name by replacing spaces with underscores and appending .gms.
		 */
		private JTextField scenName;
		/**
		 * Free-text scenario description; the text area itself is handed to AgpScenFile, and an
		 * empty text triggers a confirmation before storing.
		 */
		private JTextArea  scenDes;

		/**
		 * Editor area showing either the snippet loaded from the tree or the stored result file;
		 * its document listener records user edits.
		 */
		private JTextArea fileContent;
		
		/**
		 * Owner frame used for dialogs, as font source for the titled borders and as target of
		 * setTitle.
		 */
		private JFrame parent;
		
		private AgpCapriIniFile agpCapriIniFile;
		
		private JTree tree;
		/**
		 * Holds the GAMS files found in scenarioDir/base_scenarios, single selection with the
		 * first entry preselected; the list component is passed to AgpScenFile when a scenario is
		 * stored.
		 */
		private JList<File> baseScenarioList;

		/**
		 * Visible only while the editor holds edits not yet copied into the snippet; loadFile
		 * reads this visibility to decide whether to ask about keeping changes.
		 */
		private AgpPushButton saveChangesButton=new AgpPushButton("Save changes");
		/**
		 * Added to the button row only for the administrator user type, though its visibility is
		 * toggled by edits, resets and saves in every case.
		 */
		private AgpPushButton saveFileButton   =new AgpPushButton("Save to disk");
		private AgpPushButton resetChangesButton=new AgpPushButton("Reset changes");

		/**
		 * Snippet whose text was last loaded by loadFile; resetChanges, saveChanges, saveFile and
		 * the document listener all act on it.
		 */
		private AgpCodeSnippet curShownCodeSnippet;
		/**
		 * Scenario file created by checkSettingsAndOutputScenFile and then read by
		 * checkAndStoreDefinition to display the written result.
		 */
		private AgpScenFile scenFile;
		
		/**
		 * Left side holds the scroll pane with the tree, replaced on every buildTree; right side
		 * holds the editor area.
		 */
		private JSplitPane splitPane;
		
		
		private JList<String> tagletList;
		private JList<DefaultMutableTreeNode> filesList;
		private JList<String> contentsList;
		private JTextField searchField;
		private JPanel searchPanel;

		/**
		 * Created anew on every buildTree; the search lists and TagDialog read taglet types and
		 * matches from it, so buildTree has to run before buildSearchPanel.
		 */
		private AgpBuildScenTree agpBuildScenTree;

		/**
		 * Does nothing until the tree exists. Otherwise it resets the row height to 0, installs a
		 * fresh renderer, applies the font and then fixes the row height to leading plus max
		 * ascent plus max descent plus 5 pixels. For example, 0 + 13 + 3 + 5 gives 21-pixel rows.
		 */
		@Override
		public void setFont(Font font){
			if(tree!=null){
				tree.setRowHeight(0);

				AgpCodeSnippetTreeCellRenderer renderer = new AgpCodeSnippetTreeCellRenderer();
				tree.setCellRenderer(renderer);
				tree.setFont(font);
				int height = this.tree.getFontMetrics(this.tree.getFont()).getLeading()
						+ this.tree.getFontMetrics(this.tree.getFont()).getMaxAscent()
						+ this.tree.getFontMetrics(this.tree.getFont()).getMaxDecent()
						+ 5;
				this.tree.setRowHeight(height);
			}
		}


		
		/**
		 * Resolves both directories from the ini file before init, which reads them. scenarioDir
		 * defaults to pol_input, and a value that is not an existing directory relative to the
		 * working directory is prefixed with modelDir. For example, pol_input with modelDir gams
		 * becomes gams/pol_input. userScenarioDir defaults to scenarioDir/user_scenarios and gets
		 * the same modelDir prefix when it is not a directory.
		 */
		public AgpPolicyEditor(JFrame parent, AgpCapriIniFile agpCapriIniFile){
			this.parent=parent;
			this.agpCapriIniFile=agpCapriIniFile;
			
			setPreferredSize(new Dimension(1200, 800));
			// Links this panel to the scenario editor section of the user guide for context help.
			HelpSystem.registerHelp(this, "jars//GGIG_user_guide.pdf#"+"Scenario editor");
			scenarioDir=agpCapriIniFile.getProperty("scenarioDir");
			if(scenarioDir==null) scenarioDir="pol_input";
			if(!new File(scenarioDir).isDirectory()
					||
					!new File(scenarioDir).exists()){
				scenarioDir=agpCapriIniFile.getProperty("modelDir")+File.separator+scenarioDir;
			}

			userScenarioDir=agpCapriIniFile.getProperty("userScenarioDir");
			if(userScenarioDir==null) userScenarioDir=scenarioDir+File.separator+"user_scenarios";
			if(!new File(userScenarioDir).isDirectory()
					||
					!new File(userScenarioDir).exists()){
				userScenarioDir=agpCapriIniFile.getProperty("modelDir")+File.separator+userScenarioDir;
			}

			init();
		}

		/**
		 * Standalone constructor. The ini file is built from null, the directory properties are
		 * not read, and the panel adds itself to the frame (main uses the ini constructor).
		 */
		public AgpPolicyEditor(JFrame frame) {
			this.parent=frame;
			this.parent.setTitle("Policy editor");
			this.agpCapriIniFile=new AgpCapriIniFile(null);
			
			setPreferredSize(new Dimension(1200, 800));
			init();
			this.parent.getContentPane().add(this);
		}

		/**
		 * Lays out three areas: the description block in the north, the scenario elements in the
		 * center and the button row in the south. The center holds the search row and base
		 * scenario list above a split pane with the tree and the editor.
		 */
		private void init() {
			setLayout(new BorderLayout());
			JPanel scenarioDes = new JPanel();
			scenarioDes.setBorder(new AgpGrayTitledBorder("Scenario description",parent.getFont()));
			
			scenarioDes.setBackground(AgpGUIColors.creme);
			scenarioDes.setLayout(new BorderLayout());
			JPanel JP = new JPanel();
			JP.setBackground(AgpGUIColors.creme);
			JP.add(new JLabel("Enter scenario name"),BorderLayout.WEST);
			this.scenName=new JTextField();
			// Fixes the name field at 100 pixels wide while keeping its default height.
			this.scenName.setPreferredSize(new Dimension(100, this.scenName.getPreferredSize().height));
			JP.add(this.scenName,BorderLayout.EAST);
			scenarioDes.add(JP,BorderLayout.NORTH);
			JP = new JPanel();
			JP.setBackground(AgpGUIColors.creme);
			JP.add(new JLabel("Enter scenario description"));
			this.scenDes = new JTextArea(6, 80);
			// The preferred size is taken from the bare text area, and its height is halved for
			// the scroll pane. The int compound assignment truncates, so 97 becomes 48, roughly
			// half of the six rows.
			Dimension d=this.scenDes.getPreferredSize();
			this.scenDes.setLineWrap(true);
			this.scenDes.setWrapStyleWord(true);
			JScrollPane pane=new JScrollPane(this.scenDes);
			d.height*=0.5;
			pane.setPreferredSize(d);
			JP.add(pane);
			scenarioDes.add(JP,BorderLayout.SOUTH);

			add(scenarioDes,BorderLayout.NORTH);

			JPanel scenarioDef = new JPanel();
			scenarioDef.setBorder(new AgpGrayTitledBorder("Scenario elements",parent.getFont()));

			scenarioDef.setBackground(AgpGUIColors.creme);
			scenarioDef.setLayout(new BorderLayout());
			this.splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			JP = new JPanel();
			// The tree comes first because buildSearchPanel reads taglet types from the
			// AgpBuildScenTree that buildTree creates.
			buildTree();
			
			buildSearchPanel();
			
			JPanel helpPanel = new JPanel();
			helpPanel.add(new JLabel("Search"));
			helpPanel.add(searchPanel);
			JP.add(helpPanel);

			
			helpPanel = new JPanel();
			helpPanel.add(new JLabel("Main scenario"));
			
			JP.setBackground( AgpGUIColors.creme );
			
			// Without a base_scenarios directory the rest of the setup is skipped after the
			// message. The panel then keeps only the description block, and the editor,
			// highlighters and buttons are never created.
			if(!new File(this.scenarioDir+File.separator+"base_scenarios").isDirectory()){
				JOptionPane.showMessageDialog(null, "Scenario directory "+this.scenarioDir+File.separator+"base_scenarios"+" not found");
				return;
			}
				
			this.baseScenarioList=new JList<File>(new AgpBuildScenTree().getGamsFiles(new File(this.scenarioDir+File.separator+"base_scenarios")));
			this.baseScenarioList.setVisibleRowCount(4);
			this.baseScenarioList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Preselects the first base scenario; with an empty list nothing is selected.
			this.baseScenarioList.setSelectedIndex(0);
			helpPanel.add(new JScrollPane(this.baseScenarioList));
			JP.add(helpPanel);
			JScrollPane scrollPane=new JScrollPane(JP);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			scenarioDef.add(scrollPane,BorderLayout.NORTH);
			
			// No line wrapping, so long GAMS lines keep their layout and scroll horizontally.
			this.fileContent = new JTextArea(30,120);
			this.fileContent.setLineWrap(false);
			this.fileContent.setWrapStyleWord(true);
			this.fileContent.setEditable(true);
			this.fileContent.setSelectionColor(Color.BLUE);
			
			// The syntax highlighter works on the editor area. The light gray painter and the red
			// underline painter mark edited ranges, and highLight leaves highlights of these two
			// painters in place when it clears overlapping ones.
			this.agpGamsSyntaxHighlighter=new AgpGamsSyntaxHighlighter(fileContent);
			myHighlightPainterLightGray=agpGamsSyntaxHighlighter.getHighligthPainter(Color.LIGHT_GRAY);
			myUnderlineHighlightPainterRed=new UnderlineHighlighter(Color.RED);
			
			// Insertions and attribute changes go to reactToDocumentEvents, while removeUpdate is
			// empty, so deletions are neither recorded on the snippet nor highlighted.
			this.fileContent.getDocument().addDocumentListener(new DocumentListener() {
				
				public void removeUpdate(DocumentEvent e) {
				}
				
				public void insertUpdate(DocumentEvent e) {
					reactToDocumentEvents(e);
				}
				
				public void changedUpdate(DocumentEvent e) {
					reactToDocumentEvents(e);
				}
			});

			JScrollPane fileContentView = new JScrollPane(this.fileContent);
			fileContentView.setPreferredSize(new Dimension(600,400));
			this.splitPane.setRightComponent(fileContentView);
			
			fileContentView.setPreferredSize(new Dimension(600,400));
			scenarioDef.add(this.splitPane,BorderLayout.CENTER);
			add(scenarioDef,BorderLayout.CENTER);
			
			JP = new JPanel();
			AgpPushButton storeButton=new AgpPushButton("Store scenario");
			storeButton.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					checkAndStoreDefinition();
				}
			});
			JP.add(storeButton);
			// Stays hidden until the first recorded edit.
			this.saveChangesButton.setVisible(false);
			this.saveChangesButton.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					saveChanges();
				}
			});
			JP.add(this.saveChangesButton);
			
			// The user type from the ini file is compared case-insensitively, so Administrator and
			// ADMINISTRATOR also get the save-to-disk button.
			if(this.agpCapriIniFile.getProperty("usertype") != null
					&& 
				this.agpCapriIniFile.getProperty("usertype").toLowerCase().equals("administrator"))
			{
				
				this.saveFileButton.addActionListener(new ActionListener() {
					
					public void actionPerformed(ActionEvent e) {
						saveFile();
					}
				});
				JP.add(this.saveFileButton);
				this.saveFileButton.setVisible(false);
			}
			
			// Shown once an edit is recorded or an edited snippet is reloaded.
			this.resetChangesButton.setVisible(false);
			this.resetChangesButton.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					resetChanges();
				}
			});
			JP.add(this.resetChangesButton);
			add(JP,BorderLayout.SOUTH);
		}

		/**
		 * One popup instance reused for every right-click; it is cleared and refilled only when a
		 * snippet node is clicked.
		 */
		private AgpJPopupMenu popup=new AgpJPopupMenu();
		/**
		 * Last selected tree path. buildTree saves it before replacing the tree and reselects it
		 * afterwards, and right-clicks and the files list also overwrite it.
		 */
		TreePath path=null;

		/**
		 * Builds a new tree each call under the root Scenario categories, with one branch per
		 * subdirectory of scenarioDir. If no category is found it shows a message and returns,
		 * leaving the split pane's left side as it was. A user scenarios branch is appended only
		 * when the canonical userScenarioDir does not start with the canonical scenarioDir. For
		 * example, /m/pol_input/user_scenarios is already inside /m/pol_input and is not added
		 * twice, while /home/u/scens is added.
		 */
		private void buildTree() {
			
			//save selected path for later re-selection
			if(this.tree!=null){
				this.path=this.tree.getSelectionPath();
			}				
			
			DefaultMutableTreeNode top= new DefaultMutableTreeNode("Scenario categories");
			agpBuildScenTree=new AgpBuildScenTree();
			agpBuildScenTree.addSubDirectoriesToNode(new File(
					this.scenarioDir)
					, top);
			
			if(top.getChildCount()==0){
				JOptionPane.showMessageDialog(this.parent.getContentPane(), "No categories found in "+this.scenarioDir);
				return;
			}
			try {
				if(!new File(userScenarioDir).getCanonicalPath()
				.startsWith(
						new File(this.scenarioDir).getCanonicalPath())){
					//user scenarios are not already included, so include them!
					DefaultMutableTreeNode userScens = new DefaultMutableTreeNode("user scenarios");
					top.add(userScens);
					agpBuildScenTree.addSubDirectoriesToNode(new File(
							this.userScenarioDir)
							, userScens);
				}
			} catch (IOException e1) {
				// On a path resolution failure the trace is printed and the tree is built without
				// the user scenarios branch.
				e1.printStackTrace();
			}
			
			this.tree = new JTree(top);
			this.tree.setFont(this.getFont());
			this.tree.updateUI();
			// Registration is needed for the renderer's tool tips to appear.
			ToolTipManager.sharedInstance().registerComponent(this.tree);
			AgpCodeSnippetTreeCellRenderer renderer = new AgpCodeSnippetTreeCellRenderer();
			this.tree.setCellRenderer(renderer);
			MouseListener ml = new MouseAdapter() {
				 // A double click on an actual row loads that node; presses below the last row
				 // give row -1 and are ignored.
				 public void mousePressed(MouseEvent e) {
					 int selRow = tree.getRowForLocation(e.getX(), e.getY());
					 TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
					 if(selRow != -1) {
					 	if(e.getClickCount() == 2) {
					 		//double click
					 		loadFile(selPath);
					 	}
					 }
				 }
				 // A right click selects the closest row, so clicking in empty space beside a
				 // label still selects it. For snippet nodes the popup is refilled with one entry
				 // per header tag of the file in the form tag : content. For category nodes the
				 // menu is shown without being rebuilt.
				 public void mouseClicked(MouseEvent e) {
					 if  (SwingUtilities.isRightMouseButton(e)){
						   int row=tree.getClosestRowForLocation(e.getX(), e.getY());
						   tree.setSelectionRow(row);
							 path=tree.getSelectionPath();
							
							DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
							if(	!(selectedNode.getUserObject() instanceof AgpCodeSnippet)){
							}

							else{
								
								//file selected
								AgpCodeSnippet s =(AgpCodeSnippet) selectedNode.getUserObject();
								GamsSourceFile curFile = s.getMyFile();
								Doclet doclet=curFile.getHeaderDoclet();
								popup.removeAll();
								for(int iTag=0; iTag <doclet.size() ; iTag++){
									Taglet taglet=doclet.get(iTag);
									JMenuItem ji=new JMenuItem(taglet.getTag()+" : "+taglet.getContent());
									popup.add(ji);
								}//end show taglets of file
							}
						   
						popup.show(e.getComponent(), e.getX(), e.getY());
					 }//end of: mouse right click
					
					}
				};//end of: class MouseAdapter
			
			this.tree.addMouseListener(ml);
			
			//restore selected path
			if(this.path!=null){
				this.tree.setSelectionPath(path);
				this.tree.scrollPathToVisible(path);
			}
			
			JScrollPane treeView = new JScrollPane(this.tree);
			// The tree view keeps its preferred height but is 250 pixels wide, and the divider is
			// placed at that width.
			treeView.setPreferredSize(new Dimension(250, treeView.getPreferredSize().height));
			splitPane.setLeftComponent(treeView);			
			splitPane.setDividerLocation(treeView.getPreferredSize().width);
		}//end of: build tree
		
		
		
		/**
		 * Builds the search row from left to right: the taglet type list, the search field above
		 * the list of matching tag contents, and the list of matching file nodes. The scroll bar
		 * width set in UIManager applies to components created after this call.
		 */
		private void buildSearchPanel(){
			UIManager.put( "ScrollBar.width", new Integer(12));//requires recalculation of ui
			
			this.searchField=new JTextField();
			// Reads taglet types from the AgpBuildScenTree created in buildTree, which is why init
			// calls buildTree first.
			this.tagletList=new JList<String>(agpBuildScenTree.getTagletTypes());
			this.tagletList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Selecting a taglet type reruns the search once the selection has settled.
			this.tagletList.addListSelectionListener(new ListSelectionListener() {
				
				public void valueChanged(ListSelectionEvent e) {
					if(!e.getValueIsAdjusting()){
						search();
					}
				}
			});
			this.tagletList.setVisibleRowCount(4);
			
			searchPanel=new JPanel();
			searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.LINE_AXIS));
			searchPanel.add(new JScrollPane(this.tagletList));
			
			this.searchField=new JTextField();
			//if Enter is pressed
			this.searchField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					search();
				}});
			this.searchField.addKeyListener(new KeyListener() {
				
				public void keyTyped(KeyEvent arg0) {
					//NOOP
				}
				
				public void keyReleased(KeyEvent arg0) {
					search();
				}
				
				public void keyPressed(KeyEvent arg0) {
					//NOOP
				}
			});
			
			JPanel middleSearchPanel=new JPanel();
			middleSearchPanel.setLayout(new BoxLayout(middleSearchPanel,BoxLayout.Y_AXIS));
			this.contentsList=new JList<String>();
			DefaultListModel<String> lm=new DefaultListModel<String>();
			this.contentsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.contentsList.setModel(lm);
			// Picking a content entry copies at most its first 25 characters into the search field
			// and searches again. A 40-character entry yields its first 25, and a 10-character
			// entry is copied whole.
			this.contentsList.addListSelectionListener(new ListSelectionListener() {
				
				public void valueChanged(ListSelectionEvent event) {
					if(event.getValueIsAdjusting())
						return;
					
					String item=contentsList.getSelectedValue();
					if(item==null)
						return;
					
					searchField.setText(item.substring(0, Math.min(25, item.length())));
					search();
				}
			});
			this.contentsList.setVisibleRowCount(3);
			middleSearchPanel.add(this.searchField);
			middleSearchPanel.add(new JScrollPane(this.contentsList));
			searchPanel.add(middleSearchPanel);
			
			this.filesList=new JList<DefaultMutableTreeNode>();
			DefaultListModel<DefaultMutableTreeNode> listModel=new DefaultListModel<DefaultMutableTreeNode>();
			filesList.setModel(listModel);
			filesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Selecting a found file node selects its path in the tree; the path is rebuilt from
			// the node up to the root through the tree model, and expanding selected paths opens
			// its ancestors.
			filesList.addListSelectionListener(new ListSelectionListener() {
				
				public void valueChanged(ListSelectionEvent event) {
					if(event.getValueIsAdjusting())
						return;
					
					DefaultMutableTreeNode item=filesList.getSelectedValue();
					if(item==null)
						return;
					
					DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
					TreeNode[] nodes = model.getPathToRoot(item);
					path = new TreePath(nodes);
					tree.setExpandsSelectedPaths(true);
					tree.setSelectionPath(path);
				}
			});

			this.filesList.setVisibleRowCount(3);
			searchPanel.add(new JScrollPane(this.filesList));
			
			
		}//end of: build search panel

		/**
		 * Queries the current AgpBuildScenTree with the selected taglet type, which may be null
		 * when none is selected, and the search text. It refills the files list with matching
		 * nodes and the contents list with matching tag contents. Both lists are cleared first,
		 * and a null result leaves a list empty.
		 */
		private void search() {
			String tagletName=this.tagletList.getSelectedValue();
			String search=searchField.getText();
			
			//find files
			Vector<DefaultMutableTreeNode> curNodes=this.agpBuildScenTree.getNodesForTagletContent(tagletName, search);
			DefaultListModel<DefaultMutableTreeNode> lm=(DefaultListModel<DefaultMutableTreeNode>)filesList.getModel();
			lm.removeAllElements();
			if(curNodes!=null){
				for(DefaultMutableTreeNode node : curNodes){
					lm.addElement(node);
				}
			}
			
			//find more contents for the selected taglet from all Doclets to give a more focused list then.  
			Vector<String> curContents=this.agpBuildScenTree.getAllContentsForTag(tagletName, search);
			DefaultListModel<String> lm2=(DefaultListModel<String>)contentsList.getModel();
			lm2.removeAllElements();
			if(curContents!=null){
				for(String content : curContents){
					lm2.addElement(content);
				}
			}
		}//end of: search
		
		/**
		 * Drops the edited state of the shown snippet and reloads it from its source file, since
		 * loadFileContent reads the file whenever edited is false. Firing rootVisible with an old
		 * value opposite to the current one makes the tree's UI see a change and redraw its rows.
		 */
		private void resetChanges() {
			this.curShownCodeSnippet.edited=false;
			this.tree.firePropertyChange("rootVisible",!this.tree.isRootVisible(), this.tree.isRootVisible());
			this.saveChangesButton.setVisible(false);
			this.saveFileButton.setVisible(false);
			loadFileContent(curShownCodeSnippet);
		}

		/**
		 * Copies the editor text into the snippet as its edited content and marks it edited;
		 * hiding the save button tells loadFile that nothing is pending. The reset and
		 * save-to-disk buttons stay as they are, and the method always returns true.
		 */
		private boolean saveChanges() {
			//store selected snippet
			this.curShownCodeSnippet.edited=true;
			this.tree.firePropertyChange("rootVisible",!this.tree.isRootVisible(), this.tree.isRootVisible());
			this.curShownCodeSnippet.editedContent=this.fileContent.getText();
			this.saveChangesButton.setVisible(false);
			return true;
		}

		/**
		 * Writes the editor text to a GAMS file chosen in a dialog whose file system view is
		 * rooted at the canonical scenarioDir. The approval override refuses names without the gms
		 * extension, so a .gams name passes the filter but is refused on approval. For an existing
		 * file, Yes overwrites, No or closing the confirmation keeps the chooser open, and Cancel
		 * closes the chooser without writing.
		 */
		private void saveFile() {
			GamsSourceFile gf=this.curShownCodeSnippet.getMyFile();
			File root = null;
			try {
				root =new File(new File(this.scenarioDir).getCanonicalPath());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// If the canonical path could not be resolved, root stays null when the view is built.
			FileSystemView fsv = new SingleRootFileSystemView(root);

			JFileChooser fc = new JFileChooser(fsv){
				private static final long serialVersionUID = 1L;
				public void approveSelection(){
					try{
					File f = getSelectedFile();
			    	  
			    	if(!"gms".equals(getExtension(f))) {
					        JOptionPane.showMessageDialog(parent,
					        	"Only GAMS files allowed",
					        	"",
					        	JOptionPane.WARNING_MESSAGE);
					        return;
					    }

			        if(!f.exists()){
			            super.approveSelection();
			            return;
			        }
			        int result = JOptionPane.showConfirmDialog(parent,"The file exists, overwrite?","Existing file",JOptionPane.YES_NO_CANCEL_OPTION);
			        switch(result){
			            case JOptionPane.YES_OPTION:
			                super.approveSelection();
			                return;
			            case JOptionPane.NO_OPTION:
			                return;
			            case JOptionPane.CLOSED_OPTION:
			                return;
			            case JOptionPane.CANCEL_OPTION:
			                cancelSelection();
			                return;
			            default:
			                return;
			        }
			}catch (Exception e) {
				e.printStackTrace();
			}
		    }};


		    fc.setAcceptAllFileFilterUsed(false);
		    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		    FileNameExtensionFilter filter = new FileNameExtensionFilter(
			    "GAMS files", "gms", "gams");
		    fc.setFileFilter(filter);
		    // The chooser opens in the folder of the shown snippet's source file with that file
		    // preselected.
		    fc.setCurrentDirectory(gf.getFile().getParentFile());
		    fc.setSelectedFile(gf.getFile());
		    int returnVal = fc.showSaveDialog(parent);
		    // On cancel nothing is written and the save-to-disk button stays visible.
		    if (returnVal != JFileChooser.APPROVE_OPTION){
		    	return;
		    }
		    
		    try {
			String curContent=this.fileContent.getText();
			FileWriter fw=new FileWriter(fc.getSelectedFile());
			fw.write(curContent);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		    this.saveFileButton.setVisible(false);
		    // The tree is rebuilt so a file written under another name shows up; buildTree keeps
		    // the current selection.
		    if(fc.getSelectedFile()!=gf.getFile()){
		    	//file has been saved, so redraw tree (for changed path is selected)
		    	buildTree();
		    }
		}

		/**
		 * Switches the editor to the node at selPath. If edits are pending, Cancel aborts the
		 * switch, Yes copies them into the current snippet first, and No discards the editor text.
		 * The area is cleared with ignoreDocumentEvents set so clearing is not recorded as an
		 * edit. Category nodes leave the area empty and keep the previously shown snippet as
		 * current.
		 */
		private void loadFile(TreePath selPath) {
			if(this.saveChangesButton.isVisible()){
				String[] message = {"File was edited.", " ", "Do you want to keep your changes?"};
				int result=JOptionPane.showConfirmDialog(null, message, "Confirmation required", JOptionPane.YES_NO_CANCEL_OPTION);
				if(result==JOptionPane.CANCEL_OPTION){
					return;
				}
				if(result==JOptionPane.YES_OPTION){
					if(!saveChanges())
						return;
				}
			}
			
			DefaultMutableTreeNode curNode = 
				(DefaultMutableTreeNode) selPath.getLastPathComponent();
				if (curNode == null) return;
				ignoreDocumentEvents=true;
				this.fileContent.setText("");
				if (curNode.getUserObject() instanceof AgpCodeSnippet) {
					AgpCodeSnippet s =(AgpCodeSnippet) curNode
							.getUserObject();
					loadFileContent(s);
					//remember the snippet currently shown
					this.curShownCodeSnippet=s;
				}
				ignoreDocumentEvents=false;

		}

		/**
		 * Fills the editor with the source lines of the snippet's file, each followed by a
		 * newline, when the snippet is unedited. For an edited snippet it uses the stored edited
		 * text and replays every recorded edit event as highlights. The guard flag stays set until
		 * the text is in place, and syntax highlighting runs last so it covers the final text.
		 */
		private void loadFileContent(AgpCodeSnippet s) {
			ignoreDocumentEvents=true;
				this.fileContent.setText("");
				//read in file's lines
				if (!s.edited) {
					GamsSourceFile file=s.getMyFile();
					for(int iLine=0;iLine<file.getFileLines();iLine++){
						this.fileContent.append(file.getFileLine(iLine)+"\n");
					}
					this.resetChangesButton.setVisible(false);
				} else {
					//write previously edited content into text area
					this.fileContent.append(s.editedContent);
					Iterator<DocumentEvent> events=s.getEvents();
					
					if(events!=null){
						while (events.hasNext()){
							DocumentEvent e=events.next();
							highLight(e);
						}//end of: all edits
					}
					this.resetChangesButton.setVisible(true);
				}//file was edited before
				
				this.fileContent.setCaretPosition(0);
				this.ignoreDocumentEvents=false;

				this.agpGamsSyntaxHighlighter.highLightSyntax();
		}
		
		/**
		 * Clears existing highlights that touch the edit range and were not made by the two edit
		 * painters, so syntax highlights are dropped there while earlier edit marks remain. It
		 * then marks the range with a red underline and a gray background. Both ends count as
		 * touching. For an edit at offset 10 with length 5, a highlight spanning 15 to 20 or
		 * ending at 10 is removed, while one starting at 16 or ending at 9 is kept.
		 */
		private void highLight(DocumentEvent e) {
			Highlighter h=this.fileContent.getHighlighter();
			//remove formerly highlighted words concerned
			Highlighter.Highlight[] hilites=h.getHighlights();
			//check the former highlights whether they overlap with the new
			for(int i = 0; i < hilites.length; i++) {
				if(!(e.getOffset() > hilites[i].getEndOffset() 
						||  
					hilites[i].getStartOffset() > e.getOffset()+e.getLength()
					) 
					&& 
					!hilites[i].getPainter().equals(this.myUnderlineHighlightPainterRed.painter)
					&&
					!hilites[i].getPainter().equals(this.myHighlightPainterLightGray)
					)
					h.removeHighlight(hilites[i]);
				
			}
			try {
				h.addHighlight(e.getOffset(), e.getOffset()+e.getLength(), this.myUnderlineHighlightPainterRed.painter);
				h.addHighlight(e.getOffset(), e.getOffset()+e.getLength(), this.myHighlightPainterLightGray);
			} catch (BadLocationException e1) {
				//do not care though should definitely not happen
			}
		}
		
		/**
		 * Set while the code itself replaces the editor text, so loading and clearing are not
		 * recorded as edits and do not show the edit buttons.
		 */
		private boolean ignoreDocumentEvents=false;
		
		/**
		 * Records the event on the current snippet so loadFileContent can replay it, highlights
		 * the affected range and shows the save, save-to-disk and reset buttons.
		 */
		private void reactToDocumentEvents(DocumentEvent e){
			if(ignoreDocumentEvents)//prevent entering endless loop
					return;
			
			
			this.curShownCodeSnippet.addEvent(e);
			highLight(e);
			this.saveChangesButton.setVisible(true);
			this.saveFileButton.setVisible(true);
			this.resetChangesButton.setVisible(true);
		}


		/**
		 * Target directory for stored scenarios and root of the chooser in
		 * checkSettingsAndOutputScenFile.
		 */
		private String userScenarioDir;
		/**
		 * Root of the category tree and parent of the base_scenarios folder.
		 */
		private String scenarioDir;
		
		private AgpGamsSyntaxHighlighter agpGamsSyntaxHighlighter;
		/**
		 * Compared by equals in highLight to spare edit marks when clearing overlapping
		 * highlights.
		 */
		private AgpGamsSyntaxHighlighter.MyHighlightPainter myHighlightPainterLightGray;
		/**
		 * Its painter field is what is added to and compared with the editor's highlighter.
		 */
		private UnderlineHighlighter myUnderlineHighlightPainterRed;
		
		/**
		 * Modal dialog collecting one text per taglet type for the scenario header; it is modal to
		 * the whole application, so show returns only after it is closed.
		 */
		private class TagDialog extends JDialog{
			private static final long serialVersionUID = 1L;
			private Vector<Taglet> taglets;
			private Vector<JTextField>texts;
			
			public TagDialog(JFrame Parent){
				super(Parent, Dialog.ModalityType.APPLICATION_MODAL);
				this.taglets=new Vector<Taglet>();
				this.texts=new Vector<JTextField>();
			}//end of: TagDialog (void) Constructor
			
			/**
			 * Builds one label and field row per non-blank taglet type. author, date, created,
			 * called by and gams file still get a Taglet and a field but are not displayed, so
			 * their content stays empty. The grid is first sized from the type count and then
			 * reset to the number of rows actually shown. The ok button only disposes the dialog,
			 * and closing the window has the same effect.
			 */
			public void show(Container owner){
				Container cPane = getContentPane();
				JPanel content= new JPanel();

				JPanel tagPanel= new JPanel();
				
				tagPanel.setLayout(new GridLayout(agpBuildScenTree.getTagletTypes().size()-1, 2));
				int nTag=0;
				for(String tag : agpBuildScenTree.getTagletTypes()) {
					if(tag.trim().isEmpty()) 
						continue;
					// The trailing spaces widen the label column of the grid.
					JLabel tagName     = new JLabel(tag+ "                                                                     ");
					JTextField text    = new JTextField();
					this.taglets.add(new Taglet(tag,""));
					this.texts.add(text);
					//don't allow some tags to be edited
					if(tag.toLowerCase().equals("author")
							 ||tag.toLowerCase().equals("date")
							 ||tag.toLowerCase().equals("created")
							 ||tag.toLowerCase().equals("called by")
							 ||tag.toLowerCase().equals("gams file")
							){
                          //don't add text
                      }
                      else{
                          tagPanel.add(tagName);
                          tagPanel.add(text);
                          nTag++;
                      }
				}//end of: all taglets
				tagPanel.setLayout(new GridLayout(nTag, 2));
				content.add(tagPanel);
				cPane.add(content);
				
				//buttons 
				JPanel buttonPanel = new JPanel(new FlowLayout());
				JButton okB = new JButton( "ok" );
				okB.addActionListener( new ActionListener(){ 
					public void actionPerformed( ActionEvent e ){
						dispose();				
					}
				});
				buttonPanel.add(okB);
				cPane.add(buttonPanel, BorderLayout.SOUTH);
				
				pack();
				setLocationRelativeTo(parent);
				setVisible(true);
			}//end of: show
			
			/**
			 * Copies each field's text into the Taglet at the same index; both vectors are filled
			 * together in show, so indexes match. It is meant to be called after show returns.
			 */
			public Vector<Taglet> getTaglets(){
				for(int i=0;i<this.taglets.size();i++){
					this.taglets.get(i).setContent(this.texts.get(i).getText());
				}//end of: for all taglets
				return this.taglets;
			}
		}
		
		/**
		 * Returns the lower-case extension of the given file's name,
		 * or null if it has none.
		 */
		private String getExtension(File f) {  
	        String ext = null;  
	        String s = f.getName();  
	        int i = s.lastIndexOf('.');  
	        // Requires a dot that is neither the first nor the last character. For example, a.GMS
	        // gives gms, while .gms and a. both give null.
	        if (i > 0 &&  i < s.length() - 1) {  
	            ext = s.substring(i+1).toLowerCase();  
	        }  
	        return ext;  
	    }  

		

		/**
		 * Checks the settings, writes the scenario file and shows it in the text area.
		 */
		private void checkAndStoreDefinition(){
			//do checks
            if(!checkSettingsAndOutputScenFile())
            	return;
            
            //output final file 
            AgpCodeSnippet finalFile=new AgpCodeSnippet("Result", this.scenFile);
            
            //show final scen file in text area
            this.loadFileContent(finalFile);
		}//end of: checkAndStoreDefinition
		
	/**
	 * Validates the input and writes the scenario file, returning false whenever the user stops.
	 * It requires at least one selected tree node and a non-empty name, and confirms an empty
	 * description. It proposes userScenarioDir/name.gms in a chooser rooted there. After approval
	 * it builds an AgpScenFile, collects tag texts from TagDialog, outputs the selected snippets
	 * and rebuilds the tree.
	 */
	private boolean checkSettingsAndOutputScenFile(){
		TreePath selPaths[] = tree.getSelectionPaths();
		if(selPaths==null){
			JOptionPane.showMessageDialog(this.parent, "Nothing selected. Please select at least one scenario element");
			return false;
		}
		String scen=this.scenName.getText();
		if(scen.isEmpty()){
		  JOptionPane.showMessageDialog(this.parent.getContentPane(), "Please enter a scenario name");
		  return false;
		}
		String scenDescr=this.scenDes.getText();
		if(scenDescr.isEmpty()){
			String[] message = {"Scenario description is empty.", " ", "Do you want to continue nevertheless?"};
			// Only an explicit Cancel stops here; OK or closing the confirmation continues with an
			// empty description.
			int result=JOptionPane.showConfirmDialog(this.parent, message, "Confirmation required", JOptionPane.OK_CANCEL_OPTION);
			if(result==JOptionPane.CANCEL_OPTION){
				return false;
			}
		}
		// Only spaces are replaced; for example, my scen becomes my_scen.gms.
		scen=scen.replace(' ', '_')+".gms";
		File newFile=new File(this.userScenarioDir+File.separator+scen);
		
		////////////// determine the path and file name of the result file /////////////////
    	File root = null;
		try {
			root =new File(new File(this.userScenarioDir).getCanonicalPath());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    	FileSystemView fsv = new SingleRootFileSystemView(root);
    	JFileChooser fc = new JFileChooser(fsv) {
			private static final long serialVersionUID = 1L;
		       // Approval requires a file rather than a directory, a canonical path inside the
		       // user scenario directory or its subdirectories, and the gms extension. For an
		       // existing file, Yes overwrites, No or closing keeps the chooser open, and Cancel
		       // closes it.
		       public void approveSelection(){
		    	 try{
		    	  File f = getSelectedFile();
		    	  if(f.isDirectory()){
					        JOptionPane.showMessageDialog(parent,
						  	"Need to choose a file",
						  	"",
						  	JOptionPane.WARNING_MESSAGE);
						   return;
					    }		    	 
		    	  
		    	  //allow only saving  in same directory or subdirectories
		    	  if(!f.getCanonicalPath().startsWith(
		    			  newFile.getParentFile().getCanonicalPath()
		    			  )) {
				        JOptionPane.showMessageDialog(parent,
				        	"The file can only be saved into the directory or its sub-directories: '"
				        	+
				        	new File(userScenarioDir).getCanonicalPath()
				        	+
				        	"'",
				        	"",
				        	JOptionPane.WARNING_MESSAGE);
				        return;
				    }

		    	if(!"gms".equals(getExtension(f))) {
				        JOptionPane.showMessageDialog(parent,
				        	"Only GAMS files allowed",
				        	"",
				        	JOptionPane.WARNING_MESSAGE);
				        return;
				    }

		        if(!f.exists()){
		            super.approveSelection();
		            return;
		        }
		        int result = JOptionPane.showConfirmDialog(parent,"The file exists, overwrite?","Existing file",JOptionPane.YES_NO_CANCEL_OPTION);
		        switch(result){
		            case JOptionPane.YES_OPTION:
		                super.approveSelection();
		                return;
		            case JOptionPane.NO_OPTION:
		                return;
		            case JOptionPane.CLOSED_OPTION:
		                return;
		            case JOptionPane.CANCEL_OPTION:
		                cancelSelection();
		                return;
		            default:
		                return;
		        }
		}catch (Exception e) {
			e.printStackTrace();
		}
		    }};


		    fc.setAcceptAllFileFilterUsed(false);
		    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		    FileNameExtensionFilter filter = new FileNameExtensionFilter(
			    "GAMS files", "gms", "gams");
		    fc.setFileFilter(filter);
		    fc.setCurrentDirectory(newFile.getParentFile());
		    fc.setSelectedFile(newFile);
		    int returnVal = fc.showSaveDialog(parent);
		    if (returnVal != JFileChooser.APPROVE_OPTION){
		    	return false;
		    }
		    
		// The description area and base scenario list are passed as components rather than as
		// their current values.
		this.scenFile=new AgpScenFile(fc.getSelectedFile().getAbsolutePath(),this.scenDes, this.baseScenarioList);
		
		 //get taglets from tagdialog
     TagDialog tagDialog = new TagDialog(parent);
     // show blocks until the modal dialog is closed, so getTaglets then reads what the user
     // entered.
     tagDialog.show(parent);
     Vector<Taglet> taglets=tagDialog.getTaglets();
     
		// The whole tree is passed in; its selection was checked to be non-null at the start of
		// this method.
		this.scenFile.outputSnippets(this.tree, this.agpCapriIniFile, taglets);
		
		//rebuild tree since file is now present or has changed
		buildTree();
		
		return true;
	}//end of: check settings and

		
        /**
         * main
         *
         * @param args String[]
         */
        public static void main(String[] args) {
            // Starts the editor as its own window. It expects the ini file path as the first
            // argument, uses the system look and feel and exits the JVM when the window closes.
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            catch (Exception exc) {
                exc.printStackTrace();
                System.err.println("Error loading L&F: " + exc);
            }//end of: try/catch
            
            final JFrame frame = new JFrame();
            frame.addWindowListener(
                    new WindowAdapter()
                    {
                        public void windowClosing(WindowEvent e){
                            System.exit(0);
                        }
                    });
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension screen = tk.getScreenSize();
            int fw=(int)screen.getWidth(), fh=(int)screen.getHeight();
            frame.setSize(fw, fh);
            
            // args[0]: the ini file with scenarioDir (or modelDir), userScenarioDir and userName
            frame.setTitle("Policy editor");
            frame.getContentPane().add(new AgpPolicyEditor(frame, new AgpCapriIniFile(args[0], null)));
            // pack replaces the screen-sized frame size with the panel's preferred size.
            frame.pack();
            frame.setVisible(true);
        }//end of: main


		/**
		 * Empties the panel of all its child components.
		 */
		@Override
		public void reArrangeAfterClosing() {
			removeAll();
		}


		/**
		 * Empties the panel regardless of the panel about to be opened.
		 */
		@Override
		public void reArrangeBeforeOpening(JComponent newPanel) {
			removeAll();
		}

		@Override
		public void setRightsAccordingToUserType() {
			
		}


		/**
		 * Forwards the title to the owning frame.
		 */
		@Override
		public void setTitle(String s) {
			parent.setTitle(s);
			
		}


		/**
		 * Records the help key for the component in the ini file object.
		 */
		@Override
		public void setHelpId(Component comp, String id) {
			agpCapriIniFile.addHelpKey(comp, id);
			
		}


		@Override
		public String getTitle() {
			return null;
		}


		@Override
		public void notify(Object arg) {
			
		}


		@Override
		public boolean hasReload() {
			return false;
		}


		@Override
		public void reload() {
		}


		@Override
		public void enableAllButtons() {
			
		}


		@Override
		public String getProperty(String key) {
			return null;
		}


		@Override
		public void setProperty(String key, String val) {
			
		}


		@Override
		public AgpCapriIniFile getAgpCapriIniFile() {
			return null;
		}
	
	
}//end of: class AgpPolicyEditor
