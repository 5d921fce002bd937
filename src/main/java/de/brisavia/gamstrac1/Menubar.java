package de.brisavia.gamstrac1;

import de.brisavia.GUIElements.AgpJMenu;
import de.brisavia.GUIElements.AgpJMenuItem;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * Menu bar of the equation and variable viewer. "Load" reads the file names shown in the file
 * selection dockable (" .. " means no file) and loads them into the viewer.
 */
public class Menubar extends JMenuBar {

	private static final long serialVersionUID = 1L;
	private GamsTrac gamsTrac;

	/**
	 * @param gamsTrac the viewer the menu acts on
	 */
	public Menubar(GamsTrac gamsTrac) {
		this.gamsTrac = gamsTrac;

		AgpJMenu fileMenu = new AgpJMenu("File");
		AgpJMenuItem loadItem = new AgpJMenuItem("Load");
		loadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK));
		loadItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				load();
			}
		});
		fileMenu.add(loadItem);

		AgpJMenuItem closeItem = new AgpJMenuItem("Close");
		closeItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Menubar.this.gamsTrac.frame.dispose();
			}
		});
		fileMenu.add(closeItem);
		add(fileMenu);
	}

	/**
	 * The file name in a field of the file selection, or null when it shows none (" .. ") or a
	 * file that does not exist (the field is red), so the others still load.
	 */
	private static String fileName(JTextArea field) {
		if (field == null) {
			return null;
		}
		String s = field.getText().trim();
		if (s.isEmpty() || s.equals("..") || !new File(s).isFile()) {
			return null;
		}
		return s;
	}

	/**
	 * Loads the files shown in the file selection dockable into the viewer.
	 */
	public void load() {
		FileSelDockable fsd = gamsTrac.fileSelDockable;
		String[] gdxFiles = new String[GamsTrac.maxGdxFiles];
		if (fsd.gdxFileNameLabels != null) {
			for (int iFile = 0; iFile < Math.min(gdxFiles.length, fsd.gdxFileNameLabels.length); iFile++) {
				gdxFiles[iFile] = fileName(fsd.gdxFileNameLabels[iFile]);
			}
		}
		gamsTrac.initialize(fileName(fsd.convertFileNameLabel),
				fileName(fsd.convertOutputBeforeFileNameLabel),
				fileName(fsd.convertOutputAfterFileNameLabel),
				fileName(fsd.dictFileNameLabel),
				gdxFiles,
				fileName(fsd.gamsFileNameLabel),
				fileName(fsd.refFileNameLabel));
	}
}
