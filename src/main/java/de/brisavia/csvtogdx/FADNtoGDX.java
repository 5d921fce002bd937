/*
 * Converts one delimited data file into a GDX file through the GAMS Java API. main reads
 * command-line arguments into the static key indexes and the instance setters, then calls
 * creategdxfile, which does all the writing. creategdxfile takes column names from a code file and
 * streams every data row into the DATA symbol as key, column and optional third label with a
 * value. It also keeps the first row seen for each key in static hash tables. After DATA is
 * closed, it writes sets built from those tables: keys, key columns, key-to-cross-set pairs,
 * column names with descriptions, META and, with the CAPRI switch on, region-mapped variants.
 * Every set follows the same order of calls: write_Set_def opens it, write_Set_ohnedef adds
 * elements, and write_schließen closes it before the next one is opened.
 */
package de.brisavia.csvtogdx;

import com.gams.api.gdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * Holds one conversion's settings. The key column indexes, column names and record buffers are
 * static, so every instance shares them, and main assigns the keys on the class before calling
 * creategdxfile.
 */
public class FADNtoGDX {
	/**
	 * Column names from the code file, by position: name i labels field i of every data row and
	 * becomes the second label of DATA records. Filled at the start of creategdxfile and read by
	 * all later steps.
	 */
	public static String[] CODEDESC = null;
	/**
	 * Shared label buffer reused for every GDX write. Up to three entries are filled per record,
	 * and the blocks below reset them to null between groups of sets.
	 */
	static String [] stringData=new String[20];
	/**
	 * Shared value buffer; only entry 0 is used. write_Set_ohnedef overwrites it with the set-text
	 * number, so for set elements the value a caller puts here does not reach the file.
	 */
	static double[]  doubleData=new double[5];
	/**
	 * These static tables are cleared at the start of each creategdxfile call, so a second call in
	 * the same process (the GUI's form) holds its own file's keys only. HTableReg values stay 0;
	 * only its key set is used. HashMap order decides the element order in every set.
	 */
	public static HashMap <String, Integer> HTableReg=new HashMap<String,Integer>();
	/**
	 * Maps each key to the full text of the first data row that produced it, after quoted
	 * delimiters were turned into spaces. Every set after DATA re-splits this stored row instead
	 * of reading the data file again.
	 */
	public static HashMap <String, String> HTableOtherinfo=new HashMap<String,String>();
	/**
	 * Keys whose NUTS2 lookup in getNUTS02A1String fell back to XXX, each mapped to its stored
	 * row. The MissingNuts2 set is written from it only when it is not empty.
	 */
	public static HashMap <String, String> HTableMissingNuts2=new HashMap<String,String>();
	public static HashMap <String, String> HTableMissingNuts3=new HashMap<String,String>();
	/**
	 * Column name to description text, read from the optional description file. When a name
	 * appears twice, the first description is kept.
	 */
	public static HashMap <String, String> Codedes=new HashMap<String,String>();
	static String Codefile;
	static String Datafile;
	/**
	 * Zero-based field positions of the six key parts; -1 switches a part off. These defaults give
	 * six different columns, and main replaces them with arguments 6 to 11.
	 */
	static int key1=1;
	static int key2=4;
	static int key3=9;
	static int key4=2;
	static int key5=3;
	static int key6=5;
	/**
	 * Values of the six key columns for the row being processed, in key order, used to build that
	 * row's composite key.
	 */
	private String[] KeyArray=new String[6];
	/**
	 * True when all six key indexes are equal. The key is then the key1 field alone, and the
	 * per-key-column sets are not written.
	 */
	private boolean mergekey=false;
	/**
	 * Field positions of up to six cross sets; -1 means that cross set gets no sets. Each setter
	 * also stores its index in CrosssetArray.
	 */
	private int CrossSet1Index=-1;
	private int CrossSet2Index=-1;
	private int CrossSet3Index=-1;
	private int CrossSet4Index=-1;
	private int CrossSet5Index=-1;
	private int CrossSet6Index=-1;
	/**
	 * The same six indexes by slot. Only slots 0 to 3 are read, for the plain domain sets. A slot
	 * whose setter was never called holds 0, not -1.
	 */
	private int[] CrosssetArray=new int[6];
	public  final  static int maxdim=20;
	private static final String Version=" version 0.0.2";
	/**
	 * Fields of the data row being processed. It is split with limit -1, so trailing empty fields
	 * are kept and positions stay aligned with CODEDESC.
	 */
	static String[] LINE;
	/**
	 * Path of the optional column description file. When it is null or points to no file, each
	 * column uses its own name as its text.
	 */
	private String CodeFileDesc;
	/**
	 * Dimension of the DATA symbol. 2 gives key and column; 3 adds the value of the Dim3Index
	 * field as the third label.
	 */
	private int GDXnumberDIM;
	/**
	 * Passed to String.split, which treats it as a regular expression. The quote scan also
	 * compares it with single characters.
	 */
	private String Delimiter;
	/**
	 * Default symbol names, replaced by the matching setCrossSetNName calls.
	 */
	private String CrossSet1Name="CrossSet1";
	private String CrossSet2Name="CrossSet2";
	private String CrossSet3Name="CrossSet3";
	private String CrossSet4Name="CrossSet4";
	private String CrossSet5Name="CrossSet5";
	private String CrossSet6Name="CrossSet5";
	
	String CodeDestxt="";
	/**
	 * Cross-set names by slot, as given to the setters; the plain domain sets take their names
	 * from here.
	 */
	String[] CrossSetNameArray=new String[6];
	
 public void setCodeFileDesc(String CodeFileDesc) {
	this.CodeFileDesc = CodeFileDesc;
}
	public FADNtoGDX() throws FileNotFoundException {

		super();
	}

	/**
	 * Static handle to the GDX library. creategdxfile replaces it at the start of each call, and
	 * every write helper goes through it.
	 */
	static gdx gdxJava = new gdx();

	/**
	 * Runs the conversion in a fixed order: load the library, read column names, write DATA while
	 * collecting keys, close DATA, write each set from the collected tables, then close the file.
	 * Delimiter, dimension and indexes must be set first, because the code file is already split
	 * with Delimiter before any row is read.
	 */
	public void creategdxfile( String Datafile, String Codefile,String gdxfilename,String SysdirGams) throws IOException {
		String[] Msg = new String[1];
		HTableReg.clear(); HTableOtherinfo.clear(); HTableMissingNuts2.clear(); Codedes.clear();
		System.out.println("Using GAMS system directory: " + SysdirGams );
		// A fresh handle per call, so each file gets its own library object, which is loaded from
		// SysdirGams below.
		gdxJava = new gdx();
		boolean rc;
		String[] msg  = new String[1];
		gdxJava.Create(msg);
		// Loads the GDX library from the GAMS system directory. Nothing can be written without it,
		// so the run ends with an exception (not the process: the GUI's form stays open).
		rc=(gdxJava.CreateD(SysdirGams, Msg)==1)?true:false;
		if (!rc) {
			System.out.println("**** Could not load GDX library");
			System.out.println("**** " + Msg[0]);
			throw new IOException("Could not load GDX library: " + Msg[0]);
		}
		// The library reports its version text through Msg[0].
		gdxJava.GetDLLVersion(Msg);
		System.out.println("Using GDX DLL version: " + Msg[0]);

		// Each operand is a plain comparison, so the non-short-circuit & gives the same result as
		// &&. Example: the static defaults 1, 4, 9, 2, 3, 5 give false, and six equal indexes give
		// true.
		mergekey=((key1==key2)&(key2==key3)&(key3==key4)&(key4==key5)&(key5==key6))?true:false;
		
		
		BufferedReader br = null;
		/*
		 * Spaltennamen aus der Codedatei einlesen
		 */
		try {
			 
			// Code file lines are joined without a separator before splitting, so a line must end
			// with the delimiter for its last name to stay separate: a,b, and c give a,b,c. Quotes
			// and all spaces are removed from the names. Errors here are printed and end the run.
			br = new BufferedReader(new FileReader(Codefile));
			String line;
			String sline = "";
			int iline=0;
			while ((line=br.readLine()) != null) {
				 
			sline=sline+line;
			iline=iline+iline;
			}
			// split without a limit drops trailing empty strings, so a delimiter at the end of the
			// last line adds no empty column name.
			CODEDESC = sline.replace("\"", "").replace(" ", "").split(Delimiter);
			br.close();

		} catch (Exception exc) {
	    	System.err.print(exc.getMessage());
	    	// Wrapped so the caller sees the failure. The output file has not been opened at this
	    	// point, only the library has been loaded.
	    	throw new IOException(exc);
		}
		
		/*
		 * GDX Datei anlegen
		 */
		boolean create= true;
		// Opens the output file and starts DATA. Every record written in the row loop below
		// belongs to DATA until ExportinGDXclose ends it.
		ExportinGDXStart(gdxfilename,create);
		String key="";

		try{
		// The GDX file is already open for writing, so a missing data file closes the handle
		// before the exception is rethrown.
		br = new BufferedReader(new FileReader(Datafile));
		}catch (FileNotFoundException e) {
        	e.printStackTrace();
        	gdxJava.Close();
        	throw e;
    	}
		int allline=0;
		// The first line is read and dropped as the header; column names come from the code file
		// instead.
		String line=br.readLine();
		 
	while ((line =  br.readLine()) != null) {
			allline++;
			// Replaces each delimiter that lies between double quotes with a space, so quoted text
			// stays one field; the quote marks themselves are kept. Example: a,"x,y",b becomes
			// a,"x y",b and splits into three fields. Only a one-character delimiter can match,
			// since each step compares a single character.
			String newline="";
			boolean isGänse=false;
			for(int il=0;il<line.length();il++){
				String char1=line.substring(il, il+1);
				if (char1.equals("\"")){
					if (isGänse){isGänse=false;} else{isGänse=true;}}
				if (char1.equals(Delimiter)&isGänse){
					newline=newline+" ";}
				else{newline=newline+char1;}
				
			}
			line=newline;
			 
	
		String key1_st="";
		String key2_st="";
		String key3_st="";
		String key4_st="";
		String key5_st="";
		String key6_st="";
		// Limit -1 keeps trailing empty fields, so LINE has one entry more than the row has
		// delimiters.
		LINE = newline.split(Delimiter, -1);
		/*
		 * Key1
		 */
		key1_st="";
		// Spaces inside the value are removed too, so A B and AB give the same key part. An index
		// beyond the row's field count throws ArrayIndexOutOfBoundsException, which ends the run.
		if (key1!=-1)key1_st=String.valueOf(LINE[key1]).trim().replace(" ", "");
		KeyArray[0]=key1_st;
		key2_st="";
		if (key2!=-1)key2_st=String.valueOf(LINE[key2]).trim().replace(" ", "");
		KeyArray[1]=key2_st;
		/*
		 * Key3
		 */
		key3_st="";
		if (key3!=-1)key3_st=String.valueOf(LINE[key3]).trim().replace(" ", "");
		KeyArray[2]=key3_st;
		/*
		 * Key4
		 */
		key4_st="";
		if (key4!=-1)key4_st=String.valueOf(LINE[key4]).trim().replace(" ", "");
		KeyArray[3]=key4_st;
		/*
		 * Key5
		 */
		key5_st="";
		if (key5!=-1)key5_st=String.valueOf(LINE[key5]).trim().replace(" ", "");
		KeyArray[4]=key5_st;
		/*
		 * Key6
		 */
		key6_st="";
		if (key6!=-1)key6_st=String.valueOf(LINE[key6]).trim().replace(" ", "");
		KeyArray[5]=key6_st;
		// Joins the non-empty key parts with underscores. Example: parts 100, empty and 7 give
		// 100_7. Only part 0 is added without an underscore, so when part 0 is empty and part 1 is
		// 5 the key starts as _5.
		if (!mergekey) {key="";
			for (int iu=0;iu<6;iu++){
				if (!KeyArray[iu].isEmpty()){
					if (iu==0){key=KeyArray[iu];} else {
						key=key+"_"+KeyArray[iu];}
					}
				}
		} 
		else{
			// With all indexes equal the six parts are identical, so the first one is the whole
			// key.
			key=key1_st;
			}
		
		/*
		 * Find Keys
		 */
		
		if (!HTableReg.containsKey(key)) {
			HTableReg.put(key, 0);
			HTableOtherinfo.put(key, line);
		}
			// Progress is printed every 100 rows.
			if (allline%100==0){
			System.out.print(allline+" done for "+new File(gdxfilename).getName()+"\n");
		}
		/*
		 * Datenteil bearbeiten
		 */
		
		
		
		if (CODEDESC.length!=LINE.length){
                System.out.println("Number of columns in header: " + CODEDESC.length + " -> " + "Number of value in csv: " + LINE.length );
		}
		for (int i=0;i<LINE.length&&i<CODEDESC.length;i++) {

			stringData[0]=key;
			stringData[1]=CODEDESC[i];
			// Rewrites the CrossSet1 field in LINE only; the row stored in HTableOtherinfo keeps
			// the original text. Running again for each column changes nothing after the first
			// pass, because neither replacement produces text that it matches again.
			if (Apply_CAPRI_Specifics) LINE[CrossSet1Index]=LINE[CrossSet1Index].replace("BE", "BL").replace("LU00","BL4");
			// The third label is the Dim3Index field of the same row, so every record from one row
			// shares it.
			if (GDXnumberDIM==3) stringData[2]=LINE[Dim3Index];
			// A lone dot is written as 2e300. Text that does not parse becomes 0 and is then
			// skipped, just like a real zero.
			if (LINE[i].trim().equals(".")) {
				doubleData[0]=2e300;
			} else {
				try {
					doubleData[0]=Double.valueOf(LINE[i]); 
				} catch (Exception e) {

					doubleData[0]=0;

				}
			}
			double d=doubleData[0];
			// Only non-zero values are written, so DATA holds no zero cells.
			if ((doubleData[0]!=0)){ 
				// DataWriteStr returns 0 on failure. The failure is shown in a dialog and printed,
				// and the loop goes on with the next cell.
				rc = gdxJava.DataWriteStr(stringData, doubleData)!=0;
				if (!rc) {
				JOptionPane.showMessageDialog(new JOptionPane(),
						"GDX open write failed");
	  			System.err.print("error: GDX open write failed");
		} 

		}
	}
	}
		// DATA has to be ended before the first set below is started.
		br.close();
		ExportinGDXclose();
		


		// One-dimensional set of every distinct key. The text attached to each element is the key
		// itself, and HashMap order sets the element order.
		write_Set_def("KEY","all Keys given in "+new File(Datafile).getName(),1);
        for (String RI_key : HTableReg.keySet()) {
			stringData[0]=RI_key.trim();
			doubleData[0]=1;
			write_Set_ohnedef(stringData, doubleData,RI_key);} 
        write_schließen();

        // The same elements as KEY under a second symbol name.
        write_Set_def("FD","same as Key but with another name "+new File(Datafile).getName(),1);
        for (String RI_key : HTableReg.keySet()) {
			stringData[0]=RI_key.trim();
			doubleData[0]=1;
			write_Set_ohnedef(stringData, doubleData,RI_key);} 
        write_schließen();
        
        
        
		if (!mergekey) {
			// In this branch the key indexes differ, and each one is read as its own column of the
			// stored line.
			// A key index of -1 is switched off: its sets are left out.
			if (key1!=-1&key2!=-1) {
			// Three-dimensional set of key, key1 field and key2 field, taken from the key's stored
			// row. These fields are not trimmed and keep inner spaces, unlike the key parts, so a
			// label here can differ from the matching part of the key.
			write_Set_def("KEY_KEY1_KEY2","JOINT KEY and KEY1("+key1+") KEY2("+key2+") from "+new File(Datafile).getName(),3);
			for (String RI_key : HTableReg.keySet()) {
				stringData[0]=RI_key.trim();
				stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key1];
				stringData[2]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key2];
				doubleData[0]=1;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
	        write_schließen();
			}
            if (key1!=-1) {
            // Several keys can share one key1 value, so the same element may be written more than
            // once. Its text is the value itself.
            write_Set_def("KEY1","all Key1 given in "+new File(Datafile).getName(),1);
            for (String RI_key : HTableReg.keySet()) {
				stringData[0]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key1];
				doubleData[0]=1;
				write_Set_ohnedef(stringData, doubleData,HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key1]);} 
	        write_schließen();
            }
	        if (key2!=-1) {
	        write_Set_def("KEY2","all Key2 given in "+new File(Datafile).getName(),1);
	        for (String RI_key : HTableReg.keySet()) {
				stringData[0]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key2];
				doubleData[0]=1;
				write_Set_ohnedef(stringData, doubleData,HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key2]);} 
	        write_schließen();
            }
	        if (key3!=-1) {
	        write_Set_def("KEY3","all Key3 given in "+new File(Datafile).getName(),1);
	        for (String RI_key : HTableReg.keySet()) {
				stringData[0]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key3];
				doubleData[0]=1;
				write_Set_ohnedef(stringData, doubleData,HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key3]);} 
	        write_schließen();
            }
	        if (key4!=-1) {
	        write_Set_def("KEY4","all Key4 given in "+new File(Datafile).getName(),1);
	        for (String RI_key : HTableReg.keySet()) {
				stringData[0]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key4];
				doubleData[0]=1;
				write_Set_ohnedef(stringData, doubleData,HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key4]);} 
	        write_schließen();
            }
	        if (key5!=-1) {
	        write_Set_def("KEY5","all Key5 given in "+new File(Datafile).getName(),1);
	        for (String RI_key : HTableReg.keySet()) {
				stringData[0]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key5];
				doubleData[0]=1;
				write_Set_ohnedef(stringData, doubleData,HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key5]);} 
	        write_schließen();
            }
	        if (key6!=-1) {
	        write_Set_def("KEY6","all Key6 given in "+new File(Datafile).getName(),1);
	        for (String RI_key : HTableReg.keySet()) {
				stringData[0]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key6];
				doubleData[0]=1;
				write_Set_ohnedef(stringData, doubleData,HTableOtherinfo.get(RI_key).split(Delimiter, -1)[key6]);} 
	        write_schließen();
	        }
	     	// Resets the shared labels before the cross-set blocks fill them again.
	     	stringData[0]=null;
			stringData[1]=null;
			stringData[2]=null;
			}	
		
		  stringData[0]=null;
			stringData[1]=null;
			stringData[2]=null;
		/*
		 * Schreibe Regionen
		 */
			/*
			 * CrossSet1
			 */
			
		if (CrossSet1Index!=-1) {
			
			// Pairs each key with its CrossSet1 value. With the CAPRI switch on and the column
			// named NUTS0, NUTS2 or A1 in the code file, the value comes from getNUTS02A1String;
			// otherwise it is the raw field.
			write_Set_def("KEY_TO_"+CrossSet1Name,"ALL KEYS to "+CrossSet1Name+"("+CrossSet1Index+") given in "+new File(Datafile).getName(),2);
			// The column's own name from the code file chooses the mapping, not the set name the
			// user gave.
			String CodeDestxt=CODEDESC[CrossSet1Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet1Index]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet1Index].replace("BE", "BL").replace("LU","BL4").replace("GR","EL").replace("IE","IR");
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet1Index);
					
					stringData[1]=ValueforRegion;} else
					stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet1Index];
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			// The same pairs as the KEY_TO_ set above, under an FD_TO_ name.
			write_Set_def("FD_TO_"+CrossSet1Name,"ALL FD to "+CrossSet1Name+"("+CrossSet1Index+") given in "+new File(Datafile).getName(),2);
			 CodeDestxt=CODEDESC[CrossSet1Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet1Index]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet1Index].replace("BE", "BL").replace("LU","BL4").replace("GR","EL").replace("IE","IR");
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet1Index);
					
					stringData[1]=ValueforRegion;} else
					stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet1Index];
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
		}   
		stringData[0]=null;
		stringData[1]=null;
		stringData[2]=null;
		// The _CSV copies always use the raw field, so with the CAPRI switch on the file holds
		// both the mapped and the unmapped values.
		if (Apply_CAPRI_Specifics&CrossSet1Index!=-1) {
			
			write_Set_def("KEY_TO_"+CrossSet1Name+"_CSV","ALL KEYS to "+CrossSet1Name+"("+CrossSet1Index+") given in "+new File(Datafile).getName(),2);
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim(); 
				stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet1Index];
				
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			write_Set_def("FD_TO_"+CrossSet1Name+"_CSV","ALL KEYS to "+CrossSet1Name+"("+CrossSet1Index+") given in "+new File(Datafile).getName(),2);
			 CodeDestxt=CODEDESC[CrossSet1Index];
			 for (String RI_key : HTableOtherinfo.keySet()) {
					stringData[0]=RI_key.trim(); 
					stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet1Index];
					doubleData[0]=0;
					write_Set_ohnedef(stringData, doubleData,RI_key);} 		        
				write_schließen();
			}   
			stringData[0]=null;
			stringData[1]=null;
			stringData[2]=null;
		
			
			/*
			 * CrossSet2
			 */
		if (CrossSet2Index!=-1) {
			// Same scheme as for CrossSet1, but raw values here are trimmed.
			write_Set_def("KEY_TO_"+CrossSet2Name,"ALL KEY to "+CrossSet2Name+"("+CrossSet2Index+") given in "+new File(Datafile).getName(),2);
			String CodeDestxt=CODEDESC[CrossSet2Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet2Index);
					
					stringData[1]=ValueforRegion;} else
						stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet2Index].trim();
			
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			write_Set_def("FD_TO_"+CrossSet2Name,"ALL KEY to "+CrossSet2Name+"("+CrossSet2Index+") given in "+new File(Datafile).getName(),2);
			CodeDestxt=CODEDESC[CrossSet2Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet2Index);
					
					stringData[1]=ValueforRegion;} else
						stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet2Index].trim();
				
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
		}   
		stringData[0]=null;
		stringData[1]=null;
		stringData[2]=null;
		// Raw trimmed CrossSet2 values next to the mapped ones written above.
		if (Apply_CAPRI_Specifics&CrossSet2Index!=-1) {
			write_Set_def("KEY_TO_"+CrossSet2Name+"_CSV","ALL KEY to "+CrossSet2Name+"("+CrossSet2Index+") given in "+new File(Datafile).getName(),2);
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim(); 
				stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet2Index].trim();
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			write_Set_def("FD_TO_"+CrossSet2Name+"_CSV","ALL KEY to "+CrossSet2Name+"("+CrossSet2Index+") given in "+new File(Datafile).getName(),2);
			 CodeDestxt=CODEDESC[CrossSet2Index];
			 for (String RI_key : HTableOtherinfo.keySet()) {
					stringData[0]=RI_key.trim(); 
					stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet2Index].trim();
					doubleData[0]=0;
					write_Set_ohnedef(stringData, doubleData,RI_key);} 		        
				write_schließen();
				}   
			stringData[0]=null;
			stringData[1]=null;
			stringData[2]=null;
		
			/*
			 * CrossSet3
			 */
		if (CrossSet3Index!=-1) {
			// Same scheme as for CrossSet2, applied to the CrossSet3 field.
			write_Set_def("KEY_TO_"+CrossSet3Name,"ALL KEYs to "+CrossSet3Name+"("+CrossSet3Index+")"+" given in "+new File(Datafile).getName(),2);
			String CodeDestxt=CODEDESC[CrossSet3Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet3Index);
					
					stringData[1]=ValueforRegion;} else
				{
					stringData[0]=RI_key.trim();
				stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet3Index].trim();}
				
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			write_Set_def("FD_TO_"+CrossSet3Name,"ALL KEYs to "+CrossSet3Name+"("+CrossSet3Index+")"+" given in "+new File(Datafile).getName(),2);
			CodeDestxt=CODEDESC[CrossSet3Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet3Index);
					
					stringData[1]=ValueforRegion;} else
					{
						stringData[0]=RI_key.trim();
						stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet3Index].trim();
					}
				
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			
		}   
			// Raw trimmed CrossSet3 values, written only with the CAPRI switch on.
			if (Apply_CAPRI_Specifics&CrossSet3Index!=-1) {
				write_Set_def("KEY_TO_"+CrossSet3Name+"_CSV","ALL KEYs to "+CrossSet3Name+"("+CrossSet3Index+")"+" given in "+new File(Datafile).getName(),2);
				for (String RI_key : HTableOtherinfo.keySet()) {
					stringData[0]=RI_key.trim();
						stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet3Index].trim();
					
					
					doubleData[0]=0;
					write_Set_ohnedef(stringData, doubleData,RI_key);} 
		        
				write_schließen();
				write_Set_def("FD_TO_"+CrossSet3Name+"_CSV","ALL KEYs to "+CrossSet3Name+"("+CrossSet3Index+")"+" given in "+new File(Datafile).getName(),2);
				 CodeDestxt=CODEDESC[CrossSet3Index];
				 for (String RI_key : HTableOtherinfo.keySet()) {
						stringData[0]=RI_key.trim(); 
						stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet3Index].trim();
						doubleData[0]=0;
						write_Set_ohnedef(stringData, doubleData,RI_key);} 		        
					write_schließen();
				}   
		/*
		 * CrossSet4
		 */
		

if (CrossSet4Index!=-1) {
			// Same scheme for CrossSet4. Its _CSV copies are written after CrossSet6, so they come
			// later in the file than the other _CSV sets.
			write_Set_def("KEY_TO_"+CrossSet4Name,"ALL KEYs to "+CrossSet4Name+"("+CrossSet4Index+")"+" given in "+new File(Datafile).getName(),2);
			String CodeDestxt=CODEDESC[CrossSet4Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet4Index);
					
					stringData[1]=ValueforRegion;} else
				{
					stringData[0]=RI_key.trim();
				stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet4Index].trim();}

				
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			write_Set_def("FD_TO_"+CrossSet4Name,"ALL KEYs to "+CrossSet4Name+"("+CrossSet4Index+")"+" given in "+new File(Datafile).getName(),2);
			CodeDestxt=CODEDESC[CrossSet4Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet4Index);
					
					stringData[1]=ValueforRegion;} else
					{stringData[0]=RI_key.trim();
						stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet4Index].trim();}
				
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			
			
		}   
		/*
		 * CrossSet5
		 */
		if (CrossSet5Index!=-1) {
			// Same scheme for CrossSet5; no _CSV copies are written for this slot.
			write_Set_def("KEY_TO_"+CrossSet5Name,"ALL KEYs to "+CrossSet5Name+"("+CrossSet5Index+")"+" given in "+new File(Datafile).getName(),2);
			String CodeDestxt=CODEDESC[CrossSet5Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet5Index);
					
					stringData[1]=ValueforRegion;} else
				{stringData[0]=RI_key.trim();
				stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet5Index].trim();}
				
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			write_Set_def("FD_TO_"+CrossSet5Name,"ALL KEYs to "+CrossSet5Name+"("+CrossSet5Index+")"+" given in "+new File(Datafile).getName(),2);
			CodeDestxt=CODEDESC[CrossSet5Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet5Index);
					
					stringData[1]=ValueforRegion;} else
					{stringData[0]=RI_key.trim();
						stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet5Index].trim();}
				
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			
			
		}   
		/*
		 * CrossSet6
		 */
		if (CrossSet6Index!=-1) {
			// Same scheme for CrossSet6; no _CSV copies are written for this slot either.
			write_Set_def("KEY_TO_"+CrossSet6Name,"ALL KEYs to "+CrossSet6Name+"("+CrossSet6Index+")"+" given in "+new File(Datafile).getName(),2);
			String CodeDestxt=CODEDESC[CrossSet6Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet6Index);
					
					stringData[1]=ValueforRegion;} else
				{stringData[0]=RI_key.trim();
				stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet6Index].trim();}
				
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			write_Set_def("FD_TO_"+CrossSet6Name,"ALL KEYs to "+CrossSet6Name+"("+CrossSet6Index+")"+" given in "+new File(Datafile).getName(),2);
			CodeDestxt=CODEDESC[CrossSet6Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet6Index);
					
					stringData[1]=ValueforRegion;} else
					{stringData[0]=RI_key.trim();
						stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet6Index].trim();}
				
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			
			
		}   
		
		
		// Raw trimmed CrossSet4 values, written only with the CAPRI switch on.
		if (Apply_CAPRI_Specifics&CrossSet4Index!=-1) {
			write_Set_def("KEY_TO_"+CrossSet4Name+"_CSV","ALL KEYs to "+CrossSet4Name+"("+CrossSet4Index+")"+" given in "+new File(Datafile).getName(),2);
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				stringData[0]=RI_key.trim(); 
				stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet4Index].trim();
				
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			write_Set_def("FD_TO_"+CrossSet4Name+"_CSV","ALL KEYs to "+CrossSet4Name+"("+CrossSet4Index+")"+" given in "+new File(Datafile).getName(),2);
			 CodeDestxt=CODEDESC[CrossSet4Index];
			 for (String RI_key : HTableOtherinfo.keySet()) {
					stringData[0]=RI_key.trim(); 
					stringData[0]=RI_key.trim(); 
					stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet4Index].trim();
					doubleData[0]=0;
					write_Set_ohnedef(stringData, doubleData,RI_key);} 		        
				write_schließen();
			}   
		

        /*
         * CODES der Spaltennamen
         */
		if (CodeFileDesc!=null) { 
		// A missing description file is skipped without a message, and each column then uses its
		// name as its text.
		if ( new File (CodeFileDesc).exists()){
		try {
			BufferedReader brr;
			brr = new BufferedReader(new FileReader(CodeFileDesc));
			int err = 0;
			String ss;
			
			while ((ss = brr.readLine()) != null && err == 0) {
				
				

				// All spaces are removed, single quotes become double quotes and the last
				// character is dropped. Example: X1 'some text'; becomes X1"sometext" and splits
				// into X1 and sometext, so descriptions lose their spaces. A line without any
				// quote gives one part, and reading code[1] then throws an exception that the
				// IOException handler does not catch.
				ss=ss.replace(" ", "");
				if (ss.isEmpty()) continue;
				ss=ss.replace("'", "\"");
				ss = ss.substring(0, ss.length() - 1);
				
				String[] code = ss.replace("#", "#").split("\"");
					// A name that appears again keeps its first description.
					if (!Codedes.containsKey(code[0].trim().replace(" ", ""))){
				Codedes.put(code[0].trim().replace(" ", ""),code[1].trim());}

			}
			
			brr.close();
			
		} catch (IOException e) {
			
			// Read errors are printed, and the run goes on with the descriptions read so far.
			e.printStackTrace();
		}
		}
		}
		


		// One element per code-file column, in file order. Its text is the description when one
		// was read, otherwise the column name.
		write_Set_def("COLUMN","all Column variables from "+new File(Codefile).getName(),1);
        for (int i=0; i<CODEDESC.length;i++) {
			stringData[0]=CODEDESC[i].trim();
			doubleData[0]=1;
			String addtext;
			
			if (!Codedes.containsKey(CODEDESC[i])) {
				addtext=CODEDESC[i]; } else {addtext=Codedes.get(CODEDESC[i]);
						}
			write_Set_ohnedef(stringData, doubleData,addtext);
        }
		write_schließen();

			/*
			 * CrossSet2"_"Dim
			 */
		if (CrossSet2Index!=-1&Dim3Index!=-1) {
			// Three-dimensional set of key, CrossSet2 value (mapped as above when that applies)
			// and the Dim3Index field of the key's stored row.
			write_Set_def("KEY_TO_"+CrossSet2Name+"_"+Dim3Name,"",3);
			String CodeDestxt=CODEDESC[CrossSet2Index];
			for (String RI_key : HTableOtherinfo.keySet()) {
				stringData[0]=RI_key.trim();
				if (Apply_CAPRI_Specifics & (CodeDestxt.equals("NUTS0")|CodeDestxt.equals("NUTS2")|CodeDestxt.equals("A1"))) {
					String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet2Index);
					stringData[1]=ValueforRegion;} else
				stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet2Index].trim();
				stringData[2]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[Dim3Index];
				
				
				doubleData[0]=0;
				write_Set_ohnedef(stringData, doubleData,RI_key);} 
	        
			write_schließen();
			}   
			// The same triples with the raw trimmed CrossSet2 field.
			if (Apply_CAPRI_Specifics&CrossSet2Index!=-1&Dim3Index!=-1) {
				write_Set_def("KEY_TO_"+CrossSet2Name+"_"+Dim3Name+"_CSV","",3);
				for (String RI_key : HTableOtherinfo.keySet()) {
					stringData[0]=RI_key.trim(); 
					stringData[1]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrossSet2Index].trim();
					stringData[2]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[Dim3Index];
					
					doubleData[0]=0;
					write_Set_ohnedef(stringData, doubleData,RI_key);} 
		        
				write_schließen();
			}   
		/*
		 * META
		 */
		write_Set_def("META","Info",2);
		stringData[0]="workstep csvtogdx java";
		stringData[1]="Input File";
		doubleData[0]=0;
		write_Set_ohnedef(stringData, doubleData,Datafile);
		stringData[1]="Outputfile File";
		doubleData[0]=0;
		write_Set_ohnedef(stringData, doubleData, gdxfilename);
		stringData[1]="Time";
		doubleData[0]=0;
		write_Set_ohnedef(stringData, doubleData, DateUtils.now("yyyy.MMMMM.dd GGG hh:mm aaa"));
		
		

		write_schließen();
		/*
		 * Write Crossset 1 to 4
		 */
		
			for (int i=0;i<4;i++) {
				if (CrosssetArray[i]!=-1) {
				HashMap <String, String> tempHash=new HashMap <String, String>();
				 for (String RI_key : HTableOtherinfo.keySet()) 
					 if (!tempHash.containsKey(HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrosssetArray[i]])){
						 tempHash.put(HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrosssetArray[i]], HTableOtherinfo.get(RI_key).split(Delimiter, -1)[CrosssetArray[i]]);
					 }

				write_Set_def(CrossSetNameArray[i],"Domain of Position "+CrosssetArray[i]+" in FADN File",1);
				for (String temp_key:tempHash.keySet())
					{stringData[0]=temp_key.trim(); 
					doubleData[0]=0;
					write_Set_ohnedef(stringData, doubleData,temp_key);}
		        write_schließen();	 
				}
			}
			
		// Needs CrossSet2Index to name a column, because the block looks up its code-file name.
		// These getNUTS02A1String calls fill HTableMissingNuts2 when that column is named NUTS2.
		if (Apply_CAPRI_Specifics){
			  write_Set_def("FDNEW","ALL FADN FARMS in a new key definition",1);
		        for (String RI_key : HTableOtherinfo.keySet()) {
					stringData[0]=RI_key.trim();
					
					String CodeDestxt=CODEDESC[CrossSet2Index];
					
							String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet2Index);
							
							stringData[1]=ValueforRegion;
					// New label: the first four characters of the key padded with spaces, then T
					// and field 9, E and field 25, and K with the key minus underscores. Example:
					// key 100_7, field 9 = 12 and field 25 = 3 give 100_T12E3K1007.
					stringData[0]=(stringData[0]+"     ").substring(0, 4)+"T"+ HTableOtherinfo.get(RI_key).split(Delimiter, -1)[9].trim()+"E"+ HTableOtherinfo.get(RI_key).split(Delimiter, -1)[25].trim()+"K"+RI_key.replace("_", "");
		
					doubleData[0]=0;
					write_Set_ohnedef(stringData, doubleData,RI_key);} 
		        write_schließen();	
		        
				  write_Set_def("FD_TO_FDNEW","ALL FADN FARMS to a new key ",3);
			        for (String RI_key : HTableOtherinfo.keySet()) {
						stringData[0]=RI_key.trim();
						
						String CodeDestxt=CODEDESC[CrossSet2Index];
						
								String ValueforRegion=getNUTS02A1String(RI_key,CodeDestxt,CrossSet2Index);
								
								stringData[1]=ValueforRegion;
								// Same pattern, but it starts with the mapped region padded with
								// underscores. Example: region DE110000 gives DE11T12E3K1007 for
								// the key above.
								stringData[1]=(stringData[1]+"____").substring(0, 4)+"T"+ HTableOtherinfo.get(RI_key).split(Delimiter, -1)[9].trim()+"E"+ HTableOtherinfo.get(RI_key).split(Delimiter, -1)[25].trim()+"K"+RI_key.replace("_", "");
								if (Dim3Index!=-1)stringData[2]=HTableOtherinfo.get(RI_key).split(Delimiter, -1)[Dim3Index];
						doubleData[0]=0;
						write_Set_ohnedef(stringData, doubleData,RI_key);} 
			        write_schließen();	 
			        // Only getNUTS02A1String adds entries here, when a NUTS2 field and its
			        // fallback both give nothing.
			        if (HTableMissingNuts2.size()>0){
			write_Set_def("MissingNuts2","Farm keys with no classification to Nuts2",1);
				for (String RI_key : HTableMissingNuts2.keySet()) {
					stringData[0]=RI_key.trim();
					doubleData[0]=1;
					write_Set_ohnedef(stringData, doubleData,RI_key);} 
				write_schließen();

}
			        
		}
		        
		        

			       	               
		// Ends the output; any exception thrown above leaves without reaching this call.
		gdxJava.Close();
		System.out.println("GDX closed and saved in " + gdxfilename);
		
	}


	/**
	 * Maps one key's stored field to a region label by the column's code-file name. A1 returns the
	 * trimmed field. NUTS0 turns the REGION column's number into a code through getCAPRIMSSTRING.
	 * NUTS2 pads the field to eight characters and renames prefixes. Any other name returns a
	 * fixed error text.
	 */
	private String getNUTS02A1String(String rI_key, String CodeDestxt, int getIndex) {
		String FADNRegion="";
		if (CodeDestxt.equals("A1")) return HTableOtherinfo.get(rI_key).split(Delimiter, -1)[getIndex].trim();
		if (CodeDestxt.equals("NUTS0")) {
			// Integer.parseInt throws on a non-numeric REGION field, and getA1Index returns -1
			// when no column is named REGION.
			return getCAPRIMSSTRING(Integer.parseInt(HTableOtherinfo.get(rI_key).split(Delimiter, -1)[getA1Index()].trim()));}
		
		if (CodeDestxt.equals("NUTS2")){
			
			String NUTS2="";
			
			String SUBREGION="";
			NUTS2=HTableOtherinfo.get(rI_key).split(Delimiter, -1)[getIndex].trim();
			// An empty NUTS2 field falls back to a table keyed by field 0 of the stored row.
			// SUBREGION is always empty here, so only the rules without a subregion test can
			// match.
			if(NUTS2.equals("")){ 
				FADNRegion= HTableOtherinfo.get(rI_key).split(Delimiter, -1)[0].trim();
				NUTS2="";
				if (FADNRegion.equals("114")) NUTS2="DED";
				if (FADNRegion.equals("115")) NUTS2="DEE";
				
				if (FADNRegion.equals("412")&SUBREGION.equals("45"))  NUTS2="UKJ";
				if (FADNRegion.equals("412")&SUBREGION.equals("43"))  NUTS2="UKJ";
				if (FADNRegion.equals("412")&SUBREGION.equals("27"))  NUTS2="UKJ";

				if (FADNRegion.equals("411")&SUBREGION.equals("9"))  NUTS2="UKH";
				if (FADNRegion.equals("411")&SUBREGION.equals("50"))  NUTS2="UKD";
				if (FADNRegion.equals("411")&SUBREGION.equals("48"))  NUTS2="UKD";
				
				
				if (FADNRegion.equals("413")&SUBREGION.equals("43"))  NUTS2="UKJ";
				if (FADNRegion.equals("413")&SUBREGION.equals("45"))  NUTS2="UKJ";
				

			// A key without a code is recorded as missing and yields XXX on every call.
			if (NUTS2.equals("")) {
				HTableMissingNuts2.put(rI_key,HTableOtherinfo.get(rI_key));	
				NUTS2="XXX";}
			}
			
			// Pads with zeros and cuts to eight characters, then applies the replacements in order
			// anywhere in the string. Example: DE11 gives DE110000 and XXX gives XXX00000, while
			// LU00 gives LU000000 and then BL4000000, which is nine characters long.
			return (NUTS2.trim()+("00000000")).substring(0,8).replace("BE", "BL").replace("LU","BL4").replace("GR","EL").replace("IE","IR").replace("RO11","RO06").replace("RO12","RO07").replace("RO21","RO01").replace("RO31","RO03").replace("RO32","RO08").replace("RO41","RO04").replace("RO42","RO05").replace("RO22","RO02").replace("BG31","BG01").replace("BG32","BG02").replace("BG33","BG03").replace("BG41","BG04").replace("BG42","BG05").replace("BG34","BG06");
		}
		return "problems in regional mapping for capri";
	}

	/**
	 * Returns the first header column named REGION, or -1.
	 */
	public int getA1Index() {

		int i = 0;
		for (i = 0; i < CODEDESC.length; i++) {
			String pos = CODEDESC[i].trim();
			if (pos.equals("REGION"))
				return i;
		}
		return -1;

	}


	/**
	 * Takes the first three characters of the CrossSet1 field, padded with spaces, and maps known
	 * prefixes to two-letter codes, ignoring case. Example: deu123 gives deu and then DE. An
	 * unmatched two-letter value keeps its padding, so DE comes back as DE followed by a space.
	 */
	public String getStringDataMS (String[] CODE) {
		String wert="false";
		wert=(CODE[CrossSet1Index]+"   ").substring(0,3);
		if (wert.equals("IRE"))wert="IR";
		if (wert.trim().equals("IE"))wert="IR";
		if (wert.equals("LUX"))wert="LU";
		if (wert.equals("GRE"))wert="EL";
		if (wert.trim().equals("GR"))wert="EL";
		if (wert.equals("DAN"))wert="DK";
		
		
		if(wert.equalsIgnoreCase("bel")) wert="BE"; 
		if(wert.equalsIgnoreCase("bgr")) wert="BG"; 
		if(wert.equalsIgnoreCase("cyp")) wert="CY"; 
		if(wert.equalsIgnoreCase("cze")) wert="CZ"; 
		if(wert.equalsIgnoreCase("deu")) wert="DE"; 
		if(wert.equalsIgnoreCase("dan")) wert="DK"; 
		if(wert.equalsIgnoreCase("esp")) wert="ES"; 
		if(wert.equalsIgnoreCase("ell")) wert="EL"; 
		if(wert.equalsIgnoreCase("est")) wert="EE"; 
		if(wert.equalsIgnoreCase("fra")) wert="FR"; 
		if(wert.equalsIgnoreCase("hun")) wert="HU"; 
		if(wert.equalsIgnoreCase("ire")) wert="IR"; 
		if(wert.equalsIgnoreCase("ita")) wert="IT"; 
		if(wert.equalsIgnoreCase("ltu")) wert="LT"; 
		if(wert.equalsIgnoreCase("lux")) wert="LU"; 
		if(wert.equalsIgnoreCase("lva")) wert="LV"; 
		if(wert.equalsIgnoreCase("mlt")) wert="MT"; 
		if(wert.equalsIgnoreCase("ned")) wert="NL"; 
		if(wert.equalsIgnoreCase("ost")) wert="AT"; 
		if(wert.equalsIgnoreCase("pol")) wert="PL"; 
		if(wert.equalsIgnoreCase("por")) wert="PT"; 
		if(wert.equalsIgnoreCase("suo")) wert="FI"; 
		if(wert.equalsIgnoreCase("sve")) wert="SE"; 
		if(wert.equalsIgnoreCase("svk")) wert="SK"; 
		if(wert.equalsIgnoreCase("svn")) wert="SI"; 
		if(wert.equalsIgnoreCase("uki")) wert="UK"; 
		
		
		
		return wert;
	}

	/**
	 * Builds a key from key1, key2 and key3 only, joined with underscores even when a part is
	 * empty, and uses column i's name as the second label. The caller's CODE array is changed in
	 * place at CrossSet1Index.
	 */
	public String[] getStringData(int i, String[] CODE) {

		String[] st = new String[10];
		if (!mergekey) st[0] = String.valueOf(CODE[key1])+"_"+String.valueOf(CODE[key2])+"_"+String.valueOf(CODE[key3]); else st[0] = String.valueOf(CODE[key1]);
		st[1] = CODEDESC[i];
		CODE[CrossSet1Index]=CODE[CrossSet1Index].replace("BE", "BL").replace("LU00","BL4");
		return st;
	}
	/**
	 * Same parsing as the DATA loop, except that unparsable text gives -999001 instead of 0.
	 */
	public double[] getDoubleData(int i, String[] CODE) {
		double[] d = new double[10];
		try {
			if (CODE[i].trim().equals(".")){
				double val=2e300;
				d[0] = val;
			} else {
		d[0] = Double.valueOf(CODE[i]); 
			}
		} catch (Exception exc) {
			d[0] = -999001;

		}
		return d;
	}
	private void ExportinGDXclose() {
		gdxJava.DataWriteDone();

	}

	public String[] getCODE() {
		return CODEDESC;
	}

	/**
	 * Opens the file for writing, then starts DATA with GDXnumberDIM dimensions as a parameter. A
	 * failed DataWriteStrStart is only printed, and the run goes on.
	 */
	private void ExportinGDXStart(String gdxfilename, Boolean create) {
		boolean rc;
		int[] rcc=new int[1];
			// A failed open is printed and ends the run.
			rc = gdxJava.OpenWrite(gdxfilename, "myself",rcc)!=0;
			if (!rc) {
				System.out.println("error on OpenWrite " + rcc[0]);
				throw new IllegalStateException("error on OpenWrite " + rcc[0]);
			} else {
				System.out.println(gdxfilename + " opened");
			}

		rc=(gdxJava.DataWriteStrStart("DATA","DATA generated with the csvtogdx tool (J.Doe from the Example Institute Exampletown)",GDXnumberDIM,1,1)!=0)?true:false;
		if (!rc) { 
  			System.out.println("error on OpenWriteStrStart ");
	  			} else {
	  				System.out.println("OpenWriteStrStart succeeded");
	  				}		
	}

	/**
	 * Type 0 makes the symbol a set, while DATA is started with type 1, a parameter. The return
	 * code is not checked.
	 */
	public void write_Set_def(String Setname, String Settext, int Anzahldim) {
		gdxJava.DataWriteStrStart(Setname,Settext,Anzahldim,0,1);
		
		
	}

	/**
	 * Registers addtext as a set text and stores its number in value[0]. The element's value is
	 * therefore the text reference, and the caller's array keeps that number afterwards.
	 */
	public void write_Set_ohnedef(String[] sets, double[] value,String addtext) {
		int[] n=new int[1];
		gdxJava.AddSetText(addtext, n);
		value[0]=n[0];
		gdxJava.DataWriteStr(sets, value);
		
		
	}

	public void write_schließen() {
		gdxJava.DataWriteDone();

	}
	/**
	 * Range table from a region number to an eight-character code; the checks run top to bottom
	 * and the first match wins. Every value up to 117, including zero and negatives, gives
	 * DE000000. Numbers in the gaps, such as 118 or 206, give not found.
	 */
	public String getCAPRIMSSTRING(int i) {

if (		   (i<=117)        
  )    return "DE000000";
  if ((i>=120)  & (i<=205)    )    return "FR000000";
  if ((i>=221)  & (i<=330)    )    return "IT000000";
  if ((i>=340)  & (i<=350)    )    return "BL000000";
  if ((i>=411)  & (i<=441)    )    return "UK000000";
  if ((i>=450)  & (i<=480)    )    return "EL000000";
  if ((i>=500)  & (i<=580)    )    return "ES000000";
  
  
  if ((i>=610)  & (i<=650)    )    return "PT000000";
  if ((i>=670)  & (i<=700)    )    return "FI000000";
  if ((i>=710)  & (i<=730)    )    return "SE000000";
  if ((i>=760)  & (i<=768)    )    return "HU000000";
  if ((i>=785)  & (i<=800)    )    return "PL000000";
  if ((i>=831)  & (i<=836)    )    return "BG000000";
  if ((i>=840)  & (i<=847)    )    return "RO000000";
  
  
  if (i==360   )    return "NL000000";
  if (i==370   )    return "DK000000";
  if (i==380   )    return "IR000000";
  if (i==660   )    return "AT000000";
  if (i==740   )    return "CY000000";
  if (i==745   )    return "CZ000000";
  if (i==755   )    return "EE000000";
  if (i==770   )    return "LV000000";
  if (i==775   )    return "LT000000";
  if (i==780   )    return "MT000000";
  if (i==810   )    return "SK000000";
  if (i==820   )    return "SI000000";
  if (i==861   )    return "HR000000";
  if (i==862   )    return "HR000000";
  	    	return "not found";
			
	}

	public String getfilterstring(String FileName,int CrossSet3Index,String Del) throws NumberFormatException, IOException {
			
String CrossSet3Value=getfromLineXValueatPosition(2, CrossSet3Index, FileName, Del).trim();  
if (Apply_CAPRI_Specifics) {
CrossSet3Value=(getCAPRIMSSTRING(Integer.parseInt(CrossSet3Value))+"  ").substring(0,2);
if (CrossSet3Value.length()>0) return CrossSet3Value; else return null;}
else return CrossSet3Value;
		
	}

	/**
	 * Line is 1-based. Lines are trimmed, and the first empty line stops the search, so a blank
	 * line before the target, or too few lines, gives null.
	 */
	public String getfromLineXValueatPosition(int Line, int Position,String File,String Del) throws IOException {
		
			BufferedReader br = new BufferedReader(new FileReader(File));
			String s="";
			String valueString="";
			int lineI = 1;
			
			while ((s=br.readLine()) != null) {
				s = s.trim();
				if (s.length() == 0)
					break;
				if (lineI == Line){
					valueString=s.split(Del, -1)[Position].trim();
					
br.close();	return valueString;			
					}
				lineI++;
			}
			br.close();
			return null;
			
		}
	/**
	 * Switches on the region renaming, the mapped cross-set values, the _CSV copies and the FDNEW
	 * sets; false writes every value as read.
	 */
	private boolean Apply_CAPRI_Specifics;
	private String Dim3Name;
	/**
	 * Field used as DATA's third label and in the Dim3 sets. It is 0 if never set, so the != -1
	 * checks then pass and column 0 is used.
	 */
	private int Dim3Index;
	public void setApply_CAPRI_Specifics(boolean b) {
		Apply_CAPRI_Specifics=b;
		
	}

	public void setGDXNumberDim(int i) {
		GDXnumberDIM=i;
		
	}

	public void setDIM3( String Dim3) {

		
	}

	public void setDim3Index(int Dim3Index) {
		this.Dim3Index=Dim3Index;
		
	}

	public void setDim3Name(String Dim3Name) {
		this.Dim3Name=Dim3Name;
	}

	public void setDelimiter(String Del) {
		Delimiter=Del;
		
	}
	public String getDelimiter() {

		return Delimiter;
		
	}

	/**
	 * Each cross-set setter keeps the field and its CrosssetArray slot in step, so both have to be
	 * set through the setter.
	 */
	public void setCrossSet1Index(int i) {
		CrossSet1Index=i;
		CrosssetArray[0]=i;		
	}


	public void setCrossSet2Index(int i) {
		CrossSet2Index=i;	
		CrosssetArray[1]=i;
	}


	public void setCrossSet3Index(int i) {
		CrossSet3Index=i;
		CrosssetArray[2]=i;
	}


	public void setCrossSet4Index(int i) {
		CrossSet4Index=i;
		CrosssetArray[3]=i;
	}
	public void setCrossSet5Index(int i) {
		CrossSet5Index=i;
		CrosssetArray[4]=i;
	}
	public void setCrossSet6Index(int i) {
		CrossSet6Index=i;
		CrosssetArray[5]=i;
	}

	/**
	 * Each # in a name becomes _, so A#B gives A_B. The name is stored in CrossSetNameArray for
	 * the domain sets as well.
	 */
	public void setCrossSet1Name(String s) {
		CrossSet1Name=s.replace("#", "_");
	CrossSetNameArray[0]=CrossSet1Name;}


	public void setCrossSet2Name(String s) {
		CrossSet2Name=s.replace("#", "_");
		CrossSetNameArray[1]=CrossSet2Name;
	}


	public void setCrossSet3Name(String s) {
		CrossSet3Name=s.replace("#", "_");
		CrossSetNameArray[2]=CrossSet3Name;
	}


	public void setCrossSet4Name(String s) {
		CrossSet4Name=s.replace("#", "_");
		CrossSetNameArray[3]=CrossSet4Name;
	}
	public void setCrossSet5Name(String s) {
		CrossSet5Name=s.replace("#", "_");
		CrossSetNameArray[4]=CrossSet5Name;
	}
	public void setCrossSet6Name(String s) {
		CrossSet6Name=s.replace("#", "_");
		CrossSetNameArray[5]=CrossSet6Name;
	}
	/**
	 * Reads 27 arguments: GAMS system dir, data file, code file, description file, CAPRI switch,
	 * delimiter, the six key indexes, index and name pairs for cross sets 1 to 6, the Dim3 index
	 * and name, and the output folder. With fewer arguments it only prints a warning, and reading
	 * the first missing one throws.
	 */
	public static void main(String[] s) throws NumberFormatException, IOException {
		System.out.println("CSVtoGDX jdoe(at)mail.example"+Version);

		if (s.length<27) System.err.println("missing arguments");
	// Each default below is replaced from s before it is used.
	String csv_SysDirGams="D:/gams/win64/24.6";
	String csv_dataFile="D:/public/jdoe/strch/dat/EU27/FADN_SGM_SO_89_13/IPTS_SGM/CYP2004.csv";
	String csv_dim2columnfile="D:/public/jdoe/strch/dat/EU27/FADN_SGM_SO_89_13/IPTS_SGM/CODEFILE.txt";
	String csv_dim2columndescriptionfile="D:/public/jdoe/strch/dat/EU27/FADN_SGM_SO_89_13/IPTS_SGM/CODE_dec.txt";
	Boolean setApply_CAPRI_Specifics=true;
	String csv_delimiter=",";
	int csv_key1=1583;
	int csv_key2=1583;
	int csv_key3=1583;
	int csv_key4=1583;
	int csv_key5=1583;
	int csv_key6=1583;
	csv_SysDirGams=s[0];
	csv_dataFile=s[1];
	csv_dim2columnfile=s[2];
	csv_dim2columndescriptionfile=s[3];
	setApply_CAPRI_Specifics=Boolean.valueOf(s[4]);
	csv_delimiter=s[5];
	csv_key1=Integer.valueOf(s[6]);
	csv_key2=Integer.valueOf(s[7]);
	csv_key3=Integer.valueOf(s[8]);
	csv_key4=Integer.valueOf(s[9]);
	csv_key5=Integer.valueOf(s[10]);
	csv_key6=Integer.valueOf(s[11]);
	
	String csv_gdxfilename="notset";
		try {
			FADNtoGDX fadntogdx = new FADNtoGDX();
			fadntogdx.setCodeFileDesc(csv_dim2columndescriptionfile);
	 		fadntogdx.setApply_CAPRI_Specifics(setApply_CAPRI_Specifics);
			fadntogdx.setDelimiter(csv_delimiter);
			fadntogdx.setCodeFileDesc(csv_dim2columndescriptionfile);
			fadntogdx.setGDXNumberDim(3);
			
			
			// The keys are static, so they are assigned on the class rather than through a setter.
			key1=csv_key1;
			key2=csv_key2;
			key3=csv_key3;
			key4=csv_key4;
			key5=csv_key5;
			key6=csv_key6;
			int csv_Dim3Index=1581;
			csv_Dim3Index=Integer.valueOf(s[24]);
			String csv_Dim3Name="YEARS";
			csv_Dim3Name=s[25];
			fadntogdx.setDim3Index(csv_Dim3Index);
			fadntogdx.setDim3Name(csv_Dim3Name);
			// The Dim3 value of the first data row becomes part of the output file name.
			String Dim3ValueString=fadntogdx.getfromLineXValueatPosition(2, csv_Dim3Index,csv_dataFile,csv_delimiter);
			int csv_setCrossSet1Index=0;
			String csv_setCrossSet1Name="A1";
			
			csv_setCrossSet1Index=Integer.valueOf(s[12]);
			csv_setCrossSet1Name=s[13];
			fadntogdx.setCrossSet1Index(csv_setCrossSet1Index);
			fadntogdx.setCrossSet1Name(csv_setCrossSet1Name);
			/*
			 * fltertoDim1
			 */
			String CrossSet1toDim1ValueString=(fadntogdx.getfilterstring(csv_dataFile,csv_setCrossSet1Index,csv_delimiter)).trim();
			//14 15
			int csv_setCrossSet2Index=1400;
			String csv_setCrossSet2Name="NUTS0";
			csv_setCrossSet2Index=Integer.valueOf(s[14]);
			csv_setCrossSet2Name=s[15];
			fadntogdx.setCrossSet2Index(csv_setCrossSet2Index);
			fadntogdx.setCrossSet2Name(csv_setCrossSet2Name);

			//16 17
			
			int csv_setCrossSet3Index=1402;
			String csv_setCrossSet3Name="NUTS2";
			csv_setCrossSet3Index=Integer.valueOf(s[16]);
			csv_setCrossSet3Name=s[17];
			fadntogdx.setCrossSet3Index(csv_setCrossSet3Index);
			fadntogdx.setCrossSet3Name(csv_setCrossSet3Name);
						
			//18 19
			int csv_setCrossSet4Index=1403;
			String csv_setCrossSet4Name="NUTS3";
			csv_setCrossSet4Index=Integer.valueOf(s[18]);
			csv_setCrossSet4Name=s[19];
			fadntogdx.setCrossSet4Index(csv_setCrossSet4Index);
			fadntogdx.setCrossSet4Name(csv_setCrossSet4Name);
						//20 21
			int csv_setCrossSet5Index=1401;
			String csv_setCrossSet5Name="NUTS1";
			csv_setCrossSet5Index=Integer.valueOf(s[20]);
			csv_setCrossSet5Name=s[21];
			fadntogdx.setCrossSet5Index(csv_setCrossSet5Index);
			fadntogdx.setCrossSet5Name(csv_setCrossSet5Name);
			//22 23
			int csv_setCrossSet6Index=10;
			String csv_setCrossSet6Name="A29";
			csv_setCrossSet6Index=Integer.valueOf(s[22]);
			csv_setCrossSet6Name=s[23];
			fadntogdx.setCrossSet6Index(csv_setCrossSet6Index);
			fadntogdx.setCrossSet6Name(csv_setCrossSet6Name);
			
			String csv_exportFolder="D:/temp/";
			csv_exportFolder=s[26];
			
			// When the code is BL, bel_lux_to_GDX runs first. The whole data path is then
			// lowercased with bel replaced by bl, and the conversion reads that path instead.
			if (setApply_CAPRI_Specifics&(CrossSet1toDim1ValueString.equals("BL"))) {
				System.out.print("\nMerge Belgium and Luxemburg");
				bel_lux_to_GDX bel_lux = new bel_lux_to_GDX(csv_dataFile);
				bel_lux.start();
				csv_dataFile=csv_dataFile.toLowerCase().replace("bel", "bl");}				
			// Example: folder out/, Dim3 value 2004 and code FR give out/FADN2004FR.gdx.
			csv_gdxfilename= csv_exportFolder+"FADN"+Dim3ValueString+CrossSet1toDim1ValueString+".gdx";
		
			fadntogdx.creategdxfile(csv_dataFile, csv_dim2columnfile, csv_gdxfilename,csv_SysDirGams);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}

	

}
