/*
 * Fills an AgpDataCube's per-dimension item tables from an XML table definition: which cube
 * elements each table row or column maps to, and their names, keys, selections, disaggregations,
 * aggregation flags, links, tooltips, styles, nodes and edges. In check mode it only tests whether
 * the table would have any item in every dimension. check() first builds the table's item
 * dimension, then calls workForComplexDim for each other dimension present in the cube; both paths
 * end by appending statistic entries through addStatistics. The cube, table, check flag, language,
 * nItems and isEmpty are instance fields set by check() and read by workForComplexDim, so that
 * method only works inside a check() call.
 */
package de.brisavia.xmlTables;

import de.brisavia.tableView.AgpDataCube;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

public class AgpCheckXMLTables{

	/**
	 * Controls whether debugString is built and whether warnings are printed to standard output;
	 * the constructor overwrites this default.
	 */
	private boolean debug=true;
	/**
	 * Name, key, selection and disaggregation arrays are fetched from the cube in check() and
	 * indexed by data dimension, then item position; each dimension's row is replaced when that
	 * dimension is filled.
	 */
	private  String[][] itemNames;
	private String[][] itemKeys;

	private Vector<String>[][] itemSels;
	private Vector<String>[][] disAggs;

	/**
	 * Longest item name per data dimension, reset to 0 before a dimension is filled.
	 */
	private int[] itemsLen;

	/**
	 * One evaluator per item position of the item dimension, null where the XML item has no eval
	 * expression.
	 */
	private AgpEvalExpression[] itemEvaluators;


	public AgpCheckXMLTables(boolean debug){

		this.debug=debug;

	}

	/**
	 * Same as the four-argument check with no theme filter.
	 */
	public boolean check( AgpDataCube myAgpDataCube, AgpXMLTableDef curTable,
			boolean check){
		return check(myAgpDataCube, curTable, check, null);

	}

	/**
	 * When true, the second pass in workForComplexDim adds nothing, so only the aggregated items
	 * from the first pass remain, in every non-item dimension.
	 */
	private boolean returnOnlyAggregs=false;
	/**
	 * When true, workForComplexDim accepts only XML items whose aggreg attribute is non-empty.
	 */
	private boolean returnOnlyAggregsForRegions=false;
	private AgpDataCube myAgpDataCube;
	private AgpXMLTableDef curTable;
	/**
	 * True means count only: the item loops stop once one item is found, because they run only
	 * while nItems==0 or !check.
	 */
	private boolean check;

	/**
	 * Set when any dimension yields no items; check() returns its negation.
	 */
	private boolean isEmpty=false;
	private int nItems=0;
	private  String language;
	/**
	 * Becomes true at the first XML item without an aggreg value and is not reset between the two
	 * passes, so the second pass covers all items if any non-aggregated item was seen in the
	 * first.
	 */
	private boolean foundANotAggregItem;
	private  AgpXMLTablesDef xmlTablesDef;

	/**
	 * These four arrays serve workForComplexDim; check() declares local arrays with the same names
	 * for the item dimension.
	 */
	private int[] aggregs=null;



	private int[] styles = null;
	private String[] nodes = null;
	private String[] edges = null;
	/**
	 * Collects per-dimension messages that are printed only together with a skip warning.
	 */
	private String debugString=null;

	/**
	 *
	 * @param myAgpDataCube
	 * @param curTable
	 * @param check : true: no dataCube should be put back
	 * @param theme : for test purposes:
	 * @return
	 */

	public boolean check( AgpDataCube myAgpDataCube, AgpXMLTableDef curTable,
			boolean check, String theme){
		// The header is built first so that any later warning can be prefixed with the table name
		// and theme.
		if (debug){
			debugString="\nXMLTables check, curTable : '"+curTable.getBlank("Name")+"', theme : '"+theme+"'\n";
		}

		this.myAgpDataCube=myAgpDataCube;
		this.curTable=curTable;
		this.check=check;
		isEmpty=false;
		// Evaluators and table info are cleared before the theme test, so a table skipped for its
		// theme still leaves the cube reset.
		myAgpDataCube.setItemEvaluators(0,null);
		myAgpDataCube.resetTableInfo();
		// A theme given that does not contain the table's Theme text skips the table; isEmpty is
		// still false here, so false is returned.
		if (theme!=null&&!theme.contains(curTable.getBlank("Theme"))){
			return isEmpty;
		}
		language = myAgpDataCube.getLanguage();
		curTable.put("language",myAgpDataCube.getLanguage());
		xmlTablesDef = myAgpDataCube.getAgpXMLTablesDef();
		// getDim maps a table dimension number (0 region, 1 activity, 2 product, 3 year, 4
		// scenario, 5 to 9) to a cube dimension index; -1 means the cube lacks it.
		int regionDim = xmlTablesDef.getDim(0);
		int productDim = xmlTablesDef.getDim(2);
		int activityDim = xmlTablesDef.getDim(1);
		int yearDim = xmlTablesDef.getDim(3);
		int scenDim = xmlTablesDef.getDim(4);
		int dim5Dim = xmlTablesDef.getDim(5);
		int dim6Dim = xmlTablesDef.getDim(6);
		int dim7Dim = xmlTablesDef.getDim(7);
		int dim8Dim = xmlTablesDef.getDim(8);
		int dim9Dim = xmlTablesDef.getDim(9);
		ArrayList<AgpXMLItem> regions = xmlTablesDef.getRegions();
		ArrayList<AgpXMLItem> products = xmlTablesDef.getProducts();
		ArrayList<AgpXMLItem> activities = xmlTablesDef.getActivities();
		ArrayList<AgpXMLItem> dim5s = xmlTablesDef.getDim5s();
		ArrayList<AgpXMLItem> dim6s = xmlTablesDef.getDim6s();
		ArrayList<AgpXMLItem> dim7s = xmlTablesDef.getDim7s();
		ArrayList<AgpXMLItem> dim8s = xmlTablesDef.getDim8s();
		ArrayList<AgpXMLItem> dim9s = xmlTablesDef.getDim9s();
		Hashtable<String,Integer> regionsHash = xmlTablesDef.getRegionsHash();
		Hashtable<String,Integer> productsHash = xmlTablesDef.getProductsHash();
		Hashtable<String,Integer> activitiesHash = xmlTablesDef.getActivitiesHash();
		Hashtable<String,Integer> dim5sHash = xmlTablesDef.getDim5sHash();
		Hashtable<String,Integer> dim6sHash = xmlTablesDef.getDim6sHash();
		Hashtable<String,Integer> dim7sHash = xmlTablesDef.getDim7sHash();
		Hashtable<String,Integer> dim8sHash = xmlTablesDef.getDim8sHash();
		Hashtable<String,Integer> dim9sHash = xmlTablesDef.getDim9sHash();

		// -1 for the item dimension skips the whole table; -2 skips only the item-dimension block
		// below and goes on with the other dimensions.
		int iDim=xmlTablesDef.getDim(curTable.getItemDim());

		if (iDim ==-1){
			isEmpty=true;
		}else if(iDim!=-2){
			myAgpDataCube.setTableText(iDim,curTable.getDimText(curTable.getItemDim()));
		}

		if (iDim ==-1){
			if (debug){
				System.out.println(debugString+"   no item dimension found => table will be skipped");
			}
			return false;
		}

		itemNames=myAgpDataCube.getItemNames();
		itemKeys=myAgpDataCube.getItemKeys();
		itemSels=myAgpDataCube.getItemSels();
		disAggs=myAgpDataCube.getDisAggs();
		itemsLen=myAgpDataCube.getItemsLen();
		String[] itemLinks=null;
		String[] tooltips=null;
		String[] pdfLinks=null;
		String[] edges=null;
		String[] nodes=null;

		int[] colorModes = null;
		int[] aggregs=null;
		if(iDim!=-2){
			if (!check){
				// Each XML item can be stored twice (aggregated in the first pass, again in the
				// second), plus one slot for the empty placeholder and the statistic entries; for
				// example 5 items give 11+MAXSTATS slots.
				int len = curTable.getnItems()*2+1+AgpDataCube.MAXSTATS;
				aggregs=new int[len];
				myAgpDataCube.setDimIndex(iDim, new int[len]);
				itemNames[iDim]= new  String[len];
				itemKeys[iDim]= new  String[len];
				itemSels[iDim]= new  Vector[len];
				disAggs[iDim]= new  Vector[len];
				itemLinks= new  String[len];
				tooltips= new  String[len];
				pdfLinks= new  String[len];
				edges= new  String[len];
				nodes= new  String[len];
				itemEvaluators=new AgpEvalExpression[len];
				colorModes = new int[len];
				myAgpDataCube.setHasLinks(iDim,true);
				myAgpDataCube.setHasTooltips(iDim, true);
				myAgpDataCube.setHasPdfs(iDim, true);
				myAgpDataCube.setHasColorMode(iDim, true);

				itemsLen[iDim]=0;
			}

			Vector<String> tableItemNames;

			// With a sorted code list the first pass never matches, so aggregated items are not
			// moved to the front and all aggregs stay 0.
			if(xmlTablesDef.getUseSortedCodeList()){
				tableItemNames = curTable.getSortedNames();
			}else{
				tableItemNames = curTable.getNames();
			}
			// add items according to XML and replace selection item by parent item
			nItems=0;
			foundANotAggregItem=false;
			boolean foundItemEvaluators=false;
			TreeSet<Integer> usedElements=new TreeSet<Integer>();

			int codeLen=0;
			// first pass: aggregated items, second pass: the remaining items
			for (int iLoop=0;iLoop<2;iLoop++){
				// In check mode the loop ends after the first match, since only emptiness matters.
				for (int i=0;i<curTable.getnItems()&&(nItems==0||!check);i++){
					int iItem=curTable.getIndex(tableItemNames.elementAt(i));
					String curAggreg = curTable.getBlank(iItem,"aggreg");
					String compItem = curTable.getBlank(iItem,"key").toUpperCase();
					if (curAggreg.isEmpty()){
						foundANotAggregItem=true;
					}
					// First pass takes only aggregated items; second pass takes every item once a
					// non-aggregated one has been seen.
					if ((iLoop==1&&foundANotAggregItem)
					   ||(iLoop==0&&!curAggreg.isEmpty()&&!xmlTablesDef.getUseSortedCodeList())){
						for (int iEle=0;iEle < myAgpDataCube.getDimLen(iDim);iEle++){
							// Cube elements without a key cannot match; printIt is raised and the
							// element skipped.
							if(myAgpDataCube.getKeyDataDim(iDim,iEle)==null){
								myAgpDataCube.printIt=true;
								if (debug){
									debugString+=iDim+" "+iEle+" "+curTable.getBlank("Name")+" "+compItem+"\n";
								}
								continue;
							}
							// Keys are compared case-insensitively; there is no break, so a key
							// matching several cube elements yields several items.
							if (myAgpDataCube.getKeyDataDim(iDim,iEle).toUpperCase()
								.equals(compItem)){
								// we found an index which is combined to item i in itemNames
								if(!check){
									myAgpDataCube.setDimIndex(iDim,nItems,iEle);
									usedElements.add(iEle);
									// aggregs: 1 for an aggregated item in the first pass, 2 for
									// the same item repeated in the second pass, 0 otherwise.
									if (iLoop==0&&!curAggreg.isEmpty()&&!xmlTablesDef.getUseSortedCodeList()){
										aggregs[nItems]=1;
									}else if (iLoop==1&&!curAggreg.isEmpty()&&!xmlTablesDef.getUseSortedCodeList()){
										aggregs[nItems]=2;
									}else{
										aggregs[nItems]=0;
									}

									// A unit goes on a second line in brackets, e.g. name "Yield"
									// with unit "t/ha" gives "Yield\n[t/ha]".
									if (curTable.get(iItem,"Unit")!=null){
										itemNames[iDim][nItems]=""+curTable.getBlank(iItem,"name")+"\n"+"["+curTable.get(iItem,"Unit")+']';
									}else{

										itemNames[iDim][nItems]=curTable.getBlank(iItem,"name");
									}
									codeLen=Math.max(codeLen,itemNames[iDim][nItems].length());
									itemsLen[iDim]=Math.max(itemsLen[iDim],itemNames[iDim][nItems].length());

									itemKeys[iDim][nItems]=curTable.getBlank(iItem,"key");
									itemSels[iDim][nItems]=curTable.getSel(iItem);
									disAggs[iDim][nItems]=curTable.getDisAgg(iItem);
									itemLinks[nItems]=curTable.getBlank(iItem,"link");
									tooltips[nItems]=curTable.getBlank(iItem,"longText");
									pdfLinks[nItems]=curTable.getBlank(iItem,"pdf");
									colorModes[nItems]=curTable.getColorMode(iItem);
									edges[nItems]=curTable.get(iItem,"edge");;
									nodes[nItems]=curTable.get(iItem,"node");;

									// The evaluator remembers the matched cube element and the
									// item position it fills.
									if (curTable.getEval(iItem)!=null){
										itemEvaluators[nItems]=new AgpEvalExpression(myAgpDataCube,curTable.getEval(iItem));
										itemEvaluators[nItems].setIndex(iEle);
										itemEvaluators[nItems].setiItem(nItems);
										// Without a longText the eval expression itself becomes
										// the tooltip.
										if (tooltips[nItems].isEmpty()){
											tooltips[nItems]=curTable.getEval(iItem);
										}
										foundItemEvaluators=true;
									}else{
										itemEvaluators[nItems]=null;
									}
								}

								// A name equal to the previous one leaves nItems unchanged, so the
								// next match overwrites this slot; only consecutive duplicates
								// collapse.
								if (nItems>0&&itemNames[iDim][nItems].equals(itemNames[iDim][nItems-1])){
									nItems--;
								}
								nItems++;
								// no break because it might be that a second element in the data cube has the same char key

							}
						}
					}
				}
			}

			// When filling, an empty placeholder item keeps the arrays usable while isEmpty still
			// marks the table as empty.
			if (nItems==0){
				isEmpty=true;
				if (debug){
					System.out.println(debugString+"    Warning for item dimension:  '"+curTable.getDimText(curTable.getItemDim())+"' : no items found for data dimension "+iDim+" "+myAgpDataCube.getTextDataDim(iDim)+" => table will be skipped");
				}
				if (check) return false;
				else{
					itemNames[iDim][0]="";
					itemKeys[iDim][0]="";

					itemLinks[nItems]="";
					tooltips[nItems]="";
					pdfLinks[nItems]="";
					colorModes[nItems]=-1;
					nItems++;

				}
			}else if (debug){

				debugString+="   Item dimension:  "+curTable.getDimText(curTable.getItemDim())+" : "+nItems+" of "+curTable.getnItems()+" defined in XML found for data dimension "+iDim+" "+myAgpDataCube.getTextDataDim(iDim)+"\n";

			}

			if(!check){
				// Each evaluator item is re-pointed to the first cube element no other item uses
				// and takes that element's key, so its computed values land in a free slot.
				for (int iItem=0;iItem<nItems;iItem++){
					if (itemEvaluators[iItem] !=null){
						for (int iEle=0;iEle<myAgpDataCube.getDimLen(iDim);iEle++){
							if(!usedElements.contains(iEle)){
								itemKeys[iDim][iItem]=myAgpDataCube.getKeyDataDim(iDim,iEle);
								myAgpDataCube.setDimIndex(iDim,iItem,iEle);
								usedElements.add(iEle);
								break;
							}
						}
					}
				}
				// Statistic entries follow the XML items, and the returned count includes them.
				nItems=addStatistics(myAgpDataCube, iDim, nItems);

				if (foundItemEvaluators){
					myAgpDataCube.setItemEvaluators(iDim, itemEvaluators);
				}else{
					myAgpDataCube.setItemEvaluators(iDim, null);
				}
				myAgpDataCube.setTooltips(iDim,tooltips);
				myAgpDataCube.setPdfs(iDim,pdfLinks);
				myAgpDataCube.setLinks(iDim, itemLinks);
				myAgpDataCube.setColorModes(iDim,colorModes);
				// Length is set after addStatistics so the statistic entries are counted.
				myAgpDataCube.setDimIndexLen(iDim, nItems);

				myAgpDataCube.setAggregs(iDim, aggregs);
				myAgpDataCube.setCodeLen(iDim, codeLen);

				myAgpDataCube.setNodes(iDim, nodes);
				myAgpDataCube.setEdges(iDim, edges);

				if(edges!=null){
					boolean found=false;
					for (int i=0;i<edges.length&&!found;i++){
						if(edges[i]!=null) found=true;
					}
					if (found) myAgpDataCube.setEdges(iDim, edges);
				}
				if(nodes!=null){
					boolean found=false;
					for (int i=0;i<nodes.length&&!found;i++){
						if(nodes[i]!=null) found=true;
					}
					if (found) myAgpDataCube.setNodes(iDim, nodes);
				}

				myAgpDataCube.setTableText(iDim,curTable.getDimText(curTable.getItemDim()));
			}
		}

		//  check which exactly columns are non fixed to only one element
		iDim=productDim;
		if (iDim!=-1&&curTable.getItemDim()!=2) {

			String productSel;
			productSel = curTable.getDimSel(2);
			if(!workForComplexDim(iDim, productSel,products,productsHash,2,"product")) return false;

		}

		iDim=activityDim;
		if (iDim!=-1&&curTable.getItemDim()!=1) {

			String activitySel;
			activitySel = curTable.getDimSel(1);
			if(!workForComplexDim(iDim, activitySel,activities,activitiesHash,1,"activity")) return false;

		}

		iDim=regionDim;
		if (iDim!=-1&&curTable.getItemDim()!=0) {
			String regionSel = curTable.getDimSel(0);
			if (!workForComplexDim(iDim, regionSel, regions,regionsHash, 0,"region")) return false;
		}

		iDim=yearDim;
		if (iDim!=-1&&curTable.getItemDim()!=3){
			String yearSel = curTable.getDimSel(3);
			// Year and scenario have no XML item lists, so they are handled only when a selection
			// is given; an empty selection leaves them unfilled.
			if (!yearSel.isEmpty()&&!workForComplexDim(iDim, yearSel, null,null, 3,"year")) return false;
		}
		iDim=scenDim;
		if (iDim!=-1&&curTable.getItemDim()!=4){
			String scenSel = curTable.getDimSel(4);
			if (!scenSel.isEmpty()&&!workForComplexDim(iDim, scenSel, null,null, 4,"scenario")) return false;
		}
		iDim=dim5Dim;
		if (iDim!=-1&&curTable.getItemDim()!=5){
			String dim5Sel = curTable.getDimSel(5);
			if (!workForComplexDim(iDim, dim5Sel, dim5s,dim5sHash, 5,"dim5")) return false;
		}
		iDim=dim6Dim;
		if (iDim!=-1&&curTable.getItemDim()!=6){
			String dim6Sel = curTable.getDimSel(6);
			if (!workForComplexDim(iDim, dim6Sel, dim6s, dim6sHash,6,"dim6")) return false;
		}
		iDim=dim7Dim;
		if (iDim!=-1&&curTable.getItemDim()!=7){
			String dim7Sel = curTable.getDimSel(7);
			if (!workForComplexDim(iDim, dim7Sel, dim7s, dim7sHash, 7,"dim7")) return false;
		}
		iDim=dim8Dim;
		if (iDim!=-1&&curTable.getItemDim()!=8){
			String dim8Sel = curTable.getDimSel(8);
			if (!workForComplexDim(iDim, dim8Sel, dim8s, dim8sHash, 8,"dim8")) return false;
		}
		iDim=dim9Dim;
		if (iDim!=-1&&curTable.getItemDim()!=9){
			String dim9Sel = curTable.getDimSel(9);
			if (!workForComplexDim(iDim, dim9Sel, dim9s, dim9sHash,9,"dim9")) return false;
		}

		return !isEmpty;
	}



	/**
	 * Maps one entry per stats constant to the last MAXSTATS elements of the data dimension, named
	 * and keyed by the constant; e.g. dimension length 20 and MAXSTATS 3 give positions 17, 18,
	 * 19.
	 */
	private int addStatistics(AgpDataCube myAgpDataCube, int iDim, int nItems) {
		int pos=myAgpDataCube.getDataDimLen(iDim)-AgpDataCube.MAXSTATS;
		for(AgpDataCube.stats stat:AgpDataCube.stats.values()){
			myAgpDataCube.setDimIndex(iDim,nItems,pos);
			itemNames[iDim][nItems]=stat.name();
			itemKeys[iDim][nItems]=stat.name();
			pos++;
			nItems++;
		}
		return nItems;
	}

	/**
	 * Sets the flag read by workForComplexDim, which handles all non-item dimensions, not only
	 * products and activities.
	 */
	public void setReturnOnlyAggregsForProductsAndActivities(
			boolean returnOnlyAggregs) {
		this.returnOnlyAggregs=returnOnlyAggregs;

	}

	public void setReturnOnlyAggregsForRegions(boolean returnOnlyAggregsForRegions) {
		this.returnOnlyAggregsForRegions=returnOnlyAggregsForRegions;

	}


	/**
	 * Fills one non-item dimension from one of three sources: XML items filtered by the selection,
	 * the cube's whole code list for "FROMDATACUBE", or cube codes matching a pattern for a
	 * selection ending in "_REGEX". Returns false only in check mode when nothing is found.
	 */
	private boolean workForComplexDim(int iDim, String dimSel,
			ArrayList<AgpXMLItem> dimItems, Hashtable<String,Integer> dimHash, int tableDim, String dimText){

		int nEle;
		// nEle is the number of candidate items, before adding room for statistics.
		if (dimSel.equals("FROMDATACUBE") ||dimSel.toUpperCase().endsWith("_REGEX")){
			nEle=myAgpDataCube.getDimLen(iDim);
		}else{
			nEle=dimItems.size();
		}
		// On the cube's statistics dimension the last getNStats elements are statistics and are
		// left out of the cube listing.
		int statDim=myAgpDataCube.getStatDim();
		int sub = 0;

		if(iDim == statDim){
			sub = myAgpDataCube.getNStats();
		}

		String[] dimSels=dimSel.split(",");

		// An empty selection with no XML items falls back to the cube's whole code list minus
		// statistic elements.
		if (nEle==0&&dimSel.isEmpty()){
			dimSel="FROMDATACUBE";
			nEle = myAgpDataCube.getDimLen(iDim)-sub;
		}



		String match=null;

		// The text before the suffix is the pattern, e.g. "^DE.*_REGEX" gives "^DE.*"; the suffix
		// test ignores case.
		if (dimSel.toUpperCase().endsWith("_REGEX")){
			int index = dimSel.toUpperCase().lastIndexOf("_REGEX");
			match = dimSel.substring(0, index);
		}
		// Room for statistic entries; arrays below are twice this size so an item can appear in
		// both passes.
		nEle+=AgpDataCube.MAXSTATS;

		aggregs=null;
		styles = null;
		nodes = null;
		edges = null;

		styles = null;

		if (!check){
			myAgpDataCube.setDimIndex(iDim,new int[nEle*2]);;
			itemNames[iDim]= new  String[nEle*2];
			itemKeys[iDim]= new  String[nEle*2];
			itemSels[iDim]= new  Vector[nEle*2];
			disAggs[iDim]= new  Vector[nEle*2];
			aggregs=new int[nEle*2];
			styles= new int[nEle*2];
			nodes= new String[nEle*2] ;
			edges= new String[nEle*2] ;
			itemsLen[iDim]=0;

		}

		foundANotAggregItem=false;
		int codeLen=0;
		// add items according to XML and replace selection item by parent item
		if (!dimSel.equals("FROMDATACUBE")&&!dimSel.toUpperCase().endsWith("_REGEX")){
			nItems=0;

			boolean found;
			AgpXMLItem curItem;

			int iItem,iEle;
			String curAggreg;
			String compItem;

			for (int iLoop=0;iLoop<2;iLoop++){
				// nEle minus MAXSTATS equals the size of the XML item list here.
				for (iItem=0;iItem<nEle-AgpDataCube.MAXSTATS&&(nItems==0||!check);iItem++){
					curItem=dimItems.get(iItem);
					compItem=curItem.getBlank("key").toUpperCase();
					curAggreg = curItem.getBlank("aggreg");
					if (curAggreg!=null) curAggreg=curAggreg.toLowerCase();
					else curAggreg="";
					if (curAggreg.isEmpty()){
						foundANotAggregItem=true;
					}

					// First pass takes aggregated items; second pass takes all items except those
					// with aggreg "top", unless returnOnlyAggregs; both need checkSel to accept
					// the item, and returnOnlyAggregsForRegions further requires a non-empty
					// aggreg.
					if ( ((!curAggreg.isEmpty()&&!xmlTablesDef.getUseSortedCodeList()&&iLoop==0)
							        || (iLoop==1&&!returnOnlyAggregs&&foundANotAggregItem&&!curAggreg.equals("top"))
							        )
							&&checkSel(curItem,dimSels,dimSel)
							&&(!curAggreg.isEmpty()||!returnOnlyAggregsForRegions)){
						for (iEle=0;iEle < myAgpDataCube.getDimLen(iDim);iEle++){

							found= myAgpDataCube.getKeyDataDim(iDim,iEle)!=null
								&&myAgpDataCube.getKeyDataDim(iDim,iEle).toUpperCase().equals(compItem);
							if (found){
								if(!check){
									myAgpDataCube.setDimIndex(iDim,nItems,iEle);

									itemNames[iDim][nItems]=curItem.getName(language);
									itemsLen[iDim]=Math.max(itemsLen[iDim],itemNames[iDim][nItems].length());
									itemKeys[iDim][nItems]=curItem.get("key");
									itemSels[iDim][nItems]=curItem.getSel();
									disAggs[iDim][nItems]=curItem.getDisAgg();
									styles[nItems]=curItem.getStyle();
									nodes[nItems]=curItem.get("node");
									edges[nItems]=curItem.get("edge");

									codeLen=Math.max(codeLen,itemNames[iDim][nItems].length());


									if (iLoop==0&&!curAggreg.isEmpty()&&!xmlTablesDef.getUseSortedCodeList()){
										aggregs[nItems]=1;
									}else if (iLoop==1&&curAggreg.equals("yes")&&!xmlTablesDef.getUseSortedCodeList()){
										aggregs[nItems]=2;
									}else{
										aggregs[nItems]=0;
									}

								}
								// Null checks are needed because check mode writes no names, so
								// the name slots may be unset.
								if (nItems>0&&itemNames[iDim]!=null&&
								      itemNames[iDim][nItems]!=null&&itemNames[iDim][nItems-1]!=null&&
								      itemNames[iDim][nItems].equals(itemNames[iDim][nItems-1])){
									nItems--;
								}
								nItems++;

							}
						}
					}
				}
			}
		}else{	                                     // no items defined in XML
			// we return only code-list defined in data cube
			// if we are checking this is quite easy
			// if we are filling the cube, we have to check the given type

			if(!check||!dimSel.equals("FROMDATACUBE")){
				boolean found;
				nItems=0;

				int iEle;
				String key;
				boolean isRegex=dimSel.toUpperCase().endsWith("_REGEX");

				for (iEle=0;iEle < myAgpDataCube.getDimLen(iDim)-sub;iEle++){
					if(!isRegex) found=true;
					else found= myAgpDataCube.getCodeDataDim(iDim,iEle).matches(match);
					if (found){
						if(!check){
							myAgpDataCube.setDimIndex(iDim,nItems,iEle);

							key = myAgpDataCube.getKeyDataDim(iDim,iEle);
							itemNames[iDim][nItems]=myAgpDataCube.getCodeDataDim(iDim,iEle);
							itemsLen[iDim]=Math.max(itemsLen[iDim],itemNames[iDim][nItems].length());
							itemKeys[iDim][nItems]=key;

							// A key also listed in the XML items takes that item's selection,
							// name, style, node and edge; a null name falls back to the key.
							if(dimHash!=null) {
								Integer pos=dimHash.get(key);
								if(pos!=null){
									AgpXMLItem curItem=dimItems.get(pos);
									itemSels[iDim][nItems]=curItem.getSel();
									itemNames[iDim][nItems]=curItem.getName();
									if (itemNames[iDim][nItems]==null) itemNames[iDim][nItems]=key;
									disAggs[iDim][nItems]=curItem.getDisAgg();
									styles[nItems]=curItem.getStyle();
									nodes[nItems]=curItem.get("node");
									edges[nItems]=curItem.get("edge");

								}
							}
							codeLen=Math.max(codeLen,itemNames[iDim][nItems].length());

						}
						if (nItems>0&&itemNames[iDim]!=null&&
						      itemNames[iDim][nItems]!=null&&itemNames[iDim][nItems-1]!=null&&
						      itemNames[iDim][nItems].equals(itemNames[iDim][nItems-1])){
							nItems--;
						}
						nItems++;
					}
				}
			}else{
				nItems=1;
			}
		}
		// Same handling as the item dimension: fail in check mode, otherwise one empty placeholder
		// item.
		if(nItems==0){
			if (debug){
				if(dimHash==null)
					System.out.println(debugString+"    Warning for dimension:  "+dimText+" : no items found for data dimension "+iDim+" "+myAgpDataCube.getTextDataDim(iDim)+" and selection '"+dimSel+"' dimension is empty"+"=> table will be skipped");
				else if (dimItems.size()==0)
					System.out.println(debugString+"    Warning for dimension:  "+dimText+" : no items found for data dimension "+iDim+" "+myAgpDataCube.getTextDataDim(iDim)+" and selection '"+dimSel+"' dimension is empty"+"=> table will be skipped");
				else
					System.out.println(debugString+"    Warning for dimension:  "+dimText+" : no items found for data dimension "+iDim+" "+myAgpDataCube.getTextDataDim(iDim)+" and selection '"+dimSel+"'\n, first item was '"+dimItems.get(0).get("Key")+"' with selection string '"+dimItems.get(0).getSel()+"=> table will be skipped");


			}
			isEmpty=true;
			if (check) return false;
			else{
				itemNames[iDim][0]="";
				itemKeys[iDim][0]="";
				nItems++;

			}
		}else if (debug) {
			if(dimHash==null)
				debugString+="     Non-emtpy for dimension : "+dimText+" : "+nItems+" item(s) found for data dimension "+iDim+" and selection '"+dimSel+"\n";
			else if (dimItems.size()>0)
				debugString+="     Non-emtpy for dimension : "+dimText+" : "+nItems+" item(s) found for data dimension "+iDim+" and selection '"+dimSel+"', first item was '"+dimItems.get(0).get("key")+"'"+"\n";
			else
				debugString+="     Non-emtpy for dimension : "+dimText+" : "+nItems+" item(s) found for data dimension "+iDim+" and selection '"+dimSel+"\n";

		}

		// Statistics are appended and the count stored before the other arrays are handed to the
		// cube.
		if (!check){

			nItems=addStatistics(myAgpDataCube, iDim, nItems);

			myAgpDataCube.setDimIndexLen(iDim, nItems);
			myAgpDataCube.setTableText(iDim,curTable.getDimText(tableDim));

			myAgpDataCube.setCodeLen(iDim, codeLen);
			if (aggregs != null) myAgpDataCube.setAggregs(iDim, aggregs);;

			if (styles != null) myAgpDataCube.setStyles(iDim, styles);
			if(edges!=null){
				boolean found=false;
				for (int i=0;i<edges.length&&!found;i++){
					if(edges[i]!=null) found=true;
				}
				if (found) myAgpDataCube.setEdges(iDim, edges);
			}
			if(nodes!=null){
				boolean found=false;
				for (int i=0;i<nodes.length&&!found;i++){
					if(nodes[i]!=null) found=true;
				}
				if (found) myAgpDataCube.setNodes(iDim, nodes);;
			}


		}
		return true;
	}


	/**
	 * Accepts an item when the selection is empty and the item's selection contains "ALL", or when
	 * its selection contains any comma-separated part of the table selection.
	 */
	public static boolean checkSel(AgpXMLItem curItem,
			String[] dimSels, String dimSel) {


		if (dimSel.equals("")&&curItem.selContains("ALL")) return true;

		for (String curSel:dimSels){
			if(curItem.selContains(curSel)) return true;
		}

		return false;
	}


}
