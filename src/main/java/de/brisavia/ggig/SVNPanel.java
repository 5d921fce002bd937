/*
 * Builds a form for SVN settings (user id, password and several repository URLs, plus a checkbox)
 * and keeps each field tied to a property in an AgpCapriIniFile. The constructor lays out the
 * rows, fills every field from the stored properties, then adds listeners that write each edit
 * back and enable the caller's save button. Reads search two property stores and two key spellings
 * through getProperty/getPropertyDecrypte, while writes always go to one store under the prefixed
 * key. Which rows are shown depends on the "userType" property of myIni.
 */
package de.brisavia.ggig;

import de.brisavia.utils.AgpCapriIniFile;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class SVNPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * The user id uses a JPasswordField like the password, so both are read with getPassword() and
	 * stored through the encrypting setter.
	 */
	private JPasswordField  JTextField_svnID, JTextField_svnPwd;
	private JTextField JTextField_svnGamsURL, JTextField_svnDatURL, JTextField_svnResultURL, JTextField_svnRestartURL;
	private JCheckBox JCheckBox_svnInfoForMeta;
	private JPanel panel = this;
	/**
	 * Store that every write goes to; it is propFile when one is given, otherwise the same object
	 * as myIni.
	 */
	private AgpCapriIniFile prop;
	/**
	 * Second store for reads, consulted only after prop has no value; it is also where "userType"
	 * is read and, when missing, set.
	 */
	private AgpCapriIniFile myIni;
	/**
	 * Prepended to every key, so several panels can keep separate settings in one file.
	 */
	private String prefix;

	/**
	 * saveButton is final because the anonymous listeners below use it; the panel only enables it
	 * and never disables it.
	 */
	public SVNPanel(AgpCapriIniFile myIni, String prefix, final javax.swing.JButton saveButton, AgpCapriIniFile propFile, Font font) {

		JLabel label;
		if (propFile == null) prop = myIni;
		else prop = propFile;

		this.myIni = myIni;
		this.prefix = prefix;

		GridBagLayout gridBagLayout = new GridBagLayout();
		// One constraints object is reused for all components; each is given its own copy when
		// passed to setConstraints, so later changes do not affect earlier components.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		// gridy is left at its RELATIVE default, so gridx 0 places each label below the last one
		// in column 0 and gridx 1 places each field below the last one in column 1; rows stay
		// paired only while labels and fields are added or skipped together.
		gridBagConstraints.insets = new Insets(2, 20, 2, 20);
		gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;

		panel.setVisible(false);
		panel.setFocusable(true);
		panel.setLayout(gridBagLayout);

		panel.setFont(font);
		panel.setVisible(false);
		panel.setFocusable(true);
		panel.setLayout(gridBagLayout);

		label = new JLabel("SVN user id");
		label.setFont(font);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0;
		gridBagLayout.setConstraints(label, gridBagConstraints);
		panel.add(label);

		JTextField_svnID = new JPasswordField();
		JTextField_svnID.setPreferredSize(new java.awt.Dimension(250, 40));
		JTextField_svnID.setFont(font);
		JTextField_svnID.setText("");
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagLayout.setConstraints(JTextField_svnID, gridBagConstraints);
		panel.add(JTextField_svnID);

		label = new JLabel("SVN password");
		label.setFont(font);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0;
		gridBagLayout.setConstraints(label, gridBagConstraints);
		panel.add(label);

		JTextField_svnPwd = new JPasswordField();
		JTextField_svnPwd.setFont(font);
		JTextField_svnPwd.setPreferredSize(new java.awt.Dimension(250, 40));
		JTextField_svnPwd.setText("");
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagLayout.setConstraints(JTextField_svnPwd, gridBagConstraints);
		panel.add(JTextField_svnPwd);

		label = new JLabel("SVN URL for Gams");
		label.setFont(font);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0;
		gridBagLayout.setConstraints(label, gridBagConstraints);

		// Keine gams SVN-zeile für den exploiter
		if (myIni.getProperty("userType")==null) {
			// Writing the default into myIni makes the equals checks below free of nulls, and the
			// value stays in that store afterwards.
			myIni.setProperty("userType", "exploiter");
		}
		// For the "exploiter" type only the user id, password and result URL rows are added. The
		// Gams, restart and data fields and the checkbox are still created, filled and given
		// listeners, but they are never shown.
		if (!myIni.getProperty("userType").equals("exploiter"))
			panel.add(label);

		JTextField_svnGamsURL = new JTextField();
		JTextField_svnGamsURL.setFont(font);
		JTextField_svnGamsURL.setPreferredSize(new java.awt.Dimension(250, 40));
		JTextField_svnGamsURL.setText("");
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagLayout.setConstraints(JTextField_svnGamsURL, gridBagConstraints);
		if (!myIni.getProperty("userType").equals("exploiter"))
			panel.add(JTextField_svnGamsURL);

		label = new JLabel("SVN URL for results");
		label.setFont(font);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0;
		gridBagLayout.setConstraints(label, gridBagConstraints);

		// The result URL row is added for every user type.
		panel.add(label);

		JTextField_svnResultURL = new JTextField();
		JTextField_svnResultURL.setFont(font);
		JTextField_svnResultURL.setPreferredSize(new java.awt.Dimension(250, 40));
		JTextField_svnResultURL.setText("");
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagLayout.setConstraints(JTextField_svnResultURL, gridBagConstraints);

		panel.add(JTextField_svnResultURL);

		label = new JLabel("SVN URL for restart");
		label.setFont(font);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0;
		gridBagLayout.setConstraints(label, gridBagConstraints);
		if (!myIni.getProperty("userType").equals("exploiter"))
			panel.add(label);

		JTextField_svnRestartURL = new JTextField();
		JTextField_svnRestartURL.setFont(font);
		JTextField_svnRestartURL.setPreferredSize(new java.awt.Dimension(250, 40));
		JTextField_svnRestartURL.setText("");
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagLayout.setConstraints(JTextField_svnRestartURL, gridBagConstraints);

		if (!myIni.getProperty("userType").equals("exploiter"))
			panel.add(JTextField_svnRestartURL);

		label = new JLabel("SVN URL for data");
		label.setFont(font);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0;
		gridBagLayout.setConstraints(label, gridBagConstraints);

		if (!myIni.getProperty("userType").equals("exploiter"))
			panel.add(label);

		JTextField_svnDatURL = new JTextField();
		JTextField_svnDatURL.setFont(font);
		JTextField_svnDatURL.setPreferredSize(new java.awt.Dimension(250, 40));
		JTextField_svnDatURL.setText("");
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagLayout.setConstraints(JTextField_svnDatURL, gridBagConstraints);

		if (!myIni.getProperty("userType").equals("exploiter"))
			panel.add(JTextField_svnDatURL);

		JCheckBox_svnInfoForMeta = new JCheckBox("Report SVN URLs and local modifications to include file");
		JCheckBox_svnInfoForMeta.setFont(font);
		// The checkbox reuses the last settings (gridx 1, weightx 1.0), so it sits in the value
		// column below the data URL field.
		gridBagLayout.setConstraints(JCheckBox_svnInfoForMeta, gridBagConstraints);
		if (!myIni.getProperty("userType").equals("exploiter")) panel.add(JCheckBox_svnInfoForMeta);

		// Without a stored value the box stays unchecked; parseBoolean gives true only for "true"
		// in any letter case, so any other text also leaves it unchecked.
		String svnIncludeInfo = getProperty("snvInfoInIncludeFile");
		if (svnIncludeInfo != null)
			JCheckBox_svnInfoForMeta.setSelected(Boolean.parseBoolean(svnIncludeInfo));
		// A key found in none of the four lookups yields null, and setText(null) just leaves the
		// field empty.
		JTextField_svnID.setText(getPropertyDecrypte("SVNUserID"));
		JTextField_svnPwd.setText(getPropertyDecrypte("SVNPwd"));
		JTextField_svnGamsURL.setText(getProperty("SvnURLforGams"));
		JTextField_svnResultURL.setText(getProperty("SvnURLforResult"));
		JTextField_svnDatURL.setText(getProperty("SvnURLforDat"));
		JTextField_svnRestartURL.setText(getProperty("SvnURLforRestart"));

		// The stored value is replaced on every key release, when the typed character is in the
		// field, so the property always follows the field text.
		JTextField_svnID.addKeyListener(new  java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				// keyReleased also fires for keys that change nothing, such as arrows or Shift, so
				// the property is rewritten and the save button enabled even then.
				setPropertyEncrypte("SVNUserID", new String(JTextField_svnID.getPassword()));
				saveButton.setEnabled(true);
			}
		});

		JTextField_svnPwd.addKeyListener(new  java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				setPropertyEncrypte("SVNPwd", new String(JTextField_svnPwd.getPassword()));
				saveButton.setEnabled(true);
			}
		});

		JTextField_svnGamsURL.addKeyListener(new  java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				setProperty("SvnURLforGams", JTextField_svnGamsURL.getText());
				saveButton.setEnabled(true);
			}
		});

		JTextField_svnResultURL.addKeyListener(new  java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				setProperty("SvnURLforResult", JTextField_svnResultURL.getText());
				saveButton.setEnabled(true);
			}
		});

		JTextField_svnDatURL.addKeyListener(new  java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				setProperty("SvnURLforDat", JTextField_svnDatURL.getText());
				saveButton.setEnabled(true);
			}
		});

		JTextField_svnRestartURL.addKeyListener(new  java.awt.event.KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				setProperty("SvnURLforRestart", JTextField_svnRestartURL.getText());
				saveButton.setEnabled(true);
			}
		});

		JCheckBox_svnInfoForMeta.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// This listener is registered only on JCheckBox_svnInfoForMeta, so the cast always
				// succeeds.
				JCheckBox jb = (JCheckBox)e.getSource();
				// Boxing into Boolean lets toString give "true" or "false", which is what
				// parseBoolean reads back at startup.
				Boolean status = jb.isSelected();
				setProperty("snvInfoInIncludeFile", status.toString());
				saveButton.setEnabled(true);
			}
		});

	}

	/**
	 * Writes only the prefixed key, and only into prop; unprefixed keys and myIni are never
	 * changed here.
	 */
	private void setProperty(String key, String val) {
		prop.setProperty(prefix + key, val);
	}

	private void setPropertyEncrypte(String key, String val) {
		prop.setPropertyEncrypte(prefix + key, val);

	}

	/**
	 * Tries, in order, prop with prefix, prop without prefix, myIni with prefix, myIni without
	 * prefix. With prefix "a." and key "SvnURLforDat", "a.SvnURLforDat" in prop wins over
	 * "SvnURLforDat" in prop. When prop is myIni, the last two lookups repeat the first two.
	 */
	private String getProperty(String key) {
		String val = prop.getProperty(prefix + key);
		if (val == null) val = prop.getProperty(key);
		if (val == null) val = myIni.getProperty(prefix + key);
		if (val == null) val = myIni.getProperty(key);
		return val;
	}

	/**
	 * Same four-step search as getProperty, but each step goes through the store's decrypting
	 * getter, to match values written by setPropertyEncrypte.
	 */
	private String getPropertyDecrypte(String key) {
		String val = prop.getPropertyDecrypte(prefix + key);
		if (val == null) val = prop.getPropertyDecrypte(key);
		if (val == null) val = myIni.getPropertyDecrypte(prefix+ key);
		if (val == null) val = myIni.getPropertyDecrypte(key);
		return val;
	}

}
