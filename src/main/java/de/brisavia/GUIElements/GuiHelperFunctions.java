package de.brisavia.GUIElements;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

public class GuiHelperFunctions {
    

	/**
 * rebuilds a directory name token by token, keeping the separators
 * @param in: input String
 * @return: return String, empty if the input is null
 */
public static String blanksInDirQuoted(String in){
		if(in==null)return "";
        // Splits on File.separator and both slash kinds. The true flag returns each separator as
        // its own token, so none are dropped.
        StringTokenizer st = new StringTokenizer(in,File.separator+"\\/",true);
        
        String out="";
        while (st.hasMoreTokens()){
            String curTok=st.nextToken();
            if((File.separator+"\\/").contains(curTok))out+=curTok;
            else out+=curTok;
        }
        return out;
    }
	public static void setRenderingHints(Component comp){		
		
		Toolkit tk=Toolkit.getDefaultToolkit();	
		Map desktopHints = (Map) tk.getDesktopProperty("awt.font.desktophints"); //nice rendering
		// Either can be null: the desktop property on platforms without font hints, and
		// getGraphics() while the component is not displayable.
		if (desktopHints != null && comp.getGraphics()!=null)((Graphics2D) comp.getGraphics()).addRenderingHints(desktopHints);   
	}
}
