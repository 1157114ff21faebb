/*
 * Drives Cross_JavaFacebook through its request methods against a local HTTPS server on port 443.
 * The server records every request and answers each one with the status and body the test set
 * beforehand. Results reach the test only as calls to Cross_iFacebook_EventPacker_Native captured
 * by NativeEngine, so each test polls those calls while idling the main looper. Requests made
 * before login wait; they are sent when login succeeds and dropped when login is cancelled. Events
 * are compared as event/sub-event plus any array data, and requests as method, path and decoded
 * query.
 */
package com.cyrano.crossos_android;

import static com.cyrano.crossos_android.Cross_JavaFacebook.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyrano.engine.NativeEngine;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Cross_JavaFacebook as the engine calls it, against a local Graph server (graph.facebook.com is 127.0.0.1 here). */
@RunWith(RobolectricTestRunner.class)
public class Cross_JavaFacebookTest
{
	/**
	 * Filled on the server's threads and read on the test thread, so it is a copy-on-write list.
	 * The query is the string "null" when there is none. The body is decoded as ISO-8859-1 so that
	 * every byte maps to exactly one char.
	 */
	private final List<String[]> mReceived = new CopyOnWriteArrayList<String[]>(); // method, path, query, body
	/**
	 * Volatile because the handler reads the status and reply on a server thread after reply sets
	 * them on the test thread.
	 */
	private volatile int mStatus = 200;
	private volatile byte[] mReply = "{}".getBytes();
	private HttpsServer mServer;
	private Activity mActivity;
	private Cross_JavaFacebook mFacebook;

	@Before
	public void setUp() throws Exception
	{
		NativeEngine.clear();
		// The key store is a test resource, and the same password opens both the store and its
		// keys.
		char[] pass = "graphtest".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(getClass().getResourceAsStream("/graph.jks"), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// Binds the default HTTPS port on loopback; a backlog of 0 takes the system default.
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/", ex -> {
			// The request is recorded before the response is sent, so by the time its event
			// reaches the engine the request is already in mReceived.
			mReceived.add(new String[] { ex.getRequestMethod(), ex.getRequestURI().getPath(), String.valueOf(ex.getRequestURI().getRawQuery()),
				new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1) });
			// The content length is the reply's byte length, so multi-byte UTF-8 replies are
			// framed correctly.
			ex.sendResponseHeaders(mStatus, mReply.length);
			ex.getResponseBody().write(mReply);
			ex.close();
		});
		mServer.start();
		// setup() takes the activity through create, start and resume, so login runs against a
		// live activity.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mFacebook = new Cross_JavaFacebook(mActivity, "app-id");
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server at once and frees port 443 for the next test's server.
		mServer.stop(0);
	}

	private void reply(int status, String json)
	{
		mStatus = status;
		// Single quotes become double quotes, so tests can write JSON in Java strings without
		// escaping. As a result, no reply can carry a literal apostrophe.
		mReply = json.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
	}

	// The engine's Facebook events (event, sub-event, data) once n have come, or after about 4 s
	private List<Object[]> events(int n) throws InterruptedException
	{
		List<Object[]> events = new ArrayList<Object[]>();
		// Runs up to 200 rounds of 20 ms, about 4 s in all. Each round idles the main looper so
		// posted callbacks run, then rebuilds the list from scratch, because NativeEngine.calls
		// returns every call so far. If fewer than n events arrive, the method returns what came,
		// and the caller's assert shows the actual list.
		for (int i = 0; i < 200 && events.size() < n; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			events.clear();
			for (NativeEngine.Call call : NativeEngine.calls("Cross_iFacebook_EventPacker_Native"))
				events.add(call.args);
		}
		return events;
	}

	private List<String> shown(int n) throws InterruptedException
	{
		List<String> shown = new ArrayList<String>();
		for (Object[] a : events(n))
			shown.add(a[0] + "/" + a[1] + (a[2] instanceof Object[] ? " " + Arrays.toString((Object[]) a[2]) : ""));
		return shown;
	}

	private String request(int i)
	{
		String[] r = mReceived.get(i);
		// The raw query is URL-decoded so commas and spaces in a fields list read plainly. A
		// request with no query comes out as "?null".
		return r[0] + " " + r[1] + "?" + URLDecoder.decode(r[2], StandardCharsets.UTF_8);
	}

	@Test
	public void logInAndOut() throws Exception
	{
		// Logging out before any login is refused, and a second login while logged in is refused
		// too. So only one login event, 1/0, follows.
		assertFalse(mFacebook.RequestLogOut(mActivity));
		assertTrue(mFacebook.RequestLogIn(mActivity));
		assertFalse(mFacebook.RequestLogIn(mActivity));
		assertEquals("[1/0]", shown(1).toString());
		assertTrue(mFacebook.RequestLogOut(mActivity));
		// Logout adds event 2/0. A second logout then finds no session and returns false.
		assertEquals("[1/0, 2/0]", shown(2).toString());
		assertFalse(mFacebook.RequestLogOut(mActivity));
	}

	@Test
	public void wallPostAskedBeforeLoginIsSentOnLogin() throws Exception
	{
		// Posting before login does not fail. The post waits and goes out after login, so 1/0
		// comes before the post's 3/0.
		mFacebook.RequestPostWall(null, "hello wall");
		mFacebook.RequestLogIn(mActivity);
		assertEquals("[1/0, 3/0]", shown(2).toString());
		// A null target becomes /me. The post has no query string because its data travels in a
		// multipart body.
		assertEquals("POST /me/feed?null", request(0));
		// Checks that the multipart part named message holds the text, framed by CRLFs.
		assertTrue(mReceived.get(0)[3].contains("name=\"message\"\r\n\r\nhello wall\r\n"));
	}

	@Test
	public void photoPost() throws Exception
	{
		// The bytes include a zero and high bytes, to show the image passes through the body
		// unchanged.
		byte[] img = { (byte) 0x89, 'P', 'N', 'G', 0, 1, (byte) 0xfe };
		mFacebook.RequestLogIn(mActivity);
		mFacebook.RequestPostPhoto("album7", "my caption", img);
		assertEquals("[1/0, 4/0]", shown(2).toString());
		assertEquals("POST /album7/photos?null", request(0));
		String body = mReceived.get(0)[3];
		assertTrue(body.contains("\r\n\r\nmy caption\r\n"));
		// The body was decoded as ISO-8859-1, so decoding the image the same way gives the exact
		// string to look for.
		assertTrue(body.contains("\r\n\r\n" + new String(img, StandardCharsets.ISO_8859_1) + "\r\n"));
	}

	@Test
	public void cancelledLoginDropsWaitingRequests() throws Exception
	{
		mFacebook.RequestPostWall(null, "dropped");
		mFacebook.RequestPostPhoto(null, null, new byte[] { 1 });
		mFacebook.RequestProfile(null, kCrs_iFBProfile_Basic);
		mFacebook.RequestFriends(null);
		mFacebook.RequestProfilePic(null, kCrs_iFBPic_Small);
		// Cancelling the login dialog empties the queue of waiting requests, so the later login
		// sends none of them.
		mFacebook.new LoginDialogListener().onCancel();
		// The sleeps give any request that was wrongly kept time to reach the server before
		// mReceived is checked.
		Thread.sleep(200);
		mFacebook.RequestLogIn(mActivity);
		Thread.sleep(300);
		assertEquals("[1/0]", shown(1).toString());
		assertTrue(mReceived.isEmpty());
	}

	@Test
	public void profileBasicAndExtended() throws Exception
	{
		reply(200, "{'id':'42','name':'Ann Lee','gender':'female','locale':'en_GB','birthday':'01/02/1990','email':'ann@example.org',"
			+ "'location':{'id':'7','name':'Leeds'},'picture':{'data':{'url':'https://pics/ann'}}}");
		mFacebook.RequestLogIn(mActivity);
		mFacebook.RequestProfile(null, kCrs_iFBProfile_Basic);
		// The basic profile event carries only id and name. The extended one adds six more fields,
		// asked for by the fields list in its query.
		assertEquals("[1/0, 5/0 [42, Ann Lee]]", shown(2).toString());
		mFacebook.RequestProfile("42", kCrs_iFBProfile_Extended);
		assertEquals("[1/0, 5/0 [42, Ann Lee], 5/1 [42, Ann Lee, female, en_GB, 01/02/1990, ann@example.org, Leeds, https://pics/ann]]", shown(3).toString());
		assertTrue(request(0).startsWith("GET /me?"));
		assertTrue(request(1).contains("fields=id, name, gender, locale, birthday, email, location, picture"));
		// a user who shares no birthday, email or location
		reply(200, "{'id':'43','name':'Bo','gender':'male','locale':'en_GB','picture':{'data':{'url':'https://pics/bo'}}}");
		mFacebook.RequestProfile("43", kCrs_iFBProfile_Extended);
		// The missing birthday, email and location come out as empty strings in their places,
		// which keeps all eight slots in order. get(3) is the fourth event.
		assertEquals("5/1 [43, Bo, male, en_GB, , , , https://pics/bo]", shown(4).get(3));
	}

	@Test
	public void friends() throws Exception
	{
		reply(200, "{'data':[{'id':'1','name':'Bo'},{'id':'2','name':'Cy'}]}");
		mFacebook.RequestLogIn(mActivity);
		mFacebook.RequestFriends(null);
		// Friends arrive as one flat array of id and name pairs. An empty data array gives an
		// event with an empty array, not a missing event.
		assertEquals("[1/0, 7/0 [1, Bo, 2, Cy]]", shown(2).toString());
		reply(200, "{'data':[]}");
		mFacebook.RequestFriends("42");
		assertEquals("[1/0, 7/0 [1, Bo, 2, Cy], 7/0 []]", shown(3).toString());
		// The access token travels in the query string of a friends request.
		assertTrue(request(1).startsWith("GET /42/friends?access_token="));
	}

	@Test
	public void profilePicOfEachSize() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 7x5 PNG, so the bytes in each event can be decoded and measured.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		mReply = png.toByteArray();
		mFacebook.RequestLogIn(mActivity);
		// Square to Large are four consecutive ints here, which matches sub-events 0 to 3 below.
		for (int size = kCrs_iFBPic_Square; size <= kCrs_iFBPic_Large; size++)
			mFacebook.RequestProfilePic(null, size);
		List<Object[]> events = events(5);
		List<String> got = new ArrayList<String>();
		// Skips the login event. Picture events carry raw image bytes, which the shown helper
		// would drop.
		for (Object[] a : events.subList(1, events.size()))
		{
			BufferedImage pic = ImageIO.read(new ByteArrayInputStream((byte[]) a[2]));
			got.add(a[0] + "/" + a[1] + " " + pic.getWidth() + "x" + pic.getHeight());
		}
		// The four replies may come back in any order, so both lists are sorted before they are
		// compared.
		Collections.sort(got);
		assertEquals("[6/0 7x5, 6/1 7x5, 6/2 7x5, 6/3 7x5]", got.toString());
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < 4; i++)
			types.add(request(i).replaceAll("&.*", ""));
		Collections.sort(types);
		assertEquals("[GET /me/picture?type=large, GET /me/picture?type=normal, GET /me/picture?type=small, GET /me/picture?type=square]", types.toString());
	}

	@Test
	public void errorReplyGivesErrorEvent() throws Exception
	{
		// A 400 with an error object turns every request into event 9. The request's own event
		// code becomes the sub-event (3 wall, 4 photo, 5 profile, 7 friends), and the message and
		// type become the data.
		reply(400, "{'error':{'message':'Bad token','type':'OAuthException'}}");
		mFacebook.RequestLogIn(mActivity);
		mFacebook.RequestPostWall(null, "x");
		mFacebook.RequestPostPhoto(null, "x", new byte[] { 1 });
		mFacebook.RequestProfile(null, kCrs_iFBProfile_Basic);
		mFacebook.RequestFriends(null);
		List<String> got = shown(5);
		Collections.sort(got);
		assertEquals("[1/0, 9/3 [Bad token, OAuthException], 9/4 [Bad token, OAuthException], 9/5 [Bad token, OAuthException], "
			+ "9/7 [Bad token, OAuthException]]", got.toString());
	}

	@Test
	public void unreadableReplyOrServerDownGivesExceptionEvent() throws Exception
	{
		reply(200, "<html>not json</html>");
		// Otherwise any bytes would decode as a bitmap, and the HTML reply would count as a
		// picture.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a reply that is not an image decodes to null, as on a device
		mFacebook.RequestLogIn(mActivity);
		mFacebook.RequestProfile(null, kCrs_iFBProfile_Basic);
		mFacebook.RequestFriends(null);
		mFacebook.RequestProfilePic(null, kCrs_iFBPic_Large);
		// Waits for the first three failures before stopping the server. Those three come from
		// unreadable replies, and the last two come from a connection that cannot be made.
		events(4);
		mServer.stop(0);
		mFacebook.RequestFriends(null);
		mFacebook.RequestProfilePic(null, kCrs_iFBPic_Large);
		List<Object[]> events = events(6);
		assertEquals(6, events.size());
		// All five failures, parse errors and connection failures alike, give 9/10 with
		// "exception" as the second data item.
		for (Object[] a : events.subList(1, 6))
			assertEquals("9/10 exception", a[0] + "/" + a[1] + " " + ((String[]) a[2])[1]);
	}
}
