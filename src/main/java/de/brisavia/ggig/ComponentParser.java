/*
 * Builds a Swing settings GUI from control definitions held in an ini file, and writes the edited
 * values back to it. buildComponents reads each key ending in C or c plus digits, rewrites its
 * definition for the current project, and keeps the ParsedComponents that fit the task and user
 * level, loading stored values for them. buildTabbedPane then lays these into tabs, separator
 * sections and grid-bag panels, and records which components depend on trigger names.
 * propertyChange re-evaluates those dependents when a trigger changes and stores each new value,
 * and storeSettings writes everything back and saves. buildComponents must run before
 * buildTabbedPane, which only walks myComponents.
 */
package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpGUIColors;
import de.brisavia.GUIElements.AgpGrayTitledBorder;
import de.brisavia.GUIElements.GuiHelperFunctions;
import de.brisavia.GUIElements.WrapLayout;
import de.brisavia.utils.AgpCapriIniFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * this class represents a GUI created from control definitions stored in an ini file. The control definitions
 * are parsed into ParsedComponents, from which the GUI is built. ParsedComponent.generatePropertyValue transforms
 * the internal structure back into text that can be stored in the ini file.
 * 
 * @see ParsedComponent
 *
 */
public class ComponentParser implements PropertyChangeListener {
	/**
	 * Static, so the constructor or setIniFile on any instance replaces the file for every
	 * instance and for the static helpers replaceDirs and replaceInternalValues.
	 */
	private static AgpCapriIniFile iniFile;
	
	/**
	 * Set to true by the constructor only when the ini key "useOnOff" equals "true", ignoring
	 * case.
	 */
	private boolean useOnOff=false;
	
	public boolean isUseOnOff() {
		return useOnOff;
	}
	public void setUseOnOff(boolean useOnOff) {
		this.useOnOff = useOnOff;
	}
	
	/**
	 * Also handed to ParsedComponent's static setter, so controls generated later use it; the
	 * build methods apply the stored font to controls and panels.
	 */
	public void setFont(Font f) {
		font=f;
		ParsedComponent.setFont(f);
	}
	
	/**
	 * True when the ini file has any value at all under "useSpread", whatever its text; passed to
	 * every ParsedComponent constructor.
	 */
	private boolean spread=false;
	/**
	 * Overwritten from "curTask" by getPropertyValue and propertyChange; storeSettings builds its
	 * key prefix from it.
	 */
	private String task;
	private Font font;

	/**
	 * Filled by buildComponents and kept sorted by property key; buildTabbedPane, storeSettings
	 * and the lookup methods all read it.
	 */
	private Vector<ParsedComponent> myComponents;
	/**
	 * the constructor reads general settings from the ini file passed in the iniFile1 parameter
	 * @param iniFile1
	 */
	public ComponentParser(AgpCapriIniFile iniFile1) {
		iniFile=iniFile1;
		myComponents = new Vector<ParsedComponent>();
		if (iniFile.getProperty("useSpread")!=null)
			spread = true;
		
		ParsedComponent.setEditor(iniFile.getProperty("editor"));
		String onOff=iniFile.getProperty("useOnOff");
		if (onOff!=null && onOff.toLowerCase().equals("true")) {
			setUseOnOff(true);
		}
	}
	
	public String getTask() {
		return task;
	}
	public void setTask(String task) {
		this.task = task;
	}
	/**
	 * method returns an iterator for the different ParsedComponents that were read from the ini file.
	 * The ParsedComponents represents a generic object holding the different properties for a SWING component to
	 * be inserted into the panel.
	 * @return an Iterator for ParsedComponents.
	 */
	public Iterator<ParsedComponent> getParsedCompontents() {
		return myComponents.iterator();
	}
	
	/**
	 * Matches the gams name ignoring case and sets only the first match; an unknown name changes
	 * nothing.
	 */
	public void setValue(String gamsName, String val) {
		for (ParsedComponent pc : myComponents) {
			if (pc.getGamsName().toLowerCase().equals(gamsName.toLowerCase())) {
				pc.setValue(val);
				return;
			}
		}
	}

	
	/**
	 * Keys are prefixed by project, then task when per-task settings are ON: curProject "P1",
	 * curTask "T2" gives "P1.T2.Iter" for title "Iter". Refreshes the task field as a side effect.
	 */
	public String getPropertyValue(String title) {
		task = iniFile.getProperty("curTask");
		String prefix = "";
		String project = iniFile.getProperty("curProject");
		if ((project!=null) && !project.isEmpty()) {
			prefix+=project+".";
		}
		if (task!=null && iniFile.getProperty("specificSettingsPerTask").equals("ON")) {
			prefix+= task +".";
		}
		// as buildComponents: a value not stored for the project or task is the plain one
		String value = iniFile.getProperty(prefix+title);
		if (value == null)
			value = iniFile.getProperty(title);
		return value;
	}
	
	/**
	 * Case-insensitive lookup by gams name; returns null when no component matches.
	 */
	public  String getValue(String gamsName) {
		for (ParsedComponent pc : myComponents) {
			if (pc.getGamsName().toLowerCase().equals(gamsName.toLowerCase())) {
				return pc.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Spaces and case are ignored, so "Max Iter" matches a component titled "maxiter".
	 */
	public  ParsedComponent getComponent(String title) {
		for (ParsedComponent pc : myComponents) {
			if (pc.getTitle().replace(" ","").toLowerCase().equals(title.replace(" ","").toLowerCase())) {
				return pc;
			}
		}
		return null;
	}
	
	/**
	 * Every new grid-bag panel gets fresh constraints, so its rows restart at cell 0,0.
	 */
	private GridBagConstraints generateGridBagConstraints() {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx=0;
		c.gridy=0;
		c.anchor=GridBagConstraints.CENTER;
		c.fill=GridBagConstraints.BOTH;
		return c;
	}
	
	public void buildComponents(String task,Color backgroundColor) {
		// Defaults: allTasks false, then loadProp true and ignoreErrors false through the other
		// overloads.
		buildComponents(task,backgroundColor, false);
	}
	
	public void buildComponents(String task,Color backgroundColor, boolean allTasks) {
		buildComponents(task,backgroundColor, allTasks, true);
	}
	
	/**
	 * Parses every ini key, not only control keys, and keeps those with a type other than
	 * separator, panel or tab and a non-empty title. These components never join myComponents.
	 * Each entry is an Object[5]: title, original default, default or override, control,
	 * component.
	 */
	public Iterator<Object[]> getAllTitlesAndDefaults(String name, boolean full) {
		Vector<ParsedComponent> components = new Vector<ParsedComponent>();
		
		Vector<Object[]> titles = new Vector<Object[]>();
		for (String key : iniFile.stringPropertyNames()) {
			String s=iniFile.getProperty(key, false);
			ParsedComponent pc =new ParsedComponent(key, s,spread,this);
			if ((pc.getType()!=null) && (!pc.getType().equals("separator")) && (!pc.getType().equals("panel")) && (!pc.getType().equals("tab")) && (!(pc.getTitle().isEmpty()))) {
				components.add(pc);
			}		
		}
		/**
		 * Sorts control components according to keys in incIni file
		 */
		Collections.sort(components, new Comparator<ParsedComponent>() {
			public int compare(ParsedComponent o1, ParsedComponent o2) {
				return o1.getPropKey().compareTo(o2.getPropKey());
			}});
		
		/**
		 * collect title, default values, existing values (from the incIni buffer), and component 
		 */
		for (ParsedComponent pc : components) {
			if (!pc.getTitle().isEmpty()) {
				Object[] title_default = new Object[5];
				title_default[0]=pc.getTitle();
				title_default[4]=pc;
				title_default[1]=pc.getOriDefaultValue();
				title_default[2]=pc.getOriDefaultValue();
				// With full, the value becomes column 2 and a control is built into column 3; any
				// exception leaves column 3 null, but the entry is still returned.
				if (full) {
					try {
						String newDefault=null;
						if (name!=null) {
							// A named override is read from "name.title", e.g. name "base" and
							// title "Iter" give "base.Iter".
							newDefault=iniFile.getProperty(name+"."+pc.getTitle());
							if (newDefault!=null) {
								title_default[2]=newDefault;
							}
						}
						pc.setValue((String)title_default[2]);
						pc.generateComponent(false);
						title_default[3]=pc.getControl();
					} catch (Exception e) {
					}
				}
				
				titles.add(title_default);
			}
		}				
		
		return titles.iterator();
	}

	public void buildComponents(String task,Color backgroundColor, boolean allTasks, boolean loadProp) {
		buildComponents(task,backgroundColor, allTasks, loadProp, false);
	}
	
	/**
	 * Clears the list first, so each call replaces the earlier result instead of adding to it.
	 */
	public void buildComponents(String task,Color backgroundColor, boolean allTasks, boolean loadProp, boolean ignoreErrors) {
		myComponents.clear();
		// A missing or empty userType counts as "all".
		String userLevl = iniFile.getProperty("userType");
		if (userLevl==null)
			userLevl="all";
		else if (userLevl.isEmpty())
			userLevl="all";
		// An empty project counts as none, so definitions are then left unrewritten.
		String curProject=iniFile.getProperty("curproject");
		if ((curProject!=null) && curProject.isEmpty())
			curProject=null;
		/**
		 * building Vector<String> of all properties "C*" containing control definitions
		 */
		Pattern pattern = Pattern.compile("[Cc][0-9]+$");
		Vector<String> controls = new Vector<String>();
		for (String key : iniFile.stringPropertyNames()) {
			String s=iniFile.getProperty(key, false);
			if (pattern.matcher(key).find()) {
				// Rewrites definition tokens "prop=value" split on ";". A title token looks up
				// "project.title", and a later value token is replaced by that stored value while
				// the original is kept as oridefaultvalue. Example: "title=Iter;value=5" with
				// "P1.Iter=9" becomes "title=Iter;oridefaultvalue=5;value=9;". The value must
				// follow the title to be replaced.
				if (curProject!=null) {
					String[] valuePairs = s.split(";");
					String newDefault=null;
					String iniString="";
					for (String tok : valuePairs) {
						int index = tok.indexOf("=");
						if (index!=-1) {
							String prop = tok.substring(0,index).toLowerCase();
							String value = tok.substring(index+1);
							if (prop.equals("title")) {
								newDefault= iniFile.getProperty(curProject+"."+value);
							}
							else {
								if (prop.equals("value") && newDefault!=null) {
									iniString+="oridefaultvalue="+value+";";
									value=newDefault;
								}
							}
							iniString+=prop+"="+value+";";
						} else {
							iniString+=tok+";";
						}
					}
					s=iniString;
				}
				// Joining key and definition lets the following sort order the entries by key.
				controls.add(key+"="+s);
			}
		}
		
		/**
		 * building Vector<ParserComponent> from control specification, sorted by the keys
		 * of the control definitions (C1, C2, C3, etc.)
		 */
		Collections.sort(controls);
		HashSet<String> titles = new HashSet<String>();
		for (String control : controls) {
			int pos = control.indexOf("=");
			String key = control.substring(0, pos);
			String s = control.substring(pos+1);
			ParsedComponent pc = new ParsedComponent(key,s, spread,this);
			// Kept when the definition has a type, matches the task ("all", the given task, or
			// allTasks) and matches the user level ("all", a case-insensitive match, or the user
			// is "debugger").
			if ((pc.getType()!=null) && (pc.getTasks().contains("all") || pc.getTasks().contains(task) || allTasks) && 
					(pc.getUserLevlsString().contains("all") || pc.getUserLevlsString().toLowerCase().contains(userLevl.toLowerCase()) || userLevl.toLowerCase().equals("debugger"))) {
				String title = pc.getTitle();
				// A non-empty title seen twice prints the offending definition and ends the JVM
				// with status 2; empty titles may repeat.
				if (titles.contains(title) && (!title.isEmpty())) {
					System.err.println("Duplicate title in control '"+title+"', derived from "+control);
					System.exit(2);
				}
				else
					titles.add(title);
				/**
				 * check for stored properties to set default value 
				 */
				String prop=pc.getPropertiesForUserLevl(userLevl); 				
				String valueString = null;
				// Stored values are loaded only with loadProp, and only for components not hidden
				// or disabled for this level, using the same prefix and fallback as
				// getPropertyValue.
				if (loadProp && !prop.contains("hide") && !prop.contains("disable") && !pc.isDisable()) {
					String prefix = "";
					String project = iniFile.getProperty("curProject");
					if ((project!=null) && !project.isEmpty()) {
						prefix+=project+".";
					}
					if (task!=null && iniFile.getProperty("specificSettingsPerTask").equals("ON")) {
						prefix+= task+".";
					}
					valueString=iniFile.getProperty(prefix+pc.getTitle());
					if (valueString==null) {
						valueString=iniFile.getProperty(pc.getTitle());
					}
				}
				if(valueString!= null)
					pc.setValue(valueString);	
				/**
				 * generate relevant GUI component depending on its specifications
				 */
				JComponent comp=pc.generateComponent(ignoreErrors);
				/*
				 * add componentes to input panel	
				 */
				try {
					// Writes the current value back under the task argument plus the title; any
					// exception here is ignored.
					if (pc.getValue()!=null) {
						iniFile.setProperty(task+"." + pc.getTitle(), pc.getValue());
					}
				} catch (Exception e) {
				}
				// Normally only components that produced a control are kept; with ignoreErrors
				// every filtered component is kept, control or not.
				if ((comp!=null) && (!ignoreErrors)) {
					if (prop.contains("hide"))
						comp.setVisible(false);
					if (prop.contains("disable")) {
						comp.setEnabled(false);
						pc.getControl().setEnabled(false);
					}
					
					pc.addPropertyChangeListener(this);
					comp.setBackground(backgroundColor);

					GuiHelperFunctions.setRenderingHints(comp);

					comp.setFont(font);
					// The font reaches only the direct children of the control, not deeper
					// nesting.
					for (int i=0; i<comp.getComponentCount(); i++)
						comp.getComponent(i).setFont(font);
					myComponents.add(pc);
				} else if (ignoreErrors) {
					myComponents.add(pc);
				}
			}
		}
		/**
		 * sorting for key value of properties keys 
		 */
		Collections.sort(myComponents, new Comparator<ParsedComponent>() {
			public int compare(ParsedComponent o1, ParsedComponent o2) {
				return o1.getPropKey().compareTo(o2.getPropKey());
			}});	
		
	}
	
	/**
	 * Default values for JGradientPanel and TitledBorder
	 */
	private boolean useGradientPanel = true;
	private boolean useTitledBorder  = true;
	
	/**
	 *       member for storing trigger tokens, components and their JComponents
	 */
	private HashSet<String> triggers;
	private Vector<ParsedComponent> triggeredComponents;
	private Vector<JComponent> triggeredJComponents;
	
	/**
	 *  setters for the JGradientPanel and TitledBorder options
	 *  
	 */
	public void setUseTitledBorder(boolean useTitledBorder) {
		this.useTitledBorder = useTitledBorder;
	}
	public void setUseGradientPanel(boolean useGradientPanel) {
		this.useGradientPanel = useGradientPanel;
	}
	
	/**
	 * extend JPanel to set BaselineResizeBehavior in component and grid bag panels,
	 * with the baseline at the top of the panel
	 */
	private class JJPanel extends JPanel  {
		private static final long serialVersionUID = 1L;

		@Override
		public BaselineResizeBehavior getBaselineResizeBehavior() {
			return Component.BaselineResizeBehavior.CONSTANT_ASCENT;
		}

		@Override
		public int getBaseline(int width, int height) {
			return 0;
		}
		
	}

	/**
	 * Set by buildTabbedPane and cleared by removeTabbedPane; while null, propertyChange skips
	 * enabling tabs.
	 */
	private JTabbedPane myTabbedPane=null;
	
	boolean hasTabbedPane() {
		if (myTabbedPane!=null)
			return true;
		return false;
	}
	
	void removeTabbedPane() {
		myTabbedPane=null;
	}
	
	
	/**
	 * Building complete GUI from parsed control specifications
	 */
	public void buildTabbedPane(String toolName, JTabbedPane tabbedPane, String task, Color backgroundColor) {
		
		// Kept so propertyChange can enable or disable tabs after the build.
		myTabbedPane = tabbedPane;
		myTabbedPane.setFont(font);
		myTabbedPane.updateUI();		
		
		// Old tabs are removed so a rebuild starts empty.
		myTabbedPane.removeAll();			
		// This first panel takes controls until a tab definition appears; if none appears, it
		// becomes the "Settings" tab at the end.
		JPanel inputPanel = useGradientPanel ? new JGradientPanel() : new JPanel();
		inputPanel.setBackground(backgroundColor);
		WrapLayout flowLayout = new WrapLayout();
		flowLayout.setHgap(10);
		flowLayout.setVgap(10);
		flowLayout.setAlignOnBaseline(true);
		inputPanel.setLayout(flowLayout);
		GuiHelperFunctions.setRenderingHints(inputPanel);
		JJPanel flowPanel = null;
		
		JJPanel gridBagPanel = new JJPanel();
		gridBagPanel.setOpaque(false);
		gridBagPanel.setFont(font);

		if (useTitledBorder)
			inputPanel.setBorder(new AgpGrayTitledBorder(toolName+" settings", font));
		inputPanel.setBackground(backgroundColor);
		inputPanel.setFont(font);
		inputPanel.add(gridBagPanel);
		tabbedPane.setFont(font);

		gridBagPanel.setLayout(new GridBagLayout());
		// lastComponent is the control in the previous cell, re-added at width 1 when the next
		// control joins its row; lastOrder is the order of the previous ordered control.
		JComponent lastComponent = null;
		GridBagConstraints c = generateGridBagConstraints();
		int lastOrder = -1;		
		String userLevl = iniFile.getProperty("userType");
		if (userLevl==null)
			userLevl="all";
		else if (userLevl.isEmpty())
			userLevl="all";
		triggeredComponents  = new Vector<ParsedComponent>();
		triggeredJComponents = new Vector<JComponent>();
		
		// Union of all trigger names; propertyChange re-evaluates dependents only for names in
		// this set.
		triggers = new HashSet<String>();
		for (ParsedComponent pc : myComponents) {
			if (pc.getTriggers()!= null) {
				triggers.addAll(pc.getTriggers());
			}
		}
		// Enabled state of the current tab; controls after a disabled tab start inactive.
		boolean lastTabVisible=true;
		for (ParsedComponent pc: myComponents) {
			String prop = pc.getPropertiesForUserLevl(userLevl);
			// Skipped components, hidden for this level (unless debugger) or styled visible=false,
			// get no setActive or tab index.
			if ((prop.contains("hide") && !userLevl.toLowerCase().equals("debugger"))
					|| (pc.getStyle("visible") != null && pc.getStyle("visible").equals("false")))
				continue;
			// A tab starts a fresh input panel, with flowPanel, constraints and grid-bag panel all
			// reset.
			if (pc.getType().equals("tab")) {
				if (pc.isUseAgpComponents()) {
					myTabbedPane.setForeground(AgpGUIColors.darkBlue); 				
					myTabbedPane.setFont(tabbedPane.getFont().deriveFont(Font.BOLD));
				}
				inputPanel = (JPanel)pc.generateComponent(false);
				if (useTitledBorder)
					inputPanel.setBorder(new AgpGrayTitledBorder(toolName+" "+pc.getTitle(), font));
				inputPanel.setBackground(backgroundColor);
				inputPanel.setLayout(flowLayout);
				inputPanel.setFont(font);
				inputPanel.setName("inputPanel_"+ pc.getTitle());
				GuiHelperFunctions.setRenderingHints(inputPanel);
				
				flowPanel = null;
				c = generateGridBagConstraints();
				gridBagPanel = new JJPanel();
				gridBagPanel.setOpaque(false);
				gridBagPanel.setFont(font);
				gridBagPanel.setLayout(new GridBagLayout());
				inputPanel.add(gridBagPanel);
				String title = pc.getTitle();
				// A title style overrides the tab label; indexOfTab then finds the first tab with
				// that label.
				if (pc.getStyle("title")!=null) {
					title=pc.getStyle("title",false);
				}
				myTabbedPane.addTab(title, inputPanel);
				int iTab = myTabbedPane.indexOfTab(title);
				if (pc.getTriggers()!= null) {
					// A tab pairs with the tabbed pane itself in the parallel vectors.
					triggeredJComponents.add(tabbedPane);
					triggeredComponents.add(pc);
					String check=pc.checkDependencies(this);
					
					// "on" enables the tab and "invisible" inverts that, so "invisible on"
					// disables it.
					boolean enabled = check.contains("on");
					if (check.contains("invisible")) 
						enabled=!enabled;
					myTabbedPane.setEnabledAt(iTab, enabled);
				}
				lastComponent = null;	
				lastTabVisible=myTabbedPane.isEnabledAt(iTab);
			}
			else if (pc.getType().equals("separator") && ((pc.getStyle("border")==null) || !pc.getStyle("border").equals("none"))) {
				JJPanel sepBorderLayoutPanel = new JJPanel();
				sepBorderLayoutPanel.setLayout(new BorderLayout());
				sepBorderLayoutPanel.setOpaque(false);
				sepBorderLayoutPanel.setFont(font);
				sepBorderLayoutPanel.setName("sepBorder_"+pc.getTitle());
				GuiHelperFunctions.setRenderingHints(sepBorderLayoutPanel);
				inputPanel.add(sepBorderLayoutPanel);
				JComponent comp=pc.generateComponent(false);
				sepBorderLayoutPanel.add(BorderLayout.NORTH,comp);
				// Without samecolumn, a new flow panel and grid-bag panel below the separator
				// receive the following controls; with it, the separator is placed as a full-width
				// row in the current grid-bag panel.
				if (pc.getStyle("samecolumn")==null) {
					flowPanel = new JJPanel();
					flowPanel.setLayout(new WrapLayout());
					flowPanel.setBackground(backgroundColor);
					flowPanel.setOpaque(false);
					flowPanel.setFont(font);
					flowPanel.setName("sepFlow_"+pc.getTitle());

					sepBorderLayoutPanel.add(BorderLayout.CENTER,flowPanel);
					GuiHelperFunctions.setRenderingHints(flowPanel);
					c = generateGridBagConstraints();
					gridBagPanel = new JJPanel();
					gridBagPanel.setOpaque(false);
					gridBagPanel.setFont(font);
					gridBagPanel.setLayout(new GridBagLayout());
					flowPanel.add(gridBagPanel);
				} else {
					c.gridwidth=GridBagConstraints.REMAINDER;
					c.gridx=0;
					c.gridy++;
					gridBagPanel.add(sepBorderLayoutPanel,c);
				}

				if (pc.getTriggers()!= null) {
					triggeredJComponents.add(comp);
					triggeredComponents.add(pc);	
					pc.processCheck(pc.checkDependencies(this));
				}
				lastComponent = null;
			}
			else if (pc.getType().equals("panel")) {
				gridBagPanel = new JJPanel();
				gridBagPanel.setOpaque(false);
				gridBagPanel.setFont(font);
				gridBagPanel.setLayout(new GridBagLayout());
				gridBagPanel.setName(pc.getTitle());
				if (flowPanel==null)
					inputPanel.add(gridBagPanel);
				else
					flowPanel.add(gridBagPanel);
				c = generateGridBagConstraints();
				if (pc.getTriggers()!=null) {
					triggeredJComponents.add(gridBagPanel);
					triggeredComponents.add(pc);
					String check = pc.checkDependencies(this);
					// Unless the check is "falseTrigger", a result containing "visible" makes "on"
					// decide visibility; otherwise "on" decides the enabled state.
					if (check!="falseTrigger") {
						if (check.contains("visible"))
							gridBagPanel.setVisible(check.contains("on"));
						else
							gridBagPanel.setEnabled(check.contains("on"));
					}
				}
				lastComponent = null;
			}
			else {
				// Regular controls reuse the component generated by buildComponents.
				JComponent comp = pc.getMyComponent();

				if (pc.getTriggers()!=null) {
					triggeredComponents.add(pc);
					triggeredJComponents.add(comp);	
					pc.processCheck(pc.checkDependencies(this));
				}

				
				pc.addPropertyChangeListener(this);
				// The debugger level forces controls visible; other levels disable them when their
				// properties say "disable".
				if (userLevl.toLowerCase().equals("debugger")) {
					pc.getControl().setVisible(true);
				} else if (prop.contains("disable") && !userLevl.toLowerCase().equals("debugger")) {
					pc.getControl().setEnabled(false);
				}

				// By default a control ends its row by spanning the remaining columns.
				c.gridwidth = GridBagConstraints.REMAINDER; //end row
				c.anchor=pc.getVAlignment();
				c.fill=GridBagConstraints.BOTH;
				// West-anchored controls and Agp components are not stretched.
				if (c.anchor==GridBagConstraints.WEST)
					c.fill=GridBagConstraints.NONE;

				if (pc.isUseAgpComponents()) {
					c.fill=GridBagConstraints.NONE;
					c.anchor=GridBagConstraints.WEST;
				}
				
				// Order -1 without sameLine starts a new row. Otherwise a gap over 1 starts a row
				// unless sameLine; for example, lastOrder 3 and order 4 joins the row, while order
				// 7 starts a new one.
				if ((pc.getOrder() == -1) && (!pc.isSameLine())) 
					c.gridx = 0;
				else {
					int order = pc.getOrder();
					int diff = order-lastOrder;
					if (((Math.abs(diff)>1)&&(!pc.isSameLine()))) {
						c.gridx = 0;
						lastComponent = null;
					} else {
						if (lastComponent!=null) {
							gridBagPanel.remove(lastComponent);
							c.gridwidth=1;
							// Integer division: gridx 0 gives weightx 1, and gridx 1 or more gives
							// 0.
							c.weightx = 1/(c.gridx+1);
							gridBagPanel.add(lastComponent, c);
						}
						c.weightx = 1/(c.gridx+1);
						c.gridx++;
						c.gridwidth=1;
					}
					lastOrder = order;
				}

				// Only controls in column 0 advance to the next grid row.
				if (c.gridx == 0) {
					c.gridy++;
				}

				gridBagPanel.add(comp,c);
				lastComponent = comp;	
				pc.updateAv();
			}
			// a control switched off by its trigger (processCheck above) stays inactive
			pc.setActive(lastTabVisible && (pc.getTriggers()==null || pc.isActive()));
			// Records the index of the last tab added, which is -1 for controls placed before any
			// tab.
			pc.setITab(tabbedPane.getTabCount()-1);
		}
		// With no tab definitions, the initial input panel becomes a single "Settings" tab.
		if (tabbedPane.getTabCount()==0)
			tabbedPane.addTab("Settings", inputPanel);
		
		// Measured before wrapping, so every scroll pane gets the tabbed pane's earlier preferred
		// size.
		Dimension d = tabbedPane.getPreferredSize();	
		String title;
		int iTab, jTab;
		
		// Only enabled tabs are wrapped in scroll panes; the lookup is by title, so tabs sharing a
		// title resolve to the first.
		for (iTab=0; iTab<tabbedPane.getComponentCount(); iTab++) {
			title=tabbedPane.getTitleAt(iTab);
			if (tabbedPane.isEnabledAt(iTab)) {
				jTab=tabbedPane.indexOfTab(title);
				Component cc = tabbedPane.getComponentAt(jTab);
				if ((!(cc instanceof JScrollPane)) && (cc!=null)) {
					JScrollPane scrollPane = new JScrollPane(cc,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
					scrollPane.setPreferredSize(d);
					tabbedPane.remove(cc);
					tabbedPane.insertTab(title, null, scrollPane, null, jTab);
				}
			}
		}
		tabbedPane.setSelectedIndex(0);
	}

	/**
	 * Store the values (and optionally the specifications) of the parsed components in the ini file
	 */
	public void storeSettings(boolean storeProperties) {
		// Uses the same prefix rule as getPropertyValue, but with the task field as last set.
		String prefix = "";
		String project = iniFile.getProperty("curProject");
		if ((project!=null) && !project.isEmpty()) {
			prefix+=project+".";
		}
		if (task!=null && iniFile.getProperty("specificSettingsPerTask").equals("ON")) {
			prefix+= task+".";
		}
		
		// With storeProperties, each definition is regenerated under its key; non-null values go
		// under prefix plus title, and the file is saved once at the end.
		for (ParsedComponent pc: myComponents) {
			if (storeProperties) 
				iniFile.setProperty(pc.getPropKey(), pc.generatePropertyValue());
			if (pc.getValue()!=null)
				iniFile.setProperty(prefix+pc.getTitle(), pc.getValue());
		}
		iniFile.saveIniFile();
	}
	public void storeSettings() {
		// Stores definitions as well as values.
		storeSettings(true);
	}
	/**
	 * component list can be set explicitly
	 * 
	 * @param parsedComponents
	 * @return the new component list
	 */
	public Vector<ParsedComponent> setMyComponents(Vector<ParsedComponent> parsedComponents) {
		// Replaces the list without rebuilding triggers; those change only in the next
		// buildTabbedPane.
		return myComponents = parsedComponents;
	}
	/**
	 * may be used do dynamically set specific properties or values
	 * 
	 * @return the component list
	 */
	protected Vector<ParsedComponent> getMyComponents() {
		return myComponents;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// Before any buildTabbedPane the trigger set is null, so the event is dropped and its
		// value is not stored.
		if (this.triggers==null) {
			return;
		}
		if (this.triggers.contains(e.getPropertyName())) {
			int pos=0;
			for (ParsedComponent pc : triggeredComponents) {
				JComponent comp;
				// The index advances before use, so pos-1 below is the current pair.
				comp=triggeredJComponents.get(pos++);
				// A tab is re-checked for the changed name and enabled or disabled; every
				// component whose recorded tab index matches follows that state.
				if (pc.getType().equals("tab")) {
					int iTab=-1;
					if (myTabbedPane!=null)
						iTab = myTabbedPane.indexOfTab(pc.getTitle());
					if (iTab>-1) {
						String check=pc.checkDependencies(this,e.getPropertyName());
						if (!check.equals("falseTrigger")) {
							boolean enabled = check.contains("on");
							if (check.contains("invisible")) 
								enabled=!enabled;
							myTabbedPane.setEnabledAt(iTab, enabled);
							for (ParsedComponent pc1: myComponents) {
								if (pc1.getITab()==iTab)
									pc1.setActive(enabled);
							}
						}
					}
				}
				else {
					String check=pc.checkDependencies(this,e.getPropertyName());
					if (!check.equals("falseTrigger")) {
						// Stores the component's current Swing part back into the pair before
						// processing the check.
						triggeredJComponents.set(pos-1, pc.getMyComponent());
						pc.processCheck(check);
					}
				}
			}
			if (myTabbedPane!=null)
				myTabbedPane.updateUI();
		}
		// The property name serves as the setting key, so a value is stored under the prefix plus
		// that name; a null new value is not stored.
		task = iniFile.getProperty("curTask");
		String prefix = "";
		String project = iniFile.getProperty("curProject");
		if ((project!=null) && !project.isEmpty()) {
			prefix+=project+".";
		}
		if (task!=null && iniFile.getProperty("specificSettingsPerTask").equals("ON")) {
			prefix+= task +".";
		}
		if (e.getNewValue()!=null)
			iniFile.setProperty(prefix+e.getPropertyName(), e.getNewValue().toString());
	}

	public void setIniFile(AgpCapriIniFile iniFile1) {
		iniFile=iniFile1;
	}
	
	/**
	 * Static delegation to the shared ini file, which must be set by a constructor or setIniFile
	 * first.
	 */
	public static String replaceDirs(String s) {
		return iniFile.replaceDirs(s);
	}
	
	public static String replaceInternalValues(String s) {
		
		// When curtask is set, "%task%" becomes "curproject.curtask" or just curtask, e.g.
		// "P1.base"; the ini file then replaces the remaining placeholders.
		if (iniFile.getProperty("curtask") != null) {
			String curProject = iniFile.getProperty("curproject");
			if ((curProject!=null) && !curProject.isEmpty())
				s=s.replace("%task%", curProject+"."+iniFile.getProperty("curtask"));
			else
				s=s.replace("%task%", iniFile.getProperty("curtask"));
		}
		return iniFile.replaceInternalValues(s);
	}


}
