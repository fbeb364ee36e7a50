package com.britefen.app.security;

import android.content.Intent;

import com.britefen.app.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UserSessionManagerTest extends AppTest {
	@Test
	public void storedDeepLinkIsRoutedOnce() {
		UserSessionManager session = UserSessionManager.getInstance(RuntimeEnvironment.getApplication());
		Map<String, String> params = new HashMap<>();
		params.put("friend", "Ann");
		params.put("code", "C4NA");
		session.putDeepLink("com.britefen.app.ReferrerActivity", params);

		session.routeDeepLink();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.britefen.app.ReferrerActivity", intent.getComponent().getClassName());
		assertEquals("Ann", intent.getStringExtra("friend"));
		assertEquals("C4NA", intent.getStringExtra("code"));

		session.routeDeepLink();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
