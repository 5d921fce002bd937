/*
 * Builds the main window's menu bar from ini settings and GUI state, and runs the actions behind
 * its items. The constructor reads properties from the AgpCapriIniFile (user type, svn flag,
 * clean-up paths, look and feel, current project and its metadata) and asks the GUI for projects
 * and help entries, adding a menu or item only when those values allow it. Listeners either call
 * helpers in this class, which open a new frame or dialog, launch a command shell or forward to
 * the ini file or GUI, or call the GUI or browser utility directly. The frame, gui and myIni
 * fields are set first in the constructor and are shared by every helper.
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
import java.awt.Container;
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

/**
 * Class for menu set in the tool bar for GGIG GUI
 */
public class GigTopMenuBar extends JMenuBar {

	private static final long serialVersionUID = 1L;
	/**
	 * Parent window of the GUI: new dialogs and frames are centred on it, and its font seeds the
	 * menu fonts.
	 */
	private JFrame frame;
	/**
	 * notBold is the plain variant of font; almost every menu and item gets notBold, while font
	 * keeps whatever style its source font had.
	 */
	private Font notBold, font;
	/**
	 * Settings store read while the menus are built and used by the listeners to load, add, save
	 * and clean up ini settings.
	 */
	private AgpCapriIniFile myIni;;
	private GUI gui;

	/**
	 * Must run before any menu is built, because the constructor hands notBold to each item; for a
	 * bold 12pt source font, notBold becomes the same family at 12pt plain.
	 */
	private void setFonts(Font font) {
		this.font = font;
		this.notBold = font.deriveFont(Font.PLAIN);
	}

	/**
	 * Stores the new fonts first so the recursive pass below can use them, restyles each top-level
	 * menu and its submenus, then applies the font to the bar itself.
	 */
	public void setFont(Font font) {
		setFonts(font);

		for (int i = 0; i < getMenuCount(); i++)
			setFont(getMenu(i));

		super.setFont(font);
	}

	/**
	 * Applies the fonts recursively. An item that is currently bold gets the bold variant of the
	 * new font, other items the plain variant, so repeated calls keep each item's style.
	 * Nested submenus are walked the same way.
	 */
	private void setFont(JMenu menu) {
		// The menu header itself is always set plain, whatever its previous style.
		menu.setFont(notBold);
		Component cur;
		for (int j = 0; j < menu.getMenuComponentCount(); j++) {
			cur = menu.getMenuComponent(j);
			// JMenu extends JMenuItem, so submenus also take this branch for their own style and
			// are then walked at the check below; components that are not items receive the full
			// font.
			if (cur instanceof JMenuItem) {
				if (cur.getFont().isBold()) {
					cur.setFont(font.deriveFont(Font.BOLD));
				} else {
					cur.setFont(notBold);
				}
			} else {
				cur.setFont(font);
			}
			if (cur instanceof JMenu)
				setFont((JMenu) cur);
		}
	}

	/**
	 * Shows the file's text as HTML in a fixed 500 by 450 read-only dialog centred on the frame;
	 * if reading fails the stack trace is printed and the dialog still opens, empty.
	 */
	private void showVersionDLG(File file) {
		JDialog MyJDialog = new JDialog(frame);

		JEditorPane myJTextArea = new JEditorPane();

		myJTextArea.setEditable(false);
		;
		myJTextArea.setContentType("text/html");

		MyJDialog.add(new JScrollPane(myJTextArea));

		MyJDialog.setPreferredSize(new Dimension(500, 450));
		MyJDialog.setMinimumSize(new Dimension(500, 450));
		MyJDialog.setMaximumSize(new Dimension(500, 450));

		MyJDialog.setTitle("Version Information");
		MyJDialog.setLocationRelativeTo(frame);

		try {
			// first pass only counts the characters to size the buffer
			BufferedReader br = new BufferedReader(new FileReader(file));
			// read returns -1 at end of file, so charCount ends as the total number of characters,
			// e.g. 2500 after reads of 1024, 1024 and 452.
			int charCount = 0, read = 0;
			char[] cbuf = new char[1024];
			while ((read = br.read(cbuf)) > -1)
				charCount += read;
			br.close();
			// The first reader is exhausted, so the file is opened again and read into a buffer
			// sized to exactly the counted characters.
			br = new BufferedReader(new FileReader(file));

			CharBuffer target = CharBuffer.allocate(charCount);
			br.read(target);
			br.close();
			// flip sets the limit to the position the read reached and the position to zero, so
			// toString returns the characters read rather than the unfilled remainder.
			target.flip();

			myJTextArea.setFont(frame.getFont());
			myJTextArea.setText(target.toString());
			// Moving the caret to the start keeps the scroll pane at the top of the text instead
			// of where setText left it.
			myJTextArea.setCaretPosition(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MyJDialog.pack();
		MyJDialog.setVisible(true);
	}

	/**
	 * Opens the settings form in its own frame centred on the main window and returns the form to
	 * the caller; the local frame hides the field of the same name.
	 */
	public GigOptionsForm optionDlg() {
		JFrame frame = new JFrame("Option");
		GigOptionsForm fO = new GigOptionsForm(frame, myIni,gui);
		frame.setContentPane(fO.getRootPanel());
		frame.pack();
		frame.setLocationRelativeTo(this.frame);
		frame.setVisible(true);
		return fO;
	}

	/**
	 * Project builds the dialog: "Edit project" passes an item's name with false, "New project"
	 * passes an empty name with true. Whether setVisible blocks depends on the modality Project
	 * gives the dialog.
	 */
	public JDialog projectDlg(String name, boolean newProject) {
		Project project = new Project(gui, name, newProject);
		JDialog dlg = project.getDialog();

		dlg.pack();
		dlg.setVisible(true);

		return dlg;
	}

	/**
	 * The font dialog starts preset to the family, size and style of the frame's current font.
	 */
	private void showFontDlg() {
		AgpFontDLG dlg = new AgpFontDLG(frame,gui);
		dlg.setFontFamily(frame.getFont().getFamily());
		dlg.setFontSize(frame.getFont().getSize());
		dlg.setFontStyle(frame.getFont().getStyle());
		dlg.show(frame);
	}

	/**
	 * Menus are added to the bar in the order File, Utilities, GUI, Settings, then the optional
	 * Project and Help menus; Settings is built before Utilities but added later, and the add
	 * calls alone set the bar order.
	 */
	public GigTopMenuBar(final GUI gui, final AgpCapriIniFile agpCapriIniFile) {
		super();
		this.gui = gui;
		this.frame = gui.getParent();
		this.myIni = agpCapriIniFile;
		// fonts come from the frame obtained just above and must be set before the first use of
		// notBold.
		setFonts(frame.getFont());

		setBackground(new Color(225, 225, 255));
		this.setBorder(new BevelBorder(BevelBorder.LOWERED,
				AgpGUIColors.lightBlue, Color.gray));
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

		// The iterator is used up by the loop below, which is why the projects are fetched again
		// further down.
		Iterator<String> projects = gui.getProjects();

		if (projects.hasNext()) {
			AgpJMenu projectItems = new AgpJMenu("Set project");
			projectItems.setFont(notBold);
			while (projects.hasNext()) {
				final AgpJMenuItem project = new AgpJMenuItem(projects.next());
				project.setFont(notBold);

				project.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Relies on the action command, which Swing takes from the item's label
						// unless set otherwise, so setProject receives the clicked project name.
						gui.setProject(e.getActionCommand());
					}

				});
				projectItems.add(project);
			}
			// The "Set project" submenu is added only with at least two entries; a list with a
			// single project yields no submenu.
			if (projectItems.getItemCount() > 1) {
				fileMenu.add(projectItems);
			}
		}
		projects = gui.getProjects();
		// The administrator check ignores case, so "Administrator" and "ADMINISTRATOR" both match.
		if (projects != null && projects.hasNext()
				&& myIni.getProperty("userType") != null
				&& myIni.getProperty("userType").toLowerCase().equals("administrator")) {
			AgpJMenu projectItems = new AgpJMenu("Edit project");
			projectItems.setFont(notBold);
			while (projects.hasNext()) {
				String projectTitle = projects.next();
				// A project named "none", in any case, is never offered for editing.
				if (!projectTitle.toLowerCase().equals("none")) {
					final AgpJMenuItem project = new AgpJMenuItem(
							projectTitle);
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
			// If "none" is the only project, the submenu stays empty and is left out.
			if (projectItems.getItemCount() > 0) {
				fileMenu.add(projectItems);
			}
		}

		// Same case-insensitive administrator condition as above; only administrators can create
		// projects.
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

		AgpJMenuItem fontItem = new AgpJMenuItem("Font");
		fontItem.setFont(notBold);
		fontItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showFontDlg();
			}
		});
		fileMenu.add(fontItem);
		// fileMenu is already on the bar; adding it again moves it to the end, which is still the
		// first slot because no other menu has been added yet.
		add(fileMenu);

		// Each Settings item forwards to a helper at the end of the class that works on myIni.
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
		AgpJMenuItem addIniFile = new AgpJMenuItem("Add settings from include file");
		addIniFile.setFont(notBold);
		addIniFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addIniFile();
			}
		});
		optionsMenu.add(addIniFile);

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
		// Links the item to a section of the user guide PDF; the text after # names the section.
		HelpSystem.registerHelp(GDXViewerMenu,
				"jars//GGIG_user_guide.pdf#Utilities: Gdx-file(s) viewer");
		utilitiesMenu.add(GDXViewerMenu);

		AgpJMenuItem GDXcreator = new AgpJMenuItem("CSV to GDX");
		GDXcreator.setFont(notBold);
		GDXcreator.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startGDXCreator(frame);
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

		// Equation and variable viewer and documentation builder are offered only when the GUI
		// reports GAMS mode.
		if (gui.isGams()) {
			AgpJMenuItem equVarViewerMenu = new AgpJMenuItem("Start equation and variable viewer");
			equVarViewerMenu.setFont(notBold);
			equVarViewerMenu.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					startEquVarViewer(frame);
				}
			});
			HelpSystem.registerHelp(equVarViewerMenu,
					"jars//GGIG_user_guide.pdf#Utilities: Equation and variable viewer");
			utilitiesMenu.add(equVarViewerMenu);

			AgpJMenuItem builddocMenu = new AgpJMenuItem(
					"Build HTML documentation");
			HelpSystem
					.registerHelp(
							builddocMenu,
							"jars//GGIG_user_guide.pdf#Utilities: Generate GAMS documentation in HTML pages");
			builddocMenu.setFont(notBold);
			builddocMenu.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					startBuilddoc(frame);
				}
			});
			utilitiesMenu.add(builddocMenu);

		}

		// Defaults to "no" when the key is missing; only the exact lowercase "yes" enables the
		// update item, so "Yes" does not.
		String svn = "no";
		if (myIni.getProperty("svn") != null) {
			svn = myIni.getProperty("svn");
		}

		if (svn.equals("yes")) {
			AgpJMenuItem svnUpdateMenu = new AgpJMenuItem("SVN update");
			svnUpdateMenu.setFont(notBold);
			svnUpdateMenu.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					svnUpdateUtility(frame);
				}
			});
			utilitiesMenu.add(svnUpdateMenu);
		}

		// The batch file path is modelDir, the separator, then cleanUpBatchFile; the field stays
		// null when either key is missing.
		if (agpCapriIniFile.getProperty("cleanUpBatchFile") != null
				&& agpCapriIniFile.getProperty("modelDir") != null) {
			cleanUpBatchFile = new File(agpCapriIniFile
					.getProperty("modelDir")
					+ File.separator
					+ agpCapriIniFile.getProperty("cleanUpBatchFile"));
		}

		// The item appears only if the file exists when the bar is built, and its label shows the
		// path.
		if (cleanUpBatchFile != null && cleanUpBatchFile.exists()) {
			AgpJMenuItem cleanUpMenu = new AgpJMenuItem("Use '"
					+ cleanUpBatchFile.getPath()
					+ "' to clean up source directory");
			cleanUpMenu.setFont(notBold);

			cleanUpMenu.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cleanUp();
				}
			});

			utilitiesMenu.add(cleanUpMenu);
		}
		if (agpCapriIniFile.getProperty("cleanUpResultDir") != null
				&& agpCapriIniFile.getProperty("resDir") != null) {
			// The path is built under modelDir while resDir is only required here; at click time
			// resDir is passed to the script as its argument.
			cleanUpResultDir = new File(agpCapriIniFile.getProperty("modelDir")
					+ File.separator
					+ agpCapriIniFile.getProperty("cleanUpResultDir")
			);
		}

		if (cleanUpResultDir != null && cleanUpResultDir.exists()) {
			AgpJMenuItem cleanUpMenuResults = new AgpJMenuItem("Use '"
					+ cleanUpResultDir.getPath() + "' to clean up result dir");
			cleanUpMenuResults.setFont(notBold);

			cleanUpMenuResults.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// resDir is read from the ini at click time, not when the item was built.
					cleanUpResults(agpCapriIniFile.getProperty("resDir"));
				}
			});

			utilitiesMenu.add(cleanUpMenuResults);
		}

		add(utilitiesMenu);

		AgpJMenu guiMenu = new AgpJMenu(
				"GUI");
		guiMenu.setFont(notBold);

		AgpJMenuItem batchExecutionMenu = new AgpJMenuItem("Batch execution");
		batchExecutionMenu.setFont(notBold);
		batchExecutionMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startBatchExecution(frame);
			}
		});
		guiMenu.add(batchExecutionMenu);
		HelpSystem.registerHelp(batchExecutionMenu,
				"jars//GGIG_user_guide.pdf#Utilities: Batch execution");

		AgpJMenu LFMenu = new AgpJMenu("Look and Feel");
		LFMenu.setFont(notBold);
		HelpSystem
				.registerHelp(
						LFMenu,
						"jars//GGIG_user_guide.pdf#Initialization: General interface settings");

		// The group keeps at most one of the three look-and-feel items selected.
		ButtonGroup bg = new ButtonGroup();

		AgpJRadioButtonMenuItem OS = new AgpJRadioButtonMenuItem("System");
		AgpJRadioButtonMenuItem metal = new AgpJRadioButtonMenuItem("Metal");
		AgpJRadioButtonMenuItem nimbus = new AgpJRadioButtonMenuItem("Nimbus");

		bg.add(OS);
		bg.add(metal);
		bg.add(nimbus);

		// The stored LF value is the same string each item passes to setLF: "OS", "Metal" or the
		// Nimbus class name; any other value leaves no item selected.
		if ("OS".equals(myIni.getProperty("LF"))) {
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

		AgpJMenuItem shapeFileMenu = new AgpJMenuItem("Generate GUI geometry from shapefile");
		shapeFileMenu.setFont(notBold);
		shapeFileMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				shapeFileUtility(frame);
			}
		});
		guiMenu.add(shapeFileMenu);
		HelpSystem
				.registerHelp(
						shapeFileMenu,
						"jars//GGIG_user_guide.pdf#Utilities: Generating coordinate files for the exploitations tools from shapefiles");

		// The Look and Feel submenu follows the shapefile item in the GUI menu.
		guiMenu.add(LFMenu);
		add(guiMenu);
		add(optionsMenu);

		// Final so the listeners below can capture it; property keys are this name plus a suffix,
		// e.g. "X.author" for project "X".
		final String project = myIni.getProperty("curProject");

		if (project != null
				&& !project.toLowerCase().equals("none")) {
			AgpJMenu projectMenu = new AgpJMenu("Project");
			projectMenu.setFont(notBold);
			// true if any of the four metadata keys exists, which decides whether the "Info .."
			// item is offered.
			boolean hasInfo = myIni.getProperty(project + ".author") != null
					|| myIni.getProperty(project + ".start Date") != null
					|| myIni.getProperty(project + ".end Date") != null
					|| (myIni.getProperty(project + ".policy context") != null);

			if (hasInfo) {
				AgpJMenuItem projectInfo = new AgpJMenuItem("Info ..");
				projectInfo.setFont(notBold);
				projectInfo.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						showProjectInfo(project);
					}
				});
				projectMenu.add(projectInfo);
			}

			final String url = myIni.getProperty(project + ".Webpage");

			if (url != null && !url.isEmpty()) {
				AgpJMenuItem webDoc = new AgpJMenuItem("Webpage " + url
						+ "..");
				webDoc.setFont(notBold);
				webDoc.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						AgpOpenURLInBrowser.showInBrowser(url);
					}
				});
				projectMenu.add(webDoc);
			}

			final String pdf = myIni.getProperty(project + ".pdf");

			// A readable file is opened with the desktop's default application; if that throws,
			// the built-in PDF viewer is used, and an unreadable file does nothing.
			if (pdf != null && !pdf.isEmpty()) {
				AgpJMenuItem webDoc = new AgpJMenuItem("Document " + pdf
						+ " .. ");
				webDoc.setFont(notBold);
				webDoc.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						File file = new File(pdf);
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

			final String mailTo = myIni.getProperty(project + ".MailTo");

			if (mailTo != null
					&& !mailTo.isEmpty()) {
				AgpJMenuItem webDoc = new AgpJMenuItem("Mail to " + mailTo
						+ " .. ");
				webDoc.setFont(notBold);
				webDoc.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						AgpOpenURLInBrowser.mailTo(mailTo);
					}
				});
				projectMenu.add(webDoc);
			}

			// The Project menu is added only if at least one of the info, webpage, document or
			// mail items was created.
			if (projectMenu.getItemCount() > 0) {
				add(projectMenu);
			}

		}

		
		HelpMenuItemParser helpMenuItemParser = gui.getHelpMenuItemParser();
		AgpJMenu helpMenu = null;
		// The Help menu is created on the first entry, so without parsed entries and without
		// VersionInfo.txt no Help menu is shown.
		for (String s : helpMenuItemParser.getMyHelpMenuItems()) {
			if (helpMenu == null) {
				helpMenu = new AgpJMenu("Help");
				helpMenu.setFont(notBold);
			}

			ParsedHelpMenuItem m = helpMenuItemParser.getHelpMenuItem(s);
			AgpJMenuItem webDoc = new AgpJMenuItem(s);
			webDoc.setFont(notBold);
			final String url = m.getValue();

			// Type "mail" opens a mail client, "pdf" opens the value as a local file with the same
			// fallback as the project document, and any other type opens the value as a URL.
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

		// The file is resolved against the working directory; its existence is checked now, and it
		// is read again at each click.
		if (new File("VersionInfo.txt").exists()) {
			if (helpMenu == null) {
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

	
	/**
	 * The viewer fills the new frame with its content; the frame is then titled, packed and
	 * centred on the main window.
	 */
	private void startGDXViewer() {
		final JFrame JIF = new JFrame();
		new AgpGDXViewer(JIF, gui.getIniFile(),true);

		JIF.setTitle("GDX viewer");
		JIF.pack();
		JIF.setLocationRelativeTo(frame);
		JIF.setVisible(true);
	}

	/**
	 * The converter builds its content into the new frame, which is then centred on the container
	 * passed in.
	 */
	private void startGDXCreator(Container c) {
		final JFrame JIF = new JFrame();

		new csvtogdx(JIF, gui.getIniFile());

		JIF.setTitle("CSV to GDX");
		JIF.pack();
		JIF.setLocationRelativeTo(c);
		JIF.setVisible(true);
	}

	private void startBatchExecution(Container c) {
		final JFrame JIF = new JFrame();

		new BatchExecution(JIF,gui);

		JIF.setTitle("Batch execution");
		JIF.pack();
		JIF.setLocationRelativeTo(c);
		JIF.setVisible(true);
	}

	/**
	 * cmd.exe /c start opens a new console window and needs Windows; a failure to launch is only
	 * printed.
	 */
	private void startCMD() {

		Runtime rt = Runtime.getRuntime();
		try {
			rt.exec(new String[] { "cmd.exe", "/c", "start" });
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void shapeFileUtility(final Container c) {
		final JFrame JIF = new JFrame();
		new ShapeFileReader(JIF,myIni);

		JIF.pack();
		JIF.setLocationRelativeTo(c);
		JIF.setVisible(true);
	}

	/**
	 * The console area collects the builder panel's output; the frame opens at a preferred size of
	 * 800 by 500.
	 */
	private void startBuilddoc(final Container c) {
		final JFrame JIF = new JFrame();
		JIF.setTitle("Gams code documentation builder");
		HelpSystem
				.registerHelp(
						JIF.getRootPane(),
						"jars//GGIG_user_guide.pdf#Utilities: Generate GAMS documentation in HTML pages");

		AgpConsoleArea aca = new AgpConsoleArea();
		AgpBuilddocPanel abp = new AgpBuilddocPanel(myIni, aca);
		JIF.add(abp);
		JIF.setPreferredSize(new Dimension(800, 500));
		JIF.pack();
		JIF.setLocationRelativeTo(c);
		JIF.setVisible(true);
	}

	private void startEquVarViewer(Container c) {
		final JFrame JIF = new JFrame();

		new GamsTrac(JIF, myIni,gui);

		JIF.pack();
		JIF.setLocationRelativeTo(c);
		JIF.setVisible(true);
	}

	private File cleanUpBatchFile = null;
	private File cleanUpResultDir = null;

	/**
	 * start treats its first quoted argument as the window title, so an explicit empty title keeps
	 * the script path from being taken as one. The menu item exists only when cleanUpBatchFile was
	 * resolved.
	 */
	private void cleanUp() {

		try {
			Runtime.getRuntime().exec(
					new String[] { "cmd", "/C", "start", "\"\"", cleanUpBatchFile.getAbsolutePath() },
					null, null);
		} catch (IOException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Same launch pattern as cleanUp, with the result directory path passed to the script as its
	 * argument.
	 */
	private void cleanUpResults(String pathtoresults) {

		try {
			Runtime.getRuntime().exec(
					new String[] { "cmd", "/C", "start", "\"\"", cleanUpResultDir.getAbsolutePath(),
							pathtoresults }, null, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void svnUpdateUtility(final Container c) {
		final JFrame JIF = new JFrame();

		// The GUI's GDX handle is closed before the update frame opens.
		if (gui != null) {
			gui.closeGdxjava();
		}
		new SvnUpdate(JIF, myIni);

		JIF.pack();
		JIF.setLocationRelativeTo(c);
		JIF.setVisible(true);
	}

	/**
	 * Component values are stored into the settings first, so the saved ini reflects what is
	 * currently on screen.
	 */
	private void saveIniFile() {
		gui.getComponentParser().storeSettings();
		myIni.saveIniFile(gui.parentFrame, gui);
	}

	private void cleanUpTasksInIniFile() {
		myIni.cleanUpTasksInIniFile(gui);
		// After task settings are removed, the current task panel is set again by name.
		gui.setTaskPanel(gui.getCurrentTask().getName(), false);
	}


	private void cleanUpViewsInIniFile() {
		myIni.cleanUpViewsInIniFile();
	}
	
	/**
	 * The same loader as a full load; true merges an include file into the current settings, false
	 * in loadIniFile replaces them.
	 */
	private void addIniFile() {
		myIni.loadIniFile(frame, gui, true);
	}

	private void loadIniFile() {
		myIni.loadIniFile(frame,gui, false);
	}

	/**
	 * Starts with the project name and appends a line for each metadata key present, then shows
	 * the text in a plain message dialog over the GUI's parent.
	 */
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
		if (myIni.getProperty(project + ".policy Context") != null) {
			projectInfo += "\nPolicy context : " + myIni.getProperty(project + ".policy context");
		}

		JOptionPane.showMessageDialog(gui.getParent(), projectInfo,
				"Project Info", JOptionPane.PLAIN_MESSAGE);

	}

	/**
	 * Forwards the chosen name unchanged; the GUI applies the look and feel.
	 */
	private void setLF(String lnfName) {
		gui.setLF(lnfName);
	}
}
