/*
 * Holds a public, mutable pair of long bounds.
 */
package de.brisavia.utils;

public class AgpMinMax {
	public long min;
	public long max;
	
	public AgpMinMax(long min, long max) {
		this.min = min;
		this.max = max;
	}
}
