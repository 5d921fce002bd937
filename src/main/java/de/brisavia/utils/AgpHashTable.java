package de.brisavia.utils;

import java.util.Arrays;

/**
 * Simplified open-addressing hashtable.
 * Keys are stored as key + 1, so 0 marks a free slot.
 * No removal, no expansion: the length is fixed at creation and
 * rounded up to a prime, collisions are resolved by double hashing.
 */
public class AgpHashTable {
  protected final int PUT = 0;
  protected final int GET= 1;
  protected static int INT = 0;
  protected static int FLOAT = 1;

  protected int length;
  protected long[] keysLong;
  protected int[] keysInt;
  protected float[] valuesF;

  protected int hashkey;
  protected int incr;
  protected int firstTry; 
  protected int index;
  
  protected int nColl = 0;
  protected int size = 0;
  protected int[] fstPrimes;
  private int nPrimes; 
  protected int myType; 
  protected int[] storeTemporarily;
 
  protected int iTemp;

  /**
   * Discards the slots recorded since the last call by clearing their key and value and lowering
   * size by their count. Then it records the positions of new keys, with room for nTemp at first,
   * or stops recording when nTemp is -1.
   */
  public void storeTemp(int nTemp) {
    if (storeTemporarily != null) {
      size -= iTemp;
      for (int i=0; i < iTemp; i++) {
        int pos = storeTemporarily[i];
        if (myType == AgpHashTable.TYPE_LONG)
          keysLong[pos] = 0;
        else
        	keysInt[pos] = 0;
        valuesF[pos] = 0; // slot is free again
      }
    }   
    if (nTemp == -1)
      storeTemporarily = null;
    else
      storeTemporarily = new int[nTemp];
    iTemp = 0;
  }
 
  @Override
public void finalize() {
	  keysLong = null;
      keysInt = null;
      valuesF = null;
  }

  /**
   * Trial division by fstPrimes[0..nPrimes], then by every integer from the largest listed prime
   * up to p/2. Usable only while fstPrimes is filled, which means during defLength; the
   * constructors null it afterwards.
   */
  protected boolean isPrime(int p) {
     // first the known small primes
     int iPrime = 0;
        while (iPrime <= nPrimes){
             if ((p % fstPrimes[iPrime]) == 0)
                  return false;
             iPrime++;
         }
          // then every divisor above the largest known prime
         for (int test=fstPrimes[nPrimes]; test < p/2; test++) {
           if ((p % test) == 0) 
             return false;
         }
         return true;
     }
  
  public static int TYPE_LONG = 0;
  public static int TYPE_INT = 1;

  /**
   * Lists primes from 2 until one exceeds capacity or 1000 entries are filled. Then it raises
   * length from capacity to the first value isPrime accepts, so length is never below capacity.
   */
  protected void defLength(int capacity) {
     fstPrimes = new int[1000];
     nPrimes = 0;
     fstPrimes[0] = 2;
     int lstPrime = 3;
     for (int ip=1; ip < fstPrimes.length; ip++) {
       if (lstPrime > capacity) break;
       while  (!isPrime(lstPrime))
         lstPrime++;
       fstPrimes[ip] = lstPrime++;
       nPrimes = ip;
     }
     length = capacity;
     while (!isPrime(length))
             length++;
  }
  
  /* used by subclasses that allocate their own buffers */
  public AgpHashTable() {};
  
  public AgpHashTable(int capacity) {
    // lookUp divides by length - 2, so length must stay above 2.
    capacity = Math.max(capacity, 3);
    myType = TYPE_LONG;
    defLength(capacity);
    keysLong = new long[length];
    valuesF = new float[length];
    // fstPrimes not needed anymore
    fstPrimes = null;
    size = 0;
  }
  public AgpHashTable(int capacity, int type) {
    defLength(capacity);
    myType = type;
    if (type == TYPE_LONG)
       keysLong = new long[length];
    else
      keysInt = new int[length];
    valuesF = new float[length];
    // fstPrimes not needed anymore
    fstPrimes = null;
    size = 0;
  }
  /**
   * @param mode  0 = put (counts collisions), 1 = get
   */
   protected int lookUp(long key,int mode) {
     if (keysLong[index] == key + 1 || keysLong[index] == 0) return index;
     // collision: probe with a step derived from the hash
       firstTry = index;
       incr = (hashkey & Integer.MAX_VALUE) % (length - 2) + 1;
       while (keysLong[index] != key + 1 && keysLong[index] != 0) {
         if (mode == PUT) 
           nColl++;
         index += incr;
         if (index >= length)
           index -= length;
         if (index == firstTry) // table full
           return -1;
       } // end while
       return index;
   }
   
  protected int lookUp(int key,int mode) {
	     if (keysInt[index] == key + 1 || keysInt[index] == 0) return index;
	     // collision: probe with a step derived from the hash
	       firstTry = index;
	       incr = (hashkey & Integer.MAX_VALUE) % (length - 2) + 1;
	       while (keysInt[index] != key + 1 && keysInt[index] != 0) {
	         if (mode == PUT) 
	           nColl++;
	         index += incr;
	         if (index >= length)
	           index -= length;
	         if (index == firstTry) // table full
	           return -1;
	       } // end while
	       return index;
   }

    public int put(long key, float value) {
      if (myType == TYPE_INT) 
        return put( (int)key, value);
      hashkey = new Long(key).hashCode();
      // Masking the sign bit keeps the start index non-negative.
      index = (hashkey & Integer.MAX_VALUE) % length;
      int pos = lookUp(key,PUT);
      if (pos != -1) {
        // Only a new key counts and is recorded for a later storeTemp rollback; an update of a
        // stored key is neither.
        if (keysLong[pos] == 0)
          recordNew(pos);
        keysLong[pos] = key+1;
        valuesF[pos] = value;
      }
      return pos;
    }
    public int put(int key, float value) {
        hashkey = new Integer(key).hashCode();
        index = (hashkey & Integer.MAX_VALUE) % length;
        int pos = lookUp(key,PUT);
        if (pos != -1) {
          if (keysInt[pos] == 0)
            recordNew(pos);
          keysInt[pos] = key+1;
          valuesF[pos] = value;
        }
        return pos;
      }
 
    
    /**
     * Counts a new key at pos and, while recording, records pos; the record grows when it is
     * full, so the rollback removes every key stored since.
     */
    private void recordNew(int pos) {
      if (storeTemporarily != null) {
        if (iTemp == storeTemporarily.length)
          storeTemporarily = Arrays.copyOf(storeTemporarily, 2 * iTemp + 1);
        storeTemporarily[iTemp++] = pos;
      }
      size++;
    }

    public float get(long key) {
      if (myType == TYPE_INT) {
        return get( (int)key);
      }
      hashkey = new Long(key).hashCode();
      index = (hashkey & Integer.MAX_VALUE) % length;
      int pos = lookUp(key,GET);
      if (pos != -1) 
          return valuesF[pos];
      return 0; // also returned for keys not found
    }
    
    
    public float get(int key) {
    	 // a table with long keys (keysInt null) is read through the long path
    	 if (myType == TYPE_LONG) {
    	   return get((long) key);
    	 }
    	 hashkey = new Integer(key).hashCode();
         index = (hashkey & Integer.MAX_VALUE) % length;
         int pos = lookUp(key,GET);
         if (pos != -1) 
             return valuesF[pos];
         return 0; // also returned for keys not found
    }
     
    public float getValueByPos(int pos) {
      if (pos < 0 || pos >= length) return 0; 
      return valuesF[pos];
    }
    /**
     * A free slot holds 0, so it reads back as -1.
     */
    public long getKeyByPos(int pos) {
      if (pos < 0 || pos >= length) return -1;
      if (myType == TYPE_INT) 
        return keysInt[pos]-1;
      return keysLong[pos]-1;
      }
    public int getCollisions() {
      return nColl;
    }

    public int getSize() {
      return size;
    }

	    public int getLength() {
	      return length;
	    }

	    /**
	     * Returns the live array; stored keys are offset by +1.
	     */
	    public long[] getKeysLong() {
	      return keysLong;
	    }
	    
    public int[] getKeysInt() {
      return keysInt;
    }

  }
