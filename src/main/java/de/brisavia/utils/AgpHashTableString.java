/*
 * Maps long or int keys to String values. It reuses the base class's key arrays, its key+1
 * encoding and its lookUp probing, and adds a parallel String array. The constructor allocates
 * only the key array that matches type, so calls must use that key width; put(long) and
 * getString(long) pass through to the int versions for TYPE_INT tables.
 */
package de.brisavia.utils;

public class AgpHashTableString extends AgpHashTable {
    
  private String[] valuesS;
  
  public int put(long key, String value) {
    if (myType == TYPE_INT) 
      return put( (int)key, value);
    hashkey = new Long(key).hashCode();
    index = (hashkey & Integer.MAX_VALUE) % length;
    int pos = lookUp(key,PUT);
    if (pos != -1) {
      // size grows only when the slot was free; replacing the value of a stored key leaves it
      // unchanged.
      if (keysLong[pos] == 0)
        size++;
      keysLong[pos] = key+1;
      valuesS[pos] = value;
    }
    return pos;
  }
  

  public  AgpHashTableString(int capacity, int type) {
    super();
    defLength(capacity);
     myType = type;
     if (type == TYPE_LONG)
        keysLong = new long[length];
     else
       keysInt = new int[length];
     valuesS = new String[length];
     // fstPrimes not needed anymore
     fstPrimes = null;
     size = 0;

   }
  
  public int put(int key, String value) {
    
    hashkey = new Integer(key).hashCode();
    index = (hashkey & Integer.MAX_VALUE) % length;
    int pos = lookUp(key,PUT);
    if (pos != -1) {
      if (keysInt[pos] == 0)
        size++;
      keysInt[pos] = key+1;
      valuesS[pos] = value;
    }
    return pos;
  }
 
  
  public String getString(long key) {
    if (myType == TYPE_INT) {
      return getString( (int)key);
    }
    hashkey = new Long(key).hashCode();
    index = (hashkey & Integer.MAX_VALUE) % length;
    int pos = lookUp(key,GET);
    if (pos != -1) 
        return valuesS[pos];
    // A stored empty string and a missing key read alike.
    return ""; // also returned for keys not found
  }
  
  
  public String getString(int key) {
   hashkey = new Integer(key).hashCode();
       index = (hashkey & Integer.MAX_VALUE) % length;
       int pos = lookUp(key,GET);
       if (pos != -1) 
           return valuesS[pos];
       return ""; // also returned for keys not found
  }

  public String getStringValueByPos(int pos) {
    if (pos < 0 || pos >= length) return ""; 
    // A free slot inside the range returns null, unlike the "" returned for an out-of-range pos.
    return valuesS[pos];
  }
 

 
}
