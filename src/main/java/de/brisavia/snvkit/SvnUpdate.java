package de.brisavia.snvkit;

import de.brisavia.GUIElements.AgpButtonBar;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpLogArea;
import de.brisavia.GUIElements.AgpPushButton;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;

/**
 * Utilities > SVN update: brings the working copies of the model, data, result and restart
 * folders of the settings (modelDir, datDir, resDir, restartDir) to the newest revision of
 * their repository. A folder that doesn't exist yet or is empty is checked out from the URL
 * of the SVN settings (SvnURLforGams, SvnURLforDat, SvnURLforResult, SvnURLforRestart). User
 * and password are the encrypted SVNUserID and SVNPwd of the SVN settings.
 */
public class SvnUpdate {

	/** folder keys of the settings and the keys of their repository URLs */
	private static final String[][] FOLDERS = { { "modelDir", "SvnURLforGams", "Model files" },
			{ "datDir", "SvnURLforDat", "Data files" }, { "resDir", "SvnURLforResult", "Results" },
			{ "restartDir", "SvnURLforRestart", "Restart files" } };

	private final AgpCapriIniFile ini;
	private final List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
	private final List<JTextField> paths = new ArrayList<JTextField>();
	private final List<JTextField> urls = new ArrayList<JTextField>();
	private final List<JLabel> revisions = new ArrayList<JLabel>();
	private final AgpLogArea log = new AgpLogArea(10, 70);
	private final AgpPushButton updateButton = new AgpPushButton("Update selected folders");

	/**
	 * Puts the update panel into frame (the caller packs and shows it).
	 */
	public SvnUpdate(JFrame frame, AgpCapriIniFile ini) {
		this.ini = ini;
		frame.setTitle("SVN update");

		JPanel folders = new JPanel(new GridBagLayout());
		folders.setBorder(new AgpGrayTitledBorder("Working copies"));
		folders.setBackground(AgpGUIColors.creme);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 5, 2, 5);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;
		String[] heads = { "", "Local folder", "Repository URL", "Revision" };
		for (int i = 0; i < heads.length; i++) {
			c.gridx = i;
			folders.add(new JLabel(heads[i]), c);
		}
		for (String[] folder : FOLDERS) {
			c.gridy++;
			String dir = ini.getProperty(folder[0]);
			JCheckBox checkBox = new JCheckBox(folder[2]);
			checkBox.setOpaque(false);
			JTextField path = new JTextField(dir == null ? "" : dir, 30);
			path.setEditable(false);
			JTextField url = new JTextField(30);
			JLabel revision = new JLabel();
			checkBoxes.add(checkBox);
			paths.add(path);
			urls.add(url);
			revisions.add(revision);
			showState(checkBoxes.size() - 1);
			c.gridx = 0;
			c.weightx = 0;
			folders.add(checkBox, c);
			c.gridx = 1;
			c.weightx = 1;
			folders.add(path, c);
			c.gridx = 2;
			folders.add(url, c);
			c.gridx = 3;
			c.weightx = 0;
			folders.add(revision, c);
		}

		updateButton.setBackgroundJob("SVN update", new Runnable() {
			public void run() {
				runUpdate();
			}
		});

		JPanel content = new JPanel(new BorderLayout());
		content.setBackground(AgpGUIColors.creme);
		content.add(folders, BorderLayout.NORTH);
		content.add(log.inScrollPane(new Dimension(800, 200)), BorderLayout.CENTER);
		content.add(new AgpButtonBar(frame, updateButton), BorderLayout.SOUTH);
		frame.setContentPane(content);
	}

	/**
	 * Shows URL and revision of row i: of the working copy where the folder is one (then the
	 * row is selected), else the URL of the settings.
	 */
	private void showState(int i) {
		String dir = paths.get(i).getText();
		SVNInfo info = dir.isEmpty() ? null : AgpSvnClient.getInfo(new File(dir));
		if (info != null) {
			urls.get(i).setText(info.getURL().toString());
			urls.get(i).setEditable(false);
			revisions.get(i).setText(String.valueOf(info.getRevision().getNumber()));
			checkBoxes.get(i).setSelected(true);
		} else {
			String url = ini.getProperty(FOLDERS[i][1]);
			urls.get(i).setText(url == null ? "" : url);
			urls.get(i).setEditable(true);
			revisions.get(i).setText(dir.isEmpty() ? "no folder set" : "not a working copy");
			checkBoxes.get(i).setSelected(false);
		}
	}

	/**
	 * Updates (or checks out) the selected folders, writing what happens to the log; called by
	 * the update button in a background thread.
	 * @return the number of folders that failed
	 */
	int runUpdate() {
		String user = ini.getPropertyDecrypte("SVNUserID");
		String password = ini.getPropertyDecrypte("SVNPwd");
		SVNClientManager clientManager = AgpSvnClient.newClientManager(user, password);
		int failed = 0;
		try {
			SVNUpdateClient updateClient = clientManager.getUpdateClient();
			updateClient.setEventHandler(new ISVNEventHandler() {
				public void handleEvent(SVNEvent event, double progress) {
					SVNEventAction action = event.getAction();
					String what = null;
					if (action == SVNEventAction.UPDATE_ADD) {
						what = "A ";
					} else if (action == SVNEventAction.UPDATE_DELETE) {
						what = "D ";
					} else if (action == SVNEventAction.UPDATE_UPDATE) {
						what = "U ";
					} else if (action == SVNEventAction.TREE_CONFLICT) {
						what = "C ";
					}
					if (what != null && event.getFile() != null) {
						log(what + event.getFile().getPath());
					}
				}

				public void checkCancelled() throws SVNCancelException {
				}
			});
			for (int i = 0; i < FOLDERS.length; i++) {
				if (!checkBoxes.get(i).isSelected()) {
					continue;
				}
				String dir = paths.get(i).getText();
				if (dir.isEmpty()) {
					log(FOLDERS[i][0] + ": no folder set");
					failed++;
					continue;
				}
				File folder = new File(dir);
				try {
					if (AgpSvnClient.getInfo(folder) != null) {
						log(FOLDERS[i][0] + ": updating " + folder.getPath() + " ...");
						long revision = updateClient.doUpdate(folder, SVNRevision.HEAD, SVNDepth.INFINITY, false, false);
						log(FOLDERS[i][0] + ": at revision " + revision);
					} else {
						String[] content = folder.list();
						String url = urls.get(i).getText().trim();
						if (url.isEmpty() || (content != null && content.length > 0)) {
							log(FOLDERS[i][0] + ": " + folder.getPath() + " is not a working copy"
									+ (url.isEmpty() ? " and no URL is set" : " and not empty: no checkout"));
							failed++;
							continue;
						}
						log(FOLDERS[i][0] + ": checking out " + url + " to " + folder.getPath() + " ...");
						long revision = updateClient.doCheckout(SVNURL.parseURIEncoded(url), folder,
								SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
						log(FOLDERS[i][0] + ": checked out revision " + revision);
					}
				} catch (SVNException e) {
					log(FOLDERS[i][0] + ": " + e.getErrorMessage().getFullMessage());
					failed++;
				}
				final int row = i;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						showState(row);
					}
				});
			}
		} finally {
			clientManager.dispose();
		}
		log(failed == 0 ? "SVN update done." : "SVN update done, " + failed + " folder(s) failed.");
		return failed;
	}

	private void log(String line) {
		log.log(line);
	}
}
