/*
 * Reads an XML file with SAX and puts each child of the root element into a Properties object as
 * one key and value. Text inside those children is folded into the value as "name=text" segments
 * separated by ";". Repeated element names such as task, workstep, helpmenuitem and control get
 * numbered keys. Both constructors parse at once, and parse or read errors are printed, not
 * thrown, leaving whatever entries were put before the error.
 */
package de.brisavia.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.XMLReaderFactory;

public class ParseXmlIni {
	
	/**
	 * Parse an AGP-XML-File into a Properties Object
	 */
	
	Properties		 iniFile = null;   		// contains the results
	String 			 xmlFile = null; 		   // contains the parsable XML-Input
	
	public ParseXmlIni(	Properties iniFile, String xmlFile) {
		this.iniFile  = iniFile;
		this.xmlFile  = xmlFile;
		
		parseDocument();
	}
	
	public ParseXmlIni(	String iniFile, String xmlFile) {
		// AgpCapriIniFile is assigned to a Properties field, so it is a Properties subtype built
		// from the given name.
		this.iniFile  = new AgpCapriIniFile(iniFile);
		this.xmlFile  = xmlFile;
		
		parseDocument();
	}

	void parseDocument() {
		try {
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();		
			// do not resolve external entities
			disableFeature(xmlReader, "http://xml.org/sax/features/external-general-entities");
			disableFeature(xmlReader, "http://xml.org/sax/features/external-parameter-entities");
			FileReader fr = new FileReader(xmlFile);
			BufferedReader br	= new BufferedReader(fr,32000);
			InputSource inputSource = new InputSource(br);
			IniHandler iniHandler = new IniHandler();
			xmlReader.setContentHandler(iniHandler);
			xmlReader.setDTDHandler(iniHandler);
			xmlReader.setErrorHandler(iniHandler);
			xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", iniHandler);
				
				try {
					xmlReader.parse(inputSource);
				} finally {
					// Closing in finally releases the file even when the parse fails.
					br.close();
				}
			} catch (SAXException se) {
				se.printStackTrace();
			} catch (IOException ie) {
				ie.printStackTrace();
			} 

	}
	
	private static void disableFeature(XMLReader xmlReader, String feature) {
		try {
			xmlReader.setFeature(feature, false);
		} catch (SAXNotRecognizedException | SAXNotSupportedException e) {
			// parser does not know this feature
		}
	}
	
	/**
	 * Element depth shared with IniHandler: the root is level 1 and each entry is level 2.
	 */
	int nLevel = 0;
	
	private class IniHandler extends DefaultHandler2 {
		String key="";
		String value="";
		String oldName="";
		String currentValue;   // text of the current element
		/**
		 * These counters start at 1000 and are incremented before use, so the first task key is
		 * "task1001".
		 */
		int nControl = 1000;   // number of control
		int nTask = 1000;	   // number of task
		int nWorkStep = 1000;  // number of workstep
		int nhelpmenuitem = 1000;
		int order = -1;        // order-attribute of control
		boolean appendCharacters = true;
		
		public void comment(char[] ch, int start, int length) {
			// startElement sets this back to true, so text after a comment is dropped only until
			// the next start tag.
			appendCharacters = false;
		}
		
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
			
			nLevel++;
			if (nLevel == 2) {
				key="";
				value="";
				oldName = "";
				order = -1;
				key = qName;
			}

			
			appendCharacters = true;
			currentValue    = "";
		}

		public void endElement(String namespaceURI, String localName, String qName) {
			
			if (nLevel == 2)  {
				
				// Removes the comma before each new segment and the outer separators: children a=x
				// and b=y build ";a=x,;b=y," and end as "a=x;b=y".
				if (value.contains(";"))
				value = value.replace(",;", ";");
				
				if (value.endsWith(","))
					value = value.substring(0,value.length() -1);
				if (value.startsWith(";"))
					value = value.substring(1);
				
				if (value.contains("developper"))
					value = value.replace("developper", "developer");
				
				if (value.contains("Developper"))
					value = value.replace("Developper", "Developer");

				if (key.toLowerCase().equals("task"))
					key = "task" + ++nTask;
				else if (key.toLowerCase().equals("workstep"))
					key = "workstep" + ++nWorkStep;
				else if (key.toLowerCase().equals("helpmenuitem"))
					key = "helpmenuitem" + ++nhelpmenuitem;
				else if (key.toLowerCase().equals("control")) {
					
					// Unordered controls step by two, giving C1002 and then C1004. After order 10
					// gives C10, nControl is 12, so the next unordered control becomes C14.
					if (order == -1) {   // there is no order attribute
					nControl+=2;
					key = "C" + nControl;
					} else {
						key = "C" + order;
						nControl = order + 2;
					}
					
				}
				
				if (iniFile != null)
				   iniFile.put(key,value.trim());
		    } else {
		    	// auf nLevel 3 und damit indirekt für die Worksteps
		    	if (localName.toLowerCase().equals("order")) {
		    	       // A non-numeric order text throws NumberFormatException, which neither
		    	       // catch clause in parseDocument handles.
		    	       order = Integer.parseInt(currentValue);
		    	       key = "C" + order; 
		    	       nControl = order+2;
		    	}
		    	else if (localName.toLowerCase().equals(oldName) && ! localName.equals("filter"))
		    		value += currentValue.trim() + ",";
		    	else if (localName.toLowerCase().equals("attr"))
		    		value += currentValue;
		    	else {
		    	  // Starts a new segment and remembers its name. A following sibling with the same
		    	  // name, other than filter, appends only its text, so a with x and then a with y
		    	  // gives ";a=x,y,".
		    	  value += ";" + localName + "=" + currentValue.trim()  + ",";
		    	  oldName = localName;
		    }}
			
		    nLevel--;
		}

		
		// parse each line  
		public void characters(char[] ch, int start, int length) {
			
			if (appendCharacters == false)    // Ignore characters after a Comment
				return;
				
		    String input = new String(ch,start,length);
		    
		    if (input.trim().length() == 0) return;
		    
		    StringTokenizer st = new StringTokenizer(input,"\n",true);
		    
		    while (st.hasMoreTokens()) {
		      String s = st.nextToken();
		      // new line found combine with , in case it is not empty and there is not already one
		      
		      if (s.equals("\n")) {
		    	  // Each line break becomes one comma unless the text is empty or already ends in
		    	  // a comma or "<BR>", so "a\n b\n" yields "a,b,".
		    	  if (!currentValue.isEmpty() && !currentValue.endsWith(",") && !currentValue.endsWith("<BR>"))
		    	     currentValue += ",";
		      }
		      else
		    	  
		        currentValue += s.trim();
		    };
		}
		
		// In case of an SAX parser error, SAXException is thrown
		public void error (SAXParseException e) throws SAXException {
		// Throwing here ends the parse; parseDocument catches and prints the exception.
		throw new SAXException( saxMsg(e));
		}
		// Formats line, column and message of a parse error
		private String saxMsg(SAXParseException e) {
		return "Line: " + e.getLineNumber() + ", Column: " + e.getColumnNumber()
		+ ", Error: " + e.getMessage ();
		}
	}
	
	// just if used in a Call without any Object
	public static void main(String[] args) {
		try {
			ParseXmlIni p;
			p = new ParseXmlIni("d:\\temp\\gig.ini", "d:\\temp\\gig.xml");
			// The constructor has already parsed the file, so this call parses it a second time.
			p.parseDocument();
			} catch (Exception exc) {
			System.err.println (exc);
			}
		}
	
}
