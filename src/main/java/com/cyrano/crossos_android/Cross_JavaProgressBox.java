/*
 * Builds the dialog on the UI thread from the constructor and then changes it only through
 * Runnables posted with runOnUiThread, so every view field is written and read on that thread.
 * When called from another thread, the posts run in the order they were made, so setters called
 * right after the constructor run after Build; on the UI thread itself, runOnUiThread runs the
 * Runnable at once. The button Runnables are volatile, so the next click runs whichever Runnable
 * any thread set last. CleanUp dismisses the dialog, and nothing here shows it again.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

// The installer's progress box: a text, a progress bar and a retry (positive) and a cancel (negative) button.
// It is built in code; calls may come from any thread, so the views are only touched on the UI thread.
public class Cross_JavaProgressBox
{
	private static final String TAG = "Cross_JavaProgressBox";
	
	private Activity m_pActivity = null;
	private volatile Runnable m_rpPositive = null;
	private volatile Runnable m_rpNegative = null;
	Dialog m_pDialog = null;
	LinearLayout m_pLayout = null;
	TextView m_pText = null;
	ProgressBar m_pProgress = null;
	Button m_pPositive = null;
	Button m_pNegative = null;
	
	/**
	 * Build, CleanUp, setIndeterminate and the enable setters post to this Activity, while the
	 * other setters post to the Activity they are given.
	 */
	Cross_JavaProgressBox(Activity pActivity, Runnable rpPositive, Runnable rpNegative)
	{
		m_pActivity = pActivity;
		m_rpPositive = rpPositive;
		m_rpNegative = rpNegative;
		
		m_pActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				Build();
			}
		});
	}
	
	private void Build()
	{
		m_pText = new TextView(m_pActivity);
		m_pProgress = new ProgressBar(m_pActivity, null, android.R.attr.progressBarStyleHorizontal);
		// With a max of 100, setProgress takes a percentage; the bar starts indeterminate, so
		// values show only after setIndeterminate(false).
		m_pProgress.setMax(100);
		m_pProgress.setIndeterminate(true);
		
		m_pPositive = new Button(m_pActivity);
		m_pPositive.setText(getString(m_pActivity, "INSTALLER_POSITIVE"));
		// The retry button stays disabled until setPositiveEnabled(true).
		m_pPositive.setEnabled(false);
		m_pPositive.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView) 
			{
				m_rpPositive.run();
			}
		});
		
		m_pNegative = new Button(m_pActivity);
		m_pNegative.setText(getString(m_pActivity, "INSTALLER_NEGATIVE"));
		m_pNegative.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView) 
			{
				m_rpNegative.run();
			}
		});
		
		LinearLayout pButtons = new LinearLayout(m_pActivity);
		// Zero width with weight 1 gives each button half of the row.
		pButtons.addView(m_pPositive, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		pButtons.addView(m_pNegative, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		
		m_pLayout = new LinearLayout(m_pActivity);
		m_pLayout.setOrientation(LinearLayout.VERTICAL);
		// setPadding takes pixels, so the margin is 16 px at any screen density.
		m_pLayout.setPadding(16, 16, 16, 16);
		m_pLayout.addView(m_pText);
		m_pLayout.addView(m_pProgress);
		m_pLayout.addView(pButtons);
		
		m_pDialog = new Dialog(m_pActivity);
		m_pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable: the back key and touches outside do not close it, and only CleanUp does.
		m_pDialog.setCancelable(false);
		m_pDialog.setContentView(m_pLayout);
		m_pDialog.show();
	}
	
	// A string of the app's resources by its name; the name itself when there is none
	private static String getString(Activity pActivity, String strResID)
	{
		int iID = pActivity.getResources().getIdentifier(strResID, "string", pActivity.getPackageName());
		// getIdentifier returns 0 for an unknown name, so the name itself is shown; for example,
		// the button's label would read "INSTALLER_POSITIVE".
		return (iID == 0) ? strResID : pActivity.getString(iID);
	}
	
	public void CleanUp()
	{
		m_pActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				m_pDialog.dismiss();
			}
		});
	}
	
	public void setBackgroundImage(Activity pActivity, String strPathToAsset)
	{
		try
		{
			// The asset is read and decoded on the caller's thread, and only the drawable is set
			// on the UI thread.
			InputStream pStream = pActivity.getAssets().open(strPathToAsset);
			final BitmapDrawable pImage = new BitmapDrawable(pActivity.getResources(), BitmapFactory.decodeStream(pStream));
			pStream.close();
			pActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					m_pLayout.setBackgroundDrawable(pImage);
				}
			});
		}
		catch (IOException e)
		{
			// A missing asset is only logged, and the background stays as it was.
			Log.e(TAG, "no background image at " + strPathToAsset + ": " + e.getMessage());
		}
	}
	
	public void setText(Activity pActivity, final String strText)
	{
		pActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				m_pText.setText(strText);
			}
		});
	}
	
	public void setTextFromResources(Activity pActivity, String strResID, String strAppend)
	{
		// A null strAppend appends nothing; any other value follows the resource's text directly,
		// with no space added.
		setText(pActivity, getString(pActivity, strResID) + ((strAppend == null) ? "" : strAppend));
	}
	
	public void setProgress(Activity pActivity, final int iProgress)
	{
		pActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// ProgressBar clamps values outside 0..100.
				m_pProgress.setProgress(iProgress);
			}
		});
	}
	
	public void setIndeterminate(final boolean bNewState)
	{
		m_pActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				m_pProgress.setIndeterminate(bNewState);
			}
		});
	}
	
	public void setPositiveEnabled(final boolean bNewState)
	{
		m_pActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				m_pPositive.setEnabled(bNewState);
			}
		});
	}
	
	public void setNegativeEnabled(final boolean bNewState)
	{
		m_pActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				m_pNegative.setEnabled(bNewState);
			}
		});
	}
	
	public void setNewPosRunnable(Runnable rpPositive)
	{
		// Takes effect from the next click, with no UI post needed since the field is volatile.
		m_rpPositive = rpPositive;
	}
	
	public void setNewNegRunnable(Runnable rpNegative)
	{
		m_rpNegative = rpNegative;
	}
	
	public void setNewPosButtonTextFromRes(Activity pActivity, String strResID)
	{
		setButtonText(pActivity, true, getString(pActivity, strResID));
	}
	
	public void setNewNegButtonTextFromRes(Activity pActivity, String strResID)
	{
		setButtonText(pActivity, false, getString(pActivity, strResID));
	}
	
	/**
	 * true picks the retry button and false the cancel button.
	 */
	private void setButtonText(Activity pActivity, final boolean bPositive, final String strText)
	{
		pActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				((bPositive) ? m_pPositive : m_pNegative).setText(strText);
			}
		});
	}
}
