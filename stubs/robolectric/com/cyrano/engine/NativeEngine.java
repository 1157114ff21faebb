/*
 * Stand-in for the native (C++) engine, which can't be had here. It is not the engine: it only
 * receives the *_Native calls of the Java side (as Robolectric shadows of those native methods,
 * listed in robolectric.properties), prints each call with its arguments and keeps the calls in
 * order for the example and the tests to read.
 */
package com.cyrano.engine;

import com.cyrano.crossos_android.Cross_JavaFacebook;
import com.cyrano.crossos_android.Cross_JavaInstaller;
import com.cyrano.crossos_android.Cross_JavaPurchase;
import com.cyrano.crossos_android.Cross_JavaVideoCapture;
import com.cyrano.crossos_android.Cross_JavaWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class NativeEngine
{
	/** One call the engine heard: the native method's name and its arguments. */
	public static final class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++)
			{
				Object a = args[i];
				sb.append(i == 0 ? "" : ", ");
				if (a instanceof byte[])
					sb.append("byte[").append(((byte[]) a).length).append(']');
				else if (a instanceof Object[])
					sb.append(Arrays.deepToString((Object[]) a));
				else
					sb.append(a);
			}
			return sb.append(')').toString();
		}
	}

	private static final List<Call> sCalls = new ArrayList<Call>();

	private NativeEngine() {}

	static void hear(String name, Object... args)
	{
		Call call = new Call(name, args);
		synchronized (sCalls)
		{
			sCalls.add(call);
			sCalls.notifyAll();
		}
		System.out.println("engine <- " + call);
	}

	/** The calls heard so far, in order. */
	public static List<Call> calls()
	{
		synchronized (sCalls)
		{
			return new ArrayList<Call>(sCalls);
		}
	}

	/** The calls of one native method, in order. */
	public static List<Call> calls(String name)
	{
		List<Call> found = new ArrayList<Call>();
		for (Call call : calls())
			if (call.name.equals(name))
				found.add(call);
		return found;
	}

	public static void clear()
	{
		synchronized (sCalls)
		{
			sCalls.clear();
		}
	}

	@Implements(Cross_JavaInstaller.class)
	public static class Installer
	{
		@Implementation
		protected void LittleTricky_Installer_EventPacker_Native(int nEventCode, String pEvent, String pStrParam1, String pStrParam2, String pStrParam3)
		{
			hear("LittleTricky_Installer_EventPacker_Native", nEventCode, pEvent, pStrParam1, pStrParam2, pStrParam3);
		}
	}

	@Implements(Cross_JavaPurchase.class)
	public static class Purchase
	{
		@Implementation
		protected void Cross_iPurchase_EventPacker_Native(int iEventCode, String jstrProductID, byte[] aDevPayload)
		{
			hear("Cross_iPurchase_EventPacker_Native", iEventCode, jstrProductID, aDevPayload);
		}
	}

	@Implements(Cross_JavaFacebook.class)
	public static class Facebook
	{
		@Implementation
		protected void Cross_iFacebook_EventPacker_Native(int iEvent, int iSubEvent, Object joData)
		{
			hear("Cross_iFacebook_EventPacker_Native", iEvent, iSubEvent, joData);
		}
	}

	@Implements(Cross_JavaWebView.class)
	public static class WebView
	{
		@Implementation
		protected void Cross_iWebView_Destroy_Native()
		{
			hear("Cross_iWebView_Destroy_Native");
		}

		@Implementation
		protected void Cross_iWebView_FormReady_Native()
		{
			hear("Cross_iWebView_FormReady_Native");
		}

		@Implementation
		protected void Cross_iWebView_DoneLoading_Native()
		{
			hear("Cross_iWebView_DoneLoading_Native");
		}
	}

	@Implements(Cross_JavaVideoCapture.class)
	public static class VideoCapture
	{
		@Implementation
		protected void onPreviewFrame_native(byte[] cpData)
		{
			hear("onPreviewFrame_native", (Object) cpData);
		}
	}
}
