/*
 * Builds the selection dockable: a row of per-dimension combo boxes, a strip of output options,
 * and lists of variable and equation names. All of these read and write fields of the shared
 * GamsTrac object. The constructor creates the two name JLists and stores them in gamsTrac. It
 * wires their selection events and the option widgets to update gamsTrac state and then ask it to
 * redraw the equation or variable view. buildList needs the constructor to have run first; it
 * rebuilds the dimension boxes from gamsTrac.dimSets and dimNames and refreshes both lists.
 */
package de.brisavia.gamstrac1;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

import de.brisavia.GUIElements.AgpGUIColors;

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

/**
 * Panel for the selection of dimensions, variables and equations
 */
public class SelectionDockable extends DefaultSingleCDockable  {
	
	/**
	 * The shared application object; the list models, option widgets and combo boxes all read or
	 * write its fields.
	 */
	final GamsTrac gamsTrac;
	private JPanel dimPanel;
	/**
	 * Holds one combo box per entry of gamsTrac.dimSets, in the same order; buildList replaces it
	 * as a whole.
	 */
	private Vector<JComboBox<String>> selBoxes;  

	/**
	 * A combo model whose elements come straight from the given vector instead of the superclass's
	 * own list, while the selected item is still kept by DefaultComboBoxModel. Changes to the
	 * vector show on the next query without any events.
	 */
	private class ComboBoxModelT extends DefaultComboBoxModel<String> {
		private static final long serialVersionUID = -237219647291006222L;
		Vector<String> t;
		
		ComboBoxModelT(Vector<String> t) {
			this.t = t;
		}
		
		@Override
		public String getElementAt(int index) {
			return t.elementAt(index);
		}

		@Override
		public int getSize() {
			return t.size();
		}
		
		
		
	}
	
	/**
	 * A live view of gamsTrac.varNameList: size and elements are read on every call and no change
	 * events are fired here, so buildList refreshes the list through updateUI.
	 */
	private ListModel<String> varsListModel = new AbstractListModel<String>() {
		private static final long serialVersionUID = -948086724839961793L;
		@Override
		public int getSize() { return gamsTrac.varNameList.size(); }
		@Override  
		public String getElementAt(int index) { return gamsTrac.varNameList.get(index); }
	};
	
	/**
	 * The same live view, over gamsTrac.equNameList.
	 */
	private ListModel<String> equListModel = new AbstractListModel<String>() {
		private static final long serialVersionUID = 6699321905771751091L;
		@Override
		public int getSize() { return gamsTrac.equNameList.size(); }
		@Override  
		public String getElementAt(int index) { return gamsTrac.equNameList.get(index); }
	};
	
	
	SelectionDockable(GamsTrac gamsTrac1) {
		super("Selection");

		setTitleText("Selection");
		JPanel contentPanel = new JPanel();
				
		gamsTrac = gamsTrac1;

		dimPanel = new JPanel();
		dimPanel.setOpaque(false);
		dimPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		dimPanel.setLayout(new FlowLayout(FlowLayout.CENTER,5,0));

		contentPanel.add(dimPanel);
		
		// two more panels are added. One is a panel with widgets, and the other a list
		// with the gams names for display
		JPanel p1 = new JPanel();
		// With a nonzero row count GridLayout ignores the column count, so the four controls added
		// below share one row in four cells.
		p1.setLayout(new GridLayout(1, 3, 0, 0));
		p1.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		p1.setOpaque(false);
		
		// The box starts from the flag's value, and the listener flips the flag instead of reading
		// the box, so the two agree as long as only this box changes the flag.
		JCheckBox jcb = new JCheckBox("Use indents in equation output",gamsTrac.useEquationIndents);
		jcb.setOpaque(false);
		jcb.addActionListener(
		     new ActionListener () {
		         public void actionPerformed (ActionEvent arg0) {
		        	 gamsTrac.useEquationIndents = !gamsTrac.useEquationIndents;
		        	 gamsTrac.updateEquView();
		         }
		     }
		);
		p1.add(jcb);

		jcb = new JCheckBox("Use small font for non-selected var terms", gamsTrac.useSmallFont);
		jcb.setOpaque(false);
		jcb.addActionListener(
		     new ActionListener () {
		         public void actionPerformed (ActionEvent arg0) {
		        	 gamsTrac.useSmallFont = !gamsTrac.useSmallFont;
		        	 gamsTrac.updateEquView();
		         }
		     }
		);
		p1.add(jcb);
		
		JPanel hp = new JPanel();
		hp.setBackground(AgpGUIColors.creme);
		hp.add(new JLabel("Significant digits shown"));
		// Starts at 2, with an allowed range of 1 to 6 in steps of 1.
		SpinnerModel sm = new SpinnerNumberModel(2,1,6,1);
		
		final JSpinner sigDigits = new JSpinner(sm);
		sigDigits.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				gamsTrac.sigDigits= Integer.parseInt(sigDigits.getValue().toString());
				gamsTrac.updateEquView();
			}
			
		});
		hp.add(sigDigits);
		p1.add(hp);
		
		hp = new JPanel();
		hp.setBackground(AgpGUIColors.creme);
		hp.add(new JLabel("Max number of equation outputted"));
		// SpinnerNumberModel throws if the initial value lies outside 1 to 1000, so
		// gamsTrac.maxEquationsOutputted must be in that range when this panel is built.
		SpinnerModel sm1 = new SpinnerNumberModel(gamsTrac.maxEquationsOutputted,1,1000,1);
		final JSpinner maxEqu = new JSpinner(sm1);
		maxEqu.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				gamsTrac.maxEquationsOutputted = Integer.parseInt(maxEqu.getValue().toString());
				// The variable limit follows the equation limit at ten times its value; for
				// example, 25 equations allow 250 variables.
				gamsTrac.maxVariablesOutputted = 10* gamsTrac.maxEquationsOutputted;
				gamsTrac.updateEquView();
			}
		});
		hp.add(maxEqu);
		p1.add(hp);
		
		contentPanel.add(p1);
		
		// process var and equation variable list
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new GridLayout(1, 2, 0, 0));
		listPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		listPanel.setOpaque(false);
		
		// variable list
		JPanel p = new JPanel();
		p.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		p.setLayout(new FlowLayout(FlowLayout.CENTER,5,0));
		p.setOpaque(false);
		p.add(new JLabel("Variable selection"));
		// The JList is stored in gamsTrac, where other code reaches it, and buildList needs this
		// field set.
		gamsTrac.varNameJList = new JList<>(varsListModel);
		
		gamsTrac.varNameJList.setVisibleRowCount(4);

		gamsTrac.varNameJList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// When processVarUpdates is off, selection changes leave curSelectedVar and the
				// GDX selection alone, but the variable view is still refreshed if it exists.
				if (gamsTrac.processVarUpdates) {
					String s = (String) gamsTrac.varNameJList.getSelectedValue();
					// The selected value is null when the selection was cleared.
					if (s!=null) {
						gamsTrac.curSelectedVar = s;
						gamsTrac.setSelectedGdxSymbol(s);     // in line with selection
					}
				}
				if (gamsTrac.varDockable!=null) gamsTrac.varDockable.updateVarView();
			}	
		});
		JScrollPane sp = new JScrollPane(gamsTrac.varNameJList);
		// scroll to the current selection, if any
		if (gamsTrac.varNameJList.getMinSelectionIndex()!=-1 && 
			gamsTrac.varNameJList.getMaxSelectionIndex()!=-1)
			gamsTrac.varNameJList.scrollRectToVisible(gamsTrac.varNameJList.getCellBounds(gamsTrac.varNameJList.getMinSelectionIndex(), 
					                                                                gamsTrac.varNameJList.getMaxSelectionIndex()));

		p.add(sp);
		listPanel.add(p);
		
		// equation list
		p = new JPanel();
		p.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		p.setLayout(new FlowLayout(FlowLayout.CENTER,5,0));
		p.setOpaque(false);
		p.add(new JLabel("Equation selection"));
		gamsTrac.equNameJList = new JList<>(equListModel);
		gamsTrac.equNameJList.setVisibleRowCount(4);
		gamsTrac.equNameJList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Unlike the variable list, this listener has no processVarUpdates gate, and it
				// redraws the equation view even when the selection is empty.
				String s = (String) gamsTrac.equNameJList.getSelectedValue();
				if (s!=null) 
						gamsTrac.setSelectedGdxSymbol(s);    // in line with selection
				gamsTrac.updateEquView();
			}	
		});
		sp = new JScrollPane(gamsTrac.equNameJList);
		if (gamsTrac.equNameJList.getMinSelectionIndex()!=-1 &&
		    gamsTrac.equNameJList.getMaxSelectionIndex()!=-1)
			gamsTrac.equNameJList.scrollRectToVisible(gamsTrac.equNameJList.getCellBounds(gamsTrac.equNameJList.getMinSelectionIndex(), 
																						gamsTrac.equNameJList.getMaxSelectionIndex()));
		p.add(sp);
		listPanel.add(p);

		// add to main panel
		contentPanel.add(listPanel);
		add(contentPanel);
	}

	void buildList() {
		int iDim=0;
		// The old boxes are dropped and the panel emptied before rebuilding, so repeated calls do
		// not stack boxes.
		setSelBoxes(new Vector<JComboBox<String>>());
		dimPanel.removeAll();
		dimPanel.validate();
		
		for (Vector<String> t: gamsTrac.dimSets) {
			JPanel jp = new JPanel();
			jp.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
			jp.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
			jp.setOpaque(false);
			// dimNames is read in step with dimSets, so it needs at least as many entries.
			String name=gamsTrac.dimNames.get(iDim++);
			jp.add(new JLabel(name));
			JComboBox<String> jc = new JComboBox<String>();
			jc.setModel(new ComboBoxModelT(t));
			getSelBoxes().add(jc);
			jc.setEditable(false);
			// JComboBox rejects setSelectedIndex(0) on an empty model, so every dimension set
			// needs at least one element.
			jc.setSelectedIndex(0);
			// The component name carries the dimension, so a listener receiving the event can read
			// which dimension the box belongs to.
			jc.setName(name); // remember dimension
			jc.addActionListener(gamsTrac);
			jp.add(jc);
			dimPanel.add(jp);
		}
		dimPanel.doLayout();
		// Recreating the list UI makes both lists re-read their live models, which fire no events
		// of their own.
		gamsTrac.varNameJList.updateUI();
		gamsTrac.equNameJList.updateUI();
	}

	public Vector<JComboBox<String>> getSelBoxes() {
		return selBoxes;
	}

	public void setSelBoxes(Vector<JComboBox<String>> selBoxes) {
		this.selBoxes = selBoxes;
	}


}
