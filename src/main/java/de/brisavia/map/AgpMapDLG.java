/*
 * A modal Swing dialog that edits the classification, color, legend, label and flow options held
 * in an AgpMapClasses object and pushes each change back to the map view. show(owner) records the
 * owner, clears the content pane, creates a tabbed pane and calls showMe. showMe builds a General
 * tab, a flow tab when the chart uses a map flow layout, and a Labels tab through buildLabelTab.
 * Most General-tab controls write their value into myAMC by key and then call updateMe, which
 * recalculates the classes, refreshes the view and rebuilds the legend table; Labels-tab controls
 * call okPressed instead. Because myOwner is assigned only in show, the constructor must be
 * followed by show before any listener runs.
 */
package de.brisavia.map;

import de.brisavia.GUIElements.AgpColorButton;
import de.brisavia.ggig.HelpSystem;
import de.brisavia.tableView.AgpDataCube;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpDataViewHelperFunctions;
import de.brisavia.utils.AgpDecimalFormat;
import de.brisavia.utils.AgpExtFilter;

import edu.stanford.hci.flowmap.model.UserOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * The dialog has no owner frame. It keeps the options object, the data view with its cube, and the
 * container that is repainted after each change.
 */
public class AgpMapDLG extends JDialog {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Shared options and classification state. Every control reads its starting value from here by
	 * key and writes changes back here.
	 */
	private AgpMapClasses myAMC;	
	private AgpDataView ADVT;
    private AgpDataCube ADC;    
	/**
	 * Assigned only in show. updateMe, okPressed and most listeners call repaint on it.
	 */
	private Container myOwner;
	
	/**
	 * List model over dimension 1 of the cube's current view, used by the source list on the flow
	 * tab. getSize and getElementAt read ADC on each call, so the list follows the cube's current
	 * selection. Newlines in codes become spaces so that each entry takes one list row.
	 */
	private class SourceModel extends AbstractListModel<String>{
		
		private static final long serialVersionUID = 7730915728220278527L;

		@Override
		public int getSize() {
			return ADC.getViewDimLen(1);
		}

		@Override
		public String getElementAt(int index) {
			return ADC.getCodeSel(1, index).replace('\n', ' ');
		}
		
		/**
		 * Returns the key at the same index as the displayed code. The flow tab lowercases this
		 * key and compares it with the map panel's selected sources.
		 */
		public String getKeyAt(int index) {
			return ADC.getKeySel(1, index);
		}
	}
	

	/**
	 * Lists the formatted upper limits of classes 1 to nClasses. The chosen entry is the value at
	 * which the middle color is placed. The box is enabled only while the "Set value for middle
	 * color" box is checked.
	 */
	private final JComboBox<String> colorChangeClassComboBox = new JComboBox<String>();
	/**
	 * The selected index is used directly as the stored ColorMode. For example,
	 * setSelectedIndex(AgpMapClasses.USER_COLORS) selects the user-colors entry.
	 */
	private final JComboBox<String> colorModesComboB = new JComboBox<String>();
	/**
	 * The selected index is stored as ClassMode, so the item order from getClassModes must match
	 * the ClassMode constants.
	 */
	private final JComboBox<String> classModesComboB = new JComboBox<String>();
	private JTabbedPane jTabbedPane;
	private final JList<String> selectedSourcesJList = new JList<String>();
	public AgpMapClasses getAgpMapClasses() {
		return myAMC;
	}

	/**
	 * Selects the defaults table for this view and stores the view options there. A view numbered
	 * 3 uses "defaults3"; a view without a number uses "defaults". The chart then gets setBi(null)
	 * and the owner is repainted, the same pair of steps that follows every change in this class.
	 */
	public void okPressed() {
		Integer iView = ADVT.getViewNumber();
		if (iView != null) AgpDataViewHelperFunctions.setCurTable("defaults" +iView);		
        else AgpDataViewHelperFunctions.setCurTable("defaults");		
		ADVT.agpDataViewHelperFunctions.storeViewOptions(ADVT.getAgpDataCube().getAgpGUIInterface());	

		if (myAMC.getChart() != null) myAMC.getChart().setBi(null);
		myOwner.repaint();
	}

	private SourceModel  sourceModel = new SourceModel();
	
	/**
	 * The common refresh after an option change. The classes are calculated first, so the
	 * spreadsheet and the views it alerts see the new classification. After that the legend table,
	 * the middle-color combo and the three color buttons are refreshed from myAMC.
	 */
	private void updateMe() {
		myAMC.calculate();
		ADVT.getMyAgpSpread().updateClassification(myAMC);
		ADVT.getMyAgpSpread().alertViewsAboutClasificationChange();
		// Redraw right away only below 20000 visible polygons, and keep the apply button hidden
		// then. At 25000 polygons, for example, the owner is not repainted here; the apply button
		// is shown so the user starts the redraw.
		if (myAMC.getNVisiblePolygons() < 20000) {
			if (myAMC.getChart() != null) myAMC.getChart().setBi(null);
			myOwner.repaint();			
			applyB.setVisible(false);
		} else {
			applyB.setVisible(true);			
		}
		// The legend table is rebuilt in three cases: there is no chart, the chart uses a map
		// layout, or it uses a flow layout with colorFlows on. showMe uses the same test.
		if (myAMC.myChart == null || (myAMC.myChart != null && (myAMC.myChart.isMapLayout || (myAMC.myChart.isMapFlowLayout && myAMC.getBoolean("colorFlows"))))) JPPUpdate();

		// Keeps the chosen middle-color class across the refill, clamped to the new class count.
		// If entry 4 (class 5) was selected and nClasses drops to 3, selClass = min(5, 3) = 3.
		// With no selection the index is -1 and selClass is 0.
		int selClass = Math.min(colorChangeClassComboBox.getSelectedIndex()+1,myAMC.getInt("nClasses"));
		AgpDecimalFormat DF = myAMC.getDecimalFormat();
		// removeAllItems and addItem fire the combo's action listener. That listener stores a
		// value only while the combo is enabled, so disabling it here keeps the refill from
		// writing ColorChangeValue.
		colorChangeClassComboBox.setEnabled(false);
		colorChangeClassComboBox.removeAllItems();
		for (int iClass = 1; iClass < myAMC.getInt("nClasses")+1; iClass++) {
			colorChangeClassComboBox.addItem(DF.formatIt(myAMC.getClassLimit(iClass)));						
		}
		colorChangeClassComboBox.setEnabled(JCheckSetmid.isSelected());
		// Selecting the item fires the listener again. It stores and recalculates only when the
		// value differs from the current ColorChangeValue, which keeps this reselection from
		// starting another update.
		colorChangeClassComboBox.setSelectedItem(DF.formatIt(myAMC.getClassLimit(selClass)));
		colorStartButton.setBackground(myAMC.getStartColor());
		colorMidButton.setBackground(myAMC.getMidColor());
		colorEndButton.setBackground(myAMC.getEndColor());
		colorMidButton.setForeground(myAMC.getMidColor());
		
		JColorPane.repaint();			
		// An open histogram window is shown again so it reflects the new classes.
		if (ADVT.getAgpHistogramWindow() != null) ADVT.getAgpHistogramWindow().show(myOwner);		
	}
	
	/**
	 * The legend table. JPPUpdate gives it a fresh model each time it runs.
	 */
	private JTable LT = new JTable(); 
	
	/**
	 * Paints a cell as a solid swatch of its Color value. When bordered, a matte border in the
	 * selection or table background color insets the swatch by 2 pixels top and bottom and 5 at
	 * the sides. Each border is created on first use and reused.
	 */
	private class ColorRenderer extends JLabel
	implements TableCellRenderer {
	
		private static final long serialVersionUID = 1L;
		Border unselectedBorder = null;
		Border selectedBorder = null;
		boolean isBordered = true;
		
		public ColorRenderer(boolean isBordered) {
		  this.isBordered = isBordered;
		  setOpaque(true); //MUST do this for background to show up.
		}
		
		public Component getTableCellRendererComponent(
			      JTable table, Object color,
			      boolean isSelected, boolean hasFocus,
			      int row, int column) {
			
			Color newColor = (Color)color;
			setBackground(newColor);
			if (isBordered) {
				if (isSelected) {
					if (selectedBorder == null) {
						  selectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
							                                 table.getSelectionBackground());
					}
					setBorder(selectedBorder);
				} else {
					if (unselectedBorder == null) {
						  unselectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
						                                   table.getBackground());
					}
					setBorder(unselectedBorder);
				}
			}
			
			// For example, pure red gives "RGB value: 255, 0, 0". The value must be a Color; the
			// legend model supplies white when no class color exists.
			setToolTipText("RGB value: " + newColor.getRed() + ", "
			                             + newColor.getGreen() + ", "
							             + newColor.getBlue());
			return this;
		}
	}
	
  /**
   * Cell editor whose component is a borderless button; clicking it opens a modal color chooser.
   * setVisible blocks until the chooser closes. The chooser's OK button sends this listener an
   * action command other than EDIT, so currentColor is updated before fireEditingStopped hands the
   * value to the table. Cancel leaves currentColor as it was, so the table gets the old color
   * back.
   */
  private class ColorEditor extends AbstractCellEditor
	                  implements TableCellEditor,
					             ActionListener {
	
	  private static final long serialVersionUID = 1L;
	  Color currentColor;
	  private JButton button = new JButton();
	  private JColorChooser colorChooser;
	  JDialog dialog;
	  protected static final String EDIT = "edit";
	  
	  public ColorEditor(){
		button.setActionCommand(EDIT);
	    button.addActionListener(this);
	    button.setBorderPainted(false);
	   
	    colorChooser = new JColorChooser();
	    // This editor is the OK handler and there is no cancel handler, so cancelling only closes
	    // the chooser.
	    dialog = JColorChooser.createDialog(button,
	                                        "Pick a Color",
	                                        true, //modal
	                                        colorChooser,
	                                        this, //OK button handler
				                            null); //no CANCEL button handler
	  }
	
	  public void actionPerformed(ActionEvent e){
	    if (EDIT.equals(e.getActionCommand())){
	    	//color button clicked
	    	button.setBackground(currentColor);
	    	colorChooser.setColor(currentColor);
	    	dialog.setVisible(true);
	    	fireEditingStopped(); //Make the renderer reappear.	    	
	    } else { //User pressed dialog's OK button.
	    	currentColor = colorChooser.getColor();
	    }
	  }
	
	  //Implement the one CellEditor method that AbstractCellEditor doesn't.
	  public Object getCellEditorValue() {
	    return currentColor;
	  }
	
	  //Implement the one method defined by TableCellEditor.
	  public Component getTableCellEditorComponent(JTable table,
	                                               Object value,
	                                               boolean isSelected,
	                                               int row,
	                                               int column) {
	    // Writing the unchanged value back through setValueAt makes the legend model treat the
	    // start of an edit as an edit. For the color column, that switches ColorMode to manual
	    // colors and redefines the colors.
	    currentColor = (Color)value;
	    table.setValueAt(currentColor, row, column);
	    return button;
	  }
	}
	
    /**
     * Formatted text editor that accepts numbers between min and max in the options' decimal
     * format. The legend uses it for the class limit column with the data minimum and maximum.
     * Enter runs a check: valid text is committed and editing ends, and invalid text brings up an
     * Edit/Revert prompt.
     */
    private class FloatEditor extends DefaultCellEditor {
	
	    private static final long serialVersionUID = 1L;
	    JFormattedTextField ftf;
	
        NumberFormat floatFormat;
        private Float minimum, maximum;
  
	    private boolean DEBUG = false;
	
	    public FloatEditor(float min, float max) {
	        super(new JFormattedTextField());
	        
	        // DefaultCellEditor was built with a JFormattedTextField, so getComponent returns that
	        // field.
	        ftf = (JFormattedTextField)getComponent();
	        minimum = new Float(min);
	        maximum = new Float(max);
	        
	        NumberFormatter floatFormatter;
	        floatFormat = myAMC.getDecimalFormat();
	        floatFormatter = new NumberFormatter(floatFormat);
	        floatFormatter.setFormat(floatFormat);
	        // The formatter's bounds make isEditValid false outside the range. With bounds 0 and
	        // 100, typing 150 is invalid.
	        floatFormatter.setMinimum(minimum);
	        floatFormatter.setMaximum(maximum);
	        
	        ftf.setFormatterFactory(new DefaultFormatterFactory(floatFormatter));
	        ftf.setValue(minimum);
	        ftf.setHorizontalAlignment(SwingConstants.TRAILING);
	        // PERSIST keeps invalid text when focus leaves instead of reverting it, so
	        // stopCellEditing can still prompt the user.
	        ftf.setFocusLostBehavior(JFormattedTextField.PERSIST);
	        // Replaces the field's own Enter handling with the check action below.
	        ftf.getInputMap().put(KeyStroke.getKeyStroke(
	        		              KeyEvent.VK_ENTER, 0),
	                              "check");
	        ftf.getActionMap().put("check", new AbstractAction() {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					if (!ftf.isEditValid()) { //The text is invalid.
						if (userSaysRevert()) { //reverted
							// DefaultCellEditor listens for the field's action events and stops
							// editing, which runs stopCellEditing.
							ftf.postActionEvent(); //inform the editor
						}
					} else try {              //The text is valid,
						// isEditValid was true, so commitEdit is not expected to throw here; the
						// empty catch covers the checked exception.
						ftf.commitEdit();     //so use it.
						ftf.postActionEvent(); //stop editing
					} catch (java.text.ParseException exc) { }
				}
			});
	    }
    	
	    //Override to invoke setValue on the formatted text field.
	    public Component getTableCellEditorComponent(JTable table,
				                                     Object value,
				                                     boolean isSelected,
				                                     int row, int column) {
	        JFormattedTextField ftf =
	            (JFormattedTextField)super.getTableCellEditorComponent(
	                table, value, isSelected, row, column);
	        // As in ColorEditor, the value is written back before editing. For column 3, the
	        // legend model then switches ClassMode to manual classes.
	        ftf.setValue(value);
	        table.setValueAt(value, row, column);
	        return ftf;
	    }
	
	    //Override to ensure that the value remains an float.
	    public Object getCellEditorValue() {
	        JFormattedTextField ftf = (JFormattedTextField)getComponent();
	        // Always returns a Float when the field holds a number; a Double 2.5, for example,
	        // becomes Float 2.5. Otherwise the text is parsed with the decimal format, and a parse
	        // failure yields null.
	        Object o = ftf.getValue();
	        if (o instanceof Float) {
	            return o;
	        } else if (o instanceof Number) {
	            return new Float(((Number)o).floatValue());
	        } else {
		        if (DEBUG) {
			        System.out.println("getCellEditorValue: o isn't a Number");
		        }
		        try {
				    return floatFormat.parseObject(o.toString());
			    } catch (ParseException exc) {
				    System.err.println("getCellEditorValue: can't parse o: " + o);
				    return null;
			    }
		    }
	    }
    	  	
	    //Override to check whether the edit is valid,
	    //setting the value if it is and complaining if
	    //it isn't.  If it's OK for the editor to go
	    //away, we need to invoke the superclass's version 
	    //of this method so that everything gets cleaned up.
	    public boolean stopCellEditing() {
	        JFormattedTextField ftf = (JFormattedTextField)getComponent();
	        // The edit is committed before the superclass stops editing, so getCellEditorValue
	        // reads the new value.
	        if (ftf.isEditValid()) {
	            try {
			        ftf.commitEdit();
			    } catch (java.text.ParseException exc) { }
          
	        } else { //text is invalid
	            if (!userSaysRevert()) { //user wants to edit
	        	    return false; //don't let the editor go away
	            } 
	        }
	        // Reached when the text was valid or the user chose Revert; the superclass then ends
	        // the edit and notifies the table.
	        return super.stopCellEditing();
	    }
    	
	    /** 
	     * Lets the user know that the text they entered is 
	     * bad. Returns true if the user elects to revert to
	     * the last good value.  Otherwise, returns false, 
	     * indicating that the user wants to continue editing.
	     */
	    protected boolean userSaysRevert() {
	        Toolkit.getDefaultToolkit().beep();
	        ftf.selectAll();
	        Object[] options = {"Edit", "Revert"};
	        // showOptionDialog returns the index of the chosen option: 0 for Edit, 1 for Revert,
	        // and -1 if the dialog is closed. Anything but 1 keeps the editor open.
	        float answer = JOptionPane.showOptionDialog(
				    SwingUtilities.getWindowAncestor(ftf),
				    "The value must be an float between "
		            	+ minimum + " and "
		                + maximum + ".\n"
                	+ "You can either continue editing "
		            + "or revert to the last valid value.",
		            "Invalid Text Entered",
		            JOptionPane.YES_NO_OPTION,
		            JOptionPane.ERROR_MESSAGE,
		            null,
		            options,
		            options[1]);
	        if (answer == 1) { //Revert!
	            // Setting the field to its own committed value replaces the invalid text with the
	            // last good value.
	            ftf.setValue(ftf.getValue());
	            return true;
	        }
	        return false;
	    }
    }

	/**
	 * Builds a new legend model with one row per class. The columns are number, automatic label,
	 * manual label, upper limit, share and color. Row r shows ClassLimits[r+1] and
	 * ClassColors[r+1], so index 0 of those vectors is never shown. Edits go through setValueAt
	 * into the vectors taken from myAMC, and the owner is repainted.
	 */
	private void JPPUpdate() {
		
		AbstractTableModel legendTableModel = new AbstractTableModel() { 
			private static final long serialVersionUID = 1L;
			
			int nClasses;
			Vector<Float> ClassLimits;
			Vector<String> ClassLabels;
			Vector<String> ClassLabelsMan;
			Vector<Color> ClassColors;
			
			{ 
				nClasses  = myAMC.getInt("nClasses");
				ClassLimits = myAMC.getClassLimits();
				ClassLabels = myAMC.getClassLabels();
				ClassLabelsMan = myAMC.getClassLabelsMan();
				ClassColors = myAMC.getClassColors();
			}

			public int getColumnCount() { return 6; }
			public int getRowCount() { return nClasses;}
			public Object getValueAt(int row, int column) { 
				// Row numbers are shown starting at 1.
				if (column == 0) return ((Integer)(row+1)).toString();
				else if (column == 1) return ClassLabels.get(row);				
				else if (column == 2) {
					String LS = null;	// no labelsMan defined
					// The manual labels vector may be shorter than the class count. A missing
					// entry or a null entry shows as an empty string.
					if (ClassLabelsMan.size() > row) LS = ClassLabelsMan.get(row);
					if (LS == null) return ""; else return ClassLabelsMan.get(row);
				}
				else if (column == 3) return  ClassLimits.get(row+1);				
				else if (column == 4) {
					// The share is the class size over the total count or the total area weight,
					// times 100. For example, 12 of 48 observations gives 25.0.
					if (myAMC.getBoolean("UseAreaWeights")) return myAMC.getClassSize(row+1)/myAMC.getXnw()*100.0F;
					else  return myAMC.getClassSize(row+1)/myAMC.getXn()*100.0F;
				}
				else  {
					if (ClassColors.size() > row+1) return ClassColors.get(row+1);
					else return Color.white;
				}
			}
			public String getColumnName(int column) {
				if (column == 0) return "#";
				else if (column == 1) return "label automated";
				else if (column == 2) return "label manual";
				else if (column == 3) return "class limit";
				else if (column == 4) {
					if (myAMC.getBoolean("UseAreaWeights")) return "% of area";
					else return "% of obs";
				}
				else return "color";
			}
			// Takes each column's type from row 0. String columns get the text editor, column 3
			// holds Float values, and column 5 picks up the Color renderer and editor registered
			// below.
			public Class<?> getColumnClass(int c) { return getValueAt(0, c).getClass();}
			
		    public boolean isCellEditable(int row, int col) { 
		    	if ((col == 0) || (col == 4)){
		    		return false;
		    	} else {
		    		return true;
		    	}
		    }

		    public void setValueAt(Object aValue, int row, int col) {
		    	// An automatic label edit is stored and redrawn without recalculating the classes.
		    	if (col == 1) {
			    	ClassLabels.set(row, (String) aValue);
					if (myAMC.getChart() != null) myAMC.getChart().setBi(null);
					myOwner.repaint();	       		    		
		    	} else if (col == 2) {
		    		ClassLabelsMan.ensureCapacity(row+1);
		    		int size = ClassLabelsMan.size();
		    		// Pads the manual labels with nulls so that set(row) is in range. With size 0
		    		// and row 2, the loop runs for i = 0..2 and adds three nulls. With size 2 and
		    		// row 1 it adds one. With size 5 and row 1 it adds none.
		    		for (int i = Math.max(0, size-1); i<=row; i++) ClassLabelsMan.add(null);
		    		ClassLabelsMan.set(row, (String) aValue);
					if (myAMC.getChart() != null) myAMC.getChart().setBi(null);
					myOwner.repaint();
		    	} else {
			    	if (col == 3) {
			    		// Storing a limit redefines colors and labels and switches to manual
			    		// classes. ClassMode is written before the combo changes. The combo
			    		// listener then sees manual mode and keeps the earlier automatic mode in
			    		// lastClassification; it does not recalculate, so the edited limit
			    		// survives.
			    		ClassLimits.set(row+1, (Float) aValue);
			    		myAMC.defineColors();
			    		myAMC.defineLabels();
						if (myAMC.getChart() != null) myAMC.getChart().setBi(null);
						myOwner.repaint();	       		    		
			    		myAMC.putInt("ClassMode", AgpMapClasses.MANUAL_CLASSES);
			    		classModesComboB.setSelectedIndex(AgpMapClasses.MANUAL_CLASSES);
			    	} else if (col == 5) {
			    		// ColorMode is stored as manual colors before the edited color and before
			    		// the combo is moved, so the combo listener runs with manual colors
			    		// already in place.
			    		myAMC.putInt("ColorMode", AgpMapClasses.MANUAL_COLORS);
			    		ClassColors.set(row+1, (Color) aValue);
			    		colorModesComboB.setSelectedIndex(AgpMapClasses.MANUAL_COLORS);
			    		myAMC.defineColors();
						if (myAMC.getChart() != null) myAMC.getChart().setBi(null);
						myOwner.repaint();	       		    		
			    	}
		    	}
		    }
		};
		
		// Color cells use the swatch renderer and the chooser editor. The class limit column gets
		// a FloatEditor bounded by the data minimum and maximum.
		LT.setDefaultRenderer(java.awt.Color.class,
				                   new AgpMapDLG.ColorRenderer(true));
		LT.setDefaultEditor(java.awt.Color.class, new AgpMapDLG.ColorEditor());
		LT.setModel(legendTableModel);                         

		LT.getColumnModel().getColumn(3).setCellEditor(new AgpMapDLG.FloatEditor(myAMC.getXmin(), myAMC.getXmax())); 
		LT.getColumnModel().getColumn(0).setPreferredWidth(5);

		repaint();
	}
	
	/**
	 * Only stores the options, the view and its cube, picks the defaults table by the same rule as
	 * okPressed, and registers help. The controls are built later by show.
	 */
	public AgpMapDLG(AgpMapClasses Parent, AgpDataView ADVT) {
		super((Frame)null,"Map option dialogue",true);
		myAMC = Parent;
		this.ADVT = ADVT;
    	ADC  = ADVT.getAgpDataCube();
    	Integer iView = ADVT.getViewNumber();
		if (iView != null) {
			AgpDataViewHelperFunctions.setCurTable("defaults" + iView);
		} else {
			AgpDataViewHelperFunctions.setCurTable("defaults");		
		}

    	HelpSystem.registerHelp(getRootPane(), "jars//GGIG_user_guide.pdf#Working with maps");
	}

	/**
	 * Start, middle and end color buttons. Their backgrounds show the current colors, and showMe
	 * attaches their chooser listeners.
	 */
	private final JButton colorStartButton = new AgpColorButton("Start color ..");
	private final JButton colorMidButton   = new AgpColorButton("Mid color ..");
	private final JButton colorEndButton   = new AgpColorButton("End color ..");
	
	/**
	 * Created in showMe. updateMe reads it to enable the middle-value combo.
	 */
	private JCheckBox JCheckSetmid = null;    
	private JSpinner nClassSpinner = null;
	private JCheckBox zerosCheckB;
	private JCheckBox areasCheckB;
	private JCheckBox polygonScaleCheckB;
	private JCheckBox renderQualityCheckB;
	
	private JCheckBox showDistCirclesCheckB;
	private JCheckBox showDistRectsCheckB;
	
	private JCheckBox showLabelsCheckB;
	
	private JPanel JColorPane = new JPanel();
	private JPanel JP = new JPanel();
	/**
	 * Visible only when updateMe has deferred the redraw because too many polygons are visible.
	 */
	private JButton applyB = new JButton("apply");
	
	/**
	 * The last automatic color and class modes. Changing the class count leaves manual mode by
	 * returning to these. For example, class mode 2, then a limit edited in the table (manual),
	 * then a new class count restores mode 2.
	 */
	private int lastColorMode = 0;
	private int lastClassification = 0;
	
	/**
	 * Replaces this dialog by a new one on the same settings, so that every control is built from
	 * their current values (showMe on this one would add its tabs and items again).
	 */
	private void rebuild() {
		dispose();
		AgpMapDLG AMD = new AgpMapDLG(myAMC, ADVT);
		// The controls take their font from getFont, so the new dialog copies it.
		AMD.setFont(getFont());
		AMD.show(myOwner);
	}
	
	/**
	 * Lays out the General tab with one GridBagLayout. Each row is started by incrementing
	 * c.gridy; REMAINDER ends a row and RELATIVE places a component next to last. The controls
	 * follow a fixed pattern: store into myAMC, then call updateMe.
	 */
	private void showMe(Container cPane) {
		GridBagConstraints c;
		GridBagLayout GL = new GridBagLayout();
		JLabel  JL; 

		JPanel jGeneral = new JPanel();

		jTabbedPane.addTab("General", jGeneral);
		JPanel content = new JPanel(GL);
		jGeneral.add(content);

    	c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx=1.0;
		c.gridy = 0;

		JPanel JClass = new JPanel();
		c.gridwidth = GridBagConstraints.REMAINDER;
		GL.setConstraints(JClass, c);          
		content.add(JClass);
		
		JL = new JLabel("Classification method");
		JL.setFont(getFont());
		JClass.add(JL);
        	    
		String[] items = myAMC.getClassModes();
		for (int iItem = 0; iItem < items.length; iItem++) {
			classModesComboB.addItem(items[iItem]);
		}
		classModesComboB.setSelectedIndex(myAMC.getInt("ClassMode"));
		classModesComboB.setFont(getFont());
		classModesComboB.setToolTipText("Define how the class limits are defined");
		classModesComboB.addActionListener(new ActionListener()
        {
    	    public void actionPerformed(ActionEvent e)
    	    {
     	    	// Remembers the previous mode only when it was automatic. Choosing manual stores
     	    	// the mode without recalculating, because manual limits come from table edits.
     	    	if (myAMC.getInt("ClassMode") != AgpMapClasses.MANUAL_CLASSES) lastClassification = myAMC.getInt("ClassMode");
    	    	myAMC.putInt("ClassMode", ((JComboBox<?>)e.getSource()).getSelectedIndex());
    	    	if (myAMC.getInt("ClassMode") != AgpMapClasses.MANUAL_CLASSES) updateMe();
    	    }
        });
		JClass.add(classModesComboB);    
		HelpSystem.registerHelp(classModesComboB, "jars//GGIG_user_guide.pdf#Classification method");

		JL = new JLabel("Number of classes");
		JL.setFont(getFont());
		JClass.add(JL);
		// Allows at least 3 classes even with few observations: Xn = 2 gives 3 and Xn = 40 gives
		// 40. The stored count is clamped into 1..maxClasses, so 50 with Xn = 40 starts at 40 and
		// 0 starts at 1.
		int maxClasses = (int) Math.max(3, myAMC.getXn());
		int nOriClasses = Math.max(1,Math.min(maxClasses, myAMC.getInt("nOriClasses")));  

		nClassSpinner = new JSpinner(new SpinnerNumberModel(nOriClasses, 1, maxClasses, 1));
		nClassSpinner.setFont(getFont());
		nClassSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int newSize = ((Integer)((JSpinner)e.getSource()).getValue()).intValue();
	 	    	// A new class count moves manual class and color modes back to the remembered
	 	    	// automatic modes before the new count is stored and the classes are recalculated.
	 	    	if (myAMC.getInt("ClassMode") == AgpMapClasses.MANUAL_CLASSES) {
	 	    		classModesComboB.setSelectedIndex(lastClassification);
	 	    		myAMC.putInt("ClassMode", lastClassification);
	 	    	}
				if (myAMC.getInt("ColorMode") == AgpMapClasses.MANUAL_COLORS) {
					colorModesComboB.setSelectedIndex(lastColorMode);
					myAMC.putInt("ColorMode", lastColorMode);
				}
				myAMC.putInt("nOriClasses", newSize);
				updateMe();
			}
		});
		JClass.add(nClassSpinner);

		// These rows exist only for map views.
		if (ADVT.isMap) {
			JPanel JLow = new JPanel();
			c.gridy++;
			c.gridwidth = GridBagConstraints.REMAINDER;
			GL.setConstraints(JLow, c);          
			content.add(JLow);

			JL = new JLabel("Number of regions with small/large values excluded from classification");
			JL.setFont(getFont());
			JLow.add(JL);
			JSpinner spinner = new JSpinner(new SpinnerNumberModel(myAMC.getInt("NMinExcludeRegions"), 0, (int)myAMC.getXn(), 1));
			spinner.setFont(getFont());
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					int newSize = ((Integer)((JSpinner)e.getSource()).getValue()).intValue();
					myAMC.putInt("NMinExcludeRegions", newSize);
					updateMe();	
				}
			});
			JLow.add(spinner);

			// Both exclusion counts range from 0 to the number of observations. A stored negative
			// maximum, such as -1, starts the spinner at 0.
			spinner = new JSpinner(new SpinnerNumberModel(Math.max(myAMC.getInt("NMaxExcludeRegions"),0), 0, (int)myAMC.getXn(), 1));
			spinner.setFont(getFont());
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					int newSize = ((Integer)((JSpinner)e.getSource()).getValue()).intValue();
					myAMC.putInt("NMaxExcludeRegions", newSize);
					updateMe();	
				}
			});
			JLow.add(spinner);		
		}

		zerosCheckB = new JCheckBox("Treat zeros as missing values",myAMC.getBoolean("ZerosAsMissingValues")); 
		zerosCheckB.setFont(getFont());
		zerosCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged (ItemEvent e) {
				// Flips the stored flag instead of reading the box, so the box and the stored
				// value must start in step. The real zero is then taken from the cube and handed
				// to the view before recalculating.
				myAMC.putBoolean("ZerosAsMissingValues", !myAMC.getBoolean("ZerosAsMissingValues"));
				float realZero = ADC.getRealZero();
				ADVT.setRealZero(realZero);				
				updateMe();
			}
		});
		if (ADVT.isMap) {
			c.gridy++;    						               
			c.gridwidth = GridBagConstraints.RELATIVE;
			GL.setConstraints(zerosCheckB, c);
			content.add(zerosCheckB);  

			areasCheckB = new JCheckBox("Use area weights for classification",myAMC.getBoolean("UseAreaWeights")); 
			areasCheckB.setFont(getFont());
			areasCheckB.addItemListener(new ItemListener () {
				public void itemStateChanged (ItemEvent e) {
					myAMC.putBoolean("UseAreaWeights", !myAMC.getBoolean("UseAreaWeights"));
					updateMe();
				}
			});
			c.gridwidth = GridBagConstraints.REMAINDER;
			GL.setConstraints(areasCheckB, c);
			content.add(areasCheckB);    			
			
			renderQualityCheckB = new JCheckBox("Draw in high quality", myAMC.getBoolean("UseRenderQuality"));
			renderQualityCheckB.setFont(getFont());
			c.gridy++;
			c.gridwidth = GridBagConstraints.RELATIVE;
			renderQualityCheckB.addItemListener(new ItemListener () {
				public void itemStateChanged (ItemEvent e) {
					myAMC.putBoolean("UseRenderQuality", !myAMC.getBoolean("UseRenderQuality"));
					updateMe();
				}
			});
			GL.setConstraints(renderQualityCheckB, c);
			content.add(renderQualityCheckB);
		}
		

		// The shrink option has two forms on the same field. When ShrinkByValue is set, the box
		// drives UseShrinkByValue; otherwise, if the classes have a polygon scale, it drives
		// UsePolygonScale.
		if (myAMC.getBoolean("ShrinkByValue")) {
			polygonScaleCheckB = new JCheckBox("Shrink polygons",myAMC.getBoolean("UseShrinkByValue"));			
			polygonScaleCheckB.setFont(getFont());
			c.gridwidth = GridBagConstraints.REMAINDER;
			polygonScaleCheckB.addItemListener(new ItemListener () {
				public void itemStateChanged (ItemEvent e) {
					myAMC.putBoolean("UseShrinkByValue", !myAMC.getBoolean("UseShrinkByValue"));
					updateMe();
				}
			});
			c.gridwidth = GridBagConstraints.REMAINDER;
			GL.setConstraints(polygonScaleCheckB, c);
			content.add(polygonScaleCheckB);  
		} else if (myAMC.getHasPolygonScale()) {
			polygonScaleCheckB = new JCheckBox("Shrink polygons",myAMC.getBoolean("UsePolygonScale"));			
			polygonScaleCheckB.setFont(getFont());
			polygonScaleCheckB.addItemListener(new ItemListener () {
				public void itemStateChanged (ItemEvent e) {
					myAMC.putBoolean("UsePolygonScale", !myAMC.getBoolean("UsePolygonScale"));
					updateMe();
				}
			});
			c.gridwidth = GridBagConstraints.REMAINDER;
			GL.setConstraints(polygonScaleCheckB, c);
			content.add(polygonScaleCheckB);    			
		}    					               
				
		if (ADVT.isMap) {
			JLabel embossLabel = new JLabel("Emboss map (>0 gray, 0=none, <0 colored embossing");
			embossLabel.setFont(getFont());
			c.gridy++;
			c.gridwidth = GridBagConstraints.RELATIVE;
			GL.setConstraints(embossLabel, c);
			content.add(embossLabel);

			// Emboss ranges from -2 to 2 in steps of 0.01; the sign chooses gray or colored
			// embossing, as the label states.
			JSpinner embossSpinner = new JSpinner(new SpinnerNumberModel(myAMC.getDouble("Emboss"), -2.0, 2.0, 0.01));
			embossSpinner.setFont(getFont());
			embossSpinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					myAMC.putDouble("Emboss", ((Double)((JSpinner)e.getSource()).getValue()).doubleValue());
					updateMe();
				}
			});
			GL.setConstraints(embossSpinner, c);
			content.add(embossSpinner);    			

		}
		

    	// Two rows of color controls. The top row holds the start, middle and end buttons and the
    	// color mode; the bottom row holds the label reset, the middle-value checkbox and its
    	// combo.
    	JPanel JPPColorPane = new JPanel();
    	JPPColorPane.setLayout(new GridLayout(2,1));
    	JPPColorPane.setBorder(BorderFactory.createMatteBorder(1,2,1,2,Color.WHITE));
    	c.gridy++;
    	c.gridwidth = GridBagConstraints.REMAINDER;
    	GL.setConstraints(JPPColorPane, c);          
       	content.add(JPPColorPane);

    	// This local panel is a different object from the JColorPane field that updateMe repaints.
    	JPanel JColorPane = new JPanel();
    	JPPColorPane.add(JColorPane);

    	JL = new JLabel("Color table");
		JL.setFont(getFont());
    	JColorPane.add(JL);
    	colorStartButton.setActionCommand("color");
    	colorStartButton.setBorder(BorderFactory.createRaisedBevelBorder());
    	colorStartButton.setFont(getFont());
    	
    	// The listener is also the OK handler of its own modal chooser. A button click carries the
    	// command "color" and opens the chooser preset to the current color. The chooser's OK
    	// carries another command, so the else branch stores the color, switches to user colors
    	// and recalculates. Cancel changes nothing.
    	colorStartButton.addActionListener(new ActionListener() {
    		JColorChooser colorChooser = new JColorChooser();
    		// Inside the anonymous class, this is the listener itself, which is how the chooser's
    		// OK reaches actionPerformed.
    		JDialog dialog = JColorChooser.createDialog(colorStartButton, "Pick a Color", true, colorChooser, this,  null);

    		public void actionPerformed(ActionEvent e) {
    			 if (e.getActionCommand().equals("color")) {	 
    				 colorChooser.setColor(myAMC.getStartColor());
    				 dialog.setVisible(true);
    			 } else { 
    				 myAMC.setStartColor(colorChooser.getColor());
		    		 colorStartButton.setBackground(myAMC.getStartColor());
			    	 myAMC.putInt("ColorMode", AgpMapClasses.USER_COLORS);
					 colorModesComboB.setSelectedIndex(AgpMapClasses.USER_COLORS);		    		 
		    		 updateMe();
		    	 }
    		}
    	} );
    	colorStartButton.setBackground(myAMC.getStartColor());
    	JColorPane.add(colorStartButton);
    	
    	colorMidButton.setActionCommand("color");
    	colorMidButton.setFont(getFont());
    	// Same pattern as the start button, applied to the middle color.
    	colorMidButton.addActionListener(new ActionListener() {
    		JColorChooser colorChooser = new JColorChooser();
    		JDialog dialog = JColorChooser.createDialog(colorMidButton, "Pick a Color", true, colorChooser, this,  null);

    		public void actionPerformed(ActionEvent e) {
    			 if (e.getActionCommand().equals("color")) {	 
    				 colorChooser.setColor(myAMC.getMidColor());
    				 dialog.setVisible(true);
    			 } else { 
    				 myAMC.setMidColor(colorChooser.getColor());		    		
		    		 colorMidButton.setBackground(myAMC.getMidColor());
			    	 myAMC.putInt("ColorMode", AgpMapClasses.USER_COLORS);
					 colorModesComboB.setSelectedIndex(AgpMapClasses.USER_COLORS);					 
		    		 updateMe();
		    	 }
    		}
    	} );
    	colorMidButton.setBackground(myAMC.getMidColor());
    	JColorPane.add(colorMidButton);

    	colorEndButton.setActionCommand("color");
    	colorEndButton.setFont(getFont());
    	// Same pattern again, for the end color.
    	colorEndButton.addActionListener(new ActionListener() {
    		JColorChooser colorChooser = new JColorChooser();
    		JDialog dialog = JColorChooser.createDialog(colorEndButton, "Pick a Color", true, colorChooser, this,  null);

    		public void actionPerformed(ActionEvent e) {
    			 if (e.getActionCommand().equals("color")) {	 
    				 colorChooser.setColor(myAMC.getEndColor());
    				 dialog.setVisible(true);
    			 } else { 
    				 myAMC.setEndColor(colorChooser.getColor());
		    		 colorEndButton.setBackground(myAMC.getEndColor());
			    	 myAMC.putInt("ColorMode", AgpMapClasses.USER_COLORS);
					 colorModesComboB.setSelectedIndex(AgpMapClasses.USER_COLORS);					 
		    		 updateMe();
		    	 }
    		}
    	} );
    	colorEndButton.setBackground(myAMC.getEndColor());
    	JColorPane.add(colorEndButton);



    	String[] coloritems = AgpMapClasses.getColorModes();
    	for (int iItem = 0; iItem < coloritems.length; iItem++) {
    		colorModesComboB.addItem(coloritems[iItem]);
    	}
    	int colorMode = myAMC.getInt("colorMode");
    	// A stored -1 starts the combo on the first mode.
    	if (colorMode == -1) colorMode = 0;
    	colorModesComboB.setSelectedIndex(colorMode);
    	colorModesComboB.setFont(getFont());
    	colorModesComboB.setToolTipText("Define which colors are used to draw from the minimal to the maximal value");
    	colorModesComboB.addActionListener(new ActionListener()
    	{
    	    public void actionPerformed(ActionEvent e)
    	    {
       	    	// The previous mode is read before the new one is stored. The previous mode
       	    	// decides both whether it is remembered and whether to recalculate. For example,
       	    	// coming from user colors and choosing mode 1 stores 1 without calling updateMe.
       	    	int colorMode = myAMC.getInt("colorMode");
       	    	if (colorMode != AgpMapClasses.MANUAL_COLORS && colorMode != AgpMapClasses.USER_COLORS) {
       	    		lastColorMode = colorMode;
       	    	}
    	    	myAMC.putInt("ColorMode", ((JComboBox<?>)e.getSource()).getSelectedIndex());
    	       	if (colorMode != AgpMapClasses.MANUAL_COLORS && colorMode != AgpMapClasses.USER_COLORS) {
    	       		updateMe();
    	       	}
    	    }
    	});
    	JColorPane.add(colorModesComboB);
    	
    	JColorPane = new JPanel();
    	JPPColorPane.add(JColorPane);
    	
    	JButton cleanButton = new JButton("Delete manual labels");
    	cleanButton.setFont(getFont());
    	cleanButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Clears all manual labels, so after the update the legend's manual label column
				// shows empty strings.
				myAMC.getClassLabelsMan().clear();
				updateMe();
			}    			
    	});
    	JColorPane.add(cleanButton);

    	
    	JCheckSetmid = new JCheckBox("Set value for middle color", myAMC.getBoolean("ChangeColoratValue"));
    	c.gridwidth = GridBagConstraints.REMAINDER;
    	JCheckSetmid.setFont(getFont());
    	JCheckSetmid.addItemListener(new ItemListener () {
    		public void itemStateChanged (ItemEvent e) {
    			// Checking the box stores the flag and enables the value combo. Unchecking
    			// disables the combo, so it stops storing values.
    			if (JCheckSetmid.isSelected()) {
    				myAMC.putBoolean("ChangeColoratValue",true); 
    				colorChangeClassComboBox.setEnabled(true);
    			} else {
    				myAMC.putBoolean("ChangeColoratValue",false);
    				colorChangeClassComboBox.setEnabled(false);
    			}
    			updateMe();
    		}
    	});
    	
    	JColorPane.add(JCheckSetmid);

    	// Filled with the same DF formatting as updateMe, so the stored ColorChangeValue, once
    	// formatted, matches an item string. The listener is added after filling, so the initial
    	// fill does not trigger it.
    	AgpDecimalFormat DF = myAMC.getDecimalFormat();
    	colorChangeClassComboBox.removeAllItems();
    	for (int iClass = 1; iClass < myAMC.getInt("nClasses")+1; iClass++) {
    		colorChangeClassComboBox.addItem(DF.formatIt(myAMC.getClassLimit(iClass)));    		
    	}
    	colorChangeClassComboBox.setSelectedItem(DF.formatIt(myAMC.getColorChangeValue()));
    	colorChangeClassComboBox.setEnabled(JCheckSetmid.isSelected());

    	colorChangeClassComboBox.addActionListener(new ActionListener()
    	{
    	    public void actionPerformed(ActionEvent e)
    	    {
    	    	Number val;
    	    	Float newValue = null;
    	    	// The item text is parsed back with DF. Any failure leaves newValue null and the
    	    	// event is ignored.
    	    	if(colorChangeClassComboBox.getSelectedItem() != null) {
    	    		try {
    	    			val = DF.parse((String)colorChangeClassComboBox.getSelectedItem()); 
    				    newValue = val.floatValue();
    				} catch (Exception e2) {};    	    			
    	    	}
    			if ((newValue != null) && (colorChangeClassComboBox.isEnabled())) {
    				myAMC.putBoolean("ChangeColoratValue",true); 
    	    		if (newValue.floatValue() != myAMC.getColorChangeValue()) {
    	    			myAMC.putFloat("ColorChangeValue",newValue);
    	    			updateMe();	
    	    		}
    			}
    	    }
    	});
    	JColorPane.add(colorChangeClassComboBox);
    	
		if (myAMC.myChart == null || (myAMC.myChart != null && (myAMC.myChart.isMapLayout || (myAMC.myChart.isMapFlowLayout && myAMC.getBoolean("colorFlows"))))) JPPUpdate();  
		
    	JScrollPane JSP = new JScrollPane(LT); 
    	// The table is about 15 text lines tall at the dialog's font.
    	JSP.setPreferredSize(new Dimension(150, (int)(getFontMetrics(getFont()).getAscent()*15)));
       	c.weighty = 1.;
    	c.gridy++;
    	c.gridwidth = GridBagConstraints.REMAINDER;
    	GL.setConstraints(JSP, c);          
       	content.add(JSP);
       	

		// The flow tab reuses the General tab's layout object and constraints.
		if (myAMC.myChart != null && myAMC.myChart.isMapFlowLayout) {		    // -- FlowMap tab Start
	      	JPanel jPFlowMapJPanel = new JPanel(GL);
	    	jTabbedPane.addTab("FlowMap", jPFlowMapJPanel);
	    	ScaleChooserPanel scaleChooserPanel = new ScaleChooserPanel(myAMC.myChart.getUserOptions());
	    	GL.setConstraints(scaleChooserPanel, c);
	    	jPFlowMapJPanel.add(scaleChooserPanel);

	    	JPanel selSourcesPanel = new JPanel();
	    	selSourcesPanel.add(new JLabel("Select sources to show"));
	    	selSourcesPanel.add(new JScrollPane(selectedSourcesJList));

	    	selectedSourcesJList.setVisibleRowCount(20);
	    	selectedSourcesJList.setModel(sourceModel);
	    	
    		// The panel keeps lowercase keys, so each model key is lowercased before the lookup.
    		// The matching indices preselect the list.
    		Vector<String> selected = ADVT.getMyAgpMapPanel().getSelectedSources();
    		Vector<Integer> indices = new Vector<Integer>();
    		for (int i=0; i<sourceModel.getSize();i++) {
    			if (selected.contains(sourceModel.getKeyAt(i).toLowerCase()))
    				indices.add(i);
    		}
    		int [] sels = new int[indices.size()];
    		for (int i=0; i<indices.size(); i++)
    			sels[i] = indices.get(i);
    		
	      	selectedSourcesJList.setSelectedIndices(sels);
	    	selectedSourcesJList.setFont(getFont());
	    	selectedSourcesJList.addListSelectionListener(new ListSelectionListener() {
	            public void valueChanged(ListSelectionEvent e)
	            {
	            	int [] indices = selectedSourcesJList.getSelectedIndices();
	            	// Each change replaces the whole selected-source set with the current list
	            	// selection and redraws without recalculating classes.
	            	ADVT.getMyAgpMapPanel().getSelectedSources().removeAllElements();
	            	for (int i  : indices){
	            		ADVT.getMyAgpMapPanel().getSelectedSources().add(sourceModel.getKeyAt(i).toLowerCase());
	            	}
					if (myAMC.getChart() != null) myAMC.getChart().setBi(null);
					myOwner.repaint();
	            }
			});

	    	c.gridy++;
	    	c.gridwidth = GridBagConstraints.RELATIVE;
	    	GL.setConstraints(selSourcesPanel, c);
	    	jPFlowMapJPanel.add(selSourcesPanel);

	    	JPanel JLow = new JPanel();
	    	JL = new JLabel("Flows Min. Display Width %");
			JL.setFont(getFont());
			JLow.add(JL);
			// Minimum flow width ranges from 0 to 10 percent; the maximum, below, ranges from 0.1
			// to 20.
			JSpinner spinner = new JSpinner(new SpinnerNumberModel(myAMC.myChart.getUserOptions().getDouble("Min. Display Width %"), 0.0, 10.0, 0.1));
			spinner.setFont(getFont());
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					myAMC.myChart.getUserOptions().putDouble("Min. Display Width %", ((Double)((JSpinner)e.getSource()).getValue()).doubleValue());
					updateMe();
				}
			});
			JLow.add(spinner);
			c.gridy++;
			GL.setConstraints(JLow, c);
			jPFlowMapJPanel.add(JLow);
			
	    	JPanel JUp = new JPanel();
	    	JL = new JLabel("Flows Max. Display Width %");
			JL.setFont(getFont());
			JUp.add(JL);
			spinner = new JSpinner(new SpinnerNumberModel(myAMC.myChart.getUserOptions().getDouble("Max. Display Width %"), 0.1, 20.0, 0.1));
			spinner.setFont(getFont());
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					myAMC.myChart.getUserOptions().putDouble("Max. Display Width %", ((Double)((JSpinner)e.getSource()).getValue()).doubleValue());
					updateMe();
				}
			});
			JUp.add(spinner);
			c.gridy++;
			GL.setConstraints(JUp, c);
			jPFlowMapJPanel.add(JUp);

			c.gridy++;
			JCheckBox colorFlowsCheckBox = new JCheckBox("Color flows by classifcation", myAMC.getBoolean("colorFlows"));
			colorFlowsCheckBox.setFont(getFont());
			c.gridwidth = GridBagConstraints.REMAINDER;
			colorFlowsCheckBox.addItemListener(new ItemListener() {
	    			public void itemStateChanged (ItemEvent e) { 
					  // Stored as the string "true" or "false" through put.
					  myAMC.put("colorFlows", new Boolean(colorFlowsCheckBox.isSelected()).toString());
					  // Coloring flows changes whether the legend table is built, so the dialog is
					  // built anew.
					  rebuild();
	    			}
			});
			jPFlowMapJPanel.add(colorFlowsCheckBox);
		}				// -- FlowMap tab End 

    	c.weighty=1.;
    	c.gridwidth = GridBagConstraints.RELATIVE;

    	JPanel LP = new JPanel();
    	// A 5-by-2 grid for the histogram, distribution and geometry options.
    	LP.setLayout(new GridLayout(5,2));
    	c.gridy++;
    	c.weighty=6;
    	c.gridwidth = GridBagConstraints.REMAINDER;
    	GL.setConstraints(LP, c);          
       	content.add(LP);

    	JCheckBox histogramCheckBox = new JCheckBox("Show histogram",ADVT.getShowHistogram());
		histogramCheckBox.setFont(getFont());
    	c.gridwidth = GridBagConstraints.REMAINDER;    	
		histogramCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged (ItemEvent e) {
				// Flips the view's histogram flag, shows the histogram window, then recalculates.
				ADVT.setShowHistogram(!ADVT.getShowHistogram());
				ADVT.getAgpHistogramWindow().show(ADVT);    	
				updateMe();
			}
		});
    	LP.add(histogramCheckBox);
    	HelpSystem.registerHelp(histogramCheckBox, "jars//GGIG_user_guide.pdf#Adding a histogram window to a map");

		if (ADVT.isMap) {
    	showDistCirclesCheckB = new JCheckBox("Show distribution circles for observations", myAMC.getBoolean("ShowDistCircles"));
    	showDistCirclesCheckB.setFont(getFont());
    	c.gridwidth = GridBagConstraints.REMAINDER;
    	showDistCirclesCheckB.addItemListener(new ItemListener() {
    		public void itemStateChanged (ItemEvent e) {
    			myAMC.putBoolean("ShowDistCircles", !myAMC.getBoolean("ShowDistCircles"));				
    			updateMe();
    		}
    	});
    	LP.add(showDistCirclesCheckB);
		HelpSystem.registerHelp(showDistCirclesCheckB, "jars//GGIG_user_guide.pdf#Integration distribution information in the map window");

    	showDistRectsCheckB = new JCheckBox("Show distribution rectangles for classes", myAMC.getBoolean("ShowDistRects"));
    	showDistRectsCheckB.setFont(getFont());
    	c.gridwidth = GridBagConstraints.REMAINDER;
    	showDistRectsCheckB.addItemListener(new ItemListener() {
    		public void itemStateChanged (ItemEvent e) {
    			myAMC.putBoolean("ShowDistRects", !myAMC.getBoolean("ShowDistRects"));				
    			updateMe();
    		}
    	});
    	LP.add(showDistRectsCheckB);
    	
		}
		
    	// City label and river controls appear only when the chart's geometry has point labels or
    	// line strings.
    	if (myAMC.myChart != null) {
    		AgpGeometry agpGeometry = myAMC.myChart.getAgpGeometry();
    		if (agpGeometry.isHasPointLabel()) {
    			JPanel JPP = new JPanel();
    			JPP.setLayout(new FlowLayout());
    			showLabelsCheckB = new JCheckBox("City labels", myAMC.getBoolean("ShowPointLabels"));
    			showLabelsCheckB.setFont(getFont());
    			showLabelsCheckB.addItemListener(new ItemListener() {
    				public void itemStateChanged (ItemEvent e) {
    					myAMC.putBoolean("ShowPointLabels", !myAMC.getBoolean("ShowPointLabels"));
    					updateMe();
    				}
    			});
    			JPP.add(showLabelsCheckB);

    			final JLabel minCitySizeLabel = new JLabel("Min. city size ("+myAMC.getDouble("MinCitySize") + ")");
    			minCitySizeLabel.setFont(getFont());
    			JPP.add(minCitySizeLabel);
    			final float minScale = agpGeometry.getMinScale();
    			final float maxScale = agpGeometry.getMaxScale();
    			// Maps the minimum city size onto 0..100 on a log scale between minScale and
    			// maxScale, clamped at both ends. With scales 1000 and 1000000 and a size of
    			// 31623, (ln 31623 − ln 1000)/(ln 1000000 − ln 1000) = 0.5, which gives 50.
    			int curSize = (int) ((Math.log(myAMC.getDouble("MinCitySize")) - Math.log(minScale))/(Math.log(maxScale) - Math.log(minScale))*100.);
    			if (curSize < 0) curSize = 0;
    			else if (curSize > 100) curSize = 100;
    			JSlider citySizeSlider = new JSlider(0, 100, curSize);
    			citySizeSlider.setFont(getFont());
    			citySizeSlider.addChangeListener(new ChangeListener() {
    				public void stateChanged(ChangeEvent e) {
    					double newSize = ((JSlider)e.getSource()).getValue();
    					// Inverts the log mapping and rounds down to a multiple of 5000. With the
    					// scales above, slider 50 gives about 31623, then floor(31623/5000)·5000 =
    					// 30000. Any result under 5000 becomes 0.
    					double minCitySize = Math.floor(Math.exp(newSize*(Math.log(maxScale) - Math.log(minScale))/100. + Math.log(minScale))/5000.)*5000.; // round to 5000
    					myAMC.putDouble("MinCitySize", minCitySize);
    					minCitySizeLabel.setText("Min. city size ("+minCitySize + ")");
    					updateMe();
    				}
    			});
    			JPP.add(citySizeSlider);
    			LP.add(JPP);
    		}
    		
    		if (agpGeometry.isHasLineStings()) {
    			JPanel JPP = new JPanel();
    			JPP.setLayout(new FlowLayout());
    			showLabelsCheckB = new JCheckBox("Rivers", myAMC.getBoolean("ShowRivers"));
    			showLabelsCheckB.setFont(getFont());
    			showLabelsCheckB.addItemListener(new ItemListener() {
    				public void itemStateChanged (ItemEvent e) {
    					myAMC.putBoolean("ShowRivers", !myAMC.getBoolean("ShowRivers"));
    					updateMe();
    				}
    			});
    			JPP.add(showLabelsCheckB);
    			HelpSystem.registerHelp(showLabelsCheckB, "jars//GGIG_user_guide.pdf#Showing river and cities");
    			
        		String[] sizes = {"Min width 1", "Min width 2", "Min width 3", "Min width 4", "Min width 5"};
        		JComboBox<String> JCB = new JComboBox<String>(sizes);
        		JCB.setEditable(false);
        		JCB.setFont(getFont());
        		// Stored widths 1 to 5 map to combo indices 0 to 4.
        		JCB.setSelectedIndex(myAMC.getInt("RiverMinWidth")-1);
        		JCB.addActionListener(new ActionListener() {
        			public void actionPerformed(ActionEvent arg0) {
                    	myAMC.putInt("RiverMinWidth", JCB.getSelectedIndex()+1);
    					updateMe();
        				
        			}
        		});
        		JPP.add(JCB);

        		
    			LP.add(JPP);
    		}
    	}
    	

    	LP = new JPanel();
    	// A second grid, for the legend, outline and title combos; the vertical position skips
    	// three rows.
    	LP.setLayout(new GridLayout(2,2));
    	c.gridy += 3;
    	c.weighty=2;
    	GL.setConstraints(LP, c);          
       	content.add(LP);

    	JComboBox<String> compoB = new JComboBox<String>(myAMC.getLegendModes());
    	compoB.setSelectedIndex(myAMC.getInt("LegendMode"));
		compoB.setFont(getFont());
		compoB.setToolTipText("Define the graphical presentation of the legend below the map");
		compoB.addActionListener(new ActionListener()
    	{
    	    public void actionPerformed(ActionEvent e)
    	    {
    	    	myAMC.putInt("LegendMode", ((JComboBox<?>)e.getSource()).getSelectedIndex());
    	    	updateMe();
    	    }
    	});
    	c.gridwidth = GridBagConstraints.REMAINDER;
    	GL.setConstraints(compoB, c);          
    	LP.add(compoB);
		HelpSystem.registerHelp(compoB, "jars//GGIG_user_guide.pdf#Changing the way the legend is drawn");
    	
    	if (ADVT.isMap) {
    	compoB = new JComboBox<String>(myAMC.getOutlineModes());
    	compoB.setSelectedIndex(myAMC.getInt("DrawOutline"));
		compoB.setFont(getFont());
		compoB.setToolTipText("Define for which polygons the outline is drawn");
		compoB.addActionListener(new ActionListener()
    	{
    	    public void actionPerformed(ActionEvent e)
    	    {
    	    	myAMC.putInt("DrawOutline", ((JComboBox<?>)e.getSource()).getSelectedIndex());
    	    	boolean selectionVisible = ADC.isOnlySelectionVisible();
    	    	// Outline modes 1 and 4 show all regions; the others show only the selection. The
    	    	// view is updated vertically only when that flag actually changed.
    	    	if (myAMC.getInt("DrawOutline") == 4 || myAMC.getInt("DrawOutline") == 1) {
    	    		ADC.setOnlySelectionVisible(false);		
    	    	} else {
    	    		ADC.setOnlySelectionVisible(true);
    	    	}
    	    	if (ADC.isOnlySelectionVisible() != selectionVisible) {
    	    		ADVT.verticalUpdate();
    	    	}
    	    	updateMe();
    	    }
    	});
    	GL.setConstraints(compoB, c);          
    	LP.add(compoB);

    	compoB = new JComboBox<String>();
    	compoB.addItem("Standard map title with dimension text");
    	compoB.addItem("Standard map title");
    	compoB.addItem("No map title");
    	compoB.setFont(getFont());
    	// Editable, so typed text is stored as the title just like the three fixed choices.
    	compoB.setEditable(true);
    	compoB.setSelectedItem(myAMC.get("Title"));
    	compoB.addActionListener( new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			myAMC.put("Title", (String)((JComboBox<?>)e.getSource()).getSelectedItem());
    			updateMe();
    		} 
    	});
		HelpSystem.registerHelp(compoB, "jars//GGIG_user_guide.pdf#Changing the title of the map");

    	c.gridwidth = GridBagConstraints.REMAINDER;
    	GL.setConstraints(compoB, c);          
    	LP.add(compoB);

    	JL = new JLabel("Dimension shown in columns of result window for current region");
		JL.setFont(getFont());
    	c.gridwidth = GridBagConstraints.RELATIVE;
    	c.gridy++;
    	GL.setConstraints(JL, c);    	
    	content.add(JL);

    	compoB = new JComboBox<String>();
    	compoB.setFont(getFont());
    	// Lists only dimensions with a nonzero view length, so combo positions can differ from
    	// dimension indices. The listener finds the index by matching text. For example, if only
    	// dimensions 0 and 2 are nonzero, picking the second entry stores 2.
    	for (int i=0; i< ADC.getNViewportDim(); i++) {
     		if (ADC.getViewDimLen(i) != 0) {
    			compoB.addItem(ADC.getTextViewDim(i));
    		}
    	}
    	// An exception while looking up the stored index is ignored, and the combo keeps its
    	// default selection.
    	try {
    		compoB.setSelectedItem(ADC.getTextViewDim(myAMC.getInt("ColumnIndexForRegionWindow")));
    	} catch (Exception e1 ) {               				
    	}		
    	compoB.addActionListener(new ActionListener() {		
    		public void actionPerformed(ActionEvent e) {
    			String dim = (String)((JComboBox<?>)e.getSource()).getSelectedItem();
    			for (int i=0; i< ADC.getNViewportDim(); i++) {
    	    		if (ADC.getViewDimLen(i) != 0) {
    	    			if (ADC.getTextViewDim(i).equals(dim)) {
    	    				myAMC.putInt("ColumnIndexForRegionWindow", i);
    	    				ADVT.getAgpMapRegionWindow().setColDim(i);
    	    				// Brings the dialog back to front after the region window changes.
    	    				toFront();
    	    			}
    	    		}
    			}
    		}
    	});
    	c.gridwidth = GridBagConstraints.REMAINDER;
    	GL.setConstraints(compoB, c);          
    	content.add(compoB);

    	JL = new JLabel("Dimension shown in rows of result window for current region");
		JL.setFont(getFont());
    	c.gridwidth = GridBagConstraints.RELATIVE;
    	c.gridy++;
    	GL.setConstraints(JL, c);    	
    	content.add(JL);

    	compoB = new JComboBox<String>();
    	compoB.setFont(getFont());
    	for (int i=0; i< ADC.getNViewportDim(); i++) {
     		if (ADC.getViewDimLen(i) != 0) {
    			compoB.addItem(ADC.getTextViewDim(i));
    		}
    	}
    	try {
    		compoB.setSelectedItem(ADC.getTextViewDim(myAMC.getInt("RowIndexForRegionWindow")));
    	} catch (Exception e1 ) {               				
    	}		
    	compoB.addActionListener(new ActionListener() {		
    		public void actionPerformed(ActionEvent e) {
    			String dim = (String)((JComboBox<?>)e.getSource()).getSelectedItem();
    			for (int i=0; i< ADC.getNViewportDim(); i++) {
    	    		if (ADC.getViewDimLen(i) != 0) {
    	    			if (ADC.getTextViewDim(i).equals(dim)) {
    	    				myAMC.putInt("RowIndexForRegionWindow", i);
    	    				ADVT.getAgpMapRegionWindow().setRowDim(i);
    	    				toFront();
    	    			}
    	    		}
    			}
    		}
    	});
    	c.gridwidth = GridBagConstraints.REMAINDER;
    	GL.setConstraints(compoB, c);          
    	content.add(compoB);

    	JL = new JLabel("Resolution factor for printing/file output compared to screen");
		JL.setFont(getFont());
    	c.gridwidth = GridBagConstraints.RELATIVE;
    	c.gridy++;
    	GL.setConstraints(JL, c);    	
    	content.add(JL);

    	// Multiplier from 1 to 10. It is only stored, with no recalculation or redraw.
    	JSpinner printResolutionSpinner = new JSpinner(new SpinnerNumberModel(myAMC.getInt("iResMul"), 1, 10, 1));
    	printResolutionSpinner.setFont(getFont());
    	printResolutionSpinner.addChangeListener(new ChangeListener() {
    		public void stateChanged(ChangeEvent e) {
    			int newSize = ((Integer)((JSpinner)e.getSource()).getValue()).intValue();
    			myAMC.putInt("iResMul", newSize);
    		}
    	});
    	c.gridwidth = GridBagConstraints.REMAINDER;
    	GL.setConstraints(printResolutionSpinner, c);          
    	content.add(printResolutionSpinner);
    	
    	}

    	// The button panel is a field, so it is emptied first to avoid duplicate buttons.
    	JP.removeAll();
    	
    	JButton okB = new JButton("ok");
		okB.setFont(getFont());
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK stores the view options and repaints, then closes the dialog.
				okPressed();
				dispose();
			}
		});  
		JP.add(okB);

		applyB.setFont(getFont());
		applyB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Apply redraws without recalculating; it is the manual redraw for large maps.
				if (myAMC.getChart() != null) myAMC.getChart().setBi(null);
				myOwner.repaint();
			}
		});
		JP.add(applyB);
		
		JButton storeB = new JButton("store settings");
		storeB.setFont(getFont());
		storeB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser starts at the last settings file and offers a filter for the "leg"
				// extension. On approval the options are written and the writer is closed in
				// finally. The last file name changes only after a successful write; errors are
				// printed.
				JFileChooser chooser = new JFileChooser();
				chooser.setSelectedFile(new File(myAMC.getLastOptionFileName()));
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				AgpExtFilter myExtFilter = new AgpExtFilter("leg");		          
				myExtFilter.setDescription("Map options setting files");
				chooser.addChoosableFileFilter(myExtFilter);			
				chooser.setDialogTitle("Choose the file to store the current settings");
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String fileName = new String(   chooser.getSelectedFile().getAbsolutePath() );
					try { 
						BufferedWriter  fw = new BufferedWriter(new FileWriter(fileName));
						try {
							myAMC.store(fw);
						} finally {
							fw.close();
						}
						myAMC.setLastOptionFileName(fileName);
					} catch (Exception exc) {
						exc.printStackTrace(); System.err.println(exc);
					}
				} 
			}
		});
		JP.add(storeB);

		JButton loadB = new JButton("load settings");
		loadB.setFont(getFont());
		loadB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setSelectedFile(new File(myAMC.getLastOptionFileName()));
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				AgpExtFilter myExtFilter = new AgpExtFilter("leg");		          
				myExtFilter.setDescription("Map options setting files");
				chooser.addChoosableFileFilter(myExtFilter);			
				chooser.setDialogTitle("Choose the settings file to load");
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String fileName = new String(   chooser.getSelectedFile().getAbsolutePath() );
					// Only an existing file is loaded. After a successful load the map is redrawn
					// and the dialog is rebuilt.
					if (chooser.getSelectedFile().exists()) {
						try { 
							BufferedReader  fr = new BufferedReader(new FileReader( fileName ));
							try {
								myAMC.load(fr);
								myAMC.setLastOptionFileName(fileName);
							} finally {
								fr.close();
							}
							if (myAMC.getChart() != null) myAMC.getChart().setBi(null);
							myOwner.repaint();
							// The loaded settings may change every control's value, so the dialog
							// is built anew.
							rebuild();
						
						} catch (Exception exc) {
							exc.printStackTrace(); System.err.println(exc);
						}
					}
				} 
			}
		});
		JP.add(loadB);

		if (ADVT.isMap) {
		JButton resetCOO = new JButton("Reset coordinates");
		resetCOO.setFont(getFont());
		resetCOO.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clears the coordinate file and its read flag, then sets the current draw mode
				// again so the view applies the change.
				ADVT.setCooFile(null);
				ADVT.setCooRead(false);
				ADVT.setDrawmode(ADVT.getDrawmode());
			}
		});
		HelpSystem.registerHelp(resetCOO, "jars//GGIG_user_guide.pdf#Changing the coordinate set");
		JP.add(resetCOO);
		}
		
    	c.gridwidth = GridBagConstraints.RELATIVE;
		c.gridy++;
    	GL.setConstraints(JP, c);          
    	content.add(JP);
    	
    	content.setBorder(new EmptyBorder(10,10,10,10));

    	jGeneral.add(content);

		// Labels Tab
		buildLabelTab();    		
	}
	
	
	/**
	 * Three radio buttons for the flow scaling model, each tied to one boolean in the flow user
	 * options. The group keeps one button selected, and each click writes all three keys.
	 */
	private class ScaleChooserPanel extends JPanel implements ActionListener {
		private static final long serialVersionUID = 1L;
		private JRadioButton linearButton, polyButton, logButton;
		private ButtonGroup bg;
		private UserOptions userOptions;
		public static final String linear = "Linear";
		public static final String log = "Log";
		public static final String poly = "Poly";
	   public ScaleChooserPanel(UserOptions userOptions) {
		   add (new JLabel("Scaling model for flows"));
		   this.userOptions = userOptions;
		   linearButton = new JRadioButton(linear);
		   linearButton.setActionCommand(linear);
		   linearButton.setBackground(Color.white);

		   logButton = new JRadioButton(log);
		   logButton.setActionCommand(log);
		   logButton.setBackground(Color.white);
		   
		   polyButton = new JRadioButton(poly);
		   polyButton.setActionCommand(poly);
		   polyButton.setBackground(Color.white);

		   linearButton.setSelected(userOptions.getBoolean("Linear Scale"));
		   logButton.setSelected(userOptions.getBoolean("Log Scale"));
		   polyButton.setSelected(userOptions.getBoolean("Polynomial Scale"));
		   
		          // Group the radio buttons.
		   bg = new ButtonGroup();
		   bg.add(linearButton);
		   bg.add(logButton);
		   bg.add(polyButton);
		   
		   
		   // Register a listener for the radio buttons.
		   add(linearButton);
		   add(logButton);
		   add(polyButton);
		   linearButton.addActionListener(this);
		   logButton.addActionListener(this);
		   polyButton.addActionListener(this);
	   } 
	    
	   public void actionPerformed (ActionEvent arg0) {
		   // In a button group the clicked button is selected, so its key becomes true and the
		   // other two false before recalculating.
		   JRadioButton radioB = (JRadioButton)(arg0.getSource());			   
		   if (radioB == linearButton) {
			   userOptions.putBoolean("Linear Scale", radioB.isSelected());
			   userOptions.putBoolean("Log Scale", !radioB.isSelected());
			   userOptions.putBoolean("Polynomial Scale", !radioB.isSelected());
		   } else if (radioB == logButton) {
			   userOptions.putBoolean("Linear Scale", !radioB.isSelected());
			   userOptions.putBoolean("Log Scale", radioB.isSelected());
			   userOptions.putBoolean("Polynomial Scale", !radioB.isSelected());
		   } else	if (radioB == polyButton) {
			   userOptions.putBoolean("Linear Scale", !radioB.isSelected());
			   userOptions.putBoolean("Log Scale", !radioB.isSelected());
			   userOptions.putBoolean("Polynomial Scale", radioB.isSelected());
		   }  
		   updateMe();
	   }   
	}
	
  
	/**
	 * Builds the Labels tab as label/control pairs in a 9-by-2 grid. Apart from the region-label
	 * box, which calls updateMe, these controls call okPressed. That stores the view options and
	 * repaints without recalculating the classes.
	 */
	private void buildLabelTab() {
		AgpMapClasses AMC = getAgpMapClasses();  		
		JPanel JP = new JPanel();
		JP.setLayout(new GridLayout(9,2));

		JPanel JPP = new JPanel();
		JPP.setLayout(new FlowLayout());
		// Reuses the showLabelsCheckB field that the city and river boxes also use.
		showLabelsCheckB = new JCheckBox("Region labels", myAMC.getBoolean("ShowRegionLabels"));
		showLabelsCheckB.setFont(getFont());
		showLabelsCheckB.addItemListener(new ItemListener() {
			public void itemStateChanged (ItemEvent e) {
				myAMC.putBoolean("ShowRegionLabels", !myAMC.getBoolean("ShowRegionLabels"));
				updateMe();
			}
		});
		HelpSystem.registerHelp(showLabelsCheckB, "jars//GGIG_user_guide.pdf#Adding region label to the map");
		JPP.add(showLabelsCheckB);
		JP.add(JPP);
		
		// An empty panel fills the second cell so the later label/control pairs stay aligned.
		JP.add(new JPanel());

		
		JLabel jl = new JLabel("Font size for region labels");
		jl.setFont(getFont());
		JP.add(jl);
		// Font size ranges from 0 to 100 in whole steps.
		final JSpinner spinner1 = new JSpinner(new SpinnerNumberModel(AMC.getDouble("FontSizeForLabels"), 0.0, 100.0, 1.0));
		spinner1.setFont(getFont());
		spinner1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				AMC.putDouble("FontSizeForLabels", ((Double)spinner1.getValue()).doubleValue());
				okPressed();
			}
		});
		JP.add(spinner1);
		jl = new JLabel("x location for region labels");
		jl.setFont(getFont());
		JP.add(jl);
		// Horizontal and vertical label offsets both range from -100 to 100.
		final JSpinner spinner1X = new JSpinner(new SpinnerNumberModel(AMC.getInt("XForLabels"), -100, 100, 1));
		spinner1X.setFont(getFont());
		spinner1X.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				AMC.putInt("XForLabels", ((Integer)spinner1X.getValue()).intValue());
				okPressed();
			}
		});
		JP.add(spinner1X);
		jl = new JLabel("y location for region labels");
		jl.setFont(getFont());
		JP.add(jl);
		final JSpinner spinner1Y = new JSpinner(new SpinnerNumberModel(AMC.getInt("YForLabels"), -100, 100, 1));
		spinner1Y.setFont(getFont());
		spinner1Y.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				AMC.putInt("YForLabels", ((Integer)spinner1Y.getValue()).intValue());
				okPressed();
			}
		});
		JP.add(spinner1Y);
		
		JP.setBorder(new EmptyBorder(10,10,10,10));
		
		jl = new JLabel("Labels");
		jl.setFont(getFont());
		JP.add(jl);
		// The selected index is stored as LabelMode, so it follows the order of labelModes.
		JComboBox<String> compoB = new JComboBox<String>(AgpMapClasses.labelModes);
		compoB.setFont(getFont());
		compoB.setSelectedIndex(AMC.getInt("LabelMode"));
		compoB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AMC.putInt("LabelMode", ((JComboBox<?>)e.getSource()).getSelectedIndex());
				okPressed();
		    }
		});
		JP.add(compoB);
		
		JCheckBox JC = new JCheckBox("Show numbers", AMC.getBoolean("ShowNumbers"));
		JC.setFont(getFont());
		// An action listener fires on user clicks, not on programmatic setSelected, so the stored
		// flag is flipped only when the user clicks.
		JC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AMC.putBoolean("ShowNumbers", !AMC.getBoolean("ShowNumbers"));
				okPressed();
			}
		});
		JP.add(JC);		
		
		JC = new JCheckBox("Use shadow effect", AMC.getBoolean("LabelShadow"));
		JC.setFont(getFont());
		JC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AMC.putBoolean("LabelShadow", !AMC.getBoolean("LabelShadow"));
				okPressed();
			}
		});
		JP.add(JC);		

		JC = new JCheckBox("Use mass center", AMC.getBoolean("MassCenter"));
		JC.setFont(getFont());
		JC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AMC.putBoolean("MassCenter", !AMC.getBoolean("MassCenter"));
				okPressed();
			}
		});
		JP.add(JC);		
		
		JP.add(new JPanel());

		
		jl = new JLabel("Weight for distances to neighbouring labels");
		jl.setFont(getFont());
		JP.add(jl);
		// The distance weight ranges from -0.001 to 0.02 in steps of 0.001.
		JSpinner distWeightSpinner = new JSpinner(new SpinnerNumberModel(AMC.getDouble("distWeight"), -0.001, 0.02, 0.001));
		distWeightSpinner.setFont(getFont());
		distWeightSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				AMC.putDouble("distWeight", ((Double)((JSpinner)e.getSource()).getValue()).doubleValue());
				okPressed();
			}
		});
		JP.add(distWeightSpinner);
		
		JLabel fudgeLabel = new JLabel("Weight for overlap");
		fudgeLabel.setFont(getFont());
		JP.add(fudgeLabel);
		// The overlap weight ranges from 0 to 10 in steps of 0.05.
		JSpinner fudgeSpinner = new JSpinner(new SpinnerNumberModel(AMC.getDouble("fudge"), 0.0, 10.0, 0.05));
		fudgeSpinner.setFont(getFont());
		fudgeSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				AMC.putDouble("fudge", ((Double)((JSpinner)e.getSource()).getValue()).doubleValue());
				okPressed();
			}
		});
		JP.add(fudgeSpinner);	
		
		JPanel pp = new JPanel();
		pp.add(JP);
		jTabbedPane.addTab("Labels", pp);
	}
	
	/**
	 * Opens the labels dialog for this dialog, on the owner that show recorded.
	 */
	public void generateMapOptionDLG() {
        new AgpMapLabelsDLG(this).show(myOwner);
    }
	
	/**
	 * Rebuilds the whole content and then opens the dialog. A new tabbed pane is needed because
	 * showMe adds its tabs to it. The dialog is modal, so setVisible(true) returns only after the
	 * dialog is closed, and toFront runs after that.
	 */
	public void show (Container owner) {
		myOwner = owner;
		Container cPane = getContentPane();
		cPane.removeAll();
		
    	jTabbedPane = new JTabbedPane();
    	cPane.add(jTabbedPane);
    	showMe(cPane);
		
		pack();		
		setLocationRelativeTo(owner);
		setVisible(true);
		toFront();
	}

}
