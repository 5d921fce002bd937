/*
 * Converts a text region aggregation file into a GAMS GDX file. The constructor opens the GDX file
 * for writing, streams the text file through processFile, then closes and frees the GDX handle.
 * processFile splits lines on "&". Lines after "! Section 3" become elements of R_RM, and lines
 * after "! Section 4" become pairs in RMS_TO_RM. From the entries it collected, it then writes
 * R_EU_AGG, R_RM_NOT_RMS and an info set. Each symbol is opened with DataWriteStrStart and must be
 * finished with DataWriteDone before the next one starts.
 */
package de.brisavia.dataExport;

import com.gams.api.gdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 *This class is used to convert a region aggregation file from the aggregator tool to a GAMS gdx data set
 */
public class ConvertAgg {
	
	private gdx gdxio=null;

	private void processFile(BufferedReader buffer, int iLoop, String aggFileName) throws IOException {
		
		// These buffers are reused for every record. ele holds the element labels, and AddSetText
		// returns the index of the explanatory text in N[0], which is written as vals[0] so the
		// element carries that text.
		String[] ele=new String[20]; 
		int[] N=new int[20];
		double[] vals=new double[10];
		int startwritingSingleRM=0;
		int startwritingMapping=0;
		int ii=0;
		int iii=0;
		String RM="";
		String RMS="";
		Hashtable<Integer, String> map = new Hashtable<Integer, String>();
		Hashtable<Integer, String> mapAGGRM = new Hashtable<Integer, String>();
		Date objDate = new Date();
	
		while (buffer.ready()){
			String line = buffer.readLine();
			if(line.contains("! Section 3")){
				startwritingSingleRM=1;
				gdxio.DataWriteStrStart("R_RM", "Regions aggregtaes from the aggregator tool", 1, 0, 0);
			}
			if(line.contains("! Section 4")){
				gdxio.DataWriteDone();
				startwritingMapping=1;
				startwritingSingleRM=0;
				gdxio.DataWriteStrStart("RMS_TO_RM", "Regions aggregtaes from the aggregator tool to single RMS region in CAPRI", 2, 0, 0);
			}
			if(startwritingSingleRM==1){
				String[] r = line.split("&");
				if(r.length>2){
					String longText1="";
					if(r[1]!=null){
						longText1=r[1];
					}
					String shortText1="";
					if(r[0]!=null){
						// Agg must hold every region code of this column; a missing key makes get
						// return null and the call throw.
						if (Agg.get(r[0].trim()).equalsIgnoreCase("TRUE")){
							shortText1="A_"+r[0];
						} else {
							shortText1=""+r[0];
						}
					}
					String EUBoolean="";
					if(r[2]!=null){
						EUBoolean=r[2].trim();
					}
					// Keys of both maps are running counters starting at 1, one counter per map.
					if(EUBoolean.toUpperCase().equalsIgnoreCase("TRUE")){
						ii++;
						map.put(ii, shortText1.trim()+"-"+longText1.trim());
					} else {
						iii++;
						mapAGGRM.put(iii, shortText1+"-"+longText1);
					}
					longText1=r[1].trim();
					gdxio.AddSetText(longText1, N);
					vals[0]=N[0];
					ele[0]=shortText1;
					gdxio.DataWriteStr(ele, vals);
				}
			}
			if(startwritingMapping==1){
				String[] r = line.split("&");
				// Comment lines starting with "!" are skipped. For "AT11 Burgenland & AT", RMS is
				// "AT11" and RM is "AT", or "A_AT" when Agg flags "AT" as TRUE.
				if(!line.startsWith("!")&&r.length>1){
					String longText1="";
					if(r[0]!=null){
						RMS=r[0].split(" ")[0].trim();
					}
					if(r[1]!=null){
							if (Agg.get(r[1].trim()).equalsIgnoreCase("TRUE")){
								RM=("A_"+r[1].replaceAll("&", "").trim().replace(" ", ""));
							} else {
								RM=""+r[1].replaceAll("&", "").trim().replace(" ", "");
							}
					}
					longText1=RMS;
					gdxio.AddSetText(longText1, N);
					vals[0]=N[0];
					ele[0]=RMS;
					ele[1]=RM;
					gdxio.DataWriteStr(ele, vals);
				}
			}
	
		}
		gdxio.DataWriteDone();
		// Hashtable iteration order is unspecified, so the elements of R_EU_AGG and R_RM_NOT_RMS
		// follow hash order rather than file order.
		Iterator<String> itr = map.values().iterator();
		gdxio.DataWriteStrStart("R_EU_AGG", "Regions aggregtaes from the aggregator tool of the EU", 1, 0, 0);
		while(itr.hasNext()){
			String ss=itr.next().toString();
			// Index 1 is the text between the first and second hyphen; for "A_X-North-East" only
			// "North" is stored as the text.
			gdxio.AddSetText(ss.split("-")[1].trim(), N);
			vals[0]=N[0];
			ele[0]=ss.split("-")[0].trim();
			gdxio.DataWriteStr(ele, vals);
		}
		gdxio.DataWriteDone();
		Iterator<String> itr1 = mapAGGRM.values().iterator();
		gdxio.DataWriteStrStart("R_RM_NOT_RMS", "Regions aggregtaes from the aggregator tool without the EU", 1, 0, 0);
		while(itr1.hasNext()){
			String ss=itr1.next().toString();
			String rm_=ss.split("-")[0].trim();
			// Only codes carrying the "A_" prefix from Agg are written to R_RM_NOT_RMS.
			if(rm_.startsWith("A_")){
				gdxio.AddSetText(ss.split("-")[1].trim(), N);
				vals[0]=N[0];
				ele[0]=ss.split("-")[0];
				gdxio.DataWriteStr(ele, vals);
			}
		}
		gdxio.DataWriteDone();
		gdxio.DataWriteStrStart("info", "", 1, 0, 0);
		gdxio.AddSetText(objDate.toString()+" from: "+aggFileName + " : jane.doe@institute.example", N);
		vals[0]=N[0];
		ele[0]="info version";
		gdxio.DataWriteStr(ele, vals);
		gdxio.DataWriteDone();
		
	}
	Hashtable<String, String> Agg = new Hashtable<String, String>();
	Hashtable<String, String> AggAndEle = new Hashtable<String,String>();
	
	public ConvertAgg(String aggFileName,String gdxFileName,Hashtable<String, String> Agg,Hashtable<String, String> AggAndEle){
		
		this.Agg=Agg;
		this.AggAndEle=AggAndEle;
		System.err.print(gdxFileName);
		String[] msg = new String[1];
		gdxio=new gdx();
		gdxio.CreateD(".", msg);
		int[] rcc=new int[1];
		// OpenWriteEx returns 0 on failure, with the error code in rcc[0]; the conversion still
		// runs afterwards.
		if (gdxio.OpenWriteEx(gdxFileName, "mySelf",  1, rcc)==0){
			System.out.println("error on OpenWrite " + rcc[0]);
		} else {
			System.out.println("   "+gdxFileName + " opened");
		}
		try {
			File f= new File(aggFileName);
			// The readers are closed by try-with-resources, and an IOException is printed before
			// the GDX file is closed below.
			try (FileReader reader = new FileReader(f);
					BufferedReader buffer = new BufferedReader(reader)) {
				processFile(buffer,1,aggFileName);
			}
		} catch (IOException e) {
			System.err.println(e);
		}
		gdxio.Close();
		gdxio.Free();
		System.err.println("done");
	}
}
