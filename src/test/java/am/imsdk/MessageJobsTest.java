/*
 * Sends and receives messages between the logged-in user and a second account, bob, whose side is
 * a Peer connection speaking the server's line protocol: request for calls, read for pushes. Each
 * test opens bob() first in a try-with-resources block. bob() registers bob over the peer, then
 * registers this user and sets me, so both accounts exist before anything is sent. The tests then
 * compare what the peer receives with what the SDK stores: bob's chat history through history()
 * and last(), the recent contacts, and the image manager.
 */
package am.imsdk;

import am.dt.lib.io.file.DTFileTool;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.session.IMFacade;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.custommessage.IMMyselfCustomMessage;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sending and receiving, with another user speaking the server's protocol. */
public class MessageJobsTest extends IMTestCase {
	/**
	 * Set by bob(); null until a test calls it.
	 */
	private String me;
	private final String bob = newID("bob");

	private Peer bob() throws Exception {
		Peer peer = new Peer();
		// The peer must register bob successfully, with "ok" equal to "1", before this user is
		// registered, so sends to bob find a registered recipient.
		assertEquals("1", peer.request("op", "register", "cid", bob, "pwd", "bobpass").get("ok"));
		me = registerNewUser("secret1");
		return peer;
	}

	private IMUserChatMsgHistory history() {
		return IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(bob);
	}

	private IMUserMsg last() {
		// The newest entry is at getCount() - 1. On an empty history the index is -1, so call this
		// only after something was stored.
		return history().getUserMsg(history().getCount() - 1);
	}

	@Test
	public void sendTextKeepsTheMessageSentInTheHistoryAndTheRecipientGetsIt() throws Exception {
		try (Peer peer = bob()) {
			IMMyself.sendText("hello", bob, 10, events);
			waitForEvent("success");
			HashMap<String, String> push = peer.read();
			// The four push fields are joined into one string, so a single assert checks the push
			// kind, text, sender and type.
			assertEquals("msg hello " + me + " Normal", push.get("push") + " " + push.get("content") + " " + push.get("from") + " " + push.get("type"));
			// A sent message has status 0, while an unsent draft gets 1.
			assertEquals(0, last().mStatus);
			assertEquals(bob, IMPrivateRecentContacts.getInstance().mCustomUserIDs.get(0));

			IMFacade.sendTextMessage("again", bob, 10, events);
			IMFacade.sendTextMessage("hi", "bad id", 10, events);
			IMFacade.sendTextMessage("", bob, 10, events);
			// Each of the three sends adds one entry, so four entries cover the first success and
			// these three results.
			waitFor(() -> events.list.size() == 4);
			assertTrue(events.list.get(1).startsWith("failure:") && events.list.get(3).length() > "failure:".length());
			Thread.sleep(1100);
			IMFacade.sendTextMessage("lost", newID("nobody"), 10, events);
			// The server refuses a recipient that was never registered.
			waitForEvent("failure:customUserID not registered");
		}
		// read back from the data folder by managers made anew
		long uid = IMPrivateMyself.getInstance().getUID();
		// Switching the UID away and back makes getInstance build the history manager from the
		// data folder. The checks below therefore see what was saved: one message, "hello", from
		// me, with the server's message ID, which counts from 1.
		IMPrivateMyself.getInstance().setUID(uid + 1000);
		IMUserMsgHistoriesMgr.getInstance();
		IMPrivateMyself.getInstance().setUID(uid);
		assertEquals(1, history().getCount());
		assertEquals("hello", last().mContent);
		assertEquals(me, last().mFromCustomUserID);
		assertTrue(last().mMsgID > 0);
	}

	@Test
	public void sendBitmapStoresUploadsWithProgressAndSendsThePhoto() throws Exception {
		try (Peer peer = bob()) {
			IMMyself.sendBitmap(newBitmap(800, 600, 0xff3366cc), bob, 10, events);
			waitForEvent("success");
			// The entry just before "success" is the final progress, 1.0, so the upload finished
			// before the message was reported sent.
			assertEquals("progress:1.0", events.list.get(events.list.size() - 2));
			// The photo message content is JSON with the size and the fileID the image was
			// uploaded under. The local history keeps the same fileID.
			JSONObject content = new JSONObject(peer.read().get("content"));
			assertEquals(800, content.getInt("width"));
			assertEquals(600, content.getInt("height"));
			String fileID = content.getString("fileID");
			assertEquals(UserMsgType.Photo, last().mUserMsgType);
			assertEquals(fileID, last().getFileID());
			assertEquals(800, IMImagesMgr.getInstance().getPhoto(fileID).getWidth());
			// Downloading from offset 0 reports a total equal to the size of the local file for
			// that fileID, so the whole image reached the server.
			HashMap<String, String> file = peer.request("op", "download", "fileID", fileID, "offset", "0");
			assertEquals(DTFileTool.readBytes(DTFileTool.getFilePath(fileID)).length, Integer.parseInt(file.get("total")));
		}
	}

	@Test
	public void customViewTextAndUnsentDraftsStandInTheHistory() throws Exception {
		try (Peer peer = bob()) {
			// With true, sendText sends the JSON text as type CustomViewText, and the history
			// records that type.
			IMMyselfCustomMessage.sendText(true, "{\"card\":1}", bob, 10, events);
			waitForEvent("success");
			assertEquals("CustomViewText", peer.read().get("type"));
			assertEquals(UserMsgType.CustomViewText, last().mUserMsgType);

			// A draft is appended to the history without being sent, with status 1, which makes
			// the count 2.
			IMFacade.saveUnsentUserMsg(UserMsgType.Normal, "draft", bob);
			assertEquals(2, history().getCount());
			assertEquals("draft", last().mContent);
			assertEquals(1, last().mStatus);
		}
	}

	@Test
	public void recordingSendsAnAudioMessageUnlessCancelled() throws Exception {
		try (Peer peer = bob()) {
			IMFacade.setListener(events);
			assertFalse(IMFacade.startRecording("bad id"));
			assertTrue(IMFacade.startRecording(bob));
			// Stopping with true discards the recording, so nothing reaches the history.
			IMFacade.stopRecording(true, 10, events);
			assertEquals(0, history().getCount());

			assertTrue(IMFacade.startRecording(bob));
			// Stopping with false sends the audio, which is reported as success and as both the
			// StopRecordingThenSendAudio and SendAudio actions. A recording stopped at once has
			// duration 0 but still gets an uploaded fileID.
			IMFacade.stopRecording(false, 10, events);
			waitForEvent("actionSuccess:SendAudio");
			assertTrue(events.list.contains("success") && events.list.contains("actionSuccess:StopRecordingThenSendAudio"));
			assertEquals("Audio", peer.read().get("type"));
			assertEquals(UserMsgType.Audio, last().mUserMsgType);
			assertEquals(0, last().getAudioDuration());
			assertTrue(last().getFileID().length() > 0);
		}
	}

	@Test
	public void textsSystemTextsAndPhotosFromOthersReachTheListeners() throws Exception {
		try (Peer peer = bob()) {
			IMFacade.setListener(events);
			IMFacade.setReceiveTextListener(events);
			IMFacade.setReceiveBitmapListener(events);
			// The peer sends a text to me. The listener entry carries the text, the sender bob and
			// true, and the stored message is marked as received.
			peer.request("op", "send", "to", me, "type", "Normal", "content", "hi there", "clientTime", "1");
			waitFor(() -> events.list.size() == 2);
			assertEquals("text:hi there:" + bob + ":true", events.list.get(1));
			assertTrue(last().mIsRecv);

			peer.request("op", "system", "to", me, "content", "maintenance");
			waitForEvent("system:maintenance");

			// The peer uploads a 40 by 30 PNG as pic1 in one chunk at offset 0, then sends a Photo
			// message pointing to it.
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			newBitmap(40, 30, 0xffcc3333).compress(Bitmap.CompressFormat.PNG, 100, png);
			peer.request("op", "upload", "fileID", "pic1", "offset", "0", "data", Base64.getEncoder().encodeToString(png.toByteArray()));
			peer.request("op", "send", "to", me, "type", "Photo", "content", "{\"fileID\":\"pic1\",\"width\":40,\"height\":30}", "clientTime", "2");
			waitForEvent("bitmap:" + bob);
			// The message callback comes before the download reaches progress 1.0. The decoded
			// bitmap is then held both by the listener and by the image manager.
			assertTrue(events.list.indexOf("bitmapMessage:" + bob) < events.list.indexOf("bitmapProgress:1.0"));
			assertEquals(40, events.bitmap.getWidth());
			assertNotNull(IMImagesMgr.getInstance().getPhoto("pic1").getBitmap());
		}
	}
}
