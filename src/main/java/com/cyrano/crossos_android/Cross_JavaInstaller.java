/*
 * Runs a content install through a bound InstallService. It binds on construction, registers its
 * own reply Messenger, and turns download-from-URL or unpack-from-zip requests into service start
 * intents. Requests made before the connection exists are kept in fields and replayed from
 * onServiceConnected. With no URL or zip path, a licensing check supplies an expansion URL that
 * feeds back into requestInstall. Service replies are unpacked and passed to native code, and the
 * progress box buttons run the retry, abort, restart and exit runnables.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.cyrano.billing.Security;
import com.cyrano.billing.util.Base64;
import com.cyrano.billing.util.Base64DecoderException;
import com.cyrano.installer.InstallService;

public class Cross_JavaInstaller 
{
	private static final String TAG = "Cross_JavaInstaller";
	
	/**
	 * Every sender checks m_pService, which is set only here once the bind finishes and is cleared
	 * on disconnect.
	 */
	private ServiceConnection m_pConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName pClassName, IBinder pService) 
        {
            m_pService = new Messenger(pService);
            
            // Hand our reply messenger to the service
            try {
                // Registering m_pMessenger lets the service post progress and events back to
                // IncomingHandler.
                Message msg = Message.obtain(null, InstallService.MSG_REGISTER_CLIENT);
                msg.replyTo = m_pMessenger;
                m_pService.send(msg);
            } catch (RemoteException e) {}
            
            // Replays a request stored while unbound. m_pService is now set, so requestInstall and
            // requestInstallFromZip take their start-service branch instead of storing again.
            if (m_pActivity != null)
            {
            	if(m_strUrl != null)
            	{
		            requestInstall(m_pActivity, m_strUrl, m_strLocalPath);
		            // A licensing-supplied URL is dropped after one use, so a retry asks licensing
		            // again instead of reusing it.
		            if (m_bUseDynamicURL) m_strUrl = null;
            	}
            	else if(m_strZipPath != null)
            	{
            		requestInstallFromZip(m_pActivity, m_strZipPath, m_strLocalPath);
            	}
            }
        }
        public void onServiceDisconnected(ComponentName pClassName) 
        {
            m_pService = null;
        }
	};
	
	private APKExpansionPolicy m_pPolicy;
	private LicenseChecker m_pChecker;
	private LicenseCheckerCallback m_pLicenseCheckerCallback;
	Messenger m_pService = null;
    boolean m_bIsBound = false;
    Activity m_pActivity = null;
    String m_strUrl = null;
    String m_strZipPath = null;
    String m_strLocalPath = null;
    boolean m_bUseDynamicURL = false;
    
    /**
     * The no-argument Handler attaches to the looper of the thread that builds this installer, so
     * replies are handled on that thread.
     */
    final Messenger m_pMessenger = new Messenger(new IncomingHandler());
    Cross_JavaProgressBox m_pProgressBox = null;
    
    /**
     * The retry button picks a source in order: a fixed URL, then a zip path, then a licensing
     * lookup. Afterwards retry is disabled and cancel enabled while the new attempt runs.
     */
    Runnable m_rpPositive = new Runnable()
    {
		@Override
		public void run() 
		{
			if (m_strUrl != null && m_bUseDynamicURL == false)
			{
				requestInstall(m_pActivity, m_strUrl, m_strLocalPath);
			}
			else if (m_strZipPath != null)
			{
				requestInstallFromZip(m_pActivity, m_strZipPath, m_strLocalPath);
			}
			else
			{
				requestInstallFromGoogle(m_pActivity, m_strLocalPath);
			}
			
			setRetryEnabled(false);
			setCancelEnabled(true);
		}
    };
    
    /**
     * Installed by setDoneLook as the positive action once installation has finished.
     */
    Runnable m_rpPositiveDone = new Runnable()
    {
		@Override
		public void run() 
		{
			Cross_JavaHelper.Cross_ForceRestart2(m_pActivity);
		}
    };
    
    /**
     * Cancel only sends MSG_ABORT while connected; otherwise the press does nothing.
     */
    Runnable m_rpNegative = new Runnable()
    {
		@Override
		public void run() 
		{
			try {
                Message msg = Message.obtain(null, InstallService.MSG_ABORT);
                if (m_pService != null) m_pService.send(msg);
			} catch (RemoteException e) {}
		}
    };
    
    Runnable m_rpNegativeDone = new Runnable()
    {
		@Override
		public void run() 
		{
			Cross_JavaHelper.Cross_ForceExit(m_pActivity);
		}
    };
    
	Cross_JavaInstaller(Activity pActivity)
	{
		Init(pActivity);
	}
	
	/**
	 * The progress box exists before binding starts, so the retry and cancel runnables always have
	 * a box to update.
	 */
	private void Init(Activity pActivity)
	{
		m_pActivity = pActivity;
		m_pProgressBox = new Cross_JavaProgressBox(pActivity, m_rpPositive, m_rpNegative);
		doBindService(pActivity);
	}
	
	/**
	 * Tears down the box first, then unregisters and unbinds.
	 */
	public void CleanUp(Activity pActivity)
	{
		m_pProgressBox.CleanUp();
		doUnbindService(pActivity);
	}
	
	/**
	 * When connected, a null URL starts nothing. When not connected, the request is stored and the
	 * zip path is cleared so the replay chooses the URL branch.
	 */
	public void requestInstall(Activity pActivity, String strUrl, String strLocalPath)
	{
		if (m_bIsBound == true && m_pService != null)
		{
			if (strUrl != null)
			{
				Intent pIntent = new Intent(pActivity.getApplicationContext(), InstallService.class);
				pIntent.putExtra("strUrl", strUrl);
				pIntent.putExtra("strLocalPath", strLocalPath);
				pActivity.getApplicationContext().startService(pIntent);
			}
		}
		else
		{
			m_pActivity = pActivity;
			m_strUrl = strUrl;
			m_strZipPath = null;
			m_strLocalPath = strLocalPath;
		}
	}
	
	/**
	 * Clears any fixed URL or zip path and marks the URL as dynamic. The result arrives
	 * asynchronously through MyLicenseCheckerCallback.
	 */
	public void requestInstallFromGoogle(Activity pActivity, String strLocalPath)
	{
		m_pActivity = pActivity;
		m_strUrl = null;
		m_strZipPath = null;
		m_strLocalPath = strLocalPath;
		m_bUseDynamicURL = true;
		
		m_pPolicy =
				new APKExpansionPolicy(
						pActivity,
						new AESObfuscator(
								new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20}, 
								pActivity.getPackageName(),
								Build.SERIAL.getBytes().toString()));
		
		String BASE64_PUBLIC_KEY = "";
		String publicKey = null;
		try
		{
			// If decoding fails, the error is logged and publicKey stays null, and it is still
			// passed to the LicenseChecker.
			publicKey = Security.xorWithKey(Base64.decode(BASE64_PUBLIC_KEY), Security.generateTransform());
		}
		catch (Base64DecoderException e)
		{
			Log.e(TAG, "Base64DecoderException: " + e.getMessage());
        }
		
		m_pChecker = new LicenseChecker(pActivity, m_pPolicy, publicKey);
		m_pLicenseCheckerCallback = new MyLicenseCheckerCallback();
		m_pChecker.checkAccess(m_pLicenseCheckerCallback);
	}
	
	/**
	 * The target path gets the zip's file name appended. For example, "/sdcard/a/data.zip" with
	 * "/files" gives "/files/data.zip". A path without '/' gives lastIndexOf -1, so the whole
	 * string is appended.
	 */
	public void requestInstallFromZip(Activity pActivity, String strZipPath, String strLocalPath)
	{	
		if (m_bIsBound == true && m_pService != null)
		{
			Intent pIntent = new Intent(pActivity.getApplicationContext(), InstallService.class);
			pIntent.putExtra("strZipPath", strZipPath);
			pIntent.putExtra("strLocalPath", strLocalPath + "/" + strZipPath.substring(strZipPath.lastIndexOf('/') + 1, strZipPath.length()));
			pActivity.getApplicationContext().startService(pIntent);
		}
		else 
		{
			m_pActivity = pActivity;
			m_strUrl = null;
			m_strZipPath = strZipPath;
			m_strLocalPath = strLocalPath;
		}
	}
	
	/**
	 * Asks the service to shut down. It is skipped when not connected.
	 */
	public void stopService()
	{
		if (m_bIsBound == true && m_pService != null)
		{
			try {
                Message msg = Message.obtain(null, InstallService.MSG_SHUTDOWN);
                m_pService.send(msg);
			} catch (RemoteException e) {}
		}
	}
	
	/**
	 * Each reply Bundle maps to one native call. The event string is always empty, a missing arg0
	 * reads as 0, and a missing arg3 becomes "".
	 */
	class IncomingHandler extends Handler 
	{
        @Override
        public void handleMessage(Message msg) 
        {
			Bundle oMsgData = msg.getData();
			
			LittleTricky_Installer_EventPacker_Native
			(
				oMsgData.getInt("arg0"),
				"",
				oMsgData.getString("arg1"),
				oMsgData.getString("arg2"),
				(oMsgData.getString("arg3") == null) ? "" : oMsgData.getString("arg3")
			);
        }
    }
	
	private native void LittleTricky_Installer_EventPacker_Native(int nEventCode, String pEvent, String pStrParam1, String pStrParam2, String pStrParam3);
	
	/**
	 * m_bIsBound is set as soon as the bind is requested. Senders therefore also require
	 * m_pService, which stays null until onServiceConnected runs.
	 */
	private void doBindService(Activity pActivity)
	{
	    pActivity.bindService(new Intent(pActivity.getApplicationContext(), InstallService.class), m_pConnection, Context.BIND_AUTO_CREATE);
	    m_bIsBound = true;
	}
	
	/**
	 * Unregisters the reply messenger before unbinding so the service stops sending to it. If
	 * unbindService throws IllegalArgumentException, the connection field is set to null.
	 */
	private void doUnbindService(Activity pActivity)
	{
	    if (m_bIsBound == true) 
	    {
	        if (m_pService != null) 
	        {
	            try 
	            {
	                Message msg = Message.obtain(null, InstallService.MSG_UNREGISTER_CLIENT);
	                msg.replyTo = m_pMessenger;
	                m_pService.send(msg);
	            } 
	            catch (RemoteException e) { }
	        }
	        try
	        {
	        	pActivity.unbindService(m_pConnection);
	        }
	        catch (IllegalArgumentException e)
	        {
	        	m_pConnection = null;
	        }
	        m_bIsBound = false;
	    }
	}
	
	public void setBackgroundImage(Activity pActivity, String strPathToAsset)
	{
		m_pProgressBox.setBackgroundImage(pActivity, strPathToAsset);
	}
	
	public void setText(Activity pActivity, String newText)
	{
		m_pProgressBox.setText(pActivity, newText);
	}
	
	public void setTextFromResources(Activity pActivity, String strResID, String strAppend)
	{
		m_pProgressBox.setTextFromResources(pActivity, strResID, strAppend);
	}
	
	public void setProgress(Activity pActivity, int newProgress)
	{
		m_pProgressBox.setProgress(pActivity, newProgress);
	}
	
	public void setIndeterminate(boolean bNewState)
	{
		m_pProgressBox.setIndeterminate(bNewState);
	}
	
	/**
	 * Retry maps to the box's positive button and cancel to its negative button.
	 */
	public void setRetryEnabled(boolean bNewState)
	{
		m_pProgressBox.setPositiveEnabled(bNewState);
	}
	
	public void setCancelEnabled(boolean bNewState)
	{
		m_pProgressBox.setNegativeEnabled(bNewState);
	}
	
	/**
	 * Turns the box into a finished state. The buttons now restart or exit instead of retrying or
	 * aborting, and both are enabled.
	 */
	public void setDoneLook(Activity pActivity, String strResIDPos, String strResIDNeg)
	{
		m_pProgressBox.setNewPosRunnable(m_rpPositiveDone);
		m_pProgressBox.setNewNegRunnable(m_rpNegativeDone);
		m_pProgressBox.setTextFromResources(pActivity, "INSTALLER_DONE", null);
		m_pProgressBox.setNewPosButtonTextFromRes(pActivity, strResIDPos);
		m_pProgressBox.setNewNegButtonTextFromRes(pActivity, strResIDNeg);
		m_pProgressBox.setPositiveEnabled(true);
		m_pProgressBox.setNegativeEnabled(true);
	}
	
	/**
	 * Every outcome other than a non-null first expansion URL shows a message and switches the
	 * buttons back to retry-only, on the UI thread.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{
		@Override
		public void allow(int policyReason) 
		{
			String strUrl = m_pPolicy.getExpansionURL(0);
			if (strUrl != null)
			{
				// Because m_bUseDynamicURL is set, this URL is used once. If the service is not
				// connected yet, it is stored and replayed on connect.
				requestInstall(m_pActivity, m_pPolicy.getExpansionURL(0), m_strLocalPath);
			}
			else
			{
				m_pProgressBox.setText(m_pActivity, "DOWNLOAD URL CAME BACK NULL");
				m_pActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						setRetryEnabled(true);
						setCancelEnabled(false);
						setIndeterminate(false);
					}
	        	});
			}
		}

		@Override
		public void dontAllow(int policyReason) 
		{
			// Unlike allow, the deny and error paths do nothing when no activity is stored.
			if (m_pActivity != null)
			{
				m_pProgressBox.setText(m_pActivity, "DENIED OBTAINING DOWNLOAD URL");
	        	m_pActivity.runOnUiThread(new Runnable()
	        	{
					@Override
					public void run() 
					{
						setRetryEnabled(true);
						setCancelEnabled(false);
						setIndeterminate(false);
					}
	        	});
			}
		}

		@Override
		public void applicationError(int errorCode) 
		{
			if (m_pActivity != null)
			{
				m_pProgressBox.setText(m_pActivity, "ERROR OBTAINING DOWNLOAD URL");
				m_pActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						setRetryEnabled(true);
						setCancelEnabled(false);
						setIndeterminate(false);
					}
				});
			}
		}
	}
}
