/*
 * Shows a web page as an overlay above an Activity's content and lets native code read and write
 * form values in the page's script. A constructor stacks the layouts, loads the address and, in
 * the bordered form, registers a script interface. MyWebViewClient then toggles the spinner and
 * reports each finished page to native code. SetFieldData and GetFieldData go through
 * CallJavaScriptFunction, which sends a javascript: call and polls the shared
 * MyJavaScriptInterface for the answer. Back presses with no history and touches outside the page
 * go to native code, and Cross_iWebView_Destroy hides and removes every added layout, doing
 * nothing on a second call.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.concurrent.Semaphore;

import org.apache.commons.lang.StringEscapeUtils;

public class Cross_JavaWebView implements View.OnKeyListener, View.OnTouchListener
{
	private final static String TAG = "Cross_JavaWebView";
	private WebView mWV = null;
	private MyWebViewClient mClient = null;
	/**
	 * Full-screen transparent view placed beneath the page to catch touches outside it; only the
	 * bordered constructor creates it, so it stays null otherwise.
	 */
	private View mtransV = null;
	private ShapeDrawable mBox = null;
	private MyView mBoxView = null;
	private View mOldFocus = null;
	private ProgressBar mProgressBar = null;
	private RelativeLayout mlayContainer = null;
	/**
	 * When true, touches outside the page are consumed, so views below the overlay never receive
	 * them.
	 */
	private boolean mbDisableViewsBelow = false;
	/**
	 * Null after the simple constructor, which makes CallJavaScriptFunction return an empty string
	 * and lets every link load in place.
	 */
	private MyJavaScriptInterface mJScriptIface = null;
	private Handler mHandler = null;
	/**
	 * Site of the first address, compared against each link in shouldOverrideUrlLoading.
	 */
	private String mstrSite = null;
	
    /**
     * Builds a bordered overlay of right-left by bottom-top pixels centred on the window, adding a
     * touch catcher, the border box, the page and a spinner in that order; each later
     * addContentView draws above the earlier ones. The decor view must already be laid out,
     * because its size drives the centring.
     */
    Cross_JavaWebView (Activity activity, String destUrl, float top, int bottom, float left, int right, int bkgCol, int strokeCol, float fraction, float cornerRadius, boolean scaleToFit, boolean disableViewsBelow, int totalScreenX, int totalScreenY)
    {
        mbDisableViewsBelow = disableViewsBelow;
    	
    	// create Web & WebViewClient objects
    	mWV = new WebView (activity);
    	mClient = new MyWebViewClient();
    	mtransV = new View (activity);
    	
    	// set webview properties
    	mWV.setWebViewClient (mClient);
    	mWV.setOnKeyListener (this);
    	mWV.getSettings().setJavaScriptEnabled(true);
        mWV.getSettings().setPluginsEnabled(true);
        mWV.getSettings().setSaveFormData(false);
        
        if (scaleToFit)
        {
	        // Scale 1 together with a wide viewport and overview mode starts the page zoomed out
	        // so its full width fits the view.
	        mWV.setInitialScale(1);
	        mWV.getSettings().setUseWideViewPort(true);
	        mWV.getSettings().setLoadWithOverviewMode(true);
        }
    	
    	// get screen dimensions
    	int liDispWidth = activity.getWindow().getDecorView().getWidth();
    	int liDispHeight = activity.getWindow().getDecorView().getHeight();

    	// compute center offset for the webview
    	int offsetX = (int) ((liDispWidth - (right - left)) / 2.0f) - (int) (left);
    	// Example: width 720, left 100, right 500 gives (720 - 400) / 2 - 100 = 60, so the box
    	// lands at x = 60 + 100 = 160, centred.
    	int offsetY = (int) ((liDispHeight - (bottom - top)) / 2.0f) - (int) (top);
    	
    	// transparent view
    	AbsoluteLayout al_transV = new AbsoluteLayout (activity);
    	AbsoluteLayout.LayoutParams params_transV = new AbsoluteLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);
    	al_transV.addView (mtransV, params_transV);
    	// getRootView on a layout with no parent returns the layout itself, so that layout is what
    	// gets added.
    	activity.addContentView (al_transV.getRootView(), new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	mtransV.setOnTouchListener (this);

    	// create border box
    	mBoxView = new MyView (activity);
    	float[] innerRadii = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
    	mBox = new ShapeDrawable (new RoundRectShape(innerRadii, null, null));
    	// Bounds are inset by half the stroke width because a stroke is centred on the edge: with
    	// radius 10 and width 400 the bounds run 5 to 395, and the 10-pixel stroke covers 0 to 10
    	// and 390 to 400.
    	mBox.setBounds (new Rect ((int) (cornerRadius / 2.0f), (int) (cornerRadius / 2.0f), (int) (right - left - cornerRadius / 2.0f), (int) (bottom - top - cornerRadius / 2.0f)));
    	mBox.getPaint().setColor (strokeCol);
    	mBox.getPaint().setStyle (Paint.Style.STROKE);
    	mBox.getPaint().setStrokeWidth (cornerRadius);
    	
    	// remember the current focus so it can be restored when the webview is closed
    	mOldFocus = activity.getWindow().getCurrentFocus();
    	mWV.requestFocus();

        // pos webview
    	AbsoluteLayout al_box = new AbsoluteLayout (activity);
    	AbsoluteLayout.LayoutParams params_box = new AbsoluteLayout.LayoutParams ((int) (right - left), (int) (bottom - top), (int) (offsetX + left), (int) (offsetY + top));
    	al_box.addView (mBoxView, params_box);
    	activity.addContentView (al_box.getRootView(), new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	
    	mWV.setBackgroundColor (bkgCol);
    	AbsoluteLayout al_wv = new AbsoluteLayout (activity);
    	// The page sits inside the stroke with one pixel of overlap on each side: with radius 10
    	// and width 400 it is 382 wide starting 9 pixels into the box, so it spans 9 to 391.
    	AbsoluteLayout.LayoutParams params_wv = new AbsoluteLayout.LayoutParams ((int) (right - left - 2.0f * cornerRadius + 2.0f), (int) (bottom - top - 2.0f * cornerRadius + 2.0f), (int) (offsetX + left + cornerRadius - 1.0f), (int) (offsetY + top + cornerRadius - 1.0f));
    	al_wv.addView (mWV, params_wv);
    	activity.addContentView (al_wv, new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    	// create progress bar
        mProgressBar = new ProgressBar (activity, null, android.R.attr.progressBarStyleInverse);
        mlayContainer = new RelativeLayout (activity);
        mlayContainer.setGravity (Gravity.CENTER);
        mlayContainer.addView (mProgressBar, new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        activity.addContentView (mlayContainer, new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    	// register javascript interface
        mJScriptIface = new MyJavaScriptInterface();
        // Page script reaches the public methods of mJScriptIface under this name; this is how
        // results and formIsReady arrive.
        mWV.addJavascriptInterface (mJScriptIface,"default_jscript_iface");
        mHandler = new Handler();
        // Computed before loading so the first navigation can already be checked against it.
        mstrSite = site (destUrl);

    	// load the actual URL
    	mWV.loadUrl (destUrl);
    }

    /**
     * Full-window form: a white rectangle fills the window behind a centred page, with no border,
     * no touch catcher and no script interface.
     */
    Cross_JavaWebView (Activity activity, String destUrl, int totalScreenX, int totalScreenY)
    {
        // create Web & WebViewClient objects
        mWV = new WebView(activity);
        mClient = new MyWebViewClient();

        // set webview properties
        mWV.setWebViewClient(mClient);
        mWV.setOnKeyListener(this);
        mWV.getSettings().setJavaScriptEnabled(true);
        mWV.getSettings().setPluginsEnabled(true);
        mWV.getSettings().setUseWideViewPort(true);
        mWV.getSettings().setLoadWithOverviewMode(true);

        // remember the current focus so it can be restored when the webview is closed
        mOldFocus = activity.getWindow().getCurrentFocus();
        mWV.requestFocus();

        // create border box
        mBoxView = new MyView (activity);
        mBox = new ShapeDrawable (new RectShape ());
        // Reads the decor size once, so the window must already be laid out.
        mBox.setBounds (new Rect (0, 0, activity.getWindow().getDecorView().getWidth(), activity.getWindow().getDecorView().getHeight()));
        mBox.getPaint().setColor (0xffffffff);
        mBox.getPaint().setStyle (Paint.Style.FILL);

        FrameLayout fl = new FrameLayout (activity);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        fl.addView(mBoxView);
        fl.addView (mWV, params);

        activity.addContentView (fl.getRootView(), new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // create progress bar
        mProgressBar = new ProgressBar (activity, null, android.R.attr.progressBarStyleInverse);
        mlayContainer = new RelativeLayout (activity);
        mlayContainer.setGravity (Gravity.CENTER);
        mlayContainer.addView (mProgressBar, new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        activity.addContentView (mlayContainer, new LinearLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // load the actual URL
        mWV.loadUrl(destUrl);
    }

    public void Cross_iWebView_Destroy()
    {
    	// GONE on the page doubles as the destroyed flag, so a repeated call skips all teardown.
    	if (mWV.getVisibility() != View.GONE)
    	{
    		mWV.setVisibility (View.GONE);
    		if (mBoxView != null)
    		{
    			mBoxView.setVisibility (View.GONE);
    		}
    		if (mtransV != null)
    		{
    			mtransV.setVisibility (View.GONE);
    		}
    		if (mOldFocus != null)
    		{
    			mOldFocus.requestFocus();
    		}
    		mProgressBar.setVisibility (View.GONE);
    		mlayContainer.setVisibility (View.GONE);

    		// take the layouts that hold the overlay's views off the screen, and free the page
    		for (View v : new View[] {mtransV, mBoxView, mWV, mProgressBar})
    		{
    			View lay = (v == null) ? null : (View) v.getParent();
    			if ((lay != null) && (lay.getParent() != null))
    			{
    				((ViewGroup) lay.getParent()).removeView (lay);
    			}
    		}
    		// Called last, after the page has left the view tree.
    		mWV.destroy();
    	}
    }

    /**
     * Reports success only when the page's setField answers with the very value sent.
     */
    public boolean SetFieldData (String strField, String strValue)
    {
    	final String[] arr =
    	{
    		strField,
    		strValue
    	};
    	
    	String strResult = CallJavaScriptFunction ("setField", arr);
    	boolean result = (strValue.equals (strResult));

    	return (result);
    }

    public String GetFieldData (String strFieldName)
    {
    	final String[] arr =
    	{
    		strFieldName
    	};
    	
    	String strResult = CallJavaScriptFunction ("getField", arr);

    	return (strResult);
    }

    /**
     * Sends one call to the page and waits for its answer. Example: getField with "name" loads
     * javascript:getField("name"). The page must answer through the interface's setOperationResult
     * with bReady true, otherwise the result is an empty string.
     */
    private String CallJavaScriptFunction (String strFunction, String[] strArguments)
    {
    	// tryAcquire never waits: while another call holds the single permit this returns an empty
    	// string at once.
    	if ((mJScriptIface != null) && mJScriptIface.mSem.tryAcquire())
    	{
    		// Clears the ready flag first so an answer left over from an earlier call is not taken
    		// as this one's.
    		mJScriptIface.setOperationResult ("", false);

    		StringBuilder sb = new StringBuilder();
    		sb.append ("javascript:");
    		sb.append (StringEscapeUtils.escapeJavaScript (strFunction));
    		sb.append ("(");
    		
    		for (int i = 0; i < strArguments.length; i++)
    		{
    			sb.append ("\"");
    			// Escaping quotes and backslashes keeps each argument inside its double-quoted
    			// literal, so a"b is sent as a\"b.
    			sb.append (StringEscapeUtils.escapeJavaScript (strArguments[i]));
    			sb.append ("\"");
    			
    			if (i != (strArguments.length - 1))
    			{
    				sb.append (",");
    			}
    		}
    		
    		sb.append (")");

    		mWV.loadUrl (sb.toString());
    		
    		// Polls up to 20 times at 100 ms, about two seconds, ending early once the page
    		// reports ready.
    		for (int iCounter = 0; (iCounter < 20) && (mJScriptIface.mbReady == false); iCounter++)
    		{
                try
                {
                    Thread.sleep (100);
                }
                catch (InterruptedException e)
                {
	                Log.w (TAG, e.getMessage());
	                // Re-sets the interrupt flag so code further up can still see it; polling
	                // carries on.
	                Thread.currentThread().interrupt();
                }
            }

    		if (mJScriptIface.mbReady == false)
    		{
        		// The permit is released on every path, since a kept permit would make every later
        		// call fail tryAcquire.
        		mJScriptIface.mSem.release();
    			return ("");
    		}
    		
        	String s = mJScriptIface.getOperationResult();
    		mJScriptIface.mSem.release();
        	return (s);
    	}
    	
    	// another call is still in progress, or this view has no script interface
    	return ("");
    }

    /**
     * Consumes only the key-up of Back: it steps back through page history, and with no history
     * left it asks native code to close the overlay. Every other key event is passed on.
     */
    public boolean onKey (View v, int keyCode, KeyEvent event)
    {
    	boolean hit = true;

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
        {
            if (mWV.canGoBack())
            {
            	mWV.goBack();
            }
            else
            {
                Cross_iWebView_Destroy_Native();
            }
        }
        else
        {
            hit = false;
        }

        return (hit);
    }

    /**
     * Any touch on a view other than the box asks native code to close, on every motion event
     * rather than only taps. The event is consumed only when it hit the touch catcher and views
     * below are disabled.
     */
    public boolean onTouch (View v, MotionEvent event)
    {
    	boolean hit = true;
    	
    	if (v != mBoxView)
    	{
    		Cross_iWebView_Destroy_Native();
    		if (!((v == mtransV) && (mbDisableViewsBelow)))
    		{
    			hit = false;
    		}
    	}
    	
    	return (hit);
    }

    /**
     * Shared between the calling thread, which waits on it, and the page's script, which fills it
     * in.
     */
    final class MyJavaScriptInterface
    {
    	/**
    	 * Volatile because the polling loop reads it while script calls set it from another
    	 * thread.
    	 */
    	public volatile boolean mbReady = false;
    	private String mstrResult = "";
    	/**
    	 * A single fair permit lets only one script call run at a time.
    	 */
    	public Semaphore mSem = new Semaphore (1, true);
    	
    	public synchronized String getOperationResult()
    	{
        	return (mstrResult);
    	}

    	public synchronized void setOperationResult (String strResult, boolean bReady)
    	{
        	mstrResult = strResult;
        	mbReady = bReady;
    	}
    	
    	/**
    	 * Posts onto the thread that built the overlay, so the native callback does not run on the
    	 * thread that invoked the script interface.
    	 */
    	public void formIsReady()
    	{
        	mHandler.post (new Runnable()
        	{
            	public void run()
            	{
            		Cross_iWebView_FormReady_Native();
            	}
        	});
    	}
    }
    
    class MyView extends View
    {
    	public MyView (Context context)
    	{
    		super (context);
    	}
    	
    	/**
    	 * Draws the shared mBox: a stroked rounded border in the bordered form, a white fill in
    	 * the simple one.
    	 */
    	@Override public void onDraw (Canvas canvas)
    	{
    		mBox.draw (canvas);
    	}
    }
    
    class MyWebViewClient extends WebViewClient
    {
    	@Override public boolean shouldOverrideUrlLoading (WebView view, String url)
        {
            // only the first page's own site may reach the script interface: other sites open in the browser
            if ((mJScriptIface != null) && !mstrSite.equalsIgnoreCase (site (url)))
            {
                view.getContext().startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse (url)));
                return (true);
            }
            // Loads the link in this page and returns true in both branches, so links never escape
            // to the default handling.
            view.loadUrl (url);
            return (true);
        }
    	
        @Override public void onPageStarted (WebView view, String url, Bitmap favicon)
        {
            mProgressBar.setVisibility (View.VISIBLE);
            mlayContainer.setVisibility (View.VISIBLE);
        }

        @Override public void onPageFinished (WebView view, String url)
        {
            mProgressBar.setVisibility (View.INVISIBLE);
            mlayContainer.setVisibility (View.INVISIBLE);
            // Tells native code each page has finished, after the spinner is hidden.
            Cross_iWebView_DoneLoading_Native();
        }

    }

    // the site (scheme, host and port) of an address
    private static String site (String strUrl)
    {
    	Uri u = Uri.parse (strUrl);
    	return (u.getScheme() + "://" + u.getHost() + ":" + u.getPort());
    }

    private native void Cross_iWebView_Destroy_Native();
    private native void Cross_iWebView_FormReady_Native();
	private native void Cross_iWebView_DoneLoading_Native();
}
