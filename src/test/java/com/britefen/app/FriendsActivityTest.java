/*
 * Covers FriendsActivity with and without a Facebook session. With a session it hides the prompt
 * to connect, lists friends and opens a chosen friend's profile. Without one it shows the prompt,
 * while search and invite still work. The first test writes a token into the Facebook SDK's
 * shared-preferences cache before the activity is built, so a session is there at setup.
 */
package com.britefen.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britefen.app.fragments.ShareDialogFragment;
import com.facebook.AccessTokenSource;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class FriendsActivityTest extends AppTest {
	@Test
	public void aSessionWithFriendsListsThemAndAFriendOpensTheirProfile() throws Exception {
		// The signed-in account is the Facebook-backed one whose token is cached below.
		signInWithParse("res_f_100002", "meera-xmpp-1");
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "EAAstub-meera-100002");
		// An hour's expiry keeps the cached token valid for the whole test.
		TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 3600000));
		TokenCachingStrategy.putLastRefreshDate(token, new Date());
		TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		TokenCachingStrategy.putPermissions(token, Arrays.asList("public_profile", "email", "user_friends"));
		// Saved before the activity is built so that the token is in place when the screen sets
		// up.
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);

		FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		// GONE because a session exists, so there is no need to offer a connection.
		assertEquals(View.GONE, activity.findViewById(R.id.facebook_friends).getVisibility());
		ListView friends = activity.findViewById(R.id.friends_list);
		// Friends load in the background, so the count is polled rather than read once.
		waitFor("the friends", () -> friends.getCount() == 1);
		assertEquals("Ravi Kumar", ((TextView) friends.getAdapter().getView(0, null, friends).findViewById(R.id.text1)).getText().toString());
		friends.performItemClick(null, 0, 0);
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// Type "f" with a numeric accountId is the form ProfileActivity takes for a social
		// account, the same extras ProfileActivityTest builds by hand.
		assertEquals("f", profile.getStringExtra("type"));
		assertEquals("100001", profile.getStringExtra("accountId"));
	}

	@Test
	public void withoutASessionItOffersToConnectAndStillInvitesAndSearches() throws Exception {
		signInWithParse("asha", "asha-pass-1");
		FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		// VISIBLE because no token was cached for this user.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.facebook_friends).getVisibility());
		EditText text = activity.findViewById(R.id.searchText);
		text.setText("Meera");
		// The keyboard's send action starts the search with the typed text as the "query" extra.
		text.onEditorAction(EditorInfo.IME_ACTION_SEND);
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchFriendsActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Meera", search.getExtras().get("query").toString());
		activity.findViewById(R.id.invite).performClick();
		// Idling the main looper lets the fragment transaction commit before the dialog is looked
		// up by tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(activity.getFragmentManager().findFragmentByTag(ShareDialogFragment.class.getName()));
	}
}
