/*
 * Checks the SDK's connection handling against the shared server. A dropped connection is
 * re-established and logged in without help, a login by the same user from a Peer ends this one,
 * and the login-status listener hears each transition.
 */
package am.imsdk;

import am.imsdk.model.IMAppSettings;
import am.imsdk.session.IMFacade;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.LoginStatus;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Reconnect after a drop, login conflict, login-status listener. */
public class ConnectionJobsTest extends IMTestCase {
	@Test
	public void aDroppedConnectionIsMadeAgainAndLoggedInByItself() throws Exception {
		String me = registerNewUser("secret1");
		IMFacade.setListener(events);
		// events is both the general and the connection listener, so each connection event is
		// recorded twice.
		IMFacade.setConnectionChangedListener(events);
		server().dropConnections();
		waitForEvent("actionSuccess:reconnect");
		assertEquals(List.of("disconnected:false", "disconnected:false", "reconnected", "reconnected", "actionSuccess:reconnect"), events.list);
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		try (Peer peer = new Peer()) {
			peer.request("op", "register", "cid", newID("peer"), "pwd", "pw");
			peer.request("op", "send", "to", me, "type", "Normal", "content", "back", "clientTime", "1");
			// A sixth event, the peer's message arriving, shows that the new login receives again.
			waitFor(() -> events.list.size() == 6);
		}
	}

	@Test
	public void loggingInElsewhereEndsThisLogin() throws Exception {
		String me = registerNewUser("secret1");
		IMFacade.setListener(events);
		IMFacade.setConnectionChangedListener(events);
		try (Peer peer = new Peer()) {
			assertEquals("1", peer.request("op", "login", "cid", me, "pwd", "secret1", "autoRegister", "0").get("ok"));
			waitFor(() -> events.list.size() == 2);
		}
		assertEquals(List.of("disconnected:true", "disconnected:true"), events.list);
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		// Losing the login to another place also empties the last-login ID kept in IMAppSettings.
		assertEquals("", IMAppSettings.getInstance().mLastLoginCustomUserID);
	}

	@Test
	public void theStatusListenerHearsEveryChange() {
		Events statuses = new Events();
		IMFacade.setLoginStatusListener(statuses);
		registerNewUser("secret1");
		IMMyself.logout();
		assertEquals(List.of("None>Logining", "Logining>Logined", "Logined>None"), statuses.list);
	}
}
