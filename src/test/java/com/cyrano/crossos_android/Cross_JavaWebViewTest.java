/*
 * Tests Cross_JavaWebView as an overlay added to the activity's content view, above two EditText
 * views that stay as children 0 and 1. The page is driven by hand through the shadow WebView's
 * client: loading, links, the back key and touches. Field reads and writes go out as javascript:
 * URLs and block until the page's script interface answers on another thread, which answer
 * imitates. Engine callbacks are counted by name through NativeEngine.
 */
package com.cyrano.crossos_android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.cyrano.engine.NativeEngine;

import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Cross_JavaWebViewTest
{
	private static final String URL = "http://p/";
	private Activity mAct;
	private EditText mOld, mOther;

	@Before
	public void setUp()
	{
		NativeEngine.clear();
		mAct = Robolectric.buildActivity(Activity.class).setup().get();
		mAct.setContentView(mOther = new EditText(mAct));
		// mOld takes focus last, so the tests can check that closing the overlay gives focus back
		// to it.
		mAct.addContentView(mOld = new EditText(mAct), new ViewGroup.LayoutParams(9, 9));
		mOld.requestFocus();
	}

	private Cross_JavaWebView bordered(boolean disableViewsBelow)
	{
		// Only disableViewsBelow varies between tests; the other arguments are one fixed layout.
		return new Cross_JavaWebView(mAct, URL, 10f, 110, 10f, 210, 0, -1, 1f, 8f, true, disableViewsBelow, 320, 480);
	}

	// an overlay view, by exact class
	private <T> T find(Class<T> c)
	{
		ViewGroup root = mAct.findViewById(android.R.id.content);
		// Starts at child 2 to skip the two EditTexts, then searches each overlay layout one level
		// deep. The class must match exactly, so find(View.class) returns a plain View, not the
		// WebView or the bar.
		for (int i = 2; i < root.getChildCount(); i++)
		{
			ViewGroup g = (ViewGroup) root.getChildAt(i);
			for (int j = 0; j < g.getChildCount(); j++)
				if (g.getChildAt(j).getClass() == c)
					return c.cast(g.getChildAt(j));
		}
		return null;
	}

	private static int heard(String name)
	{
		return NativeEngine.calls("Cross_iWebView_" + name + "_Native").size();
	}

	private static boolean touch(View v)
	{
		// A single ACTION_DOWN at (1, 1). The return value says whether the view consumed it.
		return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	// the browser hands the back key to the web view's key listener
	private static boolean back(View v)
	{
		// Reads the listener out of View's private listener info, because View offers no public
		// getter for it.
		View.OnKeyListener l = ReflectionHelpers.getField(ReflectionHelpers.getField(v, "mListenerInfo"), "mOnKeyListener");
		return l.onKey(v, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	// the browser loads the page
	private void loadPage(WebView web)
	{
		ProgressBar bar = find(ProgressBar.class);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		// The bar is visible while the page loads and turns INVISIBLE, not GONE, when it finishes.
		// Finishing also tells the engine DoneLoading once.
		shadowOf(web).getWebViewClient().onPageStarted(web, URL, null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, URL);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(1, heard("DoneLoading"));
	}

	@Test
	public void borderedOverlayLoadsAndCloses()
	{
		Cross_JavaWebView wv = bordered(true);
		WebView web = find(WebView.class);
		loadPage(web);
		// With no history, back is consumed, and so is the touch on the plain View. Each one tells
		// the engine Destroy, hence two calls.
		assertTrue(back(web));
		assertTrue(touch(find(View.class)));
		assertEquals(2, heard("Destroy"));
		// Focus is moved away first, to show that destroying the overlay puts it back on mOld.
		assertTrue(mOther.requestFocus());
		wv.Cross_iWebView_Destroy();
		assertClosed(web);
		assertTrue(mOld.hasFocus());
	}

	@Test
	public void fullScreenOverlayLoadsGoesBackAndCloses()
	{
		Cross_JavaWebView wv = new Cross_JavaWebView(mAct, URL, 320, 480);
		WebView web = find(WebView.class);
		loadPage(web);
		shadowOf(web).setCanGoBack(true);
		assertTrue(back(web));
		// With history, back goes back one page instead of closing the overlay, so no Destroy is
		// heard.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(0, heard("Destroy"));
		// No answer comes from the page, so the read gives an empty string.
		assertEquals("", wv.GetFieldData("f"));
		wv.Cross_iWebView_Destroy();
		assertClosed(web);
	}

	// the overlay's layouts are off the screen and the page is freed
	private void assertClosed(WebView web)
	{
		// Only mOther and mOld remain under the content view.
		assertEquals(2, ((ViewGroup) mAct.findViewById(android.R.id.content)).getChildCount());
		assertEquals(View.GONE, web.getVisibility());
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	@Test
	public void linksToOtherSitesOpenInBrowser()
	{
		bordered(false);
		WebView web = find(WebView.class);
		// The host match ignores case, so P and p are the same site and the link loads in the web
		// view. Another host also returns true, but it opens as an activity with that URL and the
		// web view does not load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://P/next"));
		assertEquals("http://P/next", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other/"));
		assertEquals("http://P/next", shadowOf(web).getLastLoadedUrl());
		assertEquals("https://other/", shadowOf(mAct).getNextStartedActivity().getDataString());
	}

	@Test
	public void touchPassesThroughWhenViewsBelowEnabled()
	{
		bordered(false);
		// With views below enabled, the touch is not consumed and falls through, yet Destroy is
		// still reported once.
		assertFalse(touch(find(View.class)));
		assertEquals(1, heard("Destroy"));
	}

	private static Cross_JavaWebView.MyJavaScriptInterface page(ShadowWebView sw)
	{
		return (Cross_JavaWebView.MyJavaScriptInterface) sw.getJavascriptInterface("default_jscript_iface");
	}

	private static boolean waitUrl(ShadowWebView sw, String url)
	{
		// Polls every 10 ms for up to 300 tries, about 3 s.
		for (int i = 0; i < 300 && !url.equals(sw.getLastLoadedUrl()); i++)
			LockSupport.parkNanos(10000000);
		return url.equals(sw.getLastLoadedUrl());
	}

	// the page's script answers once its call shows up
	private static void answer(ShadowWebView sw, String url, String value)
	{
		// Runs on its own thread because SetFieldData and GetFieldData block the test thread until
		// the page answers.
		new Thread(() -> { if (waitUrl(sw, url)) page(sw).setOperationResult(value, true); }).start();
	}

	@Test
	public void fieldsGoThroughPageScript()
	{
		Cross_JavaWebView wv = bordered(false);
		ShadowWebView sw = shadowOf(find(WebView.class));
		// Both arguments are wrapped in double quotes for the script. The double quote in na"me is
		// escaped as \" and the apostrophe in it's as \'.
		answer(sw, "javascript:setField(\"na\\\"me\",\"it\\'s\")", "it's");
		assertTrue(wv.SetFieldData("na\"me", "it's"));
		answer(sw, "javascript:getField(\"name\")", "Bob");
		assertEquals("Bob", wv.GetFieldData("name"));
		// The callback is posted, so the engine hears FormReady only after the main looper runs.
		page(sw).formIsReady();
		assertEquals(0, heard("FormReady"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard("FormReady"));
	}

	@Test
	public void unansweredOrBusyCallGivesNothing() throws Exception
	{
		Cross_JavaWebView wv = bordered(false);
		ShadowWebView sw = shadowOf(find(WebView.class));
		String url = "javascript:setField(\"f\",\"v\")";
		// SetFieldData runs on another thread and blocks, waiting for an answer that never comes.
		FutureTask<Boolean> set = new FutureTask<>(() -> wv.SetFieldData("f", "v"));
		new Thread(set).start();
		assertTrue(waitUrl(sw, url));
		// A second call made while the first is waiting returns an empty string and sends no
		// script, so the last loaded URL is still the setField one.
		assertEquals("", wv.GetFieldData("f"));
		assertEquals(url, sw.getLastLoadedUrl());
		// The unanswered set finally returns false.
		assertFalse(set.get());
	}
}
