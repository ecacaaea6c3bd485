/*
 * Makes the test runner into a command-line program: main hands the single test to JUnit, which
 * starts Robolectric through @RunWith, and run then replays the commands against one activity.
 * Link commands imitate the host by pushing each newly loaded URL into the WebView history, so
 * that later back commands find real entries. show reports the state after every step.
 */
package com.fenravo.snaptips;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as a program: runs MainActivity in its host, Robolectric, as a phone
 * would. Commands, split by spaces in the system property "commands": "wait"
 * lets 2 s pass, "back" presses the back key, anything else is a link tapped in
 * the page. After each step it prints what the screen shows, the toast on it
 * and any activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// Exits with 0 only when run passed; any failure trace goes to stderr first.
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The page comes from the private field rather than from the screen, because at launch the
		// screen still shows a splash.
		Field field = MainActivity.class.getDeclaredField("webview");
		field.setAccessible(true);
		WebView page = (WebView) field.get(activity);
		// the host keeps the pages it loads in the WebView's history
		shadowOf(page).pushEntryToHistory(page.getUrl());
		show(activity);
		// Splits on runs of spaces; an unset property or leading spaces give an empty item, which
		// is skipped below.
		for (String line : System.getProperty("commands", "").split(" +")) {
			if (line.isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			if (line.equals("wait")) {
				ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			} else if (line.equals("back")) {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else {
				String before = page.getUrl();
				shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, line);
				// A URL is pushed only when the page actually changed, so an alipays link that
				// opens another app adds no history entry.
				if (!page.getUrl().equals(before)) {
					shadowOf(page).pushEntryToHistory(page.getUrl());
				}
			}
			show(activity);
		}
	}

	private static void show(MainActivity activity) {
		View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("screen: " + (screen instanceof WebView
				? "WebView " + ((WebView) screen).getUrl()
				: activity.getResources().getResourceEntryName(screen.getId())));
		Toast toast = ShadowToast.getLatestToast();
		// The latest toast is printed only until it is cancelled, so after its 3-second window it
		// drops out of the output.
		if (toast != null && !shadowOf(toast).isCancelled()) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Taking the next started activity removes it from the queue, so each started activity is
		// printed only once.
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			System.out.println("started: " + started.getAction() + " " + started.getData());
		}
	}
}
