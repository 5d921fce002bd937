/*
 * Reads component definitions from the properties of an ini file, turns each one into a
 * ParsedComponent, and keeps only those that fit the current task and user level. It then lays
 * them out in a tabbed pane made of nested wrap-layout and grid-bag panels. buildComponents must
 * run before buildTabbedPane, because the second walks the list the first fills and also sets up
 * the trigger bookkeeping that propertyChange reads. Values are read from and written to the ini
 * file under a prefix made of the current project and, when specificSettingsPerTask is ON, the
 * task. The ini file sits in a static field, so every instance and the static helpers share the
 * last one passed in.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class ComponentParser  implements PropertyChangeListener {
	/**
	 * Static, so the constructor or setIniFile of any instance replaces the file seen by all
	 * instances and by replaceDirs and replaceInternalValues.
	 */
	private static AgpCapriIniFile iniFile;
	
	private boolean useOnOff = false;
	
	/**
	 * Passed to every ParsedComponent built here; it becomes true when a useSpread key exists at
	 * all, whatever its value.
	 */
	private boolean spread=false;
	
	/**
	 * Also sets the font on ParsedComponent through a static call, so it affects every parsed
	 * component; call it before building, since both build methods apply the stored font.
	 */
	public void setFont(Font f){
		this.font=f;
		ParsedComponent.setFont(f);
	}
	public boolean isUseOnOff() {
		return useOnOff;
	}
	public void setUseOnOff(boolean useOnOff) {
		this.useOnOff = useOnOff;
	}

	private String task;
	
	private Font font;
	
	/**
	 * useOnOff becomes true only for a value equal to "true" ignoring case, while the mere
	 * presence of useSpread is enough.
	 */
	public ComponentParser(AgpCapriIniFile ini) {
		iniFile = ini;
		myComponents=new Vector<ParsedComponent>();
		if (iniFile.getProperty("useSpread")!=null) spread=true;
		ParsedComponent.setEditor(iniFile.getProperty("editor"));
		String onOff = iniFile.getProperty("useOnOff");
		if ((onOff!=null)&&(onOff.toLowerCase().equals("true"))) setUseOnOff(true);
	}
	public String getTask() {
		return task;
	}
	public void setTask(String task) {
		this.task = task;
	}
	
	private Vector<ParsedComponent> myComponents;
	
	public Iterator<ParsedComponent> getParsedCompontents(){
		return myComponents.iterator();
	}
	
	/**
	 * Linear search, comparing gamsName ignoring case; only the first match is updated, and a name
	 * that matches nothing is silently ignored.
	 */
	public void setValue(String gamsName, String val){
		   Iterator<ParsedComponent> iterator = myComponents.iterator();
		   ParsedComponent pc;
		   do{
			   if(!iterator.hasNext()) return;
			   pc = iterator.next();
		   }while(!pc.getGamsName().toLowerCase().equals(gamsName.toLowerCase()));
		   pc.setValue(val);
	}	
	
	
	/**
	 * Returns null both when no component matches and when the matched component holds no value,
	 * so callers can't tell the two apart.
	 */
	public String getValue(String gamsName){
		   Iterator<ParsedComponent> iterator = myComponents.iterator();
		   ParsedComponent pc;
		   do{
			   if(!iterator.hasNext()) return null;
			   pc = iterator.next();
		   }while((!pc.getGamsName().toLowerCase().equals(gamsName.toLowerCase())));
		   return pc.getValue();
	}
	/**
	 * Compares titles with all spaces removed and case ignored, so "Max Iter" finds a component
	 * titled "maxiter"; the first match wins.
	 */
	public ParsedComponent getComponent(String title){
		Iterator<ParsedComponent> iterator = myComponents.iterator();
		ParsedComponent pc;
		do{
			  if(!iterator.hasNext()) return null;
			  pc = iterator.next();
		}while((!pc.getTitle().replace(" ", "").toLowerCase().equals(title.replace(" ", "").toLowerCase())));
		return pc;
	}
	/**
	 * Starts at cell (0,0) with fill in both directions; a fresh set is made whenever a new grid
	 * panel starts, so row and column counting restart there.
	 */
	private GridBagConstraints generateGridBagConstraints(){
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor=GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		return c;
	}
	
	public void buildComponents(String task, Color backgroundColor) {
		this.buildComponents(task, backgroundColor, false);
	}
	
	public void buildComponents(String task, Color backgroundColor, boolean allTasks) {
		this.buildComponents(task, backgroundColor, allTasks, true);
	}
	
	/**
	 * Returns one array per titled input component, sorted by property key: [title, original
	 * default, default, control]. Separators, panels and tabs are skipped. Element 3 stays null
	 * unless full is true, and with a name the entry name+"."+title overrides element 2.
	 * Exceptions from building the control are swallowed, and the entry is still added.
	 */
	public Iterator<Object[]> getAllTitlesAndDefaults(String name, boolean full){
		Vector<ParsedComponent> components = new Vector<ParsedComponent>();
		Vector<Object[]> titles= new Vector<Object[]>();
		
		for (String key : iniFile.stringPropertyNames()){
			String s = iniFile.getProperty(key, false);
			ParsedComponent pc = new ParsedComponent(key, s, spread);
			if((pc.getType() != null)&&
			   (!pc.getType().equals("separator")) && 
			   (!pc.getType().equals("panel")) && 
			   (!pc.getType().equals("tab"))&&
			   (!pc.getTitle().isEmpty())){
				components.add(new ParsedComponent(key, s, spread));
			}
		}
		Collections.sort(components, new Comparator<ParsedComponent>() {
			@Override
			public int compare(ParsedComponent o1, ParsedComponent o2) {   
				return o1.getPropKey().compareTo(o2.getPropKey());
			}});
		for(ParsedComponent pc : components ){
			if (!pc.getTitle().isEmpty()){
				Object[] title_default = new Object[4];
				title_default[0] = pc.getTitle();
				title_default[1] = pc.getOriDefaultValue();
				title_default[2] = pc.getDefaultValue();
				if (full){
					try {
						pc.generateComponent();
						JComponent myComponent = pc.getControl();
						title_default[3] = myComponent;
						if (name!=null){
							String newDefault = iniFile.getProperty(name+"."+pc.getTitle());
							if (newDefault!=null) title_default[2] = newDefault;
						}
					} catch (Exception e) {
					}
				}
				titles.add(title_default);
			}
		}
		return titles.iterator();
	}
	
	/**
	 * Rebuilds the component list from scratch and clears it first, so earlier components and
	 * their listeners are dropped from the list.
	 */
	public void buildComponents(String task, Color backgroundColor, boolean allTasks, boolean loadProp) {
		myComponents.clear();
		// A missing or empty userType counts as "all".
		String userLevl = iniFile.getProperty("userType");
		if (userLevl == null) {
			userLevl = "all";
		} else if (userLevl.isEmpty()) {
			userLevl = "all";
		}
		
		// An empty curproject counts as no project, which turns off the default rewriting below.
		String curProject = iniFile.getProperty("curproject");
		if (curProject!=null){
			if (curProject.isEmpty()) curProject=null;
		}
		// Matches keys that end in c or C followed by digits, such as "x.c01".
		String patternStr = "[Cc][0-9]+$";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher;
		for (String key : iniFile.stringPropertyNames()){
			String s = iniFile.getProperty(key, false);
			if (curProject!=null){
				//Look for keys like c01, c02, ...:
				matcher = pattern.matcher(key);
				// Rewrites the definition so a project-specific entry replaces the default and the
				// original is kept as oridefaultvalue. For s="title=Steps;value=5" with project p1
				// and p1.Steps=7, the result is "title=Steps;oridefaultvalue=5;value=7;". Keys are
				// lowercased, tokens without "=" are kept as they are, and value is replaced only
				// when it comes after title.
				if (matcher.find()){
					String[] valuePairs = s.split(";");
					String newDefault=null;
					String iniString = "";
					for (String tok:valuePairs){
						int index = tok.indexOf("=");
						if (index!=-1){
							String prop = tok.substring(0, index).toLowerCase();
							String value = tok.substring(index+1);
							if (prop.equals("title")){
								newDefault = iniFile.getProperty(curProject+"."+value);
							}else if((prop.equals("value"))&&(newDefault!=null)){
								iniString+="oridefaultvalue="+value+";";
								value = newDefault; 
							}
							iniString+=prop+"="+value+";";
						}else{
							iniString+=tok+";";
						}
					}
					s = iniString;
				}
			}
			ParsedComponent pc = new ParsedComponent(key, s, spread);
			
			// A component is kept when it has a type, its tasks include "all" or this task (or
			// allTasks is set), and its user levels include "all" or the current level ignoring
			// case; a debugger level passes every level check.
			if (
				(pc.getType()!=null)&&
				((pc.getTasks().contains("all"))||(pc.getTasks().contains(task))||(allTasks))&&
				((pc.getUserLevlsString().contains("all"))||
				(pc.getUserLevlsString().toLowerCase().contains(userLevl.toLowerCase()))||
				(userLevl.toLowerCase().equals("debugger")))
			){
				String prop = pc.getPropertiesForUserLevl(userLevl);				
				String valueString=null;
				// Saved values load only for components that are neither hidden nor disabled. The
				// lookup tries prefix+title first and then the bare title: with project p1, task
				// t2 and ON, that is "p1.t2.Steps" and then "Steps".
				if ((loadProp)&&!(prop.contains("hide"))&&!(prop.contains("disable"))&&!(pc.isDisable())){
					String prefix = "";
					String project = iniFile.getProperty("curProject");
					if ((project != null)&&(!project.isEmpty())) prefix+=project+".";
					if ((task != null) && (iniFile.getProperty("specificSettingsPerTask").equals("ON"))) prefix+=task+".";
					valueString = iniFile.getProperty(prefix+pc.getTitle());
					if (valueString == null) valueString = iniFile.getProperty(pc.getTitle());
				}
				if (valueString != null) pc.setValue(valueString);
				
				JComponent comp = pc.generateComponent();
				// A component that yields no control is left out of the list entirely.
				if (comp==null) continue;
				if ((prop.contains("hide"))) comp.setVisible(false);
				if ((prop.contains("disable"))) comp.setEnabled(false);
				// Registers this parser so that every value change reaches propertyChange, which
				// writes it back to the ini file.
				pc.addPropertyChangeListener(this);			
				comp.setBackground(backgroundColor);
				GuiHelperFunctions.setRenderingHints(comp);
				comp.setFont(font);
				// The font is pushed only one level down, to direct children.
				for(int i=0; i< comp.getComponentCount(); i++){
					comp.getComponent(i).setFont(font);
				}
				myComponents.add(pc);
			}
		}
		// Sorts by property key as a plain string, which fixes the layout order; "c10" sorts
		// before "c2".
		Collections.sort(myComponents, new Comparator<ParsedComponent>() {
			@Override
			public int compare(ParsedComponent o1, ParsedComponent o2) {   
				return o1.getPropKey().compareTo(o2.getPropKey());
			}});
	}

	private boolean useGradientPanel = true;
	public void setUseTitledBorder(boolean useTitledBorder) {
		this.useTitledBorder = useTitledBorder;
	}
	public void setUseGradientPanel(boolean useGradientPanel) {
		this.useGradientPanel = useGradientPanel;
	}
	
	/**
	 * The grid and flow panels built below are JJPanels; returning baseline 0 with a constant
	 * ascent lets the baseline-aligned wrap layout line them up by their top edges.
	 */
	private boolean useTitledBorder = true;
	private HashSet<String> triggers;
	private Vector<ParsedComponent> triggeredComponents;
	private Vector<JComponent> triggeredJComponents;
	
	private class JJPanel extends JPanel{
		
		private static final long serialVersionUID = 1L;

		public BaselineResizeBehavior getBaselineResizeBehavior() {
			return BaselineResizeBehavior.CONSTANT_ASCENT;
		}
		
		public int getBaseline(int width, int height) {
			return 0;
		}
	}
	
	/**
	 * Kept so that propertyChange can enable or disable tabs after the build.
	 */
	private JTabbedPane myTabbedPane=null;
	/**
	 * Empties the given pane and refills it from the list built by buildComponents. Each tab,
	 * separator or panel entry opens a new container, and ordinary components fill grid rows
	 * according to their order values.
	 */
	public void buildTabbedPane(String toolName, JTabbedPane tabbedPane, String task, Color backgroundColor) {
		myTabbedPane=tabbedPane;
		myTabbedPane.setFont(font);
		myTabbedPane.updateUI();
		myTabbedPane.removeAll();
		//All components will be added to the highest level component, a JGradientPanel:
		//If we dont want the gradient we could also use a normal JPanel here:
		JPanel inputPanel= useGradientPanel?new JGradientPanel():new JPanel();
		inputPanel.setBackground(backgroundColor);
		//We will use a FlowLayout to align the JComponents:
		WrapLayout flowLayout = new WrapLayout();
		flowLayout.setHgap(10);
		flowLayout.setVgap(10);
        flowLayout.setAlignOnBaseline(true);
  		inputPanel.setLayout(flowLayout);
		GuiHelperFunctions.setRenderingHints(inputPanel);
		
		JJPanel flowPanel=null;		
		//Within the rows created by the FlowLayout, a GridBagLayout will be used
		//to align the JComponents:	
		JJPanel gridBagPanel = new JJPanel();
		gridBagPanel.setOpaque(false);
		gridBagPanel.setFont(font);
  		
		if(useTitledBorder)
			inputPanel.setBorder(new AgpGrayTitledBorder(toolName+" settings", font));
		inputPanel.setBackground(backgroundColor);
		inputPanel.setFont(font);
		inputPanel.add(gridBagPanel);
		tabbedPane.setFont(font);
		gridBagPanel.setLayout(new GridBagLayout());
		JComponent lastComponent=null;
		
		GridBagConstraints c = generateGridBagConstraints();
		
        // With -1, a first component of order 0 counts as continuing the current row, and any
        // larger order starts a new row.
        int lastOrder =  -1;
	    String userLevl = iniFile.getProperty("userType");
	    if (userLevl == null) {
	      userLevl = "all";
	    } else if (userLevl.isEmpty()) {
	      userLevl = "all";
	    }
	    // Parallel lists: entry i of triggeredJComponents belongs to entry i of
	    // triggeredComponents, and propertyChange walks them together by index.
	    triggeredComponents = new Vector<ParsedComponent>();
	    triggeredJComponents = new Vector<JComponent>();
	    triggers = new HashSet<String>();
	    
	    // All trigger names are gathered first so that propertyChange can ignore events from
	    // properties nobody depends on.
	    for(ParsedComponent pc: myComponents){
	    	if (pc.getTriggers() != null) triggers.addAll(pc.getTriggers());
	    }
	    
	    for(ParsedComponent pc: myComponents){
	      String prop = pc.getPropertiesForUserLevl(userLevl);
	      
	      // Skips components hidden for this level (debuggers still see them) and those styled
	      // visible=false.
	      if ((((prop.contains("hide")) && (!userLevl.toLowerCase().equals("debugger")))) || ((pc.getStyle("visible") != null) &&(pc.getStyle("visible").equals("false")))) {
	        continue;
	      }
	      
	      // A tab entry starts a new page; it reuses the same WrapLayout object and resets the
	      // grid, flow and last-component state.
	      if (pc.getType().equals("tab")){
	    	if (pc.isUseAgpComponents()){
	          myTabbedPane.setForeground(AgpGUIColors.darkBlue);
	          myTabbedPane.setFont(tabbedPane.getFont().deriveFont(Font.BOLD));
	        }
	        inputPanel=(JPanel) pc.generateComponent();
	        if(useTitledBorder)
	      	  inputPanel.setBorder(new AgpGrayTitledBorder(toolName+" "+pc.getTitle(), font));
	        inputPanel.setBackground(backgroundColor);
			inputPanel.setLayout(flowLayout);
			inputPanel.setFont(font);
			inputPanel.setName("inputPanel_" + pc.getTitle());
			GuiHelperFunctions.setRenderingHints(inputPanel);
	
			flowPanel=null;
			c = generateGridBagConstraints();
			gridBagPanel = new JJPanel();
			gridBagPanel.setOpaque(false);
			gridBagPanel.setFont(font);
			gridBagPanel.setLayout(new GridBagLayout());
			inputPanel.add(gridBagPanel);
			myTabbedPane.addTab(pc.getTitle(), inputPanel);
			int iTab= myTabbedPane.indexOfTab(pc.getTitle());
			if (pc.getTriggers()!=null){
				// The pane itself is stored to keep the lists parallel, because tabs are later
				// found again by their title.
				triggeredJComponents.add(tabbedPane);
				triggeredComponents.add(pc);
				String check = pc.checkDependencies(this);
				boolean enabled = check.contains("on");
				// "on" enables the tab, and "invisible" inverts this, so a check of "invisible on"
				// disables it.
				if (check.contains("invisible")) enabled=!enabled;
				myTabbedPane.setEnabledAt(iTab,enabled);
			}
			lastComponent=null;
	      }else if ((pc.getType().equals("separator")) && ((pc.getStyle("border") == null) ||(!pc.getStyle("border").equals("none")))) {
	          JJPanel sepBorderLayoutPanel = new JJPanel();
	          sepBorderLayoutPanel.setLayout(new BorderLayout());
	          sepBorderLayoutPanel.setOpaque(false);
	          sepBorderLayoutPanel.setFont(font);
	          sepBorderLayoutPanel.setName("sepBorder_" + pc.getTitle());
	          GuiHelperFunctions.setRenderingHints(sepBorderLayoutPanel);
	          inputPanel.add(sepBorderLayoutPanel);
	          JComponent comp = pc.generateComponent();
	          sepBorderLayoutPanel.add("North", comp);
	          // Without samecolumn, the separator heads a new flow panel and grid, so the
	          // following components sit under it. With samecolumn, it is added as a full-width
	          // row of the current grid; gridwidth 0 equals REMAINDER, and adding it there takes
	          // it out of inputPanel, because a Swing component has only one parent.
	          if (pc.getStyle("samecolumn") == null) {
	            flowPanel = new JJPanel();
	            flowPanel.setLayout(new WrapLayout());
	            flowPanel.setBackground(backgroundColor);
	            flowPanel.setOpaque(false);
	            flowPanel.setFont(font);
	            flowPanel.setName("sepFlow_" + pc.getTitle());
	            sepBorderLayoutPanel.add("Center", flowPanel);
	            GuiHelperFunctions.setRenderingHints(flowPanel);
	            
	            c = generateGridBagConstraints();
	            gridBagPanel = new JJPanel();
	            gridBagPanel.setOpaque(false);
	            gridBagPanel.setFont(font);
	            gridBagPanel.setLayout(new GridBagLayout());
	            flowPanel.add(gridBagPanel);
	          } else {
	            c.gridwidth = 0;
	            c.gridx = 0;
	            c.gridy += 1;
	            gridBagPanel.add(sepBorderLayoutPanel, c);
	          } 
	          if (pc.getTriggers()!=null){
	  			triggeredJComponents.add(comp);
	  			triggeredComponents.add(pc);
	  			pc.processCheck(pc.checkDependencies(this));
	  		  }      
	          lastComponent = null;
	      }else if (pc.getType().equals("panel")) {
	        gridBagPanel = new JJPanel();
	        gridBagPanel.setOpaque(false);
	        gridBagPanel.setFont(font);
	        gridBagPanel.setLayout(new GridBagLayout());
	        gridBagPanel.setName(pc.getTitle());
	        if (flowPanel == null) {
	          inputPanel.add(gridBagPanel);
	        } else {
	          flowPanel.add(gridBagPanel);
	        } 
	        c = generateGridBagConstraints();
	        if (pc.getTriggers()!=null){
	  			triggeredJComponents.add(gridBagPanel);
	  			triggeredComponents.add(pc);
	  			String check = pc.checkDependencies(this);
				// A check mentioning "visible" toggles visibility; any other check toggles
				// enablement.
				if (check.contains("visible")) gridBagPanel.setVisible(check.contains("on")); else gridBagPanel.setEnabled(check.contains("on"));
	  		  } 
	        lastComponent = null;
	      }else{	      
	      JComponent comp = pc.generateComponent();
	      if (pc.getTriggers()!=null){
	    	triggeredComponents.add(pc);
			// The stored control is read back after generateComponent, and that is the one laid
			// out and tracked.
			comp = pc.getMyComponent();
			triggeredJComponents.add(comp);
			pc.processCheck(pc.checkDependencies(this));
		  }
		  pc.addPropertyChangeListener(this);		  
		  // A debugger level forces every ordinary control visible and enabled, overriding the
		  // dependency checks above.
		  if (userLevl.toLowerCase().equals("debugger")) pc.getControl().setVisible(true);		  
		  if (userLevl.toLowerCase().equals("debugger")) pc.getControl().setEnabled(true);
		  
		  //Setup constraints for the component:
		  c.gridwidth = GridBagConstraints.REMAINDER;
		  
		  //Anchor follows the component's vertical alignment; west-anchored components are not stretched
		  c.anchor = pc.getVAlignment();
		  c.fill = GridBagConstraints.BOTH;
		  
		  if(c.anchor == GridBagConstraints.WEST) c.fill = GridBagConstraints.NONE;  
		  if(pc.isUseAgpComponents()){ c.fill = GridBagConstraints.NONE; c.anchor=GridBagConstraints.WEST; }
		  // An order of -1 without sameLine always starts a new row.
		  if((pc.getOrder()==-1) && (!pc.isSameLine())){
			  c.gridx=0;
		  }else{
			  int order = pc.getOrder();
			  int diff = order - lastOrder;
			  //A gap in the order starts a new row, otherwise the component joins the current row
			  if ((Math.abs(diff)>1) && (!pc.isSameLine())){
				  c.gridx = 0;
				  lastComponent = null;
			  }else{
				  // The previous control was added spanning the rest of the row, so it is re-added
				  // with width 1 to make room for the new column.
				  if(lastComponent!=null) {
					  	gridBagPanel.remove(lastComponent);				  	
					  	c.gridwidth=1;
					  	// Integer division: the weight is 1 in column 0 and 0 in every later
					  	// column.
					  	c.weightx=1/(c.gridx+1);
						gridBagPanel.add(lastComponent, c);
				  }
				  c.weightx=1/(c.gridx+1);
				  c.gridx++;
				  c.gridwidth=1;
			  }
			  lastOrder = pc.getOrder();
		  }
		  
		  // Column 0 means a new row; since gridy starts at 0, the first row lands at 1.
		  if (c.gridx==0){
			  c.gridy++;
		  }
		  
		  gridBagPanel.add(comp, c);
		  lastComponent = comp;
		  pc.updateAv();
	      }
	    }
		// With no tab entries, the single page gets a "Settings" tab.
		if (tabbedPane.getTabCount()==0){
			tabbedPane.addTab("Settings", inputPanel);
		}
		// The pane's preferred size is taken before wrapping and is given to every scroll pane.
		Dimension d=tabbedPane.getPreferredSize();
		//Wrap the content of every enabled tab into a scroll pane
		for(int iTab=0; iTab<tabbedPane.getComponentCount(); iTab++){
			String title= tabbedPane.getTitleAt(iTab);
			if(tabbedPane.isEnabledAt(iTab)){
				int jTab=tabbedPane.indexOfTab(title);
				Component cc = tabbedPane.getComponentAt(jTab);
				if (!(cc instanceof JScrollPane)){
					if (cc!=null){
						JScrollPane scrollPane = new JScrollPane(cc, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
						scrollPane.setPreferredSize(d);
						tabbedPane.remove(cc);
						tabbedPane.insertTab(title, null, scrollPane, null, jTab);
						
					}
				}
			}
		}
		// There is always at least one tab at this point because of the fallback above.
		tabbedPane.setSelectedIndex(0);
	}
	
	/**
	 * Uses the same project/task prefix as the loading in buildComponents. With storeProperties
	 * set, each definition is also written back under its property key; null values are skipped,
	 * and the file is saved once at the end.
	 */
	public void storeSettings(boolean storeProperties){
		String prefix = "";
		String project = iniFile.getProperty("curProject");
		if ((project != null)&&(!project.isEmpty())) prefix+=project+".";
		if ((task != null)&& (iniFile.getProperty("specificSettingsPerTask").equals("ON"))) prefix+=task+".";
		for(ParsedComponent pc : myComponents){
			if (storeProperties) iniFile.setProperty(pc.getPropKey(), pc.generatePropertyValue());
			if (pc.getValue()==null) continue;
			iniFile.setProperty(prefix+pc.getTitle(), pc.getValue());
		}
		iniFile.saveIniFile();
	}	
	
	public void storeSettings(){
		storeSettings(true);		
	}
	/**
	 * The parser keeps the caller's vector itself, so later changes made by either side show up in
	 * both.
	 */
	public Vector<ParsedComponent> setMyComponents(Vector<ParsedComponent> parsedComponents) {
		myComponents=parsedComponents;
		return parsedComponents;
	}
	
	protected Vector<ParsedComponent> getMyComponents(){
		return myComponents;
	}
	
	/**
	 * Any trigger change re-evaluates every triggered component, not only those that depend on it.
	 * Every event, trigger or not, is written to the ini file.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		//Re-evaluate the dependent components when a trigger value changes
		if (triggers.contains(e.getPropertyName())){
			int pos=0;
			for(ParsedComponent pc : triggeredComponents){
				JComponent comp = triggeredJComponents.get(pos++);
				if (pc.getType().equals("tab")){
					int iTab = myTabbedPane.indexOfTab(pc.getTitle());
					if (iTab>-1) {
						String check = pc.checkDependencies(this);
						boolean enabled = check.contains("on");
						if (check.contains("invisible")) enabled=!enabled;
						myTabbedPane.setEnabledAt(iTab,enabled);
					}					
				}else{
					String check = pc.checkDependencies(this);		
					comp = pc.getMyComponent();
					// pos has already been advanced, so pos-1 is the current entry; the stored
					// control is refreshed in case the component swapped it.
					triggeredJComponents.set(pos-1, comp);
					pc.processCheck(check);
				}
			}
			myTabbedPane.updateUI();
		}
		// Overwrites the task field with curTask before building the same prefix used for loading
		// and storing.
		task=iniFile.getProperty("curTask");
		String prefix = "";
		String project = iniFile.getProperty("curProject");
		if ((project != null)&&(!project.isEmpty())) prefix+=project+".";
		if ((task != null)&& (iniFile.getProperty("specificSettingsPerTask").equals("ON"))) prefix+=task+".";
		iniFile.setProperty(prefix + e.getPropertyName(),e.getNewValue().toString());
		
	}
	
	public void setIniFile(AgpCapriIniFile ini){
		iniFile=ini;
	}
	
	/**
	 * Both static helpers use the shared ini file, so one must have been set by a constructor or
	 * by setIniFile.
	 */
	public static String replaceDirs(String s){
		return iniFile.replaceDirs(s);
	}
	
	/**
	 * With curtask set, %task% becomes "project.task" when a project is set (curproject p1 and
	 * curtask base give "p1.base"), and the plain task otherwise. Without curtask the placeholder
	 * is left as it is; the ini file's own replacements run afterwards in both cases.
	 */
	public static String replaceInternalValues(String s){
		if(iniFile.getProperty("curtask")!=null){
			String curProject= iniFile.getProperty("curproject");
			if(curProject!=null){
				if(!curProject.isEmpty()){
					s=s.replace("%task%",curProject+"."+iniFile.getProperty("curtask"));
				}else{
					s=s.replace("%task%",iniFile.getProperty("curtask"));
				}
			}else{
				s=s.replace("%task%",iniFile.getProperty("curtask"));
			}
		}
		return iniFile.replaceInternalValues(s);
	}
}
