package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpComboBox;
import de.brisavia.GUIElements.DragAndDropAggregs;
import de.brisavia.GUIElements.DragAndDropAggregsCapri;
import de.brisavia.tableView.AgpDataView;
import de.brisavia.tableView.AgpSpread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * One control of the GUI, parsed from an ini entry <code>c&lt;N&gt;=prop=value;prop=value;...</code>
 * (property names in any case, values as written; a value cannot hold ';').
 * <p>
 * Properties: <b>type</b> (see below), <b>title</b> (label, key of the stored value and name of
 * the change events), <b>gamsName</b> (name in the include file, default: the title without
 * blanks), <b>value</b> (the default), <b>options</b> (comma separated, an option may carry a
 * text in double quotes: <code>DE"Germany"</code>), <b>tasks</b> (comma separated, default all),
 * <b>userLevls</b> (comma separated <code>level[:hide|disable]</code>, default all),
 * <b>style</b> (comma separated <code>key[:value]</code>: border:none, samecolumn, title:Text,
 * visible:false, output:set globals fstlst none, test:value, noOutputIfInvisible:true),
 * <b>order</b> (column order inside a row, -1 default), <b>sameLine</b>, <b>align</b>
 * (west, center, east, north, south), <b>tooltip</b>, <b>pdfLink</b>, <b>disable</b>,
 * <b>useAgpComponents</b>, <b>min</b>/<b>max</b>/<b>step</b> (spinner), <b>rows</b>,
 * <b>cols</b>, <b>dim3</b> (table), <b>trigger</b> (<code>Title:value1|value2</code>, repeatable,
 * all must hold) with <b>triggerType</b> (enable, visible or invisible; default enable).
 * <p>
 * Types: singlelist (combo box), multilist... (list with several choices, value the chosen
 * options joined by commas), checkbox (true/false), text (text field), spinner (number),
 * filesel... (file name with a chooser; fileseldir chooses a directory), table (numbers by rows
 * x cols [x dim3], value the numbers column after column, through tableView.AgpSpread when
 * the ini sets useSpread), dragAndDropAggregs and dragAndDropAggregsCapri (aggregation
 * screens), and the layout types tab, panel and separator.
 */
public class ParsedComponent {

	private static final String[] TYPES = { "singlelist", "multilist", "checkbox", "text", "spinner", "filesel",
			"table", "tab", "panel", "separator", "draganddropaggregs", "draganddropaggregscapri" };

	/** splits at commas outside double quotes */
	private static final String COMMA_OUTSIDE_QUOTES = ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";

	private static Font font = null;
	private static String editor = null;

	/**
	 * Font of the components generated from now on.
	 */
	public static void setFont(Font f) {
		font = f;
	}

	/**
	 * Editor a file selection opens its file with (on a double click).
	 */
	public static void setEditor(String e) {
		editor = e;
	}

	/**
	 * @return the entries of a list joined by commas, the value of a multilist
	 */
	public static String getValueFromList(List<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String s : values) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(s);
		}
		return sb.toString();
	}

	private final String propKey;
	private final boolean spread;
	private final ComponentParser componentParser;

	/** the tokens as written, for generatePropertyValue */
	private final List<String[]> tokens = new ArrayList<String[]>();
	/** property name (lower case) to value, the last one wins */
	private final HashMap<String, String> props = new HashMap<String, String>();
	private final LinkedHashMap<String, String> styles = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, String[]> triggers = new LinkedHashMap<String, String[]>();

	private String type = null;
	private String title = "";
	private String defaultValue = null;
	private String value = null;

	private boolean active = true;
	private int iTab = -1;

	private JComponent myComponent = null;
	private JComponent control = null;
	private TableModel tableModel = null;
	/** set while the control is filled from the value, so no change event is fired */
	private boolean updating = false;

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/**
	 * @param key
	 *            the ini key (c1, c2 ...)
	 * @param def
	 *            the definition (prop=value;...)
	 * @param spread
	 *            true: tables are shown with tableView.AgpSpread
	 * @param componentParser
	 *            the parser the control belongs to (null when only its definition is read)
	 */
	public ParsedComponent(String key, String def, boolean spread, ComponentParser componentParser) {
		this.propKey = key;
		this.spread = spread;
		this.componentParser = componentParser;
		if (def == null)
			return;
		for (String tok : def.split(";")) {
			int index = tok.indexOf("=");
			if (index == -1)
				continue;
			String name = tok.substring(0, index).trim();
			String val = tok.substring(index + 1);
			tokens.add(new String[] { name, val });
			String lName = name.toLowerCase();
			if (lName.equals("style")) {
				for (String st : val.split(",")) {
					if (st.trim().isEmpty())
						continue;
					int i = st.indexOf(":");
					if (i == -1)
						styles.put(st.trim().toLowerCase(), "");
					else
						styles.put(st.substring(0, i).trim().toLowerCase(), st.substring(i + 1).trim());
				}
			} else if (lName.equals("trigger")) {
				int i = val.indexOf(":");
				if (i != -1)
					triggers.put(val.substring(0, i).trim(), val.substring(i + 1).split("\\|"));
				else
					triggers.put(val.trim(), new String[0]);
			} else {
				props.put(lName, val);
			}
		}
		String t = props.get("type");
		if (t != null) {
			t = t.trim().toLowerCase();
			for (String known : TYPES)
				if (t.equals(known) || (t.startsWith(known) && (known.equals("multilist") || known.equals("filesel"))))
					type = t;
		}
		if (props.get("title") != null)
			title = props.get("title").trim();
		defaultValue = props.get("value");
		// a list's default is held in its options' form (DE"Germany"), the form a chosen value has
		if ((isType("singlelist") || isType("multilist")) && defaultValue != null) {
			List<String> opts = new ArrayList<String>();
			for (String v : defaultValue.split(COMMA_OUTSIDE_QUOTES))
				opts.add(findOption(v) != null ? findOption(v) : v);
			defaultValue = getValueFromList(opts);
		}
		if (type != null)
			value = expandDefault(defaultValue);
	}

	// ------------------------------------------------------------------------------------------
	// definition
	// ------------------------------------------------------------------------------------------

	private boolean isType(String t) {
		return type != null && type.startsWith(t);
	}

	/**
	 * The value a default stands for: all options for a multilist default "all", the first
	 * option for a singlelist without default (or "none"), false for a checkbox, zeros for a
	 * table.
	 */
	private String expandDefault(String def) {
		if (isType("multilist")) {
			if (def == null || def.equalsIgnoreCase("none"))
				return "";
			if (def.equalsIgnoreCase("all"))
				return getValueFromList(getOptions());
			return def;
		}
		if (isType("singlelist")) {
			List<String> options = getOptions();
			if ((def == null || def.equalsIgnoreCase("none")) && !options.isEmpty())
				return options.get(0);
			return def;
		}
		if (isType("checkbox"))
			return def == null ? "false" : def;
		if (isType("table")) {
			if (def != null && !def.trim().isEmpty())
				return def;
			float[] zeros = new float[tableSize()];
			return floatsToString(zeros);
		}
		if (isType("text") || isType("filesel") || isType("spinner"))
			return def == null ? "" : def;
		return def;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return the name in the include file: gamsName, else the title without blanks
	 */
	public String getGamsName() {
		String g = props.get("gamsname");
		if (g == null || g.trim().isEmpty())
			return title.replace(" ", "");
		return g.trim();
	}

	public String getPropKey() {
		return propKey;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Sets the value and shows it in the control without firing a change event.
	 */
	public void setValue(String value) {
		this.value = value;
		showValue();
	}

	/**
	 * @return the default of the definition (for a project: the project's default)
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @return the default of the definition before a project replaced it
	 */
	public String getOriDefaultValue() {
		String ori = props.get("oridefaultvalue");
		if (ori != null)
			return ori;
		return defaultValue;
	}

	/**
	 * @return the options as written in the definition, null for controls without options
	 */
	public String getOptionString() {
		return props.get("options");
	}

	/**
	 * @return the options as offered, with %...% settings replaced; null for controls without
	 *         options
	 */
	public String getOptionsLocal() {
		String options = props.get("options");
		if (options == null)
			return null;
		if (options.contains("%")) {
			try {
				options = ComponentParser.replaceInternalValues(options);
			} catch (Exception e) {
				// no settings yet
			}
		}
		return options;
	}

	private List<String> getOptions() {
		List<String> list = new ArrayList<String>();
		String options = getOptionsLocal();
		if (options == null || options.trim().isEmpty())
			return list;
		for (String s : options.split(COMMA_OUTSIDE_QUOTES))
			if (!s.trim().isEmpty())
				list.add(s.trim());
		return list;
	}

	/**
	 * The code of an option or setting: the text before a double quote, trimmed.
	 */
	private static String code(String s) {
		int i = s.indexOf('"');
		if (i > 0)
			s = s.substring(0, i);
		return s.trim();
	}

	private String findOption(String s) {
		for (String o : getOptions())
			if (o.equalsIgnoreCase(s.trim()) || code(o).equalsIgnoreCase(code(s)))
				return o;
		return null;
	}

	public Collection<String> getTasks() {
		String tasks = props.get("tasks");
		List<String> list = new ArrayList<String>();
		if (tasks == null || tasks.trim().isEmpty()) {
			list.add("all");
			return list;
		}
		for (String t : tasks.split(","))
			list.add(t.trim());
		return list;
	}

	public String getUserLevlsString() {
		String levels = props.get("userlevls");
		if (levels == null || levels.trim().isEmpty())
			return "all";
		return levels;
	}

	/**
	 * @return what the definition says for a user level ("hide", "disable" or ""): the entry of
	 *         the level itself, else the entry "all"
	 */
	public String getPropertiesForUserLevl(String userLevl) {
		String forAll = "";
		for (String entry : getUserLevlsString().split(",")) {
			String level = entry;
			String p = "";
			int i = entry.indexOf(":");
			if (i != -1) {
				level = entry.substring(0, i);
				p = entry.substring(i + 1).trim().toLowerCase();
			}
			level = level.trim();
			if (userLevl != null && level.equalsIgnoreCase(userLevl.trim()))
				return p;
			if (level.equalsIgnoreCase("all"))
				forAll = p;
		}
		return forAll;
	}

	/**
	 * @return the style entry in lower case, "" for a style without value, null if not set
	 */
	public String getStyle(String key) {
		return getStyle(key, true);
	}

	/**
	 * @param lowerCase
	 *            false: as written
	 */
	public String getStyle(String key, boolean lowerCase) {
		String s = styles.get(key.toLowerCase());
		if (s == null || !lowerCase)
			return s;
		return s.toLowerCase();
	}

	public void addStyle(String key, String val) {
		styles.put(key.toLowerCase(), val);
	}

	public int getOrder() {
		try {
			return Integer.parseInt(props.get("order").trim());
		} catch (Exception e) {
			return -1;
		}
	}

	public boolean isSameLine() {
		return "true".equalsIgnoreCase(trimmed("sameline"));
	}

	/**
	 * @return the anchor in the grid: align west (default), center, east, north or south
	 */
	public int getVAlignment() {
		String a = trimmed("align");
		if (a == null)
			return GridBagConstraints.WEST;
		a = a.toLowerCase();
		if (a.equals("center"))
			return GridBagConstraints.CENTER;
		if (a.equals("east") || a.equals("right"))
			return GridBagConstraints.EAST;
		if (a.equals("north") || a.equals("top"))
			return GridBagConstraints.NORTH;
		if (a.equals("south") || a.equals("bottom"))
			return GridBagConstraints.SOUTH;
		return GridBagConstraints.WEST;
	}

	public boolean isUseAgpComponents() {
		return "true".equalsIgnoreCase(trimmed("useagpcomponents"));
	}

	public boolean isDisable() {
		return "true".equalsIgnoreCase(trimmed("disable"));
	}

	private String trimmed(String key) {
		String s = props.get(key);
		return s == null ? null : s.trim();
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getITab() {
		return iTab;
	}

	public void setITab(int iTab) {
		this.iTab = iTab;
	}

	public ComponentParser getComponentParser() {
		return componentParser;
	}

	/**
	 * @return the definition as ini text again, with its original default
	 */
	public String generatePropertyValue() {
		StringBuilder sb = new StringBuilder();
		String ori = props.get("oridefaultvalue");
		for (String[] tok : tokens) {
			String name = tok[0].toLowerCase();
			if (name.equals("oridefaultvalue"))
				continue;
			String val = tok[1];
			if (name.equals("value") && ori != null)
				val = ori;
			if (sb.length() > 0)
				sb.append(";");
			sb.append(tok[0]).append("=").append(val);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------------------------------
	// dependencies
	// ------------------------------------------------------------------------------------------

	/**
	 * @return the titles of the controls this one depends on, null if none
	 */
	public Collection<String> getTriggers() {
		if (triggers.isEmpty())
			return null;
		return new LinkedHashSet<String>(triggers.keySet());
	}

	private static String norm(String s) {
		return s == null ? "" : s.replace(" ", "").toLowerCase();
	}

	/**
	 * Evaluates the triggers: "on" when each trigger control has one of its values, else "off",
	 * followed by the trigger type (enable, visible, invisible). "falseTrigger" for a control
	 * without triggers.
	 */
	public String checkDependencies(ComponentParser cp) {
		if (triggers.isEmpty())
			return "falseTrigger";
		boolean on = true;
		for (String trigger : triggers.keySet()) {
			String other = null;
			if (cp != null) {
				ParsedComponent pc = cp.getComponent(trigger);
				if (pc != null)
					other = pc.getValue();
				else {
					try {
						other = cp.getPropertyValue(trigger);
					} catch (Exception e) {
						other = null;
					}
				}
			}
			if (!matches(other, triggers.get(trigger)))
				on = false;
		}
		String triggerType = trimmed("triggertype");
		if (triggerType == null || triggerType.isEmpty())
			triggerType = "enable";
		return (on ? "on " : "off ") + triggerType.toLowerCase();
	}

	/**
	 * A value matches when it (or one of its comma separated entries) equals one of the
	 * alternatives, ignoring case and texts in quotes; true/on and false/off count alike.
	 */
	private static boolean matches(String value, String[] alternatives) {
		if (value == null)
			return false;
		for (String v : value.split(COMMA_OUTSIDE_QUOTES)) {
			String c = bool(code(v));
			for (String alt : alternatives)
				if (c.equalsIgnoreCase(bool(code(alt))))
					return true;
		}
		return false;
	}

	private static String bool(String s) {
		if (s.equalsIgnoreCase("on"))
			return "true";
		if (s.equalsIgnoreCase("off"))
			return "false";
		return s;
	}

	/**
	 * As checkDependencies, but "falseTrigger" when the changed control is not a trigger of this
	 * one.
	 */
	public String checkDependencies(ComponentParser cp, String changedTitle) {
		if (getTriggers() == null)
			return "falseTrigger";
		for (String trigger : triggers.keySet())
			if (norm(trigger).equals(norm(changedTitle)))
				return checkDependencies(cp);
		return "falseTrigger";
	}

	/**
	 * Applies the result of checkDependencies: shows, hides, enables or disables the control;
	 * a control that is hidden or disabled this way is inactive (not written to the include
	 * file).
	 */
	public void processCheck(String check) {
		if (check == null || check.equals("falseTrigger"))
			return;
		boolean on = check.contains("on");
		boolean shown = on;
		if (check.contains("invisible"))
			shown = !on;
		if (myComponent != null) {
			if (check.contains("visible")) {
				myComponent.setVisible(shown);
			} else {
				setEnabledDeep(myComponent, shown);
			}
			if (myComponent.getParent() != null) {
				myComponent.getParent().revalidate();
				myComponent.getParent().repaint();
			}
		}
		active = shown;
	}

	private static void setEnabledDeep(Component c, boolean enabled) {
		c.setEnabled(enabled);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				setEnabledDeep(child, enabled);
	}

	/**
	 * Checks a setting (e.g. from a batch file) and takes it when correct.
	 *
	 * @return null when the setting was taken, else the wrong setting
	 */
	public String checkAndSetValue(String setting) {
		if (setting == null)
			return "null";
		String s = setting.trim();
		if (isType("singlelist")) {
			String o = findOption(s);
			if (o == null)
				return setting;
			setValue(o);
		} else if (isType("multilist")) {
			if (s.equalsIgnoreCase("all")) {
				setValue(getValueFromList(getOptions()));
				return null;
			}
			List<String> chosen = new ArrayList<String>();
			String wrong = "";
			for (String v : s.split(COMMA_OUTSIDE_QUOTES)) {
				if (v.trim().isEmpty())
					continue;
				String o = findOption(v);
				if (o == null)
					wrong += (wrong.isEmpty() ? "" : ",") + v.trim();
				else
					chosen.add(o);
			}
			if (!wrong.isEmpty())
				return wrong;
			setValue(getValueFromList(chosen));
		} else if (isType("checkbox")) {
			String b = bool(s).toLowerCase();
			if (!b.equals("true") && !b.equals("false"))
				return setting;
			setValue(b);
		} else if (isType("spinner")) {
			try {
				double d = Double.parseDouble(s);
				if ((props.get("min") != null && d < Double.parseDouble(props.get("min").trim()))
						|| (props.get("max") != null && d > Double.parseDouble(props.get("max").trim())))
					return setting;
			} catch (NumberFormatException e) {
				return setting;
			}
			setValue(s);
		} else if (isType("table")) {
			float[] f = parseFloats(s);
			if (f == null || f.length != tableSize())
				return setting;
			setValue(s);
		} else {
			setValue(s);
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// components
	// ------------------------------------------------------------------------------------------

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		for (PropertyChangeListener l : changeSupport.getPropertyChangeListeners())
			if (l == listener)
				return;
		changeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * A change made by the user: the new value is kept and the listeners are told, with the
	 * title as the property name.
	 */
	private void userChange(String newValue) {
		if (updating)
			return;
		String old = value;
		value = newValue;
		changeSupport.firePropertyChange(title, old, newValue);
	}

	/**
	 * @return the label and control as placed in the panel
	 */
	public JComponent getMyComponent() {
		if (myComponent == null && type != null)
			generateComponent(false);
		return myComponent;
	}

	/**
	 * @return the control itself (combo box, list, check box, text field, spinner, table ...)
	 */
	public JComponent getControl() {
		if (control == null && type != null)
			generateComponent(false);
		return control;
	}

	private String shownTitle() {
		String t = getStyle("title", false);
		if (t != null && !t.isEmpty())
			return t;
		if (title.startsWith("hide_"))
			return title.substring("hide_".length());
		return title;
	}

	private JLabel label() {
		JLabel label = new JLabel(shownTitle() + " ");
		if (font != null)
			label.setFont(font);
		return label;
	}

	/**
	 * Builds the Swing component for the definition and the current value.
	 *
	 * @param ignoreErrors
	 *            true: a control that cannot be built (e.g. a missing file) yields null
	 * @return the component to place in the panel (for a tab: a new panel)
	 */
	public JComponent generateComponent(boolean ignoreErrors) {
		if (type == null)
			return null;
		try {
			control = null;
			if (type.equals("tab") || type.equals("panel")) {
				JPanel p = new JPanel();
				p.setName(type + "_" + title);
				myComponent = p;
				control = p;
				return p;
			}
			if (type.equals("separator")) {
				JPanel p = new JPanel(new BorderLayout(5, 0));
				p.setOpaque(false);
				JLabel l = new JLabel(shownTitle());
				if (font != null)
					l.setFont(font.deriveFont(Font.BOLD));
				p.add(l, BorderLayout.WEST);
				JPanel line = new JPanel(new BorderLayout());
				line.setOpaque(false);
				line.add(new JSeparator(), BorderLayout.CENTER);
				p.add(line, BorderLayout.CENTER);
				p.setName("separator_" + title);
				myComponent = p;
				control = p;
				return p;
			}
			if (isType("checkbox")) {
				final JCheckBox cb = new JCheckBox(shownTitle());
				cb.setOpaque(false);
				cb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						userChange(cb.isSelected() ? "true" : "false");
					}
				});
				control = cb;
				myComponent = cb;
			} else if (isType("singlelist")) {
				List<String> options = getOptions();
				final JComboBox<String> box = isUseAgpComponents() ? new AgpComboBox(options.toArray(new String[0]))
						: new JComboBox<String>(options.toArray(new String[0]));
				box.setRenderer(new OptionRenderer());
				box.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (box.getSelectedItem() != null)
							userChange(box.getSelectedItem().toString());
					}
				});
				control = box;
				myComponent = labelled(box, false);
			} else if (isType("multilist")) {
				List<String> options = getOptions();
				final JList<String> list = new JList<String>(options.toArray(new String[0]));
				list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				list.setCellRenderer(new OptionRenderer());
				list.setVisibleRowCount(Math.min(6, Math.max(1, options.size())));
				list.addListSelectionListener(new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						if (!e.getValueIsAdjusting())
							userChange(getValueFromList(list.getSelectedValuesList()));
					}
				});
				control = list;
				JScrollPane sp = new JScrollPane(list);
				myComponent = labelled(sp, false);
			} else if (isType("spinner")) {
				SpinnerNumberModel model;
				if (isInteger(props.get("min")) && isInteger(props.get("max")) && isInteger(props.get("step"))
						&& isInteger(value)) {
					int min = props.get("min") == null ? Integer.MIN_VALUE : Integer.parseInt(props.get("min").trim());
					int max = props.get("max") == null ? Integer.MAX_VALUE : Integer.parseInt(props.get("max").trim());
					int step = props.get("step") == null ? 1 : Integer.parseInt(props.get("step").trim());
					int v = value == null || value.trim().isEmpty() ? Math.max(min, 0) : Integer.parseInt(value.trim());
					model = new SpinnerNumberModel(Math.min(max, Math.max(min, v)), min, max, step);
				} else {
					double min = props.get("min") == null ? -Double.MAX_VALUE : Double.parseDouble(props.get("min").trim());
					double max = props.get("max") == null ? Double.MAX_VALUE : Double.parseDouble(props.get("max").trim());
					double step = props.get("step") == null ? 1 : Double.parseDouble(props.get("step").trim());
					double v = value == null || value.trim().isEmpty() ? Math.max(min, 0) : Double.parseDouble(value.trim());
					model = new SpinnerNumberModel(Math.min(max, Math.max(min, v)), min, max, step);
				}
				final JSpinner spinner = new JSpinner(model);
				spinner.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						userChange(spinner.getValue().toString());
					}
				});
				control = spinner;
				myComponent = labelled(spinner, false);
			} else if (isType("filesel")) {
				final JTextField field = new JTextField(30);
				addDocumentListener(field);
				field.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (e.getClickCount() == 2 && editor != null && new File(field.getText()).isFile()) {
							try {
								Runtime.getRuntime().exec(new String[] { editor, field.getText() });
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
				});
				final boolean dirOnly = type.contains("dir");
				JButton choose = new JButton("...");
				choose.setMargin(new java.awt.Insets(0, 4, 0, 4));
				choose.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						String s = GigOptionsForm.ChoosFile(shownTitle(), field.getText(), dirOnly);
						if (s != null)
							field.setText(s);
					}
				});
				JPanel p = new JPanel(new BorderLayout(2, 0));
				p.setOpaque(false);
				p.add(field, BorderLayout.CENTER);
				p.add(choose, BorderLayout.EAST);
				control = field;
				myComponent = labelled(p, false);
			} else if (isType("text")) {
				JTextField field = new JTextField(20);
				addDocumentListener(field);
				control = field;
				myComponent = labelled(field, false);
			} else if (isType("table")) {
				JComponent table = buildTable();
				myComponent = labelled(table, true);
			} else if (type.equals("draganddropaggregs")) {
				DragAndDropAggregs d = new DragAndDropAggregs(this);
				control = d;
				myComponent = labelled(d, true);
			} else if (type.equals("draganddropaggregscapri")) {
				DragAndDropAggregsCapri d = new DragAndDropAggregsCapri(this);
				control = d;
				myComponent = labelled(d, true);
			}
			if (control != null) {
				String tip = props.get("tooltip");
				if (tip != null && !tip.trim().isEmpty())
					control.setToolTipText(tip);
				String pdfLink = props.get("pdflink");
				if (pdfLink != null && !pdfLink.trim().isEmpty())
					HelpSystem.registerHelp(control, pdfLink.trim());
				if (font != null)
					setFontDeep(myComponent, font);
				control.setName(title);
			}
			showValue();
			if (isDisable() && myComponent != null)
				setEnabledDeep(myComponent, false);
			return myComponent;
		} catch (Exception e) {
			if (!ignoreErrors)
				e.printStackTrace();
			myComponent = null;
			control = null;
			return null;
		}
	}

	private static boolean isInteger(String s) {
		if (s == null || s.trim().isEmpty())
			return true;
		try {
			Integer.parseInt(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void addDocumentListener(final JTextField field) {
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				userChange(field.getText());
			}

			public void removeUpdate(DocumentEvent e) {
				userChange(field.getText());
			}

			public void changedUpdate(DocumentEvent e) {
				userChange(field.getText());
			}
		});
	}

	private void setFontDeep(Component c, Font f) {
		if (c == null)
			return;
		if (c instanceof JLabel && ((JLabel) c).getFont() != null && ((JLabel) c).getFont().isBold())
			c.setFont(f.deriveFont(Font.BOLD));
		else
			c.setFont(f);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				setFontDeep(child, f);
	}

	/**
	 * The control with its label to the left or above.
	 */
	private JComponent labelled(JComponent c, boolean above) {
		JPanel p = new JPanel(above ? new BorderLayout(0, 3) : new BorderLayout(5, 0));
		p.setOpaque(false);
		p.add(label(), above ? BorderLayout.NORTH : BorderLayout.WEST);
		p.add(c, BorderLayout.CENTER);
		p.setName("control_" + title);
		return p;
	}

	/**
	 * Shows the value in the control (without change events).
	 */
	@SuppressWarnings("unchecked")
	private void showValue() {
		if (control == null)
			return;
		updating = true;
		try {
			if (control instanceof JCheckBox) {
				((JCheckBox) control).setSelected(value != null && bool(value.trim()).equalsIgnoreCase("true"));
			} else if (control instanceof JComboBox) {
				JComboBox<String> box = (JComboBox<String>) control;
				String o = value == null ? null : findOption(value);
				if (o != null)
					box.setSelectedItem(o);
				else if (value != null && box.isEditable())
					box.setSelectedItem(value);
			} else if (control instanceof JList) {
				JList<String> list = (JList<String>) control;
				list.clearSelection();
				if (value != null) {
					List<String> options = getOptions();
					List<Integer> sel = new ArrayList<Integer>();
					for (String v : value.split(COMMA_OUTSIDE_QUOTES)) {
						if (v.trim().isEmpty())
							continue;
						String o = findOption(v);
						if (o != null)
							sel.add(options.indexOf(o));
					}
					int[] indices = new int[sel.size()];
					for (int i = 0; i < indices.length; i++)
						indices[i] = sel.get(i);
					list.setSelectedIndices(indices);
				}
			} else if (control instanceof JSpinner) {
				if (value != null && !value.trim().isEmpty()) {
					JSpinner spinner = (JSpinner) control;
					SpinnerNumberModel model = (SpinnerNumberModel) spinner.getModel();
					try {
						if (model.getNumber() instanceof Integer)
							spinner.setValue(Integer.valueOf((int) Double.parseDouble(value.trim())));
						else
							spinner.setValue(Double.valueOf(value.trim()));
					} catch (Exception e) {
						// not a number: the spinner keeps its value
					}
				}
			} else if (control instanceof JTextField) {
				String text = value == null ? "" : value;
				if (!((JTextField) control).getText().equals(text))
					((JTextField) control).setText(text);
			}
			if (isType("table") && tableModel != null)
				fillTable();
		} finally {
			updating = false;
		}
	}

	/**
	 * Shows the value and the disable setting again, after the control was placed.
	 */
	public void updateAv() {
		showValue();
		if (myComponent != null && isDisable())
			setEnabledDeep(myComponent, false);
	}

	/**
	 * @return an option (or table label) with its text: DE"Germany" as "DE - Germany"
	 */
	private static String optionText(Object v) {
		String s = v == null ? "" : v.toString();
		int i = s.indexOf('"');
		if (i > 0)
			s = s.substring(0, i).trim() + " - " + s.substring(i).replace("\"", "").trim();
		return s;
	}

	/**
	 * Shows an option with its text: DE"Germany" as "DE - Germany".
	 */
	private static class OptionRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object v, int index, boolean isSelected,
				boolean cellHasFocus) {
			return super.getListCellRendererComponent(list, optionText(v), index, isSelected, cellHasFocus);
		}
	}

	// ------------------------------------------------------------------------------------------
	// tables
	// ------------------------------------------------------------------------------------------

	private List<String> split(String key) {
		List<String> list = new ArrayList<String>();
		String s = props.get(key);
		if (s == null)
			return list;
		for (String e : s.split(COMMA_OUTSIDE_QUOTES))
			if (!e.trim().isEmpty())
				list.add(e.trim());
		return list;
	}

	private int tableSize() {
		int dim3 = getDim3String() == null ? 1 : Math.max(1, getDim3s().length);
		return split("rows").size() * split("cols").size() * dim3;
	}

	private static float[] parseFloats(String s) {
		if (s == null)
			return null;
		String[] parts = s.split(",");
		float[] f = new float[parts.length];
		try {
			for (int i = 0; i < parts.length; i++)
				f[i] = Float.parseFloat(parts[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return f;
	}

	private static String floatsToString(float[] f) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < f.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(Float.toString(f[i]));
		}
		return sb.toString();
	}

	/**
	 * @return the number of row label columns of the table: 1, or 2 with a third dimension
	 */
	public int getRowDims() {
		return getDim3String() == null ? 1 : 2;
	}

	public String getDim3String() {
		String s = props.get("dim3");
		if (s == null || s.trim().isEmpty())
			return null;
		return s;
	}

	public String[] getDim3s() {
		List<String> l = split("dim3");
		return l.toArray(new String[0]);
	}

	/**
	 * @return the rows of the definition, null if none
	 */
	public String getRowString() {
		return props.get("rows");
	}

	/**
	 * @return the model of a table control: the row labels (dim3 label first) then one column per
	 *         entry of cols; with a third dimension the rows come in one block per dim3 entry
	 */
	public TableModel getTableModel() {
		if (tableModel == null && isType("table"))
			buildTableModel();
		return tableModel;
	}

	/**
	 * @return the numbers of a table: column after column, block after block of the third
	 *         dimension
	 */
	public float[] getValues() {
		float[] f = parseFloats(value);
		if (f == null || f.length != tableSize())
			f = new float[tableSize()];
		return f;
	}

	/**
	 * @return the default numbers of a table in the order of getValues
	 */
	public float[] getDefaultValues() {
		float[] f = parseFloats(getDefaultValue());
		if (f == null || f.length != tableSize())
			f = new float[tableSize()];
		return f;
	}

	/**
	 * @return the default of a table cell given by row and column of the table model
	 */
	public float getDefaultValue(int row, int col) {
		int idx = index(row, col);
		float[] d = getDefaultValues();
		if (idx < 0 || idx >= d.length)
			return 0;
		return d[idx];
	}

	/**
	 * Position of a table model cell in getValues.
	 */
	private int index(int row, int col) {
		int nRows = split("rows").size();
		int nCols = split("cols").size();
		int jCol = col - getRowDims();
		if (nRows == 0)
			return -1;
		int block = row / nRows;
		int iRow = row % nRows;
		return nCols * nRows * block + jCol * nRows + iRow;
	}

	private void buildTableModel() {
		final List<String> rows = split("rows");
		final List<String> cols = split("cols");
		final String[] dim3s = getDim3String() == null ? new String[] { null } : getDim3s();
		final int rowDims = getRowDims();
		tableModel = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount() {
				return rows.size() * dim3s.length;
			}

			public int getColumnCount() {
				return rowDims + cols.size();
			}

			@Override
			public String getColumnName(int col) {
				if (col < rowDims)
					return "";
				return cols.get(col - rowDims);
			}

			@Override
			public Class<?> getColumnClass(int col) {
				return col < rowDims ? String.class : Float.class;
			}

			public Object getValueAt(int row, int col) {
				if (col < rowDims) {
					if (rowDims == 2 && col == 0)
						return dim3s[row / rows.size()];
					return rows.get(row % rows.size());
				}
				float[] v = getValues();
				return Float.valueOf(v[index(row, col)]);
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				return col >= rowDims;
			}

			@Override
			public void setValueAt(Object o, int row, int col) {
				if (col < rowDims || o == null)
					return;
				float f;
				try {
					f = o instanceof Number ? ((Number) o).floatValue() : Float.parseFloat(o.toString().trim().replace(',', '.'));
				} catch (NumberFormatException e) {
					return;
				}
				float[] v = getValues();
				v[index(row, col)] = f;
				userChange(floatsToString(v));
				fireTableCellUpdated(row, col);
			}
		};
	}

	/** the numbers an AgpSpread shows and edits */
	private float[] spreadValues = null;

	/**
	 * The table as an editable AgpSpread: a cube with the dimensions rows, cols (and dim3), whose
	 * numbers are those of getValues; an edit in its table is taken as the new value.
	 */
	private JComponent buildSpread() {
		List<String> rows = split("rows");
		List<String> cols = split("cols");
		List<String> dim3s = getDim3String() == null ? null : split("dim3");
		int nDim = dim3s == null ? 2 : 3;
		String[][] codes = new String[nDim][];
		codes[0] = rows.toArray(new String[0]);
		codes[1] = cols.toArray(new String[0]);
		if (dim3s != null)
			codes[2] = dim3s.toArray(new String[0]);
		int[] dims = new int[nDim];
		int[] codesLen = new int[nDim];
		for (int iDim = 0; iDim < nDim; iDim++) {
			dims[iDim] = codes[iDim].length;
			for (int i = 0; i < dims[iDim]; i++) {
				codes[iDim][i] = optionText(codes[iDim][i]);
				codesLen[iDim] = Math.max(codesLen[iDim], codes[iDim][i].length());
			}
		}
		String[] texts = nDim == 2 ? new String[] { "Rows", "Columns" } : new String[] { "Rows", "Columns", "Dim3" };
		JPanel owner = new JPanel();
		owner.setPreferredSize(new Dimension(Math.max(400, Math.min(800, 110 * (cols.size() + 2))), Math.max(200,
				Math.min(400, 120 + 25 * rows.size() * (dim3s == null ? 1 : dim3s.size())))));
		AgpSpread agpSpread = new AgpSpread(null, nDim, dims, codes, codesLen, texts, owner);
		agpSpread.setTitle(title);
		agpSpread.setHasToolBar(false);
		spreadValues = getValues();
		agpSpread.setX(spreadValues);
		// the view's cells are float[] (value and comparison): the editor starts with the value
		agpSpread.getAgpDataCube().setDefaultEditor(new DefaultCellEditor(new JTextField()) {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellEditorComponent(JTable table, Object v, boolean isSelected, int row, int col) {
				return super.getTableCellEditorComponent(table, v instanceof float[] ? Float.toString(((float[]) v)[0]) : v,
						isSelected, row, col);
			}
		});
		agpSpread.init(false);
		if (agpSpread.getComponentCount() > 0 && agpSpread.getComponent(0) instanceof AgpDataView) {
			AgpDataView av = (AgpDataView) agpSpread.getComponent(0);
			// without a desktop the view is not switched to its table by the spread
			av.setDrawmode("Table");
			av.getMyTable().getModel().addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent e) {
					userChange(floatsToString(spreadValues));
				}
			});
		}
		control = agpSpread;
		return agpSpread;
	}

	private void fillTable() {
		if (spreadValues != null) {
			float[] v = getValues();
			System.arraycopy(v, 0, spreadValues, 0, Math.min(v.length, spreadValues.length));
			if (control != null)
				control.repaint();
		}
		if (tableModel instanceof AbstractTableModel)
			((AbstractTableModel) tableModel).fireTableDataChanged();
	}

	/**
	 * A table control: an AgpSpread when the ini asks for it, else a table on the model.
	 */
	private JComponent buildTable() {
		buildTableModel();
		if (spread)
			return buildSpread();
		JTable table = new JTable(tableModel);
		table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void setValue(Object v) {
				super.setValue(optionText(v));
			}
		});
		for (int col = 0; col < table.getColumnCount(); col++)
			table.getColumnModel().getColumn(col).setHeaderValue(optionText(tableModel.getColumnName(col)));
		table.setRowSelectionAllowed(false);
		table.setCellSelectionEnabled(true);
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		JScrollPane sp = new JScrollPane(table);
		int w = Math.min(700, 90 * tableModel.getColumnCount());
		int h = Math.min(300, table.getRowHeight() * (tableModel.getRowCount() + 1) + 6);
		sp.setPreferredSize(new Dimension(w, h));
		control = table;
		return sp;
	}
}
