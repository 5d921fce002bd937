/*
 * Builds the application's top menu bar from two sources: the settings object (user type, svn
 * flag, clean-up batch file, look and feel, current project) and the main GUI object (projects,
 * GAMS mode, help entries). The constructor assembles everything in one pass. Each item's listener
 * calls a private helper that opens a new frame or dialog, starts a Windows command, or forwards
 * to the settings object or the GUI. The font and notBold fields are shared between construction
 * and later font changes: setFonts must run before any item is styled, and the overridden setFont
 * restyles every menu recursively. cleanUpBatchFile is decided during construction and read later
 * by cleanUp.
 */
package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpConsoleArea;
import de.brisavia.GUIElements.AgpFontDLG;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpJMenu;
import de.brisavia.GUIElements.AgpJMenuItem;
import de.brisavia.GUIElements.AgpJRadioButtonMenuItem;
import de.brisavia.GUIElements.AgpOpenURLInBrowser;
import de.brisavia.builddoc.AgpBuilddocPanel;
import de.brisavia.coogeneration.ShapeFileReader;
import de.brisavia.csvtogdx.csvtogdx;
import de.brisavia.gamstrac1.AgpGDXViewer;
import de.brisavia.gamstrac1.GamsTrac;
import de.brisavia.snvkit.SvnUpdate;
import de.brisavia.tableView.AgpPdfViewFrame;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;

public class GigTopMenuBar extends JMenuBar {
	private final static long serialVersionUID = 1L;
	/**
	 * Owner frame of the GUI; it supplies the initial font, parents the version dialog and seeds
	 * the font dialog's current values.
	 */
	private JFrame frame;
	private Font notBold;
	/**
	 * Font last passed to setFonts; bold items and the Version item use it, while notBold is its
	 * plain variant.
	 */
	private Font font;
	/**
	 * Settings source read during construction for menu visibility, and written through by the
	 * load, save and clean-up actions.
	 */
	private AgpCapriIniFile myIni;
	private GUI gui;

	/**
	 * stores the given font and derives the plain variant notBold from it
	 * 
	 * @param font
	 */
	private void setFonts(Font font) {
		this.font = font;
		notBold = font.deriveFont(Font.PLAIN);
	}

	/**
	 * this sets font of JMenuBar and all it's menus/submenu items except bold
	 * menus The variable notBold is set accordingly
	 */
	@Override
	public void setFont(Font font) {
		// Runs first so the recursive helper below styles items with the new font and its fresh
		// plain variant rather than the previous pair.
		setFonts(font);
		for (int i = 0; i < getMenuCount(); i++) {
			setFont(getMenu(i));
		}
		super.setFont(font);
	}

	/**
	 * this is a helper method to set the font of JMenu recursively the
	 * existence of notBold with the same font size is assumed
	 * 
	 * @param menu
	 */
	private void setFont(JMenu menu) {
		// A submenu's own label is always set plain here, even when it was styled bold as an item
		// by the caller's loop.
		menu.setFont(notBold);
		for (int j = 0; j < menu.getMenuComponentCount(); j++) {
			Component cur = menu.getMenuComponent(j);
			// JMenu extends JMenuItem, so a submenu is styled in this branch first and then
			// recursed into by the check below.
			if (cur instanceof JMenuItem) {
				// An item that is currently bold gets the bold variant of the new font, and any
				// other item gets the plain variant.
				if (cur.getFont().isBold()) {
					cur.setFont(font.deriveFont(Font.BOLD));
				} else {
					cur.setFont(notBold);
				}
			} else {
				// Non-item menu components receive the new font exactly as given, without a bold
				// or plain variant being derived.
				cur.setFont(font);
			}
			if (cur instanceof JMenu) {
				setFont((JMenu) cur);
			}
		}
	}

	// show version info
	private void showVersionDLG(File file) {
		// Each call builds a new, fixed-size 500x450 dialog; the file text is rendered as HTML
		// because of the content type set below.
		JDialog MyJDialog = new JDialog(frame);

		final JEditorPane myJTextArea = new JEditorPane();
		myJTextArea.setEditable(false);
		myJTextArea.setContentType("text/html");
		MyJDialog.add(new JScrollPane(myJTextArea));
		MyJDialog.setPreferredSize(new Dimension(500, 450));
		MyJDialog.setMinimumSize(new Dimension(500, 450));
		MyJDialog.setMaximumSize(new Dimension(500, 450));
		MyJDialog.setTitle("Version Information");
		MyJDialog.setLocation(200, 200);
		try {
			// The first pass only counts characters so the buffer can be sized exactly; for a
			// 2500-character file the reads return 1024, 1024 and 452, then -1, giving charCount
			// 2500.
			BufferedReader br = new BufferedReader(new FileReader(file));
			int charCount = 0;
			char[] cbuf = new char[1024];
			int read = 0;
			while ((read = br.read(cbuf)) > -1) {
				charCount += read;
			}
			br.close();

			br = new BufferedReader(new FileReader(file));
			CharBuffer target = CharBuffer.allocate(charCount);
			br.read(target);
			br.close();
			// Flipping switches the buffer from writing to reading, so toString returns the
			// characters just read instead of the empty remainder.
			target.flip();
			myJTextArea.setFont(frame.getFont());
			myJTextArea.setText(target.toString());
			myJTextArea.setCaretPosition(0);
		} catch (Exception e) {
			// On any read failure the trace is printed and the dialog still opens, possibly with
			// no text.
			e.printStackTrace();
		}
		MyJDialog.pack();
		MyJDialog.setVisible(true);
	}

	// option menu
	public GigOptionsForm optionDlg() {
		// Each call opens a separate frame; the form is returned for callers that need it, though
		// the menu listener ignores it.
		JFrame frame = new JFrame("Option");
		GigOptionsForm fO = new GigOptionsForm(frame, myIni, gui);
		frame.setContentPane(fO.getRootPanel());
		frame.setLocation(300, 300);
		frame.pack();
		frame.setVisible(true);
		return fO;
	}

	public JDialog projectDlg(String name, boolean newProject) {
		// Called with the selected project name and false to edit, or with an empty name and true
		// to create one.
		Project project = new Project(gui, name, newProject);
		JDialog dlg = project.getDialog();
		dlg.pack();
		dlg.setVisible(true);
		return dlg;
	}

	private void showFontDlg() {
		AgpFontDLG dlg = new AgpFontDLG(frame, gui);
		// Pre-fills the dialog with the family, size and style of the frame's current font.
		dlg.setFontFamily(frame.getFont().getFamily());
		dlg.setFontSize(frame.getFont().getSize());
		dlg.setFontStyle(frame.getFont().getStyle());

		dlg.show(frame);
	}

	public GigTopMenuBar(GUI gui, AgpCapriIniFile agpCapriIniFile) {
		this.gui = gui;
		frame = gui.getParent();
		this.myIni = agpCapriIniFile;
		// Must precede all item creation, since every item below is styled with notBold.
		setFonts(frame.getFont());
		setBackground(new Color(225, 225, 255));
		setBorder(new BevelBorder(BevelBorder.LOWERED, AgpGUIColors.lightBlue, Color.gray));

		AgpJMenu fileMenu = new AgpJMenu("File");
		fileMenu.setFont(notBold);
		AgpJMenuItem exitItem = new AgpJMenuItem("Exit");
		exitItem.setFont(notBold);
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}

		});
		fileMenu.add(exitItem);

		// project
		Iterator<String> projects = gui.getProjects();
		// The Set project submenu is built only when projects exist, and attached only if it holds
		// more than one entry, so a single project gives no choice.
		if (projects.hasNext()) {
			AgpJMenu projectItems = new AgpJMenu("Set project");
			projectItems.setFont(notBold);
			while (projects.hasNext()) {
				AgpJMenuItem project = new AgpJMenuItem(projects.next());
				project.setFont(notBold);
				project.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The action command of a Swing menu item defaults to its label, which
						// here is the project name.
						gui.setProject(e.getActionCommand());

					}
				});
				projectItems.add(project);
			}
			if (projectItems.getItemCount() > 1) {
				fileMenu.add(projectItems);
			}
		}
		// edit project
		projects = gui.getProjects();
		// Editing is offered only when userType equals "administrator", ignoring case.
		if (projects != null && projects.hasNext() && myIni.getProperty("userType") != null
				&& myIni.getProperty("userType").toLowerCase().equals("administrator")) {
			AgpJMenu projectItems = new AgpJMenu("Edit project");
			projectItems.setFont(notBold);
			while (projects.hasNext()) {
				String projectTitle = projects.next();
				// Projects named "none" in any letter case are never offered for editing.
				if (!projectTitle.toLowerCase().equals("none")) {
					AgpJMenuItem project = new AgpJMenuItem(projectTitle);
					project.setFont(notBold);
					if (!projectTitle.toLowerCase().equals("none")) {
						project.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								projectDlg(e.getActionCommand(), false);
							}
						});
						projectItems.add(project);
					}
				}
			}
			if (projectItems.getItemCount() > 0) {
				fileMenu.add(projectItems);
			}
		}
		// create new project
		if (myIni.getProperty("userType") != null
				&& myIni.getProperty("userType").toLowerCase().equals("administrator")) {
			AgpJMenuItem newProjectItem = new AgpJMenuItem("New project");
			newProjectItem.setFont(notBold);
			newProjectItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					projectDlg("", true);
				}
			});
			fileMenu.add(newProjectItem);
		}

		add(fileMenu);

		// Gui settings
		AgpJMenuItem fontItem = new AgpJMenuItem("Font");
		fontItem.setFont(notBold);
		fontItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFontDlg();
			}
		});
		fileMenu.add(fontItem);

		// Adding a component already in this container moves it rather than duplicating it, so
		// File appears once on the bar and ends with the Font item.
		add(fileMenu);

		// settings with submenus
		AgpJMenu optionsMenu = new AgpJMenu("Settings");
		optionsMenu.setFont(notBold);
		AgpJMenuItem options = new AgpJMenuItem("Edit settings");
		options.setFont(notBold);
		options.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				optionDlg();
			}

		});
		optionsMenu.add(options);
		AgpJMenuItem iniFile = new AgpJMenuItem("Load settings from ini file");
		iniFile.setFont(notBold);
		iniFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadIniFile();
			}
		});
		optionsMenu.add(iniFile);
		AgpJMenuItem saveFile = new AgpJMenuItem("Save current settings to ini file");
		saveFile.setFont(notBold);
		saveFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveIniFile();
			}
		});
		optionsMenu.add(saveFile);
		AgpJMenuItem cleanUp = new AgpJMenuItem("Remove task specific settings");
		cleanUp.setFont(notBold);
		cleanUp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cleanUpTasksInIniFile();
			}
		});
		optionsMenu.add(cleanUp);
		AgpJMenuItem cleanUpViews = new AgpJMenuItem("Remove view specific settings");
		cleanUpViews.setFont(notBold);
		cleanUpViews.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cleanUpViewsInIniFile();
			}
		});
		optionsMenu.add(cleanUpViews);

		AgpJMenu utilitiesMenu = new AgpJMenu("Utilities");
		utilitiesMenu.setFont(notBold);
		AgpJMenuItem GDXViewerMenu = new AgpJMenuItem("GDX Viewer");
		GDXViewerMenu.setFont(notBold);
		GDXViewerMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startGDXViewer();
			}

		});
		HelpSystem.registerHelp(GDXViewerMenu,"jars//GGIG_user_guide.pdf#Utilities: Gdx-file(s) viewer");
		utilitiesMenu.add(GDXViewerMenu);

		AgpJMenuItem GDXcreator = new AgpJMenuItem("CSV to GDX");
		GDXcreator.setFont(notBold);
		GDXcreator.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startGDXCreator();
			}

		});
		utilitiesMenu.add(GDXcreator);

		AgpJMenuItem cmd = new AgpJMenuItem("Start Command prompt");
		cmd.setFont(notBold);
		cmd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startCMD();
			}

		});
		utilitiesMenu.add(cmd);

		// The equation viewer and documentation builder appear only when the GUI reports GAMS
		// mode.
		if (gui.isGams()) {
			AgpJMenuItem equVarViewerMenu = new AgpJMenuItem("Start equation and variable viewer");
			equVarViewerMenu.setFont(notBold);
			equVarViewerMenu.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					startEquVarViewer();
				}
			});
			HelpSystem.registerHelp(equVarViewerMenu,"jars//GGIG_user_guide.pdf#Utilities: Equation and variable viewer");
			utilitiesMenu.add(equVarViewerMenu);

			AgpJMenuItem builddocMenu = new AgpJMenuItem("Build HTML documentation");
			HelpSystem.registerHelp(builddocMenu,"jars//GGIG_user_guide.pdf#Utilities: Generate GAMS documentation in HTML pages");
			builddocMenu.setFont(notBold);
			builddocMenu.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					startBuilddoc();
				}
			});
			utilitiesMenu.add(builddocMenu);

		}

		// SVN-update function

		String svn = "no";
		// A missing svn setting falls back to "no"; only the exact, case-sensitive value "yes"
		// shows the SVN item.
		if (myIni.getProperty("svn") != null) {
			svn = myIni.getProperty("svn");
		}
		if (svn.equals("yes")) {
			AgpJMenuItem svnUpdateMenu = new AgpJMenuItem("SVN update");
			svnUpdateMenu.setFont(notBold);
			svnUpdateMenu.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					svnUpdateUtility();
				}
			});
			utilitiesMenu.add(svnUpdateMenu);
		}

		// clean up directory utility

		if (agpCapriIniFile.getProperty("cleanUpBatchFile") != null
				&& agpCapriIniFile.getProperty("modelDir") != null) {
			// The batch path is the model directory joined with the configured name; for modelDir
			// "model" and cleanUpBatchFile "clean.bat" this gives "model" + separator +
			// "clean.bat".
			cleanUpBatchFile = new File(
					agpCapriIniFile.getProperty("modelDir") + File.separator + agpCapriIniFile.getProperty("cleanUpBatchFile"));
		}
		// Existence is checked once, at construction; a batch file created later does not add the
		// item until the bar is rebuilt.
		if (cleanUpBatchFile != null && cleanUpBatchFile.exists()) {
			AgpJMenuItem cleanUpMenu = new AgpJMenuItem("Use '" + cleanUpBatchFile.getPath() + "' to clean up source directory");
			cleanUpMenu.setFont(notBold);
			cleanUpMenu.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cleanUp();
				}
			});
			utilitiesMenu.add(cleanUpMenu);
		}

		add(utilitiesMenu);

		// add GUI menu
		// create top menu items
		AgpJMenu guiMenu = new AgpJMenu("GUI");
		guiMenu.setFont(notBold);
		// create top menu items
		AgpJMenuItem batchExecutionMenu = new AgpJMenuItem("Batch execution");
		batchExecutionMenu.setFont(notBold);
		batchExecutionMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startBatchExecution();

			}
		});
		guiMenu.add(batchExecutionMenu);
		HelpSystem.registerHelp(batchExecutionMenu, "jars//GGIG_user_guide.pdf#Utilities: Batch execution");
		// look and feel functionalities
		AgpJMenu LFMenu = new AgpJMenu("Look and Feel");
		LFMenu.setFont(notBold);
		HelpSystem.registerHelp(LFMenu,"jars//GGIG_user_guide.pdf#Initialization: General interface settings");

		ButtonGroup bg = new ButtonGroup();
		AgpJRadioButtonMenuItem OS = new AgpJRadioButtonMenuItem("System");
		AgpJRadioButtonMenuItem metal = new AgpJRadioButtonMenuItem("Metal");
		AgpJRadioButtonMenuItem nimbus = new AgpJRadioButtonMenuItem("Nimbus");
		bg.add(OS);
		bg.add(metal);
		bg.add(nimbus);
		// If the LF setting is missing or matches none of the three values, no radio button
		// starts selected.
		if ("System".equals(myIni.getProperty("LF"))) {
			OS.setSelected(true);
		}
		OS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setLF("OS");
			}
		});
		LFMenu.add(OS);
		if ("Metal".equals(myIni.getProperty("LF"))) {
			metal.setSelected(true);
		}
		metal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setLF("Metal");
			}
		});
		LFMenu.add(metal);
		if ("javax.swing.plaf.nimbus.NimbusLookAndFeel".equals(myIni.getProperty("LF"))) {
			nimbus.setSelected(true);
		}
		nimbus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setLF("javax.swing.plaf.nimbus.NimbusLookAndFeel");
			}
		});
		LFMenu.add(nimbus);

		// shapefile reader
		AgpJMenuItem shapeFileMenu = new AgpJMenuItem("Generate GUI geometry from shapefile");
		shapeFileMenu.setFont(notBold);
		shapeFileMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				shapeFileUtility();
			}
		});
		guiMenu.add(shapeFileMenu);
		HelpSystem.registerHelp(shapeFileMenu, "jars//GGIG_user_guide.pdf#Utilities: Generating coordinate files for the exploitations tools from shapefiles");
		//setLF is defined in GUI-class
		// add menu items
		guiMenu.add(LFMenu);
		add(guiMenu);

		// Settings is built before Utilities but added after GUI, so the bar order is File,
		// Utilities, GUI, Settings, then the optional Project and Help menus.
		add(optionsMenu);

		String project = myIni.getProperty("curProject");
		// A missing current project, or one named "none" in any case, gives no Project menu.
		if (project != null && !project.toLowerCase().equals("none")) {
			AgpJMenu projectMenu = new AgpJMenu("Project");
			projectMenu.setFont(notBold);
			// Info is offered when at least one of the four keys exists for the project;
			// showProjectInfo then prints only the keys that are present.
			boolean hasInfo = myIni.getProperty(project + ".author") != null ||
					myIni.getProperty(project + ".start Date") != null || 
					myIni.getProperty(project + ".end Date") != null ||
					myIni.getProperty(project + ".policy context") != null;
			if(hasInfo) {
				AgpJMenuItem projectInfo = new AgpJMenuItem("Info ..");
				projectInfo.setFont(notBold);
				projectInfo.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// project, url, pdf and mailTo are local variables that are never
						// reassigned, which lets the anonymous listeners capture them.
						showProjectInfo(project);
					}
				});
				projectMenu.add(projectInfo);
			}
			String url = myIni.getProperty(project + ".Webpage");
			if (url != null && !url.isEmpty()) {
				AgpJMenuItem webDoc = new AgpJMenuItem("Webpage " + url + "..");
				webDoc.setFont(notBold);
				webDoc.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						AgpOpenURLInBrowser.showInBrowser(url);
					}
				});
				projectMenu.add(webDoc);
			}
			String pdf = myIni.getProperty(project + ".pdf");
			if (pdf != null && !pdf.isEmpty()) {
				AgpJMenuItem webDoc = new AgpJMenuItem("Document " + pdf + " .. ");
				webDoc.setFont(notBold);
				webDoc.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						File file = new File(pdf);
						// An unreadable path does nothing. If the desktop association fails, the
						// built-in PDF viewer is tried instead.
						if (file.canRead()) {
							try {
								Desktop.getDesktop().open(file);
							} catch (Exception exe) {
								AgpPdfViewFrame.showPdf(pdf);
							}
						}
					}
				});
				projectMenu.add(webDoc);
			}
			String mailTo = myIni.getProperty(project + ".MailTo");
			if (mailTo != null && !mailTo.isEmpty()) {
				AgpJMenuItem webDoc = new AgpJMenuItem("Mail to " + mailTo + " .. ");
				webDoc.setFont(notBold);
				webDoc.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						AgpOpenURLInBrowser.mailTo(mailTo);
					}
				});
				projectMenu.add(webDoc);
			}
			// The Project menu is added only when at least one of Info, Webpage, Document or Mail
			// to was created.
			if (projectMenu.getItemCount() > 0) {
				add(projectMenu);
			}
		}

		// Help menu items
		HelpMenuItemParser helpMenuItemParser = gui.getHelpMenuItemParser();

		AgpJMenu helpMenu = null;
		// The Help menu is created lazily on the first parsed entry, so with no entries and no
		// version file there is no Help menu.
		for (String s : helpMenuItemParser.getMyHelpMenuItems()) {
			if (helpMenu == null) {
				helpMenu = new AgpJMenu("Help");
				helpMenu.setFont(notBold);
			}
			ParsedHelpMenuItem m = helpMenuItemParser.getHelpMenuItem(s);
			AgpJMenuItem webDoc = new AgpJMenuItem(s);
			webDoc.setFont(notBold);
			final String url = m.getValue();
			// The entry type selects the action: "mail" opens a mail link, "pdf" opens a local
			// file, and any other type opens the value in the browser.
			if (m.getType().equals("mail")) {
				webDoc.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						AgpOpenURLInBrowser.mailTo(url);
					}
				});
			} else if (m.getType().equals("pdf")) {
				webDoc.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						File file = new File(url);
						if (file.canRead()) {
							try {
								Desktop.getDesktop().open(file);
							} catch (Exception exe) {
								AgpPdfViewFrame.showPdf(url);
							}
						}
					}
				});
			} else {
				webDoc.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						AgpOpenURLInBrowser.showInBrowser(url);
					}
				});
			}
			helpMenu.add(webDoc);
		}

		// VersionInfo.txt is resolved against the working directory, both here and when the item
		// is clicked.
		if ((new File("VersionInfo.txt")).exists()) {
			if (helpMenu == null) {
				// A Help menu created here, when no parsed entries exist, keeps its default font
				// because notBold is not applied.
				helpMenu = new AgpJMenu("Help");
			}
			AgpJMenuItem VersionInfo = new AgpJMenuItem("Version");
			VersionInfo.setFont(font);
			VersionInfo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showVersionDLG(new File("VersionInfo.txt"));
				}

			});
			helpMenu.add(VersionInfo);
		}
		if (helpMenu != null) {
			add(helpMenu);
		}
	}

	private void startGDXViewer() {
		// Each call opens a new independent window; the viewer fills the frame passed to it before
		// it is packed and shown.
		final JFrame JIF = new JFrame();
		@SuppressWarnings("unused")
		AgpGDXViewer GV = new AgpGDXViewer(JIF, gui.getIniFile(), true);
		JIF.setTitle("GDX viewer");
		JIF.pack();
		JIF.setVisible(true);
	}

	private void startGDXCreator() {
		// Same pattern as the GDX viewer: the tool builds its content into the new frame, which is
		// then titled, packed and shown.
		final JFrame JIF = new JFrame();
		@SuppressWarnings("unused")
		csvtogdx GV = new csvtogdx(JIF, gui.getIniFile());
		JIF.setTitle("GDX to CSV");
		JIF.pack();
		JIF.setVisible(true);
	}

	private void startBatchExecution() {
		final JFrame JIF = new JFrame();
		@SuppressWarnings("unused")
		BatchExecution GV = new BatchExecution(JIF, gui);
		JIF.setTitle("Batch execution");
		JIF.pack();
		JIF.setVisible(true);
	}

	// start a system command line window
	private void startCMD() {
		// Runs "cmd.exe /c start", which opens a new console window, so this item works only on
		// Windows; a launch failure is just printed.
		Runtime rt = Runtime.getRuntime();
		try {
			rt.exec(new String[] { "cmd.exe", "/c", "start" });
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void shapeFileUtility() {
		final JFrame JIF = new JFrame();
		// The reader fills the frame; unlike the other tool windows, no title is set here.
		ShapeFileReader S = new ShapeFileReader(JIF, myIni);
		JIF.pack();
		JIF.setVisible(true);
	}

	private void startBuilddoc() {
		JFrame JIF = new JFrame();
		JIF.setTitle("Gams code documentation builder");
		// Help is registered on the root pane, so it applies across the whole builder window.
		HelpSystem.registerHelp(JIF.getRootPane(),
				"jars//GGIG_user_guide.pdf#Utilities: Generate GAMS documentation in HTML pages");

		// The console area is handed to the builder panel along with the settings.
		AgpConsoleArea aca = new AgpConsoleArea();
		AgpBuilddocPanel abp = new AgpBuilddocPanel(myIni, aca);
		JIF.add(abp);
		JIF.setPreferredSize(new Dimension(800, 500));
		JIF.pack();
		JIF.setVisible(true);
	}

	private void startEquVarViewer() {
		final JFrame JIF = new JFrame();
		@SuppressWarnings("unused")
		GamsTrac GV = new GamsTrac(JIF, myIni, gui);
		JIF.pack();
		JIF.setVisible(true);
	}

	/**
	 * Field initializers run before the constructor body, so this null does not overwrite the
	 * value the constructor assigns.
	 */
	private File cleanUpBatchFile = null;

	private void cleanUp() {

		try {
			// cleanUp is reachable only through the menu item, which exists only when the file was
			// found, so the field is set by then. The empty quoted argument fills start's
			// window-title slot so the batch path is taken as the command.
			Runtime.getRuntime().exec(new String[] { "cmd", "/C", "start", "\"\"", cleanUpBatchFile.getAbsolutePath() }, null, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void svnUpdateUtility() {
		JFrame JIF = new JFrame();
		if (gui != null) {
			// The GDX handle is closed through the GUI before the update window is created.
			gui.closeGdxjava();
		}
		@SuppressWarnings("unused")
		SvnUpdate GV = new SvnUpdate(JIF, myIni);
		JIF.pack();
		JIF.setVisible(true);
	}

	private void saveIniFile() {
		// Current component values are stored into the settings first, so the saved file reflects
		// the present state of the GUI.
		gui.getComponentParser().storeSettings();
		myIni.saveIniFile(gui);
	}

	private void cleanUpTasksInIniFile() {
		myIni.cleanUpTasksInIniFile(gui);
		// After task settings are removed, the current project is applied again, or, with no
		// project, rights are reset from the user type.
		if (myIni.getProperty("curProject") != null) {
			gui.setProject(myIni.getProperty("curProject"));
		} else {
			gui.setRightsAccordingToUserType();
		}
	}

	private void cleanUpViewsInIniFile() {
		myIni.cleanUpViewsInIniFile();
	}

	private void loadIniFile() {
		myIni.loadIniFile(gui);
	}

	private void showProjectInfo(String project) {
		String projectInfo = "Project : " + project;
		if (myIni.getProperty(project + ".author") != null) {
			projectInfo += "\nAuthor : " + myIni.getProperty(project + ".author");
		}
		if (myIni.getProperty(project + ".start Date") != null) {
			projectInfo += "\nStart date : " + myIni.getProperty(project + ".start Date");
		}
		if (myIni.getProperty(project + ".end Date") != null) {
			projectInfo += "\nEnde date : " + myIni.getProperty(project + ".end Date");
		}
		if (myIni.getProperty(project + ".policy context") != null) {
			projectInfo += "\nPolicy context : " + myIni.getProperty(project + ".policy context");
		}
		// Shown as a plain message over the GUI's parent frame, with one line per key found.
		JOptionPane.showMessageDialog(gui.getParent(), projectInfo, "Project Info", JOptionPane.PLAIN_MESSAGE);
	}

	private void setLF(String lnfName) {
		// Passes the radio button's string unchanged to the GUI, which applies the look and feel.
		gui.setLF(lnfName);
	}

}
