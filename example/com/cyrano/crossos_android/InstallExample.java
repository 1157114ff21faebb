/*
 * The example: it does the native engine's part and no more. Under Robolectric (the Android host)
 * it creates Cross_JavaInstaller on an Activity, lets Android run InstallService, installs the zip
 * given into the folder given, and prints what the engine hears (the engine stand-in prints each
 * call as "engine <- ...").
 *
 *   mvn -q test -Dtest=InstallExample -Dzip=/path/to/data.zip -Ddir=/path/to/folder
 */
package com.cyrano.crossos_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cyrano.engine.NativeEngine;
import com.cyrano.installer.InstallService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class InstallExample
{
	@Test
	public void run() throws Exception
	{
		// Without -Dzip the path is empty, so isFile fails and the run stops with the usage hint
		// before anything Android is built.
		File zip = new File(System.getProperty("zip", ""));
		File dir = new File(System.getProperty("dir", ""));
		if (!zip.isFile())
			throw new IllegalArgumentException("no zip at " + zip + " (give -Dzip=... -Ddir=...)");
		// mkdirs returns false for a folder that already exists, and the result is not checked, so
		// an existing folder is used as it is.
		dir.mkdirs();

		// setup takes the Activity through create, start and resume, so the installer is created
		// on a running Activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Application app = activity.getApplication();

		// Android's part: the service that bindService reaches and startService starts
		ServiceController<InstallService> service = Robolectric.buildService(InstallService.class).create();
		// With this registration, a bindService to InstallService reaches the binder of the
		// service instance created just above.
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, InstallService.class), service.get().onBind(null));

		// The installer unpacks the zip and then removes it, so it gets a copy of the user's zip
		File copy = new File(app.getCacheDir(), zip.getName());
		// REPLACE_EXISTING lets a copy already in the cache be overwritten instead of making the
		// copy fail.
		Files.copy(zip.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// The engine's part
		Cross_JavaInstaller installer = new Cross_JavaInstaller(activity);
		// Idling runs whatever the constructor queued on the main looper, such as a service
		// connection, before the request is made.
		shadowOf(Looper.getMainLooper()).idle();
		installer.requestInstallFromZip(activity, copy.getPath(), dir.getPath());

		// Robolectric records the bind (BIND_AUTO_CREATE) as a start too: run the start request
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			if (started.getExtras() != null)
				service.withIntent(started).startCommand(0, 1);

		// Events come back on the main looper until the install ends
		long end = System.currentTimeMillis() + 60000;
		// Polls for up to 60000 ms and idles the main looper every 20 ms so the installer's events
		// are delivered; it stops early once ended() finds an ending event.
		while (System.currentTimeMillis() < end && ended() < 0)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		installer.CleanUp(activity);
		// The code is read after CleanUp; -1 here means no ending event arrived within the 60
		// seconds.
		int code = ended();
		System.out.println(code == InstallService.kInstaller_Complete ? "installed into " + dir
			: code < 0 ? "no answer from the installer" : "the install failed");
	}

	// the code of the event that ended the install, or -1 while it runs
	private static int ended()
	{
		// Scans the recorded calls in order and returns the first ending code, so the progress
		// events before it are skipped.
		for (NativeEngine.Call call : NativeEngine.calls("LittleTricky_Installer_EventPacker_Native"))
		{
			int code = (Integer) call.args[0];
			if (code == InstallService.kInstaller_Complete || code == InstallService.kInstaller_Error || code == InstallService.kInstaller_Exception)
				return code;
		}
		return -1;
	}
}
