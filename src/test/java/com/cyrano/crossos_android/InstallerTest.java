/*
 * Tests Cross_JavaInstaller against one InstallService that Robolectric builds once and hands to
 * the installer through its binder. The installer asks to start the service, and the test runs
 * that start on the service. Progress is then followed through the codes sent to
 * LittleTricky_Installer_EventPacker_Native, read back with last and await. Downloads come from a
 * local HttpServer that can hold back most of its data, and wifi state is set on the service's
 * connectivity shadow. The main looper must be idled before the bind completes and before posted
 * UI work on the progress box runs.
 */
package com.cyrano.crossos_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.cyrano.engine.NativeEngine;
import com.cyrano.installer.InstallService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest
{
	private Activity m_pActivity;
	private Application m_pApp;
	private ServiceController<InstallService> m_pService;
	private Cross_JavaInstaller m_pInstaller;
	private Cross_JavaProgressBox m_pBox;
	private File m_pDir;
	private HttpServer m_pServer;
	/**
	 * Released by the cancel test, or in tearDown, so a held response never leaves a server thread
	 * waiting.
	 */
	private final CountDownLatch m_pHold = new CountDownLatch(1);

	@Before
	public void setUp()
	{
		NativeEngine.clear();
		m_pActivity = Robolectric.buildActivity(Activity.class).setup().get();
		m_pApp = m_pActivity.getApplication();
		// Built once, so the binder from onBind and every later start command reach the same
		// service instance.
		m_pService = Robolectric.buildService(InstallService.class).create();
		// Connected wifi by default; noWifiIsAnError replaces it.
		wifi(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// Binding to InstallService returns this service's own binder.
		shadowOf(m_pApp).setComponentNameAndServiceForBindService(new ComponentName(m_pApp, InstallService.class), m_pService.get().onBind(null));
		m_pInstaller = new Cross_JavaInstaller(m_pActivity);
		// The box is read straight from the installer so the tests can inspect its views.
		m_pBox = m_pInstaller.m_pProgressBox;
		m_pDir = new File(m_pApp.getFilesDir(), "data");
		m_pDir.mkdirs();
	}

	@After
	public void tearDown()
	{
		// Lets any held download finish before the server stops.
		m_pHold.countDown();
		if (m_pServer != null)
			m_pServer.stop(0);
	}

	@Test
	public void installsFromUrl() throws Exception
	{
		byte[] aZip = zip("a.txt");
		String strUrl = serve(aZip, true);
		// The bind completes only when the main looper runs. Idling before the request makes the
		// start go out directly instead of being replayed.
		idle();
		m_pInstaller.requestInstall(m_pActivity, strUrl, m_pDir.getPath());
		startRequested();
		await(InstallService.kInstaller_Complete);
		String strLen = Integer.toString(aZip.length);
		Object[] aDown = last(InstallService.kInstaller_Downloading);
		// Slots 2 and 3 of the last Downloading event both equal the zip's length once the whole
		// file has arrived.
		assertEquals(strLen, aDown[2]);
		assertEquals(strLen, aDown[3]);
		assertEquals(strLen, last(InstallService.kInstaller_Installing)[3]);
		assertEquals("data of a.txt", new String(Files.readAllBytes(new File(m_pDir, "a.txt").toPath())));
		String strPkg = m_pApp.getPackageName();
		// No file is left in this package's folder under Android/obb on external storage.
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "Android/obb/" + strPkg).list().length);
	}

	@Test
	public void requestBeforeBindIsReplayedOnConnection() throws Exception
	{
		// Made before the bind completes, so no start is seen until idle brings up the connection
		// and the request is replayed.
		m_pInstaller.requestInstall(m_pActivity, "http://127.0.0.1:1/d.zip", m_pDir.getPath());
		assertTrue(requested().isEmpty());
		idle();
		List<Intent> aStarted = requested();
		assertEquals(1, aStarted.size());
		assertEquals("http://127.0.0.1:1/d.zip", aStarted.get(0).getStringExtra("strUrl"));
		assertEquals(m_pDir.getPath(), aStarted.get(0).getStringExtra("strLocalPath"));
	}

	@Test
	public void installsFromZip() throws Exception
	{
		// The trailing slash marks a folder entry. sub/c/d.txt needs its parent folders created.
		File pZip = writeZip("b.txt", "sub/", "sub/c/d.txt");
		long lLen = pZip.length();
		idle();
		m_pInstaller.requestInstallFromZip(m_pActivity, pZip.getPath(), m_pDir.getPath());
		startRequested();
		await(InstallService.kInstaller_Complete);
		assertEquals(Long.toString(lLen), last(InstallService.kInstaller_Installing)[3]);
		assertTrue(new File(m_pDir, "b.txt").isFile());
		assertEquals("data of sub/c/d.txt", new String(Files.readAllBytes(new File(m_pDir, "sub/c/d.txt").toPath())));
		// The source zip is deleted after the install.
		assertFalse(pZip.exists());
	}

	@Test
	public void googleInstallAndRetryAreRefused() throws Exception
	{
		m_pInstaller.requestInstallFromGoogle(m_pActivity, m_pDir.getPath());
		// The Google install is refused, and Retry is enabled once it fails. Retrying fails the
		// same way, and the service is never started.
		await(() -> m_pBox.m_pPositive.isEnabled());
		assertRefused();
		m_pBox.m_pPositive.performClick();
		await(() -> m_pBox.m_pPositive.isEnabled());
		assertRefused();
		assertTrue(requested().isEmpty());
	}

	private void assertRefused()
	{
		assertEquals("DENIED OBTAINING DOWNLOAD URL", m_pBox.m_pText.getText().toString());
		assertFalse(m_pBox.m_pNegative.isEnabled());
		// After the refusal, Cancel is off and the bar is no longer indeterminate.
		assertFalse(m_pBox.m_pProgress.isIndeterminate());
	}

	@Test
	public void noWifiIsAnError() throws Exception
	{
		String strUrl = serve(zip("c.txt"), true);
		idle();
		// no wifi at all, then wifi that is there but not connected
		for (NetworkInfo pInfo : new NetworkInfo[] {null, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false)})
		{
			// Clears the events, so await finds this round's error and not the previous round's.
			NativeEngine.clear();
			wifi(pInfo);
			m_pInstaller.requestInstall(m_pActivity, strUrl, m_pDir.getPath());
			startRequested();
			assertEquals(InstallService.ERROR_NO_WIFI, await(InstallService.kInstaller_Error)[4]);
		}
	}

	private void wifi(NetworkInfo pInfo)
	{
		// The info is set on the service's connectivity manager, since the service is the one that
		// checks wifi.
		ConnectivityManager pMgr = (ConnectivityManager) m_pService.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(pMgr).setNetworkInfo(ConnectivityManager.TYPE_WIFI, pInfo);
	}

	@Test
	public void cancelButtonAbortsTheInstall() throws Exception
	{
		idle();
		// Only the first 2048 of 8192 bytes are sent, so the download stays in progress until
		// m_pHold is released.
		m_pInstaller.requestInstall(m_pActivity, serve(new byte[8192], false), m_pDir.getPath());
		startRequested();
		await(InstallService.kInstaller_Downloading);
		m_pBox.m_pNegative.performClick();
		// Idles so the cancel reaches the service before the held data is let go. The download
		// then ends in a user-cancel error and never reports Complete.
		idle();
		m_pHold.countDown();
		assertEquals(InstallService.ERROR_USER_CANCEL, await(InstallService.kInstaller_Error)[4]);
		assertNull(last(InstallService.kInstaller_Complete));
	}

	@Test
	public void zipEntryOutsideTheFolderIsRefused() throws Exception
	{
		// An entry that climbs out of the target folder ends in an exception event, and nothing is
		// written next to the folder.
		File pZip = writeZip("../outside.txt");
		idle();
		m_pInstaller.requestInstallFromZip(m_pActivity, pZip.getPath(), m_pDir.getPath());
		startRequested();
		await(InstallService.kInstaller_Exception);
		assertFalse(new File(m_pDir.getParentFile(), "outside.txt").exists());
	}

	@Test
	public void stopServiceAndCleanUp() throws Exception
	{
		idle();
		m_pInstaller.stopService();
		idle();
		// stopService makes the service stop itself.
		assertTrue(shadowOf(m_pService.get()).isStoppedBySelf());
		m_pInstaller.CleanUp(m_pActivity);
		idle();
		assertFalse(m_pBox.m_pDialog.isShowing());
		// CleanUp hides the box and unbinds the one connection.
		assertEquals(1, shadowOf(m_pApp).getUnboundServiceConnections().size());
		// the service no longer reports to this installer
		File pZip = writeZip("d.txt");
		// A zip start made straight on the service after cleanup still runs and deletes the zip,
		// but no call reaches the engine.
		Intent pIntent = new Intent().putExtra("strZipPath", pZip.getPath()).putExtra("strLocalPath", m_pDir.getPath() + "/d.zip");
		m_pService.withIntent(pIntent).startCommand(0, 2);
		await(() -> !pZip.exists());
		idle();
		assertTrue(NativeEngine.calls().isEmpty());
	}

	@Test
	public void progressBox() throws Exception
	{
		assertTrue(m_pBox.m_pDialog.isShowing());
		assertEquals("Retry", m_pBox.m_pPositive.getText().toString());
		assertEquals("Cancel", m_pBox.m_pNegative.getText().toString());
		m_pInstaller.setText(m_pActivity, "abc");
		assertEquals("abc", m_pBox.m_pText.getText().toString());
		m_pInstaller.setTextFromResources(m_pActivity, "INSTALLER_DOWNLOADING", " 40%");
		// The text is looked up by resource name, and the suffix is appended to it.
		assertEquals("Downloading… 40%", m_pBox.m_pText.getText().toString());
		m_pInstaller.setIndeterminate(false);
		m_pInstaller.setProgress(m_pActivity, 40);
		assertEquals(40, m_pBox.m_pProgress.getProgress());
		assertFalse(m_pBox.m_pProgress.isIndeterminate());
		m_pInstaller.setBackgroundImage(m_pActivity, "installer_bg.png");
		// The background's bitmap is 3 pixels wide, showing it came from installer_bg.png.
		assertEquals(3, ((BitmapDrawable) m_pBox.m_pLayout.getBackground()).getBitmap().getWidth());
		m_pInstaller.setRetryEnabled(true);
		m_pInstaller.setCancelEnabled(false);
		assertTrue(m_pBox.m_pPositive.isEnabled());
		assertFalse(m_pBox.m_pNegative.isEnabled());

		// The done look sets the finished text, relabels both buttons, and enables the negative
		// button even though it was disabled just before.
		m_pInstaller.setDoneLook(m_pActivity, "INSTALLER_RESTARTING", "INSTALLER_EXIT");
		assertEquals("Installation complete.", m_pBox.m_pText.getText().toString());
		assertEquals("Restart", m_pBox.m_pPositive.getText().toString());
		assertEquals("Exit", m_pBox.m_pNegative.getText().toString());
		assertTrue(m_pBox.m_pNegative.isEnabled());
		m_pBox.m_pPositive.performClick();
		// Restart schedules an alarm and kills this process. Exit, below, also kills the process
		// and finishes the activity.
		assertNotNull(shadowOf((AlarmManager) m_pApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
		m_pBox.m_pNegative.performClick();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(m_pActivity.isFinishing());
	}

	@Test
	public void boxIsTouchedOnTheUiThreadOnly() throws Exception
	{
		Thread pThread = new Thread(() -> m_pInstaller.setTextFromResources(m_pActivity, "NO_SUCH_NAME", "!"));
		pThread.start();
		pThread.join();
		// Called from a worker thread, the text change is only posted, so the text stays empty
		// until idle runs it. An unknown name falls back to the name itself.
		assertEquals("", m_pBox.m_pText.getText().toString());
		idle();
		assertEquals("NO_SUCH_NAME!", m_pBox.m_pText.getText().toString());
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the start requests (Robolectric records the bind as a start without extras)
	private List<Intent> requested()
	{
		List<Intent> aStarted = new ArrayList<Intent>();
		// Drains every recorded start, so a later call sees only newer starts.
		for (Intent pIntent; (pIntent = shadowOf(m_pApp).getNextStartedService()) != null; )
			if (pIntent.getExtras() != null)
				aStarted.add(pIntent);
		return aStarted;
	}

	private void startRequested()
	{
		List<Intent> aStarted = requested();
		assertEquals(1, aStarted.size());
		// Robolectric does not deliver the start, so the test runs it on the bound service with
		// start id 1.
		m_pService.withIntent(aStarted.get(0)).startCommand(0, 1);
	}

	private static void await(BooleanSupplier pDone) throws InterruptedException
	{
		// Fails after 10 s. Each pass idles the main looper so posted work runs, then sleeps 5 ms.
		long lEnd = System.currentTimeMillis() + 10000;
		while (!pDone.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			idle();
			Thread.sleep(5);
		}
	}

	private static Object[] await(int iCode) throws InterruptedException
	{
		// Returns the latest event with this code once one has arrived.
		await(() -> last(iCode) != null);
		return last(iCode);
	}

	private static Object[] last(int iCode)
	{
		Object[] aFound = null;
		for (NativeEngine.Call pCall : NativeEngine.calls("LittleTricky_Installer_EventPacker_Native"))
			if ((Integer) pCall.args[0] == iCode)
				aFound = pCall.args;
		return aFound;
	}

	private static byte[] zip(String... aNames) throws Exception
	{
		ByteArrayOutputStream pBytes = new ByteArrayOutputStream();
		try (ZipOutputStream pZip = new ZipOutputStream(pBytes))
		{
			for (String strName : aNames)
			{
				pZip.putNextEntry(new ZipEntry(strName));
				// Each entry holds "data of " plus its name, which the install checks read back.
				pZip.write(("data of " + strName).getBytes());
			}
		}
		return pBytes.toByteArray();
	}

	private File writeZip(String... aNames) throws Exception
	{
		// Always the same cache file.
		File pZip = new File(m_pApp.getCacheDir(), "in.zip");
		Files.write(pZip.toPath(), zip(aNames));
		return pZip;
	}

	// serves aData; unless bAll, it holds back all but the first 2 KB until m_pHold is released
	private String serve(byte[] aData, boolean bAll) throws Exception
	{
		// Port 0 picks a free port, which the URL reads back below.
		m_pServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_pServer.createContext("/", pExchange -> {
			pExchange.sendResponseHeaders(200, aData.length);
			OutputStream pOut = pExchange.getResponseBody();
			// Sends either everything or the first 2048 bytes, then flushes so the client sees
			// progress before the hold.
			int iFirst = bAll ? aData.length : 2048;
			pOut.write(aData, 0, iFirst);
			pOut.flush();
			try
			{
				if (!bAll)
					m_pHold.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {}
			pOut.write(aData, iFirst, aData.length - iFirst);
			pOut.close();
		});
		m_pServer.start();
		return "http://127.0.0.1:" + m_pServer.getAddress().getPort() + "/data.zip";
	}
}
