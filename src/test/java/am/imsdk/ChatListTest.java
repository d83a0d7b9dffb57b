/*
 * Drives IMChatView for a logged-in user against the test server, checking what each row shows and
 * does. It covers layout side, time label, photo and audio rows, custom, system and notice rows,
 * nickname and avatar, and resending failed messages. Most tests fake received messages by writing
 * them straight into bob's history; the rest talk to the server through a Peer registered as bob.
 * Rows are bound by calling the adapter's getView directly.
 */
package am.imsdk;

import am.dt.lib.io.file.DTFileTool;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.session.IMFacade;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import imsdk.common.util.ResourceUtil;
import imsdk.common.util.TimeUtil;
import imsdk.data.IMMyself;
import imsdk.views.IMChatImageView;
import imsdk.views.IMChatView;
import imsdk.views.IMCustomRView;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rows an IMChatView shows, inflated from res/ by ChatMsgAdapter. */
public class ChatListTest extends IMTestCase {
	/**
	 * A fresh ID per test instance, so each test's bob starts unknown to the shared server until a
	 * Peer registers him.
	 */
	private final String bob = newID("bob");
	private final List<String> calls = new ArrayList<>();
	/**
	 * Static, so received message IDs keep rising across all tests of a run and no two faked
	 * messages share one.
	 */
	private static long sLastMsgID = 1000000;
	private IMChatView chatView;

	/**
	 * Logs in a new user, then sets the list as an Activity's content so it is attached to a
	 * window, which registers its photoObserver.
	 */
	private IMChatView open() {
		registerNewUser("secret1");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		chatView = new IMChatView(activity, bob);
		activity.setContentView(chatView);
		return chatView;
	}

	private IMUserMsg received(UserMsgType type, String content, long serverTime) {
		// The message is created under a new ID, filled in as bob's, then inserted into bob's
		// history, which the adapter lists.
		IMUserMsg msg = IMUserMsgsMgr.getInstance().getRecvUserMsg(++sLastMsgID);
		msg.mFromCustomUserID = bob;
		msg.mUserMsgType = type;
		msg.mContent = content;
		msg.mServerSendTime = serverTime;
		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(bob);
		history.insertRecvUserMsg(msg.mMsgID);
		return msg;
	}

	private View row(int position) {
		// A null convertView makes each call inflate and bind a fresh row, so a call both returns
		// the row and runs any listener that binding triggers.
		return chatView.getAdapter().getView(position, null, chatView);
	}

	private <T extends View> T view(View row, String id) {
		return row.findViewById(ResourceUtil.getIdentifier(context, "id", id));
	}

	private String text(View row, String id) {
		// Gives visibility and text as one string; View.VISIBLE is 0, so a shown text mine reads
		// 0:mine.
		return view(row, id).getVisibility() + ":" + ((TextView)view(row, id)).getText();
	}

	@Test
	public void rowsShowNewestFirstOnTheirSideWithTheTimeWhereItJumps() {
		open();
		received(UserMsgType.Normal, "first", 2000);
		received(UserMsgType.Normal, "second", 1000);
		// The unsent message is created and inserted under the same value 3000, which ties the two
		// calls together.
		IMUserMsg mine = IMUserMsgsMgr.getInstance().getUnsentUserMsg(bob, 3000);
		mine.mContent = "mine";
		IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(bob).insertUnsentUserMsg(3000);
		assertEquals(3, chatView.getAdapter().getCount());
		// Row 0 is the user's own message, so its left-side layout is gone and the right-side
		// content shows.
		assertEquals(View.GONE, view(row(0), "im_left").getVisibility());
		assertEquals(View.VISIBLE + ":mine", text(row(0), "right_content_chat"));
		assertEquals(View.VISIBLE + ":second", text(row(1), "left_content_chat"));
		assertEquals(View.GONE, view(row(1), "im_time").getVisibility());
		assertEquals(View.VISIBLE + ":" + TimeUtil.formatMsgTime(2000), text(row(2), "im_time"));
	}

	@Test
	public void aPhotoRowShowsItsThumbnailOrThePlaceholderAndATapOpensThePicture() {
		open();
		// Saved locally under its file ID, so the second received message finds its bitmap without
		// a download.
		IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(newBitmap(800, 600, 0xff3366cc));
		photo.saveFile();
		received(UserMsgType.Photo, "{\"fileID\":\"missing1\"}", 1);
		received(UserMsgType.Photo, "{\"fileID\":\"" + photo.mFileID + "\"}", 2);
		ImageView picture = view(row(0), "im_left_picture");
		// 800x600 fitted to a width of 200 keeps 4:3: 600 * 200 / 800 = 150 high.
		assertEquals(200 + "x" + 150, picture.getLayoutParams().width + "x" + picture.getLayoutParams().height);
		picture.performClick();
		// Tapping the thumbnail opens a PopupWindow, which Robolectric's shadow of the application
		// returns as the latest one.
		PopupWindow popup = shadowOf(context).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		IMChatImageView full = popup.getContentView().findViewById(ResourceUtil.getIdentifier(context, "id", "imimg_image"));
		// assertSame: the popup shows the very bitmap object that the images manager holds.
		assertSame(photo.getBitmap(), ((BitmapDrawable)full.getDrawable()).getBitmap());

		// missing1 has no local file, so its row keeps a 200-high slot with the default picture.
		ImageView placeholder = view(row(1), "im_left_picture");
		assertEquals(200, placeholder.getLayoutParams().height);
		assertEquals(64, placeholder.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void anAudioRowShowsItsDurationAndATapPlaysItWhileTheAnimationRuns() {
		open();
		received(UserMsgType.Audio, "{\"fileID\":\"voice1\",\"duration\":5}", 1);
		// Robolectric's MediaPlayer plays only data sources registered with media info; this gives
		// voice1's local path 1000 ms of audio.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DTFileTool.getFilePath("voice1")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		View row = row(0);
		// The duration 5 from the content shows as 5 followed by a double quote.
		assertEquals(View.VISIBLE + ":5\"", text(row, "left_content_chat"));
		// Taken before the tap, so the same animation object is checked after playback starts and
		// after it ends.
		AnimationDrawable animation = (AnimationDrawable)view(row, "chatting_item_left_audio").getBackground();
		view(row, "left_content_p").performClick();
		assertTrue(animation.isRunning());
		// Two seconds of main-looper time pass the 1000 ms duration, so playback completes and the
		// animation must stop.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(!animation.isRunning());
	}

	@Test
	public void customViewSystemAndNoticeRowsAreFilledByTheirListeners() {
		open();
		// The custom listener records its container's class name, which proves it is handed an
		// IMCustomRView.
		chatView.setCustomViewListener((view, content) -> calls.add(view.getClass().getSimpleName() + ":" + content));
		chatView.setNoticeViewListener((view, content) -> calls.add("notice:" + content));
		received(UserMsgType.CustomViewText, "card", 1);
		received(UserMsgType.System, "welcome", 2);
		received(UserMsgType.IMSDKNotice, "joined", 3);
		// Rows are newest first, so row 2 is the custom-view message; binding it first puts its
		// call first in the list.
		row(2);
		// A System message needs no listener: its text fills im_system_notice.
		assertEquals(View.VISIBLE + ":welcome", text(row(1), "im_system_notice"));
		// Binds the IMSDKNotice row, whose listener call comes second.
		row(0);
		assertEquals(List.of(IMCustomRView.class.getSimpleName() + ":card", "notice:joined"), calls);
	}

	@Test
	public void theNicknameFallsBackToTheSenderIDAndAnAvatarTapIsReported() {
		open();
		chatView.setChatViewCallback(calls::add);
		received(UserMsgType.Normal, "hi", 1);
		View row = row(0);
		// Bob has no nickname, so his custom user ID fills the nickname field.
		assertEquals(View.VISIBLE + ":" + bob, text(row, "im_left_nickname"));
		View avatar = view(row, "im_left_avatar");
		// Bob has no photo, yet the avatar still has a drawable.
		assertNotNull(((ImageView)avatar).getDrawable());
		avatar.performClick();
		assertEquals(List.of(bob), calls);
	}

	@Test
	public void aFailedMessageIsResentFromItsRowAndAPendingOneTurnsToSent() throws Exception {
		open();
		// off the screen, so that only this test binds rows
		((ViewGroup)chatView.getParent()).removeView(chatView);
		// Also reports per-action results, which is where actionSuccess:sendText below comes from.
		IMFacade.setListener(events);
		IMMyself.sendText("lost", bob, 10, events);
		// Bob is not registered yet, so the send fails and its row offers a resend.
		waitForEvent("failure:customUserID not registered");
		View resend = view(row(0), "im_right_resend");
		assertEquals(View.VISIBLE, resend.getVisibility());
		try (Peer peer = new Peer()) {
			peer.request("op", "register", "cid", bob, "pwd", "bobpass");
			// Puts the resend more than a second after the failed send, the same gap
			// IMTestCase.startServer keeps between tests' sends.
			Thread.sleep(1100);
			resend.performClick();
			// Bound once while the resend is pending; the same row object must hide its mask when
			// the send ends, without another bind.
			View row = row(0);
			assertEquals(View.VISIBLE, view(row, "im_mask").getVisibility());
			waitForEvent("actionSuccess:sendText");
			assertEquals(View.INVISIBLE, view(row, "im_mask").getVisibility());
			// The resend reuses the failed message rather than adding a second row.
			assertEquals(1, chatView.getAdapter().getCount());
			assertEquals("lost", peer.read().get("content"));
		}
	}

	@Test
	public void aFailedAudioMessageIsResentFromItsRow() throws Exception {
		open();
		((ViewGroup)chatView.getParent()).removeView(chatView);
		assertTrue(IMFacade.startRecording(bob));
		// Stopping the recording sends it to the still unregistered bob, so it fails.
		IMFacade.stopRecording(false, 10, events);
		// mStatus -1 marks the failed message and 0 a sent one, as these waits expect.
		waitFor(() -> ((IMUserMsg)chatView.getAdapter().getItem(0)).mStatus == -1);
		try (Peer peer = new Peer()) {
			peer.request("op", "register", "cid", bob, "pwd", "bobpass");
			view(row(0), "im_right_resend").performClick();
			waitFor(() -> ((IMUserMsg)chatView.getAdapter().getItem(0)).mStatus == 0);
			assertEquals("Audio", peer.read().get("type"));
			assertEquals(1, chatView.getAdapter().getCount());
		}
	}

	@Test
	public void aResendTappedInTheSecondOfAnotherSendKeepsItsMessage() {
		open();
		((ViewGroup)chatView.getParent()).removeView(chatView);
		IMMyself.sendText("lost", bob, 10, events);
		waitForEvent("failure:customUserID not registered");
		View resend = view(row(0), "im_right_resend");
		// Waits until at least half of the current second is left and the last send is a second
		// old, so the next send and the resend land in the same wall-clock second; for example, at
		// 12.300 s both calls happen well before 13.000 s.
		waitFor(() -> System.currentTimeMillis() % 1000 < 500 && System.currentTimeMillis() - IMFacade.getLastSendTime() >= 1000);
		IMMyself.sendText("next", bob, 10, null);
		resend.performClick();
		// Both messages remain: the resend keeps its own and next adds one.
		assertEquals(2, chatView.getAdapter().getCount());
	}

	@Test
	public void aRowReusedForAnotherMessageKeepsItWhenTheFirstOnesSendEnds() {
		open();
		((ViewGroup)chatView.getParent()).removeView(chatView);
		received(UserMsgType.Normal, "theirs", 1);
		IMMyself.sendText("lost", bob, 10, events);
		// Binds the row to the user's pending send, then reuses it as convertView for bob's older
		// message at position 1.
		View row = row(0);
		chatView.getAdapter().getView(1, row, chatView);
		waitForEvent("failure:customUserID not registered");
		// When the first message's send fails later, the reused row must still show bob's message
		// on the left.
		assertEquals(View.VISIBLE, view(row, "im_left").getVisibility());
	}

	@Test
	public void aListForAnIllegalIDShowsNoRows() {
		// Only init is needed: no login happens before the list is made.
		assertTrue(IMFacade.init(context, APP_KEY, null));
		assertEquals(0, new IMChatView(context, "bad id").getAdapter().getCount());
	}

	@Test
	public void aMessageArrivingWhileTheListIsOpenAppearsInIt() throws Exception {
		open();
		try (Peer peer = new Peer()) {
			peer.request("op", "register", "cid", bob, "pwd", "bobpass");
			// Logs each data-set change with the row count at that moment; the new-message
			// notification must produce a change with one row.
			chatView.getAdapter().registerDataSetObserver(new DataSetObserver() {
				public void onChanged() {
					calls.add("changed:" + chatView.getAdapter().getCount());
				}
			});
			peer.request("op", "send", "to", IMMyself.getCustomUserID(), "type", "Normal", "content", "new one", "clientTime", "1");
			waitFor(() -> calls.contains("changed:1"));
		}
	}

	/** Another user's photo of 800x600 on the server, under a new file ID. */
	private String upload(Peer peer) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		newBitmap(800, 600, 0xff3366cc).compress(Bitmap.CompressFormat.PNG, 100, png);
		String fileID = newID("pic");
		peer.request("op", "upload", "fileID", fileID, "offset", "0", "data", Base64.getEncoder().encodeToString(png.toByteArray()));
		return fileID;
	}

	private void send(Peer peer, String type, String content) throws Exception {
		// Waits for one more row and a finished layout pass, so the on-screen children reflect the
		// new row.
		int count = chatView.getAdapter().getCount();
		peer.request("op", "send", "to", IMMyself.getCustomUserID(), "type", type, "content", content, "clientTime", "1");
		waitFor(() -> chatView.getAdapter().getCount() == count + 1 && !chatView.isLayoutRequested());
	}

	@Test
	public void aPhotoArrivingWhileTheListIsOpenShowsItsThumbnailOnceItsFileIsHere() throws Exception {
		open();
		try (Peer peer = new Peer()) {
			peer.request("op", "register", "cid", bob, "pwd", "bobpass");
			// Logs the first child's picture size at every layout; the newest row is child 0.
			chatView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
				if (chatView.getChildCount() > 0) {
					ImageView picture = view(chatView.getChildAt(0), "im_left_picture");
					calls.add(picture.getLayoutParams().width + "x" + picture.getLayoutParams().height);
				}
			});
			send(peer, "Photo", "{\"fileID\":\"" + upload(peer) + "\"}");
			waitFor(() -> calls.contains("200x150"));
			// The first layout shows the 200x200 placeholder, and a later one shows 200x150 once
			// the file has arrived.
			assertEquals("200x200", calls.get(0));
		}
	}

	@Test
	public void aRowReusedForAnotherTypeOfMessageShowsNoPicture() throws Exception {
		open();
		try (Peer peer = new Peer()) {
			peer.request("op", "register", "cid", bob, "pwd", "bobpass");
			// Alternating photo and text rows; every on-screen non-photo row must have no picture
			// drawable.
			String photo = "{\"fileID\":\"" + upload(peer) + "\"}";
			send(peer, "Photo", photo);
			send(peer, "Normal", "text");
			send(peer, "Photo", photo);
			for (int i = 0; i < chatView.getChildCount(); i++) {
				IMUserMsg msg = (IMUserMsg)chatView.getAdapter().getItem(i);
				ImageView picture = view(chatView.getChildAt(i), "im_left_picture");
				assertTrue(msg.mUserMsgType == UserMsgType.Photo || picture.getDrawable() == null);
			}
		}
	}

	@Test
	public void theTimeShowsWhereItJumpsFromTheMessageBeforeAndOnTheOldest() {
		open();
		// 1200 follows 1060 by 140 s and shows its time, 1060 follows 1000 by 60 s and hides it,
		// and 1000, the oldest, shows it.
		received(UserMsgType.Normal, "t", 1000);
		received(UserMsgType.Normal, "t+60", 1060);
		received(UserMsgType.Normal, "t+200", 1200);
		assertEquals(View.VISIBLE, view(row(0), "im_time").getVisibility());
		assertEquals(View.GONE, view(row(1), "im_time").getVisibility());
		assertEquals(View.VISIBLE, view(row(2), "im_time").getVisibility());
	}

	@Test
	public void aListTakenOffItsScreenAndReplacedIsLetGo() {
		WeakReference<Object> closed = new WeakReference<>(open().getAdapter());
		((ViewGroup)chatView.getParent()).removeView(chatView);
		// The new list for bob replaces the old list's new-message observer, dropping the last
		// hold on the old adapter; detaching has already removed its photoObserver.
		chatView = new IMChatView(context, bob);
		// System.gc is only a request, so it is repeated up to five times.
		for (int i = 0; i < 5 && closed.get() != null; i++) {
			System.gc();
		}
		assertNull(closed.get());
	}
}
