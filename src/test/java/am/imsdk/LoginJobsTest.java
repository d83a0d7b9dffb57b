/*
 * Exercises the SDK's account lifecycle through IMFacade and IMMyself and checks the outcome in
 * three places: the callback strings collected in events, the login status, and singletons such as
 * IMAppSettings, IMPrivateMyself and IMParamJudge. Most tests start from registerNewUser, which
 * leaves the new user logged in. restartApp rebuilds only the app settings from the data folder,
 * so a following init shows what was saved. Reasons for refused calls are read from
 * IMParamJudge.getLastError right after the call, since a later check replaces the reason.
 * Callbacks arrive later, so the tests wait for them with waitForEvent or waitFor.
 */
package am.imsdk;

import am.dt.lib.io.socket.DTSocket.DTSocketStatus;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.session.IMFacade;
import am.imsdk.socket.IMSocket;

import android.app.Activity;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.LoginStatus;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Init, auto-login, register, login, logout, user and password, against the stand-in. */
public class LoginJobsTest extends IMTestCase {
	/** As at a new start of the app: settings read again from the data folder, no login under way. */
	private static void restartApp() {
		IMAppSettings.newInstance();
		IMAppSettings.getInstance().readFromFile();
	}

	/**
	 * Passes false as the first login argument; the one-key test passes true there to get an ID
	 * made for an empty customUserID. The result comes back later as "success" or
	 * "failure:<reason>" in events.
	 */
	private void loginAs(String customUserID, String password) {
		IMMyself.setCustomUserID(customUserID);
		IMMyself.setPassword(password);
		IMFacade.login(false, 10, events);
	}

	@Test
	public void initChecksItsArgumentsConnectsAndAutoLogsInWithTheSavedLogin() {
		// init returns false instead of throwing, first for a null context and then for a key with
		// a space and "!", and each refusal leaves its own message.
		assertFalse(IMFacade.init(null, APP_KEY, null));
		assertEquals("context couldn't be null", IMParamJudge.getLastError());
		assertFalse(IMFacade.init(context, "bad key!", null));
		assertEquals("appKey is illegal", IMParamJudge.getLastError());

		String me = registerNewUser("secret1");
		// After registerNewUser the socket stays connected, and the settings already record data
		// version 1.
		assertEquals(DTSocketStatus.Connected, IMSocket.getInstance().getStatus());
		assertEquals(1, IMAppSettings.getInstance().mClientDataVersion);
		// The restart drops the in-memory settings. init with the listener then logs in again from
		// the saved login, reports autoBegan before autoSuccess and restores the same
		// customUserID.
		restartApp();
		IMFacade.init(context, APP_KEY, events);
		waitForEvent("autoSuccess");
		assertTrue(events.list.indexOf("autoBegan") < events.list.indexOf("autoSuccess"));
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		assertEquals(me, IMMyself.getCustomUserID());
	}

	@Test
	public void initWithANewActivityAutoLogsInAgainAfterALoginInTheSameRun() {
		String me = registerNewUser("secret1");
		// init with a second Activity while already logged in still returns true and runs
		// auto-login again. The message sent to the user's own ID afterwards shows the session
		// still carries traffic.
		assertTrue(IMFacade.init(Robolectric.buildActivity(Activity.class).create().get(), APP_KEY, events));
		waitForEvent("autoSuccess");
		assertTrue(events.list.indexOf("autoBegan") < events.list.indexOf("autoSuccess"));
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		IMMyself.sendText("after the new screen", me, 10, events);
		waitForEvent("success");
	}

	@Test
	public void initWithANewAppKeyEmptiesTheDataFolderAndTheDataVersionWipesOnce() throws Exception {
		// A file under the app's files folder shows whether init emptied the data folder.
		File file = new File(context.getFilesDir(), "chat.example/old.json");
		file.getParentFile().mkdirs();
		file.createNewFile();
		// The first init in the test already removes the file. After a restart with the same key,
		// a recreated file survives, so the wipe happens once. A different key removes the file
		// again, and that key is saved, as the read-back after the next restart shows.
		IMFacade.init(context, APP_KEY, null);
		assertFalse(file.exists());
		file.createNewFile();
		restartApp();
		IMFacade.init(context, APP_KEY, null);
		assertTrue(file.exists());
		IMFacade.init(context, "otherApp", null);
		assertFalse(file.exists());
		restartApp();
		assertEquals("otherApp", IMAppSettings.getInstance().mAppKey);
	}

	@Test
	public void autoLoginReportsAFailureWhenTheSavedPasswordIsNoLongerTaken() {
		registerNewUser("secret1");
		// Only the locally saved password changes, so the account still has secret1 and the saved
		// login no longer matches it at the server.
		IMPrivateMyself.getInstance().setPassword("changedElsewhere");
		IMPrivateMyself.getInstance().saveFile();
		restartApp();
		// The listener is needed for the actionFailure entry. autoLogin returns true because it
		// only starts the attempt, which fails later.
		IMFacade.setListener(events);
		assertTrue(IMFacade.autoLogin(events));
		waitForEvent("autoFailure:false");
		// The reason passed with actionFailure is the same text left in IMParamJudge's last error.
		waitForEvent("actionFailure:autologin:" + IMParamJudge.getLastError());
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		// Clearing the list keeps the earlier autoFailure entry from answering the second wait. A
		// second attempt fails the same way and leaves the status None.
		events.list.clear();
		assertTrue(IMFacade.autoLogin(events));
		waitForEvent("autoFailure:false");
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
	}

	@Test
	public void settersRefuseNullAndIllegalValuesAndLogOutFirst() {
		String me = registerNewUser("secret1");
		// Null values and values containing a space are refused.
		assertFalse(IMFacade.setCustomUserID(null));
		assertFalse(IMFacade.setCustomUserID("bad id"));
		assertFalse(IMFacade.setPassword(null));
		assertFalse(IMFacade.setPassword("bad password"));
		// Changing the ID without logout keeps the session Logined. setCustomUserID logs out even
		// when it switches back to the registered ID, and it keeps the password.
		assertTrue(IMFacade.setCustomUserIDWithoutLogout("other"));
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		assertTrue(IMFacade.setCustomUserID(me));
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		assertEquals(me, IMMyself.getCustomUserID());
		assertEquals("secret1", IMMyself.getPassword());
		// The setters accept empty strings, unlike register, which refuses an empty ID further
		// down.
		assertTrue(IMFacade.setCustomUserID(""));
		assertEquals("", IMMyself.getCustomUserID());
		assertTrue(IMFacade.setPassword(""));
		assertEquals("", IMFacade.getPassword());
	}

	@Test
	public void registerTakesANewIDOnceAndRefusesAnIllegalOneBeforeTheServer() {
		registerNewUser("secret1");
		// Logout keeps the customUserID, so registering again sends the same ID and the server
		// refuses the duplicate.
		IMMyself.logout();
		IMFacade.register(10, events);
		waitForEvent("failure:customUserID already registered");

		// The earlier failure stays at index 0, so this refusal is the entry at index 1. Its
		// reason equals IMParamJudge's last error, it is not empty, and no login follows.
		IMFacade.setCustomUserID("");
		IMFacade.register(10, events);
		waitFor(() -> events.list.size() == 2);
		assertEquals("failure:" + IMParamJudge.getLastError(), events.list.get(1));
		assertTrue(IMParamJudge.getLastError().length() > 0);
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
	}

	@Test
	public void loginTakesTheRightPasswordAndOneKeyLoginKeepsItsNewID() {
		String me = registerNewUser("secret1");
		IMMyself.logout();
		loginAs(me, "wrong1");
		// A wrong password leaves the status None; the right one then logs in.
		waitForEvent("failure:wrong password");
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		loginAs(me, "secret1");
		waitForEvent("success");

		String newcomer = newID("new");
		IMMyself.setCustomUserID(newcomer);
		IMMyself.setPassword("pass2");
		// loginWithAutoRegister takes no listener, so the test polls until the user is logged in
		// with a nonzero UID, which shows the new account was created.
		IMFacade.loginWithAutoRegister();
		waitFor(() -> IMFacade.isLogined() && IMPrivateMyself.getInstance().getUID() != 0);

		// With an empty ID and true, login makes an ID and a password and saves both in the app
		// settings as the one-key login.
		IMMyself.setCustomUserID("");
		IMFacade.login(true, 10, events);
		waitFor(() -> IMFacade.isLogined() && IMMyself.getCustomUserID().length() > 0);
		String oneKeyID = IMMyself.getCustomUserID();
		assertEquals(oneKeyID, IMAppSettings.getInstance().mOneKeyLoginCustomUserID);
		assertNotEquals("", IMAppSettings.getInstance().mOneKeyLoginPassword);
		// A second one-key login with an empty ID reuses the saved one-key ID instead of making a
		// new one.
		IMMyself.setCustomUserID("");
		IMFacade.login(true, 10, events);
		waitFor(IMFacade::isLogined);
		assertEquals(oneKeyID, IMMyself.getCustomUserID());
	}

	@Test
	public void logoutClearsTheSavedLoginSoInitDoesNotAutoLogin() {
		registerNewUser("secret1");
		// Logout clears the saved last-login ID, so after a restart init finds nothing to log in
		// with and the status stays None.
		IMMyself.logout();
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		restartApp();
		IMFacade.init(context, APP_KEY, events);
		assertEquals("", IMAppSettings.getInstance().mLastLoginCustomUserID);
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
	}

	@Test
	public void modifyPasswordNeedsTheOldOneAndOnlyTheNewOneLogsInAfterwards() {
		String me = registerNewUser("secret1");
		// A wrong old password is refused. After the change, a login with the old password fails
		// and only the new one succeeds.
		IMFacade.modifyPassword("wrong1", "secret2", events);
		waitForEvent("failure:wrong password");
		IMFacade.modifyPassword("secret1", "secret2", events);
		waitForEvent("success");
		IMMyself.logout();
		// Clearing keeps the earlier "failure:wrong password" entry from answering the next wait.
		events.list.clear();
		loginAs(me, "secret1");
		waitForEvent("failure:wrong password");
		loginAs(me, "secret2");
		waitForEvent("success");
	}
}
