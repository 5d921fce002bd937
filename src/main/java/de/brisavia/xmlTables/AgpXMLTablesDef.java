package de.brisavia.xmlTables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The table definitions of an XML file (the file the task key xmlTableDef names; ParsedTask
 * hands it on as tableDefForTask). The file reads:
 * 
 * <pre>
 * &lt;xmlTables&gt;
 *   &lt;dims region="0" product="1" year="2"/&gt;             cube dimension of each table dimension
 *   &lt;regions&gt;&lt;item key="DE" name="Germany" sel="ALL,EU"/&gt;...&lt;/regions&gt;
 *   &lt;activities&gt;, &lt;products&gt;, &lt;dim5s&gt; ... &lt;dim9s&gt;  items of the other dimensions
 *   &lt;selgroups&gt;&lt;item key="EU" name="European Union"/&gt;&lt;/selgroups&gt;
 *   &lt;positions&gt;&lt;item key="A" x="0" y="1" xText=".." yText=".."/&gt;&lt;/positions&gt;  (Markov graph)
 *   &lt;table Name="Production" Theme="Crops" subTheme="" itemDim="product" regionSel="EU" yearSel="FROMDATACUBE"&gt;
 *     &lt;item key="WHEA" name="Wheat" Unit="1000 t" eval="x/1000" .../&gt;
 *   &lt;/table&gt;
 * &lt;/xmlTables&gt;
 * </pre>
 * 
 * Attributes may also be written as child elements (&lt;sel&gt;EU&lt;/sel&gt;). The table
 * dimensions are 0 region, 1 activity, 2 product, 3 year, 4 scen, 5..9 dim5..dim9; a dimension
 * not in the cube is -1. The ini keys cur&lt;Region|Activity|Product|Year|Scen|Dim5..Dim9&gt;Dim
 * and ...DimName that ParsedTask.putDimsToIniFile writes override the file's &lt;dims&gt;.
 */
public class AgpXMLTablesDef {

	/** Names of the table dimensions 0..9, as used in the file's attributes */
	public static final String[] DIMNAMES = { "region", "activity", "product", "year", "scen", "dim5", "dim6",
			"dim7", "dim8", "dim9" };

	/** Names of the table dimensions in the ini keys cur&lt;name&gt;Dim */
	private static final String[] ININAMES = { "Region", "Activity", "Product", "Year", "Scen", "Dim5", "Dim6",
			"Dim7", "Dim8", "Dim9" };

	/** Elements holding the item lists of the dimensions (-: none) */
	private static final String[] LISTNAMES = { "regions", "activities", "products", "-", "-", "dim5s", "dim6s",
			"dim7s", "dim8s", "dim9s" };

	private int[] dims = new int[DIMNAMES.length];
	private String[] dimNames = { "Region", "Activity", "Product", "Year", "Scenario", "Dim5", "Dim6", "Dim7",
			"Dim8", "Dim9" };

	@SuppressWarnings("unchecked")
	private ArrayList<AgpXMLItem>[] lists = new ArrayList[DIMNAMES.length];
	@SuppressWarnings("unchecked")
	private Hashtable<String, Integer>[] hashes = new Hashtable[DIMNAMES.length];

	private ArrayList<AgpXMLItem> selgroups = new ArrayList<AgpXMLItem>();
	private Hashtable<String, AgpXMLItem> positions = new Hashtable<String, AgpXMLItem>();

	private ArrayList<AgpXMLTableDef> tables = new ArrayList<AgpXMLTableDef>();

	private boolean useSortedCodeList = false;

	private String fileName;

	/**
	 * Reads the definition file.
	 * 
	 * @param fileName
	 *            the XML file
	 * @throws IOException
	 *             if the file cannot be read or is not well-formed
	 */
	public AgpXMLTablesDef(String fileName) throws IOException {
		this(fileName, null);
	}

	/**
	 * Reads the definition file and takes the dimensions of the current task from the ini.
	 * 
	 * @param fileName
	 *            the XML file
	 * @param ini
	 *            the ini with the keys cur...Dim (may be null)
	 * @throws IOException
	 *             if the file cannot be read or is not well-formed
	 */
	public AgpXMLTablesDef(String fileName, Properties ini) throws IOException {
		this.fileName = fileName;
		for (int i = 0; i < DIMNAMES.length; i++) {
			dims[i] = -1;
			lists[i] = new ArrayList<AgpXMLItem>();
			hashes[i] = new Hashtable<String, Integer>();
		}
		read(new File(fileName));
		if (ini != null)
			setDims(ini);
	}

	/**
	 * Parses the file with DOM; external entities are not resolved.
	 */
	private void read(File file) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setExpandEntityReferences(false);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(file);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("XML table definition " + file + ": " + e.getMessage(), e);
		}
		NodeList children = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element))
				continue;
			Element e = (Element) children.item(i);
			String tag = e.getTagName();
			if (tag.equalsIgnoreCase("table")) {
				AgpXMLTableDef table = new AgpXMLTableDef(this);
				for (Element child : elements(e)) {
					if (child.getTagName().equalsIgnoreCase("item"))
						table.addItem(readItem(child));
					else
						table.put(child.getTagName(), child.getTextContent());
				}
				NamedNodeMap atts = e.getAttributes();
				for (int j = 0; j < atts.getLength(); j++)
					table.put(atts.item(j).getNodeName(), atts.item(j).getNodeValue());
				tables.add(table);
			} else if (tag.equalsIgnoreCase("dims")) {
				AgpXMLItem d = readItem(e);
				for (int iDim = 0; iDim < DIMNAMES.length; iDim++) {
					String s = d.get(DIMNAMES[iDim]);
					if (s != null && !s.trim().isEmpty())
						dims[iDim] = Integer.parseInt(s.trim());
					s = d.get(DIMNAMES[iDim] + "Name");
					if (s != null)
						dimNames[iDim] = s;
				}
			} else if (tag.equalsIgnoreCase("selgroups")) {
				for (Element child : elements(e))
					selgroups.add(readItem(child));
			} else if (tag.equalsIgnoreCase("positions")) {
				for (Element child : elements(e)) {
					AgpXMLItem item = readItem(child);
					positions.put(item.getBlank("key"), item);
				}
			} else {
				for (int iDim = 0; iDim < LISTNAMES.length; iDim++) {
					if (tag.equalsIgnoreCase(LISTNAMES[iDim])) {
						for (Element child : elements(e)) {
							AgpXMLItem item = readItem(child);
							hashes[iDim].put(item.getBlank("key"), lists[iDim].size());
							lists[iDim].add(item);
						}
					}
				}
			}
		}
	}

	/**
	 * @return the child elements of e
	 */
	private static ArrayList<Element> elements(Element e) {
		ArrayList<Element> result = new ArrayList<Element>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
				result.add((Element) nl.item(i));
		}
		return result;
	}

	/**
	 * An item from the attributes and the simple child elements of e.
	 */
	private static AgpXMLItem readItem(Element e) {
		AgpXMLItem item = new AgpXMLItem();
		NamedNodeMap atts = e.getAttributes();
		for (int j = 0; j < atts.getLength(); j++)
			item.put(atts.item(j).getNodeName(), atts.item(j).getNodeValue());
		for (Element child : elements(e))
			item.put(child.getTagName(), child.getTextContent());
		return item;
	}

	/**
	 * Takes the cube dimension of each table dimension from the ini keys cur&lt;Name&gt;Dim (e.g.
	 * curRegionDim=0, -1 for none) and their headers from cur&lt;Name&gt;DimName, where given.
	 * When the ini's nDim is 0 (the task names no dimensions) the dimensions of the file stay.
	 * 
	 * @param ini
	 *            the ini of the GUI
	 */
	public void setDims(Properties ini) {
		// a task without dimension keys (nDim 0) keeps the file's dimensions
		String nDim = iniValue(ini, "nDim");
		boolean taskHasDims = nDim == null || !nDim.trim().equals("0");
		for (int iDim = 0; iDim < ININAMES.length; iDim++) {
			String s = iniValue(ini, "cur" + ININAMES[iDim] + "Dim");
			if (taskHasDims && s != null && !s.trim().isEmpty()) {
				try {
					dims[iDim] = Integer.parseInt(s.trim());
				} catch (NumberFormatException e) {
					System.out.println("XML tables: cur" + ININAMES[iDim] + "Dim is not a number: " + s);
				}
			}
			s = iniValue(ini, "cur" + ININAMES[iDim] + "DimName");
			if (s != null && !s.isEmpty())
				dimNames[iDim] = s;
		}
	}

	private static String iniValue(Properties ini, String key) {
		String s = ini.getProperty(key);
		if (s == null)
			s = ini.getProperty(key.toLowerCase());
		return s;
	}

	/**
	 * @param tableDim
	 *            table dimension 0..9
	 * @param cubeDim
	 *            the cube dimension holding it, -1 for none
	 */
	public void setDim(int tableDim, int cubeDim) {
		dims[tableDim] = cubeDim;
	}

	/**
	 * @param tableDim
	 *            table dimension 0 region, 1 activity, 2 product, 3 year, 4 scen, 5..9
	 * @return the cube dimension holding it, -1 if none
	 */
	public int getDim(int tableDim) {
		if (tableDim < 0 || tableDim >= dims.length)
			return -1;
		return dims[tableDim];
	}

	/**
	 * @return the header of table dimension tableDim used when a table gives none
	 */
	public String getDimName(int tableDim) {
		return dimNames[tableDim];
	}

	/**
	 * @return the file read
	 */
	public String getFileName() {
		return fileName;
	}

	public AgpXMLTableDef[] getXMLTables() {
		return tables.toArray(new AgpXMLTableDef[0]);
	}

	/**
	 * @return the names (attribute Name) of the tables in the order of the file
	 */
	public String[] getTableNames() {
		String[] names = new String[tables.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = tables.get(i).getBlank("Name");
		return names;
	}

	public String getTableName(int iTable) {
		return tables.get(iTable).getBlank("Name");
	}

	/**
	 * @return the position of the table called name, -1 if there is none
	 */
	public int getTablePos(String name) {
		for (int i = 0; i < tables.size(); i++) {
			if (tables.get(i).getBlank("Name").equals(name))
				return i;
		}
		return -1;
	}

	/**
	 * @return the themes of the tables, each once, in the order of the file
	 */
	public ArrayList<String> getThemes() {
		ArrayList<String> themes = new ArrayList<String>();
		for (AgpXMLTableDef t : tables) {
			if (!themes.contains(t.getBlank("Theme")))
				themes.add(t.getBlank("Theme"));
		}
		return themes;
	}

	/**
	 * @return the sub-themes of the tables of a theme, each once ("" for tables without one)
	 */
	public ArrayList<String> getSubThemes(String theme) {
		ArrayList<String> subThemes = new ArrayList<String>();
		for (AgpXMLTableDef t : tables) {
			if (t.getBlank("Theme").equals(theme) && !subThemes.contains(t.getBlank("subTheme")))
				subThemes.add(t.getBlank("subTheme"));
		}
		return subThemes;
	}

	/**
	 * @return the attribute of table iTable, "" if it has none
	 */
	public String get(int iTable, String key) {
		return tables.get(iTable).getBlank(key);
	}

	public ArrayList<AgpXMLItem> getRegions() {
		return lists[0];
	}

	public ArrayList<AgpXMLItem> getActivities() {
		return lists[1];
	}

	public ArrayList<AgpXMLItem> getProducts() {
		return lists[2];
	}

	public ArrayList<AgpXMLItem> getDim5s() {
		return lists[5];
	}

	public ArrayList<AgpXMLItem> getDim6s() {
		return lists[6];
	}

	public ArrayList<AgpXMLItem> getDim7s() {
		return lists[7];
	}

	public ArrayList<AgpXMLItem> getDim8s() {
		return lists[8];
	}

	public ArrayList<AgpXMLItem> getDim9s() {
		return lists[9];
	}

	/**
	 * @return key to position in getRegions()
	 */
	public Hashtable<String, Integer> getRegionsHash() {
		return hashes[0];
	}

	public Hashtable<String, Integer> getActivitiesHash() {
		return hashes[1];
	}

	public Hashtable<String, Integer> getProductsHash() {
		return hashes[2];
	}

	public Hashtable<String, Integer> getDim5sHash() {
		return hashes[5];
	}

	public Hashtable<String, Integer> getDim6sHash() {
		return hashes[6];
	}

	public Hashtable<String, Integer> getDim7sHash() {
		return hashes[7];
	}

	public Hashtable<String, Integer> getDim8sHash() {
		return hashes[8];
	}

	public Hashtable<String, Integer> getDim9sHash() {
		return hashes[9];
	}

	/**
	 * @return true if the items are placed in sorted order, without the aggregates first
	 */
	public boolean getUseSortedCodeList() {
		return useSortedCodeList;
	}

	public void setUseSortedCodeList(boolean useSortedCodeList) {
		this.useSortedCodeList = useSortedCodeList;
	}

	/**
	 * @return the selection groups (key and name), used by the filter dialog
	 */
	public ArrayList<AgpXMLItem> getSelgroup() {
		return selgroups;
	}

	/**
	 * @return the column of label in the Markov graph, -1 if it has none
	 */
	public Integer getXPos(String label) {
		return position(label, "x");
	}

	/**
	 * @return the row of label in the Markov graph, -1 if it has none
	 */
	public Integer getYPos(String label) {
		return position(label, "y");
	}

	private Integer position(String label, String att) {
		AgpXMLItem item = positions.get(label);
		if (item == null)
			return -1;
		try {
			return Integer.parseInt(item.getBlank(att).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @return the text drawn for label on the x axis: xText, else name, else the label
	 */
	public String getXString(String label) {
		return positionText(label, "xText");
	}

	/**
	 * @return the text drawn for label on the y axis: yText, else name, else the label
	 */
	public String getYString(String label) {
		return positionText(label, "yText");
	}

	private String positionText(String label, String att) {
		AgpXMLItem item = positions.get(label);
		if (item == null)
			return label;
		if (!item.getBlank(att).isEmpty())
			return item.getBlank(att);
		if (!item.getBlank("name").isEmpty())
			return item.getBlank("name");
		return label;
	}
}
