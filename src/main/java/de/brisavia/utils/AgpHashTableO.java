/*
 * Maps object keys to int values in a fixed-size open-addressing table, with null marking a free
 * slot. It keeps the base class's length, hash and probe fields but uses its own key and value
 * arrays. Each put, get or getPos first stores hashkey and the start index in the shared fields,
 * then the private lookUp probes from there. There is no removal of single keys, only clear.
 */
package de.brisavia.utils;

public class AgpHashTableO extends AgpHashTable {
    


  private Object[] keys;
  private int[] valuesI;
 
  
  public AgpHashTableO(int capacity) {
    super();
    // keysLong never used; keys[] used instead
    length = Math.max(capacity, 3);
    // defLength replaces the length set above with the size it searches upward from capacity.
    defLength(capacity);
    keys = new Object[length];
    valuesI = new int[length];
  }
  public void clear() {
    for (int iPos = 0; iPos < length; iPos++) {
      keys[iPos] = null;
      valuesI[iPos] = 0;
    }
    size = 0;
 
  } 
  
  /**
   * In PUT mode it returns the first free slot or the key's own slot, and in GET mode it returns
   * -1 on reaching a free slot. After the loop, -1 means the probe came back to its start without
   * a match.
   */
  private int lookUp(Object key,int mode) {
    if (keys[index] == null && mode == PUT)
      return index;
    if (keys[index] == null && mode == GET)
      return -1;
    if (keys[index].equals(key)) 
      return index;    
    // collision: probe with a step derived from the hash
    firstTry = index;
    incr = (hashkey & Integer.MAX_VALUE) % (length - 2) + 1;
    do {
      if (keys[index] == null) {
        if (keys[index] == null) {
          if (mode == GET)
            return -1;
          return index;
        } else
          return -1;
      }
      if (keys[index].equals(key)) 
        return index; 
      if (mode == PUT) 
        nColl++;
      index += incr;
      if (index >= length)
        index -= length;                                                 
    } while (index != firstTry);    
    return -1;
   } 

  public int put(Object key, int value) {
    // A null key throws NullPointerException here.
    hashkey = key.hashCode();
    index = (hashkey & Integer.MAX_VALUE) % length;
    int pos = lookUp(key,PUT);
    
      if (pos != -1) {
        if (keys[pos] == null)
          size++;
        keys[pos] = key;
      valuesI[pos] = value;
      }
      return pos;
    }
    
    
    public int get(Object key) {
      hashkey = key.hashCode();
      index = (hashkey & Integer.MAX_VALUE) % length;
      int pos = lookUp(key,GET);
      if (pos != -1) 
          return valuesI[pos];
      // A stored -1 reads the same as a missing key; getPos returns -1 only when the key is
      // absent.
      return -1; // also returned for keys not found
    }
    
    public int getPos(Object key) {
      hashkey = key.hashCode();
      index = (hashkey & Integer.MAX_VALUE) % length;
      return lookUp(key,GET);
      }
     
    
    public int getIntValueByPos(int pos) {
      if (pos < 0 || pos >= length) return 0; 
      return valuesI[pos];
    }
    
    public Object getObjectKeyByPos(int pos) {
      // An out-of-range pos returns the boxed Integer -1, and a free slot returns null.
      if (pos < 0 || pos >= length) return -1; 
      return keys[pos];
    }  
    
    // collisions and length are available from superclass
  }
