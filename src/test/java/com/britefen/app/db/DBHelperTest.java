/*
 * Checks that saving a second mapping for an email username already mapped replaces the first, so
 * the lookup returns place-2 rather than place-1.
 */
package com.britefen.app.db;

import com.britefen.app.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class DBHelperTest extends AppTest {
	@Test
	public void mappingOfAnEmailUsernameSavedAgainReplacesTheOldOne() {
		DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		db.insertUserMapping("bob@example.com", "Bob's Cafe", "place-1");
		db.insertUserMapping("bob@example.com", "Bob's Bakery", "place-2");
		assertEquals("place-2", db.getUserMapping("bob@example.com").getPlaceId());
	}
}
