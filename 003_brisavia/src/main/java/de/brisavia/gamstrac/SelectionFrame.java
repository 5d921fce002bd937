/*
 * Builds the selection frame at the desktop's top-left, where the user picks variables and
 * equations and sets display options; each choice is written into fields of the shared GamsTrac
 * and followed by a redraw request. The two JLists are created here but stored on gamsTrac.
 * buildList later adds one combo box per dimension, and those boxes send their events to gamsTrac.
 * The frame width derives from gt.myDesktopPane, so that pane must already be sized.
 */
package de.brisavia.gamstrac;

import de.brisavia.GUIElements.AgpGUIColors;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectionFrame extends JInternalFrame {
	
private static final long serialVersionUID = 1L;
final GamsTrac gamsTrac;
private JPanel dimPanel;
	
/**
 * Holds the combo boxes made by the latest buildList call, in dimSets order; null until buildList
 * first runs.
 */
private Vector<JComboBox<String> > selBoxes;
	
	/**
	 * Combo box model that reads entries straight from the given vector on each call, so it shows
	 * the vector's current contents but fires no change events.
	 */
	private class ComboBoxModelT extends DefaultComboBoxModel<String> {

		private static final long serialVersionUID = -237219647291006222L;

		ComboBoxModelT(Vector<String> t) {
	 		this.t = t;
	 	}

	 	public String getElementAt(int index) {
			return t.elementAt(index);
	 	}
			
		@Override
	 	public int getSize() {
	 		return t.size();
	 	}
		   	
		Vector<String> t;
	}

	/**
	 * Both list models read gamsTrac's name lists on every call and never fire change events, so
	 * after those lists change buildList calls updateUI on each JList.
	 */
	private ListModel<String> varsListModel = new AbstractListModel<String> () {

		private static final long serialVersionUID = -948086724839961793L;

		@Override
     	public int getSize() {
        	return gamsTrac.varNameList.size();
     	}

  		@Override
     	public String getElementAt(int index) {
        	return gamsTrac.varNameList.get(index);
     	}

	};

	private ListModel<String> equListModel = new AbstractListModel<String> () {

		private static final long serialVersionUID = 6699321905771751091L;

		@Override
     	public int getSize() {
        	return gamsTrac.equNameList.size();
     	}

  		@Override
     	public String getElementAt(int index) {
        	return gamsTrac.equNameList.get(index);
     	}
  
	};

	SelectionFrame(final GamsTrac gt)
	{
		super("Selection", true, false, true, true);
		gamsTrac = gt;

		// Leaves a 300-pixel strip at the desktop's right, where OptionsFrame places itself; a
		// 1200-pixel desktop gives w = 900.
		int w = gt.myDesktopPane.getWidth() - 300;
		
		JPanel topPanel = new JPanel();
		topPanel.setPreferredSize(new Dimension(w, 180));
		topPanel.setBackground(AgpGUIColors.creme);

		dimPanel = new JPanel();
		dimPanel.setOpaque(false);
		dimPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		dimPanel.setLayout(new FlowLayout(FlowLayout.CENTER,5,0));

		topPanel.add(dimPanel);

		JPanel p1 = new JPanel();
		p1.setLayout(new GridLayout(1,3,0,0));
			p1.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
			p1.setOpaque(false);
	
		JCheckBox jcb = new JCheckBox("Use indents in equation output",gt.useEquationIndents);
		jcb.setOpaque(false);
		jcb.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Flips the flag rather than reading the box, which stays in step because the box
				// starts from the same flag.
				gamsTrac.useEquationIndents = !gamsTrac.useEquationIndents;
				gamsTrac.updateEquView();				
			}
		});
		p1.add(jcb);

		jcb = new JCheckBox("Use small font for non-selected var terms",gt.useSmallFont);
		jcb.setOpaque(false);
		jcb.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				gamsTrac.useSmallFont = !gamsTrac.useSmallFont;
				gamsTrac.updateEquView();				
			}
		});
		p1.add(jcb);

		JPanel hp = new JPanel();
		hp.setBackground(AgpGUIColors.creme);
		hp.add(new JLabel("Significant digits shown"));

		// Values 1 to 6 in steps of 1, starting at 2.
		SpinnerModel sm = new SpinnerNumberModel(2, 1, 6, 1);
		final JSpinner sigDigits = new JSpinner(sm);

		sigDigits.addChangeListener(new ChangeListener() {
	       		@Override
        		public void stateChanged(ChangeEvent e) {
        			gamsTrac.sigDigits = Integer.parseInt(sigDigits.getValue().toString());
        			// Call update methods
        			gamsTrac.updateEquView();				

        		}
    		});
    		hp.add(sigDigits);
    		p1.add(hp);


		hp = new JPanel();
		hp.setBackground(AgpGUIColors.creme);
		hp.add(new JLabel("Max number of equation outputted"));

		SpinnerModel sm1 = new SpinnerNumberModel(gt.maxEquationsOutputted, 1, 1000, 1);
		final JSpinner maxEqu = new JSpinner(sm1);

		maxEqu.addChangeListener(new ChangeListener() {
	       		@Override
        		public void stateChanged(ChangeEvent e) {
        			gamsTrac.maxEquationsOutputted = Integer.parseInt(maxEqu.getValue().toString());
        			// The variable cap follows the equation cap at ten times its value, e.g. 50
        			// equations allow 500 variables in VarFrame.updateVarView.
        			gamsTrac.maxVariablesOutputted = gamsTrac.maxEquationsOutputted * 10;
        			// Call update methods
        			gamsTrac.updateEquView();				

        		}
    		});
    		hp.add(maxEqu);
    		p1.add(hp);

		topPanel.add(p1);

		JPanel listPanel = new JPanel();
		listPanel.setLayout(new GridLayout(1,2,0,0));

		listPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		listPanel.setOpaque(false);

		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		p.setLayout(new FlowLayout(FlowLayout.CENTER,5,0));
		p.setOpaque(false);
		p.add(new JLabel("Variable selection"));

		gt.varNameJList = new JList<String>(varsListModel);
		gt.varNameJList.setVisibleRowCount(4);
		gt.varNameJList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// While processVarUpdates is false the selection is not recorded, and
				// VarFrame.updateVarView also returns at once, so the variable view keeps its old
				// content.
				if(gamsTrac.processVarUpdates) {
					String s = gamsTrac.varNameJList.getSelectedValue();
					// getSelectedValue gives null when the selection is empty, leaving the
					// previous current variable in place.
					if(s != null) {
						gamsTrac.curSelectedVar = s;
						gamsTrac.setSelectedGdxSymbol(s);
					}
				}
				if(gamsTrac.varFrame != null) {
					gamsTrac.varFrame.updateVarView();
				}
			}

		});
		JScrollPane sp = new JScrollPane(gt.varNameJList);
		// With no selection both indices are -1, leaving getCellBounds no range to show, so
		// scrolling is skipped.
		if(gamsTrac.varNameJList.getMinSelectionIndex() != -1 && gt.varNameJList.getMaxSelectionIndex() != -1) { 
			gt.varNameJList.scrollRectToVisible(gt.varNameJList.getCellBounds(gt.varNameJList.getMinSelectionIndex(),gt.varNameJList.getMaxSelectionIndex()));
		}
		
		p.add(sp);
		
		listPanel.add(p);

		p = new JPanel();
		p.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		p.setLayout(new FlowLayout(FlowLayout.CENTER,5,0));
		p.setOpaque(false);
		p.add(new JLabel("Equation selection"));

		gt.equNameJList = new JList<String>(equListModel);
		gt.equNameJList.setVisibleRowCount(4);
		gt.equNameJList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
					// Unlike the variable list, this handler is not gated by processVarUpdates and
					// redraws the equation view even when the selection becomes empty.
					String s = gamsTrac.equNameJList.getSelectedValue();
					if(s != null) {
						gamsTrac.setSelectedGdxSymbol(s);
					}
					gamsTrac.updateEquView();				
			}

		});
		sp = new JScrollPane(gt.equNameJList);
		if(gamsTrac.equNameJList.getMinSelectionIndex() != -1 && gt.equNameJList.getMaxSelectionIndex() != -1) { 
			gt.equNameJList.scrollRectToVisible(gt.equNameJList.getCellBounds(gt.equNameJList.getMinSelectionIndex(),gt.equNameJList.getMaxSelectionIndex()));
		}
		
		p.add(sp);
		listPanel.add(p);

		topPanel.add(listPanel);

		topPanel.doLayout();
		topPanel.setVisible(true);

		getContentPane().add(topPanel);
			
		// The frame takes the panel's preferred size, w by 180.
		setSize(topPanel.getPreferredSize());
		setLocation(0, 0);
		setVisible(true);
	
	}

	/**
	 * Rebuilds the dimension row: one labelled combo box per vector in gamsTrac.dimSets, named
	 * from the dimNames entry at the same index, so dimNames needs at least as many entries.
	 */
	void buildList() {
		
		// The old boxes are dropped with the old vector and removed from the panel before new ones
		// are added.
		setSelBoxes(new Vector<JComboBox<String>>());
		dimPanel.removeAll();
		dimPanel.validate();

		int iDim = 0;
		for(Vector<String> t : gamsTrac.dimSets) {
			JPanel jp = new JPanel();
			jp.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
			jp.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
			jp.setOpaque(false);
			String name = gamsTrac.dimNames.get(iDim++);
			jp.add(new JLabel(name));
			JComboBox<String> jc = new JComboBox<String>();
			jc.setModel(new ComboBoxModelT(t));
			getSelBoxes().add(jc);
			jc.setEditable(false);
			// Each dimension vector must be non-empty, since selecting index 0 of an empty model
			// throws; selecting before the listener is attached keeps this initial choice from
			// reaching gamsTrac.
			jc.setSelectedIndex(0);
			// The box carries its dimension name, so the shared listener gamsTrac can tell from
			// the event source which dimension changed.
			jc.setName(name);
			jc.addActionListener(gamsTrac);
			jp.add(jc);
			dimPanel.add(jp);
		}

		dimPanel.doLayout();		
		gamsTrac.varNameJList.updateUI();
		gamsTrac.equNameJList.updateUI();
	}
	
	public Vector<JComboBox<String> > getSelBoxes() {
		return selBoxes;
	}

	public void setSelBoxes(Vector<JComboBox<String> > selBoxes) {
		this.selBoxes = selBoxes;
	}

}
