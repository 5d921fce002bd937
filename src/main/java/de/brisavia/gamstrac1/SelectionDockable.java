/*
 * Builds the selection panel: a row of combo boxes, one per dimension set, above two lists for
 * picking variables and equations by name. The lists read the shared name lists on the GamsTrac
 * object through models that fire no change events, so buildList calls updateUI on both lists to
 * make them re-read their contents. A variable selection, when processVarUpdates is set, records
 * the name, marks the symbol and refreshes the variable view; an equation selection marks the
 * symbol and refreshes the equation view. The constructor creates both JLists and stores them on
 * the GamsTrac object, so it must run before buildList, which calls updateUI on them.
 */
package de.brisavia.gamstrac1;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.CAction;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectionDockable extends DefaultSingleCDockable {

	final GamsTrac gamsTrac;

	private JPanel dimPanel;
	private Vector<JComboBox<String>> selBoxes;

	/**
	 * Serves items straight from the given vector, so the box shows that vector's current contents
	 * rather than a copy, while the selected item is still held by DefaultComboBoxModel.
	 */
	private class ComboBoxModelT extends DefaultComboBoxModel<String> {
    		private static final long serialVersionUID = -237219647291006222L;
    	Vector<String> t;

    	ComboBoxModelT( Vector<String> t ) {
    		this.t = t;
    	}

    	public String getElementAt( int index ) { return t.elementAt( index ); }

    	public int getSize() { return t.size(); }
    }


    /**
     * Reads varNameList on every call instead of copying it, so the list always reflects the
     * shared list but redraws only when told to.
     */
    private ListModel<String> varsListModel = new AbstractListModel<String>() {
		private static final long serialVersionUID = -948086724839961793L;

		public int getSize() { return gamsTrac.varNameList.size(); }

		public String getElementAt( int index ) { return gamsTrac.varNameList.get( index ); }
    };

    private ListModel<String> equListModel = new AbstractListModel<String>() {
		private static final long serialVersionUID = 6699321905771751091L;

		public int getSize() { return gamsTrac.equNameList.size(); }

		public String getElementAt( int index ) { return gamsTrac.equNameList.get( index ); }
    };

	SelectionDockable( GamsTrac gamsTrac ) {
		super( "Selection", new CAction[]{} );

		setTitleText( "Selection" );

		JPanel contentPanel = new JPanel();
		// Set before the JLists are created below, because their models read this field, which is
		// null until this assignment.
		this.gamsTrac = gamsTrac;

		dimPanel = new JPanel();
		dimPanel.setOpaque( false );
		dimPanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
		dimPanel.setLayout( new FlowLayout( FlowLayout.CENTER, 5, 0 ) );
		contentPanel.add( dimPanel );

		JPanel listPanel = new JPanel();
		listPanel.setLayout( new GridLayout( 1, 2, 0, 0 ) );

		listPanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
		listPanel.setOpaque( false );

		JPanel p = new JPanel();
		p.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
		p.setLayout( new FlowLayout( FlowLayout.CENTER, 5, 0 ) );
		p.setOpaque( false );
		p.add( new JLabel( "Variable selection" ) );

		gamsTrac.varNameJList = new JList<>( varsListModel );
		gamsTrac.varNameJList.setVisibleRowCount( 4 );
		gamsTrac.varNameJList.addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged( ListSelectionEvent e ) {
						// Selections are ignored while processVarUpdates is false; when the
						// selection becomes empty, curSelectedVar keeps its old value but the
						// variable view is still refreshed.
						if( gamsTrac.processVarUpdates == true ) {
							String s = gamsTrac.varNameJList.getSelectedValue();
							if( s != null ) {
								gamsTrac.curSelectedVar = s;
								gamsTrac.setSelectedGdxSymbol( s, false );
							}

							if( gamsTrac.varDockable != null ) {
								gamsTrac.varDockable.updateVarView( true );
							}
						}
					}
				}
		);

		JScrollPane sp = new JScrollPane( gamsTrac.varNameJList );

		if ( (gamsTrac.varNameJList.getMinSelectionIndex() != -1)
				&& (gamsTrac.varNameJList.getMaxSelectionIndex() != -1) ) {
			gamsTrac.varNameJList.scrollRectToVisible(
					gamsTrac.varNameJList.getCellBounds(
							gamsTrac.varNameJList.getMinSelectionIndex()
							,gamsTrac.varNameJList.getMaxSelectionIndex()
					)
			);
		}

		p.add( sp );
		listPanel.add( p );

		p = new JPanel();
		p.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
		p.setLayout( new FlowLayout( FlowLayout.CENTER, 5, 0 ) );
		p.setOpaque( false );
		p.add( new JLabel( "Equation selection" ) );

		gamsTrac.equNameJList = new JList<>( equListModel );
		gamsTrac.equNameJList.setVisibleRowCount( 4 );
		gamsTrac.equNameJList.addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged( ListSelectionEvent e ) {
						// There is no processVarUpdates check here, and updateEquView runs even
						// when the selection has become empty.
						String s = gamsTrac.equNameJList.getSelectedValue();

						if( s != null ) {
							gamsTrac.setSelectedGdxSymbol( s, true );
						}

						gamsTrac.updateEquView( true );
					}
				}
		);

		sp = new JScrollPane( gamsTrac.equNameJList );

		if ( (gamsTrac.equNameJList.getMinSelectionIndex() != -1)
				&& (gamsTrac.equNameJList.getMaxSelectionIndex() != -1) ) {
			gamsTrac.equNameJList.scrollRectToVisible(
					gamsTrac.equNameJList.getCellBounds(
							gamsTrac.equNameJList.getMinSelectionIndex()
							,gamsTrac.equNameJList.getMaxSelectionIndex()
					)
			);
		}

		p.add( sp );
		listPanel.add( p );

		contentPanel.add( listPanel );

		add( contentPanel );
	}

	void buildList() {
		// A new vector replaces the old boxes, so afterwards getSelBoxes returns only the boxes
		// for the current dimensions.
		setSelBoxes( new Vector<JComboBox<String>>() );
		dimPanel.removeAll();
		dimPanel.validate();
		// Select set of lines to display
		int iDim = 0;
		// dimSets and dimNames are walked in parallel, the iDim-th set taking the iDim-th name, so
		// dimNames needs at least as many entries as dimSets.
		for( Vector<String> t : gamsTrac.dimSets ) {
			JPanel jp = new JPanel();
			jp.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
			jp.setLayout( new FlowLayout( FlowLayout.CENTER, 0, 0 ) );
			jp.setOpaque( false );

			String name = gamsTrac.dimNames.get( iDim++ );
			jp.add( new JLabel( name ) );
			JComboBox<String> jc = new JComboBox<>();
			jc.setModel( new ComboBoxModelT( t ) );
			getSelBoxes().add( jc );
			jc.setEditable( false );
			// Choosing index 0 before the action listener is attached keeps this initial choice
			// from reaching gamsTrac; setSelectedIndex(0) throws on an empty model, so every
			// dimension set needs at least one element.
			jc.setSelectedIndex( 0 );
			// Every box reports to the same listener, gamsTrac, and carries its dimension name
			// through setName.
			jc.setName( name );
			jc.addActionListener( gamsTrac );
			jp.add( jc );
			dimPanel.add( jp );
		}

		dimPanel.doLayout();

		// Makes both lists re-read their models, which never announce changes themselves.
		gamsTrac.varNameJList.updateUI();
		gamsTrac.equNameJList.updateUI();
	}

	public Vector<JComboBox<String>> getSelBoxes() {
		return selBoxes;
	}

	public void setSelBoxes( Vector<JComboBox<String>> selBoxes ) {
		this.selBoxes = selBoxes;
	}
}
