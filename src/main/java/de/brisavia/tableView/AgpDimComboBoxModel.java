/*
 * A combo box model lists the selected codes of one data cube dimension, with newlines shown as
 * spaces. Choosing an item sets that code as the cube's current index for the dimension. It then
 * schedules, on the event thread, a refresh of each registered listener that is an AgpDataView.
 * The constructor calls deselectBottomAggregates on the dimension before the model is used.
 */
package de.brisavia.tableView;

import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;

public class AgpDimComboBoxModel implements ComboBoxModel<String>  {

	private AgpDataCube agpDataCube;
	private JComboBox<String> myBox;
	int myDim; //dimension this model is bound to
    int selectedIndex;
    
	public AgpDimComboBoxModel (AgpDataView agpDataView, JComboBox<String> box, int myDim)
	{	agpDataCube = agpDataView.getAgpDataCube();
		agpDataCube.deselectBottomAggregates(myDim);
		myBox = box;
		this.myDim = myDim;
	}

	ArrayList<ListDataListener> myDataListener = new ArrayList<ListDataListener>(); 
	
	@Override
	public void addListDataListener(ListDataListener l) {
		myDataListener.add(l);
	}

	@Override
	public void removeListDataListener(ListDataListener l) {
		myDataListener.remove(l);
		
	}

	@Override
	public Object getSelectedItem() {
		// Clamps selectedIndex into 0..getSize()-1, so a dimension that shrank still yields a
		// valid item; for size 0 this gives 0 and returns null.
		selectedIndex = Math.max(0, Math.min(selectedIndex, getSize() - 1));
		// check against out of bounds
		if (getSize() > 0)
			return getElementAt(selectedIndex);
		else return null;
	}

	@Override
	public void setSelectedItem(Object anItem) {
		// A null item, or one that equals no element, leaves selectedIndex as it was, and the cube
		// index and views are still updated from it.
		for (int i = 0; i < getSize(); i++)
			if (anItem != null && ((String) anItem).equals(getElementAt(i))) {
				selectedIndex = i;
				break;
			}

		// Maps the model position to the cube's selected item and makes it the current index of
		// myDim.
		agpDataCube.setIndex(myDim,agpDataCube.getSelectedItem(myDim, selectedIndex));
		// Notify the data views listening to this model
		for (int iListener = 0; iListener < myDataListener.size(); iListener++) {
			final Object currentListener = myDataListener.get(iListener);
			// No ListDataEvent is fired; only AgpDataView listeners are refreshed, and combo boxes
			// are skipped.
			if (currentListener instanceof JComboBox<?>) {
				// do nothing
				continue;
			}
			if (currentListener instanceof AgpDataView) {
				// The refresh is queued with invokeLater, so it runs after the current selection
				// event finishes. Map views reload through updateData and other views through
				// verticalUpdate. Tables that hide empty columns also get their column widths
				// recomputed and a table structure change.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
		      			AgpDataView curView =  (AgpDataView) currentListener;
						if (!curView.isMap)
							curView.verticalUpdate();
						else
							curView.updateData();
						if (curView.isTable) {
							AgpDataCube curAgpDataCube = curView.getAgpDataCube();
							if (curAgpDataCube.isHideEmptyCols()) {
								curView.agpDataViewHelperFunctions.getMaxWordLenAndMaxCodeLines(3, curView.getMaxCellWidth());
								curView.getDataModel().fireTableStructureChanged();
								curView.setDrawmode(curView.getDrawmode());
							}
						}
						if (myBox != null)
							myBox.requestFocus();
					}
				});
			}
		}
	}

	@Override
	public int getSize() {
		return agpDataCube.getViewDimLen(myDim);
	}

	@Override
	public String getElementAt(int index) {
		String code = agpDataCube.getCodeSel(myDim, index);
		 return code.replace('\n', ' ');
	}
}
