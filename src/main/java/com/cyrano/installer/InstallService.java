/*
 * Downloads a file from a URL and extracts it as a zip, or extracts an existing zip, one job at a
 * time on a background thread started from onStartCommand. Progress reaches one bound client
 * through a Messenger. doInstall saves the URL's content to a path under external storage through
 * download; both job paths then call unzip, which extracts the archive and deletes it. postUpdate
 * packs every progress, error and completion report into a Message and keeps it as the last
 * message. The worker thread shares the AtomicBoolean flags m_bIsRunning, m_bIsDone and m_bAbort
 * with IncomingHandler, which registers the client, stops the service or requests an abort.
 */
package com.cyrano.installer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InstallService extends Service 
{
	//////////////////////////////////////////////////////////////////////////////////////
	//																					//
	// Static members																	//
	//																					//
	//////////////////////////////////////////////////////////////////////////////////////
	private static final boolean DEBUG = false;
	private static final String TAG = "Cross_InstallService";
	
	private static final boolean USE_GOOGLE_SERVER = true;
	
	/**
	 * Message what codes that IncomingHandler accepts from clients; a client must send
	 * MSG_REGISTER_CLIENT with replyTo set before it receives any update.
	 */
	public static final int MSG_REGISTER_CLIENT 	= 	1; 
	public static final int MSG_UNREGISTER_CLIENT	= 	2;
	public static final int MSG_SHUTDOWN			=   3;
	public static final int MSG_ABORT				= 	4;
	
	/**
	 * Values stored under "arg0" in every update bundle; "arg1" and "arg2" carry bytes so far and
	 * the byte total as decimal strings, and "arg3" carries an optional reason text.
	 */
	public static final int kInstaller_Complete 	= 	0;
	public static final int kInstaller_Error 		= 	1;
	public static final int kInstaller_Downloading 	= 	2;
	public static final int kInstaller_Copying 		= 	3;
	public static final int kInstaller_Installing	= 	4;
	public static final int kInstaller_Exception 	= 	5;
	

	/**
	 * Reason strings sent in "arg3" together with kInstaller_Error.
	 */
	public static final String ERROR_NO_WIFI   = "ERROR_NO_WIFI";
	public static final String ERROR_USER_CANCEL   = "ERROR_USER_CANCEL";
	
	//////////////////////////////////////////////////////////////////////////////////////
	//																					//
	// Helper methods																	//
	//																					//
	//////////////////////////////////////////////////////////////////////////////////////
	private static void LogD( String strMessage )
	{
		// DEBUG is false here, so all three log helpers print nothing.
		if ( DEBUG == true  )
			Log.d( TAG, strMessage );
	}
	
	private static void LogW( String strMessage )
	{
		if ( DEBUG == true  )
			Log.w( TAG, strMessage );
	}

	
	private static void LogE( String strMessage )
	{
		if ( DEBUG == true  )
			Log.e( TAG, strMessage );
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// A bound client gets this Messenger but receives no updates until it sends
		// MSG_REGISTER_CLIENT.
		return m_pMessenger.getBinder();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	//																					//
	// Service overrides 																//
	//																					//
	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate() 
	{
		super.onCreate();
	
		// The thread policy set here applies to the thread that runs onCreate and permits every
		// operation on it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		
		LogD( "service created" );	
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LogD( "service destroyed" );
	}

	@Override
	public int onStartCommand( Intent pIntent, int iFlags, int iStartId )
	{
		// A non-null strUrl selects download-and-extract; otherwise a non-null strZipPath selects
		// extract-only; strLocalPath names the target.
		final String strUrl = pIntent.getStringExtra( "strUrl" );
		final String strZipPath = pIntent.getStringExtra( "strZipPath" );
		final String strLocalPath = pIntent.getStringExtra( "strLocalPath" );
		
		LogD( String.format( "strUrl: %s strZipPath: %s", strUrl, strZipPath ) );
		if ( strUrl != null )
		{
			LogD( String.format( "onStartCommand (url): %s -> %s", strUrl, strLocalPath ) );
			new Thread(new Runnable() {
			     public void run() {
			    	 // A slash is appended because unzip joins the folder and entry names by plain
			    	 // concatenation, e.g. "/data/x" becomes "/data/x/" and entry "a.txt" lands in
			    	 // "/data/x/a.txt".
			    	 doInstall( strUrl, strLocalPath + "/" );
			     }
			}).start();
		}
		else if ( strZipPath != null )
		{
			LogD( String.format( "onStartCommand (zip): %s -> %s", strZipPath, strLocalPath ) );
			new Thread(new Runnable() {
			     public void run() {
			    	 // Cuts strLocalPath after its last slash and keeps the slash:
			    	 // "/sdcard/game/data" gives "/sdcard/game/". A path with no slash gives "",
			    	 // and unzip then uses the zip's own folder.
			    	 doUnzip( strZipPath, strLocalPath.substring( 0, strLocalPath.lastIndexOf( '/' ) + 1 ) );
			     }
			}).start();
		}
		else
		{
			LogE( "onStartCommand: don't know what to do..." );
		}
		
	    // Returns at once while the job runs on its own thread; START_NOT_STICKY keeps the system
	    // from recreating the service after a kill unless start intents are pending.
	    return START_NOT_STICKY;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	//																					//
	// Private methods																	//
	//																					//
	//////////////////////////////////////////////////////////////////////////////////////
	private void doInstall( String strUrl, String strLocalPath )
	{
		// getAndSet tests and claims the running flag in one step, so only one of two concurrent
		// requests starts a job. If the flag was already set and m_bIsDone is set, a job has
		// ended: the request replays the last update and clears both flags so the next request
		// starts fresh. Otherwise a job is in progress and the request is dropped.
		if ( m_bIsRunning.getAndSet( true ) == true )
		{
			if ( m_bIsDone.get() == true )
			{
				LogD( "install service is done, resending last message" );
				if ( m_pLastMessageBundle != null )
				{
					postUpdate( m_pLastMessageBundle.getInt( "arg0" ), m_pLastMessageBundle.getString( "arg1" ), m_pLastMessageBundle.getString( "arg2" ), m_pLastMessageBundle.getString( "arg3") );
				}
				else
				{
					LogE( "service done, but no last message exists" );
					postUpdate( kInstaller_Exception, "0", "-1", "No last message to show" );
				}
				m_bIsDone.set( false );
				m_bIsRunning.set( false );
			}
			else
			{			
				LogW( "requested install of: " + strUrl + " , but another installation is in progress -- ignoring request" );	
			}
		}
		else
		{
			LogD( "beggining install of: " + strUrl + " to: " + strLocalPath );	
			
			// set running
			m_bIsRunning.set( true );
			// Clears any abort left from an earlier job so that it cannot cancel this one.
			m_bAbort.set( false );
			
			// With no Wi-Fi nothing is downloaded. The running flag is cleared and m_bIsDone stays
			// false, so a later request tries again.
			if ( checkWifi() == false )
			{
				postUpdate( kInstaller_Error, "0", "-1", ERROR_NO_WIFI );
				m_bIsRunning.set( false );
			}
			else
			{
				// download file
				String strObbFile = strUrl.substring( strUrl.lastIndexOf( '/' ) + 1, strUrl.length() );
				long iFileSize = 0;
				try 
				{
					// Builds <external
					// storage>/Android/obb/<package>/main.<versionCode>.<package>.obb; for package
					// com.a.b at version 7 this ends in obb/com.a.b/main.7.com.a.b.obb. This path
					// replaces the file name taken from the URL above.
					StringBuilder strPathBuilder = new StringBuilder();
					strPathBuilder.append( Environment.getExternalStorageDirectory() );
					strPathBuilder.append( "/Android/obb/" );
					strPathBuilder.append( getPackageName() );
					strPathBuilder.append( "/main." );
					try
					{
						strPathBuilder.append( getPackageManager().getPackageInfo( getPackageName(), 0).versionCode ) ;
					}
					catch( PackageManager.NameNotFoundException ex )
					{
						// Appending a null String writes the text "null" in place of the version
						// code.
						strPathBuilder.append( (String)null );
					}
					strPathBuilder.append( "." );
					strPathBuilder.append( getPackageName() );
					strPathBuilder.append( ".obb" );
					strObbFile = strPathBuilder.toString();
					
					LogD( "formed path to obb: " + strObbFile );
					// The value returned is the server's Content-Length, which unzip later uses as
					// the total for extraction progress.
					iFileSize = download( new URL( strUrl ), strObbFile );
				} 
				catch (IOException e) 
				{
					// Each failure path returns early after posting an error; UpdateState, not
					// this method, decides which flag is changed.
					HandleIOException( e );
					return;
				} 
				catch ( InstallServiceException e ) 
				{
					HandleInstallerException( e );
					return;
				}
							
				try 
				{
					unzip( strObbFile, strLocalPath, iFileSize, true );
				} 
				catch (IOException e) 
				{
					HandleIOException( e );
					return;
				} 
				catch ( InstallServiceException e ) 
				{
					HandleInstallerException( e );
					return;
				}
				
				// unset running
				m_bIsRunning.set( false );
				// m_bIsDone makes a repeated start request replay the completion message instead
				// of starting again.
				m_bIsDone.set( true );
				
				postUpdate( kInstaller_Complete, "1", "1", null );
				
				LogD( "finished install: " + strUrl );
				
				// The service stops itself only after success; after an error it keeps running
				// until a client sends MSG_SHUTDOWN.
				doShutdown();
			}
		}
	
	}
	
	private void doUnzip( String strZipPath, String strLocalPath )
	{
		// Uses the same flags and guard as doInstall, so an install and an unzip can never run at
		// the same time.
		if ( m_bIsRunning.getAndSet( true ) == true )
		{
			if ( m_bIsDone.get() == true )
			{
				LogD( "install service is done, resending last message" );
				if ( m_pLastMessageBundle != null )
				{
					postUpdate( m_pLastMessageBundle.getInt( "arg0" ), m_pLastMessageBundle.getString( "arg1" ), m_pLastMessageBundle.getString( "arg2" ), m_pLastMessageBundle.getString( "arg3") );
				}
				else
				{
					LogE( "service done, but no last message exists" );
					postUpdate( kInstaller_Exception, "0", "-1", "No last message to show" );
				}
				m_bIsDone.set( false );
				m_bIsRunning.set( false );
			}
			else
			{			
				LogW( "requested unzip of: " + strZipPath + " , but another unzip is in progress -- ignoring request" );	
			}
		}
		else
		{
			LogD( "beggining unzip of: " + strZipPath + " to: " + strLocalPath );	
			
			// set running
			m_bIsRunning.set( true );
			m_bAbort.set( false );
			
			// unzip file
			try 
			{
				File fileZip = new File( strZipPath );
				// The archive's size on disk serves as the progress total.
				long iFileSize = fileZip.length();
				unzip( strZipPath, strLocalPath, iFileSize, true );
			} 
			catch (IOException e) 
			{
				HandleIOException( e );
				return;
			} 
			catch ( InstallServiceException e ) 
			{
				HandleInstallerException( e );
				return;
			}
	
			// unset running
			m_bIsRunning.set( false );
			m_bIsDone.set( true );
			
			postUpdate( kInstaller_Complete, "1", "1", null );		
			LogD( "finished unzip: " + strZipPath );		
			doShutdown();
		}
		
	}
	
	/**
	 * Called from the worker thread after success and from IncomingHandler on MSG_SHUTDOWN.
	 */
	private synchronized void doShutdown()
	{
	// stop self
	stopSelf();
	}
	
	private boolean checkWifi()
	{
		// wifi check
		ConnectivityManager mgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Only a connected Wi-Fi network passes; mobile data alone, or no Wi-Fi network info at
		// all (null), returns false.
		NetworkInfo activeNetwork = mgr.getNetworkInfo( ConnectivityManager.TYPE_WIFI );    
		boolean isWiFi = ( activeNetwork != null ) && activeNetwork.isConnected();
		return isWiFi;
	}
	
	private long download( URL u, String strDestPath ) throws IOException, InstallServiceException
	{
		
		LogD( "download called: " + u.toString() + " -> " + strDestPath );
		long bytesTotal = 0;
		HttpURLConnection pConnection = (HttpURLConnection) u.openConnection();
		pConnection.setRequestMethod( "GET" );
		pConnection.setDoOutput( false );
		pConnection.connect();
	
		FileOutputStream pFileOutStream = null;
		InputStream pInStream = null;
		
		// getContentLength returns -1 when the server sends no length, and that value is reported
		// as the total unchanged.
		bytesTotal = pConnection.getContentLength();
		
		long bytesReadCurr = 0;
		
		// create file
		File fileTarget = new File( strDestPath );
		File parent = fileTarget.getParentFile();
		// Missing parent folders are created first; an IOException is thrown only if they are
		// missing and cannot be made.
		if( !parent.exists() && !parent.mkdirs() ) 
		{
		    throw new IOException( "Couldn't create dir: " + parent );
		}
		
		pFileOutStream = new FileOutputStream( fileTarget );
		pInStream = pConnection.getInputStream();

		byte[] cpBuffer = new byte[1024];
		int iReadLen = 0;
		// The abort flag is checked before each write, so a cancel leaves a partial file behind
		// and throws ERROR_USER_CANCEL.
		while ( ( iReadLen = pInStream.read( cpBuffer ) ) > 0 ) 
		{
			if ( m_bAbort.get() == true )
			{
				pFileOutStream.close();
				throw new InstallServiceException( ERROR_USER_CANCEL );
			}
			
			pFileOutStream.write( cpBuffer, 0, iReadLen );
			bytesReadCurr += iReadLen;
			
			// byte update
			postUpdate( kInstaller_Downloading, Long.toString(bytesReadCurr), Long.toString(bytesTotal), null );
			
		}
		
		pFileOutStream.close();
		
		return bytesTotal;
	}
	
	/**
	 * Moves strSource to strDest: it replaces any existing destination, copies in 1024-byte chunks
	 * and then deletes the source, which is also deleted on abort.
	 */
	private void copy( String strSource, String strDest, long iFileSize ) throws IOException, InstallServiceException
	{
		byte[] cpBuffer = new byte[1024];
		int iBytesRead = 0;
		
		File pFileSrc = new File( strSource );
		File pFileDst = new File( strDest );
		
		if ( pFileDst.exists() == true )
		{
			pFileDst.delete();
		}
		
		InputStream pReaderSrc = new FileInputStream( pFileSrc );
		OutputStream pWriterDst = new FileOutputStream( pFileDst );
		
		long iLenCounter = 0;
		long iLenLast = 0;
		while ( ( iBytesRead = pReaderSrc.read( cpBuffer ) ) > 0 )
		{
			if ( m_bAbort.get() == true )
			{
				pReaderSrc.close();
				pWriterDst.close();
				pFileSrc.delete();
				throw new InstallServiceException( ERROR_USER_CANCEL );
			}
			
			pWriterDst.write( cpBuffer, 0, iBytesRead );
			
			iLenCounter += iBytesRead;
			
			// update
			long iLenSince = iLenCounter - iLenLast;
			// Progress is posted only after more than 4096 bytes since the last post; with full
			// 1024-byte reads, posts happen at 5120, 10240 and so on.
			if ( iLenSince > (4 * 1024) )
			{
				iLenLast = iLenCounter;
				postUpdate( kInstaller_Copying, Long.toString( iLenCounter ), Long.toString( iFileSize ), null );
			}
		}
		
		pReaderSrc.close();
		pWriterDst.close();
		
		pFileSrc.delete();
	}
	
	private void unzip( String strZipname, String strPath, long iZipSize, boolean bDeleteOriginal ) throws IOException, InstallServiceException  
	{
		LogD( "unzip called: " + strZipname + " -> " + strPath );
		
		// A null or empty target falls back to the zip's own folder, e.g. "/sdcard/a/b.zip"
		// extracts into "/sdcard/a/".
		if ( strPath == null || strPath.equalsIgnoreCase( "" ) == true )
			strPath = strZipname.substring( 0, strZipname.lastIndexOf( '/' ) + 1 );
		
		int size = 0;
		byte[] buffer = new byte[1024];
		
		InputStream pFileInStream = new FileInputStream( strZipname );
		ZipInputStream pZipInStream = new ZipInputStream( new BufferedInputStream( pFileInStream ) );
		ZipEntry ze = null;
		
		long iBytesExtracted = 0;
		
		while ((ze = pZipInStream.getNextEntry()) != null) 
		{
			// Entry names are appended directly to strPath, so strPath must end with a separator.
			String strFilename = ze.getName();
			LogD( "Extracting: " + strFilename );
			
			// refuse entries that would be written outside the target folder
			File fileOut = new File( strPath + strFilename );
			String strTargetDir = new File( strPath ).getCanonicalPath();
			if ( !fileOut.getCanonicalPath().startsWith( strTargetDir + File.separator ) )
			{
				pZipInStream.close();
				throw new IOException( "Invalid zip entry: " + strFilename );
			}
			
			// a folder entry only makes its folder; a file's folder is made before the file
			if ( ze.isDirectory() )
			{
				fileOut.mkdirs();
				continue;
			}
			fileOut.getParentFile().mkdirs();
			FileOutputStream pFileWriter = new FileOutputStream( strPath + strFilename );
			
			while ((size = pZipInStream.read(buffer, 0, buffer.length)) != -1)
			{
				pFileWriter.write( buffer, 0, size );
			}
			
			// Compressed sizes are summed so that the running count is measured in the same units
			// as iZipSize, the archive's size.
			iBytesExtracted += ze.getCompressedSize();
			
			// update extracted size
			postUpdate( kInstaller_Installing, Long.toString( iBytesExtracted ), Long.toString( iZipSize ), null );
			
			pFileWriter.close();
			pZipInStream.closeEntry();
			
			// Abort is checked only between entries, after the current file has been fully
			// written; the archive is deleted first when bDeleteOriginal is set.
			if ( m_bAbort.get() == true )
			{
				pZipInStream.close();
				if ( bDeleteOriginal )
				{
					File fileZip = new File( strZipname );
					fileZip.delete();
				}
				throw new InstallServiceException( ERROR_USER_CANCEL );
			}
		}

		pZipInStream.close();
		
		if ( bDeleteOriginal )
		{
			LogD( "Deleting: " + strZipname );
			File fileZip = new File( strZipname );
			fileZip.delete();
		}
	}
	
	/**
	 * "arg0" to "arg3" are the keys clients read, and the keys doInstall and doUnzip read back
	 * when they replay the last message.
	 */
	private Bundle makeBundle( int eType, String strBytesSoFar, String strBytesTotal, String strReason )
	{
		Bundle oRetBundle = new Bundle();
		oRetBundle.putInt( "arg0", eType );
		oRetBundle.putString( "arg1", strBytesSoFar );
		oRetBundle.putString( "arg2", strBytesTotal  );
		oRetBundle.putString( "arg3", strReason  );
		
		return oRetBundle;
	}
	

	private void postUpdate( int eType, String strBytesSoFar, String strBytesTotal, String strReason )
	{
		Bundle oMsgBundle = makeBundle( eType, strBytesSoFar, strBytesTotal, strReason );
		
		Message oMsg = Message.obtain();
		oMsg.setData( oMsgBundle );
		
		// The bundle is kept even when no client is registered, so a later start request can
		// replay it.
		m_pLastMessageBundle = oMsgBundle;
		
		if ( m_pClient != null )
		{
	        try
	        {
	        	// A failed send is logged and the update is dropped, never retried.
	        	m_pClient.send( oMsg );
	        }
	        catch ( Exception ex )
	        {
	        	LogE( "error sending message to m_pClient" );
	        }
		}
	}
	
	/**
	 * With no client registered, a failed job is marked done so that the next start request
	 * replays the error. With a client, the running flag is cleared so a new job can start at
	 * once.
	 */
	private void UpdateState()
	{
		if ( m_pClient == null )
			m_bIsDone.set( true );
		else
			m_bIsRunning.set( false );
	}
	
	private void HandleIOException( IOException pException )
	{
		LogE( "IOException: " + pException.getMessage() );
		UpdateState();
		// IOExceptions are reported as kInstaller_Exception with the exception text.
		// InstallServiceException is reported as kInstaller_Error with its message, e.g.
		// ERROR_USER_CANCEL.
		postUpdate( kInstaller_Exception, "0", "-1", pException.getLocalizedMessage() );
	}
	
	private void HandleInstallerException( InstallServiceException pException )
	{
		LogE( "InstallServiceException: " + pException.getMessage() );
		UpdateState();
		postUpdate( kInstaller_Error, "0", "-1", pException.getMessage() );
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	//																					//
	// Private members																	//
	//																					//
	//////////////////////////////////////////////////////////////////////////////////////
	Messenger m_pClient = null;
	
	/**
	 * Set while a job runs; both entry methods claim it with getAndSet.
	 */
	private AtomicBoolean m_bIsRunning = new AtomicBoolean();
	/**
	 * Set after success, or after a failure while no client is registered; the next start request
	 * then replays the last message instead of running.
	 */
	private AtomicBoolean m_bIsDone = new AtomicBoolean();
	private Bundle m_pLastMessageBundle = null;
	/**
	 * Set only by MSG_ABORT; cleared at the start of each job.
	 */
	private AtomicBoolean m_bAbort = new AtomicBoolean( false );
	
	/**
	 * Created along with the service, so its handler runs on the main thread's looper.
	 */
	final Messenger m_pMessenger = new Messenger( new IncomingHandler() );
	
	//////////////////////////////////////////////////////////////////////////////////////
	//																					//
	// Private classes																	//
	//																					//
	//////////////////////////////////////////////////////////////////////////////////////
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage( Message pMsg ) 
		{
		    LogD( "got message: " + pMsg.what );	
			switch ( pMsg.what ) 
			{
			case MSG_REGISTER_CLIENT:
		        LogD( "got register request" );
		        // Only one client is kept; a new registration replaces the previous one.
		        m_pClient = pMsg.replyTo;
		        break;
		        
			case MSG_UNREGISTER_CLIENT:
		        LogD( "got unregister request" );
		        m_pClient = null;
				break;
				
			case MSG_SHUTDOWN:
				doShutdown();
				break;
			case MSG_ABORT:
				// Only raises the flag; the worker stops at its next check in download, copy or
				// unzip.
				m_bAbort.set( true );
				break;
			default:
		        super.handleMessage( pMsg );
			}
		}
	}
	
	/**
	 * Its message is the reason text that HandleInstallerException sends in "arg3".
	 */
	private class InstallServiceException extends Exception
	{
		InstallServiceException( String strMessage )
		{
			super( strMessage );
		}
	}
	
}
