/*
 * Checks the invite dialog. Three activities accepting plain-text ACTION_SEND are registered
 * before MainActivity is built, the dialog lists two of them as targets, and picking one starts a
 * send intent whose subject and text depend on the SIM country. inviteThrough runs one invite from
 * opening the dialog to the started intent, waiting for the country's offer text first, so the
 * same activity can be used again for another country.
 */
package com.britefen.app.fragments;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.TextView;

import com.britefen.app.AppTest;
import com.britefen.app.MainActivity;
import com.britefen.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareDialogFragmentTest extends AppTest {
	/** Opens the invite dialog with a SIM of the country and picks the Messenger target in it. */
	private static Intent inviteThrough(MainActivity activity, String simCountry, String description) throws Exception {
		shadowOf((TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE))
				.setSimCountryIso(simCountry);
		activity.openInvite(null);
		shadowOf(Looper.getMainLooper()).idle();
		ShareDialogFragment dialog = (ShareDialogFragment) activity.getFragmentManager()
				.findFragmentByTag(ShareDialogFragment.class.getName());
		assertEquals("INVITE FRIENDS", ((TextView) dialog.getView().findViewById(R.id.tv_share_title)).getText().toString());
		final TextView text = (TextView) dialog.getView().findViewById(R.id.tv_share_description);
		// The description is filled in after the offer arrives, so the test waits for the exact
		// text expected for the country.
		waitFor("the offer", () -> text.getText().toString().equals(description));
		GridView targets = (GridView) dialog.getView().findViewById(R.id.gv_share_items_view);
		assertEquals(2, targets.getAdapter().getCount());
		// The target index is chosen by matching the first registered package name rather than
		// assumed.
		int messenger = ((ResolveInfo) targets.getAdapter().getItem(0)).activityInfo
				.packageName.equals("com.facebook.orca") ? 0 : 1;
		targets.performItemClick(null, messenger, messenger);
		// Runs the click's posted work so the share intent has been started before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void inviteCarriesTheOfferTextAndTheUsersCode() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (String target : new String[]{"com.facebook.orca", "com.whatsapp", "com.evernote"}) {
			ComponentName component = new ComponentName(target, target + ".ShareActivity");
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("text/plain");
			// Registered before sign-in and before any dialog opens.
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
		}
		signIn("asha", "asha-pass-1");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		Intent share = inviteThrough(activity, "in", "Invite a friend: both get Rs.100 cashback.");
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.facebook.orca", share.getComponent().getPackageName());
		assertEquals("Try Acme Chat", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text names the user, the offer and an invite link carrying the signed-in user's
		// code.
		assertEquals("Hi, Asha Rao here. Shop on chat and get Rs.100 cashback. "
				+ "Download now https://backend.example/invite?code=C5SPGR8", share.getStringExtra(Intent.EXTRA_TEXT));

		// Without an offer the subject drops its prefix and the text changes, but the same invite
		// link and code remain.
		share = inviteThrough(activity, "fr", "No offers running currently");
		assertEquals("Acme Chat", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out this amazing App"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Download now https://backend.example/invite?code=C5SPGR8"));
	}
}
