/*
 * Base for the Robolectric tests: it starts one server for the whole run, logs in fresh users, and
 * lets a test wait on the main looper until the SDK's callbacks arrive. Events implements every
 * SDK listener and turns each call into a short string, so a test compares one list. Peer is a
 * second client on a raw socket that registers, logs in, sends and uploads as another user. After
 * each test the user is logged out and every listener on IMFacade is cleared.
 */
package am.imsdk;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.session.IMFacade;

import android.app.Application;
import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.LoginStatus;

import imserver.IMServerStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs each test as an app using the SDK, against the IM server stand-in on the port that
 * assets/imsdk.properties names. Events records what the SDK calls back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class IMTestCase {
	protected static final String APP_KEY = "testApp";
	private static IMServerStandIn sServer;
	protected Application context;
	protected final Events events = new Events();

	@Before
	public void startServer() throws Exception {
		if (sServer == null) {
			// Created once and never stopped, so all tests share its users; newID keeps their IDs
			// from colliding.
			sServer = new IMServerStandIn(9400);
			sServer.start();
		}
		context = RuntimeEnvironment.getApplication();
		// Each test starts at least 1100 ms after the SDK's last send, so its first send never
		// shares a second with the previous test's last one.
		while (System.currentTimeMillis() - IMFacade.getLastSendTime() < 1100) {
			Thread.sleep(50);
		}
	}

	@After
	public void logout() {
		// Clearing every listener keeps one test's Events from hearing callbacks that arrive after
		// that test ends.
		IMFacade.logout();
		IMFacade.setListener(null);
		IMFacade.setConnectionChangedListener(null);
		IMFacade.setLoginStatusListener(null);
		IMFacade.setReceiveTextListener(null);
		IMFacade.setReceiveBitmapListener(null);
	}

	protected static IMServerStandIn server() {
		return sServer;
	}

	protected static String newID(String prefix) {
		// For example, newID with bob gives bob followed by the first 8 hex digits of a random
		// UUID.
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Runs the main thread's tasks until the condition holds; fails after 10 s.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			// Posted main-looper tasks run only when the looper is idled, so each check first
			// drains them.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and falls through to the failure.
				break;
			}
		}
		// Events.all holds every event of every test so far, which helps when the expected event
		// went to another Events.
		fail("timed out; events: " + Events.all);
	}

	protected void waitForEvent(String event) {
		waitFor(() -> events.list.contains(event));
	}

	/**
	 * init, then register a new user and wait until logged in.
	 */
	protected String registerNewUser(String password) {
		assertTrue(IMFacade.init(context, APP_KEY, null));
		String customUserID = newID("me");
		assertTrue(IMMyself.setCustomUserID(customUserID));
		assertTrue(IMMyself.setPassword(password));
		IMFacade.register(10, events);
		waitFor(() -> IMMyself.getLoginStatus() == LoginStatus.Logined);
		assertTrue(IMPrivateMyself.getInstance().getUID() != 0);
		// Clears what registering recorded, so a test's events start with its own actions.
		events.list.clear();
		return customUserID;
	}

	protected static Bitmap newBitmap(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/**
	 * Every callback of the SDK's listeners, recorded as a word and its values.
	 */
	public static class Events implements IMMyself.IMMyselfListener, IMMyself.OnActionListener, IMMyself.OnActionProgressListener,
			IMMyself.OnAutoLoginListener, IMMyself.OnLoginStatusChangedListener {
		/**
		 * Shared by all instances and never cleared, for waitFor's failure message.
		 */
		static final List<String> all = new ArrayList<>();
		public final List<String> list = new ArrayList<>();
		public Bitmap bitmap;

		void add(String event) {
			list.add(event);
			all.add(event);
		}

		public void onSuccess() { add("success"); }
		public void onFailure(String error) { add("failure:" + error); }
		public void onProgress(double progress) { add("progress:" + progress); }
		public void onAutoLoginBegan() { add("autoBegan"); }
		public void onAutoLoginSuccess() { add("autoSuccess"); }
		public void onAutoLoginFailure(boolean other) { add("autoFailure:" + other); }
		public void onLoginStatusChanged(LoginStatus old, LoginStatus now) { add(old + ">" + now); }
		public void onActionSuccess(String action, long time) { add("actionSuccess:" + action); }
		public void onActionFailure(String action, String error, long time) { add("actionFailure:" + action + ":" + error); }
		/**
		 * Only whether the time is positive is recorded, since the server's send time differs from
		 * run to run.
		 */
		public void onReceiveText(String text, String from, long time) { add("text:" + text + ":" + from + ":" + (time > 0)); }
		public void onReceiveSystemText(String text, long time) { add("system:" + text); }
		public void onReceiveBitmapMessage(String msgID, String from, long time) { add("bitmapMessage:" + from); }
		public void onReceiveBitmapProgress(double progress, String msgID, String from, long time) { add("bitmapProgress:" + progress); }
		/**
		 * Keeps the received bitmap for a test to inspect.
		 */
		public void onReceiveBitmap(Bitmap bitmap, String msgID, String from, long time) { this.bitmap = bitmap; add("bitmap:" + from); }
		public void onDisconnected(boolean other) { add("disconnected:" + other); }
		public void onReconnected() { add("reconnected"); }
	}

	/**
	 * Another user's app, speaking the server's line protocol directly.
	 */
	protected static class Peer implements AutoCloseable {
		private final Socket socket;
		private final BufferedReader in;
		private final PrintWriter out;
		private int lastID;

		Peer() throws Exception {
			socket = new Socket("127.0.0.1", 9400);
			// A 10 s read timeout makes a missing answer throw instead of hanging the test.
			socket.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// Autoflush: each println reaches the server at once.
			out = new PrintWriter(socket.getOutputStream(), true);
		}

		/**
		 * Sends a request and returns its answer; pushes read meanwhile are dropped.
		 */
		HashMap<String, String> request(String... keysAndValues) throws Exception {
			// Builds one line of id and URL-encoded key=value fields; for example, the first
			// request with op, login, cid, me1 sends id=1 op=login cid=me1, and a space inside a
			// value is sent as +.
			StringBuilder line = new StringBuilder("id=" + ++lastID);
			for (int i = 0; i < keysAndValues.length; i += 2) {
				line.append(' ').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
			}
			out.println(line);
			for (HashMap<String, String> fields;;) {
				// Compared as strings because read returns decoded text; every other line read
				// here is discarded.
				if (String.valueOf(lastID).equals((fields = read()).get("id"))) {
					return fields;
				}
			}
		}

		HashMap<String, String> read() throws Exception {
			HashMap<String, String> fields = new HashMap<>();
			for (String field : in.readLine().split(" ")) {
				// Values were URL-encoded, so neither a space nor = inside a value can split it.
				String[] pair = field.split("=", 2);
				fields.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
			return fields;
		}

		public void close() throws Exception {
			socket.close();
		}
	}
}
