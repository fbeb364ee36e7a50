/*
 * parseFeed is given a map shaped like a decoded feed result: an "activities" list holding one
 * follow activity whose actor_parse is a Parse _User. The resulting Feed must keep the activity's
 * "id" value, which the test name ties to fetching the next older page.
 */
package com.britefen.app.service;

import com.britefen.app.AppTest;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

public class ParseServiceTest extends AppTest {
	@Test
	public void followActivityKeepsItsIdForTheNextOlderPage() {
		ParseObject actor = ParseObject.create("_User");
		actor.put("name", "Asha");
		actor.put("username", "u_asha");
		HashMap<String, Object> follow = new HashMap<>();
		follow.put("id", "act-7");
		follow.put("verb", "follow");
		follow.put("actor_parse", actor);
		HashMap<String, Object> feed = new HashMap<>();
		feed.put("activities", new ArrayList<>(Collections.singletonList(follow)));
		assertEquals("act-7", ParseService.getInstance(RuntimeEnvironment.getApplication()).parseFeed(feed).get(0).getId());
	}
}
