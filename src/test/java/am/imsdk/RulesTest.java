/*
 * Checks IMParamJudge's static checks, each returning false and leaving its reason in
 * getLastError, and how DTNotificationCenter calls observers while they change.
 */
package am.imsdk;

import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTNotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The parameter rules and the notification center that the jobs rest on. */
public class RulesTest {
	@Test
	public void parametersAreCheckedWithTheReasonLeftAsTheLastError() {
		assertTrue(IMParamJudge.isPasswordLegal("www.chat.example"));
		assertTrue(IMParamJudge.isCustomUserIDLegal("user.name@host-1_x"));
		// The ID limit is 64 characters, so 65 fails. Texts pass up to 4096 characters and fail
		// from 4097.
		assertFalse(IMParamJudge.isCustomUserIDLegal("a".repeat(65)));
		assertEquals("customUserID is too long (at most 64 characters)", IMParamJudge.getLastError());
		assertFalse(IMParamJudge.isAppKeyLegal("key with space"));
		assertEquals("appKey contains illegal characters", IMParamJudge.getLastError());
		assertFalse(IMParamJudge.isPasswordLegal("pass word"));
		assertFalse(IMParamJudge.isIMTextLegal(null));
		assertEquals("text couldn't be empty", IMParamJudge.getLastError());
		assertTrue(IMParamJudge.isIMTextLegal("x".repeat(4096)));
		assertFalse(IMParamJudge.isIMTextLegal("x".repeat(4097)));
		assertFalse(IMParamJudge.isFileIDLegal("../etc"));
	}

	@Test
	public void observersRunAtOnceWithThePayloadAndMayChangeTheObserversWhileTheyRun() {
		DTNotificationCenter center = DTNotificationCenter.getInstance();
		List<Object> calls = new ArrayList<>();
		Observer later = (o, data) -> calls.add("later:" + data);
		// second still gets payload 1 after first removed it, so a post calls the observers
		// present when it began. later joins from the next post, whose missing payload arrives as
		// null.
		center.addObserver("rules", (o, data) -> {
			calls.add("first:" + data);
			center.removeObservers("rules");
			center.addObserver("rules", later);
		});
		center.addObserver("rules", (o, data) -> calls.add("second:" + data));
		center.postNotification("rules", 1);
		center.postNotification("rules");
		assertEquals(List.of("first:1", "second:1", "later:null"), calls);
	}
}
