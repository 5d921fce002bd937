package de.brisavia.utils;

import java.util.HashMap;

/**
 *   Static help to build hashtables easily,
 * best used as a temporary/private/local object only
 *
 */

public class AgpHashTableBuilder 
	{
	
    /**
     * Arguments alternate key, value. Keys are lowercased and must not be null, values may be
     * null. A repeated key keeps its last value.
     */
    public static HashMap<String,String> build(String ... data) 
    {
        if (data.length %  2 != 0)
            throw new IllegalArgumentException("Odd number of arguments");
        HashMap<String,String> result = new HashMap<String,String>(data.length /2);
        String key=null; // initialized to avoid a compiler warning
        Integer step =-1;
        for (String value : data) {
            step++;
            switch (step % 2) {
            case 0:
                if (value == null)
                    throw new IllegalArgumentException("Null key value");
                key = value.toLowerCase();
                break;
            case 1: 
                result.put(key, value);
                break;
            default:
                break;
            }
        }
        return result;
    }
    
    
    /**
     * A string that occurs twice keeps its last position.
     */
    public static HashMap<String,Integer> buildI(String ... data) 
    {
        // maps each string to its position
        HashMap<String,Integer> result = new HashMap<String,Integer>(data.length);
        Integer step =0;
        for (String key : data) {
            result.put(key,step++);
        }
        return result;
    }
    
}
