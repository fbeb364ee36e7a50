/*
 * Checks MainActivity's routing, tabs and back handling. With no user it hands over to
 * WelcomeActivity and finishes. Signed in, it builds four icon-and-title tabs over a ViewPager,
 * shows an unread badge counted from the local message store, and picks the starting page from a
 * "tab" extra, on a new intent too. Back first returns to page 0 and only finishes from there.
 * pressBack sends a real down and up key pair, so the activity's own key handling runs.
 */
package com.britefen.app;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.britefen.app.db.DBHelper;
import com.britefen.app.xmpp.ChatMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
	@Test
	public void noUserOpensWelcome() {
		// No signIn, so no session is stored and the screen must leave at once.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tabsShowIconsTitlesAndUnreadBadge() throws Exception {
		signIn("asha", "asha-pass-1");
		// One message is stored before the activity is built, which is what the badge counts as 1.
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).insertMessage(new ChatMessage("citymed",
				"CityMed Pharmacy", "Your order is ready", false, "10:00 01 Jan, 2024", "asha", null));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// The tab strip is the first child of the sliding tabs view; each tab holds an ImageView
		// and then a TextView.
		ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
		String[] titles = {"Home", "Messages", "Notifications", "You"};
		int[] icons = {R.drawable.ic_home, R.drawable.ic_home_chat, R.drawable.ic_bell, R.drawable.ic_user};
		assertEquals(4, strip.getChildCount());
		for (int i = 0; i < 4; i++) {
			ViewGroup tab = (ViewGroup) ((ViewGroup) strip.getChildAt(i)).getChildAt(0);
			// getCreatedFromResId tells which drawable resource the icon was loaded from.
			assertEquals(icons[i], shadowOf(((ImageView) tab.getChildAt(0)).getDrawable()).getCreatedFromResId());
			assertEquals(titles[i], ((TextView) tab.getChildAt(1)).getText().toString());
		}
		TextView badge = (TextView) activity.findViewById(R.id.main_layout).findViewWithTag("notification_1");
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		// Tapping the fourth tab must move the pager to page 3.
		strip.getChildAt(3).performClick();
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void tabExtraPicksPageAndBackReturnsHome() throws Exception {
		signIn("asha", "asha-pass-1");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", "notify")).setup();
		MainActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// "notify" selects page 2.
		assertEquals(2, pager.getCurrentItem());

		// newIntent between pause and resume delivers the extra as the system does to a running
		// activity; "chat" selects page 1.
		controller.pause().newIntent(new Intent(activity, MainActivity.class).putExtra("tab", "chat")).resume();
		assertEquals(1, pager.getCurrentItem());

		// The first back from a page other than 0 returns to page 0 and keeps the activity.
		pressBack(activity);
		assertEquals(0, pager.getCurrentItem());
		assertFalse(activity.isFinishing());
		// A pause and resume must not move the pager off page 0.
		controller.pause().resume();
		assertEquals(0, pager.getCurrentItem());
		// Back on page 0 finishes the activity.
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	/** Delivers a back press to the activity's key callbacks as Activity.dispatchKeyEvent does. */
	private static void pressBack(MainActivity activity) {
		// The decor view's dispatcher state tracks the down event, so the matching up is seen as a
		// tracked back press and reaches onBackPressed.
		KeyEvent.DispatcherState state = activity.getWindow().getDecorView().getKeyDispatcherState();
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
	}
}
