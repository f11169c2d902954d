package com.garrator.tolink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.LedgerServer;

/**
 * The host's part at start, run by the README's start command (not by the default test run): the
 * server stand-in, the billing stand-in on the app store's billing intent, then the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		LedgerServer server = LedgerServer.start(0);
		System.setProperty("tolink.api", server.baseUrl());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName(RuntimeEnvironment.getApplication(), StandInBillingService.class),
				Robolectric.buildService(StandInBillingService.class).create().get().onBind(null));

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(Welcome.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		screen = next(screen);
		print(screen);
		if (screen instanceof GuideActivity) { // the first start shows the guide until its close button is tapped
			screen.findViewById(R.id.btn_close_guide).performClick();
			screen = next(screen);
			shadowOf(Looper.getMainLooper()).idle();
			screen = next(screen);
			print(screen);
		}
	}

	/** Starts the screen that the given one asked for, as the host does. */
	private static Activity next(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	private static void print(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("Opened: " + screen.getClass().getName() + texts);
	}

	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			out.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
