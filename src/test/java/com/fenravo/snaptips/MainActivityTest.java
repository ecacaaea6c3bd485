/*
 * Runs MainActivity under Robolectric and checks what a user would see: the timed splash screens
 * before the page, the signed entry URL, how tapped links are routed, how the back key moves
 * through the page history or warns before quitting, the fixed orientation, the version file and
 * the toast helper. The private helpers build a launched activity and a page with a chosen
 * history, and each test then drives the activity only through the looper clock, key events and
 * the WebView client.
 */
package com.fenravo.snaptips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String EXIT_TIP = "\u518d\u6309\u4e00\u6b21\u9000\u51fa";

	/**
	 * Gives the single view in the activity's content frame, which is either a splash layout or
	 * the WebView; tests tell them apart by id or by type.
	 */
	private static View screen(MainActivity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The app past its two splash screens, showing the page. */
	private static MainActivity launched() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Four seconds covers both 2-second splash steps, as traced in the first test, so the page
		// is on screen afterwards.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		return activity;
	}

	/** The page after the host loaded the entry page, then the given ones. */
	private static WebView page(MainActivity activity, String... urls) {
		WebView page = (WebView) screen(activity);
		// The current URL goes in first, so history holds the entry page, then the given URLs,
		// with the last one current; back handling in the activity reads this history.
		shadowOf(page).pushEntryToHistory(page.getUrl());
		for (String url : urls) {
			shadowOf(page).pushEntryToHistory(url);
		}
		return page;
	}

	private static void back(MainActivity activity) {
		// Only a key-down event is sent, never a key-up, so the activity's back handling has to
		// act on the down event for these tests to pass.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void launchShowsTwoSplashesThenThePageAndChecksForUpdates() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.id.welcome_to, screen(activity).getId());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(R.id.welcome_to2, screen(activity).getId());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		WebView page = (WebView) screen(activity);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertTrue(page.getUrl().startsWith("http://www.matchsite.example?appid=YOUR_APP_ID&time="));
		// The dialog is private and is read by reflection; the stubbed update SDK calls
		// onCheckComplete inside the same call, so by now the dialog should already be dismissed.
		Field dialog = MainActivity.class.getDeclaredField("dialog");
		dialog.setAccessible(true);
		assertTrue(shadowOf((ProgressDialog) dialog.get(activity)).hasBeenDismissed());
	}

	@Test
	public void entryUrlIsSignedWithTheSortedParameters() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Fixes the device id so that the unicode parameter and the signature are known in
		// advance.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("861234567890123");
		Uri url = Uri.parse(((WebView) screen(launched())).getUrl());
		String time = url.getQueryParameter("time");
		// The app key is signed but never sent in the URL; the five values are sorted with English
		// collation rather than plain String order, joined without separators and hashed with
		// SHA-1.
		String[] values = {"YOUR_APP_ID", "YOUR_APP_KEY", "861234567890123", time, "1.0.3"};
		Arrays.sort(values, Collator.getInstance(Locale.ENGLISH));
		StringBuilder sign = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", values).getBytes())) {
			// Writes each byte as two lowercase hex digits, so 0x0a gives "0a" and -1 gives "ff",
			// and the 20-byte digest becomes 40 characters.
			sign.append(String.format("%02x", b));
		}
		// The query order is fixed as appid, time, unicode, version, sign, so this whole-string
		// match also checks that order.
		assertEquals("http://www.matchsite.example?appid=YOUR_APP_ID&time=" + time
				+ "&unicode=861234567890123&version=1.0.3&sign=" + sign, url.toString());
	}

	@Test
	public void linksLoadInThePageButAlipaysOpensAlipay() {
		MainActivity activity = launched();
		WebView page = page(activity);
		for (String url : new String[] {"http://a.example/1", "https://a.example/2", "about:blank"}) {
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
			assertEquals(url, shadowOf(page).getLastLoadedUrl());
		}
		// The loop left about:blank as the last load; an alipays link must hand off to an
		// ACTION_VIEW intent without loading anything in the page.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "alipays://pay?x=1"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("alipays://pay?x=1"), intent.getData());
		assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void alipaysLinkWithNoAppToOpenItBreaksNothing() {
		MainActivity activity = launched();
		WebView page = page(activity);
		// With activity checking on, startActivity throws when no app resolves the intent, so a
		// true result here shows the activity absorbs that failure and records no started
		// activity.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "alipays://pay"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backFromTheCashierSkipsTwoPages() {
		MainActivity activity = launched();
		// History is entry, order, cashier; one back press must land on the entry page, two steps
		// back, without a toast.
		WebView page = page(activity, "http://www.matchsite.example/order",
				"https://mclient.alipay.com/cashier/mobilepay.htm?id=1");
		back(activity);
		assertTrue(page.getUrl().startsWith("http://www.matchsite.example?appid="));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void backFromAnInnerPageGoesOnePageBack() {
		MainActivity activity = launched();
		WebView page = page(activity, "http://www.matchsite.example/recommend",
				"http://www.matchsite.example/news/7");
		back(activity);
		assertEquals("http://www.matchsite.example/recommend", page.getUrl());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void backOnAMainPageWarnsBeforeQuittingFor3Seconds() {
		MainActivity activity = launched();
		// On this page back does not navigate; it shows the exit toast. After the 3-second window
		// the toast is cancelled, so a second press warns again, making two toasts, and does not
		// quit.
		WebView page = page(activity, "http://www.matchsite.example/expert/lists");
		back(activity);
		assertEquals("http://www.matchsite.example/expert/lists", page.getUrl());
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(EXIT_TIP, ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(shadowOf(toast).isCancelled());
		back(activity);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("http://www.matchsite.example/expert/lists", page.getUrl());
	}

	@Test
	public void staysInPortrait() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launched().getRequestedOrientation());
	}

	@Test
	public void versionFileKeepsAllThatIsWritten() {
		MainActivity activity = launched();
		// Nothing has been written yet, so read gives null; writes append, and a null write adds
		// nothing, giving "1.0.3" + ";1.0.4".
		assertNull(activity.read());
		activity.write("1.0.3");
		activity.write(null);
		activity.write(";1.0.4");
		assertEquals("1.0.3;1.0.4", activity.read());
	}

	@Test
	public void toastShowShowsTheText() {
		launched().ToastShow("saved", Toast.LENGTH_SHORT);
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
	}
}
