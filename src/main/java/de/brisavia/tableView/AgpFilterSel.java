package de.brisavia.tableView;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class enables generating filters on the table view
 * It is particularly useful for filtering-out lines based on explicitly 
 * specified criteria, for various applications
 */
public class AgpFilterSel extends JDialog 
{
	private static final long serialVersionUID = 1L;
	// Available comparisons
	protected String [] comparisons = {"<>","==","<","<=",">",">="};
	/**
	 * Selected comparison
	 */
	final int NOT_EQUAL = 0,EQUAL = 1,LESS = 2,LESS_EQUAL = 3,GREATER= 4, GREATER_EQUAL = 5;
	/**
	 * Selection modes (how to insert filter results into the selection)
	 */
	private final int ADD=1,REMOVE=2;
	/**
	 * current comparison mode
	 */
	private int compMode;
	/**
	 * Current column being used for filtering
	 */
	private int column;
	/**
	 * Selected items
	 */
	private ArrayList<Integer> sel;
	/**
	 * Internal {@link HashSet} with selections
	 */
	private HashSet<Integer> workSel;
	/**
	 * Original selected items
	 */
	private int[] oriSel;
	/**
	 * Number of valid entries in oriSel
	 */
	private int oriSelLen;
	/**
	 * Refence to {@link AgpTableModel}
	 */
	private AgpTableModel myAgpTableModel;
	/**
	 * Reference to {@link AgpDataView}
	 */
	private AgpDataView myAgpDataView;
	/**
	 * Reference to {@link AgpDataCube}
	 */
	private  AgpDataCube ADC;
	/**
	 * TextField for input of current filter value
	 */
	private JTextField filterValueField=new JTextField();

	
    /**
     * Parse current selection and update the internal work selection
     * @param selMode Selection mode to be used
     * @return 0 if ok
     * 		  -1 if the comparison value could not be read
     */
    private int parse(int selMode)
	{
		String input;
		try {input = filterValueField.getText();}
		catch (Exception e){return -1;}
		float compValue = 0;
		// -1 is also returned for non-numeric text, before the selection is touched.
		try {if (!input.isEmpty()) compValue=Float.parseFloat(input);}
		catch (NumberFormatException e){return -1;}
		// The shared selection is reset to every row of dimension 1 before comparing, so
		// getNRow and the row indices below cover the full, unfiltered table. The apply button
		// therefore clears sel only after this call.
		sel.clear();
		ADC.setHideEmptyRows( false );
		sel.ensureCapacity(ADC.getFullLengthOfViewDim( 1 ));
		for (int i=0; i < ADC.getFullLengthOfViewDim( 1 ); i++) sel.add(i);
		ADC.setViewDimLen( 1, ADC.getFullLengthOfViewDim( 1 ));
		int nRow=myAgpTableModel.getNRow();
		// With empty input, sel is left holding every row and workSel is unchanged.
		if (input.isEmpty()) return 0;
		for (int iRow=0; iRow < nRow; iRow++) 
		{
		   boolean compResult = false;
		   // compMode is the combo box index, so the constants must stay in the order of the
		   // comparisons array. If the cell value or compValue is NaN, only NOT_EQUAL yields true.
		   if      (compMode == NOT_EQUAL)       compResult = (myAgpTableModel.getFirstFloat(iRow,column) != compValue);
		   else if (compMode == EQUAL)           compResult = (myAgpTableModel.getFirstFloat(iRow,column) == compValue);
		   else if (compMode == LESS)            compResult = (myAgpTableModel.getFirstFloat(iRow,column) < compValue);
		   else if (compMode == LESS_EQUAL)      compResult = (myAgpTableModel.getFirstFloat(iRow,column) <= compValue);
		   else if (compMode == GREATER)         compResult = (myAgpTableModel.getFirstFloat(iRow,column) > compValue);
		   else if (compMode == GREATER_EQUAL)   compResult = (myAgpTableModel.getFirstFloat(iRow,column) >= compValue);
		   if (compResult)  
		   {
				// For ADD, matching rows are added to workSel without removing earlier entries.
				// For REMOVE, matching rows are taken out of workSel.
				if (selMode != REMOVE )
				{ // do this also for ADD selMode - so not to deselect things participating in the comparison
				   if (!workSel.contains(iRow)) workSel.add(iRow);
				}  else
				if ( (selMode == REMOVE ) && (workSel.contains(iRow)) && (compResult))
				{
				   workSel.remove(iRow);
				}

		   }
	   }	
	   return 0;
	}

	/**
	 * Fills workSel with the rows that pass the filter and leaves sel as it was, for the add and
	 * remove buttons.
	 */
	private void parseKeepingSelection() {
		ArrayList<Integer> prevSel = new ArrayList<Integer>(sel);
		workSel.clear();
		parse(ADD);
		sel.clear();
		sel.addAll(prevSel);
	}
	
 	/**
	 * 
	 * Constructor
	 * @param owner Refernece to owner
	 * @param title Title
	 * @param myAgpTableModel Reference to {@link AgpTableModel}
	 * @param col Column being used for filtering the rows
	 */
	public AgpFilterSel(Frame owner,String title,AgpTableModel myAgpTableModel,int col)
	{
		super(owner, title, true);
		myAgpDataView = (myAgpTableModel.getAgpDataView());
		ADC = myAgpDataView.getAgpDataCube();
		// When dimension 0 has merged entries, the dialog is neither built nor shown. sel, workSel
		// and myAgpTableModel then stay null.
		if (ADC.getNMerged( 0 ) > 0) return;
		this.myAgpTableModel = myAgpTableModel;
		column = col;
		//Reference to selected items
		sel=ADC.getSelItems( 1 );
		workSel=new HashSet<Integer>(ADC.getFullLengthOfViewDim( 1 )+1);
		// oriSel has room for one more entry than the full length. The copy is capped at its
		// length, so a longer selection is truncated when restored on Cancel.
		oriSel=new int[ADC.getFullLengthOfViewDim( 1 )+1];
		int nRow=Math.min(sel.size(),oriSel.length);
		for (int i=0; i < nRow; i++) oriSel[i]=sel.get(i);
		oriSelLen = nRow;
		
		Container cPanel=this.getContentPane();
		GridBagLayout g=new GridBagLayout();
		cPanel.setLayout( g );
		GridBagConstraints c = new GridBagConstraints();
		c.fill=GridBagConstraints.NONE;
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.gridy = 0;
		JLabel JL=new JLabel("Define numerical selection filter for table rows, based on column "+ADC.getCode(3,col));
		c.fill=GridBagConstraints.NONE;
		g.setConstraints(JL,c);
		cPanel.add(JL);
		c.gridy++;
		JL=new JLabel("Comparison operator");
		c.fill=GridBagConstraints.NONE;
		g.setConstraints(JL,c);
		cPanel.add(JL);
		JL=new JLabel("Comparison value");
		g.setConstraints(JL,c);
		cPanel.add(JL);
        JComboBox<String> compoB=new JComboBox<String>(comparisons);
        compoB.setSelectedIndex( 0 );
        compoB.setToolTipText("Choose comparison operator");
        compoB.addActionListener(new ActionListener() 
        {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
 				// The index maps onto NOT_EQUAL..GREATER_EQUAL. Before any change it stays 0,
 				// matching the preselected "<>".
 				compMode=((JComboBox<?>) e.getSource()).getSelectedIndex();
			}
        });
		c.gridy++;
        g.setConstraints( compoB,c );
        cPanel.add( compoB );
        filterValueField.setToolTipText("Enter filter value");
        filterValueField.setColumns( 12 );
        filterValueField.setEditable( true );
		c.fill=GridBagConstraints.HORIZONTAL;
        g.setConstraints( filterValueField,c );
        cPanel.add( filterValueField );
        JButton applyButton = new JButton("Clear selection and select according to filter");
		applyButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// The view length is restored to the full row count so that the rows hidden by an
				// earlier filter are compared too.
				myAgpDataView.getAgpDataCube().setViewDimLen( 1,myAgpDataView.getAgpDataCube().getFullLengthOfViewDim( 1 ));
				// workSel.clear() => function requires a clear selection, otherwise the EXISTING selection will not be changed
				workSel.clear();
				if (parse(ADD) != 0) { fireChange(); return; }
				// parse refilled sel with all rows, so it is cleared here before taking only the
				// filter result.
				sel.clear();
				sel.addAll(workSel);
				fireChange();
			}
		});
		c.gridy++;
		c.fill=GridBagConstraints.NONE;
        g.setConstraints( applyButton,c );
        cPanel.add( applyButton );
        JButton addButton = new JButton("Add result of filter to existing selection");
		addButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				parseKeepingSelection();
				for (int i=0; i < myAgpDataView.getAgpDataCube().getFullLengthOfViewDim( 1 ); i++)
					if (workSel.contains( i )) { if (!(sel.contains( i ))) sel.add( i ); } ;
				fireChange();
			}
		});
		c.gridy++;
		c.fill=GridBagConstraints.BOTH;
        g.setConstraints( addButton,c );
        cPanel.add( addButton );
        JButton remButton = new JButton("Remove result of filter from existing selection");
		remButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				parseKeepingSelection();
				for (int i=0; i < myAgpDataView.getAgpDataCube().getFullLengthOfViewDim( 1 ); i++)
					if ((workSel.contains( i )) && ((sel.contains( i )))) sel.remove((Integer) i );
				fireChange();
			}
		});
		c.gridy++;
		c.fill=GridBagConstraints.BOTH;
        g.setConstraints( remButton,c );
        cPanel.add( remButton );
        JPanel JP=new JPanel();
        c.gridy++;
        c.weighty=1;
        c.gridheight = 1;
        c.fill=GridBagConstraints.BOTH;
        g.setConstraints( JP,c );
        cPanel.add( JP );
        JButton okButton = new JButton("OK");
 		okButton.addActionListener(new ActionListener() 
 		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				dispose();
			}
		});
        JP.add( okButton );
        JButton cancelButton = new JButton("Cancel");
 		cancelButton.addActionListener(new ActionListener() 
 		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// restore the selection as it was when the dialog was opened
				sel.clear();
				// Only the first oriSelLen entries are valid.
				for (int i=0; i < oriSelLen; i++)
				    sel.add( oriSel[i]);
				fireChange();
				dispose();
			}
		}); 
        JP.add( cancelButton );
 		setSize( 500,200);
		this.pack();
		setLocationRelativeTo( owner );
		this.setVisible(true);
		this.toFront();
	}

	/**
	 * Updates the view
	 */
	void fireChange()
	{
		AgpDataView myAgpDataView = myAgpTableModel.getAgpDataView();
		// View lengths are recomputed from the changed selection before the view is redrawn.
		myAgpDataView.getAgpDataCube().computeViewDimLens();	
		myAgpDataView.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(1,0);
		myAgpDataView.verticalUpdate();
	}

	
    /**
     * Paints the components of the dialog
     */
    @Override
	public void paint(Graphics g)
     {
	   	 super.paintComponents(g);
     }

}
