package de.brisavia.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The data cube's hash table (7 slots, so keys 2, 9, 16 and 23 share a start slot): an update
 * counts once, and the rollback of the temporarily stored entries leaves the table as it was.
 */
public class AgpHashTableTest {

	@Test
	public void anUpdateCountsOnceAndARollbackKeepsWhatWasStoredBefore() {
		AgpHashTable table = new AgpHashTable(7);
		table.put(2L, 1f);
		table.put(2L, 1f);
		assertEquals(1, table.getSize());
		// its probe passes key 2's slot
		table.put(9L, 2f);

		// room to record one entry: an update of key 2 and two new keys
		table.storeTemp(1);
		table.put(2L, 3f);
		table.put(16L, 4f);
		table.put(23L, 5f);
		table.storeTemp(-1);

		assertEquals(2, table.getSize());
		assertEquals(2f, table.get(9L), 0f);
		assertEquals(0f, table.get(16L), 0f);
		assertEquals(0f, table.get(23L), 0f);
	}
}
