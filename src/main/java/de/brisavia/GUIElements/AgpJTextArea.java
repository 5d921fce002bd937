/*
 * A Swing text area with a right-click menu whose items start an external editor on a model source
 * file or its listing, include or log file, toggle a scroll-lock flag, or reload the text from the
 * source file. Setters record the file paths, the editor path and one flag per item, and ini()
 * reads them when it builds the menu. The constructors call ini() while every flag is still false,
 * so setters must run before a later ini() call for any item to appear. Editor items appear only
 * when setEditor named an executable file, and popup triggers are dropped until
 * setNoCentextMenu(false).
 */
package de.brisavia.GUIElements;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;

public class AgpJTextArea  extends JTextArea implements MenuKeyListener {
    private static final long serialVersionUID =  1L;
    /**
     * Each ini() call replaces this with a fresh JPopupMenu, so the menu that is shown is always
     * the one built by the latest ini() call.
     */
    private JPopupMenu popup = new AgpJPopupMenu(); // popup menu used for text area elements
    /**
     * Starts as true, so processMouseEvent drops every popup trigger until a caller passes false
     * to setNoCentextMenu.
     */
    private boolean NoCentextMenu = true; // no context menu

    /**
     * First element of every launch command; it is set only through setEditor, which also
     * recomputes editorExists.
     */
    private String Editor ="";
    private boolean MenuOpenModellingFileEnabled=false;
    private boolean MenuOpenGamsLstEnabled     =false;
    private boolean MenuOpenGamslogEnabled     =false;
    private boolean MenuOpenIncgenEnabled      =false;
    private boolean MenuReloadEnabled          =false;

    private String mySourceFilegams="";
    private String myIncgenFile="";
    /**
     * Stays null until setMyListFile is called, and while it is null the listing item does nothing
     * when clicked.
     */
    private String myListFile=null;

    private boolean MenuOpenStopTextFlow=false;
    /**
     * Any value other than "GMS" makes the modelling-file item treat the source as an R script.
     */
    private String myModellingFileType="GMS";

    /**
     * Flipped by the scroll-lock item and read back through getStopTextFlow.
     */
    private boolean StopTextFlow=false;


    public AgpJTextArea(int rows, int columns) {
	super(rows, columns);
	ini();
    }

    public AgpJTextArea() {
	ini();
    }


    String textPopupmenue="Open gams file .. ";
    public void ini() {
	popup = new JPopupMenu();

	// The label depends only on the type: "GMS" gives "Open GMS Script" and every other value
	// gives "Open R Script".
	if (this.MenuOpenModellingFileEnabled && editorExists) {
	    if (!myModellingFileType.equals("GMS")) textPopupmenue="Open R Script";
	    if ((myModellingFileType.equals("GMS")))textPopupmenue="Open GMS Script";

	    popup.add(new AbstractAction(textPopupmenue) {

		private static final long serialVersionUID =  1L;

		public void actionPerformed(ActionEvent e) {
		    // Existence is tested on the path exactly as stored, before its extension is
		    // normalised below.
		    if (new File(mySourceFilegams).exists()) {
			try {
			    String cmd[] =new String[2];
			    File gamsFile;
			    String fileName="";
			    if (myModellingFileType.equals("GMS")) {
				cmd[0]=Editor;
				// Removing ".gms" and then appending it makes "model" and "model.gms" both open
				// model.gms.
				gamsFile= new File(mySourceFilegams.trim().replace(".gms", "")+".gms");
				fileName= gamsFile.getAbsolutePath();
				cmd[1]=fileName;
			    } else {

				cmd[0]=Editor;
				// Same normalisation for R, so "run" and "run.R" both give run.R.
				gamsFile= new File(mySourceFilegams.trim().replace(".R", "")+".R");
				cmd[1]=gamsFile.getAbsolutePath();
			    }
			    // The array form of exec passes the path as a single argument with no shell
			    // parsing, so spaces in the path do not split it.
			    Runtime.getRuntime().exec(cmd);
			} catch (IOException e1) {
			    e1.printStackTrace();
			}
		    }

		}
	    });
	}
	if (this.MenuOpenGamsLstEnabled && editorExists) {
	    popup.add(new AbstractAction("Open gams listing  file .. ") {

		private static final long serialVersionUID =  1L;

		public void actionPerformed(ActionEvent e) {
		    try {
			String cmd[] =new String[2];
			String fileName="";
			if (myListFile!=null) {
			    fileName= new File(myListFile).getAbsolutePath();
			    cmd[0]=Editor;
			    cmd[1]=fileName;
			    Runtime.getRuntime().exec(cmd);
			}
		    } catch (IOException e1) {
			e1.printStackTrace();
		    }

		}
	    });
	}
	if (this.MenuOpenIncgenEnabled && editorExists) {
	    popup.add(new AbstractAction("Open include file .. ") {

		private static final long serialVersionUID =  1L;

		public void actionPerformed(ActionEvent e) {
		    try {
			String cmd[] =new String[2];
			String fileName="";
			if (myIncgenFile!=null) {
			    fileName= new File(myIncgenFile).getAbsolutePath();
			    cmd[0]=Editor;
			    cmd[1]=fileName;
			    Runtime.getRuntime().exec(cmd);
			}
		    } catch (IOException e1) {
			e1.printStackTrace();
		    }

		}
	    });
	}

	// Unlike the editor items, this item does not depend on editorExists.
	if (this.MenuOpenStopTextFlow) {
	    final JMenuItem item1 = new JMenuItem("Scroll lock");
	    item1.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // The toggle works only while the source file exists; otherwise a click changes
		    // neither the flag nor the label.
		    if (new File(mySourceFilegams).exists()) {
			if (StopTextFlow) {
			    item1.setText("Scroll lock");
			    StopTextFlow=false;

			} else {
			    item1.setText("Scroll unlock");
			    StopTextFlow=true;
			}
		    }
		}
		});
	    popup.add(item1);
	}
	if (this.MenuOpenGamslogEnabled && editorExists ) {
	    popup.add(new AbstractAction("Open gams log file ..") {

		private static final long serialVersionUID =  1L;

		public void actionPerformed(ActionEvent e) {
		    if (new File(mySourceFilegams).exists()) {
			try {
			    String cmd[] =new String[2];
			    cmd[0]=AgpJTextArea.this.Editor;
			    // ".gms" is removed and ".log" is appended, so "model.gms" and "model" give "model.log".
			    cmd[1]=mySourceFilegams.trim().replace(".gms", "")+".log";
			    Runtime.getRuntime().exec(cmd);
			} catch (IOException e1) {
			    e1.printStackTrace();
			}
		    }

		}
	    });
	} 
	// Reload also needs no editor and reads the source path exactly as stored.
	if (this.MenuReloadEnabled) {
	    popup.add(new AbstractAction("Reload ..") {

		private static final long serialVersionUID =  1L;

		public void actionPerformed(ActionEvent e) {
		    BufferedReader br = null;
		    try {
			br = new BufferedReader(new FileReader(mySourceFilegams));
			// JTextComponent.read replaces the whole document with the file's content instead of
			// appending to it.
			AgpJTextArea.this.read(br, mySourceFilegams);
			br.close();
		    } catch (Exception exc) {
			exc.printStackTrace();
			// On any failure the exception text is appended to the text already shown.
			AgpJTextArea.this.append("IO error creating XML file"+exc);
		    }

		}
	    });
	}

	// Both press and release are checked because platforms differ on which of the two events is
	// the popup trigger.
	addMouseListener(new MouseAdapter() {
	    @Override
	    public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger())
		    popup.show(e.getComponent(), e.getX(), e.getY());
	    }

	    @Override
	    public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) popup.show(e.getComponent(), e.getX(), e.getY());
	    }
	});
    }

    @Override
    public void processMouseEvent(MouseEvent event) {
	// While NoCentextMenu is true, a popup trigger returns before super, so no listener, including
	// the popup one added in ini(), shows a menu; clicks and drags still place the caret and select.
	if (this.NoCentextMenu && event.isPopupTrigger()) return;
	if (event.isPopupTrigger()) {
	    popup.show(event.getComponent(), event.getX(), event.getY());
	}
	// Super still runs for every event that is not dropped, so caret placement, selection and
	// registered listeners keep working.
	super.processMouseEvent(event);
    }
    public void setNoCentextMenu(boolean noCentextMenu) {
	NoCentextMenu = noCentextMenu;
    }

    public boolean isNoCentextMenu() {
	return NoCentextMenu;
    }

    @Override
    public void menuKeyTyped(MenuKeyEvent e) {
    }

    @Override
    public void menuKeyPressed(MenuKeyEvent e) {
    }

    @Override
    public void menuKeyReleased(MenuKeyEvent e) {
	// Only key releases are handed on to the component's own event processing; typed and pressed
	// keys are ignored.
	super.processEvent(e);
    }

    /**
     * switch on/off menu selections to open gms file
     * @param menuOpenModellingFileEnabled
     */
    public void setMenuOpenModellingFileEnabled(boolean menuOpenModellingFileEnabled) {
	MenuOpenModellingFileEnabled = menuOpenModellingFileEnabled;
    }

    /**
     * switch on/off menu selection to open include file 
     * @param menuOpenIncgenEnabled
     */
    public void setMenuOpenIncgenEnabled(boolean menuOpenIncgenEnabled) {
	MenuOpenIncgenEnabled = menuOpenIncgenEnabled;
    }

    /**
     * switch on/off menu selection to open lista file .lst
     * @param menuOpenGamsLstEnabled
     */
    public void setMenuOpenGamsLstEnabled(boolean menuOpenGamsLstEnabled) {
	MenuOpenGamsLstEnabled = menuOpenGamsLstEnabled;
    }

    /**
     * switch on/off menu selection to show allow text flow and log. to see the end of text 
     */
    public void setMenuOpenStopTextFlow(boolean menuOpenStopTextFlow) {
	MenuOpenStopTextFlow = menuOpenStopTextFlow;
    }

    /**
     * Writes the same field as setmyModellingFileType.
     */
    public void myModellingFileType(String myModellingFileType) {
	this.myModellingFileType = myModellingFileType;
    }

    public Boolean getStopTextFlow() {
	return StopTextFlow;
    }

    /**
     * switch on/off menu selection to open gmslog file
     * @param menuOpenGamslogEnabled
     */
    public void setMenuOpenGamslogEnabled(boolean menuOpenGamslogEnabled) {
	MenuOpenGamslogEnabled = menuOpenGamslogEnabled;
    }

    /**
     * switch on/off menu selection  ReLoad Textarea
     */
    public void setMenuReloadEnabled(boolean menuReloadEnabled) {
	MenuReloadEnabled = menuReloadEnabled;
    }

    private boolean editorExists=false;
    public void setEditor(String editor) {
	Editor = editor;
        editorExists = false;
        // editorExists becomes true only when the path names a file this process may execute, so a
        // null or missing path leaves the editor items out of the next ini() menu.
        if (Editor != null) editorExists = new File(Editor).canExecute();
    }

    /**
     * define gms file to open 
     * @param gmsfile
     */
    public void setMySourceFilegams(String gmsfile) {
	this.mySourceFilegams=gmsfile;
    }
    public void setmyModellingFileType(String modellingfiletype) {
	this.myModellingFileType=modellingfiletype;

    }

    /**
     * define include file gen file (gams _gen.inc) to open
     * @param incgenfile
     */
    public void setMyIncgenFile(String incgenfile) {
	this.myIncgenFile=incgenfile;
    }

    /**
     * returns gms file to open
     * @return gms file
     */
    public String getMySourceFilegams() {
	return this.mySourceFilegams;
    }

    /**
     * disable all menu 
     */
    public void setDisableAllMenuItems() {
	// Cleared flags only change the menu when ini() rebuilds it; a popup that is already built
	// keeps its items.
	this.MenuOpenModellingFileEnabled = false;
	this.MenuOpenGamsLstEnabled       = false;
	this.MenuOpenGamslogEnabled       = false;
	this.MenuReloadEnabled            = false;
	this.MenuOpenStopTextFlow         = false;
    }

    /**
     * define listing file to open
     * @param myListFile
     */

    public void setMyListFile(String myListFile) {
	this.myListFile = myListFile;
    }



}
