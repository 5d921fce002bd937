package de.brisavia.dataExport;

import de.brisavia.ggig.GUI;
import de.brisavia.ggig.TaskParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class creates a Jupyter notebook out of a GAMS file and starts Jupyter with it.
 */
public class AgpJupyterExport3 {
	TaskParser mytaskparser;
	GUI myGUI;
	/**
	 * Writes the notebook next to the GAMS file and then opens it in Jupyter through
	 * start_jupyter.bat.
	 */
	public AgpJupyterExport3 (TaskParser task, GUI gui) throws IOException{
		mytaskparser=task;
		myGUI=gui;
		String Dir= gui.getIniFile().getProperty("modelDir");
		String gamsfile=myGUI.getCurrentTask().getGamsFile();
		String dirgms=Dir + File.separator + gamsfile;
		boolean mainfile=true;
		boolean allowinclude=true;
		// The whole path is lowercased before the extension is swapped. For example,
		// "Model\Capri.gms" becomes "model\capritest.ipynb".
		String Startjupyterproject=dirgms.toLowerCase().replace(".gms","test.ipynb");
		String file=Build(dirgms , mainfile, allowinclude, Dir);
		
		BufferedWriter fw = new BufferedWriter(new FileWriter(Startjupyterproject));
		fw.write(file);
		// Build leaves the "cells" array open. This tail closes the array and the top-level
		// object, so it must be written after the cells.
		String headerend="]\n"+ 
		",\r\n" + 
		"   \"metadata\": {\r\n" + 
		"\t \"kernelspec\": {\r\n" + 
		"\t\t\t   \"display_name\": \"Python 3\",\r\n" + 
		"\t\t\t   \"language\": \"python\",\r\n" + 
		"\t\t\t   \"name\": \"python3\"\r\n" + 
		"\t\t\t  },\r\n" + 
		"\t\t\t  \"language_info\": {\r\n" + 
		"\t\t\t   \"codemirror_mode\": {\r\n" + 
		"\t\t\t    \"name\": \"ipython\",\r\n" + 
		"\t\t\t    \"version\": 3\r\n" + 
		"\t\t\t   },\r\n" + 
		"\t\t\t   \"file_extension\": \".py\",\r\n" + 
		"\t\t\t   \"mimetype\": \"text/x-python\",\r\n" + 
		"\t\t\t   \"name\": \"python\",\r\n" + 
		"\t\t\t   \"nbconvert_exporter\": \"python\",\r\n" + 
		"\t\t\t   \"pygments_lexer\": \"ipython3\",\r\n" + 
		"\t\t\t   \"version\": \"3.8.5\"\r\n" + 
		"\t\t\t  }\r\n" + 
		"\t\t\t },\r\n" + 
		"\t\t\t \"nbformat\": 4,\r\n" + 
		"\t\t\t \"nbformat_minor\": 4\r\n" + 
		"\t\t\t}\r\n";
		fw.write(headerend);
		fw.close();
		// The empty quoted argument is the window title that cmd's start takes from its first
		// quoted argument. The notebook path and the model directory are passed on to the batch
		// file.
		Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "\"\"", "start_jupyter.bat", Startjupyterproject, Dir});		
	}
	/**
	 * A recursive function that reads a GAMS file and the files it marks for inclusion
	 * and converts them to the JSON cells of a Jupyter notebook.
	 * @param file				Location of current GAMS file
	 * @param mainfile 			Boolean if the current GAMS file is the main file
	 * @param allowinclude		Allow to include other GAMS files
	 * @param modeldir			Model directory used to resolve included files
	 * @return					The notebook cells in JSON format
	 * @throws IOException		If the GAMS file cannot be opened
	 */
	String Build(String file, boolean mainfile ,  boolean allowinclude, String modeldir) throws IOException {
		// Only the main file emits this opening. Included files return bare cells, which are
		// spliced into the parent's output.
		String headerstart="{\r"+ 
		"\"cells\":\r" + "[";
		
		String everything="";
	    BufferedReader br = new BufferedReader(new FileReader(file));
	    String calltypecode="code";
		String calltypemarkdown="markdown";
		ArrayList<String> input=new ArrayList<String>();
	    try {
	        StringBuilder sb = new StringBuilder();
	        // Every cell after this point is prefixed with ",\n", so the cell list never ends with
	        // a trailing comma.
	        if (mainfile) {
	        	sb.append(headerstart);
	        	sb.append (getNewLine(calltypemarkdown,"<h1>Initialze GAMS interface</h1>"));
		        sb.append(",\n");
	        	String code="%load_ext gams_magic";
		        sb.append(getNewLine(calltypecode, code));
		        sb.append(",\n");
		        sb.append(getoptionfromGUIasfirstcell());
	        }
	        boolean endcell = false;
	        String cellcode="";
	        boolean nocomma=true;
	        String line="";
	        String Markup_line="";
	        boolean add_lstascell=false;
	        boolean foundinc=false;
	        boolean merge=false;
	        String incregex = "\\$\\s*include";
            Pattern increg = Pattern.compile(incregex, Pattern.CASE_INSENSITIVE);
	        while (line != null) {
	            line = br.readLine();
	            if (line != null) {
	            	// A marker line closes the current code cell and becomes a heading once
	            	// "!jnb", "*" and "-" are removed. For example, "*--- !jnb Data ---" gives
	            	// "<h1>Data</h1>".
	            	if (line.contains("!jnb_lst")||line.contains("!jnb ")) {
		            	endcell = true;
		            	Markup_line="";
		            	Markup_line="<h1>" + jsonText(line.replace("!jnb","").replace("*","").replace("-","").trim()) + "</h1>";
		            	add_lstascell=true;
		            	
		            }
	            	// The include marker only arms the flag. The next line that matches "$include"
	            	// is then loaded recursively.
	            	if(line.contains("!jnb_include")&&allowinclude) {
	            		foundinc=true;
	            	}
	            	Matcher incr = increg.matcher(line);
	            	if (foundinc&&incr.find()){
	            		// For example, `$include "data.gms"` resolves to modeldir + separator +
	            		// "data.gms".
	            		String incfile= line.substring(incr.end()).trim();
	            		incfile=incfile.replace("\"","");
	            		incfile=incfile.replace("\'","");
	            		incfile=modeldir+File.separator+incfile;
	            		// Nested calls must not emit the notebook opening again.
	            		mainfile=false;
	            		input.add(Build(incfile,mainfile,allowinclude,modeldir));
	            		foundinc=false;
	            		merge=true;
	            	}
	            }
	            // The marker line itself is not added to any cell. At end of file the last cell is
	            // closed and is always followed by a "%gams_lst -e" cell.
	            if (endcell || line == null) {	
                	sb.append(",\n");
                	sb.append(getNewLine("code_rows", cellcode));
                	if (line == null){
	            		add_lstascell=true;
	            	}
	            	if (add_lstascell){
                    	sb.append (",\n");
                    	sb.append (getNewLine(calltypecode, "%gams_lst -e"));
                    	add_lstascell=false;
                    }
            		cellcode="";
            		nocomma=true;
            		endcell=false;
	            }else {
	            	// A pending heading is written before the first code line after a marker, so
	            	// it precedes the new code cell.
	            	if (Markup_line.trim().length()>2) {
	            		sb.append (",\n");
	                	sb.append(getNewLine(calltypemarkdown, Markup_line));
	            		Markup_line="";
	            	}
	            	if (!endcell){
		            	if (!nocomma) {
		            		cellcode =cellcode+"\n"+"," +"\"" + jsonText(line)+"\\n\"";
		            	}else {
		            		// The first line of every code cell is preceded by the "%%gams" magic
		            		// and "$offEolCom".
		            		cellcode ="\"%%gams\\n\","+"\"$offEolCom\\n\","+ "\"" + jsonText(line)+"\\n\"";
		            		nocomma=false;
		            	}
	            		
	            	}
	            }
	        }
	        
	        everything = sb.toString();
	        br.close();
	        // The k-th source line holding "!jnb_include" is paired with input.get(k), so the
	        // includes are spliced in file order. The marker is found anywhere in its GAMS line,
	        // as when the includes were collected.
	        if(merge) {
	        	String regex="\"[^\"\n]*!jnb_include.*\n";
		        String incline=".*\\.gms.*\n";
		        Pattern include = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		        Pattern inline = Pattern.compile(incline, Pattern.CASE_INSENSITIVE);
		        String incpart=".*include";
	            Pattern incpartreg = Pattern.compile(incpart, Pattern.CASE_INSENSITIVE);
		        Integer inccount=input.size();
		        String tempinp= everything;
		        ArrayList<String> parts=new ArrayList<String>();
		        String merged="";
		        int k;
		        for(k=0;k<inccount;k++) {
		        	Matcher finc = include.matcher(tempinp);
		        	if (finc.find()) {
		        		String call = finc.group(0);
		        		Integer position=finc.end();
			        	String front= tempinp.substring(0,position);
			        	tempinp=tempinp.substring(position);
			        	// The first following source string containing ".gms" is taken as the
			        	// include line. It is removed, and the text after "include " is used as
			        	// the file name in the headings.
			        	Matcher istline = inline.matcher(tempinp);
			        	String gmsname="";
			        	while (istline.find()){
			        		gmsname= istline.group(0);
			        		tempinp=tempinp.replace(gmsname, "");
			        		Matcher dollarinc = incpartreg.matcher(gmsname);
			        		if (dollarinc.find()) {
			        			gmsname=gmsname.replace(dollarinc.group(0)+" ", "");
			        			gmsname=gmsname.replace("\\n\"\n","");
			        		}
			        		break;
			        	}
			        	String cellstruct="\"cell_type\": \"code\",\n\"execution_count\": null,\n\"metadata\": {},\n\"outputs\": [],\n\"source\": [\n";
			        	Character komma = ',';
			        	// The remaining source starts with the comma that preceded the next line,
			        	// so it is dropped to keep the reopened list valid.
			        	if (tempinp.charAt(0)==komma) {
			        		tempinp=tempinp.substring(1);
			        	}
			        	tempinp=cellstruct+tempinp;
			        	String mkstart="<h1> The GAMS file: " +gmsname+" was included and is now displayed <h1>";
		            	mkstart=getNewLine("markdown", mkstart);
		            	// The empty string completes the comma left before the removed marker, and
		            	// the current cell is closed before the listing and included cells.
		            	String cellend="\"\"]\n}\n,";
		            	String inpstart=cellend+"\n"+getNewLine("code", "%gams_lst -e")+","+mkstart;
		            	front=front.replace(call, inpstart);
		            	String mkend="<h1> This is the end of GAMS file: " +gmsname+" <h1>";
		            	mkend=getNewLine("markdown", mkend);
		            	front=front+input.get(k)+",\n"+mkend+",\n{\n";
		            	parts.add(front);
		            	merged=merged+parts.get(k);
			        }
		        }	
		        everything=merged+tempinp;
	        }
	        try {
	  	      FileWriter myWriter = new FileWriter("debug.txt");
	  	      myWriter.close();
	  	      return everything;
	  	    } catch (IOException e) {
	  	      System.out.println("An error occurred.");
	  	      e.printStackTrace();
	  	    }
	        return everything;
	    } catch (IOException e) {
	      e.printStackTrace();
	      throw e;
	    } finally {
	    	br.close();
	    }
	}
	
	/**
	 * 
	 * @return An empty code cell reserved for GAMS options from the GUI
	 */
	public String getoptionfromGUIasfirstcell() {
		// An empty code cell that keeps the first position for options.
		String newLine ="";
		return getNewLine("code",newLine);
	}
	
	/**
	 * 
	 * @param codetype	 				Type of cell in Jupyter: markdown, code or code_rows
	 * @param code						The code to be written directly to the Jupyter project
	 * @return							The cell in JSON format
	 */
	public String getNewLine(String codetype, String code) {
		// In markdown and code cells, code is placed inside a single JSON string as given, so it
		// must already be escaped. For code_rows it must already be a comma-separated list of
		// strings. Any other type yields an empty object "{\n}\n".
		String newline="";
		if(codetype=="markdown") {
			newline=
			"\"cell_type\": \""+codetype+"\","+"\n"+
    	    "\"metadata\": {},"+"\n"+
    	    "\"source\": ["+"\n"+
    	     "\""+code+"\""+"\n"+
    	    "]"+"\n";	
		}else if(codetype=="code") {
			newline=
			"\"cell_type\": \""+codetype+"\","+"\n"+
	        "\"execution_count\": null,"+"\n"+
    	    "\"metadata\": {},"+"\n"+
    	    "\"outputs\": [],"+"\n"+
    	    "\"source\": ["+"\n"+
    	     "\""+code+"\""+"\n"+
    	    "]"+"\n";
		}else if(codetype=="code_rows") {
			newline=
			"\"cell_type\": "+"\"code\",\n"+
	        "\"execution_count\": null,\n"+
    	    "\"metadata\": {},\n"+
    	    "\"outputs\": [],\n"+
    	    "\"source\": ["+"\n"+
    	     code+"\n"+
    	    "]"+"\n";
		}
		newline="{"+"\n"+
				newline+
				"}"+"\n";
		return newline;
		
	}

	/**
	 * 
	 * @param text						Text to be placed inside a JSON string
	 * @return							The text with backslashes, quotes and tabs escaped. Backslashes
	 * 									go first: the reverse order would double the backslashes
	 * 									added for the quotes.
	 */
	private static String jsonText(String text) {
		return text.replace("\\","\\\\").replace("\"","\\\"").replace("\t","\\t");
	}
	
	
}
