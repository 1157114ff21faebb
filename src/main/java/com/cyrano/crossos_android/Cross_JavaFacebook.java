/*
 * Connects native code to the Facebook Android SDK for logging in and out, posting to a wall or
 * album, and reading a profile, a profile picture or a friend list. Each public Request method
 * checks the session. When it is valid, the method sends a Graph request through the async runner
 * or, for pictures, its own download thread. When it is not, the method starts a worker that polls
 * the session and calls the same method again once login succeeds. Listener classes turn replies
 * into a result event or an Error event, and the event packer posts every event onto the handler's
 * thread before native code sees it.
 */
package com.cyrano.crossos_android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cross_JavaFacebook {
	/***************************/
	/* Constants               */
	/***************************/
	private static final String TAG = "Cross_JavaFacebook";
	// Facebook event types
	//
	public static final int kCrs_iFacebook_None =            0x0000;
	/**
	 * Event codes are the first argument sent to native code. In an Error event the second
	 * argument is one of these codes, naming the request that failed, or Exception for thrown and
	 * SDK errors.
	 */
	public static final int kCrs_iFacebook_LogIn =           0x0001;
	public static final int kCrs_iFacebook_LogOut =          0x0002;
	public static final int kCrs_iFacebook_WallPost =        0x0003;
	public static final int kCrs_iFacebook_GalleryPost =     0x0004;
	public static final int kCrs_iFacebook_Profile =         0x0005;
	public static final int kCrs_iFacebook_ProfilePic =      0x0006;
	public static final int kCrs_iFacebook_Friends =         0x0007;
	public static final int kCrs_iFacebook_Albums =          0x0008;
	public static final int kCrs_iFacebook_Error =           0x0009;
	public static final int kCrs_iFacebook_Exception =       0x000A;
	// Facebook response information levels
	//
	public static final int kCrs_iFBProfile_Basic =          0x0000;
	/**
	 * The level is sent as the request state, comes back in the reply, and becomes the sub-event
	 * of the Profile event.
	 */
	public static final int kCrs_iFBProfile_Extended =       0x0001;
	// Facebook picture sizes
	//
	public static final int kCrs_iFBPic_Square =             0x0000;
	/**
	 * These codes map to the picture "type" query value; RequestProfilePic treats any other value
	 * as square.
	 */
	public static final int kCrs_iFBPic_Small =              0x0001;
	public static final int kCrs_iFBPic_Normal =             0x0002;
	public static final int kCrs_iFBPic_Large =              0x0003;
	/***************************/
	/* Program Variables       */
	/***************************/
	//Facebook
	private final String[] mPermissions =
		new String[] { "publish_stream", "read_friendlists", "user_photos", "user_location", "user_birthday", "email" };
	/**
	 * The session holder. isSessionValid decides whether each request is sent now or deferred, and
	 * the waiting workers poll it from their own threads.
	 */
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	// Delayed actions
	private Thread mPostPhotoAfterLoginWorker = null;
	/**
	 * Each of these fields holds the pending waiting thread for one kind of request. A new
	 * deferred request of the same kind interrupts the old thread and replaces it, and a cancelled
	 * login dialog interrupts all of them.
	 */
	private Thread mPostWallAfterLoginWorker = null;
	private Thread mRequestProfileAfterLoginWorker = null;
	private Thread mRequestFriendsAfterLoginWorker = null;
	private Thread mRequestProfilePicAfterLoginWorker = null;
	// Used to deliver events to native code on the main thread
	private Handler mMainThreadHandler;
	/***************************/
	/* Private Methods         */
	/***************************/
	// Used to call native codes by other threads
	// schedules the action to run on the main thread event loop
	private void _Cross_iFacebook_EventPacker_Native(final int iEvent, final int iSubEvent, final Object joData)
	{
		// call the actions on the main thread event loop
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the handler's thread. joData is null, a {message, type} String[] for
				// errors, a String[] of results, or PNG bytes for a profile picture.
				Cross_iFacebook_EventPacker_Native(iEvent, iSubEvent, joData);
			}
		});

	}
	/**
	 * Called only from the Runnable above, so native code receives every event on the handler's
	 * thread, even when SDK callbacks and workers run elsewhere.
	 */
	private native void Cross_iFacebook_EventPacker_Native(int iEvent, int iSubEvent, Object joData);
	/***************************/
	/* Public Methods          */
	/***************************/
	// Applies to facebook's API on android
	Cross_JavaFacebook(Activity activity, String APIKey)
	{
		mFacebook = new Facebook(APIKey);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		// The no-argument Handler binds to the calling thread's Looper, so the constructor must
		// run on a thread that has one, and events are delivered there.
		mMainThreadHandler = new Handler();
	}
	// Log in to facebook
	public boolean RequestLogIn(Activity activity)
	{
		// check if already logged in
		if (mFacebook.isSessionValid())
			return false;

		// Attempt to authorize
		mFacebook.authorize(activity, mPermissions, new LoginDialogListener());

		// true means the login dialog was started; a LogIn event follows only when it completes.
		// false (already logged in) sends no event.
		return true;
	}
	/**
	 * On success this sends LogIn with no data; errors and cancel are handled by
	 * CrossDialogListener.
	 */
	public class LoginDialogListener extends CrossDialogListener
	{
		@Override
		public void onComplete(Bundle values)
		{
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_LogIn, kCrs_iFacebook_None, null);
		}
	}
	public boolean RequestLogOut(Activity activity)
	{
		// check if logged in at all
		if (!mFacebook.isSessionValid())
			return false;

		// ask for logout
		mAsyncRunner.logout(activity, new LogoutRequestListener());

		// true means a logout request was sent; false means there was no session and no event will
		// follow.
		return true;
	}
	public class LogoutRequestListener extends CrossRequestListener
	{
		@Override
		public void onComplete(String response, Object state)
		{
			int iState = kCrs_iFacebook_None;
			// Any reply other than "true" sends an Error with sub-event LogOut, but the LogOut
			// event below is still sent afterwards.
			if (!response.isEmpty() && response.equals("true"))
			{
				// nothing; user logged out
			}
			else
				_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_LogOut, new String[]{"could not log out","my type"});

			// iState stays None when the runner passes no state back.
			if (state != null)
				iState = (Integer) state;
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_LogOut, iState, null);
		}
	}
	public void RequestPostWall(String fbID, String message)
	{
		// Without a session this method returns at once, and the post is made later by the worker,
		// which calls this method again once the session becomes valid.
		if (!mFacebook.isSessionValid()) {
			if (mPostWallAfterLoginWorker != null) {
				mPostWallAfterLoginWorker.interrupt();
				mPostWallAfterLoginWorker = null;
			}
			mPostWallAfterLoginWorker = RequestPostWallAfterLoggedIn(fbID, message);
		}
		else
		{
			Bundle params = new Bundle();
			params.putString("message", message);
			params.putString("access_token", mFacebook.getAccessToken());

			// A null fbID posts to "me". The Integer 0 state is echoed back and becomes the
			// sub-event of the WallPost event.
			mAsyncRunner.request(( fbID==null ? "me" : fbID) +"/feed", params,"POST", new RequestPostWallListener(), Integer.valueOf(0));
		}
	}
	// Waits for a valid session, then posts to the wall
	private Thread RequestPostWallAfterLoggedIn(final String fbID, final String message)
	{	
		Thread t = new Thread() {
			int counter = 0;

			public void run() {
				// The worker polls every 100 ms. It gives up on the 902nd sleep, when counter is
				// 901 and passes 900 (counter runs 0 to 900 over the first 901 sleeps), which is
				// about 90 seconds.
				while (!mFacebook.isSessionValid())
				{
					// An interrupt from a newer request or a cancelled login ends the wait without
					// sending any event.
					try {  Thread.sleep(100); } catch (InterruptedException ie) { return; }
					if (counter > 900)
					{
						_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_WallPost, new String[]{"timed out","my type"});
						return;
					}
					counter++;
				}
				// This re-enters on the worker thread; the session is now valid, so the call goes
				// straight to the async request.
				RequestPostWall(fbID, message);
			}
		};

		t.start();
		return t;
	}
	public class RequestPostWallListener extends CrossRequestListener
	{
		@Override
		public void onComplete(String response, Object state)
		{
			int iState = kCrs_iFacebook_None;

			try {
				// An "error" object in the reply sends an Error with sub-event WallPost and
				// returns. A parse failure sends Error/Exception and does not return, so a
				// WallPost event still follows it.
				JSONObject json = new JSONObject(response);
				if (json.has("error"))
				{
					JSONObject jo = json.getJSONObject("error");
					String[] eArr = new String[2];
					eArr[0] = jo.getString("message");
					eArr[1] = jo.getString("type");
					_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_WallPost, eArr);
					return;
				}
				else
				{
					//nothing, posted
				}
			} catch (Exception e) {
				e.printStackTrace();
				_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{ e.getMessage(), "exception"});
			}

			if (state != null)
				iState = (Integer) state;
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_WallPost, iState, null);
		}
	}
	public void RequestPostPhoto(String albumID, String caption, byte[] imgData)
	{	
		if (!mFacebook.isSessionValid()) {
			if (mPostPhotoAfterLoginWorker != null) {
				mPostPhotoAfterLoginWorker.interrupt();
				mPostPhotoAfterLoginWorker = null;
			}
			mPostPhotoAfterLoginWorker = RequestPostPhotoAfterLoggedIn(albumID, caption, imgData);
		}
		else
		{
			Bundle params = new Bundle();
			params.putString("access_token", mFacebook.getAccessToken());
			// The raw image bytes go as "source"; the caption is sent as "message" only when it is
			// non-null.
			params.putByteArray("source", imgData);
			if (caption != null)
				params.putString("message", caption);

			mAsyncRunner.request(( albumID==null ? "me" : albumID)+"/photos", params, "POST", new RequestPostPhotoListener(), Integer.valueOf(0));
		}
	}
	// Waits for a valid session, then posts the photo
	private Thread RequestPostPhotoAfterLoggedIn(final String albumID, final String caption, final byte[] imgData)
	{	
		Thread t = new Thread() {
			int counter = 0;

			public void run() {
				while (!mFacebook.isSessionValid())
				{
					try {  Thread.sleep(100); } 
					catch (InterruptedException ie) {
						// Unlike the other workers, this one restores the interrupt status before
						// ending; it also sends no event.
						Thread.currentThread().interrupt();
						return;
					}

					if (counter > 900)
					{
						_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_GalleryPost, new String[]{"timed out","my type"});
						return;
					}
					counter++;
				}
				RequestPostPhoto(albumID, caption, imgData);
			}
		};

		t.start();
		return t;
	}
	public class RequestPostPhotoListener extends CrossRequestListener
	{
		@Override
		public void onComplete(String response, Object state)
		{
			int iState = kCrs_iFacebook_None;

			try {
				JSONObject json = new JSONObject(response);
				if (json.has("error"))
				{
					JSONObject jo = json.getJSONObject("error");
					String[] eArr = new String[2];
					eArr[0] = jo.getString("message");
					eArr[1] = jo.getString("type");
					// Same handling as the wall post: an error reply returns early, while an
					// exception is followed by the GalleryPost event.
					_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_GalleryPost, eArr);
					return;
				}
				else
				{
					// yeah we made it
				}
			} catch (Exception e) {
				e.printStackTrace();
				_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{ e.getMessage(), "exception"});
			}

			if (state != null)
				iState = (Integer) state;
			// Sub-event is the Integer 0 state set in RequestPostPhoto.
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_GalleryPost, iState, null);
		}
	}
	public void RequestProfile(String fbID, int reqInfoLevel)
	{
		if (!mFacebook.isSessionValid()) {
			if (mRequestProfileAfterLoginWorker != null) {
				mRequestProfileAfterLoginWorker.interrupt();
				mRequestProfileAfterLoginWorker = null;
			}
			mRequestProfileAfterLoginWorker = RequestProfileAfterLoggedIn(fbID, reqInfoLevel);
		}
		else
		{
			Bundle params = new Bundle();

			switch(reqInfoLevel)
			{
			// Basic asks only for id and name. A level other than Basic or Extended sends no
			// "fields" parameter, yet is still passed as the state.
			case kCrs_iFBProfile_Basic:
				params.putString("fields", "id, name");
				break;
			case kCrs_iFBProfile_Extended:
				params.putString("fields", "id, name, gender, locale, birthday, email, location, picture");
				break;
			}
			// The level is boxed as the state so that the listener can choose how to read the
			// reply.
			mAsyncRunner.request((fbID == null ? "me" : fbID), params, "GET", new RequestProfileListener(), Integer.valueOf(reqInfoLevel));
		}
	}
	private Thread RequestProfileAfterLoggedIn(final String fbID, final int reqInfoLevel)
	{	
		Thread t = new Thread() {
			int counter = 0;

			public void run() {
				while (!mFacebook.isSessionValid())
				{
					try {  Thread.sleep(100); } catch (InterruptedException ie) { return; }
					if (counter > 900)
					{
						_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Profile, new String[]{"timed out","my type"});
						return;
					}
					counter++;
				}
				RequestProfile(fbID, reqInfoLevel);
			}
		};

		t.start();
		return t;
	}
	public class RequestProfileListener extends CrossRequestListener
	{
		@Override
		public void onComplete(String response, Object state)
		{
			try {
				JSONObject json = new JSONObject(response);
				if (json.has("error"))
				{
					JSONObject jo = json.getJSONObject("error");
					String[] eArr = new String[2];
					eArr[0] = jo.getString("message");
					eArr[1] = jo.getString("type");
					_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Profile, eArr);
					return;
				}
				else
				{
					// The state chosen in RequestProfile selects the layout: Basic gives {id,
					// name}, Extended gives 8 strings in the order of the fields parameter, with
					// "" for a birthday, email or location that the user does not share.
					switch(Integer.parseInt( state.toString() ))
					{
					case kCrs_iFBProfile_Basic:
					{
						String items[] = new String[2];

						items[0] = json.getString("id");
						items[1] = json.getString("name");

						// iState ends up equal to the requested level, here Basic, so native code
						// can tell the two array layouts apart.
						int iState = kCrs_iFacebook_None;

						if (state != null)
							iState = (Integer) state;
						_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Profile, iState, items);
					}
					break;
					case kCrs_iFBProfile_Extended:
					{
						String items[] = new String[8];

						items[0] = json.getString("id");
						items[1] = json.getString("name");
						items[2] = json.getString("gender");
						items[3] = json.getString("locale");
						items[4] = json.optString("birthday");
						items[5] = json.optString("email");
						// location / picture has different key & data types!
						items[6] = json.has("location") ? json.getJSONObject("location").getString("name") : "";
						// The URL is read from picture.data.url; if any part is missing, a
						// JSONException is thrown and reported as Error/Exception.
						items[7] = json.getJSONObject("picture").getJSONObject("data").getString("url");

						int iState = kCrs_iFacebook_None;

						if (state != null)
							iState = (Integer) state;
						_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Profile, iState, items);	
					}
					break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{ e.getMessage(), "exception"});
			} catch (NumberFormatException e) {
				e.printStackTrace();
				_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{ e.getMessage(), "exception"});
			}
		}
	}
	/**
	 * Pictures are fetched by URL on a separate thread instead of through the async runner,
	 * because the reply is image data, not JSON.
	 */
	public void RequestProfilePic(String fbID, int reqSize)
	{	
		if (!mFacebook.isSessionValid()) {
			if (mRequestProfilePicAfterLoginWorker != null) {
				mRequestProfilePicAfterLoginWorker.interrupt();
				mRequestProfilePicAfterLoginWorker = null;
			}
			mRequestProfilePicAfterLoginWorker = RequestProfilePicAfterLoggedIn(fbID, reqSize);
		}
		else
		{
			URL pic_url = null;
			try {
				// For example, kCrs_iFBPic_Large (3) builds
				// ".../me/picture?type=large&access_token=..." when fbID is null, and a size of 7
				// falls to square.
				switch(reqSize)
				{
				case kCrs_iFBPic_Small:
					pic_url = new URL("https://graph.facebook.com/" + (fbID==null ? "me" : fbID) +"/picture?type=small&access_token=" + mFacebook.getAccessToken());
					break;
				case kCrs_iFBPic_Normal:
					pic_url = new URL("https://graph.facebook.com/" + (fbID==null ? "me" : fbID) +"/picture?type=normal&access_token=" + mFacebook.getAccessToken());
					break;
				case kCrs_iFBPic_Large:
					pic_url = new URL("https://graph.facebook.com/" + (fbID==null ? "me" : fbID) +"/picture?type=large&access_token=" + mFacebook.getAccessToken());
					break;
				case kCrs_iFBPic_Square:
				default:
					pic_url = new URL("https://graph.facebook.com/" + (fbID==null ? "me" : fbID) +"/picture?type=square&access_token=" + mFacebook.getAccessToken());
					break;

				}
			} catch (MalformedURLException e) {
				// A bad URL is only logged; native code receives no event.
				e.printStackTrace();
				return;
			}
			RequestProfilePicHelper(pic_url, new RequestProfilePicListener(), reqSize);
		}
	}
	/**
	 * Downloads and decodes on a new thread. The stream is closed in the finally block even when
	 * decoding throws, and the result or error goes to the listener on that thread.
	 */
	private void RequestProfilePicHelper(final URL pic_url, final RequestProfilePicListener listener, final Object state)
	{
		new Thread() {
			@Override public synchronized void run() {
				try {
					InputStream pic_stream = pic_url.openConnection().getInputStream();
					Bitmap pic_bitmap;
					try {
						pic_bitmap = BitmapFactory.decodeStream(pic_stream);
					} finally {
						pic_stream.close();
					}
					// a reply that is not an image decodes to null
					if (pic_bitmap == null)
						throw new IOException("the reply is not an image");
					// state is the size code boxed from reqSize, so it becomes the ProfilePic
					// sub-event.
					listener.onComplete(pic_bitmap, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}.start();
	}
	/**
	 * Not an SDK listener: its methods are called directly by RequestProfilePicHelper's thread.
	 */
	public class RequestProfilePicListener 
	{
		public void onComplete(Bitmap response, Object state)
		{
			//compress bitmap
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// The decoded bitmap is re-encoded as PNG; for this lossless format the quality value
			// 100 is ignored.
			response.compress(Bitmap.CompressFormat.PNG, 100, bs);

			int iState = kCrs_iFacebook_None;

			if (state != null)
				iState = (Integer) state;
			// Native code receives PNG bytes, not the bitmap object.
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_ProfilePic, iState, bs.toByteArray());

		}
		/**
		 * Reported as Error with sub-event Exception, the same as the other exception paths; state
		 * is not used.
		 */
		public void onMalformedURLException(MalformedURLException e, Object state)
		{
			e.printStackTrace();
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{ e.getMessage(), "exception"});

		}
		public void onIOException(IOException e, Object state)
		{
			e.printStackTrace();
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{ e.getMessage(), "exception"});
		}
	}
	private Thread RequestProfilePicAfterLoggedIn(final String fbID, final int reqSize)
	{	
		Thread t = new Thread() {
			int counter = 0;

			public void run() {
				while (!mFacebook.isSessionValid())
				{
					try {  Thread.sleep(100); } catch (InterruptedException ie) { return; }
					if (counter > 900)
					{
						_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_ProfilePic, new String[]{"timed out","my type"});
						return;
					}
					counter++;
				}
				RequestProfilePic(fbID, reqSize);
			}
		};

		t.start();
		return t;
	}
	/**
	 * Uses the same deferral through a waiting worker as the other requests.
	 */
	public void RequestFriends(String fbID)
	{
		if (!mFacebook.isSessionValid()) {
			if (mRequestFriendsAfterLoginWorker != null) {
				mRequestFriendsAfterLoginWorker.interrupt();
				mRequestFriendsAfterLoginWorker = null;
			}
			mRequestFriendsAfterLoginWorker = RequestFriendsAfterLoggedIn(fbID);
		}
		else
		{
			Bundle params = new Bundle();
			// No query parameters are set; the Integer 0 state becomes the Friends sub-event.
			mAsyncRunner.request(( fbID==null ? "me" : fbID)+"/friends", params, "GET", new RequestFriendsListener(), Integer.valueOf(0));
		}
	}
	private Thread RequestFriendsAfterLoggedIn(final String fbID)
	{	
		Thread t = new Thread() {
			int counter = 0;

			public void run() {
				while (!mFacebook.isSessionValid())
				{
					try {  Thread.sleep(100); } catch (InterruptedException ie) { return; }
					if (counter > 900)
					{
						_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Friends, new String[]{"timed out","my type"});
						return;
					}
					counter++;
				}
				RequestFriends(fbID);
			}
		};

		t.start();
		return t;
	}
	public class RequestFriendsListener extends CrossRequestListener
	{
		@Override
		public void onComplete(String response, Object state)
		{
			try{
				String[] retData;

				JSONObject json = new JSONObject(response);
				if (json.has("error"))
				{
					JSONObject jo = json.getJSONObject("error");
					retData = new String[2];
					retData[0] = jo.getString("message");
					retData[1] = jo.getString("type");
					_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Friends, retData);
					return;
				} 
				else
				{
					// flatten the friend list into id/name pairs
					JSONArray ja = json.getJSONArray("data");
					// For example, 3 friends give a 6-element array {id0, name0, id1, name1, id2,
					// name2}; an empty "data" array sends an empty array.
					int length = ja.length();
					retData = new String[length*2];

					JSONObject jo;
					for(int i=0; i<length; i++)
					{
						jo = ja.getJSONObject(i);

						retData[2*i] = jo.getString("id");
						retData[2*i+1] = jo.getString("name");
					}

					int iState = kCrs_iFacebook_None;

					if (state != null)
						iState = (Integer) state;
					_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Friends, iState, retData);
				}
			} catch (Exception e) {
				e.printStackTrace();
				_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{ e.getMessage(), "exception"});
			}
		}
	}
	/**
	 * The base for the login dialog listener. Errors are sent with e.toString() as the message and
	 * "error" as the type.
	 */
	private abstract class CrossDialogListener implements Facebook.DialogListener
	{
		@Override
		public void onFacebookError(FacebookError e)
		{
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{e.toString(),"error"});
		}
		@Override
		public void onError(DialogError e)
		{
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{e.toString(),"error"});
		}
		/**
		 * Cancelling login interrupts every pending worker, so their queued requests end silently;
		 * no event is sent for the cancel itself.
		 */
		@Override
		public void onCancel()
		{
			// cancel pending requests 
			if (mPostPhotoAfterLoginWorker != null)
			{
				mPostPhotoAfterLoginWorker.interrupt();
				mPostPhotoAfterLoginWorker = null;
			}
			if (mPostWallAfterLoginWorker != null)
			{
				mPostWallAfterLoginWorker.interrupt();
				mPostWallAfterLoginWorker = null;
			}
			if (mRequestProfileAfterLoginWorker != null)
			{
				mRequestProfileAfterLoginWorker.interrupt();
				mRequestProfileAfterLoginWorker = null;
			}
			if (mRequestFriendsAfterLoginWorker != null)
			{
				mRequestFriendsAfterLoginWorker.interrupt();
				mRequestFriendsAfterLoginWorker = null;
			}
			if (mRequestProfilePicAfterLoginWorker != null)
			{
				mRequestProfilePicAfterLoginWorker.interrupt();
				mRequestProfilePicAfterLoginWorker = null;
			}	
		}

	}
	/**
	 * Default failure handlers for Graph requests: each logs the exception and sends
	 * Error/Exception with its message. Subclasses supply onComplete. These calls arrive on the
	 * runner's thread, so everything goes through the event packer.
	 */
	public abstract class CrossRequestListener implements AsyncFacebookRunner.RequestListener
	{
		@Override
		public void onFacebookError(FacebookError e, final Object state)
		{
			e.printStackTrace();
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{ e.getMessage(), "exception"});
		}
		@Override
		public void onFileNotFoundException(FileNotFoundException e, final Object state)
		{
			e.printStackTrace();
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{ e.getMessage(), "exception"});
		}
		@Override
		public void onIOException(IOException e, final Object state)
		{
			e.printStackTrace();
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{ e.getMessage(), "exception"});
		}
		@Override
		public void onMalformedURLException(MalformedURLException e, final Object state)
		{
			e.printStackTrace();
			_Cross_iFacebook_EventPacker_Native(kCrs_iFacebook_Error, kCrs_iFacebook_Exception, new String[]{ e.getMessage(), "exception"});
		}
	}
}
