/*
 * Follows the launch path: Welcome shows the version and, after five seconds of looper time,
 * starts GuideActivity on a first start. Closing the guide stores guide_activity false in my_pref
 * and returns through a screen carrying guide_over 1, which opens Login with its local page and
 * demo bridge. Once the flag is stored, Welcome goes straight to Login, and a Welcome destroyed
 * before its delay starts nothing.
 */
package com.garrator.tolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The app's start: Welcome, the guide on the first start, then Login. */
public class StartTest extends AppTestBase {
	@Test
	public void firstStartShowsGuideThenLogin() throws Exception {
		Welcome welcome = start(Welcome.class);
		// The label is the version string resource followed by a space and 2.10.7.
		assertEquals(app.getString(R.string.version) + " 2.10.7", text(welcome, R.id.versionText));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Activity guide = next(welcome);
		assertTrue(guide instanceof GuideActivity);

		guide.findViewById(R.id.btn_close_guide).performClick();
		assertEquals("false", app.getSharedPreferences("my_pref", 0).getString("guide_activity", ""));
		Activity back = next(guide);
		assertEquals("1", back.getIntent().getStringExtra("guide_over"));
		Activity login = next(back);
		assertTrue(login instanceof Login);

		WebView page = login.findViewById(R.id.login_wv);
		assertEquals("file:///android_asset/login.html", shadowOf(page).getLastLoadedUrl());
		assertNotNull(shadowOf(page).getJavascriptInterface("demo"));

		// A second start skips the guide.
		Welcome again = start(Welcome.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(next(again) instanceof Login);
	}

	@Test
	public void leavingTheSplashEarlyOpensNothingLater() throws Exception {
		// One Welcome is destroyed before the guide flag is set and one after, so neither the
		// guide branch nor the Login branch may start anything; six seconds covers the delay that
		// five seconds sufficed for above.
		ActivityController<Welcome> first = Robolectric.buildActivity(Welcome.class).setup();
		first.pause().stop().destroy();
		app.getSharedPreferences("my_pref", 0).edit().putString("guide_activity", "false").commit();
		ActivityController<Welcome> again = Robolectric.buildActivity(Welcome.class).setup();
		again.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(shadowOf(first.get()).getNextStartedActivity());
		assertNull(shadowOf(again.get()).getNextStartedActivity());
	}
}
