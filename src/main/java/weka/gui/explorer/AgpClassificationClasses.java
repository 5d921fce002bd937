package weka.gui.explorer;

import de.brisavia.map.AgpMapClasses;

import java.util.HashMap;
import java.util.Vector;

import weka.core.FastVector;

/**
 * The classification that the target view of a spread provides for machine learning: for every
 * row code of the target view its value and the class (colour class of the view's map classes)
 * that value falls in. The other views of the spread read it by row code when their rows are
 * handed to Weka (AgpDataView.calculateCluster). Kept in Weka's package beside AgpMachLearn.
 */
public class AgpClassificationClasses {

	/**
	 * Role of a view in machine learning: not used, the classification target, or a provider of
	 * instances whose class is numeric (the target's value), nominal (the target's class) or
	 * numeric with transformed attributes.
	 */
	public enum classifyOptions {
		Not, Target, Numeric, Nominal, NumericWithTransformation
	}

	private String name = "";
	private HashMap<String, String> classOfCode = new HashMap<String, String>();
	private HashMap<String, Float> valueOfCode = new HashMap<String, Float>();
	private FastVector classNames = new FastVector();

	/**
	 * @return the name of the target (its view title and codes)
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return true once a target has given at least one classified row
	 */
	public boolean hasClassifictionData() {
		return !classOfCode.isEmpty();
	}

	/**
	 * Takes the classification from the target view's map classes: its name ("supplierName"),
	 * its class labels and, for each observation code, the value and the class label of that
	 * value. A code seen twice (several columns) keeps its first value.
	 */
	@SuppressWarnings("unchecked")
	public void update(AgpMapClasses AMC) {
		classOfCode.clear();
		valueOfCode.clear();
		classNames = new FastVector();
		if (AMC == null) {
			return;
		}
		name = AMC.get("supplierName");
		if (name == null) {
			name = "";
		}
		Vector<Float> limits = AMC.getClassLimits();
		Vector<String> labels = AMC.getClassLabels();
		int nClasses = Math.max(1, limits.size() - 1);
		String[] names = new String[nClasses];
		for (int k = 1; k <= nClasses; k++) {
			String label = (labels != null && labels.size() >= k) ? labels.get(k - 1) : null;
			if (label == null || label.isEmpty() || contains(names, label)) {
				label = "class " + k;
			}
			names[k - 1] = label;
			classNames.addElement(label);
		}
		String[] codes = AMC.getCodes();
		float[] values = AMC.getValues();
		for (int i = 0; i < codes.length && i < values.length; i++) {
			if (codes[i] == null || valueOfCode.containsKey(codes[i].trim())) {
				continue;
			}
			String code = codes[i].trim();
			valueOfCode.put(code, values[i]);
			classOfCode.put(code, names[classOf(values[i], limits) - 1]);
		}
	}

	private static boolean contains(String[] a, String s) {
		for (String t : a) {
			if (s.equals(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Class k (1 .. n) of a value for the class limits l0 .. ln: the first k with v <= lk, else n.
	 */
	private static int classOf(float v, Vector<Float> limits) {
		int nClasses = limits.size() - 1;
		for (int k = 1; k < nClasses; k++) {
			if (v <= limits.get(k)) {
				return k;
			}
		}
		return Math.max(nClasses, 1);
	}

	/**
	 * @return the class label of the row code, or null if the target has no such row
	 */
	public String getClass(String code) {
		return code == null ? null : classOfCode.get(code.trim());
	}

	/**
	 * @return the target's value for the row code, or null if the target has no such row
	 */
	public Float getNumericValue(String code) {
		return code == null ? null : valueOfCode.get(code.trim());
	}

	/**
	 * @return the class labels in class order, the values of the nominal class attribute
	 */
	public FastVector getClassNames() {
		return classNames;
	}
}
