/*
 * Builds the options panel of a dockable, with the GDX viewer's checkbox panel on the left and a
 * column of display settings on the right. Each setting is first read from the shared ini
 * properties, overriding the gamsTrac field when a value is stored. It is then shown in a checkbox
 * or spinner whose listener writes the new value back to the field and the ini store and refreshes
 * the equation view.
 */
package de.brisavia.gamstrac1;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import de.brisavia.GUIElements.AgpGUIColors;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
class OptionsDockable extends DefaultSingleCDockable{
	
	OptionsDockable(final GamsTrac gamsTrac){
		super("Options");
		this.setTitleText("options");
		final JPanel topPanel = new JPanel();
		topPanel.setBackground(AgpGUIColors.creme);
		
		topPanel.setLayout(new GridLayout(1,2));
		// Reshapes the viewer's own checkbox panel into four rows before placing it in the left
		// cell.
		gamsTrac.agpGDXViewer.getCheckBoxPanel().setLayout(new GridLayout(4,1));
		topPanel.add(gamsTrac.agpGDXViewer.getCheckBoxPanel());
		
		JPanel p1 = new JPanel();
		// Rows in order: two checkboxes, then significant digits, variable limit, equation limit
		// and font size.
		p1.setLayout(new GridLayout(6,1,0,0));
		p1.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		p1.setOpaque(false);

		// The significant-digits row is created here but added to p1 only after both checkboxes.
		JPanel hp = new JPanel();
		hp.setBackground(AgpGUIColors.creme);
		hp.add(new JLabel("Significant digits shown"));
		// The ini key is spelled useEquationIdents; reading and writing below use the same
		// spelling, so stored values depend on it.
		final String useEquIdents = GamsTrac.agpCapriIniFile.getProperty("Gamstrac.useEquationIdents");
		if (useEquIdents != null){
			gamsTrac.useEquationIndents = Boolean.parseBoolean(useEquIdents);
		}
		JCheckBox jcb = new JCheckBox("Use indents in equation output",gamsTrac.useEquationIndents);
		jcb.setOpaque(false);
		jcb.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The listener flips the field rather than reading the box, so box and field agree
				// only while this box is the one changing the field.
				gamsTrac.useEquationIndents = !gamsTrac.useEquationIndents;
				GamsTrac.agpCapriIniFile.put("Gamstrac.useEquationIdents", new Boolean(gamsTrac.useEquationIndents).toString());
				gamsTrac.updateEquView(false);
			}
		});
		p1.add(jcb);

		final String useSmallFont = GamsTrac.agpCapriIniFile.getProperty("Gamstrac.useSmallFont");
		if (useSmallFont != null){
			gamsTrac.useSmallFont = Boolean.parseBoolean(useSmallFont);
		}
		jcb = new JCheckBox("Use small font for non-selected var terms",gamsTrac.useSmallFont);
		jcb.setOpaque(false);
		jcb.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				gamsTrac.useSmallFont = !gamsTrac.useSmallFont;
				GamsTrac.agpCapriIniFile.put("Gamstrac.useSmallFont", new Boolean(gamsTrac.useSmallFont).toString());
				
				gamsTrac.updateEquView(false);
			}
		});
		p1.add(jcb);

		final String sigDigitsStr = GamsTrac.agpCapriIniFile.getProperty("Gamstrac.sigDigits");
		if (sigDigitsStr != null){
			// Integer.parseInt throws on a non-numeric stored value, ending construction.
			gamsTrac.sigDigits = Integer.parseInt(sigDigitsStr);
		}
		// SpinnerNumberModel rejects a starting value outside 1 to 6, so a stored digit count
		// beyond that range throws here.
		SpinnerModel sigDigitsModel = new SpinnerNumberModel(gamsTrac.sigDigits, 1, 6,1);
		final JSpinner sigDigits = new JSpinner(sigDigitsModel);
		sigDigits.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// The spinner value goes through toString before parsing; updateEquView gets false
				// here as for the checkboxes, and true for the limit and font settings.
				gamsTrac.sigDigits = Integer.parseInt(sigDigits.getValue().toString());
				GamsTrac.agpCapriIniFile.put("Gamstrac.sigDigits",  new Integer(gamsTrac.sigDigits).toString());
				gamsTrac.updateEquView(false);
			}
		});
		hp.add(sigDigits);
		p1.add(hp);
		
		hp = new JPanel();
		hp.setBackground(AgpGUIColors.creme);
		hp.add(new JLabel("Max number of variables outputted"));
		final String maxVariablesOutputted = GamsTrac.agpCapriIniFile.getProperty("Gamstrac.maxVariablesOutputted");
		if (maxVariablesOutputted != null){
			gamsTrac.maxVariablesOutputted = Integer.parseInt(maxVariablesOutputted);
		}
		// Variable limits range from 1 to 1000; the equation limit below uses the same range.
		SpinnerModel maxVarModel = new SpinnerNumberModel(gamsTrac.maxVariablesOutputted, 1, 1000,1);
		final JSpinner maxVar = new JSpinner(maxVarModel);
		maxVar.setValue(gamsTrac.maxVariablesOutputted);
		maxVar.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				gamsTrac.maxVariablesOutputted = Integer.parseInt(maxVar.getValue().toString());
				GamsTrac.agpCapriIniFile.put("Gamstrac.maxVariablesOutputted",  new Integer(gamsTrac.maxVariablesOutputted).toString());
				gamsTrac.updateEquView(true);
			}
		});
		hp.add(maxVar);
		p1.add(hp);

		hp = new JPanel();
		hp.setBackground(AgpGUIColors.creme);
		hp.add(new JLabel("Max number of equations outputted"));
		final String maxEquationsOutputted = GamsTrac.agpCapriIniFile.getProperty("Gamstrac.maxEquationsOutputted");
		if (maxEquationsOutputted != null){
			gamsTrac.maxEquationsOutputted = Integer.parseInt(maxEquationsOutputted);
		}
		SpinnerModel maxEquModel = new SpinnerNumberModel(gamsTrac.maxEquationsOutputted, 1, 1000,1);
		final JSpinner maxEqu = new JSpinner(maxEquModel);
		maxEqu.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				gamsTrac.maxEquationsOutputted = Integer.parseInt(maxEqu.getValue().toString());
				GamsTrac.agpCapriIniFile.put("Gamstrac.maxEquationsOutputted",  new Integer(gamsTrac.maxEquationsOutputted).toString());
				gamsTrac.updateEquView(true);
			}
		});
		hp.add(maxEqu);
		p1.add(hp);

		
		hp = new JPanel();
		hp.setBackground(AgpGUIColors.creme);
		hp.add(new JLabel("Font size"));
		final String fontSizeStr = GamsTrac.agpCapriIniFile.getProperty("Gamstrac.fontSize");
		if (fontSizeStr != null){
			gamsTrac.fontSize = Float.parseFloat(fontSizeStr);
		}
		// The float fontSize widens to double, selecting the double model with range 10 to 20 in
		// steps of 2.
		SpinnerModel fontSizeModel = new SpinnerNumberModel(gamsTrac.fontSize, 10d, 20d,2d);
		final JSpinner fontSize = new JSpinner(fontSizeModel);
		fontSize.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// The value is a Double, so the stored text carries a decimal, such as 12.0, which
				// Float.parseFloat accepts when read back.
				gamsTrac.fontSize = Float.parseFloat(fontSize.getValue().toString());
				GamsTrac.agpCapriIniFile.put("Gamstrac.fontSize",  fontSize.getValue().toString());
				// The font is updated before the equation view is rebuilt.
				gamsTrac.setFont();
				gamsTrac.updateEquView(true);
			}
		});
		hp.add(fontSize);
		p1.add(hp);

		
		topPanel.add(p1);
		add(topPanel);
		
		
	}

}
