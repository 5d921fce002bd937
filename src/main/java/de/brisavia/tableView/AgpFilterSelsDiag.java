package de.brisavia.tableView;

import de.brisavia.xmlTables.AgpXMLItem;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * View an existing list of item sets and allows selecting them as filter
 *
 */
public class AgpFilterSelsDiag extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Reference to {@link AgpDataView} viewing the table
	 */
    AgpDataView ADV = null;
    /**
     * D id the dimension to which the list items refer
     */
    int myDIM = 0;
	/** Label list w.r.t. the selgroups, including: 
	 * 
	 *  key of selgroup 
	 *  number of items in selgroup
	 *  name of selgroup
	 *  
	 */
	JList<String> list = null;
	
	/**
	 * Constructor.
	 * Initializes internal parameters data for viewing and filtering 
	 * @param myDim D id the dimension to which the list items refer
	 * @param parent {@link AgpDataView} to which the filter is applied
	 * @param selItems Selected items
	 */
	public AgpFilterSelsDiag(int myDim, AgpDataView parent, ArrayList<Integer> selItems) 
	{
		super();
		setAlwaysOnTop(true);
		setTitle("Selection of predefined groups");
		ADV = parent;
		myDIM = myDim;
		Container cPanel = this.getContentPane();
		GridBagLayout g=new GridBagLayout();
		cPanel.setLayout( g );
		JLabel jL = new JLabel();
		jL.setText("List of key words for groups");
	    GridBagConstraints gbc = makegbc(0, 0, 3, 1);
	    gbc.weightx=10.0;
	    gbc.weighty=10.0;
 	    gbc.insets = new Insets(5, 5, 5, 5);
 	    gbc.fill = GridBagConstraints.BOTH;
	    g.setConstraints(jL, gbc);
	    // JDialog.add forwards to the content pane, so the constraints set on g apply.
	    add(jL);
	    gbc = makegbc(1, 1, 1, 3);
	    gbc.weightx=100.0;
	    gbc.weighty=100.0;
 	    gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.BOTH;
		// Fill selgroups directly from ItemSels!
	    ArrayList<String> data= new ArrayList<String>();
	    // Item sets are kept per data dimension, so the view dimension is mapped through the first
	    // merged entry.
	    int myDATADim = ADV.getAgpDataCube().getMerged()[myDim][0];
	    HashMap<String,Integer> Sels = new HashMap<String,Integer>();
	    String SelgroupName="";
	    int Number_of_items_Sels=0;
	    // "show all" is always the first list entry, ahead of the sorted keys.
	    data.add("show all");
	    // Each element holds the group keys of one item. Sels counts items per key: vectors
	    // ["A","B"] and ["A"] give A=2, B=1.
	    Vector[] selVectors =  ADV.getAgpDataCube().getItemSels()[ myDATADim ];
		if ( selVectors != null)
	    {
	        for (int iEle = 0; iEle < selVectors.length; iEle++)
	        {
	    		@SuppressWarnings("unchecked")
				Vector<String> mySelVector = (Vector<String>) selVectors[ iEle ];
	    		if (mySelVector != null)
	    		{
	    			for ( int iVec = 0; iVec < mySelVector.size(); iVec++ )
	    				// if key is not in HashMap one should add the key and value otherwise start counting
	    				if(!(Sels.containsKey(mySelVector.get(iVec).toString())))
	    				{
	    					// create key
	    					Sels.put(mySelVector.get(iVec).toString(),1);
	    				} else 
	    				{
	    					// Update number
	    					Sels.put(mySelVector.get(iVec).toString(),Sels.get(mySelVector.get(iVec).toString())+1);
	    				}
	    		}
	        }
	    }
		Vector<String> v = new Vector<String>(Sels.keySet());
		// Keys are sorted in String natural order, so uppercase sorts before lowercase.
		Collections.sort(v);

        Iterator<String> it = v.iterator();
        while (it.hasNext())	    
        {
           String listitem = it.next();
		   
           // Find name of group 
		   int lenSELGROUPS = ADV.getAgpDataCube().getAgpXMLTablesDef().getSelgroup().size(); 
		   AgpXMLItem AGPItem = null;          
		   SelgroupName="";
		   // Iterate over Selgroup
		       for (int iSELG=0; iSELG < lenSELGROUPS; iSELG++){   

				   AGPItem = ADV.getAgpDataCube().getAgpXMLTablesDef().getSelgroup().get( iSELG );
				   
				   // If several selgroups share the key, the last one's name is used. If none
				   // match, the name stays empty.
				   if ( AGPItem.get("key").equals( listitem.toString() ) ) {  
				       SelgroupName = AGPItem.getName(); 
				   }
			   }
		   // For key "A" with 2 items and name "N", the entry reads "A   ( 2 N)".
		   data.add( listitem +  "   (" + " " + Sels.get(listitem) + " " + SelgroupName + ")" );
		   Number_of_items_Sels++;
        }
		// Without any group keys the dialog is neither filled nor shown.
		if ( Number_of_items_Sels == 0 ) return;
		list = new JList<String>(data.toArray(new String[0]));
		list.addListSelectionListener(new ListSelectionListener() 
		{
		     @Override
			public void valueChanged(ListSelectionEvent evt) 
		     {
		        // Only the final non-adjusting event is handled; events fired while the selection
		        // is still adjusting are ignored.
		        if (!evt.getValueIsAdjusting()) 
		        {
		        	// The full entry texts are passed on, including "show all" and the count and
		        	// name suffix.
		        	String[] Sels =  ((JList<?>)evt.getSource()).getSelectedValuesList().toArray(new String[0]);
		        	ADV.setFilterSels(Sels,myDIM);
		        }
		     }
		});
		JScrollPane JSP = new JScrollPane(list);
	    g.setConstraints(JSP, gbc);
	    add(JSP);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				dispose();
			}
		});
	    gbc = makegbc(3, 3, 1, 1);
	    gbc.weightx=0.0;
	    gbc.weighty=0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
 	    gbc.insets = new Insets(5, 5, 5, 5);
	    g.setConstraints(cancelButton, gbc);
	    add(cancelButton);
	    setSize( 400, 250 );
	    pack();
	    setVisible( true );
	    this.setLocationRelativeTo( parent );
	    this.toFront();
	}				

	/**
	 * Wrapper to simplify definition of grid bag layout constraints
	 * 
	 * @param x Horizontal grid position of current element
	 * @param y Vertical grid position of current element
	 * @param width Width of current element
	 * @param height Height of current element
	 * @return Constraints for the current element
	 */
	private GridBagConstraints makegbc(int x, int y, int width, int height)
  	{ 
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.gridheight = height;
		gbc.insets = new Insets(1, 1, 1, 1);
  	  return gbc;
  	}
}
